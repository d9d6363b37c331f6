/*
 * Draws a competition task on the map and exposes the task's computed navigation values as display
 * widgets. Each frame first draws the route line from the current position to the target or
 * optimal point. It then draws the task legs, turnpoint cylinders, names and optional distance
 * labels, with the target cylinder drawn last so it sits on top. All task drawing reuses one
 * stroke paint, so each step sets its own colour, style and width before painting. Map taps and
 * long presses resolve to a task point that is passed to the installed selector, and applied
 * settings refit the glide calculator's polar curve.
 */
package jk.altair.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import app.altair.AltAir;
import app.altair.R;
import app.altair.Settings2;
import app.altair.widget.ClampedValueWidget;
import app.altair.widget.Descriptor;
import app.altair.widget.DistanceWidget;
import app.altair.widget.DurationWidget;
import app.altair.widget.AltitudeWidget;
import app.altair.widget.NeedleWidget;
import app.altair.widget.SpeedWidget;
import app.altair.widget.TimeWidget2;
import app.altair.widget.WidgetFactory;
import app.coord.GeoPoint;
import app.coord.Waypoint;
import app.field.Widget;
import geodesy.Ellipsoid;
import map.projection.Projection;
import jk.altair.task.ProjectedTask;

import java.util.List;

public class TaskLayer extends BaseOverlay implements WidgetFactory {

	/**
	 * Widget catalogue returned by getWidgetInfo; each id here is a type string that findWidget
	 * turns into a widget bound to a task value.
	 */
	static private Descriptor widgetInfos[] = {
			new Descriptor("navigation", "dist2wp",
					R.string.distance_to_waypoint,
					"Distance to target waypoint"),
			new Descriptor("navigation", "speed2wp",
					R.string.speed_to_waypoint,
					"Estimated Speed of Arrival at waypoint"),
			new Descriptor("navigation", "dist2cylinder",
					R.string.distance_to_cylinder,
					"Distance to target waypoint cylinder"),
			new Descriptor("navigation", "speed2start_cyl",
					R.string.speed_to_start_cylinder_short,
					"Speed needed to reach the start cylinder at the start time"),
			new Descriptor("navigation", "time2start_cyl",
					R.string.time_to_start_cylinder,
					R.string.time_to_start_cylinder_desc),
			new Descriptor("navigation", "dist2finish",
					R.string.distance_to_finish,
					"Distance through the remaining waypoints to finish"),
			new Descriptor("navigation", "time2finish",
					R.string.time_to_finish,
					"Estimated Time of Arrival (ETA) at finish"),
			new Descriptor("navigation", "speed2finish",
					R.string.speed_to_finish,
					"Estimated Speed of Arrival at finish"),
			new Descriptor("navigation", "route_time", R.string.route_time,
					"Time from crossing start cylinder"),
			new Descriptor("navigation", "route_dist", R.string.route_distance,
					"Maximum distance gained on the points"),
			new Descriptor("navigation", "target_dir", "Target Direction",
					"Graphic Direction to Target Waypoint"),
			new Descriptor("navigation", "alt_wp",
					R.string.altitude_at_waypoint,
					"Calculated altitude at target waypoint"),
			new Descriptor("navigation", "alt_finish",
					R.string.altitude_at_finish,
					"Calculated altitude at finish"),
			new Descriptor("navigation", "alt_finish_bg",
					R.string.altitude_at_finish_bg,
					"Calculated altitude at finish with best glide flight"),
			new Descriptor("navigation", "ld_finish", R.string.ld_finish,
					"Glide ratio to finish centre"),
			new Descriptor("navigation", "ld_finish_cyl",
					R.string.ld_finish_cyl, "Glide ratio to finish cylinder") };

	/**
	 * When set, drawTask adds per-point leg and cumulative distance labels, plus a line from the
	 * last point to the map centre with its distance.
	 */
	public boolean showDistances = false;
	public final ProjectedTask task;
	/**
	 * Receives task points hit by taps and long presses; installed through setFilter.
	 */
	protected WaypointSelector filter;

	/**
	 * Shared by every task drawing step; colour, style, width and text size left by one step carry
	 * into the next unless reset.
	 */
	private Paint strokePaint = new Paint();
	private Paint routePaint = new Paint();

