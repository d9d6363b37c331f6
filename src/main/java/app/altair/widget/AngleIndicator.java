/*
 * Draws a rotating arrow over a filled band inside the widget box. The needle holder feeds the
 * inherited averager, whose value is the arrow angle t, and the scale holder feeds a second
 * SmoothedValue, whose sine sets the top edge of the band. Both are read in radians at each draw.
 * layoutContent rebuilds the arrow path in pixels for the current size, replacing the unit path
 * set up in the constructor.
 */
package app.altair.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import app.field.SmoothedValue;
import app.field.ValueHolder;
import app.field.Widget;

public class AngleIndicator extends Widget {
	private SmoothedValue primaryValue;
	private SmoothedValue secondaryValue;

	public AngleIndicator(String name, ValueHolder needle, ValueHolder scale,
			float x, float y, float width, float height) {
		super(name, needle, x, y, width, height);
		primaryValue = this.averager;
		secondaryValue = new SmoothedValue();
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(2.0F);

		needle.addListener(primaryValue);
		scale.addListener(secondaryValue);

		path.moveTo(0.0F, 0.0F);
		path.lineTo(0.5F, 0.0F);
		path.lineTo(0.0F, -0.1F);
		path.lineTo(-0.5F, 0.0F);
		path.close();
	}

	/**
	 * Field initializers run before the constructor body, so this Path already exists when the
	 * constructor draws into it.
	 */
	Path path = new Path();

	@Override
	protected void notifyListener() {

	}

	/**
	 * Both size setters set width and height together, keeping the box square.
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
		drawArrow(canvas, paint, x, y, width, height, primaryValue.getValue(),
				secondaryValue.getValue());
	}

	@Override
	protected void layoutContent(float width, float height) {
		path.reset();
		path.moveTo(0.0F * width, 0.0F * height);
		path.lineTo(0.5f * width, 0.0f * height);
		path.lineTo(0.0f * width, 0.07f * height);
		path.lineTo(-0.5f * width, 0.0f * height);
		path.close();
	}

	@Override
	public void setAlpha(int alpha) {
		super.setAlpha(alpha);
	}

	public void drawArrow(Canvas canvas, Paint paint, float x, float y,
			float width, float height, double t, double s) {
		// c is the vertical center of the box and the pivot of the arrow.
		float c = y + height / 2.0f;
		canvas.save();
		canvas.clipRect(getLayoutBounds());
		paint.setColor(-2004860928);
		paint.setStyle(Paint.Style.FILL);
		// The band runs from c + 0.5*height*sin(s) down to the bottom edge, so s = 0 fills the
		// lower half, s = π/2 leaves it empty and s = -π/2 fills the whole box.
		canvas.drawRect(x, c + (float) (0.5f * height * Math.sin(s)), x + width, y
				+ height, paint);
		canvas.translate(x + width / 2.0f, c);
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
