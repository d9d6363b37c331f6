/*
 * Form screen that creates, edits or imports one flight record, chosen by the requestCode extra: 1
 * makes a new record, 2 loads one by flight_id, and 3 builds one from the track file given as
 * filePath. onCreate fills flight and a reference position p, then fills the glider, start and
 * start-mode spinners, whose listeners write the chosen ids straight into flight. The OK button
 * copies the text fields into flight and runs saveFlight in one database transaction. It then
 * returns flight_id with RESULT_OK, or with RESULT_CANCELED when saving threw.
 */
package app.altair;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import altair.model.FlightRecord;
import altair.model.GliderRecord;
import altair.model.StartRecord;
import altair.model.TimeUtils;
import altair.model.Track;
import app.coord.GeoPoint;
import app.coord.IgcReader;
import app.coord.TrackPoint;
import geodesy.VincentyGeodesy;
import app.altair.FlightDb.FlightEntry;
import jk.altair.airspace.TrackAnalyzer;
import jk.altair.airspace.TrackReader;
import app.altair.widget.DistanceWidget;
import app.utils.DialogUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.Strings;

public class FlightActivity extends AltAirActivityBase
{
	// db, views and structs
	FlightDb dbHelper = new FlightDb(this);
	/**
	 * Taken from dbHelper in onCreate and used by every query here; the inserts and updates made
	 * here run inside explicit transactions.
	 */
	SQLiteDatabase db;
	/**
	 * Stays null when no record is loaded or built, for example with an unreadable import path;
	 * the form is then left unfilled and saveFlight returns at once.
	 */
	FlightEntry flight;
	/**
	 * Assigned only for requestCode 3; on save its file is moved into the flight's year directory.
	 */
	Track track;
 
	/**
	 * Starts from the flight_id extra (default -1), takes the new id when saveFlight inserts, and
	 * is sent back as flight_id.
	 */
	private long flightId;
	private int requestCode;
	/**
	 * Set when any step of saveFlight throws; the returned result then becomes RESULT_CANCELED.
	 */
	private boolean saveFailed;

	/**
	 * Spinner entry pairing a row id with its label, which toString hands to ArrayAdapter; id -1
	 * marks the "..." placeholder rows and -2 the create-new row.
	 */
	public class SpinnerItem
	{
		private long itemId;
		private String itemName;

		public SpinnerItem(long id, String name)
		{
			itemId = id; 
			itemName = name;
		}

		public long getId()
		{
			return itemId;
		}

		public String getName()
		{
			return itemName;
		}
		
