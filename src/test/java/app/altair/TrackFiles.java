package app.altair;

import android.text.format.Time;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;


/** IGC tracks for the tracklog and logbook tests. */
class TrackFiles {
	/** The year folder the screens list (android's clock, which Robolectric keeps). */
	static String year() {
		Time t = new Time();
		t.setToNow();
		return String.format(Locale.US, "%04d", t.year);
	}

	/**
	 * A fix every 10 s from 10:00:00 at 46°N 8°E: 6 on the ground at 500 m, 60 flying north at
	 * 10 m/s climbing 5 m a fix, then 15 standing still, all at a true airspeed of 40 km/h.
	 * Take-off 10:00:50, landing 10:11:10.
	 */
	static File write(File dir, String name) throws IOException {
		dir.mkdirs();
		File f = new File(dir, name);
		FileWriter w = new FileWriter(f);
		w.write("AXAA test\n");
		int north = 0, alt = 500;
		for (int i = 0; i < 81; i++) {
			if (i >= 6 && i < 66) {
				north += 54; // thousandths of a minute, 100 m
				alt += 5;
			}
			int s = 36000 + i * 10;
			w.write(String.format(Locale.US, "B%02d%02d%02d46%05dN00800000EA%05d%05d040\n",
					s / 3600, s / 60 % 60, s % 60, north, alt, alt));
		}
		w.close();
		return f;
	}
}
