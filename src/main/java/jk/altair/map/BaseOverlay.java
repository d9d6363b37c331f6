/*
 * Base for map layers that hands coordinate conversion, datum, projection, base sizes and redraw
 * requests to the shared MapState passed in at construction. Its MapLayer callbacks do nothing,
 * and the touch callbacks return false, so a subclass overrides only the ones it uses.
 */
package jk.altair.map;

import android.graphics.RectF;
import android.view.MotionEvent;

import app.coord.GeoPoint;
import geodesy.Ellipsoid;
import map.projection.Projection;
import app.altair.Settings2;

public abstract class BaseOverlay implements MapLayer {
    /**
     * Shared by every conversion below, so all pixel values depend on the view's current position
     * and zoom.
     */
    protected final MapState view;

    public BaseOverlay(MapState view) {
        this.view = view;
    }

    public float latitudeToPixelY(double latitude) {
        return view.latitudeToPixelY(latitude);
    }

    public float distanceToPixels(GeoPoint location, double distance) {
        return view.distanceToPixels(location, distance);
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {

    }

    public void projectTo(GeoPoint geoPoint, double radius, RectF outRect) {
        view.projectToRect(geoPoint, radius, outRect);
    }

    @Override
    public void onLocationUpdate(GeoPoint location, boolean locationChanged) {

    }

    @Override
    public void applySettings(Settings2.Reader sr) {

    }

    @Override
    public boolean onTap(float pixelX, float pixelY, GeoPoint location) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public float longitudeToPixelX(double longitude) {
        return view.longitudeToPixelX(longitude);
    }

    @Override
    public boolean onLongPress(float pixelX, float pixelY, GeoPoint tap) {
        return false;
    }

    public double fromPixelX(float px) {
        return view.pixelXToLongitude(px);
    }

    public double fromPixelY(float py) {
        return view.pixelYToLatitude(py);
    }

    public Ellipsoid getDatum() {
        return view.getDatum();
    }

    public Projection getProjection() {
        return view.getProjection();
    }

    /**
     * invalidate asks the view to redraw through invalidate2, while redraw requests a new layout
     * pass through requestLayout.
     */
    public void invalidate() {
        view.invalidate2();
    }

    public void redraw() {
        view.requestLayout();
    }

    public GeoPoint getLocation() {
        return view.getLocation();
    }

    public float getLineWidth() {
        return view.getBaseLineWidth();
    }

    /**
     * The view's base text size, from which overlays scale their label sizes.
     */
    public float getTextSize() {
        return view.getBaseTextSize();
    }
}