		@Override
		public String toString()
		{
			return itemName;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof SpinnerItem)
			{
				SpinnerItem other = (SpinnerItem)obj;
				// Two items are equal only when both the label and the id match.
				return other.getName().equals(itemName) && other.getId()==itemId;
			}
			else 
				return false;
		}
	}

	/**
	 * Picking the create-new row (-2) opens the new-glider dialog instead of storing an id; any
	 * other row, including a "..." placeholder with id -1, is stored as flight.gliderId.
	 */
	IdSelectionListener gliderListener = new IdSelectionListener()
	{
		public void onSelected(long id)
		{
			if (id==-2)
			{
				createGlider();
			}
			else
				flight.gliderId = id;
		}
	};

	/**
	 * Same contract as gliderListener, for the start place.
	 */
	IdSelectionListener startListener = new IdSelectionListener()
	{
		public void onSelected(long id)
		{
			if (id==-2)
				createStart();
			else 
				flight.startId = id;
		}
	};

	// local class interfaces inside FlightActivity
	interface IdSelectionListener
	{
		void onSelected(long id);
	}

	// create new glider
	private void createGlider()
	{
		// A non-empty name is inserted as a glider in its own transaction and becomes the flight's
		// glider; the spinner is then rebuilt so the new row is listed and selected.
		DialogUtils.showCancelableInputDialogWithTitle(this, getString(R.string.glider), "", true, new DialogUtils.TextCallback()
				{
	    			@Override
	    			public void onTextEntered(String text) 
	    			{
	    				if (text != null && text.length() > 0)
	    				{
	    					GliderRecord glider = new GliderRecord();
	    					glider.name = text;
	    					try
	    					{
	    						db.beginTransaction();
	    						flight.gliderId = glider.insert(db);
	    						db.setTransactionSuccessful();
	    					}
	    					finally
	    					{
	    						db.endTransaction();
	    					}

	    					// update combo 
	    					populateSpinnerForTable(R.id.glider, db, "glider", flight.gliderId, gliderListener, true);
	    				}
	    			}        				
	    		}
	    );
	}

	// create new start
	private void createStart()
	{
		// Same flow as createGlider, but the new start place gets only a name.
		DialogUtils.showCancelableInputDialogWithTitle(this, getString(R.string.start), "", true, new DialogUtils.TextCallback()
				{
	    			@Override
	    			public void onTextEntered(String text) 
	    			{
	    				if (text != null && text.length() > 0)
	    				{
	    					StartRecord start = new StartRecord();
	    					start.name = text; // coords are not set manually
	    					try
	    					{
	    						db.beginTransaction();
	    						flight.startId = start.insert(db);
	    						db.setTransactionSuccessful();
	    					}
	    					finally
	    					{
	    						db.endTransaction();
	    					}

	    					// update combo 
	    					populateSpinnerForTable(R.id.start, db, "start", flight.startId, startListener, true);
	    				}
	    			}        				
	    		}
	    );
	}
	
	/**
	 * Fills the start spinner from the start table, nearest places first when coord is known, and
	 * adds each place's distance to its label. coord is in radians, with -10000 meaning unknown;
	 * rows are then sorted by name and no distances are shown.
	 */
	private void populateSpinnerByLocation(
			int spinnerId,
			SQLiteDatabase db,
			long currentId,
			GeoPoint coord,
			final IdSelectionListener handler,
			boolean withCreate)
	{
		// order by squared degree difference from the given point
		String query = "select id, name, lat, lon from start order by name";
		boolean useDistance = coord.latitude!=-10000 && coord.longitude!=-10000;  
		if (useDistance)
		{
			double lat = GeoPoint.toDegrees(coord.latitude);
			double lon = GeoPoint.toDegrees(coord.longitude);
			// Column 5 is dist2, the squared difference in degrees, used only for ordering; labels
			// use the geodesic distance below. For example, a place 0.1° north and 0.2° east of
			// coord gets dist2 0.01 + 0.04 = 0.05.
			query = 
					"select id, name, lat, lon, (lat - " + lat + ")*(lat - " + lat + ") + (lon - " + lon + ")*(lon - " + lon + ") as dist2 from start order by 5";
		}

		// Position 0 is a placeholder, so a row's spinner position equals items.size() when it is
		// added: with rows id 7 then id 9 and currentId 9, selected becomes 2.
		ArrayList<SpinnerItem> items = new ArrayList<SpinnerItem>();
		// dummy
		items.add(0, new SpinnerItem(-1, "..."));

		// execute query
		Cursor cursor = db.rawQuery(query, null);

		// selected is the position of currentId; nearest, nearestDist and nearestId track the
		// closest place with coordinates, updated only until currentId has been seen.
		int selected = -1;
		int nearest = -1;
		long nearestId = -1;
		double nearestDist = -1;
		while (cursor.moveToNext())
		{
			// Rows without a name are skipped.
			if (!cursor.isNull(1))
			{
				long id = cursor.getLong(0);
				String name = cursor.getString(1);

				if (currentId!=-1 && currentId == id)
					selected = items.size();

				if (useDistance && !cursor.isNull(2) && !cursor.isNull(3))
				{
					double lat = cursor.getDouble(2);
					double lon = cursor.getDouble(3);

					// calculate distance
					double dist = VincentyGeodesy.distanceTo(coord, GeoPoint.toRadians(lat), GeoPoint.toRadians(lon));

					// add distance to name in safe units
					name += " ~" 
							+ AltAir.formatKilometersShort(DistanceWidget.getUnits().toDisplay(dist) * 1000) + " " + DistanceWidget.getUnits().getSymbol();

					// if nothing is selected yet and distance is less than min distance found
					if (selected == -1 && (nearestDist < 0 || nearestDist > dist))
					{
						nearest = items.size();
						nearestDist = dist;
						nearestId = id;
					}
				}
				items.add(new SpinnerItem(id, name));
			}
		}
		cursor.close();

		// append create new option
		if (withCreate)
		{
			// A second placeholder separates the places from the create-new row, which carries id
			// -2.
			items.add(new SpinnerItem(-1, "..."));
			items.add(new SpinnerItem(-2, "[ " + getString(R.string.create_new) + " ]"));
		}

		// create array adapter for our items
		Spinner spinner = (Spinner)findViewById(spinnerId);

		ArrayAdapter<SpinnerItem> adapter = 
				new ArrayAdapter<SpinnerItem>
				(
						this.getApplicationContext(),
						android.R.layout.simple_spinner_item,
						items
						);
		//set the Adapter
		spinner.setAdapter(adapter);

		// set selection
		if (selected != -1)
			spinner.setSelection(selected);
		else
			// set first selected if new flight from track
			// and some point is near enough to this point 
			if (requestCode == 3 && 
			nearest != -1 && nearestDist<=5000)
			{
				// The nearest place is picked only for imports (requestCode 3) with no current
				// start, and only when it lies within 5000 in the units VincentyGeodesy.distanceTo
				// returns. It is also written to flight.startId here, because the listener is
				// attached only below.
				spinner.setSelection(nearest);
				flight.startId = nearestId;
			}
			else
				if (spinner.getCount() > 0)
					spinner.setSelection(0);

		if (handler != null)
		{
			// set listener
			spinner.setOnItemSelectedListener( 
					new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
						{
							// After the create-new row is handled, the spinner goes back to
							// position 0 with the listener removed, so the reset does not reach
							// handler and picking create-new again counts as a change.
							long selId = ((SpinnerItem)parent.getSelectedItem()).getId();
							handler.onSelected(selId);
							if (selId == -2)
							{
								// remove listener
								spinner.setOnItemSelectedListener(null);
								// try set some other selection to enable clicking on same item next time
								if (spinner.getCount() > 0)
									spinner.setSelection(0);
								// restore listener
								spinner.setOnItemSelectedListener(this);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent)
						{
						}
					}
			);
		}
	}

	/**
	 * Same list layout as populateSpinnerByLocation, without distances: a placeholder at 0, then
	 * each row with a non-null name, then optionally a placeholder and the create-new row. The
	 * query must return the id in column 0 and the name in column 1.
	 */
	private void populateSpinnerByQuery(
			int spinnerId,
			SQLiteDatabase db,
			long currentId,
			String query,
			final IdSelectionListener handler,
			boolean withCreate)
	{
		ArrayList<SpinnerItem> items = new ArrayList<SpinnerItem>();
		// dummy
		items.add(new SpinnerItem(-1, "..."));
		// execute query
		Cursor cursor = db.rawQuery(query, null);

		// Stays -1 when currentId matches no row, so the placeholder at position 0 is selected.
		int selected = -1;
		while (cursor.moveToNext())
		{
			if (!cursor.isNull(1))
			{
				long id = cursor.getLong(0);
				String name = cursor.getString(1);
				if (currentId == id)
					selected = items.size();
				items.add(new SpinnerItem(id, name));
			}
		}
		cursor.close();

		// append create new option
		if (withCreate)
		{
			items.add(new SpinnerItem(-1, "..."));
			items.add(new SpinnerItem(-2, "[ " + getString(R.string.create_new) + " ]"));
		}

		// create array adapter for our items
		Spinner spinner = (Spinner)findViewById(spinnerId);

		ArrayAdapter<SpinnerItem> adapter = 
				new ArrayAdapter<SpinnerItem>
				(
						this.getApplicationContext(),
						android.R.layout.simple_spinner_item,
						items
						);
		//set the Adapter
		spinner.setAdapter(adapter);

		// set selection
		if (selected != -1)
			spinner.setSelection(selected);
		else
			if (spinner.getCount()>0)
				spinner.setSelection(0);

		if (handler != null)
		{
			// set listener
			spinner.setOnItemSelectedListener( 
					new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
						{
							// Same create-new handling as in populateSpinnerByLocation.
							long selId = ((SpinnerItem)parent.getSelectedItem()).getId();
							handler.onSelected(selId);
							if (selId == -2)
							{
								// remove listener
								spinner.setOnItemSelectedListener(null);
								// try set some other selection to enable clicking on same item next time
								if (spinner.getCount() > 0)
									spinner.setSelection(0);
								// restore listener
								spinner.setOnItemSelectedListener(this);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent)
						{
						}
					}
			);
		}
	}

	private void populateSpinnerForTable(
			int spinnerId,
			SQLiteDatabase db,
			String table,
			long currentId,
			final IdSelectionListener handler,
			boolean withCreate)
	{
		// table is concatenated into the SQL, so it must name a table with id and name columns.
		String query = "select id, name from " + table + " order by name";
		populateSpinnerByQuery(spinnerId, db, currentId, query, handler, withCreate);
	}


	// read form fields to flight record
	private void readFormFields(FlightRecord flight)
	{
		// read form fields
		EditText durationField = (EditText)findViewById(R.id.duration);
		// Copies duration and comment into flight; a view that is absent is skipped.
		if (durationField != null)
		{
			String s = durationField.getText().toString();

			// An empty duration leaves flight.duration unchanged; one that fails to parse is
			// logged and also leaves it unchanged.
			if (s.length()>0)
				try
			{
					flight.duration = TimeUtils.parseDuration(s);
			}
				catch (NumberFormatException e)
				{
					Logger.logExceptionDefault(e);
				}
		}
		EditText comment = (EditText)findViewById(R.id.comment);
		if (comment != null)
		{
			// An empty comment is stored as TimeUtils.nullString, not as the empty string.
			String s = comment.getText().toString();

			// remove in db
			if (!Strings.notEmpty(s))
				s = TimeUtils.nullString;

			flight.comment = s;
		}
	}

	/**
	 * requestCode goes both into the extras and into startActivityForResult, so onCreate can pick
	 * its mode and the caller can tell results apart.
	 */
	public static void startForResult(Activity activity, int requestCode, Bundle bundle)
	{
		Intent intent = new Intent(activity, FlightActivity.class);
		if (bundle!=null)
			intent.putExtras(bundle);
		intent.putExtra("requestCode", requestCode);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Opens the form for one flight id; coord, in radians as GeoPoint holds it, travels as the lat
	 * and lon extras and is used as p unless onCreate finds a start-place position.
	 */
	public static void startForFlight(Activity activity, long flightId, int requestCode, GeoPoint coord)
	{
		Intent intent = new Intent(activity, FlightActivity.class);
		intent.putExtra("flight_id", flightId);
		intent.putExtra("requestCode", requestCode);
		if (coord != null)
		{
			intent.putExtra("lat", coord.latitude);
			intent.putExtra("lon", coord.longitude);
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Import entry point: requestCode 3 with the track file's path under filePath.
	 */
	public static void startWithFile(Activity activity, String fileName)
	{
		Bundle bundle = new Bundle();
		bundle.putString("filePath", fileName);
		FlightActivity.startForResult(activity, 3, bundle);
	}

	/**
	 * Writes flight according to requestCode: 1 inserts and keeps the new id, 2 updates in place,
	 * 3 inserts the flight with its track and then moves the track file. Any exception skips
	 * setTransactionSuccessful, so endTransaction rolls everything back, and saveFailed is set.
	 */
	private void saveFlight()
	{
		// ignore other requests
		if (flight == null)
			return;

		// save track also
		try
		{
			db.beginTransaction();

			switch (requestCode)
			{
			case 1:
				flightId = flight.insert(db);
				break;
			case 2:
				flight.update(db);
				break;
			case 3:
				if (flight != null && track != null)
				{
					// The file still sits at its old path; that path is kept so the file can be
					// renamed to the new one after the insert.
					String oldPath = track.filePath;
					// create path
					track.fileDir = FlightDb.getYearDirectory(flight);

					// full name so we write to a new place at once
					track.filePath = track.fileDir + "/" + track.fileName;

					// save track
					flightId = flight.id = FlightDb.insertFlight(db, flight, track);
					Logger.logWithTag("FlightDB", "track: " + track.filePath);
					Logger.logWithTag("FlightDB", "flight: " + flight.trackFilePath);

					// move file
					FileUtils.ensureDirectory(track.fileDir);

					File destFile = new File(track.filePath);
					File newFile = new File(oldPath);

					// A failed rename is logged and aborts the transaction, so the new path is
					// not committed.
					if (!newFile.renameTo(destFile))
					{
						Logger.logWithTag("FlightDB", "error renaming");
						throw new IOException("error renaming");
					}
				}

				break;
			default:
				break;
			}

			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			saveFailed = true;
			Logger.logExceptionDefault(e);
		}
		finally
		{
			db.endTransaction();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flight_activity);

		// get params
		Intent intent = getIntent();
		// read request code
		requestCode = intent.getIntExtra("requestCode", -1); 
		// read flight id
		flightId = intent.getLongExtra("flight_id", -1);
		// read coords
		GeoPoint p = new GeoPoint(); 
		// -10000 marks an unknown coordinate; later steps test for it before using p.
		p.latitude = intent.getDoubleExtra("lat", -10000); 
		p.longitude = intent.getDoubleExtra("lon", -10000); 

		// open db
		dbHelper.getPoints();
		db = dbHelper.database;

		if (requestCode == 2)
		{
			// read flight record
			flight = FlightDb.queryFlightById(db, flightId);

			if (flight != null)
			{
				// A start place with stored degrees replaces any coordinates passed in, converted
				// to radians to match the rest of p.
				if (flight.startId != -1)
				{
					StartRecord start = new StartRecord();
					if (start.loadById(db, flight.startId) && start.lat != -10000 && start.lon != -10000)
					{
						p.latitude = GeoPoint.toRadians(start.lat);
						p.longitude = GeoPoint.toRadians(start.lon);
					}
				}
				// use first point on track as current position if no other
				if (p.latitude == -10000 || p.longitude == -10000)
				{
					// Falls back to the first recorded track point when neither the extras nor the
					// start place gave a position.
					List<IgcReader.IgcPoint> track = FlightsActivity.loadTrackPoints(db, flight.id);
					if (track != null && track.size()>0)
					{
						TrackPoint tp = track.get(0);
						if (tp != null)
						{
							p.latitude = tp.latitude;
							p.longitude = tp.longitude;
						}

					}
				}

			}
		}
		else if (requestCode == 3)
		{
			// get file name
			String fileName = "";
			if (intent.hasExtra("filePath"))
				fileName = intent.getStringExtra("filePath");

			// An empty, unreadable or directory path leaves flight null, so the form is not
			// filled.
			if (Strings.notEmpty(fileName))
			{
				File file = new File(fileName);
				if (!file.isDirectory() && file.canRead())
				{
					// create track here
					// read file
					track = new Track();
					try
					{
						// A read failure is only printed; the code goes on with whatever the Track
						// holds.
						Track.loadFile(track, fileName);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					// create flight record
					flight = new FlightEntry();

					// analyze track to find gps coords, duration, start point
					List<IgcReader.IgcPoint> track1 = TrackReader.readPoints(new ByteArrayInputStream(track.getFileBytes()));

					// set start coords
					if (track1 != null)
					{
						// Only the first parsed point is used, as the reference position for
						// ranking start places.
						if (track1.size()>0)
						{
							// copy from track
							Iterator<IgcReader.IgcPoint> iter = track1.iterator();
							if (iter.hasNext())
							{
								IgcReader.IgcPoint tp = iter.next();
								if (tp != null)
								{
									p.latitude = tp.latitude;
									p.longitude = tp.longitude;
								}
							}
						}
						// set flight fields
						TrackAnalyzer.fillFlight(track1, flight);
						// fillFlight derives the flight's fields from the parsed points; the file
						// name and pilot id are set after it.
						flight.trackFileName = track.fileName;
						flight.pilotId = TimeUtils.maxId(db);

					}
				}
			}
		}
		else if (requestCode == 1)
		{
			// create new flight record
			flight = new FlightEntry();
			// A new record gets TimeUtils.maxId as pilot and the current time as start.
			flight.pilotId = TimeUtils.maxId(db);
			flight.startTime = TimeUtils.nowSeconds();
		}

		// ok fill in the form 
		if (flight != null)
		{
			// For an import with no glider, the glider comes from the flight that
			// FlightDb.queryFirstFlight returns for this start time among flights that have one.
			FlightEntry flightByTime = null;
			// try pick glider for now
			if (requestCode == 3 && flight.gliderId == -1)
			{
				// with any glider
				flightByTime = FlightDb.queryFirstFlight(db, flight.startTime, "flight.glider_id is not null");

				if (flightByTime != null)
					flight.gliderId = flightByTime.gliderId;
			}

			// populate comboboxes and set fields
			populateSpinnerForTable(R.id.glider, db, "glider", flight.gliderId, gliderListener, true);
			// Must run before the start-mode guess below: for imports it may set flight.startId to
			// the nearest place, and that guess filters on it.
			populateSpinnerByLocation(R.id.start, db, flight.startId, p, startListener, true);

			// The start mode is copied from the first flight queryFirstFlight returns for this
			// start time at the same start place.
			flightByTime = null;
			// try pick start mode
			if (requestCode == 3 && flight.startModeId == -1 && flight.startId != -1)
			{
				// equals start
				flightByTime = FlightDb.queryFirstFlight(db, flight.startTime, "flight.start_mode_id is not null and flight.start_id = " + flight.startId);
				if (flightByTime != null)
					flight.startModeId = flightByTime.startModeId;
			}
			// No create-new row for start modes; each selection, including the placeholder's -1,
			// is stored directly.
			populateSpinnerForTable(R.id.start_mode, db, "start_mode", flight.startModeId, 
					new IdSelectionListener()
			{
				public void onSelected(long id)
				{
					flight.startModeId = id;
				}
			}, false);

			// Populate comment content view
			if (flight.comment != null)
				((EditText)findViewById(R.id.comment)).setText(flight.comment);

			// add track file name
			if (flight.trackFileName != null)
				((EditText)findViewById(R.id.track_file_name)).setText(flight.trackFileName);

			// populate date view
			final EditText dateField = (EditText)findViewById(R.id.date);
			if (dateField != null)
			{
				dateField.setText(
						TimeUtils.formatDateTime(flight.startTime) 
				);
				// set date select handler
				dateField.setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v)
							{
								// The picker opens on the current start date; choosing a day
								// replaces year, month and day but keeps the time of day. Time and
								// DatePicker both count months from 0, so month passes through
								// unchanged.
								Time ti = TimeUtils.toTime(flight.startTime);
								DatePickerDialog datePicker = new DatePickerDialog(
										FlightActivity.this,
										new DatePickerDialog.OnDateSetListener()
										{
											@Override
											public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
											{
												// set new date and keep time
												ti.set(ti.second, ti.minute, ti.hour, dayOfMonth, month, year);
												flight.startTime = TimeUtils.toEpochSeconds(ti);
												dateField.setText(TimeUtils.formatDateTime(flight.startTime));
											}
										},
										// set initial values
										ti.year,
										ti.month,
										ti.monthDay 
										);

								// show calendar control
								datePicker.show();
							}
						}
				);
			}

			// duration view
			EditText duration = (EditText)findViewById(R.id.duration);
			if (duration != null)
				duration.setText(TimeUtils.formatDuration(flight.duration));

			// ok button click
			((Button)findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// return result
					Intent intent = new Intent();
					// Form fields are read before saving so text edits reach the database;
					// flightId is sent even on failure, when it may still hold the intent's value
					// or -1.
					readFormFields(flight);
					saveFlight();
					intent.putExtra("flight_id", flightId);
					setResult(saveFailed ? Activity.RESULT_CANCELED : Activity.RESULT_OK, intent);

					finish();
				}
			});
		}
	}


	@Override
	protected void onDestroy() {
		dbHelper.isStarted();
		super.onDestroy();
	}

}
