/*
 * An edit screen for one route waypoint, exchanged with its caller through Intent extras.
 * startForResult packs the waypoint with putWaypoint plus a "key" extra. onCreate unpacks it with
 * getWaypoint and fills the form. Pressing OK packs the edited waypoint together with the original
 * name, coordinates and key as the RESULT_OK result. The prefixed helpers use the same key names
 * after a prefix, so several waypoints can share one Intent.
 */
package app.altair;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import app.coord.Waypoint;

/**
 * edit dialog for route point
 */
public class RouteWaypointActivity extends AltAirActivityBase
{
    /**
     * Holds the waypoint being edited. The spinner and radius dialog update it right away; the
     * text fields are copied into it only when OK is pressed.
     */
    public Waypoint waypoint = new Waypoint();

    private String originalName = null;
    private double originalLat = 0.0, originalLon = 0;
    private int originalKey = -1;

    public static void startForResult(Activity parent, Waypoint waypoint, int key, int requestId)
    {
        Intent intent = new Intent(parent, RouteWaypointActivity.class);
        {
            putWaypoint(intent, waypoint);

            intent.putExtra("key", key);
        }

        parent.startActivityForResult(intent, requestId);
    }

    /**
     * getWaypoint must read the same key names. "enter" carries active and "start_cylinder"
     * carries marked.
     */
    public static void putWaypoint(Intent intent, Waypoint waypoint)
    {
        intent.putExtra("name", waypoint.name);
        intent.putExtra("desc", waypoint.comment);
        intent.putExtra("lat", waypoint.latitude);
        intent.putExtra("lon", waypoint.longitude);
        intent.putExtra("alt", waypoint.altitude);
        intent.putExtra("radius", waypoint.radius);
        intent.putExtra("enter", waypoint.active);
        intent.putExtra("start_cylinder", waypoint.marked);
    }

    public static void putWaypointWithPrefix(Intent intent, Waypoint waypoint, String prefix)
    {
        intent.putExtra(prefix + "name", waypoint.name);
        intent.putExtra(prefix + "desc", waypoint.comment);
        intent.putExtra(prefix + "lat", waypoint.latitude);
        intent.putExtra(prefix + "lon", waypoint.longitude);
        intent.putExtra(prefix + "alt", waypoint.altitude);
        intent.putExtra(prefix + "radius", waypoint.radius);
        intent.putExtra(prefix + "enter", waypoint.active);
        intent.putExtra(prefix + "start_cylinder", waypoint.marked);
    }

    /**
     * Missing numeric and boolean extras keep the waypoint's current values. A missing name or
     * description becomes null, because getStringExtra has no default here.
     */
    public static void getWaypoint(Intent intent, Waypoint waypoint)
    {
        waypoint.name = intent.getStringExtra("name");
        waypoint.comment = intent.getStringExtra("desc");
        waypoint.latitude = intent.getDoubleExtra("lat", waypoint.latitude);
        waypoint.longitude = intent.getDoubleExtra("lon", waypoint.longitude);
        waypoint.altitude = intent.getFloatExtra("alt", waypoint.altitude);
        waypoint.radius = intent.getFloatExtra("radius", waypoint.radius);
        waypoint.active = intent.getBooleanExtra("enter", waypoint.active);
        waypoint.marked = intent.getBooleanExtra("start_cylinder", waypoint.marked);
    }

    public static void getWaypointWithPrefix(Intent intent, Waypoint waypoint, String prefix)
    {
        waypoint.name = intent.getStringExtra(prefix + "name");
        waypoint.comment = intent.getStringExtra(prefix + "desc");
        waypoint.latitude = intent.getDoubleExtra(prefix + "lat", waypoint.latitude);
        waypoint.longitude = intent.getDoubleExtra(prefix + "lon", waypoint.longitude);
        waypoint.altitude = intent.getFloatExtra(prefix + "alt", waypoint.altitude);
        waypoint.radius = intent.getFloatExtra(prefix + "radius", waypoint.radius);
        waypoint.active = intent.getBooleanExtra(prefix + "enter", waypoint.active);
        waypoint.marked = intent.getBooleanExtra(prefix + "start_cylinder", waypoint.marked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.route_waypoint_activity);

        Intent intent = getIntent();

        getWaypoint(intent, waypoint);

        // The values as they were before editing are kept so the result can tell the caller which
        // waypoint was changed, even after its name or position is edited. A missing "key" becomes
        // -1.
        originalName = waypoint.name;
        originalLat = waypoint.latitude;
        originalLon = waypoint.longitude;
        originalKey = intent.getIntExtra("key", -1);

        if (waypoint == null) return;

        final EditText text = (EditText) findViewById(R.id.name);
        text.setText(waypoint.name);

        final EditText latField = (EditText) findViewById(R.id.lat);
        latField.setText(AltAir.formatLatitude(waypoint.latitude));

        final EditText lonField = (EditText) findViewById(R.id.lon);
        lonField.setText(AltAir.formatLongitude(waypoint.longitude));

        final EditText altField = (EditText) findViewById(R.id.alt);
        altField.setText(AltAir.formatWholeNumber(waypoint.altitude));

        final EditText descField = (EditText) findViewById(R.id.desc);
        descField.setText(waypoint.comment);

        Spinner spinner = (Spinner) findViewById(R.id.enter_mode);
        // Spinner position 0 means active is true and position 1 means false. The listener keeps
        // the same mapping.
        spinner.setSelection(waypoint.active ? 0 : 1);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                waypoint.active = (i == 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        final Button radiusButton = ((Button) findViewById(R.id.radius_button));
        // The radius button is optional in the layout. When it is there, a chosen radius goes into
        // waypoint at once and is shown as a whole number.
        if (radiusButton != null)
        {
            radiusButton.setText(AltAir.formatWholeNumber(waypoint.radius));

            radiusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    RouteActivity.showRadiusDialog(RouteWaypointActivity.this, waypoint.radius, new RouteActivity.RadiusListener() {
                        @Override
                        public void onRadiusSelected(double value)
                        {
                            waypoint.radius = (float)value;
                            radiusButton.setText(AltAir.formatWholeNumber(value));
                        }
                    });
                }
            });
        }

        ((Button) findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Only the text fields are read here. The radius and active flag were already
                // written into waypoint by their controls.
                waypoint.name = text.getText().toString();
                waypoint.comment = descField.getText().toString();
                waypoint.latitude = AltAir.parseLatitude(latField.getText().toString());
                waypoint.longitude = AltAir.parseLongitude(lonField.getText().toString());
                waypoint.altitude = AltAir.parseAltitude(altField.getText().toString());

                Intent result = new Intent();

                putWaypoint(result, waypoint);

                // The "_old" extras and "key" let the caller find the entry this result replaces.
                // Leaving the screen any other way keeps Android's default RESULT_CANCELED.
                result.putExtra("name_old", originalName);
                result.putExtra("lat_old", originalLat);
                result.putExtra("lon_old", originalLon);
                result.putExtra("key", originalKey);

                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
