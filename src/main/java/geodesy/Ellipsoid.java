/*
 * Solves geodesic problems on an ellipsoid of revolution fixed by two axis lengths: the inverse
 * problem (distance and forward azimuth from one point to another) and the direct problem (the
 * point reached from an origin along an azimuth for a distance). The GeoPoint wrappers unpack
 * coordinates into distance, azimuth, solveInverse and solveDirect, which do the math; inverse
 * results travel back in a Solution and direct results in a GeoPoint. Distance, azimuth and
 * solveInverse each run the same fixed four-pass loop independently. Angles go straight into
 * Math.sin and Math.cos, so they are radians, and distances come out in the units of the axes.
 * Instances hold no state besides the two final axes.
 */
package geodesy;

import app.coord.GeoPoint;

/**
 * Declared abstract but has no abstract method; the subclasses only pass fixed axis values to the
 * constructor.
 */
public abstract class Ellipsoid{

    // Descriptor of the ellipsoid model (main axis, ellipsoid forming axis)
    private final double semiMajorAxis, semiMinorAxis;


    /**
     * Constructor
     * @param semiMajorAxis Main axis - usually the equator-radius
     * @param semiMinorAxis Ellipsoid forming axis - usually the polarradius
     */
    public Ellipsoid(double semiMajorAxis, double semiMinorAxis){
        // Nothing is checked: a zero minor axis divides by zero in the second eccentricity, and a
        // minor axis larger than the major one puts a negative value under the square roots,
        // giving NaN.
        this.semiMajorAxis = semiMajorAxis;
        this.semiMinorAxis = semiMinorAxis;
    }


    /**
     * Only the major axis has a getter; the minor axis is read only inside the solvers.
     */
    public final double getSemiMajorAxis(){
        return this.semiMajorAxis;
    }

    /**
     * The origin is dereferenced at once, so it must be non-null; the other point is given as raw
     * radians.
     */
    public double distanceTo(GeoPoint origin, double latitude, double longitude){
        return this.distance(origin.latitude, origin.longitude, latitude, longitude);
    }

    public double distanceBetween(GeoPoint p1, GeoPoint p2){
        return this.distance(p1.latitude, p1.longitude, p2.latitude, p2.longitude);
    }

    /**
     * Writes into the caller's target and returns that same object; for distance 0 solveDirect
     * returns false and target comes back unchanged.
     */
    public final GeoPoint direct(GeoPoint origin, double azimuth, double distance, GeoPoint target){
        this.solveDirect(origin, target, azimuth, distance);
        return target;
    }

    public final GeoPoint direct(GeoPoint origin, double azimuth, double distance){
        // The fresh point is returned even when solveDirect declines a zero distance, in which
        // case it is never written.
        GeoPoint target = new GeoPoint();
        this.solveDirect(origin, target, azimuth, distance);
        return target;
    }

    public final Solution inverse(GeoPoint p1, GeoPoint p2){
        return this.inverse(p1.latitude, p1.longitude, p2.latitude, p2.longitude);
    }

    public final Solution inverse(double lat1, double lon1, double lat2, double lon2){
        // For identical coordinates solveInverse returns false and the returned Solution keeps
        // azimuth and distance at 0.0.
        Solution sol = new Solution();
        this.solveInverse(lat1, lon1, lat2, lon2, sol);
        return sol;
    }

