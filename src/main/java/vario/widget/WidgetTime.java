/*
 * Shows a value as a time of day. The time_zone offset is added, and the sum is wrapped into one
 * day of seconds and split into hours, minutes and, optionally, seconds. The time_format choice is
 * exposed as a single list setting. setExtProperty changes it, and it is saved and loaded beside
 * the base settings under the widget name plus a suffix.
 */
package vario.widget;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

import jk.widget.Value;
import jk.widget.WidgetNumber;

public class WidgetTime extends WidgetNumber implements WidgetExtSettings {
	public static final String TIME_FORMAT = "time_format";
	static String ext_settings[][] = new String[][] {new String[] {TIME_FORMAT, "list", "Time Format"}}; 
	
	public WidgetTime(String name, String caption, Value valueSensor, double time_zone, float x, float y, float width, float height) {
		super(name, caption, valueSensor, "01:23:45", 0, x, y, width, height);
		this.time_zone = time_zone;
	}

	double time_zone = 0; 
	/**
	 * Only the exact value HH:MI drops the seconds; any other string, including this default,
	 * shows them.
	 */
	String time_format = "HH:MI:SS"; 
	@Override
	public String getText(){
		double time_of_day_utc = getValue()+time_zone; 
		// Wraps at 86400 s, so 45296 s shows as 12:34:56. A negative sum wraps to the
		// previous day.
		time_of_day_utc = (time_of_day_utc % (24*60*60) + 24*60*60) % (24*60*60);
		// For example, a value of 82800 with a time_zone of 7200 sums to 90000, wraps to 3600, and
		// shows as 01:00:00.
		int hour = (int) (time_of_day_utc %(24*60*60)/3600); 
		int min = (int)(time_of_day_utc % (60*60)/60); 
		if (time_format.equals("HH:MI")){
			return String.format(Locale.US, "%02d:%02d", hour, min);
		}
		else {
			int sec = (int)(time_of_day_utc % 60); 
			return String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec);
		}

	}

    @Override
    public void SaveSettings(SharedPreferences.Editor editor, String name) {
    	super.SaveSettings(editor, name);
    	// The key is the widget name, a dot and time_format. LoadSettings reads the same key and
    	// keeps the current format when the key is absent.
    	editor.putString(name+'.'+TIME_FORMAT, time_format);
    }

    @Override
    public void LoadSettings(SharedPreferences settings, String name) {
    	super.LoadSettings(settings, name);
    	time_format = settings.getString(name+'.'+TIME_FORMAT, time_format);
    }


	@Override
	public String[][] getExtSettings() {
		Log.d("ext_setting", "getExtSettings"); 
		return ext_settings;
	}
	
	@Override
	public void setExtProperty(String propertyName, String val) {
		// Only the time_format property is accepted; other names are ignored without marking a
		// change.
		if (propertyName.equals(TIME_FORMAT)) {
			time_format = val;
			setCustomizeWasChanged();
		}
	}

	@Override
	public String getExtProperty(String propertyName) {
		if (propertyName.equals(TIME_FORMAT)) 
			return time_format;
		return null; 
	}
}
