/*
 * Draws a needle shape rotated by an angle in radians, taken from two value sources. The widget's
 * averaged value sets the main needle, and a second holder's smoothed value sets a grey needle
 * drawn underneath. The needle outline is rebuilt in layoutContent for each size. Width and height
 * are always set together, so the drawing area stays square.
 */
package app.altair.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import app.field.SmoothedValue;
import app.field.ValueHolder;
import app.field.Widget;

public class NeedleWidget extends Widget {

	private SmoothedValue rangeState = getAverager();
	private SmoothedValue needleState = new SmoothedValue();

	public NeedleWidget(String s, String string, ValueHolder holder,
			ValueHolder holder2) {
		super(s, string, holder);
		// The second holder feeds needleState, whose value sets the grey needle's angle.
		holder2.addListener((ValueHolder.ValueListener) needleState);
	}

	@Override
	protected void notifyListener() {
	}

	Path path = new Path();

	@Override
	public void setWidth(float wi) {
		super.setWidth(wi);
		super.setHeight(wi);
	}

	@Override
	protected void layoutContent(float wi, float he) {
		// The path is centred on the origin with its tip at -0.5h, so it points up before
		// rotation; the drawing code translates to the box centre.
		path.reset();
		path.moveTo(0 * wi, -0.5f * he);
		path.lineTo(-.15f * wi, -.25f * he);
		path.lineTo(-.05f * wi, -.3f * he);
		path.lineTo(-.05f * wi, 0.5f * he);
		path.lineTo(.05f * wi, 0.5f * he);
		path.lineTo(.05f * wi, -.3f * he);
		path.lineTo(.15f * wi, -.25f * he);
		path.close();
	}

	@Override
	public void setAlpha(int a) {
		super.setAlpha(a);
	}

	public void drawNeedle(Canvas canvas, Paint paint, float x, float y, float w, float h, double radians) {
		canvas.save();
		canvas.translate(x + w/2, y + h/2);
		canvas.rotate((float)Math.toDegrees(radians));
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getTextColor());
		canvas.drawPath(path, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(getTextBorderColor());
		paint.setStrokeWidth(getBorderWidth());
		canvas.drawPath(path, paint);
		canvas.restore();
	}
	
	@Override
	public void setHeight(float h) {
		super.setWidth(h);
		super.setHeight(h);
	}
		
	@Override
	public void drawText(Canvas canvas, float x, float y, float w, float h) {
		if (rangeState.isUnset())
			return;
		// Lays out on first draw when no size was applied yet, skipping empty boxes.
		if (path.isEmpty() && w > 0 && h > 0)
			layoutContent(w, h);
		
		float x2 = x + w/2;
		float y2 = y + h/2;
		
		// The grey needle is skipped when both angles are equal, because the main
		// needle would cover it.
		if (needleState.getValue() != rangeState.getValue()) {
			canvas.save();
			canvas.translate(x2, y2);
			canvas.rotate((float) Math.toDegrees(needleState.getValue()));
			paint.setColor(Color.GRAY);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(path, paint);
			canvas.restore();
		}
		// The main needle is drawn last so it covers the grey one.
		drawNeedle(canvas, paint, x, y, w, h, rangeState.getValue());
	}

}
