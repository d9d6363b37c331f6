/*
 * Derives a speed from the GPS samples held by a ValueGPS. It divides the distance between the
 * oldest and newest still-actual coordinates by the seconds between them.
 */
package vario.widget;

import gps.coordinate;

/*===============================================================================
	WGPSSpeed
===============================================================================*/
public class WGPSSpeed extends WGPS
{

	public WGPSSpeed(String name,String caption,ValueGPS value,String sample,int digits,float left_pct,float top_pct,float width_pct,float height_pct){
		super(name,caption,value,sample,digits,left_pct,top_pct,width_pct,height_pct);
		value.set_listener(this.value);
	}

	@Override
	public double getValue()
	{
		coordinate c0 = null;
		coordinate c1 = null;
		long t0 = Long.MAX_VALUE;
		long t1 = Long.MIN_VALUE;

		// Scans every slot and keeps the earliest and latest timestamps that is_actual accepts,
		// together with their coordinates.
		for(int i=0;i<value.c.length;i++)
		{
			if(value.is_actual(value.t[i],value.current_time))
			{
				if(t0 > value.t[i]){t0=value.t[i];c0=value.c[i];}
				if(t1 < value.t[i]){t1=value.t[i];c1=value.c[i];}
			}
		}
		
		double speed=0.0;
		// With one actual sample, c0 and c1 are the same object; with none, both are null; either
		// way the speed stays 0. Example: 20 distance units between 1000 ms and 3000 ms gives 10
		// per second.
		if(c0!=c1&&t0!=t1&&t0!=-1&&t1!=-1)
		{
			double distance = c0.distance(c1);
			double time =(t1-t0)/1000.0;
			speed = distance/time;
		}
		return speed;
	}
}
