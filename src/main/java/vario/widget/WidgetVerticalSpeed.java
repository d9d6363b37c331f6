/*
 * Shows a climb or sink rate whose source value is in metres per second, either unchanged or in
 * feet per minute, chosen by unit name. The default converter is static and starts as metres per
 * second. Every instance returns it as its system converter, so setValueConverterDefault switches
 * all vertical speed widgets together.
 */
package vario.widget;

import jk.widget.Value;

public class WidgetVerticalSpeed extends WidgetNumberWithUnits {
	public static final String UNITS_PROPETY_NAME = "widget_ext_setting_vert_speed_units"; 
	public static final String UNITS_MS = "ms";
	public static final String UNITS_FPM = "fpm"; 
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
		}};
		
	
	/**
	 * Multiplies by feet per metre and by 60 seconds, so 1 m/s shows as about 196.85 fpm; revert
	 * divides by both factors.
	 */
	public static WidgetNumberWithUnits.IValueConverter ms2fpm = new WidgetNumberWithUnits.IValueConverter(){
			@Override
			public double convert(double from_value) {
				return from_value*3.2808399D*60D; 
			}
			
			@Override
			public double revert(double to_value) {
				return to_value/3.2808399D/60D; 
			};
			
			@Override
			public String Units() {
				return UNITS_FPM; 
			}};
			



	public WidgetVerticalSpeed(String name, String caption, Value value,
			String sample, int digets, float x, float y, float width, float height) {
		super(name, caption, value, sample, digets, 2, x, y, width, height);
		setDigits(2,1); 
	}

	public WidgetVerticalSpeed(String name, String caption, Value value,
			String sample, int digets, int max_fraction, float x, float y, float width, float height) {
		super(name, caption, value, sample, digets, max_fraction, x, y, width, height);
	}
	
	/**
	 * Shared by every instance; getSystemValueConverter exposes the same object without needing a
	 * widget.
	 */
	protected static IValueConverter valueConverterDefault = ms2ms; 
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
	 * Exact match on ms or fpm; any other name returns null, which setValueConverterDefault would
	 * store as the default.
	 */
	public static IValueConverter  getValueConverter(String system){
		if (system.equals(UNITS_MS))
			return ms2ms; 
		else if (system.equals(UNITS_FPM))
			return ms2fpm; 
		return null; 

	}
	
	static String ext_settings[][] = new String[][] {new String[] {UNITS_PROPETY_NAME}}; 
	

	@Override
	protected String getExtPropertyName() {
		return UNITS_PROPETY_NAME; 
	}

	@Override
	public String[][] getExtSettings() {
		return ext_settings; 
	}
}
