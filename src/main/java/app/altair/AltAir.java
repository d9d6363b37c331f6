/*
 * Holds the application's process-wide state as static fields: storage paths under external
 * storage, flight, unit and glider settings, and the map from key codes to user actions. It also
 * supplies shared helpers for formatting and parsing coordinates, reading and writing preferences,
 * MD5 hex digests, tones, dialogs and file logging. When Android creates the application, onCreate
 * installs the crash handler, records the instance, device id and version name, opens the default
 * preferences and calls loadSettings. loadSettings fills the static fields, migrates key bindings
 * once, rebuilds keyActionMap and finally pushes the unit choices to the widgets. Helpers that
 * read defaultPrefs or instance return defaults or fail until onCreate has run.
 */
package app.altair;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

import app.coord.CoordinateParser;
import app.coord.GeoPoint;
import app.altair.Settings2.PrefsReader;
import app.altair.Settings2.PrefsWriter;
import app.altair.widget.AltitudeWidget;
import app.altair.widget.DistanceWidget;
import app.altair.widget.PressureWidget;
import app.altair.widget.SpeedWidget;
import app.altair.widget.TemperatureWidget;
import app.altair.widget.VerticalSpeedWidget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Android creates one instance per process, and every screen reads the static fields below as the
 * current settings.
 */
public class AltAir extends Application
{
	/**
	 * Resolved once when the class loads. Every directory and database path below is built from
	 * it, so changing it moves all app data.
	 */
	public static final String baseDir		= Environment.getExternalStorageDirectory().getAbsolutePath() + "/AltAir";
	public static final String routesDir	= baseDir + "/routes";
	public static final String configDir	= baseDir + "/config";
	public static final String tracksDir	= baseDir + "/tracks";
	public static final String flightsDir = baseDir + "/flights";
	public static final String tmpDir	= baseDir + "/tmp";
	public static final String waypointsDir	= baseDir + "/waypoints";
	public static final String traceDir		= baseDir + "/trace";
	public static final String mapsDir = baseDir + "/maps";
	public static final String airspacesDir = baseDir + "/airspaces";
	public static final String trashDir		= baseDir + "/trash";
	public static final String flightsDb	= baseDir + "/flights.sqlite3";
	public static final String tracksDb		= baseDir + "/tracks.sqlite3";
	public static final String logsDir = baseDir + "/logs";
	/**
	 * A name template, not a literal name: log() replaces YYYY, MM, DD, HH, MI and SS with
	 * zero-padded fields of the time the file is opened.
	 */
	public static final String logFileName = logsDir + "/YYYY-MM-DD_HHMISS.log";
	
	/**
	 * Set only by loadSettings from "app_log_enabled". While it is false, log() writes to logcat
	 * only and never opens a file.
	 */
	private static boolean logEnabled;
	
	public static String selectedText = null;
	public static String pendingText = null;
	
	public static boolean mapIndividualMode = true;
	/**
	 * Assigned in onCreate. Before that, getPrefInt returns its default and getColorPref,
	 * getColorPrefArgb and getPrefString return null.
	 */
	private static SharedPreferences defaultPrefs = null;
	
	
	public static boolean screenBrightnessFull = false;

	
	public static boolean varioEnabled;
	public static  boolean varioDebug = false;
	
	public static boolean updatesCheck = true;
	
	
	
	public static long pollIntervalMs = 10000;
	public static long retryIntervalMs = 10000;
	
	public static String altairLogin = null;
	public static String altairPassword = null;
	
	/**
	 * Set in onCreate. getUnitDisplayName resolves its labels through this field, so it needs
	 * onCreate to have run first.
	 */
	public static Application instance = null;
	
	public static String pilotName = null;
	public static String gliderType = null;
	public static String gliderId = null;
	
	public static String gliderFaiClass = null;
	
	/**
	 * The polar points are kept in m/s, given as km/h divided by 3.6: 44 / 3.6 ≈ 12.22 and 90 /
	 * 3.6 = 25.0. saveSettings and both load methods store them as doubles under the polar_* keys.
	 */
	public static double polarSpeedMin = 44.0 / 3.6;
	public static double polarVarioMin = -0.9; 
	public static double polarSpeed1   = 90.0 / 3.6; 
	public static double polarVario1   = -3.8;
	
	public static String androidId = null;
	public static String versionName = null;
	
	public static boolean gpsTimeErrorFix = false;
	
	public static float uiScale = 1.0f; 
	
	public static String datum = "wgs84";
	public static String mapsExtendedDir = null;
	
	public static boolean trackingEnabled = true;
	public static boolean trackColored = false;
	public static boolean soundsEnabled = false;
	public static boolean varioTrace = false;

	public static boolean wakeLockHeld = false;
	
	public static double screenFrequency = 1.0;

	/**
	 * Stays UNSPECIFIED unless loadSettings matches one of the known "screen_orientation" strings.
	 */
	public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	public static boolean showWhenLocked = false;
	
	public static boolean tracklogAutostart = false;
		
	/**
	 * The ordinals are used only in memory, as the first column of keyCodeMap. Reordering the
	 * constants is consistent within one run because the table takes ordinal() at class load.
	 */
	public enum KeyAction
	{
		NONE,
		SCREEN_NEXT,
		SCREEN_PREV,
		ZOOM_IN,
		ZOOM_OUT,
		RECENTER_LOCATION,
		WAYPOINT_NEXT,
		WAYPOINT_PREV,
		MAP_TOGGLE,
		MAP_MOVE_LEFT,
		MAP_MOVE_RIGHT,
		MAP_MOVE_UP,
		MAP_MOVE_DOWN,
		BRIGHTNESS_TOGGLE,
		MENU
	}
	
	public static interface KeyActionHandler
	{
		public boolean onKeyAction(KeyAction action);
	}

	/**
	 * actionName is a preference key prefix. clearKeyBindings, migrateKeyBindings and loadSettings
	 * add the suffixes "_1", "_2", "_ext" and "_android" to it, and migration also reads the bare
	 * prefix.
	 */
	public static class KeyBinding
	{
		public final KeyAction action;
		public final String actionName;
		
		public KeyBinding(String name, KeyAction action)
		{
			this.action = action;
			this.actionName = name;
		}
	}
	
	
	// flag bits that mark external and Android key codes
	static final int KEY_EXTENDED_BIT = 0x2000;
	/**
	 * The two flags are separate bits, so a stored code shows its origin. For example, volume up
	 * (Android code 24) is stored as 0x1000 | 24 = 4120.
	 */
	static final int KEY_ANDROID_BIT = 0x1000;
	
