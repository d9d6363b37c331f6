/*
 * Draws a needle on a square widget, rotated by the angle value in radians, minus a reference
 * angle when that is enabled. drawText reads the holders and calls drawNeedle, which builds the
 * arrow path on first use while it is empty and rotates the canvas about the centre. It then
 * paints a crossbar and the arrow, each filled in the text colour and outlined in the border
 * colour. A positive highlight moves the bar from just below the centre to the outer end.
 */
package app.altair.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;

import app.field.ValueHolder;
import app.field.Widget;

public class NeedleWidget2 extends Widget {
	
	// angle of display
	private final ValueHolder angle;
	
	// if positive then the needle will be highlighted
	private final ValueHolder highlight;
	
	// reference angle (angle - reference) if reference is enabled
	private final ValueHolder reference; 
	
	// if non-zero then the reference is subtracted from the angle
	private final ValueHolder referenceEnabled;
	
	public NeedleWidget2 (String name, String label, ValueHolder angle,ValueHolder highlight,
			ValueHolder reference, ValueHolder referenceEnabled) {
		
		super(name, label, angle);
		this.angle = angle;
		this.highlight = highlight;
		this.reference = reference;
		this.referenceEnabled = referenceEnabled;
	}
	
	@Override
	protected void notifyListener() {

	}
	
	@Override
	public void setAlpha(int a) {
		super.setAlpha(a);
	}
	
	Path path = new Path();
	
	/**
	 * Both setters give width and height the same value, so the widget stays square.
	 */
	@Override
	public void setHeight(float h) {
		super.setWidth(h);
		super.setHeight(h);
	}
	
	@Override
	public void setWidth(float w) {
		super.setWidth(w);
		super.setHeight(w);
	}

	@Override 
	protected void layoutContent(float w, float h) {
		// rebuild the path for the given size: an arrow with its tip at the
		// top and a narrow shaft down to the bottom
		path.reset();
		
        // Coordinates are centred on the origin, with up as negative y. For w = h = 100 the tip is
        // at (0, −50), the barbs at (±15, −25), and the shaft is 10 wide and runs from −30 to 50.
        path.moveTo(w*0,-h*.5f);
        path.lineTo(-w*.15f,-h*.25f);
		
        path.lineTo(-w*.05f,-h*.3f);
        path.lineTo(-w*.05f,h*.5f);
        path.lineTo(+w*.05f,h*.5f);
        path.lineTo(+w*.05f,-h*.3f);
		
        path.lineTo(w*.15f, -h*.25f);
        path.close();
	}
	
	public void drawNeedle(Canvas canvas, Paint paint, float x, float y, float w, float h, double needleAngle,
			double highLight) {
		
		if (path.isEmpty() && w > 0 && h > 0) {
			layoutContent(w,h);
		}
		
		// move to the centre and rotate to the needle angle
		x += w/2;
		y += h/2;
		
		canvas.save();
		canvas.translate(x, y);
		// Canvas rotation takes degrees and turns clockwise, so a positive angle turns the needle
		// clockwise from pointing up.
		canvas.rotate((float)Math.toDegrees(needleAngle));
		
		float needleHeight = .05f;
		float needleWidth = 0.8f;
		
		// The bar is 0.8 of the width and 0.05 of the height. For w = h = 100 it spans x from −40
		// to 40, and y from −50 to −45 when highlighted or from 0 to 5 otherwise.
		if (highLight > 0) {
			paint.setStyle(Style.FILL);
			paint.setColor(getTextColor());

			canvas.drawRect(needleWidth/2*w,-h/2,-needleWidth/2*w,h*(-.5f+needleHeight), paint);
			
			paint.setStyle(Style.STROKE);
			paint.setColor(getTextBorderColor());
			paint.setStrokeWidth(borderWidth);
			
			canvas.drawRect(needleWidth/2*w,-h/2,-needleWidth/2*w,h*(-.5f+needleHeight), paint);
		} else {
			paint.setStyle(Style.FILL);
			paint.setColor(getTextColor());

			canvas.drawRect(needleWidth/2*w,0*h,-needleWidth/2*w,h*needleHeight, paint);
			
			paint.setStyle(Style.STROKE);
			paint.setColor(getTextBorderColor());
			paint.setStrokeWidth(borderWidth);
			
			canvas.drawRect(needleWidth/2*w,0*h,-needleWidth/2*w,h*needleHeight, paint);
		}
		
		paint.setStyle(Style.FILL);
		paint.setColor(getTextColor());
		
		canvas.drawPath(path, paint);
		
		paint.setStyle(Style.STROKE);
		paint.setColor(getTextBorderColor());
		paint.setStrokeWidth(borderWidth);
		
		canvas.drawPath(path, paint);
		
		canvas.restore();
		
	}

	@Override
	public void drawText(Canvas canvas, float x, float y, float w, float h) {
		
		// When angle.isMissing() is true nothing is drawn; highlight is always read, and reference
		// only when referenceEnabled is non-zero.
		if (angle.isMissing()) {
			return;
		}

		double value = angle.getValue();
		double needleAngle;

		// With angle 1.0 and reference 0.25 the needle turns 0.75 rad, about 43°.
		if (referenceEnabled.getValue() != 0) {
			needleAngle = value - reference.getValue();
		} else {
			needleAngle = value;
		}

		drawNeedle(canvas, paint, x, y, w, h, needleAngle, highlight.getValue());
	}
}
