/*
 * Shows a length scale whose displayed number is the pix2meter value multiplied by the widget's
 * current pixel width, which onSize records before passing the size to the base class.
 */
package vario.widget;

import jk.widget.Value;
import jk.widget.WidgetNumber;

public class WidgetScale extends WidgetNumber {

	float width = 0; 
	final Value pix2meter; 
	public WidgetScale(String caption, Value pix2meter, float x, float y, float width, float height) {
		super("scale", caption, pix2meter, "123", 0, x, y, width, height);
		this.pix2meter = pix2meter; 
	}

	@Override
	protected void invalidate() {
	}
 
	@Override
	public double getValue() {
		// With pix2meter at 0.5 and a width of 200, the widget shows 100.
		return pix2meter.getValue()*width;
	}

	@Override
	protected void onSize(float width, float height) {
		this.width = width; 
		super.onSize(width, height);
	}
	
}
