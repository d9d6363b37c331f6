/*
 * Stores and reads flight rows and their track rows in SQLite. The instance methods open and close
 * the writable database of a shared helper. Most static methods take an already open
 * SQLiteDatabase; updateComment instead opens and closes its own. The queries join flight to
 * track, start and country, and fill FlightEntry objects with the joined columns. insertFlight
 * writes a flight, then passes its new id to saveTrack, which updates the flight's existing track
 * row or inserts a new one.
 */
package app.altair;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;
import android.util.Log;

import altair.model.BaseRecord;
import altair.model.FlightRecord;
import altair.model.TimeUtils;
import altair.model.Track;
import app.utils.Strings;

import java.util.Locale;

public class FlightDb {

    /**
     * Holds the writable database opened by getPoints; isStarted sets it back to null.
     */
    protected SQLiteDatabase database;
    private FlightDbHelper helper;
    /**
     * When false, the constructor leaves helper null. Each guarded method then returns before
     * touching the database, with -1, an empty entry or array, or null.
     */
    private static boolean enabled = true;

    public FlightDb(Context context) {

        if (!enabled) {
            return;
        }

        helper = new FlightDbHelper(context);
    }

    /**
     * Puts the helper's writable database into the database field. This depends on the constructor
     * having created helper, which only happens while enabled is true.
     */
    public void getPoints() {

        if (enabled) {
            database = helper.getWritableDatabase();
        }
        else {
            return;
        }
    }

    /**
     * Closes the helper and drops the database reference, so any later use of database needs
     * another getPoints call.
     */
    public void isStarted() {

        if (!enabled) {
            return;
        }

        helper.close();
        database = null;
    }

    /**
     * Returns the new flight row id. It returns -1 when no pilot id is found or the insert fails,
     * and in that case no track is written.
     */
    public static long insertFlight(SQLiteDatabase db,
                                    FlightRecord flightRecord, Track track) {

        if (!enabled) {
            return -1;
        }

        // The pilot id is whatever TimeUtils.maxId returns for this database; a result of -1 stops
        // the insert before any row is written.
        flightRecord.pilotId = TimeUtils.maxId(db);

        if (flightRecord.pilotId == -1) {
            Log.e("db", "no pilot found");
            return -1;
        }

        long id = flightRecord.insert(db);

        if (id == -1) {

            Log.e("db", "error inserting row into flight");
            return -1;

        } else {

            // The id must be on the record before saveTrack runs, because saveTrack copies it into
            // the track's flightId and looks up an existing track by it.
            flightRecord.id = id;

            saveTrack(db, flightRecord, track);

            return id;
        }
    }

    public static String getYearDirectory(FlightRecord record) {

        Time flightTime = new Time();
        flightTime.setToNow();

        // startTime is in seconds, so it is scaled to milliseconds for Time.set. A startTime of 0
        // keeps the current time set above, so the current year is used.
        if (record.startTime != 0) {
            flightTime.set(record.startTime * 1000L);
        }

        // The year is zero-padded to four digits under Locale.US and becomes a subdirectory of
        // AltAir.flightsDir.
        String year = String.format(Locale.US, "%04d",
                flightTime.year);

        return AltAir.flightsDir + "/" + year;
    }

    /**
     * Returns the newest flight whose start_time is at most maxStartTime (0 means no bound),
     * further limited by flightFilter. It returns null when nothing matches, but an empty
     * FlightEntry when the class is disabled.
     */
    public static FlightEntry queryFirstFlight(SQLiteDatabase db,
                                               long maxStartTime, String flightFilter) {

        if (!enabled) {
            return new FlightEntry();
        }

        String where = (maxStartTime != 0 ?
                " f.start_time <= " + maxStartTime : "");

        // Flight-prefixed column references in the filter are rewritten to the f alias, then
        // joined to the time condition with and. With maxStartTime 0, the where clause is the
        // filter alone.
        if (Strings.isNotEmpty(flightFilter)) {
            flightFilter = flightFilter.replaceAll("flight.", "f.");
            where += (Strings.isNotEmpty(where) ? " and " : "") + flightFilter;
        }

        // Left joins keep flights that have no track, start or country, and those joined columns
        // then read as null. Ordering by start_time descending puts the newest flight first.
        String sql = "select " +
                "f.*," +
                "t.file_name as track_file_name," +
                "t.file_dir as track_file_dir," +
                "t.file_path as track_file_path," +
                "t.md5 as track_file_md5," +
                "s.name as start_name," +
                "c.code2 as country_code2 " +
                "from flight f " +
                "left join track t " +
                "on t.flight_id = f.id " +
                "left join start s " +
                "on s.id = f.start_id " +
                "left join country c " +
                "on c.id = s.country_id" +
                (Strings.isNotEmpty(where) ?
                        " where " + where : "") +
                " order by f.start_time desc"
                ;

        FlightEntry flight = null;

        Cursor cursor = db.rawQuery(sql,
                null);

        // Only the first row is read, since the loop body ends in break.
        while (cursor.moveToNext()) {
            flight = new FlightEntry();
            flight.readRecord(cursor);

            flight.trackFileName = cursor.getString(cursor.getColumnIndex(
                    "track_file_name"));
            flight.trackFileDir = cursor.getString(cursor.getColumnIndex(
                    "track_file_dir"));
            flight.trackFilePath = cursor.getString(cursor.getColumnIndex(
                    "track_file_path"));
            flight.trackFileMd5 = cursor.getString(cursor.getColumnIndex(
                    "track_file_md5"));
            flight.startName = cursor.getString(cursor.getColumnIndex(
                    "start_name"));
            flight.countryCode = cursor.getString(cursor.getColumnIndex(
                    "country_code2"));
            flight.hasTrack = true;

            break;
        }

        cursor.close();

        return flight;
    }

