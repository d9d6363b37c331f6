/*
 * Feeds raw lines to AltairDevice.onData and keeps, in got, the latest value each reported key
 * has. sum appends '*' and the XOR of all characters after the first, as a checksum. The tests
 * cover rejected input, three '$' sentence formats, legacy hex lines, and derived values such as
 * battery percent and IAS.
 */
package app.altair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AltairDeviceTest {
	final Map<String, Double> got = new HashMap<String, Double>();
	final AltairDevice device = new AltairDevice();
	{
		// JUnit makes a new instance for each test method, so got starts empty in every test.
		device.addListener((key, value) -> got.put(key, value));
	}

	static String sum(String s) {
		int x = 0;
		// Starts at index 1 to leave out the leading '$'.
		for (int i = 1; i < s.length(); i++)
			x ^= s.charAt(i);
		return String.format(Locale.US, "%s*%02X", s, x);
	}

	void send(String... lines) {
		for (String line : lines) {
			// Each line ends in CRLF and is passed as one byte array.
			byte[] b = (line + "\r\n").getBytes();
			device.onData(b, b.length);
		}
	}

	@Test
	public void garbledAndWrongChecksumSentencesAreIgnored() {
		// Each line is rejected: a wrong checksum, a leading '#', a cut-off checksum, an unknown
		// sentence and a non-hex value.
		send("$AA,95000,12*00", "#$AA,95000,12,", "$AA,95000,12,*4", "$AAX", "PRS zz");
		assertTrue(got.toString(), got.isEmpty());
	}

	@Test
	public void eachSentenceFormatGivesItsFields() {
		send(sum("$AA,95000,12,36,21.5,4.10,,45,"));
		// In $AA, 12 gives VAR 1.2, 36 km/h gives TAS 10 m/s and 45 gives HUM 0.45.
		assertEquals(95000, got.get("PRS"), 0);
		assertEquals(AltairDevice.pressureToAltitude(95000), got.get("alt"), 1e-9);
		assertEquals(1.2, got.get("VAR"), 1e-9);
		assertEquals(10, got.get("TAS"), 1e-9);
		assertEquals(21.5, got.get("TMP"), 1e-9);
		assertEquals(4.1, got.get("BAT"), 1e-9);
		assertEquals(0.45, got.get("HUM"), 1e-9);
		// $D is accepted without a checksum; -8 gives VAR -0.8, 72 km/h gives TAS 20 m/s, and
		// pressure is reported as lowercase "prs".
		send("$D,-8,96000,0,72,15,");
		assertEquals(-0.8, got.get("VAR"), 1e-9);
		assertEquals(96000, got.get("prs"), 0);
		assertEquals(20, got.get("TAS"), 1e-9);
		assertEquals(15, got.get("TMP"), 1e-9);
		// In $LK8EX1, -150 gives VAR -1.5.
		send(sum("$LK8EX1,97000,99999,-150,12.5,3.9,"));
		assertEquals(97000, got.get("prs"), 0);
		assertEquals(-1.5, got.get("VAR"), 1e-9);
		assertEquals(3.9, got.get("BAT"), 1e-9);
		send(sum("$PLKAS,123,"));
		assertEquals(12.3, got.get("TAS"), 1e-9);
	}

	@Test
	public void batteryChargeAndIndicatedAirspeedFollowTheirCurves() {
		send("BAT ED8", "TMP 190", sum("$AA,95000,12,36,"));
		assertEquals(48, got.get("bat_pc"), 1e-9); // 3.8 V, between 4 % at 3.6 V and 70 % at 3.9 V
		assertEquals(10 * Math.sqrt(AltairDevice.airDensity(95000, 25) / 1.225), got.get("IAS"), 1e-9); // below TAS in thinner air
	}

	@Test
	public void legacyHexLines() {
		// Values are hex: 0x24 = 36 km/h gives TAS 10, 0x190 = 400 gives TMP 25, 0x1004 = 4100
		// gives BAT 4.1 and 0x17318 = 95000 gives PRS.
		send("TAS 24", "TMP 190", "BAT 1004", "KEY 93", "PRS 17318");
		assertEquals(10, got.get("TAS"), 1e-9);
		assertEquals(25, got.get("TMP"), 1e-9);
		assertEquals(4.1, got.get("BAT"), 1e-9);
		assertEquals(90, got.get("bat_pc"), 1e-9);
		assertEquals(0x93, got.get("KEY"), 0);
		assertEquals(95000, got.get("PRS"), 0);
		got.clear();
		// BAT 0x1389 = 5000, TMP 0x1900 = 6400 and a lowercase key report nothing.
		send("BAT 1389", "TMP 1900", "tas 24");
		assertTrue(got.toString(), got.isEmpty());
	}
}
