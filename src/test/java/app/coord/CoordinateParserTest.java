/*
 * Tests coordinate text parsing, which gives degrees, and IGC reading, which gives radians, epoch
 * milliseconds and metres.
 */
package app.coord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;

/** Coordinate text (the waypoint editor's fields and clipboard) and IGC track reading. */
public class CoordinateParserTest {
	@Test public void parsesCoordinateText() {
		// 49 + 30/60 + 15.5/3600 = 49.504306; N keeps the value positive.
		assertEquals(49.504306, CoordinateParser.parseCoordinate("49°30'15.5\"N"), 1e-6);
		// A leading S makes the value negative: 12 + 30.5/60 = 12.508333.
		assertEquals(-12.508333, CoordinateParser.parseCoordinate("S 12 30.5"), 1e-6);
		// A decimal comma is accepted, and a trailing W negates.
		assertEquals(-16.75, CoordinateParser.parseCoordinate("16,75 W"), 1e-9);
		assertEquals(-16.75, CoordinateParser.parseCoordinate("-16.75"), 1e-9);
		GeoPoint p = new GeoPoint();
		// The two coordinates may be split by a comma, or only by a space before the next
		// hemisphere letter; the point gets degrees.
		assertTrue(CoordinateParser.parseInto("N49 30, E16 45", p));
		assertEquals(49.5, p.latitude, 1e-9);
		assertEquals(16.75, p.longitude, 1e-9);
		assertTrue(CoordinateParser.parseInto("N49 30 W16 45", p));
		assertEquals(49.5, p.latitude, 1e-9);
		assertEquals(-16.75, p.longitude, 1e-9);
	}

	@Test public void malformedTextIsRefused() {
		assertThrows(NumberFormatException.class, () -> CoordinateParser.parseCoordinate("north"));
		// A single coordinate is not a pair, so parseInto returns false.
		assertFalse(CoordinateParser.parseInto("N49 30", new GeoPoint()));
	}

	@Test public void readsIgcTrack() throws Exception {
		// B records follow the IGC layout. They give time HHMMSS, latitude DDMMmmm with N or S,
		// and longitude DDDMMmmm with E or W. Then come the validity letter A, pressure altitude
		// and GPS altitude in metres. HFDTE gives the day.
		String igc = "AXXX001\nHFDTE150720\n"
				+ "B1012004612345N01434567WA0123401300\n"
				+ "B1012054612400S01434600EA0124001310\n";
		// The default zone is saved and restored in finally, so other tests keep it.
		TimeZone zone = TimeZone.getDefault();
		// B record times are UTC whatever the device's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		List<IgcReader.IgcPoint> track = new ArrayList<>();
		try {
			assertTrue(IgcReader.readIgc(new ByteArrayInputStream(igc.getBytes()), track));
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals(2, track.size());
		IgcReader.IgcPoint a = track.get(0), b = track.get(1);
		// The HFDTE day plus 10:12:00, read as UTC, gives this epoch second even though the
		// default zone is two hours ahead.
		assertEquals(1594807920L, a.time / 1000);
		assertEquals(5000, b.time - a.time);
		// 46°12.345' is 46 + 12.345/60 degrees; W makes the longitude negative.
		assertEquals(Math.toRadians(46 + 12.345 / 60), a.latitude, 1e-12);
		assertEquals(-Math.toRadians(14 + 34.567 / 60), a.longitude, 1e-12);
		// The second fix's S negates its latitude.
		assertEquals(-Math.toRadians(46 + 12.4 / 60), b.latitude, 1e-12);
		assertEquals(1234, a.pressureAltitude, 0);
		assertEquals(1300, a.altitude, 0);
		assertEquals(1240, b.pressureAltitude, 0);
		// With no B record, readIgc returns false.
		assertFalse(IgcReader.readIgc(new ByteArrayInputStream("HFDTE150720\n".getBytes()), track = new ArrayList<>()));
	}
}
