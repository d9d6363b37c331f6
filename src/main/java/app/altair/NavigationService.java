/*
 * Runs as a bound foreground Android service that combines GPS fixes with Bluetooth vario values
 * and turns them into IGC track files and live-tracking uploads. Bluetooth data is fed into
 * sensorHub, which has this service as its listener, so onValue2 keeps the latest altitude,
 * airspeed and vario. onLocation merges those values with each GPS fix into the shared trackState
 * and passes it to flightTracker; the FlightListener callbacks write the flight log. The open
 * flight's file names are kept in SharedPreferences so onCreate can reopen an interrupted flight.
 * Two java.util.Timer tasks run alongside: one polls and reconnects the Bluetooth link, the other
 * sends live data periodically.
 */
package app.altair;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.format.Time;

import app.coord.GeoPoint;
import app.coord.IgcReader;
import app.coord.TrackPoint;
import app.field.SmoothedValue;
import app.utils.Logger;
import jk.altair.airspace.FlightDetector;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class NavigationService extends Service implements AltairDevice.DataListener,
        FlightDetector.FlightListener, BluetoothLink.VarioListener, GpsTracker.GpsStatusCallback, GpsTracker.LocationCallback
{
    /**
     * Acquired in onCreate and released in onDestroy, so it is held for the whole life of the
     * service.
     */
    PowerManager.WakeLock wakeLock = null;

    // igc writer for the flight in progress
    IgcWriter flightLog;
    // igc writer for the live track
    IgcWriter liveTrack = new IgcWriter(AltAir.tracksDir);

    /**
     * Handed to every binding client; LocalBinder.getService returns this service instance.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * A fix that also carries an IgcWriter.Sample (speed, accuracy, course), so onFlightPoint can
     * write extended fixes. Every copy path goes through copy2, so duplicates keep the Sample
     * rather than dropping to a plain IgcPoint.
     */
    public static class TrackState extends IgcReader.IgcPoint
    {
        public IgcWriter.Sample track = new IgcWriter.Sample();

        @Override
        public IgcReader.IgcPoint duplicate()
        {
            return copy2();
        }

        @Override
        public void copyFrom(IgcReader.IgcPoint p)
        {
            super.copyFrom(p);
            // The Sample is copied only when the source is also a TrackState; a plain IgcPoint
            // leaves this point's existing Sample unchanged.
            if (p instanceof TrackState)
            {
                track.copyFrom(((TrackState) p).track);
            }
        }

        @Override
        public TrackPoint copy()
        {
            return copy2();
        }

        public TrackState copy2()
        {
            TrackState tmp = new TrackState();
            tmp.copyFrom(this);
            tmp.track.copyFrom(track);

            return tmp;
        }

        @Override
        public Object clone()
        {
            // Builds a new TrackState through copy2 instead of calling super.clone, so the result
            // gets its own Sample instead of sharing this one.
            return copy2();
        }
    }

    @Override
    public void onGpsStatus(int status, GpsStatus gpsStatus)
    {
    }

    @Override
    public void onLocation(Location location)
    {
        // trackState.time holds the previous fix time in milliseconds and is set to 0 at the end
        // of onCreate. On the first fix after start, the gap is therefore the whole epoch time,
        // far above 30000, and the tone plays. After that, it plays only when fixes were more than
        // 30 s apart.
        if (location.getTime() - trackState.time > 30 * 1000)
        {
            Logger.logWithTag("NavSrv", "gps location fixed after lost");
            // alert about fix restored after gps signal lost
            AltAir.playTone(25, 50, isRecording() ? 100 : 50);
        }

        // Coordinates are stored in radians, not in the degrees that Location returns.
        trackState.latitude = GeoPoint.toRadians(location.getLatitude());
        trackState.longitude = GeoPoint.toRadians(location.getLongitude());
        trackState.altitude = (float) location.getAltitude();

        trackState.time = location.getTime();

        // Pressure altitude and airspeed are whatever onValue2 last received, already including
        // altitudeOffset, so the fix pairs GPS data with the most recent sensor readings.
        trackState.pressureAltitude = (float)altitude;
        trackState.trueAirspeed = (float)airspeed;

        trackState.track.speed = location.getSpeed();
        trackState.track.accuracy = location.getAccuracy();
        trackState.track.course = location.getBearing();

        // trackState is changed in place and reused for every fix. onFlightStart, onFlightPoint
        // and onFlightEnd are where the flight log is written; the live track below gets a plain
        // fix only while startLiveTrack has opened it.
        flightTracker.processFix(trackState, (float)altitude, (float)airspeed);

        if (liveTrack.isOpen())
        {
            liveTrack.writeFixPlain(trackState);
        }
        if (LiveTracker.enabled)
        {
            LiveTracker.onLocation(location);
        }
    }

    @Override
    public void onFlightStart(IgcReader.IgcPoint startPoint)
    {
        try
        {
            // The file names are persisted only after the first fix is written. If writeFix
            // throws, the preferences are not updated and onCreate will find no flight to restore.
            flightLog.writeFix(startPoint);

            SharedPreferences.Editor editor = prefs.edit();

            // onCreate reads these keys back to reopen the flight if the service starts again
            // while the key is set. commit() writes them synchronously, before the method returns.
            editor.putString("flight_current_track", flightLog.getFileName());
            editor.putString("flight_current_track_dest_dir", flightLog.primaryDir);
            editor.putString("flight_current_track_tmp_dir", flightLog.secondaryDir);
            editor.putString("flight_current_track_tmp_file_name", flightLog.outputFileName);
            editor.commit();

            AltAir.log("NavSrv igc_flight", "started. file_name: " + flightLog.fileName);
            AltAir.log("NavSrv igc_flight", "tmp_file_name: " + flightLog.outputFileName);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    final int updateIntervalSec = 30;

    /**
     * Added to each "alt" value in onValue2. Values received earlier keep the offset that applied
     * when they arrived.
     */
    private double altitudeOffset;
    public void setAltitudeOffset(double altitudeOffset)
    {
        this.altitudeOffset = altitudeOffset;
    }

    /**
     * Keys other than alt, TAS, TMP, vario and VAR are ignored. The offset is added when a value arrives, so
     * changing it affects only later values.
     */
    @Override
    public void onValue2(String key, double value)
    {
        if (key.equals("alt"))
        {
            altitude = value + altitudeOffset;
        }
        else if (key.equals("TAS"))
        {
            airspeed = value;
        }
        else if (key.equals("TMP"))
        {
            temperature = value;
        }
        else if (key.equals("vario") || key.equals("VAR"))
        {
            // The smoothed vario is shared state. LiveTimerTask reads it on the timer thread for
            // sendLiveData.
            LiveTracker.smoothedVario.onValueChanged(value);
        }
    }

    public GpsTracker gpsTracker = new GpsTracker();

    /**
     * Bluetooth link
     */
    public BluetoothLink bluetooth = new BluetoothLink();

    boolean btTimerRunning = false;

    Timer btTimer = null;
    TimerTask btTask = null;

    /**
     * Runs every 20 s while the Bluetooth timer is enabled, and keeps the link up by calling
     * reconnect when needed.
     */
    class BluetoothPollTask extends TimerTask
    {
        int tickCount = 0;
        int noLinkCount = 0;

        String lastDeviceName = null;

        @Override
        public void run()
        {
            // While Bluetooth is off, the counters reset and no reconnect is tried, so a failure
            // count never carries over from before Bluetooth was disabled.
            if (! BluetoothLink.isBluetoothEnabled())
            {
                AltAir.log("BT", "not enabled");
                tickCount = 0;
                noLinkCount = 0;
                return;
            }

            // noLinkCount counts consecutive ticks with state 0. Any other state resets it.
            if (BluetoothLink.getState() == 0)
            {
                noLinkCount++;
            }
            else {
                noLinkCount = 0;
            }

            // The connected device name is stored under "device_name" only when it differs from
            // the stored one, and lastDeviceName is then set so later ticks skip this check. If
            // the name already matches, lastDeviceName stays null and the check repeats on each
            // tick with state 3.
            if ((lastDeviceName == null) && (BluetoothLink.getState() == 3))
            {
                String deviceName = BluetoothLink.getConnectedDeviceName();
                if (deviceName != null)
                {
                    SharedPreferences prefs = AltAir.getAppPrefs(NavigationService.this);

                    String currentDeviceName = prefs.getString("device_name", null);
                    boolean nameChanged = (currentDeviceName == null) || (! currentDeviceName.equals(deviceName));

                    if (nameChanged)
                    {
                        AltAir.putStringPref(prefs, "device_name", deviceName);
                        lastDeviceName = deviceName;
                    }
                }
            }

            if (BluetoothLink.getState() == 3)
            {
                long delay = System.currentTimeMillis() - bluetooth.getLastActivity();
                // With state 3 but no activity for over 60 s (three 20 s ticks), the link is
                // forced to reconnect.
                if (delay > 60 * 1000)
                {
                    bluetooth.reconnect();
                }
            }

            // The threshold is 1, so a single tick with state 0 triggers reconnect; the count then
            // restarts from 0.
            if (noLinkCount >= 1)
            {
                bluetooth.reconnect();
                noLinkCount = 0;
            }
            tickCount++;
        }
    }

    /**
     * start or stop auto-connection bluetooth for vario.
     * @param enable if true will be started
     */
    public void setBluetoothTimer(boolean enable)
    {
        final String TAG = "NavSrv BT timer";

        // Calls that ask for the state already in effect do nothing, so starting twice does not
        // create a second timer.
        if (enable == btTimerRunning) return;

        if (enable)
        {
            AltAir.log(TAG, "start");
            btTimerRunning = true;

            // Connects right away to the address stored under "device_address" instead of waiting
            // for the first poll. The task then also runs at delay 0.
            bluetooth.connect(AltAir.getAppPrefs(this).getString("device_address", null));

            btTimer = new Timer();
            if (btTask == null) btTask = new BluetoothPollTask();

            btTimer.schedule(btTask, 0, 20 * 1000 /* twenty seconds */);
        }
        else
        {
            AltAir.log(TAG, "stop");
            // stop timer
            btTask.cancel();
            // Both are set to null after cancel because java.util.Timer cannot reuse a cancelled
            // task or timer. The next enable builds fresh ones.
            btTask = null;

            btTimer.cancel();
            btTimer = null;

            btTimerRunning = false;
        }
    }

    /**
     * the sensor accumulator. Bluetooth data is fed into it.
     */
    public AltairDevice sensorHub = new AltairDevice();


    /**
     * track state detector and processor
     */
    public FlightDetector flightTracker = new FlightDetector();

    /**
     * Holds the "jk.altair.flight" preferences that onCreate opens. It is used to persist and
     * restore the current flight file names.
     */
    SharedPreferences prefs = null;

    // current values
    double altitude = 0.0;
    double temperature = 20.0;
    double airspeed;

    SmoothedValue routeNavigator = new SmoothedValue();

    /**
     * The latest merged fix. It is written by onLocation and read by LiveTimerTask on the timer
     * thread for speed and course.
     */
    TrackState trackState = new TrackState();


    /**
     * @return true while the flight is being recorded
     */
    boolean isRecording()
    {
        // Decides the tone level in onLocation: 100 while flying, 50 otherwise.
        return flightTracker.isFlying();
    }

    @Override
    public void onFlightEnd()
    {
        try
        {
            // Clears the key that onCreate checks before restoring a flight. onDestroy also calls
            // this method.
            AltAir.putStringPref(prefs, "flight_current_track", null);

            // isOpen is read before close so the track is saved to TrackDatabase only when a
            // flight file was actually open. This makes the call harmless when no flight is
            // running.
            boolean doSaveTrack = flightLog.isOpen();

            flightLog.close();

            AltAir.log("NavSrv igc_flight", "finished. file_name: " + flightLog.fileName);

            if (doSaveTrack)
            {
                TrackDatabase.saveTrack(this, flightLog.fileName, flightLog.primaryDir);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onStateChanged(int state)
    {
        // Forwards the Bluetooth link state to sensorHub's listeners under the key "BT_STATE".
        sensorHub.notifyListeners("BT_STATE", state);
    }


    @Override
    public void onFlightPoint(IgcReader.IgcPoint fix)
    {
        // will be written to flight log only. do not track live
        if (fix instanceof TrackState)
        {
            // TrackState points carry their speed, accuracy and course Sample into the extended
            // fix. Other points are written with a null Sample.
            IgcWriter.Sample sample = ((TrackState) fix).track;
            flightLog.writeExtendedFix(fix, sample);
        }
        else
        {
            flightLog.writeExtendedFix(fix, null);
        }
    }

    public void startLiveTrack() throws IOException
    {
        // onLocation writes plain fixes to liveTrack only while it is open, so this call switches
        // live-track recording on.
        liveTrack.openNow();
    }

    public void stopLiveTrack() throws IOException
    {
        liveTrack.close();
    }


    /**
     * timer for sending live data
     */
    Timer liveTimer = null;
    /**
     * Both are null while live sending is stopped. startLive creates them and stopLive clears
     * them.
     */
    LiveTimerTask liveTask = null;

    /**
     *
     * sending live data task
     */
    class LiveTimerTask extends TimerTask
    {
        private int tickCount = 0;
    /**
     * Fetched on first use and cached for later ticks.
     */
    private ConnectivityManager connectivityManager = null;

    private boolean isNetworkAvailable()
    {
        if (connectivityManager == null)
        {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }

        if (connectivityManager != null)
        {
            // Returns true whenever an active network is reported. Its connection state is not
            // checked further.
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo != null)
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void run()
    {
        // Copies the tick number before incrementing so every log line of this run shows the same
        // number.
        int currentTick = tickCount;
        tickCount++;

        AltAir.log("live", "tick " + currentTick);

        // stopLive clears LiveTracker.enabled before cancelling, so a tick that starts after that
        // sends nothing.
        if (LiveTracker.enabled)
        {
            if (! isNetworkAvailable())
            {
                AltAir.log("live", "tick " + currentTick + ", no network connection, exit");
                return;
            }

            // sendEnabled chooses between a full update (smoothed vario plus the speed and course
            // of the last fix) and session-only data. Both fall back to Build.MODEL when no pilot
            // name is set.
            if (LiveTracker.sendEnabled)
            {
                LiveTracker.sendLiveData(
                        AltAir.altairLogin, AltAir.altairPassword,
                        LiveTracker.pilotName == null ? Build.MODEL /* it's shows phone model name */ : LiveTracker.pilotName,
                        (float)LiveTracker.smoothedVario.getValue(),
                        trackState.track.speed,
                        trackState.track.course
                );
            }
            else
            {
                LiveTracker.sendSessionData(AltAir.altairLogin, AltAir.altairPassword,
                        LiveTracker.pilotName == null ? Build.MODEL /* it's shows phone model name */ : LiveTracker.pilotName);
            }
        }
        AltAir.log("live", "tick " + currentTick + " exit ");
    }
}


    /**
     * start sending live data
     */
    public void startLive()
    {
        final String TAG = "live";

        AltAir.log(TAG, "start");

        // The send period is given in seconds, for example 10 becomes 10000 ms. The task first
        // runs with no delay.
        int interval = LiveTracker.getSendPeriod();
        int periodMs = interval * 1000;

        // An existing task and timer are reused. stopLive sets both to null, so the first start
        // after a stop always builds new ones.
        if (liveTask == null)
        {
            liveTask = new LiveTimerTask();
        }

        if (liveTimer == null)
        {
            liveTimer = new Timer();
        }

        LiveTracker.enabled = true;

        liveTimer.schedule(liveTask, 0, periodMs);
    }

    /**
     * stop sending live data
     */
    public void stopLive()
    {
        final String TAG = "live";

        AltAir.log(TAG, "stop");

        // The flag is cleared first so that onLocation and any pending tick stop sending before
        // the timer is cancelled.
        LiveTracker.enabled = false;

        if (liveTask != null)
        {
            liveTask.cancel();
            liveTask  = null;

            if (liveTimer != null)
            {
                // purge removes the cancelled task from the queue before the timer itself is
                // cancelled and dropped.
                liveTimer.purge();
                liveTimer.cancel();
                liveTimer = null;
            }
            else
            {
                AltAir.log("NavSrv live", "liveTimer not defined");
            }
        }
        else
        {
            AltAir.log("NavSrv live", "liveTimerTask not defined");
        }
    }



    @Override
    public IBinder onBind(Intent intent)
    {
        AltAir.log("NavSrv", "onBind");

        // The GPS status listener is registered only while clients are bound. onUnbind removes it.
        GpsTracker.addListener((GpsTracker.GpsStatusCallback) this);

        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AltAir.log("NavSrv", "onCreate");

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null)
        {
            // SCREEN_DIM_WAKE_LOCK keeps the CPU running and the screen on, though dimmed, until
            // onDestroy releases it.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "altair:altairWakeLock");
            wakeLock.acquire();
        }

        Time now = new Time();
        now.setToNow();

        new File(AltAir.flightsDir).mkdirs();

        // The year is zero-padded to four digits, for example 987 becomes "0987", so tracks are
        // grouped in one folder per year. Both directory paths end up identical.
        String year = String.format(Locale.US, "%04d", now.year);
        String trackTmpDir = AltAir.tracksDir + "/" + year;
        String trackDestDir = AltAir.tracksDir + "/" + year;

        // The flight log declares GPS, pressure and vario data. The live track, placed in the year
        // folder, declares no GPS.
        flightLog = new IgcWriter(AltAir.tmpDir, trackTmpDir);
        flightLog.hasGps = true;
        flightLog.hasPressure = true;
        flightLog.hasVario = true;
        liveTrack = new IgcWriter(trackDestDir);
        liveTrack.hasGps = false;

        // foreground notification

        Notification notification = new Notification(R.drawable.altair,
                getString(R.string.app_name), System.currentTimeMillis());

        Intent notificationIntent = new Intent(this, AltAirActivity.class);
        PendingIntent intent = PendingIntent.getActivity(
                this, 0 /*requestCode*/, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        notification.setLatestEventInfo(this, getString(R.string.app_name),
                getString(R.string.app_name) + " is running", intent);

        // Running in the foreground with notification id 9 keeps the service alive while the app
        // is in the background. Tapping the notification opens AltAirActivity.
        startForeground(9, notification);


        // restore state

        prefs = getSharedPreferences("jk.altair.flight", 0);

        // initialization

        // start bluetooth auto-connection if the vario is enabled
        setBluetoothTimer(AltAir.varioEnabled);

        // GPS fixes arrive in onLocation through the LocationCallback set here.
        gpsTracker.start(getApplicationContext());
        gpsTracker.setCallback((GpsTracker.LocationCallback) this);

        sensorHub.addListener(this);

        // bluetooth data goes to the sensor hub

        BluetoothLink.addDataListener(sensorHub);
        BluetoothLink.addStateListener(this);


        // flight tracker


        flightTracker.setListener(this);

        // A non-null value means a flight was recorded and onFlightEnd never cleared it. The
        // temporary IGC file is then read back from the stored directory and name.
        String currentTrack = AltAir.getStringPref(prefs, "flight_current_track");
        if (currentTrack != null)
        {
            // restore currently tracked flight
            String dir = AltAir.getStringPref(prefs, "flight_current_track_tmp_dir");
            String fileName = AltAir.getStringPref(prefs, "flight_current_track_tmp_file_name");

            LinkedList<IgcReader.IgcPoint> track = new LinkedList<IgcReader.IgcPoint>();
            try
            {
                IgcReader.readIgc(dir + "/" + fileName, track);

                if (! track.isEmpty())
                {
                    // With GPS off, the recovered fixes are written out as a finished track and no
                    // flight is resumed.
                    if (! gpsTracker.gpsEnabled)
                    {
                        // GPS off, so save track as is
                        IgcWriter writer = new IgcWriter(trackTmpDir);
                        writer.writeFixes(track);
                        writer.finish();
                    }
                    else
                    {
                        // GPS on, all will be processed in real-time

                        // reopen flight in progress and continue be tracked
                        IgcReader.IgcPoint startPoint = track.getFirst();
                        // The start point is tagged with the old file name plus "_". All old fixes
                        // are copied into the new flightLog, and requestStart makes flightTracker
                        // continue the flight. The new file names then replace the old ones in the
                        // preferences.
                        flightLog.writeFixTagged(startPoint, fileName + "_");
                        flightLog.writeFixes(track);

                        flightTracker.requestStart();

                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putString("flight_current_track", flightLog.getFileName());
                        editor.putString("flight_current_track_dest_dir", flightLog.primaryDir);
                        editor.putString("flight_current_track_tmp_dir", flightLog.secondaryDir);
                        editor.putString("flight_current_track_tmp_file_name", flightLog.outputFileName);
                        editor.commit();
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // update current time to begin of epoch time. it will be updated on next gps event
        trackState.time = 0;

        // Resumes live sending if LiveTracker.enabled is already true when the service is created.
        if (LiveTracker.enabled)
        {
            startLive();
        }
    }


    @Override
    public void onDestroy()
    {
        AltAir.log("NavSrv", "onDestroy");

        // The Bluetooth poll timer is stopped before the link, so no poll tick can call reconnect
        // on a stopped link.
        setBluetoothTimer(false);
        gpsTracker.stop();
        bluetooth.stop();
        BluetoothLink.removeDataListener(sensorHub);
        BluetoothLink.removeStateListener(this);

        // Ends any flight in progress, which closes and saves its file and clears the restore key.
        onFlightEnd();

        try
        {
            stopLiveTrack();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (liveTimer != null)
        {
            liveTimer.cancel();
            liveTimer = null;
        }
        liveTask = null;

        if (wakeLock != null)
        {
            wakeLock.release();
        }

        super.onDestroy();
    }


    @Override
    public void onRebind(Intent intent)
    {
        AltAir.log("NavSrv", "onRebind");

        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AltAir.log("NavSrv", "onStartCommand");

        // START_NOT_STICKY means Android does not recreate the service after killing it, unless a
        // new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        AltAir.log("NavSrv", "onUnbind");

        GpsTracker.removeListener((GpsTracker.GpsStatusCallback) this);

        // Returning true makes Android call onRebind, rather than onBind, for later clients.
        // onRebind does not register the GPS status listener again.
        return true;
    }

    /**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder
    {
        /**
         * Clients in the same process use this to call the service directly. This only works for
         * local binding.
         */
        NavigationService getService()
        {
            return NavigationService.this;
        }
    }
}
