/*
 * Shows a vertical speed held in metres per second as m/s, feet per minute or hundreds of feet per
 * minute. The static currentConverter, m/s at first, is the default for every instance without an
 * explicit unit, and setUnit swaps it for all of them.
 */
package app.altair.widget;

import app.field.ValueHolder;

public class VerticalSpeedWidget extends ConvertibleWidget {

	public VerticalSpeedWidget(String name, String label, ValueHolder src, String sample, int digits, float x, float y, float wi, float h) {
		super(name, label, src, sample, digits, 2, x, y, wi, h);
		setFormat(2,1);
	}
	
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
	
	public static UnitConverter FPM = new UnitConverter() {
		@Override
		public double toDisplay(double modelVal) {
			// Multiplies by feet per metre and sixty seconds; 1 m/s converts to about 196.85 fpm.
			return modelVal * 3.2808399 * 60;
		}
		@Override
		public double toBase(double displayVal) {
			return displayVal / 3.2808399 / 60;
		}
		@Override
		public String getSymbol() {
			return "fpm";
		}
	};

	public static UnitConverter fpmHundred = new UnitConverter() {
		@Override
		public double toDisplay(double modelVal) {
			// Matches FPM scaled down by 100, so 1 m/s converts to about 1.97.
			return modelVal * 3.2808399 * 60 / 100;
		}
		@Override
		public double toBase(double displayVal) {
			return displayVal * 100 / 3.2808399 / 60;
		}
		@Override
		public String getSymbol() {
			return "100fpm";
		}
	};

	
	protected static UnitConverter currentConverter = VerticalSpeedWidget.MS;
	
	public static void setUnit(String key) {
		// An unknown key stores null, leaving such widgets in raw m/s without a unit suffix; a
		// null key throws NullPointerException.
		currentConverter = converterFor(key);
	}
	
	public static UnitConverter converterFor(String key) {
		if (key.equals("ms"))
			return VerticalSpeedWidget.MS;
		if (key.equals("fpm"))
			return VerticalSpeedWidget.FPM;
		if (key.equals("100fpm"))
			return VerticalSpeedWidget.fpmHundred;
		return null;
	}
	
	public static UnitConverter getCurrentConverter() {
		return currentConverter;
	}

	@Override
	public UnitConverter findConverter(String key) {
		return converterFor(key);
	}

	static String[][] settingDefs = {{"widget_ext_setting_vert_speed_units"}};
	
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
		return "widget_ext_setting_vert_speed_units";
	}
	
}
