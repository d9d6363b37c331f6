/*
 * Draws a compass needle as a thin triangle that onSize rebuilds on each size change. draw rotates
 * it about the widget's center by the negated value and draws it twice: once in the north color,
 * and once turned 180 degrees in the south color. Setting either width or height sets both, so the
 * widget stays square. The path is empty until onSize has run.
 */
package vario.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import jk.widget.Button;
import jk.widget.Value;
import jk.widget.Widget;

/*===============================================================================
	WidgetCompass
===============================================================================*/
public class WidgetCompass extends Widget {

	
	Path path = new Path();
	int colorNorth = Color.RED;
	int colorNorthBorder = Color.RED;
	
	int colorSouth = Color.BLUE;
	int colorSouthBorder = Color.BLUE;
	
	/**
	 * Needle base width as a fraction of the widget width, split evenly around the center. At
	 * width 100, 0.2 gives a base from -5 to 5.
	 */
	float k=0.2f;

	public WidgetCompass(String name,Value angle,float left_pct,float top_pct,float width_pct,float height_pct)
	{ super(name,angle,left_pct,top_pct,width_pct,height_pct); }

	public WidgetCompass(String name,Value angle,float left_pct,float top_pct,float width_pct,float height_pct,Button.OnClickListener touch_listener)
	{
		super(name,angle,left_pct,top_pct,width_pct,height_pct);
		setOnClickListener(touch_listener);
	}

	@Override
	public void setTransparent(int transparent_value)
	{
		super.setTransparent(transparent_value);
	}


	public void drawArrow(Canvas canvas,Paint paint,float left,float top,float width,float height,double angle)
	{
		float x=left+width/2;
		float y=top+height/2;
		// save and restore around the translate and rotations keep those transforms from affecting
		// later drawing on the same canvas.
		canvas.save();
		canvas.translate(x, y);
		// The angle arrives in radians and is converted because Canvas.rotate takes degrees.
		canvas.rotate((float)Math.toDegrees(angle));
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(colorNorth);
		paint.setStrokeWidth(1.0f);
		canvas.drawPath(path, paint);
		
		// The same path turned half a turn draws the south half, pointing the opposite way from
		// the center.
		canvas.rotate(180);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(colorSouth);
		paint.setStrokeWidth(1.0f);
		canvas.drawPath(path, paint);
		canvas.restore();
	}

	@Override
	public void setWidth(float width){super.setWidth(width);super.setHeight(width);}
	@Override
	public void setHeight(float height){super.setWidth(height);super.setHeight(height);}

	@Override
	protected void invalidate(){}
	@Override
	protected void onSize(float width,float height)
	{
        path.reset();
        // The tip at -height/2 points straight up from the center before rotation and reaches the
        // top edge.
        path.moveTo(-k/2*width/2, 0 );
        path.lineTo( k/2*width/2, 0);
        path.lineTo(0,-height/2);
        path.close();
	}
	
	@Override
	public void draw(Canvas canvas,float left,float top,float width,float height)
	{
		double angle = getValue();
		// Rotating by minus the value turns the needle against it. For example, a value of 90
		// degrees expressed in radians points the needle to the left.
		drawArrow(canvas,paint,left,top,width,height,-angle);
	}
}
