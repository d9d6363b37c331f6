/*
 * Draws the main map screen in three passes: the tile layer, then each overlay into every visible
 * tile in projected coordinates, then the overlays and widgets in screen space. Pixel positions
 * come from the active tile source's projection, with pixels per projected unit set by zoom and
 * scale, measured from the centre point at the view's middle. That centre is shared state, changed
 * in place by panning, GPS fixes and follow. Touches go first to the widgets, then to each layer
 * in order, then to the gesture detector for pan, tap and long press.
 */
package jk.altair.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.location.Location;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.FileInputStream;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import app.altair.AltAir;
import app.altair.widget.WidgetManager;
import app.coord.GeoPoint;
import app.coord.KmlReader;
import app.coord.Waypoint;
import app.field.ValueHolder;
import app.tiles.CachedTileSource;
import app.tiles.TileLayer;
import app.tiles.TileLayout;
import geodesy.Ellipsoid;
import geodesy.EllipsoidFactory;
import jk.model.TileKey;
import jk.altair.airspace.Airspace;
import map.projection.Projection;
import map.projection.SpheraMerkator;

/**
 * The main screen: the tiled map, the layers over it, then the widgets of the current page.
 * Coordinates are in radians; the view is always north up, centred on {@link #center}.
 */
public class MapView extends View implements MapState, AltAir.KeyActionHandler {
	/** URL template of the "OpenStreetMap" source: {z}/{x}/{y} are XYZ tile numbers. */
	public static String tileUrl = "https://tile.openstreetmap.org/{z}/{x}/{y}.png";
	/** Crosshair arm length and gap, as fractions of the shorter view side. */
	public static float crosshairLength = 0.05f, crosshairOffset = 0.02f;

	public final TileLayer tileLayer;
	/**
	 * Its order is both the drawing order and the order in which layers are offered taps and
	 * touches. A copy-on-write list can be iterated during drawing while another thread adds to
	 * it.
	 */
	public final List<MapLayer> layers = new CopyOnWriteArrayList<>();
	public final AirspaceOverlay airspaceOverlay = new AirspaceOverlay(this);
	public final AreaOverlay areaOverlay = new AreaOverlay(this);
	public final TrackOverlay trackOverlay = new TrackOverlay(this);
	public final TrackLayer trackLayer = new TrackLayer(this);
	public final WaypointLayer waypointLayer = new WaypointLayer(this);
	/** Metres per pixel at the centre, for the scale widget. */
	public final ValueHolder scaleValue = new ValueHolder();
	public WidgetManager widgetManager;
	public Waypoint selectedWaypoint = null;

	/**
	 * Final and changed only through its fields, so every holder of this object sees the current
	 * centre.
	 */
	public final GeoPoint center = new GeoPoint();
	private GeoPoint location = null;
	private double gpsDirection = 0;
	public int zoom = 13;
	public boolean following = true;
	private final Ellipsoid datum = EllipsoidFactory.create(AltAir.datum);
	private final Projection defaultProjection = new SpheraMerkator();
	private final GestureDetector gestures;

