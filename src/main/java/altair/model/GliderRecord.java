/*
 * Glider row with name, comment and the ids of its type and vendor; as a SyncedRecord, each write
 * also records a cloud_sync entry.
 */
package altair.model;

import android.content.ContentValues;
import android.database.Cursor;

public class GliderRecord extends SyncedRecord {
	public String name;
	public String comment;
	public long typeId;
	public long vendorId;
	/**
	 * Maps type_id and vendor_id to the tables they refer to; -1 means no link and is stored as
	 * NULL through putLongWithDefault.
	 */
	public static final String[][] foreignKeys = {
		{"type_id", "glider_type"},
		{"vendor_id", "vendor"}
	};
	public GliderRecord() {
		typeId = -1;
		vendorId = -1;
	}
	@Override
	protected void fillValues(ContentValues values) {
		putString(values, "name", name);
		putLongWithDefault(values, "type_id", typeId);
		putLongWithDefault(values, "vendor_id", vendorId);
		putString(values, "comment", comment);
	}
	@Override
	protected void readFields(Cursor pos) {
		name = getString(pos, "name");
		typeId = getLong(pos, "type_id", -1);
		vendorId = getLong(pos, "vendor_id", -1);
		comment = getString(pos, "comment");
	}
	
	@Override
	public String tableName() {
		return "glider";
	}
}
