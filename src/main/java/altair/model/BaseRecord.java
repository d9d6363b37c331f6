/*
 * Base for records that map one object to one SQLite row, keyed by a numeric id and a text uid,
 * with a modification time. Subclasses supply tableName, fillValues and readFields. insert and
 * update build ContentValues from uid and dt_mod and then call fillValues; loadById and readRecord
 * read the base columns and then call readFields on the current cursor row. The static put helpers
 * store SQL NULL for a field's default, and the get helpers return that default for NULL, so
 * sentinel values survive a save and reload.
 */
package altair.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public abstract class BaseRecord {
	/**
	 * Row id, -1 until assigned; insert returns the new row id without storing it here.
	 */
	public long id;
	/**
	 * cloud info
	 */
	public String uid;
	/**
	 * Seconds since the epoch; 0 means unset and makes insert stamp the current time.
	 */
	public long modTime;
	public long delTime;
	public BaseRecord() {
		id = -1;
		modTime = 0;
		delTime = 0;
	}
	/**
	 * Writes SQL NULL when val equals defVal. For example, a float altitude of -10000 with default
	 * -10000 is stored as NULL, and getFloat with the same default reads it back as -10000.
	 */
	public static void putDouble(ContentValues values, String name, double val, double defVal) {
		values.put(name, (val == defVal) ? null : val);
	}	
	public static void putFloat(ContentValues values, String name, float val, float defVal) {
		values.put(name, (val == defVal) ? null : val);
	}
	public static void putInt(ContentValues values, String name, int val, int defVal){
		values.put(name, (val == defVal) ? null : Integer.valueOf(val));
	}
	public static void putLong(ContentValues values, String name, long val, long defVal) {
		values.put(name, (val == defVal) ? null : Long.valueOf(val));
	}
	public static void putString(ContentValues values, String name, String val) {
		values.put(name, val);
	}
	protected void putLongWithDefault(ContentValues values, String name, long val) {
		putLong(values, name, val, -1);
	}
	/**
	 * translate sql null to nullString
	 */
	protected String getString( Cursor cursor, String column_name) {
		int col_idx = cursor.getColumnIndex(column_name);
		if( cursor.isNull(col_idx) )
			return TimeUtils.nullString;
		return cursor.getString(col_idx);	
	}
	protected double getDouble(Cursor cursor, String column_name, double defval) {
		int col_idx = cursor.getColumnIndex(column_name);
		if( ! cursor.isNull(col_idx))
			return cursor.getDouble(col_idx);
		return defval;
	}
	
	protected float getFloat(Cursor cursor, String column_name, float defval) {
		int col_idx = cursor.getColumnIndex(column_name);
		if( ! cursor.isNull(col_idx))
			return cursor.getFloat(col_idx);
		return defval;	
	}
	
	protected int getInt(Cursor cursor, String column_name, int defval) {
		int col_idx = cursor.getColumnIndex(column_name);
		if( ! cursor.isNull(col_idx) )
			return cursor.getInt(col_idx);
		return defval;	
	}
	
	protected long getLong(Cursor cursor, String column_name, long defval) {
		int col_idx = cursor.getColumnIndex(column_name);
		// Returns defval both for SQL NULL and for a column the cursor does not contain.
		if( col_idx >= 0 && ! cursor.isNull(col_idx) )
			return cursor.getLong(col_idx);
		return defval;	
	}
	protected long getLongOrNone(Cursor cursor, String column_name) {
		int col_idx = cursor.getColumnIndex(column_name);
		if( cursor.isNull(col_idx) )
			return -1;
		return cursor.getLong(col_idx);	
	}
	public long insert( final SQLiteDatabase db ) {
		ContentValues values = new ContentValues();
		// A uid is generated from the table name and the current second only when none was set, so
		// a uid assigned by the caller is kept.
		if( uid == null )
			uid = TimeUtils.makeToken(tableName());
		if( modTime == 0 )
			modTime = TimeUtils.unixSeconds();
		values.put("uid", uid);
		values.put("dt_mod", modTime);
		fillValues(values);
		// SQLiteDatabase.insert returns -1 on failure, and that value is passed straight back to
		// the caller.
		long insert_id = db.insert(tableName(), null, values);
		Log.d(tableName(), "inserted id=" + insert_id);
		return insert_id;
	}
	public abstract String tableName();
	public String describeWith(String begin, String separator, String assign) {
		StringBuffer sb = new StringBuffer();
		appendBaseFields(sb, this, begin, separator, assign);
		appendFields(sb, begin, separator, assign);
		return sb.toString();
	}
	public static void appendBaseFields(StringBuffer sb, BaseRecord record, String begin, String separator, String assign) {
		sb.append(begin).append("id").append(assign).append(record.id).append(separator);
		sb.append(begin).append("dt_mod").append(assign).append(record.modTime).append(separator);
		sb.append(begin).append("uid").append(assign).append(record.uid).append(separator);	
	}
	/**
	 * @brief Fills values object reflecting field values
	 */
	protected abstract void fillValues(ContentValues values);
	/**
	 * @brief Loads this instance of record with specified id
	 * the type of record must be defined by subclass tableName method.
	 */
	public boolean loadById( final SQLiteDatabase db, final long id ) {
		// Reads only the first matching row and closes the cursor on both paths; false means no
		// row has that id.
		String query = "select * from " + tableName() + " where id = " + id;
		Cursor cursor = db.rawQuery(query, null);
		if( cursor.moveToNext() == false ) {
			cursor.close();
			return false;
		}
		readRecord(cursor);
		cursor.close();
		return true;
	}
	public int update( final SQLiteDatabase db ) {
		// make sure modified time matches current user modification time
		modTime = TimeUtils.nowSeconds();	
		ContentValues values = new ContentValues();
		putString(values, "uid", uid);
		putLong(values, "dt_mod", modTime, 0);
		fillValues(values);
		// The dt_mod<= condition compares with the time just set, so a row whose stored dt_mod is
		// later than now is left alone: stored 1000 with now 900 gives 0 updated rows.
		int updated = db.update(tableName(), values, "id=" +id+" and dt_mod<="+modTime, null);
		Log.d(tableName(), "updated "+updated);
		return updated;
	}
	/**
	 * @brief Returns readable text describing the fields of the object
	 */
	public String describe() {
		StringBuffer sb = new StringBuffer();
		appendDescription(sb);
		return sb.toString();
	}
	public void appendDescription(StringBuffer sb) {
		// Produces text such as id=5;dt_mod=100;uid=abc; followed by the subclass fields, and
		// every entry, the last included, ends with the separator.
		appendBaseFields(sb, this, "", ";", "=");
		appendFields(sb, "", ";", "=");
	}
	protected abstract void readFields(Cursor cursor);
	public void readRecord(Cursor cursor) {
		uid = getString(cursor, "uid");
		modTime = getLong(cursor, "dt_mod", 0);
		id = getLong(cursor, "id", -1);
		readFields(cursor);	
	}
	/**
	 * @brief Append subclass fields describing the subclass data
	 */
	public void appendFields(StringBuffer sb, String begin, String separator, String assign) {}
	public boolean delete( final SQLiteDatabase db ) {
		// Removes every row in the table with this uid and reports true whatever number of rows
		// was removed.
		db.delete(tableName(), "uid = :uid", new String[] {uid});
		return true;
	}
}
