/*
 * Scatter plot of recent samples from two sources, a raw value and a filtered one, each buffered
 * by a time-windowed FilteredValue_. draw scales both series to the time and value range of the
 * raw samples and labels that range with its minimum, maximum and spread. The window length is the
 * period ext setting. It flows through setPeriod into both buffers and is saved and restored
 * through SharedPreferences and XML.
 */
package vario.widget;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;

import jk.widget.FilteredValue;
import jk.widget.FilteredValue.TimeValue;
import jk.widget.Value;
import jk.widget.Widget;
import jk.xml.XML;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

/*
 * Диаграмма давления
 */
public class PressureDiagram extends Widget implements WidgetExtSettings 
{
	/**
	 * One row per editable setting, holding the key, the value type and the display label. The key
	 * is the one getExtProperty and setExtProperty accept.
	 */
	static String [][] ext_settings = {		
		{"period", "number", "Period"}
	};
	@Override
	protected void invalidate()
	{		
	}
	/**
	 * Both buffers start with a window of 5, matching the default of the period field.
	 */
	FilteredValue_ v_flt = new FilteredValue_(5);
	FilteredValue_ v = new FilteredValue_(5);
	// value - источник данных
	public PressureDiagram(String value_name, Value value, Value value_flt, float left, float top, float width, float height)
	{
		super(value_name, value, left, top, width, height);
		value.addNewValueListener(v);
		value_flt.addNewValueListener(v_flt);		
	}
	
	/**
	 * Exposes the base class's v array of TimeValue samples to draw. Inside this class, v resolves
	 * to that inherited field rather than the outer widget's v.
	 */
	class FilteredValue_ extends FilteredValue
	{
		public FilteredValue_(double t) {
			super(t);
		}		
		FilteredValue.TimeValue[] getValues()
		{
			return v;
		}
	}
	/* Рисует диаграмму
	 * c - поверхность рисования
	 * anchor_x, anchor_у - координаты левого верхнего угла
	 * width - ширина
	 * height - высота
	 */
	@Override
	public void draw(Canvas c, float anchor_x, float anchor_y, float width, float height) 
	{
		int i;
		TimeValue[] vals = this.v.getValues();
		TimeValue min = null, max = null;
		for(i = 0; i < vals.length; i++)
		{
			// Slots that are null or have time 0 count as unused and are skipped, here and in both
			// plotting loops.
			if(vals[i] == null || vals[i].time == 0)
				continue;
			// The first used sample seeds both bounds with new objects, so the buffer's own
			// entries are never modified.
			if(max == null)
			{
				max = new TimeValue();
				min = new TimeValue();
				max.time = vals[i].time;
				max.value = vals[i].value;
				min.time = vals[i].time;
				min.value = vals[i].value;
			}
			if(max.value < vals[i].value)
				max.value = vals[i].value;
			if(min.value >	 vals[i].value)
				min.value = vals[i].value;
			if(max.time < vals[i].time)
				max.time = vals[i].time;
			if(min.time >	 vals[i].time)
				min.time = vals[i].time;
		}
		// A flat series gets its value range widened by one on each side so the y division never
		// divides by zero; samples all at 1000 give a 999 to 1001 range.
		if(max != null && max.value == min.value)
		{
			max.value = max.value  + 1;
			min.value = min.value  - 1;
		}
		// Nothing is drawn when there are no used samples or all samples share one time, since x
		// would then divide by zero.
		if(max != null && min != null && max.time != min.time)
		{
			paint.setColor(Color.GREEN);
			// Filtered samples are scaled with the raw series' bounds, so both series share the
			// same axes.
			TimeValue[] vals_flt = this.v_flt.getValues();
			for(i = 0; i < vals_flt.length; i++)
			{
				TimeValue val = vals_flt[i];				
				if(val == null || val.time == 0)
					continue;				
				// x maps time linearly across the width. With times 100 to 200 and width 100, a
				// sample at time 150 lands 50 pixels right of anchor_x.
				float x = (float) (anchor_x + width * (val.time - min.time) / (max.time - min.time));
				// y grows downward, so larger values are placed higher in the widget.
				float y = (float) (anchor_y + height * (max.value - val.value) / (max.value - min.value));
				c.drawCircle(x, y, 3, paint);				
			}
			paint.setColor(Color.BLACK);
			for(i = 0; i < vals.length; i++)
			{
				if(vals[i] == null || vals[i].time == 0)
					continue;
				float x = (float) (anchor_x + width * (vals[i].time - min.time) / (max.time - min.time));
				float y = (float) (anchor_y + height * (max.value - vals[i].value) / (max.value - min.value));				
				c.drawCircle(x, y, 2, paint);				
			}
			// Labels are truncated to int. The minimum sits at the bottom edge, the maximum one
			// text height below the top, and the spread at mid-height.
			c.drawText(Integer.toString((int)min.value), anchor_x + 5, anchor_y + height, paint);
			c.drawText(Integer.toString((int)max.value), anchor_x + 5, anchor_y + paint.getTextSize(), paint);
			c.drawText(Integer.toString((int)(max.value - min.value)), anchor_x + 5, anchor_y + height / 2 + paint.getTextSize() / 2, paint);
		}
	}
	
	float period = 5;
	@Override
	public String getExtProperty(String name)
	{
		if(name.equals("period"))
			return Float.toString(period);
		return null;
	}
	
	@Override
	public void setExtProperty(String name, String new_value)
	{
		if(name.equals("period"))
		{
			try
			{
				// A string that does not parse prints a stack trace and leaves the period
				// unchanged. A parsed value of zero or less becomes 5 in setPeriod.
				double period = Float.parseFloat(new_value);
				this.setPeriod((float)period);
				setCustomizeWasChanged();
			} catch (NumberFormatException e) {				
			    e.printStackTrace();
			}
		}		
	}
	@Override
	public String[][] getExtSettings()
	{
		return ext_settings;
	}
	
	/**
	 * Keeps period and both buffers' window in step, so call this rather than assigning period
	 * directly.
	 */
	void setPeriod(float period)
	{
		if(period <= 0)
			period = 5;
		this.period = period;
		this.v.setT(period);
		this.v_flt.setT(period);
	}
	
	@Override
	public void SaveSettings(SharedPreferences.Editor out, String PropertyName)
	{
		super.SaveSettings(out, PropertyName);
		out.putFloat(PropertyName + ".period", period);
	}
	
	@Override
	public void LoadSettings(SharedPreferences in, String PropertyName)
	{
		super.LoadSettings(in, PropertyName);
		// The current period is the default when no key is stored. setPeriod then reapplies the
		// window and the fallback for non-positive values.
		period = in.getFloat(PropertyName + ".period", period);
		setPeriod(period);		
	}
	
	@Override
	public void SaveSettings(Document document, Element e)
	{
		super.SaveSettings(document, e);
		e.setAttribute("period", Float.toString(period));
	}
	
	@Override
	public void LoadSettings(XmlPullParser in, String PropertyName)
	{
		super.LoadSettings(in, PropertyName);
		// The attribute falls back to the current period, and setPeriod then pushes it into both
		// buffers.
		period = XML.readAttribute(in, "period", period);
		setPeriod(period);
	}
}
