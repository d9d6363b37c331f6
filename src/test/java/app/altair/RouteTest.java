/*
 * Drives the route editor from the main screen. Three saved user waypoints are picked into a route
 * one at a time, and the third is given an exit cylinder. The shown distance is checked against
 * the WGS84 sum of the legs. The route is then saved as GPX, cleared, loaded back through the file
 * picker and returned to the main screen as its task. The helpers imported from WaypointsTest set
 * up each screen from the intent the previous screen started for a result. Results are passed back
 * by calling onActivityResult by hand with request codes 1, 2 and 3.
 */
package app.altair;

import static app.altair.WaypointsTest.dialog;
import static app.altair.WaypointsTest.next;
import static app.altair.WaypointsTest.ok;
import static app.altair.WaypointsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mburman.fileexplore.FileExplore;

import geodesy.Wgs84;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class RouteTest {
	@Test
	public void routeOfThreePointsIsSavedLoadedBackThroughTheFilePickerAndReturned() throws Exception {
		WaypointsTest.saveUserWaypoints(user("A", 46, 14), user("B", 46, 14.2), user("C", 46.1, 14.2));
		// App storage is emptied only after the waypoints are saved, and A, B and C still reach
		// main.userWaypoints, so the route screen starts on empty storage with the three available
		// to pick.
		Host.delete(new File(AltAir.baseDir));
		ActivityController<AltAirActivity> c = Host.start();
		AltAirActivity main = c.get();
		main.onOptionsItemSelected(AltAirActivity.MENU_ROUTE);
		RouteActivity route = next(main, RouteActivity.class);
		// Each pass adds one point. The pick from the waypoint list comes back with request code
		// 2, which opens the point screen, and that screen's OK comes back with code 1. Row i is
		// picked, and the checks at the end find C third.
		for (int i = 0; i < 3; i++) {
			route.findViewById(R.id.add_waypoint_button).performClick();
			WaypointsActivity list = next(route, WaypointsActivity.class);
			((ListView) list.findViewById(R.id.waypoints_list)).performItemClick(null, i, 0);
			route.onActivityResult(2, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
			RouteWaypointActivity point = next(route, RouteWaypointActivity.class);
			if (i == 2) { // an exit cylinder of 1000 m, which the saved route keeps
				((Spinner) point.findViewById(R.id.enter_mode)).setSelection(1);
				point.findViewById(R.id.radius_button).performClick();
				shadowOf(dialog()).clickOnItem(15);
				Host.idle();
			}
			point.findViewById(R.id.ok).performClick();
			route.onActivityResult(1, shadowOf(point).getResultCode(), shadowOf(point).getResultIntent());
		}
		Wgs84 e = new Wgs84();
		// The legs are summed in order, A to B and then B to C, about 15.5 km plus 11.1 km. The
		// text must match AltAir's own formatting and km label.
		double distance = e.distanceBetween(main.userWaypoints.get(0), main.userWaypoints.get(1))
				+ e.distanceBetween(main.userWaypoints.get(1), main.userWaypoints.get(2));
		assertEquals(AltAir.formatKilometers(distance) + " " + AltAir.getKmLabel(route),
				((TextView) route.findViewById(R.id.route_distance)).getText().toString());

		for (int id : new int[] {R.id.startgate_count_button, R.id.startgate_period_button}) { // "Other" left empty
			TextView gates = route.findViewById(id);
			String shown = gates.getText().toString();
			gates.performClick();
			// The last item of each gate dialog is taken. Confirming it with the entry empty must
			// leave the button's text as it was.
			shadowOf(dialog()).clickOnItem(dialog().getListView().getCount() - 1);
			ok();
			assertEquals(shown, gates.getText().toString());
		}

		// The name typed into the save dialog's text field, "three", is later found in the picker
		// as three.gpx.
		route.findViewById(R.id.save).performClick();
		((EditText) shadowOf(dialog()).getView()).setText("three");
		ok();
		// Clear asks for confirmation, and after OK the list must be empty, so the three points
		// found afterwards can only come from the file.
		route.findViewById(R.id.clear).performClick();
		ok();
		ListView points = route.findViewById(R.id.route_list);
		assertEquals(0, points.getCount());
		route.findViewById(R.id.load).performClick();
		FileExplore picker = next(route, FileExplore.class);
		ListAdapter files = picker.getListView().getAdapter();
		// Clicks the picker row named three.gpx, and its result goes back to the route screen with
		// request code 3.
		for (int i = 0; i < files.getCount(); i++)
			if (files.getItem(i).equals("three.gpx"))
				picker.getListView().performItemClick(null, i, 0);
		route.onActivityResult(3, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(3, points.getCount());

		route.findViewById(R.id.ok).performClick();
		// The returned task takes its name from the loaded file. It keeps C's 1000 m exit cylinder
		// as inactive and its latitude to 1e-7 radians through the GPX round trip, and its target
		// is A.
		main.onActivityResult(AltAirActivity.REQ_ROUTE, shadowOf(route).getResultCode(), shadowOf(route).getResultIntent());
		assertEquals("three", main.task.name);
		assertEquals(3, main.task.points.size());
		assertEquals("C", main.task.points.get(2).name);
		assertEquals(1000, main.task.points.get(2).radius, 0);
		assertFalse(main.task.points.get(2).active);
		assertEquals(main.userWaypoints.get(2).latitude, main.task.points.get(2).latitude, 1e-7);
		assertEquals("A", main.task.target.name);
		Host.stop(c);
	}
}
