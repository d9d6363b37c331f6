/*
 * Turns the diagram into a time plot. Each y sample or reset triggers a listener that pushes the
 * seconds elapsed since construction into timeValue. timeValue feeds the base class's x filter, so
 * x is time and y is the given value.
 */
package vario.widget;

import jk.widget.Value;

/*===============================================================================
	WidgetDiagramTime
===============================================================================*/
public class WidgetDiagramTime extends WidgetDiagram 
{
	long startTime=System.currentTimeMillis();
	final Value.NewValueListener inputXDataListener = new Value.NewValueListener(){

		@Override
		public void newValue(double newValue)
		{
			long cur_time = System.currentTimeMillis();
			timeValue.set_new_value((cur_time-startTime)/1000.0);
		}

		@Override
		public void reset()
		{
			long cur_time = System.currentTimeMillis();
			timeValue.set_new_value((cur_time-startTime)/1000.0);
		}

	};
	
	final Value timeValue = new Value();

	public WidgetDiagramTime(String name,Value valueY,float left_pct,float top_pct,float width_pct,float height_pct)
	{
		// valueX is null, so the base registers only the y listener, and x comes from timeValue
		// instead.
		super(name,null,valueY,left_pct,top_pct,width_pct,height_pct);
		startTime=System.currentTimeMillis();
		valueY.addNewValueListener(inputXDataListener);
		xValue.setT(0);
		timeValue.addNewValueListener(xValue);
	}

	/**
	 * Sets the x filter back to zero averaging after the base call, which had set it to the
	 * averaging time, so the time axis stays unfiltered.
	 */
	@Override
	public void setAveragingTime(double averaging_time){super.setAveragingTime(averaging_time);xValue.setT(0);}
}