	/**
	 * Switches to the optimal route: the task's route polyline replaces the straight legs, and the
	 * route line aims at the optimal point.
	 */
	public boolean showOptimal = false;

	/**
	 * Latched true by the first tracked location update; until then no route line is drawn.
	 */
	private boolean visible = false;

	public TaskLayer(MapState mapState, ProjectedTask task) {
		super(mapState);
		this.task = task;
		// Hands this layer's projection to the task before any drawing.
		task.setProjection(getProjection());
		strokePaint.setAntiAlias(true);
	}

	/**
	 * Draws a cylinder outline and its centre point in fg, then a translucent band in bg's colour
	 * along the edge, inside the outline when inside is true and outside it otherwise; returns the
	 * cylinder's mean pixel radius, which drawTask uses to place the name above it.
	 */
	protected float drawCylinder(Canvas canvas, float widthPx, float heightPx,
			Waypoint waypoint, float x, float y, boolean inside, Paint paint,
			int fg, int bg) {
		paint.setStrokeWidth(getLineWidth());
		paint.setColor(fg);
		paint.setStyle(Paint.Style.STROKE);
		RectF bounds = new RectF();
		// projectTo fills bounds with the screen rectangle of the cylinder for the waypoint's
		// radius.
		projectTo(waypoint, waypoint.radius, bounds);
		canvas.drawOval(bounds, paint);
		canvas.drawPoint(x, y, paint);
		float min = Math.min(widthPx, heightPx);
		// Mean of the half-width and half-height: a 100 by 80 px oval gives (100 + 80) / 2 / 2 =
		// 45 px.
		float radius = (bounds.width() + bounds.height()) / 2 / 2;
		// Band width is a sixteenth of the shorter view side, e.g. 30 px on a 480 by 800 view.
		float strokeWidth = min / 16;
		// clip stroke width to avoid stroke overlapping center
		paint.setStrokeWidth(strokeWidth > radius ? radius : strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		// Keeps bg's RGB and forces alpha to 0x22, so the band is faint whatever alpha bg carries.
		paint.setColor(0x22000000 | (bg & 0xffffff));

		// A stroke is centred on its path, so moving the oval by half the stroke width puts the
		// whole band on one side of the outline.
		float width = paint.getStrokeWidth() / 2;
		// shrink the cylinder by half the stroke width for inside
		if (inside) {
			bounds.left += width;
			bounds.top += width;
			bounds.bottom -= width;
			bounds.right -= width;
		}
		// enlarge on outside
		else {
			bounds.left -= width;
			bounds.top -= width;
			bounds.bottom += width;
			bounds.right += width;
		}
		canvas.drawOval(bounds, paint);
		return radius;
	}

	/**
	 * Maps a widget type id to a new widget bound to the matching task value, labelled from the
	 * view's context; unknown ids return null, and each matched id needs view to be set.
	 */
	@Override
	public Widget findWidget(String type) {
		if (type.equals("dist2wp"))
			return new DistanceWidget(type, view.getContext().getString(R.string.distance_to_waypoint_short), task.distanceToTarget);
		if (type.equals("speed2wp"))
			return new SpeedWidget(type, view.getContext().getString(R.string.speed_to_waypoint), task.wpSpeed);
		if (type.equals("dist2cylinder"))
			return new DistanceWidget(type, view.getContext().getString(R.string.distance_to_cylinder_short), task.distanceToRadius);
		if (type.equals("speed2start_cyl"))
			return new SpeedWidget(type, view.getContext().getString(R.string.speed_to_start_cylinder_short), task.timeAtGate);
		if (type.equals("time2start_cyl"))
			return new DurationWidget(type, view.getContext().getString(R.string.time_to_start_cylinder_short), task.startTimeRemaining);
		if (type.equals("dist2finish"))
			return new DistanceWidget(type, view.getContext().getString(R.string.distance_to_finish_short), task.remainingDistance);
		if (type.equals("time2finish"))
			return new TimeWidget2(type, view.getContext().getString(R.string.time_to_finish), task.estimatedTimeRemaining);
		if (type.equals("speed2finish"))
			return new SpeedWidget(type, view.getContext().getString(R.string.speed_to_finish), task.averageSpeed);
		if (type.equals("route_time"))
			return new TimeWidget2(type, view.getContext().getString(R.string.route_time), task.elapsedTime);
		if (type.equals("route_dist"))
			return new DistanceWidget(type, view.getContext().getString(R.string.route_distance), task.maxProgress);
		if (type.equals("target_dir"))
			return new NeedleWidget(type, view.getContext().getString(R.string.direction), task.bearingError, task.nextBearingError);
		if (type.equals("alt_wp"))
			return new AltitudeWidget(type, view.getContext().getString(R.string.altitude_at_wp_short), task.altitudeMargin);
		if (type.equals("alt_finish"))
			return new AltitudeWidget(type, view.getContext().getString(R.string.altitude_at_finish), task.nextAltitudeMargin);
		if (type.equals("alt_finish_bg"))
			return new AltitudeWidget(type, view.getContext().getString(R.string.altitude_at_finish_bg_short), task.nextGlideMargin);
		if (type.equals("ld_finish"))
			return new ClampedValueWidget(type, view.getContext().getString(R.string.ld_finish), task.remainingGlideRatio);
		if (type.equals("ld_finish_cyl"))
			return new ClampedValueWidget(type, view.getContext().getString(R.string.ld_finish_cyl), task.timeToGoal);
		return null;
	}

	protected void drawRoute(Canvas canvas) {
		// Nothing is drawn until a tracked fix has made the layer visible and a location is known.
		if (!visible || getLocation() == null)
			return;
		// route pending, waiting start
		if (!task.isStarted() || task.target == null)
			return;
		routePaint.setColor(Color.BLUE);
		routePaint.setStyle(Paint.Style.STROKE);
		float xDest = 0;
		float yDest = 0;
		// The line ends at the optimal point when the optimal route is shown, otherwise at the
		// target's centre.
		if (showOptimal) {
			xDest = longitudeToPixelX(task.optimalPoint.longitude);
			yDest = latitudeToPixelY(task.optimalPoint.latitude);
		} else {
			xDest = longitudeToPixelX(task.target.longitude);
			yDest = latitudeToPixelY(task.target.latitude);
		}
		// Straight blue line from the current location to the chosen end point.
		canvas.drawLine(longitudeToPixelX(getLocation().longitude),
				latitudeToPixelY(getLocation().latitude), xDest, yDest, routePaint);
	}

	@Override
	public void draw(Canvas canvas, float viewWidthPx, float viewHeightPx,
			float rotation, GeoPoint location, int zoom) {
		// Route line first, so the task drawing lands on top of it.
		drawRoute(canvas);
		drawTask(canvas, viewWidthPx, viewHeightPx, location, zoom, rotation,
				task.points);
	}
	
	/**
	 * The list parameter shadows the field: "task" is the turnpoint list, and "this.task" is the
	 * ProjectedTask.
	 */
	protected void drawTask(Canvas canvas, float widthPx, float heightPx,
			GeoPoint center, int zoom, float rotation, List<Waypoint> task) {
		// firstLeg and lastLeg end up as the first and last points of the list, used by the centre
		// distance label after the loop.
		Waypoint firstLeg = null;
		Waypoint lastLeg = null;
		strokePaint.setStrokeWidth(getLineWidth());
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setColor(Color.RED);

		if (showOptimal) {
			// A missing route, or an empty one while the task has points, triggers a rebuild
			// before the polyline is drawn.
			List<Waypoint> route = this.task.getRoute();
			if (route == null || (route.size() == 0 && this.task.points.size() > 0)) {
				this.task.rebuild();
				route = this.task.getRoute();
			}
			drawLines(canvas, route, strokePaint);
		}
		// A null point list still gets the optimal route but nothing else.
		if (task == null)
			return;
		float minSide = Math.min(widthPx, heightPx);
		// Scales labels with zoom: zoom 12 gives 1, zoom 20 gives 2 and zoom 8 gives 0.5; text is
		// 1.5 times the base size times this.
		float zoomFactor = (zoom - 12) / 8f + 1;
		float textSize = 1.5f * getTextSize() * zoomFactor;
		// Point at the map centre fix, if any; it is highlighted when distances are shown.
		Waypoint wp = this.task.findPointAtFix(center);
		// Running distance along the legs from the first point up to the current one.
		double dist = 0;
		Context context = view.getContext();
		float x = 0;
		float y = 0;
		float x0 = 0;
		float y0 = 0;
		boolean firstPoint = true;
		// stays false once the active waypoint has been passed
		boolean pending = true;
		float radius = 0;
		Ellipsoid e = getDatum();
		int index = 0;
		Waypoint lastPoint = null;
		for (Waypoint p : task) {
			index += 1;
			// Points before the target are green; from the target on, pending stays false and
			// points are red.
			if (pending)
				pending = p != this.task.target;
			int color = pending ? Color.GREEN : Color.RED;
			// Precedence reads this as "not marked, or start time present and at or below zero",
			// and either case turns the target blue.
			if (p == this.task.target
					&& (!this.task.target.marked || this.task.startTimeRemaining
							.isPresent() && this.task.startTimeRemaining.getValue() <= 0))
				color = Color.BLUE;
			x = longitudeToPixelX(p.longitude);
			y = latitudeToPixelY(p.latitude);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(getLineWidth());
			strokePaint.setColor(Color.RED);
			// With the optimal route shown, no straight legs are drawn; otherwise each point after
			// the first gets a leg from the previous one.
			if (firstPoint || showOptimal)
				firstPoint = false;
			else
				canvas.drawLine(x0, y0, x, y, strokePaint);
			
			boolean selected = wp == p;
			if (showDistances && selected)
				color = Color.GREEN;
			// A reached target turns every point green, overriding the colours above.
			if (this.task.isTargetReached())
				color = Color.GREEN;
			
			// The target's cylinder is skipped here and drawn after the loop; only its pixel
			// radius is taken, for label placement.
			if (p != this.task.target) {
				radius = drawCylinder(canvas, widthPx, heightPx, p, x, y, p.active,
						strokePaint, color, color);
			} else {
				radius = distanceToPixels(p, p.radius);
			}
			// Text is rotated about the point by the map rotation; the restore at the end of the
			// iteration undoes it.
			canvas.save();
			if (rotation != 0)
				canvas.rotate((float) Math.toDegrees(rotation), x, y);
			strokePaint.setStrokeWidth(1);
			strokePaint.setTextSize(textSize);
			// A point at the same spot as the previous one keeps its cylinder and distance label
			// but gets no second name.
			boolean duplicate = lastPoint != null
					&& lastPoint.isAtPoint(p);
			if (!duplicate) {
				String name = (p.name == null) ? "" : p.name.trim();
				float textWidth = strokePaint.measureText(name);
				// A white outline stroke, then a red fill at the same spot, gives the name a halo
				// that stands out over the map.
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setStrokeWidth(textSize / 8);
				strokePaint.setColor(Color.WHITE);
				float tx = x - textWidth / 2;
				// Baseline sits a quarter text size above the top of the cylinder.
				float ty = y - radius - textSize / 4;
				canvas.drawText(name, tx, ty, strokePaint);
				strokePaint.setStyle(Paint.Style.FILL);
				strokePaint.setColor(Color.RED);
				canvas.drawText(name, tx, ty, strokePaint);
			}
			strokePaint.setStrokeWidth(1);

			if (showDistances)
				if (selected)
					strokePaint.setColor(Color.RED);
			x0 = x;
			y0 = y;
			// Adds the leg ending at p, so after the loop dist is the full length along the list.
			if (lastPoint != null)
				dist += e.distanceBetween(lastPoint, p);
			
			// target and distance label
			if (showDistances) {
				strokePaint.setTextSize(textSize * 0.75f);
				double distOnLeg = (lastPoint != null) ? (e.distanceBetween(
						lastPoint, p)) : 0;
				String s = AltAir.formatKilometers(distOnLeg);
				// Cumulative distance is shown only once it exceeds the leg itself, i.e. from the
				// third point on: legs of 10 and 5 label the second point "2) 10" and the third
				// "3) 5 / 15", each followed by the km label.
				if (distOnLeg < dist) {
					s += " / " + AltAir.formatKilometers(dist);
				}
				s += " " + AltAir.getKmLabel(context);
				if (showDistances)
					if (selected)
						strokePaint.setColor(Color.GREEN);
				// Label sits right of the cylinder, its baseline one text size below the
				// cylinder's top.
				canvas.drawText(Integer.toString(index) + ") " + s, x + radius + 1,
						strokePaint.getTextSize() * 1 + y - radius, strokePaint);

			}
			if (firstLeg == null) {
				firstLeg = p;
			}
			canvas.restore();
			lastPoint = p;
			lastLeg = lastPoint;
		}

		// Target cylinder: green once reached, red while start time remains, blue otherwise.
		if (this.task.target != null) {
			Waypoint p = this.task.target;
			x = longitudeToPixelX(p.longitude);
			y = latitudeToPixelY(p.latitude);
			int color = this.task.isTargetReached() ? Color.GREEN
					: (this.task.startTimeRemaining.isPresent() && this.task.startTimeRemaining
							.getValue() > 0) ? Color.RED : Color.BLUE;
			drawCylinder(canvas, widthPx, heightPx, p, x, y, p.active, strokePaint,
					color, color);
		}

		// From the last point to the map centre: a leg line plus a "to centre / total" label
		// placed at the crosshair offsets, which scale with the shorter view side.
		if (showDistances && lastLeg != null) {
			strokePaint.setStyle(Paint.Style.FILL);
			strokePaint.setTextSize(textSize * 0.75f);
			strokePaint.setColor(Color.RED);
			x = longitudeToPixelX(center.longitude);
			y = latitudeToPixelY(center.latitude);
			double distOnLeg = e.distanceBetween(lastLeg, center);
			float dy = MapView.crosshairLength * minSide;
			float dx = MapView.crosshairOffset * minSide;
			strokePaint.setStrokeWidth(getLineWidth());
			// x0 and y0 still hold the last point's pixel position from the loop.
			canvas.drawLine(x0, y0, x, y, strokePaint);
			String s = AltAir.formatKilometers(distOnLeg);
			s += " / "
					+ AltAir.formatKilometers(dist
							+ distOnLeg);
			s += " " + AltAir.getKmLabel(context);
			canvas.drawText(s, x + dx, y - dy + strokePaint.getTextSize()
					* 1, strokePaint);
			// Optimal figure: last point to centre plus the task's optimal distance, drawn one
			// text line above the total.
			if (showOptimal)
				canvas.drawText(
						"opt: "
								+ AltAir.formatKilometers(distOnLeg + this.task.getOptimalDistance())
								+ " "
								+ AltAir.getKmLabel(context), x + dx, y - dy,
						strokePaint);
			// distance back to the first point for two-point tasks within the finish zone
			if (this.task != null && this.task.points != null && this.task.points.size() == 2)
				if (this.task.isTriangleClosed(center, e)) {
					// Draws a triangle of side ah with its apex at the origin, set to the left of
					// the centre, then right-aligns the closed total so it ends a quarter of ah
					// before the triangle's left corner.
					float ah = strokePaint.getTextSize();
					canvas.save();
					canvas.translate(x - dx - ah / 2, y - dy);
					canvas.drawLine(0, 0, -ah / 2, ah, strokePaint);
					canvas.drawLine(0, 0, ah / 2, ah, strokePaint);
					canvas.drawLine(-ah / 2, ah, ah / 2, ah, strokePaint);
					if (firstLeg != null) {
						// Total covers the legs, the last point to the centre, and the centre back
						// to the first point.
						String s2 = AltAir.formatKilometers(dist
								+ distOnLeg
								+ e.distanceBetween(firstLeg,
										center))
								+ " "
								+ AltAir.getKmLabel(context);
						canvas.drawText(s2,
								-strokePaint.measureText(s2) - ah / 2 - ah / 4,
								strokePaint.getTextSize(), strokePaint);
					}
					canvas.restore();
				}
		}
	}
	
	/**
	 * Draws black corner brackets of the square around the waypoint's cylinder, each arm a quarter
	 * of its pixel radius, at half the line width.
	 */
	public void drawWaypointMarker(Canvas canvas, Waypoint waypoint) {
		float x = longitudeToPixelX(waypoint.longitude);
		float y = latitudeToPixelY(waypoint.latitude);
		canvas.save();
		canvas.translate(x, y);
		float radius = distanceToPixels(waypoint, waypoint.radius);
		float side = 0.25f * radius;
		strokePaint.setStrokeWidth(getLineWidth() / 2);
		strokePaint.setColor(Color.BLACK);
		// top left
		canvas.drawLine(-radius, -radius, -radius + side, -radius, strokePaint);
		// top right
		canvas.drawLine(radius, -radius, radius - side, -radius, strokePaint);
		// bottom left
		canvas.drawLine(-radius, radius, -radius + side, radius, strokePaint);
		// bottom right
		canvas.drawLine(radius, radius, radius - side, radius, strokePaint);
		// left top
		canvas.drawLine(-radius, -radius, -radius, -radius + side, strokePaint);
		// left bottom
		canvas.drawLine(-radius, radius, -radius, radius - side, strokePaint);
		// right top
		canvas.drawLine(radius, -radius, radius, -radius + side, strokePaint);
		// right bottom
		canvas.drawLine(radius, radius, radius, radius - side, strokePaint);
		canvas.restore();
	}	

	/**
	 * Leaves projected drawing empty; all task drawing happens in draw.
	 */
	@Override
	public void drawProjected(Canvas canvas, Projection projection, int zoom,
			float viewPortWidth, float viewPortHeight, double visibleLatMax,
			double visibleLonMin, double visibleLatMin, double visibleLonMax,
			float pixelDensity) {
	}

	/**
	 * Joins consecutive points with straight lines; an empty or one-point list draws nothing.
	 */
	protected void drawLines(Canvas canvas, List<Waypoint> points, Paint paint) {
		float x = 0;
		float y = 0;
		float lastX = 0;
		float lastY = 0;
		boolean firstSegment = true;
		for (Waypoint p : points) {
			x = longitudeToPixelX(p.longitude);
			y = latitudeToPixelY(p.latitude);
			if (firstSegment) {
				firstSegment = false;
			} else {
				canvas.drawLine(lastX, lastY, x, y, paint);
			}
			lastY = y;
			lastX = x;
		}
	}	

	@Override
	public void onLocationUpdate(GeoPoint location, boolean track) {
		// Visibility only ever switches on here.
		if (track && !visible)
			visible = true;
	}

	public void setFilter(WaypointSelector filter) {
		this.filter = filter;
	}
	
	public interface WaypointSelector {
		public boolean accept(Waypoint p);
	}

	/**
	 * Reads two polar points, each a speed and vario pair, from settings with AltAir defaults and
	 * fits the glide calculator's curve through them.
	 */
	@Override
	public void applySettings(Settings2.Reader reader) {
		double polarSpeedMin = reader.getDouble("polar_speed_min",
				AltAir.polarSpeedMin);
		double polarVarioMin = reader.getDouble("polar_vario_min",
				AltAir.polarVarioMin);
		double polarSpeed1 = reader.getDouble("polar_speed_1", AltAir.polarSpeed1);
		double polarVario1 = reader.getDouble("polar_vario_1", AltAir.polarVario1);
		task.glideCalc.fitCurve(polarSpeedMin, polarVarioMin, polarSpeed1,
				polarVario1);
	}

	@Override
	public boolean onTap(float xPixels, float yPixels, GeoPoint gp) {
		// The selector's answer becomes the handled flag; taps away from any task point are not
		// consumed.
		Waypoint wp = task.findPointAt(gp.latitude, gp.longitude);
		if (wp != null) {
			return filter.accept(wp);
		}
		return false;
	}

	@Override
	public boolean onLongPress(float x, float y, GeoPoint gp) {
		// Same lookup and hand-off as onTap.
		Waypoint wp = task.findPointAt(gp.latitude, gp.longitude);
		if (wp != null) {
			return filter.accept(wp);
		}
		return false;
	}

	@Override
	public Descriptor[] getWidgetInfo() {
		// Returns the shared static array itself, so a caller's changes reach every layer.
		return widgetInfos;
	}

}
