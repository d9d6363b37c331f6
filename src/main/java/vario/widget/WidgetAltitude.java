/*
 * Altitude number widget with meter and feet converters. A static default converter, shared by
 * every altitude widget, is chosen by unit string. It is used unless the widget has its own custom
 * converter, and the unit label likewise prefers custom_units over Vario.units_altitude.
 */
package vario.widget;

import jk.widget.Value;

import vario.Vario;

/*===============================================================================
	WidgetAltitude
===============================================================================*/
public class WidgetAltitude extends WidgetNumberWithUnits {
	
	public WidgetAltitude(String name,String caption,Value value,String sample,float left_pct,float top_pct,float width_pct,float height_pct)
	{
		super(name,caption,value,sample,0,left_pct,top_pct,width_pct,height_pct);
	}

	/*===============================================================================
		Altitude units convertion
	===============================================================================*/
	public static final String UNITS_M = "m";
	public static final String UNITS_FT = "ft";
	
	public static WidgetNumberWithUnits.IValueConverter m2m = new WidgetNumberWithUnits.IValueConverter()
	{
		public double convert(double meters){return meters;}
		public double revert(double meters){return meters;}
		public String Units(){return UNITS_M;}
	};
	public static WidgetNumberWithUnits.IValueConverter m2ft = new WidgetNumberWithUnits.IValueConverter(){
		// Feet per meter: 1000 m converts to 3280.8399 ft, and revert divides by the same factor
		// to get back.
		public double convert(double meters){return meters*3.2808399;}          
		public double revert(double feet){return feet/3.2808399;}
		public String Units(){return UNITS_FT;}
	};

	/**
	 * This is static, so setValueConverterDefault changes the default for all altitude widgets at
	 * once.
	 */
	protected static WidgetNumberWithUnits.IValueConverter valueConverterDefault = m2m;
	/**
	 * An unrecognised unit string makes getValueConverter return null, and that null is stored as
	 * the default.
	 */
	public static void setValueConverterDefault(String units)
	{valueConverterDefault = getValueConverter(units);}
	public static WidgetNumberWithUnits.IValueConverter getSystemValueConverter()
	{return valueConverterDefault;}
	@Override
	public WidgetNumberWithUnits.IValueConverter getValueConverterSystem()
	{return valueConverterDefault;}
	@Override
	public WidgetNumberWithUnits.IValueConverter selectValueConverter(String units)
	{return getValueConverter(units);}
	public static WidgetNumberWithUnits.IValueConverter getValueConverter(String units)
	{
		// Matches "m" or "ft" exactly and case-sensitively. Any other string returns null, and a
		// null string throws.
		if(units.equals(UNITS_M))	return m2m;
		if(units.equals(UNITS_FT))	return m2ft;
		return null;
	}
	@Override
	public WidgetNumberWithUnits.IValueConverter getValueConverter()
	{	return valueConverterCustom!=null? valueConverterCustom : valueConverterDefault;	}
	@Override
	public String getUnits()
	{	return custom_units!=null? custom_units : Vario.units_altitude;}

	/*===============================================================================
		ExtSettings
	===============================================================================*/
	public static final String UNITS_PROPERTY_NAME = "widget_ext_setting_altitude_units";
	@Override
	protected String getExtPropertyName(){return UNITS_PROPERTY_NAME;}

	static String[][] ext_settings = { {UNITS_PROPERTY_NAME,},};
	@Override
	public String[][] getExtSettings(){return ext_settings;}
}
