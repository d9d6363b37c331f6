package app.altair.widget;

import app.coord.GeoPoint;
import app.field.SmoothedValue;

/**
 * Single-slot sample store. A timestamp of -1 marks the slot as empty.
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
	
	long lastTime2 = -1;
	
	/**
	 * Times are in milliseconds. With timeConstant 3, a sample exactly 3000 ms older than time
	 * still counts.
	 */
	boolean isWithinWindow(long time2, long time) {
		return time2 >= time - timeConstant*1000;
	}
}
