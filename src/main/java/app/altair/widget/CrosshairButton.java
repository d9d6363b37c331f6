/*
 * Draws a target-style button face: drawText paints five concentric black stroked rings through
 * drawCrosshair, faded by the widget's alpha. The constructor fixes the widget name whatever the
 * title and stores the tick callback, which hasCallback reports as present.
 */
package app.altair.widget;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.field.Timed;
import app.field.Widget;

public class CrosshairButton extends Widget {
	public CrosshairButton(String title, float x, float y, float w, float h, Timed.Tick c) {
		super("button_" + "FollowLocation", null, x, y, w, h);
		setTitle(title);
		setCallback(c);
	}
	@Override
	protected void notifyListener() { }

	public void drawCrosshair(Canvas c, float x, float y, float w, float h)
	{
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xff000000);
		applyAlpha(paint, alpha);
		float cWidth = w / 2;
		float cHeight = h / 2;
		// Radii are 45, 35, 25, 15 and 5 percent of the shorter side, around the box centre; for w
		// 100 and h 60 that gives 27, 21, 15, 9 and 3 around (x+50, y+30).
		float r = Math.min(h, w) * 0.45f;
		float x0 = x + cWidth;
		float y0 = y + cHeight;
		c.drawCircle(x0, y0, r, paint);
		r = Math.min(h, w) * 0.35f;
		c.drawCircle(x0, y0, r, paint);
		r = Math.min(h, w) * 0.25f;
		c.drawCircle(x0, y0, r, paint);
		r = Math.min(h, w) * 0.15f;
		c.drawCircle(x0, y0, r, paint);
		r = Math.min(h, w) * 0.05f;
		c.drawCircle(x0, y0, r, paint);
	}

	@Override
	public void drawText(Canvas c, float x, float y, float w, float h)
	{
		drawCrosshair(c, x, y, w, h);
	}

	@Override
	public boolean hasCallback() { return true; }
}
