package geodesy;

import static java.lang.Math.abs;
import static java.lang.Math.atan;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import app.coord.GeoPoint;
import geodesy.Ellipsoid.Solution;

/**
 * Vincenty geodesy for the tile pipeline.
 *
 * <p>Provides distance and azimuth computation between GeoPoints using an
 * iterative inverse solution on the reference ellipsoid.
 *
 * <p>All functions here are stateless and thread-safe.
 */
public class VincentyGeodesy {

    /**
     * Computes the distance in meters between a geographic point and a target latitude/longitude position.
     *
     * @param from source geographic point
     * @param targetLat target latitude (radians)
     * @param targetLon target longitude (radians)
     * @return distance in meters
     */
    public static double distanceTo(GeoPoint from, double targetLat, double targetLon) {
        // GeoPoint latitude and longitude are passed through unchanged, so they must already hold
        // radians.
        return computeDistance(from.latitude, from.longitude, targetLat, targetLon);
    }

    /**
     * Computes the distance in meters between two geographic points.
     *
     * @param from source geographic point
     * @param to destination geographic point
     * @return distance in meters
     */
    public static double distanceBetween(GeoPoint from, GeoPoint to) {
        // Both points' fields must hold radians; the result is 0 only when both coordinates match
        // exactly.
        return computeDistance(from.latitude, from.longitude, to.latitude, to.longitude);
    }

    /**
     * Inverse problem: azimuth and distance between two points given in radians.
     * Returns an {@link Solution}; it stays unfilled if the destination is the same as the source.
     */
    public static final Solution inverse(double startLat, double startLon,
                                              double destLat, double destLon) {
        // The boolean from inverseInto is dropped, so for coincident points this fresh, unfilled
        // result is the caller's only signal.
        Solution result = new Solution();
        inverseInto(startLat, startLon, destLat, destLon, result);
        return result;
    }

