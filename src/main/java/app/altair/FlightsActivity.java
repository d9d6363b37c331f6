/*
 * Lists flights kept in the flight database, built on TracksActivity, and runs each per-item and
 * menu action on them. A tap opens an action dialog whose choices depend on whether the item has a
 * flight record. Show-on-map and play end the activity with result intents carrying flight ids.
 * Delete moves the track file to the trash directory and removes flight rows inside one
 * transaction. Cloud sync and connection checks run in AsyncTasks. Every method reads
 * dbHelper2.database; onCreate calls getPoints before super.onCreate, and onDestroy calls
 * isStarted before super.onDestroy.
 */
package app.altair;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;
import app.coord.IgcReader;
import jk.altair.airspace.TrackAnalyzer;
import jk.altair.airspace.TrackReader;
import app.utils.StreamUtils;
import altair.model.FlightRecord;
import altair.model.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

public class FlightsActivity extends TracksActivity {

    /**
     * Created in the constructor; getDatabase, showSummary, deleteFlight, loadTracks and runSync
     * all go through its database field.
     */
    FlightDb dbHelper2;

    public FlightsActivity() {
        super();
        dbHelper2 = new FlightDb(this);
    }

    /**
     * Returns null in three cases: no track row for the flight, a row with no track data, or
     * getFileBytes returning null. Otherwise the bytes are parsed in memory, with the stored file
     * name passed to TrackReader alongside the stream.
     */
    public static List<IgcReader.IgcPoint> loadTrackPoints(SQLiteDatabase db, long flightId) {
        altair.model.Track t = FlightDb.findTrackByFlightId(db, flightId);
        if (t == null || !t.hasTrackData()) {
            return null;
        }
        byte[] decompressed = t.getFileBytes();
        if (decompressed == null) return null;
        return TrackReader.read(new java.io.ByteArrayInputStream(decompressed), t.fileName);
    }
    
    /**
     * findItem gives null when the menu has no such item, so missing ids are skipped instead of
     * throwing.
     */
    static void setMenuItemVisible2(Menu menu, int menuItemId, boolean visible) {
        MenuItem item = menu.findItem(menuItemId);
        if(item != null){
            item.setVisible(visible);
        }
    }    
    
    
    /**
     * Uses its own FlightDb on the given context rather than an activity's dbHelper2, calling
     * getPoints before the lookup and isStarted on both return paths. Gives null, after a toast,
     * when there is no track data or decompression fails.
     */
    public static byte[] loadTrackBytes(Context ctx, long mFlightId) {
        FlightDb dbHelper = new FlightDb(ctx);
        dbHelper.getPoints();

        altair.model.Track t = FlightDb.findTrackByFlightId(dbHelper.database, mFlightId);
        if(t == null || !t.hasTrackData()){
            Toast.makeText(ctx, "No track file in DB", Toast.LENGTH_LONG).show();
            dbHelper.isStarted();
            return null;
        }
        byte[] decompressed = t.getFileBytes();
        // Only a toast here; the null is still returned below once isStarted has run.
        if (decompressed == null) {
            Toast.makeText(ctx, "Error decompressing track file", Toast.LENGTH_LONG).show();            
        }
        dbHelper.isStarted();
        return decompressed;
    }

