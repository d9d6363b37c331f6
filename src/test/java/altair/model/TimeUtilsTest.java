/*
 * Checks TimeUtils' text formats: durations in seconds in both directions, epoch seconds as a date
 * and a date-time, and two float formats. The default time zone is switched to UTC only around the
 * date checks and restored in finally, so the rest of the run keeps its zone.
 */
package altair.model;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {
	@Test
	public void durationsAndDatesAsTheListsShowThem() {
		assertEquals("1:02:05", TimeUtils.formatDuration(3725));
		assertEquals("2:05", TimeUtils.formatDuration(125));
		assertEquals("45", TimeUtils.formatDuration(45));
		// A negative duration shows as "0", not with a sign.
		assertEquals("0", TimeUtils.formatDuration(-5));
		// Spaces around the text are accepted; 1:02:05 is 3600 + 120 + 5 = 3725 seconds.
		assertEquals(3725, TimeUtils.parseDuration(" 1:02:05 "));
		assertEquals(125, TimeUtils.parseDuration("2:05"));
		assertEquals(45, TimeUtils.parseDuration("45"));
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			long t = 1500000000L; // 2017-07-14 02:40:00 UTC
			assertEquals("2017-07-14", TimeUtils.formatDate(t));
			assertEquals("2017-07-14 02:40", TimeUtils.formatDateTime(t));
			// toTime and toEpochSeconds must be exact inverses at whole seconds.
			assertEquals(t, TimeUtils.toEpochSeconds(TimeUtils.toTime(t)));
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals("12.3", TimeUtils.formatOneDecimal(12.34f));
		// 2.5 rounds up to "3".
		assertEquals("3", TimeUtils.formatRounded(2.5f));
	}
}
