/*
 * Stores metadata of recorded flight track files in a SQLite table, track_info. saveTrack analyzes
 * a track file into a TrackRecord and inserts it over its own short-lived connection, while an
 * instance is used as open, then setName, updateComment or getTracks, then close, sharing db
 * between those calls. TrackRecord maps its fields to columns in fillValues and back in
 * readFields, and TrackDbHelper creates the table on first use. When the static enabled flag is
 * false, saveTrack, the constructor, open, close and getTracks return early with -1, an empty
 * array or nothing.
 */
package app.altair;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import altair.model.BaseRecord;
import altair.model.FlightRecord;
import altair.model.TimeUtils;
import jk.altair.airspace.TrackAnalyzer;

public class TrackDatabase {
    private static boolean enabled = true;
    /**
     * Column names used in fillValues and readFields must match those in CREATE_STATEMENTS; the
     * flight figures come from TrackAnalyzer, the file fields from saveTrack.
     */
    static class TrackRecord extends BaseRecord {
        FlightRecord flight = new FlightRecord();
        public long createTime = 0;
        public String fileName;
        public String filePath;
        public String fileDir;
        public String fileLocalDir;
        public int fileSize = 0;
        public String md5;

        @Override
        public String tableName() {
            return "track_info";
        }

        @Override
        protected void fillValues(ContentValues values) {
            putLong(values, "start_time", flight.startTime, 0);
            putInt(values, "duration", flight.duration, 0);

            putFloat(values, "distance", flight.distance, 0);
            putFloat(values, "alt_max", flight.altMax, 0);
            putFloat(values, "alt_sum", flight.altSum, 0);
            putFloat(values, "alt_dif", flight.altDif, 0);

            // Start and landing altitudes use -10000 as their default both here and in readFields,
            // where every other number uses 0; keep the pairs equal.
            putFloat(values, "start_alt", flight.startAlt, -10000);
            putFloat(values, "landing_alt",
                    flight.landingAlt, -10000);
            putString(values, "comment", flight.comment);

            putLong(values, "create_time", createTime, 0);
            values.put("file_name", fileName);
            values.put("file_path", filePath);
            values.put("file_dir", fileDir);
            values.put("file_local_dir", fileLocalDir);
            values.put("md5", md5);
            putInt(values, "file_size", fileSize, 0);
        }
        @Override
        protected void readFields(Cursor c) {
            flight.startTime = getLong(c, "start_time", 0);
            flight.duration = getInt(c, "duration", 0);

            flight.distance = getFloat(c, "distance", 0);
            flight.altMax = getFloat(c, "alt_max", 0);
            flight.altSum = getFloat(c, "alt_sum", 0);
            flight.altDif = getFloat(c, "alt_dif", 0);

            flight.startAlt = getFloat(c, "start_alt", -10000);
            flight.landingAlt = getFloat(c, "landing_alt",
                    -10000);
            flight.comment = getString(c, "comment");

            createTime = getLong(c, "create_time", 0);
            fileName =  getString(c, "file_name");
            filePath = getString(c, "file_path");
            fileDir = getString(c, "file_dir");
            fileLocalDir = getString(c, "file_local_dir");
            fileSize = getInt(c, "file_size", 0);
            md5 = getString(c, "md5");
        }
    }

    protected SQLiteDatabase db;
    private TrackDbHelper helper;


    public static class TrackDbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = AltAir.tracksDb;

        /**
         * Run only by onCreate when the database is first created, so editing this statement does
         * not change tables on devices that already have the file; uid and dt_mod are not null, so
         * every insert must supply them.
         */
        private final static String[] CREATE_STATEMENTS = new String[] {
          "create table if not exists track_info ("
          + "id                 integer not null primary key asc autoincrement,"
          + "create_time        integer,"
          + "start_time         integer,"
          + "duration           integer,"

          + "utc_offset         float,"
          + "start_alt          float,"
          + "landing_alt        float,"
          + "alt_max            float,"
          + "alt_min            float,"
          + "alt_dif            float,"
          + "alt_sum            float,"
          + "distance           float,"
          + "task_distance      float,"

          + "comment            varchar,"


          + "file_name          varchar,"
          + "file_dir           varchar,"
          + "file_path          varchar,"
          + "file_local_dir     varchar,"
          + "file_size          integer,"
          + "md5                varchar,"

          + "delete_time        integer,"
          + "delete_file_name   varchar,"
          + "uid                varchar(32) not null,"
          + "dt_mod             integer not null"
          + ");"
        };

