/*
 * Shows a Value as a number whose decimal places depend on its magnitude and the expected integer
 * digit count. A NaN value shows dashes or a custom text instead.
 */
package jk.widget;

import java.util.Locale;

public class WidgetNumber extends Widget  {

	protected int digits = 3; // INTEGER DIGITS COUNT; 0,00 -> 1 		12,34 -> 2  
	protected String no_data_text = null;
	/**
	 * A negative value makes getText use digits + 1 as the cap.
	 */
	protected int fraction_max_digits = -1;  // 0 - no fraction; 1 - 0.1; 2 - 0.01
	
	public static final double NO_DATA_VALUE = Double.NaN;
	
	public WidgetNumber(String parameterName,
			float xx, float yy, float width, float height) {
		super(parameterName, xx, yy, width, height);
		// Init runs before the fields below are assigned, so it sees digits as 3 and
		// fraction_max_digits as -1.
		Init();
	}

	public WidgetNumber(String parameterName, String title, Value value, int digits,
			float xx, float yy, float width, float height) {
		super(parameterName, value, xx, yy, width, height);
		Init();
		this.title = title;
		this.digits = digits;
	}

	public WidgetNumber(String name, String title, Value value, String sample,
                        int digits, float xx, float yy, float width, float height) {
		super(name, value, xx, yy, width, height);
		Init();
		this.title = title;
		this.digits = digits;			
		this.sample = sample;
	}
	public WidgetNumber(String name, String title, Value value, String sample, 
			int digits, int fract_max_digits, float xx, float yy, float width, float height) {
		super(name, value, xx, yy, width, height);
		Init();
		this.title = title;
		this.digits = digits;			
		this.sample = sample;
		this.fraction_max_digits = fract_max_digits;
	}

	public WidgetNumber(String parameterName, Value value, 
			float xx, float yy, float width, float height) {
		super(parameterName, value, xx, yy, width, height);
		Init();
	}
	
	public boolean isValuePresent()
	{
		return !Double.isNaN(super.getValue());
	}

	public void setDigits(int i, int fract_max_digits) {
		digits = i;
		fraction_max_digits = fract_max_digits;
	}
	
	@Override
	public void setWidth(float width)
	{
		super.setWidth(width);
		text_font_size = 0;
	}
	@Override
	public void setHeight(float height)
	{
		super.setHeight(height);
		text_font_size = 0;
	}

	static String getString(double value, int integerDigits) {
		return getString(value, integerDigits, integerDigits + 1);  
	}

	/**
	 * Allows fewer decimals as the magnitude grows and more as integerDigits grows; values of 100
	 * and above get none. The count is then capped by fraction_max_digits. For example, 3.14159
	 * with 3 integer digits takes the under-10 branch and gets 2 places, giving "3.14"; 42.7 with
	 * 2 integer digits gets none, giving "43".
	 */
	static String getString(double value, int integerDigits, int fraction_max_digits) {
		
		String text;
	
		// An exact zero prints "0" with no decimals.
		if (value == 0.0)
		{
			text = "0";
		}
		else
		{
			int fraction_digits = 0;
			if (Math.abs(value) < 1)				{
				if (integerDigits > 2)
					fraction_digits = 3;
				else
					if (integerDigits > 1)
						fraction_digits = 2;
					else
						if (integerDigits > 0)
							fraction_digits = 1;
			}
			else if (Math.abs(value) < 10)	{
				if (integerDigits > 3)
					fraction_digits = 3;
				else 
				if (integerDigits > 2)
					fraction_digits = 2;
				else
					if (integerDigits > 1)
						fraction_digits = 1;
				}
			else if (Math.abs(value) < 100)	{
				if (integerDigits > 3)
					fraction_digits = 2;
				else
				if (integerDigits > 2)
					fraction_digits = 1;

			}
			// A negative cap pushes the count below zero, which formats with no decimals.
			if (fraction_digits > fraction_max_digits)
				fraction_digits = fraction_max_digits;
			// Locale.US keeps the decimal separator a period, whatever the default locale.
			text = fraction_digits > 2 ? String.format(Locale.US, "%.3f", value) : fraction_digits == 2 ? String.format(Locale.US, "%.2f", value) : fraction_digits == 1 ? String.format(Locale.US, "%.1f", value) : String.format(Locale.US, "%.0f", value);
		}
		return text;
	}	
	
	@Override
	public String getText() 
	{		
		// A NaN value shows no_data_text if set; otherwise it shows one, two or three dashes
		// depending on digits.
		return ! isValuePresent() ? (no_data_text != null ? no_data_text : digits <= 1 ? "-" : digits == 2 ? "--" : digits == 3 ? "---" : "---" ) 
			: getString(getValue(), digits, fraction_max_digits < 0 ? digits + 1 : fraction_max_digits );
	}	
	
	@Override
	protected void invalidate() {
	}

}
