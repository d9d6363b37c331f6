/*
 * Shows a distance held in metres and converts it for display to kilometres, statute miles or
 * nautical miles. A static current unit, kilometres at start, is shared by all distance widgets
 * and changed by setUnit. unitByName maps the symbols "sm" and "nm" and uses kilometres for any
 * other key.
 */
package app.altair.widget;

import app.field.ValueHolder;

public class DistanceWidget extends ConvertibleWidget {

	static String []unitNames[] = {
		{"widget_ext_setting_distance_units"},
	};
	
	@Override
	public String [][]getSettingDefs() {
		return unitNames;
	}

	public DistanceWidget(String name, String label, ValueHolder item, String text, float x, float y, float w, float h) {
		super(name, label, item, text, 3, x, y, w, h);
		this.layoutContent(3, 3);
	}
	
	public DistanceWidget(String name, String label, ValueHolder item) {
		super(name, label, item, "2.345", 3);
		this.layoutContent(3, 3);
	}
	
	static public UnitConverter kilometers = new UnitConverter() {
		@Override
		public double toDisplay(double value) {
			return value/1000;
		}
		
		@Override
		public double toBase(double value) {
			return value*1000;
		}

		@Override
		public String getSymbol() {
			return "km";
		}	
	};

	public static UnitConverter statuteMiles = new UnitConverter() {

		@Override
		public double toDisplay(double value) {
			// This is the number of metres per statute mile, so 3218.688 m displays as 2 sm.
			return value / 1609.344;
		}

		@Override
		public String getSymbol() {
			return "sm";
		}

		@Override
		public double toBase(double value) {
			return value*1609.344;
		}
	};
	
	public static UnitConverter nauticalMiles = new UnitConverter() {

		@Override
		public double toDisplay(double value) {
			// This is the number of metres per nautical mile, so 3704 m displays as 2 nm, while
			// 2500 m shown in kilometres reads 2.5 km.
			return value / 1852;
		}

		@Override
		public String getSymbol() {
			return "nm";
		}

		@Override
		public double toBase(double value) {
			return value * 1852;
		}
	};
	
	/**
	 * This static is shared by every distance widget, so setUnit changes all of them at once.
	 */
	static protected UnitConverter currentUnit = kilometers;
	
	public static UnitConverter getUnits() {
		return currentUnit;
	}

	static public void setUnit(String key) {
		currentUnit = unitByName(key);
	}

	@Override
	public UnitConverter findConverter(String key) {
		return unitByName(key);
	}

	/**
	 * Any other non-null key, including "km", yields kilometres, so setUnit always stores a
	 * converter here; a null key throws NullPointerException.
	 */
	static public UnitConverter unitByName(String key) {
		if (key.equals("sm")) {
			return statuteMiles;
		} else if (key.equals("nm")) {
			return nauticalMiles;
		} else {
			return kilometers;
		}
	}

	@Override
	public UnitConverter defaultConverter() {
		return currentUnit;
	}

	@Override
	protected String getUnitKey() {
		return "widget_ext_setting_distance_units";
	}


}
