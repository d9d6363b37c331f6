/*
 * Formats a signed number of seconds as hours, minutes and optionally seconds, dropping whole days
 * through the modulo by 86400.
 */
package app.altair.widget;

import app.field.ValueHolder;

import java.util.Locale;

public class DurationWidget extends TimeWidget2 {

	public DurationWidget(String name, String label, ValueHolder src) {
		super(name, label, src);
	}
	
	@Override
	public String getDynamicText() {
		if (isUnset()) {
			if (timeFormat.equals("HH:MI"))
				return "--:--";
			else
				return "--:--:--";
		}
		int hour, min, sec;
		boolean neg = getAverageValue() < 0;
		int i = (int) Math.abs(getAverageValue());
		hour = (i % 86400)/3600;
		min = (i % 3600)/60;
		sec = (i % 60);
		if (timeFormat.equals("HH:MI"))
			if (neg)
				return String.format(Locale.US, "-%02d:%02d", hour, min);
			else {
				// Positive values in HH:MI round up to the next minute; 3599 s gives 59 min 59 s,
				// rounds to 60 and carries to 01:00.
				if (sec > 0) min++;
				if (min == 60) { min = 0; hour = (hour + 1) % 24; }
				return String.format(Locale.US, "%02d:%02d", hour, min);
			}
		else
			if (neg)
				return String.format(Locale.US, "-%02d:%02d:%02d", hour, min, sec);
			else 
				return String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec);
	}
	

}
