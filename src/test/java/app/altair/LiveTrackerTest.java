/*
 * Drives live tracking end to end under Robolectric against a local LiveServer, whose URL is
 * written into LiveTracker.LIVE_URL when each test object is built. LiveTracker keeps its session
 * id, pilot name and request clock in static fields, so the tests play several pilots by rewriting
 * those fields and running the service's live timer task directly through tick. allow clears the
 * request clock so that a tick is not held back. Fixes go in through the shadow LocationManager,
 * and results are checked on the server's recorded sessions and in the activity's live overlay and
 * widgets. tearDown resets the static state, so each test starts unregistered.
 */
package app.altair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import app.altair.widget.WidgetManager;
import app.coord.GeoPoint;
import app.coord.Waypoint;
import app.field.NumberField;
import app.field.ValueField;
import jk.altair.airspace.Task;
import jk.altair.map.LiveOverlay;
import jk.altair.map.MapView;
import liveserver.LiveServer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Two pilots against the live server stand-in. LiveTracker is static, so the two sessions take
 * turns in one program: the test swaps the session id and pilot name between requests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.class)
public class LiveTrackerTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets its own server, and LIVE_URL
	 * points at it before any activity starts.
	 */
	LiveServer server = start();
	ActivityController<AltAirActivity> controller;
	/**
	 * Fix clock in milliseconds, starting a minute behind the wall clock. fix advances it by 1000
	 * before each location, so successive fixes are one second apart.
	 */
	long now = System.currentTimeMillis() - 60000;

	/**
	 * Port 0 lets the server pick a free port. Checked exceptions are rethrown unchecked because
	 * this runs from a field initialiser.
	 */
	static LiveServer start() {
		try {
			LiveServer s = new LiveServer(0);
			LiveTracker.LIVE_URL = s.url();
			return s;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * enabled, sessionId and the request clock are static, so they are reset here; otherwise the
	 * next test would begin with this test's session. The server stops last.
	 */
	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			Host.service.stopLive();
			Host.stop(controller);
		}
		LiveTracker.enabled = false;
		LiveTracker.sessionId = null;
		allow();
		server.stop();
	}

	/** Lets the next request go at once (requests are kept 5 s apart). */
	static void allow() throws Exception {
		lastRequestTime().setLong(null, 0);
	}

	/**
	 * Reads LiveTracker's private lastRequestTime by reflection. The null receiver in getLong and
	 * setLong works because the field is static.
	 */
	static Field lastRequestTime() throws Exception {
		Field f = LiveTracker.class.getDeclaredField("lastRequestTime");
		f.setAccessible(true);
		return f;
	}

	/** Live on: the service's live timer registers the pilot at start and sends its first request. */
	AltAirActivity startLive(String name) throws Exception {
		// Preferences are committed before Host.start, so the service finds live on, the pilot
		// name and live_send_all_points set when it starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("live_on", true).putString("live_name", name).putBoolean("live_send_all_points", true).commit();
		controller = Host.start();
		// Polls up to 100 times at 100 ms, about 10 s, until the service has both a session id and
		// a nonzero request time. The server must then hold a session under that id with this
		// name.
		for (int i = 0; i < 100 && (LiveTracker.sessionId == null || lastRequestTime().getLong(null) == 0); i++)
			Thread.sleep(100);
		assertEquals(name, server.sessions.get(LiveTracker.sessionId).name);
		return controller.get();
	}

	/**
	 * Every fix is at 1500 m. Speed is in metres per second as Location stores it; the server
	 * reports 10 m/s as spd 36, which is km/h.
	 */
	void fix(double lat, double lon, float speed, float bearing) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(1500);
		l.setSpeed(speed);
		l.setBearing(bearing);
		l.setTime(now += 1000);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE)).simulateLocation(l);
		Host.idle();
	}

	/** One tick of the service's live timer as pilot name with session sid. */
	void tick(String name, String sid) throws Exception {
		LiveTracker.pilotName = name;
		LiveTracker.sessionId = sid;
		// Consecutive ticks come far inside the 5 s spacing between requests, so the clock is
		// cleared first or run would find the last request too recent.
		allow();
		Host.service.liveTask.run();
	}

	/**
	 * Reads the private float field speed of a sample. pilotsSeeEachOther compares it with the
	 * climb set on Host.
	 */
	static float vario(LiveOverlay.Sample s) throws Exception {
		Field f = LiveOverlay.Sample.class.getDeclaredField("speed");
		f.setAccessible(true);
		return f.getFloat(s);
	}

	@Test
	public void pilotsSeeEachOther() throws Exception {
		// The wait below lets smoothedVario come within 0.3 of this climb before any point is
		// sent, so Anna's points carry it.
		Host.climb = 2;
		AltAirActivity a = startLive("Anna");
		String anna = LiveTracker.sessionId;
		Host.waitUntil(() -> Math.abs(LiveTracker.smoothedVario.getValue() - 2) < 0.3); // the device's climb
		fix(46.1, 8.1, 10, 90);
		fix(46.101, 8.1, 10, 90);
		tick("Anna", anna);
		// Two fixes give two points. The last one's 10 m/s arrives as 36 and its bearing as 90.
		assertEquals(2, server.sessions.get(anna).points.size());
		assertEquals(36, server.sessions.get(anna).last.getInt("spd"));
		assertEquals(90, server.sessions.get(anna).last.getInt("dir"));

		// Bert registers and sees Anna; Anna's acknowledged points are not sent again
		tick("Bert", null);
		// A null session id made that tick register a new session, so sessionId now holds Bert's.
		String bert = LiveTracker.sessionId;
		assertTrue(!anna.equals(bert));
		LiveOverlay.Sample s = a.liveOverlay.getLatestSample(anna);
		assertEquals(GeoPoint.toRadians(46.101), s.latitude, 1e-7);
		assertEquals(GeoPoint.toRadians(8.1), s.longitude, 1e-7);
		assertEquals(2, vario(s), 0.3);
		assertEquals("Anna", a.liveOverlay.getDisplayText(anna));
		// Bert's own session is not in his overlay, only the other pilot's.
		assertNull(a.liveOverlay.getLatestSample(bert));
		fix(46.2, 8.2, 5, 180);
		tick("Bert", bert);
		assertEquals(1, server.sessions.get(bert).points.size());
		// Anna's count stays at 2 because Bert's tick sent only his own point.
		assertEquals(2, server.sessions.get(anna).points.size());

		// Anna sees Bert on the map and follows him by a long press: the live widgets show him
		tick("Anna", anna);
		// Anna's tick sends none of her acknowledged points again and brings Bert's position into
		// her overlay.
		assertEquals(2, server.sessions.get(anna).points.size());
		assertEquals(GeoPoint.toRadians(46.2), a.liveOverlay.getLatestSample(bert).latitude, 1e-7);
		a.widgetManager.activateWidget("live_name");
		ValueField name = (ValueField) WidgetManager.getSelected();
		a.widgetManager.activateWidget("live_distance");
		NumberField distance = (NumberField) WidgetManager.getSelected();
		fix(46.1, 8.1, 0, 0); // the screen is Anna's again
		MapView map = a.mapView;
		// With following off, the centre set by hand stays put, just east of Bert so he is on
		// screen. The map is drawn once into an off-screen bitmap before pixel positions are taken
		// from it.
		map.following = false;
		map.center.latitude = GeoPoint.toRadians(46.2);
		map.center.longitude = GeoPoint.toRadians(8.21);
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		float x = map.longitudeToPixelX(GeoPoint.toRadians(8.2)), y = map.latitudeToPixelY(GeoPoint.toRadians(46.2));
		long t = SystemClock.uptimeMillis();
		// A press held for one second of main looper time and released at the same point is the
		// long press on Bert's marker.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals("Bert", name.getDynamicText());
		// Anna's last fix at 46.1, 8.1 to Bert at 46.2, 8.2 is about 11.1 km north and 7.7 km
		// east, sqrt(123 + 60) ≈ 13.5 km.
		assertEquals(13.5, Double.parseDouble(distance.getDynamicText()), 0.2); // km from Anna
	}

	@Test
	public void groupsAndRoute() throws Exception {
		// the live groups are on the settings screen in debug mode
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("vario_debug", true).commit();
		AltAirActivity a = startLive("Anna");
		String anna = LiveTracker.sessionId;
		// The second name holds quotes. It parses back unchanged from the route the server stored,
		// so the route reaches the server as JSON with the quotes escaped.
		Task route = new Task();
		Waypoint wp = new Waypoint();
		wp.name = "TP1";
		route.addPoint(wp);
		wp = new Waypoint();
		wp.name = "TP \"2\"";
		route.addPoint(wp);
		Intent data = new Intent();
		RouteActivity.writeRoute(data, route);
		a.onActivityResult(AltAirActivity.REQ_ROUTE, Activity.RESULT_OK, data);
		tick("Anna", anna);
		assertTrue(server.sessions.get(anna).route.contains("\"TP1\""));
		assertEquals("TP \"2\"", new JSONObject(server.sessions.get(anna).route).getJSONArray("points").getJSONObject(1).getString("name"));

		String[] answer = new String[1];
		// Each group call writes its reply text into answer[0], so each assertion reads the reply
		// to the call just before it.
		LiveTracker.ResponseCallback read = r -> answer[0] = LiveTracker.readString(r);
		// Group passwords are sent as the MD5 hex of the plain text, so the hash of a different
		// text draws an error reply.
		String pswd = AltAir.md5HexString("secret");
		// The group is created under Anna's session, which is still current. Bert's tick then
		// registers him and leaves his id current for the joins, the listing and setGroupPublic.
		LiveTracker.createGroup("Club", pswd, read);
		tick("Bert", null);
		LiveTracker.joinGroup("Club", AltAir.md5HexString("wrong"), read);
		assertTrue(answer[0].startsWith("error"));
		LiveTracker.joinGroup("Club", pswd, read);
		LiveTracker.listGroupMembers(null, null, read);
		assertTrue(answer[0].contains("\"group_name\":\"Club\"") && answer[0].contains("\"owner_name\":\"Anna\""));
		LiveTracker.setGroupPublic(false, read);
		assertEquals("status=n", answer[0]);
		String bert = LiveTracker.sessionId;
		fix(46.2, 8.2, 5, 180);
		tick("Bert", bert);

		// Anna sees Bert, lists her own groups in the settings and invites him
		tick("Anna", anna);
		// The settings activity is built from the intent that the menu click started for a result.
		shadowOf(a).clickMenuItem(AltAirActivity.MENU_SETTINGS);
		AltAirSettings settings = Robolectric.buildActivity(AltAirSettings.class,
				shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
		AltAirSettingsTest.click(settings.getPreferenceScreen(), "live_group_owner");
		// Each click waits through dialog, because the group requests answer in the background
		// behind a progress dialog.
		shadowOf(dialog(null)).clickOnItem(0);
		shadowOf(dialog("Club")).clickOnItem(0);
		shadowOf(dialog("Invite")).clickOnItem(0);
		assertEquals("invited to group Club", shadowOf(dialog(null)).getMessage());
	}

	/** Waits for the next dialog (a live request runs in the background behind a progress dialog). */
	static AlertDialog dialog(String title) throws Exception {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Keeps waiting while there is no dialog, the latest is a ProgressDialog, or a title was
		// asked for and differs. After 50 waits of 100 ms it returns whatever is latest, which may
		// still be null.
		for (int i = 0; i < 50 && (d == null || d instanceof ProgressDialog || (title != null && !title.equals(shadowOf(d).getTitle().toString()))); i++) {
			Host.waitFor(100);
			d = ShadowAlertDialog.getLatestAlertDialog();
		}
		return d;
	}

	/** An empty live entry does not drop the pilots after it. */
	@Test
	public void emptyEntrySkipped() {
		controller = Host.start();
		// Live times are in seconds here, so the entry is current.
		long t = System.currentTimeMillis() / 1000;
		// The first live element has no attributes at all. The sample with id 7 after it must
		// still reach the overlay.
		LiveTracker.parseLiveResponse(new ByteArrayInputStream(("<lives time=\"" + t + "\"><live/>"
				+ "<live name=\"Cleo\" id=\"7\" time=\"" + t + "\" lat=\"46\" lon=\"8\"/></lives>").getBytes()));
		assertNotNull(controller.get().liveOverlay.getLatestSample("7"));
	}
}
