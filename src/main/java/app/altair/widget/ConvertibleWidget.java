/*
 * Shows a number field whose model value is converted to a chosen display unit before it is read
 * or used in the title. Each subclass supplies a symbol lookup, a shared default converter and a
 * settings key. setUnits picks an explicit converter that overrides that default, and getTitle
 * appends the unit's display name. The chosen symbol is kept in customUnits and is saved and
 * restored under "custom_units", but only when the subclass returns a non-null unit key.
 */
package app.altair.widget;

import app.altair.AltAir;
import app.altair.Settings2;
import app.field.NumberField;
import app.field.ValueHolder;

import org.xmlpull.v1.XmlPullParser;

public abstract class ConvertibleWidget extends NumberField implements WidgetSettings {

	public ConvertibleWidget(String name, String label, ValueHolder src, String sample, int w) {
		super(name, label, src, sample, w);
	}

	public ConvertibleWidget(String name, String label, ValueHolder src, String sample, int w, float x, float y, float wi, float h) {
		super(name, label, src, sample, w, x, y, wi, h);
	}

	public ConvertibleWidget(String name, String label, ValueHolder src, String sample, int w, int dp) {
		super(name, label, src, sample, w, dp);
	}

	public ConvertibleWidget(String name, String label, ValueHolder src, String sample, int w, int dp, float x, float y, float wi, float h) {
		super(name, label, src, sample, w, dp, x, y, wi, h);
	}

	/**
	 * Explicit converter set by setUnits; null means the subclass default applies.
	 */
	protected UnitConverter converter = null;
	protected String customUnits = null;
	
	public interface UnitConverter {
		public double toDisplay(double modelVal);
		public double toBase(double displayVal);
		public String getSymbol();
	}
	
	public abstract UnitConverter findConverter(String symbol);
	
	public abstract UnitConverter defaultConverter();
	
	protected String getUnitKey() {
		return null;
	}
	
	@Override
	public double getAverageValue() {
		// Unset values skip conversion, so the parent's own unset result passes through unchanged.
		if (!hasValue())
			return super.getAverageValue();
		UnitConverter c = activeConverter();
		if (c != null)
			return c.toDisplay(super.getAverageValue());
		else
			return super.getAverageValue();
	}
	
	
	public UnitConverter activeConverter() {
		return converter != null ? converter : defaultConverter();
	}

	public UnitConverter explicitConverter() {
		return converter;
	}
	
	public void setUnits(String symbol) {		
		customUnits = symbol;
		// A null symbol, or one the subclass does not recognise, leaves converter null, so
		// activeConverter falls back to the default.
		converter = (symbol != null) ? findConverter(symbol) : null;
		// The title and width can change with the unit, so layout is redone.
		invalidateLayout();
		markDirty();
	}
	
	String displayText = null;
	String lastSymbol = null;
	
	@Override
	public String getTitle() {
		UnitConverter c = activeConverter();
		// The cached title is rebuilt only when it was never built or the active converter's
		// symbol is not the one it was built with.
		if (displayText == null || (c != null ? lastSymbol != c.getSymbol() : lastSymbol != null)) {
			displayText = title;
			lastSymbol = null;
			if (c != null) {
				lastSymbol = c.getSymbol();
				String unitName = AltAir.getUnitDisplayName(lastSymbol);
				// If no display name is known, the title stays without a unit suffix.
				if (unitName != null)
					displayText = displayText + ", " + unitName;
			}
			invalidateLayout();
		}
		return displayText;
	}

	@Override
	public String getSetting(String key) {
		String unitKey = getUnitKey();
		if (unitKey == null)
			return null;
		if (key.equals(unitKey))
			return customUnits;
		else
			return null;
	}

	@Override
	public void setSetting(String key, String newValue) {
		String unitKey = getUnitKey();
		if (unitKey == null)
			return;
		if (key.equals(unitKey))
			setUnits(newValue);
		
	}
	
	@Override
	public void saveSettings(Settings2.Writer out) {
		super.saveSettings(out);
		if (customUnits != null)
			out.putString("custom_units", customUnits);
	}

	@Override
	public void loadSettings(Settings2.Reader in) {
		super.loadSettings(in);
		if (getUnitKey() != null)
			setUnits(in.getString("custom_units", customUnits));
	}
	
	@Override
	public void loadFromXml(XmlPullParser parser) {
		super.loadFromXml(parser);
		// An absent attribute yields null, which clears any explicit unit.
		if (getUnitKey() != null)
			setUnits(parser.getAttributeValue(null, "custom_units"));
	}

	@Override
	public String[][] getSettingDefs() {
		return null;
	}
	
}
