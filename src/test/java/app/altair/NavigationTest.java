/*
 * Checks task navigation in the running activity. A box task with an exit start cylinder, two
 * turnpoints and a goal is set, fixes go in through Host.fix, and the target and task widgets are
 * read as shown text. The second test checks that the task and its current target survive an
 * activity restart and that the waypoint keys move the target.
 */
package app.altair;

import static jk.altair.airspace.TaskTest.point;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.coord.GeoPoint;
import app.coord.TrackPoint;
import geodesy.Wgs84;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import jk.altair.task.ProjectedTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class NavigationTest {
	/** An exit start cylinder, two turnpoints and the goal. */
	static void setTask(ProjectedTask task) {
		// The fourth argument is the radius, 2000, 1000, 1000 and 400 m, which the restart test
		// reads back.
		task.addPoint(point("SSS", 46, 14, 2000, false, true));
		task.addPoint(point("TP1", 46, 14.2, 1000, true, false));
		task.addPoint(point("TP2", 46.1, 14.2, 1000, true, false));
		task.addPoint(point("GOAL", 46.1, 14, 400, true, false));
		task.name = "Box";
	}

	static void fly(long seconds, double latDeg, double lonDeg) {
		// Time goes into milliseconds from seconds, and every fix is at 1500 m.
		TrackPoint p = new TrackPoint();
		p.latitude = GeoPoint.toRadians(latDeg);
		p.longitude = GeoPoint.toRadians(lonDeg);
		p.altitude = 1500;
		p.time = seconds * 1000;
		Host.fix(p);
	}

	static double number(AltAirActivity a, String name) {
		return Double.parseDouble(AltAirActivityTest.shown(a, name));
	}

	@Test
	public void replayedFlightAdvancesTheTargetAndFillsTheTaskWidgets() throws Exception {
		Host.airspeed = 10; // the glide to the target is worked out at this speed
		ActivityController<AltAirActivity> c = Host.start();
		AltAirActivity a = c.get();
		Host.waitUntil(() -> a.values.get("TAS").getValue() == 10);
		setTask(a.task);
		for (String code : new String[] {"dist2wp", "dist2finish", "route_time", "alt_wp", "speed2finish"})
			a.widgetManager.activateWidget(code);
		// Fixes are 600 s apart from 1000 s. targets gives the target expected after each fix.
		double[][] flight = {{46, 14}, {46, 14.05}, {46, 14.19}, {46.095, 14.2}, {46.1, 14.05}, {46.1, 14}};
		String[] targets = {"SSS", "TP1", "TP2", "GOAL", "GOAL", "GOAL"};
		for (int i = 0; i < flight.length; i++) {
			fly(1000 + 600 * i, flight[i][0], flight[i][1]);
			assertEquals(targets[i], a.task.target.name);
			if (i == 2) // to TP2, then its leg to the goal
				assertEquals(number(a, "dist2wp") + new Wgs84().distanceBetween(a.task.points.get(2), a.task.points.get(3)) / 1000,
						number(a, "dist2finish"), 0.1);
			if (i == 4) {
				// 0.05° of longitude at 46° N to the goal's centre, 40 minutes after the start
				assertEquals(3.87, number(a, "dist2wp"), 0.02);
				assertEquals(3.87, number(a, "dist2finish"), 0.02);
				assertEquals("00:40", AltAirActivityTest.shown(a, "route_time"));
				assertTrue(number(a, "alt_wp") < Host.altitude); // the glide there costs height
			}
		}
		// in the goal: the route's 42.1 km in 50 minutes, and the height of the vario left
		assertTrue(a.task.isTargetReached());
		// The first fix is at 1000 s and the last at 4000 s, which is 50 minutes, so 42.1 km gives
		// about 50.5 km/h.
		assertEquals(42.1 / 50 * 60, number(a, "speed2finish"), 1);
		assertEquals(Host.altitude, number(a, "alt_wp"), 1);
		Host.stop(c);
	}

	@Test
	public void taskSurvivesARestartAndTheKeysMoveTheTarget() throws Exception {
		ActivityController<AltAirActivity> c = Host.start();
		setTask(c.get().task);
		// Two steps forward from SSS make TP2 the target, and the restart keeps it; one step back
		// then gives TP1.
		c.get().onKeyAction(AltAir.KeyAction.WAYPOINT_NEXT);
		c.get().onKeyAction(AltAir.KeyAction.WAYPOINT_NEXT);
		Host.stop(c);
		c = Host.start();
		ProjectedTask task = c.get().task;
		assertEquals("Box", task.name);
		assertEquals(4, task.points.size());
		assertEquals(1000, task.points.get(2).radius, 0);
		assertEquals("TP2", task.target.name);
		c.get().onKeyAction(AltAir.KeyAction.WAYPOINT_PREV);
		assertEquals("TP1", task.target.name);
		Host.stop(c);
	}
}
