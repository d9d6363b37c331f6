/*
 * Draws a value as stacked bands that grow up from a center line for positive values and down for
 * negative ones. Each band covers one unit and is split into segmentCount cells. drawText picks
 * the bands and drawSegment fills their cells, coloring every cell by colorFor of the averaged
 * value. The layout constants and maxValue are static, so one setSetting call changes every
 * BarGauge.
 */
package app.altair.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import app.altair.Settings2.Reader;
import app.altair.Settings2.Writer;
import app.field.ValueHolder;
import app.field.Widget;

public class BarGauge extends Widget implements WidgetSettings {
	static int segmentCount = 5;
	static int maxValue = 4;
	Paint paint2 = new Paint();
	static float levelLimit = 4.0F;
	static float spacing = 0.0F;
	static float gap = 0.1F;
	static float baseline = 0.0F;

	public BarGauge(String name, String title, ValueHolder value, float x,
			float y, float width, float height) {
		super(name, value, x, y, width, height);
		this.setTitle(title);
	}

	/**
	 * Clamps t to [-8, 8] and floors it, so 2.7 maps to case 2 and -0.3 to case -1, while 8 falls
	 * through to the default. NaN passes both clamps and casts to 0.
	 */
	public static int colorFor(double t) {
		if (t > 8.0D) {
			t = 8.0D;
		}
		if (t < -8.0D) {
			t = -8.0D;
		}
		int i = (int) Math.floor(t);
		switch (i) {
		case -8:
			return -16777152;
		case -7:
			return -16777120;
		case -6:
			return -16777088;
		case -5:
			return -16777024;
		case -4:
			return -16776961;
		case -3:
			return -14671617;
		case -2:
			return -12566273;
		case -1:
			return -8355585;
		case 0:
			return -16711936;
		case 1:
			return -14492416;
		case 2:
			return -12272896;
		case 3:
			return -10053376;
		case 4:
			return -7833856;
		case 5:
			return -5614336;
		case 6:
			return -3394816;
		case 7:
			return -1175296;
		}
		return -65536;
	}

	@Override
	protected void notifyListener() {
	}
	
	@Override
	public void setAlpha(int alpha) {
		super.setAlpha(alpha);
		applyAlpha(paint2, alpha);
	}

	void drawSegment(Canvas canvas, int i, double value, float x, float y,
			float width, float height) {
		paint2.setColor(Color.BLACK);
		paint2.setStyle(Paint.Style.STROKE);
		float elementHeight = height / segmentCount;

		paint2.setStyle(Paint.Style.FILL);
		int color = colorFor(value);
		// intervalStart is how much of band i the value covers. Cells are counted up from the
		// bottom of the band while j + 0.5 fits, which rounds to the nearest cell: value 1.5 at i
		// = 1 gives 2.5 and draws three cells.
		float intervalStart = (float) Math.abs(value) - i;
		float y2 = y;
		float spacingHeight = spacing * elementHeight;
		for (int j = 0; (j + 0.5F <= intervalStart * segmentCount)
				&& (j < segmentCount); j++) {
			float y1 = y2 + height - elementHeight * j - elementHeight
					+ spacingHeight;
			float y3 = y2 + height - elementHeight * j - spacingHeight;
			float x2 = x + width;
			float t;
			// Bands below the center line arrive with a negative height, which makes y1 larger
			// than y3; the swap keeps the rectangle ordered.
			if (y1 > y3) {
				t = y1;
				y1 = y3;
				y3 = t;
			}
			if (j + 0.5F > intervalStart * segmentCount - maxValue
					* segmentCount) {
				paint2.setColor(color);
				paint2.setStyle(Paint.Style.FILL);
				canvas.drawRect(x, y1, x2, y3, paint2);
			}
			paint2.setColor(Color.BLACK);
			paint2.setStyle(Paint.Style.STROKE);
			canvas.drawRect(x, y1, x2, y3, paint2);
		}
	}
	
	@Override
	public void drawText(Canvas canvas, float x, float y, float width, float height) {
		float inset = width * baseline;
		float c = y + height / 2.0f;
		// w is the height of one band: with height 100, maxValue 4 and no inset it is 12.5.
		float w = (height / 2.0f - inset * 2.0f) / maxValue;
		float x2 = x + width;
		canvas.drawLine(x, c, x2, c, paint);
		double saturationLimit = getAverageValue();
		
		float offset = 1;
		// offset mirrors the bands below the center line for negative values.
		if (saturationLimit < 0) {
			offset = -1;
		}
		for (int i=0; levelLimit >= i; ++i) {
			if (i <= Math.abs(saturationLimit)) {
				if (i < levelLimit) {
					// For band 1 of a positive value with w 12.5, y2 is c - 12.5 and the band
					// spans c - 24.375 to c - 13.125, trimmed by gap/2 of w at each end.
					float y2 = c - offset * (w * i + inset);
					float h = offset * w;
					paint2.setColor(colorFor(i));
					paint2.setStyle(Paint.Style.STROKE);
					float min = y2 - h + gap * h / 2.0f;
					float max = y2 - h * gap / 2.0f;
					drawSegment(canvas, i, saturationLimit, x, min, x2 - x, max - min);
				}
			}
		}
	}
	
	@Override
	public void setSetting(String field, String value) {
		// Only max_value is handled. Values that are not positive are ignored, and unparseable
		// ones are printed and dropped.
		if (field.equals("max_value")) {
			try {
				int v = Integer.parseInt(value);
				if (v <= 0) return;
				
				maxValue = v;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getSetting(String field) {
		if (field.equals("max_value")) {
			return Integer.toString(maxValue);
		}
		return null;
	}
	@Override
	public String[][] getSettingDefs() {
		return null;
	}
	
	static String[][] info = new String[][]{
		{"max_value", "integer", "Max Value"}
	};
	
	@Override
	public void loadSettings(Reader reader) {
		super.loadSettings(reader);
	}
	
	@Override
	public void saveSettings(Writer writer) {
		super.saveSettings(writer);
	}

}
