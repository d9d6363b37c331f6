package vario.navigation;

import gps.GPX;
import gps.IGC;
import gps.point;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Loads a track as IGC points. The format is picked by the whole name ending in .gpx or .igc, in
 * any letter case.
 */
public class TrackLoader {

    /**
     * Returns null for any other name, for a GPX file without points, when IGC.loadTrack reports
     * failure, and after an IOException, which is only printed.
     */
    public static List<IGC.igc_point>  loadTrack( String file_name ){
        try {
            LinkedList<IGC.igc_point> loaded_track = null;
            if (file_name.matches("(.*)\\.[Gg][Pp][Xx]")) {
                GPX gpx = new GPX();
                gpx.Load(file_name);
                if (gpx.Points != null && gpx.Points.size() > 0) {
                    loaded_track = new LinkedList<>();
                    for (point p : gpx.Points) {
                        IGC.igc_point tp = new IGC.igc_point();
                        // GPX points are copied into IGC points so callers get one type.
                        tp.set(p);
                        loaded_track.add(tp);
                    }
                    return loaded_track ;
                }
            } else if (file_name.matches("(.*)\\.[Ii][Gg][Cc]")) {
                loaded_track = new LinkedList<>();
                if (IGC.loadTrack(file_name, loaded_track))
                    return loaded_track ;
            }
        }
        catch(IOException e ){
            e.printStackTrace();
        }
        return null ;
    }

    /**
     * file_name here only selects the format; data is read from inputStream. The null cases are
     * the same as above.
     */
    public static List<IGC.igc_point> loadTrack(InputStream inputStream, String file_name) {
        try {
            LinkedList<IGC.igc_point> loaded_track = null;
            if (file_name.matches("(.*)\\.[Gg][Pp][Xx]")) {
                GPX gpx = new GPX();
                gpx.Load(inputStream);
                if (gpx.Points != null && gpx.Points.size() > 0) {
                    loaded_track = new LinkedList<IGC.igc_point>();
                    for (point p : gpx.Points) {
                        IGC.igc_point tp = new IGC.igc_point();
                        tp.set(p);
                        loaded_track.add(tp);
                    }
                    return loaded_track ;
                }
            } else if (file_name.matches("(.*)\\.[Ii][Gg][Cc]")) {
                loaded_track = new LinkedList<IGC.igc_point>();
                if (IGC.loadTrack(inputStream, loaded_track))
                    return loaded_track ;
            }
        }
        catch(IOException e ){
            e.printStackTrace();
        }
        return null ;
    }
}
