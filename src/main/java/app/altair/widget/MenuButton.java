/*
 * Draws a menu icon of three stacked squares centered in the box and reports a callback, so taps
 * reach the Tick set in the constructor. It has no value holder. The squares are drawn first with
 * the incoming paint, then filled gray and stroked black with the widget alpha.
 */
package app.altair.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import app.field.Timed;
import app.field.Widget;

public class MenuButton extends Widget {
	Path path = new Path();

	public MenuButton(float x, float y, float width, float height,
			Timed.Tick tick) {
		super("button_menu", null, x, y, width, height);
		setCallback(tick);
	}

	@Override
	protected void notifyListener() {
	}

	@Override
	protected void layoutContent(float width, float height) {
	}

	public void drawMenuIcon(Canvas canvas, float x, float y, float width,
			float height) {
		float xp = width / 2f;
		// w is half the side of a square: with width 100 and height 60, w is 3 and each square
		// spans x + 47 to x + 53. A box narrower than 0.2*height caps the side at half the width.
		float w = Math.min(0.1f * height, xp) / 2f;
		float x1 = x + xp - w;
		float x2 = x + xp + w;
		float y1a = y + 0.15f * height;
		float y1b = y + 0.25f * height;
		float y2a = y + 0.45f * height;
		float y2b = y + 0.55f * height;
		float y3a = y + 0.75f * height;
		float y3b = y + 0.85f * height;
		canvas.drawRect(x1, y1a, x2, y1b, paint);
		canvas.drawRect(x1, y2a, x2, y2b, paint);
		canvas.drawRect(x1, y3a, x2, y3b, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		applyAlpha(paint, alpha);
		canvas.drawPath(path, paint);
		canvas.drawRect(x1, y1a, x2, y1b, paint);
		canvas.drawRect(x1, y2a, x2, y2b, paint);
		canvas.drawRect(x1, y3a, x2, y3b, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);

		applyAlpha(paint, alpha);
		canvas.drawPath(path, paint);
	}

	@Override
	public void drawText(Canvas canvas, float x, float y, float width,
			float height) {
		drawMenuIcon(canvas, x, y, width, height);
	}

	@Override
	public boolean hasCallback() {
		return true;
	}
}
