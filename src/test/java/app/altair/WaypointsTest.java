/*
 * Exercises the waypoint list screen and the waypoint file readers. setUp stores two user
 * waypoints in the waypoint preferences. start empties app storage, opens the main screen and
 * writes one file of each format into waypointsDir, and openWithAllFiles opens the list from the
 * main menu and ticks every file. The tests check the parsed names, comments, positions and
 * altitudes. They also edit and delete rows and see the main screen keep the result across a
 * restart, read files with short lines, export a GPX file and read it back, and paste coordinates
 * from the clipboard. RouteTest imports the static helpers dialog, ok, next and user.
 */
package app.altair;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.coord.GeoPoint;
import app.coord.GpxFile;
import app.coord.Waypoint;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class WaypointsTest {
	/**
	 * One file of each kind the readers take, one waypoint in each and a nameless one in the GPX
	 * file, with a comment, west or south, feet, a track and a bad line that give none.
	 */
	static final String[][] FILES = {
		{"a.gpx", "<?xml version=\"1.0\"?><gpx version=\"1.0\"><wpt lat=\"46.1\" lon=\"-14.1\"><ele>500</ele><name>GPXWP</name><desc>Launch</desc></wpt>"
				+ "<wpt lat=\"46.4\" lon=\"14.4\"/><trk><trkpt lat=\"1\" lon=\"1\"/></trk></gpx>"},
		{"b.kml", "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Folder><Placemark><name>KMLWP</name><description>hill</description>"
				+ "<Point><coordinates>14.2,46.2,600</coordinates></Point></Placemark></Folder></Document></kml>"},
		{"c.wpt", "OziExplorer Waypoint File Version 1.1\nWGS 84\nReserved 2\nReserved 3\n1,OZIWP,46.3,14.3,40000.0,0,1,3,0,65535,Camp site,0,0,0,1000\n"},
		{"d.cup", "name,code,country,lat,lon,elev\n\"Lijak, hill\",LIJAK,SI,3330.000S,07030.000W,1000ft\n"},
		{"e.txt", "$FormatGEO\nGEOWP N 46 30 00 E 14 30 00 700 Launch   site\n"},
		{"f.txt", "$FormatUTM\nUTMWP 33G 500000 5017050 800 my camp\nbad line\n"}, // 45° S on zone 33's meridian, 15° E
	};

	/**
	 * Makes a user waypoint from degrees, stored as radians through GeoPoint.toRadians, always at
	 * 321 m, the altitude that the GPX export test reads back.
	 */
	static Waypoint user(String name, double latDeg, double lonDeg) {
		Waypoint wp = new Waypoint();
		wp.name = name;
		wp.latitude = GeoPoint.toRadians(latDeg);
		wp.longitude = GeoPoint.toRadians(lonDeg);
		wp.altitude = 321;
		return wp;
	}

	/** Saved user waypoints, which the main screen loads when it starts. */
	static void saveUserWaypoints(Waypoint... waypoints) {
		// commit() writes the preferences synchronously, so a main screen started next already
		// sees the waypoints.
		SharedPreferences.Editor e = AltAir.getWaypointPrefs(RuntimeEnvironment.getApplication()).edit();
		WaypointsActivity.saveWaypointPrefs(e, Arrays.asList(waypoints));
		e.commit();
	}

	@Before
	public void setUp() throws Exception {
		// Runs before each test; exportedGpxReadsBack replaces these two with its own pair.
		saveUserWaypoints(user("U1", 46, 14), user("U2", 46.5, 14.5));
	}

	/** The main screen on an empty app storage, then the files. */
	static ActivityController<AltAirActivity> start() throws IOException {
		// Storage is wiped before the screen starts. The FILES are written afterwards into
		// waypointsDir, each named by its first entry.
		Host.delete(new File(AltAir.baseDir));
		ActivityController<AltAirActivity> c = Host.start();
		for (String[] f : FILES)
			try (FileWriter w = new FileWriter(AltAir.waypointsDir + "/" + f[0])) {
				w.write(f[1]);
			}
		return c;
	}

	static AlertDialog dialog() {
		// Returns the latest dialog of any kind, cast to AlertDialog.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes the next activity that from started for a result and fails unless it is of the
		// given class. It then sets up that class with the same intent so it receives the extras.
		// Each call consumes one start.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static List<String> rows(WaypointsActivity w) {
		// Collects the titles in list order; the nameless GPX waypoint gives a null title.
		List<String> names = new ArrayList<>();
		ListView list = w.findViewById(R.id.waypoints_list);
		for (int i = 0; i < list.getCount(); i++)
			names.add(((WaypointsActivity.WaypointItem) list.getItemAtPosition(i)).title);
		return names;
	}

	/** The waypoint list of the main screen, with every file in waypointsDir chosen. */
	static WaypointsActivity openWithAllFiles(AltAirActivity main) {
		main.onOptionsItemSelected(AltAirActivity.MENU_WAYPOINTS);
		WaypointsActivity w = next(main, WaypointsActivity.class);
		// The select button opens a list of the files. Ticking items 0 to FILES.length - 1 chooses
		// them all, which assumes the dialog lists exactly these six files.
		w.findViewById(R.id.select).performClick();
		for (int i = 0; i < FILES.length; i++)
			shadowOf(dialog()).clickOnItem(i);
		ok();
		return w;
	}

	@Test
	public void filesOfEachKindLoadAndTheEditedListIsKeptByTheMainScreen() throws Exception {
		ActivityController<AltAirActivity> c = start();
		WaypointsActivity w = openWithAllFiles(c.get());
		// There are nine rows: seven from the six files, since the GPX file gives two while its
		// track point and the bad UTM line give none, plus the two user waypoints. The nameless
		// one comes first.
		assertEquals(Arrays.asList(null, "GEOWP", "GPXWP", "KMLWP", "LIJAK", "OZIWP", "U1", "U2", "UTMWP"), rows(w));
		ListView list = w.findViewById(R.id.waypoints_list);
		String[] names = {"GEOWP", "GPXWP", "KMLWP", "LIJAK", "OZIWP", "UTMWP"};
		String[] comments = {"Launch site", "Launch", "hill", "Lijak, hill", "Camp site", "my camp"};
		// Expected degrees and metres per name. The CUP values 3330.000S and 07030.000W are 33°30'
		// S and 70°30' W, and 1000ft is 304.8 m. GEO 46 30 00 is 46.5. The Ozi line's last field,
		// 1000, is also taken as feet. Runs of spaces in the GEO comment collapse to one.
		double[][] places = {{46.5, 14.5, 700}, {46.1, -14.1, 500}, {46.2, 14.2, 600}, {-33.5, -70.5, 304.8}, {46.3, 14.3, 304.8}, {-45, 15, 800}};
		for (int i = 0; i < names.length; i++) {
			Waypoint wp = ((WaypointsActivity.WaypointItem) list.getItemAtPosition(rows(w).indexOf(names[i]))).waypoint;
			assertEquals(wp.name, comments[i], wp.comment);
			assertEquals(wp.name, places[i][0], GeoPoint.toDegrees(wp.latitude), 1e-5);
			assertEquals(wp.name, places[i][1], GeoPoint.toDegrees(wp.longitude), 1e-5);
			assertEquals(wp.name, places[i][2], wp.altitude, 0.01);
		}

		// Row 6 is U1. Item 0 of its menu opens the editor, whose result comes back with request
		// code 3.
		list.performItemClick(null, 6, 0);
		shadowOf(dialog()).clickOnItem(0);
		WaypointActivity edit = next(w, WaypointActivity.class);
		((EditText) edit.findViewById(R.id.name)).setText("U1 edited");
		edit.findViewById(R.id.ok).performClick();
		w.onActivityResult(3, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// After the rename, row 7 is U2, and item 1 of its menu followed by OK removes it.
		list.performItemClick(null, 7, 0);
		shadowOf(dialog()).clickOnItem(1);
		ok();
		assertEquals(Arrays.asList(null, "GEOWP", "GPXWP", "KMLWP", "LIJAK", "OZIWP", "U1 edited", "UTMWP"), rows(w));

		w.onBackPressed();
		// Back hands the edited list to the main screen as the REQ_WAYPOINTS result. After a
		// restart, only the renamed user waypoint remains, with its latitude, and the preferences
		// count the six chosen files.
		c.get().onActivityResult(AltAirActivity.REQ_WAYPOINTS, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		Host.stop(c);
		c = Host.start();
		assertEquals(1, c.get().userWaypoints.size());
		assertEquals("U1 edited", c.get().userWaypoints.get(0).name);
		assertEquals(46, GeoPoint.toDegrees(c.get().userWaypoints.get(0).latitude), 1e-6);
		assertEquals(FILES.length, AltAir.getWaypointPrefs(c.get()).getInt("waypoint_files_count", 0));
		Host.stop(c);
	}

	/** A short CSV row and a UTM line without altitude do not stop the files being read. */
	@Test
	public void shortLinesDoNotStopTheRead() throws Exception {
		// The CUP row whose latitude is just 5 gives no waypoint, but the next row is still read.
		// The UTM line without altitude reads with altitude 0. loadFile appends to the same list
		// across both calls, giving two.
		File csv = File.createTempFile("wps", ".cup"), utm = File.createTempFile("wps", ".txt");
		try (FileWriter w = new FileWriter(csv)) {
			w.write("name,code,lat,lon\nShort,SHORT,5,07030.000W\nHill,HILL,3330.000S,07030.000W\n");
		}
		try (FileWriter w = new FileWriter(utm)) {
			w.write("$FormatUTM\nUTMWP 33G 500000 5017050\n");
		}
		List<Waypoint> read = new ArrayList<>();
		WaypointsActivity.loadFile(csv.getPath(), read);
		WaypointsActivity.loadFile(utm.getPath(), read);
		assertEquals(2, read.size());
		assertEquals("HILL", read.get(0).name);
		assertEquals(-45, GeoPoint.toDegrees(read.get(1).latitude), 1e-5);
		assertEquals(0, read.get(1).altitude, 0);
	}

	@Test
	public void exportedGpxReadsBack() throws Exception {
		saveUserWaypoints(user("U1", 46, 14), user("U2 & <\"x\">", 46.5, 14.5)); // a name that XML escapes
		ActivityController<AltAirActivity> c = start();
		WaypointsActivity w = openWithAllFiles(c.get());
		// The first OK takes only the user's waypoints, and the second names the file, which gives
		// export.gpx in waypointsDir.
		w.findViewById(R.id.save).performClick();
		ok(); // the user's waypoints only
		((EditText) shadowOf(dialog()).getView()).setText("export");
		ok();
		List<Waypoint> read = new ArrayList<>();
		GpxFile.loadWaypoints(AltAir.waypointsDir + "/export.gpx", read);
		// Only the two user waypoints are exported. The escaped name, the position and the 321 m
		// altitude come back unchanged.
		assertEquals(2, read.size());
		assertEquals("U2 & <\"x\">", read.get(1).name);
		assertEquals(46.5, GeoPoint.toDegrees(read.get(1).latitude), 1e-6);
		assertEquals(14.5, GeoPoint.toDegrees(read.get(1).longitude), 1e-6);
		assertEquals(321, read.get(1).altitude, 0.01);
		Host.stop(c);
	}

	@Test
	public void clipboardCoordinatesArePastedAndOtherTextHidesTheButton() {
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// For the coordinate text, the paste button shows and sets latitude 49.5 (49°30'). For
		// other text, the button is hidden and the latitude stays at the waypoint's 46.
		for (String text : new String[] {"N49 30, E16 45", "no place"}) {
			clipboard.setPrimaryClip(ClipData.newPlainText("", text));
			Intent intent = new Intent();
			WaypointActivity.putWaypoint(intent, user("X", 46, 14));
			WaypointActivity edit = Robolectric.buildActivity(WaypointActivity.class, intent).setup().get();
			View paste = edit.findViewById(R.id.put_from_clipboard);
			assertEquals(text.startsWith("N") ? View.VISIBLE : View.GONE, paste.getVisibility());
			if (paste.getVisibility() == View.VISIBLE)
				paste.performClick();
			assertEquals(AltAir.formatLatitude(GeoPoint.toRadians(text.startsWith("N") ? 49.5 : 46)),
					((EditText) edit.findViewById(R.id.lat)).getText().toString());
		}
	}
}
