/*
 * Draws a plus sign and reports a callback, so taps reach the Tick given in the constructor.
 * layoutContent builds the plus in box-local pixels. drawZoomIcon translates the canvas to the
 * corner of the box, fills the plus gray and strokes it black with the widget alpha. The widget
 * name is fixed, and the name argument of the constructor becomes the title.
 */
package app.altair.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import app.field.Timed;
import app.field.Widget;

public class ZoomInButton extends Widget {
	Path path;

	public ZoomInButton(String name, float x, float y, float width,
			float height, Timed.Tick tick) {
		super("button_zoom_in", null, x, y, width, height);
		path = new Path();
		setTitle(name);
		setCallback(tick);
	}

	private void drawZoomIcon(Canvas canvas, float x, float y, float width,
			float height) {
		canvas.save();
		canvas.translate(x, y);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		applyAlpha(paint, alpha);
		canvas.drawPath(path, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		applyAlpha(paint, alpha);
		canvas.drawPath(path, paint);
		canvas.restore();
	}

	@Override
	protected void notifyListener() {

	}

	@Override
	protected void layoutContent(float width, float height) {
		path.reset();
		// Each bar is 0.1 of the box thick and spans 0.05 to 0.95 of it, so in a 40 by 40 box both
		// bars run from 2 to 38 and are 4 thick.
		path.moveTo(0.55f * width, 0.05f * height);
		path.lineTo(0.45f * width, 0.05f * height);
		path.lineTo(0.45f * width, 0.45f * height);
		path.lineTo(0.05f * width, 0.45f * height);
		path.lineTo(0.05f * width, 0.55f * height);
		path.lineTo(0.45f * width, 0.55f * height);
		path.lineTo(0.45f * width, 0.95f * height);
		path.lineTo(0.55f * width, 0.95f * height);
		path.lineTo(0.55f * width, 0.55f * height);
		path.lineTo(0.95f * width, 0.55f * height);
		path.lineTo(0.95f * width, 0.45f * height);
		path.lineTo(0.55f * width, 0.45f * height);
		path.lineTo(0.55f * width, 0.05f * height);
		path.close();
	}

	@Override
	public void drawText(Canvas canvas, float x, float y, float width,
			float height) {
		drawZoomIcon(canvas, x, y, width, height);
	}

	@Override
	public boolean hasCallback() {
		return true;
	}
}
