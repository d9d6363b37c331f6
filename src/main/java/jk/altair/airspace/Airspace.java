/*
 * Reads airspace definition text into Airspace objects and answers map and proximity queries about
 * them. parseFile feeds 1024-byte chunks to parseChunk, which splits them into lines, keeps an
 * unfinished tail in a static buffer and hands each line to parseLine. An AC line creates the
 * airspace that the lines after it fill in. Circle and arc lines rely on a center, radius and
 * direction that earlier lines leave in static fields. Each added shape extends a
 * latitude/longitude bounding box, and points and arcs also add to a ring of boundary points;
 * contains, distanceTo and intersectsBox read these.
 */
package jk.altair.airspace;

import app.coord.GeoPoint;
import geodesy.Ellipsoid;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Airspace {

	/**
	 * The radius is in the distance unit of the Ellipsoid calls; parseLine passes meters. The
	 * center field initializer runs before the constructor body, so center already exists when
	 * copyFrom fills it.
	 */
	public static class Circle implements Shape {
		public Circle(GeoPoint c, float radius) {
			this.center.copyFrom(c);
			this.radius = radius;
		}

		/**
		 * Returns the signed distance from ref to the edge, negative when ref lies inside. With
		 * closestPoint, the inverse solution supplies the center-to-ref distance and azimuth.
		 * Walking radius along that azimuth from the center gives the edge point in ref's
		 * direction, which is written into closestPoint.
		 */
		public double distanceTo(GeoPoint ref, GeoPoint closestPoint, Ellipsoid e)
		{
			if(closestPoint != null) {
				Ellipsoid.Solution sol = e.inverse(center, ref);
				double distance = sol.distance - radius;
				
				double az = sol.azimuth;
				e.direct(center, az, radius, closestPoint);
				return distance;
			}
			
			return e.distanceBetween(center, ref) - radius;
		}

		public boolean contains(GeoPoint p, Ellipsoid e) {
			double d = e.distanceBetween(p, center);
			return d <= radius;
		}

		public GeoPoint center = new GeoPoint();
		public float radius;
	}

	/**
	 * parseLine replaces all three points with its own and sets clockwise from the pending V D=
	 * direction.
	 */
	public static class Arc implements Shape {
		public GeoPoint center = new GeoPoint();
		public GeoPoint start = new GeoPoint();
		public GeoPoint end = new GeoPoint();
		public boolean clockwise = true;
	}

	/**
	 * A polygon vertex that is both a coordinate and a Shape, so the same object sits in shapes
	 * and in points.
	 */
	public static class Marker extends GeoPoint implements Shape {

	}

	/**
	 * Has no methods; callers tell shapes apart with instanceof.
	 */
	public static interface Shape {

	}

	/**
	 * Lists the same classes that colorOf maps to restrictedColor.
	 */
	public static boolean isRestrictedClass(AirspaceClass ac) {
		switch(ac) {
			case P:
			case R:
			case Q:
			case D:
			case CTR:
			return true;
			default:
			return false;
		}
	}

	/** parses an "r,g,b" color ending at end, returns 0xff000000 if it is malformed **/
	public static int parseColor(byte[] data, int offset, int end) {
		// Fields are split at commas, and a missing or non-numeric field returns the sentinel.
		// Components are masked to eight bits and placed red, green, blue from high to low, so the
		// top byte stays zero and a parsed color never equals 0xff000000. Example: "255,128,0"
		// gives 0x00FF8000. The blue field may be followed by another comma, which then ends it.
		int first = indexOfByte(data, ',', offset, end);
		if(first == -1) return 0xff000000;

		if (offset >= first) return 0xff000000;
		
		int redI = parseIntOrDefault(data, offset, first - offset, -12345);
		if(redI == -12345) return 0xff000000;

		int last = first + 1;	
		int second = indexOfByte(data, ',', last, end);
		if(last >= second) return 0xff000000;

		int greenI = parseIntOrDefault(data, last, second - last, -12345);
		if(greenI == -12345) return 0xff000000;

		last = second + 1;
		second = indexOfByte(data, ',', last, end);
		if (second != -1) {
			end = second;
		}
		if(last >= end) return 0xff000000;

		int blueI = parseIntOrDefault(data, last, end - last, -12345);
		if(blueI == -12345) return 0xff000000;

		int red = 0, green = 0, blue = 0;
		
		String str = String.valueOf(data);
		red = redI;
		green = greenI;
		blue = blueI;

		if(red == -1 || green == -1 || blue == -1) return 0;

		return (((red << 16)& 0x00FF << 16) | ((green << 8)& 0x0000FF << 8) | (blue & 0x000000FF));
	}

	/** parses a decimal integer with an optional '-', returns def if it is malformed **/
	static int parseIntOrDefault(byte data[], int offset, int length, int def)
	{
		if(length <= 0) return def;
		
		int number = 0;
		boolean isNeg = false;
		int multiplier = 1;

		// Digits are read right to left, each scaled by a growing power of ten: for "-12", 2
		// becomes 2, then 1 adds 10 for 12, then the '-' negates it. Only the first '-' met from
		// the right counts as the sign; any other non-digit returns def.
		int i = offset + length - 1;
		boolean hadSign = false;			
		for(; i >= offset; --i)
		{
			int ch = data[i];
			if (!hadSign && ch == '-')
			{
				isNeg = true;
				hadSign = true;
				continue;
			}

			if (!isDigit(ch)) return def;

			number += (ch - '0') * multiplier;
			multiplier *= 10;
		}

		if(isNeg== true ) return -number;
		return number;
	}

	/**
	 * Heron's formula gives the area, and twice the area divided by a is the height over side a.
	 * For sides 5, 4, 3: s = 6, area = sqrt(6*1*2*3) = 6, height = 12/5 = 2.4. a must be nonzero.
	 */
	public static double triangleHeight(double a, double b, double c) 
	{
		double s = (a + b + c) * 0.5;
		return Math.sqrt(s * (s - a) * (s - b) * (s - c)) * 2.0 / a;
	}

	/**
	 * Sums the bearing changes around c while walking the closed ring, treating latitude and
	 * longitude as flat y and x. Each step is wrapped into [-π, π]. The sum is near ±2π when c is
	 * enclosed and near 0 when it is not, and contains compares its magnitude with π.
	 */
	public static double subtendedAngle(List<GeoPoint> points, GeoPoint c) 
	{
		if(points.size() < 2) return 0;
		GeoPoint begin = null;
		double Az = 0.0;
		double az = 0.0;
		double da = 0.0;
		double total = 0.0;
		for(GeoPoint p : points)
		{
			az = Math.atan2(p.latitude - c.latitude, p.longitude - c.longitude);
			if(begin == null) 
			{
				begin = p;
			} 
			else 
			{
				da = az - Az;
				if (da < -Math.PI) da += Math.PI * 2;
				else if (da > Math.PI) da -= Math.PI * 2;
				total += da;
			}
			Az = az;
		}

		// This closing step from the last point back to the first completes the turn.
		az = Math.atan2(begin.latitude - c.latitude, begin.longitude - c.longitude);
		da = az - Az;
		if (da < -Math.PI) da += Math.PI * 2;
		else if (da > Math.PI) da -= Math.PI * 2;
		total += da;

		return total;
	}

	/**
	 * Returns airspaces in the order their AC lines appear, and the stream is closed even when
	 * parsing throws. carryLength is reset first because the carry buffer is static, so nothing
	 * left over from an earlier parse is joined to this file's first line.
	 */
	public static List<Airspace> 
	parseFile(String path, Ellipsoid e) throws IOException
	{
		FileInputStream fis = new FileInputStream(path);
		try {
		byte data[] = new byte[1024];		
		
		List<Airspace> spaces = new ArrayList<Airspace>();
		int amount = fis.read(data);
		Airspace p = null;
		carryLength = 0;
		while(amount > 0)
		{
			// p carries the current airspace across chunks, so records after a chunk boundary
			// still reach the airspace opened before it.
			p = parseChunk(spaces, p, data, amount, e);
			amount = fis.read(data);
		}
		// the last line when the file does not end with a line break
		if (carryLength > 0) {
			Airspace parsed = parseLine(p, lineBuffer, 0, carryLength, e);
			if (parsed != null) spaces.add(parsed);
			carryLength = 0;
		}

		return spaces;
		} finally {
			fis.close();
		}
	}

	/**
	 * Holds the count of valid bytes at the start of lineBuffer, which is the unfinished last line
	 * of the previous chunk.
	 */
	private static int carryLength = 0;
	/**
	 * A joined line is cut at this buffer's 1024 bytes.
	 */
	private static byte lineBuffer[] = new byte[1024];
	// state kept between lines while a circle or arc is being defined
	private static float pendingRadius;
	/**
	 * Is null while no V X= center waits. AC, DC, a successful DB and a circle built by V X= clear
	 * it.
	 */
	private static GeoPoint pendingCenter;
	/**
	 * Set by a V D= line starting with '-', which makes the next arc counterclockwise.
	 */
	private static boolean pendingReverse;

	enum CoordFormat
	{
		DD, MI, SS, 
		lt_dd, lt_mi, lt_ss, // lt = latitude 
		ln_dd, ln_mi, ln_ss, // ln = longitude
		Unknown
	};

	/**
	 * parseCoordinate calls this at each ':'. From DD the first colon leads to MI, the second to
	 * SS and a third to Unknown, and any digit after that makes parseCoordinate fail.
	 */
	static CoordFormat nextFormat(CoordFormat f) 
	{
		switch(f) {
			case DD: return CoordFormat.MI;
			case MI: return CoordFormat.SS;
			case SS: return CoordFormat.Unknown;
			case lt_dd: return CoordFormat.lt_mi;
			case lt_mi: return CoordFormat.lt_ss;
			case lt_ss: return CoordFormat.ln_dd;
			case ln_dd: return CoordFormat.ln_mi;
			case ln_mi: return CoordFormat.ln_ss;
			default:
						return CoordFormat.Unknown;
		}
	}

	/**
	 * Returns the airspace that is current after the chunk. A non-null parseLine result is a newly
	 * opened airspace: it is added to spaces and receives the following lines. Runs of line breaks
	 * produce no empty lines.
	 */
	static Airspace 
	parseChunk(List<Airspace> spaces, Airspace p, byte data[], int length, Ellipsoid e)
	{
		int offset = 0;
		int ix = 0;

		// complete the line left over from the previous chunk
		if(carryLength > 0) {
			// ix stops on the first line break, so the loop below starts on that break and does
			// not read the completed line again.
			for (  ; ix < length; ix++) {
				if(isLineBreak(data[ix])) break;	
				if (ix + carryLength >= lineBuffer.length) break;

				lineBuffer[ix + carryLength] = data[ix];
			}

			Airspace parsed = parseLine(p, lineBuffer, 0, carryLength + ix, e);
			if(parsed != null) {
				spaces.add(parsed);
				p = parsed;
			}
		}

		Airspace ret = p;
		offset = ix;
		// Marks that offset points at the first byte of a line that has not ended yet; a break
		// seen without it only moves offset.
		boolean hadLineStart = false;
		for(int i = ix; i < length; ++i)
		{
			if(isLineBreak(data[i])) {
				if(hadLineStart == false) {
					offset = i;
					hadLineStart = false;
				}
				else {
					Airspace parsed = parseLine(ret, data, offset, i - offset, e);
					if(parsed != null) {
						spaces.add(parsed);
					} else {
						parsed = ret;
					}
					offset = i + 1;
					ret = parsed;
					hadLineStart = false;
				}
			}
			else 
			{
				if(hadLineStart == false) {
					offset = i;
				}
				hadLineStart = true;
			}
		}

		// Copies the unfinished tail to the front of lineBuffer. Example: a chunk ending in "AN
		// Zone" with no break leaves offset on the 'A', so 7 bytes are carried and carryLength
		// becomes 7.
		for(int i = 0; i < length - offset; ++i) {

			byte b = data[i + offset];
			if(!isLineBreak(b)) lineBuffer[i] = b;
			else offset = i + offset + 1;
		}
		carryLength = length - offset;
		return ret;
	}

	/**
	 * Only an AC line returns an Airspace. Every other record updates p or the pending fields and
	 * returns null, so callers keep p as the current airspace. Lines under two bytes, and all
	 * non-AC lines while p is null, are dropped.
	 */
	static Airspace parseLine(Airspace p, byte line[], int offset, int length, Ellipsoid e) {
		Shape shape = null;
		int end = offset + length;

		if(length < 2) return null;

		if(line[offset] == 'A' && line[offset+1] == 'C') {
			// A new airspace starts with no pending circle or arc state from the previous one.
			pendingCenter = null;
			pendingRadius = 0.0f;
			pendingReverse = false;

			p = new Airspace();

			// The class code follows "AC " and must end the line or be followed by whitespace. For
			// "AC CTR", 'T' and 'R' are not whitespace and the length is not 4 or 5, so length 6
			// selects CTR. An unknown code still returns the new airspace as UNDEFINED.
			if (length > 3)
			{
				if(line[offset+2] != ' ') return p;
				AirspaceClass airspaceClass = AirspaceClass.UNDEFINED;

				if (length == 4 || isWhitespace(line[offset+4])) {
					switch(line[offset+3]) {
						case 'A': airspaceClass = AirspaceClass.A; break;
						case 'B': airspaceClass = AirspaceClass.B; break;
						case 'C': airspaceClass = AirspaceClass.C; break;
						case 'D': airspaceClass = AirspaceClass.D; break;
						case 'W': airspaceClass = AirspaceClass.W; break;
						case 'T': airspaceClass = AirspaceClass.T; break;
						case 'P': airspaceClass = AirspaceClass.P; break;
						case 'R': airspaceClass = AirspaceClass.R; break;
						case 'Q': airspaceClass = AirspaceClass.Q; break;
						default:
							return p;
					}
				} else if((length == 5 || isWhitespace(line[offset + 5]) )&& line[offset+3] == 'G' && line[offset+4] == 'P') {
					airspaceClass = AirspaceClass.GP;
				} else if((length == 6 || isWhitespace(line[offset + 6])) && line[offset+3] == 'C' && line[offset+4] == 'T' && line[offset+5] == 'R') {
					airspaceClass = AirspaceClass.CTR;
				} else {
					return p;
				}

				p.airspaceClass = airspaceClass;
			}
			return p;
		}

		if(p == null) return null;

		if (line[offset] == 'A' && line[offset+1] == 'N')
		{
			// Bytes after "AN " are appended as chars, so repeated AN lines concatenate.
			for(int i = 3; i < length; ++i)
			{
				p.name += (char)line[i + offset];
			}
			return null;
		}

		else if (line[offset] == 'A' && line[offset+1] == 'H')
		{
			// The two letters and a space come before the altitude text, so the line needs at
			// least 4 bytes.
			if (length < 4) return null;
			float h = parseAltitude(line, offset + 3, length - 3);
			p.upperLimit = h;
			return null;
		}

		else if (line[offset] == 'A' && line[offset + 1] == 'L')
		{
			if (length < 4) return null;
			float l = parseAltitude(line, offset + 3, length - 3);
			p.lowerLimit = l;
			return null;
		}

		else if (line[offset] == 'D' && line[offset + 1] == 'C' && line[offset + 2] == ' ')
		{
			// Nautical miles become meters at 1852 each, so "DC 2.5" gives 4630. Without a pending
			// center, the radius waits for a later V X= line, which then builds the circle.
			float d = (float)parseDecimal(line, offset + 3, length - 3) * 1852.0f;
			pendingRadius = d;
			if (pendingCenter == null) return null;
			shape = new Circle(pendingCenter, pendingRadius);
			pendingRadius = 0.0f;
			pendingCenter = null;
			pendingReverse = false;
			p.addCircle((Circle)shape, e);
		}

		else if (line[offset] == 'D' && line[offset + 1] == 'P')
		{
			// The vertex is added only when parseCoordinate accepts the text.
			shape = new Marker();
			if (parseCoordinate(line, offset + 3, length - 3, (Marker)shape)) 
			{
				p.addPoint((Marker)shape);
			} 
		}

		else if (line[offset] == 'D' && line[offset + 1] == 'B' && line[offset +2] == ' ')
		{
			// The second coordinate follows the first comma. The first parse stops at its E or W,
			// before the comma. If either parse fails or there is no comma, nothing is added and
			// the pending state is kept.
			GeoPoint start = new GeoPoint();
			if (! parseCoordinate(line, offset +3, length - 3, start))
			{
				return null;
			} else {
				GeoPoint endPoint = null;
				int comma  = -1;
				for (int  i = offset; i < end; ++i) {
					if (line[i] == ',') {
						comma = i;
						break;
					}
				}

				if(comma > 0 && comma < end) {
					endPoint = new GeoPoint();
					if (!parseCoordinate(line, comma + 1, end - comma - 1, endPoint))
					{
						return null;
					}

					shape = new Arc();
					((Arc)shape).center = pendingCenter;
					((Arc)shape).start = start;
					((Arc)shape).end = endPoint;
					((Arc)shape).clockwise = ! pendingReverse;
					p.addArc((Arc)shape, e);
					pendingRadius = 0.0f;
					pendingCenter = null;
					pendingReverse = false;
				}
			}

			return null;
		}

		else if (line[offset] == 'V' && line[offset + 1] == ' ' &&
			line[offset + 2] == 'D' && line[offset + 3] == '=' )
		{
			// Only a '-' after "V D=" sets counterclockwise; any other value leaves the flag as it
			// was.
			if (length < 5) return null;
			if(line[offset +4] == '-') {
				pendingReverse = true;
			}
		}

		else if (line[offset] == 'V' && line[offset + 1] == ' ' &&
			line[offset + 2] == 'X' && line[offset + 3] == '=' )
		{
			// If a DC radius already waits, the circle is built now and all pending state is
			// cleared. Otherwise the center and direction stay pending for a following DC or DB.
			GeoPoint center = new GeoPoint();
			if(! parseCoordinate(line, offset + 4, length - 4, center))
			{
			 	return null;
			}
			pendingCenter = center;

			if (pendingRadius > 0.0f) 
			{
				shape = new Circle(pendingCenter, pendingRadius);
			} 
			else { return null; }

			pendingRadius = 0.0f;
			pendingCenter = null;
			pendingReverse = false;
			p.addCircle((Circle)shape, e);
		}

		else if (line[offset] == 'S' && line[offset+1] == 'P')
		{
			// parsePen and parseBrush take the line's end index as their third argument.
			parsePen(p, line, offset, end);
			return null;
		}

		else if (line[offset] == 'S' && line[offset + 1] == 'B')
		{
			parseBrush(p, line, offset, end);
			return null;
		}

		return null;
	}

	/**
	 * lastPoint lets distanceTo close the ring back to the first vertex.
	 */
	private void addPoint(Marker m) {
		shapes.add(m);
		points.add(m);
		lastPoint = m;
		updateBounds(m);
	}

	/**
	 * Bounds start at ±99999, so the first point sets both the minimum and the maximum. An
	 * airspace with no points keeps min above max, so intersectsBox and contains return false.
	 */
	private void updateBounds(GeoPoint p) {
		if(p == null) return;

		if(minLatitude > p.latitude) minLatitude = p.latitude;
		if(maxLatitude < p.latitude) maxLatitude = p.latitude;

		if(minLongitude > p.longitude) minLongitude = p.longitude;
		if(maxLongitude < p.longitude) maxLongitude = p.longitude;
	}

	/**
	 * A circle adds bounds but no ring points; contains and distanceTo use the circle itself when
	 * it is the only shape.
	 */
	private void addCircle(Circle circle, Ellipsoid e) {
		shapes.add(circle);
		updateBounds(circle.center);
		addCirclePoints(circle.center, circle.radius, e);
	}

	/**
	 * Adds the north, south and east edge points, with azimuths in radians. The west point is the
	 * east point mirrored about the center's longitude: a center at 0.20 and an east point at 0.23
	 * give 0.17.
	 */
	private void addCirclePoints(GeoPoint c, double radius, Ellipsoid e) {
		if(c == null) return;

		GeoPoint p = new GeoPoint();
		e.direct(c, 0.0, radius, p);
		updateBounds(p);
		e.direct(c, Math.PI, radius, p);
		updateBounds(p);
		e.direct(c, Math.PI / 2.0, radius, p);
		updateBounds(p);
		p.longitude -= (p.longitude - c.longitude) * 2.0;
		updateBounds(p);
	}

	/**
	 * Samples the arc into ring points at the center-to-start distance. Adding or removing one
	 * turn makes the sweep non-negative for clockwise arcs and non-positive for counterclockwise
	 * ones.
	 */
	private void addArc(Arc a, Ellipsoid e) {
		shapes.add(a);

		double fullCircle = 2.0 * Math.PI;
		double radius = e.distanceBetween(a.center, a.start);
		double start = e.azimuthBetween(a.center, a.start);
		double sweep = e.azimuthBetween(a.center, a.end) - start;

		if (a.clockwise && sweep < 0) sweep += Math.PI * 2;
		else if(a.clockwise == false && sweep > 0) sweep -= Math.PI * 2;

		// 64 segments for a full circle
		int segmentCount = (int)(Math.ceil(Math.abs(sweep) / fullCircle * 64.0) + 0.5);

		// A quarter turn gives ceil(0.25 * 64) = 16 segments and, with both ends included, 17
		// points.
		double step = (sweep / (double)segmentCount);

		for (int i = 0; i <= segmentCount; i++) {
			double angle = (double)i;
			angle *= step;
			GeoPoint p = new GeoPoint();
			e.direct(a.center, angle + start, radius, p);
			points.add(p);
			updateBounds(p);
		}

		lastPoint = a.end;
	}

	/**
	 * Boxes overlap unless one lies wholly beyond the other on either axis; touching edges count
	 * as overlap.
	 */
	public boolean intersectsBox(double lowerLatitude, double lowerLongitude, double higherLatitude, double higherLongitude) {
		return ! (this.minLatitude > higherLatitude|| this.maxLatitude < lowerLatitude
		|| this.minLongitude > higherLongitude || this.maxLongitude < lowerLongitude);
	}

	private double minLatitude = 99999.0;
	private double maxLatitude = -99999.0;
	private double minLongitude = 99999.0;
	private double maxLongitude = -99999.0;

	/**
	 * Rejects points outside the bounding box, uses the exact ellipsoid test when the airspace is
	 * a single circle, and otherwise uses the winding sum of the ring points.
	 */
	public boolean contains(GeoPoint p, Ellipsoid e) {
		if(p.latitude < this.minLatitude || p.latitude > this.maxLatitude 
			|| p.longitude < this.minLongitude || p.longitude > this.maxLongitude) return false;

		if (this.shapes.size() == 1) {
			Shape s = shapes.get(0);
			if (s instanceof Circle)
			{
				return  ((Circle)s).contains(p, e);
			}	
		}

		return Math.abs(subtendedAngle(this.points, p)) > Math.PI;
	}

	public double distanceToPoint(GeoPoint p, Ellipsoid e) {
		return this.distanceTo(p, null, e);
	}

	/**
	 * For a lone circle the result is signed by Circle.distanceTo. Otherwise each ring segment,
	 * starting with the one from lastPoint to the first point, gives the triangle height to p. The
	 * nearer endpoint distance replaces it when the foot of the perpendicular falls outside the
	 * segment. Returns -1 when points is empty.
	 */
	public double distanceTo(GeoPoint p, GeoPoint closestPoint, Ellipsoid e) 
	{
		if(shapes.size() == 1) {
			Shape s = shapes.get(0);
			if (s instanceof Circle) {
				return ((Circle)s).distanceTo(p, closestPoint, e);
			}
		}

		GeoPoint begin = null;
		double beginDistance = -1.0;

		double shortestDistance = -1;
		if(this.lastPoint != null) {
			begin = this.lastPoint;
			beginDistance = e.distanceBetween(this.lastPoint, p);
		}

		for(GeoPoint point : this.points) {
			double endDistance = e.distanceBetween(point, p);
			if(begin == null) {
				begin = point;
				beginDistance = endDistance;
				continue;
			}

			double dist = e.distanceBetween(point, begin);
			double dist2 = dist * dist;

			// Example: a segment of length 10 with p at 6 from begin and 8 from point gives height
			// 4.8. Both 8² - 4.8² = 40.96 and 6² - 4.8² = 12.96 are under 100, so the foot lies on
			// the segment.
			double pd = triangleHeight(dist, endDistance, beginDistance);
			double pd2 = pd * pd;
			double step = endDistance * endDistance - pd2;
			if(!(step < dist2 && beginDistance * beginDistance - pd2 < dist2)) {
				pd = Math.min(endDistance, beginDistance);
			}
			
			if(shortestDistance > pd || shortestDistance == -1) {
				if(closestPoint != null)
				{
					if(pd < endDistance && pd < beginDistance)
					{								
						shortestDistance = pd;
						// pd becomes the fraction of the segment from point toward begin,
						// sqrt(40.96) / 10 = 0.64 in that example, and is interpolated linearly in
						// latitude and longitude.
						pd = Math.sqrt(step) / dist;
						closestPoint.latitude = point.latitude + (begin.latitude - point.latitude) * pd;
						closestPoint.longitude = point.longitude + (begin.longitude - point.longitude) * pd;						
					}
					else {
						shortestDistance = pd;
						if (endDistance < beginDistance) closestPoint.copyFrom(point);
						else closestPoint.copyFrom(begin);
					}
				}
				else {
					shortestDistance = pd;
				}
			}
			begin = point;
			beginDistance = endDistance;
		}

		return shortestDistance;
	}

	public static boolean isDigit(int ch) {
		if(ch < '0' || ch > '9') return false;
		return true;
	}


	/**
	 * Reads from offset and stops at the first character that is not a digit, '.' or sign, or at a
	 * sign after a digit or a second sign. "2.5 NM" gives 2 + 5/10 = 2.5. Text starting with a
	 * space or a letter gives 0.
	 */
	public static double parseDecimal(byte[] data, int offset, int length) {
		double result = 0.0f;
		double fraction = 0.0;
		double divisor = 0.0f;

		boolean inDecimal = false;
		boolean hadSign = false;
		boolean isPositive = true;
		boolean hadDigit= false; 
		divisor = 1.0;
		for(int i = 0; i < length; ++i) 
		{
			int dataIx = i + offset;
			int ch = data[dataIx];
			if(!isNumberChar(ch)) {
				break;
			}
			else if(ch >= '0' && ch <= '9') {
				hadDigit = true;
				if (inDecimal == false) {
					ch -= '0';
					result *= 10;
					result += (double)ch;
				} else {
					ch -= '0';
					fraction *= 10.0;
					fraction += ch;
					divisor *= 10.0;
				}
			} 
			else if(isSign(ch)) {
				if(hadDigit || hadSign) break;
				if(ch == '-') {
					isPositive = false;
					hadSign = true;
				}
				else {
					hadSign = true;
				}
			} 
			else if(ch == '.') {
				inDecimal = true;
				fraction = 0.0;
				divisor = 1.0;
			}
		}

		double d = result + fraction / divisor;
		if(hadSign && isPositive == false) d = -d;
		return d;
	}

	public static boolean isNumberChar(int ch) {
		return (ch >= '0' && ch <= '9') || ch == '.' || isSign(ch);
	}

	public static boolean isSign(int ch) {
		return (ch == '-') || ch == '+';
	}
	
	/**
	 * The field after "SP " up to the first comma is skipped, the next field is the width and the
	 * rest is an r,g,b border color: "SP 0,2,255,0,0" gives width 2 and 0x00FF0000. Here length is
	 * an end index. An empty width keeps the current width, and a missing comma changes nothing.
	 */
	public static boolean parsePen(Airspace p, byte[] data, int offset, int length) {
		int len = length - offset;
		if(len < 4) return false;

		int next = indexOfByte(data, ',', offset + 3, length);
		if(next == -1) return false;
		int pos = next;
		next = indexOfByte(data, ',', pos + 1, length);
		if(next == -1) return false;

		if(pos + 1 < next) 
		{
			p.lineWidth = parseIntOrDefault(data, pos + 1, next - (pos + 1), p.lineWidth);
		}
		p.borderColor = parseColor(data, next + 1, length);
		return true;
	}


	/**
	 * A malformed color stores the 0xff000000 sentinel, which getFillColor treats as unset.
	 */
	public static boolean parseBrush(Airspace p, byte[] data, int offset, int length) {
		int len = length - offset;
		if(len < 4) return false;

		p.fillColor = parseColor(data, offset + 3, length);
		return true;
	}

	/**
	 * Reads latitude then longitude in degrees and stores radians. ':' moves on to the next field,
	 * '.' starts a fraction, and S or W negates. "52:30:15 N 013:20:00 E" gives 52 + 30/60 +
	 * 15/3600 ≈ 52.5042 and 13 + 20/60 ≈ 13.3333. Returns false only for a hemisphere letter on
	 * the wrong side or a digit after three colons; text without digits returns true with 0, 0.
	 */
	public static boolean parseCoordinate(byte data[], int left, int length, GeoPoint p) {
		boolean hadDigit = false;
		boolean isLatitude = true;
		boolean finished = false;
		boolean hadSeparator = false;
		CoordFormat format = CoordFormat.DD;

		double degree = 0.0, minute = 0.0, second = 0.0, divisor = 0.0;
		double lat = 0.0, lon = 0.0;
		for( int i = left; i < left + length; ++i) 
		{		
			int ch = data[i];
			if (isDigit(ch)) {
				if (hadDigit == false) hadDigit = true;
				// a digit after the separated latitude starts the longitude
				if (isLatitude && hadSeparator) {
					// This makes the N or S letter optional, as in "52.5 13.3E".
					hadDigit = true;
					isLatitude = false;
					hadSeparator = false;
					format = CoordFormat.DD;
					degree = divisor = minute = second = 0.0;
					finished = false;
				}

				switch (format) {
					case SS: {
						if (divisor == 0.0) {
							second *= 10.0;
							ch -= '0';
							second += ch;
						} else {
							ch -= '0';
							second += (double)ch / divisor;
							divisor *= 10.0;
						}
						break;
					}
					case MI: {
						if (divisor == 0.0) {
							minute *= 10.0;
							ch -= '0';
							minute += ch;
						} else {
							ch -= '0';
							minute += (double)ch / divisor;
							divisor *= 10.0;
						}
						break;
					}
					// divisor stays 0 here until '.' sets it to 10, because 0 times 10 is still 0.
					// Afterwards each digit adds ch/divisor, so "52.5" gives 52 + 5/10.
					case DD: {
						if (divisor == 0.0) {
							degree *= 10;
							ch -= '0';
							degree += ch;
						} else {
							ch -= '0';
							degree += (double)ch / divisor;
						}
						divisor *= 10.0;
						break;
					}
					default:
						return false;
				}
			} else if(ch == ' ' && hadDigit) {
				// Only the first space after a number fixes the value; later spaces only reset the
				// accumulators.
				if(hadSeparator == false) {
					if (isLatitude) {
						lat = degree + minute / 60 + second / 60 / 60;
					} else {
						lon = degree + minute / 60 + second / 60 / 60;
					}
					hadSeparator = true;
				}

				format = CoordFormat.DD;
				divisor =degree = minute = second = 0.0;
			} else if(ch == 'N' || ch == 'n' || ch == 's' || ch == 'S') {
				// If no space came before the letter, the latitude is computed here.
				if (isLatitude == false) return false;
				if (hadSeparator == false) {
					format = CoordFormat.DD;
					lat = degree + minute / 60 + second / 60 / 60;
					divisor = degree = minute = second = 0.0;
				}

				if(ch == 'S' || ch == 's') lat = -lat;
				format = CoordFormat.DD;
				hadDigit = false;
				isLatitude = false;
				hadSeparator = false;
				finished = false;
			} else if(ch == 'E' || ch == 'e' || ch == 'W' || ch == 'w') {
				if (isLatitude) return false;
				if (hadSeparator == false) {
					format = CoordFormat.DD;
					lon = degree + minute / 60.0 + second / 60.0 / 60.0;
					divisor = degree = minute = second = 0.0;
				}
				format = CoordFormat.DD;
				if (ch == 'W' || ch == 'w') lon = -lon;
				finished = true;
			} else if(ch == ':') {
				format = nextFormat(format);
				divisor = 0.0;
			} else if (ch == '.') {
				divisor = 10.0;
			}
			
			if(!isLatitude && finished) break;
		};

		p.latitude = GeoPoint.toRadians(lat);
		p.longitude = GeoPoint.toRadians(lon);
		return true;
	}

	/**
	 * Converts flight levels and feet to meters; other numbers are returned as written. "FL95"
	 * gives 95 * 30.48 = 2895.6, truncated to 2895. An 'f' after the digits means feet, so "3500
	 * ft" gives ≈ 1066.8. Text that starts with a non-digit, such as "GND", gives 0.
	 */
	static float parseAltitude(byte[] data, int left, int length) {
		int end = left + length;
		// "UNLTD" stands for an unlimited altitude
		if (data.length >= end && length >= 5 && data[left] == 'U' && data[left + 1] == 'N'
				&& data[left + 2] == 'L' && data[left + 3] == 'T' && data[left + 4] == 'D') {
			return 99999.0f;
		}

		int result = 0;
		boolean inAltitudeUnits = false;
		boolean isIllegal = false;

		int unitExp = 0;
		int i = 0;
		int j = left;
		for( ; j < end; ++j, ++i) 
		{		
			int ch = data[j];

			// "FL" at the start marks a flight level
			if (i == 0 && (ch == 'f' || ch == 'F')) 
			{ 
				unitExp = 1;
			}
			else if (i == 1 && (ch == 'l' || ch == 'L')) {
				unitExp = 2;
			}
			else {
				if (!isIllegal && !isDigit(ch)) isIllegal = true;
				if(!isIllegal) {
					result *= 10;
					ch -= '0';
					result += ch;
				} else if(ch != ' ' && (ch == 'f' || ch == 'F')) {
					inAltitudeUnits = true;
					break;
				}
			}
		}

		if(unitExp == 2) 
		{
			return (int)(result * 30.48f);
		} 

		if(inAltitudeUnits) {
			return result / 3.28084f;
		}

		return result;
	}


	/**
	 * c is compared as a byte value, so only single-byte characters match.
	 */
	public static int 
	indexOfByte(byte[] data, char c, int offset, int end) 
	{
		int i = offset;
		while(i < end)
		{
			if(data[i] == c) {
				return i;
			}
			++i;
		}

		return -1;
	}

	public static boolean isLineBreak(byte ch) {
		// '\r' and '\n' each count on their own, so "\r\n" is two breaks, and parseChunk skips the
		// empty line between them.
		if(ch == '\n' || ch == '\r' || ch == 0) {
			return true;
		}
		return false;
	}

	public static boolean isWhitespace(int i) {
		if (i == ' ' || i == '\r' || i == '\n' || i == '\t') {
			return true;
		}

		return false;
	}

	public int getFillColor() {
		// Parsed colors have a zero top byte, so any parsed color, even black, is returned instead
		// of the class color.
		if (this.fillColor != 0xff000000) return this.fillColor;
		return this.colorOf(this.airspaceClass);
	}

	public int getBorderColor() {
		if(this.borderColor != 0xff000000) return this.borderColor;
		return colorOf(airspaceClass);
	}

	public int colorOf(AirspaceClass ac) {
		switch (ac) {
			case P: 
			case D:
			case R: 
			case Q:
			case CTR: 
				return restrictedColor;		
			case C:
			case B: 
			case A: 
			return controlledColor;
			case W: 
			case T: 
			case GP: 
			case UNDEFINED:
			default:
			return defaultColor;
		}
	}

	/**
	 * 0xff000000 in borderColor and fillColor means that no SP or SB color was read.
	 */
	int restrictedColor = 0x0ff00000;
	int controlledColor = 0x000000ff;
	int defaultColor = 0x00ff8080;
	int lineWidth = 1;
	int borderColor = 0xff000000;
	int fillColor = 0xff000000;

	public int getLineWidth() {
		return lineWidth;
	}

	public boolean isRestricted() {
		return isRestrictedClass(this.airspaceClass);
	}

	public double getMinLongitude() {
		return minLongitude;
	}

	public double getMaxLongitude() {
		return maxLongitude;
	}	

	public double getMaxLatitude() {
		return maxLatitude;
	}

	public double getMinLatitude() {
		return minLatitude;
	}

	enum AirspaceClass {
		UNDEFINED,
		R, 
		Q, 
		P, 
		A, 
		B,
		C,
		D,
		GP,
		CTR,
		W,
		T
	}

	public AirspaceClass airspaceClass = AirspaceClass.UNDEFINED;
	public String name = "";
	public float upperLimit = 0;
	public float lowerLimit = 0;
	/**
	 * shapes keeps every parsed shape in order. points holds the vertices and sampled arc points
	 * that form the ring used by contains and distanceTo.
	 */
	public List<Shape> shapes = new ArrayList<Shape>();
	public List<GeoPoint> points = new ArrayList<GeoPoint>();
	/**
	 * The last ring point added, either a vertex or an arc's end.
	 */
	GeoPoint lastPoint = null;
}