        public TrackDbHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (int i = 0; i < CREATE_STATEMENTS.length; i++) {
                db.execSQL(CREATE_STATEMENTS[i]);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    /**
     * Returns the new row id, or -1 when disabled; TrackAnalyzer fills tr.flight from the file
     * before the insert, e.g. ("t1.igc", "/tracks") stores file_path "/tracks/t1.igc" and file_dir
     * "/tracks".
     */
    public static long saveTrack(Context context, String fileName, String filePath) {
        if (!enabled) {
            return -1;
        }

        TrackDbHelper helper = new TrackDbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();


        TrackRecord tr = new TrackRecord();
        tr.createTime = TimeUtils.currentSeconds();
        tr.fileName = fileName;
        tr.filePath = filePath + "/" + fileName;
        tr.fileDir = filePath;
        tr.fileLocalDir = null;

        TrackAnalyzer.analyze(tr.filePath, tr.flight);
        long rowId = -1;
        // The insert commits only if setTransactionSuccessful is reached; otherwise endTransaction
        // rolls it back and the exception propagates.
        db.beginTransaction();
        try {
            rowId = tr.insert(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
        helper.close();
        return rowId;
    }

    public TrackDatabase(Context context) {
        super();
        if (!enabled) {
            return;
        }

        helper = new TrackDbHelper(context);
    }

    public void open() {
        if (!enabled) {
            return;
        }
        // Must be called before setName, updateComment or getTracks, which use db directly.
        db = helper.getWritableDatabase();
    }

    public void close() {
        if (!enabled) {
            return;
        }
        // Closing the helper closes the database it handed out; db stays null until the next open.
        helper.close();
        this.db = null;
    }

    /**
     * Fills only uid with the given name and hands the record to BaseRecord.delete on the open db.
     */
    public void setName(String name) {
        TrackRecord record = new TrackRecord();
        record.uid = name;
        record.delete(db);
    }

    public void updateComment(FlightDb.FlightEntry r, String comment) {

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // dt_mod gets TimeUtils.nowSeconds() in the same update as the comment.
            BaseRecord.putLong(values, "dt_mod", TimeUtils.nowSeconds(), 0);
            BaseRecord.putString(values, "comment", comment);
            // The row is matched by the absolute value of r.id, e.g. -12 and 12 both update id 12.
            int c = db.update("track_info", values, "id=" + (r.id < 0 ? -r.id: r.id), null);
            Log.d("track_info", "updated count: " + c + " id: " + r.id + " comment: " + comment);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public app.altair.FlightDb.FlightEntry[] getTracks(long startTime) {
        if (!enabled) {
            return new app.altair.FlightDb.FlightEntry[0];
        }

        // Rows come newest start_time first.
        Cursor c = db.rawQuery(
                "select * from track_info order by start_time desc", null);
        app.altair.FlightDb.FlightEntry[] r = new app.altair.FlightDb.FlightEntry[c.getCount()];
        // The i < r.length guard keeps the loop inside the array sized from getCount; each entry
        // calls readRecord on the row, then copies the file columns, and hasTrack starts false.
        for (int i = 0; c.moveToNext() && i < r.length; i++) {
                app.altair.FlightDb.FlightEntry tr = new app.altair.FlightDb.FlightEntry();
                r[i] = tr;
                tr.readRecord(c);
                tr.trackFileName = c.getString(c.getColumnIndex("file_name"));
                tr.trackFileDir = c.getString(c.getColumnIndex("file_dir"));
                tr.trackFilePath = c.getString(c.getColumnIndex("file_path"));
                tr.trackFileMd5 = c.getString(c.getColumnIndex("md5"));
                tr.hasTrack = false;
        }
        c.close();
        return r;
    }

}
