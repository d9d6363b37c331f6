/*
 * Base for tables that hold only a name and a comment besides the base columns, so a subclass
 * needs to supply only tableName.
 */
package altair.model;

import android.content.ContentValues;
import android.database.Cursor;

public abstract class NamedRecord extends SyncedRecord {
	public String name;
	public String comment;
	/**
	 * Lists id, uid, dt_mod, name and comment in that order, whereas appendBaseFields puts dt_mod
	 * before uid; every entry ends with the separator.
	 */
	public static String describeNamed(NamedRecord record, String begin, String separator, String assign) {
		StringBuffer sb = new StringBuffer();
		sb.append(begin).append("id").append(assign).append(record.id).append(separator);
		sb.append(begin).append("uid").append(assign).append(record.uid).append(separator);
		sb.append(begin).append("dt_mod").append(assign).append(record.modTime).append(separator);
		sb.append(begin).append("name").append(assign).append(record.name).append(separator);
		sb.append(begin).append("comment").append(assign).append(record.comment).append(separator);
		return sb.toString();
	}

	@Override
	protected void fillValues(ContentValues values) {
		putString(values, "name", name);
		putString(values, "comment", comment);
	}
	@Override
	protected void readFields(Cursor pos) {
		name = getString(pos, "name");
		comment = getString(pos, "comment");
	}
}