    /**
     * Returns false and leaves sol untouched only when both coordinates are exactly equal; nearly
     * equal points still go through the iteration.
     */
    public boolean solveInverse(double lat1, double lon1, double lat2, double lon2, Solution sol)
    {
// ---------------------------- begin calculation of sigma and alpha1 (Vincenty-calculation) -------------------------------

        if( lat1 == lat2 && lon1 == lon2 ){
            return false;
        }

        // first and second eccentricity
        double e = Math.sqrt((this.semiMajorAxis*this.semiMajorAxis-this.semiMinorAxis*this.semiMinorAxis)/(this.semiMajorAxis*this.semiMajorAxis));
        // Second eccentricity e' = sqrt((a²−b²)/b²); for the Wgs84 axes e² ≈ 0.0066944 and e'² ≈
        // 0.0067395, and for FaiSphere both are 0.
        double e2 = Math.sqrt((this.semiMajorAxis*this.semiMajorAxis-this.semiMinorAxis*this.semiMinorAxis)/(this.semiMinorAxis*this.semiMinorAxis));
        double eSqr = e*e;

        // w = sqrt(1 − e² sin²lat) normalises the reduced-latitude terms below.
        double w1 = Math.sqrt(1-Math.sin(lat1)*eSqr*Math.sin(lat1));
        double w2 = Math.sqrt(1-Math.sin(lat2)*eSqr*Math.sin(lat2));
        double sinLat1 = Math.sin(lat1);
        double oneMinusESqr = 1-eSqr;
        // Dividing by w keeps sin²U + cos²U = 1, because (sin²lat(1−e²) + cos²lat)/w² = (1 − e²
        // sin²lat)/w² = 1.
        double sinU1 = sinLat1*Math.sqrt(oneMinusESqr)/w1;
        double sinU2 = Math.sin(lat2)*Math.sqrt(oneMinusESqr)/w2;
        double cosU1 = Math.cos(lat1)/w1;
        double cosU2 = Math.cos(lat2)/w2;
        // L is not wrapped to (−π, π]; lambda is only used through sin and cos, so a 2π excess
        // changes nothing.
        double L = lon2-lon1;
        double sinU1sinU2 = sinU1*sinU2;
        double cosU1cosU2 = cosU1*cosU2;
        double cosU1sinU2 = sinU2*cosU1;
        double sinU1cosU2 = sinU1*cosU2;

        // lp carries the longitude correction from the previous pass, so the first pass works with
        // the plain difference L; the other variables live outside the loop so their last-pass
        // values feed the distance series.
        double lp = 0;
        double alpha0 = 0;
        double _2sigma_m = 0;
        double sigma = 0;
        double alpha1 = 0;
        // fixed number of iterations
        for(int i=0; i < 4 ;i++){
            double lambda = L+lp;
            // y and x are the numerator and denominator of the tangent of the forward azimuth at
            // the first point.
            double y = Math.sin(lambda)*cosU2;
            double x = cosU1sinU2-Math.cos(lambda)*sinU1cosU2;
            // atan only yields (-π/2, π/2). The branches use the signs of y and x to put alpha1 in
            // [0, 2π). With x == 0 and y != 0 the x >= 0 branches give π/2 or 3π/2; with both 0
            // no branch matches, and alpha1 keeps its previous value (0 on the first pass).
            double atan = Math.atan(y/x);

            // bring the azimuth into the right quadrant
            if( y > 0 && x >= 0 ){
                alpha1 = Math.abs(atan);
            }
            if( y == 0 && x > 0 ){
                alpha1 = Math.abs(atan);
            }
            if( y > 0 && x < 0 ){
                alpha1 = Math.PI - Math.abs(atan);
            }
            if( y == 0 && x < 0 ){
                alpha1 = Math.PI - Math.abs(atan);
            }
            if( y < 0 && x < 0 ){
                alpha1 = Math.abs(atan) + Math.PI;
            }
            if( y < 0 && x >= 0 ){
                // Example: y = −1, x = 1 gives atan = −π/4, only this branch matches, and alpha1 =
                // 2π − π/4 = 7π/4.
                alpha1 = 2 * Math.PI - Math.abs(atan);
            }

            // Since alpha1 is the direction of (x, y), this equals sqrt(x² + y²) and is never
            // negative.
            double sinSigma = y*Math.sin(alpha1)+x*Math.cos(alpha1);
            // The divisor is cos σ; with sinSigma ≥ 0 a negative atan means cos σ < 0, so σ is
            // moved to π − |atan|. Example: sin σ = 0.6, cos σ = −0.8 gives atan(−0.75) ≈ −0.6435
            // and σ ≈ 2.498.
            double sigmaAtan = Math.atan(sinSigma/(sinU1sinU2+Math.cos(lambda)*cosU1cosU2));
            if( sigmaAtan == 0 ){
                sigma = 0;
            }
            if( sigmaAtan > 0 ){
                sigma = Math.abs(sigmaAtan);
            }
            if( sigmaAtan < 0 ){
                sigma = Math.PI - Math.abs(sigmaAtan);
            }

            // Computes asin(sin α1 · cos U1) in the form atan(v/sqrt(1−v²)), so cos alpha0 is
            // never negative.
            alpha0 = Math.atan(Math.sin(alpha1)*cosU1/Math.sqrt(1-Math.sin(alpha1)*cosU1*(Math.sin(alpha1)*cosU1)));
            // Combines the reduced-latitude product with σ; the value feeds both C and the final
            // distance series.
            _2sigma_m = sinU1sinU2*2-Math.cos(alpha0)*Math.cos(alpha0)*Math.cos(sigma);

            // The eccentricity terms vanish when the two axes are equal; lp = sin(alpha0)·C then
            // shifts lambda for the next pass.
            double C = (eSqr/2+Math.pow(e, 4)/8+Math.pow(e, 6)/16-(Math.pow(e, 4)/16+Math.pow(e, 6)/16)*Math.cos(alpha0)*Math.cos(alpha0)
                    +Math.pow(e, 6)*3/128*Math.cos(alpha0)*Math.cos(alpha0)*Math.cos(alpha0)*Math.cos(alpha0))*sigma
                    -(28189-Math.cos(alpha0)*94*Math.cos(alpha0))*0.0000000001*_2sigma_m*sinSigma;
            lp = Math.sin(alpha0)*C;
        }

        // k = e'·cos α0, the expansion parameter of the distance series below.
        double k = Math.cos(alpha0)*e2;
        double b = this.semiMinorAxis;
        double kSqr = k*k;
        double k4x3 = 3*k*k*k*k;
        // On FaiSphere e' = 0 makes k = 0, so every correction vanishes and s = b·σ; for σ = 0.01,
        // s = 6371000·0.01 = 63710.
        double s = b*(kSqr/4+1-k4x3/64+5*k*k*k*k*k*k/256)*sigma+((this.semiMinorAxis
                *e2*e2/4-this.semiMinorAxis*(e2*e2*e2*e2/32)*Math.cos(alpha0)*Math.cos(alpha0))
                *_2sigma_m+this.semiMinorAxis*(kSqr*k*k/128-k4x3*k*k/512)
                *((Math.cos(alpha0)*Math.cos(alpha0)*Math.cos(alpha0)*Math.cos(alpha0)-2*_2sigma_m*_2sigma_m)*Math.cos(sigma)))
                *Math.sin(sigma);

// ---------------------------- end calculation of sigma and alpha1 -------------------------------

        if( alpha1 < 0.0 ){
            // Keeps the stored azimuth within [0, 2π]; an exact 2π is left as is.
            alpha1 += 2.0*Math.PI;
        }else{
            if( alpha1 > 2.0*Math.PI ){
                alpha1 -= 2.0*Math.PI;
            }
        }

        // sol is written only on this success path.
        sol.azimuth = alpha1;
        sol.distance = s;

        return true;
    }


