/*
 * Named map point with an optional comment, altitude, marked and active flags, and a radius used
 * to test whether a position counts as reached.
 */
package app.coord;

import geodesy.Ellipsoid;

public class Waypoint extends GeoPoint {

    // name
    public String name;
    // comment
    public String comment;
    // radius
    public float radius = 400.0f;
    // altitude
    public float altitude = 0.0f;
    // marked
    public boolean marked = false;
    // active
    public boolean active = true;

    public Waypoint() {
    }

    public Waypoint(Waypoint wp) {
        super(wp);
        this.name = wp.name;
        this.comment = wp.comment;
        this.radius = wp.radius;
        this.altitude = wp.altitude;
        this.marked = wp.marked;
        this.active = wp.active;
    }

    /**
     * Is waypoint at specified location
     */
    public boolean isAt(double lat, double lon) {
        // Both coordinates must match within 1e-9, a near-exact comparison rather than a distance
        // test.
        return Math.abs(latitude - lat) < 1.0e-9 && Math.abs(longitude - lon) < 1.0e-9;
    }

    public boolean isWithinRange(double lat, double lon, Ellipsoid ellipsoid) {
        double distance = ellipsoid.distance(latitude, longitude, lat, lon);

        // The boundary is inclusive; the distance from the ellipsoid is compared with radius,
        // which defaults to 400, directly.
        return distance <= radius;
    }

    public boolean isWithinRangeOf(GeoPoint point, Ellipsoid ellipsoid) {

        double distance = ellipsoid.distanceBetween(this, point);

        return distance <= radius;
    }

    public boolean isAtPoint(GeoPoint point) {
        return Math.abs(latitude - point.latitude) < 1.0e-9 && Math.abs(longitude - point.longitude) < 1.0e-9;
    }

}
