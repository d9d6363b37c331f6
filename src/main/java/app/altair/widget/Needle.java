/*
 * Draws a needle that rotates about the center of the box by the averaged value in radians, or a
 * hub dot while the hub holder reads 0. When relative is nonzero, the reference value is
 * subtracted first, and reversed turns the needle half a turn. The path is built in pixels by
 * layoutContent, or lazily on the first draw if it is still empty.
 */
package app.altair.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import app.field.ValueHolder;
import app.field.Widget;

public class Needle extends Widget {
	private final ValueHolder reference;
	private final ValueHolder relative;
	private Path path = new Path();
	private final ValueHolder hub;
	private final boolean reversed;

	public Needle(String name, String title, ValueHolder needle, ValueHolder hub,
			ValueHolder reference, ValueHolder relative, float x, float y, float width,
			float height) {
		super(name, needle, x, y, width, height);
		this.title = title;
		this.hub = hub;
		this.reference = reference;
		this.relative = relative;
		// This constructor always reverses the needle; the other one takes reversed as an argument
		// and has no hub.
		reversed = true;
	}

	public Needle(String name, String title, ValueHolder needle,
			ValueHolder reference, ValueHolder relative, boolean reversed) {
		super(name, title, needle);
		hub = null;
		this.reference = reference;
		this.relative = relative;
		this.reversed = reversed;
	}

	@Override
	protected void notifyListener() {
	}

	/**
	 * Setting either size sets both, keeping the box square.
	 */
	@Override
	public void setWidth(float width) {
		super.setWidth(width);
		super.setHeight(width);
	}

	@Override
	public void setHeight(float height) {
		super.setWidth(height);
		super.setHeight(height);
	}

	@Override
	public void drawText(Canvas canvas, float x, float y, float width,
			float height) {
		if ((hub != null) && (hub.getValue() == 0L)) {
			x += width / 2.0f;
			y += height / 2.0f;
			paint.setColor(getTextColor());
			paint.setStyle(Paint.Style.FILL);
			// The radius of the hub dot is 0.1 of the shorter side; the dot is filled, then
			// outlined.
			canvas.drawCircle(x, y, 0.1f * Math.min(width, height), paint);
			paint.setColor(getTextBorderColor());
			paint.setStrokeWidth(borderWidth);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(x, y, 0.1f * Math.min(width, height), paint);
		} else {
			double t = averager.getValue();
			if (relative.getValue() != 0.0D) {
				t -= reference.getValue();
			}
			drawNeedle(canvas, paint, x, y, width, height, t);
		}
	}

	@Override
	protected void layoutContent(float width, float height) {
		path.reset();
		// The tip sits at the top, half the height above the center. The head is 0.3 of the width
		// wide, and a shaft 0.1 of the width wide runs down to the bottom edge.
		path.moveTo(0.0F, -0.5f * height);
		path.lineTo(-0.15f * width, -0.25f * height);
		path.lineTo(-0.05f * width, -0.3f * height);
		path.lineTo(-0.05f * width, 0.5f * height);
		path.lineTo(0.05f * width, 0.5f * height);
		path.lineTo(0.05f * width, -0.3f * height);
		path.lineTo(0.15f * width, -0.25f * height);
		path.close();
	}

	public void drawNeedle(Canvas canvas, Paint paint, float x, float y,
			float width, float height, double t) {
		if ((path.isEmpty()) && (width > 0.0F) && (height > 0.0F)) {
			layoutContent(width, height);
		}
		x += width / 2.0f;
		y += height / 2.0f;

		canvas.save();
		canvas.translate(x, y);
		if (reversed) {
			// Adding π makes the tip point down at t = 0. Canvas rotation is clockwise, so t = π/2
			// without reversal turns the tip to the right.
			t += 3.141592653589793D;
		}
		canvas.rotate((float) Math.toDegrees(t));

		paint.setColor(getTextColor());
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
		paint.setColor(getTextBorderColor());
		paint.setStrokeWidth(borderWidth);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, paint);
		canvas.restore();
	}
}
