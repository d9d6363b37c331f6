package app.altair.widget;

import app.coord.GeoPoint;
import app.field.SmoothedValue;
import java.util.Arrays;

/**
 * Keeps recent position fixes and their times in parallel arrays that grow when needed, reusing a
 * slot once its fix falls outside a window of timeConstant seconds.
 */
public class SampleBuffer extends SmoothedValue {
	
	protected GeoPoint[] entries = new GeoPoint[1];
	long[] timestamps = new long[1];
	int index = 0;
	GeoPoint current = new GeoPoint();
	
	SampleBuffer() {
		timeConstant = 3;
		entries[0] = new GeoPoint();
		timestamps[0] = -1;
	}
	
	long lastLocationTime = -1;
	
	boolean isWithinWindow(long time2, long time) {
		// With timeConstant 3 and time 10000, a slot stamped 6500 is outside the window because
		// 6500 < 7000, so it gets reused.
		return time2 >= time - timeConstant*1000;
	}

	/**
	 * Stores a fix in a slot older than the window, or in a new slot when every slot is recent.
	 */
	void addLocation(GeoPoint p, long time) {
		lastLocationTime = time;
		current.copyFrom(p);
		// When timeConstant or lastTime is 0, only slot 0 is overwritten and the arrays never
		// grow.
		if (timeConstant == 0 || lastTime == 0) {
			entries[0].copyFrom(p);
			timestamps[0] = time;
		} else {
			boolean grow = true;
			for (int i = 0; i < entries.length; ++i)
				if (!isWithinWindow(timestamps[i], time)) {
					grow = false;
					timestamps[i] = time;
					entries[i].copyFrom(p);
					break;
				}
			if (grow) {
				entries = Arrays.copyOf(entries, entries.length + 1);
				timestamps = Arrays.copyOf(timestamps, timestamps.length + 1);
				entries[entries.length - 1] = new GeoPoint(p);
				timestamps[timestamps.length - 1] = time;
			}
		}
		lastTime = time;
	}
}
