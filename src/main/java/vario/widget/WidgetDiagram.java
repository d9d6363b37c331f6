/*
 * Plots one input against another as a cloud of dots. Two FilteredValue listeners receive the
 * inputs. Each new y sample appends an (x, y, time) point once both filters are initialized and
 * more than the averaging time has passed since the last point; points older than period seconds
 * are then dropped, keeping at least two. draw scales the points into the widget with y pointing
 * up and labels the minimum, maximum and span of both axes.
 */
package vario.widget;

import android.content.SharedPreferences;
import android.graphics.Canvas;

import jk.utils.SimpleList;
import jk.widget.FilteredValue;
import jk.widget.Value;
import jk.widget.Widget;
import jk.xml.XML;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

/*===============================================================================
	WidgetDiagram
 ===============================================================================*/
public class WidgetDiagram extends Widget implements WidgetExtSettings 
{

	class Point
	{
		long time;
		double x;
		double y;
	}
	long prevTime=0;
	/**
	 * Only holds the latest filtered x; points are created on the y side.
	 */
	final FilteredValue xValue = new FilteredValue()
	{
		@Override
		public void newValue(double newValue)
		{
			super.newValue(newValue);
		}
		
		@Override
		public void reset()
		{
			super.reset();
		}

	};
	final FilteredValue yValue = new FilteredValue()
	{
		@Override
		public void newValue(double newValue)
		{
			super.newValue(newValue);
			long curTime = System.currentTimeMillis();

			// Throttle: with an averaging time of 2 s, a point is added at most once per more than
			// 2000 ms. prevTime moves only when a point is actually added.
			if(curTime - prevTime <= WidgetDiagram.this.getAveragingTime()*1000.0)
				return;

			// Both filters must have produced a value before a point can be plotted.
			if(!xValue.isInitialized() || !isInitialized())
				return;

			Point p = new Point();
			p.x = xValue.getValue();
			p.y = getValue();
			p.time = curTime;
			points.add(p);
			
			// drop points older than the period, keeping at least two
			while(period>0 && points.size()>2)
			{
				Point first = points.first();
				if(first==null)
					break;
				long cur1 = curTime - (long)(1000.0f * period);
				long first1 = first.time - cur1;
				
				// A point is dropped once its time is more than period seconds before now. For
				// example, with period 5 at 10000 ms, points stamped before 5000 are dropped. A
				// period of 0 skips trimming, so the list keeps growing.
				if(first.time<curTime - (long)(1000.0f * period))
					points.removeFirst();
				else
					break;
			}
			prevTime = curTime;
		}
		// Does not call the base reset, so a reset arriving through this listener leaves the y
		// filter as it is.
		@Override
		public void reset(){}
	};
	SimpleList<Point> points = new SimpleList<Point>();
	
	/**
	 * Seconds of history to keep. 0 keeps everything, and setPeriod replaces negative values with
	 * 5.
	 */
	float period = 5.0f;

	public WidgetDiagram(String name,Value valueX,Value valueY,float left_pct,float top_pct,float width_pct,float height_pct)
	{
		// No single value is handed to the base widget. The two inputs reach the plot only through
		// the listeners added below, and a null input is skipped.
		super(name,null,left_pct,top_pct,width_pct,height_pct);
		if(valueX!=null)
			valueX.addNewValueListener(xValue);
		if(valueY!=null)
			valueY.addNewValueListener(yValue);
	}

