package app.field;

import java.util.Locale;

/**
 * Numeric value of a single data channel. Shows dashes or a custom text
 * if no value is set.
 */
public class NumberField extends Widget {

    protected String customText = null;

	/**
	 * The number of dashes shown when no value is set. It also determines the
	 * number of decimal places unless precision is explicitly set.
	 */
	protected int dashCount = 3;
	
	/**
	 * The maximum number of decimal places; negative means it is derived from dashCount.
	 */
	protected int precision = -1;

	public NumberField(String name, String title, ValueHolder vh, String sample, int dashCount) {
		super(name, title, vh);
		this.dashCount = dashCount;
		this.overrideText = sample;
	}
	
	/**
	 * These positional constructors call initPaints and set title themselves, since this super
	 * constructor takes no title.
	 */
	public NumberField(String name, String title, ValueHolder vh, String sample, int dashCount, float left, float top, float w, float h) {
		super(name, vh, left, top, w, h);
		this.initPaints();
    this.title = title;
		this.dashCount = dashCount;
		this.overrideText = sample;
	}

  public NumberField(String name, String title, ValueHolder vh, String sample, int dashCount, int precision) {
    super(name, title, vh);
    this.dashCount = dashCount;
    this.precision = precision;
    this.overrideText = sample;
  }

	
	public NumberField(String name, String title, ValueHolder vh, String sample, int dashCount, int precision, float left, float top, float w, float h) {
		super(name, vh, left, top, w, h);
		this.initPaints();
    this.title = title;
		this.dashCount = dashCount;
		this.overrideText = sample;
		this.precision = precision;
	}
	
	@Override
  protected void notifyListener() {
	}

  /**
   * Picks decimals from the magnitude and dashCount, capped by maxDecimalNumber. Example: 3.14159
   * with dashCount 3 and cap 4 falls in [1, 10), gets 2 decimals and prints "3.14". Locale.US
   * keeps the dot as separator.
   */
  public static String formatValue(double value, int dashCount, int maxDecimalNumber) {
    String strVal;
    // Zero prints as "0" with no decimals, whatever the precision.
    if (value == 0) {
      strVal = "0";
      return strVal;
    }

    int precision = 3;

    double absVal = Math.abs(value);

    if (absVal < 1) {
      if (dashCount > 2) {
        precision = 3;
      } else if (dashCount > 1) {
        precision = 2;
      } else if (dashCount > 0) {
        precision = 1;
      } else {
        precision = 0;
      }
    } else if (absVal < 10) {
      if (dashCount > 3) {
        precision = 3;
      } else if (dashCount > 2) {
        precision = 2;
      } else if (dashCount > 1) {
        precision = 1;
      } else {
        precision = 0;
      }
    } else if (absVal < 100) {
      // Between 10 and 100 the result is one decimal when dashCount is above 2, otherwise none.
      precision = dashCount > 3 ? 2 : 0;
      if (dashCount > 2) {
        precision = 1;
      }
    } else {
      precision = 0;
    }

    // A negative cap drives precision below zero, which the branches below print with no decimals.
    if (precision > maxDecimalNumber) {
      precision = maxDecimalNumber;
    }
    // Anything above 2 prints three decimals; more are never produced.
    if (precision > 2) {
      strVal = String.format(Locale.US, "%.3f", value);
    } else if (precision == 2) {
      strVal = String.format(Locale.US, "%.2f", value);
    } else if (precision == 1) {
      strVal =  String.format(Locale.US, "%.1f", value);
    } else {
      strVal = String.format(Locale.US, "%.0f", value);
    }
    return strVal;
  }

  @Override
  public void setWidth(float width) {
    super.setWidth(width);
    maxTextSize = 0;
  }

  public void setFormat(int dashCount, int precision) {
		this.dashCount = dashCount;
		this.precision = precision;
	}

	public boolean hasValue() {
		boolean v = !(ValueHolder.isNaN(super.getAverageValue()));
		return v;
	}
	
	@Override
	public String getDynamicText() {
		if (!hasValue()) {
			if (customText != null) {
				return customText;
			}
			// A dashCount of 3 or more shows three dashes.
			if (dashCount <= 1)
				return "-";
			if (dashCount <= 2)
				return "--";
			if (dashCount <= 3)
				return "---";
			return "---";
		}
		
		// Without an explicit precision the cap is dashCount + 1, e.g. dashCount 3 gives cap 4, so
		// 0.5 shows as "0.500".
		String strVal = formatValue(getAverageValue(), dashCount, precision >= 0 ? precision : dashCount + 1);

		return strVal;
	}
	
	@Override
	public void setHeight(float height) {
		super.setHeight(height);
		maxTextSize = 0;
	}

	/**
	 * Indicates whether no channel value is set.
	 */
	public boolean isUnset() {
		return ValueHolder.isNaN(super.getAverageValue());
	}

  public void setCustomText(String customText) {
    this.customText = customText;
  }
}
