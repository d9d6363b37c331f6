/*
 * Shows only one direction of the sectored variometer and gives that direction the widget's full
 * height.
 */
package vario.widget;

import android.graphics.Canvas;

import jk.widget.Value;

public class VarioWidgetSectoredUp extends VarioWidgetSectored {
	boolean onlyUp=true;

	public VarioWidgetSectoredUp(String name, Value val, float left_pct, float top_pct, float width_pct, float height_pct, boolean only_up)
	{
		super(name,val,left_pct,top_pct,width_pct,height_pct);
		onlyUp = only_up;
	}

	@Override
	public double getValue()
	{
		// Clamps the unwanted sign to zero, so an up-only widget shows no sectors while the value
		// is negative.
		double value=super.getValue();
		if(onlyUp)
		{
			if(value<0)value=0;
		}
		else
		{
			if(value>0)value=0;
		}
		
		return value;
	}
	
	@Override
	public void draw(Canvas canvas, float left, float top, float width, float height) 
	{
		// Doubling the height puts the base class's middle baseline on this widget's bottom edge
		// for up. For down, shifting up by one height puts it on the top edge, so the drawn half
		// fills the area.
		if(onlyUp)
			super.draw(canvas,left,top,width,height*2);
		else
			super.draw(canvas,left,top-height,width,height*2);
	}

}
