/*
 * Drives AltAirActivity through the Host shadow. Host.start and Host.stop wrap the activity
 * lifecycle, and Host's static fields and Host.device feed simulated readings, GPS fixes and
 * device keys. Host.waitUntil polls until an update from another thread shows. Each test starts
 * from an empty AltAir.baseDir, so stored pages, settings and logs don't carry from one test to
 * the next. Checks read the text shown by NumberField widgets, the widget manager's page index and
 * the activity's values map.
 */
package app.altair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import app.field.NumberField;
import app.field.Widget;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class AltAirActivityTest {
	@Before
	public void emptyStorage() {
		Host.delete(new File(AltAir.baseDir));
	}

	/**
	 * Returns the text of the first widget with this parameterName, or null when none is active;
	 * the cast means a matching widget must be a NumberField.
	 */
	static String shown(AltAirActivity a, String name) {
		for (Widget w : a.widgetManager.widgets)
			if (w.parameterName.equals(name))
				return ((NumberField) w).getDynamicText();
		return null;
	}

	@Test
	public void startShowsAltitudeAndVarioOfTheDevice() throws Exception {
		Host.altitude = 800;
		Host.climb = 1.5;
		ActivityController<AltAirActivity> c = Host.start();
		AltAirActivity a = c.get();
		// The vario value comes from the simulated device on its own schedule, so the test waits
		// for a value near 1.5 before comparing.
		Host.waitUntil(() -> shown(a, "vario").matches("1\\.[45].*"));
		// Compared with Host.device.altitude, not the 800 set above, within 5 m.
		assertEquals(Host.device.altitude, Double.parseDouble(shown(a, "altitude")), 5);
		assertEquals(1.5, Double.parseDouble(shown(a, "vario")), 0.1);
		// Feeds the first point of the shared test track as a GPS fix; the GPS altitude widget is
		// expected to show "1000".
		Host.fix(NavigationServiceTest.TRACK.get(0));
		assertEquals("1000", shown(a, "gps_altitude"));
		a.widgetManager.activateWidget("attitude");
		Host.device.roll = 1;
		// Roll is read from the values map under "ROL", not from a widget's text.
		Host.waitUntil(() -> a.values.get("ROL").getValue() == 1);
		assertEquals(1, a.values.get("ROL").getValue(), 0);
		assertEquals(90, a.values.get("bat_pc").getValue(), 0); // 4.1 V
		Host.stop(c);
	}

	@Test
	public void keysTurnThePageAndItComesBackAfterRestart() throws Exception {
		// Both key bindings are stored before start, so the activity reads them when it is
		// created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("user_key_action_next_screen_android", 0x1000 | KeyEvent.KEYCODE_CAMERA)
				.putInt("user_key_action_brightness_toggle_android", 0x1000 | KeyEvent.KEYCODE_FOCUS).commit();
		ActivityController<AltAirActivity> c = Host.start();
		AltAirActivity a = c.get();
		a.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		assertEquals(1, a.widgetManager.getCurrentPageIndex());
		// 0x93 is sent by the simulated device rather than as an Android key event; the test
		// expects it to turn back to page 0.
		Host.device.key(0x93);
		Host.waitUntil(() -> a.widgetManager.getCurrentPageIndex() == 0);
		assertEquals(0, a.widgetManager.getCurrentPageIndex());
		a.onKeyDown(KeyEvent.KEYCODE_FOCUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
		// The focus key's action sets the window brightness to 1f.
		assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0);
		a.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		// Page 1 is current when the activity stops; the next start opening on page 1 shows that
		// the current page survives a restart.
		Host.stop(c);
		c = Host.start();
		assertEquals(1, c.get().widgetManager.getCurrentPageIndex());
		Host.stop(c);
	}

	@Test
	public void aMovedKeyActsOnlyWhereItIsNow() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putInt("user_key_action_next_screen_android", 0x1000 | KeyEvent.KEYCODE_CAMERA).commit();
		ActivityController<AltAirActivity> c = Host.start();
		AltAirActivity a = c.get();
		// The new binding is only picked up after onActivityResult for REQUEST_SETTINGS. After
		// that the old camera key leaves the page alone and the focus key turns it.
		prefs.edit().putInt("user_key_action_next_screen_android", 0x1000 | KeyEvent.KEYCODE_FOCUS).commit();
		a.onActivityResult(AltAirActivity.REQUEST_SETTINGS, Activity.RESULT_OK, null);
		a.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		assertEquals(0, a.widgetManager.getCurrentPageIndex());
		a.onKeyDown(KeyEvent.KEYCODE_FOCUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
		assertEquals(1, a.widgetManager.getCurrentPageIndex());
		Host.stop(c);
	}

	@Test
	public void tracklogItemWithoutTheServiceDoesNothing() throws Exception {
		ActivityController<AltAirActivity> c = Host.start();
		// With the service gone, the tracklog menu item must still report true and not throw.
		c.get().onServiceDisconnected(null);
		assertTrue(c.get().onOptionsItemSelected(AltAirActivity.MENU_TRACKLOG));
		Host.stop(c);
	}

	@Test
	public void logAndCrashFilesGoToLogs() throws Exception {
		// The log is backdated 31 days, and rotateLogs is expected to delete it.
		File logs = new File(AltAir.logsDir), old = new File(logs, "2000-01-01_000000.log");
		logs.mkdirs();
		old.createNewFile();
		old.setLastModified(System.currentTimeMillis() - 31L * 86400 * 1000);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putBoolean("app_log_enabled", true).commit();
		// Logging is switched on only through loadSettings, so this must run before AltAir.log.
		AltAir.loadSettings(prefs);
		AltAir.rotateLogs();
		AltAir.log("test", "logged line");
		// Calling uncaughtException directly writes the .stacktrace file into the logs folder.
		new CrashReporter(AltAir.logsDir, null).uncaughtException(Thread.currentThread(), new IllegalStateException("crashed"));
		String all = "";
		// Joins every file's name and content into one text, so one regex per check can find a
		// .log holding the line and a .stacktrace holding the exception; the text is also the
		// failure message.
		for (File f : logs.listFiles())
			all += f.getName() + ":" + new String(Files.readAllBytes(f.toPath())) + "\n";
		assertFalse(old.exists());
		assertTrue(all, all.matches("(?s).*\\.log:.*logged line.*"));
		assertTrue(all, all.matches("(?s).*\\.stacktrace:.*IllegalStateException: crashed.*"));
	}
}
