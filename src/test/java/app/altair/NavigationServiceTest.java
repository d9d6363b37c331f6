/*
 * Runs the navigation service under Robolectric with fixes replayed from flight.igc and checks the
 * IGC file it records in the year folder. emptyStorage deletes AltAir.baseDir before each test, so
 * recorded finds exactly one file. The tests cover the G record and the track database row,
 * continuing the same file after the service is rebuilt mid-flight, airspeed in every fix when the
 * tracklog starts by itself, and reconnecting a Bluetooth device that goes quiet.
 */
package app.altair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import android.preference.PreferenceManager;

import app.coord.IgcReader;
import app.coord.IgcReader.IgcPoint;
import jk.altair.airspace.TrackReader;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class NavigationServiceTest {
	@Before
	public void emptyStorage() {
		Host.delete(new File(AltAir.baseDir));
	}

	/**
	 * Read once for the class. Tests feed all of it, or slices of it, through Host.fix.
	 */
	static final List<IgcPoint> TRACK = TrackReader.read("src/test/resources/flight.igc");

	static String recorded() throws Exception {
		// Asserts that the year folder holds exactly one file and returns its text read as
		// US-ASCII.
		String[] names = new File(AltAir.getYearDir()).list();
		assertEquals(1, names.length);
		return new String(Files.readAllBytes(new File(AltAir.getYearDir(), names[0]).toPath()), "US-ASCII");
	}

	@Test
	public void replayedFlightIsRecordedWithGRecordAndRegistered() throws Exception {
		ActivityController<AltAirActivity> c = Host.start();
		for (IgcPoint p : TRACK)
			Host.fix(p);
		String igc = recorded();
		// The G record is the text from the last G on. It must equal G followed by the uppercase
		// hex MD5 of a 20-byte block and all the text before it.
		int g = igc.lastIndexOf('G');
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(new byte[20]);
		md5.update(igc.substring(0, g).getBytes("US-ASCII"));
		StringBuilder hex = new StringBuilder("G");
		for (byte b : md5.digest())
			hex.append(String.format("%02X", b));
		assertEquals(hex.toString(), igc.substring(g));
		assertTrue(igc.contains("HFDTE010624"));

		TrackDatabase db = new TrackDatabase(RuntimeEnvironment.getApplication());
		db.open();
		Cursor row = db.db.rawQuery("select duration, alt_max from track_info", null);
		assertTrue(row.moveToNext());
		// track_info must hold a duration within 8 of 360 and a top altitude within 1 m of 1300
		// for the replay.
		assertEquals(360, row.getInt(0), 8);
		assertEquals(1300, row.getFloat(1), 1);
		row.close();
		db.close();
		Host.stop(c);
	}

	@Test
	public void restartDuringFlightContinuesTheSameFile() throws Exception {
		// The device reports this airspeed; the wait below makes sure the recorded fixes carry it.
		Host.airspeed = 10;
		ActivityController<AltAirActivity> c = Host.start();
		Host.waitUntil(() -> Host.service.airspeed == 10);
		for (IgcPoint p : TRACK.subList(0, 60))
			Host.fix(p);
		// Stops GPS, the Bluetooth timer, the link and the device by hand, then builds a fresh
		// service mid-flight that receives the rest of the track.
		Host.service.gpsTracker.stop();
		Host.service.setBluetoothTimer(false);
		Host.service.bluetooth.stop();
		Host.device.running = false;
		Host.linkClosed();
		Host.service = Robolectric.buildService(NavigationService.class).create().get();
		for (IgcPoint p : TRACK.subList(60, TRACK.size()))
			Host.fix(p);
		String igc = recorded();
		// The single file must hold fixes from both sides of the restart.
		assertTrue(igc.contains("B100200"));
		assertTrue(igc.contains("B100600"));
		// Records are split on CRLF. In B records before 10:04:00, characters 35 to 37 hold the
		// airspeed, and 10 m/s is 036 km/h.
		for (String b : igc.split("\r\n"))
			if (b.startsWith("B") && b.compareTo("B100400") < 0) // recovered, TAS 10 m/s in km/h
				assertEquals(b, "036", b.substring(35, 38));
		Host.stop(c);
	}

	@Test
	public void tracklogAutostartWritesEveryFixWithAirspeed() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("tracklog_autostart", true).commit();
		Host.airspeed = 10;
		ActivityController<AltAirActivity> c = Host.start();
		Host.waitUntil(() -> Host.service.airspeed == 10);
		for (IgcPoint p : TRACK.subList(0, 5))
			Host.fix(p);
		Host.stop(c);
		// The flag is static and would carry into the next test, so it is cleared here.
		AltAir.tracklogAutostart = false;
		List<IgcPoint> log = new ArrayList<IgcPoint>();
		IgcReader.readIgc(new File(AltAir.getYearDir(), new File(AltAir.getYearDir()).list()[0]).getPath(), log);
		assertEquals(5, log.size());
		for (IgcPoint p : log)
			assertEquals(10, p.trueAirspeed, 0.01);
	}

	@Test
	public void silentDeviceIsReconnected() throws Exception {
		ActivityController<AltAirActivity> c = Host.start();
		// Waits for link state 3, then the activity's BT_STATE value must show the same.
		Host.waitUntil(() -> BluetoothLink.getState() == 3);
		assertEquals(3, BluetoothLink.getState());
		assertEquals(3, c.get().values.get("BT_STATE").getValue(), 0);
		device.SensorDevice silent = Host.device;
		silent.silent = true;
		Host.waitUntil(() -> System.currentTimeMillis() - Host.service.bluetooth.getLastActivity() > 1000);
		Host.altitude = 2000; // the next device's
		// Backdating lastActivity by 61 s and running one BluetoothPollTask makes the poll act on
		// the quiet device. The altitude of 2000 then showing comes from the next device.
		Host.service.bluetooth.lastActivity = System.currentTimeMillis() - 61000;
		Host.service.new BluetoothPollTask().run();
		Host.waitUntil(() -> AltAirActivityTest.shown(c.get(), "altitude").matches("20\\d\\d"));
		assertEquals(2000, Double.parseDouble(AltAirActivityTest.shown(c.get(), "altitude")), 5);
		assertEquals(3, c.get().values.get("BT_STATE").getValue(), 0);
		silent.running = false;
		// Once both devices stop, the state must leave 3 and settle at 0.
		Host.device.running = false; // the device closes its stream: the link ends
		Host.waitUntil(() -> BluetoothLink.getState() != 3);
		assertEquals(0, BluetoothLink.getState());
		Host.stop(c);
	}
}
