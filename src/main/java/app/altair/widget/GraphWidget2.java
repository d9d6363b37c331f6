/*
 * Plots one smoothed value against another as a scatter graph, with x from the holder passed as
 * zeroListener and y from the holder passed as sampleListener. Each change of y may append a
 * timestamped sample, throttled by the averaging time and trimmed to the last period seconds.
 * drawText reads these samples to find the axis range, draws the axes with tick labels and plots a
 * dot for each sample. The plot rectangle and range it stores are what xToScreen and yToScreen
 * read.
 */
package app.altair.widget;

import android.graphics.Canvas;

import org.xmlpull.v1.XmlPullParser;

import altair.xml.XmlParserUtils;
import app.altair.Settings2;
import app.field.SmoothedValue;
import app.field.ValueHolder;
import app.field.Widget;
import app.utils.ChainedList;
import app.utils.NumberParser;

public class GraphWidget2 extends Widget implements WidgetSettings {
	
	public class Sample {
		public long timestamp;
		public double xValue;
		public double yValue; 
	}
	
	private long lastSampleTime = 0;
	/**
	 * Holds the smoothed x value; the sample listener reads it as the x of each new sample.
	 */
	final SmoothedValue zeroListener = new SmoothedValue() {
		@Override
		public void onValueChanged(double id) {
			super.onValueChanged(id);
		};

		@Override
		public void onReset() {
			super.onReset();
		}
	};
	
	final SmoothedValue sampleListener = new SmoothedValue() {
		@Override
		public void onValueChanged(double id) {
			super.onValueChanged(id);
			
			long time = System.currentTimeMillis();
			
			// A change is skipped unless strictly more than the averaging time has passed since
			// the last stored sample. With a 1 s time constant, a change 1000 ms after it is
			// dropped and one at 1001 ms is stored.
			if ((time - lastSampleTime) <= getAveragingTime() * 1000) {
				return;
			}
			
			// Nothing is stored unless both smoothed values report valid, and lastSampleTime then
			// stays unchanged so the next change tries again.
			if (!zeroListener.isValid() || !isValid()) { return; }
			GraphWidget2.Sample sample = GraphWidget2.this.new Sample();
			sample.xValue = zeroListener.getValue();
			sample.yValue = this.getValue();
			sample.timestamp = time;
			
			GraphWidget2.this.samples.add(sample);
			
			// Samples are appended in time order, so removing from the front drops the oldest.
			// With period 5, samples older than time − 5000 ms are removed, but at least two
			// always remain, and a period of 0 turns trimming off.
			while (period > 0 && GraphWidget2.this.samples.size() > 2) {
				GraphWidget2.Sample fst = GraphWidget2.this.samples.getFirst();
				if (fst == null) {
					break;
				}
				
				if (fst.timestamp < time - (long) (period * 1000)) {
					GraphWidget2.this.samples.removeFirst();
					continue;
				}

				break;
			}

			lastSampleTime = time;
		};
		

		// Does not call super.onReset and leaves the stored samples in place.
		@Override
		public void onReset() {
		}
	};
	
	protected ChainedList<Sample> samples = new ChainedList<Sample>();

	
	static String []settingDefs[] = {
		{"period", "number", "Period"},
		{"x_axis_div", "number", "X Axis Div"},
		{"y_axis_div", "number", "Y Axis Div"},
		{"x_axis_min", "number", "X Axis Min"},
		{"x_axis_max", "number", "X Axis Max"},
		{"y_axis_min", "number", "Y Axis Min"},
		{"y_axis_max", "number", "Y Axis Max"},
		};

	private float xAxisDiv = 0; 
	private float yAxisDiv = 0;
	
	/**
	 * drawText sets the plot rectangle on every call and the ranges on every call that finds a
	 * complete range. getSetting and saveSettings therefore report the last drawn range.
	 */
	private float plotLeft = Float.NaN;
	private double xMin = Double.NaN;
	private double xMax = Double.NaN;
	private float plotWidth = 0;

