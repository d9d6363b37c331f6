/*
 * Replays a recorded flight, read from GPX or IGC, to location and sensor listeners in step with
 * wall-clock time. play() parses and loads the points, then a Timer task runs every second and
 * asks advance() to emit each point whose timestamp is no later than the first point's time plus
 * the elapsed milliseconds. The cursor fields are shared between the timer thread and callers of
 * seek(), load() and reset(), so advance(), load() and reset() work on them under the object lock.
 * seek() shifts elapsed time by an offset and emits at once.
 */
package app.altair;

import android.location.Location;
import android.location.LocationListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import app.coord.GeoPoint;
import app.coord.GpxFile;
import app.coord.IgcReader;
import app.coord.TrackPoint;

public class FlightPlayer {

    private List<IgcReader.IgcPoint> points = new ArrayList<IgcReader.IgcPoint>();

    /**
     * 0 means playback has not started; advance() then takes the first point's time as the start.
     */
    private long currentTime = 0;
    private Iterator<IgcReader.IgcPoint> iterator = null;
    private IgcReader.IgcPoint currentPoint = null;
    /**
     * Added to the wall-clock elapsed time; seek() accumulates into it.
     */
    private long offset = 0;

    /**
     * Copy-on-write lists let the timer thread iterate while listeners are added or removed.
     */
    private List<LocationListener> locationListeners = new CopyOnWriteArrayList<LocationListener>();
    private List<ValueListener> sensorListeners = new CopyOnWriteArrayList<ValueListener>();

    private synchronized void advance(final long millis) {
        if (!iterator.hasNext() && currentPoint == null)
            return;
        // A negative elapsed time, which a backward seek can produce, emits nothing.
        if (millis < 0)
            return;

        if (currentTime == 0) {
            currentPoint = iterator.next();
            currentTime = currentPoint.time;
        }

        // Example: with the first point at T and millis 2500, every remaining point up to T + 2500
        // is emitted; the first later point is kept for the next call.
        long time = currentTime + millis;

        for (; currentPoint != null; ) {
            if (time < currentPoint.time)
                break;
            emitPoint(currentPoint);
            currentPoint = iterator.hasNext() ? iterator.next() : null;
        }

    }

    private void emitPoint(IgcReader.IgcPoint igcPoint) {

        for (LocationListener locationListener : locationListeners) {
            // A new Location for each listener, carrying only the time and the coordinates.
            Location location = new Location("AltAir.FlightProvider");
            location.setTime(igcPoint.time);
            location.setLatitude(GeoPoint.toDegrees(igcPoint.latitude));
            location.setLongitude(GeoPoint.toDegrees(igcPoint.longitude));
            locationListener.onLocationChanged(location);
        }

        for (ValueListener sensorListener : sensorListeners) {
            if (sensorListener == null)
                return;
            sensorListener.onValue("altitude", igcPoint.pressureAltitude);
            sensorListener.onValue("TAS", igcPoint.trueAirspeed);
        }

    }

    /**
     * The stream must support reset(), which is called before each format is tried; without mark
     * support, reset() throws, the exception is printed and the result is null. GPX points are
     * taken when loading succeeds or any track points were read. IGC is tried only when
     * loadTrack() returned false, and if it reads any points they replace the GPX ones. Each point
     * is copied into a new IgcPoint, and null means neither format gave points.
     */
    public static List<IgcReader.IgcPoint> parse(InputStream is) {
        List<IgcReader.IgcPoint> points = null;
        try {
            GpxFile gpx = new GpxFile();
            //try gpx first
            is.reset();
            boolean hasTrackPoints = gpx.loadTrack(is);
            if (hasTrackPoints || gpx.trackPoints != null && gpx.trackPoints.size() > 0) {
                points = new LinkedList<IgcReader.IgcPoint>();
                for (TrackPoint pt : gpx.trackPoints) {
                    IgcReader.IgcPoint p = new IgcReader.IgcPoint();
                    p.copyFrom(pt);
                    points.add(p);
                }
            }

            //then try igc
            if (!hasTrackPoints) {
                is.reset();
                List<IgcReader.IgcPoint> list = new LinkedList<IgcReader.IgcPoint>();
                boolean isReadIgc = IgcReader.readIgc(is, list);
                if (isReadIgc || list.size() > 0) {
                    points = new LinkedList<IgcReader.IgcPoint>();
                    for (IgcReader.IgcPoint pt : list) {
                        IgcReader.IgcPoint p = new IgcReader.IgcPoint();
                        p.copyFrom(pt);
                        points.add(p);
                    }
                }
            }

        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return points;
    }

    /**
     * Runs one playback step on the caller's thread; does nothing before play().
     */
    private void runTask() {
        if (timerTask != null)
            timerTask.run();
    }


    Timer timer = new Timer();
    TimerTask timerTask = null;

    /**
     * The next advance() starts again at the first point.
     */
    private synchronized void reset() {
        currentTime = 0;
        currentPoint = null;

        iterator = points.iterator();
    }

    /**
     * millis is added to the offset, so a positive value jumps forward. A negative value restarts
     * from the first point and also lowers the offset, so nothing is emitted until elapsed time
     * catches up.
     */
    public void seek(int millis) {
        if (millis < 0)
            reset();
        offset += millis;

        runTask();
    }

    public void addLocationListener(LocationListener listener) {
        locationListeners.remove(listener);
        locationListeners.add(listener);
    }

    public void play(final InputStream is) {
        List<IgcReader.IgcPoint> list = parse(is);
        load(list);

        timerTask = new TimerTask() {

            // Set when the task is created, so elapsed time counts from play().
            long startTime = System.currentTimeMillis();

            @Override
            public void run() {
                long millis = System.currentTimeMillis() - startTime + offset;
                advance(millis);
            }
        };
        // Starts at once and repeats every 1000 ms on the Timer's own thread.
        timer.schedule(timerTask, 0, 1000); // every second
    }


    /**
     * Replaces all points and rewinds to the first one.
     */
    public synchronized void load(List<IgcReader.IgcPoint> list) {
        points.clear();
        if (list != null)
            points.addAll(list);
        currentTime = 0;
        iterator = points.iterator();
    }

    public void addSensorListener(ValueListener sensorListener) {
        sensorListeners.remove(sensorListener);
        sensorListeners.add(sensorListener);
    }

    public boolean isPlaying() {
        return timerTask != null;
    }

    /**
     * Cancels the timer itself, not just the task, and drops it.
     */
    public void stop() {
        if (timerTask != null)
            timerTask.cancel();
        timerTask = null;

        if (timer != null)
            timer.cancel();
        timer = null;
    }

    public void removeLocationListener(LocationListener locationListener) {
        locationListeners.remove(locationListener);
    }

    public void removeSensorListener(ValueListener sensorListener) {
        sensorListeners.remove(sensorListener);
    }
}
