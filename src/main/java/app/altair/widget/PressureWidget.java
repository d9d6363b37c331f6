/*
 * Shows a pressure held in pascals, converting it to one of seven units chosen by a lowercase
 * symbol. The class-wide currentConverter is the default for every instance without an explicit
 * unit, and the static setUnit changes it for all of them at once. Per-widget choices go through
 * the inherited settings key returned by getUnitKey.
 */
package app.altair.widget;

import app.field.ValueHolder;

public class PressureWidget extends ConvertibleWidget {

	public PressureWidget(String name, String label, ValueHolder src, String sample, float x, float y, float wi, float h) {
		super(name, label, src, sample, 3, x, y, wi, h);
		setFormat(3,3);
	}

	public static UnitConverter PA = new UnitConverter() {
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
			return "pa";
		}
	};

	public static UnitConverter MBAR = new UnitConverter() {
		@Override
		public double toDisplay(double modelVal) {
			// Model values are pascals; 101325 Pa converts to 1013.25 mbar.
			return modelVal/100;
		}
		@Override
		public double toBase(double displayVal) {
			return displayVal*100;
		}
		@Override
		public String getSymbol() {
			return "mbar";
		}
	};

	public static UnitConverter BAR = new UnitConverter() {
		@Override
		public double toDisplay(double modelVal) {
			// 101325 Pa converts to 1.01325 bar.
			return modelVal/100000;
		}
		@Override
		public double toBase(double displayVal) {
			return displayVal*100000;
		}
		@Override
		public String getSymbol() {
			return "bar";
		}
	};

	public static UnitConverter ATM = new UnitConverter() {
		@Override
		public double toDisplay(double modelVal) {
			// One standard atmosphere is 101325 Pa, so 101325 Pa converts to 1.
			return modelVal/101325;
		}
		@Override
		public double toBase(double displayVal) {
			return displayVal*101325;
		}
		@Override
		public String getSymbol() {
			return "atm";
		}
	};

	public static UnitConverter MMHG = new UnitConverter() {
		@Override
		public double toDisplay(double modelVal) {
			// Divides by pascals per millimetre of mercury; 101325 Pa converts to about 760 mmHg.
			return modelVal/133.322368421;
		}
		@Override
		public double toBase(double displayVal) {
			return displayVal*133.322368421;
		}
		@Override
		public String getSymbol() {
			return "mmhg";
		}
	};

	public static UnitConverter INHG = new UnitConverter() {
		@Override
		public double toDisplay(double modelVal) {
			// 101325 Pa converts to about 29.92 inHg.
			return modelVal/3386.389;
		}
		@Override
		public double toBase(double displayVal) {
			return displayVal*3386.389;
		}
		@Override
		public String getSymbol() {
			return "inhg";
		}
	};

	public static UnitConverter PSI = new UnitConverter() {
		@Override
		public double toDisplay(double modelVal) {
			// 101325 Pa converts to about 14.70 psi.
			return modelVal/6894.8;
		}
		@Override
		public double toBase(double displayVal) {
			return displayVal*6894.8;
		}
		@Override
		public String getSymbol() {
			return "psi";
		}
	};

	
	
	protected static UnitConverter currentConverter = PressureWidget.PA;
	
	public static void setUnit(String key) {
		// An unknown key stores null, so widgets without their own unit read raw pascals and show
		// no unit suffix.
		currentConverter = converterFor(key);
	}
	
	public static UnitConverter converterFor(String key) {
		// A null key throws NullPointerException at the first equals call.
		if (key.equals("pa"))
			return PressureWidget.PA;
		if (key.equals("mbar"))
			return PressureWidget.MBAR;
		if (key.equals("bar"))
			return PressureWidget.BAR;
		if (key.equals("atm"))
			return PressureWidget.ATM;
		if (key.equals("mmhg"))
			return PressureWidget.MMHG;
		if (key.equals("inhg"))
			return PressureWidget.INHG;
		if (key.equals("psi"))
			return PressureWidget.PSI;
		return null;
	}
	
	@Override
	public UnitConverter findConverter(String key) {
		return converterFor(key);
	}

	/**
	 * Holds one entry naming the unit setting key, with no type or label columns, unlike
	 * RangeWidget's rows.
	 */
	static String[][] settingDefs = {{"widget_ext_setting_pressure_units"}};
	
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
		return "widget_ext_setting_pressure_units";
	}

}
