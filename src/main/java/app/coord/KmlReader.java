/*
 * Reads KML with an XmlPullParser in two ways. readWaypoints turns each Placemark found under the
 * root, a Document or a Folder into one Waypoint. readPlacemarks turns Placemarks into named lists
 * of TrackPoints taken from polygon coordinates. Both walk events with next() and either read a
 * start tag's text, descend into it, or pass its subtree to XmlParserUtils.skipSubtree. The loops
 * rely on each handled child being consumed up to its end tag, so the next end tag they see is
 * their own. readWaypoints reports parse errors through its result, while readPlacemarks swallows
 * them, closes the stream and returns what it has read.
 */
package app.coord;

import android.util.Xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import app.utils.Logger;
import altair.xml.XmlParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KmlReader {
    /**
     * Namespace processing is turned off, so every require check passes this empty namespace.
     */
    private static String namespace = "";

    /**
     * Expects the parser on a Placemark start tag. It fills name and comment from the matching
     * children and the position from a Point. Every other child is skipped whole, so the loop ends
     * on the Placemark's own end tag. A Placemark without a Point is still returned, with its
     * coordinates left as the new Waypoint had them.
     */
    private static Waypoint parsePlacemark(XmlPullParser parser) throws IOException, XmlPullParserException{
        Waypoint wp = new Waypoint();
        while(parser.next() != parser.END_TAG) {
            if(parser.getEventType() != parser.START_TAG)
                continue;
            String name = parser.getName();
            if(name.equals("name")) {
                parser.require(XmlPullParser.START_TAG, namespace, "name");
                wp.name = XmlParserUtils.readText(parser);
                parser.require(XmlPullParser.END_TAG, namespace, "name");
            }
            else if(name.equals("description")) {
                parser.require(XmlPullParser.START_TAG, namespace, "description");
                wp.comment = XmlParserUtils.readText(parser);
                parser.require(XmlPullParser.END_TAG, namespace, "description");
            }
            else if(name.equals("Point")) {
                parseCoordinates(parser, wp);
            } else {
                XmlParserUtils.skipSubtree(parser);
            }
        }
        return wp;
    }

    /**
     * Returns false for a null list, for input the parser cannot take, or for any XML error,
     * including a root element other than kml. IOException is passed to the caller.
     */
    public static boolean readWaypoints(InputStream str, List<Waypoint> waypoints) throws IOException {
        if(waypoints == null) {
            Logger.logWithTag("wpt", "waypoints is null");
            return false;
        }
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser work out the encoding from the input.
            parser.setInput(str, null);
        } catch (XmlPullParserException xppe) {
            xppe.printStackTrace();
            return false;
        }
        try {
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, namespace, "kml");
            // The loop stops at the first end tag at this level. That is Document's end tag when
            // there is one, so elements after the Document inside kml are not read.
            while(parser.next() != XmlPullParser.END_TAG) {
                if(parser.getEventType() != XmlPullParser.START_TAG)
                    continue;
                String name = parser.getName();
                // Document is not skipped; continue lets this same loop read its children, so a
                // Folder or Placemark inside it is handled as at the top.
                if(name.equals("Document"))
                    continue;
                // Placemarks directly under kml or Document become waypoints as those in a Folder.
                if(name.equals("Folder"))
                    parseFolder(parser, waypoints);
                else if(name.equals("Placemark"))
                    waypoints.add(parsePlacemark(parser));
                else {
                    XmlParserUtils.skipSubtree(parser);
                }
            }
        } catch (XmlPullParserException xppe) {
            // Waypoints added before the error stay in the caller's list even though false is
            // returned.
            xppe.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean readWaypoints(String fileName, List<Waypoint> waypoints) throws IOException {
        // The null check comes before the file is opened, so a null list opens nothing. The
        // finally block closes the stream in every case.
        if(waypoints == null) {
            Logger.logWithTag("wpt","waypoints is null");
            return false;
        }
        FileInputStream in = new FileInputStream(fileName);
        try {
            return readWaypoints(in, waypoints);
        } finally {
            in.close();
        }
    }

    /**
     * Expects the parser on a Point start tag and reads its coordinates text as longitude,
     * latitude and an optional altitude. "14.42,50.08,240" gives longitude 14.42, latitude 50.08
     * and altitude 240. Double.parseDouble ignores surrounding whitespace, so newlines around the
     * text are accepted. Returns true only when the position and any altitude both parsed.
     */
    private static boolean parseCoordinates(XmlPullParser parser, Waypoint wp) throws IOException, XmlPullParserException {
        boolean res = false;
        while(parser.next() != parser.END_TAG) {
            if (parser.getEventType() != parser.START_TAG)
                continue;
            String name = parser.getName();
            if(name.equals("coordinates")) {
                parser.require(XmlPullParser.START_TAG, namespace, "coordinates");
                String coords = XmlParserUtils.readText(parser);
                parser.require(XmlPullParser.END_TAG, namespace, "coordinates");
                if(coords != null) {
                    // Several whitespace-separated tuples are not split apart: "14.4,50.1,0
                    // 14.5,50.2,0" gives "0 14.5" as the third field, which fails as an altitude
                    // and leaves the first position in place.
                    String[] coordinates = coords.split(",");
                    if (coordinates.length > 1) {
                        try {
                            wp.longitude = GeoPoint.toRadians(Double.parseDouble(coordinates[0]));
                            wp.latitude = GeoPoint.toRadians(Double.parseDouble(coordinates[1]));
                            res = true;
                        } catch(NumberFormatException e) {
                            Logger.logWithTag("KML: coordinate parse error", (coords + "\n" + e));
                            res = false;
                        }
                    }
                    // An altitude parse error makes the result false although latitude and
                    // longitude were already stored.
                    if (coordinates.length > 2) {
                        try {
                            wp.altitude = Float.parseFloat(coordinates[2]);
                        } catch(NumberFormatException e) {
                            Logger.logWithTag("KML: altitude parse error", (coords + "\n" + e));
                            res = false;
                        }
                    }
                }
            } else {
                XmlParserUtils.skipSubtree(parser);
            }
        }
        return res;
    }

    private static boolean parseFolder(XmlPullParser parser, List<Waypoint> waypoints)
            throws IOException, XmlPullParserException {
        // Only Placemarks that are direct children are read. A nested Folder is skipped with
        // everything inside it. The method always returns true; XML errors are thrown to
        // readWaypoints.
        while(parser.next() != XmlPullParser.END_TAG) {
            if(parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if(name.equals("Placemark")) {
                Waypoint wp = parsePlacemark(parser);
                if(wp != null)
                    waypoints.add(wp);
            } else {
                XmlParserUtils.skipSubtree(parser);
            }
        }
        return true;
    }

    /**
     * One KML Placemark reduced to its name and the points of its first coordinates list.
     */
    public static class Placemark {
        public String name;
        public List<TrackPoint> points = new LinkedList<>();
    }

    /**
     * Reads until the end of the document and collects every Placemark that has coordinates. Any
     * XML or I/O error ends reading and returns the list gathered so far, which is empty if the
     * root is not kml. The caller's stream is closed in every case.
     */
    public static List<Placemark> readPlacemarks(InputStream str) {
        List<Placemark> res = new LinkedList<>();
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(str, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, namespace, "kml");
            while(parser.next() != XmlPullParser.END_DOCUMENT) {
                if(parser.getEventType() != XmlPullParser.START_TAG)
                    continue;
                String name = parser.getName();
                // Document and Folder are entered rather than skipped, so Placemarks at any of
                // these levels are read. Their end tags are passed over like other non-start
                // events, so reading goes on to the end of the document.
                if(name.equals("Document"))
                    continue;
                if(name.equals("Folder"))
                    continue;
                if(name.equals("Placemark")) {
                    Placemark pm = parseKmlPlacemark(parser);
                    if(pm != null)
                        res.add(pm);
                    // parseKmlPlacemark leaves the parser on the Placemark end tag, whether it
                    // found coordinates or not. If it does not, this check throws and reading
                    // stops with the Placemarks read so far.
                    parser.require(XmlPullParser.END_TAG, namespace, "Placemark");
                } else {
                    XmlParserUtils.skipSubtree(parser);
                }
            }
        } catch (XmlPullParserException xppe) {
            xppe.printStackTrace();
        } catch (IOException xppe) {
            xppe.printStackTrace();
        } finally {
            try {
                str.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Expects the parser on a Placemark start tag. It reads the name, and the empty branches for
     * MultiGeometry, Polygon, outerBoundaryIs and LinearRing let the loop descend into those
     * elements. Any other element, such as a Point or LineString, is skipped whole, so only
     * coordinates reached through these containers are read.
     */
    private static Placemark parseKmlPlacemark(XmlPullParser parser) throws IOException, XmlPullParserException{
        Placemark pm = new Placemark();
        // Depth of the Placemark start tag. It is used below to find how many levels the
        // coordinates element lies beneath it.
        int depth = parser.getDepth();
        while(parser.next() != parser.END_TAG) {
            if(parser.getEventType() != parser.START_TAG)
                continue;
            String name = parser.getName();
            if(name.equals("name")) {
                parser.require(XmlPullParser.START_TAG, namespace, "name");
                pm.name = XmlParserUtils.readText(parser);
                parser.require(XmlPullParser.END_TAG, namespace, "name");
            }
            else if(name.equals("MultiGeometry")) {

            }
            else if(name.equals("Polygon")) {
            }
            else if(name.equals("outerBoundaryIs")) {
            }
            else if(name.equals("LinearRing")) {

            }
            else if(name.equals("coordinates")) {
                String coords = XmlParserUtils.readText(parser);
                List<TrackPoint> points = new LinkedList<>();
                // Tuples are separated by whitespace, for example "14.4,50.1,0 14.5,50.2,0"
                // gives two points. Any altitude is ignored.
                String[] strPoints = coords.trim().split("\\s+");
                for(String pt : strPoints) {
                    TrackPoint tp = new TrackPoint();
                    String[] coordinates = pt.split(",");
                    // A tuple with fewer than two values or an unreadable number is dropped; the
                    // other tuples are kept.
                    if (coordinates.length > 1) {
                        try {
                            tp.longitude = GeoPoint.toRadians(Double.parseDouble(coordinates[0]));
                            tp.latitude = GeoPoint.toRadians(Double.parseDouble(coordinates[1]));
                        } catch (NumberFormatException e) {
                            Logger.logWithTag("KML: coordinate parse error", (pt + "\n" + e));
                            continue;
                        }
                    } else {
                        continue;
                    }
                    points.add(tp);
                }
                // Up to this Placemark's end tag, however deep its geometry is.
                XmlParserUtils.skipToDepth(parser, parser.getDepth() - depth);
                // Only the first coordinates element is used, so a MultiGeometry with two polygons
                // yields the points of the first ring only.
                pm.points = points;
                return pm;
            } else {
                XmlParserUtils.skipSubtree(parser);
            }
        }
        // Reached when the Placemark ends before any coordinates. readPlacemarks drops the null.
        return null;
    }
}
