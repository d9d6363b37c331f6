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
	@Test
	public void storedFlightPlayedMovesThePositionOnTheMainScreen() throws Exception {
		ActivityController<AltAirActivity> c = Host.start();
		AltAirActivity a = c.get();
		FlightDb fdb = FlightActivityTest.flights();
		Track track = new Track();
		track.fileName = "play.igc";
		track.setFileBytes(Files.readAllBytes(TrackFiles.write(new File(AltAir.tmpDir), "play.igc").toPath()));
		FlightDb.insertFlight(fdb.database, new FlightDb.FlightEntry(), track);
		fdb.isStarted();
		shadowOf(a).clickMenuItem(R.string.flights);
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		FlightsActivity flights = Robolectric.buildActivity(FlightsActivity.class, started).setup().get();
		TracksActivityTest.pick(flights.findViewById(R.id.flights_list), 0, R.string.play);
		assertEquals(2, shadowOf(flights).getResultCode());
		shadowOf(a).receiveResult(started, 2, shadowOf(flights).getResultIntent());

		Host.waitFor(1500);
		assertEquals(Math.toRadians(46), a.values.get("lat").getValue(), 1e-9);
		assertEquals(Math.toRadians(8), a.values.get("lon").getValue(), 1e-9);
		a.player.seek(120000); // at fix 12, the 7th of those 100 m further north each
		assertEquals(Math.toRadians(46 + 7 * 0.0009), a.values.get("lat").getValue(), 1e-7);
		Host.stop(c);
		assertFalse(a.player.isPlaying());
	}
}
