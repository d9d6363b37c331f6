package jk.altair.task;

import app.coord.GeoPoint;
import app.coord.IgcReader;
import app.coord.TrackPoint;
import app.coord.Waypoint;
import app.field.ValueHolder;

import java.util.ArrayList;
import java.util.List;

import jk.altair.airspace.Task;

import map.projection.Projection;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

/**
 * Keeps, next to the route's waypoints, a list in which each middle waypoint is moved onto its
 * cylinder to shorten the legs. The list is rebuilt after every add, delete and setTarget. A
 * projection must be set before any of these, since every point is projected.
 */
public class ProjectedTask extends Task {

    private List<Waypoint> opt_points = new ArrayList<>();    // optimized points array
    public GeoPoint optimalPoint = new GeoPoint();
    /** Speed made good towards the target: ground speed times the cosine of the bearing error. */
    public final ValueHolder wpSpeed = new ValueHolder();

    private OptPoint optPoint = new OptPoint();
    private GeoPoint tmp_right_side = new GeoPoint();

    private Projection projection;

    public ProjectedTask(Projection projection) {
        super();
        this.projection = projection;
    }

    public ProjectedTask(Projection projection, ValueHolder direction, ValueHolder alt, ValueHolder wind_speed, ValueHolder wind_direction, ValueHolder tas, ValueHolder gps_speed, ValueHolder v_speed) {
        super(direction, alt, wind_speed, wind_direction, tas, gps_speed, v_speed);
        this.projection = projection;
    }

    /**
     * return optimized points array
     */
    public List<Waypoint> getRoute() {
        return opt_points;
    }

    public void setProjection(Projection projection) {
        this.projection = projection;
    }

    @Override
    public void reset() {
        super.reset();
        opt_points.clear();
    }

    // addPoint ends in setTarget, so it is covered there
    @Override
    public void removePoint(Waypoint w) {
        super.removePoint(w);
        rebuild();
    }

    @Override
    public void setTarget(Waypoint prev_target_wp, List<IgcReader.IgcPoint> track) {
        super.setTarget(prev_target_wp, track);
        rebuild();
    }

    /**
     * Calculate optimized point position
     *
     * @param w1     previous route point
     * @param w2     current route point
     * @param w3     next route point
     * @param result calculated point
     */
    private void calcOptimizedPoint(GeoPoint w1, Waypoint w2, GeoPoint w3, GeoPoint result) {

        double x1, x2, x3, y1, y2, y3;
        double r2;

        x1 = projection.lon2x(w1.longitude);
        y1 = projection.lat2y(w1.latitude);
        x2 = projection.lon2x(w2.longitude);
        y2 = projection.lat2y(w2.latitude);
        x3 = projection.lon2x(w3.longitude);
        y3 = projection.lat2y(w3.latitude);

        // The radius is turned into projected x units by stepping due east (bearing PI/2) from the
        // centre. The same value is then used as the radius along y.
        geo.direct(w2, PI / 2, w2.radius, tmp_right_side);
        r2 = abs(projection.lon2x(tmp_right_side.longitude) - x2);

        calcOptimizedPoint(x1, y1, x2, y2, r2, x3, y3, optPoint);

        result.latitude = projection.y2lat(optPoint.y);
        result.longitude = projection.x2lon(optPoint.x);
    }

    private static void calcOptimizedPoint(double x1, double y1, double x2, double y2, double r2, double x3, double y3, OptPoint result) {
        double x2_opt, y2_opt ;

        // Mean of the bearings from w1 and from w3 into w2, so the circle point lies on the
        // bisector of the turn. Example: w1 (0,0), w2 (10,0), w3 (20,0) give 0 and PI, so angle
        // PI/2 and candidates (10, ±r2).
        double angle = (float) (atan2(y2 - y1, x2 - x1) + atan2(y2 - y3, x2 - x3)) / 2;

        double x_circle = (float) (cos(angle) * r2);
        double y_circle = (float) (sin(angle) * r2);

        double x_circle_cross1 = x2 + x_circle;
        double y_circle_cross1 = y2 + y_circle;
        double x_circle_cross2 = x2 - x_circle;
        double y_circle_cross2 = y2 - y_circle;

        // Of the two opposite candidates, the one closer to w1 is kept.
        if ((x_circle_cross1 - x1) * (x_circle_cross1 - x1) + (y_circle_cross1 - y1) * (y_circle_cross1 - y1) < (x_circle_cross2 - x1) * (x_circle_cross2 - x1) + (y_circle_cross2 - y1) * (y_circle_cross2 - y1)) {
            x2_opt = x_circle_cross1;
            y2_opt = y_circle_cross1;
        } else {
            x2_opt = x_circle_cross2;
            y2_opt = y_circle_cross2;
        }

        // Пересечение r1 r2, которое ближе всего к центру окр.
        double A1, A2, B1, B2, C1, C2;
        // The first line passes through w1 and w3; the second passes through the centre and the
        // chosen candidate.
        A1 = y1 - y3;
        B1 = x3 - x1;
        C1 = -x1 * A1 - y1 * B1;

        A2 = y2_opt - y2;
        B2 = x2 - x2_opt;
        C2 = -x2_opt * A2 - y2_opt * B2;

        // d is zero when the lines are parallel, and also when w1 equals w3 or r2 is zero; the
        // candidate on the circle then stays.
        double d = A1 * B2 - B1 * A2;
        if (d != 0) {
            double x_inside_cyrcle = (-C1 * B2 + B1 * C2) / d;
            double y_inside_circle = (-A1 * C2 + C1 * A2) / d;
            // If the straight leg w1-w3 crosses closer to the centre than the circle point, that
            // crossing is used instead. In the example above it is (10,0), the centre itself.
            if ((x2_opt - x2) * (x2_opt - x2) + (y2_opt - y2) * (y2_opt - y2) > (x_inside_cyrcle - x2) * (x_inside_cyrcle - x2) + (y_inside_circle - y2) * (y_inside_circle - y2)) {
                x2_opt = x_inside_cyrcle;
                y2_opt = y_inside_circle;
            }
        }


        result.x = x2_opt;
        result.y = y2_opt;
    }