    /**
     * Builds a text report from two queries: an all-time total, then one line per year of
     * start_time. It is shown in an alert titled with R.string.summary.
     */
    private void showSummary() {
        String out = "";
        Cursor c = dbHelper2.database.rawQuery(
                "select count(*) as count, sum(duration) as duration, sum(distance) as distance "
                + "from flight",
                null);
        // An aggregate query with no GROUP BY yields one row, so the loop reads it once and
        // breaks.
        while (c.moveToNext()) {
            int count = c.getInt(0);
            int duration = c.getInt(1);
            float distance = c.getFloat(2);
            out += "Total\n"
                    + "Duration: " + TimeUtils.formatDuration(duration) + "\n"
                    + "Count: " + count + "\n"
                    + "Distance: " + TimeUtils.formatOneDecimal(distance) + "km\n\n";
            break;
        }
        c.close();

        
        // start_time is read as unix seconds and turned into a local-time year, grouped by it, and
        // ordered by that first column descending, so the newest year comes first.
        c = dbHelper2.database.rawQuery(
                "select strftime('%Y', datetime(start_time, 'unixepoch', 'localtime')) as start_year, count(*) as count, sum(duration) as duration, sum(distance) as distance "
                + "from flight group by strftime('%Y', datetime(start_time, 'unixepoch', 'localtime')) order by 1 desc",
                null);
        while (c.moveToNext()) {
            String period = c.getString(0);
            int count = c.getInt(1);
            int duration = c.getInt(2);
            // The distance column is in km (the total above prints it with a "km" suffix); times
            // 1000 gives metres for formatDistance, e.g. 12.5 becomes 12500.
            float distance = c.getFloat(3) * 1000;

            out += period + ": " + TimeUtils.formatDuration(duration) + " / " + count;
            // A year whose summed distance is 0 prints as duration and count only, for example
            // "period: duration / 3" with no distance part.
            if (distance > 0) {
                out += " / " + Units.formatDistance(distance) + " " + Units.getDistanceUnitKey();
            }
            out += "\n";
           
        }
        c.close();
        AltAir.showAlertText(this, R.string.summary, out);
    }

    private void createFlight() {
        FlightActivity.startForFlight(this, -1, 1, null);
    }

    /**
     * Gives the superclass the same database this class writes to, so both read one connection.
     */
    @Override
    public SQLiteDatabase getDatabase() {
        return dbHelper2.database;
    }

    /**
     * The file step comes first: it runs only when resolveFile finds a readable file, which is
     * renamed into the trash directory under its own file name. The flight row is removed
     * afterwards, whether or not a file was moved.
     */
    @Override
    protected void deleteFlight(SQLiteDatabase database, Track track) {
        File file = resolveFile(track);
        if (file != null && file.canRead()) {
            file.renameTo(new File(AltAir.trashDir + "/" + track.fileName));
            if (track.filePath != null) {
                Toast.makeText(this, "file: " + track.filePath + "\n\nmoved to Trash", Toast.LENGTH_LONG).show();
            }
        }

        // Tracks that exist only as files have no flight record, so nothing is deleted from the
        // database for them.
        if (track.flight != null) {
            FlightDb.deleteFlight(dbHelper2.database, track.flight);
        }
    }

    /**
     * Asks for confirmation, then deletes every given track inside one database transaction and
     * refreshes the list.
     */
    protected void confirmDelete2(final SQLiteDatabase database, final Track[] tracks) {
        // The trash directory is created before any rename, so deleteFlight has a target folder to
        // move files into.
        new File(AltAir.trashDir).mkdirs();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete);
        builder.setMessage("delete selected files?");
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        StringBuffer sb = new StringBuffer();
                        StringBuffer sb2;
                        try {
                            // setTransactionSuccessful is reached only if no deleteFlight call
                            // throws; endTransaction in the finally block then commits, or rolls
                            // back the flight-row deletions when an exception escaped.
                            database.beginTransaction();

                            sb2 = sb.append("Files: \n");
                            for (int i = 0; i < tracks.length; i++) {
                                deleteFlight(database, tracks[i]);
                            }
                            sb2 = sb.append("\n\n").append("moved to Trash");

                            database.setTransactionSuccessful();
                        } finally {
                            database.endTransaction();
                        }

                        AltAir.showAlertText(FlightsActivity.this, R.string.flights, sb2.toString());

