/*
 * A preference screen for widget settings, loaded from an XML resource and run in one of two modes
 * chosen by the "default_settings" extra. In default mode it only retitles the screen and disables
 * the per-widget rows. Otherwise it binds to SettingsProvider's current settings: it wires
 * restore-defaults to return a result, configures the two PreferenceProgress rows, and, for
 * ExtendedSettings, adds rows built from a table of string arrays. Listeners write each change
 * straight into the shared settings object, so the caller that started the activity for a result
 * reads the edited object afterwards.
 */
package vario.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;
import android.widget.SeekBar;

import jk.altair.R;
import jk.settings.WidgetSettings;
import vario.Vario;

public class WidgetPreference extends PreferenceActivity {
    public WidgetSettings settings = null;

    /**
     * onCreate reads the extra through getIntent().getExtras(), so callers start the activity here
     * to make sure the bundle carries the flag.
     */
    public static void startSettingsForResult(Activity activity, Intent intent, int requestCode, boolean defaultSettings) {
        intent.putExtra("default_settings", defaultSettings);
        activity.startActivityForResult(intent, requestCode);
    }

    // Seekbar positions 0..9 step by 0.1 s, higher positions by whole seconds
    double progressToValue(int progress) {
        if (progress < 10)
            return progress / 10.0;
        else if (progress < 0)
            return 0;
        else
            return progress - 9;
    }

    /**
     * Values below one second round to the nearest tenth, so 0.46 maps to 5. Larger values
     * truncate, so 2.5 maps to 11.
     */
    int valueToProgress(double value) {
        if (value < 1.0)
            return (int)(10 * value + 0.5);
        else if (value < 0)
            return 0;
        else
            return (int)(9 + value);
    }

