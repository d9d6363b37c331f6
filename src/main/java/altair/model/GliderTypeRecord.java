/*
 * Glider type row holding a code, name, comment and FAI class number, stored and loaded through
 * the synced record lifecycle.
 */
package altair.model;

import android.content.ContentValues;
import android.database.Cursor;

public class GliderTypeRecord extends SyncedRecord {
	public String code;
	public String name;
	public String comment;
	public long faiClass;
	/**
	 * Mutable shared default: new instances start with it, fillValues writes it as NULL, and
	 * readFields returns it for NULL.
	 */
	public static long defaultFaiClass = -1;
	
	public GliderTypeRecord() {
		faiClass = GliderTypeRecord.defaultFaiClass;
	}
	/**
	 * Builds the base fields and then the name only, for example id=3;dt_mod=100;uid=abc;name=X;
	 * when separator is ; and assign is =.
	 */
	public static String describeGliderType(GliderTypeRecord record, String begin, String separator, String assign) {
		StringBuffer sb = new StringBuffer();
		BaseRecord.appendBaseFields(sb, record, begin, separator, assign);
		sb.append(begin).append("name").append(assign).append(record.name).append(separator);
		return sb.toString();
	}
	@Override
	protected void fillValues(ContentValues values) {
		putString(values, "code", code);
		putString(values, "name", name);
		putLong(values, "fai_class", faiClass, GliderTypeRecord.defaultFaiClass);
		putString(values, "comment", comment);
	}
	@Override
	protected void readFields(Cursor cursor) {
		code = getString(cursor, "code");
		name = getString(cursor, "name");
		faiClass = getLong(cursor, "fai_class", GliderTypeRecord.defaultFaiClass);
		comment = getString(cursor, "comment");
	}
	
	@Override
	public String tableName() {
		return "glider_type";
	}
}
