/*
 * Draws a list of KML placemark areas as filled polygons with an outline, and a name label above
 * each. Polygon paths are built in screen pixels once per zoom level, and the map location at that
 * moment is kept as an anchor. Later frames shift the cached paths by the pixel offset between the
 * anchor and the current location instead of rebuilding them. Labels are not cached as pixels:
 * their geographic position is converted on every draw. Callers fill the public areas list, and
 * the overlay only reads it.
 */
package jk.altair.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import app.coord.GeoPoint;
import app.coord.KmlReader;
import app.coord.TrackPoint;
import map.projection.Projection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AreaOverlay extends BaseOverlay {
    /**
     * Read on every draw; null or empty draws nothing, and placemarks without points are skipped
     * when features are built.
     */
    public List<KmlReader.Placemark> areas = null;

    private Paint fillPaint = new Paint();
    /**
     * Zoom for which features were last built.
     */
    private long cachedZoom = 0;
    private List<Feature> features = new ArrayList<>();
    /**
     * Location at the last rebuild; the cached paths' pixel coordinates were computed while the
     * view was at this point.
     */
    private GeoPoint anchor = new GeoPoint();

    public AreaOverlay(MapState view) {
        super(view);
    }

    /**
     * One drawable area: its closed pixel path, the label text and the geographic point where the
     * label goes, plus ARGB colors that every feature shares.
     */
    static class Feature {
        String label = null;
        GeoPoint center = null;
        int labelColor = 0x88_0000ff,
            fillColor = 0x22_0000ff,
            strokeColor = 0x44_0000ff;
        Path path = null;
    }

    /**
     * Projects each point with the current view and joins the points in order, then draws a line
     * back to the first point so the outline is closed. An empty track returns null, and a single
     * point gives a zero-length path.
     */
    private Path buildPath(List<TrackPoint> track) {
        Iterator<TrackPoint> iter = track.iterator();
        if (!iter.hasNext())
            return null;
        Path path = new Path();

        TrackPoint point = iter.next();
        float startX = longitudeToPixelX(point.longitude), startY = latitudeToPixelY(point.latitude);
        path.moveTo(startX, startY);
        while(iter.hasNext()) {
            point = iter.next();
            path.lineTo(longitudeToPixelX(point.longitude), latitudeToPixelY(point.latitude));
        }
        path.lineTo(startX, startY);
        return path;
    }

    private void drawAreas(Canvas canvas, GeoPoint location, int zoom) {
        if (areas == null || areas.size() == 0)
            return;
        // Paths depend on zoom through the pixel conversion, so they are rebuilt only when the
        // zoom differs from cachedZoom; a pan alone reuses them.
        if (cachedZoom != zoom) {
            rebuildFeatures(location, zoom);
        }
        canvas.save();
        // paths were built relative to the anchor location, shift them to the current one
        float cx = longitudeToPixelX(location.longitude), cy = latitudeToPixelY(location.latitude);
        canvas.translate(longitudeToPixelX(anchor.longitude) - cx, latitudeToPixelY(anchor.latitude) - cy);
        // Each path is painted twice with the same Paint, first filled and then outlined 2 px
        // wide, so style and color are set again before each pass.
        for(Feature feature: features) {

            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(feature.fillColor);
            canvas.drawPath(feature.path, fillPaint);

            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(2);
            fillPaint.setColor(feature.strokeColor);
            canvas.drawPath(feature.path, fillPaint);
        }
        // Restore before the labels: their positions are projected for the current location and
        // must not get the anchor shift.
        canvas.restore();

        for(Feature feature: features) {
            if (feature.label != null && feature.center != null) {
                float x = longitudeToPixelX(feature.center.longitude);
                float y = latitudeToPixelY(feature.center.latitude);
                fillPaint.setTextSize(getTextSize() * 0.8f);
                float width = fillPaint.measureText(feature.label.trim());

                // A white stroke one eighth of the text size wide is drawn first and the label
                // color is filled over it, giving a halo. x moves left by half the measured width
                // to center the text, and y rises a quarter text size above the area's top edge.
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setStrokeWidth(getTextSize() / 8);
                fillPaint.setColor(0xFF_ffffff);
                canvas.drawText(feature.label.trim(), x - width / 2, y - getTextSize() / 4, fillPaint);

                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(feature.labelColor);
                canvas.drawText(feature.label.trim(), x - width / 2, y - getTextSize() / 4, fillPaint);
            }
        }
    }

    private void rebuildFeatures(GeoPoint location, int zoom) {
        features.clear();
        anchor.latitude = location.latitude;
        anchor.longitude = location.longitude;

        for(KmlReader.Placemark area: areas) {
            if (area.points == null || area.points.size() == 0)
                continue;
            Path path = buildPath(area.points);
            if (path != null) {
                Feature feature = new Feature();
                feature.label = area.name;
                feature.path = path;
                double x = 0, y = 0, x2 = 0, y2 = 0;

                // Tracks the bounding box of the points: x and x2 are min and max longitude, y and
                // y2 min and max latitude, all seeded from the first point. For (lon, lat) points
                // (10, 50), (12, 51) and (11, 49), the label lands at latitude 51, longitude 11.
                if (area.points.size() > 0) {
                    for (TrackPoint point : area.points) {
                        if (feature.center == null) {
                            feature.center = new GeoPoint(point);
                            x = x2 = point.longitude;
                            y = y2 = point.latitude;
                        }
                        if (x2 < point.longitude)
                            x2 = point.longitude;
                        if (x > point.longitude)
                            x = point.longitude;
                        if (y2 < point.latitude)
                            y2 = point.latitude;
                        if (y > point.latitude)
                            y = point.latitude;
                    }
                    // label sits at the top edge, centered horizontally
                    feature.center.latitude = y2;
                    feature.center.longitude = (x2 + x) / 2;
                }
                features.add(feature);
            }
        }
        // Recorded last, so the next draw at this zoom reuses the cached paths.
        cachedZoom = zoom;
    }

    @Override
    public void draw(Canvas canvas, float viewWidthPx, float viewHeightPx, float rotation, GeoPoint location, int zoomLevel) {
        drawAreas(canvas, location, zoomLevel);
    }

    @Override
    public void drawProjected(Canvas canvas, Projection projection, int zoomLevel, float x, float y, double maxLatitude, double minLongitude, double minLatitude, double maxLongitude, float scale) {
    }
}
