/*
 * Reads waypoints from a text stream whose first line must contain $FormatUTM, one waypoint per
 * following line. Each line's UTM position is converted to latitude and longitude before the
 * waypoint is added to the caller's list. splitFields cuts a line into name, zone with latitude
 * band, easting, northing, altitude and a free-text comment. Bad lines are logged and skipped
 * rather than ending the read.
 */
package app.coord;

import app.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WaypointReader {

    /**
     * Returns false only for a null list or an unrecognised first line, otherwise true, even if no
     * line yielded a waypoint. Waypoints are appended, so entries already in the list are kept.
     */
    public static boolean readWaypoints(InputStream in, List<Waypoint> waypoints) throws IOException {

        if(waypoints == null) {
            Logger.logWithTag("$FormatUTM", "waypoints is null");
            return false;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

        String line = reader.readLine();

        if(line == null || !line.toUpperCase(Locale.US).contains("$FORMATUTM")) {
            reader.close();
            Logger.logWithTag("$FormatUTM", "unknown format: " + line + "; expected: $FormatUTM");
            return false;
        }

        // The finally block closes the reader however the loop ends, including an IOException from
        // readLine.
        try {
        while(true) {

            line = reader.readLine();

            if(line == null) {
                break;
            }

            try {
                String[] fields = splitFields(line);

                if(fields.length < 4) {
                    Logger.logWithTag("$FormatUTM", "parsing line ERROR: " + line);
                    Logger.logWithTag("$FormatUTM", "not enough params: expected 4 min");
                    continue;
                }

                Waypoint wp = new Waypoint();

                // Field 5 holds the rest of the line, so the comment may contain spaces.
                wp.comment = fields.length > 5 ? fields[5] : null;

                wp.name = fields[0] != null ? fields[0] : "WP UNKNOWN";

                double utme, utmn;

                if(fields[2] == null || fields[2].length() == 0) {
                    Logger.logWithTag("$FormatUTM", "parsing line ERROR: " + line);
                    Logger.logWithTag("$FormatUTM", "Easting param ERROR: " + fields[2]);
                    continue;
                }

                if(fields[3] == null || fields[3].length() == 0) {
                    Logger.logWithTag("$FormatUTM", "parsing line ERROR: " + line);
                    Logger.logWithTag("$FormatUTM", "Northig param ERROR: " + fields[3]);
                    continue;
                }

                // Easting and northing must be whole numbers; a value such as 500000.5 throws
                // NumberFormatException, which the outer catch logs before skipping the line.
                utme = Long.parseLong(fields[2]);
                utmn = Long.parseLong(fields[3]);

                String zlatStr = fields[1] != null ? fields[1].toUpperCase() : null;

                if(zlatStr == null || zlatStr.length() < 2) {
                    Logger.logWithTag("$FormatUTM", "parsing line ERROR: " + line);
                    Logger.logWithTag("$FormatUTM", "UTM zone ERROR: " + zlatStr);
                    continue;
                }

                // The zone field is the zone number followed by one band letter: "33U" gives band
                // 'U' and zone 33. A one-character field is rejected above.
                char latZone = zlatStr.charAt(zlatStr.length() - 1);

                if(latZone < 'A' || latZone > 'Z') {
                    Logger.logWithTag("$FormatUTM", "parsing line ERROR: " + line);
                    Logger.logWithTag("$FormatUTM", "latitude zone ERROR: " + latZone);
                    continue;
                }

                // A non-numeric prefix such as "XU" throws NumberFormatException here, and the
                // line is skipped.
                int zone = Integer.parseInt(zlatStr.substring(0, zlatStr.length() - 1));

                // latitude bands below 'N' lie in the southern hemisphere
                boolean south = latZone < 'N';

                try {
                    // Any exception from the conversion skips the line, so wp is only added after
                    // a successful conversion.
                    UtmConverter.utmToLatLon(utme, utmn, zone, south, wp);
                }
                catch(Exception ex) {
                    Logger.logWithTag("$FormatUTM", "parsing line ERROR: " + line);
                    Logger.logWithTag("$FormatUTM", "converting from UTM to WGS84 error");
                    Logger.logException("$FormatUTM", ex);
                    continue;
                }

                // Altitude is optional; a bad value is logged, but the waypoint is still added
                // with altitude 0.
                try {
                    if(fields.length > 4 && fields[4] != null && fields[4].length() > 0)
                        wp.altitude = (float)Double.parseDouble(fields[4]);
                }
                catch(Throwable ex) {
                    Logger.logWithTag("$FormatUTM", "parsing line ERROR: " + line);
                    Logger.logWithTag("$FormatUTM", "parsing altitude error " + fields[4]);
                    Logger.logException("$FormatUTM", ex);
                }

                waypoints.add(wp);

            }
            catch(NumberFormatException nfe) {
                Logger.logWithTag("$FormatUTM", "parsing error string: " + line);
                Logger.logException("$FormatUTM", nfe);
            }

        }
        }
        finally {
            reader.close();
        }

        return true;
    }

    /**
     * Splits on single spaces, skipping empty pieces so runs of spaces collapse. After five fields
     * it stops splitting and adds the trimmed remainder as a sixth. Example: "WP1 33U 500000
     * 5400000 120 old mill" gives WP1, 33U, 500000, 5400000, 120 and "old mill".
     */
    static String[] splitFields(String line) {
        ArrayList<String> fieldsList = new ArrayList<>();
        int pos = 0;

        for(int i = 0; i < line.length(); i++) {
            if(line.charAt(i) == ' ') {
                if(i - pos > 0) {
                    fieldsList.add(line.substring(pos, i));
                }
                pos = i + 1;
                if(fieldsList.size() >= 5)
                    break;
            }
        }

        String tail = null;

        if(pos < line.length()) {
            tail = line.substring(pos).trim();
        }

        if(tail != null && tail.length() > 0) {
            fieldsList.add(tail);
        }

        // The empty array only supplies the element type, so toArray returns a new String[] of the
        // list's size.
        final String[] entryType = new String[0];

        return fieldsList.toArray(entryType);
    }
}
