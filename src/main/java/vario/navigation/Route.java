/*
 * Keeps an ordered list of waypoints as a task. RouteNextPoint takes one track fix at a time. For
 * each fix it moves the target on past cylinders that count as passed, then writes distances,
 * bearings, times, speeds, glide ratios and altitude margins into the public Value fields. The
 * live inputs (heading, altitude, wind, airspeed, GPS speed) are Value objects handed to the
 * constructor, and RouteNextPoint reads them with no null checks. SaveSettings and LoadSettings
 * store the task under "route.*" keys in SharedPreferences. Recalculate re-resolves the target,
 * can replay an IGC track, and refreshes the outputs from the last fix seen.
 */
package vario.navigation;

import android.content.SharedPreferences;

import gps.IGC;
import gps.coordinate;
import gps.point;
import gps.waypoint;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jk.widget.Value;

public class Route {
	/**
	 * Task order is list order. CopyOnWriteArrayList iterators work on a snapshot, so the many
	 * iterations here never throw if the list is changed meanwhile.
	 */
	public List<waypoint> points = new CopyOnWriteArrayList<waypoint>();
	/**
	 * Remaining distance at the first processed fix, or -1 before that. route_dist is measured
	 * against it: for example, 50000 at the start and 42000 now gives 8000 covered.
	 */
	double dist2finish_started = -1;
	public coordinate route_start_point = null;
	/**
	 * -1 means not started. restart puts it back to -1.
	 */
	private long route_start_time = -1;
	public waypoint target_waypoint = null;
	/**
	 * Last fix processed. A time of 0 means no fix yet, and Recalculate uses that to decide
	 * whether to rerun RouteNextPoint.
	 */
	private final point route_prev_point = new point();
	/**
	 * Previous fix, used by exit-type start cylinders: the cylinder counts as crossed when this
	 * fix was inside and the current one is outside.
	 */
	private final point prev_point_after_start_time = new point();
	private boolean lastWaypointReached = false;
	public Polar polar = new Polar();
	public String task_type = task_type_crosscountry;
	public static String task_type_crosscountry = "crosscountry";
	double alt_prev = 0;
	/**
	 * Last ground distance per metre of height lost. It is only updated while descending, so
	 * climbs and level flight keep the previous value.
	 */
	double cur_ratio = 0;
	public int sss_hour = 0, sss_min = 0, stop_hour = 0, stop_min = 0;
	public int startgate_count = 1;
	public int startgate_period = 15;
	/**
	 * Read by the start-cylinder check. While it is positive, a start cylinder cannot be passed.
	 */
	public final Value time2start_cyl = new Value();
	public final Value dist2wp = new Value();
	public final Value dist2cylinder = new Value();
	public final Value dist2finish = new Value();
	public final Value target_dir = new Value();
	public final Value target_dir_next = new Value();
	public final Value route_time = new Value();
	public final Value route_dist = new Value();
	public final Value time2finish = new Value();
	public final Value speed2finish = new Value();
	public final Value alt_wp = new Value();
	public final Value alt_finish = new Value();
	public final Value alt_finish_bg = new Value();
	public final Value ld_gnd = new Value();
	public final Value ld_finish = new Value();
	public String route_name;
	
	final Value direction;
	final Value alt;
	final Value wind_speed;
	final Value wind_direction;
	final Value tas;
	final Value gps_speed;
	final Value v_speed;
	
	public Route(Value d, Value a, Value ws, Value wd, Value s, Value gs, Value vs)
	{
		direction = d;
		alt = a;
		wind_speed = ws;
		wind_direction = wd;
		tas = s;
		gps_speed = gs;
		v_speed = vs;
	}
	/**
	 * Leaves the live inputs null. Such a route can be loaded, edited and saved, but
	 * RouteNextPoint dereferences these fields.
	 */
	public Route()
	{
		direction = null;
		alt = null;
		wind_speed = null;
		wind_direction = null;
		tas = null;
		gps_speed = null;
		v_speed = null;
	}
	
