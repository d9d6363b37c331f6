/*
 * Shows one coordinate component passed through coordinate.r2d, formatted with exactly five
 * decimals.
 */
package vario.widget;

import gps.coordinate;

import java.util.Locale;

import jk.widget.Value;
import jk.widget.WidgetNumber;

/*===============================================================================
	WidgetCoordinate
===============================================================================*/
public class WidgetCoordinate extends WidgetNumber {

	public WidgetCoordinate(String name,String caption,Value value,float left_pct,float top_pct,float width_pct,float height_pct)
		{super(name,caption,value,"123.45678",0,left_pct,top_pct,width_pct,height_pct);}
	
	@Override
	public String getText()
	{
		double v = coordinate.r2d(getValue());
		String s;
		// Locale.US forces a dot as the decimal separator whatever the device locale. For example,
		// 12.3456789 prints as 12.34568.
		s = String.format(Locale.US,"%.5f",v);

		return s;
	}
}