	/**
	 * Each row is {KeyAction ordinal, default code}. migrateKeyBindings finds the binding whose
	 * action has that ordinal and may store the code as its "_ext" value. BRIGHTNESS_TOGGLE has no
	 * row, so it gets no default.
	 */
	public static final int[][] keyCodeMap =
	{
			{ KeyAction.SCREEN_NEXT.ordinal(), 164 },
			{ KeyAction.SCREEN_PREV.ordinal(), 147 },
			
			// +/- in map views
			{ KeyAction.ZOOM_IN.ordinal(), 4 },
			{ KeyAction.ZOOM_OUT.ordinal(), 22 },
			
			{ KeyAction.RECENTER_LOCATION.ordinal(), 6 },
			{ KeyAction.WAYPOINT_NEXT.ordinal(), 131 },
			{ KeyAction.WAYPOINT_PREV.ordinal(), 148 },

			{ KeyAction.MAP_TOGGLE.ordinal(), 134 },
			{ KeyAction.MAP_MOVE_LEFT.ordinal(), 20 },
			{ KeyAction.MAP_MOVE_RIGHT.ordinal(), 3 },
			{ KeyAction.MAP_MOVE_UP.ordinal(), 37 },
			{ KeyAction.MAP_MOVE_DOWN.ordinal(), 19 },
			
			{ KeyAction.MENU.ordinal(), 164 },
	};
	   

/**
 * Order matters: loadSettings walks this array front to back. If two bindings hold the same key
 * code, the later one overwrites the earlier in keyActionMap.
 */
public static final KeyBinding[] keyBindings = new KeyBinding[]
		{
			 new KeyBinding("user_key_action_zoom_in", KeyAction.ZOOM_IN),
			 new KeyBinding("user_key_action_zoom_out", KeyAction.ZOOM_OUT),
			 new KeyBinding("user_key_action_follow_location", KeyAction.RECENTER_LOCATION),
			 new KeyBinding("user_key_action_next_waypoint", KeyAction.WAYPOINT_NEXT),
			 new KeyBinding("user_key_action_prev_waypoint", KeyAction.WAYPOINT_PREV),
			 new KeyBinding("user_key_action_next_screen", KeyAction.SCREEN_NEXT),
			 new KeyBinding("user_key_action_prev_screen", KeyAction.SCREEN_PREV),
			 new KeyBinding("user_key_action_map_toggle", KeyAction.MAP_TOGGLE),
			 new KeyBinding("user_key_action_map_move_left", KeyAction.MAP_MOVE_LEFT),
			 new KeyBinding("user_key_action_map_move_right", KeyAction.MAP_MOVE_RIGHT),
			 new KeyBinding("user_key_action_map_move_up", KeyAction.MAP_MOVE_UP),
			 new KeyBinding("user_key_action_map_move_down", KeyAction.MAP_MOVE_DOWN),
			 new KeyBinding("user_key_action_menu", KeyAction.MENU),
			 new KeyBinding("user_key_action_brightness_toggle", KeyAction.BRIGHTNESS_TOGGLE)
		};
	
	/**
	 * Maps a raw stored key code (flag bits included, except for "_2" codes) to its action.
	 * loadSettings clears and rebuilds it each time.
	 */
	public static Map<Integer, AltAir.KeyAction> keyActionMap = new HashMap<Integer, AltAir.KeyAction>();

	public static String altitudeUnits = "m"; // "ft"
	public static String speedUnits = "kmh"; // "ms", "mph", "knots"
	public static String pressureUnits = "pa"; // "mbar", "bar", "atm", "mmhg"
	public static String distanceUnits = "km"; // "nm" = nautical mile 
	public static String temperatureUnits = "c"; // "f"
	public static String liftUnits = "ms";
	public static String locationFormat = "DD.DDDDD";
	
	/**
	 * Takes the latitude in radians, converts it with GeoPoint.toDegrees and picks a layout by
	 * locationFormat. Any unknown format falls back to signed decimal degrees. The formats with a
	 * letter take the hemisphere from the sign and print the absolute value.
	 */
	public static String formatLatitude(double lat)
	{
		if( locationFormat.equals("DD.DDDDD") )
		{
			// %08.5f zero-pads to eight characters including the sign, so 5.5° gives "05.50000"
			// and -5.5° gives "-5.50000".
			return String.format(Locale.US, "%08.5f", GeoPoint.toDegrees(lat));
		}
		else if( locationFormat.equals("N DD.DDDDD") )
		{
			return String.format(Locale.US, lat < 0.0 ? "S %08.5f" : "N %08.5f", Math.abs(GeoPoint.toDegrees(lat)));
		}
		else if( locationFormat.equals("DD MM.MMM") )
		{
			double lat2 = Math.abs(GeoPoint.toDegrees(lat));
			int deg = (int)lat2; 
			// Worked example: 50.5125° gives deg 50 and min 0.5125 × 60 = 30.75, printed as "N 50°
			// 30.750'".
			double min = (lat2 - deg) * 60;
			return String.format(Locale.US, lat < 0.0 ? "S %02d° %06.3f'" : "N %02d° %06.3f'", deg, min);
		}
		else if( locationFormat.equals("DD MM SS") )
		{
			double lat2 = Math.abs(GeoPoint.toDegrees(lat));
			int deg = (int)lat2; 
			double min1 = (lat2 - deg) * 60;
			int min = (int)min1;
			// Worked example: 50.5125° gives min1 30.75, min 30 and sec 0.75 × 60 = 45.0, printed
			// as "N 50° 30' 45\"".
			double sec = (min1 - min) * 60;
			return String.format(Locale.US, lat < 0.0 ? "S %02d° %02d' %2.0f\"" : "N %02d° %02d' %2.0f\"", deg, min, sec);
		}
		else if( locationFormat.equals("DD MM SS.SS") )
		{
			double lat2 = Math.abs(GeoPoint.toDegrees(lat));
			int deg = (int)lat2; 
			double min1 = (lat2 - deg) * 60;
			int min = (int)min1;
			double sec = (min1 - min) * 60;
			return String.format(Locale.US, lat < 0.0 ? "S %02d° %02d' %5.2f\"" : "N %02d° %02d' %5.2f\"", deg, min, sec);
		}
		return String.format(Locale.US, "%08.5f", GeoPoint.toDegrees(lat));
	}
	

