/*
 * Collects GPS fixes into a queue of track points, posts them as deflated JSON to a live server,
 * and parses the server's XML reply listing other pilots, whose positions go to registered
 * PointSinks. All state is static and shared by every caller. A session id comes first:
 * sendLiveData and sendSessionData call registerSession while sessionId is null, and the register
 * reply handler then sends the route and a first request. Requests are throttled through
 * lastRequestTime to one per 5 seconds, and the "time" in each live reply trims the points the
 * server already holds from the queue. Group, track and route calls are single POSTs whose
 * response stream is handed to a caller's callback.
 */
package app.altair;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.coord.GeoPoint;
import app.coord.Waypoint;
import jk.altair.airspace.Task;
import app.field.SmoothedValue;
import app.utils.ChainedList;
import app.utils.InflaterUtil;
import app.utils.StreamUtils;
import altair.xml.XmlParserUtils;
import app.altair.Settings2.PrefsReader;

public class LiveTracker {

	public static String TAG = "live";
	/** The live server's address; tests and the start command point it at the stand-in on this machine. */
	public static String LIVE_URL = "https://livetrack.example/live/";

	/**
	 * Set from "live_on" by both loaders; the sending methods here do not read it.
	 */
	public static boolean enabled = false;
	public static boolean sendEnabled = true;

	/**
	 * Pilot name used for the first request sent from handleRegisterResponse after registration.
	 */
	public static String pilotName;
	/**
	 * Null until a register reply supplies a "sid" attribute; the group methods return without a
	 * request or callback while it is null.
	 */
	public static String sessionId;
	/**
	 * Any negative value keeps a single point per send period in addPoint; zero or positive
	 * appends every newer fix.
	 */
	private static int trackInterval = -1;
	/**
	 * When true, loadPreferences forces trackInterval to 0, so every fix is queued.
	 */
	private static boolean sendAllPoints = false;

	public static SmoothedValue smoothedVario = new SmoothedValue();

	/**
	 * In seconds, compared against TrackPoint.time differences in addPoint; setSendPeriod keeps it
	 * at 20 or more.
	 */
	private static int sendPeriod = 60;
	/**
	 * The route is sent again from sendPoints while routeSendPending is true and at least 2
	 * minutes have passed since lastRouteSendTime; the route callback clears the flag.
	 */
	private static Task route = null;
	private static boolean routeSendPending = false;
	private static long lastRouteSendTime = 0;	

	/**
	 * Points not yet confirmed by the server, in ascending time order because addPoint rejects
	 * anything not newer than the tail; clearPointsBefore trims confirmed ones from the head.
	 */
	private static ChainedList<TrackPoint> pointQueue = new ChainedList<TrackPoint>();

	/**
	 * Holds a copy of the most recent fix, written on every onLocation call whether or not that
	 * fix is queued.
	 */
	private static TrackPoint lastPoint = new TrackPoint();
	/**
	 * The point most recently appended by addPoint, used to space points by sendPeriod.
	 */
	private static TrackPoint previousPoint = null;
	/**
	 * Tolerance used by onLocation to treat a fix as a repeat of the queue tail.
	 */
	public static final double coordTolerance = GeoPoint.toRadians(0.00001);

	/**
	 * Milliseconds added to GPS time once the GPS clock is found to differ from the system clock
	 * by more than 5 days.
	 */
	private static long gpsTimeOffset = 0;
	private static boolean gpsTimeDiffChecked = false;
	private static boolean gpsTimeLogged = false;
	/**
	 * Millisecond timestamp of the last request; 0 lets the next request pass the throttle at
	 * once.
	 */
	private static long lastRequestTime = 0;
	/**
	 * While true, sendPoints adds "data":"info" to the request. A sink reporting CREATED sets it
	 * again, and it is cleared after a reply in which colors were applied (dataInfoUpdated).
	 */
	private static boolean dataInfoRequired = true;
	private static boolean dataInfoUpdated = false;

	/**
	 * The stream is closed by the posting method as soon as onResponse returns, so implementations
	 * must read it before returning. postRequest can pass null when getInputStream fails.
	 */
	interface ResponseCallback {
		void onResponse(InputStream response);
	}

	/**
	 * Receives other pilots' positions parsed from live replies. A CREATED result makes the next
	 * request ask for data info, and CREATED or UPDATED results lead to setColors when the reply
	 * carries colors.
	 */
	public interface PointSink {
		enum PointResult {NONE, CREATED, UPDATED, IGNORED}

		PointResult updatePoint(String sessionId, String pilot, long t, double lat, double lon,
								float alt, float vario, float spd, float dir);

		void setColors(String sessionId, String pilot, String type, int color, int color2);
	}


	/**
	 * Every access here synchronizes on the list itself, because sinks are added and removed from
	 * other callers while parsePoint iterates it.
	 */
	private static final List<PointSink> pointSinks = new LinkedList<>();

	/**
	 * Set after a failed inflate so that the next inflate in debug mode logs the raw bytes before
	 * decompressing.
	 */
	static boolean responseFailed = false;

