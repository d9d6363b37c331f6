/*
 * Draws airspaces on the map and tracks the airspace nearest a location for info widgets.
 * addAirspaces, applySettings and reset set zoomLevel to -1, so the next drawProjected rebuilds
 * each visible airspace into pixel paths relative to the map center of that moment. Later calls at
 * the same zoom only shift the canvas by how far the center has moved. draw adds screen-space
 * extras: stronger outlines for airspaces containing the GPS position, a dot at the nearest point
 * and optional labels. onLocationUpdate runs findNearest and pushes name, limits, distance and
 * direction into shared ValueHolders that the widgets from findWidget display.
 */
package jk.altair.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import app.coord.GeoPoint;
import app.altair.R;
import app.altair.Settings2;
import jk.altair.airspace.Airspace;
import app.altair.widget.AltitudeWidget;
import app.altair.widget.Descriptor;
import app.altair.widget.DistanceWidget;
import app.altair.widget.NeedleWidget2;
import app.altair.widget.WidgetFactory;
import app.field.NumberField;
import app.field.ValueField;
import app.field.ValueHolder;
import app.field.Widget;
import geodesy.Ellipsoid;
import map.projection.Projection;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class AirspaceOverlay extends BaseOverlay implements WidgetFactory {
  /**
   * Widget descriptors returned by getWidgetInfo; each name here is one that findWidget accepts.
   */
  private static Descriptor[] widgetInfo = {
      new Descriptor("info", "airspace_name", R.string.airspace, R.string.airspace),
      new Descriptor("navigation", "airspace_high", "Airspace high", "Nearest airspace high limit"),
      new Descriptor("navigation", "airspace_low", "Airspace low", "Nearest airspace low limit"),
      new Descriptor("navigation", "airspace_distance", "Nearest airspace distance", "Airspace distance"),
      new Descriptor("navigation", "airspace_nearest_point_direction", "Nearest airspace direction", "Graphical direction to the nearest airspace point"),
  };

  /**
   * Copy-on-write, so drawing and nearest searches iterate a stable snapshot even while
   * addAirspaces appends.
   */
  private List<Airspace> airspaces = new CopyOnWriteArrayList<>();
  private Paint paint = new Paint();

  /**
   * Zoom the cached shapes were built for; -1 matches no zoom, which makes the next drawProjected
   * rebuild them.
   */
  private int zoomLevel = -1;
  private List<AirspaceShape> shapes = new CopyOnWriteArrayList<>();

  /**
   * Map center the cached paths are measured from; every path coordinate is a pixel offset from
   * this point.
   */
  private GeoPoint center = new GeoPoint();

  /**
   * Compared with each airspace's lowerLimit in isHidden.
   */
  float hideAboveAltitude = 1500;
  boolean hideAbove = true;
  boolean nearestByLocation = true;
  boolean showLabels = false;

  Airspace nearestAirspace = null;
  GeoPoint nearestPoint = null;
  /**
   * Limit for publishing nearest values while nearestDistanceEnabled; applySettings reads it in
   * kilometers.
   */
  float nearestDistance = 5000; // meters
  boolean nearestDistanceEnabled = true;
  /**
   * Holders shared with the widgets from findWidget; updateNearest writes the first five and
   * onLocationUpdate the two bearing holders.
   */
  private final ValueHolder nameField = new ValueHolder();
  private final ValueHolder highField = new ValueHolder();
  private final ValueHolder lowField = new ValueHolder();
  private final ValueHolder distanceField = new ValueHolder();
  private final ValueHolder directionField = new ValueHolder();
  private final ValueHolder bearingField = new ValueHolder();
  private final ValueHolder gpsBearingField = new ValueHolder();
  /**
   * Set by the first user-moved location update; after that, only user-moved updates refresh the
   * nearest airspace.
   */
  private boolean locked = false;

  /**
   * One airspace's cached paths and colors, built by updateShapes in pixels relative to center.
   */
  class AirspaceShape {
    Airspace airspace = null;
    Path outline = null; // outline used to draw border
    Path fill  = null;  // fill used to paint interior
    float strokeWidth = 1;
    int strokeColor = Color.RED;
    int fillColor = Color.TRANSPARENT;
  }

  public AirspaceOverlay(MapState view) {
    super(view);
  }

  /**
   * Builds the outline and, into fill, a parallel interior path, in pixels relative to (cx, cy).
   * Markers add segments to both, circles add full ovals to both, and arcs are exact on the
   * outline but short chords on fill. The outline is finally closed back to the first shape's
   * start if the last end differs.
   */
  private Path buildPath(Airspace airspace, Path fill, Projection projection, Ellipsoid datum, double cx, double cy, int zoomLevel, float scale) {
    Path p = new Path();

    boolean start = true;
    GeoPoint first = null, last = null;

    for (Airspace.Shape shape: airspace.shapes) {
      if (shape == null)
        continue;

      if (shape instanceof Airspace.Marker) {
        Airspace.Marker marker = (Airspace.Marker) shape;
        // A marker equal to the previous end adds no zero-length segment.
        if (last != null && (last.latitude == marker.latitude && last.longitude == marker.longitude))
          continue;

        float x = MapView.pixelDeltaX(projection, cx, marker.longitude, zoomLevel, scale);
        float y = MapView.pixelDeltaY(projection, cy, marker.latitude, zoomLevel, scale);

        if (p.isEmpty()) {
          p.moveTo(x, y);
          fill.moveTo(x, y);
        } else {
          p.lineTo(x, y);
          fill.lineTo(x, y);
        }

        // Only the first counted shape can set first; when that shape is a circle, nothing closes
        // the outline.
        if (start)
          first = marker;
        last = marker;
      } else if (shape instanceof Airspace.Circle) {
        Airspace.Circle circle = (Airspace.Circle) shape;
        if (circle.center == null || circle.radius == 0) {
          // A circle breaks the chain: clearing last stops the next arc from drawing a connector
          // from an earlier point.
          last = null;
          continue;
        } else {
          RectF rect = new RectF();
          MapView.fillPixelBounds(projection, datum, cx, cy, circle.center, circle.radius, zoomLevel, scale, rect);
          p.addOval(rect, Path.Direction.CW);
          fill.addOval(rect, Path.Direction.CW);
          last = null;
        }
      }  else if (shape instanceof Airspace.Arc) {
        Airspace.Arc arc = (Airspace.Arc)shape;
        if (arc.start != null && arc.end != null && arc.center != null) {
          // Bounding rectangle.
          float radius = (float) datum.distanceBetween(arc.center, arc.start);
          RectF bounds = new RectF();
          MapView.fillPixelBounds(projection, datum, cx, cy, arc.center, radius, zoomLevel, scale, bounds);

          // Azimuths are degrees clockwise from north.
          float startAzimuth = (float) GeoPoint.toDegrees(datum.azimuthBetween(arc.center, arc.start));
          float endAzimuth = (float) GeoPoint.toDegrees(datum.azimuthBetween(arc.center, arc.end));

          // Arc start angle.
          float startAngle = startAzimuth - 90;

          // Arc sweep angle (from start to end of arc, in the arc's direction).
          float sweepAngle = endAzimuth - startAzimuth;
          // Canvas angles start at east and grow clockwise, so azimuth minus 90 is the start angle
          // (azimuth 90 becomes 0). The sweep is forced to the arc's direction: clockwise from 300
          // to 30 gives -270 + 360 = 90; counterclockwise from 30 to 300 gives 270 - 360 = -90.
          if (arc.clockwise && sweepAngle < 0)
            sweepAngle += 360;
          else if (!arc.clockwise && sweepAngle > 0)
            sweepAngle -= 360;

          // addArc starts a new contour, so the outline needs an explicit line from the previous
          // end to the arc start; fill instead reaches the first chord point through its own
          // lineTo.
          if (last != null && (last.latitude != arc.start.latitude || last.longitude != arc.start.longitude)) {
            float x1 = MapView.pixelDeltaX(projection, cx, arc.start.longitude, zoomLevel, scale);
            float y1 = MapView.pixelDeltaY(projection, cy, arc.start.latitude, zoomLevel, scale);

            p.lineTo(x1, y1);
          }

          p.addArc(bounds, startAngle, sweepAngle);

          // The fill path approximates the arc with line segments.
          int bits = (int)(Math.ceil(Math.abs(sweepAngle) / 360 * 64) + 0.5);
          float step = sweepAngle / bits;
          float cxx = MapView.pixelDeltaX(projection, cx, arc.center.longitude, zoomLevel, scale);
          float cyy = MapView.pixelDeltaY(projection, cy, arc.center.latitude, zoomLevel, scale);
          // Pixel radius of the arc circle, used to place the chord points.
          float circleRadius = MapView.pixelSpan(projection, datum, cx, cy, arc.center, radius, zoomLevel, scale);

          for (int t = 0; t <= bits; ++t) {
            double angle = t*step + startAngle;
            float ax = cxx + circleRadius * (float)Math.cos(GeoPoint.toRadians(angle));
            float ay = cyy + circleRadius * (float)Math.sin(GeoPoint.toRadians(angle));

            if (fill.isEmpty())
              fill.moveTo(ax, ay);
            else
              fill.lineTo(ax, ay);
          }

          if (start)
            first = arc.start;
          last = arc.end;
        }
      }

      start = false;
    }

    // Closes the outline back to the first shape's start point.
    if (first != null && last != null && (last.latitude != first.latitude || last.longitude != first.longitude)) {
      float x1 = MapView.pixelDeltaX(projection, cx, first.longitude, zoomLevel, scale);
      float y1 = MapView.pixelDeltaY(projection, cy, first.latitude, zoomLevel, scale);

      p.lineTo(x1, y1);
    }

    return p;
  }

  /**
   * Formats a limit for labels: at or below 0 as GND, exactly 99999 as UNL, otherwise rounded to a
   * whole number, so 1500.4 gives 1500.
   */
  static String formatAltitude(float altitude) {
    if (altitude <= 0)
      return "GND";

    if (altitude ==  99999.0f)
      return "UNL";

    return String.format(Locale.US, "%.0f", altitude);
  }

  /**
   * Records zoom and center before building, since draw and drawProjected translate by this stored
   * center's pixel position; hidden airspaces get no shape.
   */
  private void updateShapes(double latitude, double longitude, Projection projection, int zoomLevel, float scale) {
    this.zoomLevel = zoomLevel;

    center.latitude = latitude;
    center.longitude = longitude;

    shapes.clear();

    double cx = projection.lon2x(center.longitude);
    double cy = projection.lat2y(center.latitude);

    Ellipsoid datum = getDatum();

    for (Airspace airspace: airspaces) {
      if (isHidden(airspace))
        continue;

      Path fill = new Path();
      Path outline = buildPath(airspace, fill, projection, datum, cx, cy, this.zoomLevel, scale);

      if (outline != null) {
        AirspaceShape as = new AirspaceShape();

        as.airspace = airspace;
        as.outline = outline;
        as.fill = fill;
        as.strokeWidth = getLabelWidth(airspace);

        // A border color other than opaque black keeps its RGB with alpha 0x44 (0xff0000ff becomes
        // 0x440000ff); opaque black falls back to translucent red. Fill gets alpha 0x22, and
        // opaque black or 0 means no fill.
        as.strokeColor = (airspace.getBorderColor() != 0xff000000) ? ((airspace.getBorderColor() & 0xffffff) | (0x44 << 24)) : 0x44FF0000;
        as.fillColor = ((airspace.getFillColor() != 0xff000000) && airspace.getFillColor() != 0) ? ((airspace.getFillColor() & 0xffffff) | (0x22 << 24)) : 0;

        // Restricted airspaces with no fill whose lower limit is below the hide threshold still
        // get a faint red fill.
        if (airspace.isRestricted() && as.fillColor == 0 && airspace.lowerLimit < hideAboveAltitude)
          as.fillColor = 0x22ff0000;

        shapes.add(as);
      }
    }
  }

  /**
   * Draws name, upper limit and lower limit on three lines, anchored at the first shape's center
   * for an arc or circle, or at the point itself, with a bar under the upper limit. Texts are
   * centered on half the widest width right of the anchor, so the anchor marks the block's left
   * edge.
   */
  private void drawLabel(Canvas canvas, AirspaceShape shape) {
    Airspace airspace = shape.airspace;
    if (airspace.shapes.isEmpty())
      return;

    Airspace.Shape first = airspace.shapes.get(0);
    GeoPoint center = null;

    if (first instanceof Airspace.Arc)
      center = ((Airspace.Arc) first).center;
    else if (first instanceof Airspace.Circle)
      center = ((Airspace.Circle) first).center;
    else if (first instanceof GeoPoint)
      center = (GeoPoint) first;

    if (center == null)
      return;

    float x = longitudeToPixelX(center.longitude);
    float y = latitudeToPixelY(center.latitude);

    paint.setTextSize(view.getBaseTextSize());
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setStrokeWidth(1.0f);
    paint.setColor((shape.strokeColor & 0xffffff) | 0x88000000);

    // Only the first word is shown; a name without a space, or starting with one, is used whole.
    String text = (airspace.name.indexOf(' ') > 0) ? airspace.name.substring(0, airspace.name.indexOf(' ')) : airspace.name;
    String high = formatAltitude(airspace.upperLimit), low = formatAltitude(airspace.lowerLimit);

    float textWidth1 = paint.measureText(high);
    float textWidth2 = paint.measureText(low);
    float textWidth = paint.measureText(text);
    // Despite its name, textHeight is the wider limit text and sets the length of the bar between
    // the limits.
    float textHeight = Math.max(textWidth1, textWidth2);
    float textWidth_ = Math.max(textWidth, textHeight);
    float centerX = x + textWidth_ / 2;

    canvas.drawText(text, centerX - textWidth / 2, y, paint);
    canvas.drawText(high, centerX - textWidth1 / 2, y + view.getBaseTextSize(), paint);
    canvas.drawText(low, centerX - textWidth2 / 2, y + view.getBaseTextSize() * 2, paint);

    // Half the base line width when that exceeds 2, otherwise 1.
    float lineWidth = view.getBaseLineWidth() > 2 ? (view.getBaseLineWidth() / 2) : 1.0f;
    paint.setStrokeWidth(view.getBaseLineWidth() > 2 ? (view.getBaseLineWidth() / 2) : 1.0f);
    canvas.drawLine(centerX - textHeight / 2, y + lineWidth + view.getBaseTextSize(), centerX + textHeight / 2, y + lineWidth + view.getBaseTextSize(), paint);
  }

  // Nearest airspace (for location)

  private void updateNearest(GeoPoint gps) {
    // distanceTo fills nearestPoint, which draw marks and directionField points at.
    nearestAirspace = findNearest(gps);
    if (nearestAirspace != null) {
      if (nearestPoint == null)
        nearestPoint = new GeoPoint();

      Ellipsoid datum = view.getDatum();
      double distance = Math.abs(nearestAirspace.distanceTo(gps, nearestPoint, datum));

      // Inside an airspace the distance turns negative, so 800 m from the border gives -800, which
      // passes the limit check below.
      distance *= (nearestAirspace.contains(gps, datum)) ? -1: 1; // negative if inside!

      // Publishes when the limit is off or the distance is within nearestDistance; with the
      // default 5000 m, 7200 m falls through and clears every field.
      if (!nearestDistanceEnabled || !(distance > nearestDistance)) {
        nameField.notifyText(nearestAirspace.name);
        highField.setValue(nearestAirspace.upperLimit);
        lowField.setValue(nearestAirspace.lowerLimit);
        distanceField.setValue(distance);
        directionField.setValue(datum.azimuthBetween(gps, nearestPoint));

        return;
      }
    }

    nameField.clearValue();
    highField.clearValue();
    lowField.clearValue();
    distanceField.clearValue();
    directionField.clearValue();

    // Cleared so draw stops showing the nearest-point dot.
    nearestPoint = null;
  }

  /**
   * Prefers airspaces containing gps, picking among them the smallest distanceToPoint; only when
   * none contains gps does it take the nearest of the rest. Only visible airspaces whose bounds
   * meet a square around gps are measured.
   */
  Airspace findNearest(GeoPoint gps) {
    if (airspaces == null || airspaces.size() == 0)
      return null;

    Ellipsoid datum;
    double distance = -1;
    Airspace a = null;
    boolean icao = false;

    double degrees = -1;

    // search radius in degrees: the smallest of the farthest bounding box edge distances

    for (Airspace a1: airspaces) {
      if (isHidden(a1))
        continue;

      // Farthest bounding-box edge in degrees: gps 47.5/8.2 with a box 47–48 by 8–9 gives max(0.5,
      // 0.5, 0.2, 0.8) = 0.8. The smallest such value over the visible airspaces gives a square
      // that wholly covers at least one of them.
      double d = Math.max(Math.max(Math.abs(gps.latitude - a1.getMaxLatitude()), Math.abs(gps.latitude - a1.getMinLatitude())), Math.max(Math.abs(gps.longitude - a1.getMinLongitude()), Math.abs(gps.longitude - a1.getMaxLongitude())));

      if (degrees > d || degrees == -1)
        degrees = d;
    }

    datum = getDatum();

    for (Airspace a1: airspaces) {
      if (isHidden(a1))
        continue;

      if (a1.intersectsBox(gps.latitude - degrees, gps.longitude - degrees, gps.latitude + degrees, gps.longitude + degrees)) {
        // icao marks that a containing airspace was found; from then on only containing airspaces
        // can replace a.
        if (a1.contains(gps, datum)) { // At least one airspace contains location
          double distance1 = Math.abs(a1.distanceToPoint(gps, datum));

          if (!icao) {
            icao = true;
            a = a1;
            distance = distance1;
          } else if (distance > distance1) {
            a = a1;
            distance = distance1;
          }
        } else if (!icao) {
          double distance1 = Math.abs(a1.distanceToPoint(gps, datum));
          if (a == null || distance > distance1) {
            a = a1;
            distance = distance1;
          }
        }
      }
    }

    return a;
  }

  // WidgetFactory

  @Override public Widget findWidget(String name) {
    // Each call builds a new widget bound to the shared holders, so widgets of one name show the
    // same values; an unknown name returns null.
    if (name.equals("airspace_name"))
      return new ValueField(name, view.getContext().getString(R.string.airspace), nameField);
    else if (name.equals("airspace_high")) {
      NumberField number = new AltitudeWidget(name, "Airspace high", highField);

      number.setCustomText("");
      return number;
    } else if (name.equals("airspace_low")) {
      NumberField number = new AltitudeWidget(name, "Airspace low", lowField);

      number.setCustomText("");
      return number;
    } else if (name.equals("airspace_distance")) {
      NumberField number = new DistanceWidget(name, "Airspace distance", distanceField);

      number.setCustomText("");
      return number;
    } else if (name.equals("airspace_nearest_point_direction"))
      return new NeedleWidget2(name, view.getContext().getString(R.string.airspace), directionField, distanceField, gpsBearingField, bearingField);

    return null;
  }

  // Layer

  public void reset() {
    // Replaces the list and clears the cached shapes; zoomLevel -1 makes the next drawProjected
    // rebuild.
    this.airspaces = new CopyOnWriteArrayList<>();

    zoomLevel = -1;
    shapes.clear();

    nearestPoint = null;
  }

  /**
   * Moves the canvas to the stored center's pixel so the cached relative paths line up, then
   * strokes airspaces containing gps 1.4 times wider at alpha 0x88.
   */
  @Override public void draw(Canvas canvas, float viewWidthPx, float viewHeightPx, float rotation, GeoPoint gps, int zoom) {
    Ellipsoid datum = getDatum();

    canvas.save();
    canvas.translate(longitudeToPixelX(center.longitude), latitudeToPixelY(center.latitude));

    for (AirspaceShape airspace: shapes) {
      if (!airspace.airspace.contains(gps, datum))
        continue;

      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(airspace.strokeWidth * 1.4f);
      paint.setColor((airspace.strokeColor & 0xffffff) | 0x88000000);

      canvas.drawPath(airspace.outline, paint);
    }
    canvas.restore();

    // Dot at the nearest point, its radius equal to the airspace's line width.
    if (nearestPoint != null && nearestAirspace != null) {
      float x = longitudeToPixelX(nearestPoint.longitude);
      float y = latitudeToPixelY(nearestPoint.latitude);

      paint.setColor((nearestAirspace.getBorderColor() & 0xffffff) | 0xaa000000);
      float lineWidth = getLabelWidth(nearestAirspace);
      paint.setStrokeWidth(lineWidth);

      canvas.drawCircle(x, y, lineWidth, paint);
    }

    if (showLabels) {
      for (AirspaceShape shape: shapes) {
        if (isHidden(shape.airspace))
          continue;

        drawLabel(canvas, shape);
      }
    }
  }

  /**
   * Rebuilds only on a zoom change; otherwise the canvas shifts by viewX/viewY plus the stored
   * center's offset from the current center, so the same paths follow panning. Fills go first so
   * borders sit on top.
   */
  @Override public void drawProjected(Canvas canvas, Projection projection, int zoomLevel, float viewX, float viewY, double cLat, double cLon, double pLat, double pLon, float scale) {
    if (this.zoomLevel != zoomLevel)
      updateShapes(cLat, cLon, projection, zoomLevel, scale);

    double cx = projection.lon2x(center.longitude);
    double cy = projection.lat2y(center.latitude);
    float dx = viewX + MapView.pixelDeltaX(projection, cx, cLon, zoomLevel, scale);
    float dy = viewY + MapView.pixelDeltaY(projection, cy, cLat, zoomLevel, scale);

    canvas.save();
    canvas.translate(-dx, -dy);

    for (AirspaceShape shape: shapes) {
      if (shape.fill != null && shape.fillColor != 0) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(shape.fillColor);

        canvas.drawPath(shape.fill, paint);
      }

      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(shape.strokeWidth);
      paint.setColor(shape.strokeColor);

      canvas.drawPath(shape.outline, paint);
    }

    canvas.restore();
  }

  @Override public void onLocationUpdate(GeoPoint location, boolean userMoved) {
    // 0 when the map is north-up, otherwise 1.
    this.bearingField.setValue(view.isNorthUp() ? 0 : 1);
    this.gpsBearingField.setValue(view.getGpsDirection());

    // Before any user-moved update every location refreshes the nearest airspace; afterwards only
    // user-moved ones do.
    if (nearestByLocation) {
      if (userMoved || !locked)
        updateNearest(location);
    }

    if (userMoved && !locked)
      locked = true;
  }

  public void addAirspaces(Collection<Airspace> airspaces) {
    this.airspaces.addAll(airspaces);
    zoomLevel = -1; // rebuild the shapes on the next draw
  }

  @Override public void applySettings(Settings2.Reader reader) {
    hideAboveAltitude = reader.getFloat("airspace_hide_above_altitude", this.hideAboveAltitude);
    hideAbove = reader.getBoolean("airspace_hide_above", this.hideAbove);
    zoomLevel = -1; // rebuild the shapes on the next draw
    // Any mode other than "center" keeps the search based on location.
    nearestByLocation = !reader.getString("airspace_nearest_mode", "location").equals("center");
    // The setting is in kilometers: a stored 3 gives 3000 m; the default passes the current value
    // back in kilometers.
    nearestDistance = reader.getFloat("airspace_nearest_distance", nearestDistance / 1000) * 1000;
    nearestDistanceEnabled = reader.getBoolean("airspace_nearest_distance_enabled", this.nearestDistanceEnabled);
  }

  boolean isHidden(Airspace airspace) {
    // With the default 1500, an airspace with lower limit 1500 is hidden and one at 1499 is shown.
    return this.hideAbove && airspace.lowerLimit >= hideAboveAltitude;
  }

  float getLabelWidth(Airspace airspace) {
    float lw = getLineWidth() / 2;
    if (lw < 1) lw = 1;

    // Base width is half the view line width, at least 1, plus half that per airspace line width
    // unit: view width 4 and airspace width 2 give 2 + 1 × 2 = 4.
    return lw + (lw / 2) * airspace.getLineWidth();
  }

  @Override public Descriptor[] getWidgetInfo() {
    return widgetInfo;
  }
}
