/*
 * Clickable zoom-in button whose skin is a plus-shaped outline, painted as a grey fill with a
 * black stroke. onSize rebuilds the outline in local coordinates, and drawSkin moves it to the
 * anchor by translating the canvas. Until onSize has run the path is empty and nothing is drawn.
 */
package vario.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import jk.widget.Button;

public class ButtonZoomIn extends jk.widget.Widget
{
	@Override
	public boolean isClickable() {
		return true;		
	}

	public ButtonZoomIn(float anchor_x, float anchor_y,float width, float height, Button.OnClickListener listener)
	{
		super("button_ZoomIn", null ,anchor_x, anchor_y, width, height);
		paint.setStyle(Paint.Style.STROKE);
		setOnClickListener(listener);
	}
Path path = new Path();
	@Override
	protected void onSize(float width, float height)
	{
		// Reset first, so a resize replaces the old outline instead of appending to it.
		path.reset();
		// half thickness of the cross bars
		float d = 0.05f;
		float d_left = 0.5f-d;
		float d_right = 0.5f+d;
		// Traces the cross's twelve corners, starting at the top of the vertical arm. Arms run
		// from 0.05 to 0.95 of each side and are 0.1 thick, so a 100x100 box gives a vertical arm
		// at x 45 to 55, y 5 to 95.
		path.moveTo(width *  d_right, height * 0.05f);
		path.lineTo(width *  d_left, height * 0.05f);
		path.lineTo(width *  d_left, height * d_left);
		path.lineTo(width *  0.05f, height * d_left);
		path.lineTo(width *  0.05f, height * d_right);
		path.lineTo(width *  d_left, height * d_right);
		path.lineTo(width *  d_left, height * 0.95f);
		path.lineTo(width *  d_right, height * 0.95f);
		path.lineTo(width *  d_right, height * d_right);
		path.lineTo(width *  0.95f, height * d_right);
		path.lineTo(width *  0.95f, height * d_left);
		path.lineTo(width *  d_right, height * d_left);
		path.lineTo(width *  d_right, height * 0.05f);
		path.close();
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
		// The translate sits inside save/restore so the local-coordinate path lands at the anchor
		// and later drawing on this canvas is not shifted.
		c.save();
		c.translate(anchor_x, anchor_y);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xff888888);
		// Alpha is reapplied after each setColor, which overwrites it.
		setTransparent(paint, transparent);
		c.drawPath(path, paint);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		setTransparent(paint, transparent);
		c.drawPath(path, paint);
			
		
		c.restore();		
	}
}
