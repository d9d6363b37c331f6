/*
 * Clickable zoom-out button drawn as a horizontal bar, filled grey and outlined in black. drawSkin
 * builds the bar's path lazily in canvas coordinates, so the path keeps the anchor and size of the
 * draw call that built it.
 */
package vario.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import jk.widget.Button;

public class ButtonZoomOut extends jk.widget.Widget
{

	@Override
	public boolean isClickable() {
		return true;
	}

	public ButtonZoomOut(float anchor_x, float anchor_y,float width, float height, Button.OnClickListener listener)
	{
		super("button_ZoomOut", null, anchor_x, anchor_y, width, height);
		setOnClickListener(listener);
	}
	
	Path path = new Path();

	@Override
	protected void onSize(float width, float height)
	{

	}
	
	@Override
	public void draw(Canvas c, float anchor_x, float anchor_y, float width, float height)
	{
		drawSkin(c, anchor_x, anchor_y, width, height);
	}

	@Override
	protected void invalidate() 
	{

	}
	
	public void drawSkin(Canvas c, float anchor_x, float anchor_y, float width, float height)
	{
		// When is_customized is set, a fresh Path replaces the cached one on every call, so the
		// bar is rebuilt from the current anchor and size.
		if(is_customized)
			path = new Path(); 
		// Otherwise the path is built only while it is empty. A box at anchor 0,0 sized 100x40
		// yields a bar from x 5 to 95 and y 18 to 22.
		if(path.isEmpty())
		{
			path.moveTo(width * 0.05f + anchor_x, height * 0.45f + anchor_y);		
			path.lineTo(width * 0.05f + anchor_x, height * 0.55f + anchor_y);
			path.lineTo(width * 0.95f + anchor_x, height * 0.55f + anchor_y);		
			path.lineTo(width * 0.95f + anchor_x, height * 0.45f + anchor_y);
			path.lineTo(width * 0.05f + anchor_x, height * 0.45f + anchor_y);								
		}
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xff888888);
		setTransparent(paint, transparent);
		c.drawPath(path, paint);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		setTransparent(paint, transparent);
		c.drawPath(path, paint);			
		
	}

}
