/*
 * Draws a distance bar: getAverageValue multiplies the source value by the layout zoom, rounds it
 * down to a round step in the current distance unit and caches it, and drawText turns that result
 * into a centred line with end ticks under the title. The title is rebuilt with the unit name when
 * the unit symbol changes, and getDynamicText reports the rounded length in display units.
 */
package app.altair.widget;

import android.graphics.Canvas;

import app.altair.AltAir;
import app.field.ValueHolder;
import app.field.Widget;

import java.util.Objects;

public class ScaleWidget extends Widget {
	final ValueHolder source;
	final String label;
	float zoom = 0;
	String lastValue = null;

	double cachedValue = 0, lastInput = 0;
	String cachedUnit = null;

	/**
	 * Rounds down to a multiple of the largest power of ten below the input: 3456 gives 3000, 1000
	 * gives 1000, and 0.037 gives 0.03. The counters stop after 20 decades, which ends the
	 * small-value loop for 0 with a result of 0.
	 */
	double roundToNiceStep(double l)
	{
		double digits = 1;
		if (l >= 1)
		{
			int i = 0;
			do
			{
				// significant digits for a decade
				double checkDigits = digits * 10;
				if (l > checkDigits && i++ < 20) digits = checkDigits; else break;
			} while(true);

			return Math.floor(l / digits) * digits;
		}
		else
		{
			double checkDigits = 1;
			int i = 0;
			do
			{
				// significant digits for a decade
				if (l < (1 / digits) && i++ < 20) { checkDigits = digits * 10; digits = checkDigits;  } else break;
			} while(true);

			return Math.floor(l * digits) / digits;
		}
	}

	public ScaleWidget(String l, ValueHolder v, float x, float y, float w, float h) {
		super("scale", v, x, y, w, h);
		setTitle(l);
		label = l;
		source = v;
		drawCaption = false;
	}
	@Override
	protected void notifyListener() { }

	@Override
	protected void layoutContent(float zoom, float aspectRatio) {
		// Until the first layout zoom stays 0, so the rounded length is 0.
		this.zoom = zoom;
		super.layoutContent(zoom, aspectRatio);
	}

	@Override
	public String getDynamicText() {
		return Double.toString(DistanceWidget.getUnits().toDisplay(getAverageValue()));
	}

	@Override
	public void drawText(Canvas c, float x, float y, float w, float h)
	{
		if (lastValue != DistanceWidget.getUnits().getSymbol())
		{
			lastValue = DistanceWidget.getUnits().getSymbol();
			setTitle(label + ", " + AltAir.getUnitDisplayName(lastValue));
		}
		super.drawText(c, x, y, w, h);
		float captionHeight = defaultScale * 5;
		float tickHeight = captionHeight / 2;
		float scaleTop = y + h - defaultScale * 3;
		// Dividing the rounded length by the raw source value gives the bar length used as a
		// canvas width; with w 200 and a length of 50 the margin is 75 and the bar runs from x+75
		// to x+125.
		double value = getAverageValue() / source.getValue();
		float endOfLine = (w - (float)value) / 2;
		float startLine = x + endOfLine;
		float endLine = x + w - endOfLine;
		paint.setStrokeWidth(defaultScale);
		c.drawLine(startLine, scaleTop + defaultScale, endLine, scaleTop + defaultScale, paint);
		c.drawLine(startLine, scaleTop - tickHeight, startLine, scaleTop + tickHeight, paint);
		c.drawLine(endLine, scaleTop - tickHeight, endLine, scaleTop + tickHeight, paint);
	}

	@Override
	public double getAverageValue() {
		// The result is cached on the raw input and unit, so rounding reruns only when value, zoom
		// or unit changes. The nice step is picked in display units and converted back, so the bar shows a
		// round number in the unit shown.
		double lV = source.getValue() * zoom;
		String unit = DistanceWidget.getUnits().getSymbol();
		if (lastInput == lV && Objects.equals(unit, cachedUnit)) return cachedValue;
		cachedValue = roundToNiceStep(DistanceWidget.getUnits().toDisplay(lV));
		cachedValue = DistanceWidget.getUnits().toBase(cachedValue);
		lastInput = lV;
		cachedUnit = unit;
		return cachedValue;
	}
}
