/*
 * Checks the ellipsoids from EllipsoidFactory and the static VincentyGeodesy methods against known
 * distances and azimuths. On WGS84 it uses Vincenty's Flinders Peak to Buninyong example, an
 * equatorial line and a long line; on the 6371 km FAI sphere it uses great-circle values. Angles
 * are in radians, azimuths run clockwise from north, and distances are in metres. direct is
 * checked as the reverse of inverse.
 */
package geodesy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.coord.GeoPoint;
import org.junit.Test;

public class GeodesyTest {
	/**
	 * The sign of d applies to the whole angle, so dms(-37, 57, 3.7203) is -(37 + 57/60 +
	 * 3.7203/3600) degrees, returned in radians.
	 */
	static double dms(double d, double m, double s) { return Math.toRadians(Math.signum(d) * (Math.abs(d) + m / 60 + s / 3600)); }

	// Vincenty's own example: Flinders Peak to Buninyong, 54972.271 m at 306°52'05.37".
	static final GeoPoint FLINDERS = new GeoPoint(dms(-37, 57, 3.7203), dms(144, 25, 29.5244));
	static final GeoPoint BUNINYONG = new GeoPoint(dms(-37, 39, 10.1561), dms(143, 55, 35.3839));

	@Test public void wgs84AgainstKnownValues() {
		Ellipsoid e = EllipsoidFactory.create("wgs84");
		assertEquals(54972.271, e.distanceBetween(FLINDERS, BUNINYONG), 0.1);
		assertEquals(dms(306, 52, 5.37), e.azimuthBetween(FLINDERS, BUNINYONG), 1e-6);
		Ellipsoid.Solution s = e.inverse(FLINDERS, BUNINYONG);
		assertEquals(54972.271, s.distance, 0.1);
		assertEquals(dms(306, 52, 5.37), s.azimuth, 1e-6);
		// Going from Flinders along the forward azimuth for that distance lands on Buninyong
		// within 1e-8 rad.
		GeoPoint p = e.direct(FLINDERS, dms(306, 52, 5.37), 54972.271);
		assertEquals(BUNINYONG.latitude, p.latitude, 1e-8);
		assertEquals(BUNINYONG.longitude, p.longitude, 1e-8);
		assertEquals(54972.271, VincentyGeodesy.distanceBetween(FLINDERS, BUNINYONG), 0.1);
	}

	@Test public void equatorAndLongLine() {
		// 10° along the equator is a·L; 10°N 0°E to 50°N 60°E as Vincenty's iterated inverse gives it.
		Ellipsoid e = EllipsoidFactory.create("wgs84");
		double ten = Math.toRadians(10);
		// 6378137 m × π/18 = 1113194.908 m.
		assertEquals(1113194.908, e.distance(0, 0, 0, ten), 0.01);
		assertEquals(1113194.908, e.inverse(0, 0, 0, ten).distance, 0.01);
		// Going west gives the same distance; its azimuth below is 3π/2, against π/2 for east.
		assertEquals(1113194.908, VincentyGeodesy.computeDistance(0, 0, 0, -ten), 0.01);
		assertEquals(Math.PI / 2, e.azimuth(0, 0, 0, ten), 1e-9);
		assertEquals(3 * Math.PI / 2, VincentyGeodesy.inverse(0, 0, 0, -ten).azimuth, 1e-9);
		double[] p = {ten, 0, Math.toRadians(50), Math.toRadians(60)};
		assertEquals(7037238.822, e.distance(p[0], p[1], p[2], p[3]), 1);
		assertEquals(7037238.822, VincentyGeodesy.computeDistance(p[0], p[1], p[2], p[3]), 1);
		assertEquals(0.674886202, e.azimuth(p[0], p[1], p[2], p[3]), 1e-8);
		assertEquals(0.674886202, e.inverse(p[0], p[1], p[2], p[3]).azimuth, 1e-8);
	}

	@Test public void faiSphere() {
		// Great-circle values on a sphere of 6371 km: along 45°N by 1° of longitude, and 1° of latitude.
		Ellipsoid e = EllipsoidFactory.create("fai-sphere");
		GeoPoint p45 = new GeoPoint(Math.toRadians(45), 0);
		// The great circle is slightly shorter than the arc along the 45°N parallel (6371000 × cos
		// 45° × π/180 ≈ 78626.36 m). It also leaves at 89.646° rather than 90° because it bends
		// toward the pole.
		assertEquals(78626.188, e.distanceTo(p45, Math.toRadians(45), Math.toRadians(1)), 0.1);
		assertEquals(Math.toRadians(89.646442), e.azimuthTo(p45, Math.toRadians(45), Math.toRadians(1)), 1e-7);
		// One degree of latitude is 6371000 × π/180 = 111194.927 m.
		assertEquals(111194.927, e.distanceTo(p45, Math.toRadians(46), 0), 0.1);
		// Azimuth π is due south, so one degree's distance from 45°N ends at 44°N on the same
		// meridian.
		GeoPoint p = e.direct(p45, Math.PI, 111194.927);
		assertEquals(Math.toRadians(44), p.latitude, 1e-9);
		assertEquals(0, p.longitude, 1e-9);
	}

	@Test public void unknownOrMissingDatumGivesNull() {
		// An unknown name and null both give null rather than a default ellipsoid.
		assertNull(EllipsoidFactory.create("mars"));
		assertNull(EllipsoidFactory.create(null));
	}
}
