/*
 * Tests the track list screen on two IGC files written by TrackFiles, of which only rec.igc is
 * entered into TrackDatabase. The row of the stored track shows its statistics, and the other row
 * shows none. Static helpers render a row through the adapter, read a TextView in it, tap a row
 * and choose a menu item by its string resource, and read the message of the latest dialog. The
 * single test then analyses, comments, returns and deletes the first row, in that order.
 */
package app.altair;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TracksActivityTest {
	/**
	 * Builds a new row view through the adapter with no view to reuse, so it reflects the
	 * adapter's data at the moment of the call.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps a row and picks the item of its menu with the given label. */
	static void pick(ListView list, int position, int label) {
		list.performItemClick(row(list, position), position, position);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The menu item is matched by its label text rather than by its position, and if no label
		// matches, nothing is clicked.
		CharSequence[] items = shadowOf(menu).getItems();
		String wanted = list.getContext().getString(label);
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(wanted))
				shadowOf(menu).clickOnItem(i);
		ShadowLooper.idleMainLooper();
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void recordedTrackListedAnalysedCommentedReturnedAndDeleted() throws Exception {
		Host.delete(new File(AltAir.baseDir)); // its path is fixed when AltAir loads, so tests share it
		File dir = new File(AltAir.tracksDir + "/" + TrackFiles.year());
		TrackFiles.write(dir, "rec.igc");
		TrackFiles.write(dir, "other.igc");
		// Only rec.igc is stored in the track database, so only its row carries statistics.
		assertTrue(TrackDatabase.saveTrack(RuntimeEnvironment.getApplication(), "rec.igc", dir.getPath()) > 0);

		TracksActivity a = Robolectric.buildActivity(TracksActivity.class).setup().get();
		ListView list = a.findViewById(R.id.flights_list);
		assertEquals(2, list.getAdapter().getCount());
		View r = row(list, 0);
		assertEquals("rec.igc", text(r, R.id.track_file_name));
		assertEquals("10:10", text(r, R.id.duration));
		// 6.0 km is 60 steps of 100 m north, and 800 m is the 500 m start plus 60 climbs of 5 m.
		assertEquals("6.0", text(r, R.id.distance));
		assertEquals("800", text(r, R.id.altitude));
		assertEquals("other.igc", text(row(list, 1), R.id.track_file_name));
		// The file that was never stored is still listed, but with an empty duration.
		assertEquals("", text(row(list, 1), R.id.duration));

		pick(list, 0, R.string.analyze);
		assertTrue(message(), message().contains("duration: 10:10"));

		pick(list, 0, R.string.comment);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText("thermals");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("thermals", text(row(list, 0), R.id.comment));

		pick(list, 0, R.string.show_on_map);
		// Show on map finishes with result code 1 and the track's full path in the "files" extra.
		assertEquals(1, shadowOf(a).getResultCode());
		assertArrayEquals(new String[] {dir.getPath() + "/rec.igc"}, shadowOf(a).getResultIntent().getStringArrayExtra("files"));

		// A fresh screen is set up for the delete step.
		a = Robolectric.buildActivity(TracksActivity.class).setup().get();
		list = a.findViewById(R.id.flights_list);
		pick(list, 0, R.string.delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Deleting moves the file into trashDir and drops its row, which leaves other.igc first.
		assertTrue(new File(AltAir.trashDir, "rec.igc").exists());
		assertFalse(new File(dir, "rec.igc").exists());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("other.igc", text(row(list, 0), R.id.track_file_name));
	}
}