	@Override
	public void setAveragingTime(double averaging_time){super.setAveragingTime(averaging_time);xValue.setT(averaging_time);yValue.setT(averaging_time);}
	@Override
	protected void invalidate(){}
	@Override
	public void draw(Canvas g, float left,float top,float width,float height) 
	{
		paint.setColor(getTitleColor());
		// The point count is drawn at the center first, even when there are no points.
		String str = Integer.toString(points.size());
		g.drawText(str,width/2 + left,height/2 + top, paint);
		// Insets the plot area by one pixel on each side.
		left+=1;
		top+=1;
		width-=2;
		height-=2;
		
		if(points.size()==0)
			return;

		Point max = null;
		Point min = null;
		// The first point seeds both bounds, and every point then widens them.
		for(Point p : points)
		{
			if(max==null)
			{
				max=new Point();
				min=new Point();
				max.x=p.x;
				max.y=p.y;
				min.x=p.x;
				min.y=p.y;
			}
			if(max.y < p.y) max.y = p.y;
			if(min.y > p.y) min.y = p.y;
			if(max.x < p.x) max.x = p.x;
			if(min.x > p.x) min.x = p.x;
		}
		

		if(max==null||min==null)
			return;
		
		double dX= max.x - min.x;
		double dY= max.y - min.y;
		paint.setColor(getTextBorderColor());
		for(Point p : points)
		{
			float x;
			// A zero span on an axis centers all points along that axis instead of dividing by
			// zero.
			if(dX==0)
				x=width/2;
			else
				x= (float) (width * (p.x-min.x) / dX);
			float y;
			if(dY==0)
				y=height/2;
			else
				y= (float) (height * (p.y-min.y ) / dY);

			float x1 = left + x;
			// Flips y so larger values sit higher. For example, height 100 with a y range of 0 to
			// 10 puts y 7.5 at 25 px from the top.
			float y1 = top + (height-y);
			g.drawCircle(x1, y1, 2, paint);
		}

		paint.setColor(getTitleColor());
		g.drawText(
				Integer.toString((int)max.y), 
				5+left, top + paint.getTextSize(), paint);
		g.drawText(
				Integer.toString((int)min.y),
				5+left, top+ (height-paint.getTextSize()), paint);
		// The middle label is the y span rounded to the nearest integer by adding 0.5 before
		// truncation.
		g.drawText(
				Integer.toString((int)(max.y - min.y + 0.5)),
				5+left, top+ (height/2+paint.getTextSize()/2), paint);
		g.drawText(
				Integer.toString((int)min.x), 
				paint.getTextSize()*1+left, top + height-1, paint);

		
		String str1 = Integer.toString((int)(max.x - min.x + 0.5));
		// Measuring the text centers the x-span label under the middle. The same measurement below
		// right-aligns the max x label at the right edge.
		float w = paint.measureText(str1); 
		g.drawText(
				str1,
				-w/2-2+left + width/2, top + (height-1), paint);
		
		str = Integer.toString((int)max.x);
		w = paint.measureText(str); 
		g.drawText(
				str,
				-w-2+left + width, top + (height-1), paint);
			
	}
	/*===============================================================================
		ExtSettings
	===============================================================================*/
	static String[][] ext_settings = {{"period","number","Period"},};
	@Override
	public String getExtProperty(String parameter_name)
	{
		if(parameter_name.equals("period"))
			return Float.toString(period);
		return null;
	}
	@Override
	public void setExtProperty(String parameter_name,String val)
	{
		// An unparseable period is logged and ignored. A parsed one goes through setPeriod and
		// marks the customization as changed.
		if(parameter_name.equals("period"))
		try{
			double p = Float.parseFloat(val);
			setPeriod((float)p);
			setCustomizeWasChanged();
		} catch (NumberFormatException e) {e.printStackTrace();}
	}
	@Override
	public String[][] getExtSettings(){return ext_settings;}


    /**
     * Replaces a negative period with 5 s. Zero is kept and disables trimming.
     */
    void setPeriod(float p)
    {
        period = p;
        if(period<0)
            period = 5;
    }

	/*===============================================================================
		SaveSettings
	===============================================================================*/
	@Override
	public void SaveSettings(SharedPreferences.Editor editor,String widget_name)
	{
		super.SaveSettings(editor,widget_name);
		editor.putFloat(widget_name+".period",period);
	}


    /*===============================================================================
		LoadSettings
	===============================================================================*/
	@Override
	public void LoadSettings(SharedPreferences settings,String widget_name)
	{
		super.LoadSettings(settings,widget_name);
		// The current period is the fallback when nothing is stored, and setPeriod then normalizes
		// whatever was read.
		period = settings.getFloat(widget_name+".period",period);
        setPeriod(period);
    }

	/*===============================================================================
		SaveSettings/LoadSettings XML
	===============================================================================*/
	@Override
	public void SaveSettings(Document dom,Element widget)
	{
		super.SaveSettings(dom,widget);
		widget.setAttribute("period",Float.toString(period));
	}
	@Override
	public void LoadSettings(XmlPullParser xpp,String widget_name)
	{
		super.LoadSettings(xpp,widget_name);
		// The XML attribute is read the same way, with the current period as the fallback and
		// setPeriod normalizing the result.
		period = XML.readAttribute(xpp,"period",period);
        setPeriod(period);
	}

}
