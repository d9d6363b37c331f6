/*
 * Keeps tiles as rows of an SQLite file keyed by x, y and z, with the image blob and the store
 * time in seconds. The read-only constructor opens the file once just to read the provider name
 * from metadata; the writable one defers everything to ensureOpen, which opens or creates the
 * database and its tables on the first store or load. Size is not measured: each row counts as
 * 8000 bytes, and before each store the oldest rows are deleted until that estimate fits under
 * maxSize or nothing more can go.
 */
package app.tiles;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import altair.model.TimeUtils;
import jk.model.TileCoord;
import jk.model.TileKey;
import app.utils.Logger;
import app.utils.StreamUtils;

public class SqliteTileCache extends TileCache {

    public static final String[] metadataInserts = {
            "insert into metadata(name, value) values ('name', '{provider_name}')",
    };

    /**
     * Counts sqlite_master entries of type table with the given name, compared case-insensitively,
     * so tiles and TILES both match.
     */
    public static boolean hasTable(SQLiteDatabase db, String name) {
        Cursor c =
                db.rawQuery("select count(type) from sqlite_master where type='table' and name=? collate nocase", new String[]{name});

        int count = 0;
        if (c.moveToNext()) {
            count = c.getInt(0);
        }
        c.close();
        return count > 0;
    }

    private SQLiteDatabase database;
    private final boolean readOnly;
    private final String path;
    private boolean tilesTableReady = false;
    private boolean initialized = false;
    // estimated size in bytes, 8000 per tile; -1 until counted
    private Integer sizeEstimate = -1;
    private final Object sizeLock = new Object();

    public SqliteTileCache(String path) {
        readOnly = true;
        this.path = path;
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        if (db == null) return;
        if (!db.isOpen()) return;
        // When the file lacks either table, no name is set and the default from TileCache stays.
        if (hasTable(db, "tiles") && hasTable(db, "metadata")) {
            Cursor c = db.rawQuery("select value from metadata where name = 'name'", null);
            if (c.moveToNext()) {
                String name = c.getString(0);
                setName(name);
            }
            c.close();
            if (getName() == null) setName("");
        }
        db.close();
    }

    public SqliteTileCache(String name, String path) {
        setName(name);
        this.path = path;
        readOnly = false;
    }

    /**
     * Deletes oldest tiles until at least needed bytes are counted freed or a deletion frees
     * nothing; for needed 20000 it runs three times and returns 24000.
     */
    private int evictBytes(int needed) {
        int freed = 0;
        while (needed > 0) {
            int delta = evictOldestTile();
            if (delta <= 0) break;
            freed += delta;
            needed -= delta;
        }
        return freed;
    }

    private boolean ensureOpen() {
        // After one full run the flags short-circuit: ready returns true, and initialized but not
        // ready returns false without retrying. If opening throws, initialized stays false, so the
        // next call tries again.
        if (tilesTableReady) return true;
        if (initialized) return tilesTableReady;
        if (database == null) {
            try {
                database = readOnly
                        ? SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
                        : SQLiteDatabase.openOrCreateDatabase(path, null);
            } catch (Exception e) {
                Logger.logExceptionTrace("tile db", e, true);
            }
        }
        if (database == null) return false;

        tilesTableReady = hasTable(database, "tiles");
        if (tilesTableReady == false) {
            if (!hasTable(database, "metadata")) {
                String metadataCreate = "create table if not exists metadata "
                        + "(name text,value text)";
                database.execSQL(metadataCreate);
                for (String query : metadataInserts) {
                    // Single quotes in the name are doubled for the SQL literal, so O'Map becomes
                    // 'O''Map'.
                    query = query.replace("{provider_name}", getName().replace("'", "''"));
                    database.execSQL(query);
                }
            }
            String tilesCreate =
                    "create table if not exists tiles"
                            + "(x integer not null,y integer not null"
                            + ",z integer not null,image blob not null"
                            + ",time integer,primary key(x, y, z))";
            database.execSQL(tilesCreate);
            tilesTableReady = hasTable(database, "tiles");

        } else {
            try {
                // For an existing tiles table the name stored in metadata replaces the one passed
                // in; a missing metadata table is only logged.
                Cursor c = database.rawQuery("select value from metadata where name = 'name'", null);
                if (c.moveToNext()) {
                    setName(c.getString(0));
                }
                c.close();
            } catch (Exception e) {
                Log.d("tile cache sqlite3", "providerName fetch error");
            }
        }
        initialized = true;
        return tilesTableReady;
    }