	public List<waypoint> Points() {
		return points;
	}
	// ------------------ functions ----------------------
    public void SaveSettings(SharedPreferences.Editor edit)
    {
        // The count is stored as a string because LoadSettings reads it with getString and parses
        // it with Integer.parseInt.
        Integer cnt = 0;
        if (points != null)
        	cnt = points.size();
        edit.putString("route.count", cnt.toString());
        if (points != null) {
        	if (target_waypoint != null) {
            	// Raw long bits keep the exact double, so is_same on load compares against the
            	// identical value.
            	edit.putLong("route.target.lat", Double.doubleToRawLongBits(target_waypoint.lat));
            	edit.putLong("route.target.lon", Double.doubleToRawLongBits(target_waypoint.lon));
            }
        	edit.putString("route.name", route_name);
        	edit.putInt("route.sss_hour", sss_hour);
        	edit.putInt("route.sss_min", sss_min);
        	edit.putInt("route.stop_hour", stop_hour);
        	edit.putInt("route.stop_min", stop_min);
        	edit.putInt("route.startgate_count", startgate_count);
        	edit.putInt("route.startgate_period", startgate_period);
        	edit.putString("route.task_type", task_type);
        	Integer ii = 0;
        	for (waypoint w : points) {
        		// Keys are indexed by list position, for example "route.0.lat", so loading
        		// rebuilds the same order.
        		String sl = "route." + ii.toString();
                // Double.toString output round-trips exactly through Double.parseDouble in
                // LoadSettings.
                edit.putString(sl + ".lat", Double.toString( w.lat) );
                edit.putString(sl + ".lon", Double.toString( w.lon));
                edit.putString(sl + ".r", Double.toString( w.radius) );
                edit.putFloat(sl + ".alt", w.alt);
                edit.putString(sl + ".name", w.name );
                edit.putString(sl + ".desc", w.desc );
                edit.putString(sl + ".enter", w.enter ? "enter" : "exit" );
                // A false flag removes the key rather than writing false, so a true left by an
                // earlier save at the same index does not survive. Loading defaults the missing
                // key to false.
                if( w.start_cylinder )
                	edit.putBoolean(sl + ".sss", w.start_cylinder);
                else
                	edit.remove(sl + ".sss");
                ii++;
            }
        }
    }    
    public void LoadSettings(SharedPreferences sp)
    {
    	// reset clears the points and progress but not the start and stop times or gate fields.
    	// Keys that are absent therefore keep the values already in memory.
    	reset();
        String s = sp.getString("route.count", "0");
        Integer cnt = Integer.parseInt(s);
        s = sp.getString("route.name", null);
        if (s != null)
        	route_name = s;
        sss_hour = sp.getInt("route.sss_hour", sss_hour);
        sss_min = sp.getInt("route.sss_min", sss_min);
        stop_hour = sp.getInt("route.stop_hour", stop_hour);
        stop_min = sp.getInt("route.stop_min", stop_min);
        startgate_count = sp.getInt("route.startgate_count", startgate_count);
        startgate_period = sp.getInt("route.startgate_period", startgate_period);
        task_type = sp.getString("route.task_type", task_type);
        // The saved target is restored by matching coordinates against the loaded waypoints below.
        double last_target_lat = Double.longBitsToDouble(sp.getLong("route.target.lat",Double.doubleToLongBits(0)));
        double last_target_lon = Double.longBitsToDouble(sp.getLong("route.target.lon",Double.doubleToLongBits(0)));
        for (Integer i = 0; i < cnt; i++)
        {
        	waypoint w = new waypoint();
        	String sl = "route." + i.toString();
        	w.lat = Double.parseDouble(sp.getString( "route." + i.toString() + ".lat", "0" ));
        	w.lon = Double.parseDouble(sp.getString( "route." + i.toString() + ".lon", "0" ));
        	// A missing or non-positive radius becomes 400. For example, a stored "0" loads as
        	// 400.
        	w.radius = (float)Double.parseDouble(sp.getString( "route." + i.toString() + ".r", "0" ));
        	if (w.radius <= 0)
        		w.radius = 400.0F;
        	w.alt = sp.getFloat( "route." + i.toString() + ".alt", 0 );
        	w.name = sp.getString( "route." + i.toString() + ".name", "" );
        	w.desc = sp.getString( "route." + i.toString() + ".desc", null );
        	// Any stored value other than "exit" makes the waypoint an enter cylinder.
        	w.enter = !sp.getString( "route." + i.toString() + ".enter", "enter").equals("exit");
        	w.start_cylinder  = sp.getBoolean(sl + ".sss", false);
        	// If several waypoints match the saved target, the later one wins because it
        	// overwrites.
        	if (w.is_same(last_target_lat, last_target_lon))
        		target_waypoint = w;
        	points.add(w);
        }
    	Recalculate();
    }

