/*
 * Android screen that lists waypoints from two sources and lets the user select, edit, delete,
 * create, load and save them. The first source is the user list, passed in and returned as intent
 * extras under the "user" prefix. The second is the set of waypoint files in AltAir.waypointsDir,
 * whose names are remembered in preferences as waypoint_files_count plus waypoint_file_N. onCreate
 * reads the intent, loads the remembered files into waypointsByFile and builds the adapter, and
 * every later change ends in refreshList, which rebuilds the sorted rows. Edits and new waypoints
 * go to WaypointActivity with request codes 3 and 4, handled in onActivityResult. Static helpers
 * move waypoint lists to and from Intent extras, preferences and files.
 */
package app.altair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.coord.FormatDetector;
import app.coord.GeoPoint;
import app.coord.GpxFile;
import app.coord.KmlReader;
import app.coord.Waypoint;
import geodesy.Ellipsoid;
import geodesy.EllipsoidFactory;
import geodesy.Wgs84;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the list state that the dialogs, the result handlers and refreshList all read and change;
 * each change to userWaypoints or waypointsByFile is followed by refreshList so the rows match.
 */
public class WaypointsActivity extends AltAirActivityBase implements AdapterView.OnItemClickListener {
	WaypointAdapter adapter;
	/**
	 * Keyed by bare file name, not full path; each value is the list that loadFile filled, and
	 * refreshList shows the key as the row's fileKey.
	 */
	private Map<String, List<Waypoint>> waypointsByFile = new HashMap<String, List<Waypoint>>();
	/**
	 * Filled from the intent's "user" extras and by waypoints created through request code 4;
	 * onBackPressed and the map actions return only this list, not the file waypoints.
	 */
	private List<Waypoint> userWaypoints =  new LinkedList<Waypoint>();
	SharedPreferences prefs = null; 
	/**
	 * Static, so it is shared by every instance; it holds the last name chosen in the save dialog,
	 * is stored under "waypoints", and clearAll resets it to null.
	 */
	static String savedFileName;
	/**
	 * Set only when the intent carries lat or lon; while it is null, WaypointItem leaves distance
	 * unset.
	 */
	public GeoPoint center = null;
	/**
	 * Replaced in onCreate only when EllipsoidFactory returns a non-null ellipsoid for the "datum"
	 * extra; used for every row distance.
	 */
	Ellipsoid datum = new Wgs84();
	/**
	 * onCreate sets this to RESULT_OK, or to RESULT_CANCELED in select mode; editOnMap changes it
	 * to RESULT_FIRST_USER, and onBackPressed reports it.
	 */
	private int resultCode = -1;
	/**
	 * When true, tapping a row returns that waypoint at once instead of opening the action menu.
	 */
	boolean selectMode = false; 
	
	/**
	 * One list row whose display strings are computed once when it is built; waypoint is the same
	 * object held in the source list, so changes made through it show in that list as well.
	 */
	public class WaypointItem {
		public String title;
		public String description;
		public String distance;
		public String altitude;
		public String latText;
		public String lonText;
		public final Waypoint waypoint;
		public String fileKey;
		
		public WaypointItem(Context context, Waypoint wp, String key) {
			this.waypoint = wp;
			this.fileKey = key;
			populate(context);
		}
		
		public void populate(Context context) {
			title = waypoint.name;
			description = waypoint.comment;
			// The distance is formatted in the current datum as short kilometres, e.g. "3.2 km" if
			// the formatter gives one decimal; with no center it stays null.
			if (center != null)
				distance = AltAir.formatKilometersShort(datum.distanceBetween(waypoint, center)) + " " + AltAir.getKmLabel(context);
			altitude = AltAir.formatWholeNumber(waypoint.altitude) + " " + AltAir.getAltitudeUnitLabel(context);
			latText = AltAir.formatLatitude(waypoint.latitude);
			lonText = AltAir.formatLongitude(waypoint.longitude);
		}
	}
	
	/**
	 * Binds WaypointItem fields to the waypoint_list_item layout, reusing recycled rows through
	 * ViewHolder tags.
	 */
	public class WaypointAdapter extends ArrayAdapter<WaypointItem> {
		public WaypointAdapter(Context context, ArrayList<WaypointItem> waypoints) {
		   super(context, R.layout.waypoint_list_item, waypoints);
		}
		
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
		   WaypointItem wpt = getItem(position);
		   ViewHolder viewHolder; // view lookup cache stored in tag
		 
