/*
 * Keeps live position reports for named targets and draws them on the map, and feeds navigation
 * widgets with distance, direction and name of one followed target. updatePoint receives each
 * report, creates the per-name sample list and Target on first sight, appends the name to the draw
 * order and trims old samples. draw recomputes the scale from the view diagonal and, while live
 * tracking is enabled, paints all trails and text labels first and then every symbol on top. The
 * widget ValueHolders are refreshed both from incoming reports and from location updates through
 * updateFollowed.
 */
package jk.altair.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.format.Time;

import app.coord.GeoPoint;
import app.coord.TrackPoint;
import app.coord.Waypoint;
import app.altair.LiveTracker;
import app.altair.LiveTracker.PointSink.PointResult;
import app.altair.R;
import app.altair.Settings2;
import app.altair.Units;
import app.altair.widget.Descriptor;
import app.altair.widget.DistanceWidget;
import app.altair.widget.Needle;
import app.altair.widget.WidgetFactory;
import app.field.ValueField;
import app.field.ValueHolder;
import app.field.Widget;
import app.utils.ChainedList;
import app.utils.Strings;
import map.projection.Projection;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LiveOverlay extends BaseOverlay implements WidgetFactory, LiveTracker.PointSink
{
    /**
     * Dereferenced in onLongPress whenever a target is hit, so setFilter must run before long
     * presses reach this overlay.
     */
    protected TargetFilter filter;
    /**
     * The second field of each descriptor is the type string that findWidget matches.
     */
    private static Descriptor[] WIDGET_INFO = new Descriptor[]
    {
        new Descriptor("navigation", "live_distance", "Live - distance", "Distance to selected LivePoint"),
        new Descriptor("navigation", "live_direction", "Live - direction", "Graphical direction to selected LivePoint"),
        new Descriptor("navigation", "live_name", "Live - name", "Name of selected LivePoint")
    };

    /**
     * Display settings for one reporting name, created in updatePoint and changed by setColors. A
     * fillColor of 0 means no fill; a strokeColor of 0 keeps whatever color the paint already
     * holds.
     */
    public class Target
    {
        public String name = null;
        public String label = null;
        public int strokeColor = Color.BLUE;
        public int fillColor = 0;
        public String symbol = null;
    }

    /**
     * One reported position; time is in seconds since the epoch, as drawTarget multiplies it by
     * 1000 for Time.
     */
    public class Sample extends TrackPoint
    {
        float speed = 0;
        float height = 0;
        float heading = 0;
    }

    private Paint paint = new Paint();
    /**
     * View diagonal in pixels, set on every draw; it stays 0 until the first draw, so hit radius
     * and symbol scale are 0 before that.
     */
    private float scaleFactor = 0;

    private final ValueHolder northUpValue = new ValueHolder();
    private final ValueHolder gpsBearingValue = new ValueHolder();
    
    /**
     * Samples whose time is older than now minus this are not drawn, and updatePoint rejects
     * reports further than this from now; applySettings overwrites it from an hour setting.
     */
    int visibleSeconds = 43200;// 12h
    /**
     * Window used by updatePoint to drop the oldest samples of a trail; applySettings overwrites
     * it from a minute setting.
     */
    int tailSeconds = 3600;// 1h
    
    /**
     * Values are always ChainedList instances created in updatePoint, which is why readers cast
     * them back.
     */
    private final Map<String, List<Sample>> samplesByName = 
            new ConcurrentHashMap<String, List<Sample>>();
    private final Map<String, Target> targets = 
            new ConcurrentHashMap<String, Target>();
    
    public Waypoint selectedWaypoint = null;
    public String selectedName = null;
    private String followedName = null;
    
    private final ValueHolder distanceValue = new ValueHolder();
    private final ValueHolder nameValue = new ValueHolder();
    private final ValueHolder directionValue = new ValueHolder();
    private Time time = new Time();
    
    /**
     * Names in the order of their first report; both draw passes walk it, so later names paint
     * over earlier ones.
     */
    private ChainedList<String> order = new ChainedList<String>();
    
    //x,y pairs; a Float.MAX_VALUE pair starts a new sub-path
    private final float[][] SYMBOLS = new float[][]{
        //default
        {0, 10, 10, 20, 0, 30, -10, 20, 0, 10, 0, -10, Float.MAX_VALUE,
        0, 0, 5, -8, -5, -16, -7, Float.MAX_VALUE,
        0, 0, 5, 10, -2, 9, -10, Float.MAX_VALUE,
        0, 0, -10, -7, -20, -10, -30, Float.MAX_VALUE,
        0, 0, -10, 4, -20, 13, -30},
        //"sp"
        {0, 30, -5, 10, -60, 10, -3, 0, 0, -10, 0, -27,
        -8, -30, 8, -30, 0, -30, 0, -10, 3, 0, 60, 10, 5, 10, 0, 30},
        //"pg"
        {-50, -10, -40, 10, -20, 20, 20, 20, 40, 10, 50, -10, -50, -10},
        //"rw"
        {0, 30, 50, 0, 50, -20, 0, 10, -50, -20, -50, 0, 0, 30},
        //"hg"
        {0, 20, 50, -20, 0, -10, -50, -20, 0, 20},
        //"car"
        {15,10, 18,13, 18,77, 16,79, -16,79, -18,77, -18,13, -15,10, 15,10, Float.MAX_VALUE, 0,
        13,31, 10,44, -10,44, -13,31, 13,31,Float.MAX_VALUE, 0,
        9,56, 11,64, -11,64, -9,56, 9,56},
    };
    
    /**
     * Lazily built Paths, one per SYMBOLS row, indexed the same way as symbolIndex.
     */
    private Path symbolPaths[] = new Path[SYMBOLS.length]; 
    
    public LiveOverlay(MapState state)
    {
        super(state);
    }
    
    /**
     * Scales each x,y pair and negates y, so positive table y points up on a canvas whose y grows
     * downward; for example {0,10,10,20} at scale 2 gives moveTo(0,-20) then lineTo(20,-40). An
     * odd trailing value is ignored by the length/2 loop.
     */
    private Path buildPath(final float[] values, float scale)
    {
        final Path out = new Path();
        boolean create = true;
        for (int i = 0; i < values.length/2; i++)
        {
            // Only the x of a pair is tested for the marker, so the y paired with Float.MAX_VALUE
            // is skipped.
            if (values[i*2] == Float.MAX_VALUE)
            {
                create = true;
            }
            else
            {
                if (create)
                {
                    out.moveTo(values[i*2]*scale, -values[i*2+1]*scale);
                    create = false;
                }
                else
                {
                    out.lineTo(values[i*2]*scale, -values[i*2+1]*scale);
                }
            }
        }
        return out;
    }

    /**
     * With symbol true draws the target shape at the sample position; otherwise draws label, time
     * and values as text. Both branches call canvas.save, matched by the single restore at the
     * end.
     */
    private void drawTarget(Canvas canvas, float cameraRotation, final Target target, final Sample sample, 
            boolean symbol)
    {
        if (sample == null)
        {
            return;
        }
        final int symbolIndex = symbolIndex(target.symbol);
        final float pixelX = longitudeToPixelX(sample.longitude);
        final float pixelY = latitudeToPixelY(sample.latitude);
        time.set(sample.time * 1000);
        if (symbol)
        {
            canvas.save();
            canvas.translate(pixelX, pixelY);
            // Rotation by heading in degrees is skipped for the default shape and for a zero
            // heading.
            if ((sample.heading != 0) && (symbolIndex != 0))
            {
                canvas.rotate(sample.heading);
            }
            Path adjustedPath = getSymbolPath(target.symbol);
            if (adjustedPath != null)
            {
                //clear background to 'hide' trails
                paint.setStyle(Paint.Style.STROKE);
                // The white outline is 1.5 times the line width so it shows as a halo around the
                // colored outline drawn next.
                paint.setStrokeWidth(getLineWidth()*1.5f);
                paint.setColor(Color.WHITE);
                canvas.drawPath(adjustedPath, paint);
                paint.setStrokeWidth(getLineWidth());
                //draw the symbol over
                if (target.fillColor !=0)
                {
                    paint.setColor(target.fillColor);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(adjustedPath, paint);
                }
                paint.setStyle(Paint.Style.STROKE);
                // With strokeColor 0 the outline reuses the current color: fillColor if a fill was
                // drawn, otherwise the white of the halo pass.
                if (target.strokeColor != 0)
                {
                    paint.setColor(target.strokeColor);
                }
                canvas.drawPath(adjustedPath, paint);
            }
        }
        else
        {
            final String timeString = String.format(Locale.US, "%02d:%02d", time.hour, time.minute);
            canvas.save();
            canvas.translate(pixelX, pixelY);
            // The map rotation arrives in radians; Canvas.rotate takes degrees.
            if (cameraRotation != 0)
            {
                canvas.rotate((float)Math.toDegrees(cameraRotation));
            }
            // Text is red when the speed value is at least 0.1, else blue.
            int clr =
                    (sample.speed >= 0.1) ? Color.RED : Color.BLUE;

            paint.setColor(clr);
            paint.setStyle(Paint.Style.FILL);
            // Offsets text to the right of the point by diagonal/64; a 1280 px diagonal gives 20
            // px.
            float offset = scaleFactor/64;
            //draw time and names below, speeds above
            canvas.drawText(target.label, offset, 0, paint);
            canvas.drawText(timeString, offset, paint.getTextSize(), paint);
            canvas.drawText(String.format(Locale.US, "%.1f / %d / %d",
                    Units.toVerticalSpeed(sample.speed),
                    (int)Units.toSpeed(sample.height),
                    (int)Units.toAltitude(sample.altitude)),
                    offset, -paint.getTextSize(), paint);
        }
        canvas.restore();
    }

    private void drawTrail(Canvas canvas, ChainedList<Sample> samples)
    {
        // Trails use half the line width but never less than 1 px.
        paint.setStrokeWidth(Math.max(1, getLineWidth()/2));
        Sample last = null;
        for (Sample sample: samples)
        {
            if (last != null)
            {
                // ARGB value with alpha 0x88, so trails are half transparent.
                paint.setColor(0x880000aa);
                final float pixelX = longitudeToPixelX(sample.longitude);
                final float pixelY = latitudeToPixelY(sample.latitude);
                canvas.drawLine(longitudeToPixelX(last.longitude), latitudeToPixelY(last.latitude),
                        pixelX, pixelY, paint);
            }
            last = sample;
        }
    }

    /**
     * Two passes over the draw order: trails and text first, then symbols, so every symbol lies
     * above every trail. The text size is raised by 1.2 for this call and restored at the end.
     */
    private void drawSamples(Canvas canvas, float cameraRotation)
    {
        if (samplesByName.isEmpty())
        {
            return;
        }
        // Current time in seconds, matching Sample.time for the visibility test.
        long ltime = System.currentTimeMillis()/1000;
        float oldTextSize = paint.getTextSize();
        paint.setTextSize(getTextSize()*1.2f);
        paint.setStrokeWidth(getLineWidth());
        //draw trails first, so they are always in the background
        for (String name: order)
        {
            final ChainedList<Sample> samples = (ChainedList<Sample>)getSamples(name);
            if (samples == null || samples.isEmpty())
            {
                continue;
            }
            final Sample sample = samples.getLast();
            if ((sample == null) || (sample.time >= (ltime - visibleSeconds)))
            {
                drawTrail(canvas, samples);
                //give targets the same visibility
                Target targetParams = getTarget(name);
                if (targetParams == null)
                {
                    continue;
                }
                drawTarget(canvas, cameraRotation, targetParams, sample, false);
            }
        }
        //draw polies second, so they are always on top
        for (String name: order)
        {
            // Second pass uses the same visibility window as the first.
            final Sample sample = getLatestSample(name);
            if ((sample != null) && (sample.time >= (ltime - visibleSeconds)))
            {
                Target targetParams = getTarget(name);
                if (targetParams == null)
                {
                    continue;
                }
                drawTarget(canvas, cameraRotation, targetParams, sample, true);
            }
        }
        paint.setTextSize(oldTextSize);
    }

    private float hitRadius()
    {
        // The *100 and /100 cancel, giving diagonal/32; a 1600 px diagonal gives 50 px.
        return scaleFactor*100/32/100;
    }

    /**
     * Does nothing when no name is followed; clears all three widget values when the followed name
     * has no samples.
     */
    private void updateFollowed(GeoPoint location)
    {
        if (Strings.isEmpty(followedName))
        {
            return;
        }
        Sample fsample = findLastSample(followedName);
        if (fsample != null)
        {
            distanceValue.setValue(view.getDatum().distanceTo(location, 
                    fsample.latitude, fsample.longitude));
            nameValue.notifyText(getDisplayText(followedName));
            directionValue.setValue(view.getDatum().azimuthTo(location, 
                    fsample.latitude, fsample.longitude));
        }
        else
        {
            distanceValue.clearValue();
            nameValue.notifyText("");
            directionValue.clearValue();
        }
    }
    
    /**
     * Maps a symbol name to its SYMBOLS row; null and any unknown name give 0, the default shape.
     */
    private static int symbolIndex(String symbol)
    {
        if (symbol == null)
        {
            return 0;
        }
        return symbol.equals("pg") ? 2 :
            (symbol.equals("sp") ? 1 :
                (symbol.equals("rw") ? 3 :
                    (symbol.equals("hg") ? 4 :
                        (symbol.equals("car") ? 5 : 0))));
    }
    
    /**
     * Builds each Path once, on first request, with the scaleFactor of that moment and reuses it
     * afterwards. The scale is diagonal/3200, so at 1600 px a table unit of 30 becomes 15 px; "sp"
     * is enlarged 1.5 times and the default shape 1.2 times.
     */
    private Path getSymbolPath(String symbolName)
    {
        final int index = symbolIndex(symbolName);
        if (index == -1)
        {
            return null;
        }
        if (symbolPaths[index] == null)
        {
            float yardSize = scaleFactor/32/100;
            if (index == 1)
            {
                yardSize *= 1.5f;
            }
            if (index == 0)
            {
                yardSize *= 1.2f;
            }
            symbolPaths[index] = buildPath(SYMBOLS[index], yardSize);
        }
        return symbolPaths[index];
    }

    /**
     * Returns the target's label when a Target exists, otherwise the raw name.
     */
    public String getDisplayText(String name)
    {
        Target target = getTarget(name);
        if (target != null)
        {
            return target.label;
        }
        return name;
    }

    /**
     * Tests the last sample of each target against a square of side hitRadius centered on p in
     * pixel space; for a 1600 px diagonal that is 25 px each way. The first match in key iteration
     * order wins.
     */
    public Target findTargetAt(GeoPoint p)
    {
        float wh = hitRadius()/2;
        
        final float cy = latitudeToPixelY(p.latitude);
        final float cx = longitudeToPixelX(p.longitude);
        
        synchronized (targets)
        {
            for (String name: targets.keySet())
            {
                Sample ep = findLastSample(name);
                if (ep == null)
                {
                    continue;
                }
                float py = latitudeToPixelY(ep.latitude);
                float px = longitudeToPixelX(ep.longitude);
                if ((py >= (cy - wh)) && (py <= (cy + wh)) &&
                    (px >= (cx - wh)) && (px <= (cx + wh)))
                {
                    return targets.get(name);
                }
            }
        }
        return null;
    }

    public GeoPoint getSamplePosition(String name)
    {
        // Returns null only when the name has no list at all.
        final ChainedList<Sample> samples = (ChainedList<Sample>)getSamples(name);
        if (samples == null)
        {
            return null;
        }
        return samples.getLast();
    }

    public Sample getLatestSample(String name)
    {
        final ChainedList<Sample> samples = (ChainedList<Sample>)getSamples(name);
        if (samples == null || samples.isEmpty())
        {
            return null;
        }
        return samples.getLast();
    }
    
    /**
     * Returns the stored list object itself, so callers see samples added later.
     */
    public List<Sample> getSamples(String name)
    {
        synchronized (samplesByName)
        {
            if (samplesByName.containsKey(name))
            {
                return samplesByName.get(name);
            }
            return null;
        }
    }

    public Target getTarget(String name)
    {
        synchronized (targets)
        {
            if (targets.containsKey(name))
            {
                return targets.get(name);
            }
            return null;
        }
    }


    /**
     * Returns null both for unknown names and for empty lists.
     */
    public Sample findLastSample(String name)
    {
        synchronized (samplesByName)
        {
            if (samplesByName.containsKey(name))
            {
                List<Sample> list = samplesByName.get(name);
                if (list != null && list.size() > 0)
                {
                    return list.get(list.size() - 1);
                }
                else
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Each call builds a new widget bound to the shared value holders, so all widgets of one type
     * show the same values; unknown types give null.
     */
    @Override
    public Widget findWidget(String type)
    {
        if (type.equals("live_distance"))
        {
            return new DistanceWidget(type, "Live dist", distanceValue);
        }
        else if (type.equals("live_name"))
        {
            return new ValueField(type, "Live name", nameValue);
        }
        else if (type.equals("live_direction"))
        {
            return new Needle(type, view.getContext().getString(R.string.direction), 
                    directionValue, gpsBearingValue,
                    northUpValue, false);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Only resets these two fields; nothing else here reads them.
     */
    public void clearSelection()
    {
        selectedName = null;
        selectedWaypoint = null;
    }
    
    /**
     * Consumes the press only when a target lies within the hit box and the filter accepts it; no
     * selection is changed.
     */
    @Override
    public boolean onLongPress(float x, float y, GeoPoint p)
    {
        Target target = findTargetAt(p);
        if (target != null && filter.accept(target))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void draw(Canvas canvas, float viewWidthPx,
            float viewHeightPx, float mapRotation, 
            GeoPoint mapOrigin, int zoomLevel)
    {
        // Recomputed every frame, even when live tracking is off, from the view's diagonal, so
        // symbol and hit sizes follow the view size.
        scaleFactor = (float)Math.sqrt(viewWidthPx*viewWidthPx+viewHeightPx*viewHeightPx);
        // While tracking is disabled the scale still updates but nothing is drawn.
        if (LiveTracker.enabled)
        {
            drawSamples(canvas, mapRotation);
        }
    }

	/**
	 * Left empty; all drawing happens in draw with pixel conversions from the base overlay.
	 */
	@Override
	public void drawProjected(Canvas canvas, Projection p, int zoomLevel, 
		float x, float y,
		double maxLatitude, double minLongitude, double minLatitude, double maxLongitude, 
		float scale)
	{
	}

	@Override
	public void onLocationUpdate(GeoPoint location, boolean fromProvider)
	{
		// Publishes 0 for north-up and 1 otherwise for the direction needle.
		northUpValue.setValue(view.isNorthUp() ? 0 : 1);
		gpsBearingValue.setValue(view.getGpsDirection());
		// After the first fix from the provider, only provider updates refresh the followed
		// values; before that, any location update does.
		if (fromProvider)
		{
		    userLocked = true;
		}
		if (fromProvider || !userLocked)
		{
		    updateFollowed(location);
		}
	}

	private boolean userLocked = false;
	
	/**
	 * Only changes names already created by updatePoint; unknown names are ignored.
	 */
	public void setColors(String name, String label,
	        String symbol, int stroke, int fill)
	{
        synchronized (targets)
        {
            if (targets.containsKey(name))
            {
                final Target target = targets.get(name);
                target.label = label;
                target.symbol = symbol;
                target.strokeColor = stroke;
                target.fillColor = fill;
            }
        }
	}
	
    public static interface TargetFilter
    {
        boolean accept(Target target);
    }

    public void setFilter(TargetFilter filter)
    {
        this.filter = filter;
    }
	
	/**
	 * Visible time is read in hours (default 12 gives 43200 s) and tail time in minutes (default
	 * 90 gives 5400 s); negative values are clamped to 0.
	 */
	@Override
    public void applySettings(Settings2.Reader theReader)
	{
        int value = theReader.getInt("live_visible_time", 12);
	    visibleSeconds = (value < 0 ? 0 : value)*60*60;
        value = theReader.getInt("live_tail_time", 90);
        tailSeconds = (value < 0 ? 0 : value)*60;
	}
	
	/**
	 * Copies targets into an array sized before iteration; the break keeps extra entries that a
	 * concurrent map may show during iteration from overflowing it.
	 */
	public Target[] getTargets()
	{
	    synchronized (targets)
        {
	        Target[] out = new Target[targets.size()];
	        int i = 0;
            for (Map.Entry<String, Target> entry: targets.entrySet())
            {
                if (i >= out.length)
                    break;
                out[i] = entry.getValue();
                i++;
            }
	        return out;
        }
	}
	
	/**
	 * Reports more than visibleSeconds away from now in either direction return NONE; for example
	 * with 43200 s, a report 13 hours old is dropped. Otherwise the list and Target are created if
	 * absent and the label is refreshed, then a sample with an already stored time returns
	 * IGNORED, even for a name just created.
	 */
	public PointResult updatePoint(String n, String l,
            long atime, double lat,
            double lon, float alt,
            float spd, float height, float heading)
    {
	    PointResult rv = PointResult.UPDATED;
	    long ltime = System.currentTimeMillis()/1000;
	    if (Math.abs(ltime - atime) > visibleSeconds)
	    {
	        return PointResult.NONE;
	    }
        ChainedList<Sample> samples;
        synchronized (samplesByName)
        {
            samples = (ChainedList<Sample>)samplesByName.get(n);
            if (samples == null)
            {
                samples = new ChainedList<Sample>();
                samplesByName.put(n, samples);
            }
        }
        synchronized (targets)
        {
            Target existing = targets.get(n);
            if (existing != null)
            {
                existing.label = l;
                rv = PointResult.UPDATED;
            }
            else
            {
                Target telem = new Target();
                telem.name = n;
                telem.label = l;
                targets.put(n, telem);
                // Only new names join the draw order, so each name appears there once.
                order.add(n);
                rv = PointResult.CREATED;
            }
        }
        //if exists, ignore
        for (Sample isample: samples)
        {
            if (isample.time == atime)
            {
                return PointResult.IGNORED;
            }
        }
        //otherwise add new
        Sample sample = new Sample();
        sample.latitude = lat;
        sample.longitude = lon;
        sample.altitude = alt;
        sample.speed = spd;
        sample.time = atime;
        sample.height = height;
        sample.heading = heading;
        samples.add(sample);
        //remove old, but only after two points are available
        if (samples.size() > 1)
        {
            //remove old entries
            while (samples.size() > 1 && samples.getFirst().time < (ltime - tailSeconds))
            {
                samples.removeFirst();
            }
        }
        // The followed widgets follow each new report at once, measured from the view's current
        // location.
        if (followedName != null && followedName.equals(n))
        {
            distanceValue.setValue(view.getDatum().distanceTo(view.getLocation(), lat, lon));
            nameValue.notifyText(l);
            directionValue.setValue(view.getDatum().azimuthTo(view.getLocation(), lat, lon));
        }
            
        return rv;
    }

    /**
     * Refreshes the widgets at once from the view location so they do not wait for the next
     * report.
     */
    public void setFollowed(String name)
    {
        followedName = name;
        updateFollowed(view.getLocation());
    }

    @Override
    public Descriptor[] getWidgetInfo()
    {
        return WIDGET_INFO;
    }
}