    /**
     * Opens its own helper and database, so it needs no earlier getPoints call, and closes both on
     * the normal path.
     */
    public static void updateComment(Context context, FlightEntry flight,
                                     String comment)
    {
        FlightDbHelper helper = new FlightDbHelper(context);

        SQLiteDatabase db = helper.getWritableDatabase();

        // The update and the sync marking commit together. If either throws before
        // setTransactionSuccessful, endTransaction rolls both back.
        db.beginTransaction();
        try {

            ContentValues cv = new ContentValues();

            // dt_mod is set to the current time in seconds, stored with the new comment.
            BaseRecord.putLong(cv,"dt_mod", TimeUtils.nowSeconds(), 0);
            BaseRecord.putString(cv, "comment", comment);

            int count = db.update("flight", cv,
                    "id=" + flight.id, null);

            CloudSync.markSynced(db, "flight", flight.uid);

            Log.d("flight", "updated count: " + count + " id: " + flight.id
                    + " comment: " + comment);

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

        db.close();
        helper.close();
    }

    /**
     * A FlightRecord plus the columns that the query methods read from the joined track, start and
     * country tables.
     */
    public static class FlightEntry extends FlightRecord {
        public String trackFileName;
        public String trackFileDir;
        public String trackFilePath;
        public String trackFileMd5;
        boolean hasTrack = true;
        String startName;
        String countryCode;
    }

    /**
     * Deletes the flight's track row first, if findTrack locates one, and then the flight row
     * itself.
     */
    public static void deleteFlight(SQLiteDatabase db, FlightRecord flight)
    {
        Track track = findTrack(db, flight);

        if (track != null) {
            track.delete(db);
        }

        flight.delete(db);
    }

    /**
     * Returns every flight with start_time at or after minStartTime, newest first. A minStartTime
     * of 0 or less returns all flights, and no rows gives an empty array.
     */
    public static FlightEntry[] queryFlights(SQLiteDatabase db, long minStartTime) {

        if (!enabled) {
            return new FlightEntry[0];
        }

        String sql = "select " +
                "f.*," +
                "t.file_name as track_file_name," +
                "t.file_dir as track_file_dir," +
                "t.file_path as track_file_path," +
                "t.md5 as track_file_md5," +
                "s.name as start_name," +
                "c.code2 as country_code2 " +
                "from flight f " +
                "left join track t " +
                "on t.flight_id = f.id " +
                "left join start s " +
                "on s.id = f.start_id " +
                "left join country c " +
                "on c.id = s.country_id" +
                (minStartTime > 0 && minStartTime != 0 ?
                        " where f.start_time >= " + minStartTime : "") +
                " order by f.start_time desc"
        ;

        FlightEntry records[] = null;
        Cursor cursor = db.rawQuery(sql, null);

        int i = 0;
        // The array is sized from the cursor's row count, and the i bound keeps every write inside
        // it.
        records = new FlightEntry[cursor.getCount()];

        while (cursor.moveToNext() && i < records.length) {
            FlightEntry record = new FlightEntry();
            records[i] = record;
            record.readRecord(cursor);

            record.trackFileName = cursor.getString(cursor.getColumnIndex(
                    "track_file_name"));
            record.trackFileDir = cursor.getString(cursor.getColumnIndex(
                    "track_file_dir"));
            record.trackFilePath = cursor.getString(cursor.getColumnIndex(
                    "track_file_path"));
            record.trackFileMd5 = cursor.getString(cursor.getColumnIndex(
                    "track_file_md5"));
            record.startName = cursor.getString(cursor.getColumnIndex(
                    "start_name"));
            record.countryCode = cursor.getString(cursor.getColumnIndex(
                    "country_code2"));
            record.hasTrack = true;

            i++;
        }

        cursor.close();

        return records;
    }

    /**
     * Looks up the first track row that points at the flight's id and loads it. Returns null when
     * there is no such row or when loadById fails.
     */
    public static Track findTrack(SQLiteDatabase db, FlightRecord flight) {

        long track_id = -1;
        String sql = "select id from track where flight_id = " + flight.id;

        Cursor cursor = db.rawQuery(
                sql,
                null);

        if (cursor.moveToNext()) {
            // we're always interested in first record
            track_id = cursor.getLong(0);
        }

        cursor.close();

        // track_id stays -1 only when the cursor returned no row.
        if (track_id == -1) {
            Log.i("FlightDB", "track_id: no");
            return null;
        }

        Log.i("FlightDB", "track_id: " + track_id);

        Track track = new Track();

        if (track.loadById(db, track_id)) {
            Log.i("FlightDB", "track_id: ok " + track_id);
            return track;
        }

        return null;
    }

    /**
     * Returns the single flight with this id together with its joined columns. Returns null when
     * no such flight exists or the class is disabled.
     */
    public static FlightEntry queryFlightById(SQLiteDatabase db, long flight_id) {

        if (!enabled) {
            return null;
        }

        FlightEntry record = null;

        String sql = "select " +
                "f.*," +
                "t.file_name as track_file_name," +
                "t.file_dir as track_file_dir," +
                "t.file_path as track_file_path," +
                "t.md5 as track_file_md5," +
                "s.name as start_name," +
                "c.code2 as country_code2 " +
                "from flight f " +
                "left join track t " +
                "on t.flight_id = f.id " +
                "left join start s " +
                "on s.id = f.start_id " +
                "left join country c " +
                "on c.id = s.country_id " +
                "where f.id = " + flight_id;

        Cursor cursor = db.rawQuery(sql, null);

        while (cursor.moveToNext()) {
            record = new FlightEntry();
            record.readRecord(cursor);

            record.trackFileName = cursor.getString(cursor.getColumnIndex(
                    "track_file_name"));
            record.trackFileDir = cursor.getString(cursor.getColumnIndex(
                    "track_file_dir"));
            record.trackFilePath = cursor.getString(cursor.getColumnIndex(
                    "track_file_path"));
            record.trackFileMd5 = cursor.getString(cursor.getColumnIndex(
                    "track_file_md5"));
            record.startName = cursor.getString(cursor.getColumnIndex(
                    "start_name"));
            record.countryCode = cursor.getString(cursor.getColumnIndex(
                    "country_code2"));
            record.hasTrack = true;

            break;
        }

        cursor.close();

        return record;
    }

    /**
     * Sets the track's flightId from the flight first, so both the lookup and the written row
     * refer to that flight.
     */
    public static void saveTrack(SQLiteDatabase db, FlightRecord flight,
                                 Track track) {

        track.flightId = flight.id;

        Track existingTrack = findTrack(db, flight);

        // Copying the existing row's id and uid makes update overwrite that row. This way a flight
        // keeps one track instead of gaining another on each save.
        if (existingTrack != null) {

            track.id = existingTrack.id;
            track.uid = existingTrack.uid;

            Log.d("track", track.describe());

            track.update(db);
        }
        else {
            Log.d("track", track.describe());

            track.insert(db);
        }
    }

    /**
     * The same lookup as findTrack, keyed by a raw flight id instead of a FlightRecord.
     */
    public static Track findTrackByFlightId(SQLiteDatabase db, long flight_id) {

        long track_id = -1;
        String sql = "select id from track where flight_id = " + flight_id;

        Cursor cursor = db.rawQuery(
                sql,
                null);

        if (cursor.moveToNext()) {
            // we're always interested in first record
            track_id = cursor.getLong(0);
        }

        cursor.close();

        if (track_id == -1)
        {
            Log.i("FlightDB", "track_id: no");
            return null;
        }

        Log.i("FlightDB", "track_id: " + track_id);

        Track track = new Track();

        if (track.loadById(db, track_id))
        {
            Log.i("FlightDB", "track_id: ok " + track_id);
            return track;
        }
        else
        {
            return null;
        }
    }
}
