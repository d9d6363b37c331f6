/*
 * Wraps the platform LocationManager to receive GPS fixes and satellite status. start gets the
 * manager once into a static field that all instances share, registers this object for location
 * and GPS status updates, and records whether GPS is on. Each location update sets lastLocation
 * and hasFix and is passed to a single LocationCallback. Status changes go to every registered
 * GpsStatusCallback and, when nmeaListener is set, are also turned into GPGSV-style lines. The
 * provider callbacks keep provider, providerEnabled and hasFix current.
 */
package app.altair;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GpsTracker
        implements GpsStatus.Listener,
        GpsStatus.NmeaListener,
        LocationListener {

    public interface LocationCallback {
        void onLocation(Location location);
    }

    /**
     * Static, so it is fetched once and shared by all instances. requestUpdates, removeUpdates and
     * stop do nothing until start has set it.
     */
    protected static LocationManager locationManager;
    protected LocationCallback callback;
    boolean gpsEnabled = false;
    boolean started = false;
    boolean hasFix = false;
    Location lastLocation;
    String provider = "";
    boolean providerEnabled = false;

    public interface GpsStatusCallback {
        public void onGpsStatus(int status, GpsStatus gpsStatus);
    }

    static GpsStatus.NmeaListener nmeaListener;

    public static List<GpsStatusCallback> listeners =
            new ArrayList<GpsStatusCallback>();

    public static void addListener(GpsStatusCallback listener) {
        listeners.add(listener);
    }

    /**
     * Builds a copy of the list without the listener and swaps it in. A loop already iterating the
     * old list in onGpsStatusChanged is therefore not disturbed by the removal.
     */
    public static void removeListener(GpsStatusCallback listener) {
        List<GpsStatusCallback> newList = new ArrayList<GpsStatusCallback>(listeners);
        newList.remove(listener);
        listeners = newList;
    }

    /**
     * Times and distances of 0 request every update. hasFix is set once a location has arrived
     * and cleared when the provider is disabled.
     */
    public void start(Context context) {
        if (locationManager == null) {
            locationManager = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
        }

        // A missing GPS provider makes requestLocationUpdates throw IllegalArgumentException; it
        // is logged and start carries on.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0, 0, this);
        } catch (IllegalArgumentException ex) {
            Log.w("gps", "illegal provider");
        }

        try {
            locationManager.addGpsStatusListener(this);
        } catch (RuntimeException ex) {
            Log.w("gps", "no GPS status: " + ex);
        }

        // gpsEnabled reflects the provider state only at this call. Later changes arrive through
        // onProviderEnabled and onProviderDisabled, which update providerEnabled instead.
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (gpsEnabled)
        {
            provider = LocationManager.GPS_PROVIDER;
            providerEnabled = true;
            // A fix counts as present only if this instance has already received a location.
            hasFix = lastLocation != null;
        }
    }

    /**
     * Registers another listener on the GPS provider with no minimum time or distance. Pair it
     * with removeUpdates or stopUpdates to unregister.
     */
    public void requestUpdates(LocationListener listener) {
        if (locationManager == null) {
            return;
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
        } catch (IllegalArgumentException ex) {
            Log.w("gps", "illegal provider");
        }
    }

    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    public boolean hasFix() {
        return hasFix;
    }

    /**
     * Unregisters only this object's location updates; it does nothing before start, because the
     * manager is still null.
     */
    public void stop() {

        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * The click handler uses context to open the system location settings screen.
     */
    public void showGpsSettingsDialog(Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // Setting Dialog Title
        alertDialog.setTitle("GPS is settings");

        // Setting Dialog Message
        alertDialog
                .setMessage("GPS is not enabled. Do you want to go to settings menu?");

        // On pressing Settings button
        alertDialog.setPositiveButton("Settings",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                    }
                });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    public void removeUpdates(LocationListener listener) {
        if (locationManager == null) {
            return;
        }

        locationManager.removeUpdates(listener);
    }

    public void stopUpdates(LocationListener listener)
    {
        removeUpdates(listener);
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Each listener is given a fresh GpsStatus from getGpsStatus(null), which is queried
        // separately for each listener.
        if (listeners != null) {

            for (GpsStatusCallback listener : listeners) {
                if (listener != null) {
                    listener.onGpsStatus(event,
                            locationManager.getGpsStatus(null));
                }
            }
        }

        if (nmeaListener != null) {
            // Each satellite adds one GPGSV-shaped line holding its PRN, its elevation and azimuth
            // cut to whole numbers, and its SNR. The message count fields are fixed at 0, and the
            // whole buffer is delivered once with timestamp 0.
            String nmeaBuffer = "";

            for (GpsSatellite sat : locationManager.getGpsStatus(null).getSatellites()) {

                nmeaBuffer +=
                        "$GPGSV,0,0,0,"
                                + sat.getPrn() + ","
                                + (int) sat.getElevation() + ","
                                + (int) sat.getAzimuth() + ","
                                + sat.getSnr() + ",0\r\n"
                ;

                Log.i("gps", nmeaBuffer);
            }

            nmeaListener.onNmeaReceived(0, nmeaBuffer);
        }
    }

    /**
     * Stores the location, marks a fix only when it is non-null, and forwards it to the callback
     * even when it is null.
     */
    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        hasFix = location != null;

        if (callback != null) {
            callback.onLocation(location);
        }
    }

    /**
     * Losing the provider clears hasFix. onProviderEnabled does not set it again, so hasFix stays
     * false until the next location arrives.
     */
    @Override
    public void onProviderDisabled(String provider) {
        providerEnabled = false;
        hasFix = false;
        this.provider = provider;
    }

    @Override
    public void onProviderEnabled(String provider) {
        providerEnabled = true;
        this.provider = provider;
    }

    /**
     * Only the provider name is recorded; status and extras are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        this.provider = provider;
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
    }
}
