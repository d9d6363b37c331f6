/*
 * Lets a widget expose keyed string settings and their definition table.
 */
package app.altair.widget;

public interface WidgetSettings {
    public String getSetting(String key);
    public void setSetting(String key, String value);
    public String[][] getSettingDefs();
}
