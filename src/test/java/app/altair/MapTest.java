/*
 * Tests the map view under Robolectric with native graphics by drawing it into bitmaps and reading
 * single pixels. Tiles come from a local TileServer whose colour for each tile is known, from a
 * maps folder on storage, or from bundled resources. When no server should answer, the tile URL
 * points at port 1 on localhost. Tiles load on background threads, so drawUntil and settle redraw
 * in a loop until the expected colour appears or the tile layer has nothing pending or ready.
 * Further tests cover following and recentring on fixes, the track overlay, OpenAir parsing and
 * geometry, the airspace name widget, and tapping and dragging.
 */
package app.altair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.coord.GeoPoint;
import app.coord.TrackPoint;
import app.field.Widget;
import geodesy.EllipsoidFactory;
import jk.altair.airspace.Airspace;
import jk.altair.map.MapView;
import jk.model.TileKey;
import map.projection.SpheraMerkator;
import tileserver.TileServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.class)
public class MapTest {
	/**
	 * Converts between latitude and the Mercator y that tile rows are counted in.
	 */
	static final SpheraMerkator MERCATOR = new SpheraMerkator();
	TileServer server;
	ActivityController<AltAirActivity> controller;
	AltAirActivity activity;
	MapView map;
	int cx, cy;

	@After
	public void tearDown() throws Exception {
		if (controller != null)
			Host.stop(controller);
		if (server != null)
			server.stop();
	}

	void start(String url) {
		// tileUrl is static on MapView and is set before Host.start, so the new map uses it.
		MapView.tileUrl = url;
		controller = Host.start();
		activity = controller.get();
		map = activity.mapView;
		activity.widgetManager.widgets.clear(); // the map alone under the tested pixels
		// cx, cy are the map's centre pixel, which centreOnTile places on the middle of a tile.
		cx = map.getWidth() / 2;
		cy = map.getHeight() / 2;
	}

	/** Centres the map on the middle of tile (x, y) at zoom z. */
	void centreOnTile(int x, int y, int z) {
		// size is one tile's span in radians of longitude and of Mercator y: 2π split into 2^z.
		// Example: at z 11, column 1100 centres on −π + 1100.5·2π/2048, about 13.45° E.
		double size = 2 * Math.PI / (1 << z);
		map.following = false;
		map.center.longitude = -Math.PI + (x + 0.5) * size;
		map.center.latitude = MERCATOR.y2lat(Math.PI - (y + 0.5) * size);
		map.setZoom(z);
	}

	static int[] tileAt(GeoPoint p, int z) {
		double n = (1 << z) / (2 * Math.PI);
		// This is the inverse of centreOnTile. n is tiles per radian; the column counts from
		// longitude −π and the row counts down from Mercator y = π, and both are floored.
		return new int[] { (int) Math.floor((p.longitude + Math.PI) * n), (int) Math.floor((Math.PI - MERCATOR.lat2y(p.latitude)) * n) };
	}

