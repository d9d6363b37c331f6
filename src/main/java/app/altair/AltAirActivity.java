package app.altair;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.altair.widget.*;
import app.coord.GeoPoint;
import app.coord.TrackPoint;
import com.mburman.fileexplore.FileExplore;
import app.field.ValueHolder;
import app.field.Widget;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The main screen: widget pages fed by the navigation service's sensor device and GPS.
 */
public class AltAirActivity extends AltAirActivityBase implements AltairDevice.DataListener,
		LocationListener, AltAir.KeyActionHandler, WidgetFactory, ServiceConnection
{
	static final int MENU_TRACKLOG = 1, MENU_EXIT = 2, MENU_PAGES = 50;
	static final int REQ_ADD_WIDGET = 50, REQ_WIDGET_STYLE = 51, REQ_DEFAULT_STYLE = 52, REQ_IMPORT_PAGES = 53;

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

	final Map<String, ValueHolder> values = new HashMap<String, ValueHolder>();
	final Channel gpsChannel = new Channel();
	final WindCalculator wind = new WindCalculator();
	WidgetManager widgetManager;
	NavigationService navService;
	SharedPreferences prefs;
	View view;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		AltAir.rotateLogs();

		view = new View(this) {
			@Override
			protected void onDraw(Canvas canvas) { widgetManager.draw(canvas); }

			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) { widgetManager.onSizeChanged(w, h, oldw, oldh); }

			@Override
			public boolean onTouchEvent(MotionEvent event) { return widgetManager.onTouch(event) || super.onTouchEvent(event); }
		};
		setContentView(view);

		widgetManager = new WidgetManager(view);
		for (String[] v : VALUES) {
			ValueHolder holder = v[1].equals("gps_speed") ? gpsChannel : new ValueHolder();
			widgetManager.addWidget(v[2], v[1], v[0], v[3], v[4], holder, null);
			for (int i = 5; i < v.length; i++)
				values.put(v[i], holder);
		}
		widgetManager.addWidgetFactory(this);
		widgetManager.setPressListener((x, y) -> onWidgetPress());
		widgetManager.setCompassListener((name, shown) -> onCompassShown(shown));
		// The pages are kept in the app preferences, apart from the widget style in the default ones.
		widgetManager.readState(new Settings2.PrefsReader(AltAir.getAppPrefs(this)));
		widgetManager.selectPage(AltAir.getAppPrefs(this).getInt("widget.current_screen", 0));
		widgetManager.applyDefaultPreferences(prefs);

		Intent intent = new Intent(this, NavigationService.class);
		startService(intent);
		bindService(intent, this, BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		navService = ((NavigationService.LocalBinder) binder).getService();
		navService.sensorHub.addListener(this);
		navService.deviceManager.requestUpdates(this);
		if (!navService.deviceManager.gpsEnabled)
			navService.deviceManager.showGpsSettingsDialog(this);
		if (AltAir.tracklogAutostart)
			onOptionsItemSelected(MENU_TRACKLOG);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		navService = null;
	}

	/**
	 * Device values arrive on the Bluetooth thread.
	 */
	@Override
	public void onValue2(String key, double value)
	{
		final AltAir.KeyAction action = key.equals("KEY") ? AltAir.keyActionMap.get((int) Math.round(value)) : null;
		if (action != null)
			runOnUiThread(new Runnable() { public void run() { onKeyAction(action); } });
		ValueHolder holder = values.get(key);
		if (holder != null) {
			holder.setValue(value);
			view.postInvalidate();
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
		TrackPoint point = new TrackPoint();
		point.latitude = GeoPoint.toRadians(location.getLatitude());
		point.longitude = GeoPoint.toRadians(location.getLongitude());
		point.time = location.getTime();
		SpeedTracker.update(point);
		onValue2("lat", point.latitude);
		onValue2("lon", point.longitude);
		onValue2("gps_alt", location.getAltitude());
		onValue2("gps_speed", SpeedTracker.getAverageSpeed());
		onValue2("course", Math.toRadians(location.getBearing()));
		onValue2("time", point.time / 1000.0);
		if (navService != null)
			onValue2("flight_time", navService.flightTracker.getFlightDurationSeconds());
		feedWidgets(point);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		AltAir.KeyAction action = AltAir.keyActionMap.get(0x1000 | keyCode);
		return (action != null && onKeyAction(action)) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyAction(AltAir.KeyAction action)
	{
		switch (action) {
		case SCREEN_NEXT: widgetManager.selectNextPage(); break;
		case SCREEN_PREV: widgetManager.selectPreviousPage(); break;
		case MENU: openOptionsMenu(); break;
		default: return false;
		}
		view.invalidate();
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
		switch (name.toLowerCase(Locale.US)) {
		case "button_menu": return new MenuButton(40.f, 45.f, 20.f, 10.f, () -> openOptionsMenu());
		case "button_zoom_in": return new ZoomInButton(name, 40.f, 45.f, 20.f, 10.f, () -> onKeyAction(AltAir.KeyAction.ZOOM_IN));
		case "button_zoom_out": return new ZoomOutButton(name, 40.f, 45.f, 20.f, 10.f, () -> onKeyAction(AltAir.KeyAction.ZOOM_OUT));
		case "button_followlocation": return new CrosshairButton("Follow location", 40.f, 45.f, 20.f, 10.f, () -> onKeyAction(AltAir.KeyAction.RECENTER_LOCATION));
		case "scale": return new ScaleWidget("Scale", holder("scale"), 40.f, 45.f, 20.f, 10.f);
		case "compass": return new TriangleWidget("compass", holder("compass"), 40.f, 45.f, 20.f, 20.f);
		case "gps": return new GpsSkyWidget("GPS", 40.f, 45.f, 20.f, 20.f);
		case "gps_levels": return new GpsLevelsWidget("GPS", 40.f, 45.f, 20.f, 10.f);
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
		if (!values.containsKey(key))
			values.put(key, new ValueHolder());
		return values.get(key);
	}

	/**
	 * GPS fixes feed the track speed, the wind estimate and the glide ratio.
	 */
	void feedWidgets(TrackPoint p)
	{
		gpsChannel.setLocation(p, p.time);
		wind.next(p);
		onValue2("wind_speed", wind.getSpeedFlt());
		onValue2("wind_dir", wind.getDirectionFlt());
		onValue2("ld", -holder("gps_speed").getValue() / holder("vario").getValue());
	}

	final SensorEventListener compass = new SensorEventListener() {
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
		if (shown && orientation != null)
			sensors.registerListener(compass, orientation, SensorManager.SENSOR_DELAY_UI);
		else
			sensors.unregisterListener(compass);
		return shown;
	}

	static final String[] PAGE_MENU = {"Add widget", "Edit page on/off", "Next page", "Previous page", "New page",
		"Remove page", "Export page", "Import pages", "Default widget style"};
	static final String[] WIDGET_MENU = {"Widget settings", "Widget colours", "Delete", "Bring to front", "Send back"};

	/**
	 * A long press in edit mode: the menu of the widget under it, or the page menu.
	 */
	boolean onWidgetPress()
	{
		if (WidgetManager.hasSelected())
			AltAir.showListDialog(this, WidgetManager.getSelected().getTitle(), WIDGET_MENU, (d, item) -> onWidgetMenu(item));
		else
			AltAir.showListDialog(this, "Pages", PAGE_MENU, (d, item) -> onPageMenu(item));
		return true;
	}

	void onPageMenu(int item)
	{
		switch (item) {
		case 0:
			Intent add = new Intent(this, WidgetsActivity.class);
			for (WidgetFactory f : widgetManager.widgetFactories)
				for (Descriptor d : f.getWidgetInfo())
					WidgetsActivity.writeWidget(add, d);
			startActivityForResult(add, REQ_ADD_WIDGET);
			break;
		case 1:
			if (WidgetManager.isEditMode())
				widgetManager.deselectAll();
			else
				WidgetManager.enableEditMode();
			break;
		case 2: widgetManager.selectNextPage(); break;
		case 3: widgetManager.selectPreviousPage(); break;
		case 4: widgetManager.newPage("Page " + (widgetManager.getPageCount() + 1)); break;
		case 5: widgetManager.removePage(widgetManager.getCurrentPage()); break;
		case 6: WidgetManager.exportPage(this, widgetManager.getCurrentPage()); break;
		case 7: FileExplore.pickFile(this, REQ_IMPORT_PAGES, AltAir.configDir); break;
		case 8:
			WidgetManager.saveDefaultStyle(prefs);
			WidgetPreference.launchForResult(this, new Intent(this, WidgetPreference.class), REQ_DEFAULT_STYLE, true);
			break;
		}
		view.invalidate();
	}

	void onWidgetMenu(int item)
	{
		switch (item) {
		case 0:
			WidgetManager.saveSelectedStyle(prefs);
			WidgetPreference.launchForResult(this, new Intent(this, WidgetPreference.class), REQ_WIDGET_STYLE, false);
			break;
		case 1: startActivity(new Intent(this, app.altair.widget.Settings.class)); break;
		case 2: widgetManager.deleteSelected(); break;
		case 3: widgetManager.bringSelectedFront(); break;
		case 4: widgetManager.sendSelectedBack(); break;
		}
		view.invalidate();
	}

	/**
	 * Results of the add-widget, style and import screens.
	 */
	void onWidgetsResult(int requestCode, int resultCode, Intent data)
	{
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
				for (WidgetManager.Page page : widgetManager.readPagesFile(FileExplore.getFilePath(data)))
					widgetManager.newPage(page.getName()).setWidgets(page.getWidgets());
			} catch (Exception e) {
				AltAir.logException(e);
			}
		view.invalidate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		onWidgetsResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_TRACKLOG, 0, R.string.tracklog).setCheckable(true);
		menu.add(0, MENU_PAGES, 0, "Pages");
		menu.add(0, MENU_EXIT, 0, R.string.exit);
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
		return onOptionsItemSelected(item.getItemId()) || super.onOptionsItemSelected(item);
	}

	boolean onOptionsItemSelected(int id)
	{
		try {
			switch (id) {
			case MENU_TRACKLOG:
				if (navService.liveTrack.isOpen())
					navService.stopLiveTrack();
				else
					navService.startLiveTrack();
				return true;
			case MENU_PAGES:
				onWidgetPress();
				return true;
			case MENU_EXIT:
				stopService(new Intent(this, NavigationService.class));
				finish();
				return true;
			}
		} catch (IOException e) {
			AltAir.logException(e);
		}
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		SharedPreferences.Editor e = AltAir.getAppPrefs(this).edit();
		widgetManager.saveSettings(new Settings2.PrefsWriter(e));
		widgetManager.saveState(e);
		e.commit();
	}

	@Override
	protected void onDestroy()
	{
		if (navService != null) {
			navService.sensorHub.removeListener(this);
			navService.deviceManager.removeUpdates(this);
		}
		onCompassShown(false);
		unbindService(this);
		super.onDestroy();
	}
}
