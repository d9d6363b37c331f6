/*
 * Shows an altitude held in metres and converts it for display to metres or feet. The converter is
 * the widget's own one when it is set, and otherwise a static current unit. Calling setUnit
 * changes that current unit for every altitude widget at once, and unit keys are the symbols "m"
 * and "ft".
 */
package app.altair.widget;

import app.field.ValueHolder;

public class AltitudeWidget extends ConvertibleWidget {

	/**
	 * The single setting definition uses the same key that getUnitKey returns.
	 */
	static String []unitNames[] = {
		{"widget_ext_setting_altitude_units"},
	};
	
	@Override
	public String [][]getSettingDefs() {
		return unitNames;
	}
	
	public AltitudeWidget(String name, String label, ValueHolder item,
			String text, float x, float y, float w, float h) {
		super(name, label, item, text,0, x, y, w, h);
	}
	
	public AltitudeWidget(String name, String label,
			ValueHolder item) {
		super(name, label, item, "1234",0);
	}
	
	static public UnitConverter metricUnit = new UnitConverter() {
		
		@Override
		public double toDisplay(double value) {
			return value;
		}
		
		@Override
		public double toBase(double value) {
			return value;
		}

        @Override
        public String getSymbol() {
        	return "m";
		}
	};
	
	static public UnitConverter imperialUnit = new UnitConverter() {

		@Override
		public double toDisplay(double value) {
			// This is the number of feet per metre, so 100 m displays as 328.08 ft, and toBase
			// divides by the same factor to get back to metres.
			return  value * 3.2808399;
		}

		@Override
		public String getSymbol() {
        	return "ft";
		}

		@Override
		public double toBase(double value) {
			return value / 3.2808399;
		}

	};

	/**
	 * This static is shared by every altitude widget, so setUnit changes all widgets that have
	 * no converter of their own.
	 */
	static protected UnitConverter currentUnit = metricUnit;
	
	static public void setUnit(String key) {
		currentUnit = unitByName(key);
	}
	
	static public UnitConverter getUnits() {
		return currentUnit;
	}

	@Override
	public UnitConverter findConverter(String key) {
		return unitByName(key);
	}

	/**
	 * Keys must match exactly, including case. Any other key returns null, so setUnit with an
	 * unknown key leaves currentUnit null, and a null key throws NullPointerException.
	 */
	static public UnitConverter unitByName(String key) {
		if (key.equals("m")) {
			return metricUnit;
		} else if (key.equals("ft")) {
			return imperialUnit;
		} else {
			return null;
		}
	}

	@Override
	public UnitConverter defaultConverter() {
		return currentUnit;
	}

	@Override
	public UnitConverter activeConverter() {
		if (converter != null) {
			return converter;
		} else {
			return currentUnit;
		}
	}

	@Override
	protected String getUnitKey() {
		return "widget_ext_setting_altitude_units";
	}
	
}