    public boolean isRouteStarted() {
    	return route_start_time != -1;
    }
    
    public boolean isRouteFinished() {
    	return lastWaypointReached;
    }

	void setRouteStarted(long time) {
		route_start_time = time;
	}

	long getRouteStartTime() {
		return route_start_time;
	}

	/**
	 * Converts milliseconds to seconds: a fix 90000 ms after the start gives 90.0.
	 */
	double getRouteTime(long current_time) {
		return (current_time - route_start_time) / 1000.0;
	}

	public void updateRoute() {
	}
    
    public void Recalculate()
    {
    	Recalculate(null, null);
    }
    
    /**
     * restart clears the progress, the target and route_name, then each recorded fix is replayed
     * in order to rebuild the target and the covered distance.
     */
    public void reFly(List<IGC.igc_point> route_track) {
        restart();
        for (IGC.igc_point p : route_track)
        	RouteNextPoint(p);
    }
    
    /**
     * A given wpt becomes the target. The target is then swapped for the list element that is
     * identical or is_same, or cleared if no element matches. A cleared target triggers a replay
     * when a track is supplied, and the first waypoint is the fallback.
     */
    public void Recalculate(waypoint wpt, List<IGC.igc_point> route_track)
    {
    	if (wpt != null)
    		target_waypoint = wpt;
    	boolean found = false;
    	if (target_waypoint != null) {
            for(waypoint comp : points) 
            	if (target_waypoint == comp || comp.is_same(target_waypoint)) {
            		target_waypoint = comp;
            		found = true;
            		break;
            	}
    	}
		if (!found)
			target_waypoint = null;
		if (target_waypoint == null) {
	    	if (route_track != null)
		    	reFly(route_track);
		}
	        
    	if (target_waypoint == null) {
	    	if (target_waypoint == null) {
		    	Iterator<waypoint> it = points.iterator();
		        if (it.hasNext())
		        	target_waypoint = it.next();
	    	}
		}
	    	// Before any fix, only dist2finish is set, to the full length of the route. Otherwise
	    	// the last fix is reprocessed using the altitude Value.
	    	if (route_prev_point.time == 0)
	    		dist2finish.set_new_value(getRouteDistance());
	    	else
	    		RouteNextPoint(route_prev_point);
    }

    /**
     * alt_baro selects the altitude Value; otherwise the fix's own altitude is used.
     */
    public void RouteNextPoint(point c, boolean alt_baro) {
    	double compare_alt = alt.getValue();
    	if( !alt_baro )	{
    		compare_alt = c.alt;
    	}
    	RouteNextPoint(c, compare_alt);
    }

    public void RouteNextPoint(point c) {
    	RouteNextPoint(c, alt.getValue());
    }
    
