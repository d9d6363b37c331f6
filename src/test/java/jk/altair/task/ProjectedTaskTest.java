/*
 * Checks ProjectedTask's distances on a three-point task under a spherical Mercator projection:
 * the route distance equals the summed WGS84 legs between centres, the optimized distance bends
 * round the middle cylinder, and a straight route keeps its length.
 */
package jk.altair.task;

import static org.junit.Assert.assertEquals;

import app.coord.GeoPoint;
import app.coord.Waypoint;
import geodesy.Wgs84;
import map.projection.SpheraMerkator;

import org.junit.Test;

public class ProjectedTaskTest
{
	private static Waypoint point(double latDeg, double lonDeg, float radius)
	{
		Waypoint wp = new Waypoint();
		wp.latitude = GeoPoint.toRadians(latDeg);
		wp.longitude = GeoPoint.toRadians(lonDeg);
		wp.radius = radius;
		return wp;
	}

	/** A right-angle turn (east, then north): the middle cylinder is touched on the bisector, r inside the corner. */
	@Test
	public void optimizedDistanceTouchesTheMiddleCylinder()
	{
		ProjectedTask task = new ProjectedTask(new SpheraMerkator());
		task.addPoint(point(46, 14, 400));
		task.addPoint(point(46, 14.1, 1000));
		task.addPoint(point(46.1, 14.1, 400));
		double east = new Wgs84().distanceBetween(task.points.get(0), task.points.get(1));
		double north = new Wgs84().distanceBetween(task.points.get(1), task.points.get(2));
		// The touch point lies r along the inward bisector of the right angle, so it sits r/√2
		// (about 707 m for r = 1000) in from the corner both westward and northward.
		double inside = 1000 / Math.sqrt(2);
		assertEquals(east + north, task.getRouteDistance(), 1);
		assertEquals(Math.hypot(east - inside, inside) + Math.hypot(inside, north - inside), task.getOptimizedDistance(true), 25);
		// a straight route is not shortened
		task.points.get(2).latitude = GeoPoint.toRadians(46);
		// With the third point moved to 46°N, 14.2°E, all three centres lie on one parallel, so no
		// corner remains to cut.
		task.points.get(2).longitude = GeoPoint.toRadians(14.2);
		assertEquals(task.getRouteDistance(), task.getOptimizedDistance(true), 1);
	}
}
