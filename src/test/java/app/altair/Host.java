package app.altair;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.coord.GeoPoint;
import app.coord.TrackPoint;
import device.SensorDevice;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The host's part under Robolectric: the sensor device stand-in behind the shadow Bluetooth socket,
 * the service bound to the Activity, GPS fixes given to the shadow LocationManager.
 */
@Implements(BluetoothDevice.class)
public class Host extends ShadowBluetoothDevice {
	static double altitude = 500, climb = 0, airspeed = 0;
	static SensorDevice device;
	static NavigationService service;

	/** A new socket and device for each connect, as a real device gives (the shadow's own is one per test). */
	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket s = Shadow.extract(socket);
		device = new SensorDevice(s.getInputStreamFeeder(), s.getOutputStreamSink(), altitude, climb);
		device.airspeed = airspeed;
		device.start();
		return socket;
	}

	/** Starts the service and the Activity with the device saved as device_address. */
	static ActivityController<AltAirActivity> start() {
		Application app = RuntimeEnvironment.getApplication();
		GpsTracker.locationManager = null;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("vario_enabled", true).putBoolean("updates_check", false).commit();
		AltAir.getAppPrefs(app).edit().putString("device_address", "00:11:22:33:44:55").commit();
		AltAir.loadSettings(PreferenceManager.getDefaultSharedPreferences(app));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		service = Robolectric.buildService(NavigationService.class).create().get();
		Intent intent = new Intent(app, NavigationService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, NavigationService.class), service.onBind(intent));
		ActivityController<AltAirActivity> c = Robolectric.buildActivity(AltAirActivity.class).setup();
		idle();
		return c;
	}

	/** Empties the app storage, which stays from test to test. */
	static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		f.delete();
	}

	static void fix(TrackPoint p) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(GeoPoint.toDegrees(p.latitude));
		l.setLongitude(GeoPoint.toDegrees(p.longitude));
		l.setAltitude(p.altitude);
		l.setTime(p.time);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 100) {
			Thread.sleep(100);
			idle();
		}
	}

	/** Waits until the condition holds (the device's values, the link's threads), at most 25 s. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++)
			waitFor(100);
	}

	/** Waits for the closed link's threads to end, so they cannot touch the next link. */
	static void linkClosed() throws InterruptedException {
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(BluetoothLink.class.getName() + "$Connect")));
	}

	/**
	 * Waits for the closed link's thread to end, so it cannot touch the next test's link, and puts
	 * the device's profile back for the next start.
	 */
	static void stop(ActivityController<AltAirActivity> c) throws InterruptedException {
		c.pause().stop().destroy();
		service.onDestroy();
		device.running = false;
		linkClosed();
		altitude = 500;
		climb = airspeed = 0;
	}
}
