/*
 * Supplies two unit converters for a humidity widget and lets the inherited convertible-widget
 * logic pick one by setting key. The base value is a fraction. PERCENT_UNITS scales it by 100 for
 * display and is the default. RAW_UNITS passes it through unchanged.
 */
package app.altair.widget;

import app.field.ValueHolder;

public class HumidityUnitsWidget extends ConvertibleWidget {

    /**
     * Display value 45 maps to base 0.45 and back, so the two methods are exact inverses.
     */
    public static UnitConverter PERCENT_UNITS = new UnitConverter() {
        public double toDisplay(double value) {
            return value * 100;
        }

        public String getSymbol() {
            return "ps";
        }

        @Override
        public double toBase(double value) {
            return value / 100;
        }
    };

    public static UnitConverter RAW_UNITS = new UnitConverter() {
        public double toDisplay(double value) {
            return value;
        }

        public String getSymbol() {
            return "u";
        }

        @Override
        public double toBase(double c) {
            return c;
        }
    };

    protected static UnitConverter defaultUnits = PERCENT_UNITS;

    public HumidityUnitsWidget(String name, String label, ValueHolder value, String format,
                                       float x, float y, float w, float h) {
        super(name, label, value, format, 2, x, y, w, h);
        setFormat(3, 1);
    }

    @Override
    public UnitConverter findConverter(String toUnits) {
        return unitsForKey(toUnits);
    }

    /**
     * Only the exact keys "ps" and "u" match. Any other key gives null, and a null key throws
     * NullPointerException.
     */
    public static UnitConverter unitsForKey(String key) {
        if (key.equals("ps")) {
            return PERCENT_UNITS;
        }
        else if (key.equals("u")) {
            return RAW_UNITS;
        }
        else {
            return null;
        }
    }

    @Override
    public String[][] getSettingDefs() {
        return settingDefs;
    }


    @Override
    public UnitConverter defaultConverter() {
        return defaultUnits;
    }

    /**
     * This key is also the single entry in settingDefs, so the stored unit choice and the listed
     * setting refer to the same name.
     */
    @Override
    protected String getUnitKey() {
        return "widget_ext_setting_humidity_units";
    }

    static String[][] settingDefs = {
            {"widget_ext_setting_humidity_units"},
    };

}
