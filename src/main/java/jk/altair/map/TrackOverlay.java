/*
 * Holds a loaded flight track and draws it on the map, colored by a smoothed climb value, plus a
 * text label at the track point nearest the current location. Points arrive through loadFile,
 * appendAll or addPoints and are copied into TrackPoint objects. Each one then passes through
 * addPoint, which widens the track's bounding box and runs applyFilters to store the color value
 * in the point's elevation. drawProjected skips the whole track when that box misses the viewport;
 * otherwise drawSegments projects and clips each segment. Stroke width follows the settings or the
 * view's base line width through updateStroke.
 */
package jk.altair.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.Time;
import android.widget.Toast;

import app.coord.GeoPoint;
import app.coord.GpxFile;
import app.coord.IgcReader;
import app.coord.IgcReader.IgcPoint;
import geodesy.Ellipsoid;
import map.projection.Projection;
import app.altair.NavigationService;
import app.altair.Settings2;
import app.altair.widget.SpeedWidget;
import app.altair.widget.VerticalSpeedWidget;
import app.field.SmoothedValue;
import app.utils.ChainedList;
import app.utils.Logger;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class TrackOverlay extends BaseOverlay {
    /**
     * Track colors, one for each value in STOPS; values between two stops blend the neighboring
     * colors.
     */
    static final int PALETTE[] = {
        0xFF22B14C,
        0xFFFFF200,
        0xFFFF7F27,
        0xFFED1C24,
        0xFFA00000,
    };

    static final int MIN_COLOR = PALETTE[0];
    static final int MAX_COLOR = PALETTE[PALETTE.length - 1];

    static final float STOPS[] = { 0, 1, 2, 3, 4, };
    static final float MIN_VALUE = STOPS[0] ;
    static final float MAX_VALUE = STOPS[STOPS.length - 1] ;

    /**
     * Filled lazily by buildColorCache on the first colorFor call; index 0 is nonzero once built,
     * which is how colorFor tells whether the cache is ready.
     */
    static int[] COLOR_CACHE = new int[32];

    protected float lineWidth = 1;
    protected float trackWidth = 1;
    protected boolean colored = true;
    /**
     * Every element must be a TrackPoint because drawSegments casts each one, so the adders below
     * copy incoming points first.
     */
    protected List<IgcPoint> points = new ChainedList<IgcReader.IgcPoint>();
    /**
     * Bounding box of all added points, kept by addPoint and used to skip drawing when the
     * viewport misses the track.
     */
    protected GeoPoint minPoint = new GeoPoint();
    protected GeoPoint maxPoint = new GeoPoint();
    private Paint textPaint = new Paint();
    private Paint trackPaint = new Paint();
    private boolean visible = true;

    /**
     * These smooth the step-to-step change of GPS altitude and of pressure altitude, and
     * computeScale picks one of them.
     */
    SmoothedValue altitudeFilter = new SmoothedValue(4);
    SmoothedValue speedFilter = new SmoothedValue(3);

    /**
     * Previous point fed to applyFilters; null until the first point after construction or
     * clearTrack.
     */
    private TrackPoint lastPoint = null;
    /**
     * Becomes true once two consecutive points both carry a nonzero pressure altitude, and stays
     * true until clearTrack.
     */
    boolean hasSpeed = false;

    public TrackOverlay(MapState view) {
        super(view);
        setLineWidth( lineWidth  );
    }

    /**
     * Linearly interpolates the red, green and blue channels and returns an opaque color, ignoring
     * the inputs' alpha; k at or beyond either end returns that end's color. With k = 0.5 between
     * PALETTE[0] and PALETTE[1], red goes from 0x22 (34) to 0xFF (255): 34 + 221 * 0.5 = 144.5,
     * truncated to 144.
     */
    public static int blend(float k, int color1, int color2) {
        if (k >= 1.0f)
            return color2;
        if (k <= 0)
            return color1;
        int r1 = (color1 & 0xff0000) >> 16;
        int g1 = (color1 & 0xff00) >> 8;
        int b1 = (color1 & 0xff);
        int r2 = (color2 & 0xff0000) >> 16;
        int g2 = (color2 & 0xff00) >> 8;
        int b2 = (color2 & 0xff);
        int r = (int)(r1 + (r2 - r1) * k);
        int g = (int)(g1 + (g2 - g1) * k);
        int b = (int)(b1 + (b2 - b1) * k);
        int c = 0xff000000 | (r << 16) | (g << 8) | b;
        return c;
    }


    /**
     * Compares squared differences in degrees, treating latitude and longitude alike rather than
     * measuring ground distance. Returns null for an empty list and keeps the earliest point on
     * ties.
     */
    static IgcReader.IgcPoint findNearest(List<IgcReader.IgcPoint> pts, GeoPoint location) {
        double nearestDistance = -1;
        IgcReader.IgcPoint nearest = null;
        for (IgcReader.IgcPoint point : pts) {
            double d = (location.latitude - point.latitude) * (location.latitude - point.latitude)
                    + (location.longitude - point.longitude) * (location.longitude - point.longitude);
            if (nearest == null) {
                nearest = point;
                nearestDistance = d;
            }
            if (nearestDistance > d) {
                nearest = point;
                nearestDistance = d;
            }
        }

        return nearest;
    }

    public static void drawSegments(Canvas canvas, Projection projection, int zoom, List<IgcPoint> track,
                                     float originX, float originY, double maxLatitude, double minLongitude,
                                     double minLatitude, double maxLongitude, float scale, Paint paint) {
        drawSegments(canvas, projection, zoom, track, originX, originY, maxLatitude, minLongitude, minLatitude, maxLongitude, scale, false, paint);
    }

    public static void drawSegments(Canvas canvas, Projection projection, int zoom, List<IgcPoint> track,
                                     float originX, float originY, double maxLatitude, double minLongitude,
                                     double minLatitude, double maxLongitude, float scale, boolean colored, Paint paint) {
		// Pixel positions are measured from the projected corner at minLongitude and maxLatitude,
		// then offset by originX and originY.
		double minX  = projection.lon2x(minLongitude);
        double maxY  = projection.lat2y(maxLatitude);

        paint.setStrokeCap(Paint.Cap.ROUND);

        IgcPoint prev = null;
        float pozPrevX = 0;
        float pozPrevY = 0;
        boolean havePressureAltitude = false;
        boolean prevInRect = false;
        boolean havePrev = false;
        for (IgcPoint point : track) {
            TrackPoint p = (TrackPoint)point ;
            if (!havePressureAltitude && p.pressureAltitude != 0) {
                havePressureAltitude = true;
            }
            // Inclusive test of the point against the viewport, in degrees.
            boolean inRect = p.longitude >= minLongitude && p.longitude <= maxLongitude && p.latitude >= minLatitude && p.latitude <= maxLatitude;
            // the segment from the previous point may cross the visible area even if neither end lies in it
            boolean lineInRect = !inRect && prev != null
                    && Math.max(prev.latitude, p.latitude) > minLatitude
                    && Math.min(prev.latitude, p.latitude) < maxLatitude
                    && Math.min(prev.longitude, p.longitude) < maxLongitude
                    && Math.max(prev.longitude, p.longitude) > minLongitude;

            // A segment is drawn if its end is visible, its start was visible, or its bounding box
            // overlaps the viewport.
            boolean draw = inRect || prevInRect || lineInRect;

            if (draw) {
                float pozX = MapView.pixelDeltaX(projection, minX, p.longitude, zoom, scale) + originX;
                float pozY = (-MapView.pixelDeltaYInverse(projection, maxY, p.latitude, zoom, scale)) + originY;
                // The first drawable point only becomes the start of the next segment.
                if (prev == null) {
                    prev = p;
                    prevInRect = inRect;
                    pozPrevX = pozX;
                    pozPrevY = pozY;
                    havePrev = true;
                    continue;
                }
                // After a run of off-screen points the previous point's pixel position is stale,
                // so it is projected again here.
                if (!havePrev) {
                    pozPrevX = MapView.pixelDeltaX(projection, minX, prev.longitude, zoom, scale) + originX;
                    pozPrevY = (-MapView.pixelDeltaYInverse(projection, maxY, prev.latitude, zoom, scale)) + originY;
                    havePrev = true;
                }

                // Segments shorter than 0.1 px in both directions are skipped without moving prev,
                // so tiny steps add up until they span a visible distance.
                if (Math.abs(pozX - pozPrevX) < 0.1 && Math.abs(pozY - pozPrevY) < 0.1)
                    continue;

                if (colored)
                    paint.setColor(colorFor(p.elevation));

                // Java evaluates arguments left to right, so the old pozPrevY is read as the start
                // before the assignment stores pozY as the end and as the next segment's start.
                canvas.drawLine(pozPrevX, pozPrevY, pozX, pozPrevY = pozY, paint);
                pozPrevX = pozX;
            } else {
                // Marks pozPrevX and pozPrevY as no longer belonging to prev.
                havePrev = false;
            }
            prev = p;
            prevInRect = inRect;
        }
    }

    /**
     * Scans the track up to the position's time: select becomes the first point no more than
     * fromSecondsAgo earlier, and prev the last point before the position. Vario uses the altitude
     * difference to select (pressure altitude when both are nonzero), and speed uses the datum
     * distance to prev. With 15 s, a position at 100000 ms and points at 80000, 86000, 92000 and
     * 100000, select is 86000 and prev is 92000, so vario spans 14 s and speed 8 s. Always returns
     * true; out stays unchanged when no earlier point exists.
     */
    static boolean updateSpeed(List<IgcPoint> track, IgcPoint position, NavigationService.TrackState out, float fromSecondsAgo, Ellipsoid datum) {
        float fromMillis  = fromSecondsAgo * 1000;
        IgcPoint prev = null;
        IgcPoint select = null;
        for (IgcPoint point : track) {
            if (prev == null)
                prev = point;
            if (select == null) {
                if (point.time + fromMillis >= position.time) {
                    select = point;
                }
            }
            if (point.time >= position.time)
                break;
            prev = point;
        }
        // No point lies inside the window, so the last point before the position is used.
        if (select == null)
            select = prev;
        if (select != null && position.time > select.time) {
            if (position.pressureAltitude != 0 && select.pressureAltitude != 0) {
                out.track.vario = (position.pressureAltitude - select.pressureAltitude) / ((position.time - select.time)/1000);
            } else
                out.track.vario = (position.altitude - select.altitude) / ((position.time - select.time)/1000);
            if (prev != null && position.time > prev.time) {
                out.track.speed = (float)datum.distanceBetween(position, prev)/((position.time - prev.time)/1000);
            }
        }
        return true;
    }


    /**
     * Values from MIN_VALUE to MAX_VALUE read the cache at index 32 * value / 4, so 1.5 maps to
     * index 12, and exactly 4 gives index 32, which returns MAX_COLOR. Negative values get a fixed
     * blue for each whole unit down to -8, and anything lower gets the same color as -8.
     */
    public static int colorFor(float value) {
        int retval = 0;
        boolean found = false;
        if (COLOR_CACHE[0] == 0)
            buildColorCache();
        if (value >= MIN_VALUE && value <= MAX_VALUE) {
            int idx = (int) (COLOR_CACHE.length * value / (MAX_VALUE - MIN_VALUE));
            if (idx < 0)
                return MIN_COLOR;
            if (idx >= COLOR_CACHE.length)
                return MAX_COLOR;
            return COLOR_CACHE[idx];
        }
        if (value == 0)
            return PALETTE[0];
        if (value >= MAX_VALUE)
            return MAX_COLOR;
        // values below the cached range get fixed shades of blue
        switch ((int) Math.floor(value)) {
            case -8: retval = 0xff000040; found = true; break;
            case -7: retval = 0xff000060; found = true; break;
            case -6: retval = 0xff000080; found = true; break;
            case -5: retval = 0xff0000c0; found = true; break;
            case -4: retval = 0xff0000ff; found = true; break;
            case -3: retval = 0xff2020ff; found = true; break;
            case -2: retval = 0xff4040ff; found = true; break;
            case -1: retval = 0xff8080ff; found = true; break;
            default: break;
        }
        if (!found) {
            if (value >= 4)
                retval = 0xffFF0000;
            else
                retval = 0xff000040;
        }
        return retval;
    }


    /**
     * Fills slot i with the color for value i * 4 / 32 = i / 8, blending the two palette entries
     * whose stops enclose it by its distance past the lower stop. Slot 12 (value 1.5) gives
     * blend(0.5, PALETTE[1], PALETTE[2]). Slot 16 (value 2) gives blend(1, ...), which is
     * PALETTE[2]. Slot 0 matches no branch and is set to MIN_COLOR afterwards.
     */
    static void buildColorCache() {
        COLOR_CACHE[0] = 1;
        for(int i = 0; i < COLOR_CACHE.length; i++) {
            int color = 0;
            float value = i * (MAX_VALUE - MIN_VALUE) / COLOR_CACHE.length;
            if (value >= MAX_VALUE)
                color = MAX_COLOR;
            else if (value > STOPS[3])
                color = blend(value - STOPS[3], PALETTE[3], PALETTE[4]);
            else if (value > STOPS[2])
                color = blend(value - STOPS[2], PALETTE[2], PALETTE[3]);
            else if (value > STOPS[1])
                color = blend(value - STOPS[1], PALETTE[1], PALETTE[2]);
            else if (value > STOPS[0])
                color = blend(value - STOPS[0], PALETTE[0], PALETTE[1]);
            COLOR_CACHE[i] = color;
        }
        if (COLOR_CACHE[0] == 0)
            COLOR_CACHE[0] = MIN_COLOR;
        if (COLOR_CACHE[0] == 0)
            COLOR_CACHE[0] = 0xff0000ff;
    }

    /**
     * Flips label visibility and asks for a redraw; only draw reads the flag.
     */
    public void toggle() {
        visible = !visible;
        invalidate();
    }

    /**
     * Resets both paints to blue, anti-aliased strokes of the given width; drawLabel switches
     * textPaint to fill, and this call restores it.
     */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;

        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(this.lineWidth);
        textPaint.setColor(0xFF0000FF);
        textPaint.setAntiAlias(true);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(this.lineWidth);
        trackPaint.setColor(0xFF0000FF);
        trackPaint.setAntiAlias(true);
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {
        updateStroke();
    }

    @Override
    public void draw(Canvas canvas, float viewWidthPx, float viewHeightPx, float rotation,
                     GeoPoint location, int zoom) {
        if (visible)
            drawLabel(canvas, location);
    }

    /**
     * Draws vario, speed and altitude, with the point's time on the next line, beside the track
     * point closest to the map location, and marks that point with a circle. Speed and vario come
     * from the point itself when it is a TrackState with track data, otherwise from updateSpeed
     * over the last 15 s. -99999 marks a value that is still unknown, and such a value is shown as
     * 0.
     */
    void drawLabel(Canvas canvas, GeoPoint location) {
        IgcPoint nearest = findNearest(this.points, location);
        if (nearest == null)
            return;
        float speed = 0;
        float vario = -99999;


        if (nearest instanceof NavigationService.TrackState) {
            NavigationService.TrackState state = (NavigationService.TrackState) nearest;
            if (state.track != null) {
                speed = state.track.speed;
                vario = state.track.vario;
            }
        }

        NavigationService.TrackState state = new NavigationService.TrackState();
        state.track.vario = -99999;
        if (updateSpeed(this.points, nearest, state, 15,  getDatum())) {
            if (speed <= 0 && state.track.speed > 0)
                speed = state.track.speed;
            if (vario == -99999 && state.track.vario != -99999)
                vario = state.track.vario;
        }
        if (speed == -99999)
            speed = 0;

        if (vario == -99999)
            vario = 0;
        float x = longitudeToPixelX(nearest.longitude);
        float y = latitudeToPixelY(nearest.latitude);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLUE);
        textPaint.setTextSize(view.getBaseTextSize());
        // Vario and speed go through the current unit converters of the vertical speed and speed
        // widgets; altitude is printed unconverted and truncated to an int.
        canvas.drawText(String.format(Locale.US, "v= %.1f / s= %.1f / h= %d", VerticalSpeedWidget.getCurrentConverter().toDisplay(vario),
                        SpeedWidget.getCurrentConverter().toDisplay(speed), (int)nearest.altitude), x + 10, y, textPaint);

        Time time = new Time();
        time.set(nearest.time);
        canvas.drawText(String.format(Locale.US, "%02d:%02d:%02d", time.hour, time.minute, time.second),
                x + 10, y + textPaint.getTextSize(), textPaint);
        textPaint.setStrokeWidth(Math.max(lineWidth / 2.0f, 1));

        canvas.drawCircle(x, y, Math.max(lineWidth, 2), textPaint);
    }

    @Override
    public void drawProjected(Canvas canvas, Projection projection, int zoomLevel, float x, float y, double maxLatitude, double minLongitude, double minLatitude, double maxLongitude, float scale) {
        // Color is reset here because drawSegments recolors the paint per segment when coloring is
        // on.
        trackPaint.setColor(Color.BLUE);
        trackPaint.setStrokeWidth(lineWidth);
        // The origin is fixed at 0, 0.
        if (colored)
            drawColored(canvas, projection, zoomLevel, 0, 0, maxLatitude, minLongitude, minLatitude, maxLongitude, scale, trackPaint);
        else
            drawIfVisible(canvas, projection, zoomLevel, 0, 0, maxLatitude, minLongitude, minLatitude, maxLongitude, scale, trackPaint);
    }

    public void drawIfVisible(Canvas canvas, Projection projection, int zoom, float originX, float originY,
                              double maxLatitude, double minLongitude, double minLatitude, double maxLongitude,
                              float scale, Paint paint) {
        // Skips the whole track when its bounding box lies entirely outside the viewport; the
        // empty branch draws nothing.
        if (minPoint.latitude > maxLatitude || maxPoint.latitude < minLatitude
            || minPoint.longitude > maxLongitude || maxPoint.longitude < minLongitude) {

        } else
            drawSegments(canvas, projection, zoom, this.points, originX, originY, maxLatitude, minLongitude, minLatitude, maxLongitude, scale, paint);
    }

    /**
     * Uses the same bounding-box test as drawIfVisible, but colors each segment by its end point's
     * elevation value.
     */
    public void drawColored(Canvas canvas, Projection projection, int zoom, float originX, float originY,
                           double maxLatitude, double minLongitude, double minLatitude, double maxLongitude,
                           float scale, Paint paint) {
        if (minPoint.latitude > maxLatitude || maxPoint.latitude < minLatitude
                || minPoint.longitude > maxLongitude || maxPoint.longitude < minLongitude) {

        } else
        drawSegments(canvas, projection, zoom, this.points, originX, originY, maxLatitude, minLongitude, minLatitude, maxLongitude, scale, true, paint);
    }

    /**
     * Chooses the reader by extension, case-insensitively (.gpx or .igc), and other names load
     * nothing. With replace false the points are appended, and the toast reports the total count
     * held, not just the new ones. Read errors are logged, not thrown.
     */
    public void loadFile(String filename, boolean replace) {
        if (replace) {
            clearTrack();
        }
        try {
            if (filename.matches("(.*)\\.[Gg][Pp][Xx]")) {
                GpxFile gpx = new GpxFile();
                gpx.loadTrack(filename);
                if (gpx.trackPoints != null && gpx.trackPoints.size() > 0) {
                    for (app.coord.TrackPoint p : gpx.trackPoints) {
                        TrackPoint point = new TrackPoint();
                        point.copyFrom(p);
                        addPoint(point);
                    }
                }

            } else if (filename.matches("(.*)\\.[Ii][Gg][Cc]")) {
                List<IgcPoint> points = new LinkedList<IgcPoint>();
                if (IgcReader.readIgc(filename, points)) {
                    for (IgcPoint p : points) {
                        TrackPoint trackPoint = new TrackPoint();
                        trackPoint.copyFrom(p);
                        addPoint(trackPoint);
                    }
                }
            }
            invalidate();
        } catch (IOException e) {
            Logger.logExceptionDefault(e);
        }
        if (points.size() > 0 && points.get(points.size() - 1) != null)
            invalidate();


        Toast.makeText(view.getContext(), "loaded " + points.size() + " points", Toast.LENGTH_LONG).show();
    }

    /**
     * Copies each point into a TrackPoint through addPoint, as drawSegments needs (a caller outside
     * this package cannot make them).
     */
    public void appendAll(List<IgcPoint> points) {
        for (IgcPoint p : points) {
            TrackPoint trackPoint = new TrackPoint();
            trackPoint.copyFrom(p);
            addPoint(trackPoint);
        }
    }

    /**
     * A point added to an empty list seeds the box, which also discards a box left over from
     * before clearTrack.
     */
    void addPoint(TrackPoint point) {
        if (points.size() == 0) {
            minPoint.latitude = maxPoint.latitude = point.latitude;
            minPoint.longitude = maxPoint.longitude = point.longitude;
        }
        if (minPoint.latitude > point.latitude)
            minPoint.latitude = point.latitude;
        if (minPoint.longitude > point.longitude)
            minPoint.longitude = point.longitude;
        if (maxPoint.latitude < point.latitude)
            maxPoint.latitude = point.latitude;
        if (maxPoint.longitude < point.longitude)
            maxPoint.longitude = point.longitude;
        // Filters run before the add, so the point's elevation is already set when it is stored.
        applyFilters(point);
        points.add(point);
    }


    @Override
    public void applySettings(Settings2.Reader sr) {
        // A track_width of 0 or no setting means follow the view's base line width.
        this.colored = sr.getBoolean("track_colored", colored);
        this.trackWidth = sr.getFloat("track_width", 0);
        updateStroke();
    }

    /**
     * Filters are replaced rather than reset, so smoothing starts fresh; the bounding box is
     * re-seeded by the next addPoint.
     */
    public void clearTrack() {
        this.points.clear();
        lastPoint = null;
        hasSpeed = false;
        altitudeFilter = new SmoothedValue(4);
        speedFilter = new SmoothedValue(3);
    }

    public void addPoints(List<app.coord.TrackPoint> points) {
        for (app.coord.TrackPoint p : points) {
            TrackPoint point = new TrackPoint();
            point.copyFrom(p);
            addPoint(point);
        }
    }

    /**
     * The first point has no predecessor, so its elevation is left as it came. Each later point
     * feeds both filters with its change from the previous point and stores the smoothed value
     * chosen by computeScale as its elevation, which colorFor maps to a track color.
     */
    void applyFilters(TrackPoint point) {
        if (lastPoint == null) {
            lastPoint = point;
            return;
        }
        if (!hasSpeed) {
            if (point.pressureAltitude != 0 && lastPoint.pressureAltitude != 0)
                hasSpeed = true;
        }
        altitudeFilter.updateSmoothed(point.altitude - lastPoint.altitude, point.time);
        speedFilter.updateSmoothed(point.pressureAltitude - lastPoint.pressureAltitude, point.time);
        point.elevation = (float) computeScale();
        lastPoint = point;
    }

    public IgcPoint getFirstPoint() {
        if (points.size() > 0)
            return points.get(0);
        return null;
    }

    public IgcPoint getLastPoint() {
        if (points.size() > 0)
            return points.get(points.size() - 1);
        return null;
    }

    /**
     * Pressure-altitude smoothing is used once hasSpeed is set, otherwise GPS altitude.
     */
    double computeScale() {
        return hasSpeed ? speedFilter.getValue() : altitudeFilter.getValue();
    }

    /**
     * A positive width from the settings wins; the result is clamped to at least 1 px.
     */
    protected void updateStroke() {
        float width = trackWidth > 0 ? trackWidth : getLineWidth();
        setLineWidth(width < 1 ? 1 : width);
    }
}
