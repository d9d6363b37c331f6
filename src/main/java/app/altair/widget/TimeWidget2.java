/*
 * Shows a numeric seconds value as clock text. One setting, time_format, chooses between hours and
 * minutes or hours, minutes and seconds. The setting can be set through the WidgetSettings
 * methods, saved and loaded through Settings2, or read from an XML attribute; each of these calls
 * the inherited method first. The text comes from the inherited average value.
 */
package app.altair.widget;

import app.altair.Settings2;
import app.field.NumberField;
import app.field.ValueHolder;

import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class TimeWidget2 extends NumberField implements WidgetSettings {

    String timeFormat = "HH:MI";

    static String[][] settingDefs = {
            {"time_format", "list", "Time Format"},
    };

    public TimeWidget2(String name, String title, ValueHolder source) {
        super(name, title, source, "01:23:45", 0);
    }

    public TimeWidget2(String name, String title, ValueHolder source, String sample,
                       float x, float y, float width, float height) {
        super(name, title, source, sample, 0, x, y, width, height);
    }


    public String getSetting(String key) {
        if (key.equals("time_format")) {
            return timeFormat;
        }
        return null;
    }

    /**
     * The widget is marked dirty only when the value actually changes, so setting the same format
     * again triggers no redraw.
     */
    public void setSetting(String key, String value) {
        if (key.equals("time_format")) {
            if (!timeFormat.equals(value)) {
                timeFormat = value;
                markDirty();
            }
        }
    }

    public void saveSettings(Settings2.Writer w) {
        super.saveSettings(w);

        w.write("time_format", timeFormat);
    }

    public void loadSettings(Settings2.Reader r) {
        super.loadSettings(r);
        timeFormat = r.read("time_format", timeFormat);
    }

    /**
     * An absent attribute keeps the current format rather than resetting it.
     */
    @Override
    public void loadFromXml(XmlPullParser parser) {
        super.loadFromXml(parser);
        String format = parser.getAttributeValue(null, "time_format");
        if (format != null)
            timeFormat = format;
    }

    /**
     * Exactly "HH:MI" selects the short form. Any other format string gives the form with seconds,
     * both for unset placeholders and for real values.
     */
    public String getDynamicText() {
        if (isUnset()) {
            if (timeFormat.equals("HH:MI")) {
                return "--:--";
            }
            else {
                return "--:--:--";
            }
        }
        else {
            boolean negative = getAverageValue() < 0;
            // The sign is handled separately and the magnitude is truncated to whole seconds.
            // 3725.9 gives 01:02:05, or 01:02 in short form, and -90 gives -00:01.
            int secondsTotal = (int)Math.abs(getAverageValue());
            // Hours do not wrap at 24, so 90000 seconds shows as 25:00.
            int hours = secondsTotal / 3600;
            int minutes = (secondsTotal % 3600) / 60;
            int seconds = secondsTotal % 60;
            if (timeFormat.equals("HH:MI")) {
                if (negative) {
                    return String.format(Locale.US, "-%02d:%02d", hours, minutes);
                } else {
                    return String.format(Locale.US, "%02d:%02d", hours, minutes);
                }
            }
            else {
                if (negative) {
                    return String.format(Locale.US, "-%02d:%02d:%02d", hours, minutes, seconds);
                } else {
                    return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
                }
            }
        }
    }

    @Override
    public String[][] getSettingDefs() {
        return settingDefs;
    }
}