    /**
     * Returns false for a distance of exactly 0 and leaves target unchanged; negative distances
     * are not rejected. Every read of origin.latitude happens before target is written and
     * origin.longitude is read before target.longitude is set, so origin and target may be the
     * same object.
     */
    public final boolean solveDirect(GeoPoint origin, GeoPoint target, double azimuth, double distance){
        // ------------ begin calculation of the longitude_2 and latitude_2 with sigma and alpha1 ---------------

        if( distance == 0 )
            return false;

        // first and second eccentricity
        double e = Math.sqrt(((this.semiMajorAxis*this.semiMajorAxis-this.semiMinorAxis*this.semiMinorAxis)/(this.semiMajorAxis*this.semiMajorAxis)));
        // Second eccentricity, used only to build the series coefficients A, B and C.
        double e2 = Math.sqrt(((this.semiMajorAxis*this.semiMajorAxis-this.semiMinorAxis*this.semiMinorAxis)/(this.semiMinorAxis*this.semiMinorAxis)));

        // u is reused three times: first as w for the origin, then as e'·cos α0, finally as the
        // longitude correction.
        double u = Math.sqrt(1-Math.pow(e, 2)*Math.sin(origin.latitude)*Math.sin(origin.latitude));
        // sine and cosine of the origin's reduced latitude
        double sinU1 = Math.sin(origin.latitude)*Math.sqrt(1-Math.pow(e, 2))/u;
        double cosU1 = Math.cos(origin.latitude)/u;

        // Holds sin α0 = sin(azimuth)·cos U1 before conversion to an angle.
        double alpha0 = Math.sin(azimuth)*cosU1;
        // The cast truncates toward zero, so any value in [1, 2) or (−2, −1] takes a case; a
        // rounding result such as 1.0000000001 becomes π/2 instead of a NaN from asin, while
        // 0.9999 falls through to asin.
        switch ((int) alpha0){
            case -1:
                alpha0 = -Math.PI/2;
                break;

            case 1:
                alpha0 = Math.PI/2;
                break;

            default:
                alpha0 = Math.asin(alpha0);
        }

        // cos²α0 weights the terms of the longitude series.
        double cosAlpha0Sqr = Math.pow(Math.cos(alpha0), 2);

        double alpha1;

        // alpha1 here holds atan(tanU1 / cos azimuth), not an azimuth; an origin on the equator
        // gives 0 directly and avoids 0/0 when cos azimuth is also 0.
        if(sinU1 == 0)
            alpha1=0;
        else
            alpha1 = Math.atan(sinU1/(Math.cos(azimuth)*cosU1));


        // A, B and C are the distance-series coefficients scaled by the minor axis; on FaiSphere u
        // = 0 gives A = b and B = C = 0.
        u = e2*Math.cos(alpha0);
        double A = this.semiMinorAxis*(1+Math.pow(u, 2)/4-Math.pow(u, 4)*3/64+Math.pow(u, 6)*5/256);
        double B = this.semiMinorAxis*(u*u/8-Math.pow(u, 4)/32+Math.pow(u, 6)*15/1024);
        double C = this.semiMinorAxis*(Math.pow(u, 4)/128-Math.pow(u, 6)*3/512);

        double _2alpha1 = 2*alpha1;
        // First estimate of σ; on FaiSphere a distance of 63710 gives σ = 63710/6371000 = 0.01.
        double sigma = (distance-(B+C*Math.cos(_2alpha1))*Math.sin(_2alpha1))/A;
        // The unrefined estimate is kept because the longitude series uses it.
        double firstSigma = sigma;

        // By angle addition this is sin(2·alpha1 + 2σ).
        double tangens = Math.sin(_2alpha1)*Math.cos(2*sigma)+Math.cos(_2alpha1)*Math.sin(2*sigma);

        // A single correction step using cos(2·alpha1 + 2σ); σ is not refined further.
        sigma = sigma+(B+C*5*( Math.cos( _2alpha1 )*Math.cos(2*sigma)-Math.sin(_2alpha1)*Math.sin(2*sigma)))*tangens/A;

        // u now holds the ellipsoidal longitude correction, scaled by sin α0 and subtracted at the
        // end; it is zero when the eccentricity is zero.
        u = ((Math.pow(e, 2)/2+Math.pow(e, 4)/8+Math.pow(e, 6)/16-(Math.pow(e, 4)/16+Math.pow(e, 6)/16)*
                cosAlpha0Sqr+Math.pow(e, 6)*3/128*Math.pow(cosAlpha0Sqr, 2))*sigma+
                ((Math.pow(e, 4)/32+Math.pow(e, 6)/32)*cosAlpha0Sqr-Math.pow(e, 6)*
                        Math.pow(cosAlpha0Sqr, 2)/64)*(Math.sin(2*(alpha1+firstSigma))-Math.sin(_2alpha1)))*Math.sin(alpha0);

        // alpha1 is reused for sin U2 = sin U1·cos σ + cos U1·cos(azimuth)·sin σ.
        alpha1=(sinU1*Math.cos(sigma)+Math.cos(azimuth)*cosU1*Math.sin(sigma));

        // Converts the reduced latitude back to geodetic: tan(lat) = tanU / sqrt(1-e²).
        double latitude_2 = Math.atan(alpha1/(Math.sqrt(1-Math.pow(e, 2))*
                Math.sqrt(1-Math.pow(alpha1, 2))));

        // ----------------- end calculation of latitude_2 -----------------------

        // ---------------- begin calculation of longitude_2 ----------------------
        tangens = Math.sin(azimuth)*Math.sin(sigma)/(Math.cos(sigma)*cosU1-Math.sin(sigma)*sinU1*Math.cos(azimuth));
        // atan only yields (−π/2, π/2); the branches below use the sign of sin(azimuth) and of
        // tangens to pick the quadrant. Example: sin(azimuth) > 0 and tangens = −1 gives atan =
        // −π/4, then lambda = π − π/4 = 3π/4.
        double lambda = Math.atan(tangens);

        if(Math.sin(azimuth) > 0.0){
            if( tangens > 0.0 ){
                lambda = Math.abs(lambda);
            }
        }

        if( Math.sin(azimuth) >  0.0){
            if( tangens < 0.0){
                lambda = Math.PI-Math.abs(lambda);
            }
        }

        if( Math.sin(azimuth) < 0.0){
            if( tangens < 0.0 ){
                // A westward azimuth with negative tangens keeps lambda in (−π/2, 0).
                lambda = Math.abs(lambda)*-1;
            }
        }

        if( Math.sin(azimuth) < 0.0){
            if( tangens > 0.0 ){
                // A westward azimuth with positive tangens moves lambda to |atan| − π, into (−π,
                // −π/2).
                lambda = Math.abs(lambda)-Math.PI;
            }
        }

        target.latitude = latitude_2;
        // The longitude is not wrapped: origin longitude 3.0 plus lambda 0.5 stores 3.5.
        target.longitude = origin.longitude + lambda - u;

        return true;
    }


