/*
 * Loads a flight track as a list of IgcReader points, choosing the parser by the file name's
 * extension. The file-name overload opens the file and passes the stream to the stream overload,
 * which copies GPX track points into IgcPoints or lets IgcReader fill the list from IGC text.
 */
package jk.altair.airspace;

import app.altair.FlightPlayer;
import app.coord.GpxFile;
import app.coord.IgcReader;
import app.coord.TrackPoint;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class TrackReader {

    /**
     * Returns null for any other name, for a GPX file without points, when IgcReader.readIgc reports
     * failure, and after an IOException, which is only printed.
     */
    public static List<IgcReader.IgcPoint>  read( String file_name ){
        // The try-with-resources closes the file whether parsing returns a list, null or throws.
        try (InputStream in = new FileInputStream(file_name)) {
            return read(in, file_name);
        }
        catch(IOException e ){
            e.printStackTrace();
        }
        return null ;
    }

    public static List<IgcReader.IgcPoint> read(InputStream inputStream, String file_name) {
        try {
            LinkedList<IgcReader.IgcPoint> loaded_track = null;
            // matches() needs the whole name to fit, in any letter case: "a.GPX" passes,
            // "a.gpx.bak" does not.
            if (file_name.matches("(.*)\\.[Gg][Pp][Xx]")) {
                GpxFile gpx = new GpxFile();
                gpx.loadTrack(inputStream);
                // A GPX file without points falls through to null, not an empty list.
                if (gpx.trackPoints != null && gpx.trackPoints.size() > 0) {
                    loaded_track = new LinkedList<IgcReader.IgcPoint>();
                    for (TrackPoint p : gpx.trackPoints) {
                        IgcReader.IgcPoint tp = new IgcReader.IgcPoint();
                        tp.copyFrom(p);
                        loaded_track.add(tp);
                    }
                    return loaded_track ;
                }
            } else if (file_name.matches("(.*)\\.[Ii][Gg][Cc]")) {
                loaded_track = new LinkedList<IgcReader.IgcPoint>();
                // readIgc fills the list in place.
                if (IgcReader.readIgc(inputStream, loaded_track))
                    return loaded_track ;
            }
        }
        catch(IOException e ){
            e.printStackTrace();
        }
        return null ;
    }

    /**
     * Reads a track from a stream that supports reset(), GPX first, then IGC.
     */
    public static List<IgcReader.IgcPoint> readPoints(InputStream inputStream) {
        return FlightPlayer.parse(inputStream);
    }
}
