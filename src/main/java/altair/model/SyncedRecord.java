package altair.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * @brief A database record synchronized with cloud.
 *
 * A particular class represents a database table or its part.
 */
public abstract class SyncedRecord extends BaseRecord {
	/**
	 * Passes 0 as delTime, so dt_del is left out.
	 */
	public static long recordSync( final SQLiteDatabase db, final String tableName, final String uid, final long modTime ) {
		return recordSyncWithDelete(db, tableName, uid, modTime, 0);
	}
	
	/**
	 * Keeps at most one cloud_sync row per table name and uid: the old row is removed before the
	 * new one is inserted. Returns the new row id, or -1 if the insert fails.
	 */
	public static long recordSyncWithDelete( final SQLiteDatabase db, final String tableName, final String uid, final long modTime, final long delTime ) {
		// simple first approach: delete the old record entry
		db.delete("cloud_sync", "table_name = ? and uid = ?", new String[] {tableName, uid });
		ContentValues values = new ContentValues();
		values.put("table_name", tableName);
		values.put("uid", uid);
		values.put("dt_mod", modTime);
		if( delTime != 0 )
			values.put("dt_del", delTime);
		return db.insert("cloud_sync", null, values);
	}
	/**
	 * the sub-class must implement method tableName() for a generic insert definition
	 * to work.
	 */
	@Override
	public long insert( final SQLiteDatabase db ) {
		// Must run before recordSync: the base insert fills in a missing uid and modTime, and the
		// sync entry needs those values.
		long insertId = super.insert(db);
		recordSync(db, tableName(), uid, modTime);
		return insertId;
	}
	
	@Override
	public int update( final SQLiteDatabase db ) {
		// The base update stamps modTime with the current second, and the sync entry then records
		// that second.
		int res = super.update(db);
		recordSync(db, tableName(), uid, modTime);
		return res;
	}

	@Override
	public boolean delete( final SQLiteDatabase db ) {
		boolean res = super.delete(db);
		// A deletion is logged with the same second as both its modification and its deletion
		// time.
		final long now = TimeUtils.nowSeconds();
		recordSyncWithDelete(db, tableName(), uid, now, now);
		return res;
	}

	/**
	 * @brief Executes the update statement on an existing record in table for this class instance variables.
	 * @return number of updated rows
	 */
	protected int updateExisting( final SQLiteDatabase db ) {
		ContentValues values = new ContentValues();
		putString(values, "uid", uid);
		putLong(values, "dt_mod", modTime, 0);
		fillValues(values);
		// Changes the row only when its stored dt_mod is older than this modTime, so a record that
		// is not newer leaves it untouched.
		int updated = db.update(tableName(),
				values, "id=" + id + " and dt_mod<" + modTime, null);
		Log.d(tableName(), "updated " + updated);
		return updated;
	}
	/**
	 * @brief Executes the insert statement for this instance.
	 * 
	 * @return inserted id on success
	 */
	protected long insertNew(final SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("dt_mod", modTime);
		fillValues(values);
		long insert_id = db.insert(tableName(), null, values);
		Log.d(tableName(), "inserted id=" + insert_id);
		return insert_id;
	}
	/**
	 * @brief Insert or update the record according its modification timestamp.
	 * Do not update it if it's not newer.
	 * Do not insert it if it exists.
	 * 
	 * @return inserted id, or number of updated rows
	 */
	public long save(final SQLiteDatabase db) {
		// The uid match ignores case, and -1 means no row has this uid. The result is either a row
		// id or a row count, so callers cannot tell which one they got.
		long existId = TimeUtils.findIdByUid(db, tableName(), uid );
		if( existId == -1 ) {
			return insertNew(db);
		}
		else {
			id = existId;
			return updateExisting(db);
		}
	}
}