	/**
	 * Mirrors formatLatitude with E/W letters. It uses width 9 and three-digit degrees because
	 * longitude reaches 180, so 14.42° prints as "014.42000" and "E 014° 25.200'".
	 */
	public static String formatLongitude(double lon)
	{
		if( locationFormat.equals("DD.DDDDD") )
		{
			return String.format(Locale.US, "%09.5f", GeoPoint.toDegrees(lon));
		}
		else if( locationFormat.equals("N DD.DDDDD") )
		{
			return String.format(Locale.US, lon < 0.0 ? "W %09.5f" : "E %09.5f", Math.abs(GeoPoint.toDegrees(lon)));
		}
		else if( locationFormat.equals("DD MM.MMM") )
		{
			double lon2 = Math.abs(GeoPoint.toDegrees(lon));
			int deg = (int)lon2; 
			double min = (lon2 - deg) * 60;
			return String.format(Locale.US, lon < 0.0 ? "W %03d° %06.3f'" : "E %03d° %06.3f'", deg, min);
		}
		else if( locationFormat.equals("DD MM SS") )
		{
			double lon2 = Math.abs(GeoPoint.toDegrees(lon));
			int deg = (int)lon2; 
			double min1 = (lon2 - deg) * 60;
			int min = (int)min1;
			double sec = (min1 - min) * 60;
			return String.format(Locale.US, lon < 0.0 ? "W %03d° %02d' %2.0f\"" : "E %03d° %02d' %2.0f\"", deg, min, sec);
		}
		else if( locationFormat.equals("DD MM SS.SS") )
		{
			double lon2 = Math.abs(GeoPoint.toDegrees(lon));
			int deg = (int)lon2; 
			double min1 = (lon2 - deg) * 60;
			int min = (int)min1;
			double sec = (min1 - min) * 60;
			return String.format(Locale.US, lon < 0.0 ? "W %03d° %02d' %5.2f\"" : "E %03d° %02d' %5.2f\"", deg, min, sec);
		}
		return String.format(Locale.US, "%09.5f", GeoPoint.toDegrees(lon));
	}

	/**
	 * CoordinateParser yields degrees, which are converted to the radians the formatters expect.
	 * Only NumberFormatException is caught, and then the result is 0.0, which a caller cannot tell
	 * from a real equator position.
	 */
	public static double parseLatitude(String text)
	{
		double lat = 0.0;
		try {
			lat = GeoPoint.toRadians(CoordinateParser.parseCoordinate(text));
		} catch(NumberFormatException e) {
			Log.w("conversion error", "lat = " + text);
			e.printStackTrace();
		}
		return lat;
	}

	/**
	 * Same contract as parseLatitude: radians, or 0.0 after a logged NumberFormatException.
	 */
	public static double parseLongitude(String text)
	{
		double lon = 0.0;
		try {
			lon = GeoPoint.toRadians(CoordinateParser.parseCoordinate(text));
		} catch(NumberFormatException e) {
			Log.w("conversion error", "lon = " + text);
			e.printStackTrace();
		}
		return lon;
	}
	
	/**
	 * Parses as a double, then narrows to float, so "1234.5" gives 1234.5f. Unparsable text gives
	 * 0 after a warning.
	 */
	public static float parseAltitude(String text)
	{
		float alt = 0.0f;

		try {
			alt = (float)Double.parseDouble(text);
		} catch(NumberFormatException e) {
			Log.w("conversion error", "alt = " + text);
			e.printStackTrace();
		}
		
		return alt;
	}

	/**
	 * The value is stored as a string, as preference screens write it, and parsed here. A missing
	 * key or unparsable text such as "12,5" leaves the passed default unchanged.
	 */
	public static double getPrefDouble(SharedPreferences prefs, String name, double value)
	{
		String strValue = prefs.getString(name, null);
		
		if( strValue != null )
		{
			try
			{
				value = Double.parseDouble(strValue);
			}
			catch( NumberFormatException ex )
			{
			}
		}

		return value;
	}
	
	/**
	 * Parses through Double.parseDouble and then casts, so a string that parses as a double gives
	 * the nearest float. Failures return the default.
	 */
	public static float getPrefFloat(SharedPreferences prefs, String name, float value)
	{
		String strValue = prefs.getString(name, null);
		
		if( strValue != null )
		{
			try
			{
				value = (float) Double.parseDouble(strValue);
			}
			catch( NumberFormatException ex )
			{
			}
		}

		return value;
	}
	
	/**
	 * Same result as getPrefFloat, reached through getPrefDouble.
	 */
	public static float getPrefFloatCompat(SharedPreferences prefs, String name, float value) {
		return (float)getPrefDouble(prefs, name, (double)value);
	}
	
	/**
	 * Reads an int-typed entry from the default preferences, unlike the string-parsing helpers
	 * above.
	 */
	public static int getPrefInt(String name, int value) {
		if( defaultPrefs == null ) {
			return value;
		}
		
		return defaultPrefs.getInt(name, value);
	}

	/**
	 * A private preference file separate from the default preferences that onCreate loads settings
	 * from.
	 */
	public static SharedPreferences getAppPrefs(Context context) {
		return context.getSharedPreferences("jk.altair.AltAir", Context.MODE_PRIVATE);
	}

	public static SharedPreferences getWaypointPrefs(Context context) {
		return context.getSharedPreferences("jk.altair.waypoints", Context.MODE_PRIVATE);
	}

	/**
	 * Builds tracksDir + "/" + the current local year zero-padded to four digits.
	 */
	public static String getYearDir() {
		Time now = new Time();
		now.setToNow();
		
		String yearStr = String.format(Locale.US, "%04d", now.year);
		
		return tracksDir + "/" + yearStr;
	}
	
	/**
	 * Usually gives three uppercase letters: "Abc Defg" gives "ADE", "Abc D" gives "ABD", and
	 * "Abcdef" (no space) gives "ABC". Any substring that runs past the end throws
	 * IndexOutOfBoundsException, which is turned into null.
	 */
	public static String getPilotInitials() {
		if( pilotName == null ) {
			return null;
		}
		
		String initials;
		
		try {
		final int sepPos = pilotName.indexOf(" ");
		
		// A name without a space needs at least three characters. The branches for a short last
		// name need two or three characters in the first name; other names give no initials.
		if( sepPos == -1 ) {
			initials = pilotName.substring(0, 3).toUpperCase(Locale.US);
		}
		else {
			// Splits at the first space only, and the rest stays together, so "Abc Def Ghi" has
			// last name "DEF GHI" and gives "ADE".
			final String firstName = pilotName.substring(0, sepPos).trim().toUpperCase(Locale.US);
			final String lastName = pilotName.substring(sepPos+1).trim().toUpperCase(Locale.US);
			
			if( lastName.length() >= 2 ) {
				initials = firstName.substring(0, 1) + lastName.substring(0, 2); 
			}
			else if( lastName.length() >= 1 ) {
				initials = firstName.substring(0, 2) + lastName.substring(0, 1);
			}
			else {
				// Reached when the part after the space trims to empty, as in "Abcd ", which gives
				// "ABC". loadSettings trims the name, but loadSettingsFrom does not.
				initials = firstName.substring(0, 3);
			}
		}
		} catch( IndexOutOfBoundsException ex ) {
			return null;
		}
		
		return initials;
	}
	
	public static String getStringPref(SharedPreferences prefs, String name) {
		return prefs.getString(name, null);
	}
	
	public static String getStringPrefOr(SharedPreferences prefs, String name, String defValue) {
		return prefs.getString(name, defValue);
	}
	
