/*
 * Abstract base for numeric widgets that can show their value in other units. Subclasses supply
 * the system converter, a way to pick a converter from a unit name, and optionally an extra
 * property name that turns on user-chosen units. getValue and getTitle both go through
 * getValueConverter, so the number and the caption suffix follow the same units. Custom units come
 * in through setUnits, whether from settings, XML or the extra property, and setUnits also asks
 * for a resize and flags a customization change.
 */
package vario.widget;

import android.content.SharedPreferences;

import jk.widget.Value;
import jk.widget.WidgetNumber;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

import vario.Vario;

/**
 * Виджет, который изображает число, а имеет возможность конвертировать значение value в другие единицы.
 * (Например: value - скорость в м/с, было бы удобно отображать и в км/ч.)
 */
public abstract class WidgetNumberWithUnits extends WidgetNumber implements WidgetExtSettings {

    public WidgetNumberWithUnits(String parameter_name, float x, float y, float width, float height) {
        super(parameter_name, x, y, width, height);
    }

    public WidgetNumberWithUnits(String parameter_name, String caption, Value value, String sample, int default_digits, int fraction_max_digits, float x, float y, float width, float height) {
        super(parameter_name, caption, value, sample, default_digits, fraction_max_digits, x, y, width, height);
    }

    public WidgetNumberWithUnits(String parameter_name, String caption, Value value, String sample, int default_digits, float x, float y, float width, float height) {
        super(parameter_name, caption, value, sample, default_digits, x, y, width, height);
    }

    public WidgetNumberWithUnits(String parameter_name, String caption, Value value, int default_digits, float x, float y, float width, float height) {
        super(parameter_name, caption, value, default_digits, x, y, width, height);
    }

    public WidgetNumberWithUnits(String parameter_name, Value value, float x, float y, float width, float height) {
        super(parameter_name, value, x, y, width, height);
    }

    /**
     * Sets only the converter; custom_units is left unchanged.
     */
    protected void setValueConverterCustom(IValueConverter customDistance) {
        this.valueConverterCustom = customDistance;
    }
    public IValueConverter getValueConverterCustom() { return valueConverterCustom; }
    /**
     * Null here turns off loading of custom units and the extra property.
     */
    protected String getExtPropertyName() { return null; }

    /**
     * Строчка, которая отображается в заголовке.
     */
    String caption_with_units = null;
    /**
     * Единицы, которые нарисованы в caption_with_units
     */
    String caption_units = null;
    /**
     * Null means the system converter is used.
     */
    protected String custom_units = null;
    /**
     * переформатируем value под конвертированные единицы
     */
    public double getValue() {
        // Without a present value, the raw base value is returned unconverted.
        if (!isValuePresent()) return super.getValue();
        IValueConverter valueConverter = getValueConverter();
        return valueConverter != null ? valueConverter.convert(super.getValue()) : super.getValue();
    }
    /**
     * Заголовок с единицами. Конвертер берется из getValueConverter();
     * если его нет, то показываем заголовок без единиц.
     */
    public String getTitle() {
        IValueConverter valueConverter = getValueConverter();
        // The caption is rebuilt on first use or when the converter's unit string differs. The
        // comparison is by reference, so a different String instance with the same text also
        // triggers a rebuild.
        if(caption_with_units == null
                || (valueConverter != null && caption_units != valueConverter.Units()) ) {
            if(valueConverter != null) {
                caption_units = valueConverter.Units();
                caption_with_units = title + ", " + Vario.getUnitText(caption_units);
            }
            else {
                // caption_units is left unchanged when there is no converter.
                caption_with_units = title;
            }

            // Если менялись единицы, то заголовок мог стать шире - запрашиваем пересчёт размеров.
            setNeedResize();
        }
        return caption_with_units;
    }

    /**
     * Возвращает custom_units, если name совпадает с getExtPropertyName().
     */
    public String getExtProperty(String name) {
        String propertyName = getExtPropertyName();
        return propertyName != null && name.equals(propertyName) ?  custom_units : null;
    }
    /**
     * @return пользовательский конвертер, а если его нет - системный
     */
    public IValueConverter getValueConverter() {
        // A custom converter takes precedence over the system one.
        return valueConverterCustom != null ? valueConverterCustom : getValueConverterSystem();
    }
    /**
     * Конвертер, выбранный по custom_units; null - используется системный.
     */
    protected IValueConverter valueConverterCustom = null;

    public String getUnits() { return custom_units; }
    /**
     * Устанавливает пользовательские единицы и соответствующий им конвертер.
     */
    public void setUnits(String units) {
        custom_units = units;
        // Null units drop back to the system converter, and otherwise the subclass maps the unit
        // name to a converter.
        if(units != null)
            valueConverterCustom = selectValueConverter(units);
        else
            valueConverterCustom = null;

        setNeedResize();
        setCustomizeWasChanged();
    }

    @Override
    public void SaveSettings(SharedPreferences.Editor settings, String parameter_name) {
        super.SaveSettings(settings, parameter_name);
        // The key is written only when custom units are set.
        if(custom_units != null) {
            settings.putString(parameter_name + ".custom_units", custom_units);
        }
    }
    @Override
    public void LoadSettings(SharedPreferences settings, String parameter_name) {
        super.LoadSettings(settings, parameter_name);
        String propertyName = getExtPropertyName();
        if(propertyName != null) {
            // A missing key yields null, which resets to the system converter; setUnits also flags
            // a customization change during the load.
            String custom_units = settings.getString(parameter_name + ".custom_units", null);
            setUnits(custom_units);
        }
    }

    @Override
    public void SaveSettings(Document document, Element w) {
        super.SaveSettings(document, w);
        if(custom_units != null) {
            w.setAttribute("custom_units", custom_units);
        }
    }

    @Override
    public void LoadSettings(XmlPullParser parser, String parameter_name) {
        super.LoadSettings(parser, parameter_name);
        String propertyName = getExtPropertyName();
        if(propertyName != null) {
            // An absent attribute gives null and resets to the system converter, as in the
            // preferences load.
            String custom_units = parser.getAttributeValue(null, "custom_units");
            setUnits(custom_units);
        }
    }

    @Override
    public void setExtProperty(String name, String value) {
        String propertyName = getExtPropertyName();
        if(propertyName != null && name.equals(propertyName) ) {
            setUnits(value);
        }
    }
    @Override
    public String[][] getExtSettings() {
        // This class lists no extra settings of its own.
        return null;
    }

    /**
     * convert goes from system units to display units and revert goes back. Units() is the
     * identifier passed to Vario.getUnitText for the caption.
     */
    public interface IValueConverter {
        public double convert(double value);

        public double revert(double value);

        public String Units();
    }
    /**
     * Здесь определяются правила того, как перевести параметр из system в current.
     */
    abstract public IValueConverter selectValueConverter(String units);

    /**
     * Возвращает конвертер из единиц value в системные единицы.
     */
    abstract public IValueConverter getValueConverterSystem();

}
