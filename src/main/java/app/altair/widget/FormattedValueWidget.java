/*
 * Displays a coordinate as text. getDynamicText passes the averaged value to the application's
 * latitude or longitude formatter, chosen once by the constructor flag, instead of showing a plain
 * number.
 */
package app.altair.widget;

import app.altair.AltAir;
import app.field.NumberField;
import app.field.ValueHolder;

public class FormattedValueWidget extends NumberField {

	private final boolean latitude;

	public FormattedValueWidget(String name, String label, ValueHolder item, boolean latitude,
			float x, float y, float w, float h) {
		super(name, label, item, "123.45678", 0, x, y, w, h);
		this.latitude = latitude;
	}

	@Override
	public String getDynamicText() {
		if (latitude) {
			return AltAir.formatLatitude(this.getAverageValue());
		} else {
			return AltAir.formatLongitude(this.getAverageValue());
		}
	}

}