    /**
     * The PreferenceActivity methods used below, such as addPreferencesFromResource,
     * findPreference and getPreferenceScreen, are deprecated, so the warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.widget_settings);
        
        // When the flag is absent, the per-widget mode is used.
        boolean defaultSettings = getIntent().getExtras().getBoolean("default_settings", false);
        if (defaultSettings) {
            // In this mode settings stays null and no listeners are attached; only the four rows
            // that apply to a single widget are disabled.
            setTitle(R.string.default_settings);

            Preference preference = findPreference("averaging_time");
            if (preference != null)
                preference.setEnabled(false);

            preference = findPreference("transparent");
            if (preference != null)
                preference.setEnabled(false);

            preference = findPreference("draw_title");
            if (preference != null)
                preference.setEnabled(false);

            preference = findPreference("draw_border");
            if (preference != null)
                preference.setEnabled(false);
        } else {
            settings = SettingsProvider.getCurrentSettings();
            // Without current settings, the rows from the XML stay on screen but nothing they do
            // is stored.
            if (settings == null)
                return;

            Preference preference = findPreference("restore_defaults");
            if (preference != null) {
                // The click returns RESULT_OK with restore_defaults=true to the caller and closes
                // the screen via onBackPressed. Returning false leaves the click unconsumed.
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent result = new Intent();
                        result.putExtra("restore_defaults", true);
                        setResult(RESULT_OK, result);
                        onBackPressed();
                        return false;
                    }
                });
            }

            if (settings.title != null)
                setTitle(settings.title);

            preference = findPreference("averaging_time");
            if (preference != null && preference instanceof PreferenceProgress) {
                final PreferenceProgress averagingPref = (PreferenceProgress)preference;
                averagingPref.setLabel(getString(R.string.averaging_time));
                // 69 gives ten tenth-second steps followed by 1 to 60 whole seconds, matching
                // progressToValue and valueToProgress.
                averagingPref.setMax(69);
                averagingPref.setProgress(valueToProgress(settings.getAveragingTime()));
                averagingPref.setValueText(settings.getAveragingTime() + " s");
                // The listener is assigned before the row is bound, so onBindView attaches it.
                // valueView is only set by that bind, and the listener only fires afterwards.
                averagingPref.seekBarListener =
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                double time = progressToValue(progress);
                                // The value text is built from the raw double, so position 3 shows
                                // "0.3 s" and position 15 shows "6.0 s".
                                averagingPref.valueView.setText(time + " s");
                                settings.setAveragingTime(time);
                                settings.setChanged(true);
                            }
                            public void onStartTrackingTouch(SeekBar seekBar) {}
                            public void onStopTrackingTouch(SeekBar seekBar) {}
                        };
            }

            preference = findPreference("transparent");
            if (preference != null && preference instanceof PreferenceProgress) {
                final PreferenceProgress transparentPref = (PreferenceProgress)preference;
                transparentPref.setMax(255);
                transparentPref.setLabel(getString(R.string.transparent));
                // Transparency uses its stored 0..255 value directly as the position, with max
                // 255.
                transparentPref.setProgress(settings.transparency);
                // The percentage is rounded as in Settings; for example, 64 gives 25.1 plus 0.5,
                // truncated to 25%.
                transparentPref.setValueText(((int)(settings.transparency * 100 / 255.0 + 0.5)) + "%");
                transparentPref.seekBarListener =
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                transparentPref.valueView.setText((int)(progress * 100 / 255.0 + 0.5) + "%");
                                settings.setTransparency(progress);
                                settings.setChanged(true);
                            }
                            public void onStartTrackingTouch(SeekBar seekBar) {}
                            public void onStopTrackingTouch(SeekBar seekBar) {}
                        };
            }

            if (settings instanceof ExtendedSettings) {
                final ExtendedSettings extended = (ExtendedSettings)settings;
                // Each row starts with a key. A typed row adds "number", "integer" or "list" at
                // index 1 and a title at index 2. A key-only row names one of the unit keys
                // handled further down.
                String[][] ext_settings = extended.getExtendedSettings();
                Log.d("ext_setting", "ext_setting");
                if (ext_settings != null) {
                    PreferenceScreen preferenceScreen = getPreferenceScreen();
                    // Typed rows go into this new category, while unit rows are added to the
                    // screen itself.
                    PreferenceCategory category = new PreferenceCategory(this);
                    category.setTitle(R.string.extended_settings);
                    preferenceScreen.addPreference(category);

                    for (String[] ext_setting_parameters: ext_settings) {
                        final String key = ext_setting_parameters[0];
                        
                        // These are cleared on every pass, so the checks after the branch see only
                        // what this row built and never a preference left from the previous row.
                        preference = null;
                        String[] unitValues = null;
                        String[] unitNames = null;
                        String systemUnit = null;
                        if (ext_setting_parameters.length > 1) {
                            if (ext_setting_parameters[1].equals("number") ||
                                ext_setting_parameters[1].equals("integer")) {
                                EditTextPreference pref = new EditTextPreference(preferenceScreen.getContext());
                                preference = pref;

                                // "number" accepts decimals, while "integer" accepts digits only.
                                if (ext_setting_parameters[1].equals("number"))
                                    pref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER |
                                                                    InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                else if (ext_setting_parameters[1].equals("integer"))
                                    pref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

                                // A typed row must have a third element, because index 2 is read
                                // unconditionally.
                                String title = ext_setting_parameters[2];

                                pref.setTitle(title);

                                // The stored value becomes both the visible summary and the
                                // dialog's starting value.
                                String defaultValue = extended.getSettingValue(key);
                                pref.setSummary(defaultValue);
                                pref.setDefaultValue(defaultValue);
                                pref.setDialogTitle(title);
                                category.addPreference(pref);
                            } else if (ext_setting_parameters[1].equals("list")) {
                                ListPreference pref = new ListPreference(preferenceScreen.getContext());
                                preference = pref;
                                // Only time_format gets real choices; its entries and entry values
                                // come from the same array. Other list keys get a single
                                // placeholder choice.
                                if (key.equals("time_format")) {
                                    pref.setEntries(getResources().getStringArray(R.array.widget_settings_time_format));
                                    pref.setEntryValues(getResources().getStringArray(R.array.widget_settings_time_format));
                                } else {
                                    pref.setEntries(new String[]{"novalue"});
                                    pref.setEntryValues(new String[] {"No Value"});
                                }

                                String title = ext_setting_parameters[2];

                                pref.setTitle(title);

                                String defaultValue = extended.getSettingValue(key);
                                pref.setSummary(defaultValue);
                                pref.setDefaultValue(defaultValue);
                                pref.setDialogTitle(title);
                                category.addPreference(pref);
                            }
                        } else {
                            // Key-only rows pick the stored unit keys, their display names and the
                            // name of the matching app-wide unit. An unrecognised key leaves
                            // unitValues null, so no unit row is built.
                            if (key.equals("widget_ext_setting_speed_units")) {
                                unitValues = getResources().getStringArray(R.array.widget_settings_speed_units_key);
                                unitNames = getResources().getStringArray(R.array.widget_settings_speed_units);
                                systemUnit = Vario.getUnitsName(Vario.speedUnits);
                            } else if (key.equals("widget_ext_setting_distance_units")) {
                                unitValues = getResources().getStringArray(R.array.widget_settings_distance_units_key);
                                unitNames = getResources().getStringArray(R.array.widget_settings_distance_units);
                                systemUnit = Vario.getUnitsName(Vario.distanceUnits);
                            } else if (key.equals("widget_ext_setting_altitude_units")) {
                                unitValues = getResources().getStringArray(R.array.widget_settings_altitude_units_key);
                                unitNames = getResources().getStringArray(R.array.widget_settings_altitude_units);
                                systemUnit = Vario.getUnitsName(Vario.altitudeUnits);
                            } else if (key.equals("widget_ext_setting_vert_speed_units")) {
                                unitValues = getResources().getStringArray(R.array.widget_settings_vert_speed_units_key);
                                unitNames = getResources().getStringArray(R.array.widget_settings_vert_speed_units);
                                systemUnit = Vario.getUnitsName(Vario.vertSpeedUnits);
                            } else if (key.equals("widget_ext_setting_temperature_units")) {
                                unitValues = getResources().getStringArray(R.array.widget_settings_temperature_units_key);
                                unitNames = getResources().getStringArray(R.array.widget_settings_temperature_units);
                                systemUnit = Vario.getUnitsName(Vario.temperatureUnits);
                            } else if (key.equals("widget_ext_setting_pressure_units")) {
                                unitValues = getResources().getStringArray(R.array.widget_settings_pressure_units_key);
                                unitNames = getResources().getStringArray(R.array.widget_settings_pressure_units);
                                systemUnit = Vario.getUnitsName(Vario.pressureUnits);
                            }
                        }

                        if (unitValues != null) {
                            preference = new ListPreference(preferenceScreen.getContext());
                            // The row is kept in a final local so the change listener can update
                            // this row's summary.
                            final Preference unitRef = preference;

                            preference.setTitle(R.string.custom_units);
                            ((ListPreference)preference).setDialogTitle(R.string.custom_units);

                            CustomSettings customSettings = (CustomSettings)settings;
                            CustomSettings.UnitSelection usel;
                            String defaultValue = null;
                            // The current selection comes from the settings' unit selection. If it
                            // yields no units, defaultValue stays null and the row shows system
                            // units.
                            if (customSettings != null &&
                                (usel = customSettings.getUnitSelection()) != null) {
                                defaultValue = usel.getUnits();
                                preference.setSummary(Vario.getUnitsName(defaultValue));
                            }

                            // One extra slot is added for the "default" choice, meaning system
                            // units. For example, with three unit keys, indices 0..2 hold the keys
                            // and index 3 holds "default".
                            String[] entryValues = new String[unitValues.length + 1];
                            String[] entries = new String[unitValues.length + 1];
                            entryValues[entryValues.length - 1] = "default";
                            entries[entries.length - 1] = getString(R.string.system_units) + " (" + systemUnit + ")";
                            System.arraycopy(unitValues, 0, entryValues, 0, unitValues.length);
                            // Names are copied until either array runs out, and the last slot
                            // already holds the system-units label.
                            for (int i = 0; i < unitNames.length && i < entries.length; ++i)
                                entries[i] = unitNames[i];
                            ((ListPreference)preference).setEntries(entries);
                            ((ListPreference)preference).setEntryValues(entryValues);
                            // The stored units preselect the matching entry. If none matches, the
                            // list has no selected value.
                            if (defaultValue != null) {
                                for (int i = 0; i < entryValues.length; ++i) {
                                    if (entryValues[i].equals(defaultValue)) {
                                        ((ListPreference)preference).setValueIndex(i);
                                        break;
                                    }
                                }
                            } else
                                preference.setSummary(getString(R.string.system_units) + " (" + systemUnit + ")");
                            
                            preferenceScreen.addPreference(preference);
                            
                            final String systemValue = systemUnit;

                            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                public boolean onPreferenceChange(Preference preference, Object newValue) {
                                    // Choosing "default" stores null rather than a unit key, and
                                    // the summary then names the system unit captured in
                                    // systemValue.
                                    if (newValue == null || newValue.toString().equals("default")) {
                                        extended.setSettingValue(key, null);
                                        unitRef.setSummary(getString(R.string.system_units) + " (" + systemValue + ")");
                                    } else {
                                        extended.setSettingValue(key, newValue.toString());
                                        // The summary is read back from the stored value, so it
                                        // reflects what setSettingValue kept.
                                        unitRef.setSummary(Vario.getUnitsName(extended.getSettingValue(key)));
                                    }
                                    return true;
                                }
                            });
                        } else if (preference != null) {
                            // Reached for every non-unit row that built a preference. A type other
                            // than number, integer or list, or a key-only row with an unlisted key,
                            // leaves preference null and is skipped.
                            preference.setDefaultValue(extended.getSettingValue(key));

                            final Preference extPref = preference;
                            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                public boolean onPreferenceChange(Preference preference, Object newValue) {
                                    // Edit-text and list rows both pass their new value as a
                                    // string, which is stored unchanged. Returning true lets the
                                    // preference keep the new value.
                                    extended.setSettingValue(key, newValue.toString());
                                    extPref.setSummary(extended.getSettingValue(key));
                                    return true;
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Simply delegates to the base activity.
        super.startActivityForResult(intent, requestCode);
    }
}
