/*
 * Displays a number field's averaged value in degrees, taking the parent's average as radians, so
 * an average of π/2 shows as 90.
 */
package app.altair.widget;

import app.field.NumberField;
import app.field.ValueHolder;

public class AngleWidget extends NumberField {

	public AngleWidget(String name, String label, ValueHolder item,
			String text, int dashCount, float x, float y, float w, float h) {
		super(name, label, item, text, dashCount, x, y, w, h);
	}
	
	@Override
	public double getAverageValue() {
		return Math.toDegrees(super.getAverageValue());
	}

}
