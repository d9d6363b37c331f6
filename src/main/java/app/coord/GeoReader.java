/*
 * Reads a whitespace-separated waypoint list whose first line carries the $FORMATGEO marker. Each
 * later line gives a name, then latitude and longitude as a hemisphere letter with degrees,
 * minutes and seconds, then an optional altitude and a free-text comment. Positions are stored in
 * radians. Lines that are too short or have unreadable numbers are skipped, so false means only a
 * null list, an empty stream or a missing marker.
 */
package app.coord;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

public class GeoReader {
    /**
     * Returns true once the marker is found, even if no line yields a waypoint.
     */
    public static boolean readGeoFormat(InputStream str,
                                         List<Waypoint> waypoints) throws IOException {
        if(waypoints == null) {
            Log.e("wpt","waypoints is null");
            return false;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(str));
        String line = br.readLine();
        if(line != null) {
            if(line.toUpperCase(Locale.US).contains("$FORMATGEO")) {
                line = br.readLine();
                while(line != null) {
                    try {
                        // Leading whitespace yields an empty first token and shifts every field by
                        // one.
                        String[] arr = line.split("\\s+");
                        // Lines with fewer than nine tokens are skipped without a log entry.
                        if (arr == null || arr.length < 9) {
                            line = br.readLine();
                            continue;
                        }
                        Waypoint wpt = new Waypoint();
                        wpt.name = arr[0].trim();
                        // For "WP1 N 50 10 30 E 014 25 00 250 Summit cross" this gives 50 + 10 /
                        // 60 + 30 / 3600 = 50.175 degrees, and the longitude is 14.4167 degrees.
                        wpt.latitude = Math.toRadians(Double.parseDouble(arr[2]) + Double.parseDouble(arr[3]) / 60.0 +
                                Double.parseDouble(arr[4]) / 3600.0);
                        String NS = arr[1].toUpperCase();
                        if (NS.equals("S") || NS.equals("s")) {
                            wpt.latitude = -wpt.latitude;
                        }
                        wpt.longitude = Math.toRadians(Double.parseDouble(arr[6]) + Double.parseDouble(arr[7]) / 60.0 +
                                Double.parseDouble(arr[8]) / 3600.0);
                        String EW = arr[5].toUpperCase();
                        if (EW.equals("W") || EW.equals("w")) {
                            wpt.longitude = -wpt.longitude;
                        }

                        // optional altitude value
                        if(arr.length >= 10) {
                            // The altitude is stored as written, with no unit conversion.
                            double alt = Double.parseDouble(arr[9]);
                            wpt.altitude = (float) alt;
                        }
                        if(arr.length >= 11) {
                            // The remaining tokens form the comment, joined with single spaces, so
                            // runs of whitespace inside it collapse.
                            StringBuilder sb = new StringBuilder();
                            for(int i = 10;i < arr.length;i++){
                                if(i > 10)
                                    sb.append(" ");
                                sb.append(arr[i]);
                            }
                            wpt.comment = sb.toString();
                        }

                        waypoints.add(wpt);
                    } catch (NumberFormatException ex) {
                        // The line is logged and skipped; the loop goes on with the next line.
                        Log.w("waypoints", "parsing error string: " + line);
                        ex.printStackTrace();
                    }
                    // read next line
                    line = br.readLine();
                }
            } else {
                br.close();
                return false;
            }
        } else {
            br.close();
            return false;
        }
        br.close();
        return true;
    }

    /**
     * The finally block closes the stream even when parsing throws.
     */
    public static boolean readGeoFormat(String fname, List<Waypoint> waypoints) throws IOException {
        FileInputStream str = new FileInputStream(fname);
        try {
            return GeoReader.readGeoFormat(str, waypoints);
        } finally {
            str.close();
        }
    }
}
