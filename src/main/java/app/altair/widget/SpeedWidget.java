/*
 * Shows a speed held in metres per second as km/h, m/s, mph or knots. The static currentConverter,
 * starting at km/h, is the default for every instance without its own unit, and setUnit changes it
 * for all of them. An explicit unit comes through the inherited settings under the speed unit key.
 */
package app.altair.widget;

import app.field.ValueHolder;

public class SpeedWidget extends ConvertibleWidget {

	public SpeedWidget(String name, String label, ValueHolder src) {
		super(name, label, src, "12.3", 2, 1);
	}

	public SpeedWidget(String name, String label, ValueHolder src, String sample, int digits, float x, float y, float wi, float h) {
		super(name, label, src, sample, digits, 1, x, y, wi, h);
	}

	public static UnitConverter KMH = new UnitConverter() {
		@Override
		public double toDisplay(double modelVal) {
			// 10 m/s converts to 36 km/h.
			return modelVal * 3.6;
		}
		@Override
		public double toBase(double displayVal) {
			return displayVal / 3.6;
		}
		@Override
		public String getSymbol() {
			return "kmh";
		}
	};
	
	public static UnitConverter MS = new UnitConverter() {
		@Override
		public double toDisplay(double modelVal) {
			return modelVal;
		}
		@Override
		public double toBase(double displayVal) {
			return displayVal;
		}
		@Override
		public String getSymbol() {
			return "ms";
		}
	};

	public static UnitConverter MPH = new UnitConverter() {
		@Override
		public double toDisplay(double modelVal) {
			// Multiplies by seconds per hour over metres per mile; 10 m/s converts to about 22.37
			// mph.
			return modelVal * 3600d/1609.344d;
		}
		@Override
		public double toBase(double displayVal) {
			return displayVal * 1609.344d/3600d;
		}
		@Override
		public String getSymbol() {
			return "mph";
		}
	};

	
	public static UnitConverter KNOTS = new UnitConverter() {
		@Override
		public double toDisplay(double modelVal) {
			// Multiplies by seconds per hour over metres per nautical mile; 10 m/s converts to
			// about 19.44 knots.
			return modelVal * 3600d/1852d;
		}
		@Override
		public double toBase(double displayVal) {
			return displayVal * 1852d/3600d;
		}
		@Override
		public String getSymbol() {
			return "knots";
		}
	};
	
	protected static UnitConverter currentConverter = SpeedWidget.KMH;
	
	public static void setUnit(String key) {
		// An unknown key stores null, leaving such widgets unconverted and without a unit suffix;
		// a null key throws NullPointerException.
		currentConverter = converterFor(key);
	}
	
	public static UnitConverter converterFor(String key) {
		if (key.equals("kmh"))
			return SpeedWidget.KMH;
		if (key.equals("ms"))
			return SpeedWidget.MS;
		if (key.equals("mph"))
			return SpeedWidget.MPH;
		if (key.equals("knots"))
			return SpeedWidget.KNOTS;
		return null;
	}
	
	public static UnitConverter getCurrentConverter() {
		return currentConverter;
	}

	@Override
	public UnitConverter findConverter(String key) {
		return converterFor(key);
	}

	static String[][] settingDefs = {{"widget_ext_setting_speed_units"}};
	
	@Override
	public String[][] getSettingDefs() {
		return settingDefs;
	}
	
	@Override
	public UnitConverter defaultConverter() {
		return currentConverter;
	}

	@Override
	protected String getUnitKey() {
		return "widget_ext_setting_speed_units";
	}
	
}
