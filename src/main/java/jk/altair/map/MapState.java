/*
 * Map view state that layers query: orientation, GPS direction, location, base text and line
 * sizes, datum, projection, conversions between coordinates, distances and pixels, and requests to
 * relayout or redraw.
 */
package jk.altair.map;

import android.content.Context;
import android.graphics.RectF;

import app.coord.GeoPoint;
import geodesy.Ellipsoid;
import map.projection.Projection;

public interface MapState {
  boolean isNorthUp();

  double getGpsDirection();

  GeoPoint getLocation();

  float getBaseTextSize();

  float getBaseLineWidth();

  Context getContext();

  float getScale();

  Ellipsoid getDatum();

  void projectToRect(GeoPoint geoPoint, double r, RectF rect);

  float latitudeToPixelY(double latitude);
  float longitudeToPixelX(double longitude);
  double pixelXToLongitude(float pixel);
  double pixelYToLatitude(float pixel);

  void requestLayout();
  void invalidate2();

  // in pixels
  float distanceToPixels(GeoPoint point, double distance);

  Projection getProjection();
}
