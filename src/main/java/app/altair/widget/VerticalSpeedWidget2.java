/*
 * Reports a rate as the VincentyGeodesy distance between the earliest and latest entries that
 * isWithinWindow accepts against lastLocationTime, divided by the seconds between their
 * timestamps.
 */
package app.altair.widget;

import app.coord.GeoPoint;
import geodesy.VincentyGeodesy;

public class VerticalSpeedWidget2 extends LinkedWidget {
	public VerticalSpeedWidget2(String name, String label, Channel item,
			String text, int dashCount, float x, float y, float w, float h) {
		super(name, label, item, text, dashCount, x, y, w, h);
		item.addItem(this.item);
	}

	@Override
	public double getAverageValue() {

		// distance between the earliest and the latest point within the
		// window period divided by the time between them
		GeoPoint min = null;
		long mint = Long.MAX_VALUE;
		GeoPoint max = null;
		long maxt = Long.MIN_VALUE;
		// Strict comparisons keep the first entry when timestamps tie, and when no entry is in the
		// window both min and max stay null.
		for (int i = 0; i < this.item.entries.length; ++i) {
			if (this.item.isWithinWindow(this.item.timestamps[i],
					this.item.lastLocationTime)) {
				if (mint > this.item.timestamps[i]) {
					mint = this.item.timestamps[i];
					min = this.item.entries[i];
				}
				if (maxt < this.item.timestamps[i]) {
					maxt = this.item.timestamps[i];
					max = this.item.entries[i];
				}
			}
		}
		// Two points 30 apart with timestamps 10,000 ms apart give 30 / 10 = 3 per second, while a
		// single point or equal times give 0.
		if (min != max && mint != maxt && mint != -1 && maxt != -1) {
			double mt = VincentyGeodesy.distanceBetween(min, max);
			return mt / ((double) (maxt - mint) / 1000.0d);
		} else {
			return 0.0d;
		}
	}

}
