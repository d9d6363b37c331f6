package app.altair.widget;

import app.field.ValueHolder;
import app.coord.GeoPoint;
import java.util.ArrayList;
import java.util.List;

/**
 * A ValueHolder that also keeps the SampleBuffers added to it, in order, with duplicates allowed.
 */
public class Channel extends ValueHolder {
	GeoPoint lastLocation = new GeoPoint();
	long lastUpdate = -1;
	private List<SampleBuffer> items = new ArrayList<SampleBuffer>();

	/**
	 * Add a SampleBuffer to this channel
	 * @param item item to add
	 */
	public void addItem(SampleBuffer item) {
		items.add(item);
	}

	/**
	 * Hands a GPS fix (radians, time in ms) to every SampleBuffer of this channel.
	 */
	public void setLocation(GeoPoint p, long time) {
		lastLocation.copyFrom(p);
		lastUpdate = time;
		for (SampleBuffer item : items)
			item.addLocation(p, time);
	}

}
