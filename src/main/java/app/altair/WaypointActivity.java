/*
 * Edits one waypoint's name, coordinates, altitude and comment, and hands the edited values back
 * to the caller as an activity result. Callers start it through launch, which packs the waypoint
 * into the intent with putWaypoint. onCreate unpacks it with getWaypoint, remembers the original
 * name and position, and fills the edit fields. When name, latitude and longitude text are
 * non-empty, the OK button returns the new values together with the original ones, the caller's
 * key and the user code. An optional button offers a coordinate found in the clipboard when the
 * activity opens.
 */
package app.altair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.coord.CoordinateParser;
import app.coord.GeoPoint;
import app.coord.Waypoint;

public class WaypointActivity extends AltAirActivityBase {
	/**
	 * The values as they arrived; they are returned unchanged as name_old, lat_old and lon_old
	 * next to the edited values.
	 */
	private String originalName = null;
	private double originalLat = 0.0;
	private double originalLon = 0.0;
	/**
	 * Passed through untouched from the launching intent to the result; key is -1 when the intent
	 * has none.
	 */
	private int key = -1;
	private String userCode = null;
	public Waypoint waypoint = new Waypoint();

	public static void launch(Activity caller, Waypoint waypoint, int key, int request) {
		launch(caller, waypoint, key, null, request);
	}

	public static void launch(Activity caller, Waypoint waypoint, int key, String userCode, int request) {
		Intent intent = new Intent(caller, WaypointActivity.class);
		putWaypoint(intent, waypoint);
		intent.putExtra("key", key);
		intent.putExtra("user_code", userCode);
		caller.startActivityForResult(intent, request);
	}

	/**
	 * With an empty prefix the keys are plain name, desc, lat, lon and alt, matching the
	 * prefix-less getWaypoint.
	 */
	public static void putWaypoint(Intent intent, Waypoint waypoint) {
		putWaypoint(intent, waypoint, "");
	}

	/**
	 * The prefix is prepended to each key, so several waypoints can share one intent; for example,
	 * prefix "to_" gives "to_name" and "to_lat".
	 */
	public static void putWaypoint(Intent intent, Waypoint waypoint, String prefix) {
		intent.putExtra(prefix + "name", waypoint.name);
		intent.putExtra(prefix + "desc", waypoint.comment);
		intent.putExtra(prefix + "lat", waypoint.latitude);
		intent.putExtra(prefix + "lon", waypoint.longitude);
		intent.putExtra(prefix + "alt", waypoint.altitude);
	}

	public static boolean getWaypoint(Intent intent, Waypoint waypoint) {
		return getWaypoint(intent, waypoint, "");
	}

	/**
	 * Name and comment become null when absent, while latitude, longitude and altitude keep the
	 * waypoint's current values as defaults; the result only reports whether a name was found.
	 */
	public static boolean getWaypoint(Intent intent, Waypoint waypoint, String prefix) {
		waypoint.name = intent.getStringExtra(prefix + "name");
		waypoint.comment = intent.getStringExtra(prefix + "desc");
		waypoint.latitude = intent.getDoubleExtra(prefix + "lat", waypoint.latitude);
		waypoint.longitude = intent.getDoubleExtra(prefix + "lon", waypoint.longitude);
		waypoint.altitude = intent.getFloatExtra(prefix + "alt", waypoint.altitude);
		return waypoint.name != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waypoint_activity);
		Intent intent = getIntent();
		// The return value is ignored, so a missing name leaves waypoint.name null here.
		getWaypoint(intent, waypoint);
		// Captured before any edit, because the OK handler overwrites the waypoint fields in
		// place.
		originalName = waypoint.name;
		originalLat = waypoint.latitude;
		originalLon = waypoint.longitude;
		key = intent.getIntExtra("key", -1);
		userCode = intent.getStringExtra("user_code");
		final EditText nameEdit = (EditText)findViewById(R.id.name); nameEdit.setText(waypoint.name);
		final EditText latEdit = (EditText)findViewById(R.id.lat); latEdit.setText(AltAir.formatLatitude(waypoint.latitude));
		final EditText lonEdit = (EditText)findViewById(R.id.lon); lonEdit.setText(AltAir.formatLongitude(waypoint.longitude));
		final EditText altEdit = (EditText)findViewById(R.id.alt); altEdit.setText(AltAir.formatWholeNumber(waypoint.altitude));
		final EditText descEdit = (EditText)findViewById(R.id.desc); descEdit.setText(waypoint.comment);

