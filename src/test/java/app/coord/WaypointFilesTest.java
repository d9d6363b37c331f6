package app.coord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Waypoint, route and track files as the waypoint list, route editor and track views read them. */
@RunWith(RobolectricTestRunner.class)
public class WaypointFilesTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	String file(String name, String text) throws Exception {
		File f = new File(dir.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getPath();
	}

	/** The dispatch of WaypointsActivity.loadFile: by extension, the rest by the first line. */
	List<Waypoint> load(String name, String text) throws Exception {
		String path = file(name, text);
		List<Waypoint> list = new ArrayList<>();
		if (name.endsWith(".gpx"))
			assertTrue(GpxFile.loadWaypoints(path, list));
		else if (name.endsWith(".kml"))
			assertTrue(KmlReader.readWaypoints(path, list));
		else
			assertTrue(FormatDetector.readWaypointFile(path, list));
		return list;
	}

	static void check(Waypoint w, String name, String comment, double latDeg, double lonDeg, double alt, double tolDeg) {
		assertEquals(name, w.name);
		assertEquals(comment, w.comment);
		assertEquals(Math.toRadians(latDeg), w.latitude, Math.toRadians(tolDeg));
		assertEquals(Math.toRadians(lonDeg), w.longitude, Math.toRadians(tolDeg));
		assertEquals(alt, w.altitude, 0.01);
	}

	@Test public void readsEveryWaypointFormat() throws Exception {
		List<Waypoint> l = load("a.gpx", "<?xml version=\"1.0\"?>\n<gpx version=\"1.0\">"
				+ "<wpt lat=\"46.5\" lon=\"-14.25\"><ele>1200</ele><name>Start</name><desc>Launch</desc></wpt>"
				+ "<trk><trkpt lat=\"1\" lon=\"1\"/></trk></gpx>");
		assertEquals(1, l.size());
		check(l.get(0), "Start", "Launch", 46.5, -14.25, 1200, 1e-9);

		l = load("b.kml", "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>d</name>"
				+ "<Placemark><name>Lijak</name><description>hill</description><Point><coordinates>13.72,45.96,583</coordinates></Point></Placemark>"
				+ "<Folder><Placemark><name>Goal</name><Point><coordinates>13.8,45.9</coordinates></Point></Placemark></Folder>"
				+ "</Document></kml>");
		assertEquals(2, l.size());
		check(l.get(0), "Lijak", "hill", 45.96, 13.72, 583, 1e-9);
		check(l.get(1), "Goal", null, 45.9, 13.8, 0, 1e-9);

		l = load("c.cup", "name,code,country,lat,lon,elev,style,rwdir,rwlen,freq,desc\n"
				+ "\"Lijak, hill\",\"LIJAK\",SI,4558.000N,01343.000E,583.0m,1,,,,\"Take-off, west\"\n"
				+ "\"Sud\",\"SUD\",CL,3330.000S,07030.000W,1000ft,1,,,,\n");
		assertEquals(2, l.size());
		check(l.get(0), "LIJAK", "Lijak, hill", 45 + 58 / 60.0, 13 + 43 / 60.0, 583, 1e-9);
		check(l.get(1), "SUD", "Sud", -33.5, -70.5, 304.8, 1e-9);

		l = load("d.wpt", "OziExplorer Waypoint File Version 1.1\nWGS 84\nReserved 2\ngarmin\n"
				+ "   1,WP1      ,  46.500000,  14.250000,40000.00000,  0, 1, 3,         0,     65535,Camp site , 0, 0,    0 ,  1000, 6, 0,17\n");
		assertEquals(1, l.size());
		check(l.get(0), "WP1", "Camp site", 46.5, 14.25, 304.8, 1e-9);

		l = load("e.wpt", "$FormatGEO\nWP1       N 46 30 00.00    S 014 15 00.00   1200  Launch   site\n");
		assertEquals(1, l.size());
		check(l.get(0), "WP1", "Launch site", 46.5, 14.25, 1200, 1e-9);

		// 45°N and 45°S on the central meridian of zone 33 (15°E).
		l = load("f.txt", "$FormatUTM\nWP1 33T 500000 4982950 120 my camp\nWP2 33G 500000 5017050 80\nbad line\n");
		assertEquals(2, l.size());
		check(l.get(0), "WP1", "my camp", 45, 15, 120, 1e-5);
		check(l.get(1), "WP2", null, -45, 15, 80, 1e-5);
	}

