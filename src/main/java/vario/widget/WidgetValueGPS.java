/*
 * Keeps recent GPS fixes and their timestamps in parallel arrays, for subclasses that compute a
 * value over an averaging window. Each new fix also becomes current_c and current_time. It is then
 * written into slots whose timestamps have left the window, or appended in a new slot when none
 * has.
 */
package vario.widget;

import gps.coordinate;

import jk.widget.FilteredValue;

public class WidgetValueGPS extends FilteredValue {
	/**
	 * Slot 0 starts with timestamp -1, the marker the speed subclass treats as empty.
	 */
	protected coordinate [] c = new coordinate[1];
	long [] t = new long[1];
	int value_count = 0; 
	coordinate current_c= new coordinate();
	long current_time = -1; 
	WidgetValueGPS(){
		 super(); 
		 averaging_time = 3; 
		 c[0] = new coordinate(); 
		 t[0] = -1; 
	}

	boolean is_actual (long time, long current_time){
		// With averaging_time 3 the window is 3000 timestamp units, so at time 4500 a slot stamped
		// 1500 still counts and one stamped 1499 does not.
		return time>= current_time - averaging_time*1000.0;  
	}

	public void set_new_value (coordinate c, long time){
		current_time = time;
		current_c.lat = c.lat; 
		current_c.lon = c.lon; 
		// Without averaging, or while prev_time is 0, only slot 0 is used and each fix overwrites
		// it.
		if (averaging_time == 0 || prev_time == 0 ){
			this.c[0].lat = c.lat; 
			this.c[0].lon = c.lon; 
			t[0] = time; 
			prev_time = time; 
		}else {
			boolean need_more = true; 
			// reuse stale slots; grow the buffer only if every slot is still within the averaging window
			for (int i = 0; i < this.c.length; ++i){
				// Every stale slot receives the same fix, so several slots can share one
				// timestamp.
				if (!is_actual(t[i], time)){
					need_more = false; 
					t[i] = time; 
					this.c[i].lat = c.lat; 
					this.c[i].lon = c.lon; 
				}
			}
			
			if (need_more){
				// The arrays only grow, by one slot for each fix that arrives while every slot is
				// still fresh; they never shrink.
				coordinate [] c_new = new coordinate[this.c.length + 1]; 
				long [] t_new = new long[this.c.length + 1]; 
				for (int i = 0; i < this.c.length; ++i){
					c_new[i] = this.c[i];
					t_new[i] = t[i] ; 
				}
				c_new[c_new.length - 1] = new coordinate(); 
				c_new[c_new.length - 1].lat = c.lat; 
				c_new[c_new.length - 1].lon = c.lon; 
				t_new[t_new.length - 1] = time; 
				t = t_new; 
				this.c = c_new; 
			}
	        prev_time = time;
		}
	}
	
};