    private int evictOldestTile() {
        // On an empty table min(time) is null, read as 0, so nothing is deleted and 0 is returned.
        Cursor c = database.rawQuery("select min(time) from tiles", null);

        int ts = 0;
        if (c.moveToNext()) {
            ts = c.getInt(0);
        }
        c.close();
        if (ts > 0) {
            // Only the first row with the oldest time is removed, even if several share it.
            c = database.rawQuery("select x, y, z from tiles where time = ?", new String[] { Long.toString(ts) });
            if (c.moveToNext()) {
                int x = c.getInt(0);
                int y = c.getInt(1);
                int z = c.getInt(2);
                c.close();
                int removed = database.delete("tiles", "x = ? and y = ? and z = ?",
                        new String[] { Integer.toString(x), Integer.toString(y), Integer.toString(z) });
                if (removed > 0) {
                    synchronized (sizeLock) {
                        // Each removed row lowers the estimate by the fixed 8000 bytes, whatever
                        // its real blob size.
                        sizeEstimate -= 8000;
                        return 8000;
                    }
                }
            }
        }
        return 0;
    }

    private void trimToMaxSize() {
        int diff;
        // With the default maxSize of 33554432 and 4195 rows the estimate is 33560000, so 5568
        // bytes are needed and one row is deleted.
        if (getMaxSize() <= 0) return;
        if (estimateSize() > getMaxSize()) {
            diff = estimateSize() - getMaxSize();
            evictBytes(diff);
        }
    }

    private int estimateSize() {
        synchronized (sizeLock) {
            // The row count is queried only once; after that store and eviction keep the estimate
            // current.
            if (sizeEstimate != -1) return sizeEstimate;

            Cursor c = database.rawQuery("select count(*) from tiles", null);
            int result = -1;
            if (c.moveToNext()) {
                result = c.getInt(0);
            }
            c.close();
            sizeEstimate = 8000 * result;
            return sizeEstimate;
        }
    }

    @Override
    public int store(TileKey tileKey, InputStream stream) {
        if (!ensureOpen()) return 0;

        // Trimming happens before the insert, so right after a store the estimate can exceed
        // maxSize by one row.
        trimToMaxSize();
        ContentValues values = new ContentValues();
        values.put("x", tileKey.x);
        values.put("y", tileKey.y);
        values.put("z", tileKey.z);
        values.put("time", TimeUtils.nowSeconds());
        int bytesWritten = 0;
        try {
            // The whole stream is read into memory; a read error stores nothing and returns 0.
            byte[] bytesConsumed = StreamUtils.readBytes(stream);
            bytesWritten = bytesConsumed.length;
            values.put("image", bytesConsumed);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        // SQLiteDatabase.insert does not overwrite. A row already at (x, y, z) keeps its old
        // image.
        // The caller then loads the kept row, as the stream is used up.
        if (database.insert("tiles", null, values) == -1) return bytesWritten;
        // The estimate grows only when a row was actually inserted.
        synchronized (sizeLock) {
            sizeEstimate += 8000;
            return bytesWritten;
        }
    }

    @Override
    public InputStream load(TileCoord coord) {
        if (!ensureOpen()) return null;
        String[] args = {
                Long.toString(coord.x),
                Long.toString(coord.y),
                Long.toString(coord.z) };

        Cursor c = database.rawQuery("select image from tiles where x = ? and y = ? and z = ?", args);
        if (!c.moveToNext()) {
            c.close();
            return null;
        }
        // The blob is read into an array before the cursor closes, so the returned stream stays
        // usable afterwards.
        byte[] data = c.getBlob(0);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        c.close();
        return stream;
    }

}