	/**
	 * For example "12.5" gives 12.5 and "abc" gives def. Float.parseFloat throws
	 * NullPointerException for null, which is not caught, so callers check for null first.
	 */
	public static float parseFloatOr(String text, float def) {
		try {
			return Float.parseFloat(text);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static int getSendPeriod() {
		return sendPeriod;
	}

	/**
	 * Decompresses in into out and returns InflaterUtil's result, or 0 when an IOException or
	 * DataFormatException occurs. handleCompressedResponse treats 0 or less as a failure.
	 */
	public static int inflate(InputStream in, OutputStream out) {
		if (AltAir.varioDebug && responseFailed) {
			try {
				AltAir.log(TAG, "response source before uncompress");
				byte[] raw = StreamUtils.readBytes(in);
				in = new ByteArrayInputStream(raw);
				String resp = new String(raw, "UTF-8");
				AltAir.log(TAG, resp);
			} catch(Exception e) {
				AltAir.log(TAG, "response source out error");
				AltAir.logExceptionTagged(TAG, e);
			}
			responseFailed = false;
		}
		try {
			return InflaterUtil.inflate(in, out);
		} catch (IOException e) {
			responseFailed = true;
			e.printStackTrace();
			AltAir.logExceptionTagged(TAG, e);
			if (AltAir.varioDebug) {
				try {
					AltAir.log(TAG, "response source");
					// Only logs what the failed inflate left unread in the stream.
					String resp = StreamUtils.readString(in);
					AltAir.log(TAG, resp);
				} catch(Exception e1) {
					AltAir.log(TAG, "response source out error");
					AltAir.logExceptionTagged(TAG, e1);
				}
			}
		} catch (DataFormatException e) {
			responseFailed = true;
			e.printStackTrace();
			AltAir.logExceptionTagged(TAG, e);
			if (AltAir.varioDebug) {
				try {
					AltAir.log(TAG, "response source");
					String resp = StreamUtils.readString(in);
					AltAir.log(TAG, resp);
				} catch(Exception e1) {
					AltAir.log(TAG, "response source out error");
					AltAir.logExceptionTagged(TAG, e1);
				}
			}
		}
		return 0;
	}

	/**
	 * time is in seconds (onLocation divides by 1000), lat and lon hold the values as returned by
	 * Location, and alt is the altitude truncated to a short.
	 */
	static class TrackPoint {
		long time;
		double lat;
		double lon;
		short alt;

		public void copyFrom(TrackPoint tp) {
			time = tp.time;
			lat = tp.lat;
			lon = tp.lon;
			alt = tp.alt;
		}
	}

	/**
	 * Trims the name and replaces double quotes and angle brackets with underscores, so " <Ann> "
	 * becomes "_Ann_". Null stays null.
	 */
	public static String sanitizeName(String name) {
		if (name == null)
			return null;
		name = name.trim();
		name = name.replace("\"", "_");
		name = name.replace("<", "_");
		name = name.replace(">", "_");
		return name;
	}

	static String escapeJson(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : String.valueOf(s).toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Returns comma-separated objects without enclosing brackets; sendPoints wraps them in [].
	 * Locale.US keeps a decimal point on any device locale, for example
	 * {"time":1000,"lat":46.12345,"lon":7.00000,"alt":1520}.
	 */
	private static String pointsToJson(List<TrackPoint> points) {
		StringBuffer buf = new StringBuffer();
		for (TrackPoint tp : points) {
			if (buf.length() > 0)
				buf.append(",\n");
			buf.append("{");
			buf.append("\"time\":");
			buf.append(tp.time);
			buf.append(",");
			buf.append("\"lat\":");
			buf.append(String.format(Locale.US, "%.5f",
					tp.lat));
			buf.append(",");
			buf.append("\"lon\":");
			buf.append(String.format(Locale.US, "%.5f",
					tp.lon));
			buf.append(",");
			buf.append("\"alt\":");
			buf.append(tp.alt);
			buf.append("}");
		}
		return buf.toString();
	}

	public static void setTrackInterval(int newTrackInterval) {
		// Values below -1 collapse to -1, for example -5 becomes -1.
		trackInterval = newTrackInterval >= -1 ? newTrackInterval : -1;
	}

	/**
	 * Removes head points whose time is at or before beforeTime and stops at the first newer one.
	 * This relies on the queue's ascending order: queue times 100, 130, 160 with beforeTime 130
	 * leave only 160.
	 */
	private static void clearPointsBefore(long beforeTime) {
		while (pointQueue.size() > 0) {
			TrackPoint point = pointQueue.getFirst();
			if (point == null || point.time > beforeTime)
				break;
			if (point.time <= beforeTime)
				pointQueue.removeFirst();
		}
		Log.v(TAG, "cleared: " + pointQueue.size());
	}

	public static void loadPreferences(SharedPreferences sp) {
		if (sp == null)
			return;

		// The sanitized name falls back to the device model when it is empty or missing.
		pilotName = sanitizeName(sp.getString("live_name", Build.MODEL));
		if (pilotName == null || pilotName.length() == 0)
			pilotName = Build.MODEL;
		enabled = sp.getBoolean("live_on", enabled);
		sendEnabled = sp.getBoolean("live_send", sendEnabled);
		setSendPeriod(AltAir.getPrefIntFrom(sp, "live_send_period", 60));
		setTrackInterval(AltAir.getPrefIntFrom(sp, "live_track_interval", -1));
		sendAllPoints = sp.getBoolean("live_send_all_points", sendAllPoints);
		// Comes after setTrackInterval so that send-all overrides the stored interval.
		if (sendAllPoints) {
			setTrackInterval(0);
		}
	}

	/**
	 * Converts a fix to a TrackPoint with time in seconds, corrects the GPS clock when it is far
	 * off, and queues the point unless it repeats the queue tail.
	 */
	public static void onLocation(Location loc) {

		if (!gpsTimeDiffChecked) {
			// Checked only until a difference above 5 days (432,000,000 ms) is found; after that
			// the offset is recorded once and logged once.
			gpsTimeDiffChecked = Math.abs(System.currentTimeMillis() - loc.getTime()) > (1000 * 60 * 60 * 24 * 5);
			if (gpsTimeDiffChecked) {
				gpsTimeOffset = System.currentTimeMillis() - loc.getTime();
				if (!gpsTimeLogged) {
					AltAir.log(TAG, "GPS Time difference: " + (System.currentTimeMillis() - loc.getTime()) / 1000 + " s");
					AltAir.log(TAG, "System time: " + System.currentTimeMillis() / 1000);
					AltAir.log(TAG, "GPS time: " + loc.getTime() / 1000);
					gpsTimeLogged = true;
				}
			}
		}
		long time = loc.getTime();
		if (gpsTimeDiffChecked && AltAir.gpsTimeErrorFix) {
			// Keeps the smallest difference seen so far: a stored offset of 604,800,500 ms and a
			// current difference of 604,800,200 ms leave 604,800,200.
			gpsTimeOffset = Math.min(System.currentTimeMillis() - loc.getTime(), gpsTimeOffset);
			time += gpsTimeOffset;
		}
		TrackPoint newPoint = new TrackPoint();
		newPoint.time = time / 1000;
		newPoint.lat = loc.getLatitude();
		newPoint.lon = loc.getLongitude();
		newPoint.alt = (short) loc.getAltitude();

		// Writes the static lastPoint field; the local declared below shadows it and refers to the
		// queue tail.
		lastPoint.time = newPoint.time;
		lastPoint.lat = newPoint.lat;
		lastPoint.lon = newPoint.lon;
		lastPoint.alt = newPoint.alt;

		TrackPoint lastPoint = pointQueue.getLast();
		// A fix in the same second with the same altitude and coordinates within tolerance is
		// dropped; every other fix goes to addPoint, which applies its own time and interval
		// rules.
		if (lastPoint != null
				&& Math.abs(lastPoint.lat - newPoint.lat) < coordTolerance
				&& Math.abs(lastPoint.lon - newPoint.lon) < coordTolerance
				&& lastPoint.alt == newPoint.alt
				&& lastPoint.time == newPoint.time) {

		} else {
			addPoint(newPoint);
		}
	}

	/**
	 * Inflates the whole response into memory before XML parsing and abandons it when inflate
	 * returns 0 or less.
	 */
	public static void handleCompressedResponse(InputStream response) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int size = inflate(response, baos);
		if (size <= 0) {
			AltAir.log(TAG, "decompress error");
			return;
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		parseLiveResponse(bais);
	}

	/**
	 * Logs whatever remains unread in the stream as UTF-8. After a parse error this is only the
	 * bytes the parser had not consumed.
	 */
	static void logResponse(String pref, InputStream response) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			copyStream(response , byteArrayOutputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] array = byteArrayOutputStream.toByteArray();

		String respString = null;
		try {
			respString = new String( array, 0, array.length, "UTF-8" ); // for UTF-8 encoding
			Log.v(TAG, pref);
			Log.v(TAG, respString);
		} catch (UnsupportedEncodingException e) {
			Log.v(TAG, "error converting to log");
			e.printStackTrace();
		}
	}

	/**
	 * Sends the session id (and the data-info flag) without points, which polls for other pilots'
	 * positions and still gets the reply parsed.
	 */
	private static void sendRequest(String sid, String pilot) {

		if (!isRequestAllowed()) {

			AltAir.log(TAG, "request skipped - min time between prev");
			return;
		}

		sendPoints(sid, pilot, null, 0.0f, 0.0f, 0.0f);
		lastRequestTime = System.currentTimeMillis();
	}


	/**
	 * Builds the session.php query, posts it on the calling thread, and hands the reply to
	 * handleRegisterResponse. That handler may store a session id and send the route and a first
	 * request within this same call. The name is URL-encoded, while login, pswd and the device id
	 * are appended as given.
	 */
	public static void registerSession(String login, String pswd, String name) {

		if (!isRequestAllowed()) {
			AltAir.log(TAG, "registration request skipped - min time between prev");
			return;
		}

		AltAir.log(TAG, "registration request start");

		StringBuffer buf = new StringBuffer();
		buf.append(LIVE_URL + "session.php");
		buf.append("?");
		buf.append("name=");
		buf.append(encodeName(name));
		if (login != null) {
			buf.append("&");
			buf.append("login=");
			buf.append(login);
		}
		if (pswd != null) {
			buf.append("&");
			buf.append("pswd=");
			buf.append(pswd);
		}
		if (AltAir.androidId != null) {
			buf.append("&");
			buf.append("id=");
			buf.append(AltAir.androidId);
		}

		buf.append("&");
		buf.append("time=");
		buf.append(System.currentTimeMillis() / 1000);
		String color = AltAir.getColorPref("glider_color");
		if (color != null) {
			buf.append("&");
			buf.append("color=");
			// %23 is the URL-encoded '#', so the server receives the color as #RRGGBB-style text.
			buf.append("%23" + color);
		}
		color = AltAir.getColorPrefArgb("glider_color2");
		if (color != null) {
			buf.append("&");
			buf.append("color2=");
			buf.append("%23" + color);
		}
		String faiClass = AltAir.getPrefString("glider_fai_class");
		if (faiClass != null) {
			String type = null;
			// Classes not listed here add no type parameter.
			if (faiClass.equals("fai-1")) {
				type = "hg";
			} else if (faiClass.equals("fai-3")) {
				type = "pg";
			} else if (faiClass.equals("fai-5")) {
				type = "rw";
			} else if (faiClass.equals("sailplane")) {
				type = "sp";
			}
			if (type != null) {
				buf.append("&");
				buf.append("type=");
				buf.append(type);
			}
		}
		String url = buf.toString();
		postRequest(url, null, new ResponseCallback() {
			@Override
			public void onResponse(InputStream response) {
				handleRegisterResponse(response);
			}
		});
		AltAir.log(TAG, "registration request finished");
		// Set again after handleRegisterResponse, which resets it to 0 and then sends its own
		// request.
		lastRequestTime = System.currentTimeMillis();

	}

	/**
	 * Without a session this registers instead and returns, leaving queued points for a later
	 * call. Otherwise it sends the whole queue, which shrinks only when a reply's time confirms
	 * points.
	 */
	public static void sendLiveData(String login, String pswd, String pilot, float vario, float speed, float course) {

		if (!isRequestAllowed()) {
			AltAir.log(TAG, "request skipped - min time between prev");
			return;
		}

		if (sessionId == null) {
			registerSession(login, pswd, pilot);
			return;
		}
		
		sendPoints(sessionId, pilot, pointQueue, vario, speed, course);

		lastRequestTime = System.currentTimeMillis();
	}

	/**
	 * Blocking POST with a deflated body when data is present. The callback gets the response
	 * stream or null when getInputStream fails, and the stream is closed after the callback
	 * returns. Failures in URL parsing, opening or setting the method return early without calling
	 * the callback.
	 */
	public static void postRequest(String url, String data, ResponseCallback callback) {

			InputStream response = null;
			URL url1;
			try {
				url1 = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return;
			}
			HttpURLConnection conn;
			try {

				conn = (HttpURLConnection) url1
						.openConnection();
				conn.setRequestProperty("User-Agent",
						"AltAir " + AltAir.versionName + " - " + System
								.getProperty("http.agent"));
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			try {
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				// 60-second connect and read timeouts.
				conn.setConnectTimeout(60000);
				conn.setReadTimeout(60000);
			} catch (ProtocolException e) {
				e.printStackTrace();
				AltAir.log(TAG, e.getMessage());
				return;
			}
			if (data != null)
				conn.setDoOutput(true);
			conn.setDoInput(true);

			OutputStream out = null;
			if (data != null) {
				try {
					out = conn.getOutputStream();
					DeflaterOutputStream ds = new DeflaterOutputStream(out, new Deflater());
					byte[] postData = data.getBytes();
					ds.write(postData);
					ds.close();
				} catch (IOException e) {
					e.printStackTrace();
					AltAir.log(TAG, e.getMessage());
				}
			}
			try {
				conn.connect();
			} catch (ConnectException e) {
				e.printStackTrace();
				AltAir.log(TAG, e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				AltAir.log(TAG, e.getMessage());
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				response = conn.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
				AltAir.log(TAG, e.getMessage());
			}

			if (callback != null) {
				callback.onResponse(response);
			}
			if (response == null) {
				Log.e(TAG, "no response");
				AltAir.log(TAG, "no response");
			}
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					e.printStackTrace();
					AltAir.log(TAG, e.getMessage());
				}
			}

	}

	/**
	 * The URL carries only the encoded name; the JSON body carries sid and the optional data-info
	 * flag. When points exist, it also carries the last point's time, speed converted from m/s to
	 * whole km/h (10 m/s gives 36), vario with one decimal, and course rounded by adding 0.5
	 * (179.6 gives 180). The reply is parsed synchronously through postDeflated.
	 */
	private static void sendPoints(String sid, String pilot, ChainedList<TrackPoint> points,
								   float vario, float speed, float course) {

		StringBuffer buf = new StringBuffer();
		buf.append(LIVE_URL + "live2.php");
		buf.append("?");
		buf.append("name=");
		buf.append(encodeName(pilot));

		StringBuffer json = new StringBuffer();
		json.append("{\n");
		json.append("\"sid\":\"");
		json.append(sid);
		json.append("\"");
		if (dataInfoRequired) {
			json.append(",");
			json.append("\"data\"");
			json.append(":");
			json.append("\"info\"");
		}
		// With no points the body holds only sid and possibly the data-info flag.
		if (points != null && !points.isEmpty()) {
			json.append(",\n");
			TrackPoint lastPoint = points.getLast();
			if (lastPoint != null) {
				json.append("\"time\"");
				json.append(":");
				json.append(lastPoint.time);
				json.append(",\n");
			}

			json.append("\"spd\"");
			json.append(":");
			json.append((int) (3.6f * speed));
			json.append(",\n");
			json.append("\"var\"");
			json.append(":");
			json.append(String.format(Locale.US, "%.1f", vario));
			json.append(",\n");
			json.append("\"dir\"");
			json.append(":");
			json.append((int) (course + 0.5f));
			json.append(",\n");
			
			json.append("\"points\":[");
			json.append("\n");
			json.append(pointsToJson(points));
			json.append("]");
		}

		json.append("\n");
		json.append("}");

		String url = buf.toString();

		String logMessage = "request";
		if (points != null)
			logMessage += " - to send - " + points.size();
		else
			logMessage += " to send - null";
		AltAir.log(TAG, logMessage);
		postDeflated(url, json.toString());
		AltAir.log(TAG, "request finished");

		// Retries a pending, non-empty route no sooner than 2 minutes after the last attempt.
		if (routeSendPending && (lastRouteSendTime + 2 * 60 * 1000 < System.currentTimeMillis()) && route != null
				&& route.points != null && route.points.size() > 0) {
			sendRoute(sid, route);
		}
	}


	/**
	 * Sends the body uncompressed or deflated as useGzip says, and passes the response to the
	 * callback without inflating it.
	 */
	static void postRequestMode(String url, String data, boolean useGzip, ResponseCallback callback) {
		postRequestFull(url, data, useGzip, false, callback);
	}

	/**
	 * Unlike postRequest, each early failure passes null to the callback. However, when
	 * getInputStream fails, the callback is not invoked at all. With unzip the whole response is
	 * inflated into memory before the callback sees it.
	 */
	static void postRequestFull(String url, String data, boolean useGzip, boolean unzip,
								ResponseCallback callback) {

		InputStream response = null;
		URL url1;
		try {
			url1 = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			AltAir.logExceptionTagged(TAG, e);
			if (callback != null) {
				callback.onResponse(null);
			}
			return;
		}
		HttpURLConnection conn;
		try {

			conn = (HttpURLConnection) url1
					.openConnection();
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			conn.setRequestProperty("User-Agent",
					"AltAir " + AltAir.versionName + " - " + System
							.getProperty("http.agent"));
		} catch (IOException e) {
			e.printStackTrace();
			AltAir.logExceptionTagged(TAG, e);
			if (callback != null) {
				callback.onResponse(null);
			}
			return;
		}
		try {
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
		} catch (ProtocolException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onResponse(null);
			}
			return;
		}
		if (data != null)
			conn.setDoOutput(true);
		conn.setDoInput(true);

		OutputStream out = null;
		if (data != null) {
			try {
				out = conn.getOutputStream();
				byte[] postData = data.getBytes();
				if (useGzip) {
					DeflaterOutputStream ds =
						new DeflaterOutputStream(out, new Deflater());
					ds.write(postData);
					ds.close();
				} else {
					out.write(postData);
				}
			} catch (IOException e) {
				e.printStackTrace();
				AltAir.logExceptionTagged(TAG, e);
			}
		}
		try {
			conn.connect();
		} catch (IOException e) {
			e.printStackTrace();
			AltAir.logExceptionTagged(TAG, e);
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				AltAir.logExceptionTagged(TAG, e);
			}
		}
		try {
			response = conn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			AltAir.logExceptionTagged(TAG, e);
		}
		if (response != null) {
			if (unzip) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// If inflation fails, the callback receives an empty stream.
				inflate(response, baos);

				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				if (callback != null) {
					callback.onResponse(bais);
				}
			} else {
				if (callback != null) {
					callback.onResponse(response);
				}
			}

		}
		if (response == null) {
			Log.e(TAG, "no response");
		}
		if (response != null) {
			try {
				response.close();
			} catch (IOException e) {
				e.printStackTrace();
				AltAir.logExceptionTagged(TAG, e);
			}
		}

	}

	/**
	 * Posts the task as JSON to route.php with the sid in the query. Start-gate and ESS fields are
	 * included only for race-to-goal and elapsed-time types, and waypoint coordinates are
	 * converted to degrees with five decimals.
	 */
	public static void sendRoute(String sid, Task route) {
		String url;
		
		AltAir.log(TAG, "send route request start");

		StringBuffer buf = new StringBuffer();
		buf.append(LIVE_URL + "route.php");
		buf.append("?");
		buf.append("sid=");
		buf.append(sid);
		buf.append("&");
		buf.append("set=set");
		// POST
		url = buf.toString();
		
		buf.setLength(0);
		buf.append("{");
		if (route.taskType != null) {
			buf.append("\"type\":");
			buf.append("\"");
			buf.append(route.taskType);
			buf.append("\",");
			buf.append("\n");
		}
		// endsWith matches any task type whose name ends in race_to_goal.
		if (route.taskType != null && (route.taskType.endsWith("race_to_goal")
				|| route.taskType.equals("elapsed_time"))) {
			buf.append("\"startgates\":");
			buf.append(route.startGateCount);
			buf.append(",");
			buf.append("\n");
			buf.append("\"startgate_period\":");
			buf.append(route.startGatePeriod);
			buf.append(",");
			buf.append("\n");
			buf.append("\"ess_hour\":");
			buf.append(route.stopHour);
			buf.append(",");
			buf.append("\n");
			buf.append("\"ess_min\":");
			buf.append(route.stopMinute);
			buf.append(",");
			buf.append("\n");
		}
		buf.append("\"points\":[");
		boolean first = true;
		for (Waypoint wp : route.points) {
			if (!first)
				buf.append(",\n");
			buf.append("{");
			buf.append("\"name\":");
			buf.append("\"");
			buf.append(escapeJson(wp.name));
			buf.append("\"");
			buf.append(",");
			buf.append("\"lat\":");
			buf.append(String.format(Locale.US, "%.5f", GeoPoint.toDegrees(wp.latitude)));
			buf.append(",");
			buf.append("\"lon\":");
			buf.append(String.format(Locale.US, "%.5f", GeoPoint.toDegrees(wp.longitude)));
			buf.append(",");
			buf.append("\"alt\":");
			buf.append(wp.altitude);
			buf.append(",");
			buf.append("\"r\":");
			buf.append(wp.radius);
			buf.append(",");
			buf.append("\"enter\":");
			// Active waypoints are sent as "enter" cylinders, the rest as "exit".
			buf.append(wp.active ? "\"enter\"" : "\"exit\"");
			// Only marked waypoints carry the SSS opening time.
			if (wp.marked) {
				buf.append(",");
				buf.append("\"sss_hour\":");
				buf.append(route.sssHour);
				buf.append(",");
				buf.append("\"sss_min\":");
				buf.append(route.sssMinute);
			}
			buf.append("}");
			first = false;
		}
		buf.append("]");
		buf.append("}");

		// Clears the pending flag on any response, without reading its content. When
		// postRequestFull gets no response stream, the callback is not called, so the route is
		// tried again by sendPoints after 2 minutes.
		ResponseCallback callback = new ResponseCallback() {
			@Override
			public void onResponse(InputStream response) {
				routeSendPending = false;
			}
		};
		// Set before posting, so the 2-minute wait applies whether or not this attempt succeeds.
		lastRouteSendTime = System.currentTimeMillis();
		postRequestFull(url, buf.toString(), true, false, callback);
		AltAir.log(TAG, "registration request finished");
	}

	public static void sendTrack(String id, final ResponseCallback callback) {
		// A time of 0 leaves the time parameter out of the request.
		sendTrackWithTime(id, callback, 0);
	}

	/**
	 * Runs the request on an AsyncTask background thread, where the callback also runs, with the
	 * response inflated. time is in milliseconds and sent in seconds, so 90,500 becomes 90.
	 */
	public static void sendTrackWithTime(final String id, final ResponseCallback callback, long time) {
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				postRequestFull(params[0], null, false, true, callback);
				return null;
			}
		};

		task.execute(LIVE_URL + "track.php?id=" + id
				+ "&type=default"
				+ (time > 0 ? "&time=" + time / 1000 : ""));
	}

	/**
	 * A lastRouteSendTime of 0 lets the next sendPoints send the route at once.
	 */
	public static void setRoute(Task route) {
		LiveTracker.route = route;
		routeSendPending = true;
		lastRouteSendTime = 0;
	}

	/**
	 * Drops a point that is not strictly newer than the queue tail. Otherwise it appends the
	 * point, or, for a negative trackInterval, either overwrites the tail or replaces the whole
	 * queue depending on the time since previousPoint.
	 */
	private static void addPoint(TrackPoint newPoint) {

		TrackPoint lp = pointQueue.getLast();
		if (lp != null && lp.time >= newPoint.time) {
			return;
		}

		boolean trackInc = trackInterval == 0;
		if (!trackInc) {
			// Zero or any positive interval appends every newer point.
			trackInc = (trackInterval == -1 || trackInterval < 0) ? false : true;
		}
		// negative interval: keep a single point per send period
		if (!trackInc) {
			// Without a previousPoint, delta starts at sendPeriod, so the first point is always
			// queued.
			long delta = sendPeriod;
			if (previousPoint != null)
				delta = newPoint.time - previousPoint.time;
			// Within sendPeriod seconds the tail is overwritten in place. previousPoint is
			// normally that same tail object, so copyFrom also moves previousPoint's time forward.
			if (delta < sendPeriod) {
				if (lp != null) {
					lp.copyFrom(newPoint);
				}
				return;
			}
			// Once a send period has passed, older unsent points are discarded so that only the
			// new one remains.
			pointQueue.clear();
		}
		pointQueue.add(newPoint);
		previousPoint = newPoint;
		return;
	}

	/**
	 * Removing before adding prevents duplicates and moves a re-added sink to the end of the
	 * iteration order.
	 */
	public static void addPointSink(PointSink pointSink) {
		synchronized (pointSinks) {
			pointSinks.remove(pointSink);
			pointSinks.add(pointSink);
		}
	}

	/**
	 * Reads the same keys through Settings2.Reader. Unlike loadPreferences, it assigns the values
	 * directly, without the model-name fallback, the 20-second minimum or the trackInterval
	 * override.
	 */
	public static void loadSettings(Settings2.Reader sp) {
		enabled = sp.getBoolean("live_on", enabled);
		sendEnabled = sp.getBoolean("live_send", sendEnabled);
		pilotName = sp.getString("live_name", pilotName);
		sendPeriod = sp.getInt("live_send_period", sendPeriod);
		sendAllPoints = sp.getBoolean("live_send_all_points", sendAllPoints);
	}

	/**
	 * Sends y or n for the group's public flag; with no session it returns without calling the
	 * callback.
	 */
	public static void setGroupPublic(boolean publicGroup, ResponseCallback callback) {
		if (sessionId == null) {
			return;
		}

		AltAir.logInfo("sid: " + sessionId);

		StringBuffer buf = new StringBuffer();
		buf.append(LIVE_URL + "group.php?sid=");
		buf.append(sessionId);
		buf.append("&");
		buf.append("action=");
		buf.append("public");
		buf.append("&");
		buf.append("value=");
		buf.append(publicGroup ? "y" : "n");
		String url = buf.toString();

		postRequestMode(url, null, false, callback);
	}

	/**
	 * Expects a root <track> element whose <p> children carry lat, lon, time (or t) and alt
	 * attributes. Invalid points are skipped. Returns true when the document parses and false on
	 * an XML error, closing the stream in either case; IOException propagates.
	 */
	public static boolean parseTrack(InputStream response, List<app.coord.TrackPoint> points)
			throws IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(response, null);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, "", "track");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("p")) {
					app.coord.TrackPoint trackPoint = parseTrackPoint(parser);
					if (trackPoint != null) {
						points.add(trackPoint);
					}
					// parseTrackPoint reads only attributes, so the parser is still on the <p>
					// start tag and must be moved to its end tag.
					XmlParserUtils.skipSubtree(parser);
					parser.require(XmlPullParser.END_TAG, "", "p");
				} else {
					XmlParserUtils.skipSubtree(parser);
				}
			}
			return true;

		} catch (XmlPullParserException e) {
			AltAir.logExceptionTagged(TAG, e);
			response.close();
		} finally {
			response.close();
		}
		return false;
	}

	/**
	 * Called with the parser on a <live> start tag and always leaves it on the matching end tag.
	 * Name, time, lat and lon are required, and id falls back to the name. Latitude and longitude
	 * are converted to radians, speed from km/h to m/s (36 gives 10), and missing or unparsable
	 * alt, var, spd and dir stay 0.
	 */
	static boolean parsePoint(XmlPullParser parser) throws IOException, XmlPullParserException {
		String pilot = parser.getAttributeValue(null, "name");
		if (pilot == null) {
			AltAir.log(TAG, "point skipped. name not found");
			XmlParserUtils.skipSubtree(parser);
			return false;
		}
		String sessionId = parser.getAttributeValue(null, "id");
		if (sessionId == null)
			sessionId = pilot;
		String sTime = parser.getAttributeValue(null, "time");
		if (sTime == null) {
			AltAir.log(TAG, "point for " + pilot + " skipped. time not found");
			XmlParserUtils.skipSubtree(parser);
			return false;
		}

		String sLat = parser.getAttributeValue(null, "lat");
		if (sLat == null) {
			AltAir.log(TAG, "point for " + pilot + " skipped. lat not found");
			XmlParserUtils.skipSubtree(parser);
			return false;
		}
		String sLon = parser.getAttributeValue(null, "lon");
		if (sLon == null) {
			AltAir.log(TAG, "point for " + pilot + " skipped. lon not found");
			XmlParserUtils.skipSubtree(parser);
			return false;
		}
		String sAlt = parser.getAttributeValue(null, "alt");
		float alt = 0;

		String sVario = parser.getAttributeValue(null, "var");
		float vario = 0;

		String sSpeed = parser.getAttributeValue(null, "spd");
		float speed = 0;

		String sDir = parser.getAttributeValue(null, "dir");
		float direction = 0;

		long time = 0;
		try {
			time = Long.parseLong(sTime);
		} catch (NumberFormatException e) {
			XmlParserUtils.skipSubtree(parser);
			String msg = "error: time = " + sTime;
			AltAir.log(TAG, msg);
			return false;
		}
		double lat = 0;
		try {
			lat = GeoPoint.toRadians(Double.parseDouble(sLat));
		} catch (NumberFormatException e) {
			XmlParserUtils.skipSubtree(parser);
			String msg = "point for " + pilot + " skipped. lat = \"" + sLat + "\"";
			AltAir.log(TAG, msg);
			return false;
		}
		double lon = 0;
		try {
			lon = GeoPoint.toRadians(Double.parseDouble(sLon));
		} catch (NumberFormatException e) {
			XmlParserUtils.skipSubtree(parser);
			String msg = "point for " + pilot + " skipped. lat = \"" + sLon + "\"";
			AltAir.log(TAG, msg);
			return false;
		}

		if (sAlt != null && sAlt.length() > 0) {
			try {
				alt = Float.parseFloat(sAlt);
			} catch (NumberFormatException e) {
				String msg = "warning: skipped alt = \"" + sAlt + "\"";
				AltAir.log(TAG, msg);
			}
		}
		if (sVario != null && sVario.length() > 0) {
			try {
				vario = Float.parseFloat(sVario);
			} catch (NumberFormatException e) {
				String msg = "warning: skipped var = \"" + sVario + "\"";
				AltAir.log(TAG, msg);
			}
		}
		if (sSpeed != null && sSpeed.length() > 0) {
			try {
				speed = Float.parseFloat(sSpeed) / 3.6f;
			} catch (NumberFormatException e) {
				String msg = "warning: skipped spd = \"" + sSpeed + "\"";
				AltAir.log(TAG, msg);
			}
		}
		if (sDir != null && sDir.length() > 0) {
			try {
				direction = Float.parseFloat(sDir);
			} catch (NumberFormatException e) {
				String msg = "warning: skipped dir = \"" + sDir + "\"";
				AltAir.log(TAG, msg);
			}
		}

		// Sinks are called while the list lock is held, so a sink must not add or remove sinks
		// from inside updatePoint; changing the list during iteration makes the iterator fail.
		synchronized (pointSinks) {
			if (pointSinks.size() > 0) {
				for (final PointSink pointSink : pointSinks) {
					final PointSink.PointResult pointResult =
							pointSink.updatePoint(sessionId, pilot,
									time, lat, lon,
									alt, vario, speed, direction);

					if (pointResult != null
							&& pointResult != PointSink.PointResult.NONE
							&& pointResult != PointSink.PointResult.IGNORED) {
						if (pointResult == PointSink.PointResult.CREATED) {
							AltAir.log(TAG, "data info: need to request - " + sessionId);
							dataInfoRequired = true;
						}
						int color = parseColor(parser.getAttributeValue(null, "color"));
						int color2 = parseColor(parser.getAttributeValue(null, "color2"));
						String type = parser.getAttributeValue(null, "type");
						// 0 means missing or unparsable, so a color that parses to 0 counts as
						// absent.
						if (color != 0 || color2 != 0) {
							pointSink.setColors(sessionId, pilot, type, color, color2);
							dataInfoUpdated = true;
						}
					}
				}
			}
		}
		XmlParserUtils.skipSubtree(parser);
		return true;
	}

	/**
	 * Returns null to skip a point when lat, lon, time or alt is missing or lat, lon or time fails
	 * to parse. Time is read in seconds and stored in milliseconds; an unparsable alt keeps the
	 * point's default altitude.
	 */
	private static app.coord.TrackPoint parseTrackPoint(XmlPullParser parser) {
		app.coord.TrackPoint point = new app.coord.TrackPoint();

		String sLat = parser.getAttributeValue(null, "lat");
		if (sLat == null) {
			AltAir.log(TAG, "track error: no lat");
			return null;
		}
		String sLon = parser.getAttributeValue(null, "lon");
		if (sLon == null) {
			AltAir.log(TAG, "track error: no lon");
			return null;
		}

		try {
			point.latitude = GeoPoint.toRadians(Double.parseDouble(sLat));
			point.longitude = GeoPoint.toRadians(Double.parseDouble(sLon));
		} catch (NumberFormatException e) {
			AltAir.log(TAG, "track error: lat, lon = " + sLat + ", " + sLon);
			return null;
		}
		String sTime = "";
		try {
			sTime = parser.getAttributeValue(null, "time");
			if (sTime == null) {
				sTime = parser.getAttributeValue(null, "t");
			}
			if (sTime == null) {
				AltAir.log(TAG, "track error: no lon");
				return null;
			}
			long time = Long.parseLong(sTime);
			point.time = time * 1000;
		} catch (NumberFormatException e) {
			AltAir.log(TAG, "track error: time = " + sTime);
			return null;
		}
		try {
			String sAlt = parser.getAttributeValue(null, "alt");
			if (sAlt == null) {
				return null;
			}
			point.altitude = parseFloatOr(sAlt, point.altitude);
		} catch (NumberFormatException e) {
			AltAir.log(TAG, "track error: alt = " + sTime);
			return null;
		}
		return point;
	}

	public static String encodeName(String name) {
		// sanitizeName keeps null as null, which URLEncoder.encode rejects, so the name must be
		// non-null. Spaces encode as '+'.
		return URLEncoder.encode(sanitizeName(name));
	}

	public static void setSendPeriod(int sendPeriod) {
		// For example 10 becomes 20 and 60 stays 60.
		LiveTracker.sendPeriod = sendPeriod >= 20 ? sendPeriod : 20;
	}

	/**
	 * The loop ends at the first end tag it reaches. A <lives> element is not skipped, so the loop
	 * descends into it, handles its <live> children through parsePoint and normally stops at
	 * </lives>. The time attribute of <lives> is in seconds, like TrackPoint.time, and confirms
	 * every queued point up to it.
	 */
	public static void parseLiveResponse(InputStream responseData) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(responseData, null);
			int liveCount = 0;
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("lives")) {
					String timeString = parser.getAttributeValue(null, "time");
					if (timeString != null) {
						try {
							long time = Long.parseLong(timeString);
							if (time > 0) {
								clearPointsBefore(time);
							} else {
								AltAir.log(TAG, "receive time failed: " + time);
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
							AltAir.log(TAG, "receive time: parse time error = \"" + timeString + "\"");
						}
					} else {
						AltAir.log(TAG, "receive time: no time data");
					}
				} else if (name.equals("live")) {
					parsePoint(parser);
					// Counted whether or not parsePoint accepted the point.
					liveCount++;
				} else {
					XmlParserUtils.skipSubtree(parser);
				}
			}
			if (liveCount > 0) {
				AltAir.log(TAG, "received " + liveCount);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			AltAir.logExceptionTagged(TAG, e);
			// The return skips the data-info update below; the finally block still closes the
			// stream.
			logResponse("XML parse error:\n", responseData);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			AltAir.logExceptionTagged(TAG, e);
		} finally {
			try {
				responseData.close();
			} catch (IOException e) {
				e.printStackTrace();
				AltAir.logExceptionTagged(TAG, e);
			}
		}
		// The server is asked for data info until a reply actually applies colors to a sink.
		if (dataInfoUpdated) {
			dataInfoRequired = false;
			dataInfoUpdated = false;
			AltAir.log(TAG, "data info: finished");
		}
	}
	
	public static void copyStream(InputStream src, OutputStream tgt) throws IOException {
		// Copies until read returns -1.
		int readCount;
		byte[] buf = new byte[8096];
		while ((readCount = src.read(buf)) >= 0) {
			tgt.write(buf, 0, readCount);
		}
	}

	/**
	 * Blocking POST of a deflated body whose reply is assumed to be compressed live XML and is
	 * parsed on this thread. There is no callback; failures are only logged.
	 */
	private static void postDeflated(String url, String data) {
		InputStream response = null;
		URL url1;
		try {
			url1 = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			AltAir.logExceptionTagged(TAG, e);
			return;
		}
		HttpURLConnection conn;
		try {

			conn = (HttpURLConnection) url1
					.openConnection();
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			conn.setRequestProperty("User-Agent",
					"altair");
		} catch (IOException e) {
			e.printStackTrace();
			AltAir.logExceptionTagged(TAG, e);
			return;
		}
		try {
			conn.setRequestMethod("POST");
		} catch (ProtocolException e) {
			e.printStackTrace();
			AltAir.logExceptionTagged(TAG, e);
			return;
		}
		if (data != null)
			conn.setDoOutput(true);
		conn.setDoInput(true);

		OutputStream out = null;
		if (data != null) {
			try {
				out = conn.getOutputStream();


				Deflater deflater = new Deflater();
				DeflaterOutputStream ds = new DeflaterOutputStream(out, deflater);
				byte[] postData = data.getBytes();
				try {
					ds.write(postData);
					ds.close();
				} finally {
					// end() releases the Deflater's native memory, which close() on the stream
					// does not do for a Deflater passed in by the caller.
					deflater.end();
				}
			} catch (IOException e) {
				e.printStackTrace();
				AltAir.logExceptionTagged(TAG, e);
			}
		}
		try {
			conn.connect();
		} catch (IOException e) {
			e.printStackTrace();
			AltAir.logExceptionTagged(TAG, e);
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				AltAir.logExceptionTagged(TAG, e);
			}
		}
		try {
			response = conn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			AltAir.logExceptionTagged(TAG, e);
		}
		if (response != null)
			handleCompressedResponse(response);
		if (response == null) {
			Log.e(TAG, "no response");
		}
		if (response != null) {
			try {
				response.close();
			} catch (IOException e) {
				e.printStackTrace();
				AltAir.logExceptionTagged(TAG, e);
			}
		}

	}

	/**
	 * Like sendLiveData, but after registration it only polls, sending no points.
	 */
	public static void sendSessionData(String login, String pswd, String pilot) {
		if (!isRequestAllowed()) {
			AltAir.log(TAG, "request skipped - min time between prev");
			return;
		}

		if (sessionId == null) {
			registerSession(login, pswd, pilot);
			return;
		}
		
		sendRequest(sessionId, pilot);
		lastRequestTime = System.currentTimeMillis();
	}

	public static void createGroup(String name, String pswd,
								   ResponseCallback callback) {
		if (sessionId == null) {
			return;
		}

		AltAir.logInfo("sid: " + sessionId);

		StringBuffer buf = new StringBuffer();
		buf.append(LIVE_URL + "group.php?sid=");
		buf.append(sessionId);
		buf.append("&");
		buf.append("name=");
		// The group name is URL-encoded, while the password is appended as given.
		buf.append(encodeName(name));
		buf.append("&");
		buf.append("pswd=");
		buf.append(pswd);
		buf.append("&");
		buf.append("action=");
		buf.append("create");
		String url = buf.toString();

		postRequestMode(url, null, false, callback);

	}

	/**
	 * Runs on an AsyncTask background thread and passes the raw, uninflated response to the
	 * callback.
	 */
	public static void fetchRoute(String id,
								   final ResponseCallback callback) {
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				postRequestFull(params[0], null, false, false, callback);
				return null;
			}
		};

		task.execute(LIVE_URL + "route.php?get&id=" + id);
	}

	public static void removePointSink(PointSink pointSink) {
		synchronized (pointSinks) {
			pointSinks.remove(pointSink);
		}
	}

	public static boolean isSendAllPoints() {
		return sendAllPoints;
	}

	/**
	 * Accepts colors with or without '#'. A 9-character #RRGGBBAA value is reordered to #AARRGGBB
	 * for Color.parseColor, so "#11223344" becomes "#44112233". Returns 0 when parsing fails.
	 */
	public static int parseColor(String colorStr) {
		if (colorStr == null)
			return 0;
		if (!colorStr.startsWith("#"))
			colorStr = "#" + colorStr;
		if (colorStr.length() == 9) {
			colorStr = "#" + colorStr.substring(7, 9) + colorStr.substring(1, 7);
		}
		int color = 0;
		try {
			color = Color.parseColor(colorStr);
		} catch (IllegalArgumentException e) {
			try {
				color = Color.parseColor("#" + colorStr);
			} catch (IllegalArgumentException e1) {
				AltAir.log("live", "color2 parsing error: " + colorStr);
				color = 0;
			}
		}
		return color;
	}

	/**
	 * Reads the stream to its end as UTF-8; a read error leaves only the bytes read before it.
	 */
	public static String readString(InputStream inputStream) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			copyStream(inputStream , byteArrayOutputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] array = byteArrayOutputStream.toByteArray();

		String respString = null;
		try {
			respString = new String( array, 0, array.length, "UTF-8" ); // for UTF-8 encoding
		} catch (UnsupportedEncodingException e) {
			Log.v("Stream to String", "error converting to string");
			e.printStackTrace();
		}
		return respString;
	}

	public static void clearPointSinks() {
		synchronized (pointSinks) {
			pointSinks.clear();
		}
	}

	public static void joinGroup(String name, String pswd,
								 ResponseCallback callback) {
		if (sessionId == null) {
			return;
		}

		AltAir.logInfo("sid: " + sessionId);

		StringBuffer buf = new StringBuffer();
		buf.append(LIVE_URL + "group.php?sid=");
		buf.append(sessionId);
		buf.append("&");
		buf.append("name=");
		// The group name is URL-encoded, while the password is appended as given.
		buf.append(encodeName(name));
		buf.append("&");
		buf.append("pswd=");
		buf.append(pswd);
		buf.append("&");
		buf.append("action=");
		buf.append("join");
		String url = buf.toString();

		postRequestMode(url, null, false, callback);

	}

	public static void listGroupMembers(String name, String pswd,
										ResponseCallback callback) {
		if (sessionId == null) {
			return;
		}

		AltAir.logInfo("sid: " + sessionId);

		StringBuffer buf = new StringBuffer();
		buf.append(LIVE_URL + "group.php?sid=");
		buf.append(sessionId);
		buf.append("&");
		buf.append("action=");
		buf.append("member");
		String url = buf.toString();

		postRequestMode(url, null, false, callback);

	}

	private static boolean isRequestAllowed() {
		// A request within 5 seconds of the last one is refused: with the last request at 10,000
		// ms, a call at 14,999 is refused and one at 15,000 passes.
		if ((System.currentTimeMillis() - lastRequestTime) < 5 * 1000) {
			return false;
		}
		return true;
	}

	/**
	 * Accepts "response" or "responce" elements and stores their sid attribute. After parsing, a
	 * non-null session id makes this method send the route and a first request immediately.
	 */
	private static void handleRegisterResponse(InputStream response) {
		if (response == null) {
			Log.d(TAG, "onRegisterResponse: null");
			return;
		}
		Log.d(TAG, "onRegisterResponse");
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(response, null);
			boolean resultOk = false;
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("altair")) {

				} else if (name.equals("response") || name.equals("responce")) {
					// An element without a sid attribute sets sessionId back to null, which keeps
					// the next send attempt registering.
					sessionId = parser.getAttributeValue(null, "sid");
					Log.d(TAG, "sid: " + sessionId);
					AltAir.log(TAG, "registration ok. sid = " + sessionId);
				} else if (name.equals("result")) {
					String resultString = XmlParserUtils.readText(parser);
					resultOk = resultOk || resultString.equals("ok");
				} else if (name.equals("error")) {
					parser.getAttributeValue(null, "type");
					XmlParserUtils.readText(parser);
				} else {
					XmlParserUtils.skipSubtree(parser);
				}
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				response.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "onRegisterResponse: exit");
		if (sessionId != null) {
			// Resetting guarantees that sendRequest below passes the 5-second throttle.
			lastRequestTime = 0;
			if (route != null && route.points != null && route.points.size() > 0) {
				sendRoute(sessionId, route);
			}
			sendRequest(sessionId, pilotName);
		}
	}

	public static void listGroups(String name, String pswd,
								   ResponseCallback callback) {
		if (sessionId == null) {
			return;
		}

		AltAir.logInfo("sid: " + sessionId);

		StringBuffer buf = new StringBuffer();
		buf.append(LIVE_URL + "group.php?sid=");
		buf.append(sessionId);
		buf.append("&");
		buf.append("action=");
		buf.append("groups");
		String url = buf.toString();

		postRequestMode(url, null, false, callback);

	}

	public static void inviteToGroup(String name, String friendSession,
									  ResponseCallback callback) {
		if (sessionId == null) {
			return;
		}

		AltAir.logInfo("sid: " + sessionId);

		StringBuffer buf = new StringBuffer();
		buf.append(LIVE_URL + "group.php?sid=");
		buf.append(sessionId);
		buf.append("&");
		buf.append("invite=");
		buf.append(friendSession);
		buf.append("&");
		buf.append("group=");
		// The invited session and group name are appended as given, not URL-encoded.
		buf.append(name);
		String url = buf.toString();

		postRequestMode(url, null, false, callback);

	}

}
