/*
 * Extends GeoPoint with a timestamp and altitude, and copies all four fields together.
 */
package app.coord;

public class TrackPoint extends GeoPoint {

    // time
    public long time = 0;

    // altitude
    public float altitude = 0;

    /**
     * Takes a TrackPoint parameter, so it overloads rather than overrides GeoPoint.copyFrom; a
     * call through a GeoPoint-typed argument copies only the position.
     */
    public void copyFrom(TrackPoint tp) {
        this.latitude = tp.latitude;
        this.longitude = tp.longitude;
        this.time = tp.time;
        this.altitude = tp.altitude;
    }

    public TrackPoint copy() {
        TrackPoint tp = new TrackPoint();
        tp.copyFrom(this);
        return tp;
    }

    @Override
    public Object clone() {
        return copy();
    }
}
