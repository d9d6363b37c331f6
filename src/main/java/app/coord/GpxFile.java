/*
 * Reads and writes GPX 1.0 XML. Static writers emit a waypoint list or one named route to a file,
 * and static readers pull waypoints or routes out of a file with an XmlPullParser. An instance's
 * loadTrack fills its own lists with waypoints, track points and one route. Every reader follows
 * one pattern: the caller places the parser on a start tag, a read helper consumes through the
 * matching end tag, and any unrecognised element is passed over with skipElement so the parser
 * keeps its place. Coordinates are held in radians in memory and written in degrees.
 */
package app.coord;

import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GpxFile {
	/**
	 * Empty namespace passed to every require call; each parser has namespace processing turned
	 * off, so tag names are matched bare.
	 */
	private static String namespace = "";
	
	/**
	 * Appended to, not replaced, with the parser message each time loadTrack fails on malformed
	 * XML; it stays empty after successful loads.
	 */
	public String error = "";
	public List<Waypoint> waypoints;
	public List<TrackPoint> trackPoints;
	/**
	 * Filled by loadTrack from an rte element; routeName stays null when the file has none.
	 */
	public List<Waypoint> routePoints;
	public String routeName;

	public GpxFile() {
		waypoints = new ArrayList<Waypoint>();
		trackPoints = new ArrayList<TrackPoint>();
		routeName = null;
		routePoints = new ArrayList<Waypoint>();
	}
	
	/**
	 * Returns defaultValue when s is not a number, so a malformed ele or radius leaves the field
	 * at the value it already had.
	 */
	public static double parseDoubleOr(String s, double defaultValue) {
		try {
			double value = Double.parseDouble(s);
			return value;
		} catch(NumberFormatException e) {
			return defaultValue;
		}
	}
	
	/**
	 * Reads fixed character positions of a yyyy-MM-ddTHH:mm:ss stamp. Anything after the
	 * nineteenth character, such as fractional seconds or a zone suffix, is ignored, and a
	 * non-numeric field yields defaultValue.
	 */
	public static long parseTimeOr(String s, long defaultValue) {
		if(s==null || s.length()<19)
			return 0;
		try {
			int year = Integer.parseInt(s.substring(0, 4));
			int month = Integer.parseInt(s.substring(5, 7));
			int day = Integer.parseInt(s.substring(8, 10));
			int hour = Integer.parseInt(s.substring(11, 13));
			int minute = Integer.parseInt(s.substring(14, 16));
			int second = Integer.parseInt(s.substring(17, 19));
			// GPX times are UTC.
			Time time = new Time(Time.TIMEZONE_UTC);
			// Time months count from zero, hence month-1; toMillis(true) ignores the
			// daylight-saving flag, which a UTC time does not use.
			time.set(second, minute, hour, day, month-1, year);
			return time.toMillis(true);
		} catch(NumberFormatException e) {
			return defaultValue;
		}
	}
	
	/**
	 * Consumes the text of a simple element and leaves the parser on its end tag. With text
	 * present, nextTag moves on to the end tag; for an empty element next() already returned the
	 * end tag and "" comes back. The require calls after each use depend on this.
	 */
	private static String readText(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		String result = "";
		if(parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}
	
	/**
	 * Called with the parser on an rte start tag. Appends each rtept with valid coordinates to
	 * route in document order and returns the last name child, or null if there is none. The loop
	 * ends on the rte end tag because every child is consumed whole.
	 */
	protected static String readRoute(XmlPullParser parser, List<Waypoint> route) 
			throws IOException, XmlPullParserException {
		String name = null;
		while(parser.next() != XmlPullParser.END_TAG) {
			if(parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String tag = parser.getName();
			if(tag.equals("rtept")) {
				Waypoint waypoint = readWaypoint(parser);
				if(waypoint != null)
					route.add(waypoint);
			} else if(tag.equals("name")) {
				parser.require(XmlPullParser.START_TAG, namespace, "name");
				name = readText(parser);
				parser.require(XmlPullParser.END_TAG, namespace, "name");
			} else {
				skipElement(parser);
			}
		}
		return name;
	}
	
	/**
	 * Lat and lon are converted from radians to degrees with six decimals, and Locale.US keeps the
	 * decimal separator a dot whatever the device locale. Altitude is truncated to an integer;
	 * name and desc are omitted when null and otherwise escaped with htmlEncode so markup
	 * characters stay valid XML.
	 */
	static void writeWaypoint(OutputStream out, Waypoint waypoint) 
			throws IOException {
		/* GPX 1.0 */
		out.write("<wpt lat=\"".getBytes());
		out.write(String.format(Locale.US, "%.6f", 
				Math.toDegrees(waypoint.latitude)).getBytes());
		out.write("\" lon=\"".getBytes());
		out.write(String.format(Locale.US, "%.6f", 
				Math.toDegrees(waypoint.longitude)).getBytes());
		out.write("\"><ele>".getBytes());
		out.write(Integer.toString((int) waypoint.altitude).getBytes());
		out.write("</ele>\n".getBytes());
		if(waypoint.name != null) {
			out.write("<name>".getBytes());
			out.write(TextUtils.htmlEncode(waypoint.name).getBytes());
			out.write("</name>\n".getBytes());
		}
		if(waypoint.comment != null) {
			out.write("<desc>".getBytes());
			out.write(TextUtils.htmlEncode(waypoint.comment).getBytes());
			out.write("</desc>\n".getBytes());
		}
		out.write("</wpt>\n".getBytes());
	}
	
	/**
	 * Overwrites routePath with a gpx document holding one rte. Points go through writeRoutePoint,
	 * so radius and enter survive a round trip through readRoutes.
	 */
	public static void writeRoute(String routePath, String routeName, 
			List<Waypoint> waypoints) throws FileNotFoundException {
		File file = new File(routePath);
		OutputStream out = new FileOutputStream(file);
		// try-with-resources closes the stream on every path. An IOException from any write is
		// rethrown as FileNotFoundException with the original as cause, so callers handle a single
		// exception type.
		try (out) {	
			out.write("<?xml version=\"1.0\"?>\n".getBytes());
			out.write("<gpx version=\"1.0\" creator=\"".getBytes());
			out.write("AltAir".getBytes());
			out.write("\">\n".getBytes());
			
			out.write("<rte>  <name>".getBytes());
			out.write(TextUtils.htmlEncode(routeName).getBytes());
			out.write("</name>\n".getBytes());
			
			for(Waypoint waypoint : waypoints)
				writeRoutePoint(out, waypoint);			
	
			out.write("</rte>\n".getBytes());
			out.write("</gpx>\n".getBytes());
		    
		} catch(IOException e) {
		    e.printStackTrace();
		    FileNotFoundException failure = new FileNotFoundException(e.getMessage());
		    failure.initCause(e);
		    throw failure;
		}
		// Reached only when every write succeeded.
		System.out.println("Route \"" + routePath + "\" saved!");
	}
	
	/**
	 * Appends each wpt found directly under the root gpx element to waypoints and keeps any
	 * existing contents. Other top-level elements, including routes and tracks, are skipped whole.
	 * Returns false for a null list or malformed XML and true otherwise; a missing file throws
	 * from the FileInputStream constructor.
	 */
	public static boolean loadWaypoints(String filename, List<Waypoint> waypoints) 
			throws IOException {
		if(waypoints == null) {
			Log.e("gpx", "waypoints is null");
			return false;
		}
		InputStream in = new FileInputStream(filename);
		try {
			XmlPullParser parser = Xml.newPullParser();			
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, namespace, "gpx");
			while(parser.next() != XmlPullParser.END_TAG) {				
				if(parser.getEventType() != XmlPullParser.START_TAG)
	                continue;
	            String name = parser.getName();
	            if(name.equals("wpt")) {
	                Waypoint waypoint = readWaypoint(parser);
	                if(waypoint != null)
	                	waypoints.add(waypoint);
	            } else {
					skipElement(parser);
				}
	        }			
		} catch(XmlPullParserException ex) {
			in.close();
			Log.e("gpx", "error_loading_waypoints: " + filename);
			ex.printStackTrace();
			return false;
		} finally {
			in.close();
		}
		return true;
	}
	
	/**
	 * Same layout as writeWaypoint but as rtept, plus a radius truncated to an integer and an
	 * enter element holding exit for inactive points only. readWaypoint maps exit back to active
	 * false and leaves active untouched when enter is absent.
	 */
	static void writeRoutePoint(OutputStream out, Waypoint waypoint) 
			throws IOException {		
		/* GPX 1.0 */
		out.write("<rtept lat=\"".getBytes());
		out.write(String.format(Locale.US, "%.6f", 
				Math.toDegrees(waypoint.latitude)).getBytes());
		out.write("\" lon=\"".getBytes());
		out.write(String.format(Locale.US, "%.6f", 
				Math.toDegrees(waypoint.longitude)).getBytes());
		out.write("\"><ele>".getBytes());
		out.write(Integer.toString((int) waypoint.altitude).getBytes());
		out.write("</ele>\n".getBytes());
		if(waypoint.name != null) {
			out.write("<name>".getBytes());
			out.write(TextUtils.htmlEncode(waypoint.name).getBytes());
			out.write("</name>\n".getBytes());
		}
		if(waypoint.comment != null) {
			out.write("<desc>".getBytes());
			out.write(TextUtils.htmlEncode(waypoint.comment).getBytes());
			out.write("</desc>\n".getBytes());
		}
		out.write("<radius>".getBytes());
		out.write(Integer.toString((int) waypoint.radius).getBytes());
		out.write("</radius>\n".getBytes());
		if(!waypoint.active)
			out.write("<enter>exit</enter>\n".getBytes());			
		out.write("</rtept>\n".getBytes());
	}
	
	/**
	 * Writes the waypoints as top-level wpt elements, with the same header and error handling as
	 * writeRoute; no route element and no radius is written.
	 */
	public static void writeWaypoints(String routePath, List<Waypoint> waypoints) 
			throws FileNotFoundException {
		File file = new File(routePath);
		OutputStream out = new FileOutputStream(file);
		try (out) {	
			out.write("<?xml version=\"1.0\"?>\n".getBytes());
			out.write("<gpx version=\"1.0\" creator=\"".getBytes());
			out.write("AltAir".getBytes());
			out.write("\">\n".getBytes());

			/* write waypoints */
			for(Waypoint waypoint : waypoints)
				writeWaypoint(out, waypoint);
			
			out.write("</gpx>\n".getBytes());
		    
		} catch(IOException e) {
		    e.printStackTrace();
		    FileNotFoundException failure = new FileNotFoundException(e.getMessage());
		    failure.initCause(e);
		    throw failure;
		}
		System.out.println("Route \"" + routePath + "\" saved!");		
	}

	/**
	 * Must be called on a start tag; it counts nesting until the matching end tag. For <a><b/></a>
	 * starting on a, depth goes to 2 at b's start, 1 at b's end and 0 at a's end, where the parser
	 * is left. Text and other events leave depth unchanged.
	 */
	private static void skipElement(XmlPullParser parser) 
			throws IOException, XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while(depth != 0) {
			switch(parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
	
	/**
	 * Collects each rte under the root that has a name and at least one valid point. Parse and I/O
	 * errors are printed and swallowed, so the result holds the routes completed before a failure,
	 * possibly none. The stream is closed in every case.
	 */
	public static Route[] readRoutes(InputStream in) {
		List<Route> routes = new ArrayList<Route>();
		try {			
			XmlPullParser parser = Xml.newPullParser();			
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, namespace, "gpx");
			while(parser.next() != XmlPullParser.END_TAG) {				
				if(parser.getEventType() != XmlPullParser.START_TAG)
	                continue;
	            String name = parser.getName();
	            if(name.equals("rte")) {
	                Route route = new Route();
	            	route.name = readRoute(parser, route.waypoints);
	            	//FIXME do not ignore routes without waypoints
	                if(route.name != null && 
	                		route.waypoints != null && route.waypoints.size()>0)
	                	routes.add(route);
	            } else {
					skipElement(parser);
				}
	        }
        } catch (XmlPullParserException e) {
		    e.printStackTrace();			
		} catch (IOException e) {
            e.printStackTrace();
        }  finally {
            try {
                in.close();
            } catch(IOException e3) {
                e3.printStackTrace();
            }
        }
		Route[] result = new Route[routes.size()];
		routes.toArray(result);
		return result;
	}
	
	/**
	 * Opening the file is the only step that throws here; later problems show up only as an empty
	 * or partial result from readRoutes.
	 */
	public static Route[] readRoutes(String filename) 
			throws FileNotFoundException {
		InputStream in = new FileInputStream(filename);
		return readRoutes(in);
	}	
		
	/**
	 * Returns null when lat or lon is missing or non-numeric. Otherwise consumes the trkpt through
	 * its end tag, reading ele into altitude and time through parseTimeOr, which gives 0 for an
	 * unreadable stamp.
	 */
	private static TrackPoint readTrackPoint(XmlPullParser parser) 
			throws IOException, XmlPullParserException {
		TrackPoint point = new TrackPoint();
		String value = parser.getAttributeValue(null, "lat");
		if(value == null)			
			return null;
		value = parser.getAttributeValue(null, "lon");
		if(value == null)			
			return null;
		try {
			double lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
			double lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
			point.latitude = GeoPoint.toRadians(lat);
			point.longitude = GeoPoint.toRadians(lon);
		} catch(NumberFormatException e) {
			return null;
		}
		while(parser.next() != XmlPullParser.END_TAG) {
			if(parser.getEventType() != XmlPullParser.START_TAG)
                continue;
			String name = parser.getName();
			if(name.equals("ele")) {
                parser.require(XmlPullParser.START_TAG, namespace, "ele");
                point.altitude = (float) parseDoubleOr(readText(parser), point.altitude);
                parser.require(XmlPullParser.END_TAG, namespace, "ele");
			} else if(name.equals("time")) {
                parser.require(XmlPullParser.START_TAG, namespace, "time");
                point.time = parseTimeOr(readText(parser), 0);
                parser.require(XmlPullParser.END_TAG, namespace, "time");
			} else {
				skipElement(parser);
			}
		}
		return point;
	}
	
	/**
	 * Coordinates are handled as in readTrackPoint, and a start_cylinder attribute equal to yes in
	 * any letter case sets marked. The children name, desc, ele, enter and radius set the matching
	 * fields. A malformed ele or radius keeps the previous value, and any enter text other than
	 * exit makes the point active.
	 */
	private static Waypoint readWaypoint(XmlPullParser parser) 
			throws IOException, XmlPullParserException {
		Waypoint waypoint = new Waypoint();
		String value = parser.getAttributeValue(null, "lat");
		if(value == null)			
			return null;
		value = parser.getAttributeValue(null, "lon");
		if(value == null)			
			return null;
		try {
			double lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
			double lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
			waypoint.latitude = GeoPoint.toRadians(lat);
			waypoint.longitude = GeoPoint.toRadians(lon);
		} catch(NumberFormatException e) {
			return null;
		}
		value = parser.getAttributeValue(null, "start_cylinder");
		if(value != null && value.toLowerCase(Locale.US).equals("yes"))
			waypoint.marked = true;
		while(parser.next() != XmlPullParser.END_TAG) {
			if(parser.getEventType() != XmlPullParser.START_TAG)
                continue;
			String name = parser.getName();
			if(name.equals("name")) {
                parser.require(XmlPullParser.START_TAG, namespace, "name");
                waypoint.name = readText(parser);
                parser.require(XmlPullParser.END_TAG, namespace, "name");
			} else if(name.equals("desc")) {
                parser.require(XmlPullParser.START_TAG, namespace, "desc");
                waypoint.comment = readText(parser);
                parser.require(XmlPullParser.END_TAG, namespace, "desc");
			} else if(name.equals("ele")) {
                parser.require(XmlPullParser.START_TAG, namespace, "ele");
                waypoint.altitude = (float) parseDoubleOr(readText(parser), waypoint.altitude);
                parser.require(XmlPullParser.END_TAG, namespace, "ele");
			} else if(name.equals("enter")) {
                parser.require(XmlPullParser.START_TAG, namespace, "enter");
                waypoint.active = !readText(parser).equals("exit");
                parser.require(XmlPullParser.END_TAG, namespace, "enter");
			} else if(name.equals("radius")) {
                parser.require(XmlPullParser.START_TAG, namespace, "radius");
                waypoint.radius = (float) parseDoubleOr(readText(parser), waypoint.radius);
                parser.require(XmlPullParser.END_TAG, namespace, "radius");
			} else {
				skipElement(parser);
			}
		}
		return waypoint;
	}
	
	/**
	 * Appends wpt elements to waypoints and every trkpt to trackPoints, however many trk or trkseg
	 * wrap it. Route points go to routePoints; a later rte overwrites routeName, but its points
	 * are appended to the same list. Returns false and appends to error on malformed XML.
	 */
	public boolean loadTrack(InputStream in) throws IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();			
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, namespace, "gpx");
			// trk and trkseg are entered rather than consumed, so their end tags reach this loop;
			// stopping only at the gpx end tag keeps parsing past them.
			while(parser.next() != XmlPullParser.END_TAG || !parser.getName().equals("gpx")) {
				if(parser.getEventType() != XmlPullParser.START_TAG)
	                continue;
	            String name = parser.getName();
	            if(name.equals("wpt")) {
	                Waypoint waypoint = readWaypoint(parser);
	                if(waypoint != null)
	                	waypoints.add(waypoint);
	            } else if(name.equals("trkpt")) {
	            	TrackPoint point = readTrackPoint(parser);
	            	if(point != null)
	            		trackPoints.add(point);
	            } else if(name.equals("trk") || name.equals("trkseg")) {
		            // The next event read is the element's first child, so the trkpt elements
		            // inside are handled at this level.
		            continue; /* do not skip parsing them */
	            } else if(name.equals("rte")) {
	            	routeName = readRoute(parser, routePoints);	            	
	            } else {
		        	/* skip and continue parsing */
		        	skipElement(parser);
		        }
	        }
		} catch(XmlPullParserException ex) {
			in.close();
			error += ex.getMessage();
			return false;
		} finally {
			in.close();
		}				
		return true;
	}
	
	/**
	 * Opens the file, which throws if it cannot be read, and delegates; the overload closes the
	 * stream.
	 */
	public boolean loadTrack(String filename) throws IOException {
		InputStream in = new FileInputStream(filename);
		return loadTrack(in);
	}
}