	/**
	 * Returns the color as six lowercase hex digits, or null when prefs are not loaded, the key is
	 * absent, or the value is 0. A value stored as a string is returned as it is.
	 */
	public static String getColorPref(String name)
	{
		if( defaultPrefs == null )
			return null;
		
		if( !defaultPrefs.contains(name) )
			return null;

		try
		{
			int color = defaultPrefs.getInt(name, 0);
			
			// 0 (fully transparent black) is treated as "no color set".
			if( color == 0 )
			{
				return null;
			}
			
			// Drops the alpha byte: 0xFF3366CC gives "3366cc".
			return String.format(Locale.US, "%02x%02x%02x", (color >> 16) & 0xFF, (color >> 8) & 0xFF, (color >> 0) & 0xFF);
		}
		catch( ClassCastException ex )
		{
			// assume it is color string
			try
			{
				return defaultPrefs.getString(name, null);
			}
			catch( ClassCastException ex2 )
			{
				AltAir.logInfo("error preference color for: " + name);
				return null;
			}
		}
	}

	/**
	 * Like getColorPref but appends alpha last, giving RRGGBBAA: 0x803366CC gives "3366cc80".
	 */
	public static String getColorPrefArgb(String name)
	{
		if( defaultPrefs == null )
			return null;
		
		if( !defaultPrefs.contains(name) )
			return null;

		try
		{
			int color = defaultPrefs.getInt(name, 0);
			
			if( color == 0 )
			{
				return null;
			}
			
			return String.format(Locale.US, "%02x%02x%02x%02x", 
					(color >> 16) & 0xFF, (color >> 8) & 0xFF, (color >> 0) & 0xFF, (color >> 24) & 0xFF);
		}
		catch( ClassCastException ex )
		{
			// assume it is color string
			try
			{
				return defaultPrefs.getString(name, null);
			}
			catch( ClassCastException ex2 )
			{
				AltAir.logInfo("error preference color for: " + name);
				return null;
			}
		}
	}
	
