/*
 * Tests IgcWriter on several cases. It builds file names from the date, time and pilot initials,
 * and a failed open stays failed. The header date is the UTC date of the first fix, recovered
 * fixes fill every declared extension, and times read back through IgcReader across daylight
 * saving. Tests that change the static pilot name or the default time zone set them back
 * afterwards, the zone in finally, so a failed assertion cannot carry it into later tests.
 */
package app.altair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.coord.IgcReader.IgcPoint;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IgcWriterTest {
	@Test
	public void fileNameCarriesPilotInitialsWhenTheNameGivesThem() {
		// The deprecated Date constructor counts years from 1900 and months from 0: 124 and 5 give
		// June 2024, at 10:20:30 local time, hence "2024-06-01" and "1020".
		long time = new java.util.Date(124, 5, 1, 10, 20, 30).getTime();
		AltAir.pilotName = "John Smith";
		assertEquals("2024-06-01_XAA-JSM-1020.igc", IgcWriter.buildFileName(time, "/none", "/none"));
		AltAir.pilotName = "A B";
		assertEquals("2024-06-01_XAA_1020.igc", IgcWriter.buildFileName(time, "/none", "/none"));
		// pilotName is static and shared across tests, so it is reset.
		AltAir.pilotName = null;
	}

	@Test
	public void failedOpenIsNotRetriedOnEachFix() throws Exception {
		File file = File.createTempFile("igc", ".igc");
		// The target folder lies under a regular file, so it cannot be created and the first write
		// fails.
		IgcWriter writer = new IgcWriter(file.getPath() + "/tracks");
		writer.writeFixPlain(new IgcPoint());
		assertTrue(writer.isFailed());
		file.delete(); // the folder could be made now, but the writer does not try again
		writer.writeFixPlain(new IgcPoint());
		// The file is not recreated as a folder, so no second attempt was made.
		assertFalse(file.exists());
	}

	@Test
	public void headerDateIsTheUtcDateOfTheFirstFix() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// At UTC-7 the local date of the fix is one day earlier than its UTC date.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-07:00"));
		try {
			File dir = Files.createTempDirectory("igc").toFile();
			IgcWriter writer = new IgcWriter(dir.getPath());
			IgcPoint p = new IgcPoint();
			p.time = 1717290000000L; // 2 June 2024 01:00 UTC, 1 June 18:00 at UTC-7
			writer.writeFixPlain(p);
			writer.close();
			String igc = new String(Files.readAllBytes(dir.listFiles()[0].toPath()), "US-ASCII");
			// HFDTE is day, month and year of the UTC date (02 06 24), and the B record's time is
			// 01:00:00 UTC.
			assertTrue(igc, igc.contains("HFDTE020624\r\n") && igc.contains("B010000"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void recoveredFixesCarryEveryExtensionTheHeaderDeclares() throws Exception {
		File dir = Files.createTempDirectory("igc").toFile();
		IgcWriter writer = new IgcWriter(dir.getPath());
		writer.hasGps = true; // the flight log's header: I043638TAS3941GSP4243FXA4446TRT
		IgcPoint p = new IgcPoint();
		p.trueAirspeed = 10;
		writer.writeFixes(java.util.Collections.singletonList(p));
		writer.close();
		String igc = new String(Files.readAllBytes(dir.listFiles()[0].toPath()), "US-ASCII");
		// Takes the single B record, from after the CRLF before it to the CRLF before the G
		// record.
		String b = igc.substring(igc.indexOf("\r\nB") + 2, igc.indexOf("\r\nG"));
		// The last extension ends at column 46, so a B record with every extension filled is 46
		// characters long.
		assertEquals(b, 46, b.length());
		// Java indexes 35 to 38 are columns 36 to 38, the TAS field the header declares.
		assertEquals(b, "036", b.substring(35, 38));
	}

	@Test
	public void flightOfTheOtherDaylightSavingPeriodReadsBackAtItsTime() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Berlin observes daylight saving, so January and July have different offsets from UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			File dir = Files.createTempDirectory("igc").toFile();
			IgcWriter writer = new IgcWriter(dir.getPath());
			IgcPoint p = new IgcPoint();
			// 15 January or 15 July 2024 10:00 UTC, whichever is not in today's period
			p.time = TimeZone.getDefault().inDaylightTime(new java.util.Date()) ? 1705312800000L : 1721037600000L;
			writer.writeFixPlain(p);
			writer.close();
			java.util.List<IgcPoint> read = new java.util.ArrayList<IgcPoint>();
			app.coord.IgcReader.readIgc(dir.listFiles()[0].getPath(), read);
			// Dividing by 1000 compares whole seconds.
			assertEquals(p.time / 1000, read.get(0).time / 1000); // the reader keeps the clock's milliseconds
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