	@Test public void gpxWaypointsAndRouteWrittenAndReadBack() throws Exception {
		Waypoint a = new Waypoint();
		a.name = "A & B"; a.comment = "<\"x\">"; a.latitude = 0.8; a.longitude = -0.25; a.altitude = 950;
		Waypoint b = new Waypoint(a);
		b.name = "C"; b.comment = null; b.radius = 1000; b.active = false;
		List<Waypoint> list = List.of(a, b);
		String path = new File(dir.getRoot(), "w.gpx").getPath();
		GpxFile.writeWaypoints(path, list);
		List<Waypoint> read = new ArrayList<>();
		assertTrue(GpxFile.loadWaypoints(path, read));
		assertEquals(2, read.size());
		check(read.get(0), "A & B", "<\"x\">", Math.toDegrees(0.8), Math.toDegrees(-0.25), 950, 1e-6);

		GpxFile.writeRoute(path, "R & D", list);
		Route[] routes = GpxFile.readRoutes(path);
		assertEquals(1, routes.length);
		assertEquals("R & D", routes[0].name);
		assertEquals(2, routes[0].waypoints.size());
		Waypoint rb = routes[0].waypoints.get(1);
		check(rb, "C", null, Math.toDegrees(0.8), Math.toDegrees(-0.25), 950, 1e-6);
		assertEquals(1000, rb.radius, 0);
		assertFalse(rb.active);
		assertTrue(routes[0].waypoints.get(0).active);
	}

	@Test public void gpxTrackTimesAreUtc() throws Exception {
		TimeZone zone = TimeZone.getDefault();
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
		assertEquals(1594807920000L, gpx.trackPoints.get(0).time);
		assertEquals(1594807925000L, gpx.trackPoints.get(1).time);
		assertEquals(1500.5, gpx.trackPoints.get(0).altitude, 0.001);
		assertEquals(Math.toRadians(14.35), gpx.trackPoints.get(1).longitude, 1e-12);
		GpxFile broken = new GpxFile();
		assertFalse(broken.loadTrack(new ByteArrayInputStream("<gpx><trk></gpx>".getBytes())));
		assertFalse(broken.error.isEmpty() || broken.error.startsWith("null"));
	}

	@Test public void kmlPolygonPlacemarksAllRead() throws Exception {
		List<KmlReader.Placemark> areas = KmlReader.readPlacemarks(new ByteArrayInputStream(("<kml><Document>"
				+ "<Placemark><name>one</name><Polygon><outerBoundaryIs><LinearRing><coordinates>14,46,0 14.1,46,0 14.1,46.1,0</coordinates>"
				+ "</LinearRing></outerBoundaryIs></Polygon></Placemark>"
				+ "<Placemark><name>two</name><MultiGeometry><Polygon><outerBoundaryIs><LinearRing><coordinates>15,47 15.1,47</coordinates>"
				+ "</LinearRing></outerBoundaryIs></Polygon></MultiGeometry></Placemark>"
				+ "</Document></kml>").getBytes()));
		assertEquals(2, areas.size());
		assertEquals("one", areas.get(0).name);
		assertEquals(3, areas.get(0).points.size());
		assertEquals(Math.toRadians(46.1), areas.get(0).points.get(2).latitude, 1e-12);
		assertEquals("two", areas.get(1).name);
		assertEquals(Math.toRadians(15.1), areas.get(1).points.get(1).longitude, 1e-12);
	}
}
