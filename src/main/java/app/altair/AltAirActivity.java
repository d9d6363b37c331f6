package app.altair;

import android.app.AlertDialog;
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

import app.altair.widget.AltitudeWidget;
import app.altair.widget.Descriptor;
import app.altair.widget.DistanceWidget;
import app.altair.widget.MenuButton;
import app.altair.widget.PressureWidget;
import app.altair.widget.SpeedWidget;
import app.altair.widget.TemperatureWidget;
import app.altair.widget.VerticalSpeedWidget;
import app.altair.widget.WidgetFactory;
import app.altair.widget.WidgetManager;
import app.coord.GeoPoint;
import app.coord.TrackPoint;
import app.field.ValueHolder;
import app.field.Widget;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
	static final int MENU_TRACKLOG = 1, MENU_EXIT = 2;
	static final int MENU_SETTINGS = 3, REQUEST_SETTINGS = 1;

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
	};

	final Map<String, ValueHolder> values = new HashMap<String, ValueHolder>();
	WidgetManager widgetManager;
	NavigationService navService;
	SharedPreferences prefs;
	View view;
	double altitudeOffset, alt2Base;
	final ValueHolder alt2 = new ValueHolder();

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
			ValueHolder holder = new ValueHolder();
			widgetManager.addWidget(v[2], v[1], v[0], v[3], v[4], holder, null);
			for (int i = 5; i < v.length; i++)
				values.put(v[i], holder);
		}
		widgetManager.addWidget("param", "altitude", "alt2", "Altitude 2", "Alt2", alt2, null);
		widgetManager.addWidgetFactory(this);
		// The pages are kept in the app preferences, apart from the widget style in the default ones.
		widgetManager.readState(new Settings2.PrefsReader(AltAir.getAppPrefs(this)));
		widgetManager.selectPage(AltAir.getAppPrefs(this).getInt("widget.current_screen", 0));
		widgetManager.applyDefaultPreferences(prefs);
		applySettings(null);
		if (AltAir.updatesCheck)
			UpdateTask.fetchUpdates((available, version, whatsNew) -> {
				if (available && !isFinishing())
					new AlertDialog.Builder(this).setTitle(R.string.updates).setMessage(getString(R.string.new_version_available) + ": " + version + "\n\n" + whatsNew).show();
			});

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
		if (key.equals("alt")) {
			value += altitudeOffset;
			alt2.setValue(value - alt2Base);
		}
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

	@Override
	public Widget findWidget(String name)
	{
		if (name.equals("button_menu"))
			return new MenuButton(40.f, 45.f, 20.f, 10.f, () -> openOptionsMenu());
		return null;
	}

	@Override
	public Descriptor[] getWidgetInfo()
	{
		return new Descriptor[0];
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_TRACKLOG, 0, R.string.tracklog).setCheckable(true);
		menu.add(0, MENU_SETTINGS, 0, R.string.settings);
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
			case MENU_SETTINGS:
				openSettings();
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

	/** Opens the settings screen with the shown altitudes and the page list (AltAirSettings reads them). */
	void openSettings()
	{
		Intent intent = new Intent(this, AltAirSettings.class);
		intent.putExtra("user_altitude", values.get("alt").getValue());
		intent.putExtra("user_alt2", alt2.getValue());
		List<AltAirSettings.Page> pages = new ArrayList<AltAirSettings.Page>();
		for (int i = 0; i < widgetManager.getPageCount(); i++) {
			AltAirSettings.Page p = new AltAirSettings.Page(i);
			p.name = widgetManager.getPageName(i);
			p.enabled = widgetManager.getPage(i).isEnabled();
			pages.add(p);
		}
		AltAirSettings.writePages(intent, pages);
		intent.putExtra("page.current", widgetManager.getCurrentPageIndex());
		startActivityForResult(intent, REQUEST_SETTINGS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_SETTINGS)
			applySettings(data);
	}

	/** Takes in what the settings screen changed and what it asks for (its result extras). */
	void applySettings(Intent data)
	{
		AltAir.loadSettings(prefs);
		LiveTracker.loadPreferences(prefs);
		try {
			String path = data == null ? null : data.getStringExtra("import_file_name");
			if (path != null && "settings_import".equals(data.getStringExtra("user_action"))) {
				Settings2.XmlReader r = new Settings2.XmlReader(path);
				r.enterGroup("altair");
				AltAir.loadSettingsFrom(r);
				LiveTracker.loadSettings(r);
				widgetManager.readState(r);
				SharedPreferences.Editor e = prefs.edit();
				AltAir.saveSettings(new Settings2.PrefsWriter(e));
				e.commit();
			}
			AltitudeWidget.setUnits2(AltAir.altitudeUnits);
			SpeedWidget.setUnit(AltAir.speedUnits);
			VerticalSpeedWidget.setUnit(AltAir.liftUnits);
			DistanceWidget.setUnits3(AltAir.distanceUnits);
			PressureWidget.setUnit(AltAir.pressureUnits);
			TemperatureWidget.setUnit(AltAir.temperatureUnits);
			if (navService != null)
				navService.setBluetoothTimer(AltAir.varioEnabled);
			if (data == null)
				return;
			double alt = values.get("alt").getValue() - altitudeOffset;
			String source = data.getStringExtra("is_user_altitude");
			if (source != null)
				altitudeOffset = (source.equals("gps") ? values.get("gps_alt").getValue() : data.getDoubleExtra("user_altitude", 0)) - alt;
			source = data.getStringExtra("is_user_alt2");
			if (source != null)
				alt2Base = alt + altitudeOffset - (source.equals("gps") ? values.get("gps_alt").getValue() : data.getDoubleExtra("user_alt2", 0));
			if (navService != null)
				navService.setAltitudeOffset(altitudeOffset);
			if ("settings_export".equals(data.getStringExtra("user_action"))) {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				Settings2.XmlWriter w = new Settings2.XmlWriter(doc);
				w.enterGroup("altair");
				AltAir.saveSettings(w);
				widgetManager.saveSettings(w);
				File file = new File(data.getStringExtra("export_file_path"));
				file.getParentFile().mkdirs();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
			}
			WidgetManager.Page current = widgetManager.getCurrentPage();
			Map<Integer, WidgetManager.Page> pages = new HashMap<Integer, WidgetManager.Page>();
			for (int i = 0; i < widgetManager.getPageCount(); i++)
				pages.put(i, widgetManager.getPage(i));
			for (AltAirSettings.Page p : data.getBooleanExtra("pages_was_changed", false) ? AltAirSettings.readPages(data) : new ArrayList<AltAirSettings.Page>()) {
				WidgetManager.Page page = p.isNew() ? widgetManager.newPage(p.name) : pages.get(p.id);
				if (page == null)
					continue;
				pages.put(p.id, page);
				page.setName(p.name);
				page.enabled = p.isEnabled();
				if (p.isDeleted())
					widgetManager.removePage(page);
			}
			widgetManager.selectPage(current);
			WidgetManager.Page page = pages.get(data.getIntExtra("page_configure", data.getIntExtra("page_export", data.getIntExtra("page_import", -1))));
			if (data.hasExtra("page_export"))
				WidgetManager.exportToFile(page, data.getStringExtra("page_export_file_path"));
			if (data.hasExtra("page_import"))
				page.setWidgets(widgetManager.readPagesFile(data.getStringExtra("page_import_file_path"))[0].getWidgets());
			if (data.hasExtra("page_configure"))
				widgetManager.selectPage(page);
			if (data.hasExtra("page_configure") || data.getBooleanExtra("pages_configure", false))
				WidgetManager.enableEditMode();
		} catch (Exception e) {
			AltAir.logException(e);
		}
		view.invalidate();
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
		unbindService(this);
		super.onDestroy();
	}
}