	/**
	 * Reads a whole raw resource into memory through copyStream. The result is null if an
	 * IOException occurs.
	 */
	public static byte[] readRawResource(Context context, int id)
	{		
		byte[] data = null;
		
		try
		{
			InputStream input = context.getResources().openRawResource(id);
			
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			copyStream(input, output);
			data = output.toByteArray();
			input.close();
			output.close();
		} catch (IOException e) {
			log("jk.altair", "error loading resource");
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * Builds a display name from the flag bits. Android-flagged codes 4, 24 and 25 give "Back",
	 * "Vol Up" and "Vol Down". Extended codes give "ExtKey_" with the flag removed, so 0x2014
	 * gives "ExtKey_20". Unflagged codes give "KEY#" plus uppercase hex, so 164 gives "KEY#A4".
	 */
	public static String getKeyName(int keyCode)
	{
		if( (keyCode & KEY_ANDROID_BIT) == KEY_ANDROID_BIT )
		{
			int androidCode = keyCode & ~KEY_ANDROID_BIT;
			
			if( androidCode == 4 )
				return "Back";
			
			switch( androidCode )
			{
				case 24:
					return "Vol Up";
				case 25:
					return "Vol Down";
				default:
					break;
			}
		}
		else
		{
			if( (keyCode & KEY_EXTENDED_BIT) == KEY_EXTENDED_BIT )
			{
				keyCode &= ~KEY_EXTENDED_BIT;
				return "ExtKey_" + Integer.toString(keyCode);
			}
			
			if( (keyCode & 0) == 0 )
			{
				return "KEY#" + Integer.toHexString(keyCode & ~0).toUpperCase(Locale.US);
			}
		}
		
		// Reached only by Android-flagged codes other than 4, 24 and 25, and prints the full code
		// with the flag: 0x1052 gives "Key_4178".
		return "Key_" + Integer.toString(keyCode);
	}
	
	/**
	 * Removes only the four suffixed entries per binding. The bare actionName and
	 * "user_key_action_defaults_applied" stay, so loadSettings does not rerun migration and the
	 * bindings stay empty.
	 */
	public static void clearKeyBindings(SharedPreferences prefs)
	{
		SharedPreferences.Editor editor = prefs.edit();
		
		for( KeyBinding kb: keyBindings )
		{
			editor.remove(kb.actionName + "_2");
			editor.remove(kb.actionName + "_1");
			editor.remove(kb.actionName + "_ext");
			editor.remove(kb.actionName + "_android");
		}
		
		editor.commit();
	}
	
	/**
	 * Runs once, guarded by loadSettings. It copies codes stored under the bare action name to
	 * "_ext", binds the volume keys to zoom, and adds keyCodeMap defaults. All writes go through
	 * one editor and are committed at the end, so prefs.getInt still sees the stored data, not
	 * these pending edits.
	 */
	public static void migrateKeyBindings(SharedPreferences prefs)
	{
		SharedPreferences.Editor editor = prefs.edit();
		
		for( KeyBinding kb: keyBindings )
		{
			int keyCode = prefs.getInt(kb.actionName, -1);
			
			if( keyCode != -1 )
				editor.putInt(kb.actionName + "_ext", keyCode);
		}

		// The stored values are 0x1000 | 24 = 4120 and 0x1000 | 25 = 4121. They go under
		// "_android", so getKeyName shows them as "Vol Up" and "Vol Down".
		editor.putInt("user_key_action_zoom_in_android", (KEY_ANDROID_BIT | KeyEvent.KEYCODE_VOLUME_UP));
		editor.putInt("user_key_action_zoom_out_android", (KEY_ANDROID_BIT | KeyEvent.KEYCODE_VOLUME_DOWN));
		
		
		// apply default key codes
		for( int codeDefaults[]: keyCodeMap )
		{
			// keyCode is reset to -1 after each binding that does not match and restored on a
			// match. It ends as -1 only when no binding has the row's action, and then the row is
			// skipped.
			int keyCode = codeDefaults[1];
			
			KeyBinding keyBinding = null;
			
			for( KeyBinding kb: keyBindings )
			{
				if( kb.action.ordinal() == codeDefaults[0] )
				{
					keyCode = codeDefaults[1];
					keyBinding = kb;					
					break;
				}
							
				keyCode = -1;
			}
			
			if( keyCode == -1 )
				continue;
			
			// A code just migrated from the bare action name is kept.
			if( keyBinding != null && prefs.getInt(keyBinding.actionName, -1) == -1 )
				editor.putInt(keyBinding.actionName + "_ext", keyCode);
		}
			
		editor.commit();
	}
	
	/**
	 * Writes the portable settings to a Settings2 writer. Glider colors come from defaultPrefs and
	 * are 0 before onCreate. mapIndividualMode is written as "individual" or "", which both load
	 * methods turn back into the flag.
	 */
	public static void saveSettings(Settings2.Writer prefs)
	{
		prefs.putString("pilot_name", pilotName);
		prefs.putString("glider_type", gliderType);
		prefs.putString("glider_id", gliderId);
		
		prefs.putString("glider_fai_class", gliderFaiClass);
		
		prefs.putInt("glider_color", getPrefInt("glider_color", 0) );
		prefs.putInt("glider_color2", getPrefInt("glider_color2", 0)  );	
		
		// loadSettingsFrom reads varioEnabled back from this same key. loadSettings reads it from
		// "vario_enabled" in SharedPreferences.
		prefs.putBoolean("external_bt_device_enabled", varioEnabled);
		prefs.putBoolean("updates_check", updatesCheck);
		
		prefs.putBoolean("sounds", soundsEnabled);
		prefs.putDouble("screen_frequency", screenFrequency);
		prefs.putBoolean("screen_brightness_100", screenBrightnessFull);
		
		prefs.putDouble("polar_speed_min", polarSpeedMin);
		prefs.putDouble("polar_vario_min", polarVarioMin);
		prefs.putDouble("polar_speed_1", polarSpeed1);
		prefs.putDouble("polar_vario_1", polarVario1);
		prefs.putBoolean("track_colored", trackColored);
		prefs.putBoolean("tracklog_autostart", tracklogAutostart);
		
		prefs.putString("units_altitude", altitudeUnits);
		prefs.putString("units_speed", speedUnits);
		prefs.putString("units_pressure", pressureUnits);
		prefs.putString("units_distance", distanceUnits);
		prefs.putString("units_temperature", temperatureUnits);
		prefs.putString("units_lift", liftUnits);
		prefs.putString("units_location", locationFormat);
		
		prefs.putString("maps_extended_dir", mapsExtendedDir);
		prefs.putString("map_preferred_mode", mapIndividualMode ? "individual" : "");
	}
		
	/**
	 * Refreshes the static settings from SharedPreferences, falling back to the current field
	 * values for most keys. It must finish with applyUnits so the widgets use the unit strings
	 * just read.
	 */
	public static void loadSettings(SharedPreferences prefs)
	{
		if( prefs == null ) {
			return;
		}
				
		datum = prefs.getString("datum", "wgs84");

		// Any other value, such as "default", leaves screenOrientation unchanged. The reverse
		// orientations are accepted only on API level 9 and above.
		final String orientation = prefs.getString("screen_orientation", "default");
				
		if( orientation.equals("portrait") ) {
			screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		else if( orientation.equals("landscape") ) {
			screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		else if( Build.VERSION.SDK_INT >= 9 && orientation.equals("reverse_portrait") ) {
			screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		}
		else if( Build.VERSION.SDK_INT >= 9 && orientation.equals("reverse_landscape") ) {
			screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		}
		else if(orientation.equals("auto") ) {
			screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		}
				
		showWhenLocked = prefs.getBoolean("app_show_when_locked", false);
		
		pilotName = prefs.getString("pilot_name", pilotName);
		
		if( pilotName != null ) {
			pilotName = pilotName.trim();
		}
			
		gliderType = prefs.getString("glider_type", gliderType);
		gliderId = prefs.getString("glider_id", gliderId);
		
		varioEnabled = prefs.getBoolean("vario_enabled", varioEnabled);
		varioTrace = prefs.getBoolean("vario_trace", varioTrace);
		
		updatesCheck = prefs.getBoolean("updates_check", updatesCheck);
		
		// Read after varioTrace so the check below can force tracing off whenever debug is off,
		// even when "vario_trace" is true.
		varioDebug = prefs.getBoolean("vario_debug", varioDebug);
		if( !varioDebug ) {
			varioTrace = false;
		}
		
		// After this, log() may open the log file. Its header writes versionName, which onCreate
		// sets before calling this method.
		logEnabled = prefs.getBoolean("app_log_enabled", logEnabled);
		
		soundsEnabled = prefs.getBoolean("sounds", soundsEnabled);
		screenFrequency = getPrefDouble(prefs, "screen_frequency", screenFrequency);
		screenBrightnessFull = prefs.getBoolean("screen_brightness_100", screenBrightnessFull);
		
		gliderFaiClass = prefs.getString("glider_fai_class", gliderFaiClass);
		
		polarSpeedMin = getPrefDouble(prefs, "polar_speed_min", polarSpeedMin);
		polarVarioMin = getPrefDouble(prefs, "polar_vario_min", polarVarioMin);
		polarSpeed1   = getPrefDouble(prefs, "polar_speed_1", polarSpeed1);
		polarVario1   = getPrefDouble(prefs, "polar_vario_1", polarVario1);
		
		gpsTimeErrorFix = prefs.getBoolean("gps_time_error_fix", gpsTimeErrorFix);
		
		trackColored = prefs.getBoolean("track_colored", trackColored);
		tracklogAutostart = prefs.getBoolean("tracklog_autostart", tracklogAutostart);
		
		// Read with a null default each time, so deleting the keys clears the credentials.
		// LiveTracker then reads its own keys from the same prefs.
		altairLogin = prefs.getString("altair_login", null);
		altairPassword = prefs.getString("altair_password", null);
		LiveTracker.loadPreferences(prefs);
		
		// The flag is written only after migrateKeyBindings has committed, so an interrupted
		// migration runs again on the next load.
		if( !prefs.contains("user_key_action_defaults_applied") ) {
			migrateKeyBindings(prefs);
			AltAir.putBoolPref(prefs, "user_key_action_defaults_applied", true);
		}   
		
		keyActionMap.clear(); // a moved or removed binding no longer acts
		for( KeyBinding kb: keyBindings ) {
			// "_2" codes have the extended flag stripped before use, so 0x2014 is stored in the
			// map as 20. The other suffixes are used as stored, flags included.
			int keyCode = prefs.getInt(kb.actionName + "_2", -1);
			
			if( keyCode != -1 )
				keyActionMap.put(keyCode & ~KEY_EXTENDED_BIT, kb.action);
	
			keyCode = prefs.getInt(kb.actionName + "_ext", -1);
			
			if( keyCode != -1 )
				keyActionMap.put(keyCode, kb.action);

			keyCode = prefs.getInt(kb.actionName + "_1", -1);
			
			if( keyCode != -1 )
			{
				keyActionMap.put(keyCode, kb.action);
			}
			
			keyCode = prefs.getInt(kb.actionName + "_android", -1);
			
			if( keyCode != -1 )
			{
				keyActionMap.put(keyCode, kb.action);
			}
		}
		
		altitudeUnits = prefs.getString("units_altitude", altitudeUnits);
		speedUnits = prefs.getString("units_speed", speedUnits);
		pressureUnits = prefs.getString("units_pressure", pressureUnits);
		distanceUnits = prefs.getString("units_distance", distanceUnits);
		temperatureUnits = prefs.getString("units_temperature", temperatureUnits);
		liftUnits = prefs.getString("units_lift", liftUnits);
		locationFormat = prefs.getString("units_location", locationFormat);
		
		mapsExtendedDir = prefs.getString("maps_extended_dir", null);
		// A missing key gives "individual" and therefore true. The "" that saveSettings writes for
		// false gives false.
		mapIndividualMode = prefs.getString("map_preferred_mode", "individual").equals("individual");
		applyUnits();
	}

	/**
	 * The widgets' default converters follow the units chosen in the settings.
	 */
	static void applyUnits() {
		SpeedWidget.setUnit(speedUnits);
		VerticalSpeedWidget.setUnit(liftUnits);
		AltitudeWidget.setUnit(altitudeUnits);
		DistanceWidget.setUnit(distanceUnits);
		PressureWidget.setUnit(pressureUnits);
		TemperatureWidget.setUnit(temperatureUnits);
	}

	/**
	 * Loads the same subset that saveSettings writes, from a Settings2 reader. It does not touch
	 * orientation, logging or key bindings, and does not trim pilotName. A missing
	 * "maps_extended_dir" clears mapsExtendedDir.
	 */
	public static void loadSettingsFrom(Settings2.Reader prefs)
	{
		pilotName = prefs.getString("pilot_name", pilotName);
		gliderType = prefs.getString("glider_type", gliderType);
		gliderId = prefs.getString("glider_id", gliderId);
		
		gliderFaiClass = prefs.getString("glider_fai_class", gliderFaiClass);
		
		varioEnabled = prefs.getBoolean("external_bt_device_enabled", varioEnabled);
		updatesCheck = prefs.getBoolean("updates_check", updatesCheck);
		soundsEnabled = prefs.getBoolean("sounds", soundsEnabled);
		screenFrequency = prefs.getDouble("screen_frequency", screenFrequency);
		screenBrightnessFull = prefs.getBoolean("screen_brightness_100", screenBrightnessFull);
		
		polarSpeedMin = prefs.getDouble("polar_speed_min", polarSpeedMin);
		polarVarioMin = prefs.getDouble("polar_vario_min", polarVarioMin);
		polarSpeed1   = prefs.getDouble("polar_speed_1", polarSpeed1);
		polarVario1   = prefs.getDouble("polar_vario_1", polarVario1);

		trackColored = prefs.getBoolean("track_colored", trackColored);
		tracklogAutostart = prefs.getBoolean("tracklog_autostart", tracklogAutostart);

		altitudeUnits = prefs.getString("units_altitude", altitudeUnits);
		speedUnits = prefs.getString("units_speed", speedUnits);
		pressureUnits = prefs.getString("units_pressure", pressureUnits);
		distanceUnits = prefs.getString("units_distance", distanceUnits);
		temperatureUnits = prefs.getString("units_temperature", temperatureUnits);
		liftUnits = prefs.getString("units_lift", liftUnits);
		locationFormat = prefs.getString("units_location", locationFormat);
		
		mapsExtendedDir = prefs.getString("maps_extended_dir", null);
		mapIndividualMode = prefs.getString("map_preferred_mode", "individual").equals("individual");
		applyUnits();
	}

	// preferences
	public static int getPrefIntFrom(SharedPreferences prefs, String name, int value)
	{
		String strValue = prefs.getString(name, null);

		if( strValue != null )
		{
			try
			{
				value = Integer.parseInt(strValue);
			}
			catch( NumberFormatException ex )
			{
			}
		}

		return value;
	}	

	public static void removePref(SharedPreferences prefs, String name)
	{
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.remove(name);
		editor.commit();
	}

	/**
	 * Like the other put and remove helpers, this opens its own editor and commits synchronously.
	 * Several calls in a row mean several separate writes.
	 */
	public static void putIntPref(SharedPreferences prefs, String name, int value)
	{
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt(name, value);
		editor.commit();
	}

	public static void putFloatPref(SharedPreferences prefs, String name, float value)
	{
		SharedPreferences.Editor editor = prefs.edit();

		editor.putFloat(name, value);
		editor.commit();
	}

	public static void putStringPref(SharedPreferences prefs, String name, String value)
	{
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(name, value);
		editor.commit();
	}

	public static boolean getBoolPref(SharedPreferences prefs, String name, boolean defValue)
	{
		return prefs.getBoolean(name, defValue);
	}
	
	public static void putBoolPref(SharedPreferences prefs, String name, boolean value)
	{
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(name, value);
		editor.commit();
	}

	/**
	 * Copies until read returns -1, and a read of 0 bytes just loops again. Neither stream is
	 * closed here, so the caller owns closing both.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException
	{
		byte[] buffer = new byte[8096];
		
		while(true)
		{
			int count = input.read(buffer);
			
			if( count < 0 ) break;
			 
			output.write(buffer, 0, count);
		}
	}

	/**
	 * Converts metres to kilometres with one decimal: 1234 gives "1.2". formatKilometersShort
	 * produces the same string.
	 */
	public static String formatKilometers(double distance)
	{
		return String.format(Locale.US, "%.1f", distance / 1000.0);
	}

	public static String formatKilometersShort(double distance)
	{
		return String.format(Locale.US, "%.1f", distance / 1000.0);
	}

	/**
	 * Rounds to a whole number with no decimal point: 1234.6 gives "1235".
	 */
	public static String formatWholeNumber(double x) {
		return String.format(Locale.US, "%.0f", x);
	}

	public static String getKmLabel(Context context) {
		return (String) context.getText(R.string.km);
	}

	/**
	 * Only "ft" selects the feet label. null, "m" and any other string give the metres label.
	 */
	public static String getUnitLabel(Context context, String units) {
		if( units == null || units.equals("m") ) {
			return (String)context.getText(R.string.m);
		}

		if( units.equals("ft") ) {
			return (String)context.getText(R.string.ft);
		}

		return (String)context.getText(R.string.m);
	}

	public static String getAltitudeUnitLabel(Context context) {
		return getUnitLabel(context, altitudeUnits);
	}

	/**
	 * Maps a unit code to its localized label through instance. "ps" gives a literal "%", and
	 * codes not listed, like null, give null.
	 */
	public static String getUnitDisplayName(String unit)
	{
		if( unit == null )
			return null;
		
		if( unit.equals("ms") )
			return (String)instance.getText(R.string.ms);
		else if( unit.equals("kmh") )
			return (String)instance.getText(R.string.kmh);
		else if( unit.equals("mph") )
			return (String)instance.getText(R.string.mph);
		else if( unit.equals("knots") )
			return (String)instance.getText(R.string.knots);
		else if( unit.equals("m") )
			return (String)instance.getText(R.string.m);
		else if( unit.equals("ft") )
			return (String)instance.getText(R.string.ft);
		else if( unit.equals("fpm") )
			return (String)instance.getText(R.string.fpm);
		else if( unit.equals("100fpm") )
			return (String)instance.getText(R.string.fpm100);
		else if( unit.equals("pa") )
			return (String)instance.getText(R.string.pa);
		else if( unit.equals("mbar") )
			return (String)instance.getText(R.string.mbar);
		else if( unit.equals("bar") )
			return (String)instance.getText(R.string.bar);
		else if( unit.equals("atm") )
			return (String)instance.getText(R.string.atm);
		else if( unit.equals("mmhg") )
			return (String)instance.getText(R.string.mmhg);
		else if( unit.equals("inhg") )
			return (String)instance.getText(R.string.inhg);
		else if( unit.equals("c") )
			return (String)instance.getText(R.string.c);
		else if( unit.equals("f") )
			return (String)instance.getText(R.string.f);
		else if( unit.equals("km") )
			return (String)instance.getText(R.string.km);
		else if( unit.equals("sm") )
			return (String)instance.getText(R.string.sm);
		else if( unit.equals("nm") )
			return (String)instance.getText(R.string.nm);
		else if( unit.equals("ps") )
			return "%";
		
		return null;
	}
	
	/**
	 * Both values are in radians and are formatted with the current locationFormat, separated by a
	 * single space.
	 */
	public static String formatLatLon(GeoPoint location) {
		return formatLatitude(location.latitude) + " " + formatLongitude(location.longitude);  
	}
	
	/**
	 * Returns null before onCreate has set defaultPrefs, or when the key is absent.
	 */
	public static String getPrefString(String name) 
	{
		if( defaultPrefs == null )
			return null;
		
		return AltAir.getStringPref(defaultPrefs, name);
	}
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the whole array, or null if the platform lacks
	 * MD5.
	 */
	public static String md5HexBytes(byte[] bytes) 
	{ 		
        MessageDigest md = null;
        final char[] hexDigits = "0123456789abcdef".toCharArray();
        
        try {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException ex) {
        	ex.printStackTrace();
        	return null;
        }
        
        md.update(bytes, 0, bytes.length);
        byte[] md5bytes = md.digest();
        StringBuilder hexString = new StringBuilder(32);
        
        for(byte b: md5bytes)
        {
            // The masks undo sign extension: byte 0xA5 (-91) gives high nibble 0xA and low nibble
            // 5, written as "a5".
            hexString.append(hexDigits[(b >> 4) & 0xf]);
            hexString.append(hexDigits[b & 0xf]);
        }
 
        return hexString.toString();
	}

	/**
	 * Hashes the string's bytes in the platform default charset. It returns "" rather than null
	 * when MD5 is unavailable.
	 */
	public static String md5HexString(String message) 
	{ 		
        String digest = "";
        final char[] hexDigits = "0123456789abcdef".toCharArray();
        
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] hash = md.digest();
            StringBuilder hexString = new StringBuilder(32);
            
            for(byte b: hash)
            {
                hexString.append(hexDigits[(b >> 4) & 0xf]);
                hexString.append(hexDigits[b & 0xf]);
            }

            digest = hexString.toString();
 
        }
        catch (NoSuchAlgorithmException ex) {
        	ex.printStackTrace();
        }
        
        return digest;
	}
	
	/**
	 * Creates a new ToneGenerator on the alarm stream for each call. volume is on ToneGenerator's
	 * 0–100 scale and length is the tone duration in ms. Any failure is logged, not thrown.
	 */
	public static void playTone(int toneKind, int length, int volume)
	{
		ToneGenerator tg = null;
		
		try
		{
			tg = new ToneGenerator(AudioManager.STREAM_ALARM, volume);
			tg.startTone(toneKind, length);
		}
		catch( Exception ex )
		{
			logException(ex);
		}
	}

	/**
	 * Has no buttons; the user dismisses it with back or by touching outside, since it is
	 * cancelable.
	 */
	public static void showAlert(Context context, int title, int message)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		dialog.show();
	}
	
	public static void showConfirm(Context context, int title, int message, OnClickListener callback)
	{
		showConfirmWithCancel(context, title, message, callback, null);
	}
	
	/**
	 * The OK button is added only when okClick is non-null. Cancel is always shown, and a null
	 * cancelClick just dismisses the dialog.
	 */
	public static void showConfirmWithCancel(Context context, int title, int message, OnClickListener okClick, OnClickListener cancelClick)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		
		if( okClick != null )
			dialog.setPositiveButton(R.string.ok, okClick);
		
		dialog.setNegativeButton(R.string.cancel, cancelClick);
		dialog.show();
	}
	
