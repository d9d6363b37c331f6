/*
 * Shows a temperature whose source value is in degrees Celsius, displayed either unchanged or as
 * Fahrenheit according to a unit name. A static default converter, shared by every temperature
 * widget, starts as Celsius and is replaced through setValueConverterDefault.
 */
package vario.widget;

import jk.widget.Value;

public class WidgetTemperature extends WidgetNumberWithUnits {
	public static final String UNITS_PROPETY_NAME = "widget_ext_setting_temperature_units";
	public static final String UNITS_C = "c";
	public static final String UNITS_F = "f"; 
	public static WidgetNumberWithUnits.IValueConverter c2c = new WidgetNumberWithUnits.IValueConverter(){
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
			return UNITS_C; 
		}};
		
		/**
		 * Multiplies by 1.8 and adds 32, so 20 C shows as 68 F; revert gives (68 - 32) / 1.8 = 20.
		 */
		public static WidgetNumberWithUnits.IValueConverter c2f = new WidgetNumberWithUnits.IValueConverter(){
			@Override
			public double convert(double from_value) {
				return from_value*1.8+32; 
			}
			
			@Override
			public double revert(double to_value) {
				return (to_value -32)/1.8; 
			};
			
			@Override
			public String Units() {
				return UNITS_F; 
			}};
			
	public WidgetTemperature(String name, String caption, Value valueSensor,
			String sample, float x, float y, float width, float height) {
		super(name, caption, valueSensor, sample, 3, x, y, width, height);
		setDigits(3,1); 
	}

	static String ext_settings[][] = new String[][] {new String[] {UNITS_PROPETY_NAME}}; 
	
	/**
	 * Static, so all temperature widgets return the same converter from getValueConverterSystem.
	 */
	protected static IValueConverter valueConverterDefault = c2c; 
	public static void setValueConverterDefault(String system) {
		valueConverterDefault = getValueConverter(system); 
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
	 * Only the exact strings c and f match; anything else returns null, and a null argument throws
	 * NullPointerException.
	 */
	public static IValueConverter  getValueConverter(String system){
		if (system.equals(UNITS_C))
			return c2c; 
		else if (system.equals(UNITS_F))
			return c2f; 
		return null; 

	}
	
	@Override
	protected String getExtPropertyName() {
		return UNITS_PROPETY_NAME; 
	}

	@Override
	public String[][] getExtSettings() {
		return ext_settings; 
	}

}
