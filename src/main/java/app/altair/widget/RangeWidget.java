/*
 * Configures a graph's default axis limits from four floats. These can be edited as settings,
 * saved through Settings2 and read from XML attributes under the keys x_left, x_right, y_top and
 * y_bottom. The settings handlers check these keys first and pass every other key to the parent
 * graph widget, and getSettingDefs appends its four rows after the parent's. The default*
 * overrides return the fields, with bottom as the y minimum and top as the y maximum.
 */
package app.altair.widget;

import app.altair.Settings2;
import app.field.ValueHolder;
import altair.xml.XmlParserUtils;

import org.xmlpull.v1.XmlPullParser;

public class RangeWidget extends GraphWidget2 {

	/**
	 * The defaults give an x range of -10 to 40 and a y range of -30 to 20.
	 */
	private float xLeft = -10;
	private float xRight = 40;
	private float yTop = 20;
	private float yBottom = -30;
	
	public RangeWidget(String label, ValueHolder x, ValueHolder y, float left, float right, float top, float bottom) {
		super(label, x, y, left, right, top, bottom);
	}

	@Override
	public String getSetting(String key) {
		if (key.equals("x_left"))
			return Float.toString(xLeft);
		if (key.equals("x_right"))
			return Float.toString(xRight);
		if (key.equals("y_top"))
			return Float.toString(yTop);
		if (key.equals("y_bottom"))
			return Float.toString(yBottom);
		return super.getSetting(key);
	}

	@Override
	public void setSetting(String key, String newValue) {
		if (key.equals("x_left")) {
			try {
				xLeft = Float.parseFloat(newValue);
				markDirty();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return;
		}
		if (key.equals("x_right")) {
			try {
				xRight = Float.parseFloat(newValue);
				markDirty();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return;
		}
		if (key.equals("y_top")) {
			try {
				yTop = Float.parseFloat(newValue);
				markDirty();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return;
		}
		if (key.equals("y_bottom")) {
			try {
				yBottom = Float.parseFloat(newValue);
				markDirty();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return;
		}
		
		super.setSetting(key, newValue);
		
	}

	@Override
	public void saveSettings(Settings2.Writer out) {
		super.saveSettings(out);
		out.putFloat("x_left", xLeft);
		out.putFloat("x_right", xRight);
		out.putFloat("y_top", yTop);
		out.putFloat("y_bottom", yBottom);
	}

	@Override
	public void loadSettings(Settings2.Reader in) {
		super.loadSettings(in);
		// Each missing key keeps the field's current value.
		xLeft = in.getFloat("x_left", xLeft);
		xRight = in.getFloat("x_right", xRight);
		yTop = in.getFloat("y_top", yTop);
		yBottom = in.getFloat("y_bottom", yBottom);
	}
	
	@Override
	public void loadFromXml(XmlPullParser parser) {
		super.loadFromXml(parser);
		xLeft = XmlParserUtils.readFloatAttribute(parser, "x_left", xLeft);
		xRight = XmlParserUtils.readFloatAttribute(parser, "x_right", xRight);
		yTop = XmlParserUtils.readFloatAttribute(parser, "y_top", yTop);
		yBottom = XmlParserUtils.readFloatAttribute(parser, "y_bottom", yBottom);
	}
	
	static String[][] settingDefs2 = {
		{"x_left", "number", "X Left"},
		{"x_right", "number", "X Right"},
		{"y_top", "number", "Y Top"},
		{"y_bottom", "number", "Y Bottom"},
	};
	
	@Override
	public String[][] getSettingDefs() {
		String[][] superDefs = super.getSettingDefs();
		// Without parent rows, the class's own array itself is returned, not a copy.
		if (superDefs == null || superDefs.length == 0)
			return settingDefs2;
		// Parent rows come first; for example, two parent rows and these four give a six-row
		// array.
		String[][] joined = new String[superDefs.length + settingDefs2.length][];
		System.arraycopy(superDefs, 0, joined, 0, superDefs.length);
		System.arraycopy(settingDefs2, 0, joined, superDefs.length, settingDefs2.length);
		return joined;
	}


	@Override
	public float defaultXMin() {
		return xLeft;
	}

	@Override
	public float defaultXMax() {
		return xRight;
	}

	@Override
	public float defaultYMin() {
		return yBottom;
	}

	@Override
	public float defaultYMax() {
		return yTop;
	}
	
}
