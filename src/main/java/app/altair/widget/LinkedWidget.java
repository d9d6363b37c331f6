package app.altair.widget;

import app.field.NumberField;
import app.field.ValueHolder;

public class LinkedWidget extends NumberField {
	/**
	 * Each widget owns this buffer, and bindSource registers it as the listener.
	 */
	public SampleBuffer item = new SampleBuffer();
	
	@Override
	public void bindSource(ValueHolder source) {
		// A null source is ignored, and so is the call from Widget's constructor, which comes before
		// item is set. The superclass bindSource is not called.
		if (source != null && item != null) {
			source.addListener(item);
		}
	}

	public LinkedWidget(String name, String title, Channel channel, String sample, int dashCount,
			float x, float y, float width, float height) {
		super(name, title, channel, sample, dashCount, x, y, width, height);
	}

}
