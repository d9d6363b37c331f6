/*
 * Reads an OziExplorer-style waypoint file: a first line naming OziExplorer, three further header
 * lines, then one comma-separated row per waypoint. Latitude and longitude are decimal degrees
 * converted to radians. When the row is long enough, altitude is given in feet and stored in
 * metres. Rows that are too short or unreadable are skipped, and the method returns true once the
 * four header lines are present.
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

public class OziReader {
    public static boolean readOzi(InputStream str,
                                    List<Waypoint> waypoints) throws IOException {
        if(waypoints == null) {
            Log.e("wpt","waypoints is null");
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(str));
        String line = br.readLine();
        if(line != null) {
            if(!line.toUpperCase(Locale.US).contains("OZIEXPLORER")) {
                br.close();
                return false;
            }
        } else {
            br.close();
            return false;
        }
        // Lines two to four must exist but their content is not checked. A file of exactly four
        // lines returns true with no waypoints.
        line = br.readLine();
        if(line == null) {
            br.close();
            return false;
        }
        line = br.readLine();
        if(line == null) {
            br.close();
            return false;
        }
        line = br.readLine();
        if(line == null) {
            br.close();
            return false;
        }
        while((line = br.readLine()) != null) {
            String [] arr = line.split(",");
            try {
                // Rows with fewer than four fields are skipped without a log entry; field 0 is not
                // used.
                if(arr.length >= 4) {
                    Waypoint wpt = new Waypoint();
                    wpt.name = arr[1].trim();
                    wpt.latitude = Math.toRadians(Double.parseDouble(arr[2].trim()));
                    wpt.longitude = Math.toRadians(Double.parseDouble(arr[3].trim()));
                    // For rows with at least 15 fields, field 10 is the comment and field 14 the
                    // altitude in feet, so 1000 becomes about 304.8 metres. An empty altitude
                    // field throws and drops the whole row, name and position included.
                    if(arr.length >= 15) {
                        wpt.comment = arr[10].trim();
                        double alt = Double.parseDouble(arr[14].trim()) * 0.304799472;
                        wpt.altitude = (float) alt;
                    }
                    waypoints.add(wpt);
                }
            } catch(NumberFormatException ex) {
                Log.w("waypoints", "parsing error string: " + line);
                ex.printStackTrace();
            }
        }
        br.close();
        return true;
    }

    public static boolean readOzi(String fname, List<Waypoint> waypoints) throws IOException {
        FileInputStream str = new FileInputStream(fname);
        try {
            return readOzi(str, waypoints);
        } finally {
            str.close();
        }
    }
}
