/*
 * Shows a speed whose source value is in metres per second, converting it for display through one
 * of four converters chosen by unit name. Each converter's convert and revert are inverses, and
 * Units returns the name that getValueConverter matches on. The default converter is a static
 * field shared by every speed widget and starts at km/h. The static getSystemValueConverter and
 * the instance getValueConverterSystem both return it.
 */
package vario.widget;

import jk.widget.Value;

public class WidgetSpeed extends WidgetNumberWithUnits {

	public static final String UNITS_PROPERTY_NAME = "widget_ext_setting_speed_units"; 
	public static final String UNITS_MS = "ms"; 
	public static final String UNITS_KNOTS = "knots"; 
	public static final String UNITS_KMH = "kmh"; 
	public static final String UNITS_MPH = "mph"; 
	
	/**
	 * Multiplies by 3.6, so 10 m/s shows as 36 km/h; revert divides by 3.6.
	 */
	public static WidgetNumberWithUnits.IValueConverter ms2kmh = new WidgetNumberWithUnits.IValueConverter(){
		@Override
		public double convert(double from_value) {
			return from_value*3.6D; 
		}
		
		@Override
		public double revert(double to_value) {
			return to_value/3.6D; 
		};
		
		@Override
		public String Units() {
			return UNITS_KMH; 
		}	
	};
	
	public static WidgetNumberWithUnits.IValueConverter ms2ms = new WidgetNumberWithUnits.IValueConverter(){
		@Override
		public double convert(double from_value) {
			return from_value; 
		}
		
		@Override
		public double revert(double to_value) {
			return to_value; 
		};
		
		@Override
		public String Units() {
			return UNITS_MS; 
		}	
	};
	
	/**
	 * Converts metres per hour to miles using 1609.344 metres per mile, so 10 m/s gives
	 * 36000/1609.344, about 22.37 mph.
	 */
	public static WidgetNumberWithUnits.IValueConverter ms2mph = new WidgetNumberWithUnits.IValueConverter(){
		@Override
		public double convert(double from_value) {
			return from_value*3600/1609.344D; 
		}
		
		@Override
		public double revert(double to_value) {
			return to_value*1609.344D/3600; 
		};
		
		@Override
		public String Units() {
			return UNITS_MPH; 
		}	
	};
	
	/**
	 * Uses 1852 metres per nautical mile, so 10 m/s gives 36000/1852, about 19.44 knots.
	 */
	public static WidgetNumberWithUnits.IValueConverter ms2knots = new WidgetNumberWithUnits.IValueConverter(){
		@Override
		public double convert(double from_value) {
			return from_value*3600/1852; 
		}
		
		@Override
		public double revert(double to_value) {
			return to_value*1852/3600; 
		};
		
		@Override
		public String Units() {
			return UNITS_KNOTS; 
		}	
	};
	
	public WidgetSpeed(String name, String caption, Value value,
			String sample, int digets, float x, float y, float width, float height) {
		// Fixes the fraction digit limit at 1; the other constructor lets the caller choose it.
		super(name, caption, value, sample, digets, 1, x, y, width, height);
	}

	public WidgetSpeed(String name, String caption, Value value,
			String sample, int digets, int fraction_max_digets, float x, float y, float width, float height) {
		super(name, caption, value, sample, digets, fraction_max_digets, x, y, width, height);
	}

	
	static String ext_settings[][] = new String[][] {new String[] {UNITS_PROPERTY_NAME}}; 
	
	/**
	 * Shared by all instances, so setValueConverterDefault changes what getValueConverterSystem
	 * returns for every speed widget.
	 */
	protected static IValueConverter valueConverterDefault = ms2kmh; 
	public static void setValueConverterDefault(String system) {
		valueConverterDefault = getValueConverter(system); 
	}
	
	public static IValueConverter getSystemValueConverter(){
		return valueConverterDefault; 
	}
	
	@Override
	public IValueConverter getValueConverterSystem(){
		return valueConverterDefault; 
	}
	
	@Override
	public IValueConverter selectValueConverter(String system) {
		return getValueConverter(system); 
	}

	/**
	 * Exact string match on the UNITS_ constants. An unknown name returns null, which
	 * setValueConverterDefault then stores as the default.
	 */
	public static IValueConverter  getValueConverter(String system){
		if (system.equals(UNITS_KMH))
			return ms2kmh; 
		else if (system.equals(UNITS_MS))
			return ms2ms; 
		else if (system.equals(UNITS_MPH))
			return ms2mph;
		else if (system.equals(UNITS_KNOTS))
			return ms2knots;
		
		return null; 

	}
	
	
	@Override
	protected String getExtPropertyName() {
		return UNITS_PROPERTY_NAME; 
	}

	@Override
	public String[][] getExtSettings() {
		return ext_settings; 
	}
}