	public MapView(Context context) {
		super(context);
		tileLayer = new TileLayer(context);
		CachedTileSource source = new CachedTileSource("OpenStreetMap");
		source.addName(tileUrl);
		// Each maps directory that is set is added as a local tile layout of the same source.
		for (String dir : new String[] { AltAir.mapsDir, AltAir.mapsExtendedDir }) {
			if (dir == null)
				continue;
			TileLayout layout = new TileLayout();
			layout.basePath = dir;
			source.entries.add(layout);
		}
		tileLayer.addSource(source);
		// postInvalidate may be called from any thread, so tile loads finishing off the UI thread
		// can trigger a redraw.
		tileLayer.listener = this::postInvalidate;
		areaOverlay.areas = new CopyOnWriteArrayList<>();
		// A layer earlier in this list draws beneath the later ones but gets taps first.
		layers.add(airspaceOverlay);
		layers.add(areaOverlay);
		layers.add(trackOverlay);
		layers.add(trackLayer);
		layers.add(waypointLayer);
		waypointLayer.setListener(wp -> {
			selectedWaypoint = wp;
			Toast.makeText(getContext(), wp.name, Toast.LENGTH_SHORT).show();
			invalidate();
			return true;
		});
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event lets the view keep receiving the rest of the gesture, so
				// scrolls and taps arrive.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// The scroll distances are positive when the finger moves left or up, and pan
				// moves the centre that way, so the map follows the finger.
				pan(dx, dy);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				GeoPoint p = toGeoPoint(e.getX(), e.getY());
				for (MapLayer layer : layers)
					if (layer.onTap(e.getX(), e.getY(), p))
						return true;
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				GeoPoint p = toGeoPoint(e.getX(), e.getY());
				for (MapLayer layer : layers)
					if (layer.onLongPress(e.getX(), e.getY(), p))
						return;
			}
		});
	}

	/** Pixels per projected unit: the world (2π wide) is 256·scale·2^zoom pixels. */
	static double pixelsPerUnit(int zoom, float scale) {
		// At zoom 0 and scale 1 this is 256/(2π) ≈ 40.7 pixels per unit; each zoom level doubles
		// it.
		return 256 * scale * Math.pow(2, zoom) / (2 * Math.PI);
	}

	public static float pixelDeltaX(Projection p, double refX, double longitude, int zoom, float scale) {
		return (float) ((p.lon2x(longitude) - refX) * pixelsPerUnit(zoom, scale));
	}

	public static float pixelDeltaY(Projection p, double refY, double latitude, int zoom, float scale) {
		// The point is subtracted from the reference, so a larger projected y ends up higher on
		// screen, where pixel y is smaller.
		return (float) ((refY - p.lat2y(latitude)) * pixelsPerUnit(zoom, scale));
	}

	public static float pixelDeltaYInverse(Projection p, double refY, double latitude, int zoom, float scale) {
		return -pixelDeltaY(p, refY, latitude, zoom, scale);
	}

	/** The pixel box of a circle of the given radius in metres, relative to the projected point (cx, cy). */
	public static void fillPixelBounds(Projection p, Ellipsoid datum, double cx, double cy, GeoPoint center,
			double metres, int zoom, float scale, RectF rect) {
		float x = pixelDeltaX(p, cx, center.longitude, zoom, scale);
		float y = pixelDeltaY(p, cy, center.latitude, zoom, scale);
		// The east and north radii are measured separately by stepping the given metres from the
		// centre, and the box uses them as half-width and half-height.
		float rx = pixelDeltaX(p, cx, datum.direct(center, Math.PI / 2, metres).longitude, zoom, scale) - x;
		float ry = y - pixelDeltaY(p, cy, datum.direct(center, 0, metres).latitude, zoom, scale);
		rect.set(x - rx, y - ry, x + rx, y + ry);
	}

	/** The radius in pixels of a circle of the given radius in metres. */
	public static float pixelSpan(Projection p, Ellipsoid datum, double cx, double cy, GeoPoint center,
			double metres, int zoom, float scale) {
		RectF rect = new RectF();
		fillPixelBounds(p, datum, cx, cy, center, metres, zoom, scale, rect);
		// Only the north-south half-height is used as the radius.
		return rect.height() / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		if (widgetManager != null) {
			WidgetManager.Page page = widgetManager.getCurrentPage();
			// When the current page's map flag differs from tileLayer.offline, the tiles in memory
			// are dropped before the flag and the page's preferred source are copied over.
			if (tileLayer.offline != page.isMapEnabled())
				tileLayer.clearMemory(); // its tiles were made under the other mode
			if (tileLayer.offline != page.isMapEnabled() || !Objects.equals(page.getPreferredMap(), tileLayer.getSourceName())) {
				tileLayer.offline = page.isMapEnabled();
				tileLayer.setSourceName(page.getPreferredMap());
			}
		}
		// With no source active yet, the built-in OpenStreetMap source is chosen.
		if (tileLayer.getActiveSource() == null)
			tileLayer.selectSource("OpenStreetMap");
		tileLayer.draw(canvas, center, w / 2f, h / 2f, w, h, zoom);

		// tile-space pass: each layer draws into every visible tile, origin at the tile's corner
		Projection p = getProjection();
		float scale = getScale(), tile = 256 * scale;
		double k = pixelsPerUnit(zoom, scale), size = TileKey.TileSizeX(zoom);
		// left and top are the projected coordinates of the view's top-left corner; top is the
		// largest y on screen.
		double left = p.lon2x(center.longitude) - w / 2.0 / k, top = p.lat2y(center.latitude) + h / 2.0 / k;
		// The loops start at the tile holding that corner and step one tile east and south until a
		// tile starts past the right or bottom edge.
		for (double tx = TileKey.n2x(TileKey.nx(left, zoom), zoom); (tx - left) * k < w; tx += size) {
			for (double ty = TileKey.n2y(TileKey.ny(top, zoom), zoom); (top - ty) * k < h; ty -= size) {
				canvas.save();
				canvas.translate((float) ((tx - left) * k), (float) ((top - ty) * k));
				// Clipping to one tile keeps a layer that draws its whole tile from spilling onto
				// the neighbours.
				canvas.clipRect(0, 0, tile, tile);
				for (MapLayer layer : layers)
					layer.drawProjected(canvas, p, zoom, 0, 0, p.y2lat(ty), p.x2lon(tx), p.y2lat(ty - size), p.x2lon(tx + size), scale);
				canvas.restore();
			}
		}
		for (MapLayer layer : layers)
			layer.draw(canvas, w, h, 0, center, zoom);
		// distanceToPixels gives how many pixels 1000 m spans at the centre; if that is 50 pixels,
		// the scale is 1000 / 50 = 20 m per pixel.
		scaleValue.setValue(1000 / distanceToPixels(center, 1000));
		if (widgetManager != null)
			widgetManager.draw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (widgetManager != null)
			widgetManager.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (MapLayer layer : layers)
			layer.layout(left, top, right, bottom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (widgetManager != null && widgetManager.onTouch(event))
			return true;
		for (MapLayer layer : layers)
			if (layer.onTouchEvent(event))
				return true;
		return gestures.onTouchEvent(event);
	}

	/** A new fix: recentres while following, extends the flight track and tells the layers. */
	public void onFix(Location fix) {
		// Fix degrees become radians, matching the rest of the view.
		location = new GeoPoint(GeoPoint.toRadians(fix.getLatitude()), GeoPoint.toRadians(fix.getLongitude()));
		gpsDirection = Math.toRadians(fix.getBearing());
		if (following)
			center.copyFrom(location);
		TrackPoint point = new TrackPoint();
		point.copyFrom(location);
		point.altitude = (float) fix.getAltitude();
		point.time = fix.getTime();
		// The track grows with every fix, whether or not the map is following.
		trackLayer.addPoint(point);
		for (MapLayer layer : layers)
			layer.onLocationUpdate(location, true);
		invalidate();
	}

	public void setZoom(int value) {
		// Kept within 1 to 18, so setZoom(20) gives 18 and setZoom(0) gives 1.
		zoom = Math.max(1, Math.min(18, value));
		invalidate();
	}

	/** Moves the map by a pixel distance; the user's move ends following. */
	public void pan(float dx, float dy) {
		Projection p = getProjection();
		double k = pixelsPerUnit(zoom, getScale());
		center.longitude = p.x2lon(p.lon2x(center.longitude) + dx / k);
		// A positive dy, the finger moving up, lowers the projected y of the centre, moving it
		// south.
		center.latitude = p.y2lat(p.lat2y(center.latitude) - dy / k);
		// Any pan, including one from the map-move keys, stops following until follow is called.
		following = false;
		invalidate();
	}

	public void follow() {
		following = true;
		if (location != null)
			center.copyFrom(location);
		invalidate();
	}

	@Override
	public boolean onKeyAction(AltAir.KeyAction action) {
		// Key moves shift the map by a quarter of the shorter side, for example 120 pixels on a
		// 480 × 800 view.
		float step = Math.min(getWidth(), getHeight()) / 4f;
		switch (action) {
			case ZOOM_IN: setZoom(zoom + 1); return true;
			case ZOOM_OUT: setZoom(zoom - 1); return true;
			case RECENTER_LOCATION: follow(); return true;
			case MAP_MOVE_LEFT: pan(-step, 0); return true;
			case MAP_MOVE_RIGHT: pan(step, 0); return true;
			case MAP_MOVE_UP: pan(0, -step); return true;
			case MAP_MOVE_DOWN: pan(0, step); return true;
			case MAP_TOGGLE:
				if (widgetManager == null)
					return false;
				WidgetManager.Page page = widgetManager.getCurrentPage();
				// Only the page flag changes here; the next onDraw sees the mismatch and
				// reconfigures the tile layer.
				page.setMapEnabled(!page.isMapEnabled());
				invalidate();
				return true;
			default: return false;
		}
	}

	/** Reads each airspace file named in the settings from airspacesDir: KML placemarks, else OpenAir. */
	public void loadAirspaces(List<String> names) {
		// Both overlays are emptied first, so loading again replaces the earlier set instead of
		// adding to it.
		airspaceOverlay.reset();
		areaOverlay.areas.clear();
		for (String name : names) {
			String path = AltAir.airspacesDir + "/" + name;
			try {
				// Names ending in .kml in any letter case are read as KML placemarks; every other
				// name is parsed as an airspace file.
				if (name.matches("(.*)\\.[Kk][Mm][Ll]")) {
					try (FileInputStream in = new FileInputStream(path)) {
						areaOverlay.areas.addAll(KmlReader.readPlacemarks(in));
					}
				} else
					airspaceOverlay.addAirspaces(Airspace.parseFile(path, datum));
			} catch (java.io.IOException e) {
				// A file that fails to read is logged and skipped, and the rest still load.
				AltAir.log("airspace", name + ": " + e);
			}
		}
		invalidate();
	}

	GeoPoint toGeoPoint(float x, float y) {
		// GeoPoint takes latitude first, as in onFix.
		return new GeoPoint(pixelYToLatitude(y), pixelXToLongitude(x));
	}

	// MapState

	@Override
	public boolean isNorthUp() {
		return true;
	}

	@Override
	public double getGpsDirection() {
		return gpsDirection;
	}

	@Override
	public GeoPoint getLocation() {
		return location;
	}

	@Override
	public float getBaseTextSize() {
		// 14 scaled pixels, so it follows the user's font size setting.
		return 14 * getResources().getDisplayMetrics().scaledDensity;
	}

	@Override
	public float getBaseLineWidth() {
		// 2 density-independent pixels.
		return 2 * getResources().getDisplayMetrics().density;
	}

	@Override
	public float getScale() {
		return tileLayer.getScale();
	}

	@Override
	public Ellipsoid getDatum() {
		return datum;
	}

	@Override
	public void projectToRect(GeoPoint point, double metres, RectF rect) {
		Projection p = getProjection();
		fillPixelBounds(p, datum, p.lon2x(center.longitude), p.lat2y(center.latitude), point, metres, zoom, getScale(), rect);
		// The box is computed relative to the centre and then shifted by half the view to become
		// screen coordinates.
		rect.offset(getWidth() / 2f, getHeight() / 2f);
	}

	@Override
	public float latitudeToPixelY(double latitude) {
		Projection p = getProjection();
		return getHeight() / 2f + pixelDeltaY(p, p.lat2y(center.latitude), latitude, zoom, getScale());
	}

	@Override
	public float longitudeToPixelX(double longitude) {
		Projection p = getProjection();
		return getWidth() / 2f + pixelDeltaX(p, p.lon2x(center.longitude), longitude, zoom, getScale());
	}

	@Override
	public double pixelXToLongitude(float pixel) {
		Projection p = getProjection();
		// The inverse of longitudeToPixelX: the pixel offset from the middle, divided by pixels
		// per unit, is added to the centre's projected x.
		return p.x2lon(p.lon2x(center.longitude) + (pixel - getWidth() / 2f) / pixelsPerUnit(zoom, getScale()));
	}

	@Override
	public double pixelYToLatitude(float pixel) {
		Projection p = getProjection();
		return p.y2lat(p.lat2y(center.latitude) - (pixel - getHeight() / 2f) / pixelsPerUnit(zoom, getScale()));
	}

	@Override
	public void invalidate2() {
		postInvalidate();
	}

	@Override
	public float distanceToPixels(GeoPoint point, double metres) {
		// The reference point is zero because only the box's height is used, not where it lies.
		return pixelSpan(getProjection(), datum, 0, 0, point, metres, zoom, getScale());
	}

	@Override
	public Projection getProjection() {
		// Conversions follow the active source's projection; before a source is active, a
		// spherical Mercator instance is used.
		return tileLayer.getActiveSource() != null ? tileLayer.getActiveSource().strategy : defaultProjection;
	}
}