	int pixel(int x, int y) {
		// Each call draws the whole map into a new bitmap of the map's size and returns the ARGB
		// colour at (x, y).
		Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	/** Draws until the pixel has the colour (tiles load and download on background threads). */
	int drawUntil(int x, int y, int color) throws InterruptedException {
		// Makes up to 100 tries 50 ms apart, about 5 s. The last draw's colour is returned, so a
		// timeout fails the caller's assertEquals and shows the colour actually seen.
		for (int i = 0; i < 100 && pixel(x, y) != color; i++)
			Thread.sleep(50);
		return pixel(x, y);
	}

	void settle() throws InterruptedException {
		// Redraws until the tile layer reports nothing pending or ready, for at most about 5 s,
		// then waits 200 ms more. The request counts compared after settle depend on the loading
		// having ended.
		for (int i = 0; i < 100 && map.tileLayer.getPendingCount() + map.tileLayer.getReadyCount() > 0; i++) {
			pixel(0, 0);
			Thread.sleep(50);
		}
		Thread.sleep(200);
	}

	@Test
	public void tilesComeFromTheServerThenFromTheCache() throws Exception {
		server = new TileServer(0);
		start(server.url());
		// The centre of tile (1100, 700) at zoom 11 lands on cx, cy, so the centre pixel takes the
		// server's colour for that tile.
		centreOnTile(1100, 700, 11);
		assertEquals(TileServer.color(11, 1100, 700), drawUntil(cx, cy, TileServer.color(11, 1100, 700)));
		assertTrue(server.requests.contains("/11/1100/700.png"));
		settle();

		// The count taken here must be unchanged after the tiles in memory are dropped and drawn
		// again, so the second load came without asking the server.
		int asked = server.requests.size();
		map.tileLayer.setSourceName("OpenStreetMap"); // drops the tiles in memory
		assertEquals(TileServer.color(11, 1100, 700), drawUntil(cx, cy, TileServer.color(11, 1100, 700)));
		settle();
		assertEquals(asked, server.requests.size());

		// Web Mercator ground resolution: the equator 2π·6378137 m, shrunk by cos(latitude), over
		// 256·2048 pixels at zoom 11. Zoom 12 halves it.
		double metresPerPixel = 2 * Math.PI * 6378137 * Math.cos(map.center.latitude) / (256 << 11);
		assertEquals(metresPerPixel, activity.values.get("scale").getValue(), metresPerPixel / 100);
		activity.onKeyAction(AltAir.KeyAction.ZOOM_IN);
		assertEquals(12, map.zoom);
		// At zoom 12 the old centre is the corner of tiles 2200 to 2201 and 1400 to 1401, so 10
		// pixels right and down falls in (2201, 1401).
		assertEquals(TileServer.color(12, 2201, 1401), drawUntil(cx + 10, cy + 10, TileServer.color(12, 2201, 1401)));
		assertEquals(metresPerPixel / 2, activity.values.get("scale").getValue(), metresPerPixel / 200);
		assertTrue(server.requests.contains("/12/2201/1401.png"));

		// Four moves right shift the view east. The tile under the test pixel is found with
		// tileAt, and its column must exceed 2201.
		for (int i = 0; i < 4; i++)
			activity.onKeyAction(AltAir.KeyAction.MAP_MOVE_RIGHT);
		int[] t = tileAt(new GeoPoint(map.pixelYToLatitude(cy + 10), map.pixelXToLongitude(cx + 10)), 12);
		assertTrue(t[0] > 2201);
		assertEquals(TileServer.color(12, t[0], t[1]), drawUntil(cx + 10, cy + 10, TileServer.color(12, t[0], t[1])));
		assertTrue(server.requests.contains("/12/" + t[0] + "/" + t[1] + ".png"));

		settle();
		asked = server.requests.size();
		activity.onPageMenu(4); // a new page, without a preferred map
		activity.onKeyAction(AltAir.KeyAction.MAP_TOGGLE);
		assertFalse(activity.widgetManager.getCurrentPage().isMapEnabled());
		// With the map off, the page is white and no tile is requested.
		assertEquals(Color.WHITE, drawUntil(cx, cy, Color.WHITE));
		settle();
		assertEquals(asked, server.requests.size());
		activity.onKeyAction(AltAir.KeyAction.MAP_TOGGLE);
		assertEquals(TileServer.color(12, t[0], t[1]), drawUntil(cx + 10, cy + 10, TileServer.color(12, t[0], t[1])));
	}

	@Test
	public void folderAndBundledTilesWithoutServer() throws Exception {
		// Nothing listens on port 1 here, so each tile in this test must come from the folder or
		// from the app's resources.
		start("http://127.0.0.1:1/{z}/{x}/{y}.png");
		File folder = new File(AltAir.mapsDir, "12"); // zoom 11 tiles, named by their quadtree path
		folder.mkdirs();
		Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		tile.eraseColor(0xff336699);
		try (FileOutputStream out = new FileOutputStream(new File(folder, TileKey.name(1000, 600, 11) + ".png"))) {
			tile.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		centreOnTile(1000, 600, 11);
		assertEquals(0xff336699, drawUntil(cx, cy, 0xff336699));

		// At zoom 1, tile (1, 0) is drawn from the bundled tile_1_1_0, and its middle pixel is the
		// expected colour.
		centreOnTile(1, 0, 1);
		Bitmap bundled = BitmapFactory.decodeResource(activity.getResources(), R.drawable.tile_1_1_0);
		int color = bundled.getPixel(bundled.getWidth() / 2, bundled.getHeight() / 2);
		assertEquals(color, drawUntil(cx, cy, color));
	}

	@Test
	public void followRecentresOnFixAndDrawsTheTrack() throws Exception {
		start("http://127.0.0.1:1/{z}/{x}/{y}.png");
		// Following is on after start, so each fix recentres the map exactly on it.
		Host.fix(fix(46.5, 7.5));
		assertEquals(GeoPoint.toRadians(46.5), map.center.latitude, 1e-9);
		assertEquals(GeoPoint.toRadians(7.5), map.center.longitude, 1e-9);

		// A manual move ends following: the next fix leaves the centre west of 7.5°.
		activity.onKeyAction(AltAir.KeyAction.MAP_MOVE_LEFT);
		Host.fix(fix(46.6, 7.6));
		assertTrue(map.center.longitude < GeoPoint.toRadians(7.5));

		// Recentring jumps to the last fix, 7.6°, and resumes following, as the next fix shows.
		activity.onKeyAction(AltAir.KeyAction.RECENTER_LOCATION);
		assertEquals(GeoPoint.toRadians(7.6), map.center.longitude, 1e-9);
		Host.fix(fix(46.7, 7.7));
		assertEquals(GeoPoint.toRadians(46.7), map.center.latitude, 1e-9);

		// the flown track, on a blank map
		Host.fix(fix(46.7, 7.71));
		activity.onKeyAction(AltAir.KeyAction.MAP_TOGGLE);
		// With the map off, the background below and left of the centre is white. The pixel 20
		// left on the centre row is covered by the track flown from 7.7° to 7.71°.
		assertEquals(Color.WHITE, drawUntil(cx - 20, cy + 20, Color.WHITE));
		assertTrue(pixel(cx - 20, cy) != Color.WHITE);
	}

	/** A track shown after one with pressure altitudes is coloured by its own GPS climb. */
	@Test
	public void shownTrackColouredByItsOwnClimb() throws Exception {
		start("http://127.0.0.1:1/{z}/{x}/{y}.png");
		File dir = new File(AltAir.tracksDir);
		// baro.igc is written by TrackFiles. gps.igc gets three B records, one second apart.
		String baro = TrackFiles.write(dir, "baro.igc").getPath(), gps = dir + "/gps.igc";
		try (FileWriter w = new FileWriter(gps)) {
			for (int i = 0; i < 3; i++) // no pressure altitude, 100 m more GPS altitude each second
				w.write("B10000" + i + "4600000N00800000EA0000000" + (5 + i) + "00\n");
		}
		// The baro track is shown first, then the GPS one. The last point's private elevation must
		// be 100, the GPS climb of 100 m per second, and not a value carried over from the first
		// track.
		activity.onActivityResult(R.string.tracklogs, 1, new Intent().putExtra("files", new String[] {baro}));
		activity.onActivityResult(R.string.tracklogs, 1, new Intent().putExtra("files", new String[] {gps}));
		Object last = map.trackOverlay.getLastPoint();
		Field elevation = last.getClass().getDeclaredField("elevation");
		elevation.setAccessible(true);
		assertEquals(100, elevation.getFloat(last), 0.01);
	}

	/**
	 * A TrackPoint at the given degrees, stamped with the current time, as Host.fix takes it.
	 */
	static TrackPoint fix(double lat, double lon) {
		TrackPoint p = new TrackPoint();
		p.copyFrom(deg(lat, lon));
		p.time = System.currentTimeMillis();
		return p;
	}

	/**
	 * Three OpenAir airspaces, in the order openAirCirclePolygonAndArc relies on: a 10 by 10
	 * arc-minute square, a sector drawn with one DB arc around the X centre, and a DC circle of
	 * radius 1 nautical mile around X.
	 */
	static final String OPENAIR = "AC Q\nAN POLY\nAL GND\nAH FL50\n"
			+ "DP 45:10:00 N 006:00:00 E\nDP 45:10:00 N 006:10:00 E\nDP 45:20:00 N 006:10:00 E\nDP 45:20:00 N 006:00:00 E\n"
			+ "AC D\nAN SECTOR\nAL GND\nAH 3000ft\nV X=45:30:00 N 006:00:00 E\nDP 45:30:00 N 006:00:00 E\n"
			+ "DB 45:31N 6E,45:30:00.0 N 006:01:25.0 E\nDP 45:30:00 N 006:00:00 E\n"
			+ "AC R\nAN CIRCLE\nAL GND\nAH 2000ft\nV X=45:00:00 N 006:00:00 E\nDC 1";

	static File writeAirspaces() throws Exception {
		// Creates the airspaces folder first, then writes alps.txt into it and returns that file.
		new File(AltAir.airspacesDir).mkdirs();
		File file = new File(AltAir.airspacesDir, "alps.txt");
		try (FileWriter w = new FileWriter(file)) {
			w.write(OPENAIR);
		}
		return file;
	}

	static GeoPoint deg(double lat, double lon) {
		return new GeoPoint(GeoPoint.toRadians(lat), GeoPoint.toRadians(lon));
	}

	@Test
	public void openAirCirclePolygonAndArc() throws Exception {
		geodesy.Ellipsoid e = EllipsoidFactory.create("wgs84");
		List<Airspace> spaces = Airspace.parseFile(writeAirspaces().getPath(), e);
		assertEquals(3, spaces.size());
		Airspace poly = spaces.get(0), sector = spaces.get(1), circle = spaces.get(2);

		assertTrue(poly.contains(deg(45.25, 6.05), e));
		assertFalse(poly.contains(deg(45.25, 6.2), e));
		// From outside the square, the distance is measured to its east edge at 6°10′
		// (6.1666667°), within 30 m.
		assertEquals(e.distanceBetween(deg(45.25, 6.2), deg(45.25, 6.1666667)), poly.distanceToPoint(deg(45.25, 6.2), e), 30);

		// quarter circle of 1 NM from north to east of its centre
		GeoPoint centre = deg(45.5, 6);
		// At bearing 45°, 1500 m is inside the 1852 m arc and 2200 m is past it, while bearing
		// 225° points away from the north-east quarter. For the inside point, distanceToPoint must
		// give 352 m, the gap to the arc.
		assertTrue(sector.contains(e.direct(centre, Math.PI / 4, 1500), e));
		assertFalse(sector.contains(e.direct(centre, Math.PI / 4, 2200), e));
		assertFalse(sector.contains(e.direct(centre, Math.PI * 1.25, 500), e));
		assertEquals(1852 - 1500, sector.distanceToPoint(e.direct(centre, Math.PI / 4, 1500), e), 30);

		// The circle has a radius of 1852 m: 1800 m is inside and 1900 m outside. At 1000 m from
		// the centre, distanceToPoint returns −852.
		assertTrue(circle.contains(e.direct(deg(45, 6), 1, 1800), e));
		assertFalse(circle.contains(e.direct(deg(45, 6), 1, 1900), e));
		assertEquals(-852, circle.distanceToPoint(e.direct(deg(45, 6), 2, 1000), e), 1);
	}

	@Test
	public void airspaceNameWidgetShowsAirspaceUnderPosition() throws Exception {
		start("http://127.0.0.1:1/{z}/{x}/{y}.png");
		writeAirspaces();
		// Registers the single file alps.txt in the preferences; applySettings(null) then loads
		// it.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putInt("airspaces_count", 1).putString("airspace_0", "alps.txt").commit();
		activity.applySettings(null);
		activity.widgetManager.activateWidget("airspace_name");
		// The widget is taken as the last in the list, where the activation is expected to have
		// put it.
		Widget name = activity.widgetManager.widgets.get(activity.widgetManager.widgets.size() - 1);

		// 45.001, 6.001 is inside the circle and 45.25, 6.05 inside the square, and each widget
		// text names that space.
		Host.fix(fix(45.001, 6.001));
		assertEquals("CIRCLE", name.getDynamicText());
		Host.fix(fix(45.25, 6.05));
		assertEquals("POLY", name.getDynamicText());
	}

	@Test
	public void tappedWaypointIsSelectedAndDragPans() {
		// The waypoint is stored in radians before start so the map has it once it opens.
		AltAir.getWaypointPrefs(org.robolectric.RuntimeEnvironment.getApplication()).edit().putInt("waypoint.count", 1)
				.putString("waypoint.0.lat", Double.toString(GeoPoint.toRadians(46)))
				.putString("waypoint.0.lon", Double.toString(GeoPoint.toRadians(8)))
				.putString("waypoint.0.name", "Summit").commit();
		start("http://127.0.0.1:1/{z}/{x}/{y}.png");
		map.following = false;
		// The centre sits 0.001° east of the waypoint, which keeps the waypoint on screen but off
		// the centre.
		map.center.copyFrom(deg(46, 8.001));
		float x = map.longitudeToPixelX(GeoPoint.toRadians(8)), y = map.latitudeToPixelY(GeoPoint.toRadians(46));
		long t = SystemClock.uptimeMillis();
		// A 50 ms tap followed by a second of main looper idle lets the tap become a selection.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("Summit", map.selectedWaypoint.name);

		// a drag to the left moves the map east
		double lon = map.center.longitude;
		t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 50, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x - 100, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 100, y, 0));
		// After a 100 pixel drag, the waypoint's longitude lies under x − 100, so the map moved
		// with the finger.
		assertEquals(GeoPoint.toRadians(8), map.pixelXToLongitude(x - 100), 1e-6);
		assertTrue(map.center.longitude > lon);
	}
}
