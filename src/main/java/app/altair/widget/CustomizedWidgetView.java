/*
 * Preview view for one widget: onDraw paints the model at the view origin at the model's own pixel
 * size, and draws nothing while model is null.
 */
package app.altair.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.field.Widget;

public class CustomizedWidgetView extends View {
	Widget model;
	Paint paint = new Paint();
	
	public CustomizedWidgetView(Context ctx) { super(ctx); }
	
	public CustomizedWidgetView(Context ctx, AttributeSet attrs) { super(ctx, attrs); }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (model != null) model.drawText(canvas, 0, 0, model.getPixelWidth(), model.getPixelHeight());
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// Takes the size from each spec whatever its mode, so the view fills the space it is
		// offered.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}
}
