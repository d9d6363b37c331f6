/*
 * Picks a waypoint reader from the file's first line and hands it the file name, or a new stream
 * for the UTM case. The first line is read and its reader closed before dispatch, so each format
 * reader reads the file again from the start. An empty file or an unrecognised first line returns
 * false.
 */
package app.coord;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

public class FormatDetector {
    public static boolean readWaypointFile(String fname, List<Waypoint> waypoints) throws IOException {
        if(waypoints == null) {
            Log.e("wpt","waypoints is null");
        }
        FileInputStream str = new FileInputStream(fname);
        BufferedReader br = new BufferedReader(new InputStreamReader(str));
        String firstLine = br.readLine();
        br.close();
        str.close();
        if(firstLine == null)
            return false;
        String line = firstLine.toUpperCase(Locale.US).trim();
        // Markers are tested in this order, so the first match wins. The CSV test is looser than
        // CsvReader's: "CODE,NAME,LAT" matches here, but CsvReader requires TITLE or NAME as the
        // first column and returns false.
        if (line.contains("$FORMATGEO")) {
            // Geo format
            return GeoReader.readGeoFormat(fname, waypoints);
        } else if(line.contains("TITLE,") || line.contains("NAME,")) {
            // csv file
            return CsvReader.readCsv(fname, waypoints);
        } else if(line.contains("OZIEXPLORER")) {
            return OziReader.readOzi(fname, waypoints);
        } else if(line.contains("$FormatUTM".toUpperCase())) {
            return WaypointReader.readWaypoints(new FileInputStream(fname), waypoints);
        }
        return false;
    }
}
