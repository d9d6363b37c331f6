/*
 * Builds a synthetic northward track with fixes 10 s apart and checks what TrackAnalyzer.analyze
 * writes into a FlightRecord: take-off time, duration, start and landing altitudes, maximum,
 * height figures and distance. add keeps position and altitude in fields, so successive calls
 * extend one track.
 */
package jk.altair.airspace;

import static org.junit.Assert.assertEquals;

import altair.model.FlightRecord;
import app.coord.IgcReader.IgcPoint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackAnalyzerTest {
	final List<IgcPoint> track = new ArrayList<IgcPoint>();
	double north = 0;
	float altitude = 500;

	/** count fixes 10 s apart, each moving north by step metres and climbing climb metres. */
	void add(int count, double step, float climb) {
		for (int i = 0; i < count; i++) {
			IgcPoint p = new IgcPoint();
			// Time comes from the index, so fix i is at 10·i s; startTime and duration are in
			// seconds.
			p.time = track.size() * 10000L;
			p.latitude = 0.8 + (north += step) / 6371000;
			p.altitude = p.pressureAltitude = altitude += climb;
			track.add(p);
		}
	}

	@Test
	public void takeoffAfterTheGroundSegmentAndLandingWhenStill() {
		// Fixes 0–5 stay still at 500 m, fixes 6–35 climb to 800 m at 100 m per fix, fixes 36–65
		// descend to 650 m, and fixes 66–77 stay still.
		add(6, 0, 0);
		add(30, 100, 10);
		add(30, 100, -5);
		add(12, 0, 0);
		FlightRecord f = new FlightRecord();
		TrackAnalyzer.analyze(track, f);
		assertEquals(50, f.startTime); // the last ground fix before moving
		assertEquals(66 * 10 - 50, f.duration); // to the first still fix
		assertEquals(500, f.startAlt, 0);
		assertEquals(650, f.landingAlt, 0);
		assertEquals(800, f.altMax, 0);
		// altSum and altDif are both 300 m here, the climb from 500 m to 800 m.
		assertEquals(300, f.altSum, 0);
		assertEquals(300, f.altDif, 0);
		// 60 moving fixes × 100 m = 6000 m, reported as 6.0.
		assertEquals(6.0, f.distance, 0.01);
	}

	@Test
	public void stillFlyingAtTheEndLastsToTheLastFix() {
		add(6, 0, 0);
		add(20, 100, 10);
		FlightRecord f = new FlightRecord();
		TrackAnalyzer.analyze(track, f);
		// No still fixes follow the climb, so the flight runs to the last fix, index 25 at 250 s,
		// and landingAlt is that fix's 500 + 20 × 10 = 700 m.
		assertEquals(50, f.startTime);
		assertEquals(250 - 50, f.duration);
		assertEquals(700, f.landingAlt, 0);
	}
}