		   if (view == null) {
		     // If there's no view to re-use, inflate a brand new view for row
			   viewHolder = new ViewHolder();
			   LayoutInflater inflater = LayoutInflater.from(getContext());
			   view = inflater.inflate(R.layout.waypoint_list_item, parent, false);
			   viewHolder.nameView = (TextView) view.findViewById(R.id.name);
			   viewHolder.descriptionView = (TextView) view.findViewById(R.id.description);
			   viewHolder.distanceView = (TextView) view.findViewById(R.id.distance);
			   viewHolder.altitudeView = (TextView) view.findViewById(R.id.altitude);
			   viewHolder.latView = (TextView) view.findViewById(R.id.lat);
			   viewHolder.lonView = (TextView) view.findViewById(R.id.lon);
			   viewHolder.fileNameView = (TextView) view.findViewById(R.id.file_name);
			    // Cache the viewHolder object inside the fresh view
			   view.setTag(viewHolder);
		   } else {
		     // View is being recycled, retrieve the viewHolder object from tag
			   viewHolder = (ViewHolder) view.getTag();
		   }
		    
		   // Populate the data from the data object via the viewHolder object
		   // into the template view.
		   
		   viewHolder.nameView.setText(wpt.title);
		   viewHolder.descriptionView.setText(wpt.description);
		   viewHolder.distanceView.setText(wpt.distance);
		   viewHolder.altitudeView.setText(wpt.altitude);
		   viewHolder.latView.setText(wpt.latText);
		   viewHolder.lonView.setText(wpt.lonText);
		   // fileKey is the source file name, or "user" for the user list.
		   viewHolder.fileNameView.setText(wpt.fileKey);
		   return view;
		}
	}
	
	/**
	 * Caches the row's TextViews so a recycled row skips findViewById.
	 */
	private static class ViewHolder {
		   TextView nameView;
		   TextView descriptionView;
		   TextView distanceView;
		   TextView altitudeView;
		   TextView latView;
		   TextView lonView;
		   TextView fileNameView;
		}
	
	/**
	 * Called by showSelectFilesDialog after the chosen files are loaded, so the caller can redraw.
	 */
	public static interface RefreshCallback {
		void onRefresh();
	}
	

	/**
	 * Keeps the first of each group with an equal name at the same point per isAtPoint and
	 * preserves input order; the cost is quadratic in list size.
	 */
	public static final List<Waypoint> removeDuplicates(List<Waypoint> waypoints) {
		List<Waypoint> tmp = new LinkedList<Waypoint>();
		for (Waypoint wp : waypoints) {
			boolean found = false;
			for (Waypoint w: tmp) {
				// Objects.equals treats two null names as equal, so two unnamed waypoints at one
				// point collapse to the first; the same name at two points keeps both.
				if (w.isAtPoint(wp) && Objects.equals(w.name, wp.name)) {
					found = true;
					break;
				}
			}
			if (!found)
				tmp.add(wp);
		}
		return tmp;
	}
	
	/**
	 * Same launch as startWaypoints but with action "select", so the result is the single tapped
	 * waypoint written without a prefix; when center is null, lat and lon are omitted and onCreate
	 * leaves center unset.
	 */
	public static void startSelection(Activity activity, GeoPoint center, List<Waypoint> waypoints, int requestCode, String datum) {
		Intent intent = new Intent(activity, WaypointsActivity.class);
		intent.putExtra("datum", datum);
		intent.putExtra("action", "select");
		if (center != null) {
			intent.putExtra("lat", center.latitude);
			intent.putExtra("lon", center.longitude);
		}
		putWaypoints(intent, waypoints, "user");
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Asks for a file name and writes the deduplicated list as GPX into AltAir.waypointsDir,
	 * prefilling the field with fileName when given.
	 */
	public static void showSaveDialog(final Context context, final List<Waypoint> waypoints, String fileName) {
		final SharedPreferences prefs = AltAir.getWaypointPrefs(context);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		final EditText input = new EditText(context);
		if (fileName != null)
			input.setText(fileName);
		alertDialog.setCancelable(true);
		alertDialog.setTitle(R.string.input_file_name);
		alertDialog.setView(input);

		alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String filename = input.getText().toString().trim();
				if (filename == null) {
					return;
				}
				// The match is case-insensitive and covers the whole string: "route" becomes
				// "route.gpx", while "trip.GPX" is kept as typed.
				if (!filename.matches("(.*)\\.[Gg][Pp][Xx]"))
					filename += ".gpx";
				savedFileName = filename;
				String fname = AltAir.waypointsDir + "/" + savedFileName;
				try {
					GpxFile.writeWaypoints(fname, removeDuplicates(waypoints));
				} catch (FileNotFoundException e) {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle(R.string.waypoints);
					alert.setMessage(context.getString(R.string.error) + "\n\n" + context.getString(R.string.creating_file) + ":\n" + fname + "\n\n" + e.getMessage());
					alert.show();
					e.printStackTrace();
				}
				// Runs after the try block, so the name is stored under "waypoints" even when the
				// write threw FileNotFoundException.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("waypoints", savedFileName);
				editor.commit();
			};
		});
		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			};
		});
		alertDialog.show();
	}

	/**
	 * Shows a multi-choice list of the files in the waypoints folder, prechecked from the
	 * remembered names; on OK, it loads the checked files into waypointsByFile and rewrites the
	 * remembered list.
	 */
	static void showSelectFilesDialog(final Context context, final Map<String, List<Waypoint>> waypointsByFile, final boolean replace, final RefreshCallback callback) {
		final SharedPreferences prefs = AltAir.getWaypointPrefs(context);
		final String dir = AltAir.waypointsDir + "/";
		final String[] files = new File(dir).list();
		// File.list returns null when the folder is missing or cannot be read, so the dialog is
		// not shown at all.
		if (files == null) {
			Toast.makeText(context, "Waypoints files not found!", Toast.LENGTH_LONG).show();
			return;
		}
		int count = prefs.getInt("waypoint_files_count", 0);
		final String[] selectedFiles = new String[count];
		for (int i = 0; i < count; i++) {
			selectedFiles[i] = prefs.getString("waypoint_file_" + i, null);
		}
		
		Arrays.sort(files);
		final boolean[] checked = new boolean[files.length];
		for (int i = 0; i < checked.length; i++) {
			checked[i] = false;
			// A file is prechecked when its name equals any remembered name; remembered names with
			// no file on disk simply find no match.
			for (int j = 0; j < selectedFiles.length; j++) {
				if (selectedFiles[j] != null && selectedFiles[j].equals(files[i])) {
					checked[i] = true;
					break;
				}
			}
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Select Files with Waypoints");
		alert.setMultiChoiceItems(files, checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// The dialog only updates this shared array; the OK handler reads it afterwards.
				checked[which] = isChecked;
			}
		});
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With replace set, every file list in the map is dropped first, so unchecked
				// files disappear from the screen.
				if (replace)
					waypointsByFile.clear();
				SharedPreferences.Editor editor = prefs.edit();
				int selectedCount = 0;
				String message = "";
				int totalCount = 0;
				for (int i = 0; i < checked.length; i++) {
					if (!checked[i])
						continue;
					String filename = files[i];
					String fname = dir + files[i];
					try {
						List<Waypoint> waypoints = new LinkedList<Waypoint>();
						// The list is put in the map before loading, so a file that throws still
						// keeps an entry in the map.
						waypointsByFile.put(filename, waypoints);
						loadFile(fname, waypoints);
						message += filename + ": " + waypoints.size() + "\n";
						totalCount += waypoints.size();
						// Names are stored at consecutive indexes, counting only checked files.
						editor.putString("waypoint_file_" + selectedCount, files[i]);
					} catch (FileNotFoundException e) {
						AlertDialog.Builder alert = new AlertDialog.Builder(context);
						alert.setTitle("Open Waypoints");
						alert.setMessage("File not found!\n" + filename);
						alert.setCancelable(true);
						alert.show();
						message += filename + ": not found!\n";
						e.printStackTrace();
					} catch (IOException e) {
						message += filename + ": loading failed!\n";
						e.printStackTrace();
					}
					// Counts every checked file, including those that failed; no name is written
					// at a failed file's index.
					selectedCount++;
				}
				// With a.gpx holding 3 waypoints and b.gpx holding 5, the toast reads "Waypoints
				// loaded: 8" followed by "a.gpx: 3" and "b.gpx: 5".
				message = "Waypoints loaded: " + totalCount+ "\n" + message; 
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				editor.putInt("waypoint_files_count", selectedCount);
				editor.commit();
				if (callback != null)
					callback.onRefresh();
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		AlertDialog creatingFile = alert.create();
		creatingFile.setCancelable(true);
		creatingFile.show();
		
	}

	
	/**
	 * Writes the count under prefix+"waypoint_count" and each waypoint under prefix plus its
	 * index; with prefix "user" and two waypoints, the keys are "userwaypoint_count", "user0" and
	 * "user1". readWaypoints reads the same layout back.
	 */
	public static void putWaypoints(Intent i, List<Waypoint> waypointsList, String prefix) {
		i.putExtra(prefix + "waypoint_count", waypointsList.size());
		int counter = 0;
		for (Waypoint wpt: waypointsList) {
			WaypointActivity.putWaypoint(i, wpt, prefix + Integer.toString(counter++));
		}
	}
	

	
	/**
	 * Writes keys such as "waypoint.0.lat", with every number stored as a string;
	 * loadWaypointPrefs reads them back. Keys from an earlier, longer list are not removed, but
	 * the reader stops at "waypoint.count".
	 */
	public static void saveWaypointPrefs(SharedPreferences.Editor editor, List<Waypoint> waypoints) { 
		Integer counter = 0;
		editor.putInt("waypoint.count", waypoints.size());
		for (Waypoint wpt: waypoints) {
			String prefix = "waypoint." + counter.toString();
			editor.putString(prefix + ".lat", Double.toString(wpt.latitude));
			editor.putString(prefix + ".lon", Double.toString(wpt.longitude));
			editor.putString(prefix + ".r", Double.toString(wpt.radius));
			editor.putString(prefix + ".alt", Float.toString(wpt.altitude));
			editor.putString(prefix + ".name", wpt.name);
			editor.putString(prefix + ".desc", wpt.comment);
			counter++;
		}
	}
	
	/**
	 * Appends the waypoints of every remembered file into one flat list; a missing or unreadable
	 * file is only logged, and the remaining files still load.
	 */
	public static void loadWaypointFiles(SharedPreferences prefs, List<Waypoint> waypoints) {
		
		int count = prefs.getInt("waypoint_files_count", 0);
		for (int i = 0; i < count; i++) {
			String fname = prefs.getString("waypoint_file_" + i, null);
			if (fname == null) 
				continue;
			String fullPath = AltAir.waypointsDir + "/" + fname;
			try {
				loadFile(fullPath, waypoints);
			} catch (FileNotFoundException e) {
				Log.d("jk.altair", "Waypoints File not found!\n" + fname);
			} catch (IOException e) {
				Log.d("jk.altair", "Waypoints load error: " + fname);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Picks a reader by extension, ignoring case: "a.KML" goes to KmlReader, ".wpt" and any other
	 * extension such as "a.txt" go to FormatDetector.
	 */
	public static void loadFile(String filename, List<Waypoint> waypoints) throws IOException {
		if (filename.matches("(.*)\\.[Gg][Pp][Xx]"))
			GpxFile.loadWaypoints(filename, waypoints);
		else if (filename.matches("(.*)\\.[Ww][Pp][Tt]"))
			FormatDetector.readWaypointFile(filename, waypoints);
		else if (filename.matches("(.*)\\.[Kk][Mm][Ll]"))
			KmlReader.readWaypoints(filename, waypoints);
		else
			FormatDetector.readWaypointFile(filename, waypoints);
	}
	
	/**
	 * Follows HashMap iteration order, so the order of the files in the result is not defined.
	 */
	static void collectWaypoints(List<Waypoint> waypoints, Map<String, List<Waypoint>> waypointsByFile) {
		for(Map.Entry<String, List<Waypoint>> entry : waypointsByFile.entrySet()) {
			waypoints.addAll(entry.getValue());
		}
	}
	
	/**
	 * Opens the list in normal mode, with no "action" extra, so rows offer the edit and map menu.
	 */
	public static void startWaypoints(Activity activity, GeoPoint center, List<Waypoint> waypoints, int requestCode, String datum) {
		Intent intent = new Intent(activity, WaypointsActivity.class);
		intent.putExtra("datum", datum);
		if (center != null) {
			intent.putExtra("lat", center.latitude);
			intent.putExtra("lon", center.longitude);
		}
		putWaypoints(intent, waypoints, "user");
		activity.startActivityForResult(intent, requestCode);
	}


	/**
	 * Reads the layout written by putWaypoints; a missing count reads as 0 and adds nothing.
	 */
	public static void readWaypoints(Intent intent, List<Waypoint> waypoints, String prefix) {
		int count = intent.getIntExtra(prefix + "waypoint_count", 0);
		for (int i = 0; i < count; i++) {
			Waypoint wpt = new Waypoint();
			WaypointActivity.getWaypoint(intent, wpt, prefix + Integer.toString(i));
			waypoints.add(wpt);
		}
	}
	
	/**
	 * Missing numbers default to "0", and a radius of zero or less becomes 400; a stored string
	 * that is not a number makes Double.parseDouble throw NumberFormatException, which propagates.
	 */
	public static void loadWaypointPrefs(SharedPreferences prefs, List<Waypoint> waypoints) { 
		int waypointCount = prefs.getInt("waypoint.count", 0);
		for (Integer i = 0; i < waypointCount; i++) {
			Waypoint wpt = new Waypoint();
			String prefix = "waypoint." + i.toString();
			wpt.latitude = Double.parseDouble(prefs.getString(prefix + ".lat", "0"));
			wpt.longitude = Double.parseDouble(prefs.getString(prefix + ".lon", "0"));
			wpt.radius = (float) Double.parseDouble(prefs.getString(prefix + ".r", "0"));
			if (wpt.radius <= 0)
				wpt.radius = 400;
			wpt.altitude = (float) Double.parseDouble(prefs.getString(prefix + ".alt", "0"));
			wpt.name = prefs.getString(prefix + ".name", "");
			wpt.comment = prefs.getString(prefix + ".desc", null);
			waypoints.add(wpt);
		}
	}


	List<Waypoint> getUserWaypoints() {
		return userWaypoints;
	}

	/**
	 * Like loadWaypointFiles, but each file keeps its own list in waypointsByFile under its file
	 * name; failures are logged and leave that file's entry in place.
	 */
	public void loadFromPrefs(SharedPreferences prefs) {
		int count = prefs.getInt("waypoint_files_count", 0);
		for (int i = 0; i < count; i++) {
			String filename = prefs.getString("waypoint_file_" + i, null);
			if (filename == null) 
				continue;
			String fullPath = AltAir.waypointsDir + "/" + filename;
			try {
				List<Waypoint> fileWaypoints = new LinkedList<Waypoint>();
				waypointsByFile.put(filename, fileWaypoints);
				loadFile(fullPath, fileWaypoints);
			} catch (FileNotFoundException e) {
				Log.d("jk.altair", "Waypoints File not found!\n" + filename);
			} catch (IOException e) {
				Log.d("jk.altair", "Waypoints load error: " + filename);
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 3:
			if (resultCode == RESULT_OK && intent != null) {
				// The key is an adapter position taken when the edit began.
				int key = intent.getIntExtra("key", -1);
				if (key == -1)
					return;
				WaypointItem item = adapter.getItem(key);
				if (item == null) 
					return;
				String editedName = intent.getStringExtra("name_old"); 
				Waypoint wpt = item.waypoint;
				// If the row at that position no longer holds a waypoint with the pre-edit name,
				// the result is dropped rather than applied to another waypoint.
				if (!Objects.equals(wpt.name, editedName))
					return;
				// Writes into the same object held in the source list, so no list needs updating
				// before the refresh.
				WaypointActivity.getWaypoint(intent, wpt);
				refreshList();
			}
			break;
		case 4:
			if (resultCode == RESULT_OK && intent != null) {
				Waypoint wp = new Waypoint();
				WaypointActivity.getWaypoint(intent, wp);
				// New waypoints always join the user list, never a file list.
				getUserWaypoints().add(wp);
				refreshList();
			}
			break;
		default:
			break;
		}
	}


	/**
	 * Asks for confirmation before removing the row's waypoint from its source.
	 */
	void confirmDelete(final WaypointItem item, View view, int position) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(R.drawable.delete);
		alert.setTitle(R.string.delete);
		alert.setMessage(getString(R.string.waypoint) + ":\n" + item.waypoint.name + "\n" + item.waypoint.comment);
		alert.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean removed = false;
				// The file list named by fileKey is tried first; the user list is used for "user"
				// rows, or when that file list did not hold the waypoint. List.remove drops the
				// first element that is equal per Waypoint.equals.
				List<Waypoint> list = waypointsByFile.get(item.fileKey);
				if (list != null)
					removed = list.remove(item.waypoint);
				if (!removed)
					userWaypoints.remove(item.waypoint);
				refreshList();
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.setCancelable(true);
		alert.show();
	}
	
	/**
	 * Exact, case-sensitive match over every file list and the user list; waypoints without a name
	 * never match, and a null name returns false.
	 */
	boolean isNameUsed(final String name) {
		for(Map.Entry<String, List<Waypoint>> entry : waypointsByFile.entrySet()) {
			for (Waypoint w: entry.getValue()) {
				if (w.name == null)
					continue;
				if (w.name.equals(name)) 
					return true;
			}
		}
	
		for (Waypoint w: userWaypoints) {
			if (w.name == null)
				continue;
			if (w.name.equals(name)) 
				return true;
		}
		return false;
	}
	/**
	 * Rebuilds every row from scratch, so each WaypointItem and its distance text is recomputed
	 * from the current center and datum.
	 */
	void refreshList() {
		adapter.clear();
		List<WaypointItem> tmpList = new ArrayList<WaypointItem>();
		Comparator<? super WaypointItem> comparator = new Comparator<WaypointItem>() {
			public int compareItems(WaypointItem item0, WaypointItem item1) {
				// Null titles sort as "". String.compareTo is case-sensitive, so "Zeta" sorts
				// before "alpha".
				return Objects.toString(item0.title, "").compareTo(Objects.toString(item1.title, ""));
			}

			@Override
			public int compare(WaypointItem item0, WaypointItem item1) {
				return compareItems(item0, item1);
			}
		};
		
		for (Waypoint w: userWaypoints) {
			tmpList.add(new WaypointItem(this, w, "user"));
		}
		for (Map.Entry<String, List<Waypoint>> entry : waypointsByFile.entrySet()) {
			String key = entry.getKey();
			for (Waypoint w: entry.getValue()) {
				tmpList.add(new WaypointItem(this, w, key));
			}
			
		}
		// Collections.sort is stable, so rows with equal titles keep user waypoints first, then
		// the files in map order.
		Collections.sort(tmpList, comparator);
		
		for (WaypointItem item: tmpList) 
			adapter.add(item);
		
		TextView countText = (TextView) findViewById(R.id.count);
		countText.setText(getString(R.string.count) + ": " + Integer.toString(tmpList.size()));
	}

	/**
	 * Request code 3 routes the result to the edit branch of onActivityResult, which treats its
	 * "key" extra as an adapter position.
	 */
	void editWaypoint(final WaypointItem item, View view, int position) {
		WaypointActivity.launch(this, item.waypoint, position, item.fileKey, 3);
	}

	/**
	 * With no remembered files or nothing loaded, the user list goes straight to the save dialog.
	 * Otherwise row 0 is the user list and rows 1 to N are the remembered files; fileNames[0]
	 * stays null.
	 */
	void exportWaypoints() {
		int filesCount = prefs.getInt("waypoint_files_count", 0);
		List<Waypoint> userWpts = getUserWaypoints(); 
		if (filesCount == 0 || waypointsByFile.isEmpty()) {
			showSaveDialog(this, userWpts, null);
			return;
		}
		int counter = 0;
		int totalCount = filesCount + 1;
		final String[] items = new String[totalCount];
		final String[] fileNames = new String[totalCount];
		items[0] = getString(R.string.users_waypoints) + "\n" + getString(R.string.count) + ": " + userWpts.size();
		counter++;
		for (int i = 0; i < filesCount; i++) {
			fileNames[counter] = prefs.getString("waypoint_file_" + i, null);
			items[counter] = fileNames[counter];
			if (items[counter] != null) {
				List<Waypoint> list = waypointsByFile.get(fileNames[counter]);
				int count = list == null ? 0 : list.size();  
				items[counter] += "\n" + getString(R.string.count) + ": " + count;
			}
			counter++;
		}
		final boolean[] checked = new boolean[items.length];
		for (int i = 0; i < checked.length; i++) {
			// Only the user row starts checked, and only when it has waypoints.
			checked[i] = (i == 0 && !userWpts.isEmpty()); 
		}
		// With filesCount 1, items has length 2; if the user list is empty, the single file is
		// prechecked instead.
		if (userWpts.isEmpty() && items.length == 2)
			checked[1] = true;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Select waypoints you want to save");
		
		alert.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				List<Waypoint> toBeSaved = new LinkedList<Waypoint>();
				if (checked[0])
					toBeSaved.addAll(userWaypoints);
				String fileName = null;
				int selectedFiles = 0;
				if (checked.length > 1) 
					for (int i = 1; i < checked.length; i++) {
						if (checked[i]) {
							String key = fileNames[i];
							List<Waypoint> waypoints = waypointsByFile.get(key);
							if (waypoints != null)
								toBeSaved.addAll(waypoints);
							fileName = fileNames[i];
							selectedFiles++;
						}
					}
				// The file name is suggested only when exactly one file is checked: "trip.gpx"
				// checked alone prefills "trip.gpx", while two checked files leave the field
				// empty.
				if (selectedFiles != 1)
					fileName = null;
				
				showSaveDialog(WaypointsActivity.this, toBeSaved, fileName);
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		AlertDialog creatingFile = alert.create();
		creatingFile.setCancelable(true);
		creatingFile.show();
	}

	/**
	 * Passes replace=true, so the map is rebuilt from just the checked files before refreshList
	 * runs.
	 */
	void selectFiles() {
		showSelectFilesDialog(this, waypointsByFile, true, new RefreshCallback() {
			@Override
			public void onRefresh() {
				refreshList();
			}
		});
	}

	/**
	 * Leaves through onBackPressed with RESULT_FIRST_USER, returning the user list to the caller.
	 */
	public void editOnMap() {
		resultCode = RESULT_FIRST_USER;
		onBackPressed();
	}

	/**
	 * Starts at the total waypoint count plus one, e.g. 3 file waypoints and 2 user waypoints give
	 * "WP-6", and steps up while the name is taken. After 1000 tries it returns the last candidate
	 * even if it is in use.
	 */
	String generateName() {
		int index = 0;
		for(Map.Entry<String, List<Waypoint>> entry : waypointsByFile.entrySet()) {
			index += entry.getValue().size();
		}
		
		index += userWaypoints.size();
		index++;
		String name = "WP-" + Integer.toString(index);
		int n = 1000;
		while (true) {
			if (n-- <= 0 || !isNameUsed(name))
				break;
			index++;
			name = "WP-" + Integer.toString(index);
		}
			
		return name;
	}
	
	/**
	 * The new waypoint sits at center when one is known; request code 4 adds it to the user list
	 * only when WaypointActivity returns RESULT_OK.
	 */
	void createWaypoint() {
		Waypoint wp = new Waypoint();
		wp.name = generateName();
		if (center != null) {
			wp.latitude = center.latitude;
			wp.longitude = center.longitude;
		}
		WaypointActivity.launch(this, wp, 0, 4);
	}

	/**
	 * Clears what is on screen and sets the stored "waypoints" name to null, but
	 * waypoint_files_count is untouched, so the next onCreate loads the remembered files again.
	 */
	public void clearAll() {
		waypointsByFile.clear();
		if (!userWaypoints.isEmpty()) 
			userWaypoints.clear();
		savedFileName = null;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("waypoints", savedFileName);
		editor.commit();
		refreshList();
	}

	public void confirmClearAll() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.delete);
		alert.setMessage(R.string.do_you_really_want_to_remove_all_waypoints);
		alert.setIcon(R.drawable.delete);
		alert.setCancelable(true);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				clearAll();
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		putWaypoints(intent, getUserWaypoints(), "user");
		setResult(resultCode, intent);
		super.onBackPressed();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waypoints_activity);
		resultCode = RESULT_OK;
		Intent intent = getIntent();
		if (intent.hasExtra("datum")) {
			Ellipsoid parsed = EllipsoidFactory.create(intent.getStringExtra("datum"));
			if (parsed != null)
				datum = parsed;
		}
		String action = intent.getStringExtra("action");
		selectMode = action != null && action.equals("select");
		if (selectMode)
			resultCode = RESULT_CANCELED;
		readWaypoints(intent, userWaypoints, "user");
		prefs = AltAir.getWaypointPrefs(this);
		loadFromPrefs(prefs);
		
		// -10000 is outside any valid degree range and marks a missing extra; center is created
		// when either coordinate is present.
		double lat = intent.getDoubleExtra("lat", -10000);
		double lon = intent.getDoubleExtra("lon", -10000);
		if (lat != -10000 || lon != -10000) {
			center = new GeoPoint(lat, lon);
		}
		
		ArrayList<WaypointItem> entries = new ArrayList<WaypointItem>();
		adapter = new WaypointAdapter(this, entries);
		ListView listView = (ListView) findViewById(R.id.waypoints_list);
		listView.setAdapter(adapter);
		refreshList();
		
		listView.setOnItemClickListener(this);
		Button button = (Button) findViewById(R.id.select);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				selectFiles();
			}
		});
		
		button = (Button) findViewById(R.id.create);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				createWaypoint();
			}
		});

		button = (Button) findViewById(R.id.clear);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				confirmClearAll();
			}
		});
		
		button = (Button) findViewById(R.id.edit_on_map);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				editOnMap();
			}
		});
		
		button = (Button) findViewById(R.id.save);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				exportWaypoints();
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.waypoints, menu);
		return true;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
		ListView listView = (ListView) findViewById(R.id.waypoints_list);
		final WaypointItem item = (WaypointItem) listView.getItemAtPosition(position);
		
		if (selectMode) {
			Intent intent = new Intent();
			WaypointActivity.putWaypoint(intent, item.waypoint);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}

		final int[] msgIds = {R.string.edit, R.string.delete, R.string.edit_on_map, R.string.show_on_map};
		CharSequence[] items = new CharSequence[msgIds.length];
		for (int i = 0; i < msgIds.length; i++)
			items[i] = getString(msgIds[i]);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(item.waypoint.name);
		alert.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Switches on string resource ids; edit and delete return and keep the screen
				// open, while both map actions fall through to finish().
				switch (msgIds[which]) {
				case R.string.edit:
					editWaypoint(item, view, position);
					return;
				case R.string.delete:
					confirmDelete(item, view, position);
					return;
				case R.string.edit_on_map: {
					List<Waypoint> wpts = getUserWaypoints();
					Intent result = new Intent();
					// The result carries the tapped waypoint under "center." plus the user list,
					// with code RESULT_FIRST_USER.
					WaypointActivity.putWaypoint(result, item.waypoint,"center.");
					putWaypoints(result, wpts, "user");
					setResult(RESULT_FIRST_USER, result);
					break; }
					case R.string.show_on_map:
						List<Waypoint> wpts = getUserWaypoints();
						Intent result = new Intent();
						WaypointActivity.putWaypoint(result, item.waypoint,"center.");
						// The result carries only the tapped waypoint, with code RESULT_FIRST_USER
						// + 1, so the caller can tell it apart from edit-on-map.
						setResult(RESULT_FIRST_USER + 1, result);
						break;
				default:
					return;
				}
				// finish() skips onBackPressed, so the result set above is not replaced by the
				// default one.
				finish();
			}
		});
		AlertDialog dialog = alert.create();
		dialog.setCancelable(true);
		dialog.show();
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.select:
			selectFiles();
			return true;
		case R.id.create:
			createWaypoint();
			return true;
		case R.id.clear:
			confirmClearAll();
			return true;
		case R.id.save:
			exportWaypoints();
			return true;
		case R.id.edit_on_map:
			editOnMap();
			return true;
		
		}
		return super.onOptionsItemSelected(item);
	}
}
