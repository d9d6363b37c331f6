/*
 * Draws a pointer through the widget centre, rotated by the negated average value in radians. One
 * thin triangle is drawn in fillColor and the same triangle turned 180° is drawn in strokeColor,
 * so the two ends differ in colour. layoutContent builds the path that drawPointer reuses, and the
 * size setters keep the widget square.
 */
package app.altair.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;

import app.field.Timed;
import app.field.ValueHolder;
import app.field.Widget;

public class TriangleWidget extends Widget {
	Path path = new Path(); 
	int fillColor = 0xFFFF0000;
	int highlightColor = 0xFFFF0000;
	int strokeColor = 0xFF0000FF;
	int highlightStrokeColor = 0xFF0000FF;
	float tipRatio = 0.2f;
	
	public TriangleWidget (String name, ValueHolder item, float x, float y,
			float w, float h) {
		super(name, item, x, y, w, h);
	}	
	@Override
	protected void notifyListener() {


	}
	
	
	@Override
	public void setHeight(float h) {
		super.setWidth(h);
		super.setHeight(h);
	}
	@Override
	public void setWidth(float w) {
		super.setWidth(w);
		super.setHeight(w);
	}
	
	@Override 
	protected void layoutContent(float w, float h) {
		// rebuild the path for the given size: a narrow triangle with its
		// base on the centre line and its tip at the top
		path.reset();
		
		// The base is tipRatio/2 of the width, centred on the origin, with the tip half the height
		// above it. For w = h = 100 the base runs from x −5 to 5 and the tip is at (0, −50).
		path.moveTo(-w*tipRatio/2/2,0);
		path.lineTo(+w*tipRatio/2/2,0);
		path.lineTo(0,-h/2);			
		path.close();		
	}

	/**
	 * Same as the other constructor, but it also registers the given tick as the widget's
	 * callback.
	 */
	public TriangleWidget(String name, ValueHolder item, float x, float y,
			float w, float h, Timed.Tick tick) {
		super(name, item, x, y, w, h);
		this.setCallback(tick);
	}
	@Override
	public void setAlpha(int a) {
		super.setAlpha(a);
	}
	
	public void drawPointer(Canvas canvas, Paint paint, float x, float y,
			float w, float h, double angle) {
		
		canvas.save();
		canvas.translate(x+w/2,y+h/2);
		canvas.rotate((float)Math.toDegrees(angle));
		{
			paint.setStyle(Style.FILL_AND_STROKE);
			paint.setColor(this.fillColor);
			paint.setStrokeWidth(1);
			
			canvas.drawPath(this.path, paint);
		}
		
		canvas.rotate(180);
		{
			paint.setStyle(Style.FILL_AND_STROKE);
			paint.setColor(this.strokeColor);
			paint.setStrokeWidth(1);
			
			canvas.drawPath(this.path, paint);
		}		
		canvas.restore();
		
	}

	@Override
	public void drawText(Canvas canvas, float x, float y, float w, float h) {
		double ang = this.getAverageValue(); 
		// Negating the value turns positive values counter-clockwise, since canvas rotation is
		// clockwise for positive degrees.
		drawPointer(canvas, paint, x,y,w,h, -ang);
	}
}
