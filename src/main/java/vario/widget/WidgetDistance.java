/*
 * Distance number widget that shows meters converted to kilometers, statute miles or nautical
 * miles. A static default converter, shared by every distance widget, is chosen by unit string.
 * Unknown units fall back to kilometers here rather than null.
 */
package vario.widget;

import jk.widget.Value;

/*===============================================================================
	WidgetDistance
===============================================================================*/
public class WidgetDistance extends WidgetNumberWithUnits {

	public WidgetDistance(String name,String caption,Value value,String sample,float left_pct,float top_pct,float width_pct,float height_pct)
	{
		super(name,caption,value,sample,3,left_pct,top_pct,width_pct,height_pct);
		setDigits(3,3);
	}

	/*===============================================================================
		Distance units convertion
	===============================================================================*/
	public static final String UNITS_KM = "km";
	public static final String UNITS_SM = "sm";
	public static final String UNITS_NM = "nm";

	public static WidgetNumberWithUnits.IValueConverter m2km = new WidgetNumberWithUnits.IValueConverter()
	{
		// Divides by 1000, so 1500 m converts to 1.5 km, and revert multiplies back.
		public double convert(double meters){return meters/1000.0;}
		public double revert(double meters){return meters*1000.0;}
		public String Units(){return UNITS_KM;}
	};
	public static WidgetNumberWithUnits.IValueConverter m2sm = new WidgetNumberWithUnits.IValueConverter(){
		// One statute mile is 1609.344 m, so that distance converts to exactly 1.
		public double convert(double meters){return meters/1609.344;}
		public double revert(double miles){return miles*1609.344;}
		public String Units(){return UNITS_SM;}
	};
	public static WidgetNumberWithUnits.IValueConverter m2nm = new WidgetNumberWithUnits.IValueConverter(){
		// One nautical mile is 1852 m, so 3704 m converts to 2.
		public double convert(double meters){return meters/ 1852.0;}
		public double revert(double miles){return miles* 1852.0;}
		public String Units(){return UNITS_NM;}
	};

	/**
	 * This is static, so setValueConverterDefault switches the default for all distance widgets at
	 * once.
	 */
	protected static WidgetNumberWithUnits.IValueConverter valueConverterDefault = m2km;
	public static void setValueConverterDefault(String units)
	{valueConverterDefault = getValueConverter(units);}
	@Override
	public WidgetNumberWithUnits.IValueConverter getValueConverterSystem()
	{return valueConverterDefault;}
	@Override
	public WidgetNumberWithUnits.IValueConverter selectValueConverter(String units)
	{return getValueConverter(units);}
	/**
	 * Matches "sm" and "nm" exactly. Every other string, including "km" and unknown or differently
	 * cased units, returns the kilometer converter. A null string throws.
	 */
	public static WidgetNumberWithUnits.IValueConverter getValueConverter(String units)
	{
		if(units.equals(UNITS_SM))
			return m2sm;
		if(units.equals(UNITS_NM))
			return m2nm;
		return m2km;
	}

	/*===============================================================================
		ExtSettings
	===============================================================================*/
	public static final String UNITS_PROPETY_NAME = "widget_ext_setting_distance_units";
	@Override
	protected String getExtPropertyName()
	{return UNITS_PROPETY_NAME;}

	static String[][] ext_settings = { {UNITS_PROPETY_NAME,},};
	@Override
	public String[][] getExtSettings()
	{
		return ext_settings;
	}

}