	private double minY = Double.NaN;
	private double yMax = Double.NaN;
	private float plotTop = Float.NaN;
	private float plotHeight = Float.NaN;

	float period = 5.0f;
	
	@Override
	public float getAveragingTime() {
		return zeroListener.getTimeConstant();
	}
	@Override
	public String [][]getSettingDefs() {
		return settingDefs;
	}
	
	/**
	 * Keeps both listeners on one time constant, which is also the throttle interval that
	 * getAveragingTime reports.
	 */
	@Override
	public void setAveragingTime(float period) {
		super.setAveragingTime(period);
		zeroListener.setTimeConstant(period);
		sampleListener.setTimeConstant(period);
	}
	
	/**
	 * The parameters shadow the fields of the same names. Each given holder gets the matching
	 * SmoothedValue field registered as its listener, and a null holder is skipped.
	 */
	public GraphWidget2 (String name, ValueHolder zeroListener, ValueHolder sampleListener, float x, float y,
			float w, float h) {

		super(name, null, x, y, w, h);
		
		if (zeroListener != null) {
			zeroListener.addListener((ValueHolder.ValueListener) this.zeroListener);
		}

		if (sampleListener != null) {
			sampleListener.addListener((ValueHolder.ValueListener) this.sampleListener);
		}
	}
	
	/**
	 * Each default returns NaN, so drawText derives that bound from the samples; an override that
	 * returns a number fixes the bound instead.
	 */
	public float defaultXMin() {
		return Float.NaN;
	}

	public float defaultXMax() {
		return Float.NaN;
	}

	public float defaultYMin() {
		return Float.NaN;
	}

	public float defaultYMax() {
		return Float.NaN;
	}

	/**
	 * Maps [xMin, xMax] linearly onto [plotLeft, plotLeft + plotWidth]. With xMin 0, xMax 10,
	 * plotLeft 20 and plotWidth 100, x = 5 maps to 70, and an empty or inverted range maps
	 * everything to the centre.
	 */
	public float xToScreen(double x) {
		double dw = xMax - xMin;
		if (dw <= 0) {
			return plotLeft + this.plotWidth/2;
		} else {
			return plotLeft + (float)((x - xMin) * plotWidth/dw);
		}
	}

	@Override
	public String getSetting(String name) {
		if (name.equals("period")) {
			return Float.toString(period);
		} else if (name.equals("x_axis_div")) {
			return Float.toString(xAxisDiv);
		} else if (name.equals("y_axis_div")) {
			return Float.toString(yAxisDiv);
		} else if (name.equals("x_axis_min")) {
			return Double.toString(xMin);
		} else if (name.equals("x_axis_max")) {
			return Double.toString(xMax);
		} else if (name.equals("y_axis_min")) {
			return Double.toString(minY);
		} else if (name.equals("y_axis_max")) {
			return Double.toString(yMax);
		}
		return null;
	}

	@Override
	protected void notifyListener() {
	}

