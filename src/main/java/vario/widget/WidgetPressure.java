/*
 * Shows a pressure whose source value is in pascals, converting it for display through one of
 * seven converter objects. Each converter divides by a fixed factor in convert and multiplies by
 * it in revert. A unit name picks the converter through getValueConverter, which both the static
 * default setter and the per-instance selectValueConverter use. The default converter is a static
 * field, so changing it changes the system converter of every instance at once. getExtSettings and
 * getExtPropertyName both expose the one units setting key to the base class.
 */
package vario.widget;

import jk.widget.Value;

public class WidgetPressure extends WidgetNumberWithUnits {
	/**
	 * Setting key returned by getExtPropertyName and the only entry of ext_settings.
	 */
	public static final String UNITS_PROPETY_NAME = "widget_ext_setting_pressure_units"; 

	/**
	 * Unit names matched by getValueConverter and returned by each converter's Units method. They
	 * must stay distinct for the lookup to reach every converter.
	 */
	public static final String UNITS_PA = "pa"; 
	public static final String UNITS_MBAR = "mbar"; 
	public static final String UNITS_BAR = "bar"; 
	public static final String UNITS_ATM = "atm"; 
	public static final String UNITS_MMHG = "mmhg"; 
	public static final String UNITS_INHG = "inhg"; 
	public static final String UNITS_PSI = "psi"; 
	/**
	 * Identity converter and the starting default: a reading in pascals is shown unchanged.
	 */
	public static WidgetNumberWithUnits.IValueConverter pa2pa = new WidgetNumberWithUnits.IValueConverter(){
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
				return UNITS_PA; 
			}};
			
	/**
	 * Divides by 100, so 101325 Pa shows as 1013.25 mbar; revert multiplies back.
	 */
	public static WidgetNumberWithUnits.IValueConverter pa2mbar = new WidgetNumberWithUnits.IValueConverter(){
		@Override
		public double convert(double from_value) {
			return from_value/100; 
		}
		
		@Override
		public double revert(double to_value) {
			return to_value *100; 
		};
		
		@Override
		public String Units() {
			return UNITS_MBAR; 
		}};

	/**
	 * Divides by 100000, so 101325 Pa shows as 1.01325 bar.
	 */
	public static WidgetNumberWithUnits.IValueConverter pa2bar = new WidgetNumberWithUnits.IValueConverter(){
			@Override
			public double convert(double from_value) {
				return from_value/100000; 
			}
			
			@Override
			public double revert(double to_value) {
				return to_value *100000;
			};
			
			@Override
			public String Units() {
				return UNITS_BAR; 
			}};

	/**
	 * Divides by the pascals in one standard atmosphere, so 101325 Pa shows as exactly 1.0.
	 */
	public static WidgetNumberWithUnits.IValueConverter pa2atm = new WidgetNumberWithUnits.IValueConverter(){
			@Override
			public double convert(double from_value) {
				return from_value/101325.0D; 
			}
			
			@Override
			public double revert(double to_value) {
				return to_value *101325.0D; 
			};
			
			@Override
			public String Units() {
				return UNITS_ATM; 
			}};

		/**
		 * Divides by the pascals in one millimetre of mercury, so 101325 Pa shows as about 760.0.
		 */
		public static WidgetNumberWithUnits.IValueConverter pa2mmhg = new WidgetNumberWithUnits.IValueConverter(){
			@Override
			public double convert(double from_value) {
				return from_value/133.322368421D; 
			}
			
			@Override
			public double revert(double to_value) {
				return to_value *133.322368421D; 
			};
			
			@Override
			public String Units() {
				return UNITS_MMHG; 
			}};

			/**
			 * 101325 Pa divided by 3386.389 shows as about 29.92 inHg.
			 */
			public static WidgetNumberWithUnits.IValueConverter pa2inhg = new WidgetNumberWithUnits.IValueConverter(){
				@Override
				public double convert(double from_value) {
					return from_value/3386.389D; 
				}
				
				@Override
				public double revert(double to_value) {
					return to_value *3386.389D; 
				};
				
				@Override
				public String Units() {
					return UNITS_INHG; 
				}};

				/**
				 * 101325 Pa divided by 6894.8 shows as about 14.70 psi.
				 */
				public static WidgetNumberWithUnits.IValueConverter pa2psi = new WidgetNumberWithUnits.IValueConverter(){
					@Override
					public double convert(double from_value) {
						return from_value/6894.8D; 
					}
					
					@Override
					public double revert(double to_value) {
						return to_value *6894.8D; 
					};
					
					@Override
					public String Units() {
						return UNITS_PSI; 
					}};
					

			public WidgetPressure(String name, String caption, Value value,
					String sample, float x, float y, float width, float height) {
				super(name, caption, value, sample, 3, x, y, width, height);
				setDigits(3,3); 
			}
			
			static String ext_settings[][] = new String[][] {new String[] {UNITS_PROPETY_NAME}}; 
			
			/**
			 * Static and shared by all instances: getValueConverterSystem hands this same object
			 * to every pressure widget.
			 */
			protected static IValueConverter valueConverterDefault = pa2pa; 
			/**
			 * An unrecognized name makes getValueConverter return null, and that null becomes the
			 * default.
			 */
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
			 * Matches the exact, case-sensitive unit name against the UNITS_ constants. Any other
			 * string returns null, and a null argument throws NullPointerException from equals.
			 */
			public static IValueConverter  getValueConverter(String system){
				if (system.equals(UNITS_PA))
					return pa2pa; 
				else if (system.equals(UNITS_MBAR))
					return pa2mbar; 
				else if (system.equals(UNITS_BAR))
					return pa2bar;
				else if (system.equals(UNITS_ATM))
					return pa2atm;
				else if (system.equals(UNITS_MMHG))
					return pa2mmhg;
				else if (system.equals(UNITS_INHG))
					return pa2inhg;
				else if (system.equals(UNITS_PSI))
					return pa2psi;
				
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
