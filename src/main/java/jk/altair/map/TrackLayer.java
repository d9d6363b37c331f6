/*
 * Draws a flight track in blue and keeps, besides the inherited track, a tail of at most 70 recent
 * fixes. Screen drawing covers only that tail, as a smooth or plain line depending on the
 * inherited colored flag. Projected drawing hands the visible bounds to the inherited drawColored
 * or drawIfVisible routines. Adding fixes trims the tail and requests a redraw every 60 fixes.
 */
package jk.altair.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.coord.GeoPoint;
import app.coord.IgcReader.IgcPoint;
import map.projection.Projection;
import app.utils.ChainedList;

public class TrackLayer extends TrackOverlay {
	
	Paint trackPaint2 = new Paint();
	/**
	 * Rolling tail of recent fixes, trimmed from the front in addPoint.
	 */
	protected ChainedList<IgcPoint> points2 = new ChainedList<IgcPoint>();
	/**
	 * Fixes added since the last redraw request.
	 */
	int pointCount = 0;
	
	TrackLayer(MapState map) {
		super(map);
        trackPaint2.setStyle(Paint.Style.STROKE);
        trackPaint2.setStrokeWidth(1f);
        trackPaint2.setColor(Color.BLUE);
        trackPaint2.setAntiAlias(true);
	}

	@Override
	public void draw(Canvas canvas, float widthPx, float heightPx, float rotation,
			GeoPoint center, int zoom) {
		// Visible bounds come from the view's corners: top-left gives the maximum latitude and
		// minimum longitude, bottom-right the opposite.
		double maxLat = fromPixelY(0);
		double minLon = fromPixelX(0);
		double minLat = fromPixelY(heightPx);
		double maxLon = fromPixelX(widthPx);
        // Reapplies the inherited line width and the colour each frame.
        trackPaint2.setStrokeWidth(lineWidth);
        trackPaint2.setColor(Color.BLUE);
        if (colored)
    		drawTrackSmooth(canvas, view.getProjection(),
    				zoom, 0, 0, maxLat, minLon, minLat, maxLon,
    				view.getScale(), trackPaint2);
        else
        	drawTrackLine(canvas, view.getProjection(),
    				zoom, 0, 0, maxLat, minLon, minLat, maxLon,
    				view.getScale(), trackPaint2);
	}

	@Override
	public void drawProjected(Canvas canvas, Projection projection, int zoom,
			float viewPortWidth, float viewPortHeight, double visibleLatMax,
			double visibleLonMin, double visibleLatMin, double visibleLonMax,
			float pixelDensity) {
		if (colored)
			drawColored(canvas, projection,
					zoom, 0, 0, visibleLatMax, visibleLonMin, visibleLatMin, visibleLonMax,
					pixelDensity, trackPaint2);
		else {
			trackPaint2.setColor(Color.BLUE);
			drawIfVisible(canvas, projection,
					zoom, 0, 0, visibleLatMax, visibleLonMin, visibleLatMin, visibleLonMax,
					pixelDensity, trackPaint2);
		}
	}
	
	@Override
	void addPoint(TrackPoint p) {
		super.addPoint(p);
        points2.add(p);
        // Cap of 70: each fix past it drops the oldest.
        while (points2.size() > 70)
        	points2.removeFirst();
        // Checked before counting, so the first redraw comes on the 61st fix, then on every 60th
        // fix after it.
        if (pointCount >= 60) {
        	redraw();
        	pointCount = 0;
        }
        pointCount += 1;
	}

	@Override
	public void clearTrack() {
		super.clearTrack();
        points2.clear();
	}
	

	
	public void drawTrackLine(Canvas canvas, Projection projection, int zoom,
			float canvasCenterXf, float canvasCenterYf, double visibleLatMax,
			double visibleLonMin, double visibleLatMin, double visibleLonMax,
			float scale, Paint paint) {
		// Skips drawing when the bounding box from minPoint and maxPoint lies wholly outside the
		// visible range.
		if (minPoint.latitude > visibleLatMax
				|| maxPoint.latitude < visibleLatMin
				|| minPoint.longitude > visibleLonMax
				|| maxPoint.longitude < visibleLonMin)
			return;
		drawSegments(canvas, projection, zoom, points2,
				canvasCenterXf, canvasCenterYf, visibleLatMax, visibleLonMin,
				visibleLatMin, visibleLonMax, scale, paint);
	}
	
	public void drawTrackSmooth(Canvas canvas, Projection projection, int zoom,
			float canvasCenterXf, float canvasCenterYf, double visibleLatMax,
			double visibleLonMin, double visibleLatMin, double visibleLonMax,
			float scale, Paint paint) {
		// fast exit if whole track is out of view
		if (minPoint.latitude > visibleLatMax
				|| maxPoint.latitude < visibleLatMin
				|| minPoint.longitude > visibleLonMax
				|| maxPoint.longitude < visibleLonMin)
			return;
		// Same segment drawing as drawTrackLine, but with the extra true flag.
		drawSegments(canvas, projection, zoom, points2,
				canvasCenterXf, canvasCenterYf, visibleLatMax, visibleLonMin,
				visibleLatMin, visibleLonMax, scale, true, paint);
	}
}