	public void RouteNextPoint(point c, double alt)
	{
		double compare_alt = alt;
        if (points == null || points.size() <= 0)
        	return;
        // The first fix seeds both stored points, so its step distance is zero.
        if (route_prev_point.time == 0)
        	route_prev_point.set(c);
        if (prev_point_after_start_time.time == 0)
        	prev_point_after_start_time.set(c);
    	
		// The route counts as started at the first processed fix, whose position is recorded as
		// the start point.
		if (!isRouteStarted()) {
			setRouteStarted(c.time);
			if (route_start_point == null)
				route_start_point = new coordinate();
			route_start_point.lat = c.lat;
			route_start_point.lon = c.lon;
		}
    	
		Iterator<waypoint> it;
		// determine waypoint to go
		it = points.iterator();
		while (it.hasNext()) {
			waypoint comp = it.next();
			if (target_waypoint == null)
				target_waypoint = comp;
			if (target_waypoint == comp) {
				break;
			}
		}

		// The loop runs only while a later waypoint exists, so the last waypoint is never skipped
		// past. Several cylinders can be passed on a single fix. Ordinary waypoints pass when the
		// fix is inside them. Start cylinders pass on entry or, for exit type, on leaving.
		while (it.hasNext()) {
			boolean is_waypoint_passed = target_waypoint.is_in(c);
			if (target_waypoint.start_cylinder)
			{
				if (time2start_cyl.getValue() > 0)
					is_waypoint_passed = false;
				else {
					if (target_waypoint.enter)
						is_waypoint_passed = target_waypoint.is_in(c);
					else {
						boolean inside = target_waypoint.is_in(prev_point_after_start_time);
						boolean outside = !target_waypoint.is_in(c);
						is_waypoint_passed = inside && outside;
					}
				}
			}
			if (is_waypoint_passed) {
				if (!isRouteStarted())
					setRouteStarted(c.time);
				target_waypoint = it.next();
			} else
				break;
		}

		double dist2wp_ = target_waypoint.distance(c);
		dist2wp.set_new_value(dist2wp_);
		// Negative while the fix is inside the cylinder.
		dist2cylinder.set_new_value(dist2wp_ - target_waypoint.radius);

		// best cur L/D
		if (route_prev_point.lat != c.lat || route_prev_point.lon != c.lon) {
			double dist = c.distance(route_prev_point);
			double dh = alt_prev - compare_alt;
			if (dh > 0) {
				if (dist > 0) {
					cur_ratio = dist / dh;
				}
			}
		}
		
		double dir2target = c.direction(target_waypoint.lat, target_waypoint.lon);
		// Bearing to the target minus the current heading, left as the raw difference with no
		// wrapping.
		double target_direction = dir2target - direction.getValue();
		target_dir.set_new_value(target_direction);

		// Distance to the target plus every later leg. For example, a target 2000 away and legs of
		// 10000 and 8000 give 20000.
		double dist2finish_calc = dist2wp_;

		// points
		waypoint point_next = target_waypoint;
		if (it.hasNext()) {
			point_next = it.next();
			{
				final double dir2next = c.direction(point_next.lat, point_next.lon);
				final double target_direction_next = dir2next - direction.getValue();
				target_dir_next.set_new_value(target_direction_next);
				dist2finish_calc += target_waypoint.distance(point_next);
			}
		}
		waypoint point_finish = point_next;
		while (it.hasNext()) {
			point_finish = it.next();
			dist2finish_calc += point_next.distance(point_finish);
			point_next = point_finish;
		}

		// Reached once the target is the last waypoint and a fix lies inside it. The flag stays
		// set until the target changes.
		if (point_finish == target_waypoint) {
			if (!this.lastWaypointReached)
				lastWaypointReached = target_waypoint.is_in(c);
		} else
			lastWaypointReached = false;
		
		if(dist2finish_started < 0)
			dist2finish_started = dist2finish_calc;

		// Covered distance only ever grows, so flying away from the course does not reduce it.
		if(route_dist.getValue() < dist2finish_started - dist2finish_calc)
			route_dist.set_new_value(dist2finish_started - dist2finish_calc);

		// times
		if( isRouteStarted() ){
			double rtime = getRouteTime(c.time);
			route_time.set_new_value(rtime);
			// Average speed is covered distance over elapsed time. A speed of 0 makes time2finish
			// a double division by zero, giving Infinity or NaN.
			speed2finish.set_new_value( (rtime == 0) ? 0 : route_dist.getValue() / rtime);
			time2finish.set_new_value(dist2finish_calc / speed2finish.getValue());
		}

		dist2finish.set_new_value(dist2finish_calc);

		// best L/D
		ld_gnd.set_new_value(cur_ratio >= 0 ? cur_ratio : ld_gnd.getValue());

		// target altitudes
		double target_angle = c.direction(target_waypoint.lat, target_waypoint.lon);
		if (target_waypoint != null) {
			double speed = tas.getValue();
			if (speed <= 0)
				speed = gps_speed.getValue();
			double lost = polar.getAltToTarget(dist2wp_, speed, target_angle, this.wind_speed.getValue(), Math.PI + this.wind_direction.getValue());
			// Height above the waypoint plus what Polar returns for this distance, speed and wind.
			double glide = compare_alt - target_waypoint.alt;
			double sink = glide + lost;
			alt_wp.set_new_value(sink);
		}
		if (point_finish != null) {
			double speed = tas.getValue();
			if (speed <= 0)
				speed = gps_speed.getValue();
			double lost = polar.getAltToTarget(dist2finish.getValue(), speed, target_angle, this.wind_speed.getValue(), Math.PI + this.wind_direction.getValue());
			double glide = compare_alt - point_finish.alt;
			double sink = glide + lost;
			alt_finish.set_new_value(sink);
			// A variant that uses getAltBGToTarget, which takes no speed.
			double sink_bg = compare_alt - point_finish.alt + polar.getAltBGToTarget(dist2finish.getValue(), target_angle, this.wind_speed.getValue(),  Math.PI + this.wind_direction.getValue());
			alt_finish_bg.set_new_value(sink_bg);
		}

		// ratios	
		double sink = compare_alt - ((point_finish == null) ? 0 : point_finish.alt);
		// Remaining distance per metre above the finish. For example, 20000 over 1000 gives 20. It
		// is 0 at equal height and negative below the finish.
		double ratio = (sink == 0) ? 0 : dist2finish_calc / sink;
		ld_finish.set_new_value(ratio);

		// backup
		route_prev_point.set(c);
		prev_point_after_start_time.set(c);
		alt_prev = compare_alt;
	}

