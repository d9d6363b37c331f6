/*
 * Number widget that passes its source value through Math.toDegrees before display, so 1.5708
 * shows as about 90.
 */
package vario.widget;

import jk.widget.Value;
import jk.widget.WidgetNumber;

/*===============================================================================
	WidgetAngle
===============================================================================*/
public class WidgetAngle extends WidgetNumber
{
	public WidgetAngle(String name,String caption,Value value,String sample,int digits,float left_pct,float top_pct,float width_pct,float height_pct){
		super(name,caption,value,sample,digits,left_pct,top_pct,width_pct,height_pct);
	}

	@Override
	public double getValue()
	{	return Math.toDegrees(super.getValue());	}
	
}