    /**
     * recalculate optimized points array
     */
    public void rebuild() {
        // Built with a three-point window: x1/y1 is the previous, already optimized point, x2/y2
        // the waypoint being optimized, x3/y3 the next one.
        opt_points.clear();

        if (points.isEmpty()) return;
        Waypoint w = null;
        Waypoint w_mid = null;

        OptPoint optPoint = new OptPoint();
        double x1 = 0;
        double x2 = 0;
        double x3 = 0;
        double y1 = 0;
        double y2 = 0;
        double y3 = 0;
        double r1 = -1;
        double r2 = -1;
        double r3 = -1;
        GeoPoint right_side;

        // a radius of -1 marks a slot that is not filled yet
        for (Waypoint point : points) {
            w = point;
            // projected position and projected radius of the waypoint
            x3 = projection.lon2x(w.longitude);
            y3 = projection.lat2y(w.latitude);
            right_side = geo.direct(w, PI / 2, w.radius);
            r3 = abs(projection.lon2x(right_side.longitude) - x3);

            // first point
            if (r1 == -1) {
                // The first waypoint is kept at its centre.
                x1 = x3;
                y1 = y3;
                r1 = r3;
                Waypoint w_opt = new Waypoint(w);
                w_opt.latitude = projection.y2lat(y1);
                w_opt.longitude = projection.x2lon(x1);
                opt_points.add(w_opt);
                continue;
            }
            if (r2 == -1) {
                // The second waypoint is only buffered; it is optimized once its successor is
                // known.
                x2 = x3;
                y2 = y3;
                r2 = r3;
                w_mid = w;
                continue;
            }
            optPoint.x = x2;
            optPoint.y = y2;
            calcOptimizedPoint( x1, y1, x2, y2, r2, x3, y3, optPoint);
            // The copy is taken from the optimized waypoint itself; only its lat/lon are
            // replaced by the optimized position.
            Waypoint w_opt = new Waypoint(w_mid);
            w_opt.latitude = projection.y2lat(optPoint.y);
            w_opt.longitude = projection.x2lon(optPoint.x);
            opt_points.add(w_opt);
            // The optimized point, not the centre, becomes the previous point for the next step,
            // so each shift depends on all earlier ones.
            x1 = optPoint.x;
            y1 = optPoint.y;
            r1 = r2;
            x2 = x3;
            y2 = y3;
            r2 = r3;
            w_mid = w;
        }

        // add last point
        if ((w != null) && (points.size()>1)){
            Waypoint w_opt = new Waypoint(w);
            w_opt.latitude = projection.y2lat(y2);
            w_opt.longitude = projection.x2lon(x2);
            opt_points.add(w_opt);
        }
    }

    /**
     * get total distance
     */
    public double getOptimalDistance() {
        return routeDistance(opt_points, geo);
    }

    /**
     * get total distance
     */
    public double getOptimizedDistance(boolean recalculate) {
        if (recalculate)
            rebuild();
        return routeDistance(opt_points, geo);
    }

    @Override
    public void updateState(TrackPoint c, double alt) {
        super.updateState(c, alt);

        Waypoint curr = null, next = null;

        //find the target waypoint and the one after it
        for (Waypoint w : points) {
            if (target == w) {
                curr = w;
                continue;
            }
            if (curr != null) {
                next = w;
                break;
            }
        }

        // Without a following waypoint the target's centre is used and target_dir is not updated
        // here.
        if (target != null) {
            optimalPoint.latitude = target.latitude;
            optimalPoint.longitude = target.longitude;

            if (next != null){
                // The current position takes the role of the previous point, so the aim point
                // moves as the position changes.
                calcOptimizedPoint( c, curr, next, optimalPoint);
                // The result is relative to the current direction value, not an absolute bearing.
                double target_direction = geo.azimuthTo(c, optimalPoint.latitude, optimalPoint.longitude) - trackOffset.getValue() ;
                bearingError.setValue( target_direction );
            }
            wpSpeed.setValue(defaultGlideSpeed.getValue() * cos(bearingError.getValue()));
        }
    }

    //
    // private implementation
    //
    private static class OptPoint {
        double x = 0;
        double y = 0;
    }

}
