/*
 * Maps an event row with name, comment, and begin and end dates; a zero date is written as SQL
 * NULL and NULL reads back as zero, so 0 means unset.
 */
package altair.model;

import android.content.ContentValues;
import android.database.Cursor;

public class EventRecord extends SyncedRecord {
	public String name;
	public String comment;
	public long beginDate;
	public long endDate;
	
	public EventRecord() {
		beginDate =0;
		endDate=0;
	}
	
	@Override
	protected void fillValues(ContentValues values) {
		values.put("name", name);
		values.put("comment", comment);
		putLong(values, "begin_date", beginDate, 0);
		putLong(values, "end_date", endDate, 0);
	}
	
	@Override
	protected void readFields(Cursor cursor) {
		name = getString(cursor, "name");
		comment = getString(cursor, "comment");
		beginDate = getLong(cursor, "begin_date", 0);
		endDate = getLong(cursor, "end_date", 0);
	}
	@Override
	public String tableName() {
		return "event";
	}
}
