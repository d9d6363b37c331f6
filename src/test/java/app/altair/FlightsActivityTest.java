/*
 * Tests the logbook screen FlightsActivity. One test edits a flight through the editor and checks
 * the list, and another offers a track file not yet in the logbook for import from its row or from
 * the options menu. A third checks the summary dialog. flight() inserts a minimal flight for pilot
 * 1.
 */
package app.altair;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FlightsActivityTest {
	static long flight(SQLiteDatabase db, long startTime, int duration, float distance) {
		FlightDb.FlightEntry f = new FlightDb.FlightEntry();
		f.startTime = startTime;
		f.duration = duration;
		f.distance = distance;
		f.pilotId = 1;
		f.modTime = 1000;
		// The uid is built from the start time, so flights with different start times never share
		// a uid.
		f.uid = "f" + startTime;
		return f.insert(db);
	}

	@Test
	public void flightEditedAndTheChangeListed() {
		FlightDb fdb = FlightActivityTest.flights();
		flight(fdb.database, 1500000000L, 3600, 10);
		fdb.isStarted();
		FlightsActivity a = Robolectric.buildActivity(FlightsActivity.class).setup().get();
		ListView list = a.findViewById(R.id.flights_list);
		// 3600 s are listed as 1:00:00.
		assertEquals("1:00:00", TracksActivityTest.text(TracksActivityTest.row(list, 0), R.id.duration));

		TracksActivityTest.pick(list, 0, R.string.edit);
		FlightActivityTest.finishEditor(a, f -> {
			Spinner glider = f.findViewById(R.id.glider);
			glider.setSelection(glider.getCount() - 1); // "[ create new ]", then cancelled
			ShadowLooper.idleMainLooper();
			ShadowAlertDialog.getLatestDialog().cancel();
			// Cancelling the new-glider dialog leaves the flight with no glider (-1).
			assertEquals(-1, f.flight.gliderId);
			((EditText) f.findViewById(R.id.comment)).setText("ridge soaring");
			((EditText) f.findViewById(R.id.duration)).setText("1:30:00");
		});
		// The same list view shows the edit, without rebuilding the activity.
		assertEquals("1:30:00", TracksActivityTest.text(TracksActivityTest.row(list, 0), R.id.duration));
		assertEquals("ridge soaring", TracksActivityTest.text(TracksActivityTest.row(list, 0), R.id.comment));
	}

	static void assertImportStarted(FlightsActivity a, String path) {
		Intent started = shadowOf(a).getNextStartedActivity();
		// The import screen must get request code 3 and the file path as extras.
		assertEquals(3, started.getIntExtra("requestCode", -1));
		assertEquals(path, started.getStringExtra("filePath"));
	}

	@Test
	public void aFileOnlyRowIsAddedToTheLogbookFromItsItemOrTheMenu() throws Exception {
		FlightDb fdb = FlightActivityTest.flights();
		flight(fdb.database, 1500000000L, 3600, 10);
		fdb.isStarted();
		// A file in the flights year folder that has no logbook row; it is listed as row 1, after
		// the one stored flight at row 0.
		String path = TrackFiles.write(new File(AltAir.flightsDir + "/" + TrackFiles.year()), "loose.igc").getPath();
		FlightsActivity a = Robolectric.buildActivity(FlightsActivity.class).setup().get();
		ListView list = a.findViewById(R.id.flights_list);
		TracksActivityTest.pick(list, 1, R.string.add_to_flights_db);
		assertImportStarted(a, path);
		TracksActivityTest.pick(list, 1, R.string.info);
		// The info for a file-only row comes from analyzing the file itself.
		assertTrue(TracksActivityTest.message(), TracksActivityTest.message().contains("Alt diff: 300.0 m\n"));
		assertTrue(TracksActivityTest.message(), TracksActivityTest.message().contains("TAS max: 40.0 kmh"));

		// The menu is built by hand so onPrepareOptionsMenu can be run again after each change of
		// selection.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		((CheckBox) TracksActivityTest.row(list, 1).findViewById(R.id.selected)).performClick();
		a.onPrepareOptionsMenu(menu);
		// With only the file row selected, "add to flights" is shown.
		assertTrue(menu.findItem(R.id.add_to_flights).isVisible());
		a.onOptionsItemSelected(menu.findItem(R.id.add_to_flights));
		assertImportStarted(a, path);
		((CheckBox) TracksActivityTest.row(list, 0).findViewById(R.id.selected)).performClick();
		a.onPrepareOptionsMenu(menu); // a flight of the logbook is selected too
		assertFalse(menu.findItem(R.id.add_to_flights).isVisible());
	}

	@Test
	public void summaryTotalsThreeFlights() {
		FlightDb fdb = FlightActivityTest.flights();
		flight(fdb.database, 1500000000L, 3600, 10);
		flight(fdb.database, 1500100000L, 1800, 20.5f);
		flight(fdb.database, 1400000000L, 5400, 14.5f);
		fdb.isStarted();
		FlightsActivity a = Robolectric.buildActivity(FlightsActivity.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.summary);
		String m = TracksActivityTest.message();
		// Totals: 3600 + 1800 + 5400 = 10800 s = 3:00:00 and 10 + 20.5 + 14.5 = 45.0 km. The two
		// 2017 flights give 5400 s = 1:30:00 and 30.5 km, and 2014 gives 1:30:00 and 14.5 km, with
		// the newer year listed first.
		assertEquals("Total\nDuration: 3:00:00\nCount: 3\nDistance: 45.0km\n\n"
				+ "2017: 1:30:00 / 2 / 30.5 km\n2014: 1:30:00 / 1 / 14.5 km\n", m);
	}
}
