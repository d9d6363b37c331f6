/*
 * Draws a minus sign and reports a callback. The path is built on the first draw in canvas
 * coordinates, adding the x and y of the box rather than translating the canvas. It is kept until
 * layoutContent resets it, and while the widget is highlighted it is rebuilt on every draw.
 */
package app.altair.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import app.field.Timed;
import app.field.Widget;

public class ZoomOutButton extends Widget {
	Path path;

	public ZoomOutButton(String name, float x, float y, float width,
			float height, Timed.Tick tick) {
		super("button_zoom_out", null, x, y, width, height);
		path = new Path();
		setTitle(name);
		setCallback(tick);
	}

	private void drawZoomIcon(Canvas canvas, float x, float y, float width,
			float height) {
		if (highlighted) {
			path = new Path();
		}
		if (path.isEmpty()) {
			// The bar spans 0.05 to 0.95 of the width and is 0.1 of the height thick across the
			// middle.
			path.moveTo(x + 0.05f * width, y + 0.45f * height);
			path.lineTo(x + 0.05f * width, y + 0.55f * height);
			path.lineTo(x + 0.95f * width, y + 0.55f * height);
			path.lineTo(x + 0.95f * width, y + 0.45f * height);
			path.lineTo(x + 0.05f * width, y + 0.45f * height);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		applyAlpha(paint, alpha);
		canvas.drawPath(path, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		applyAlpha(paint, alpha);
		canvas.drawPath(path, paint);
	}

	@Override
	protected void notifyListener() {

	}

	@Override
	protected void layoutContent(float width, float height) {
		// path is assigned only after super returns, so a call made before that finds it null and
		// is skipped.
		if (path != null) {
			path.reset();
		}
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
