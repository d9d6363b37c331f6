/*
 * Feeds FlightDetector synthetic fixes every 2 s and records the listener's start and end calls as
 * text. The tests check that a start is reported only 30 s after the take-off time, and an end
 * only after 60 s without movement. fly keeps position and altitude in fields, so consecutive
 * calls continue one track.
 */
package jk.altair.airspace;

import static org.junit.Assert.assertEquals;

import app.coord.IgcReader.IgcPoint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlightDetectorTest {
	final List<String> events = new ArrayList<String>();
	final FlightDetector detector = new FlightDetector();
	/**
	 * Shared by every fly call, so each call continues from the previous position and altitude.
	 */
	double east = 0, altitude = 1000;
	{
		detector.setListener(new FlightDetector.FlightListener() {
			// Logs the take-off point's time in seconds, which lies before the fix that triggers
			// the start.
			public void onFlightStart(IgcPoint fix) { events.add("start " + detector.getTakeoffPoint().time / 1000); }
			public void onFlightPoint(IgcPoint fix) { }
			public void onFlightEnd() { events.add("end"); }
		});
	}

	/** Fixes every 2 s from second from to second to, moving east at speed m/s and climbing climb m per fix. */
	void fly(int from, int to, double speed, float climb) {
		for (int t = from; t <= to; t += 2) {
			IgcPoint p = new IgcPoint();
			p.time = t * 1000L;
			east += 2 * speed;
			p.latitude = 0.8;
			p.longitude = east / 4400000;
			p.altitude = (float) (altitude += climb);
			detector.processFix(p, p.altitude, 0);
		}
	}

	@Test
	public void takeoffNeedsMovementForThirtySeconds() {
		fly(0, 10, 0, 0);
		// This slow leg at 1 m/s from 12 s to 80 s does not start a flight.
		fly(12, 80, 1, 1);
		assertEquals("[]", events.toString());
		fly(82, 108, 10, 1);
		assertEquals("[]", events.toString());
		// The start comes with the fix at 110 s, 30 s after the take-off time of 80 s, the last
		// slow fix.
		fly(110, 110, 10, 1);
		assertEquals("[start 80]", events.toString());
	}

	@Test
	public void landingNeedsSixtySecondsStill() {
		fly(0, 100, 10, 1);
		fly(102, 160, 0, 0);
		// No end yet at 160 s, 58 s after the first still fix at 102 s.
		assertEquals("[start 2]", events.toString());
		fly(162, 162, 0, 0);
		// The end comes at 162 s, 60 s after 102 s.
		assertEquals("[start 2, end]", events.toString());
		fly(164, 300, 10, -1); // a second flight is reported too
		// The new take-off time is 162 s, the last still fix before moving again.
		assertEquals("[start 2, end, start 162]", events.toString());
	}
}
