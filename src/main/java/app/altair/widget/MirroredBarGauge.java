/*
 * Shows one sign of a BarGauge value: when inverted it keeps values of zero or more and puts the
 * center line on the bottom edge of the box; otherwise it keeps values of zero or less and puts
 * the line on the top edge.
 */
package app.altair.widget;

import android.graphics.Canvas;
import app.field.ValueHolder;

public class MirroredBarGauge extends BarGauge {
	boolean inverted = true;

	public MirroredBarGauge(String name, String title, ValueHolder value, float x,
			float y, float width, float height, boolean inverted) {
		super(name, title, value, x, y, width, height);
		this.inverted = inverted;
	}
	
	@Override
	public void drawText(Canvas canvas, float x, float y, float width, float height) {
		if (inverted) {
			// With y 100 and height 40, the gauge spans 100 to 180 and is centered at 140.
			super.drawText(canvas, x, y, width, 2 * height);
		} else {
			super.drawText(canvas, x, y - height, width, 2 * height);
		}
	}
	
	@Override
	public double getAverageValue() {
		double value = super.getAverageValue();
	
		if (inverted) {
			if (value < 0) return 0;
			else return value;
		} else {
			if (value > 0) return 0;
			else return value;
		}
	}

}
