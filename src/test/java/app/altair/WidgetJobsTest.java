/*
 * Tests the main screen's widgets against a bound NavigationService. Before each test, a field
 * initialiser creates the service, registers its binder for the service intent and sets up
 * AltAirActivity with no location manager and the vario off. tearDown leaves edit mode and
 * destroys both. Values arrive through onValue2 under short keys and through onLocationChanged.
 * Widgets are added by name through widgetManager.activateWidget and then read back as text or
 * drawn into bitmaps. Further tests cover taps and long presses, the compass sensor per page, the
 * add-widget list, the style screens, and page export and import, including across a restart.
 */
package app.altair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import app.altair.widget.WidgetManager;
import app.altair.widget.WidgetPreference;
import app.field.NumberField;
import app.field.ValueHolder;
import app.field.Widget;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
	/**
	 * Set by start(), which runs in the field initialiser below. JUnit builds a new instance for
	 * each test, so each test gets a new service and screen.
	 */
	NavigationService service;
	ActivityController<AltAirActivity> controller = start();
	AltAirActivity a = controller.get();

	/** The main screen bound to the service, without the sensor device. */
	ActivityController<AltAirActivity> start() {
		Application app = RuntimeEnvironment.getApplication();
		// These are static switches (no location manager, no vario) and stay in force for every
		// screen started later in the same run.
		GpsTracker.locationManager = null;
		AltAir.varioEnabled = false;
		Host.delete(new File(AltAir.baseDir));
		service = Robolectric.buildService(NavigationService.class).create().get();
		Intent intent = new Intent(app, NavigationService.class);
		// Registers the service's binder for this intent, so the activity's bindService call
		// receives this instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, NavigationService.class), service.onBind(intent));
		return Robolectric.buildActivity(AltAirActivity.class).setup();
	}

	@After
	public void tearDown() {
		// Edit mode is static on WidgetManager and would otherwise carry over into the next test.
		WidgetManager.setEditMode(false);
		controller.pause().stop().destroy();
		service.onDestroy();
	}

	Widget add(String name) {
		// The widget just activated becomes the selected one, which is what gets returned.
		a.widgetManager.activateWidget(name);
		return WidgetManager.getSelected();
	}

	static String text(Widget w) {
		// Works only for widgets that are NumberFields; any other widget fails the cast.
		return ((NumberField) w).getDynamicText();
	}

	static Location fix(double lat, long time) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(7);
		l.setTime(time);
		return l;
	}

	@Test
	public void eachKindShowsItsValueInItsUnit() {
		ValueHolder distance = new ValueHolder(), text = new ValueHolder();
		a.widgetManager.addWidget("navigation", "distance", "test_distance", "Distance", "Dist", distance, null);
		a.widgetManager.addWidget("other", "text", "test_text", "Text", "Text", text, null);
		String[] names = {"altitude", "vario", "pressure", "airspeed", "temperature", "humidity", "battery", "course",
				"latitude", "gps_time", "flight_time", "test_distance", "wind_speed"};
		Widget[] w = new Widget[names.length];
		for (int i = 0; i < names.length; i++)
			w[i] = add(names[i]);
		Widget gpsSpeed = add("gps_speed"), label = add("test_text");
		String[] keys = {"alt", "vario", "prs", "TAS", "TMP", "HUM", "BAT", "course", "lat", "time", "flight_time"};
		double[] values = {1234.4, 1.5, 95000, 10, 21.5, 0.45, 3.9, Math.PI / 2, Math.toRadians(45.5), 3725, 3725};
		// Two fixes 2 s apart and 20 m north on a 6367000 m sphere give 10 m/s, which gps_speed
		// must show to within 0.2.
		a.onLocationChanged(fix(45, 1000));
		a.onLocationChanged(fix(45 + Math.toDegrees(20 / 6367000.0), 3000));
		for (int i = 0; i < keys.length; i++)
			a.onValue2(keys[i], values[i]);
		distance.setValue(12345);
		text.notifyText("Task");
		// Worked values: TAS 10 m/s shows 36 km/h, HUM 0.45 shows 45.0, course π/2 shows 90, and
		// distance 12345 m shows 12.3. 3725 s is 1 h 2 min 5 s, shown as 01:02:05 on the clock and
		// 01:02 as flight time. Wind speed is never set, so it shows 0. The clock follows the
		// default zone, so 01:02:05 holds at offset zero.
		String[] shown = {"1234", "1.5", "95000", "36", "21.5", "45.0", "3.90", "90", "45.50000", "01:02:05", "01:02", "12.3", "0"};
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], shown[i], names[i].equals("latitude") ? w[i].getDynamicText() : text(w[i]));
		assertEquals(10, Double.parseDouble(text(gpsSpeed)), 0.2);
		assertEquals("Task", label.getDynamicText());
	}

	@Test
	public void aWidgetAddedAfterItsValueShowsIt() {
		// The value is pushed before the widget exists, and the widget added afterwards must pick
		// it up.
		a.onValue2("BT_STATE", 3);
		assertEquals("3", text(add("bt_state")));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void altitudeGraphDrawsBothSeriesInsideItsBox() throws Exception {
		Widget graph = add("altitude_graph");
		for (int i = 0; i < 3; i++) {
			// alt runs 500, 501, 502 and gps_alt runs 900, 850, 800, so the expected labels are
			// the 500 minimum, the 900 maximum and their 400 range.
			a.onValue2("alt", 500 + i);
			a.onValue2("gps_alt", 900 - 50 * i);
			Thread.sleep(20); // the samples' times are the clock's
		}
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		List<String> labels = new ArrayList<String>();
		// A canvas that records each drawText string before drawing it.
		graph.draw(new Canvas(b) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				labels.add(text);
				super.drawText(text, x, y, paint);
			}
		});
		assertTrue(labels.toString(), labels.containsAll(Arrays.asList("500", "900", "400"))); // min, max, range
		int green = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) == Color.GREEN) {
					green++;
					// Every pixel of exactly Color.GREEN must lie within 4 px of the widget's
					// edges, and at least one such pixel must exist.
					assertTrue(x + "," + y, x > graph.getLeftEdge() - 4 && x < graph.getRightEdge() + 4
							&& y > graph.getTopEdge() - 4 && y < graph.getBottomEdge() + 4);
				}
		assertTrue(green > 0);
	}

	@Test
	public void clockWestOfGreenwichWrapsAtMidnight() {
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// At GMT-05:00, 3725 s is 01:02:05 UTC minus 5 h, which is 20:02:05 on the previous day.
		// The default zone is restored in finally for later tests.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT-05:00"));
		try {
			Widget clock = add("gps_time");
			a.onValue2("time", 3725);
			assertEquals("20:02:05", text(clock));
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}

	@Test
	public void scaleBarStaysRoundAfterAUnitSwitch() {
		Widget scale = add("scale");
		a.onValue2("scale", 1000 / scale.getRenderedWidth()); // 1 km across the widget
		scale.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		// 1 km is about 0.54 nm, and after the switch the text must read 0.5. Units are static, so
		// km is restored in finally.
		AltAir.distanceUnits = "nm";
		AltAir.applyUnits();
		try {
			assertEquals(0.5, Double.parseDouble(scale.getDynamicText()), 1e-9);
		} finally {
			AltAir.distanceUnits = "km";
			AltAir.applyUnits();
		}
	}

	@Test
	public void polarGraphSpansAllItsSamples() throws Exception {
		app.altair.widget.GraphWidget2 graph = (app.altair.widget.GraphWidget2) add("polar_graph");
		// TAS 8, 10, 12 is plotted against vario -1, -2, -3. The axis settings must span all three
		// samples: 8 to 12 and -3 to -1.
		for (int i = 0; i < 3; i++) {
			a.onValue2("TAS", 8 + 2 * i);
			a.onValue2("vario", -1 - i);
			Thread.sleep(5); // the samples' times are the clock's
		}
		graph.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		assertEquals("8.0", graph.getSetting("x_axis_min"));
		assertEquals("12.0", graph.getSetting("x_axis_max"));
		assertEquals("-3.0", graph.getSetting("y_axis_min"));
		assertEquals("-1.0", graph.getSetting("y_axis_max"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void transparencyReachesTheDrawnText() {
		Widget w = add("humidity");
		a.onValue2("HUM", 0.45);
		// The setting is a transparency, so the paint alpha becomes 255 - 128 = 127 for both the
		// text and the outline.
		w.setAlpha(128);
		w.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		assertEquals(127, w.textPaint.getAlpha()); // transparency 128 of 255
		assertEquals(127, w.outlinePaint.getAlpha());
	}

	/**
	 * Counts calls to openOptionsMenu in place of opening the menu, so the button's action can be
	 * seen.
	 */
	public static class MenuCounting extends AltAirActivity {
		int menus = 0;

		@Override
		public void openOptionsMenu() {
			menus++;
		}
	}

	@Test
	public void buttonTapFiresItsAction() {
		ActivityController<MenuCounting> c = Robolectric.buildActivity(MenuCounting.class).setup();
		MenuCounting m = c.get();
		m.widgetManager.activateWidget("button_menu");
		Widget menu = WidgetManager.getSelected();
		float x = menu.getCenterX(), y = menu.getCenterY();
		// A down and an up at the widget's centre make a tap, and the menu button must call
		// openOptionsMenu exactly once.
		m.widgetManager.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		m.widgetManager.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(1, m.menus);
		c.pause().stop().destroy();
	}

	@Test
	public void longPressInEditModeOpensTheWidgetMenu() {
		Widget w = add("vario");
		int count = a.widgetManager.widgets.size();
		WidgetManager.enableEditMode();
		a.widgetManager.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w.getCenterX(), w.getCenterY(), 0));
		// Holding the press for 1300 ms on the main looper makes it a long press, which opens the
		// widget menu; item 2 removes the widget.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(2);
		assertEquals(count - 1, a.widgetManager.widgets.size());
		assertFalse(a.widgetManager.widgets.contains(w));
	}

	@Test
	public void compassSensorRunsWhileItsPageShows() {
		SensorManager sensors = (SensorManager) a.getSystemService(Activity.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		// An orientation sensor is added so the compass can register. The assertions show that
		// newPage switches to the new page, and that the listener is present only while the
		// compass's page is current.
		add("compass");
		WidgetManager.Page page = a.widgetManager.getCurrentPage();
		a.widgetManager.newPage("Other");
		assertFalse(shadowOf(sensors).hasListener(a.compass));
		a.widgetManager.selectPage(page);
		assertTrue(shadowOf(sensors).hasListener(a.compass));
		a.widgetManager.selectNextPage();
		assertFalse(shadowOf(sensors).hasListener(a.compass));
	}

	@Test
	public void addWidgetListReturnsTheTappedCode() {
		// Page menu item 0 starts the widget list for a result. The compass row is found by its
		// label, and its click returns RESULT_OK, which receiveResult hands back to the screen.
		a.onPageMenu(0);
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		WidgetsActivity list = Robolectric.buildActivity(WidgetsActivity.class, request).setup().get();
		ListView navigation = list.findViewById(R.id.navigation_list);
		int i = 0;
		while (!((WidgetsActivity.WidgetItem) navigation.getItemAtPosition(i)).widget.label.equals("compass"))
			i++;
		navigation.performItemClick(null, i, i);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		Widget added = a.widgetManager.widgets.get(a.widgetManager.widgets.size() - 1);
		assertEquals("compass", added.parameterName);
		// Each of the screen's own widgets must also be addable under its name, and the whole
		// manager must draw once values arrive.
		for (String[] own : AltAirActivity.OWN_WIDGETS)
			assertEquals(own[0], add(own[0]).parameterName);
		a.onValue2("vario", -1.2);
		a.onValue2("TAS", 9);
		a.onValue2("ROL", 0.3);
		a.onValue2("wind_speed", 3);
		a.widgetManager.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		a.onOptionsItemSelected(AltAirActivity.MENU_PAGES); // the added widget stays selected outside edit mode
		assertEquals(AltAirActivity.PAGE_MENU.length, shadowOf(WaypointsTest.dialog()).getItems().length);
	}

	@Test
	public void styleScreensChangeTheSelectedWidget() {
		Widget w = add("humidity");
		// Style item 0 opens the preferences screen. Unchecking the border applies at once, even
		// though the result is RESULT_CANCELED.
		a.onWidgetMenu(0);
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		WidgetPreference style = Robolectric.buildActivity(WidgetPreference.class, request).setup().get();
		((CheckBoxPreference) style.findPreference("draw_border")).setChecked(false);
		style.finish();
		shadowOf(a).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertFalse(w.drawBorder);

		// Item 1 starts the colour settings without a result, and the seek bar's 128 reaches the
		// widget's alpha directly.
		a.onWidgetMenu(1);
		Intent colours = shadowOf(a).getNextStartedActivity();
		app.altair.widget.Settings settings = Robolectric.buildActivity(app.altair.widget.Settings.class, colours).setup().get();
		((SeekBar) settings.findViewById(R.id.transparent_seekbar)).setProgress(128);
		assertEquals(128, w.alpha);
	}

	@Test
	public void exportedPageComesBackFromThePageMenu() throws Exception {
		Widget w = add("vario");
		w.moveTo(100, 200);
		// Page menu item 6 exports the current page under the typed name to configDir/page.cfg.
		// Item 7 imports through a file picker, whose file_path extra is answered by hand.
		a.onPageMenu(6);
		((EditText) shadowOf(WaypointsTest.dialog()).getView()).setText("page");
		WaypointsTest.ok();
		String path = AltAir.configDir + "/page.cfg";
		int count = a.widgetManager.getPageCount();
		a.onPageMenu(7);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file_path", path));
		// The import adds one page, whose last widget is the vario at its exported position of
		// 100, 200.
		assertEquals(count + 1, a.widgetManager.getPageCount());
		Widget imported = a.widgetManager.widgets.get(a.widgetManager.widgets.size() - 1);
		assertEquals("vario", imported.parameterName);
		assertEquals(100, imported.getLeftEdge(), 0.5);
		assertEquals(200, imported.getTopEdge(), 0.5);
		// a folder picked as the file to import, and the settings screen's export into a folder, are told
		a.onPageMenu(7);
		pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file_path", AltAir.configDir));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import pages: failed"));
		a.applySettings(new Intent().putExtra("page_export", 0).putExtra("page_export_file_path", AltAir.configDir));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Export page " + a.widgetManager.getPageName(0) + ": failed"));
		controller.pause().stop().destroy(); // the imported page keeps its own name across a restart
		service.onDestroy();
		// start() replaces both the controller and the service, so tearDown closes the new pair.
		controller = start();
		assertEquals(count + 1, controller.get().widgetManager.getPageCount());
	}
}
