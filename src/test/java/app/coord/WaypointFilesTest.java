/*
 * Checks GpxFile.loadTrack and KmlReader.readPlacemarks on small inline documents. GPX times with
 * a Z suffix become UTC milliseconds whatever the default zone is. Points from every track segment
 * and waypoints are collected, and a broken document returns false with a message in error.
 * Polygon placemarks are read from folders and from MultiGeometry alike, and all coordinates come
 * out in radians.
 */
package app.coord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GPX tracks as the flight player reads them, and KML areas as the map reads them. */
@RunWith(RobolectricTestRunner.class)
public class WaypointFilesTest {
	@Test public void gpxTrackTimesAreUtc() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Times would shift by two hours under this zone if Z were ignored; the old zone is
		// restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		GpxFile gpx = new GpxFile();
		try {
			assertTrue(gpx.loadTrack(new ByteArrayInputStream(("<gpx><trk><trkseg>"
					+ "<trkpt lat=\"46.5\" lon=\"14.25\"><ele>1500.5</ele><time>2020-07-15T10:12:00Z</time></trkpt>"
					+ "<trkpt lat=\"46.6\" lon=\"14.35\"><time>2020-07-15T10:12:05Z</time></trkpt>"
					+ "</trkseg></trk></gpx>").getBytes())));
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals(2, gpx.trackPoints.size());
		// 10:12:00Z and 10:12:05Z read as UTC, 5000 ms apart.
		assertEquals(1594807920000L, gpx.trackPoints.get(0).time);
		assertEquals(1594807925000L, gpx.trackPoints.get(1).time);
		// ele becomes altitude; the second point has no ele.
		assertEquals(1500.5, gpx.trackPoints.get(0).altitude, 0.001);
		assertEquals(Math.toRadians(14.35), gpx.trackPoints.get(1).longitude, 1e-12);
		GpxFile broken = new GpxFile();
		// An unclosed trk makes loadTrack return false and sets error to a readable text, neither
		// empty nor starting with "null".
		assertFalse(broken.loadTrack(new ByteArrayInputStream("<gpx><trk></gpx>".getBytes())));
		assertFalse(broken.error.isEmpty() || broken.error.startsWith("null"));
	}

	@Test public void gpxSegmentsAfterTheFirstAreRead() throws Exception {
		GpxFile gpx = new GpxFile();
		// Points in the second trkseg are kept, and a wpt outside trk becomes a waypoint.
		assertTrue(gpx.loadTrack(new ByteArrayInputStream(("<gpx><trk><trkseg><trkpt lat=\"46\" lon=\"14\"/></trkseg>"
				+ "<trkseg><trkpt lat=\"46.1\" lon=\"14.1\"/></trkseg></trk><wpt lat=\"46.2\" lon=\"14.2\"><name>Goal</name></wpt></gpx>").getBytes())));
		assertEquals(2, gpx.trackPoints.size());
		assertEquals("Goal", gpx.waypoints.get(0).name);
	}

	@Test public void kmlPolygonPlacemarksAllRead() throws Exception {
		// KML coordinates are lon,lat tuples with an optional altitude, so "15,47" is accepted as
		// well as "14,46,0".
		List<KmlReader.Placemark> areas = KmlReader.readPlacemarks(new ByteArrayInputStream(("<kml><Document>"
				+ "<Folder><Placemark><name>one</name><Polygon><outerBoundaryIs><LinearRing><coordinates>14,46,0 14.1,46,0 14.1,46.1,0</coordinates>"
				+ "</LinearRing></outerBoundaryIs></Polygon></Placemark></Folder>"
				+ "<Folder><Placemark><name>two</name><MultiGeometry><Polygon><outerBoundaryIs><LinearRing><coordinates>15,47 15.1,47</coordinates>"
				+ "</LinearRing></outerBoundaryIs></Polygon></MultiGeometry></Placemark></Folder>"
				+ "</Document></kml>").getBytes()));
		assertEquals(2, areas.size());
		assertEquals("one", areas.get(0).name);
		assertEquals(3, areas.get(0).points.size());
		// The third tuple, 14.1,46.1, gives latitude 46.1.
		assertEquals(Math.toRadians(46.1), areas.get(0).points.get(2).latitude, 1e-12);
		assertEquals("two", areas.get(1).name);
		assertEquals(Math.toRadians(15.1), areas.get(1).points.get(1).longitude, 1e-12);
		// Tuples are split by any run of spaces or newlines, and a Placemark that holds
		// coordinates directly, without Polygon, is read too.
		areas = KmlReader.readPlacemarks(new ByteArrayInputStream(("<kml><Placemark><coordinates>\n  14,46,0\n  14.1,46,0  14.1,46.1,0\n"
				+ "</coordinates></Placemark></kml>").getBytes()));
		assertEquals(3, areas.get(0).points.size());
		assertEquals(Math.toRadians(14.1), areas.get(0).points.get(1).longitude, 1e-12);
	}
}
