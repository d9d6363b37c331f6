/*
 * Converts UTM easting, northing and zone into latitude and longitude in radians written to a
 * GeoPoint. The public entry point removes the false easting and the scale factor, then works out
 * the zone's central meridian. The inner method takes the footpoint latitude from the northing and
 * applies power series in the easting to move off the central meridian.
 */
package app.coord;

public class UtmConverter {
    private final static double A = 6378137;
    private final static double B = 6356752.314;
    private final static double K0 = 0.9996;
    private final static double EQUATOR = 1E7;
    // third flattening of the ellipsoid
    private final static double N = 0.0016792204056685965;

    static double toRadians(double d) {
        return (d / 180.0) * Math.PI;
    }

    /**
     * Zone 1 gives -177 degrees, zone 33 gives -183 + 198 = 15 degrees, and zone 60 gives 177
     * degrees. The zone number is not range-checked.
     */
    static double zoneCentralMeridian(int zone) {
        return toRadians(-183.0 + 6.0 * zone);
    }

    /**
     * Easting and northing arrive already offset and divided by K0. Latitude uses the even powers
     * of easting up to the eighth, and longitude the odd powers up to the seventh. Both results
     * are written into ll in radians, replacing what it held.
     */
    static void utmToLatLon(double easting, double northing, double centralMeridian,
                                   GeoPoint ll) {
        double footLattitude = footpointLatitude(northing);
        double sA = Math.pow(A, 2.0);
        double sB = Math.pow(B, 2.0);
        // (A² − B²) / B², the second eccentricity squared, which scales nuf2.
        double ePrim = (sA - sB) / sB;
        double cf = Math.cos(footLattitude);
        double nuf2 = ePrim * Math.pow(cf, 2.0);
        double nf = sA / (Math.sqrt(nuf2 + 1.0) * B);
        double tf = Math.tan(footLattitude);
        double t2 = tf * tf;
        double t4 = t2 * t2;
        double t6 = t4 * t2;
        double nf2 = nf * nf;
        double nf3 = nf2 * nf;
        double nf4 = nf3 * nf;
        double nf5 = nf4 * nf;
        double nf6 = nf5 * nf;
        double nf7 = nf6 * nf;
        double nuf4 = nuf2 * nuf2;
        // Calculate latitude
        double lat = footLattitude + tf / (nf2 * 2.0) * (-1.0 - nuf2) * (easting * easting)
            + tf / (nf4 * 24.0) * (t2 * 3.0 + 5.0 + nuf2 * 6.0 - t2 * 6.0 * nuf2 - nuf4 * 3.0 - 9.0 * t2 * nuf4)
                * Math.pow(easting, 4.0)
            + tf / (nf6 * 720.0) * (-61.0 - 90.0 * t2 - 45.0 * t4 - 107.0 * nuf2 + 162.0 * t2 * nuf2)
                * Math.pow(easting, 6.0)
            + tf / (nf7 * nf * 40320.0) * (t2 * 3633.0 + 1385.0 + t4 * 4095.0 + t6 * 1575.0)
                * Math.pow(easting, 8.0);

        // Calculate longitude
        double lon = centralMeridian + 1.0 / (nf * cf) * easting
            + 1.0 / (nf3 * 6.0 * cf) * (-1.0 - 2.0 * t2 - nuf2) * Math.pow(easting, 3.0)
            + 1.0 / (120.0 * nf5 * cf) * (28.0 * t2 + 5.0 + 24.0 * t4 + nuf2 * 6.0 + t2 * 8.0 * nuf2)
                * Math.pow(easting, 5.0)
            + 1.0 / (5040.0 * nf7 * cf) * (-61.0 - 662.0 * t2 - 1320.0 * t4 - 720.0 * t6)
                * Math.pow(easting, 7.0);
        ll.latitude = lat; ll.longitude = lon;
    }

    public static void utmToLatLon(double utmE, double utmN, int zone, boolean isNorth, GeoPoint out) {
        // The central meridian's easting, 500000, becomes 0 here, and then every series term
        // vanishes: longitude is the zone's central meridian and latitude is the footpoint
        // latitude.
        double easting = (utmE - 500000.0) / K0;
        double northing = isNorth ? (utmN - EQUATOR) / K0 : utmN / K0;
        double centralMeridian = zoneCentralMeridian(zone);
        utmToLatLon(easting, northing, centralMeridian, out);
    }

    // footpoint latitude for the given northing, series in the third flattening
    static double footpointLatitude(double northing) {
        // The northing is divided by the meridian-arc scale 6367444.657 × (1 + n²/4 + n⁴/64). A
        // northing of 0 gives nP = 0, every sine term is 0, and the footpoint latitude is the
        // equator.
        double nP = northing / ((Math.pow(N, 2.0) / 4.0 + 1.0 + Math.pow(N, 4.0) / 64.0) * 6367444.657);
        // 0.002518830608502895 is 3n/2
        double c2 = 0.002518830608502895 + Math.pow(N, 3.0) * -27.0 / 32.0
            + Math.pow(N, 5.0) * 269.0 / 512.0;
        double c4 = Math.pow(N, 2.0) * 21.0 / 16.0 + Math.pow(N, 4.0) * -55.0 / 32.0;
        double c6 = Math.pow(N, 3.0) * 151.0 / 96.0 + Math.pow(N, 5.0) * -417.0 / 128.0;
        double c8 = Math.pow(N, 4.0) * 1097.0 / 512.0;
        final double fp = c2 * Math.sin(2.0 * nP) + nP + c4 * Math.sin(4.0 * nP) + c6 * Math.sin(6.0 * nP)
            + c8 * Math.sin(nP * 8.0);
        return fp;
    }
}
