/*
 * Drives the XContest upload screen end to end against a ContestServer running in the test, with
 * the static upload URL and the stored login pointed at it. Each test writes an IGC file, opens
 * the upload screen from the first row of a tracklog or flights list with open, fills in a
 * take-off name, and uploads with upload. It then checks both the screen's result fields and what
 * the server recorded. setUp clears the shared base directory and starts a new server before every
 * test, and tearDown stops it, so each test's first flight gets id 1.
 */
package app.altair;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import altair.model.Track;
import app.contest.XContestActivity;
import app.contest.XContestUploader;
import app.utils.StreamUtils;
import contest.ContestServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class XContestTest {
	ContestServer server;

	@Before
	public void setUp() throws Exception {
		Host.delete(new File(AltAir.baseDir)); // its path is fixed when AltAir loads, so tests share it
		// Port 0 lets the system pick a free port; url() then gives the address used by the
		// uploader and the checks.
		server = new ContestServer(0);
		// The stored login below must match this account; wrongPasswordEndsInTheFailureMessage
		// changes the password here to force a refusal.
		server.accounts.put("pilot", "secret");
		// Take-off sites known to the server, as latitude and longitude in degrees; an upload
		// naming anything else is refused.
		server.sites.put("Ridge", new double[] {46.01, 8});
		server.sites.put("Far hill", new double[] {46.5, 8});
		// UPLOAD_URL is static, so every upload in these tests reaches this server.
		XContestUploader.UPLOAD_URL = server.url() + "/upload";
		// The login must match the account above, and the glider values come back in the stored
		// flight, with fai-3 read back as FAI-3.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("xcontest_login", "pilot").putString("xcontest_password", "secret")
				.putString("glider_type", "Wing").putString("glider_fai_class", "fai-3").commit();
	}

	@After
	public void tearDown() {
		// Stopping the server lets the next test's new server start with no flights.
		server.stop();
	}

	/** Opens the upload screen from the "xcontest" item of the screen's first row. */
	static ActivityController<XContestActivity> open(Class<? extends TracksActivity> screen) {
		// setup() takes the activity through create, start and resume, so the list is filled
		// before pick runs the xcontest action on row 0; the intent that action started then
		// builds the upload screen.
		TracksActivity a = Robolectric.buildActivity(screen).setup().get();
		TracksActivityTest.pick(a.findViewById(R.id.flights_list), 0, R.string.xcontest);
		return Robolectric.buildActivity(XContestActivity.class, shadowOf(a).getNextStartedActivity()).setup();
	}

	/** Taps Upload with the take-off name and returns the message of the answer's dialog. */
	static String upload(XContestActivity x, String takeoff) throws InterruptedException {
		((EditText) x.findViewById(R.id.takeoff_name)).setText(takeoff);
		x.findViewById(R.id.upload).performClick();
		// Waits at most 100 rounds of 100 ms while a progress dialog is the latest dialog. Each
		// round idles the main looper, so the upload's result can reach the UI thread and replace
		// the progress dialog with the answer dialog.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		return TracksActivityTest.message();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void trackUploadedFromTheTracklogScreen() throws Exception {
		// The tracklog screen lists files from the current year's folder under tracksDir.
		TrackFiles.write(new File(AltAir.tracksDir + "/" + TrackFiles.year()), "rec.igc");
		XContestActivity x = open(TracksActivity.class).get();
		((EditText) x.findViewById(R.id.comment)).setText("thermals");
		// The new server has no flights yet, so this upload gets id 1.
		String url = server.url() + "/flights/1";
		assertEquals("Uploaded successfully\n" + url, upload(x, "ridge"));
		assertEquals("1", text(x, R.id.flight_id));
		assertEquals(url, text(x, R.id.flight_url));
		JSONObject f = new JSONObject(StreamUtils.readString(new URL(url).openStream()));
		assertEquals("10:00:50", f.getString("takeoff_time"));
		assertEquals("Ridge", f.getString("takeoff"));
		assertEquals("FAI-3", f.getString("fai_class"));
		assertEquals("Wing", f.getString("glider_name"));
		assertEquals("thermals", f.getString("comment"));
		assertEquals("rec.igc", f.getString("file"));

		x.findViewById(R.id.flight_url).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // copy
		// Idling runs the work posted by the click before the clipboard is read.
		ShadowLooper.idleMainLooper();
		assertEquals(url, ((ClipboardManager) x.getSystemService(Activity.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		x.findViewById(R.id.flight_url).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // open
		ShadowLooper.idleMainLooper();
		// Opening the link starts a VIEW intent that carries the flight URL.
		Intent view = shadowOf(x).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
	}

	@Test
	public void takeoffTheServerAsksForChosenInASpinner() throws Exception {
		FlightDb fdb = FlightActivityTest.flights();
		Track track = new Track();
		track.fileName = "flight.igc";
		track.setFileBytes(Files.readAllBytes(TrackFiles.write(new File(AltAir.baseDir), "flight.igc").toPath()));
		// Stores the track with a flight entry, so the flights screen's first row has a file to
		// upload.
		FlightDb.insertFlight(fdb.database, new FlightDb.FlightEntry(), track);
		fdb.isStarted();
		ActivityController<XContestActivity> c = open(FlightsActivity.class);
		// The file behind file_path must survive the recreation below and be removed once the
		// screen is destroyed.
		File tmp = new File(c.get().getIntent().getStringExtra("file_path"));
		c = c.recreate(); // rotated
		assertTrue(tmp.exists());

		// An unknown take-off name is refused by the server, and nothing is stored.
		assertEquals("Uploading error\nUnknown take-off: Nowhere", upload(c.get(), "Nowhere"));
		assertTrue(server.flights.isEmpty());
		// After the refusal the screen holds a spinner as the second child of linear_layout; its
		// item at position 1 is reused below as the text for Far hill.
		Spinner s = (Spinner) ((LinearLayout) c.get().findViewById(R.id.linear_layout)).getChildAt(1);
		// Feeding the same field again, with a null option first, checks two things: the null is
		// skipped, leaving two items, and the selected flag picks Ridge.
		c.get().showAdditionalData(Collections.singletonMap("flight[takeoff]", new JSONObject().put("type", "options") // again, after a null entry
				.put("name", "flight[takeoff]").put("options", new JSONArray().put(JSONObject.NULL)
						.put(new JSONObject().put("value", "Ridge").put("text", "Ridge (1.1 km)").put("selected", true))
						.put(new JSONObject().put("value", "Far hill").put("text", s.getItemAtPosition(1)))).toString()));
		ShadowLooper.idleMainLooper();
		assertEquals(2, s.getCount());
		assertEquals("Ridge (1.1 km)", s.getSelectedItem());
		s.setSelection(1);
		ShadowLooper.idleMainLooper();
		// The typed name is still Nowhere, yet the upload succeeds and the server stores Far hill,
		// so the spinner's choice is what gets sent.
		assertEquals("Uploaded successfully\n" + server.url() + "/flights/1", upload(c.get(), "Nowhere"));
		assertEquals("Far hill", server.flights.get(0).getString("takeoff"));
		assertEquals("flight.igc", server.flights.get(0).getString("file"));
		// Destroying the screen deletes the file that was kept across the recreation.
		c.pause().stop().destroy();
		assertFalse(tmp.exists());
	}

	@Test
	public void wrongPasswordEndsInTheFailureMessage() throws Exception {
		// The account's password no longer matches the stored "secret".
		server.accounts.put("pilot", "other");
		TrackFiles.write(new File(AltAir.tracksDir + "/" + TrackFiles.year()), "rec.igc");
		XContestActivity x = open(TracksActivity.class).get();
		assertEquals("Uploading error\nWrong login or password", upload(x, "Ridge"));
		assertTrue(server.flights.isEmpty());
		// flight_id stays empty when the upload fails.
		assertEquals("", text(x, R.id.flight_id));
	}
}
