package app.altair;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.coord.TrackPoint;

public class WindCalculatorTest {
	/** Circles at 10 m/s air speed, one turn in 36 s, in a 3 m/s wind from the west. */
	@Test
	public void circlingTrackGivesTheWind() {
		WindCalculator wind = new WindCalculator();
		double east = 0, north = 0, r = 6371000;
		for (int t = 0; t <= 80; t++) {
			TrackPoint p = new TrackPoint();
			p.latitude = Math.toRadians(45) + north / r;
			p.longitude = east / (r * Math.cos(Math.toRadians(45)));
			p.time = t * 1000L;
			wind.next(p);
			double heading = 2 * Math.PI * t / 36 + 0.05;
			east += 10 * Math.sin(heading) + 3;
			north += 10 * Math.cos(heading);
		}
		assertEquals(3, wind.getSpeed(), 0.3);
		assertEquals(1.5 * Math.PI, wind.getDirection(), 0.1);
	}
}
