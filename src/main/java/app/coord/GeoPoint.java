/*
 * Mutable latitude and longitude pair, copied by constructor or copyFrom, with static degree and
 * radian conversion helpers.
 */
package app.coord;

public class GeoPoint {

    // latitude
    public double latitude = 0.0;
    // longitude
    public double longitude = 0.0;

    public GeoPoint() { }

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoPoint(GeoPoint point) {
        this.latitude = point.latitude;
        this.longitude = point.longitude;
    }

    /**
     * Example: Math.PI radians gives 180, and toRadians(90) gives Math.PI/2.
     */
    public static double toDegrees(double radians) {
        return (radians * 180) / Math.PI;
    }

    public static double toRadians(double degrees) {
        return (degrees * Math.PI) / 180;
    }

    public void copyFrom(GeoPoint point) {
        this.latitude = point.latitude;
        this.longitude = point.longitude;
    }

}
