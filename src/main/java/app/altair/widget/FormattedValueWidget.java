package app.altair.widget;

import app.altair.AltAir;
import app.field.NumberField;
import app.field.ValueHolder;

public class FormattedValueWidget extends NumberField {

	private final boolean metric;

	public FormattedValueWidget(String name, String label, ValueHolder item, boolean metric,
			float x, float y, float w, float h) {
		super(name, label, item, "123.45678", 0, x, y, w, h);
		this.metric = metric;
	}

	@Override
	public String getDynamicText() {
		// When metric is true the value is formatted as a latitude, otherwise as a longitude.
		if (metric) {
			return AltAir.formatLatitude(this.getAverageValue());
		} else {
			return AltAir.formatLongitude(this.getAverageValue());
		}
	}

}