	/**
	 * Adds and returns a new waypoint built from wp. A missing name becomes "#WP".
	 */
	public waypoint addWaypoint(waypoint wp) {
		if (wp == null)
			return null;
		wp = new waypoint(wp);
		if (wp.name == null)
			wp.name = "#WP";
		points.add(wp);
		Recalculate();
		return wp;
	}
	
	/**
	 * Before removal the target moves forward, or back if it was last, or is cleared if it was the
	 * only one. Outputs are refreshed only after a fix has been seen.
	 */
	public void deleteWaypoint(waypoint wpt) {
		if (wpt == null)
			return;
		if (target_waypoint == wpt) {
			gotoNextWaypoint(false);
		}
		if (target_waypoint == wpt) {
			gotoPrevWaypoint();
		}
		if (target_waypoint == wpt && points.size() == 1) {
			target_waypoint = null;
		}
		points.remove(wpt);
		if (route_prev_point.time > 0)
			Recalculate();
	}

	/**
	 * Keeps the points and the task settings. route_prev_point is not cleared, so a later
	 * Recalculate reprocesses that fix.
	 */
	public void restart() {
		lastWaypointReached = false;
		route_name = null;
		route_start_time = -1;
		dist2finish_started = -1;
		dist2wp.set_new_value(0);
		dist2cylinder.set_new_value(0);
		route_dist.set_new_value(0);
		route_time.set_new_value(0);
		speed2finish.set_new_value(0);
		time2finish.set_new_value(0);
		dist2finish.set_new_value(0);
		target_dir_next.set_new_value(0);
		target_waypoint = null;
	}
	
	public void reset() {
		points.clear();
		restart();
	}

	/**
	 * When the target is last or not in the list, cycly wraps to the first waypoint; otherwise
	 * nothing changes.
	 */
	public void gotoNextWaypoint(boolean cycly) {
    	Iterator<waypoint> it = points.iterator();
        while (it.hasNext())
        	if (target_waypoint == it.next())
        		break;
        if (!it.hasNext()) {
        	if( cycly ) {
            	it = points.iterator();
                if( it.hasNext()) {
        			target_waypoint = it.next();
        			this.lastWaypointReached = false;
                }
        	}
        } else {
			target_waypoint = it.next();
			this.lastWaypointReached = false;
        }
	}

	/**
	 * A first target stays unchanged. A target not in the list makes prev the last waypoint.
	 */
	public void gotoPrevWaypoint() {
		waypoint prev = null;
        for(waypoint comp : points) {
        	if (target_waypoint == comp) {
        		break;
        	}
        	prev = comp;
        }
        	if( prev != null) {
    			target_waypoint = prev;
    			this.lastWaypointReached = false;
            }
	}

	double getRatioCur() {
		return 0;
	}

