/*
 * Lists tracklog files from the current year's folder together with the flight records the
 * database returns for the past year, lets the user tick rows, and runs actions on one or many of
 * them. reloadList fills the adapter's Track list: database records come first, then any directory
 * files that no record claims. getView binds each row and records ticked rows in the shared
 * selectedPositions map, which getSelectedFiles and getSelectedItems turn back into paths or
 * tracks. A per-row dialog and the options menu dispatch to the actions, and dbHelper must be
 * opened in onCreate before the first reload.
 */
package app.altair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.altair.FlightDb.FlightEntry;
import altair.model.FlightRecord;
import altair.model.TimeUtils;
import jk.altair.airspace.TrackAnalyzer;
import jk.altair.airspace.TrackReader;
import app.coord.IgcReader.IgcPoint;
import app.contest.XContestActivity;

public class TracksActivity extends AltAirActivityBase implements
		AdapterView.OnItemClickListener {
	/**
	 * Caches the row's child views so recycled rows skip findViewById; it is stored as the row
	 * view's tag.
	 */
	private static class ViewHolder {
		TextView dateView;
		TextView fileNameView;
		TextView durationView;
		TextView distanceView;
		TextView altitudeView;
		TextView altitudeDiffView;
		CheckBox selectedBox;
		TextView startNameView;
		TextView commentView;
		ImageView flagView;
	}

	/**
	 * One list row, backed by a database record, a bare file found in the folder, or both;
	 * selected mirrors the row checkbox, and position is written by getView each time the row is
	 * bound.
	 */
	static class Track {
		final String fileName;
		final String dirPath;
		final String filePath;
		final FlightEntry flight;
		/**
		 * Shared by every Track and never reset here, so rows without a record get ids -1, -2, -3
		 * and so on across reloads and cannot collide with positive database ids.
		 */
		static long nextLocalId = -1;
		final long id;
		String startName;
		boolean selected = false;
		int position;

		public Track(FlightEntry flight, String fileName, String dirPath,
				String filePath, boolean selected) {
			this.fileName = fileName;
			this.dirPath = dirPath;
			this.filePath = filePath;
			this.selected = selected;
			this.flight = flight;
			// Tracks without a DB record get negative local ids
			this.id = (flight != null && flight.id != -1) ? flight.id
					: nextLocalId--;
		}
	}

	TrackAdapter adapter;
	final ArrayList<Track> tracks = new ArrayList<Track>();
	/**
	 * Keys are adapter positions, not ids, and the value is always true; a key is removed when its
	 * row is unticked, so size() is the number of ticked rows that have been bound.
	 */
	Map<Integer, Boolean> selectedPositions = new ConcurrentHashMap<Integer, Boolean>();
	private TrackDatabase dbHelper = new TrackDatabase(this);
	String tracksDir = null;
	boolean showUnlisted = true;

	/**
	 * Reads a static int field by name through reflection, which is how getView turns a country
	 * code into a drawable id; the object passed to getInt is ignored for a static field, and any
	 * failure, such as a missing field, yields -1.
	 */
	public static int getIntConstant(String name, Class<?> clazz) {
		try {
			Field f = clazz.getDeclaredField(name);
			return f.getInt(f);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static void startXContest(Activity activity, String trackName,
			String trackPath) {
		startXContest(activity, trackName, trackPath, false);
	}

	/**
	 * Passes the track name and path, the optional glider preferences and the stored login to the
	 * upload screen; delete adds a flag telling that screen the file is temporary.
	 */
	public static void startXContest(Activity activity, String trackName,
			String trackPath, boolean delete) {
		Intent intent = new Intent(activity, XContestActivity.class);
		intent.putExtra("file_name", trackName);
		intent.putExtra("file_path", trackPath);
		if (delete) {
			intent.putExtra("delete_tmp_file", true);
		}
		String type = AltAir.getPrefString("glider_type");
		if (type != null) {
			intent.putExtra("glider_name", type);
		}
		String class_type = AltAir.getPrefString("glider_fai_class");
		if (class_type != null) {
			intent.putExtra("fai_class", class_type);
		}
		String login = AltAir.getPrefString("xcontest_login");
		String password = AltAir.getPrefString("xcontest_password");
		intent.putExtra("login", login);
		intent.putExtra("password", password);
		activity.startActivity(intent);
	}

	/**
	 * Only flips the flag and rebinds the row if it is on screen; getView then adds the position
	 * to selectedPositions, so a row that is off screen joins the map only once it is scrolled
	 * into view and bound.
	 */
	private void setItemSelected(Track trackItem, boolean selected) {
		ListView view = (ListView) findViewById(R.id.flights_list);
		trackItem.selected = selected;
		int firstVisibleItem = view.getFirstVisiblePosition();
		int lastVisibleItem = view.getLastVisiblePosition();
		for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
			Object obj = view.getItemAtPosition(i);
			if (trackItem == obj) {
				View selectedView = view.getChildAt(i - firstVisibleItem);
				view.getAdapter().getView(i, selectedView, view);
				break;
			}
		}
	}

	/**
	 * Rebinding each visible row pushes the cleared flag into its checkbox; getView detaches the
	 * listener first, so this does not fire checkListener.
	 */
	private void clearSelection() {
		selectedPositions.clear();
		for (Track t : tracks) {
			t.selected = false;
		}
		ListView view = (ListView) findViewById(R.id.flights_list);
		int firstVisibleItem = view.getFirstVisiblePosition();
		int lastVisibleItem = view.getLastVisiblePosition();
		for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
			View selectedView = view.getChildAt(i - firstVisibleItem);
			view.getAdapter().getView(i, selectedView, view);
		}
	}

	/**
	 * startTime is in seconds while time is in milliseconds, hence the division; rows without a
	 * database record have no start time and are never picked.
	 */
	private void selectSince(long time) {
		for (Track t : tracks) {
			if (t.flight != null && t.flight.startTime >= (time / 1000)) {
				setItemSelected(t, true);
			}
		}
	}

	static void setMenuItemVisible(Menu menu, int itemId, boolean visible) {
		MenuItem item = menu.findItem(itemId);
		if (item != null) {
			item.setVisible(visible);
		}
	}

	private void selectToday() {
		// 24*3600*1000 is 86,400,000 ms, so this picks flights started in the last 24 hours rather
		// than since midnight.
		selectSince(System.currentTimeMillis() - 24 * 3600 * 1000);
	}

	private void selectWeek() {
		// The product, 604,800,000, still fits in an int.
		selectSince(System.currentTimeMillis() - 24 * 3600 * 1000 * 7);
	}

	private void selectMonth() {
		// The long literal is needed here: 30 days is 2,592,000,000 ms, which exceeds
		// Integer.MAX_VALUE and would wrap negative in int arithmetic.
		selectSince(System.currentTimeMillis() - 24L * 3600 * 1000 * 30);
	}

	public SQLiteDatabase getDatabase() {
		return dbHelper.db;
	}

	/**
	 * A readable file is moved into the trash folder under its bare file name; the database step
	 * runs only for rows that have a record.
	 */
	protected void deleteFlight(SQLiteDatabase db, Track track) {
		File file = resolveFile(track);
		if (file != null && file.canRead()) {
			file.renameTo(new File(AltAir.trashDir + "/" + track.fileName));
		}
		if (track.flight != null) {
			dbHelper.setName(track.flight.uid);
		}
	}

	/**
	 * Picking "show on map" for one row returns that row as the only selection and closes the
	 * activity.
	 */
	protected void openFlight(final Track track, final View item_view,
			final int position) {
		selectAndReturn(track);
	}

	protected void updateComment(final Track track, String comment) {
		dbHelper.updateComment(track.flight, comment);
		refresh();
	}

	/**
	 * Rebuilds the rows from scratch, and the order matters: database rows are added first, and
	 * each folder name they match is blanked so the second pass skips it. For example, with
	 * tracksDir "/t" and a record whose trackFileName is "a.igc", the folder entry "a.igc" is
	 * blanked and no duplicate bare row appears. selectedFiles, usually paths, is how ticks
	 * survive the rebuild.
	 */
	void reloadList(String[] selectedFiles, boolean showUnlisted) {
		// List tracks
		String[] names = new File(tracksDir + "/").list();
		// Clearing the adapter also empties the tracks list it wraps; selectedPositions is cleared
		// because positions change, and getView refills it from each row's selected flag.
		adapter.clear();
		selectedPositions.clear();
		// Load items from DB.
		FlightEntry[] records = loadTracks(0);
		for (int i = 0; i < records.length; i++) {
			FlightEntry rec = records[i];
			String trackFileName = records[i].trackFileName;
			String trackFilePath = records[i].trackFilePath;
			String trackFileDir = records[i].trackFileDir;
			boolean selected = isSelected(selectedFiles, trackFileName,
					trackFilePath);
			Track t = new Track(rec, trackFileName, trackFileDir, trackFilePath,
					selected);
			t.startName = records[i].trackFileMd5;
			adapter.add(t);
			// Hide already loaded items
			if (names != null) {
				for (int n = 0; n < names.length; n++) {
					String name = names[n];
					String path = tracksDir + "/" + name;
					if ((trackFileName != null && trackFileName.equals(name))
							|| (trackFilePath != null && trackFilePath
									.equals(path))
							|| (trackFileName != null && path.equals(tracksDir
									+ "/" + trackFileName))) {
						names[n] = "";
					}
				}
			}
		}
		// Load other items from dir
		if (showUnlisted && names != null) {
			// Reverse lexical order lists the newest files first when names sort by date; blanked
			// entries sort to the end and are skipped below.
			Arrays.sort(names, Collections.reverseOrder());
			int selected_item_position = -1;
			for (int i = 0; i < names.length; i++) {
				if (names[i] == null || names[i].length() == 0) {
					continue;
				}
				String name = names[i];
				String path = tracksDir + "/" + name;
				boolean selected = false;
				if (selectedFiles != null && selectedFiles.length >= 0) {
					for (int s = 0; s < selectedFiles.length; s++) {
						String selected_file = selectedFiles[s];
						if (selected_file != null
								&& selected_file.equals(path)) {
							selected = true;
							break;
						}
					}
				}
				Track t = new Track(null, name, tracksDir, path, selected);
				adapter.add(t);
				// The first ticked bare file is remembered so the list can scroll to it after the
				// loop.
				if (selected_item_position == -1 && selected) {
					selected_item_position = adapter.getPosition(t);
				}
			}
			Log.d("selected_item_position", "" + selected_item_position);
			if (selected_item_position != -1) {
				ListView tracks_list = (ListView) findViewById(R.id.flights_list);
				tracks_list.setSelection(selected_item_position);
			}
		}
	}

	/**
	 * A selected entry counts as a match if it equals the record's file name, its stored path, or
	 * tracksDir joined with the name; null entries are logged and skipped, and a null array gives
	 * false.
	 */
	boolean isSelected(String[] selectedFiles, String trackFileName,
			String trackFilePath) {
		boolean selected = false;
		if (selectedFiles != null && selectedFiles.length >= 0) {
			for (int i = 0; i < selectedFiles.length; i++) {
				String selected_file = selectedFiles[i];
				if (selected_file == null) {
					AltAir.log("flights", "selected_file is null");
					continue;
				}
				if ((trackFileName != null && selected_file
						.equals(trackFileName))
						|| (trackFilePath != null && selected_file
								.equals(trackFilePath))
						|| (trackFileName != null && selected_file
								.equals(tracksDir + "/" + trackFileName))) {
					selected = true;
					break;
				}
			}
		}
		return selected;
	}

	FlightEntry[] loadTracks(long timestampMillis) {
		// The cut-off is now minus 365 days in seconds (31,536,000 s), so the database helper
		// returns only records from roughly the last year.
		long timestamp = System.currentTimeMillis() / 1000 - 365 * 24 * 3600;
		FlightEntry records[] = dbHelper.getTracks(timestamp);
		return records;
	}

	/**
	 * Tries the stored full path first, then dirPath joined with fileName; the file returned may
	 * still be unreadable, so callers check canRead themselves, and null comes back only when
	 * neither a name nor a path is known.
	 */
	File resolveFile(Track track) {
		if (track.filePath == null && track.fileName == null) {
			return null;
		}
		File file = null;
		if (track.filePath != null) {
			file = new File(track.filePath);
		}
		if (file != null && file.canRead()) {
			return file;
		}
		if (track.dirPath != null && track.fileName != null) {
			file = new File(track.dirPath, track.fileName);
		}
		if (file != null && file.canRead()) {
		}
		return file;
	}

	/**
	 * The transaction covers only the database work; file moves into the trash happen as they go
	 * and are not undone if a later step throws. Afterwards the list of paths is shown, the
	 * selection is dropped, and the list reloads.
	 */
	protected void confirmDelete(final SQLiteDatabase db, final Track[] tracks) {
		new File(AltAir.trashDir).mkdirs();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("delete");
		builder.setMessage("delete selected files?");
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						StringBuffer sb = new StringBuffer();
						try {
							db.beginTransaction();
							sb.append("Files: \n");
							for (int i = 0; i < tracks.length; i++) {
								deleteFlight(db, tracks[i]);
								sb.append(tracks[i].filePath);
								sb.append("\n");
							}
							sb.append("\n\n").append("moved to Trash");
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
						AltAir.showAlertText(TracksActivity.this,
								R.string.tracklogs, sb.toString());
						selectedPositions.clear();
						refresh();
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Result code 1 carries the selected paths under "files"; the array is null when nothing is
	 * selected and may hold null slots, as getSelectedFiles explains.
	 */
	protected void returnSelectedFiles() {
		String[] selected_files = getSelectedFiles();
		Intent intent = new Intent();
		intent.putExtra("files", selected_files);
		this.setResult(1, intent);
		finish();
	}

	/**
	 * Relies on track.position, which getView sets, to map the row back into selectedPositions.
	 */
	protected void selectAndReturn(final Track track) {
		selectedPositions.clear();
		selectedPositions.put(track.position, true);
		returnSelectedFiles();
	}

	/**
	 * Prefers the copy under the current year folder and falls back to the stored path; the upload
	 * screen is started only if one of the two is readable.
	 */
	protected void openTrackLog(final Track track, final View view,
			final int position) {
		String fileName = track.fileName;
		String filePath = tracksDir + "/" + track.fileName;
		File trackLogFile = new File(filePath);
		if (!trackLogFile.canRead() && track.filePath != null) {
			AltAir.logInfo(trackLogFile.getAbsolutePath()
					+ " - tracklog couldn't be read");
			trackLogFile = new File(track.filePath);
			filePath = track.filePath;
		}
		if (!trackLogFile.canRead()) {
			AltAir.logInfo(trackLogFile.getAbsolutePath()
					+ " - tracklog couldn't be read. Exit.");
			Toast.makeText(this, "Tracklog couldn't be read", Toast.LENGTH_LONG)
					.show();
			return;
		}
		startXContest(this, fileName, filePath);
	}

	/**
	 * The track is read only from the current folder; if that yields no points, only the database
	 * record, if any, and the file name and path are shown.
	 */
	protected void analyzeFlight(final Track track, final View view,
			final int position) {
		List<IgcPoint> points = TrackReader.read(tracksDir + "/"
				+ track.fileName);
		StringBuilder result = new StringBuilder();
		if (points != null) {
			FlightRecord stats = new FlightRecord();
			TrackAnalyzer.analyze(points, stats);
			result.append("start time: ")
					.append(TimeUtils.formatDate(stats.startTime)).append("\n");
			result.append("duration: ")
					.append(TimeUtils.formatDuration(stats.duration));
			result.append("\n\n").append(stats.describeWith("\n", ";", "="));
		}
		if (track.flight != null) {
			result.append("\n\n").append(track.flight.describeWith("\n", ";", "="));
		}
		result.append("\n\nfile_name: ").append(track.fileName);
		result.append("\nfile_path: ").append(track.filePath);
		AltAir.showMessage(this, "Analyze", result.toString());
	}

	protected void deleteItem(final Track track, final View view,
			final int position) {
		confirmDelete(dbHelper.db, new Track[] { track });
	}

	/**
	 * Comments live in the database record, so bare files are refused; updateComment already
	 * reloads the list.
	 */
	protected void editComment(final Track track, final View view,
			final int position) {
		if (track.flight == null) {
			Toast.makeText(this, "Can't set comment", Toast.LENGTH_LONG).show();
			return;
		}
		AltAir.promptTextCancelable(this, (String) getText(R.string.comment),
				track.flight != null ? track.flight.comment : "", true,
				new AltAir.InputCallback() {
					public void onTextEntered(String text) {
						updateComment(track, text);
						refresh();
					}
				});
	}

	/**
	 * Captures the current selection as paths before reloadList rebuilds the rows, so ticks
	 * survive the reload.
	 */
	void refresh() {
		String[] selectedFiles = getSelectedFiles();
		reloadList(selectedFiles, showUnlisted);
	}

	/**
	 * Uses the same folder-then-stored-path fallback as openTrackLog but checks nothing before
	 * starting the flight screen; refresh runs right away, not when that screen returns.
	 */
	protected void addToFlightsDb(final Track track, final View view,
			final int position) {
		String fileName = track.fileName;
		String filePath = tracksDir + "/" + track.fileName;
		File trackLogFile = new File(filePath);
		if (!trackLogFile.canRead() && track.filePath != null) {
			trackLogFile = new File(track.filePath);
			filePath = track.filePath;
		}
		FlightActivity.startWithFile(this, filePath);
		refresh();
	}

	int selectedCount() {
		return selectedPositions.size();
	}

	protected void deleteSelected() {
		confirmDelete(dbHelper.db, getSelectedItems());
	}

	/**
	 * The array is sized to the map, so any skipped entry leaves a trailing null slot; an empty
	 * selection returns null rather than an empty array.
	 */
	String[] getSelectedFiles() {
		if (selectedPositions.size() <= 0) {
			return null;
		}
		String[] files = new String[selectedPositions.size()];
		int n = 0;
		for (Map.Entry<Integer, Boolean> entry : selectedPositions.entrySet()) {
			int i = entry.getKey();
			if (entry.getValue() != true) {
				continue;
			}
			Track item = adapter.getItem(i);
			if (item == null) {
				continue;
			}
			files[n] = item.filePath;
			Log.d("selected", item.filePath + " " + i);
			n++;
		}
		return files;
	}

	/**
	 * Same walk as getSelectedFiles but returns the rows; callers skip null slots, as the
	 * add_to_flights menu case does.
	 */
	Track[] getSelectedItems() {
		if (selectedPositions.size() <= 0) {
			return null;
		}
		Track[] items = new Track[selectedPositions.size()];
		int n = 0;
		for (Map.Entry<Integer, Boolean> entry : selectedPositions.entrySet()) {
			int i = entry.getKey();
			if (entry.getValue() != true) {
				continue;
			}
			Track item = adapter.getItem(i);
			if (item == null) {
				continue;
			}
			items[n] = item;
			Log.d("selected", item.filePath + " " + i);
			n++;
		}
		return items;
	}

	public class TrackAdapter extends ArrayAdapter<Track> {

		/**
		 * Reads the row position from the checkbox tag set in getView and keeps the map and the
		 * row's flag in step with a tick made by the user.
		 */
		CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton view, boolean checked) {
				int position = (Integer) view.getTag();
				if (checked) {
					Log.d("select", Integer.toString(position));
					selectedPositions.put(position, true);
				} else {
					Log.d("unselect", Integer.toString(position));
					selectedPositions.remove(position);
				}
				Track item = adapter.getItem(position);
				item.selected = checked;
			}
		};

		public TrackAdapter(Context context, ArrayList<Track> items) {
			super(context, R.layout.flight_list_item, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder view_holder;
			if (convertView == null) {
				view_holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.flight_list_item, parent, false);
				view_holder.dateView = (TextView) convertView
						.findViewById(R.id.date);
				view_holder.fileNameView = (TextView) convertView
						.findViewById(R.id.track_file_name);
				view_holder.durationView = (TextView) convertView
						.findViewById(R.id.duration);
				view_holder.distanceView = (TextView) convertView
						.findViewById(R.id.distance);
				view_holder.altitudeView = (TextView) convertView
						.findViewById(R.id.altitude);
				view_holder.altitudeDiffView = (TextView) convertView
						.findViewById(R.id.altitude_diff);
				view_holder.selectedBox = (CheckBox) convertView
						.findViewById(R.id.selected);
				view_holder.startNameView = (TextView) convertView
						.findViewById(R.id.start_name);
				view_holder.commentView = (TextView) convertView
						.findViewById(R.id.comment);
				view_holder.flagView = (ImageView) convertView
						.findViewById(R.id.flag);
				convertView.setTag(view_holder);
			} else {
				view_holder = (ViewHolder) convertView.getTag();
			}
			Track item = getItem(position);
			if (item == null) {
				return convertView;
			}
			item.position = position;
			view_holder.dateView
					.setText(item.flight != null ? TimeUtils
							.formatDate(item.flight.startTime) : "");
			view_holder.fileNameView.setText(item.fileName);
			view_holder.durationView
					.setText(item.flight != null ? TimeUtils
							.formatDuration(item.flight.duration) : "");
			view_holder.distanceView
					.setText(item.flight != null && item.flight.distance != 0 ? TimeUtils
							.formatOneDecimal(item.flight.distance) : "");
			// -10000 acts as the no-value marker for altitude, so such rows stay blank, as do a
			// zero distance and a zero altitude difference.
			view_holder.altitudeView
					.setText(item.flight != null
							&& item.flight.altMax != -10000 ? TimeUtils
							.formatRounded(item.flight.altMax) : "");
			view_holder.altitudeDiffView
					.setText(item.flight != null && item.flight.altDif != -10000
							&& item.flight.altDif != 0 ? TimeUtils
							.formatRounded(item.flight.altDif) : "");
			view_holder.startNameView
					.setText(item.flight != null ? item.flight.startName : null);
			view_holder.commentView
					.setText(item.flight != null ? item.flight.comment : null);
			// A country code such as "CZ" is lowercased to look up a drawable named "flag_cz"; an
			// unknown code or a missing record gives -1, which hides the flag view.
			int resId = item.flight != null && item.flight.countryCode != null ? TracksActivity.getIntConstant(
					"flag_" + item.flight.countryCode.toLowerCase(Locale.US),
					R.drawable.class) : -1;
			if (resId != -1) {
				view_holder.flagView.setImageResource(resId);
				view_holder.flagView.setVisibility(View.VISIBLE);
			} else {
				view_holder.flagView.setVisibility(View.INVISIBLE);
				view_holder.flagView.setImageResource(R.drawable.flag_none);
			}
			// The listener is detached before setChecked so that rebinding a recycled box with
			// another row's state does not fire checkListener with a stale position.
			view_holder.selectedBox.setOnCheckedChangeListener(null);
			view_holder.selectedBox.setTag(position);
			view_holder.selectedBox.setChecked(item.selected);
			if (item.selected) {
				Log.d("set selected", "item_id: " + item.id + " position: "
						+ Integer.toString(position));
				// This is how selections made in code reach selectedPositions: a row becomes part
				// of the selection count once it is bound while its flag is set.
				selectedPositions.put(position, true);
			}
			view_holder.selectedBox.setOnCheckedChangeListener(checkListener);
			Log.v("db", "loaded item_id: " + item.id + " position: "
					+ Integer.toString(position));
			return convertView;
		}
	}

	/**
	 * tracksDir is the app's track root plus the current year padded to four digits; the adapter
	 * must exist and the database must be open before reloadList runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flights_activity);
		String[] selectedFiles = null;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			selectedFiles = extras.getStringArray("files");
		}
		Time time = new Time();
		time.setToNow();
		String year = String.format(Locale.US, "%04d", time.year);
		if (tracksDir == null) {
			tracksDir = AltAir.tracksDir + "/" + year;
		}
		adapter = new TrackAdapter(this, tracks);
		ListView view = (ListView) findViewById(R.id.flights_list);
		view.setAdapter(adapter);
		dbHelper.open();
		reloadList(selectedFiles, showUnlisted);
		view.setOnItemClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An imported track (request 3) has left the folder.
		if (requestCode == 3) refresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tracks, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		dbHelper.close();
		super.onDestroy();
	}

	/**
	 * The actions array maps the dialog's item index to a string id, and the switch dispatches on
	 * that id, so reordering the array changes only the order of the menu.
	 */
	public void onItemClick(AdapterView<?> adapter, final View view,
			final int position, long id) {
		Track track = (Track) ((ListView) findViewById(R.id.flights_list))
				.getItemAtPosition(position);
		Log.d("flights", (track.fileName == null ? "" : track.fileName));
		final int[] actions = new int[] { R.string.show_on_map,
				R.string.analyze, R.string.add_to_flights_db, R.string.delete,
				R.string.comment, R.string.xcontest };
		String[] menuItems = new String[actions.length];
		for (int i = 0; i < actions.length; i++) {
			menuItems[i] = getString(actions[i]);
		}
		final Track finalTrack = track;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(track.fileName == null ? "" : track.fileName)
				.setItems(menuItems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int i = actions[which];
						switch (i) {
						case R.string.show_on_map: {
							openFlight(finalTrack, view, position);
							break;
						}
						case R.string.analyze: {
							analyzeFlight(finalTrack, view, position);
							break;
						}
						case R.string.add_to_flights_db: {
							addToFlightsDb(finalTrack, view, position);
							break;
						}
						case R.string.delete: {
							deleteItem(finalTrack, view, position);
							break;
						}
						case R.string.comment: {
							editComment(finalTrack, view, position);
							break;
						}
						case R.string.xcontest: {
							openTrackLog(finalTrack, view, position);
							break;
						}
						}
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.select_none:
			clearSelection();
			return true;
		case R.id.show_on_map:
			returnSelectedFiles();
			return true;
		case R.id.delete:
			deleteSelected();
			return true;
		case R.id.add_to_flights:
			// Items flagged in code but never bound are not in selectedPositions and are not
			// imported.
			for (Track t : getSelectedItems())
				if (t != null) addToFlightsDb(t, null, t.position);
			return true;
		case R.id.select_today:
			selectToday();
			return true;
		case R.id.select_week:
			selectWeek();
			return true;
		case R.id.select_month:
			selectMonth();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The three actions that need a selection are shown only when at least one row is ticked,
	 * which keeps getSelectedItems from returning null for the delete and add cases.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		setMenuItemVisible(menu, R.id.add_to_flights, selectedCount() > 0);
		setMenuItemVisible(menu, R.id.delete, selectedCount() > 0);
		setMenuItemVisible(menu, R.id.show_on_map, selectedCount() > 0);
		return super.onPrepareOptionsMenu(menu);
	}
}