    /**
     * Same iteration as solveInverse, returning only the distance and 0.0 for exactly equal
     * points. On FaiSphere with both latitudes 0 and a longitude gap of 0.01: x = 0 and y > 0 give
     * alpha1 = π/2, σ = 0.01, lp stays near zero and the result is about 63710.
     */
    public double distance(double lat1, double lon1, double lat2, double lon2){
// ---------------------------- begin calculation of sigma and alpha1 (Vincenty-calculation) -------------------------------

        if( lat1 == lat2 && lon1 == lon2 ){
            return 0.0;
        }

        // first and second eccentricity
        double e = Math.sqrt((this.semiMajorAxis*this.semiMajorAxis-this.semiMinorAxis*this.semiMinorAxis)/(this.semiMajorAxis*this.semiMajorAxis));
        // Only the distance series uses this second eccentricity.
        double e2 = Math.sqrt((this.semiMajorAxis*this.semiMajorAxis-this.semiMinorAxis*this.semiMinorAxis)/(this.semiMinorAxis*this.semiMinorAxis));
        double eSqr = e*e;

        double w1 = Math.sqrt(1-Math.sin(lat1)*eSqr*Math.sin(lat1));
        double w2 = Math.sqrt(1-Math.sin(lat2)*eSqr*Math.sin(lat2));
        double sinLat1 = Math.sin(lat1);
        double oneMinusESqr = 1-eSqr;
        double sinU1 = sinLat1*Math.sqrt(oneMinusESqr)/w1;
        double sinU2 = Math.sin(lat2)*Math.sqrt(oneMinusESqr)/w2;
        double cosU1 = Math.cos(lat1)/w1;
        double cosU2 = Math.cos(lat2)/w2;
        double L = lon2-lon1;
        double sinU1sinU2 = sinU1*sinU2;
        double cosU1cosU2 = cosU1*cosU2;
        double cosU1sinU2 = sinU2*cosU1;
        double sinU1cosU2 = sinU1*cosU2;

        double lp = 0;
        double alpha0 = 0;
        double _2sigma_m = 0;
        double sigma = 0;
        double alpha1 = 0;
        // fixed number of iterations
        for(int i=0; i < 4 ;i++){
            double lambda = L+lp;
            double y = Math.sin(lambda)*cosU2;
            double x = cosU1sinU2-Math.cos(lambda)*sinU1cosU2;
            double atan = Math.atan(y/x);

            // bring the azimuth into the right quadrant
            if( y > 0 && x >= 0 ){
                alpha1 = Math.abs(atan);
            }
            if( y == 0 && x > 0 ){
                alpha1 = Math.abs(atan);
            }
            if( y > 0 && x < 0 ){
                alpha1 = Math.PI - Math.abs(atan);
            }
            if( y == 0 && x < 0 ){
                alpha1 = Math.PI - Math.abs(atan);
            }
            if( y < 0 && x < 0 ){
                alpha1 = Math.abs(atan) + Math.PI;
            }
            if( y < 0 && x >= 0 ){
                alpha1 = 2 * Math.PI - Math.abs(atan);
            }

            double sinSigma = y*Math.sin(alpha1)+x*Math.cos(alpha1);
            double sigmaAtan = Math.atan(sinSigma/(sinU1sinU2+Math.cos(lambda)*cosU1cosU2));
            if( sigmaAtan == 0 ){
                sigma = 0;
            }
            if( sigmaAtan > 0 ){
                sigma = Math.abs(sigmaAtan);
            }
            if( sigmaAtan < 0 ){
                sigma = Math.PI - Math.abs(sigmaAtan);
            }

            alpha0 = Math.atan(Math.sin(alpha1)*cosU1/Math.sqrt(1-Math.sin(alpha1)*cosU1*(Math.sin(alpha1)*cosU1)));
            _2sigma_m = sinU1sinU2*2-Math.cos(alpha0)*Math.cos(alpha0)*Math.cos(sigma);

            double C = (eSqr/2+Math.pow(e, 4)/8+Math.pow(e, 6)/16-(Math.pow(e, 4)/16+Math.pow(e, 6)/16)*Math.cos(alpha0)*Math.cos(alpha0)
                    +Math.pow(e, 6)*3/128*Math.cos(alpha0)*Math.cos(alpha0)*Math.cos(alpha0)*Math.cos(alpha0))*sigma
                    -(28189-Math.cos(alpha0)*94*Math.cos(alpha0))*0.0000000001*_2sigma_m*sinSigma;
            lp = Math.sin(alpha0)*C;
        }

        // Uses alpha0 and σ from the last pass.
        double k = Math.cos(alpha0)*e2;
        double b = this.semiMinorAxis;
        double kSqr = k*k;
        double k4x3 = 3*k*k*k*k;

        // -------------------------------- end calculation of distance --------------------------------
        return b*(kSqr/4+1-k4x3/64+5*k*k*k*k*k*k/256)*sigma+((this.semiMinorAxis
                *e2*e2/4-this.semiMinorAxis*(e2*e2*e2*e2/32)*Math.cos(alpha0)*Math.cos(alpha0))
                *_2sigma_m+this.semiMinorAxis*(kSqr*k*k/128-k4x3*k*k/512)
                *((Math.cos(alpha0)*Math.cos(alpha0)*Math.cos(alpha0)*Math.cos(alpha0)-2*_2sigma_m*_2sigma_m)*Math.cos(sigma)))
                *Math.sin(sigma);
    }


