/*
 * Smooths incoming samples. With an averaging time above zero, the output is the mean of the
 * samples from the last averaging_time seconds; otherwise the raw sample is kept. As a Value
 * listener it stamps each sample with the current time. The filter_tvu methods offer exponential
 * smoothing instead, tracked through prev_time.
 */
package jk.widget;

public class FilteredValue extends Variable implements Value.NewValueListener {
	
	static public class TimeValue {
		public double time = 0;
		public double value = 0;
	}
	
	double value = 0;
	protected double averaging_time = 0;
	protected long prev_time = 0;
	protected boolean initialized = false;
	/**
	 * Sample window; starts with one empty slot and grows as needed.
	 */
	protected TimeValue[] v = new TimeValue[1];

	public boolean isInitialized() {
		return initialized;
	}

	public FilteredValue()
	{}
	public FilteredValue(double average_time)
	{ setT(average_time); }
	
	public double getValue() { return value; }

    public double value() { return value; }

	public void setT(double average_time)
	{
		averaging_time = average_time;
	}
	
	public double getT() { return averaging_time; }
	
	
	@Override
	public void newValue(double value) {
		set_new_value(value);
	}

	@Override
	public void reset() {
			// Only the output is zeroed; the window, prev_time and initialized flag stay as they
			// were.
			value = 0;	
	}
	
	private void set_new_value(double value)
	{
		long time = System.currentTimeMillis();
		set_new_value(value, time);
	}

	public void filter_tvu(double new_value, long time, double avg_time)	{
        if (prev_time == 0) {
            value = new_value;
            prev_time = time;
        }
        else
        {
            long dt = time - prev_time;
            prev_time = time;

            // k is 2·dt/avg_time in seconds, capped at 1. With avg_time 2 and dt 500 ms, k = 0.5,
            // an even blend of the old and new values.
            double k = 2.0 * (dt / 1000.0) / avg_time;
            if (k > 1.0)
                k = 1.0;
            value = value * (1.0 - k) + new_value * k;
        }
	}

    public void filter_tvu(double new_value, long time)	{

        // Skips smoothing on the first call or when averaging_time is 0.
        if ((averaging_time == 0 || prev_time == 0)) {
            value = new_value;
            prev_time = time;
        }
        else
        {
            long dt = time - prev_time;
            prev_time = time;

            double k = 2.0 * dt / (averaging_time * 1000.0);
            if (k > 1.0)
                k = 1.0;
            value = value * (1.0 - k) + new_value * k;
        }
    }
	
	public void set_new_value(double new_value, long time)
	{
		if (averaging_time <= 0)
		{
			value = new_value;
			initialized = true;
		}
		else {
			middle_time(new_value, time);
			initialized = true;
		}
	}
	
	/**
	 * The first slot older than the window takes the new sample, and later stale slots are blanked
	 * with time 0. When no slot is stale, the array grows to length*1.5+1. With a 1 s window: 2 at
	 * t=100000 gives 2; 4 at t=100500 gives 3; 6 at t=101200 replaces the first sample, giving 5.
	 */
	void middle_time(double new_value, long time)
	{		
		int i;
		boolean ok = false;
		for (i = 0; v != null && i < v.length; i++)
		{
			if (v[i] == null)
				v[i] = new TimeValue();
			if (! (v[i].time >= time - averaging_time * 1000.0) )
			{
				if (!ok)
				{
					v[i].time = time;
					v[i].value = new_value;	
					ok = true;
				}
				else
				{
					v[i].time = 0; // unused
				}
			}
		}
		if (! ok)
		{
			TimeValue[] v_new = new TimeValue[v.length + v.length/2 + 1];
			for(i = 0; i < v.length; i++)
				v_new[i] = v[i];
			v_new[v.length] = new TimeValue();	
			v_new[v.length].value = new_value;
			v_new[v.length].time = time;
			v = v_new;
		}
		
		double sum = 0;
		int count = 0;
		for (i = 0; i < v.length; i++)
		{
			if (v[i] != null && v[i].time != 0)
			{
				sum += v[i].value;
				count ++;
			}
		}
		
		if (count <= 0)
			value = new_value;
		else
		  value = sum / count; 
	}
	
	
}
