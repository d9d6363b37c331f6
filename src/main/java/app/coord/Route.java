package app.coord;

import java.util.ArrayList;

/**
 * Route, a set of waypoints
 */
public class Route {
    /**
     * A named list type that adds no behaviour to ArrayList<Waypoint>.
     */
    public static class WaypointList extends ArrayList<Waypoint> {
    }
    /**
     * Null until a name is assigned.
     */
    public String name = null;
    public WaypointList waypoints = new WaypointList();
}
