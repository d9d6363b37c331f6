/*
 * Tests importing a recorded track into the logbook through TracksActivity and the FlightActivity
 * editor. flights() gives each test empty app storage and a new FlightDb, start() adds a take-off
 * at longitude 8, and finishEditor runs the editor the caller opened and hands its OK result back.
 * The import test checks that the nearest start and the previous flight's glider and start mode
 * are preselected, that the file moves into the flight's year directory with its bytes intact, and
 * that the logbook lists and analyzes it.
 */
package app.altair;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import altair.model.GliderRecord;
import altair.model.StartRecord;

@RunWith(RobolectricTestRunner.class)
public class FlightActivityTest {
	static FlightDb flights() {
		Host.delete(new File(AltAir.baseDir)); // its path is fixed when AltAir loads, so tests share it
		// delete() removes the base directory itself, so it is created again before the database
		// opens.
		new File(AltAir.baseDir).mkdirs();
		FlightDb fdb = new FlightDb(RuntimeEnvironment.getApplication());
		fdb.getPoints();
		return fdb;
	}

	static long start(SQLiteDatabase db, String name, double lat) {
		StartRecord s = new StartRecord();
		s.name = name;
		s.uid = name; // made-up uids repeat within a second
		s.lat = lat;
		// All starts share this longitude, so their distances differ only by latitude: 0.018° ×
		// about 111.2 km per degree ≈ 2.0 km, the figure the editor shows for "Near".
		s.lon = 8.0;
		return s.insert(db);
	}

	static String selected(Activity a, int spinner) {
		return ((Spinner) a.findViewById(spinner)).getSelectedItem().toString();
	}

	/** Runs the editor the screen started and hands its result back. */
	static Intent finishEditor(Activity caller, Consumer<FlightActivity> edit) {
		// Takes the next activity started for a result, so the caller must have just opened the
		// editor; the editor is built from that same intent.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		FlightActivity f = Robolectric.buildActivity(FlightActivity.class, started.intent).setup().get();
		edit.accept(f);
		f.findViewById(R.id.ok).performClick();
		// Clicking OK must end the editor with RESULT_OK, or the caller would receive nothing to
		// act on.
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		Intent result = shadowOf(f).getResultIntent();
		shadowOf(caller).receiveResult(started.intent, Activity.RESULT_OK, result);
		// Idling lets the caller run its result handling, such as refreshing its list, before the
		// test checks it.
		ShadowLooper.idleMainLooper();
		return result;
	}

	@Test
	public void trackImportedWithTakeoffGliderAndStartModeGuessed() throws Exception {
		FlightDb fdb = flights();
		SQLiteDatabase db = fdb.database;
		long far = start(db, "Far", 46.063), near = start(db, "Near", 46.018); // 7 km and 2 km north of the first fix
		GliderRecord glider = new GliderRecord();
		glider.name = "Wing";
		FlightDb.FlightEntry previous = new FlightDb.FlightEntry();
		previous.startTime = 1000;
		previous.gliderId = glider.insert(db);
		previous.startId = near;
		// The editor takes this glider and start mode 2 from the previous flight as its guesses
		// for the import.
		previous.startModeId = 2;
		previous.pilotId = 1;
		previous.uid = "previous";
		previous.insert(db);
		fdb.isStarted();
		File dir = new File(AltAir.tracksDir + "/" + TrackFiles.year());
		// The bytes are read before the import because the import moves the file away.
		byte[] bytes = Files.readAllBytes(TrackFiles.write(dir, "imp.igc").toPath());

		TracksActivity tracks = Robolectric.buildActivity(TracksActivity.class).setup().get();
		TracksActivityTest.pick(tracks.findViewById(R.id.flights_list), 0, R.string.add_to_flights_db);
		long id = finishEditor(tracks, f -> {
			assertEquals("Wing", selected(f, R.id.glider));
			assertEquals("Near ~2.0 km", selected(f, R.id.start));
			assertEquals("FLPHG", selected(f, R.id.start_mode));
		}).getLongExtra("flight_id", -1);
		assertTrue(id > 0);
		// The tracks list is empty once the file has left the tracks directory.
		assertEquals(0, ((ListView) tracks.findViewById(R.id.flights_list)).getAdapter().getCount());

		fdb.getPoints();
		db = fdb.database;
		FlightDb.FlightEntry f = FlightDb.queryFlightById(db, id);
		assertEquals(near, f.startId);
		assertEquals(previous.gliderId, f.gliderId);
		assertEquals(2, f.startModeId);
		// 610 s is 10 min 10 s, which the analysis below shows as "10:10".
		assertEquals(610, f.duration);
		assertEquals("imp.igc", f.trackFileName);
		assertEquals(FlightDb.getYearDirectory(f) + "/imp.igc", f.trackFilePath);
		assertTrue(new File(f.trackFilePath).exists());
		// The file was moved, not copied.
		assertFalse(new File(dir, "imp.igc").exists());
		assertArrayEquals(bytes, FlightDb.findTrack(db, f).getFileBytes());
		assertNotEquals(far, f.startId);
		fdb.isStarted();

		FlightsActivity logbook = Robolectric.buildActivity(FlightsActivity.class).setup().get();
		ListView list = logbook.findViewById(R.id.flights_list);
		assertEquals("Near", TracksActivityTest.text(TracksActivityTest.row(list, 0), R.id.start_name));
		TracksActivityTest.pick(list, 0, R.string.info); // the analysis of the stored track
		assertTrue(TracksActivityTest.message(), TracksActivityTest.message().startsWith("Date: "));
		assertTrue(TracksActivityTest.message(), TracksActivityTest.message().contains("\nDuration: 10:10 sec\n"));
	}
}