	double getRatioBG() {
		return 0;
	}

	
	/**
	 * Each side must be at least 28% of the perimeter. Sides 10, 10 and 8 give 8/28 ≈ 0.286, so
	 * the result is true. Three coincident points give 0/0 = NaN and return false.
	 */
	public static boolean isTriangleFAI(waypoint tp1, waypoint tp2, coordinate tp3) {
		double l1 = tp1.distance(tp2);
		double l2 = tp2.distance(tp3);
		double l3 = tp3.distance(tp1);
		double L = l1 + l2 + l3;
		if (l1 / L >= 0.28 && l2 / L >= 0.28 && l3 / L >= 0.28)
			return true;
		return false;
	}
	
	/**
	 * Needs exactly two waypoints; the given coordinate is the third corner.
	 */
	public boolean isTriangleFAI(coordinate c) {
		if (points == null || points.size() != 2)
			return false;
		Iterator<waypoint> it = points.iterator();
		if (it.hasNext()) {
			waypoint tp1 = it.next();
			if (it.hasNext()) {
				waypoint tp2 = it.next();
				return isTriangleFAI(tp1, tp2, c);
			}
		}
		return false;
	}

	public final waypoint getFirstWaypoint() {
		waypoint start = null;
		if (points != null && points.size() > 0) {
			Iterator<waypoint> it = points.iterator();
			if (it.hasNext())
				start = it.next();
		}
		return start;
	}

	public final waypoint getLastWaypoint() {
		waypoint finish = null;
		if (points != null && points.size() > 0) {
			Iterator<waypoint> it = points.iterator();
			while (it.hasNext())
				finish = it.next();
		}
		return finish;
	}
	
	/**
	 * Sums the consecutive legs; an empty list or a single point gives 0.
	 */
	public static double getRouteDistance(List<waypoint> plist) {
		double distance = 0;
		Iterator<waypoint> it = plist.iterator();
		waypoint wpprev = null;
		while (it.hasNext()) {
			waypoint wp = it.next();
			if (wpprev != null)
				distance += wpprev.distance(wp);
			wpprev = wp;
		}
		return distance;
	}

	public double getRouteDistance() {
		return getRouteDistance(points);
	}

	public boolean isWaypointUsed(waypoint wp) {
        for(waypoint comp : points) 
        	if (comp.is_same(wp))
        		return true;
        return false;
	}
	
	/**
	 * Counts the same-position entries that come before wp's own element. If wp is not in the
	 * list, every match is counted.
	 */
	public int isRoutePointAlreadyUsed(waypoint wp) {
		int result = 0;
        for(waypoint comp : points) {
        	if (comp == wp)
        		break;
        	if (comp.is_same(wp))
        		result++;
        }
        return result;
	}
	
	/**
	 * Among the other waypoints containing c, returns the one with the smallest radius no larger
	 * than wp's. On ties the later one wins, and null is returned when none qualifies.
	 */
	public waypoint findSmallestRadiusLast(waypoint wp, coordinate c) {
        waypoint find = null;
		double smallest = wp.radius;
        for(waypoint comp : points) {
        	if (comp != wp && comp.is_in(c)) {
        		if (smallest >= comp.radius) {
        			smallest = comp.radius;
        			find = comp;
        		}
        	}
        }
        return find;
	}

	public waypoint findActive(coordinate c) {
		return findActive(c.lat, c.lon);
	}
	
	/**
	 * Returns the smallest cylinder containing the point, with the later one winning ties.
	 */
	public waypoint findActive(double lat, double lon) {
        waypoint find = null;
        for(waypoint comp : points) {
        	if (comp.is_in(lat, lon)) {
        		if (find == null)
        			find = comp;
        		else if (find.radius >= comp.radius)
        			find = comp;
        	}
        }
        return find;
	}

	/**
	 * Requires both the name and the position to match. Ties resolve as in findActive.
	 */
	public waypoint getWaypoint(String name, double lat, double lon) {
        waypoint find = null;
        for(waypoint comp : points) {
        	if (comp.name.equals(name) && comp.is_same(lat, lon)) {
        		if (find == null)
        			find = comp;
        		else if (find.radius >= comp.radius)
        			find = comp;
        	}
        }
        return find;
	}
}
