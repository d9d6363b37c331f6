package app.altair;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlightsActivityTest {
	static long flight(SQLiteDatabase db, long startTime, int duration, float distance) {
		FlightDb.FlightEntry f = new FlightDb.FlightEntry();
		f.startTime = startTime;
		f.duration = duration;
		f.distance = distance;
		f.pilotId = 1;
		f.modTime = 1000;
		f.uid = "f" + startTime;
		return f.insert(db);
	}

	@Test
	public void flightEditedAndTheChangeListed() {
		FlightDb fdb = FlightActivityTest.flights();
		flight(fdb.database, 1500000000L, 3600, 10);
		fdb.isStarted();
		FlightsActivity a = Robolectric.buildActivity(FlightsActivity.class).setup().get();
		ListView list = a.findViewById(R.id.flights_list);
		assertEquals("1:00:00", TracksActivityTest.text(TracksActivityTest.row(list, 0), R.id.duration));

		TracksActivityTest.pick(list, 0, R.string.edit);
		FlightActivityTest.finishEditor(a, f -> {
			((EditText) f.findViewById(R.id.comment)).setText("ridge soaring");
			((EditText) f.findViewById(R.id.duration)).setText("1:30:00");
		});
		assertEquals("1:30:00", TracksActivityTest.text(TracksActivityTest.row(list, 0), R.id.duration));
		assertEquals("ridge soaring", TracksActivityTest.text(TracksActivityTest.row(list, 0), R.id.comment));
	}

	@Test
	public void summaryTotalsThreeFlights() {
		FlightDb fdb = FlightActivityTest.flights();
		flight(fdb.database, 1500000000L, 3600, 10);
		flight(fdb.database, 1500100000L, 1800, 20.5f);
		flight(fdb.database, 1400000000L, 5400, 14.5f);
		fdb.isStarted();
		FlightsActivity a = Robolectric.buildActivity(FlightsActivity.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.summary);
		String m = TracksActivityTest.message();
		assertEquals("Total\nDuration: 3:00:00\nCount: 3\nDistance: 45.0km\n\n"
				+ "2017: 1:30:00 / 2 / 30.5 km\n2014: 1:30:00 / 1 / 14.5 km\n", m);
	}
}