		final Button button = (Button)findViewById(R.id.ok);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The waypoint is overwritten from the fields before the checks below, so a
				// rejected attempt still leaves the parsed values in it.
				waypoint.name = nameEdit.getText().toString().trim();
				waypoint.comment = descEdit.getText().toString().trim();
				waypoint.latitude = AltAir.parseLatitude(latEdit.getText().toString().trim());
				waypoint.longitude = AltAir.parseLongitude(lonEdit.getText().toString().trim());
				waypoint.altitude = AltAir.parseAltitude(altEdit.getText().toString().trim());
				// Latitude and longitude are checked by their raw text, not by the parsed value,
				// so any non-empty text passes here whatever parseLatitude made of it.
				if (waypoint.name.length() > 0 &&
						latEdit.getText().toString().trim().length() > 0 &&
						lonEdit.getText().toString().trim().length() > 0
						) {
					Intent data = new Intent();
					putWaypoint(data, waypoint);
					// The originals go back beside the new values; for example, renaming "A" to
					// "B" returns name "B" and name_old "A".
					data.putExtra("name_old", originalName);
					data.putExtra("lat_old", originalLat);
					data.putExtra("lon_old", originalLon);
					data.putExtra("key", key);
					data.putExtra("user_code", userCode);
					setResult(RESULT_OK, data);
					finish();
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(WaypointActivity.this);
					builder.setCancelable(true);
					builder.setIcon(R.drawable.error);
					builder.setTitle(R.string.input_value);
					// Uses the same order as the validation above, so the message names the first
					// empty field: name, then latitude, then longitude.
					if (waypoint.name.length() <= 0) {
						builder.setMessage(R.string.name);
					}
					else if (latEdit.getText().toString().trim().length() <= 0) {
						builder.setMessage(R.string.latitude);
					}
					else if (lonEdit.getText().toString().trim().length() <= 0) {
						builder.setMessage(R.string.longitude);
					}
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Re-checks in the same order, so focus lands on the field the message
							// named.
							if (waypoint.name.length() <= 0) {
								nameEdit.requestFocus();
							}
							else if (latEdit.getText().toString().trim().length() <= 0) {
								latEdit.requestFocus();
							}
							else if (lonEdit.getText().toString().trim().length() <= 0) {
								lonEdit.requestFocus();
							}
						}
					});
					builder.show();
				}
			}
		});

		final Button clipboardButton = (Button)findViewById(R.id.put_from_clipboard);
		if (clipboardButton != null) {
			// Parsed once here, so the button later inserts this snapshot even if the clipboard
			// changes while the activity is open.
			final GeoPoint point = new GeoPoint();
			final ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			// With no clipboard text, or text that is no coordinate, the button is hidden.
			if (clipboard != null && clipboard.hasText() && CoordinateParser.parseInto(clipboard.getText().toString(), point)) {
				clipboardButton.setVisibility(View.VISIBLE);
				// Coordinates pass through GeoPoint.toRadians and then the same formatters used
				// for the edit fields, so the label shows what a click will insert.
				clipboardButton.setText("put: (" +
						AltAir.formatLatitude(GeoPoint.toRadians(point.latitude)) + ", " +
						AltAir.formatLongitude(GeoPoint.toRadians(point.longitude)) + ")");
			}
			else {
				clipboardButton.setVisibility(View.GONE);
			}
			// Only the coordinate fields change here; the waypoint itself is updated when OK is
			// pressed.
			clipboardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					latEdit.setText(AltAir.formatLatitude(GeoPoint.toRadians(point.latitude)));
					lonEdit.setText(AltAir.formatLongitude(GeoPoint.toRadians(point.longitude)));
				}
			});
		}
	}
}
