/*
 * Turns a comma-separated waypoint table into Waypoint objects appended to the caller's list. The
 * header row decides which columns hold the code, title, latitude, longitude and elevation, so
 * columns may come in any order. Each data row is split on commas outside double quotes.
 * Coordinates are read as degrees and decimal minutes with a trailing hemisphere letter and stored
 * in radians. A row that fails to parse is logged and skipped, so only a bad header makes the
 * reader return false.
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

public class CsvReader {
    /**
     * Returns false when the stream is empty, when the first header column is not TITLE or NAME,
     * or when the CODE, latitude or longitude column is missing. Otherwise it returns true, even
     * if no row produced a waypoint.
     */
    public static boolean readCsv(InputStream str,
                                                List<Waypoint> waypoints) throws IOException {
        if(waypoints == null) {
            Log.e("wpt","waypoints is null");
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(str));
        String header_line = br.readLine();
        if(header_line == null) {
            br.close();
            return false;
        }
        String [] arr = header_line.toUpperCase(Locale.US).split(",");
        // Column 0 is compared before trimming, so a header starting " NAME" is rejected, while
        // the lookup loop below trims every column.
        if(arr.length == 0 || !(arr[0].equals("TITLE") || arr[0].equals("NAME"))) {
            br.close();
            return false;
        }

        int title_idx = -1, code_idx = -1, lat_idx = -1, lon_idx = -1, elev_idx = -1;
        // A repeated header keeps the position of its last occurrence. title_idx is at least 0
        // after this loop because column 0 already passed the TITLE or NAME check.
        for(int i = 0;i < arr.length;i++) {
            String str_header = arr[i].trim().toUpperCase(Locale.US);
            if(str_header.equals("TITLE") || str_header.equals("NAME")) {
                title_idx = i;
            }
            if(str_header.equals("CODE")) {
                code_idx = i;
            }
            if(str_header.equals("LATITUDE") || str_header.equals("LAT")) {
                lat_idx = i;
            }
            if(str_header.equals("LONGITUDE") || str_header.equals("LON")) {
                lon_idx = i;
            }
            if(str_header.equals("ELEVATION") || str_header.equals("ELEV")) {
                elev_idx = i;
            }
        }

        // Elevation and title are optional; any other missing column rejects the file before a
        // single row is read.
        if(code_idx == -1 || lat_idx == -1 || lon_idx == -1) {
            br.close();
            return false;
        }

        String line = br.readLine();
        while(line != null) {
            // Commas inside quoted fields (SeeYou .cup) do not split.
            arr = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            try {
                Waypoint wpt = new Waypoint();
                // name
                if(code_idx != -1 && arr.length > code_idx) {
                    // At most one double quote is stripped from each end, so "\"Peak\"" becomes
                    // Peak.
                    wpt.name = arr[code_idx].trim().replaceAll("^\"|\"$", "");
                    // latitude
                    if(lat_idx != -1 && arr.length > lat_idx && arr[lat_idx].trim().length() > 0) {
                        String lat = arr[lat_idx].trim();
                        // Latitude is DDMM.mmm followed by the hemisphere, so the degrees need two
                        // digits with a leading zero: "5010.500N" gives 50 + 10.5 / 60 = 50.175
                        // degrees before the conversion to radians. The checks are nested, so a
                        // row becomes a waypoint only when name, latitude and longitude are all
                        // present; an empty coordinate drops the row without a log entry.
                        wpt.latitude = Math.toRadians(Double.parseDouble(lat.substring(0, 2)) +
                                Double.parseDouble(lat.substring(2, lat.length() - 1)) / 60.0);
                        char NS = lat.charAt(lat.length() - 1);
                        if (NS == 'S' || NS == 's') {
                            wpt.latitude = -wpt.latitude;
                        }
                        // longitude
                        if(lon_idx != -1 && arr.length > lon_idx && arr[lon_idx].trim().length() > 0) {
                            String lon = arr[lon_idx].trim();
                            // Longitude uses three degree digits: "01425.000E" gives 14 + 25 / 60
                            // ≈ 14.4167 degrees.
                            wpt.longitude = Math.toRadians(Double.parseDouble(lon.substring(0, 3)) +
                                    Double.parseDouble(lon.substring(3, lon.length() - 1)) / 60.0);
                            char EW = lon.charAt(lon.length() - 1);
                            if (EW == 'W' || EW == 'w') {
                                wpt.longitude = -wpt.longitude;
                            }
                            // elevation (last char may contain 'M' or 'F' markers, no markers mean 'M')
                            if(elev_idx != -1 && arr.length > elev_idx && arr[elev_idx].trim().length() > 0) {
                                String elev = arr[elev_idx].trim().toUpperCase(Locale.US);
                                boolean isFeet = false;
                                // Up to two trailing non-numeric characters are removed, and an F
                                // in either position marks feet. For example "1200ft" becomes
                                // "1200FT". The T is removed, then the F is removed and sets
                                // isFeet, which leaves "1200". "500m" loses only the M and stays
                                // in metres.
                                char lastChar = elev.charAt(elev.length() - 1);
                                if((lastChar >= '0' && lastChar <= '9') || lastChar == '.') {
                                    // do nothing
                                } else {
                                    elev = elev.substring(0, elev.length() - 1);
                                    if(lastChar == 'F') {
                                        isFeet = true;
                                    }
                                    if(elev.length() > 0) {
                                        char preLastChar = elev.charAt(elev.length() - 1);
                                        if((preLastChar >= '0' && preLastChar <= '9') || preLastChar == '.') {
                                            // do nothing
                                        } else {
                                            // skip the remaining last character if it is not part of the number
                                            elev = elev.substring(0, elev.length() - 1);
                                            if(preLastChar == 'F') {
                                                isFeet = true;
                                            }
                                        }
                                    }
                                }
                                wpt.altitude = (float) Double.parseDouble(elev);
                                if(isFeet) {
                                    // Scales feet to metres, so 1200 ft becomes about 365.76.
                                    wpt.altitude *= 0.304799472;
                                }
                            }

                            // title
                            if(code_idx != -1 && arr.length > title_idx) {
                                // The title column goes into comment, with quotes stripped as for
                                // the name. A row too short to reach that column keeps no comment.
                                wpt.comment = arr[title_idx].trim().replaceAll("^\"|\"$", "");
                            }

                            waypoints.add(wpt);
                        }
                    }
                }
            } catch (NumberFormatException | StringIndexOutOfBoundsException ex) {
                // Here a short coordinate such as "5N" fails in parseDouble, and a one-character
                // latitude fails in substring(0, 2). The row is logged and skipped, and reading
                // goes on with the next line.
                Log.w("waypoints", "parsing error string: " + line);
                ex.printStackTrace();
            }
            // read next line
            line = br.readLine();
        }
        br.close();

        return true;
    }

    /**
     * Opens the file and delegates to the stream parser. The finally block closes the stream even
     * when parsing throws.
     */
    public static boolean readCsv(String fname, List<Waypoint> waypoints) throws IOException {
        FileInputStream str = new FileInputStream(fname);
        try {
            return readCsv(str, waypoints);
        } finally {
            str.close();
        }
    }
}
