/*
 * Estimates current and average speed from a stream of track points, keeping all state in static
 * fields. update stores each point in a fixed set of eleven samples, replacing the one with the
 * oldest time. It then averages positions over time windows and measures the distances between
 * them with VincentyGeodesy. When either window is empty, it falls back to the distance from the
 * previous point divided by the elapsed time.
 */
package app.altair;

import app.coord.GeoPoint;
import app.coord.TrackPoint;
import geodesy.VincentyGeodesy;

public class SpeedTracker {

    static long lastTime = -1;
    /**
     * -1111 lies outside the latitude range, so it marks that no point has been seen yet; the
     * fallback in update checks for it.
     */
    static GeoPoint lastPoint = new GeoPoint(-1111, -1111);

    public static double getAverageSpeed() {
        return averageSpeed;
    }

    static double averageSpeed = 0;

    static double currentSpeed = 0;

    static final TrackPoint[] recentSamples = new TrackPoint[] {
            new TrackPoint(),
            new TrackPoint(),
            new TrackPoint(),
            new TrackPoint(),
            new TrackPoint(),
            new TrackPoint(),
            new TrackPoint(),
            new TrackPoint(),
            new TrackPoint(),
            new TrackPoint(),
            new TrackPoint(),
    };

    /**
     * Reused result holders for averageWindow, so update allocates no GeoPoint objects.
     */
    static GeoPoint recentPoint = new GeoPoint();
    static GeoPoint pastPoint = new GeoPoint();

    public static void update(TrackPoint trackPoint) {

        addSample(recentSamples, trackPoint);

        GeoPoint point = recentPoint;

        // Averages the samples in the 4000 ms window ending now and in the window ending 4000 ms
        // earlier. The distance between the two centers over those 4 seconds gives currentSpeed;
        // for example, a distance of 20 gives 20 * 1000 / 4000 = 5 per second.
        boolean hasRecentPoint = averageWindow(recentSamples, trackPoint.time, point);

        long timeBefore = 4000;

        GeoPoint pastPoint = SpeedTracker.pastPoint;

        boolean hasPastPoint = averageWindow(recentSamples, trackPoint.time - timeBefore, pastPoint);

        if (hasRecentPoint && hasPastPoint) {
            currentSpeed = (VincentyGeodesy.distanceBetween(pastPoint, point)) * 1000.0 / (double) timeBefore;
        }
        else {
            currentSpeed = 0;

            if (lastPoint.latitude > -1111) { // fall back to the last recorded point
                double distance = VincentyGeodesy.distanceTo(lastPoint,
                        trackPoint.latitude, trackPoint.longitude);

                // Equal timestamps are skipped to avoid dividing by zero, which leaves
                // currentSpeed at 0. For example, a distance of 10 over 2000 ms gives 10 / 2.0 =
                // 5.
                if (lastTime != trackPoint.time) {
                    currentSpeed = distance / ((double) (trackPoint.time - lastTime) / 1000.0);
                }
            }
        }

        // Reuses pastPoint for the window ending 1000 ms back, so averageSpeed is the distance
        // covered in one second. If either window is empty, averageSpeed keeps its previous value.
        boolean hasPastPoint2 = averageWindow(recentSamples, trackPoint.time - 1000, pastPoint);

        if (hasRecentPoint && hasPastPoint2) {
            averageSpeed = VincentyGeodesy.distanceBetween(pastPoint, point);
        }

        lastPoint.latitude = trackPoint.latitude;
        lastPoint.longitude = trackPoint.longitude;

        lastTime = trackPoint.time;
    }

    /**
     * Overwrites in place the sample with the smallest time; on ties, the sample with the lowest
     * index is replaced.
     */
    static void addSample(TrackPoint[] samples, TrackPoint newPoint) {

        TrackPoint oldestPoint = samples[0];

        for (int i = 1; i < samples.length; i++) {
            if (oldestPoint.time > samples[i].time) {
                oldestPoint = samples[i];
            }
        }

        oldestPoint.time = newPoint.time;
        oldestPoint.latitude = newPoint.latitude;
        oldestPoint.longitude = newPoint.longitude;
        oldestPoint.altitude = newPoint.altitude;
    }

    /**
     * Averages the latitude and longitude of samples whose time falls in (untilTime - 4000,
     * untilTime]. With no match the result is 0/0, which is NaN, and false is returned so that
     * callers ignore it.
     */
    static boolean averageWindow(TrackPoint[] samples, long untilTime, GeoPoint result) {

        int count = 0;
        double totalLat = 0;
        double totalLon = 0;
        long width = 4000;

        for (int i = 0; i < samples.length; i++) {
            if (samples[i].time <= untilTime &&
                    samples[i].time > untilTime - width) {
                totalLat += samples[i].latitude;
                totalLon += samples[i].longitude;
                count++;
            }
        }

        result.latitude = totalLat / (double) count;
        result.longitude = totalLon / (double) count;

        return count > 0;
    }
}