    /**
     * Fills {@code outResult} with azimuth (radians) and distance (meters).
     * Returns {@code false} without touching {@code outResult} if both points are equal.
     */
    public static boolean inverseInto(double startLat, double startLon,
                                      double destLat, double destLon,
                                      Solution outResult) {
        // This is an exact double comparison, so points a rounding step apart still run the full
        // iteration, and NaN input never matches here.
        if (startLat == destLat && startLon == destLon) return false;

        // Ellipsoid constants
        double eccentricity = sqrt(0.006694380035512838);
        // This literal equals e²/(1 − e²) for the e² above (0.0066943800 / 0.9933056200 ≈
        // 0.0067394968), so the two must change together.
        double secondEccentricity = sqrt(0.0067394967882615795);
        double eccentricitySquared = eccentricity * eccentricity;
        // Semi-minor axis in meters
        double semiMinorAxis = 6356752.3141;

        // Start coordinates
        double L1 = startLon;
        double B1 = startLat;
        // Since W = sqrt(1 − e²·sin²B), sinU1² + cosU1² = (sin²B·(1 − e²) + cos²B)/W² = 1. At B =
        // 0 this gives sinU1 = 0 and cosU1 = 1.
        double W = sqrt(1.0 - sin(B1) * eccentricitySquared * sin(B1));
        double sinU1 = sin(B1) * sqrt(1.0 - eccentricitySquared) / W;
        double cosU1 = cos(B1) / W;

        // Destination coordinates
        double L2 = destLon;
        double B2 = destLat;
        W = sqrt(1.0 - sin(B2) * eccentricitySquared * sin(B2));
        double sinU2 = sin(B2) * sqrt(1.0 - eccentricitySquared) / W;
        double cosU2 = cos(B2) / W;

        // Longitude difference
        double L = L2 - L1;

        // Precomputes cross-products of sin/cos of latitudes
        double sinU1sinU2 = sinU1 * sinU2;
        double cosU1cosU2 = cosU1 * cosU2;
        double sinU2cosU1 = sinU2 * cosU1;
        double sinU1cosU2 = sinU1 * cosU2;

        // Iterative refinement of the longitude offset (fixed number of passes)
        double Lambda = 0;
        double A0 = 0;
        double cos2SigmaM = 0;
        double Sigma = 0;
        double A = 0;
        // There is no convergence test: exactly four passes run, and Lambda starts at 0, so the
        // first pass uses the plain longitude difference.
        for (int i = 0; i < 4; i++) {
            double fullLambda = L + Lambda;

            //  Components of the azimuth
            double sinL = sin(fullLambda) * cosU2;
            double cosL = sinU2cosU1 - cos(fullLambda) * sinU1cosU2;

            //  Compute azimuth angle {@code A} by quadrant
            if ((sinL > 0) && (cosL >= 0)) A = abs(atan(sinL / cosL));
            if ((sinL == 0) && (cosL > 0)) A = abs(atan(sinL / cosL));
            if ((sinL > 0) && (cosL < 0)) A = Math.PI - abs(atan(sinL / cosL));
            if ((sinL == 0) && (cosL < 0)) A = Math.PI - abs(atan(sinL / cosL));
            if ((sinL < 0) && (cosL < 0)) A = Math.PI + abs(atan(sinL / cosL));
            if ((sinL < 0) && (cosL >= 0)) A = 2 * Math.PI - abs(atan(sinL / cosL));

            //  Sine and cosine of the angular distance
            double sinS = sinL * sin(A) + cosL * cos(A);
            double cosS = sinU1sinU2 + cos(fullLambda) * cosU1cosU2;

            //  Angular distance {@code Sigma} in radians
            double atanS = atan(sinS / cosS);
            // Since sinS ≥ 0, a negative atan means cosS < 0 and the arc is past π/2, so Sigma
            // ends up in [0, π). If cosS is 0, the division gives infinity and atan yields π/2.
            if (atanS == 0) Sigma = 0;
            if (atanS > 0) Sigma = abs(atanS);
            if (atanS < 0) Sigma = Math.PI - abs(atanS);

            //  Azimuth of the geodesic at the equator
            A0 = atan(sin(A) * cosU1 / sqrt(1 - sin(A) * cosU1 * (sin(A) * cosU1)));

            // This is the scaled form 2·sinU1·sinU2 − cos²A0·cos(Sigma), not a cosine. It has no
            // division, so it stays finite when cos(A0) is 0.
            cos2SigmaM = sinU1sinU2 * 2.0 - cos(A0) * cos(A0) * cos(Sigma);

            //  Series coefficient for the longitude correction
            double C = (eccentricitySquared / 2.0 + pow(eccentricity, 4.0) / 8.0 + pow(eccentricity, 6.0) / 16.0
                    - (pow(eccentricity, 4.0) / 16.0 + pow(eccentricity, 6.0) / 16.0) * cos(A0) * cos(A0)
                    + pow(eccentricity, 6.0) * 3.0 / 128.0 * cos(A0) * cos(A0) * cos(A0) * cos(A0));
            // These two literals are not derived from the eccentricity values above, so changing
            // the ellipsoid constants does not update them.
            double correction = C * Sigma - (28189.0 - cos(A0) * 94.0 * cos(A0)) * 1e-10 * cos2SigmaM * sinS;

            //  New longitude offset
            Lambda = sin(A0) * correction;
        }

        //  Series argument: u = e' * cos(A0)
        double u = cos(A0) * secondEccentricity;
        double uSq = u * u;
        // This term is shared by I1 (as 3u⁴/64) and I3 (as 3u⁶/512).
        double u4Term = 3.0 * u * u * u * u;
        //  Leading series factor {@code I1}
        double I1 = uSq / 4.0 + 1.0 - u4Term / 64.0 + 5.0 * u * u * u * u * u * u / 256.0;
        //  Second-order factor {@code I2}
        double I2E = secondEccentricity * semiMinorAxis * secondEccentricity / 4.0
                - secondEccentricity * secondEccentricity * secondEccentricity * secondEccentricity / 32.0
                * semiMinorAxis * cos(A0) * cos(A0);
        //  Third-order factor {@code I3}
        double I3 = uSq * u * u / 128.0 - u4Term * u * u / 512.0;
        //  Computes ellipsoidal distance {@code S} in meters via series expansion
        double S = I1 * semiMinorAxis * Sigma + (I2E * cos2SigmaM + I3 * semiMinorAxis
                * ((cos(A0) * cos(A0) * cos(A0) * cos(A0) - 2.0 * cos2SigmaM * cos2SigmaM) * cos(Sigma))) * sin(Sigma);
        //  Normalizes azimuthAngle {@code A} to range [0, 2π]
        if (A < 0) {
            A += 2 * Math.PI;
        } else if (A > 2 * Math.PI) {
            A -= 2 * Math.PI;
        }
        // This is the forward azimuth at the start point in radians, as set by the quadrant
        // branches in the last pass.
        outResult.azimuth = A;
        outResult.distance = S;
        return true;
    }

