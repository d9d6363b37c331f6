/*
 * Two SmoothedValue subclasses collect samples from the two holders. drawText scales both series
 * into the box on each draw, using their combined time and value ranges. The period setting is the
 * time constant of both series. loadFromXml, loadSettings and setSetting all route it through
 * setPeriod, which replaces a value that is not positive with 5.
 */
package app.altair.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import app.altair.Settings2.Reader;
import app.altair.Settings2.Writer;
import app.field.SmoothedValue;
import app.field.SmoothedValue.Sample;
import app.field.ValueHolder;
import app.field.Widget;
import altair.xml.XmlParserUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Plots yAxis samples in black and xAxis samples in green. Both use the time and value ranges
 * found in the samples of both, so both stay inside the box.
 */
public class GraphWidget extends Widget implements WidgetSettings {
	public GraphWidget(String name, ValueHolder value1, ValueHolder value2, float x, float y, float width, float height) {
		super(name, value1, x, y, width, height);
		// xAxis and yAxis come from field initializers, which run once super returns, so both
		// exist before they are registered here.
		value1.addListener((ValueHolder.ValueListener)(this.yAxis));
		value2.addListener((ValueHolder.ValueListener)this.xAxis);
	}
	
	class Axis extends SmoothedValue {

		public Axis(float tau) {
			super(tau);
		}
		
		/**
		 * Returns the samples field itself, so drawText reads the live buffer.
		 */
		Sample[] getValues() {
			return samples;
		}
	}
	
	float period = 5.0f;
	Axis xAxis = new Axis(period);
	Axis yAxis = new Axis(period);

	
	
	@Override
	protected void notifyListener() {
	}
	
	@Override
	public void drawText(Canvas canvas, float x, float y, float width, float height) {
		Sample[] values = yAxis.getValues();
		Sample[] values2 = xAxis.getValues();
		double maxValue = 0;
		double minValue = 0;
		double maxTimestamp = 0;
		double minTimestamp = 0;
		boolean analyzed = false;
		
		// First pass: finds the smallest and largest value and timestamp over both series,
		// skipping empty slots (null or timestamp 0).
		for (Sample[] series : new Sample[][] {values, values2})
		for (int i=0; i<series.length; i++) {
			if (series[i] == null) continue;
			if (series[i].timestamp == 0) continue;
			if (!analyzed) {
				minValue = series[i].value;
				minTimestamp = series[i].timestamp;
				maxTimestamp = series[i].timestamp;
				maxValue = series[i].value;
				analyzed = true;
			}
			if (maxValue < series[i].value) maxValue = series[i].value;
			if (minValue > series[i].value) minValue = series[i].value;
			if (maxTimestamp < series[i].timestamp) maxTimestamp = series[i].timestamp;
			if (minTimestamp > series[i].timestamp) minTimestamp = series[i].timestamp;
			
		}
		// With no samples, nothing is drawn.
		if (!analyzed) return;
		// A flat range is widened by 1 on each side to avoid dividing by zero. Samples all of 10
		// give 9 to 11.
		if (maxValue == minValue) {
			maxValue++;
			minValue--;
		}
		// A single timestamp gives no x scale, so nothing is drawn.
		if (maxTimestamp == minTimestamp) return;

		paint.setColor(Color.GREEN);
		for (int i=0; i<values2.length; i++) {
			if (values2[i] == null) continue;
			if (values2[i].timestamp == 0) continue;
			// x grows with time: with timestamps 1000 to 6000 and width 200, a sample at 3500
			// lands at x + 100.
			double x2 = x + (((values2[i].timestamp - minTimestamp)*width)/(maxTimestamp - minTimestamp));
			// Larger values map further up, to the max label, as canvas y grows downward. With
			// range 0 to 10 and height 100, the value 8 lands at y+20.
			double y2 = y + height - (((values2[i].value - minValue)*height)/(maxValue - minValue));
			canvas.drawCircle((float)x2, (float)y2, 3, paint);
		}
		
		paint.setColor(Color.BLACK);
		for (int i=0; i<values.length; i++) {
			if (values[i] == null) continue;
			if (values[i].timestamp == 0) continue;
			double x2 = x + (((values[i].timestamp - minTimestamp)*width)/(maxTimestamp - minTimestamp));
			double y2 = y + height - (((values[i].value - minValue)*height)/(maxValue - minValue));
			canvas.drawCircle((float)x2, (float)y2, 2, paint);

		}
		// Labels are cast to int, so a range of 9.6 to 11.4 prints 9, 11 and 1.
		String min = Integer.toString((int)minValue);
		String max = Integer.toString((int)maxValue);
		String range = Integer.toString((int)(maxValue - minValue));
		canvas.drawText(min, x + 5, y + height, paint);
		canvas.drawText(max, x + 5, y + paint.getTextSize(), paint);
		canvas.drawText(range, x + 5, y + height/2 + paint.getTextSize()/2, paint);
	}
	
	@Override
	public void loadFromXml(XmlPullParser parser) {
		super.loadFromXml(parser);
		// The attribute defaults to the current period, so a missing attribute keeps it.
		period = XmlParserUtils.readFloatAttribute(parser, "period", period);
		setPeriod(period);
	}

	@Override
	public void loadSettings(Reader reader) {
		super.loadSettings(reader);
		period = reader.get("period", period);
		setPeriod(period);
	}

	@Override
	public void saveSettings(Writer writer) {
		super.saveSettings(writer);
		writer.put("period", period);
	}
	
	void setPeriod(float period) {
		if (period <= 0) {
			period = 5.0f;
		}
		this.period = period;
		this.yAxis.setTimeConstant(period);
		this.xAxis.setTimeConstant(period);
	}

	/**
	 * getSettingDefs returns this table, which lists period as a number setting.
	 */
	static String[][] info = new String[][] {
		{"period", "number", "Period"}
	};

	@Override
	public String getSetting(String name) {
		if (name.equals("period")) {
			return Float.toString(period);
		}
		return null;
	}

	@Override
	public void setSetting(String name, String value) {
		if (name.equals("period")) {
			try {
				float p = Float.parseFloat(value);
				setPeriod(p);
				// Only a value that parses reaches markDirty.
				markDirty();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String[][] getSettingDefs() {
		return info;
	}

}
