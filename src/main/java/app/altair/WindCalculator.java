/*
 * Estimates wind from GPS fixes fed one by one to next(TrackPoint). Each step takes ground speed
 * and heading between consecutive fixes, adds up the signed heading change, and records the
 * fastest and slowest ground speed with their headings. When the turn passes a full circle within
 * CIRCLE_MAX_TIME, half the speed spread becomes the wind speed and the heading at the fastest
 * speed becomes the direction. Both values also feed exponential filters. Getters return the
 * heading turned by π.
 */
package app.altair;

import app.coord.TrackPoint;
import geodesy.Ellipsoid;
import geodesy.VincentyGeodesy;

/**
 * Wind calculator.
 * Estimates the wind from the spread between the highest and the lowest
 * ground speed measured during a full 360-degree turn.
 *
 */
public class WindCalculator {

    /**
     * Sentinel for "no value yet". Checks compare against NOVALUE / 2 rather than testing
     * equality.
     */
    static final double NOVALUE = -100000;
    static final double CIRCLE_MAX_TIME = 120;  // seconds
    TrackPoint prev_point = new TrackPoint(); // previous point in track
    TrackPoint circle_start_point = new TrackPoint();
    double circleRadius = 0;

    Circle circle = new Circle();
    TVUFilter wind_speed_filtered = new TVUFilter() ;
    TVUFilter wind_dir_filtered = new TVUFilter() ;

    double wind_speed ;
    double wind_direction;

    public WindCalculator() {
        prev_point.latitude = NOVALUE;
        prev_point.longitude = NOVALUE;
        prevDir = NOVALUE;
        wind_speed = 0 ;
        wind_direction = 0 ;
        resetCircle() ;
        // With k = 0.1, each finished circle moves the filtered value 10% of the way toward the
        // new reading.
        wind_speed_filtered.k = 0.1 ; // coefficient of filter for wind speed
        wind_dir_filtered.k = 0.1 ; // coefficient of filter for wind direction
    }

    double prevDir;
    double min_dir;
    double max_dir;
    double min_speed;
    double max_speed;
    double circleAngle;

    void resetCircle() {
        min_dir = 0;
        max_dir = 0;
        min_speed = -1 ;
        max_speed = 0;
        circleAngle = 0;
        circle.reset();
    }

    public void next(TrackPoint p) {
        TrackPoint pnt = p;
        // A single fix gives no speed, so the first point only seeds the previous point and the
        // circle start.
        if (prev_point.latitude < NOVALUE / 2) {
            prev_point.copyFrom(pnt);
            circle_start_point.copyFrom(pnt);
            return;
        }
        Ellipsoid.Solution pol = VincentyGeodesy.inverseBetween(prev_point, pnt);
        double dir = pol.azimuth;
        double dist = pol.distance;
        double time = (pnt.time - prev_point.time) / 1000.0;
        // A zero time gap is treated as one second to avoid dividing by zero, so speed then equals
        // the distance.
        if (time == 0) time = 1;
        double speed = dist / time;
        double dir_d;
        if (dir < 0) {
            dir += 6.283185307179586;
        }
        if (dir >= 6.283185307179586) {
            dir -= 6.283185307179586;
        }
        if (prevDir < NOVALUE / 2) {
            prevDir = dir;
        }
        // Wraps the heading change into [-π, π] so that crossing north counts as a small turn. For
        // example, prevDir 6.2 and dir 0.1 give -6.1 + 2π ≈ 0.18.
        dir_d = dir - prevDir;
        if (dir_d > 3.141592653589793) {
            dir_d -= 6.283185307179586;
        }
        if (dir_d < -3.141592653589793) {
            dir_d += 6.283185307179586;
        }
        circleAngle += dir_d;
        if (max_speed < speed) {
            max_speed = speed;
            max_dir = dir;
        }
        // min_speed of -1 marks that no sample has been taken yet in this circle.
        if (min_speed > speed || min_speed < 0) {
            min_speed = speed;
            min_dir = dir;
        }
        circle.dist += dist;
        circle.duration += time;
        // A full turn in either direction closes the circle. If it took CIRCLE_MAX_TIME or longer,
        // it is discarded, but the state still resets and a new circle starts here.
        if (circleAngle < -6.283185307179586 || circleAngle > 6.283185307179586) {
            if ((pnt.time - circle_start_point.time) / 1000.0 < CIRCLE_MAX_TIME) {
                circle.dir = max_dir;
                // For example, a maximum of 15 m/s and a minimum of 9 m/s give a wind speed of 3
                // m/s.
                circle.speed = (max_speed - min_speed) / 2;
                next(circle);
                circleAngle = 0.0;
            }
            resetCircle() ;
            circle_start_point.copyFrom(pnt);
        }
        prev_point.copyFrom(pnt);
        prevDir = dir;
    }

    void next(Circle circle){
        wind_speed = circle.speed ;
        wind_direction = circle.dir ;
        wind_speed_filtered.set(wind_speed);
        // When the new heading is more than π from the filtered value, it is shifted by 2π so the
        // average moves the short way round. For example, filtered 0.2 and new 6.1 feed about
        // -0.18.
        if (Math.abs(wind_dir_filtered.getValue() - circle.dir) < 3.141592653589793) {
            wind_dir_filtered.set(wind_direction);
        } else if (wind_dir_filtered.getValue() < circle.dir) {
            wind_dir_filtered.set(circle.dir - 6.283185307179586);
        } else if (wind_dir_filtered.getValue() > circle.dir) {
            wind_dir_filtered.set(circle.dir + 6.283185307179586);
        } else {
            wind_dir_filtered.set(circle.dir);
        }
        // Treats the distance flown in the circle as a circumference, so radius = dist / 2π.
        circleRadius = circle.dist / 6.283185307179586;
    }

    public double getSpeed() {
        return wind_speed ;
    }

    public double getDirection() {
        // Returns the stored heading turned by π.
        return wind_direction < 3.141592653589793 ? wind_direction + 3.141592653589793 : wind_direction - 3.141592653589793;
    }

    public double getSpeedFlt() {
        return wind_speed_filtered.getValue() ;
    }

    public double getDirectionFlt() {
        return wind_dir_filtered.getValue() < 3.141592653589793 ? wind_dir_filtered.getValue() + 3.141592653589793 : wind_dir_filtered.getValue() - 3.141592653589793;
    }

    public double getCircleRadius() {
        return circleRadius;
    }


    // private classes
    class Circle {
        double speed = 0;
        double dir = 0;
        double alt = 0;
        double radius = 0;
        double time = 0;
        double dist = 0;
        double duration = 0;

        void reset(){
            speed = 0;
            dir = 0;
            alt = 0;
            radius = 0;
            time = 0;
            dist = 0;
            duration = 0;
        }
    }

    class TVUFilter {
        public boolean started = false;
        double k = 0.1;
        double value = 0 ;

        /**
         * The first value is taken as is. Later values are blended in with weight k.
         */
        void set(double value) {
            if (!started) {
                started = true ;
                this.value = value ;
            }
            else
                this.value = (1-k)*this.value + k*value ;
        }

        void reset(){
            started = false ;
            value = 0 ;
        }

        double getValue() {
            return value ;
        }
    }
}
