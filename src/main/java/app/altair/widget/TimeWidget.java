/*
 * Shows a seconds value plus a fixed offset as a time of day, either HH:MM:SS or HH:MM depending
 * on the time_format setting. The format can be edited through the settings methods and is saved
 * and loaded under "time_format". It is also taken from an XML attribute of that name when
 * present.
 */
package app.altair.widget;

import android.util.Log;

import app.altair.Settings2;
import app.field.NumberField;
import app.field.ValueHolder;

import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class TimeWidget extends NumberField implements WidgetSettings {

	double offset;
	String timeFormat = "HH:MI:SS";
	
	public TimeWidget(String name, String label, ValueHolder src, double offset, float x, float y, float wi, float h) {
		super(name, label, src, "01:23:45", 0, x, y, wi, h);
		this.offset = offset;
	}
	
	@Override
	public String getSetting(String key) {
		if (key.equals("time_format"))
			return timeFormat;
		return null;
	}

	@Override
	public void setSetting(String key, String newValue) {
		if (key.equals("time_format")) {
			// Any string is accepted; only "HH:MI" selects the short form, and every other value
			// includes seconds.
			timeFormat = newValue;
			markDirty();
		}
	}
	
	@Override
	public void saveSettings(Settings2.Writer out) {
		super.saveSettings(out);
		out.putString("time_format", timeFormat);
	}

	@Override
	public void loadSettings(Settings2.Reader in) {
		super.loadSettings(in);
		timeFormat = in.getString("time_format", timeFormat);
	}

	@Override
	public void loadFromXml(XmlPullParser parser) {
		super.loadFromXml(parser);
		String format = parser.getAttributeValue(null, "time_format");
		if (format != null)
			timeFormat = format;
	}

	@Override
	public String getDynamicText() {
		double val = getAverageValue();
		// A value of exactly 0 or NaN counts as unset and shows dashes sized to the format.
		if (isUnset()) {
			if (timeFormat.equals("HH:MI"))
				return "--:--";
			else
				return "--:--:--";
		}
		// Wraps into 0..86399 even for negative sums; -3600 % 86400 is -3600, plus 86400 gives
		// 82800, shown as 23:00:00.
		double t = ((val + offset) % 86400 + 86400) % 86400;
		int hour = (int) (t/3600);
		int min = (int) ((t % 3600)/60);
		int sec = (int) (t % 60);
		if (timeFormat.equals("HH:MI"))
			return String.format(Locale.US, "%02d:%02d", hour, min);
		else
			return String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec);
	}
	
	static String[][] settingDefs = {
		{"time_format", "list", "Time Format"}
	};
	
	@Override
	public String[][] getSettingDefs() {
		Log.d("ext_setting", "getExtSettings");
		return settingDefs;
	}

	@Override
	public boolean isUnset() {
		return getAverageValue() == 0 || ValueHolder.isNaN(super.getAverageValue());
	}
}
