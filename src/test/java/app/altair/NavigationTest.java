package app.altair;

import static jk.altair.airspace.TaskTest.point;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.coord.GeoPoint;
import app.coord.TrackPoint;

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
		task.addPoint(point("SSS", 46, 14, 2000, false, true));
		task.addPoint(point("TP1", 46, 14.2, 1000, true, false));
		task.addPoint(point("TP2", 46.1, 14.2, 1000, true, false));
		task.addPoint(point("GOAL", 46.1, 14, 400, true, false));
		task.name = "Box";
	}

	static void fly(long seconds, double latDeg, double lonDeg) {
		TrackPoint p = new TrackPoint();
		p.latitude = GeoPoint.toRadians(latDeg);
		p.longitude = GeoPoint.toRadians(lonDeg);
		p.altitude = 1500;
		p.time = seconds * 1000;
		Host.fix(p);
	}

	@Test
	public void replayedFlightAdvancesTheTargetAndFillsTheTaskWidgets() throws Exception {
		ActivityController<AltAirActivity> c = Host.start();
		AltAirActivity a = c.get();
		setTask(a.task);
		for (String code : new String[] {"dist2wp", "dist2finish", "route_time", "alt_wp"})
			a.widgetManager.activateWidget(code);
		double[][] flight = {{46, 14}, {46, 14.05}, {46, 14.19}, {46.095, 14.2}, {46.1, 14.05}};
		String[] targets = {"SSS", "TP1", "TP2", "GOAL", "GOAL"};
		for (int i = 0; i < flight.length; i++) {
			fly(1000 + 600 * i, flight[i][0], flight[i][1]);
			assertEquals(targets[i], a.task.target.name);
		}
		// 0.05° of longitude at 46° N to the goal's centre
		assertEquals(3.87, Double.parseDouble(AltAirActivityTest.shown(a, "dist2wp")), 0.02);
		assertEquals(3.87, Double.parseDouble(AltAirActivityTest.shown(a, "dist2finish")), 0.02);
		assertTrue(AltAirActivityTest.shown(a, "route_time").length() > 0);
		assertTrue(AltAirActivityTest.shown(a, "alt_wp").length() > 0);
		// the layer draws the task, its distances and the optimal route
		a.taskLayer.showOptimal = a.taskLayer.showDistances = true;
		a.mapView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		assertEquals(4, a.task.getRoute().size());
		Host.stop(c);
	}

	@Test
	public void taskSurvivesARestartAndTheKeysMoveTheTarget() throws Exception {
		ActivityController<AltAirActivity> c = Host.start();
		setTask(c.get().task);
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
