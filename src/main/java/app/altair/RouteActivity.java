/*
 * Edits a task of waypoints that arrives in Intent extras and returns the edited task as the
 * activity result. launch packs the route, an optional unchanged copy and a target waypoint into
 * extras under key prefixes, and onCreate reads them back into currentRoute and originalRoute. The
 * static writeRoute and readRoute helpers define that key layout for both directions. Each list
 * edit changes the waypoints list, which is the same object as currentRoute.points, then calls
 * refreshList to rebuild the rows and distance labels. Child screens (waypoint editor, waypoint
 * picker, file picker) answer through onActivityResult by request codes 0 to 3, and onBackPressed
 * writes the chosen route into the result Intent.
 */
package app.altair;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.mburman.fileexplore.FileExplore;

import app.coord.GpxFile;
import app.coord.Route;
import app.coord.Waypoint;
import geodesy.Ellipsoid;
import geodesy.EllipsoidFactory;
import geodesy.Wgs84;
import map.projection.SpheraMerkator;
import map.projection.Projection;
import jk.altair.task.ProjectedTask;
import jk.altair.airspace.Task;
import app.utils.DialogUtils;
import app.utils.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Displays route of waypoints.
 */
public class RouteActivity extends AltAirActivityBase implements AdapterView.OnItemClickListener
{
    /**
     * Waypoints offered by the picker. launch stores the caller's list here instead of in the
     * Intent, and openWaypointList reads it. Being static, it holds the list from the latest
     * launch call and is shared by every instance of this screen.
     */
    private static List<Waypoint> sharedWaypoints;
    /**
     * Adapter behind the route list. onCreate creates it before the first refreshList, which
     * clears and refills it on every change.
     */
    WaypointAdapter listAdapter;

    /**
     * Result code returned when the activity closes.
     */
    private int resultCode = 1;

    /**
     * Coordinate system passed to both tasks.
     */
    Projection routeManager = new SpheraMerkator();

    /**
     * Route being edited.
     */
    private ProjectedTask currentRoute = new ProjectedTask(routeManager);

    /**
     * Route as received, returned when the user declines the changes.
     */
    private ProjectedTask originalRoute = new ProjectedTask(routeManager);

    /**
     * Has any changes been done to route, etc.
     */
    private boolean hasChanges = false;

    /**
     * Waypoints of the route being edited.
     */
    private List<Waypoint> waypoints = currentRoute.points;

    /**
     * Carried through unchanged: onCreate reads it from the "target" extras, and onBackPressed
     * writes it back under the same prefix in every result.
     */
    private Waypoint targetWaypoint = new Waypoint();

    /**
     * Task type used when an index has no matching key.
     */
    private String defaultTaskType = "crosscountry";

    /**
     * One of the waypoints in the route marked as beginning of the SSS.
     */
    Waypoint sssWaypoint = null;

    /**
     * One of the waypoint in the route marked as end of the SSS.
     */
    Waypoint essWaypoint = null;

    /**
     * Name from the "datum" extra, kept so openWaypointList can pass it on to the waypoint picker.
     */
    String datumName = "";

    /**
     * Ellipsoid that RouteItem uses for leg distances. It stays WGS84 when the extra is missing or
     * when EllipsoidFactory returns null for the name.
     */
    Ellipsoid datum = new Wgs84();

    /**
     * @param activity      Startup requested from this context.
     * @param route         Route to edit.
     * @param originalRoute Unchanged route, may be null.
     * @param optimized     Optimization of route enabled?
     * @param waypoints     Waypoints offered when adding to the route.
     * @param requestId     Request code passed back via the onActivityResult() call.
     * @param datumName     Name of datum to use in calculations.
     */
    public static void launch(final Activity activity, final Task route, final Task originalRoute, boolean optimized, List<Waypoint> waypoints, int requestId, String datumName)
    {
        // The waypoint list travels through a static field rather than extras, and the started
        // activity reads it only when the user opens the picker.
        sharedWaypoints = waypoints;
        Intent i = new Intent(activity, RouteActivity.class);
        i.putExtra("datum", datumName);
        // The route goes under the empty prefix, giving keys such as "route_name",
        // "waypoint_count", "0" and "1". The unchanged copy uses the prefix "original", giving
        // "originalroute_name" and "original0", so the two sets stay apart in one Intent.
        writeRoute(i, route);
        if (originalRoute != null)
            writeRouteWithPrefix(i, originalRoute, "original");
        i.putExtra("optimized", optimized);
        // Target extras are written only when a target exists, while onCreate reads them into
        // targetWaypoint in every case.
        if (route.target != null)
            RouteWaypointActivity.putWaypointWithPrefix(i, route.target, "target");
        // requestId comes back to the caller's onActivityResult together with the result code that
        // onBackPressed sets.
        activity.startActivityForResult(i, requestId);
    }