	/**
	 * Same as showConfirmWithCancel, plus a neutral button shown only when neutralTitle is a
	 * non-zero resource id.
	 */
	public static void showConfirmWithNeutral(Context context, int title, int message, 
			OnClickListener okClick, OnClickListener cancelClick, int neutralTitle, OnClickListener neutralClick)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		
		if( okClick != null )
			dialog.setPositiveButton(R.string.ok, okClick);
		
		dialog.setNegativeButton(R.string.cancel, cancelClick);
		if( neutralTitle != 0 )
			dialog.setNeutralButton(neutralTitle, neutralClick);
		
		dialog.show();
	}

	public static void showAlertText(Context context, int title, String message)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		dialog.show();
	}

	public static void showMessage(Context context, String title, String message)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Called only when OK is pressed, with the field's text at that moment. Cancelling or
	 * dismissing the dialog produces no call.
	 */
	interface InputCallback
	{
		public void onTextEntered(String text);
	}
	
	/**
	 * Cancelable text prompt pre-filled with defText.
	 */
	public static void promptText(final Context context, String descTitle, String defText, final InputCallback callback)
	{
		promptTextCancelable(context, descTitle, defText, true, callback);
	}
	
	/**
	 * inputType takes InputType flags, such as a numeric keyboard. Otherwise it behaves like
	 * promptText: cancelable, with OK only.
	 */
	public static void promptTextWithInputType(final Context context, String descTitle, String defText, int inputType, final InputCallback callback)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(descTitle);
		dialog.setCancelable(true);

		final EditText input = new EditText(context);
		
		input.setText(defText);
		input.setInputType(inputType);
		
		dialog.setView(input);
		
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String text = input.getText().toString();
				callback.onTextEntered(text);
			}
		});

		dialog.show();		
	}
	
	/**
	 * With cancelable false, back and outside touches do nothing, so OK is the only way to close
	 * the dialog.
	 */
	public static void promptTextCancelable(final Context context, String descTitle, String defText, boolean cancelable, final InputCallback callback)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(descTitle);
		dialog.setCancelable(cancelable);

		final EditText input = new EditText(context);
		
		input.setText(defText);
		
		dialog.setView(input);
		
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String text = input.getText().toString();
				callback.onTextEntered(text);
			}
		});

		dialog.show();		
	}

	public static void showConfirmDialog(Context context, String title, String message, OnClickListener okClick)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		
		if( okClick != null )
			dialog.setPositiveButton(R.string.ok, okClick);
		
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();
	}
	
	/**
	 * The listener receives the tapped item's index in items, and the dialog closes on selection.
	 */
	public static void showListDialog(Context context, String title, String[] items, OnClickListener onClick)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setCancelable(true);
		dialog.setItems(items, onClick);
		dialog.show();
	}

	/**
	 * Opened lazily by the first log() call after logging is enabled, and shared by all threads
	 * under the logTime lock.
	 */
	private static OutputStream logStream = null;
	/**
	 * Sticky: once any open or write fails, no further file output is attempted for the rest of
	 * the process.
	 */
	private static boolean logFailed = false;
	private static Time logTime = new Time(); 
	
	/**
	 * Always writes to logcat with null shown as "<null>". A file copy is written only when
	 * logEnabled is set and no earlier failure occurred.
	 */
	public static void log(String tag, String msg) {
		Log.d(tag, msg == null ? "<null>" : msg);
	
		if(!logEnabled) {
			return;
		}
		
		if( logFailed ) {
			return;
		}
		
		// logTime and logStream are shared mutable state, so formatting and writing happen under
		// one lock to keep lines whole.
		synchronized(logTime) {
			try
			{
				if( logStream == null )
				{
					// Checked again inside the lock because another thread may have failed while
					// this one waited.
					if( logFailed )
					{
						return;
					}
					
					String fn; 
					
					// the first call only opens the log file and writes its header
					try
					{
						new File(logsDir).mkdirs();
						logTime.setToNow();
						
						fn = logFileName;
						
						if( fn.contains("YYYY") ) fn = fn.replace("YYYY", String.format(Locale.US, "%04d", logTime.year));
						// Time.month is 0-based, so month index 2 becomes "03".
						if( fn.contains("MM") ) fn = fn.replace("MM", String.format(Locale.US, "%02d", logTime.month+1));
						if( fn.contains("DD") ) fn = fn.replace("DD", String.format(Locale.US, "%02d", logTime.monthDay));
						if( fn.contains("HH") ) fn = fn.replace("HH", String.format(Locale.US, "%02d", logTime.hour));
						if( fn.contains("MI") ) fn = fn.replace("MI", String.format(Locale.US, "%02d", logTime.minute));
						if( fn.contains("SS") ) fn = fn.replace("SS", String.format(Locale.US, "%02d", logTime.second));
						
						logStream = new FileOutputStream(fn);

						String now = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", logTime.year, logTime.month+1, logTime.monthDay, logTime.hour, logTime.minute, logTime.second);
						logStream.write("AltAir".getBytes());
						logStream.write(' ');
						logStream.write(versionName.getBytes());
						logStream.write('\n');
						logStream.write(now.getBytes());
						logStream.write('\n');
						logStream.write("Log file: ".getBytes());
						logStream.write(fn.getBytes());
						logStream.write('\n');
						return;
					}
					catch(FileNotFoundException ex)
					{
						logFailed = true;
						ex.printStackTrace();
						return;
					}
					catch(IOException ex)
					{
						logFailed = true;
						ex.printStackTrace();
						return;
					}
				}
				
				logTime.setToNow();
				
				// Time has whole-second resolution, so the millisecond part comes from a separate
				// clock read.
				long millis = System.currentTimeMillis() % 1000; 
				
				String time = String.format(Locale.US, "%02d:%02d:%02d.%03d", logTime.hour, logTime.minute, logTime.second, millis);
				
				// Line layout is "HH:MM:SS.mmm:tag: msg", for example "14:05:09.042:jk.altair:
				// onCreate". The tag part is omitted when tag is null.
				logStream.write(time.getBytes());
				logStream.write(':');

				if( tag != null )
				{
					logStream.write(tag.getBytes());
					logStream.write(':');
				}
				
				logStream.write(' ');
				
				if( msg != null )
					logStream.write(msg.getBytes());
				
				logStream.write('\n');
			}
			catch(IOException ex)
			{
				if( logFailed )
				{
					return;
				}
				
				logFailed = true;
				ex.printStackTrace();
			}
		}
	}
		
	public static void logInfo(String info) {
		log("jk.altair", info);
	}

	public static void logException(Exception ex) {
		logThrowable("jk.altair", ex, false);
	}

	public static void logExceptionWithStack(Exception ex, boolean printStack) {
		logThrowable("jk.altair", ex, printStack);
	}
	
	public static void logExceptionTagged(String tag, Exception ex) {
		logThrowable(tag, ex, false);
	}
		
	/**
	 * Writes three log() entries: a marker, the message and the full stack trace text. With
	 * printStack set, the trace also goes to stderr.
	 */
	public static void logThrowable(String tag, Throwable ex, boolean printStack) {
		StringWriter errors = new StringWriter();
		PrintWriter pw = new PrintWriter(errors);
		ex.printStackTrace(pw);
		String trace = errors.toString();
		pw.close();

		String message = ex.getMessage();

		log(tag, "exception:");
		log(tag, "message: " + (message != null ? message : ""));
		log(tag, "stacktrace: " + (trace != null ? trace : ""));

		if( printStack ) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Deletes month-old .log files in logsDir, logging each result.
	 */
	static void rotateLogs()
	{
		File file = new File(logsDir);
		
		if( !file.isDirectory() )
		{
			logInfo("Logs rotation failed. " + logsDir + "is not a directory!");
			return;
		} 
		
		// Matches by path suffix. listFiles returns null on an I/O error, which the null check
		// below handles.
		File[] files = file.listFiles( new FileFilter()
		{
			@Override
			public boolean accept(File file)
			{
				final String fn = file.getPath();
				return fn.endsWith(".log");
			}
		});
		
		if( files != null )
		{
			for( File f: files )
			{
				// The cutoff is 30 × 86,400 × 1,000 = 2,592,000,000 ms. The 30L keeps this in long
				// arithmetic because the product exceeds the int maximum of 2,147,483,647.
				if( !f.isFile() ) continue;
				
				// delete logs older than 30 days
				if( f.lastModified() < System.currentTimeMillis() - (30L * 86400 * 1000) )
				{
					try
					{
						boolean ok = f.delete();
						logInfo("Log recycle: " + f.getAbsoluteFile() + " deleted." + (ok ? "OK" : "false"));
					}
					catch( Exception ex )
					{
						logInfo("Log recycle: error deleting log file: " + f.getAbsoluteFile());
						logException(ex);
					}
				}
			}
		}
	}
	
	/**
	 * Order matters here: versionName is set before loadSettings can enable file logging, whose
	 * header writes it. defaultPrefs is set before loadSettings and the helpers that read it.
	 */
	@Override
	public void onCreate() {
       super.onCreate();

	    // The instanceof check keeps a second creation from wrapping another CrashReporter around
	    // an existing one.
	    if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter)) {
	        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(logsDir, null));
	    }

	    // logEnabled is still false at this point, so this line goes to logcat only.
	    logInfo("onCreate");
	   
	    instance = this;
       
        AltAir.androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        
        try {
        	PackageManager pm = getPackageManager();
        	PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
        	AltAir.versionName = pi.versionName;
        } catch(Exception ex) {
        	Log.e("jk.altair", "error getting app version");
        	ex.printStackTrace();
        }
                
		// Until this line, every helper that reads defaultPrefs returns its default or null.
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		screenBrightnessFull = defaultPrefs.getBoolean("screen_brightness_100", screenBrightnessFull);
		AltAir.loadSettings(defaultPrefs);
    }
}
