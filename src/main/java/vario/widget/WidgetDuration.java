/*
 * Shows a numeric value, read as seconds, as a signed clock string, either hours and minutes or
 * hours, minutes and seconds. The time format is a per-widget extra setting. It is listed through
 * ext_settings, read and written through the ext property methods, and saved under parameter_name
 * + ".time_format" next to the base settings.
 */
package vario.widget;

import android.content.SharedPreferences;

import java.util.Locale;

import jk.widget.Value;
import jk.widget.WidgetNumber;

public class WidgetDuration extends WidgetNumber implements WidgetExtSettings {
    public WidgetDuration(String parameter_name, String caption, Value value, String sample, float x, float y, float width, float height) {
        super(parameter_name, caption, value, sample, 0, x, y, width, height);
    }
    public WidgetDuration(String parameter_name, String caption, Value value, float x, float y, float width, float height) {
        // When no sample is given, "01:23:45" is passed as the sample string.
        super(parameter_name, caption, value, "01:23:45", 0, x, y, width, height);
    }
    @Override
    public String getText() {
        // Fields come from the absolute value, and the sign is added back as a prefix. Hours wrap
        // at 24 because of the mod 86400. For example, -3725 gives hours 1, minutes 2 and seconds
        // 5, so the result is "-01:02:05", or "-01:02" in the HH:MI format.
        int minutes = (int)(Math.abs(getValue()) % 3600 / 60);
        int hours = (int)(Math.abs(getValue()) % 86400 / 3600);
        boolean negative = getValue() < 0;
        String str;
        // Any format string other than exactly "HH:MI" takes the branch with seconds.
        if(time_format.equals("HH:MI"))
            str = (negative ? String.format(Locale.US, "-%02d:%02d", hours, minutes) : String.format(Locale.US, "%02d:%02d", hours, minutes));
            else {
            int seconds = (int)(Math.abs(getValue()) % 60);
            str = (negative ? String.format(Locale.US, "-%02d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds));
        }
        return str;
    }
    @Override
    public void SaveSettings(SharedPreferences.Editor settings, String parameter_name) {
        super.SaveSettings(settings, parameter_name);
        settings.putString(parameter_name + ".time_format", time_format);
    }
    @Override
    public void LoadSettings(SharedPreferences settings, String parameter_name) {
        super.LoadSettings(settings, parameter_name);
        // If the key is missing, the format already held is kept.
        time_format = settings.getString(parameter_name + ".time_format", time_format);
    }
    /**
     * This default applies until settings are loaded or the property is set.
     */
    String time_format = "HH:MI";

    /**
     * Each row is {parameter name, type, caption}, which is the shape getExtSettings is expected
     * to return.
     */
    static String[][] ext_settings = new String[][]{
            {"time_format", "list", "Time Format"}
    };

    @Override
    public String[][] getExtSettings() {
        return ext_settings;
    }

    @Override
    public void setExtProperty(String name, String value) {
        // Unknown names are ignored, and setting the same value again does not flag a
        // customization change.
        if(name.equals("time_format") && ! time_format.equals(value)) {
            time_format = value;
            setCustomizeWasChanged();
        }
    }
    @Override
    public String getExtProperty(String name) {
        // Returns null for any name other than time_format.
        return name.equals("time_format") ? time_format : null;
    }
}
