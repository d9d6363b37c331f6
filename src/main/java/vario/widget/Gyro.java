/*
 * Attitude indicator that follows two values through filtered listeners: X sets the roll of a
 * triangular marker, and Z shifts a shaded ground area up or down. The width and height setters
 * keep the box square, and onSize scales the marker to that size. draw reads both filtered values
 * and hands them to drawGyro.
 */
package vario.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import jk.widget.FilteredValue;

public class Gyro extends jk.widget.Widget 
{		
	/**
	 * X is initialised from the inherited value field, which field initialisers read only after
	 * the superclass constructor has run. Z is a new filter of its own.
	 */
	private FilteredValue X = value, Z = new FilteredValue();
	
	public Gyro(String value_name, jk.widget.Value X, jk.widget.Value Z, float left, float top, float width, float height)
	{
		super(value_name, X, left, top, width, height);
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(2);
		
		// Each source value pushes its updates into the matching filter, and draw reads that
		// filter's current reading.
		X.addNewValueListener(this.X);
		Z.addNewValueListener(this.Z);

		// Unit-sized marker; onSize replaces it with one scaled to the widget.
		path.moveTo(0.0f, 0.0f);
		path.lineTo(0.5f, 0.0f);
		path.lineTo(0.0f, -0.1f);
		path.lineTo(-0.5f, 0.0f);
		path.close();
	}

    @Override
    public void setTransparent(int transparent_value) {
        super.setTransparent(transparent_value);
    }

    Path path = new Path();
    /**
     * x and y are angles in radians: x rotates the marker about the centre, and y moves the ground
     * edge.
     */
    public void drawGyro(Canvas c, Paint paint, float anchor_x, float anchor_y, float width, float height, double x, double y)
    {    	
    	float cx = anchor_x + width / 2;
    	float cy = anchor_y + height / 2;
		c.save();
		RectF client_rect = getClientRect();
		// Clipping keeps the ground fill and the rotated marker inside the client area. The
		// restore at the end undoes the clip, the translate and the rotate.
		c.clipRect(client_rect);
		
		
		paint.setColor(0x88804000);
		// The ground edge sits sin(y) half-heights from the centre. With height 200 and y = pi/6
		// it is 50 pixels below the centre, and y = -pi/2 fills the whole box.
		float zz = (float) ((height * 0.5f) * Math.sin(y));
		float zy_sky = cy + zz;
			
		paint.setStyle(Paint.Style.FILL);
		c.drawRect(anchor_x, zy_sky, anchor_x + width, anchor_y + height, paint);				
		
		c.translate(cx, cy);
		c.rotate((float)Math.toDegrees(x));
		paint.setColor(getTextColor());
		paint.setStyle(Paint.Style.FILL);
		c.drawPath(path, paint);	
		
		paint.setColor(getTextBorderColor());
		paint.setStrokeWidth(text_border_size);
		paint.setStyle(Paint.Style.STROKE);			
		c.drawPath(path, paint);
			
		c.restore();
    }
	@Override
	public void setWidth(float width)
	{
		super.setWidth(width);		
		// Both setters force a square using the value just given.
		super.setHeight(width);
	}
	
	
	@Override
	public void setHeight(float height)
	{
		super.setWidth(height);		
		super.setHeight(height);
	}

	@Override
	protected void invalidate() {

	}
	
	@Override
	protected void onSize(float width, float height)
	{
		path.reset();
		path.moveTo(0 *width, 0 *height);
		path.lineTo(0.5f *width, 0 *height);
		path.lineTo(0.0f *width, 0.07f *height);
		path.lineTo(-0.5f *width, 0.00f *height);
		path.close();
	}


	@Override
	public void draw(Canvas c, float anchor_x, float anchor_y, float width, float height) {
		drawGyro(c, paint, anchor_x, anchor_y, width, height, X.getValue(), Z.getValue());
	}	

}
