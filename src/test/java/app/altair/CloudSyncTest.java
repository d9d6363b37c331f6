/*
 * Tests cloud synchronization of the logbook against an in-process CloudServer that each test
 * starts with the login "pilot" and the MD5 hex of "secret", and stops afterwards. setUp points
 * CloudSync.CLOUD_URL at that server, builds an empty logbook and stores matching credentials.
 * Helpers build a flight with all of its linked records and dump the synced tables as text, so two
 * logbooks can be compared as plain strings. The tests drive sync either through the
 * FlightsActivity menu or by calling CloudSync directly, and also check the deflate and base64
 * packing and the JSON that stands in for foreign keys.
 */
package app.altair;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import altair.model.EventRecord;
import altair.model.GliderRecord;
import altair.model.GliderTypeRecord;
import altair.model.TimeUtils;
import altair.model.Track;
import cloud.CloudServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
	/**
	 * logbook() splits these names on single spaces and dumps the tables in this order, so two
	 * dumps are equal only if rows match table by table.
	 */
	static final String TABLES = "glider_type vendor glider start event flight";
	CloudServer server;
	FlightDb fdb;

	@Before
	public void setUp() throws Exception {
		// The server keeps the password as MD5 hex, the same form login() stores, so only the
		// password "secret" matches.
		server = new CloudServer(0, "pilot", AltAir.md5HexString("secret"));
		// CLOUD_URL is a static field, so it must point at this test's server before any sync
		// runs.
		CloudSync.CLOUD_URL = server.url();
		fdb = FlightActivityTest.flights();
		login("secret");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static void login(String password) {
		Application app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so loadSettings on the next line reads the new login and
		// password.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("altair_login", "pilot")
				.putString("altair_password", AltAir.md5HexString(password)).commit();
		AltAir.loadSettings(PreferenceManager.getDefaultSharedPreferences(app));
	}

	/** A flight with glider (of a new type and a listed vendor), take-off, event and track, last changed 100 s ago. */
	static byte[] flightWithTrack(SQLiteDatabase db) {
		long old = TimeUtils.nowSeconds() - 100;
		GliderTypeRecord type = new GliderTypeRecord();
		type.name = "Tandem";
		type.code = "td";
		type.faiClass = 3;
		type.modTime = old;
		GliderRecord glider = new GliderRecord();
		glider.name = "Blue wing";
		// Each linked record is inserted first, so its returned row id can be stored in the record
		// that refers to it (type to glider, then glider, start and event to the flight).
		glider.typeId = type.insert(db);
		glider.vendorId = 2;
		glider.modTime = old;
		EventRecord event = new EventRecord();
		event.name = "Open";
		event.beginDate = 1500000000L;
		event.endDate = 1500500000L;
		event.modTime = old;
		FlightDb.FlightEntry f = new FlightDb.FlightEntry();
		f.gliderId = glider.insert(db);
		f.startId = FlightActivityTest.start(db, "Hill", 46.5);
		f.eventId = event.insert(db);
		f.startTime = 1500000000L;
		f.duration = 3600;
		f.distance = 42.5f;
		f.altMax = 2100;
		f.comment = "thermals über dem Grat";
		f.modTime = old;
		Track t = new Track();
		t.fileName = "flight.igc";
		t.modTime = old;
		// The header plus 5000 lines of 37 bytes each (35 characters and CRLF) gives a track of 6
		// + 185000 = 185006 bytes.
		StringBuilder igc = new StringBuilder("AXAA\r\n");
		for (int i = 0; i < 5000; i++)
			igc.append(String.format("B%06d4630000N00800000EA0100001000\r\n", i));
		byte[] bytes = igc.toString().getBytes();
		t.setFileBytes(bytes);
		// The track bytes are returned so a caller can compare them with what comes back after a
		// round trip.
		assertTrue(FlightDb.insertFlight(db, f, t) > 0);
		return bytes;
	}

	/** Every column of the rows the query gives, as text. */
	static String rows(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		StringBuilder sb = new StringBuilder();
		// Each row becomes one line of space-separated name=value pairs, a NULL column prints as
		// "null", and a query with no rows gives "".
		while (c.moveToNext())
			for (int i = 0; i < c.getColumnCount(); i++)
				sb.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(i + 1 < c.getColumnCount() ? " " : "\n");
		c.close();
		return sb.toString();
	}

	static String logbook(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		for (String table : TABLES.split(" "))
			sb.append(rows(db, "select * from " + table + " where dt_mod > 0"));
		// The track is dumped by listed columns, without its file data and without the dt_mod
		// filter, and its bytes are checked separately.
		return sb.append(rows(db, "select id, flight_id, file_name, md5, file_size, uid, dt_mod from track")).toString();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls for at most 300 rounds of 50 ms (about 15 s), then returns without failing, so the
		// caller's assertion reports a timeout; idling the main looper lets posted UI work such as
		// dialogs and toasts run.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Picks a sync menu item of the logbook and returns the message shown when it is done. */
	static String menu(FlightsActivity a, int item) throws InterruptedException {
		shadowOf(a).clickMenuItem(item);
		// The progress dialog shown on the click is kept, so the wait ends once a different
		// dialog, the result message, becomes the latest.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
		return TracksActivityTest.message();
	}

	@Test
	public void flightSynchronizedAndBackIntoAnEmptyLogbook() throws Exception {
		byte[] igc = flightWithTrack(fdb.database);
		// Taken before any sync; after the second device syncs, its dump must equal this one, ids,
		// uids and dt_mod included.
		String before = logbook(fdb.database);
		fdb.isStarted();
		FlightsActivity a = Robolectric.buildActivity(FlightsActivity.class).setup().get();
		assertEquals("Synchronization finished OK", menu(a, R.id.synchronize));

		// flights() wipes the app storage and opens a new, empty logbook, which acts as a second
		// device with the same login.
		fdb = FlightActivityTest.flights();
		assertEquals("", logbook(fdb.database));
		a = Robolectric.buildActivity(FlightsActivity.class).setup().get();
		assertEquals("Synchronization finished OK", menu(a, R.id.synchronize));
		assertEquals(before, logbook(fdb.database));
		// Track id 1 is the only track, so the downloaded bytes must match the generated IGC
		// exactly.
		assertArrayEquals(igc, FlightsActivity.loadTrackBytes(a, 1));
		assertEquals("Hill", TracksActivityTest.text(TracksActivityTest.row(a.findViewById(R.id.flights_list), 0), R.id.start_name));
	}

	@Test
	public void deletionReachesTheOtherDevice() throws Exception {
		flightWithTrack(fdb.database);
		File other = new File(AltAir.baseDir, "other.sqlite3");
		// A second database file in the same base directory; FlightDbHelper.onCreate gives it the
		// logbook schema.
		SQLiteDatabase b = SQLiteDatabase.openOrCreateDatabase(other, null);
		new FlightDbHelper(RuntimeEnvironment.getApplication()).onCreate(b);
		assertTrue(CloudSync.syncIncremental(fdb.database));
		// The first device pushes its changes, then the second one pulls everything with a full
		// sync.
		assertTrue(CloudSync.syncFull(b));
		assertEquals(logbook(fdb.database), logbook(b));

		FlightDb.deleteFlight(fdb.database, FlightDb.queryFlightById(fdb.database, 1));
		assertTrue(CloudSync.syncIncremental(fdb.database));
		// Both devices sync incrementally after the deletion, and the second then has no flight or
		// track rows left.
		assertTrue(CloudSync.syncIncremental(b));
		assertEquals("", rows(b, "select id from flight") + rows(b, "select id from track"));
		assertEquals(logbook(fdb.database), logbook(b));
	}

	@Test
	public void wrongPasswordRefusedAndNothingChanges() throws Exception {
		flightWithTrack(fdb.database);
		FlightsActivity a = Robolectric.buildActivity(FlightsActivity.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.check_connection);
		await(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Connection is OK", ShadowToast.getTextOfLatestToast());

		// The stored MD5 of "wrong" no longer matches the server's, so both the connection check
		// and the sync fail.
		login("wrong");
		shadowOf(a).clickMenuItem(R.id.check_connection);
		// The toast count adds up within the test, so the second check waits for 2.
		await(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Connection error!", ShadowToast.getTextOfLatestToast());
		// The pilot table is included, so a refused sync must leave it unchanged as well.
		String before = logbook(fdb.database) + rows(fdb.database, "select * from pilot");
		assertEquals("Synchronization error!", menu(a, R.id.synchronize));
		assertEquals(before, logbook(fdb.database) + rows(fdb.database, "select * from pilot"));
	}

	@Test
	public void largeTrackDeflatedToOneBase64LineAndBack() throws Exception {
		byte[] track = new byte[2000000];
		// Each byte takes character i % 36 of the 36-character line, which makes the data very
		// repetitive and easy to deflate.
		for (int i = 0; i < track.length; i++)
			track[i] = (byte) "B1200004630000N00800000EA0100001000\n".charAt(i % 36);
		String packed = CloudSync.deflateToBase64String(track);
		// Packed text must be under a tenth of the input, that is under 200000 characters.
		assertTrue(packed.length() * 10 < track.length);
		// No line breaks, so the packed track fits in one JSON string.
		assertFalse(packed.contains("\n"));
		assertArrayEquals(track, CloudSync.inflateToBytes(packed));
		// Non-ASCII text must survive deflateString and inflateToString unchanged.
		assertEquals("Grat über Tal", CloudSync.inflateToString(CloudSync.deflateString("Grat über Tal")));
	}

	@Test
	public void foreignKeysSentAsUidsAndMissingRowsAsNull() throws Exception {
		SQLiteDatabase db = fdb.database;
		GliderTypeRecord type = new GliderTypeRecord();
		type.name = "Single";
		type.code = "sg";
		GliderRecord glider = new GliderRecord();
		glider.name = "Red wing";
		glider.typeId = type.insert(db);
		// No vendor row is created with id 99, so the reference has nothing to point at and is
		// expected as JSON null.
		glider.vendorId = 99;
		glider.insert(db);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// writeTableJson writes only the "glider" member, so the braces around it make a parsable
		// object.
		out.write('{');
		CloudSync.writeTableJson(db, out, "glider", 0, GliderRecord.foreignKeys);
		out.write('}');
		JSONObject row = new JSONObject(out.toString()).getJSONArray("glider").getJSONObject(0);
		// type.uid is filled in by insert, and type_id carries that uid rather than the row id;
		// rowid likewise carries the glider's uid.
		assertEquals(type.uid, row.getString("type_id"));
		assertTrue(row.isNull("vendor_id"));
		assertEquals(glider.uid, row.getString("rowid"));
	}
}