	/**
	 * A malformed period or division is printed and the old value kept. Axis limit keys are parsed
	 * by NumberParser with the current value as its second argument and do not call markDirty, and
	 * unknown names are ignored.
	 */
	@Override
	public void setSetting(String name, String value) {
		if (name.equals("period")) {
			try {
				double period = Float.parseFloat(value);
				setPeriod((float)period);			
				this.markDirty();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else if (name.equals("x_axis_div")) {
			try {
				xAxisDiv = Float.parseFloat(value);
				this.markDirty();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else if (name.equals("y_axis_div")) {
			try {
				yAxisDiv = Float.parseFloat(value);
				this.markDirty();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else if (name.equals("x_axis_min")) {
			xMin = NumberParser.parseDouble(value, xMin);
		} else if (name.equals("x_axis_max")) {
			xMax = NumberParser.parseDouble(value, xMax);
		} else if (name.equals("y_axis_min")) {
			minY = NumberParser.parseDouble(value, minY);
		} else if (name.equals("y_axis_max")) {
			yMax = NumberParser.parseDouble(value, yMax);
		}
	}
	
	@Override
	public void saveSettings(Settings2.Writer sw) {
		super.saveSettings(sw);
		sw.writeFloat("period", period);		
		sw.writeFloat("x_axis_div",xAxisDiv);
		sw.writeFloat("y_axis_div",yAxisDiv);
		sw.writeDouble("x_axis_min",xMin);
		sw.writeDouble("x_axis_max",xMax);
		sw.writeDouble("y_axis_min",minY);
		sw.writeDouble("y_axis_max",yMax);
	}
	
	@Override
	public void loadSettings(Settings2.Reader sr) {	
		super.loadSettings(sr);
		// Reads each setting with the current value as default, then routes the period through
		// setPeriod so a negative stored value becomes 5.
		period = sr.readFloat("period", period);
		setPeriod(period);
		xAxisDiv = sr.readFloat("x_axis_div", xAxisDiv);
		yAxisDiv = sr.readFloat("y_axis_div", yAxisDiv);
		xMin = sr.readDouble("x_axis_min", xMin);
		xMax = sr.readDouble("x_axis_max", xMax);
		minY = sr.readDouble("y_axis_min", minY);
		yMax = sr.readDouble("y_axis_max", yMax);
	}
	
	@Override
	public void loadFromXml(XmlPullParser xml) {
		super.loadFromXml(xml);
		period = XmlParserUtils.readFloatAttribute(xml, "period", period);		
		setPeriod(period);
		xAxisDiv = XmlParserUtils.readFloatAttribute(xml, "x_axis_div", xAxisDiv);
		yAxisDiv = XmlParserUtils.readFloatAttribute(xml, "y_axis_div", yAxisDiv);
		xMin = XmlParserUtils.readDoubleAttribute(xml, "x_axis_min", xMin);
		xMax = XmlParserUtils.readDoubleAttribute(xml, "x_axis_max", xMax);
		minY = XmlParserUtils.readDoubleAttribute(xml, "y_axis_min", minY);
		yMax = XmlParserUtils.readDoubleAttribute(xml, "y_axis_max", yMax);
	}

	/**
	 * A period of 0 is kept, which turns sample trimming off.
	 */
	void setPeriod(float period) {
		if (period < 0) {
			period = 5;
		}
		this.period = period;
	}

	/**
	 * Inverts the direction because screen y grows downward. With minY 0, yMax 10, plotTop 20 and
	 * plotHeight 100, y = 10 maps to 20 and y = 0 maps to 120.
	 */
	public float yToScreen(double y) {
		double dh = yMax - minY;
		if (dh <= 0) {
			return plotTop + this.plotHeight/2;
		} else {
			return plotTop + plotHeight - (float)((y - minY) * plotHeight/dh);
		}
	}

	@Override
	public void drawText(Canvas canvas, float x, float y, float w, float h) {
		// These are stored before the one-pixel inset below, so the mappings use the full
		// rectangle while the axis tests and tick clamping use the inset one.
		this.plotLeft = x;
		this.plotWidth = w;
		this.plotTop = y;
		this.plotHeight = h;
		
		// legend
		paint.setColor(getTitleColor());
		{
			canvas.drawText(Integer.toString(this.samples.size()),
					x+2,y+2+paint.getTextSize(),paint);
		}

		x+= 1;
		y+= 1;
		w-= 2;
		h-= 2;
		
		float minxx = Float.NaN;
		float minyy = Float.NaN;
		
		double minx = defaultXMin();
		double maxx = defaultXMax();
		double miny = defaultYMin();
		double maxy = defaultYMax();
		
		// When all four defaults are numbers the range is fixed and the samples are not scanned.
		if (!Double.isNaN(minx) && !Double.isNaN(maxx)
				&& !Double.isNaN(miny) && !Double.isNaN(maxy)) {
			
		} else {
			boolean calcXMin = Double.isNaN(minx);
			boolean calcXMax = Double.isNaN(maxx);
			boolean calcYMin = Double.isNaN(miny);
			boolean calcYMax = Double.isNaN(maxy);
			
			// calculate the range
			for (Sample sample:samples) {
				
				if (calcXMin && Double.isNaN(minx)) {
					minx = sample.xValue;
				}
				if (calcXMax && Double.isNaN(maxx)) {
					maxx = sample.xValue;
				}
				if (calcYMin && Double.isNaN(miny)) {
					miny = sample.yValue;
				}
				if (calcYMax && Double.isNaN(maxy)) {
					maxy = sample.yValue;
				}
				
				if (calcXMin && minx > sample.xValue) {
					minx = sample.xValue;
				}
				if (calcXMax && maxx < sample.xValue) {
					maxx = sample.xValue;
				}
				
				if (calcYMin && miny > sample.yValue) {
					miny = sample.yValue;
				}
				if (calcYMax && maxy < sample.yValue) {
					maxy = sample.yValue;
				}
			}
		}
		
		// With no samples and no fixed defaults the range stays NaN, so only the sample count is
		// drawn.
		if (Double.isNaN(minx) || Double.isNaN(maxx)
				|| Double.isNaN(miny) || Double.isNaN(maxy)) {
			return;
		}
		
		// set plotting values
		xMax = maxx;
		xMin = minx;
		yMax = maxy;
		minY = miny;
		
		paint.setColor(getTextBorderColor());

		{
			// find where to draw the axii
			float lx = xToScreen(0);
			float ly = yToScreen(0);
			
			if (lx > x && lx < x + w) {
				canvas.drawLine(lx, y, lx, y+h, paint);
			}
			
			if (ly > y && ly < y + h) { 
				canvas.drawLine(x-4, ly, x+w+4, ly, paint);
			}
			
			if (xAxisDiv > 0) {
				// Java's remainder keeps the sign of the dividend, so the first tick is minx
				// truncated toward zero to a multiple of the division. With division 5, minx 7.3
				// starts at 5 and minx −7.3 starts at −5.
				double ax = minx - (minx % xAxisDiv);
				// Clamping keeps the ticks on the top or bottom edge of the plot when the zero
				// line lies outside it.
				if (ly < y) { ly = y;} else if (ly > y + h) { ly = y + h; };
				for (;
						ax <= maxx;
						ax += xAxisDiv) {
					float tickX = xToScreen(ax);
					canvas.drawLine(tickX, ly-4, tickX, ly+4, paint);
					
					String text = Integer.toString((int)ax);
					float width2 = paint.measureText(text)/2;
					
					canvas.drawText(text, tickX-width2, ly + (paint.getTextSize()+4), paint);
				}
			}
					
			if (yAxisDiv > 0) {	
				double ay = miny - (miny % yAxisDiv);
				if (lx < x) { lx = x;} else if (lx > x + w) { lx= x + w;};
				for (; 
						ay <= maxy;
						ay += yAxisDiv) {
					ly = yToScreen(ay);
					canvas.drawLine(lx-4, ly, lx+4, ly, paint);
					String text = Integer.toString((int)ay);
					
					// Each label sits right of the axis, lowered by a third of the text size to
					// roughly centre it on its tick.
					canvas.drawText(text, lx+4, ly+paint.getTextSize()/3, paint);
				}
			}
			
		}
				
		for (Sample sample:samples) {
			minxx = xToScreen(sample.xValue);
			minyy = yToScreen(sample.yValue);
			
			canvas.drawCircle(minxx, minyy, 2.0f, paint);
		} 
		
		// minxx and minyy end up holding the last plotted sample, which is redrawn in the text
		// colour to mark the newest point; they stay NaN when no sample was drawn.
		if (!Double.isNaN(minxx) && !Double.isNaN(minyy)) {
			paint.setColor(getTextColor());
			canvas.drawCircle(minxx, minyy, 2.0f, paint);
		}
		
		// restore the title colour
		paint.setColor(getTitleColor());

	}
}