    /**
     * Distance in meters between two points given in radians; 0 if both are equal.
     */
    public static double computeDistance(double sourceLat, double sourceLon,
                                         double targetLat, double targetLon) {
        // This method mirrors inverseInto step for step but skips the azimuth, so any change to
        // the formulas must be made in both.
        if (sourceLat == targetLat && sourceLon == targetLon) return 0.0;

        // Ellipsoid constants
        double eccentricity = sqrt(0.006694380035512838);
        double secondEccentricity = sqrt(0.0067394967882615795);
        double eccentricitySquared = eccentricity * eccentricity;
        // Semi-minor axis in meters
        double semiMinorAxis = 6356752.3141;

        // Source coordinates in radians
        double W = sqrt(1.0 - sin(sourceLat) * eccentricitySquared * sin(sourceLat));
        double sinU1 = sin(sourceLat) * sqrt(1.0 - eccentricitySquared) / W;
        double cosU1 = cos(sourceLat) / W;

        // Target coordinates in radians
        W = sqrt(1.0 - sin(targetLat) * eccentricitySquared * sin(targetLat));
        double sinU2 = sin(targetLat) * sqrt(1.0 - eccentricitySquared) / W;
        double cosU2 = cos(targetLat) / W;

        // Longitude difference
        double l = targetLon - sourceLon;

        // Precomputes cross-products of sin/cos of latitudes
        double sinU1sinU2 = sinU1 * sinU2;
        double cosU1cosU2 = cosU1 * cosU2;
        double sinU2cosU1 = sinU2 * cosU1;
        double sinU1cosU2 = sinU1 * cosU2;

        // Iterative refinement of the longitude offset (fixed number of passes)
        double A = 0;
        double cos2SigmaM = 0;
        double Sigma = 0;
        double A0 = 0;
        double Lambda = 0;
        for (int i = 0; i < 4; i++) {
            double fullLambda = l + Lambda;

            //  Components of the azimuth
            double sinL = sin(fullLambda) * cosU2;
            double cosL = sinU2cosU1 - cos(fullLambda) * sinU1cosU2;

            //  Compute azimuth angle {@code A} by quadrant
            if ((sinL > 0) && (cosL >= 0)) A = abs(atan(sinL / cosL));
            if ((sinL == 0) && (cosL > 0)) A = abs(atan(sinL / cosL));
            if ((sinL > 0) && (cosL < 0)) A = Math.PI - abs(atan(sinL / cosL));
            if ((sinL == 0) && (cosL < 0)) A = Math.PI - abs(atan(sinL / cosL));
            if ((sinL < 0) && (cosL < 0)) A = Math.PI + abs(atan(sinL / cosL));
            if ((sinL < 0) && (cosL >= 0)) A = 2 * Math.PI - abs(atan(sinL / cosL));

            //  Sine and cosine of the angular distance
            double sinS = sinL * sin(A) + cosL * cos(A);
            double cosS = sinU1sinU2 + cos(fullLambda) * cosU1cosU2;

            //  Angular distance {@code Sigma} in radians
            double atanS = atan(sinS / cosS);
            if (atanS == 0) Sigma = 0;
            if (atanS > 0) Sigma = abs(atanS);
            if (atanS < 0) Sigma = Math.PI - abs(atanS);

            //  Azimuth of the geodesic at the equator
            A0 = atan(sin(A) * cosU1 / sqrt(1 - sin(A) * cosU1 * (sin(A) * cosU1)));

            cos2SigmaM = sinU1sinU2 * 2.0 - cos(A0) * cos(A0) * cos(Sigma);

            //  Series coefficient for the longitude correction
            double C = (eccentricitySquared / 2.0 + pow(eccentricity, 4.0) / 8.0 + pow(eccentricity, 6.0) / 16.0
                    - (pow(eccentricity, 4.0) / 16.0 + pow(eccentricity, 6.0) / 16.0) * cos(A0) * cos(A0)
                    + pow(eccentricity, 6.0) * 3.0 / 128.0 * cos(A0) * cos(A0) * cos(A0) * cos(A0));
            double correction = C * Sigma - (28189.0 - cos(A0) * 94.0 * cos(A0)) * 1e-10 * cos2SigmaM * sinS;

            //  New longitude offset
            Lambda = sin(A0) * correction;
        }

        //  Series argument: u = e' * cos(A0)
        double u = cos(A0) * secondEccentricity;
        double uSq = u * u;
        double u4Term = 3.0 * u * u * u * u;
        //  Leading series factor {@code I1}
        double I1 = uSq / 4.0 + 1.0 - u4Term / 64.0 + 5.0 * u * u * u * u * u * u / 256.0;
        //  Second-order factor {@code I2}
        double I2 = secondEccentricity * semiMinorAxis * secondEccentricity / 4.0
                - secondEccentricity * secondEccentricity * secondEccentricity * secondEccentricity / 32.0
                * semiMinorAxis * cos(A0) * cos(A0);
        //  Third-order factor {@code I3}
        double I3 = uSq * u * u / 128.0 - u4Term * u * u / 512.0;
        //  Computes ellipsoidal distance {@code S} in meters via series expansion
        double S = I1 * semiMinorAxis * Sigma + (I2 * cos2SigmaM + I3 * semiMinorAxis
                * ((cos(A0) * cos(A0) * cos(A0) * cos(A0) - 2.0 * cos2SigmaM * cos2SigmaM) * cos(Sigma))) * sin(Sigma);

        return S;
    }

    /**
     * Convenience overload that takes GeoPoints.
     */
    public static final Solution inverseBetween(GeoPoint source, GeoPoint target) {
        return inverse(source.latitude, source.longitude, target.latitude, target.longitude);
    }
}