    /**
     * Runs the same loop but keeps only the azimuth, so it skips the distance series; equal points
     * return 0.0, which cannot be told apart from a true due-north result.
     */
    public double azimuth(double lat1, double lon1, double lat2, double lon2){
// ---------------------------- begin calculation of sigma and alpha1 (Vincenty-calculation) -------------------------------

        if( lat1 == lat2 && lon1 == lon2 ){
            return 0.0;
        }

        // first eccentricity
        double e = Math.sqrt((this.semiMajorAxis*this.semiMajorAxis-this.semiMinorAxis*this.semiMinorAxis)/(this.semiMajorAxis*this.semiMajorAxis));
        double eSqr = e*e;

        double w1 = Math.sqrt(1-Math.sin(lat1)*eSqr*Math.sin(lat1));
        double w2 = Math.sqrt(1-Math.sin(lat2)*eSqr*Math.sin(lat2));
        double sinLat1 = Math.sin(lat1);
        double oneMinusESqr = 1-eSqr;
        double sinU1 = sinLat1*Math.sqrt(oneMinusESqr)/w1;
        double sinU2 = Math.sin(lat2)*Math.sqrt(oneMinusESqr)/w2;
        double cosU1 = Math.cos(lat1)/w1;
        double cosU2 = Math.cos(lat2)/w2;
        double L = lon2-lon1;
        double sinU1sinU2 = sinU1*sinU2;
        double cosU1cosU2 = cosU1*cosU2;
        double cosU1sinU2 = sinU2*cosU1;
        double sinU1cosU2 = sinU1*cosU2;

        double lp = 0;
        double alpha1 = 0;
        double sigma = 0;
        // fixed number of iterations
        for(int i=0; i < 4 ;i++){
            double lambda = L+lp;
            double y = Math.sin(lambda)*cosU2;
            double x = cosU1sinU2-Math.cos(lambda)*sinU1cosU2;
            double atan = Math.atan(y/x);

            // bring the azimuth into the right quadrant
            if( y > 0 && x >= 0 ){
                alpha1 = Math.abs(atan);
            }
            if( y == 0 && x > 0 ){
                alpha1 = Math.abs(atan);
            }
            if( y > 0 && x < 0 ){
                alpha1 = Math.PI - Math.abs(atan);
            }
            if( y == 0 && x < 0 ){
                alpha1 = Math.PI - Math.abs(atan);
            }
            if( y < 0 && x < 0 ){
                alpha1 = Math.abs(atan) + Math.PI;
            }
            if( y < 0 && x >= 0 ){
                alpha1 = 2 * Math.PI - Math.abs(atan);
            }

            double sinSigma = y*Math.sin(alpha1)+x*Math.cos(alpha1);
            double sigmaAtan = Math.atan(sinSigma/(sinU1sinU2+Math.cos(lambda)*cosU1cosU2));
            if( sigmaAtan == 0 ){
                sigma = 0;
            }
            if( sigmaAtan > 0 ){
                sigma = Math.abs(sigmaAtan);
            }
            if( sigmaAtan < 0 ){
                sigma = Math.PI - Math.abs(sigmaAtan);
            }

            // Local to each pass here, because nothing after the loop uses it.
            double alpha0 = Math.atan(Math.sin(alpha1)*cosU1/Math.sqrt(1-Math.sin(alpha1)*cosU1*(Math.sin(alpha1)*cosU1)));
            double _2sigma_m = sinU1sinU2*2-Math.cos(alpha0)*Math.cos(alpha0)*Math.cos(sigma);

            // Equals sin(alpha0)·C as computed in solveInverse, written as one expression.
            lp = ((eSqr/2+Math.pow(e, 4)/8+Math.pow(e, 6)/16-(Math.pow(e, 4)/16+Math.pow(e, 6)/16)*Math.cos(alpha0)*Math.cos(alpha0)
                    +Math.pow(e, 6)*3/128*Math.cos(alpha0)*Math.cos(alpha0)*Math.cos(alpha0)*Math.cos(alpha0))*sigma
                    -(28189-Math.cos(alpha0)*94*Math.cos(alpha0))*0.0000000001*_2sigma_m*sinSigma)
                    *Math.sin(alpha0);
        }

// ---------------------------- end calculation of sigma and alpha1 -------------------------------

        if( alpha1 < 0.0 ){
            // Same [0, 2π] wrap as in solveInverse.
            alpha1 += 2.0*Math.PI;
        }else{
            if( alpha1 > 2.0*Math.PI ){
                alpha1 -= 2.0*Math.PI;
            }
        }

        return alpha1;
    }


    public double azimuthTo(GeoPoint origin, double lat, double lon){
        // Argument order matters: the azimuth is measured at origin, toward (lat, lon).
        return this.azimuth(origin.latitude, origin.longitude, lat, lon);
    }

    public double azimuthBetween(GeoPoint p1, GeoPoint p2){
        // Measured at p1 toward p2; swapping the points gives the azimuth at the other end.
        return this.azimuth(p1.latitude, p1.longitude, p2.latitude, p2.longitude);
    }


    /**
     * Mutable holder filled by solveInverse; its fields keep 0.0 when that call returns false.
     */
    public static class Solution{
        public double azimuth = 0.0;
        public double distance = 0.0;
    }

}
