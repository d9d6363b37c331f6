/*
 * Tests the settings screen together with the main screen. open starts AltAirActivity once per
 * test, clicks its settings menu item and builds AltAirSettings from the captured intent. close
 * presses back if needed, hands the result to the main screen and waits for it to apply. Dialogs
 * are answered through the latest AlertDialog, preferences through their click and change
 * listeners, and device traffic through BluetoothLink listeners or Host.device. main, screen and
 * service are torn down after each test and storage is emptied before each, and tests that change
 * static units or keys restore them for later tests.
 */
package app.altair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.altair.widget.WidgetSettings;
import app.bluetooth.DeviceListActivity;
import app.coord.TrackPoint;
import app.field.ValueHolder;
import app.field.Widget;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class AltAirSettingsTest
{
	/**
	 * Holds the files served by the local update server; JUnit removes it after each test.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Created on the first open of a test and reused by later opens.
	 */
	ActivityController<AltAirActivity> main;
	ActivityController<AltAirSettings> screen;
	/**
	 * The intent of the latest settings request; close needs it to route the result back.
	 */
	Intent request;
	NavigationService service;

	@Before public void emptyStorage()
	{
		Host.delete(new File(AltAir.baseDir));
	}

	@After public void stop() throws Exception
	{
		// The settings screen is destroyed before the main screen is stopped.
		if (screen != null)
			screen.destroy();
		if (main != null)
			Host.stop(main);
		if (service != null)
			service.onDestroy(); // else its Bluetooth timer reconnects the next tests' links from a second BluetoothLink
	}

	/** Starts the main screen and opens the settings from its menu. */
	AltAirSettings open() throws Exception
	{
		if (main == null)
		{
			main = Host.start();
			// Gives the newly started main screen 1500 ms before its menu is used.
			Host.waitFor(1500);
		}
		shadowOf(main.get()).clickMenuItem(AltAirActivity.MENU_SETTINGS);
		// The menu click only records the started intent; the settings activity is then built by
		// hand from it.
		request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		// A second open in the same test destroys the earlier settings screen first.
		if (screen != null)
			screen.destroy();
		screen = Robolectric.buildActivity(AltAirSettings.class, request).setup();
		Host.idle();
		return screen.get();
	}

	/** Hands the settings screen's result to the main screen, pressing back when it is still open. */
	AltAirActivity close(AltAirSettings settings) throws Exception
	{
		// A screen that already finished set its own result; otherwise pressing back ends it and
		// sets the result.
		if (!settings.isFinishing())
			settings.onBackPressed();
		ShadowActivity shadow = shadowOf(settings);
		// Passing back the same request intent lets the main screen's onActivityResult see the
		// result code and data.
		shadowOf(main.get()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
		Host.waitFor(1200);
		return main.get();
	}

	static void click(PreferenceGroup screen, String key)
	{
		Preference pref = screen.findPreference(key);
		// Calls the click listener directly; a preference with no click listener would throw here.
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
	}

	/** Types the text (when given) into the open dialog and presses the given button. */
	static void answer(String text, int button)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view must be an EditText for the text to be typed.
		if (text != null)
			((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(button).performClick();
		Host.idle();
	}

	static String shown(AltAirActivity a, String name)
	{
		return AltAirActivityTest.shown(a, name);
	}

	@Test public void changedPreferenceIsSeenByTheMainScreen() throws Exception
	{
		Host.altitude = 1000;
		Host.climb = 0.1;
		Host.airspeed = 10;
		AltAirSettings settings = open();
		ListPreference units = (ListPreference) settings.findPreference("units_altitude");
		// The summary follows the chosen entry.
		units.setValue("ft");
		assertEquals(units.getEntry(), units.getSummary());
		String[] kinds = {"lift", "pressure", "speed", "temperature", "distance"}, choices = {"fpm", "mbar", "knots", "f", "nm"};
		for (int i = 0; i < kinds.length; i++)
			((ListPreference) settings.findPreference("units_" + kinds[i])).setValue(choices[i]);
		// The unit choices reach the main screen only through the result handed over by close.
		AltAirActivity a = close(settings);
		assertEquals("ft", AltAir.altitudeUnits);
		// 1000 m is about 3281 ft.
		assertEquals(3281, Double.parseDouble(shown(a, "altitude")), 10);
		// each kind in its unit of the settings (0.1 m/s, 898.8 hPa, 10 m/s, 20 °C, 12345 m), and a widget's own choice wins
		ValueHolder distance = new ValueHolder();
		// A widget backed by a local ValueHolder, so the test sets the distance value itself.
		a.widgetManager.addWidget("navigation", "distance", "test_distance", "Distance", "Dist", distance, null);
		distance.setValue(12345);
		String[] names = {"vario", "pressure", "airspeed", "temperature", "test_distance"};
		// Activates only widgets not already shown, since shown returns null for inactive ones.
		for (String name : names)
			if (shown(a, name) == null)
				a.widgetManager.activateWidget(name);
		Host.waitFor(1200);
		// 0.1 m/s is about 19.7 fpm, shown as 20; 898.8 hPa shows as 899 mbar; 10 m/s is about
		// 19.4 knots, shown as 19; 20 °C is 68.0 °F; 12345 m / 1852 is about 6.67 nm.
		String[] inUnits = {"20", "899", "19", "68.0", "6.67"};
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], inUnits[i], shown(a, names[i]));
		for (Widget w : a.widgetManager.widgets)
			if (w.parameterName.equals("altitude")) {
				((WidgetSettings) w).setSetting("widget_ext_setting_altitude_units", "m");
				assertEquals(1000, Double.parseDouble(shown(a, "altitude")), 3);
				((WidgetSettings) w).setSetting("widget_ext_setting_altitude_units", "nonsense"); // back to the settings' unit
				assertEquals(3281, Double.parseDouble(shown(a, "altitude")), 10);
			}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// Writes the defaults straight into preferences, not through the screen, since the screen
		// is about to be torn down.
		SharedPreferences.Editor back = prefs.edit().putString("units_altitude", "m");
		String[] defaults = {"ms", "pa", "kmh", "c", "km"};
		for (int i = 0; i < kinds.length; i++)
			back.putString("units_" + kinds[i], defaults[i]);
		back.commit();
		AltAir.loadSettings(prefs); // the default units for the next tests
	}

	@Test public void exportedSettingsImportIntoACleanInstall() throws Exception
	{
		AltAirSettings settings = open();
		((ListPreference) settings.findPreference("units_speed")).setValue("knots");
		// Stored directly, without the screen's dialog, so the export must include it.
		PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("polar_speed_min", "9.5").commit();
		click(settings.getPreferenceScreen(), "settings_export");
		// Confirming the export dialog writes settings.xml under configDir.
		answer(null, DialogInterface.BUTTON_POSITIVE);
		AltAirActivity a = close(settings);
		// Remembered so the import can be checked to bring the removed page back.
		int pages = a.widgetManager.getPageCount();
		String path = AltAir.configDir + "/settings.xml";
		assertTrue(new File(path).length() > 0);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// Clearing preferences, setting another polar, resetting the static speed unit and
		// removing a page give the import four differences to undo.
		prefs.edit().clear().putString("polar_speed_min", "12").commit(); // this install's own polar
		AltAir.speedUnits = "kmh";
		a.widgetManager.removePage(a.widgetManager.getPage(0));
		settings = open();
		click(settings.getPreferenceScreen(), "settings_import");
		// Import starts a file picker for a result; the test answers it with the file_path and
		// file_name extras in place of the picker.
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file_path", path).putExtra("file_name", "settings.xml"));
		close(settings);
		// The imported unit is applied right away, to the static field and to preferences.
		assertEquals("knots", AltAir.speedUnits);
		assertEquals("knots", prefs.getString("units_speed", null));
		AltAir.loadSettings(prefs); // as at the next start
		// 9.5 comes from the exported file and replaces the 12 written before the import.
		assertEquals(9.5, AltAir.polarSpeedMin, 0);
		assertEquals(pages, a.widgetManager.getPageCount());
	}

	@Test public void devicePickedFromPairedDevicesIsConnectedAndRead() throws Exception
	{
		// The only bonded device, so it is row 0 in the paired list.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
		shadowOf(device).setName("ALTAIR Vario");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		AltAirSettings settings = open();
		click(settings.getPreferenceScreen(), "vario_bt_address");
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		// The device list is built from the picker intent, a row is clicked and its result is
		// routed back to the settings screen by hand.
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		ListView paired = list.findViewById(R.id.paired_devices);
		shadowOf(paired).performItemClick(0);
		shadowOf(settings).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// Picking stores the address in the app's preferences under device_address.
		assertEquals("00:11:22:33:44:66", AltAir.getAppPrefs(settings).getString("device_address", null));
		String status = "Product: AltAir Vario\nFirmware v.: 1.14\n";
		// Polls for up to 250 rounds of 100 ms sleep plus 100 ms of main-looper time, until both
		// the status and the climb threshold arrive.
		for (int i = 0; i < 250 && !(String.valueOf(settings.findPreference("vario_status").getSummary()).startsWith(status)
				&& "2".equals(((ListPreference) settings.findPreference("vario_climb_threshold")).getValue())); i++)
		{
			Thread.sleep(100); // the device answers on its own thread, the screen's ticks come from the main looper
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertEquals(3, BluetoothLink.getState());
		assertEquals("00:11:22:33:44:66", BluetoothLink.getDeviceAddress());
		assertTrue(settings.findPreference("vario_status").getSummary().toString().startsWith(status));
		ListPreference climb = (ListPreference) settings.findPreference("vario_climb_threshold");
		assertEquals("2", climb.getValue());
		assertEquals("ON", ((ListPreference) settings.findPreference("vario_sound_volume")).getValue());
		// Calls the change listener directly, as picking "1" in the list would.
		climb.getOnPreferenceChangeListener().onPreferenceChange(climb, "1"); // read back from the device
		// The same polling as above; the value only changes when the device's reply is applied.
		for (int i = 0; i < 250 && !"1".equals(climb.getValue()); i++)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertEquals("1", climb.getValue());
	}

	@Test public void nameLessDeviceAndPlaceholderRowsInTheDeviceList() throws Exception
	{
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
		// A paired device with no name.
		shadowOf(device).setName(null);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		// The discovery-finished broadcast fills the new-devices list with a placeholder row;
		// clicking it must leave the list open.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Host.idle();
		shadowOf((ListView) list.findViewById(R.id.new_devices)).performItemClick(0); // "No devices found"
		assertFalse(list.isFinishing());
		ListView paired = list.findViewById(R.id.paired_devices);
		// With no name, the paired row shows only the address.
		assertEquals("00:11:22:33:44:77", paired.getAdapter().getItem(0));
		shadowOf(paired).performItemClick(0);
		// The result carries an empty name, not null.
		assertEquals("", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_NAME));
	}

	@Test public void polarPromptKeepsItsValueOnAnEmptyAnswer() throws Exception
	{
		AltAirSettings settings = open();
		double speed = AltAir.polarSpeedMin;
		click(settings.getPreferenceScreen(), "polar_speed_min");
		// An empty answer leaves polarSpeedMin as it was.
		answer("", DialogInterface.BUTTON_POSITIVE);
		assertEquals(speed, AltAir.polarSpeedMin, 0);
	}

	@Test public void capturedKeyDrivesItsAction() throws Exception
	{
		AltAirSettings settings = open();
		click(settings.getPreferenceScreen(), "user_key_action_next_screen");
		// The key capture dialog is the latest dialog; onKey is called on it directly with Volume
		// Down.
		ScanKeycodeDialog scan = (ScanKeycodeDialog) ShadowDialog.getLatestDialog();
		scan.onKey(scan, KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		Host.idle();
		// The summary joins the key's label and its code text.
		assertEquals("Vol Down, KEY#A4", settings.findPreference("user_key_action_next_screen").getSummary().toString());
		assertEquals("KEY#16", settings.findPreference("user_key_action_zoom_out").getSummary().toString());
		click(settings.getPreferenceScreen(), "user_key_action_map_toggle");
		Host.idle(); // the dialog listens once it is bound to the service
		Host.device.key(0x50); // the device's own key
		Preference toggle = settings.findPreference("user_key_action_map_toggle");
		// The device key arrives from another thread, so the test waits for the summary to change.
		Host.waitUntil(() -> toggle.getSummary().toString().contains("KEY#50"));
		assertEquals("KEY#50", toggle.getSummary().toString());
		// After close, both new bindings act in the main screen: Volume Down turns one page and
		// device key 0x50 turns the map off on the current page.
		AltAirActivity a = close(settings);
		int page = a.widgetManager.getCurrentPageIndex();
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(page + 1, a.widgetManager.getCurrentPageIndex());
		Host.device.key(0x50);
		Host.waitUntil(() -> !a.widgetManager.getCurrentPage().isMapEnabled());
		assertFalse(a.widgetManager.getCurrentPage().isMapEnabled());
	}

	@Test public void pageRenamedAndDeletedInSettingsOnReturn() throws Exception
	{
		AltAirSettings settings = open();
		int count = main.get().widgetManager.getPageCount();
		// The last page is deleted below and its name must be gone afterwards.
		String deleted = main.get().widgetManager.getPageName(count - 1);
		PreferenceGroup pages = (PreferenceGroup) settings.findPreference("pages");
		// The page groups are the last count entries of "pages", so the first page sits at
		// getPreferenceCount() - count; its entry 1 opens the rename prompt and the last page's
		// entry 5 opens the delete prompt.
		PreferenceGroup first = (PreferenceGroup) pages.getPreference(pages.getPreferenceCount() - count);
		first.getPreference(1).getOnPreferenceClickListener().onPreferenceClick(first.getPreference(1));
		answer("Thermals", DialogInterface.BUTTON_POSITIVE);
		PreferenceGroup last = (PreferenceGroup) pages.getPreference(pages.getPreferenceCount() - 1);
		last.getPreference(5).getOnPreferenceClickListener().onPreferenceClick(last.getPreference(5));
		answer(null, DialogInterface.BUTTON_POSITIVE);
		AltAirActivity a = close(settings);
		// Rename and delete reach the main screen only through the result handed over by close.
		assertEquals(count - 1, a.widgetManager.getPageCount());
		assertEquals("Thermals", a.widgetManager.getPageName(0));
		for (int i = 0; i < a.widgetManager.getPageCount(); i++)
			assertTrue(!deleted.equals(a.widgetManager.getPageName(i)));
	}

	@Test public void altitudeCalibrationMovesTheShownAltitude() throws Exception
	{
		Host.altitude = 800;
		AltAirSettings settings = open();
		// A GPS fix at 650 m stamped with the current time.
		TrackPoint fix = new TrackPoint();
		fix.latitude = 0.8;
		fix.altitude = 650;
		fix.time = System.currentTimeMillis();
		Host.fix(fix);
		click(settings.getPreferenceScreen(), "set_altitude");
		// Sets the shown altitude to 1000 m while the barometer reports 800 m.
		answer("1000", DialogInterface.BUTTON_POSITIVE);
		click(settings.getPreferenceScreen(), "set_alt2");
		answer(null, DialogInterface.BUTTON_NEGATIVE); // GPS
		AltAirActivity a = close(settings);
		assertEquals(1000, Double.parseDouble(shown(a, "altitude")), 3);
		// alt2 takes the fix's 650 m.
		assertEquals(650, a.alt2.getValue(), 3);
	}

	@Test public void updateCheckReportsANewerAndTheSameVersion() throws Exception
	{
		// A local server serving files from the temporary folder; UpdateTask.server is pointed at
		// its URL.
		UpdateServer server = new UpdateServer(folder.getRoot());
		UpdateTask.server = server.url();
		try
		{
			AltAirSettings settings = open();
			new File(AltAir.baseDir).mkdirs();
			offer("1.0.1");
			click(settings.getPreferenceScreen(), "update_check");
			String newer = shownMessage();
			// The message starts with the new-version text and the number, and lists the item of
			// that version's whatsnew entry.
			assertTrue(newer, newer.startsWith(settings.getString(R.string.new_version_available) + ": 1.0.1"));
			assertTrue(newer, newer.contains("Faster start"));
			// Offering the app's own versionName must give the up-to-date message.
			offer(AltAir.versionName);
			click(settings.getPreferenceScreen(), "update_check");
			assertEquals(settings.getString(R.string.app_is_up_to_date), shownMessage());
			offer("1.0.2");
			// With updates_check on, starting a new main activity runs a check by itself.
			PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("updates_check", true).commit();
			Robolectric.buildActivity(AltAirActivity.class).setup(); // the check at start
			assertTrue(shownMessage().startsWith(settings.getString(R.string.new_version_available) + ": 1.0.2"));
		}
		finally
		{
			// Stopped even when an assertion fails.
			server.stop();
		}
	}

	/** The update server offers this version. */
	private void offer(String version) throws Exception
	{
		// Writes updates.xml with a single whatsnew entry for the offered version.
		Files.write(new File(folder.getRoot(), "updates.xml").toPath(), ("<altair version='" + version + "'><whatsnews>" +
			"<whatsnew version='" + version + "' date='1 Jan 2026'><item>Faster start</item></whatsnew></whatsnews></altair>").getBytes());
	}

	/** Waits for the answer dialog; returns its message. */
	private String shownMessage() throws Exception
	{
		// Polls up to 200 rounds of 20 ms sleep plus 50 ms of main-looper time. ProgressDialog is
		// skipped because it is also an AlertDialog.
		for (int i = 0; i < 200; i++)
		{
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing())
			{
				// Dismissed first so the next call waits for a newly shown dialog instead of
				// returning this one again.
				dialog.dismiss();
				return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
			}
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		throw new AssertionError("no answer");
	}

	@Test public void versionsCompareByNumber()
	{
		// Parts compare as numbers, so 9 is below 10.
		assertTrue(UpdateTask.isOlderVersion("1.9.1", "1.10"));
		assertFalse(UpdateTask.isOlderVersion("1.10", "1.9.1"));
		assertFalse(UpdateTask.isOlderVersion("1.14.3", "1.14.3"));
		// An extra part makes a version newer, while a trailing .0 leaves it equal.
		assertTrue(UpdateTask.isOlderVersion("1.14.3", "1.14.3.1"));
		assertTrue(UpdateTask.isSameVersion("1.14.3", "1.14.3.0"));
		assertFalse(UpdateTask.isNonZeroVersion("0.x"));
	}

	@Test public void whatsNewListsEveryNewerEntry()
	{
		String[] news = new String[1];
		// The 0.0.1 entry is left out; the callback's third argument is "version: 99.0" followed
		// by its item.
		UpdateTask.parseStream(new ByteArrayInputStream(("<altair version='99.0'><whatsnews><whatsnew version='0.0.1'><item>Old</item></whatsnew>" +
			"<whatsnew version='99.0'><item>Faster start</item></whatsnew></whatsnews></altair>").getBytes()), (a, v, n) -> news[0] = n);
		assertEquals("version: 99.0\nFaster start", news[0]);
	}

	static void feed(String text)
	{
		byte[] bytes = text.getBytes();
		// Iterates over a copy, so a listener may register or unregister while handling data.
		for (BluetoothLink.DataListener listener : new ArrayList<>(BluetoothLink.dataListeners))
			listener.onData(bytes, bytes.length);
		// Runs 1100 ms of main-looper time so the screen applies what the listeners received.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
	}

	@Test public void settingsLineIsReadOnlyWithItsChecksum() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		GpsTracker.locationManager = null;
		service = Robolectric.buildService(NavigationService.class).create().get();
		Intent intent = new Intent(app, NavigationService.class);
		// bindService with this intent returns this service's binder, so the settings screen binds
		// to the instance created above.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, NavigationService.class), service.onBind(intent));
		screen = Robolectric.buildActivity(AltAirSettings.class).setup();
		AltAirSettings settings = screen.get();
		click(settings.getPreferenceScreen(), "vario_status");
		String line = "AA,10,0,0,0,0,1,2,14,0,0,0,15,0,0,0,0,0,41,0";
		// The checksum XORs every byte of the line without the leading '#'.
		int sum = 0;
		for (byte b : line.getBytes())
			sum ^= b;
		// The version line is sent first, then the settings line with its checksum XORed with 1,
		// so it is wrong and the settings are left undefined.
		feed("ALTAIR-X v: 1.14.3\n#" + line + String.format("*%02X\n", sum ^ 1));
		assertEquals("undefined", ((ListPreference) settings.findPreference("vario_sound_volume")).getValue());
		// The same line with the right checksum fills the status and the list values.
		feed("#" + line + String.format("*%02X\n", sum));
		assertEquals("Product: AltAir-X\nVersion: 1.14.3", settings.findPreference("vario_status").getSummary().toString());
		assertEquals("HALF", ((ListPreference) settings.findPreference("vario_sound_volume")).getValue());
		assertEquals("HIGH", ((ListPreference) settings.findPreference("vario_sensitivity")).getValue());
		assertEquals("A", ((ListPreference) settings.findPreference("vario_protocol")).getValue());
		// The sink threshold is shown with its unit, as "2.0 m/s".
		assertEquals("2.0 m/s", settings.findPreference("vario_sink_threshold").getSummary().toString());
	}

	@Test public void restoringKeysMigratesOldBindingsAndDefaults() throws Exception
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Stores three bindings under older keys and values before the screen opens.
		prefs.edit().putInt("user_key_action_brightness_toggle", 0x2007).putInt("user_key_action_zoom_in_android", 0x1019)
				.putInt("user_key_action_zoom_out", 0x2010).commit();
		AltAirSettings settings = open();
		// The old zoom_in_android binding is shown on zoom_in.
		assertEquals("Vol Down, KEY#4", settings.findPreference("user_key_action_zoom_in").getSummary().toString());
		// Restoring the defaults asks for confirmation before it rebinds.
		click(settings.getPreferenceScreen(), "user_key_action_restore_default_keys");
		answer(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Vol Up, KEY#4", settings.findPreference("user_key_action_zoom_in").getSummary().toString());
		assertEquals("ExtKey_7", settings.findPreference("user_key_action_brightness_toggle").getSummary().toString());
		assertEquals("Vol Down, ExtKey_16", settings.findPreference("user_key_action_zoom_out").getSummary().toString()); // not the default
	}
}
