/*
 * Preference screen for one widget's settings, loaded from an XML resource and then extended in
 * code. Launched through launchForResult, it reads the default_settings flag: in that mode it
 * disables the per-widget entries and stops. Otherwise it takes the selected widget, wires restore
 * defaults to return a result, binds the averaging and transparency sliders, and, when the widget
 * also implements WidgetSettings, adds one preference per setting definition. Slider changes go
 * into the widget and mark it dirty; extended settings go into its setting store.
 */
package app.altair.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.SeekBar;

import app.altair.AltAir;
import app.altair.R;
import app.field.Widget;

public class WidgetPreference extends PreferenceActivity {
	public Widget model = null;

	// starts the intent, flagging whether the default settings are edited
	public static void launchForResult(Activity caller, Intent i, int code, boolean isDefaultSettings) {
		// onCreate reads this extra and needs the intent to carry extras at all.
		i.putExtra("default_settings", isDefaultSettings);
		caller.startActivityForResult(i, code);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Only delegates to the base class.
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Same mapping as in Settings: progress 0 to 9 is tenths of a second, each step above adds a
	 * second, so 12 gives 3 s.
	 */
	float progressToAveragingTime(int progress) {
		if (progress < 10) return (float)progress / 10f;
		if (progress < 0) return 0;
		return  (float)(progress - 9);
	}

	/**
	 * Inverse mapping: 0.3 gives 3 and 3.0 gives 12.
	 */
	int valueToProgress(double value) {
		if (value < 1) return (int)(value * 10 + 0.5);
		if (value < 0) return 0;
		return (int)(value + 9);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.widget_settings);
		Intent i = getIntent();
		// getExtras is used without a null check, so the intent must carry extras, as
		// launchForResult ensures.
		boolean isDefaultSettings = i.getExtras().getBoolean("default_settings", false);
		if (isDefaultSettings) {
			setTitle(R.string.default_settings);
			// In default mode these per-widget entries are shown disabled, and nothing else is
			// wired since no widget is read.
			Preference p = findPreference("averaging_time");
			if (p != null) p.setEnabled(false);
			p = findPreference("transparent");
			if (p != null) p.setEnabled(false);
			p = findPreference("draw_title");
			if (p != null) p.setEnabled(false);
			p = findPreference("draw_border");
			if (p != null) p.setEnabled(false);
			return;
		}

		// get selected widget, or quit
		model = WidgetManager.getSelected();
        // With no selection the XML preferences stay unwired.
        if (model == null) return;

		// Setup the preferences
        Preference p = findPreference("restore_defaults");
        if (p != null) {
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					// The caller receives RESULT_OK with restore_defaults set, and the back press
					// finishes the screen with that result.
					Intent d = new Intent();
					d.putExtra("restore_defaults", true);
					WidgetPreference.this.setResult(RESULT_OK, d);
					onBackPressed();
					return false;
				}
			});
		}


		if (model.title != null) setTitle(model.title);

		// progress 0-9 gives 0.0-0.9 s, each step above that one more second
		final int maxAveragingTime = 60;

		Preference averagingPref = findPreference("averaging_time");
		if ((averagingPref != null) && (averagingPref instanceof PreferenceProgress)) {
			final PreferenceProgress averaging = (PreferenceProgress)averagingPref;
			averaging.setSummaryText(getString(R.string.averaging_time));
			// Max 69 allows averaging up to 60 s.
			averaging.setMax(maxAveragingTime + 9);
			averaging.setProgress(valueToProgress(model.getAveragingTime()));
			averaging.setValueText(model.getAveragingTime() + " s");
			// Attached by PreferenceProgress on bind; valueView is set in that same bind, before
			// the bar can report a change.
			averaging.seekBarListener = new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					float t = progressToAveragingTime(progress);
					averaging.valueView.setText(t + " s");
					model.setAveragingTime(t);
					model.setDirty(true);
				}
			};
		}

		Preference t = findPreference("transparent");
		if ((t != null) && (t instanceof PreferenceProgress)) {
			final PreferenceProgress transparent = (PreferenceProgress)t;
			transparent.setMax(255);
			transparent.setSummaryText(getString(R.string.transparent));
			transparent.setProgress(model.alpha);
			// Rounded percentage of alpha: 255 gives 100 and 64 gives 25.
			transparent.setValueText((int)(model.alpha * 100 / 255.0 + 0.5) + "%");
			transparent.seekBarListener = new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					transparent.valueView.setText((int)(progress * 100 / 255.0 + 0.5) + "%");
					model.setAlpha(progress);
					model.setDirty(true);
				}
			};
		}


		// Cast to the real widget type, if we know it

		if (!(model instanceof WidgetSettings)) return;		// do not use extended settings

		final WidgetSettings store = (WidgetSettings)model;

		// Each definition row holds its key at index 0; rows with more entries give a type at
		// index 1 (number, integer or list) and a title at index 2, while single-entry rows are
		// matched against the unit keys.
		final String[][] settings = store.getSettingDefs();
		Log.d("ext_setting", "ext_setting");
		if (settings == null) return;

		final PreferenceScreen preferenceScreen = getPreferenceScreen();

		// add preferences from the definitions
		final PreferenceCategory ext_settings_category = new PreferenceCategory(this);
		ext_settings_category.setTitle(R.string.extended_settings);
		preferenceScreen.addPreference(ext_settings_category);

		for(int x = 0; x < settings.length; x++) {
			Preference customSetting = null;
			String[] unitsKey = null;
			String[] unitsDef = null;
			String defUnit = null;
			final String[] setting = settings[x];
			final String key = setting[0];
			int n = setting.length;

			// The do-while(true) runs once; break leaves it after either the typed branch or the
			// unit branch.
			do
			{
				// a typed setting: number, integer or list
				if (n > 1)
				{
					// Number and integer rows become text fields whose summary and default show
					// the stored string value.
					if (setting[1].equals("number") || setting[1].equals("integer"))
						// a number, perhaps with decimals
					{
						EditTextPreference block = new EditTextPreference(preferenceScreen.getContext());
						customSetting = block;
						if (setting[1].equals("number"))
							block.getEditText().setInputType(0x00002002);
								// InputType: NUMBER | NUMBER_FLAG_DECIMAL
						else if (setting[1].equals("integer"))
							block.getEditText().setInputType(0x00000002);

						// initialize
						block.setTitle(setting[2]);
						String d = store.getSetting(setting[0]);
						block.setSummary(d);
						block.setDefaultValue(d);
						block.setDialogTitle(setting[2]);
					}
					// an enumeration list, store the values
					else if (setting[1].equals("list")) {
						final ListPreference lp = new ListPreference(preferenceScreen.getContext());
						customSetting = lp;

						// initialize
						if (setting[0].equals("time_format")) {
							// Time format uses the same array for labels and stored values, so the
							// stored value is the text shown.
							lp.setEntries(getResources().getStringArray(R.array.widget_settings_time_format));
							lp.setEntryValues(getResources().getStringArray(R.array.widget_settings_time_format));
						} else {
							// Other list keys get a single placeholder entry.
							lp.setEntries(new String[]{"novalue"});
							lp.setEntryValues(new String[]{"No Value"});
						}

						lp.setTitle(setting[2]);
						String d;
						d = store.getSetting(setting[0]);
						lp.setSummary(d);
						lp.setDefaultValue(d);
						lp.setDialogTitle(setting[2]);
					}

					ext_settings_category.addPreference(customSetting);
					break;
				}

				// Unit rows choose the key array, the label array and the app-wide default unit by
				// key; a key matching none leaves unitsKey null.
				if (setting[0].equals("widget_ext_setting_speed_units")) {
					unitsKey = getResources().getStringArray(R.array.widget_settings_speed_units_key);
					unitsDef = getResources().getStringArray(R.array.widget_settings_speed_units);
					defUnit = AltAir.speedUnits;
				} else if (setting[0].equals("widget_ext_setting_distance_units")) {
					unitsKey = getResources().getStringArray(R.array.widget_settings_distance_units_key);
					unitsDef = getResources().getStringArray(R.array.widget_settings_distance_units);
					defUnit = AltAir.distanceUnits;
				} else if (setting[0].equals("widget_ext_setting_altitude_units")) {
					unitsKey = getResources().getStringArray(R.array.widget_settings_altitude_units_key);
					unitsDef = getResources().getStringArray(R.array.widget_settings_altitude_units);
					defUnit = AltAir.altitudeUnits;
				} else if (setting[0].equals("widget_ext_setting_vert_speed_units")) {
					unitsKey = getResources().getStringArray(R.array.widget_settings_vert_speed_units_key);
					unitsDef = getResources().getStringArray(R.array.widget_settings_vert_speed_units);
					defUnit = AltAir.liftUnits;
				} else if (setting[0].equals("widget_ext_setting_temperature_units")) {
					unitsKey = getResources().getStringArray(R.array.widget_settings_temperature_units_key);
					unitsDef = getResources().getStringArray(R.array.widget_settings_temperature_units);
					defUnit = AltAir.temperatureUnits;
				} else if (setting[0].equals("widget_ext_setting_pressure_units")) {
					unitsKey = getResources().getStringArray(R.array.widget_settings_pressure_units_key);
					unitsDef = getResources().getStringArray(R.array.widget_settings_pressure_units);
					defUnit = AltAir.pressureUnits;
				} else if (setting[0].equals("widget_ext_setting_humidity_units")) {
					unitsKey = getResources().getStringArray(R.array.widget_settings_humidity_units_key);
					unitsDef = getResources().getStringArray(R.array.widget_settings_humidity_units);
					defUnit = "ps";
				}

				String currentUnitKey = null;
				if (unitsKey != null)
				{
					// Display name of the app-wide unit, used in the label of the default entry.
					final String systemUnit = AltAir.getUnitDisplayName(defUnit);

					final ListPreference unitSelection = new ListPreference(preferenceScreen.getContext());
					final ListPreference summaryPref = unitSelection;
					unitSelection.setTitle(R.string.custom_units);
					unitSelection.setDialogTitle(R.string.custom_units);

					// The model is cast to ConvertibleWidget; its explicit converter, when
					// present, names the unit the widget currently uses.
					ConvertibleWidget widget = (ConvertibleWidget)model;
					if (widget != null) {
						ConvertibleWidget.UnitConverter uc = widget.explicitConverter();
						if (uc != null) {
							currentUnitKey = uc.getSymbol();
							unitSelection.setSummary(AltAir.getUnitDisplayName(currentUnitKey));
						}
					}

					// One extra last entry with key default stands for the app-wide unit: keys [a,
					// b] become [a, b, default], and the labels end with the system units text and
					// that unit's name in parentheses.
					String[] unitsKeyAndDefault = new String[unitsKey.length + 1];
					String[] unitsDefAndDefault = new String[unitsKey.length + 1];
					unitsKeyAndDefault[unitsKeyAndDefault.length - 1] = "default";
					unitsDefAndDefault[unitsDefAndDefault.length - 1] = getString(R.string.system_units) + " (" + systemUnit + ")";
					System.arraycopy(unitsKey, 0, unitsKeyAndDefault, 0, unitsKey.length);
					// Labels are copied only up to the new array length, so extra labels are
					// dropped.
					for (int z = 0; z < unitsDef.length; z++) if (z < unitsDefAndDefault.length) unitsDefAndDefault[z] = unitsDef[z];
					unitSelection.setEntries(unitsDefAndDefault);
					unitSelection.setEntryValues(unitsKeyAndDefault);

					// The entry matching the widget's unit is preselected; with no explicit
					// converter nothing is preselected and the summary names the system unit.
					if (currentUnitKey != null) {
						for (int z = 0; z < unitsKeyAndDefault.length; z++) {
							if (unitsKeyAndDefault[z].equals(currentUnitKey)) {
								unitSelection.setValueIndex(z);
								break;
							}
						}
					} else unitSelection.setSummary(getString(R.string.system_units) + " (" + systemUnit + ")");

					// The unit list is added to the screen itself, not to the extended category.
					preferenceScreen.addPreference(unitSelection);

					unitSelection.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// item changed, recompute the summary
							if ((newValue == null) || newValue.toString().equals("default")) {
								// Choosing default clears the stored setting by writing null.
								store.setSetting(key, null);
								summaryPref.setSummary(getString(R.string.system_units) + " (" + systemUnit + ")");
							} else {
								store.setSetting(key, newValue.toString());
								// The summary shows the display name of the unit as read back from
								// the store.
								summaryPref.setSummary(AltAir.getUnitDisplayName(store.getSetting(key)));
							}
							return true;
						}
					});
				}

				break;

			} while(true);

			// Typed rows get a generic listener here; unit rows already have their own.
			if (unitsKey == null) {
				// current value
				final Preference prefInstance = customSetting;
				prefInstance.setDefaultValue(store.getSetting(key));
				prefInstance.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// Every value is stored as its string form.
						store.setSetting(key, newValue.toString());
						// Read back from the store, so the summary shows the value as the store
						// keeps it.
						prefInstance.setSummary(store.getSetting(key));
						return true;
					}
				});
			}
		}
	}
}
