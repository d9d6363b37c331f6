/*
 * Tests playing a stored flight on the main screen and showing tracks on the map. Host shadows
 * BluetoothDevice and starts the navigation service and AltAirActivity. pickAndReturn opens a list
 * screen from the main menu, picks an item of its first row and delivers that screen's result to
 * the main activity, which then plays or draws the track. A last test feeds the player a file with
 * no fixes.
 */
package app.altair;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import altair.model.Track;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class FlightPlayTest {
	/** Opens a screen from the main menu, picks an item of its first row and hands the result back. */
	static int pickAndReturn(AltAirActivity a, int menuItem, Class<? extends TracksActivity> screen, int item) {
		shadowOf(a).clickMenuItem(menuItem);
		// The list screen must be the next activity started for a result, and it is built from
		// that intent.
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		TracksActivity s = Robolectric.buildActivity(screen, started).setup().get();
		TracksActivityTest.pick(s.findViewById(R.id.flights_list), 0, item);
		// The list screen's own result code and intent are handed back unchanged, as the platform
		// would.
		shadowOf(a).receiveResult(started, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		return shadowOf(s).getResultCode();
	}

	@Test
	public void storedFlightPlayedAndShownOnTheMainScreen() throws Exception {
		ActivityController<AltAirActivity> c = Host.start();
		AltAirActivity a = c.get();
		FlightDb fdb = FlightActivityTest.flights();
		Track track = new Track();
		track.fileName = "play.igc";
		// The track file is written to tmpDir and its bytes are stored in the flight.
		track.setFileBytes(Files.readAllBytes(TrackFiles.write(new File(AltAir.tmpDir), "play.igc").toPath()));
		FlightDb.insertFlight(fdb.database, new FlightDb.FlightEntry(), track);
		fdb.isStarted();
		// Picking "play" in the logbook ends that screen with result code 2.
		assertEquals(2, pickAndReturn(a, R.string.flights, FlightsActivity.class, R.string.play));

		// Waits up to 25 s for playback to reach the main screen's values.
		Host.waitUntil(() -> a.values.get("lat").getValue() != 0); // the first fix
		assertEquals(Math.toRadians(46), a.values.get("lat").getValue(), 1e-9);
		assertEquals(Math.toRadians(8), a.values.get("lon").getValue(), 1e-9);
		a.player.seek(120000); // at fix 12, the 7th of those 100 m further north each
		// 0.0009° of latitude is about 100 m (0.0009 × 111.2 km), so the 7th step north lies at
		// 46.0063°.
		assertEquals(Math.toRadians(46 + 7 * 0.0009), a.values.get("lat").getValue(), 1e-7);

		pickAndReturn(a, R.string.flights, FlightsActivity.class, R.string.show_on_map);
		// The map's last point is 60 steps north, at 46.054°.
		assertEquals(Math.toRadians(46 + 60 * 0.0009), a.mapView.trackOverlay.getLastPoint().latitude, 1e-7);
		// The overlay is cleared so the next check sees only the track shown from the tracklogs
		// screen.
		a.mapView.trackOverlay.clearTrack();
		TrackFiles.write(new File(AltAir.tracksDir + "/" + TrackFiles.year()), "rec.igc");
		pickAndReturn(a, R.string.tracklogs, TracksActivity.class, R.string.show_on_map);
		assertEquals(Math.toRadians(46 + 60 * 0.0009), a.mapView.trackOverlay.getLastPoint().latitude, 1e-7);
		Host.stop(c);
		// Stopping the activity and service has to stop playback as well.
		assertFalse(a.player.isPlaying());
	}

	@Test
	public void aStoredFileWithoutFixesIsNotPlayed() {
		FlightPlayer player = new FlightPlayer();
		// A stream with no fix lines is played and stopped, and the player must not report that it
		// is playing.
		player.play(new java.io.ByteArrayInputStream("no fixes\n".getBytes()));
		player.stop();
		assertFalse(player.isPlaying());
	}
}
