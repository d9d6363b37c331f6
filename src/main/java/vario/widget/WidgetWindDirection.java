/*
 * Draws the wind direction as an arrow, or as a dot when the wind speed value is exactly zero. The
 * arrow uses the origin-centred path built in onSize, rotated by the direction plus half a turn.
 * At angle zero it therefore points down rather than up. When the orientation value is nonzero,
 * the flight direction is subtracted first, so the arrow turns relative to the flight direction.
 */
package vario.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import jk.widget.Value;
import jk.widget.Widget;

public class WidgetWindDirection extends Widget  {
	
	Path path = new Path(); 
	final Value speed; 
	final Value flight_dir;
	final Value orientation; 
	public WidgetWindDirection(String name, String caption, Value direction, Value speed, Value flight_dir, Value orientation, float x, float y, float width, float height) {
		// The base class receives the widget name and the direction value, and the caption is
		// stored in title.
		super(name, direction, x, y, width, height);
		this.title = caption; 
		this.speed = speed; 
		this.flight_dir = flight_dir; 
		this.orientation = orientation; 
	}

	/**
	 * Only the centre is taken from width and height; the arrow's size comes from the path. save
	 * and restore keep the rotation from affecting later drawing.
	 */
	public void drawArrow(Canvas canvas, Paint paint, float x_left, float y_top, float width, float height, double direction) {
		float center_x = x_left + width/2; 
		float center_y = y_top + height/2; 
		
		canvas.save();
        canvas.translate(center_x, center_y);
	    canvas.rotate((float)Math.toDegrees(Math.PI + direction));
		paint.setColor(getTextColor());
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
		//border 
		paint.setColor(getTextBorderColor());
		paint.setStrokeWidth(text_border_size);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, paint);
		canvas.restore();
	}

	/**
	 * Setting either side sets both, keeping the widget square so the arrow path is not stretched.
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

		// The comparison is exact, so any nonzero speed, however small, draws the arrow. The dot's
		// radius is 10 percent of the smaller side, 5 for a 50 by 80 widget.
		if (speed.getValue()==0.0){
			float center_x = x_left + width/2; 
			float center_y = y_top + height/2; 
			paint.setColor(getTextColor());
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(center_x, center_y, Math.min(width,  height)*0.1f, paint);
			//border 
			paint.setColor(getTextBorderColor());
			paint.setStrokeWidth(text_border_size);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(center_x, center_y, Math.min(width,  height)*0.1f, paint);
		}else {
			double orient_angle=value.getValue();
			// For example, a direction of 1.0 and a flight direction of 0.4 rotate the path by 0.6
			// plus PI radians.
			if (orientation.getValue()!=0.0)
				orient_angle -=  flight_dir.getValue();

			drawArrow(canvas, paint, x_left, y_top, width, height, orient_angle);
		}
	}


}
