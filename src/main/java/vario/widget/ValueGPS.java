/*
 * Value holding the latest GPS coordinate and its time, and pushing each update to the
 * WidgetValueGPS listeners registered with set_listener.
 */
package vario.widget;

import gps.coordinate;

public class ValueGPS extends jk.widget.Value
{
	coordinate	current_coordinate = new coordinate();
	/**
	 * Stays -1 until the first set_new_value call.
	 */
	long time = -1;
	private java.util.List<WidgetValueGPS> widgets = new java.util.ArrayList<WidgetValueGPS>();
	
	public void set_listener(WidgetValueGPS widget_value)
	{
		widgets.add(widget_value);
	}
	
	/**
	 * Copies lat and lon into its own coordinate, then passes the caller's coordinate to every
	 * listener in registration order. A widget added twice is notified twice.
	 */
	public void set_new_value(coordinate c, long time)
	{
		this.current_coordinate.lat = c.lat;
		this.current_coordinate.lon = c.lon;
		this.time = time;
		
		java.util.Iterator<WidgetValueGPS> widget_it = widgets.iterator();
		while(widget_it.hasNext())
		{
			WidgetValueGPS widget_value = widget_it.next();
			widget_value.set_new_value(c, time);			
		}	
	}
	

}
