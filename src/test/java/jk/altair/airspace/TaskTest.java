/*
 * Checks Task's FAI triangle rule and its start-gate handling on a WGS84 ellipsoid. point builds
 * waypoints in degrees, storing enter in active and sss in marked, and fix builds timestamped
 * fixes. The start-gate test feeds fixes through updateFix, then reads target and the ValueHolders
 * the task fills.
 */
package jk.altair.airspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.coord.GeoPoint;
import app.coord.IgcReader;
import app.coord.Waypoint;
import app.field.ValueHolder;
import geodesy.Wgs84;

import org.junit.Test;

public class TaskTest
{
	public static Waypoint point(String name, double latDeg, double lonDeg, float radius, boolean enter, boolean sss)
	{
		Waypoint wp = new Waypoint();
		wp.name = name;
		wp.latitude = GeoPoint.toRadians(latDeg);
		wp.longitude = GeoPoint.toRadians(lonDeg);
		wp.radius = radius;
		wp.active = enter;
		wp.marked = sss;
		return wp;
	}

	static IgcReader.IgcPoint fix(long seconds, double latDeg, double lonDeg)
	{
		IgcReader.IgcPoint p = new IgcReader.IgcPoint();
		p.time = seconds * 1000;
		p.latitude = GeoPoint.toRadians(latDeg);
		p.longitude = GeoPoint.toRadians(lonDeg);
		return p;
	}

	@Test
	public void faiTriangleSidesAreEachAtLeast28PercentOfThePerimeter()
	{
		Wgs84 e = new Wgs84();
		Waypoint a = point("A", 46, 14, 400, true, false);
		Waypoint b = point("B", 46, 14.2, 400, true, false);
		assertTrue(Task.isValidTriangle(a, b, point("C", 46.12, 14.1, 0, true, false), e));
		// R north of B by 3/4 of AB: sides 3, 4, 5, the shortest is 25 % of the perimeter
		Waypoint right = point("R", 46.1045, 14.2, 0, true, false);
		assertFalse(Task.isValidTriangle(a, b, right, e));
		// Three equal points have no perimeter and are refused.
		assertFalse(Task.isValidTriangle(a, a, a, e));
		Task task = new Task();
		task.addPoint(a);
		// With one point in the task no triangle can close; after B is added the same C closes A,
		// B and C.
		assertFalse(task.isTriangleClosed(point("C", 46.12, 14.1, 0, true, false), e));
		task.addPoint(b);
		assertTrue(task.isTriangleClosed(point("C", 46.12, 14.1, 0, true, false), e));
	}

	@Test
	public void theStartCylinderIsNotTakenBeforeTheStartTime()
	{
		ValueHolder altitude = new ValueHolder(), zero = new ValueHolder();
		Task task = new Task(zero, altitude, zero, zero, zero, zero, zero);
		Waypoint sss = task.addPoint(point("SSS", 46, 14, 2000, false, true));
		task.addPoint(point("TP1", 46, 14.2, 1000, true, false));
		java.util.Calendar noon = java.util.Calendar.getInstance();
		noon.set(2024, 5, 1, 12, 0, 0);
		// The start gate is at 13:00, an hour after the noon fixes.
		task.sssHour = 13;
		// The first fix is at the SSS centre, inside its 2000 m radius.
		task.updateFix(fix(noon.getTimeInMillis() / 1000, 46, 14));
		// 0.05° east at 46°N is about 3.9 km, outside the cylinder. At 600 s after noon the start
		// is 3600 − 600 = 3000 s away, and the target stays SSS.
		task.updateFix(fix(noon.getTimeInMillis() / 1000 + 600, 46, 14.05));
		assertSame(sss, task.target);
		assertEquals(3000, task.startTimeRemaining.getValue(), 0.001);
		// speed needed to reach the cylinder edge at the start time
		assertEquals((new Wgs84().distanceBetween(fix(0, 46, 14.05), sss) - 2000) / 3000, task.timeAtGate.getValue(), 0.001);
		// After 13:00 the fix is back inside the cylinder (0.02° east, about 1.5 km) and then
		// outside again at 3.9 km. That exit moves the target to TP1, while the same exit before
		// 13:00 did not.
		task.updateFix(fix(noon.getTimeInMillis() / 1000 + 3700, 46, 14.02));
		task.updateFix(fix(noon.getTimeInMillis() / 1000 + 3800, 46, 14.05));
		assertEquals("TP1", task.target.name);
	}
}