                        // Selection is cleared before refresh, so positions from the old list are
                        // not carried into the reloaded one.
                        selectedPositions.clear();
                        refresh();
                    }
                });

        builder.setNegativeButton(R.string.cancel,
                null);

        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.show();
    }
    
    /**
     * Ends the activity returning one flight id for playback; tracks without a flight record are
     * ignored silently.
     */
    protected void returnFlight(Track track) {
        if(track==null || track.flight==null) {
            return;
        }

        FlightRecord flight = track.flight;
        Intent resultIntent = new Intent();
        resultIntent.putExtra("flight_id", flight.id);

        // Result code 2 here versus 1 from openFlight and returnSelectedFiles lets the caller tell
        // playback from show-on-map; neither equals Activity.RESULT_OK, which is -1.
        setResult(2, resultIntent);
        finish();
    }    
    
    /**
     * Returns a single flight for display on the map, using the same extras format as
     * returnSelectedFiles with a count of 1.
     */
    @Override
    protected void openFlight(Track track, View view, int position) {
        if(track.flight==null){
        	Toast.makeText(this, "No Flight" + "in DB", Toast.LENGTH_LONG).show();
            return;
        }

        Intent resultIntent = new Intent();
        // track_0 holds the flight id and tracks_count says how many track_N keys to read.
        resultIntent.putExtra("track_0", track.flight.id);
        resultIntent.putExtra("tracks_count", 1);

        setResult(1, resultIntent);
        finish();
    }

    /**
     * Stores the comment on the flight record, then reloads the list so the new text shows.
     */
    @Override
    protected void updateComment(Track track, String comment) {
        FlightDb.updateComment(this, track.flight, comment);

        refresh();
    }

    /**
     * Supplies the list entries from the flight table instead of the file system, passing flightId
     * through to FlightDb.queryFlights.
     */
    @Override
    FlightDb.FlightEntry[] loadTracks(long flightId) {
         return FlightDb.queryFlights(dbHelper2.database, flightId);
    }
  
    protected void editFlight(Track track, View view, int position) {
        if(track.flight==null){
        	Toast.makeText(this, "Flight" + " not found", Toast.LENGTH_LONG).show();
            return;
        }
        
        FlightActivity.startForFlight(this, track.flight.id, 2, null);
    }

    /**
     * Despite its name it only inspects the selection: true as soon as one selected item has a
     * flight record, false for no selection or when all are plain files.
     */
    boolean clearSelection() {
        Track[] tt = getSelectedItems();
        if(tt == null){
            return false;
        }
        
        for (int i = 0; i < tt.length; i++) {
            if(tt[i].flight!=null){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns every selected flight id; tracks without a flight record are skipped, and a null
     * selection returns without finishing.
     */
    @Override
    protected void returnSelectedFiles() {
        Track[] tt = getSelectedItems();
        if(tt == null){
            return;
        }

        Intent resultIntent = new Intent();
        int count = 0;
        for (int i = 0; i < tt.length; i++) {
            FlightRecord f = tt[i].flight;
            if(f==null){
                continue;
            }

            // count advances only for flights, so keys stay contiguous: selecting A (id 5), B (no
            // flight), C (id 9) gives track_0=5, track_1=9, tracks_count=2.
            resultIntent.putExtra("track_" + count++, f.id);
        }
        resultIntent.putExtra("tracks_count", count);

        setResult(1, resultIntent);
        finish();
    }

    /**
     * Exports the flight's stored track to a temporary file and hands that path to startXContest;
     * any missing data, decompression failure or write error stops with a toast first.
     */
    @Override
    protected void openTrackLog(Track track, View view, int position) {
        if(track.flight==null){
        	Toast.makeText(this, "Flight" + " not found", Toast.LENGTH_LONG).show();
            return;
        }

        {
            altair.model.Track t = FlightDb.findTrack(getDatabase(), track.flight);
            if(t==null || !t.hasTrackData()){
                Toast.makeText(this, "No track file in DB", Toast.LENGTH_LONG).show();
                return;
            }
            byte[] decompressed = t.getFileBytes();
            if (decompressed == null) {
                Toast.makeText(this, "error decompressing track file", Toast.LENGTH_LONG).show();
                return;
            }

            InputStream in = new ByteArrayInputStream(decompressed);
            new File(AltAir.tmpDir).mkdirs();
            // The millisecond timestamp keeps each export's name distinct, for example
            // contest.<millis>.a.igc for a track file a.igc.
            String tmpPath = AltAir.tmpDir + File.separator + "contest." + System.currentTimeMillis() + "." + track.flight.trackFileName;
            try {
                OutputStream out = new FileOutputStream(tmpPath);
                StreamUtils.copyStream(in, out);
            } catch (IOException e) {
                AltAir.logException(e);
                Toast.makeText(this, "error writing track file", Toast.LENGTH_LONG).show();
                return;
            }

            // Reached only when the copy above completed.
            startXContest(this, track.flight.trackFileName, tmpPath, true);
        }
    }    
    
    
    /**
     * Checks cloud reachability off the UI thread while a spinner dialog is shown, then reports by
     * toast and refreshes.
     */
    class ConnectionCheckTask extends AsyncTask {

        /**
         * Stays false when checkConnection throws an IOException, so that case is reported as a
         * connection error.
         */
        boolean connected = false;
        ProgressDialog progressDialog = null;


        /**
         * Called from doInBackground on the worker thread; it sets connected rather than returning
         * a value, and its null return is passed to onPostExecute.
         */
        protected String runConnectionCheck(String... urls) {
            try {
                connected = CloudSync.checkConnection();
            } catch (IOException e) {
                AltAir.logExceptionWithStack(e, true);
            }

            return null;
        }


        /**
         * Runs on the UI thread after the check, so it can show a toast, dismiss the dialog
         * created in onPreExecute and refresh the list.
         */
        protected void showConnectionResult(String result) {
            super.onPostExecute(result);
            if (connected) {
        	    Toast.makeText(FlightsActivity.this, "Connection" + " is OK", Toast.LENGTH_LONG).show();
            } else {
        	    Toast.makeText(FlightsActivity.this, "Connection" + " error!", Toast.LENGTH_LONG).show();
            }
            progressDialog.dismiss();

            refresh();
        }



        /**
         * The raw AsyncTask hands over the array given to execute; checkConnection passes a
         * String[], so the cast succeeds.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return runConnectionCheck((String[]) params);
        }
        
        @Override
        protected void onPostExecute(Object result) {
        	showConnectionResult((String) result);
        }
        
        /**
         * Runs on the UI thread before doInBackground, so progressDialog is set before
         * showConnectionResult dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(FlightsActivity.this);
            progressDialog.setTitle(R.string.check_connection);
            progressDialog.setMessage("Checking connection..." + "\n\nPlease wait");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                }
            });
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }    
    
    
    /**
     * Runs one cloud sync path off the UI thread with a non-cancelable spinner, then shows an
     * alert with the outcome.
     */
    class SyncTask extends AsyncTask {

        /**
         * Must be set before execute(); runSync reads it on the background thread and the
         * activity's runSync assigns it first.
         */
        SQLiteDatabase database;
        /**
         * Overwritten by the result of whichever CloudSync call runs, and read on the UI thread in
         * showSyncResult.
         */
        boolean success = true;
        ProgressDialog progressDialog = null;


        /** Runs syncIncremental, or the path named by the first argument: full, imp or exp. */
        protected String runSync(String... urls) {
            // An empty argument array, as synchronize passes, yields "" and so syncIncremental;
            // any first argument other than full, imp or exp also falls through to
            // syncIncremental.
            String path = urls.length > 0 ? urls[0] : "";
            success = path.equals("full") ? CloudSync.syncFull(database) : path.equals("imp") ? CloudSync.downloadTransactional(database, 0L)
                    : path.equals("exp") ? CloudSync.uploadTransactional(database, 0L) : CloudSync.syncIncremental(database);

            return null;
        }

        /**
         * The list is refreshed only after a successful sync; on failure only the error alert is
         * shown.
         */
        protected void showSyncResult(String result) {
            super.onPostExecute(result);
            if (success) {
        	    AltAir.showAlertText(FlightsActivity.this, R.string.check_connection, "Synchronization finished OK");
                refresh();
            } else {
        	    AltAir.showAlertText(FlightsActivity.this, R.string.check_connection, "Synchronization error!");
            }
            progressDialog.dismiss();
        }



        @Override
        protected Object doInBackground(Object[] params) {
            // Same cast rule as ConnectionCheckTask: runSync starts this with a String[] so the
            // cast succeeds.
            return runSync((String[]) params);
        }
        
        @Override
        protected void onPostExecute(Object result) {
        	showSyncResult((String) result);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(FlightsActivity.this);
            progressDialog.setTitle("Synchronization");
            progressDialog.setMessage("Synchronization is in progress..." + "\n\nPlease wait");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back presses cannot dismiss the dialog, so it stays until showSyncResult closes it.
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                }
            });
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }       


    /**
     * A new task is built on each call because an AsyncTask instance can be executed only once.
     */
    void checkConnection() {
        ConnectionCheckTask runTask = new ConnectionCheckTask();
        runTask.execute(new String[0]);
    }  
    
    /**
     * Both login and password must be non-null and non-empty; otherwise an alert is shown and no
     * sync starts.
     */
    void synchronize() {
        Log.d("cloud", "login: " + AltAir.altairLogin);
        if(AltAir.altairLogin==null || AltAir.altairLogin.length()<=0
        		|| AltAir.altairPassword==null || AltAir.altairPassword.length()<=0)
        {
            AltAir.showAlertText(this, R.string.cloud_synchronize, "Undefined login/password\n\nRegistration is in progress!\n\nTo try now synchronization contact the author");
            return;
        }

        runSync();
    }       

    /**
     * A fresh SyncTask per call, since an AsyncTask instance runs only once; the varargs path
     * array goes to execute unchanged.
     */
    void runSync(String... path) {
        SyncTask runTask = new SyncTask();
        runTask.database = dbHelper2.database;
        runTask.execute(path);
    }
    
    
    /**
     * Applies the same credential check as synchronize, then asks runSync for the full path.
     */
    void synchronizeFull() {
        Log.d("cloud", "login: " + AltAir.altairLogin);
        if(AltAir.altairLogin==null || AltAir.altairLogin.length()<=0
        		|| AltAir.altairPassword==null || AltAir.altairPassword.length()<=0)
        {
            AltAir.showAlertText(this, R.string.cloud_synchronize, "Undefined login/password\n\nRegistration is in progress!\n\nTo try now synchronization contact the author");
            return;
        }

        runSync("full");
    }       
    
    
    // on menu
    void importData() {
    	// Starts downloadTransactional through SyncTask.
    	runSync("imp");
    }    
    
    
    // on menu
    void exportData() {
    	// Starts uploadTransactional through SyncTask.
    	runSync("exp");
    }    

    /**
     * Loads track points either from a file under tracksDir or from the flight's stored track,
     * analyses them and shows the figures with the file name and path. With no points, only the
     * file lines are shown.
     */
    protected void analyzeTrack(final Track track, final View view, final int position) {
        String filePath = tracksDir + "/" + track.fileName;
        List<IgcReader.IgcPoint> result;
        if (track.flight == null) {
            // Tracks without a flight record are read straight from disk at tracksDir/fileName.
            result = TrackReader.read(filePath);
        } else {
            Log.d("track", "zip");
            result = null;

            altair.model.Track t = FlightDb.findTrack(getDatabase(), track.flight);
            if (t != null && t.hasTrackData()) {
                byte[] decompressed = t.getFileBytes();
                if (decompressed == null) {
                    Toast.makeText(this, "error decompressing track file", Toast.LENGTH_LONG).show();
                } else {
                    result = TrackReader.read(new ByteArrayInputStream(decompressed), t.fileName);
                }
            }
        }

        String msg = "";
        if (result != null) {
            FlightRecord cFlight = new FlightRecord();
            // TrackAnalyzer fills cFlight with start time, duration and the baro altitude fields
            // printed below; max TAS and the raw altitude span are computed here from the points.
            TrackAnalyzer.analyze(result, cFlight);

            msg += "Date: " + TimeUtils.formatDateTime(cFlight.startTime) + "\n";
            msg += "Duration: " + TimeUtils.formatDuration(cFlight.duration) + " sec\n";

            // -10000 marks a point without altitude
            float tasMax = 0;
            // minAlt starts at Float.MAX_VALUE so any real altitude replaces it; maxAlt starts at
            // the -10000 marker, which stays only if no point has an altitude.
            float minAlt = Float.MAX_VALUE;
            float maxAlt = -10000;
            for (IgcReader.IgcPoint point : result) {
                if (tasMax < point.trueAirspeed) {
                    tasMax = point.trueAirspeed;
                }
                // Points carrying the -10000 marker are left out of both extremes.
                if (point.pressureAltitude != -10000) {
                    if (minAlt > point.pressureAltitude) {
                        minAlt = point.pressureAltitude;
                    }
                    if (maxAlt < point.pressureAltitude) {
                        maxAlt = point.pressureAltitude;
                    }
                }
            }
            msg += "Alt diff(baro): " + (cFlight.altDif > 0 ? Units.toAltitude(cFlight.altDif) + " " + Units.getAltitudeUnitKey() : "") + "\n";
            // With valid altitudes 500, 820 and one marked point, minAlt=500 and maxAlt=820, so
            // 320 is converted and printed; if every point is marked, maxAlt is still -10000 and
            // the value is left blank.
            msg += "Alt diff: " + ((minAlt != -10000 && maxAlt != -10000) ? Units.toAltitude(maxAlt - minAlt) + " " + Units.getAltitudeUnitKey() : "") + "\n";
            msg += "Alt sum: " + (cFlight.altSum > 0 ? Units.toAltitude(cFlight.altSum) + " " + Units.getAltitudeUnitKey() : "") + "\n";
            msg += "Alt start: " + (cFlight.startAlt > 0 ? Units.toAltitude(cFlight.startAlt) + " " + Units.getAltitudeUnitKey() : "") + "\n";
            msg += "Alt lending: " + (cFlight.landingAlt > 0 ? Units.toAltitude(cFlight.landingAlt) + " " + Units.getAltitudeUnitKey() : "") + "\n";
            // Locale.US forces a decimal point, so 12.34 prints as 12.3 whatever the device locale
            // is.
            msg += "TAS max: " + (tasMax > 0 ? String.format(Locale.US, "%.1f", Units.toSpeed(tasMax)) + " " + Units.getSpeedUnitKey() : "");
        }

        // Added whether or not analysis succeeded, so the dialog always names the file.
        msg += "\n\n" + "Track file_name" + ":\n" + track.fileName;
        msg += "\n\n" + "Track file_path" + ":\n" + track.filePath;
        AltAir.showMessage(this, "Analyze", msg);
    }
	
    /**
     * Wraps the single track in an array so one-item deletes use the same confirm-and-transaction
     * path as multi-selection.
     */
    protected void deleteTrack(final Track track, final View view, final int position) {
        confirmDelete2(getDatabase(), new Track[]{track});
    }  
    
    
    /**
     * Only request codes 1 to 3 are handled; others fall out of the switch without action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case 1:
            case 2:
            case 3:
                // Request codes 1, 2 and 3 match createFlight, editFlight and addToFlightsDb; the list
                // refreshes only when a flight id came back, -1 meaning the extra is absent.
                if(resultCode != Activity.RESULT_OK || data == null || data.getLongExtra("flight_id", -1) == -1){
                    return;
                }

                refresh();
                break;
        }
  	}      



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // tracksDir is set to a per-year folder under AltAir.flightsDir for the current local
        // year.
        Time time2 = new Time();
        time2.setToNow();
        // %04d pads the year to four digits, so the folder name always has at least four
        // characters.
        String year = String.format(Locale.US, "%04d", time2.year);
        tracksDir = AltAir.flightsDir + "/" + year;
        dbHelper2.getPoints();
        // tracksDir and dbHelper2 are prepared before super.onCreate, so they are ready for any
        // use the superclass makes during its own onCreate.
        super.onCreate(savedInstanceState);
    }    
    
    
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.flights, menu);
        return true;
    }
    
    

    /**
     * isStarted is called before the superclass teardown, mirroring getPoints in onCreate.
     */
    @Override
    protected void onDestroy() {
    	dbHelper2.isStarted();
        super.onDestroy();
    }    
    
    
    /**
     * Builds the action dialog for the tapped row, with choices that depend on whether the row has
     * a flight record.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view,
		     final int position, long id) {
    	ListView listView = (ListView) findViewById(R.id.flights_list);
        
        final Track item = (Track) listView.getItemAtPosition(position);
        Log.d("flights", item.fileName==null?"":item.fileName);
        
        final int[] items;
        // Flight-backed items offer edit, XContest export and play; file-only items offer add to
        // flights db instead, since those actions need a flight record.
        if(item.flight != null){
            items = new int[]{R.string.info
                    , R.string.show_on_map
                    , R.string.edit
                    , R.string.delete
                    , R.string.comment
                    , R.string.xcontest
                    , R.string.play
                  };
        }
        else{
            items = new int[]{R.string.info
                    , R.string.show_on_map
                    , R.string.delete
                    , R.string.comment
                    , R.string.add_to_flights_db
            };
        }

        CharSequence[] labels = new CharSequence[items.length];
        for(int i=0; i<items.length; ++i){
            labels[i] = getString(items[i]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(item.fileName==null?"":item.fileName);
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The switch goes by resource id, not by index, because the two arrays differ:
                // which=2 means R.string.edit for a flight but R.string.delete for a plain file.
                switch (items[which]) {
                    case R.string.add_to_flights_db:
                        addToFlightsDb(item, view, position);
                        break;

                    case R.string.delete:
                        deleteTrack(item, view, position);
                        break;

                    case R.string.edit:
                        editFlight(item, view, position);
                        break;

                    case R.string.info:
                        analyzeTrack(item, view, position);
                        break;

                    case R.string.show_on_map:
                        openFlight(item, view, position);
                        break;

                    case R.string.play:
                        returnFlight(item);
                        break;

                    case R.string.comment:
                        editComment(item, view, position);
                        break;

                    case R.string.xcontest:
                        openTrackLog(item, view, position);
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.show();
    }    

    
    /**
     * create_new and create both start a new flight; unhandled ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.create_new:
                createFlight();
                return true;
            case R.id.delete:
                // Uses the superclass confirmDelete on the whole selection, not the confirmDelete2
                // used for single items.
                confirmDelete(dbHelper2.database, getSelectedItems());
                return true;
            case R.id.show_on_map:
                returnSelectedFiles();
                return true;
            case R.id.exp:
            	exportData();
                return true;
            case R.id.imp:
            	importData();
                return true;
            // synchronize_full leads to synchronizeFull (syncFull) and synchronize to synchronize
            // (syncIncremental), both in a background task.
            case R.id.synchronize_full:
                synchronizeFull();
                return true;  
            case R.id.synchronize:
                synchronize();
                return true;                 
            case R.id.check_connection:
                checkConnection();
                return true;
            case R.id.summary:
                showSummary();
                return true;
            case R.id.create:
                createFlight();
                return true;                
        }
        return super.onOptionsItemSelected(item);
    }    
    
    
    
    /**
     * synchronize and check_connection are always shown; synchronize_full, exp, imp, create and
     * merge are always hidden; delete and show_on_map appear only when something is selected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        setMenuItemVisible2(menu, R.id.synchronize, true);
        setMenuItemVisible2(menu, R.id.synchronize_full, false);
    	setMenuItemVisible2(menu, R.id.exp, false);
        setMenuItemVisible2(menu, R.id.imp, false);
        setMenuItemVisible2(menu, R.id.create, false);
        setMenuItemVisible2(menu, R.id.merge, false);
        setMenuItemVisible2(menu, R.id.delete, (selectedCount()>0));
        setMenuItemVisible2(menu, R.id.show_on_map, (selectedCount()>0));
        // Shown only when at least one item is selected and none of the selected items has a
        // flight record, based on clearSelection.
        setMenuItemVisible2(menu, R.id.add_to_flights, (selectedCount()>0 && !clearSelection()));
        setMenuItemVisible2(menu, R.id.check_connection, true);

        return true;
    }      
    
}
