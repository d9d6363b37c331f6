/*
 * Contract every map layer implements: a screen-space draw, a projected vector draw that gets
 * projection, zoom, scale, view offset and coordinates, plus layout, settings reload, touch
 * callbacks and location updates flagged when the user moved.
 */
package jk.altair.map;

import android.graphics.Canvas;
import android.view.MotionEvent;

import app.coord.GeoPoint;
import app.altair.Settings2;
import map.projection.Projection;

public interface MapLayer {
  void layout(int left, int top, int right, int bottom);

  void draw(Canvas canvas, float viewWidthPx, float viewHeightPx, float rotation, GeoPoint location, int zoom);

  void applySettings(Settings2.Reader reader);

  // Vector layers

  void drawProjected(Canvas canvas, Projection projection, int zoomLevel, float viewX, float viewY, double cLat, double cLon, double pLat, double pLon, float scale);

  // Touch

  boolean onTap(float x, float y, GeoPoint point);
  boolean onTouchEvent(MotionEvent event);
  boolean onLongPress(float x, float y, GeoPoint point);

  void onLocationUpdate(GeoPoint location, boolean userMoved);
}
