/*
 * Estimates speed from the oldest and newest fixes still inside the averaging window. The result
 * is their distance divided by the difference of their timestamps over 1000.
 */
package vario.widget;

import gps.coordinate;

public class WidgetValueGPSSpeed extends WidgetValueGPS {

	@Override
	public double getValue() {
		coordinate priv_coord =  null; 
		coordinate last_coord =  null; 
	    long private_time = Long.MAX_VALUE; 
	    long last_time = Long.MIN_VALUE; 
	    for (int i = 0; i < c.length; ++i){
	    	if (is_actual(t[i], current_time)){
				if (private_time > t[i]){
					private_time = t[i]; 
					priv_coord = c[i]; 
				}
				if (last_time < t[i]){
					last_time = t[i]; 
					last_coord = c[i];
				}
	    	}
		}
		double val; 
		// Gives 0 when fewer than two distinct in-window times exist or a chosen slot still holds
		// the -1 marker. For example, fixes at 1000 and 3000 lying 20 apart give 20 / 2.0 = 10.
		if (priv_coord != last_coord && private_time != last_time && private_time != -1 && last_time != -1){
			double distance = priv_coord.distance(last_coord); 
			double dt = (last_time - private_time)/1000.0; 
			val= distance/dt;
		}else
			val= 0; 
		
		return val; 
	}

};