    /**
     * Offers a fixed list of radii and reports the pick to listener. The first entry, 0, is
     * labelled "Other" and opens a free number input instead of reporting a value.
     */
    public static void showRadiusDialog(final Context context, final double radius, final RadiusListener listener)
    {
        // Zero acts as the marker for "Other": any option of zero or less gets that label and that
        // handling, both in the label loop and in onClick.
        final int[] options = new int[]{0, 50, 100, 150, 200, 250, 300, 350, 400, 450, 500, 600, 700, 800, 900, 1000, 1500, 2000, 2500, 3000,
                3500, 4000, 4500, 5000, 6000, 7000, 8000, 9000, 10000, 15000, 20000, 25000, 30000, 35000, 40000, 45000, 50000, 60000, 70000, 80000, 90000
                , 100000};

        final String[] values = new String[options.length];

        for (int i = 0; i < options.length; i++)
        {
            int value = options[i];
            if (value > 0)
                values[i] = Integer.toString(value);
            else
                values[i] = context.getText(R.string.input_other).toString();
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.radius);
        builder.setItems(values, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                // which indexes both options and values, because the labels were built in the same
                // order.
                int selected = options[which];
                if (selected <= 0)
                {
                    // User clicked "Other".
                    showRadiusInput(context, radius == 400 ? 0 : radius, listener);
                    return;
                }
                final double selectedDouble = selected;
                // With a null listener, picking a value has no effect.
                if (listener != null) listener.onRadiusSelected(selectedDouble);
            }
        });

        final AlertDialog dlg = builder.create();
        dlg.setCancelable(true);
        dlg.show();
    }

    /**
     * Asks for a file name prefilled with proposedName, and on OK saves waypoints as a GPX route
     * under that name. Cancel only dismisses.
     */
    public static void showSaveDialog(Context context, String proposedName, List<Waypoint> waypoints)
    {
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);

        final EditText input = new EditText(context);
        input.setText(proposedName);
        alert.setCancelable(true);
        alert.setTitle(R.string.input_file_name);
        alert.setView(input);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Surrounding spaces are trimmed, so " task " is saved as task.gpx by
                // saveRouteFile.
                final String value = input.getText().toString().trim();
                if (value == null) return;
                saveRouteFile(context, value, waypoints);
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Reads every route of a GPX file and hands one to listener: directly when the file holds
     * exactly one, otherwise through a chooser listing the route names. A null result from
     * readRoutes ends the call with no callback. The declared FileNotFoundException is caught by
     * onActivityResult as an IOException.
     */
    static void loadRouteFile(final Context context, final String fullName, final RouteLoadListener listener) throws FileNotFoundException
    {
        GpxFile gpxFile = null;
        final Route[] routes = gpxFile.readRoutes(fullName);
        if (routes == null) return;

        if (routes.length == 1)
        {
            listener.onRouteLoaded(routes[0]);
            return;
        }

        // A chooser index maps back to routes[which] because the names are built in the same
        // order.
        String[] names = new String[routes.length];
        for (int i = 0; i < routes.length; i++)
            names[i] = routes[i].name;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.route);
        builder.setItems(names, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                listener.onRouteLoaded(routes[which]);
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Appends waypoints read from extras to the given list without clearing it first. The count
     * comes from prefix + "waypoint_count", and each waypoint comes from the prefix followed by
     * its index, so prefix "original" reads "original0", "original1" and so on. A missing count
     * reads as zero and adds nothing.
     */
    public static void readWaypoints(Intent i, List<Waypoint> waypoints, String prefix)
    {
        final int count = i.getIntExtra(prefix + "waypoint_count", 0);
        for (int index = 0; index < count; index++)
        {
            Waypoint waypoint = new Waypoint();
            RouteWaypointActivity.getWaypointWithPrefix(i, waypoint, prefix + Integer.toString(index));
            waypoints.add(waypoint);
        }
    }

    /**
     * Counterpart of writeRoute, using the empty prefix.
     */
    public static void readRoute(Intent i, Task route)
    {
        readRouteWithPrefix(i, route, "");
    }

    /**
     * Numeric fields keep their current value when an extra is missing. name becomes null in
     * that case, because getStringExtra returns null, while taskType changes only when the extra
     * is present.
     */
    public static void readRouteFields(Intent i, Task route, String prefix)
    {
        route.name = i.getStringExtra(prefix + "route_name");
        route.sssHour = i.getIntExtra(prefix + "sss_hour", route.sssHour);
        route.sssMinute = i.getIntExtra(prefix + "sss_min", route.sssMinute);
        route.stopHour = i.getIntExtra(prefix + "stop_hour", route.stopHour);
        route.stopMinute = i.getIntExtra(prefix + "stop_min", route.stopMinute);
        route.startGateCount = i.getIntExtra(prefix + "startgate_count", route.startGateCount);
        route.startGatePeriod = i.getIntExtra(prefix + "startgate_period", route.startGatePeriod);
        String taskType = i.getStringExtra(prefix + "task_type");
        if (taskType != null)
        {
            route.taskType = taskType;
        }
    }

    /**
     * Replaces the contents of waypoints in place instead of assigning a new list. That keeps
     * waypoints the same object as currentRoute.points, so distances and the returned route see
     * the loaded points. Only the name and points come from the loaded route; times, gates and
     * task type stay as they were.
     */
    private void onRouteLoaded(Route route)
    {
        if (waypoints == null) return;

        waypoints.clear();

        for (Waypoint waypoint : route.waypoints)
            waypoints.add(waypoint);

        currentRoute.name = route.name;

        refreshList();
    }

    /**
     * Free number entry for a radius, prefilled with the integer part of radius. OK on a blank
     * field does nothing; otherwise the digits are parsed as an int and passed to listener as a
     * double. The soft keyboard is requested visible when the dialog opens.
     */
    static void showRadiusInput(Context context, double radius, final RadiusListener listener)
    {
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(Integer.toString((int) radius));
        alert.setCancelable(true);
        alert.setTitle(R.string.radius);
        alert.setView(input);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                final String value = input.getText().toString().trim();
                if (value.isEmpty()) return;
                // Digits beyond the int range make parseInt throw NumberFormatException, which
                // nothing here catches.
                double radius = Integer.parseInt(value);
                if (listener != null) listener.onRadiusSelected(radius);
            }
        });

        alert.setNegativeButton(R.string.cancel, null);

        final AlertDialog dlg = alert.create();
        // The dialog is created first so that its window can get the keyboard mode before show.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dlg.show();
    }

    /**
     * Writes waypoints as a GPX route named simpleName into AltAir.routesDir, so "task1" becomes
     * routesDir + "/task1.gpx", then shows a toast. A FileNotFoundException is reported in an
     * alert with the full path and the exception message.
     */
    static void saveRouteFile(final Context context, final String simpleName, List<Waypoint> waypoints)
    {
        String fullName = AltAir.routesDir + "/" + simpleName + ".gpx";
        try
        {
            GpxFile.writeRoute(fullName, simpleName, waypoints);
            Toast.makeText(context, context.getString(R.string.route_saved), Toast.LENGTH_LONG).show();
            System.out.println("Route \"" + fullName + "\" saved!");
        }
        catch (FileNotFoundException ex)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.route);
            builder.setMessage(context.getString(R.string.error) + "\n\n" + context.getString(R.string.creating_file) + ":\n" + fullName + "\n\n" + ex.getMessage());
            builder.show();
            ex.printStackTrace();
        }
    }

    /**
     * Writes the count first, then each waypoint under the prefix plus its zero-based index, which
     * is the layout readWaypoints expects. The index follows list iteration order, so the order
     * survives the round trip.
     */
    public static void writeWaypoints(Intent i, List<Waypoint> waypoints, String prefix)
    {
        i.putExtra(prefix + "waypoint_count", waypoints.size());
        int index = 0;
        for (Waypoint waypoint : waypoints)
        {
            RouteWaypointActivity.putWaypointWithPrefix(i, waypoint, prefix + Integer.toString(index));
            index++;
        }
    }

    /**
     * Writes the route without a prefix, the layout used by launch, by onBackPressed and by
     * readRoute.
     */
    public static void writeRoute(Intent i, Task route)
    {
        writeRouteWithPrefix(i, route, "");
    }

    /**
     * Points are read before the scalar fields. Because readWaypoints appends, route.points must
     * be empty to get an exact copy, as it is for the fresh tasks in onCreate.
     */
    public static void readRouteWithPrefix(Intent i, Task route, String prefix)
    {
        readWaypoints(i, route.points, prefix);
        readRouteFields(i, route, prefix);
    }

    /**
     * Stores every scalar field and then the points. A new Task field needs a matching line here
     * and in readRouteFields, or it is lost on the way through the Intent.
     */
    public static void writeRouteWithPrefix(Intent i, Task route, String prefix)
    {
        i.putExtra(prefix + "route_name", route.name);
        i.putExtra(prefix + "sss_hour", route.sssHour);
        i.putExtra(prefix + "sss_min", route.sssMinute);
        i.putExtra(prefix + "stop_hour", route.stopHour);
        i.putExtra(prefix + "stop_min", route.stopMinute);
        i.putExtra(prefix + "startgate_count", route.startGateCount);
        i.putExtra(prefix + "startgate_period", route.startGatePeriod);
        i.putExtra(prefix + "task_type", route.taskType);
        writeWaypoints(i, route.points, prefix);
    }

    /**
     * Called when we've noted change in route (adding or deleting the waypoints, etc),
     */
    private void markChanged()
    {
        hasChanges = true;
    }

    /**
     * Starts the picker with request code 2 over sharedWaypoints. The pick returns in
     * onActivityResult case 2, which first forwards it to the waypoint editor with request code 1.
     */
    private void openWaypointList()
    {
        WaypointsActivity.startSelection(this, null, sharedWaypoints, 2, datumName);
    }

    /**
     * Returns index of task type with matching 'taskType' string or zero if no match.
     *
     * @param taskType The task type to compare with (see task_type_key.xml).
     * @return Always valid index in range 0...n.
     */
    public int indexOfTaskType(String taskType)
    {
        // Names are compared ignoring case, so stored values that differ only in case still match.
        // A null taskType matches nothing and yields 0.
        final String[] types = getResources().getStringArray(R.array.task_type_key);
        for (int i = 0; i < types.length; i++)
        {
            String typeName = types[i];
            if (typeName.equalsIgnoreCase(taskType)) return i;
        }
        return 0;
    }

    /**
     * @param index (See task_type.xml). Out of range falls back to the default task type.
     * @return The generic task type key (see task_type_key.xml) string.
     */
    public String taskTypeKey(int index)
    {
        final String[] type_key = getResources().getStringArray(R.array.task_type_key);
        if (type_key == null) return defaultTaskType;
        // Index -1 and an index equal to the array length both give "crosscountry".
        if (index < 0 || index >= type_key.length) return defaultTaskType;
        return type_key[index];
    }

    /**
     * Closes the editor, returning the edited route.
     */
    public void closeAsOk()
    {
        // RESULT_OK is not 1, so onBackPressed skips the apply-changes prompt and returns
        // currentRoute directly.
        resultCode = RESULT_OK;
        onBackPressed();
    }

    /**
     * Picks the start gate count from 1 to 10, or any typed number through "Other". The value goes
     * straight into currentRoute.startGateCount and onto the button, without markChanged.
     */
    void pickStartgateCount(final Button startgateCountButton)
    {
        final String[] options = new String[]{
                "1",
                "2",
                "3",
                "4",
                "5",
                "6",
                "7",
                "8",
                "9",
                "10",
                (String) getText(R.string.input_other)
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.startgate_count);
        builder.setItems(options, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                // Indices 0 to 9 are the ten numeric labels and index 10 is "Other". The bound 10
                // is written out, so it has to change along with the list.
                if (item >= 0 && item < 10)
                {
                    startgateCountButton.setText(options[item]);
                    currentRoute.startGateCount = Integer.parseInt(options[item]);
                }
                else
                {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(RouteActivity.this);

                    final EditText input = new EditText(RouteActivity.this);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    alert.setCancelable(true);
                    alert.setTitle(R.string.startgate_count);
                    alert.setView(input);
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            final String value = input.getText().toString().trim();
                            if (value.isEmpty()) return;
                            currentRoute.startGateCount = Integer.parseInt(value);
                            startgateCountButton.setText(Integer.toString(currentRoute.startGateCount));
                        }
                    });

                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            dialog.cancel();
                        }
                    });

                    alert.show();
                }
            }
        });

        final AlertDialog dlg = builder.create();
        dlg.setCancelable(true);
        dlg.show();
    }

    /**
     * On confirm, removes item.waypoint from the route, flags the change and rebuilds the list.
     * Cancel leaves everything as it is.
     */
    void confirmDeleteWaypoint(final RouteItem item, final View view, final int position)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(item.waypoint.name);
        builder.setMessage(R.string.do_you_really_want_to_delete_waypoint);
        builder.setIcon(R.drawable.delete);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                markChanged();
                // List.remove(Object) drops only the first element equal to the waypoint, so a
                // waypoint listed twice keeps its other occurrence.
                waypoints.remove(item.waypoint);
                refreshList();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
            }
        });
        builder.show();
    }

    /**
     * RESULT_CANCELED also skips the prompt, and onBackPressed still writes both the current and
     * the original route into the result.
     */
    public void closeAsCancel()
    {
        resultCode = RESULT_CANCELED;
        onBackPressed();
    }

    /**
     * Same flow as pickStartgateCount, with periods from 5 to 60 in steps of 5. The bound uses
     * options.length - 1, so adding entries before "Other" needs no other change.
     */
    void pickStartgatePeriod(final Button startgatePeriodButton)
    {
        final String[] options = new String[]{
                "5",
                "10",
                "15",
                "20",
                "25",
                "30",
                "35",
                "40",
                "45",
                "50",
                "55",
                "60",
                (String) getText(R.string.input_other)
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.startgate_period);
        builder.setItems(options, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                if (item >= 0 && item < options.length - 1)
                {
                    startgatePeriodButton.setText(options[item]);
                    currentRoute.startGatePeriod = Integer.parseInt(options[item]);
                }
                else
                {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(RouteActivity.this);

                    final EditText input = new EditText(RouteActivity.this);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    alert.setCancelable(true);
                    alert.setTitle(R.string.startgate_period);
                    alert.setView(input);
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            final String value = input.getText().toString().trim();
                            if (value.isEmpty()) return;
                            currentRoute.startGatePeriod = Integer.parseInt(value);
                            startgatePeriodButton.setText(Integer.toString(currentRoute.startGatePeriod));
                        }
                    });

                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            dialog.cancel();
                        }
                    });

                    alert.show();
                }
            }
        });

        final AlertDialog dlg = builder.create();
        dlg.setCancelable(true);
        dlg.show();
    }

    void editWaypoint(final RouteItem item, final View view, final int position)
    {
        // Opens the waypoint editor with request code 0. The list position goes along as the key
        // that onActivityResult case 0 uses to find the row again.
        RouteWaypointActivity.startForResult(this, item.waypoint, position, 0);
    }

    public void confirmClearRoute()
    {
        // On confirmation, empties the route in place, keeping waypoints the same object as
        // currentRoute.points.
        AltAir.showConfirm(this, R.string.route, R.string.route_do_you_really_want_clear_route, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                markChanged();
                waypoints.clear();
                refreshList();
            }
        });
    }

    void editRadius(final RouteItem item, final View view, final int position)
    {
        showRadiusDialog(this, item.waypoint.radius, new RadiusListener()
        {
            @Override
            public void onRadiusSelected(final double radius)
            {
                // The radius is stored as a float on the waypoint object itself, so the change
                // shows through both waypoints and currentRoute.
                item.waypoint.radius = (float) radius;
                markChanged();
                refreshList();
            }
        });
    }

    public void promptSaveRoute()
    {
        // Saves only the waypoints, with the current route name proposed as the file name.
        showSaveDialog(this, currentRoute.name, waypoints);
    }

    /**
     * Sets marked on the chosen waypoint and clears it on every other waypoint, so refreshList can
     * recover the SSS from the flags when sssWaypoint is null. If the waypoint was also the ESS,
     * the ESS is cleared.
     */
    void setSssWaypoint(final RouteItem item, final View view, final int position)
    {
        sssWaypoint = item.waypoint;
        if (essWaypoint == sssWaypoint) essWaypoint = null;

        for (Waypoint w : waypoints)
            w.marked = (item.waypoint == w);

        refreshList();
    }

    public void manageOnMap()
    {
        // Result code 2 differs from RESULT_OK (-1), RESULT_CANCELED (0) and 1, so the caller can
        // tell this exit apart. onBackPressed returns both routes with it without asking.
        resultCode = 2;
        onBackPressed();
    }

    /**
     * When the new ESS is the current SSS, sssWaypoint is cleared. The marked flags are not
     * touched here.
     */
    void setEssWaypoint(final RouteItem item, final View view, final int position)
    {
        essWaypoint = item.waypoint;
        if (essWaypoint == sssWaypoint) sssWaypoint = null;
        refreshList();
    }

    /**
     * Rebuilds every row from waypoints in order, pairing each waypoint with the one before it for
     * the leg distance, then updates the total and optimized distance labels from currentRoute.
     * RouteItem text is computed once at construction, so any change to waypoints, sssWaypoint or
     * essWaypoint needs this call to show.
     */
    void refreshList()
    {
        listAdapter.clear();

        Waypoint previous = null;
        for (Waypoint waypoint : waypoints)
        {
            // With no SSS set, the first waypoint that has marked set becomes the SSS, so [A,
            // B(marked), C(marked)] yields B.
            if (sssWaypoint == null)
            {
                boolean sss = waypoint.marked;
                if (sss)
                    sssWaypoint = waypoint;
            }

            // previous is null for the first row, so that row has no distance text.
            RouteItem newRoute = new RouteItem(this, waypoint, previous);
            listAdapter.add(newRoute);
            previous = waypoint;
        }

        TextView t = (TextView ) findViewById(R.id.route_distance);
        // Both labels read currentRoute, because waypoints is its points list.
        t.setText(AltAir.formatKilometers(currentRoute.getRouteDistance()) + " " + AltAir.getKmLabel(this));

        t = (TextView) findViewById(R.id.route_distance_opt);
        t.setText(AltAir.formatKilometers(currentRoute.getOptimizedDistance(true)) + " " + AltAir.getKmLabel(this));
    }

    /**
     * Copies the list into an array while swapping the tapped waypoint with its predecessor, then
     * refills the list in place. For [A, B, C] and C, the swap at index 2 gives [A, C, B]. The
     * first waypoint has no predecessor and stays put, though the change is still flagged.
     */
    void moveWaypointUp(final RouteItem item, final View view, final int position)
    {
        Waypoint a = item.waypoint;

        int i = 0;
        Waypoint[] wps = new Waypoint[waypoints.size()];
        for (Waypoint waypoint : waypoints)
        {
            wps[i] = waypoint;

            if (i > 0)
            {
                // Comparison is by identity, and each later occurrence of the same object is also
                // moved up one place.
                if (waypoint == a)
                {
                    Waypoint c = wps[i - 1];
                    wps[i - 1] = a;
                    wps[i] = c;
                }
            }
            i++;
        }

        waypoints.clear();
        for (i = 0; i < wps.length; i++)
            waypoints.add(wps[i]);

        markChanged();
        refreshList();
    }

    void promptLoadRoute()
    {
        // The file picker answers with request code 3, handled in onActivityResult.
        FileExplore.pickFile(this, 3, AltAir.routesDir + "/");
    }

    /**
     * Swaps the tapped waypoint with its successor through the same array copy. For [A, B, C] and
     * A, at index 1 wps[0] is A, so the pair swaps to [B, A, C]. found stops further swaps;
     * without it A would match again at index 2 and move to the end. The last waypoint has no
     * successor and does not move.
     */
    void moveWaypointDown(final RouteItem item, final View view, final int position)
    {
        Waypoint b = item.waypoint;

        boolean found = false;
        int i = 0;

        Waypoint[] wps = new Waypoint[waypoints.size()];
        for (Waypoint waypoint : waypoints)
        {
            wps[i] = waypoint;

            if (!found && i > 0)
            {
                Waypoint a = wps[i - 1];
                if (a == b)
                {
                    wps[i - 1] = wps[i];
                    wps[i] = b;
                    found = true;
                }
            }
            i++;
        }

        waypoints.clear();
        for (i = 0; i < wps.length; i++)
        {
            waypoints.add(wps[i]);
        }

        markChanged();
        refreshList();
    }

    /**
     * Writes the k-th waypoint to slot length - 1 - k, so [A, B, C] becomes [C, B, A]. An empty
     * route gives an empty array and stays empty.
     */
    void reverseRoute()
    {
        Waypoint b = null;

        int i = 0;
        Waypoint[] wps = new Waypoint[waypoints.size()];
        for (Waypoint waypoint : waypoints)
        {
            b = waypoint;
            wps[wps.length - i - 1] = b;
            i++;
        }

        waypoints.clear();
        for (i = 0; i < wps.length; i++)
        {
            waypoints.add(wps[i]);
        }

        markChanged();
        refreshList();
    }

    /**
     * Dispatches on this screen's request codes: 0 is the waypoint editor, 1 is the editor for a
     * newly picked waypoint, 2 is the waypoint picker and 3 is the file picker. Only cases 0 and 1
     * reach the shared markChanged and refreshList at the end; every other path returns early. The
     * parameter resultCode hides the field of the same name.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 0:
            {
                // waypoint editor done.
                if (resultCode == RESULT_OK && data != null)
                {
                    // key is the list position that editWaypoint passed; -1 means the extra is
                    // missing.
                    int key = data.getIntExtra("key", -1);
                    if (key == -1)
                        return;

                    RouteItem item = listAdapter.getItem(key);
                    if (item == null)
                        return;

                    // The name the waypoint had when the editor opened must equal the name of the
                    // waypoint now at that position, otherwise the result is dropped.
                    final String oldName = data.getStringExtra("name_old");
                    Waypoint waypoint = item.waypoint;
                    final String name = waypoint.name;

                    if (!name.equals(oldName))
                        return; // mismatch error.

                    // Copies the edited fields into the existing object, so the same instance
                    // stays in waypoints.
                    RouteWaypointActivity.getWaypoint(data, waypoint);
                }
                else
                    return;
                break;
            }

            case 1:
                // add from editor done.
                if (resultCode == RESULT_OK && data != null)
                {
                    // The editor's result becomes a new waypoint appended at the end.
                    Waypoint waypoint = new Waypoint();
                    RouteWaypointActivity.getWaypoint(data, waypoint);
                    waypoints.add(waypoint);
                }
                else
                    return;
                break;

            case 2:
                // waypoint picked from the list.
                if (resultCode == RESULT_OK && data != null)
                {
                    Waypoint waypoint = new Waypoint();
                    // The picked waypoint is not added yet. It first opens in the waypoint editor
                    // with request code 1, and case 1 appends it when that editor returns OK.
                    WaypointActivity.getWaypoint(data, waypoint);
                    AltAirActivity.startRouteWaypoint(this, waypoint, 1);
                }
                return;

            case 3:
                // load route
                if (resultCode == RESULT_OK && data != null)
                {
                    String fullName = data.getStringExtra("file_path");
                    try
                    {
                        // When the file holds several routes, the callback comes later from the
                        // chooser. The route then replaces the waypoints through onRouteLoaded,
                        // which refreshes the list but does not set hasChanges.
                        loadRouteFile(this, fullName, new RouteLoadListener()
                        {
                            @Override
                            public void onRouteLoaded(Route route)
                            {
                                RouteActivity.this.onRouteLoaded(route);
                            }
                        });
                    }
                    catch (IOException e)
                    {
                        // Any IOException, including the FileNotFoundException from loadRouteFile,
                        // shows a message and is logged, and the route stays as it was.
                        DialogUtils.showMessageWithTitle(this, "Error loading Route", getString(R.string.route));
                        Logger.logExceptionDefault(e);
                    }
                    return;
                }
                return;

            default:
                return;
        }

        markChanged();
        refreshList();
    }

    /**
     * Builds the result from the target waypoint and the optimized flag. When resultCode is 1, it
     * prompts if waypoint edits were flagged; otherwise it returns resultCode with both routes.
     * Only the branch for 1 can leave without a result or keep the editor open.
     */
    @Override
    public void onBackPressed()
    {
        final Intent result = new Intent();
        RouteWaypointActivity.putWaypointWithPrefix(result, targetWaypoint, "target");
        {
            final CheckBox optimizedRoute = (CheckBox) findViewById(R.id.optimized_route_check);
            result.putExtra("optimized", optimizedRoute.isChecked());
        }

        // The prompt branch runs only while resultCode holds 1, the field's initial value.
        if (resultCode == 1)
        {
            if (hasChanges)
            {
                // ask whether to apply the edits or return the original route.
                AltAir.showConfirmWithNeutral(this, R.string.route, R.string.do_you_want_to_apply_current_changes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // apply.
                        setResult(RESULT_OK, result);
                        // Applying and declining both report RESULT_OK, so the caller tells them
                        // apart only by which route's extras are written.
                        writeRoute(result, currentRoute);
                        RouteActivity.super.onBackPressed();
                    }
                }, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    { /* do nothing, stay in the editor. */ }

                }, R.string.no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // cancel all changes.
                        setResult(RESULT_OK, result);
                        writeRoute(result, originalRoute);
                        RouteActivity.super.onBackPressed();
                    }
                });
            }
            else
            {
                // no changes, leave without setting a result.
                super.onBackPressed();
            }

        }
        else
        {
            // Both routes go back, the edited one without a prefix and the received one under
            // "original", whatever the code is.
            setResult(resultCode, result);
            writeRoute(result, currentRoute);
            writeRouteWithPrefix(result, originalRoute, "original");
            super.onBackPressed();
        }

    }

    /**
     * Reads the datum, the current and original route and the target from the launch Intent,
     * builds the list and then wires each control. The adapter must exist before refreshList,
     * which clears it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_activity);
        // With RESULT_OK set here, a plain back press goes through the direct branch of
        // onBackPressed and returns currentRoute.
        resultCode = RESULT_OK;

        Intent i = getIntent();
        // datumName stays empty and datum stays WGS84 when the extra is absent.
        if (i.hasExtra("datum"))
        {
            datumName = i.getStringExtra("datum");
            Ellipsoid newDatum = EllipsoidFactory.create(datumName);
            if (newDatum != null) datum = newDatum;
        }

        // readRoute fills currentRoute.points, the same list as waypoints, so the rows shown are
        // the received route.
        readRoute(i, currentRoute);
        readRouteWithPrefix(i, originalRoute, "original");
        RouteWaypointActivity.getWaypointWithPrefix(i, targetWaypoint, "target");

        List<RouteItem> items = new ArrayList<RouteItem>();
        listAdapter = new WaypointAdapter(this, (ArrayList) items);
        NoScrollListView list = ((NoScrollListView) findViewById(R.id.route_list));
        list.setAdapter(listAdapter);
        final CheckBox optimizedRoute = (CheckBox) findViewById(R.id.optimized_route_check);
        // The checkbox state only passes through: onBackPressed returns it as "optimized".
        optimizedRoute.setChecked(i.getBooleanExtra("optimized", false));
        refreshList();

        list.setOnItemClickListener(this);
        Button addWaypointButton = (Button) findViewById(R.id.add_waypoint_button);
        addWaypointButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openWaypointList();
            }
        });

        final Button startTimeButton = (Button) findViewById(R.id.start_time_button);
        // Locale.US keeps ASCII digits, so hour 9 and minute 5 show as "09:05". The picker below
        // runs in 24-hour mode.
        startTimeButton.setText(String.format(Locale.US, "%02d:%02d", currentRoute.sssHour, currentRoute.sssMinute));
        startTimeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TimePickerDialog d = new TimePickerDialog(RouteActivity.this, new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute)
                    {
                        // Times go into currentRoute at once, without markChanged.
                        currentRoute.sssHour = hour;
                        currentRoute.sssMinute = minute;
                        startTimeButton.setText(String.format(Locale.US, "%02d:%02d", currentRoute.sssHour, currentRoute.sssMinute));
                    }
                }, currentRoute.sssHour, currentRoute.sssMinute, true);
                d.setTitle(R.string.select_time);
                d.show();
            }
        });

        final Button stopTimeButton = (Button) findViewById(R.id.stop_time_button);
        stopTimeButton.setText(String.format(Locale.US, "%02d:%02d", currentRoute.stopHour, currentRoute.stopMinute));
        stopTimeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TimePickerDialog d = new TimePickerDialog(RouteActivity.this, new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute)
                    {
                        currentRoute.stopHour = hour;
                        currentRoute.stopMinute = minute;
                        stopTimeButton.setText(String.format(Locale.US, "%02d:%02d", hour, minute));
                    }
                }, currentRoute.stopHour, currentRoute.stopMinute, true);
                d.setTitle(R.string.select_time);
                d.show();
            }
        });

        Button ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeAsOk();
            }
        });

        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeAsCancel();
            }
        });

        Button manageOnMap = (Button) findViewById(R.id.route_manage_on_map);
        manageOnMap.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                manageOnMap();
            }
        });

        Button clear = (Button) findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmClearRoute();
            }
        });

        Button save = (Button) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                promptSaveRoute();
            }
        });

        Button load = (Button) findViewById(R.id.load);
        load.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                promptLoadRoute();
            }
        });

        final Button startgateCountButton = (Button) findViewById(R.id.startgate_count_button);
        startgateCountButton.setText(Integer.toString(currentRoute.startGateCount));
        startgateCountButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pickStartgateCount(startgateCountButton);
            }
        });

        final Button startgatePeriodButton = (Button) findViewById(R.id.startgate_period_button);
        startgatePeriodButton.setText(Integer.toString(currentRoute.startGatePeriod));
        startgatePeriodButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pickStartgatePeriod(startgatePeriodButton);
            }
        });

        final Spinner taskTypeSpinner = (Spinner) findViewById(R.id.task_type);
        // The position comes from the stored key, and an unknown or null type selects index 0.
        taskTypeSpinner.setSelection(indexOfTaskType(currentRoute.taskType));
        taskTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                TableLayout competitionGroup = (TableLayout) findViewById(R.id.competition_route_group);
                final View startgatePeriodText = findViewById(R.id.startgate_period_text);
                final View startgateCountText = findViewById(R.id.startgate_count_text);
                // The spinner position maps back to a key through taskTypeKey, which falls back to
                // "crosscountry" outside the key array.
                currentRoute.taskType = taskTypeKey(position);
                // race_to_goal shows the competition group with the start gate count and period
                // rows. elapsed_time shows the group without the gate rows. crosscountry and
                // triangle_fai hide the group.
                if (currentRoute.taskType.equalsIgnoreCase("race_to_goal"))
                {
                    competitionGroup.setVisibility(View.VISIBLE);
                    startgatePeriodButton.setVisibility(View.VISIBLE);
                    startgatePeriodText.setVisibility(View.VISIBLE);
                    startgateCountButton.setVisibility(View.VISIBLE);
                    startgateCountText.setVisibility(View.VISIBLE);
                }
                else if (currentRoute.taskType.equalsIgnoreCase("elapsed_time"))
                {
                    competitionGroup.setVisibility(View.VISIBLE);
                    startgatePeriodButton.setVisibility(View.GONE);
                    startgatePeriodText.setVisibility(View.GONE);
                    startgateCountButton.setVisibility(View.GONE);
                    startgateCountText.setVisibility(View.GONE);
                }
                else if (currentRoute.taskType.equalsIgnoreCase("crosscountry") || currentRoute.taskType.equalsIgnoreCase("triangle_fai"))
                {
                    competitionGroup.setVisibility(View.GONE);
                }
                else
                {
                    // Any other key is replaced by race_to_goal and shown with the full
                    // competition group, so currentRoute.taskType ends as one of the four names
                    // handled here.
                    currentRoute.taskType = "race_to_goal";
                    competitionGroup.setVisibility(View.VISIBLE);
                    startgatePeriodButton.setVisibility(View.VISIBLE);
                    startgatePeriodText.setVisibility(View.VISIBLE);
                    startgateCountButton.setVisibility(View.VISIBLE);
                    startgateCountText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.route, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // The row object comes from the list view at the tapped position, which follows the order
        // of waypoints.
        NoScrollListView lst = (NoScrollListView) findViewById(R.id.route_list);
        final RouteItem item = (RouteItem) lst.getItemAtPosition(position);
        // The position of each option is the index the switch below handles, so reordering one
        // needs the same reordering in the other.
        final String[] options = new String[]
                {
                        getText(R.string.edit).toString(),
                        getText(R.string.radius).toString(),
                        getText(R.string.set_sss).toString(),
                        getText(R.string.set_ess).toString(),
                        getText(R.string.move_up).toString(),
                        getText(R.string.move_down).toString(),
                        getText(R.string.delete).toString()
                };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(item.waypoint.name);
        builder.setItems(options, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case 0:
                        editWaypoint(item, view, position);
                        break;
                    case 1:
                        editRadius(item, view, position);
                        break;
                    case 2:
                        setSssWaypoint(item, view, position);
                        break;
                    case 3:
                        setEssWaypoint(item, view, position);
                        break;
                    case 4:
                        moveWaypointUp(item, view, position);
                        break;
                    case 5:
                        moveWaypointDown(item, view, position);
                        break;
                    case 6:
                        confirmDeleteWaypoint(item, view, position);
                        break;
                    default:
                        return;
                }
            }
        });

        final AlertDialog dlg = builder.create();
        dlg.setCancelable(true);
        dlg.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Menu entries mirror the buttons; reversing the route is offered only through this menu.
        switch (item.getItemId())
        {
            case R.id.cancel:
            {
                closeAsCancel();
                return true;
            }
            case R.id.ok:
            {
                closeAsOk();
                return true;
            }
            case R.id.clear:
            {
                confirmClearRoute();
                return true;
            }
            case R.id.save:
            {
                promptSaveRoute();
                return true;
            }
            case R.id.load:
            {
                promptLoadRoute();
                return true;
            }
            case R.id.edit_on_map:
            {
                manageOnMap();
                return true;
            }
            case R.id.reverse:
            {
                reverseRoute();
                return true;
            }
            case R.id.add_from_list:
            {
                openWaypointList();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the single route that loadRouteFile picks directly or through its chooser.
     */
    public interface RouteLoadListener
    {
        void onRouteLoaded(Route route);
    }

    /**
     * Receives a radius from showRadiusDialog or showRadiusInput, possibly after the dialog has
     * closed.
     */
    interface RadiusListener
    {
        void onRadiusSelected(final double radius);
    }

    /**
     * Information how each route item will appear in list.
     */
    public class RouteItem
    {
        /**
         * previousWaypoint is null for the first row; updateFields uses it for the leg distance.
         */
        public final Waypoint waypoint;
        public final Waypoint previousWaypoint;

        /**
         * Display strings set by updateFields. A null leaves the matching TextView empty when
         * getView binds it.
         */
        public String nameText;
        public String descriptionText;
        public String radiusText;
        public String sssText;
        public String distanceText;
        public String enterText;
        public String altitudeText;
        public String latText;
        public String lonText;

        /**
         * Text is computed here once, so a later change to the waypoint shows only after
         * refreshList builds a new item.
         */
        public RouteItem(Context context, Waypoint waypoint, Waypoint previousWaypoint)
        {
            this.waypoint = waypoint;
            this.previousWaypoint = previousWaypoint;

            updateFields(context);
        }

        public void updateFields(Context context)
        {
            nameText = waypoint.name;
            descriptionText = waypoint.comment;
            radiusText = Integer.toString((int) waypoint.radius);
            // Compared by identity with the activity's sssWaypoint and essWaypoint. SSS wins when
            // both refer to the same waypoint.
            if (waypoint == sssWaypoint)
            {
                sssText = "SSS";
            }
            else if (waypoint == essWaypoint)
            {
                sssText = "ESS";
            }
            else
            {
                sssText = null;
            }

            // A waypoint repeated right after itself gets no distance, the same as the first row.
            if (previousWaypoint != null && previousWaypoint != waypoint)
            {
                // The distance uses the activity's datum ellipsoid and is formatted by
                // AltAir.formatKilometers with its unit label.
                double distance = datum.distanceBetween(waypoint, previousWaypoint);
                distanceText = AltAir.formatKilometers(distance) + " " + AltAir.getKmLabel(context);
            }
            else
            {
                distanceText = null;
            }
            // active true shows "Enter", and false shows "Exit".
            enterText = waypoint.active ? "Enter" : "Exit";
            altitudeText = AltAir.formatWholeNumber(waypoint.altitude) + " " + AltAir.getAltitudeUnitLabel(context);
            latText = AltAir.formatLatitude(waypoint.latitude);
            lonText = AltAir.formatLongitude(waypoint.longitude);
        }
    }

    /**
     * Resource cached data which helps displaying a list item.
     */
    private static class ViewHolder
    {
        /**
         * Views found once for each inflated row and kept in its tag, so rebinding a recycled row
         * skips findViewById.
         */
        TextView nameView;
        TextView descriptionView;
        TextView radiusView;
        TextView sssView;
        TextView distanceView;
        TextView enterView;
        TextView altitudeView;
        TextView latView;
        TextView lonView;
    }

    /**
     * Individual list item elements adapter.
     */
    public class WaypointAdapter extends ArrayAdapter<RouteItem>
    {
        public WaypointAdapter(Context context, ArrayList<RouteItem> users)
        {
            // The adapter works on the list passed in, which refreshList changes through clear and
            // add.
            super(context, R.layout.route_item, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Get the data item for this position
            final RouteItem item = getItem(position);

            ViewHolder viewHolder; // view lookup cache stored in tag

            final View result;

            // New rows are inflated and their views looked up once, while recycled rows reuse the
            // holder stored in the tag. Because rows are reused, every field is set on each call,
            // including nulls that clear old text.
            if (convertView == null)
            {
                viewHolder = new ViewHolder();
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.route_item, parent, false);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
                viewHolder.descriptionView = (TextView) convertView.findViewById(R.id.description);
                viewHolder.radiusView = (TextView) convertView.findViewById(R.id.radius);
                viewHolder.sssView = (TextView) convertView.findViewById(R.id.sss);
                viewHolder.distanceView = (TextView) convertView.findViewById(R.id.distance);
                viewHolder.enterView = (TextView) convertView.findViewById(R.id.enter);
                viewHolder.altitudeView = (TextView) convertView.findViewById(R.id.altitude);
                viewHolder.latView = (TextView) convertView.findViewById(R.id.lat);
                viewHolder.lonView = (TextView) convertView.findViewById(R.id.lon);
                result = convertView;
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
                result = convertView;
            }

            viewHolder.nameView.setText(item.nameText);
            viewHolder.descriptionView.setText(item.descriptionText);
            viewHolder.radiusView.setText(item.radiusText);
            viewHolder.sssView.setText(item.sssText);
            viewHolder.distanceView.setText(item.distanceText);
            viewHolder.enterView.setText(item.enterText);
            viewHolder.altitudeView.setText(item.altitudeText);
            viewHolder.latView.setText(item.latText);
            viewHolder.lonView.setText(item.lonText);

            // Return the completed view to render on screen
            return result;
        }
    }
}
