/*
 * Holds two lists, general waypoints and added targets, draws each visible point as a black circle
 * with its name, and resolves taps to the nearest point. Copy-on-write lists let drawing iterate
 * while points are added or removed, each iteration working on a snapshot. Points near any entry
 * of the excluded list are not drawn. A tap or long press picks the closest in-range point from
 * both lists and hands it to the listener.
 */
package jk.altair.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.coord.GeoPoint;
import app.coord.Waypoint;
import geodesy.Ellipsoid;
import map.projection.Projection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WaypointLayer extends BaseOverlay {
	protected WaypointListener listener;
	private Paint labelPaint = new Paint();
	
	public WaypointLayer(MapState map) {
		super(map);
	}
	
	public List<Waypoint> waypoints = new CopyOnWriteArrayList<Waypoint>();
	public List<Waypoint> targets = new CopyOnWriteArrayList<Waypoint>();
	/**
	 * Points whose positions suppress drawing of any label at the same spot; null means nothing is
	 * excluded.
	 */
	private List<Waypoint> excluded = null;
	
	// true if any of the points lies at the given point
	public static boolean isNearAnyOf(Waypoint center, List<Waypoint> points) {
		for(Waypoint p : points) {
			if (p.isAtPoint(center))
				return true;
		}
		return false;
	}
	
	/**
	 * Ties between the two lists go to the target, since nearerOf keeps p1 only when it is
	 * strictly closer.
	 */
	Waypoint findNearest(double latitude, double longitude) {
		Waypoint nearest1 = findClosest(waypoints, latitude, longitude);
		Waypoint nearest2 = findClosest(targets, latitude, longitude);
		if (nearest1 == null)
			return nearest2;
		else if (nearest2 == null)
			return nearest1;
		else
			return nearerOf(nearest1, nearest2, latitude, longitude);
	}
	
	public final Waypoint findAt(GeoPoint p) {
		return findNearest(p.latitude, p.longitude);
	}

	public Waypoint addWaypoint(Waypoint waypoint) {
		if (waypoint == null)
			return null;
		// Stores a copy, so the returned waypoint, not the argument, is the one held in targets.
		waypoint = new Waypoint(waypoint);
		targets.add(waypoint);
		redraw();
		return waypoint;
	}

	Waypoint nearerOf(Waypoint p1, Waypoint p2, double latitude, double longitude) {
		Ellipsoid e = view.getDatum();
		double d1 = e.distanceTo(p1, latitude, longitude);
		double d2 = e.distanceTo(p2, latitude, longitude);
		return d1 < d2 ? p1 : p2;
	}
	
	public Waypoint findByName(String name, double latitude, double longitude) {
		for(Waypoint wp : waypoints) {
			// Searches only waypoints, not targets; the name must match and the point must be at
			// the given position.
			if (wp.name != null && wp.name.equals(name) && wp.isAt(latitude, longitude))
				return wp;
		}
		return null;
	}

	/**
	 * Only points within their own range of the position count; a later point wins only if
	 * strictly closer, so ties keep the earlier one; returns null when none is in range.
	 */
	Waypoint findClosest(List<Waypoint> points, double latitude, double longitude) {
		Waypoint nearest = null;
		double distance = 0;
		Ellipsoid datum = view.getDatum();
		for (Waypoint p : points) {
			if (!p.isWithinRange(latitude, longitude, datum))
				continue;
			if (nearest == null)
				distance = datum.distanceTo(p, latitude, longitude);
			else {
				double d = datum.distanceTo(p, latitude, longitude);
				if (d < distance) {
					distance = d;
				} else
					continue;
			}
			nearest = p;
		}
		return nearest;
	}

	public void clear() {
		waypoints.clear();
		targets.clear();
		invalidate();
	}
	
	public static interface WaypointListener {
		boolean accept(Waypoint wp);
	}
	
	public void setExcluded(List<Waypoint> points) {
		excluded = points;
	}
	
	public void setListener(WaypointListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void draw(Canvas canvas, float viewWidthPx, float viewHeightPx,
			float rotation, GeoPoint location, int zoom) {
	}
	
	@Override
	public void drawProjected(Canvas canvas, Projection projection, int zoom,
			float viewPortWidth, float viewPortHeight, double visibleLatMax,
			double visibleLonMin, double visibleLatMin, double visibleLonMax,
			float pixelDensity) {
		
		if (waypoints != null)
			drawLabels(canvas, projection, zoom, 0, 0, visibleLatMax, visibleLonMin, pixelDensity,
					waypoints);
		if (targets != null)
			drawLabels(canvas, projection, zoom, 0, 0, visibleLatMax, visibleLonMin, pixelDensity,
					targets);
	}

	protected void drawLabels(Canvas canvas, Projection p, int zoom, float centerXf,
			float centerYf, double visibleLatMax, double visibleLonMin, float scale,
			List<Waypoint> waypoints) {
		float lineWidthPx = getLineWidth() / 2;
		if (lineWidthPx < 1) lineWidthPx = 1;
		// Projected coordinates of the visible top-left corner, the origin for each point's pixel
		// offset.
		double lon0 = p.lon2x(visibleLonMin);
		double lat0 = p.lat2y(visibleLatMax);
		
		labelPaint.setColor(Color.BLACK);
        float zoomFactor = (zoom - 12) / 8f + 1;
        float textSize = 1.5f * getTextSize() * zoomFactor;
		labelPaint.setTextSize(textSize);
		// Extent used for culling in both directions.
		float h = scale * 256;
		for(Waypoint p1 : waypoints) {
			if (excluded != null)
				if (isNearAnyOf(p1, excluded))
					continue;
			// Circle radius is the pixel length of 400 around the point, with 3 px as fallback
			// when that projects to nothing.
			float w = distanceToPixels(p1, 400);
			if (w <= 0)
				w = 3f;
			float x = centerXf + MapView.pixelDeltaX(p, lon0, p1.longitude, zoom,
					scale);
			float y = centerYf - MapView.pixelDeltaYInverse(p, lat0, p1.latitude, zoom,
					scale);
			// Skips points whose circle and label would lie wholly above or below the extent.
			if (y < 0 - w - textSize)
				continue;
			if (y > h + w + textSize)
				continue;
			String name = (p1.name == null) ? "" : p1.name.trim();
			float textWidth = labelPaint.measureText(name);
			// Horizontal cull margin is half the wider of the name and the circle's diameter, plus
			// the line width.
			float maxNameSize = Math.max(textWidth, w * 2) + lineWidthPx;
			if (x < 0 - maxNameSize / 2)
				continue;
			if (x > h + maxNameSize / 2)
				continue;
			labelPaint.setColor(Color.BLACK);
			labelPaint.setStyle(Paint.Style.STROKE);
			labelPaint.setStrokeWidth(lineWidthPx);
			canvas.drawCircle(x, y, w, labelPaint);
			canvas.drawPoint(x, y, labelPaint);
			labelPaint.setTextSize(textSize);
			
			// The name gets a white outline and a dark grey fill on top, a quarter text size above
			// the circle.
			labelPaint.setStrokeWidth(textSize / 8);
			labelPaint.setStyle(Paint.Style.STROKE);
			labelPaint.setColor(Color.WHITE);
			float tx = x - textWidth / 2;
			float ty = y - w - textSize / 4;
			canvas.drawText(name, tx, ty, labelPaint);
			labelPaint.setStyle(Paint.Style.FILL);
			labelPaint.setColor(Color.DKGRAY);
			canvas.drawText(name, tx, ty, labelPaint);
		}
	}
	
	@Override
	public boolean onTap(float xPixels, float yPixels, GeoPoint gp) {
		Waypoint wp = findNearest(gp.latitude, gp.longitude);
		// The listener's result becomes the handled flag.
		if (wp != null)
			return listener.accept(wp);
		return false;
	}

	public void removeWaypoint(Waypoint wp) {
		if (wp != null) {
			// Removed from both lists, since a waypoint may be held in either.
			waypoints.remove(wp);
			targets.remove(wp);
			invalidate();
		}
	}

	@Override
	public boolean onLongPress(float x, float y, GeoPoint gp) {
		Waypoint wp = findNearest(gp.latitude, gp.longitude);
		if (wp != null)
			return listener.accept(wp);
		return false;
	}
}
