/*
 * Draws a heading arrow rotated by a direction value in radians. Behind it, a grey arrow shows a
 * second, next direction whenever the two differ. The current direction comes from the base
 * widget's filtered value. The next direction is a separate FilteredValue that the constructor
 * registers as a listener on the supplied Value. onSize builds one arrow path centred on the
 * origin, and both arrows reuse it by translating the canvas to the widget centre and rotating it.
 */
package vario.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import jk.widget.FilteredValue;
import jk.widget.Value;
import jk.widget.Widget;

public class WidgetTargetDirection extends Widget {
	private FilteredValue dir = getFilteredValue(); 
	private FilteredValue dir_next = new FilteredValue(); 

	Path path = new Path(); 
	public WidgetTargetDirection(String caption,
			Value direction, Value direction_next, float x, float y, float width, float height) {
		super(caption, direction, x, y, width, height);
		direction_next.addNewValueListener(dir_next);
	}

	@Override
	public void setTransparent(int transparent_value) {
		super.setTransparent(transparent_value);
	}
	
	/**
	 * Only the centre is taken from width and height; the arrow's size comes from the path built
	 * in onSize. Fill and border are drawn between save and restore, so the rotation does not
	 * carry over to later drawing.
	 */
	public void drawArrow(Canvas canvas, Paint paint, float x_left, float y_top, float width, float height, double direction) {
		float center_x = x_left + width/2; 
		float center_y = y_top + height/2; 
		
		canvas.save();
        canvas.translate(center_x, center_y);
	    canvas.rotate((float)Math.toDegrees(direction));
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getTextColor());
		canvas.drawPath(path, paint);
		
		//border 
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(getTextBorderColor());
		paint.setStrokeWidth(text_border_size);
		canvas.drawPath(path, paint);
		canvas.restore();
	}

	/**
	 * Keeps the widget square by setting both sides from either one, so the arrow path is not
	 * stretched.
	 */
	@Override
	public void setWidth(float width) {
		super.setWidth(width);
		super.setHeight(width); 
	}

	@Override
	public void setHeight(float height) {
		super.setWidth(height);
		super.setHeight(height); 
	}

	@Override
	protected void invalidate() { 

	}


	@Override
	protected void onSize(float width, float height) {
		path.reset();
		// At angle zero the tip points up, half the height above the centre. For a 100 by 100
		// widget the tip is at (0,-50), the barbs at (±15,-25) and the shaft 10 wide down to y 50.
		path.moveTo(0.0f*width, -0.5f*height);
		path.lineTo(-0.15f*width, -0.25f*height);
		path.lineTo(-0.05f*width, -0.3f*height);
		path.lineTo(-0.05f*width, 0.5f*height);
		path.lineTo(0.05f*width, 0.5f*height);
		path.lineTo(0.05f*width, -0.3f*height);
		path.lineTo(0.15f*width, -0.25f*height);
		path.close();
	}

	@Override
	public void draw(Canvas canvas, float x_left, float y_top, float width, float height) {
		float center_x = x_left + width/2; 
		float center_y = y_top + height/2; 
		// The grey arrow is drawn only when the next direction differs from the current one.
		if (dir_next.getValue() != dir.getValue()){
			canvas.save();
	        canvas.translate(center_x, center_y);
		    canvas.rotate((float)Math.toDegrees(dir_next.getValue()));
			paint.setColor(Color.GRAY);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(path, paint);
			canvas.restore();
		}

		// Drawn last, so the current arrow covers the grey one where they overlap.
		drawArrow(canvas, paint, x_left, y_top, width, height, dir.getValue()); 
	}


}
