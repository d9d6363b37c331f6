/*
 * Runs the main flight screen: a MapView fills the window, and a WidgetManager draws pages of
 * widgets over it. Each widget reads a ValueHolder from the shared values map. Device readings
 * arrive through onValue2, and GPS or replayed fixes arrive through onLocationChanged, which also
 * feeds the wind estimate, the glide ratio and the route task. NavigationService is started and
 * then bound. Until onServiceConnected sets navService, any code that needs it skips its work.
 * Menus and dialogs open other screens, and onActivityResult passes every result to each result
 * handler in turn. onPause stores pages, widget state and the task in the app preferences, and
 * onDestroy detaches every listener it registered.
 */
package app.altair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.altair.widget.*;
import app.coord.GeoPoint;
import app.coord.TrackPoint;
import app.coord.Waypoint;
import com.mburman.fileexplore.FileExplore;
import app.field.ValueHolder;
import app.field.Widget;
import app.utils.FileUtils;
import jk.altair.map.LiveOverlay;
import jk.altair.map.MapLayer;
import jk.altair.map.MapView;
import jk.altair.map.TaskLayer;
import jk.altair.task.ProjectedTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * The main screen: widget pages fed by the navigation service's sensor device and GPS.
 */
public class AltAirActivity extends AltAirActivityBase implements AltairDevice.DataListener,
		LocationListener, AltAir.KeyActionHandler, WidgetFactory, ServiceConnection
{
	/**
	 * Menu item ids, matched in onOptionsItemSelected(int). The flights items use string resource
	 * ids instead and are matched by openFlightsScreen.
	 */
	static final int MENU_TRACKLOG = 1, MENU_EXIT = 2, MENU_PAGES = 50;
	/**
	 * Request codes for the widget screens. Every result reaches every handler, so these values
	 * must differ from REQUEST_SETTINGS, REQ_WAYPOINTS, REQ_ROUTE and the string ids used by the
	 * flights screens, or two handlers would act on one result.
	 */
	static final int REQ_ADD_WIDGET = 50, REQ_WIDGET_STYLE = 51, REQ_DEFAULT_STYLE = 52, REQ_IMPORT_PAGES = 53;
	static final int MENU_SETTINGS = 3, REQUEST_SETTINGS = 1;
	/**
	 * The waypoint and route menu ids are reused as the request codes of the screens they open.
	 */
	static final int MENU_WAYPOINTS = 70, MENU_ROUTE = 71, REQ_WAYPOINTS = 70, REQ_ROUTE = 71;

	/**
	 * Value entries: parameter, widget type, group, name, label, then the device or GPS keys that
	 * feed it.
	 */
	static final String[][] VALUES = {
		{"altitude", "altitude", "param", "Altitude", "Alt", "alt"},
		{"vario", "vspeed", "param", "Vario", "Vario", "vario", "VAR"},
		{"pressure", "pressure", "param", "Pressure", "Pressure", "prs"},
		{"airspeed", "speed", "param", "Airspeed", "TAS", "TAS"},
		{"temperature", "temperature", "param", "Temperature", "Temp", "TMP"},
		{"battery", "widget", "param", "Battery", "Bat V", "BAT"},
		{"battery_pc", "widget", "param", "Battery %", "Bat %", "bat_pc"},
		{"humidity", "humidity", "param", "Humidity", "Hum", "HUM"},
		{"bt_state", "widget", "debug", "Bluetooth state", "BT", "BT_STATE"},
		{"gps_altitude", "altitude", "navigation", "GPS altitude", "GPS alt", "gps_alt"},
		{"ground_speed", "speed", "navigation", "Ground speed", "Speed", "gps_speed"},
		{"course", "angle", "navigation", "Course", "Course", "course"},
		{"latitude", "latitude", "navigation", "Latitude", "Lat", "lat"},
		{"longitude", "longitude", "navigation", "Longitude", "Lon", "lon"},
		{"gps_time", "time", "navigation", "GPS time", "Time", "time"},
		{"flight_time", "duration", "flight", "Flight time", "Flight", "flight_time"},
		{"gps_speed", "gps_speed", "navigation", "GPS speed (track)", "GPS speed"},
		{"wind_speed", "speed", "flight", "Wind speed", "Wind", "wind_speed"},
		{"wind_direction", "angle", "flight", "Wind direction", "Wind dir", "wind_dir"},
	};

	/**
	 * Several keys can share one holder; for example, "vario" and "VAR" both lead to the Vario
	 * holder. The map is synchronized because onValue2 writes from the Bluetooth thread, while
	 * widgets and holder() use it on the UI thread.
	 */
	final Map<String, ValueHolder> values = Collections.synchronizedMap(new HashMap<String, ValueHolder>());
	/**
	 * Holder of the "GPS speed (track)" row, whose widget type is "gps_speed". That row has no key
	 * columns, so no key leads here, and only feedWidgets feeds it. The key "gps_speed" belongs to
	 * the Ground speed row instead.
	 */
	final Channel gpsChannel = new Channel();
	/**
	 * Gets every fix in feedWidgets; its filtered speed and direction go out as "wind_speed" and
	 * "wind_dir".
	 */
	final WindCalculator wind = new WindCalculator();
	WidgetManager widgetManager;
	NavigationService navService;
	SharedPreferences prefs;
	/**
	 * altitudeOffset is added to every raw "alt" reading, and alt2Base is then subtracted to give
	 * alt2. Both are set only in applySettings, from what the settings screen returns.
	 */
	double altitudeOffset, alt2Base;
	/**
	 * Not in the values map; it is written only by the "alt" branch of onValue2.
	 */
	final ValueHolder alt2 = new ValueHolder();
	MapView mapView;
	LiveOverlay liveOverlay;

	/** Opens the route point editor for a new point; the caller reads it with RouteWaypointActivity.getWaypoint. */
	public static void startRouteWaypoint(Activity activity, Waypoint waypoint, int requestCode)
	{
		RouteWaypointActivity.startForResult(activity, waypoint, -1, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The data folders are created before anything reads or writes them, and rotateLogs runs
		// after this so that the logs folder exists.
		for (String dir : new String[] {AltAir.routesDir, AltAir.configDir, AltAir.tracksDir, AltAir.flightsDir, AltAir.tmpDir,
				AltAir.waypointsDir, AltAir.traceDir, AltAir.mapsDir, AltAir.airspacesDir, AltAir.trashDir, AltAir.logsDir})
			FileUtils.ensureDirectory(dir);
		AltAir.rotateLogs();

		mapView = new MapView(this);
		setContentView(mapView);

		// The manager draws its pages onto mapView, so it is made after the view is set as
		// content.
		widgetManager = new WidgetManager(mapView);
		// Each row gets one holder and one widget (group v[2], type v[1], name v[0], title v[3],
		// label v[4]). Every key from index 5 on is then mapped to that holder.
		for (String[] v : VALUES) {
			ValueHolder holder = v[1].equals("gps_speed") ? gpsChannel : new ValueHolder();
			if (v[0].equals("battery")) // volts, to two decimals
				widgetManager.addWidget(v[2], v[1], v[0], v[3], v[4], holder, "4.12", 3, null);
			else
				widgetManager.addWidget(v[2], v[1], v[0], v[3], v[4], holder, null);
			for (int i = 5; i < v.length; i++)
				values.put(v[i], holder);
		}
		// A second altitude, fed from the same "alt" readings minus alt2Base.
		widgetManager.addWidget("param", "altitude", "alt2", "Altitude 2", "Alt2", alt2, null);
		// This activity, the map overlays and the task layer are all registered as widget
		// factories before readState restores the saved pages.
		widgetManager.addWidgetFactory(this);
		setUpMap();
		setUpTask();
		// The press position is not used; any press opens the same menu.
		widgetManager.setPressListener((x, y) -> onWidgetPress());
		widgetManager.setCompassListener((name, shown) -> onCompassShown(shown));
		// The pages are kept in the app preferences, apart from the widget style in the default ones.
		widgetManager.readState(new Settings2.PrefsReader(AltAir.getAppPrefs(this)));
		// Applies the default widget style from the default preferences over the restored pages.
		widgetManager.applyDefaultPreferences(prefs);
		// With null data, applySettings only reloads settings, Bluetooth timer, airspaces and
		// brightness, then returns before the altitude and page handling.
		applySettings(null);
		if (AltAir.updatesCheck)
			UpdateTask.fetchUpdates((available, version, whatsNew) -> {
				// The answer can come after the screen has started finishing, and a dialog is then
				// not shown.
				if (available && !isFinishing())
					new AlertDialog.Builder(this).setTitle(R.string.updates).setMessage(getString(R.string.new_version_available) + ": " + version + "\n\n" + whatsNew)
						.setPositiveButton(R.string.ok, (d, w) -> UpdateTask.downloadUpdate(this)).setNegativeButton(R.string.cancel, null).show();
			});

		// Starting the service before binding keeps it running after onDestroy unbinds. Only
		// MENU_EXIT stops it.
		Intent intent = new Intent(this, NavigationService.class);
		startService(intent);
		bindService(intent, this, BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		// The binder is the service's local binder, so the service object is reached directly in
		// this process.
		navService = ((NavigationService.LocalBinder) binder).getService();
		navService.sensorHub.addListener(this);
		// A link that connected earlier sent no event to this listener, so its state is pushed
		// once here.
		onValue2("BT_STATE", BluetoothLink.getState()); // a link that connected before this screen bound
		navService.gpsTracker.requestUpdates(this);
		if (!navService.gpsTracker.gpsEnabled)
			navService.gpsTracker.showGpsSettingsDialog(this);
		// Autostart goes through the same path as the tracklog menu item, and only when no live
		// track is open yet.
		if (AltAir.tracklogAutostart && !navService.liveTrack.isOpen())
			onOptionsItemSelected(MENU_TRACKLOG);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// Later calls test for null, so nothing reaches the service until it binds again.
		navService = null;
	}

	/**
	 * Device values arrive on the Bluetooth thread.
	 */
	@Override
	public void onValue2(String key, double value)
	{
		// "KEY" readings carry a key code. The code is rounded to an int and looked up as an
		// action, which runs on the UI thread because this method is called from the Bluetooth
		// thread. The reading still goes on to any holder for "KEY".
		final AltAir.KeyAction action = key.equals("KEY") ? AltAir.keyActionMap.get((int) Math.round(value)) : null;
		if (action != null)
			runOnUiThread(new Runnable() { public void run() { onKeyAction(action); } });
		ValueHolder holder = values.get(key);
		// The offset is applied before both holders are set. For example, with raw 1000, offset 25
		// and alt2Base 900, Alt shows 1025 and Alt2 shows 125.
		if (key.equals("alt")) {
			value += altitudeOffset;
			alt2.setValue(value - alt2Base);
		}
		if (holder != null)
			holder.setValue(value);
	}

	/** The screen is redrawn at the refresh rate of the settings. */
	final Runnable redraw = new Runnable() {
		// Repaints and reschedules itself. At a screenFrequency of 4 the delay is 1000 / 4 = 250
		// ms. onResume starts it and onPause removes it.
		public void run() {
			mapView.invalidate();
			mapView.postDelayed(this, (long) (1000 / AltAir.screenFrequency));
		}
	};

	/** Full brightness as the settings or the brightness key have it. */
	void applyBrightness()
	{
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// BRIGHTNESS_OVERRIDE_NONE gives control back to the system brightness.
		lp.screenBrightness = AltAir.screenBrightnessFull ? 1f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(lp);
	}

	@Override
	public void onLocationChanged(Location location)
	{
		TrackPoint point = new TrackPoint();
		// Latitude, longitude and course go to the holders in radians. "time" is in seconds, so a
		// fix at 90,500 ms gives 90.5.
		point.latitude = GeoPoint.toRadians(location.getLatitude());
		point.longitude = GeoPoint.toRadians(location.getLongitude());
		point.time = location.getTime();
		// Ground speed is the averaged speed of SpeedTracker, not the fix's own speed.
		SpeedTracker.update(point);
		onValue2("lat", point.latitude);
		onValue2("lon", point.longitude);
		onValue2("gps_alt", location.getAltitude());
		onValue2("gps_speed", SpeedTracker.getAverageSpeed());
		onValue2("course", Math.toRadians(location.getBearing()));
		onValue2("time", point.time / 1000.0);
		// Flight time is read from the service, so it is left unchanged while unbound.
		if (navService != null)
			onValue2("flight_time", navService.flightTracker.getFlightDurationSeconds());
		mapView.onFix(location);
		// The holders above are set first, so feedWidgets and the task see this fix's speed,
		// course and altitude values.
		feedWidgets(point);
		updateTask(point, location);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Android key codes are looked up with KEY_ANDROID_BIT set, which keeps them apart from
		// device key codes in the same map. Unmapped or unhandled keys fall through to the default
		// handling.
		AltAir.KeyAction action = AltAir.keyActionMap.get(AltAir.KEY_ANDROID_BIT | keyCode);
		return (action != null && onKeyAction(action)) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyAction(AltAir.KeyAction action)
	{
		// Handled actions repaint and return true. Any other action goes to the map view, which
		// decides whether it was handled.
		switch (action) {
		case SCREEN_NEXT: widgetManager.selectNextPage(); break;
		case SCREEN_PREV: widgetManager.selectPreviousPage(); break;
		case MENU: openOptionsMenu(); break;
		case BRIGHTNESS_TOGGLE:
			AltAir.screenBrightnessFull = !AltAir.screenBrightnessFull;
			applyBrightness();
			break;
		case WAYPOINT_NEXT: task.nextTarget(false); break;
		case WAYPOINT_PREV: task.previousTarget(); break;
		default: return mapView.onKeyAction(action);
		}
		mapView.invalidate();
		return true;
	}

	/**
	 * The widgets this screen serves itself (code, group, title), listed in the add-widget screen.
	 */
	static final String[][] OWN_WIDGETS = {
		{"button_menu", "other", "Menu button"},
		{"button_zoom_in", "map", "Zoom in button"},
		{"button_zoom_out", "map", "Zoom out button"},
		{"button_FollowLocation", "map", "Follow location button"},
		{"scale", "map", "Map scale"},
		{"compass", "navigation", "Compass"},
		{"gps", "navigation", "GPS satellites"},
		{"gps_levels", "navigation", "GPS signal levels"},
		{"wind", "flight", "Wind direction needle"},
		{"vario_bar", "flight", "Vario bar"},
		{"climb_bar", "flight", "Climb bar"},
		{"sink_bar", "flight", "Sink bar"},
		{"attitude", "flight", "Attitude"},
		{"glide_ratio", "flight", "Glide ratio (averaged)"},
		{"glide_ratio_now", "flight", "Glide ratio"},
		{"altitude_graph", "flight", "Altitude graph (barometric, GPS)"},
		{"polar_graph", "flight", "Vario over airspeed"},
		{"range_graph", "flight", "Vario over ground speed, fixed axes"},
	};

	@Override
	public Widget findWidget(String name)
	{
		// Names are lowercased with Locale.US so the mixed-case "button_FollowLocation" matches,
		// whatever the device language. A name not listed returns null.
		switch (name.toLowerCase(Locale.US)) {
		case "button_menu": return new MenuButton(40.f, 45.f, 20.f, 10.f, () -> openOptionsMenu());
		case "button_zoom_in": return new ZoomInButton(name, 40.f, 45.f, 20.f, 10.f, () -> onKeyAction(AltAir.KeyAction.ZOOM_IN));
		case "button_zoom_out": return new ZoomOutButton(name, 40.f, 45.f, 20.f, 10.f, () -> onKeyAction(AltAir.KeyAction.ZOOM_OUT));
		case "button_followlocation": return new CrosshairButton("Follow location", 40.f, 45.f, 20.f, 10.f, () -> onKeyAction(AltAir.KeyAction.RECENTER_LOCATION));
		case "scale": return new ScaleWidget("Scale", holder("scale"), 40.f, 45.f, 20.f, 10.f);
		case "compass": return new TriangleWidget("compass", holder("compass"), 40.f, 45.f, 20.f, 20.f);
		case "gps": return new GpsSkyWidget("GPS", 40.f, 45.f, 20.f, 20.f);
		case "gps_levels": return new GpsLevelsWidget("GPS", 40.f, 45.f, 20.f, 10.f);
		// Holders not in VALUES, such as "wind_dir", "ROL", "PIT" or "ld", are made by holder() on
		// first use. They stay empty until a device key or feedWidgets sets them. The Needle's
		// fourth holder is new and shared with nothing.
		case "wind": return new Needle(name, "Wind", holder("wind_dir"), holder("wind_speed"), holder("course"), new ValueHolder(), 40.f, 45.f, 20.f, 20.f);
		case "vario_bar": return new BarGauge(name, "Vario", holder("vario"), 40.f, 45.f, 10.f, 40.f);
		case "climb_bar": return new MirroredBarGauge(name, "Climb", holder("vario"), 40.f, 45.f, 10.f, 20.f, true);
		case "sink_bar": return new MirroredBarGauge(name, "Sink", holder("vario"), 40.f, 45.f, 10.f, 20.f, false);
		case "attitude": return new AngleIndicator(name, holder("ROL"), holder("PIT"), 40.f, 45.f, 20.f, 20.f);
		case "glide_ratio": return new ZeroCrossingWidget(name, "L/D", holder("gps_speed"), holder("vario"), 40.f, 45.f, 20.f, 10.f);
		case "glide_ratio_now": return new ClampedValueWidget(name, "L/D", holder("ld"));
		case "altitude_graph": return new GraphWidget(name, holder("alt"), holder("gps_alt"), 40.f, 45.f, 20.f, 20.f);
		case "polar_graph": return new GraphWidget2(name, holder("TAS"), holder("vario"), 40.f, 45.f, 20.f, 20.f);
		case "range_graph": return new RangeWidget(name, holder("gps_speed"), holder("vario"), 40.f, 45.f, 20.f, 20.f);
		}
		return null;
	}

	@Override
	public Descriptor[] getWidgetInfo()
	{
		// Each OWN_WIDGETS row (code, group, title) becomes a Descriptor of group, code and title,
		// with an empty fourth field.
		Descriptor[] info = new Descriptor[OWN_WIDGETS.length];
		for (int i = 0; i < info.length; i++)
			info[i] = new Descriptor(OWN_WIDGETS[i][1], OWN_WIDGETS[i][0], OWN_WIDGETS[i][2], "");
		return info;
	}

	/**
	 * The value a device or GPS key feeds, made on first use.
	 */
	ValueHolder holder(String key)
	{
		// A widget asking for a key before any reading arrives gets the same holder that onValue2
		// later fills.
		if (!values.containsKey(key))
			values.put(key, new ValueHolder());
		return values.get(key);
	}

	/**
	 * GPS fixes feed the track speed, the wind estimate and the glide ratio.
	 */
	void feedWidgets(TrackPoint p)
	{
		// The track speed channel takes the position with the fix time.
		gpsChannel.setLocation(p, p.time);
		wind.next(p);
		onValue2("wind_speed", wind.getSpeedFlt());
		onValue2("wind_dir", wind.getDirectionFlt());
		// Glide ratio is ground speed over sink, negated so that sinking gives a positive value.
		// For example, 10 m/s with vario -1 m/s gives 10. A vario of 0 yields Infinity, or NaN
		// when speed is 0 too.
		onValue2("ld", -holder("gps_speed").getValue() / holder("vario").getValue());
	}

	final SensorEventListener compass = new SensorEventListener() {
		// The orientation sensor's first value is the azimuth in degrees, stored in radians.
		public void onSensorChanged(SensorEvent event) { onValue2("compass", Math.toRadians(event.values[0])); }
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	};

	/**
	 * The orientation sensor runs only while the page shows a compass.
	 */
	boolean onCompassShown(boolean shown)
	{
		SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor orientation = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// Registered only when a compass is shown and the sensor exists; every other case
		// unregisters. onDestroy calls this with false.
		if (shown && orientation != null)
			sensors.registerListener(compass, orientation, SensorManager.SENSOR_DELAY_UI);
		else
			sensors.unregisterListener(compass);
		return shown;
	}

	/**
	 * The indices of these entries are the case numbers in onPageMenu and onWidgetMenu, so
	 * reordering an array means changing the matching switch.
	 */
	static final String[] PAGE_MENU = {"Add widget", "Edit page on/off", "Next page", "Previous page", "New page",
		"Remove page", "Export page", "Import pages", "Default widget style"};
	static final String[] WIDGET_MENU = {"Widget settings", "Widget colours", "Delete", "Bring to front", "Send back"};

	/**
	 * A long press in edit mode, or Pages: the menu of the widget selected in edit mode, or the page
	 * menu.
	 */
	boolean onWidgetPress()
	{
		if (WidgetManager.isEditMode() && WidgetManager.hasSelected())
			AltAir.showListDialog(this, WidgetManager.getSelected().getTitle(), WIDGET_MENU, (d, item) -> onWidgetMenu(item));
		else
			AltAir.showListDialog(this, "Pages", PAGE_MENU, (d, item) -> onPageMenu(item));
		return true;
	}

	void onPageMenu(int item)
	{
		switch (item) {
		case 0:
			// The add-widget screen lists the descriptors of every registered factory: this
			// activity, the map overlays and the task layer.
			Intent add = new Intent(this, WidgetsActivity.class);
			for (WidgetFactory f : widgetManager.widgetFactories)
				for (Descriptor d : f.getWidgetInfo())
					WidgetsActivity.writeWidget(add, d);
			startActivityForResult(add, REQ_ADD_WIDGET);
			break;
		case 1:
			// Outside edit mode this turns edit mode on; inside it, it only deselects.
			if (WidgetManager.isEditMode())
				widgetManager.deselectAll();
			else
				WidgetManager.enableEditMode();
			break;
		case 2: widgetManager.selectNextPage(); break;
		case 3: widgetManager.selectPreviousPage(); break;
		// The name comes from the page count; with 3 pages the new one is "Page 4".
		case 4: widgetManager.newPage("Page " + (widgetManager.getPageCount() + 1)); break;
		case 5: widgetManager.removePage(widgetManager.getCurrentPage()); break;
		case 6: WidgetManager.exportPage(this, widgetManager.getCurrentPage()); break;
		case 7: FileExplore.pickFile(this, REQ_IMPORT_PAGES, AltAir.configDir); break;
		case 8:
			// The current style is written to the preferences first, so the style screen opens on
			// it. The REQ_DEFAULT_STYLE result applies it back.
			WidgetManager.saveDefaultStyle(prefs);
			WidgetPreference.launchForResult(this, new Intent(this, WidgetPreference.class), REQ_DEFAULT_STYLE, true);
			break;
		}
		mapView.invalidate();
	}

	void onWidgetMenu(int item)
	{
		switch (item) {
		case 0:
			// Same pattern for the selected widget, whose result comes back as REQ_WIDGET_STYLE.
			WidgetManager.saveSelectedStyle(prefs);
			WidgetPreference.launchForResult(this, new Intent(this, WidgetPreference.class), REQ_WIDGET_STYLE, false);
			break;
		case 1: startActivity(new Intent(this, app.altair.widget.Settings.class)); break;
		case 2: widgetManager.deleteSelected(); break;
		case 3: widgetManager.bringSelectedFront(); break;
		case 4: widgetManager.sendSelectedBack(); break;
		}
		mapView.invalidate();
	}

	/**
	 * Results of the add-widget, style and import screens.
	 */
	void onWidgetsResult(int requestCode, int resultCode, Intent data)
	{
		// The chosen widget's code is activated, and the current page is then selected again.
		if (requestCode == REQ_ADD_WIDGET && resultCode == RESULT_OK) {
			widgetManager.activateWidget(data.getStringExtra("code"));
			widgetManager.selectPage(widgetManager.getCurrentPage());
		}
		else if (requestCode == REQ_WIDGET_STYLE && data != null && data.getBooleanExtra("restore_defaults", false))
			widgetManager.resetSelected();
		else if (requestCode == REQ_WIDGET_STYLE)
			widgetManager.applyPreferences(prefs);
		else if (requestCode == REQ_DEFAULT_STYLE)
			widgetManager.applyDefaultPreferences(prefs);
		else if (requestCode == REQ_IMPORT_PAGES && resultCode == RESULT_OK)
			try {
				for (WidgetManager.Page page : widgetManager.readPagesFile(FileExplore.getFilePath(data))) {
					String name = page.getName(); // a name of its own, since the saved pages are read back by name
					// A taken name gets a counter from 2. For example, if "Climb" exists, the page
					// becomes "Climb (2)", or "Climb (3)" if that is taken too.
					for (int i = 2; widgetManager.findPage(name) != null; i++)
						name = page.getName() + " (" + i + ")";
					widgetManager.newPage(name).setWidgets(page.getWidgets());
				}
			} catch (Exception e) {
				// Any failure stops the import, and the pages added before it stay.
				showFailure("Import pages", e);
			}
		mapView.invalidate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Each handler below tests its own request code and ignores the rest, so every result is
		// passed to all of them.
		if (requestCode == REQUEST_SETTINGS)
			applySettings(data);
		onWidgetsResult(requestCode, resultCode, data);
		onNavigationResult(requestCode, resultCode, data);
		onFlightsResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The tracklog item is checkable; onPrepareOptionsMenu sets its check from whether the
		// live track is open.
		menu.add(0, MENU_TRACKLOG, 0, R.string.tracklog).setCheckable(true);
		menu.add(0, MENU_SETTINGS, 0, R.string.settings);
		menu.add(0, MENU_PAGES, 0, "Pages");
		menu.add(0, MENU_WAYPOINTS, 0, R.string.waypoints);
		menu.add(0, MENU_ROUTE, 0, R.string.route);
		menu.add(0, MENU_EXIT, 0, R.string.exit);
		addFlightsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.findItem(MENU_TRACKLOG).setChecked(navService != null && navService.liveTrack.isOpen());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Own ids are tried first, then the flights ids, then the default handling.
		return onOptionsItemSelected(item.getItemId()) || openFlightsScreen(item.getItemId()) || super.onOptionsItemSelected(item);
	}

	boolean onOptionsItemSelected(int id)
	{
		// An IOException from these screens is logged and the item reported as unhandled. Unknown
		// ids also return false.
		try {
			switch (id) {
			case MENU_TRACKLOG:
				// While unbound the item is still consumed but does nothing.
				if (navService == null)
					return true;
				if (navService.liveTrack.isOpen())
					navService.stopLiveTrack();
				else
					navService.startLiveTrack();
				return true;
			case MENU_SETTINGS:
				openSettings();
				return true;
			case MENU_PAGES:
				onWidgetPress();
				return true;
			case MENU_WAYPOINTS:
				WaypointsActivity.startWaypoints(this, mapView.center, userWaypoints, REQ_WAYPOINTS, AltAir.datum);
				return true;
			case MENU_ROUTE:
				// After "manage on map", the route screen is offered originalTask, the route it
				// started from.
				RouteActivity.launch(this, task, routeOnMap ? originalTask : task, taskLayer.showOptimal, userWaypoints, REQ_ROUTE, AltAir.datum);
				return true;
			case MENU_EXIT:
				// The service was started as well as bound, so it is stopped before finishing or
				// it would keep running.
				stopService(new Intent(this, NavigationService.class));
				finish();
				return true;
			}
		} catch (IOException e) {
			AltAir.logException(e);
		}
		return false;
	}

	/** Opens the settings screen with the shown altitudes, the page list and the live pilots (AltAirSettings reads them). */
	void openSettings()
	{
		Intent intent = new Intent(this, AltAirSettings.class);
		// Sends the shown altitude, with offset included; the "alt" holder always exists from the
		// Altitude row.
		intent.putExtra("user_altitude", values.get("alt").getValue());
		intent.putExtra("user_alt2", alt2.getValue());
		List<AltAirSettings.Page> pages = new ArrayList<AltAirSettings.Page>();
		for (int i = 0; i < widgetManager.getPageCount(); i++) {
			// Each page carries its current index as id; applySettings uses that id to find the
			// page again.
			AltAirSettings.Page p = new AltAirSettings.Page(i);
			p.name = widgetManager.getPageName(i);
			p.enabled = widgetManager.getPage(i).isEnabled();
			pages.add(p);
		}
		AltAirSettings.writePages(intent, pages);
		intent.putExtra("page.current", widgetManager.getCurrentPageIndex());
		// the pilots seen live, offered by the group invite
		LiveOverlay.Target[] live = liveOverlay.getTargets();
		// Pilots are sent as live_name0, live_id0 and so on, with their number in live_count.
		intent.putExtra("live_count", live.length);
		for (int i = 0; i < live.length; i++)
			intent.putExtra("live_name" + i, live[i].label).putExtra("live_id" + i, live[i].name);
		startActivityForResult(intent, REQUEST_SETTINGS);
	}

	/** Takes in what the settings screen changed and what it asks for (its result extras). */
	void applySettings(Intent data)
	{
		// Settings are reloaded from the preferences on every call, before any import below.
		AltAir.loadSettings(prefs);
		String path = data == null ? null : data.getStringExtra("import_file_name");
		if (path != null && "settings_import".equals(data.getStringExtra("user_action")))
			try {
				// An import reads the "altair" group of the XML file into the settings, the live
				// tracker and the widget pages. It then writes the settings back into the
				// preferences, so the next loadSettings gets the same values.
				Settings2.XmlReader r = new Settings2.XmlReader(path);
				r.enterGroup("altair");
				AltAir.loadSettingsFrom(r);
				LiveTracker.loadSettings(r);
				widgetManager.readState(r);
				SharedPreferences.Editor e = prefs.edit();
				AltAir.saveSettings(new Settings2.PrefsWriter(e));
				// loadSettings reads these under another key or as text
				e.putBoolean("vario_enabled", AltAir.varioEnabled).putString("screen_frequency", "" + AltAir.screenFrequency)
					.putString("polar_speed_min", "" + AltAir.polarSpeedMin).putString("polar_vario_min", "" + AltAir.polarVarioMin)
					.putString("polar_speed_1", "" + AltAir.polarSpeed1).putString("polar_vario_1", "" + AltAir.polarVario1);
				e.commit();
			} catch (Exception e) {
				showFailure("Import settings", e);
			}
		if (navService != null)
			navService.setBluetoothTimer(AltAir.varioEnabled);
		mapView.loadAirspaces(AltAirSettings.readAirspaces(prefs));
		applyBrightness();
		// Null data comes from onCreate; everything below needs a result from the settings screen.
		if (data == null)
			return;
		// The holder includes the old offset, so subtracting it gives the raw device altitude.
		double alt = values.get("alt").getValue() - altitudeOffset;
		String source = data.getStringExtra("is_user_altitude");
		if (source != null)
			altitudeOffset = (source.equals("gps") ? values.get("gps_alt").getValue() : data.getDoubleExtra("user_altitude", 0)) - alt;
		source = data.getStringExtra("is_user_alt2");
		if (source != null)
			alt2Base = alt + altitudeOffset - (source.equals("gps") ? values.get("gps_alt").getValue() : data.getDoubleExtra("user_alt2", 0));
		if (navService != null)
			navService.setAltitudeOffset(altitudeOffset);
		if ("settings_export".equals(data.getStringExtra("user_action")))
			try {
				// An export writes the settings and the widget pages under the "altair" group,
				// then serialises the document to the chosen file, making its folders first.
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				Settings2.XmlWriter w = new Settings2.XmlWriter(doc);
				w.enterGroup("altair");
				AltAir.saveSettings(w);
				widgetManager.saveSettings(w);
				File file = new File(data.getStringExtra("export_file_path"));
				file.getParentFile().mkdirs();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
			} catch (Exception e) {
				showFailure("Export settings", e);
			}
		// The shown page is reselected after the page edits below.
		WidgetManager.Page current = widgetManager.getCurrentPage();
		// Pages are keyed by their index from when the settings screen opened. Ids from that
		// screen still find them after removals shift the manager's indices.
		Map<Integer, WidgetManager.Page> pages = new HashMap<Integer, WidgetManager.Page>();
		for (int i = 0; i < widgetManager.getPageCount(); i++)
			pages.put(i, widgetManager.getPage(i));
		for (AltAirSettings.Page p : data.getBooleanExtra("pages_was_changed", false) ? AltAirSettings.readPages(data) : new ArrayList<AltAirSettings.Page>()) {
			// A new page is created; an id that matches no page is skipped.
			WidgetManager.Page page = p.isNew() ? widgetManager.newPage(p.name) : pages.get(p.id);
			if (page == null)
				continue;
			// New pages are entered under their id, so the page_configure, page_export or
			// page_import index below can reach them.
			pages.put(p.id, page);
			page.setName(p.name);
			page.enabled = p.isEnabled();
			if (p.isDeleted())
				widgetManager.removePage(page);
		}
		widgetManager.selectPage(current);
		// The index is taken from page_configure, else page_export, else page_import, else -1.
		// With -1 or an unknown index the page is null.
		WidgetManager.Page page = pages.get(data.getIntExtra("page_configure", data.getIntExtra("page_export", data.getIntExtra("page_import", -1))));
		if (data.hasExtra("page_export"))
			WidgetManager.exportPage(this, page, data.getStringExtra("page_export_file_path"));
		if (data.hasExtra("page_import"))
			try {
				// Only the first page in the file is used, and its widgets replace those of the
				// chosen page.
				page.setWidgets(widgetManager.readPagesFile(data.getStringExtra("page_import_file_path"))[0].getWidgets());
			} catch (Exception e) {
				showFailure("Import page", e);
			}
		if (data.hasExtra("page_configure"))
			widgetManager.selectPage(page);
		if (data.hasExtra("page_configure") || data.getBooleanExtra("pages_configure", false))
			WidgetManager.enableEditMode();
		mapView.invalidate();
	}

	/** Tells the user that a settings or page file could not be read or written. */
	void showFailure(String action, Exception e)
	{
		AltAir.logException(e);
		Toast.makeText(this, action + ": failed\n" + e.getMessage(), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Redraw stops while paused. The pages, widget state and task go to the app preferences in
		// one commit, and onCreate and setUpTask read them back.
		mapView.removeCallbacks(redraw);
		SharedPreferences.Editor e = AltAir.getAppPrefs(this).edit();
		widgetManager.saveSettings(new Settings2.PrefsWriter(e));
		widgetManager.saveState(e);
		saveTask(e);
		e.commit();
	}

	/**
	 * The map under the widgets: user waypoints and files, live pilots, the airspace widgets and the
	 * scale widget's metres per pixel (the airspaces follow the settings, in applySettings).
	 */
	void setUpMap()
	{
		mapView.widgetManager = widgetManager;
		widgetManager.addWidgetFactory(mapView.airspaceOverlay);
		// The map's scale value is the holder that the scale widget gets from holder("scale").
		values.put("scale", mapView.scaleValue);
		// Other pilots from each live answer; a long press on one follows it in the live widgets.
		liveOverlay = new LiveOverlay(mapView);
		// The filter accepts every pilot and makes it the followed one.
		liveOverlay.setFilter(target -> {
			liveOverlay.setFollowed(target.name);
			return true;
		});
		mapView.layers.add(liveOverlay);
		widgetManager.addWidgetFactory(liveOverlay);
		// The sink is added here and removed in onDestroy.
		LiveTracker.addPointSink(liveOverlay);
		WaypointsActivity.loadWaypointPrefs(AltAir.getWaypointPrefs(this), userWaypoints);
		showWaypoints();
	}

	/** The map shows the user's waypoints and those of the chosen waypoint files. */
	void showWaypoints()
	{
		// The list is cleared first, so each call replaces the user waypoints and file waypoints
		// rather than adding to them.
		mapView.waypointLayer.waypoints.clear();
		mapView.waypointLayer.waypoints.addAll(userWaypoints);
		WaypointsActivity.loadWaypointFiles(AltAir.getWaypointPrefs(this), mapView.waypointLayer.waypoints);
	}

	final List<Waypoint> userWaypoints = new ArrayList<>();
	ProjectedTask task, originalTask;
	TaskLayer taskLayer;
	/** The route screen left with "manage on map": its next start offers the route it started from. */
	boolean routeOnMap;

	/**
	 * The task of the route screen, kept across restarts, fed every fix and drawn with its widgets.
	 */
	void setUpTask()
	{
		// The task reads course, altitude, wind, airspeed, ground speed and vario from the shared
		// holders. originalTask only keeps points.
		task = new ProjectedTask(mapView.getProjection(), holder("course"), holder("alt"), holder("wind_speed"),
				holder("wind_dir"), holder("TAS"), holder("gps_speed"), holder("vario"));
		originalTask = new ProjectedTask(mapView.getProjection());
		Settings2.PrefsReader reader = new Settings2.PrefsReader(AltAir.getAppPrefs(this));
		reader.enterGroup("task");
		// Read from the "task" group that saveTask writes.
		task.readFrom(reader);
		reader.exitGroup();
		LiveTracker.setRoute(task);
		taskLayer = new TaskLayer(mapView, task);
		taskLayer.showOptimal = AltAir.getAppPrefs(this).getBoolean("task_optimized", false);
		taskLayer.setFilter(wp -> false);
		mapView.layers.add(taskLayer);
		widgetManager.addWidgetFactory(taskLayer);
	}

	void saveTask(SharedPreferences.Editor e)
	{
		Settings2.PrefsWriter writer = new Settings2.PrefsWriter(e);
		writer.enterGroup("task");
		task.writeTo(writer);
		writer.exitGroup();
		// showOptimal is saved beside the task, under the key setUpTask reads.
		e.putBoolean("task_optimized", taskLayer.showOptimal);
	}

	/** The barometric altitude when the device is on, else the fix's. */
	void updateTask(TrackPoint fix, Location location)
	{
		fix.altitude = (float) location.getAltitude();
		// The flag tells the task whether the device is on.
		task.updateFixAuto(fix, AltAir.varioEnabled);
	}

	/**
	 * Results of the waypoint list (user waypoints kept in the waypoint prefs; "edit/show on map"
	 * centre the map) and of the route screen (Cancel restores the route it started from; the route
	 * goes to the live server).
	 */
	void onNavigationResult(int requestCode, int resultCode, Intent data)
	{
		// Without data, nothing changes, even on cancel.
		if (data == null)
			return;
		if (requestCode == REQ_WAYPOINTS) {
			// Any result other than RESULT_FIRST_USER + 1, cancel included, replaces the user
			// waypoints with the returned list. The new list is saved and shown.
			if (resultCode != RESULT_FIRST_USER + 1) {
				userWaypoints.clear();
				WaypointsActivity.readWaypoints(data, userWaypoints, "user");
				SharedPreferences.Editor e = AltAir.getWaypointPrefs(this).edit();
				WaypointsActivity.saveWaypointPrefs(e, userWaypoints);
				e.commit();
				showWaypoints();
			}
			Waypoint center = new Waypoint();
			// On any result except RESULT_OK, a returned "center." waypoint stops map following
			// and moves the map there.
			if (resultCode != RESULT_OK && WaypointActivity.getWaypoint(data, center, "center.")) {
				mapView.following = false;
				mapView.center.copyFrom(center);
			}
		} else if (requestCode == REQ_ROUTE) {
			// Result 2 equals RESULT_FIRST_USER + 1; it sets routeOnMap for the next MENU_ROUTE.
			routeOnMap = resultCode == 2;
			task.clearPoints();
			// On cancel the task is refilled from the "original" route, so edits are dropped.
			// originalTask is always refilled from it.
			RouteActivity.readRouteWithPrefix(data, task, resultCode == RESULT_CANCELED ? "original" : "");
			originalTask.clearPoints();
			RouteActivity.readRouteWithPrefix(data, originalTask, "original");
			taskLayer.showOptimal = data.getBooleanExtra("optimized", false);
			Waypoint target = new Waypoint();
			RouteWaypointActivity.getWaypointWithPrefix(data, target, "target");
			task.setTarget(target, null);
			LiveTracker.setRoute(task);
		}
		mapView.invalidate();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Calling run starts the redraw loop that onPause stops.
		redraw.run();
		// Each map layer gets its own reader on the default preferences.
		for (MapLayer layer : mapView.layers)
			layer.applySettings(new Settings2.PrefsReader(prefs));
	}

	@Override
	protected void onDestroy()
	{
		// Listeners are detached, the compass sensor is released, and the service is unbound
		// before the player stops.
		mapView.tileLayer.stop();
		LiveTracker.removePointSink(liveOverlay);
		if (navService != null) {
			navService.sensorHub.removeListener(this);
			navService.gpsTracker.removeUpdates(this);
		}
		onCompassShown(false);
		unbindService(this);
		if (player != null)
			player.stop();
		super.onDestroy();
	}

	FlightPlayer player;

	/**
	 * Tracklogs and Flights screens; the item ids are also their request codes.
	 */
	void addFlightsMenu(Menu menu)
	{
		// String resource ids serve as menu ids and request codes; openFlightsScreen and
		// onFlightsResult match them.
		menu.add(0, R.string.tracklogs, 0, R.string.tracklogs);
		menu.add(0, R.string.flights, 0, R.string.flights);
	}

	boolean openFlightsScreen(int id)
	{
		if (id != R.string.tracklogs && id != R.string.flights)
			return false;
		startActivityForResult(new Intent(this, id == R.string.flights ? FlightsActivity.class : TracksActivity.class), id);
		return true;
	}

	/**
	 * Result 1 shows the chosen tracks ("files") or flights ("track_N") on the map, result 2 plays
	 * the flight "flight_id".
	 */
	void onFlightsResult(int requestCode, int resultCode, Intent data)
	{
		// Only the two flights screens' results are handled here, and only with data.
		if ((requestCode != R.string.tracklogs && requestCode != R.string.flights) || data == null)
			return;
		if (resultCode == 2)
			playFlight(data.getLongExtra("flight_id", -1));
		else if (resultCode == 1)
			showTracks(data);
	}

	void showTracks(Intent data)
	{
		// The map's track is cleared first. File paths are loaded, skipping null entries, and then
		// each stored track track_0 … track_(tracks_count - 1) is appended.
		mapView.trackOverlay.clearTrack();
		String[] files = data.getStringArrayExtra("files");
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i] != null)
				mapView.trackOverlay.loadFile(files[i], false);
		FlightDb flights = new FlightDb(this);
		flights.getPoints();
		for (int i = 0; i < data.getIntExtra("tracks_count", 0); i++) {
			java.util.List<app.coord.IgcReader.IgcPoint> points = FlightsActivity.loadTrackPoints(flights.database, data.getLongExtra("track_" + i, -1));
			// A track whose points come back null is skipped.
			if (points != null)
				mapView.trackOverlay.appendAll(points);
		}
		flights.isStarted();
		mapView.invalidate();
	}

	/**
	 * The stored track replays as live data: its fixes reach the widgets and the map like GPS fixes,
	 * its altitude and airspeed like the device's.
	 */
	void playFlight(long flightId)
	{
		byte[] bytes = FlightsActivity.loadTrackBytes(this, flightId);
		// If the flight cannot be loaded, nothing changes and any playing flight continues.
		if (bytes == null)
			return;
		if (player != null)
			player.stop();
		player = new FlightPlayer();
		// Fixes are posted to the UI thread because onLocationChanged touches the map view.
		player.addLocationListener(location -> runOnUiThread(() -> onLocationChanged(location)));
		// "altitude" is renamed "alt", so replayed altitude gets the offset and Alt2 like live
		// readings. Other names are used as keys unchanged.
		player.addSensorListener((name, value) -> onValue2(name.equals("altitude") ? "alt" : name, value));
		player.play(new java.io.ByteArrayInputStream(bytes));
	}
}
