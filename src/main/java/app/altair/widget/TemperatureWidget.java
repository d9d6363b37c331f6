/*
 * Shows a temperature held in degrees Celsius, either unchanged or in Fahrenheit. The static
 * currentConverter, Celsius at first, is shared by all instances without an explicit unit, and
 * setUnit replaces it for all of them.
 */
package app.altair.widget;

import app.field.ValueHolder;

public class TemperatureWidget extends ConvertibleWidget {

	public TemperatureWidget(String name, String label, ValueHolder src, String sample, float x, float y, float wi, float h) {
		super(name, label, src, sample, 3, x, y, wi, h);
		setFormat(3,1);
	}

	public static UnitConverter CELSIUS = new UnitConverter() {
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
			return "c";
		}
	};

	public static UnitConverter FAHRENHEIT = new UnitConverter() {
		@Override
		public double toDisplay(double modelVal) {
			// 20 °C converts to 20*1.8+32 = 68 °F; toBase reverses it, since (68-32)/1.8 = 20.
			return modelVal * 1.8 + 32;
		}
		@Override
		public double toBase(double displayVal) {
			return (displayVal - 32) / 1.8;
		}
		@Override
		public String getSymbol() {
			return "f";
		}
	};

	protected static UnitConverter currentConverter = TemperatureWidget.CELSIUS;
	
	public static void setUnit(String key) {
		// Any key other than "c" or "f" stores null, so affected widgets read raw Celsius without
		// a unit suffix.
		currentConverter = converterFor(key);
	}
	
	public static UnitConverter converterFor(String key) {
		if (key.equals("c"))
			return TemperatureWidget.CELSIUS;
		if (key.equals("f"))
			return TemperatureWidget.FAHRENHEIT;
		return null;
	}
	
	@Override
	public UnitConverter findConverter(String key) {
		return converterFor(key);
	}

	static String[][] settingDefs = {{"widget_ext_setting_temperature_units"}};
	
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
		return "widget_ext_setting_temperature_units";
	}
	
}
