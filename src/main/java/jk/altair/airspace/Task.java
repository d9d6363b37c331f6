/*
 * Tracks progress along an ordered list of waypoints from a stream of position fixes and publishes
 * the derived figures through ValueHolder fields. Each fix goes through updateFixWithSpeed, which
 * records the start time, updates the start-time countdown and then calls updateState. updateState
 * moves target past completed crossings and recomputes distances, bearings, progress, speed, glide
 * margins and start-gate values. setTarget, nextTarget, previousTarget and removePoint move
 * target, and setTarget replaces it with the matching element of points or with null. writeTo and
 * readFrom persist the route and its timing settings, and readFrom ends by resolving the saved
 * target.
 */
package jk.altair.airspace;

import app.coord.GeoPoint;
import app.coord.IgcReader;
import app.coord.TrackPoint;
import app.coord.Waypoint;
import geodesy.Ellipsoid;
import geodesy.Wgs84;
import app.altair.Settings2;
import app.field.ValueHolder;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class Task
{
	/**
	 * Stores the input holders that are read on each fix. trackOffset is subtracted from bearings,
	 * and windSpeed supplies the value that updateFix passes on as altitude. speed and
	 * windDirection feed the glide projections, and glideSpeed falls back to aDefaultGlide when it
	 * is not positive; extraCounter is only stored.
	 */
	public Task(final ValueHolder aTrackOffset, final ValueHolder aWindSpeed, final ValueHolder aSpeed, final ValueHolder aWindDir,
			final ValueHolder aGlideSpeed, final ValueHolder aDefaultGlide, final ValueHolder aExtraCounter)
	{
		trackOffset = aTrackOffset;
		windSpeed = aWindSpeed;
		speed = aSpeed;
		windDirection = aWindDir;
		glideSpeed = aGlideSpeed;
		defaultGlideSpeed = aDefaultGlide;
		extraCounter = aExtraCounter;
	}

	/**
	 * Leaves every input holder null. Fix processing reads windSpeed, glideSpeed,
	 * defaultGlideSpeed, speed and windDirection, so those paths need the holders from the other
	 * constructor; only trackOffset is checked for null.
	 */
	public Task()
	{
		trackOffset = null;
		windSpeed = null;
		speed = null;
		windDirection = null;
		glideSpeed = null;
		defaultGlideSpeed = null;
		extraCounter = null;
	}

	/**
	 * Sums the lengths of consecutive legs in list order, so an empty or one-point list gives 0.
	 * For example, legs of 10 km and 15 km give 25 km.
	 */
	public static double routeDistance(final List<Waypoint> aList, final Ellipsoid aEllipsoidModel)
	{
		Waypoint last = null;
		double distance = 0.0;
		for (final Waypoint wp : aList)
		{
			if (last != null)
			{
				distance += aEllipsoidModel.distanceBetween(last, wp);
			}
			last = wp;
		}
		return distance;
	}

	/**
	 * Accepts the triangle only if every side is at least 28% of the perimeter. Sides of 30, 30
	 * and 40 km give shares of 0.30, 0.30 and 0.40 and pass, while 20, 40 and 40 km fail on 0.20.
	 * The tests are written as negated >= so that a zero perimeter, which makes each share NaN,
	 * returns false.
	 */
	public static boolean isValidTriangle(final Waypoint aPoint1, final Waypoint aPoint2, final GeoPoint aPoint3, final Ellipsoid aEllipsoidModel)
	{
		double dist1 = aEllipsoidModel.distanceBetween(aPoint1, aPoint2);
		double dist2 = aEllipsoidModel.distanceBetween(aPoint2, aPoint3);
		double dist3 = aEllipsoidModel.distanceBetween(aPoint3, aPoint1);
		double distSum = dist1 + dist2 + dist3;

		if (!(dist1 / distSum >= 0.28))
		{
			return false;
		}
		if (!(dist2 / distSum >= 0.28))
		{
			return false;
		}
		if (!(dist3 / distSum >= 0.28))
		{
			return false;
		}

		return true;
	}

	/**
	 * Returns the waypoint with the smallest radius among those whose range contains the position,
	 * or null if none does. Because the comparison is >=, a later waypoint wins a tie.
	 */
	public Waypoint findPointAt(final double aLatitude, final double aLongitude)
	{
		Waypoint found = null;
		for (final Waypoint wp : points)
		{
			if (wp.isWithinRange(aLatitude, aLongitude, geo))
			{
				if (found == null || found.radius >= wp.radius)
				{
					found = wp;
				}
			}
		}
		return found;
	}

	public Waypoint findPointAtFix(final GeoPoint fix)
	{
		return findPointAt(fix.latitude, fix.longitude);
	}

	/**
	 * Stores a new Waypoint built from aPoint rather than aPoint itself, so callers must use the
	 * returned object for identity checks such as target == wp or removePoint. A missing name
	 * becomes "#WP", and refreshTarget then re-resolves target, which picks the first point when
	 * none was set.
	 */
	public Waypoint addPoint(final Waypoint aPoint)
	{
		if (aPoint == null)
		{
			return null;
		}
		final Waypoint result = new Waypoint(aPoint);
		if (result.name == null)
		{
			result.name = "#WP";
		}
		points.add(result);
		refreshTarget();
		return result;
	}

	/**
	 * Works like findPointAt but only considers waypoints with an equal name (null matches null)
	 * located at the given coordinates. The smallest radius wins, and ties go to the later entry.
	 */
	public Waypoint findNamedPoint(final String aName, final double aLat, final double aLon)
	{
		Waypoint found = null;
		for (final Waypoint wp : points)
		{
			if (Objects.equals(wp.name, aName))
			{
				if (wp.isAt(aLat, aLon))
				{
					if (found == null || found.radius >= wp.radius)
					{
						found = wp;
					}
				}
			}
		}
		return found;
	}

	public List<Waypoint> getPoints()
	{
		return points;
	}

	void setStartTime(final long aStart)
	{
		startTime = aStart;
	}

	/**
	 * Passes the windSpeed holder's value as the second argument, which updateState treats as the
	 * current altitude.
	 */
	public void updateFix(final TrackPoint aFix)
	{
		updateFixWithSpeed(aFix, windSpeed.getValue());
	}

	/**
	 * Does nothing when there are no points. The first fix after a reset seeds lastFix, so the
	 * first glide-ratio step sees no movement, and it also sets the start time and lastPosition.
	 * updateState must run before lastFix and previousFix are overwritten, because it compares the
	 * new fix with them to detect cylinder crossings and altitude loss.
	 */
	public void updateFixWithSpeed(final TrackPoint aFix, final double aSpeed)
	{
		if (points == null || points.size() <= 0)
		{
			return;
		}
		if (lastFix.time == 0)
		{
			lastFix.copyFrom(aFix);
		}
		if (!isStarted())
		{
			setStartTime(aFix.time);
			if (lastPosition == null)
			{
				lastPosition = new GeoPoint();
			}
			lastPosition.latitude = aFix.latitude;
			lastPosition.longitude = aFix.longitude;
		}

		// The countdown to the SSS time of the fix's day (local time), when a start time is set.
		if (sssHour != 0 || sssMinute != 0)
		{
			// A start time of 0:00 counts as unset. For example, a start at 12:30 and a fix at
			// 12:20 local give 600 s. After 12:30 the value turns negative, which the start-gate
			// step in updateState relies on.
			final Calendar start = Calendar.getInstance();
			start.setTimeInMillis(aFix.time);
			start.set(Calendar.HOUR_OF_DAY, sssHour);
			start.set(Calendar.MINUTE, sssMinute);
			start.set(Calendar.SECOND, 0);
			start.set(Calendar.MILLISECOND, 0);
			startTimeRemaining.setValue((start.getTimeInMillis() - aFix.time) / 1000.0);
		}
		updateState(aFix, aSpeed);
		lastFix.copyFrom(aFix);
		previousFix.copyFrom(aFix);
	}

	/**
	 * When aSampledSpeed is false, the fix's own altitude is passed on; otherwise the windSpeed
	 * holder's value is.
	 */
	public void updateFixAuto(TrackPoint aFix, boolean aSampledSpeed)
	{
		double aSpeed = windSpeed.getValue();
		updateFixWithSpeed(aFix, !aSampledSpeed ? aFix.altitude : aSpeed);
	}

	/**
	 * Resolves target to the matching element of points, by identity or by isAtPoint, so a copy or
	 * a persisted position maps onto the stored instance; with no match, target becomes null.
	 * remainingDistance is first set to the full route length. If target is still null and aPoints
	 * is given, the track is replayed through loadPoints. If no target results, the first point is
	 * chosen, and the method either keeps the route length (when no fix has been seen yet) or
	 * reprocesses the last fix.
	 */
	public void setTarget(Waypoint wp, List<IgcReader.IgcPoint> aPoints)
	{
		if (wp != null)
		{
			this.target = wp;
		}
		boolean foundTarget = false;

		if (this.target != null)
		{
			for (final Waypoint w : points)
			{
				if (this.target == w || w.isAtPoint(this.target))
				{
					this.target = w;
					foundTarget = true;
					break;
				}
			}
		}

		remainingDistance.setValue(getRouteDistance());
		if (!foundTarget)
		{
			this.target = null;
		}

		if (this.target == null && aPoints != null)
		{
			loadPoints(aPoints);
		}

		if (this.target != null)
		{
			return;
		}
		if (this.target == null)
		{
			final Iterator<Waypoint> iter = points.iterator();
			if (iter.hasNext())
			{
				this.target = iter.next();
			}
		}
		if (lastFix.time == 0)
		{
			remainingDistance.setValue(getRouteDistance());
		}
		else
		{
			updateFix(lastFix);
		}
	}

	/**
	 * Clears progress and target, then feeds every point through updateFix in order, so the result
	 * matches having received the track live. The points list itself is kept.
	 */
	public void loadPoints(List<IgcReader.IgcPoint> aPoints)
	{
		resetState();
		for (IgcReader.IgcPoint ip : aPoints)
		{
			updateFix(ip);
		}
	}

	/**
	 * Writes count even when points is null, so a reader sees zero. The target is saved only as
	 * coordinates in degrees and is found again by position on reading. Each point's active flag
	 * is written as "enter" or "exit".
	 */
	public void writeTo(final Settings2.Writer aWriter)
	{
		aWriter.putInt("count", this.points != null ? this.points.size() : 0);
		if (this.points == null)
		{
			return;
		}
		if (target != null)
		{
			aWriter.put("target.lat", GeoPoint.toDegrees(target.latitude));
			aWriter.put("target.lon", GeoPoint.toDegrees(target.longitude));
		}
		aWriter.put("name", this.name);
		aWriter.putInt("sss_hour", this.sssHour);
		aWriter.putInt("sss_min", this.sssMinute);
		aWriter.putInt("stop_hour", this.stopHour);
		aWriter.putInt("stop_min", this.stopMinute);
		aWriter.putInt("startgate_count", this.startGateCount);
		aWriter.putInt("startgate_period", this.startGatePeriod);
		aWriter.put("task_type", this.taskType);

		int index = 0;
		for (final Waypoint aWaypoint : this.points)
		{
			aWriter.beginItem("point", index);
			aWriter.put("lat", GeoPoint.toDegrees(aWaypoint.latitude));
			aWriter.put("lon", GeoPoint.toDegrees(aWaypoint.longitude));
			aWriter.put("radius", aWaypoint.radius);
			aWriter.put("alt", aWaypoint.altitude);
			aWriter.put("name", aWaypoint.name);
			aWriter.put("desc", aWaypoint.comment);
			aWriter.put("enter", aWaypoint.active ? "enter" : "exit");
			aWriter.put("sss", aWaypoint.marked);
			++index;
			aWriter.endItem();
		}
	}

	/**
	 * Uses the same keys as writeTo. clearPoints runs first and also nulls name, so a missing
	 * "name" key leaves it null. Missing target keys read as 0. The final refreshTarget maps the
	 * chosen target onto the list or falls back to the first point.
	 */
	public void readFrom(final Settings2.Reader aReader)
	{
		clearPoints();
		this.name = aReader.get("name", this.name);
		this.sssHour = aReader.getInt("sss_hour", this.sssHour);
		this.sssMinute = aReader.getInt("sss_min", this.sssMinute);
		this.stopHour = aReader.getInt("stop_hour", this.stopHour);
		this.stopMinute = aReader.getInt("stop_min", this.stopMinute);
		this.startGateCount = aReader.getInt("startgate_count", this.startGateCount);
		this.startGatePeriod = aReader.getInt("startgate_period", this.startGatePeriod);
		this.taskType = aReader.get("task_type", this.taskType);

		final double aTargetLat = GeoPoint.toRadians(aReader.get("target.lat", 0.0));
		final double aTargetLon = GeoPoint.toRadians(aReader.get("target.lon", 0.0));

		final int count = aReader.getInt("count", 0);
		for (int i = 0; i < count; ++i)
		{
			aReader.beginItem("point", i);
			final Waypoint waypoint = new Waypoint();
			waypoint.latitude = GeoPoint.toRadians(aReader.get("lat", 0.0));
			waypoint.longitude = GeoPoint.toRadians(aReader.get("lon", 0.0));
			waypoint.radius = aReader.get("radius", waypoint.radius);
			// Radii of zero or less are replaced by 400.
			if (waypoint.radius <= 0)
			{
				waypoint.radius = 400.0f;
			}
			waypoint.altitude = aReader.get("alt", waypoint.altitude);

			waypoint.name = aReader.get("name", null);
			waypoint.comment = aReader.get("desc", null);
			// Any value other than "exit", including a missing key, makes the point active.
			waypoint.active = !aReader.get("enter", "enter").equals("exit");
			waypoint.marked = aReader.get("sss", false);
			if (waypoint.isAt(aTargetLat, aTargetLon))
			{
				target = waypoint;
			}
			points.add(waypoint);
			aReader.endItem();
		}

		refreshTarget();
	}

	/**
	 * Moves target to the element after it. If target is the last point, is null or is not in the
	 * list, the iterator is exhausted. In that case aLoop selects the first point; otherwise
	 * target stays as it was. targetReached is cleared whenever target changes.
	 */
	public void nextTarget(boolean aLoop)
	{
		final Iterator<Waypoint> iter = points.iterator();
		while (iter.hasNext())
		{
			final Waypoint wp = iter.next();
			if (target == wp)
			{
				break;
			}
		}
		if (!iter.hasNext())
		{
			if (aLoop)
			{
				final Iterator<Waypoint> first = points.iterator();
				if (first.hasNext())
				{
					target = first.next();
					targetReached = false;
					return;
				}
			}
			return;
		}

		target = iter.next();
		targetReached = false;
	}

	/**
	 * Only a two-point route qualifies, and the fix is the third corner tested by isValidTriangle.
	 */
	public boolean isTriangleClosed(GeoPoint aFix, Ellipsoid aEllipsoidModel)
	{
		if (points == null || points.size() != 2)
		{
			return false;
		}
		final Iterator<Waypoint> iter = points.iterator();
		if (!iter.hasNext())
		{
			return false;
		}
		final Waypoint p1 = iter.next();
		if (!iter.hasNext())
		{
			return false;
		}
		return isValidTriangle(p1, iter.next(), aFix, aEllipsoidModel);
	}

	/**
	 * Converts the millisecond gap from startTime into seconds; for example, 90000 ms gives 90.0.
	 */
	double secondsSince(final long aMillis)
	{
		return (aMillis - startTime) / 1000.0;
	}

	/**
	 * Adds the distance from the fix to target, the leg from target to the following point, and
	 * every later leg. For example, a fix 2 km from target, target to B 5 km and B to C 3 km give
	 * 10 km. As a side effect, nextBearingError gets the bearing to the point after target minus
	 * trackOffset.
	 */
	protected double computeRemainingDistance(TrackPoint aFix)
	{
		final Iterator<Waypoint> iter = points.iterator();
		Waypoint last = target;
		double totalDistance = 0.0;
		if (target != null)
		{
			while (iter.hasNext())
			{
				if (iter.next() == target)
				{
					break;
				}
			}
			totalDistance += geo.distanceBetween(target, aFix);
		}
		if (iter.hasNext())
		{
			last = iter.next();
			double azimuthTo = geo.azimuthTo(aFix, last.latitude, last.longitude);
			double offset = trackOffset != null ? trackOffset.getValue() : 0.0;
			azimuthTo -= offset;
			nextBearingError.setValue(azimuthTo);
			totalDistance += geo.distanceBetween(target, last);
		}
		while (iter.hasNext())
		{
			final Waypoint next = iter.next();
			totalDistance += geo.distanceBetween(last, next);
			last = next;
		}
		return totalDistance;
	}

	/**
	 * Runs once per fix, taking the fix and the value used as current altitude. The first loop
	 * leaves the shared iterator just past target (choosing the first point when target is null)
	 * and remembers the first point or the latest marked point up to target. Every later section
	 * continues from that same iterator, so the order of the sections matters.
	 */
	public void updateState(TrackPoint aFix, double aWindSpeed)
	{
		final Iterator<Waypoint> iter = points.iterator();
		Waypoint nextMarked = null;
		while (iter.hasNext())
		{
			final Waypoint candidate = iter.next();
			if (nextMarked == null || candidate.marked)
			{
				nextMarked = candidate;
			}
			if (target == null)
			{
				target = candidate;
			}
			if (target == candidate)
			{
				break;
			}
		}

		// advance past every point whose enter/exit crossing this fix completes
		while (iter.hasNext())
		{
			// Runs only while a point follows target, so the final point is never passed here.
			// Unmarked exit points advance as soon as the fix is inside range. Unmarked enter
			// points need the fix inside, the previous fix outside, and a previous fix to exist.
			// Marked points wait until the start countdown is absent or not positive, then advance
			// on entering (active) or leaving (inactive) relative to the previous fix.
			boolean condition = target.isWithinRangeOf(aFix, geo);
			boolean lastFixOlder = previousFix.time > 0;
			boolean advance = true;
			if (target.marked)
			{
				if ((!startTimeRemaining.isPresent() || !(startTimeRemaining.getValue() > 0.0)) && lastFixOlder)
				{
					boolean isWithinLastFix = target.isWithinRangeOf(previousFix, geo);
					if (target.active ? !condition || isWithinLastFix : condition || !isWithinLastFix)
					{
						advance = false;
					}
				}
				else
				{
					advance = false;
				}
			}
			else
			{
				boolean isWithinLastFix = target.isWithinRangeOf(previousFix, geo);
				if (!target.active)
				{
					advance = condition;
				}
				else if (!condition || isWithinLastFix || !lastFixOlder)
				{
					advance = false;
				}
			}

			if (!advance)
			{
				break;
			}
			if (!isStarted())
			{
				setStartTime(aFix.time);
			}
			target = iter.next();
			if (target.marked)
			{
				nextMarked = target;
			}
		}

		double distance = 0.0;
		if (target != null)
		{
			distance = geo.distanceBetween(target, aFix);
			distanceToTarget.setValue(distance);
			distanceToRadius.setValue(distance - target.radius);
		}
		else
		{
			distanceToTarget.clearValue();
			distanceToRadius.clearValue();
		}

		// The glide ratio is distance covered over height lost since the previous fix, and it
		// changes only when the position moved and height was lost. For example, 1000 m over 100 m
		// gives 10; otherwise the earlier ratio is kept.
		if (lastFix.latitude != aFix.latitude || lastFix.longitude != aFix.longitude)
		{
			final double traveled = geo.distanceBetween(aFix, lastFix);
			final double loss = lastAltitude - aWindSpeed;
			if (loss > 0.0 && traveled > 0.0)
			{
				glideRatio = traveled / loss;
			}
		}

		if (target != null)
		{
			double bearingError = geo.azimuthTo(aFix, target.latitude, target.longitude) - (trackOffset != null ? trackOffset.getValue() : 0.0);
			this.bearingError.setValue(bearingError);
		}
		else
		{
			bearingError.clearValue();
		}

		// Walks the rest of the route so that nextPoint ends as the final point (or as target when
		// none follows) and nextMarked ends as the latest marked point.
		Waypoint lastPoint = target;
		Waypoint nextPoint = target;
		if (iter.hasNext())
		{
			lastPoint = iter.next();
			if (lastPoint.marked)
			{
				nextMarked = lastPoint;
			}

			double bearingToNext = geo.azimuthTo(aFix, lastPoint.latitude, lastPoint.longitude) - (trackOffset != null ? trackOffset.getValue() : 0.0);
			nextBearingError.setValue(bearingToNext);
			geo.distanceBetween(target, lastPoint);
			nextPoint = lastPoint;
		}
		while (iter.hasNext())
		{
			nextPoint = iter.next();
			if (nextPoint.marked)
			{
				nextMarked = nextPoint;
			}
			geo.distanceBetween(lastPoint, nextPoint);
			lastPoint = nextPoint;
		}

		// Sets targetReached only while target is the final point. Once true, it stays true until
		// target changes or the state is reset.
		if (target != null && nextPoint == target)
		{
			if (!targetReached)
			{
				targetReached = target.isWithinRangeOf(aFix, geo);
			}
		}
		else
		{
			targetReached = false;
		}

		// targetGlideSpeed holds the remaining route distance. firstRemainingDistance captures the
		// first value after a reset, and maxProgress keeps the largest reduction from it, so
		// moving away never lowers progress. For example, a first value of 50 km and a current 42
		// km give 8 km.
		double targetGlideSpeed = computeRemainingDistance(aFix);
		if (firstRemainingDistance < 0.0)
		{
			firstRemainingDistance = targetGlideSpeed;
		}
		if (maxProgress.getValue() < firstRemainingDistance - targetGlideSpeed)
		{
			maxProgress.setValue(firstRemainingDistance - targetGlideSpeed);
		}

		// Average speed is best progress over seconds since start; for example, 8000 m in 1000 s
		// gives 8. estimatedTimeRemaining divides the remaining distance by that speed, which
		// yields an infinite value when the average is 0.
		if (isStarted())
		{
			final double secondsSince = secondsSince(aFix.time);
			elapsedTime.setValue(secondsSince);
			averageSpeed.setValue(secondsSince == 0.0 ? 0.0 : maxProgress.getValue() / secondsSince);
			estimatedTimeRemaining.setValue(targetGlideSpeed / averageSpeed.getValue());
		}

		remainingDistance.setValue(targetGlideSpeed);
		glideRatioHistory.setValue(glideRatio >= 0.0 ? glideRatio : glideRatioHistory.getValue());

		double glideTrackAngle = target == null ? 0.0 : geo.azimuthTo(aFix, target.latitude, target.longitude);

		// Uses glideSpeed, or defaultGlideSpeed when glideSpeed is not positive. The margin is
		// current altitude minus target altitude plus glideCalc's projection over the distance to
		// target, with windDirection turned by π radians. The margin is cleared when there is no
		// positive speed or no target.
		if (target != null)
		{
			double speed = glideSpeed.getValue();
			if (speed <= 0.0)
			{
				speed = defaultGlideSpeed.getValue();
			}
			if (speed > 0.0)
			{
				double v10 = glideCalc.projectedValue(distance, speed, glideTrackAngle, this.speed.getValue(), windDirection.getValue() + 3.141592653589793);
				altitudeMargin.setValue(aWindSpeed - target.altitude + v10);
			}
			else
			{
				altitudeMargin.clearValue();
			}
		}
		else
		{
			altitudeMargin.clearValue();
		}

		// Applies the same projection over the whole remaining distance to give the margin at the
		// final point, while nextGlideMargin uses projectedValueFromRange, which takes no glide
		// speed. Because nextPoint starts at target, it is null only when target is.
		if (nextPoint != null)
		{
			double speed = glideSpeed.getValue();
			if (speed <= 0.0)
			{
				speed = defaultGlideSpeed.getValue();
			}
			double v8 = glideCalc.projectedValue(remainingDistance.getValue(), speed, glideTrackAngle, this.speed.getValue(), windDirection.getValue() + 3.141592653589793);
			nextAltitudeMargin.setValue(aWindSpeed - nextPoint.altitude + v8);
			nextGlideMargin.setValue(aWindSpeed - nextPoint.altitude + glideCalc.projectedValueFromRange(remainingDistance.getValue(), glideTrackAngle, this.speed.getValue(),
					windDirection.getValue() + 3.141592653589793));
		}
		else
		{
			nextAltitudeMargin.clearValue();
			nextGlideMargin.clearValue();
		}

		// Computes the height above the final point, and remainingGlideRatio is remaining distance
		// over that height, or 0 when the heights are equal. timeToGoal is the distance short of
		// the final cylinder over the same height, e.g. (20000 - 400) / 1000 = 19.6, or
		// Double.MAX_VALUE when the height difference is zero.
		double remainingLoss = (aWindSpeed - (nextPoint != null ? nextPoint.altitude : 0.0));
		remainingGlideRatio.setValue(remainingLoss == 0.0 ? 0.0 : targetGlideSpeed / remainingLoss);

		double timeToGoalValue = Double.MAX_VALUE;
		if (nextPoint != null)
		{
			if (remainingLoss != 0.0)
			{
				timeToGoalValue = (targetGlideSpeed - nextPoint.radius) / remainingLoss;
			}
		}
		else if (remainingLoss != 0.0)
		{
			timeToGoalValue = targetGlideSpeed / remainingLoss;
		}
		timeToGoal.setValue(timeToGoalValue);

		double v1 = 0.0;
		// A negative countdown means the start time has passed, so up to startGateCount periods of
		// startGatePeriod minutes are added while it stays negative. For example, -1000 s with two
		// 15-minute gates becomes -100 and then 800. The distance from the marked point's cylinder
		// edge divided by the seconds left (e.g. 800 m over 800 s gives 1.0) goes to timeAtGate,
		// which is cleared when the result is not positive.
		if (nextMarked != null)
		{
			double distanceToMarker = geo.distanceBetween(nextMarked, aFix);
			double radiusDiff = Math.abs(distanceToMarker - nextMarked.radius);
			if (startTimeRemaining.isPresent())
			{
				double timer = startTimeRemaining.getValue();
				if (timer < 0.0)
				{
					for (int i = 0; i < startGateCount; ++i)
					{
						if (timer < 0.0)
						{
							timer += startGatePeriod * 60;
						}
					}
				}
				if (timer > 0.0)
				{
					v1 = radiusDiff / timer;
				}
			}
		}
		if (v1 > 0.0)
		{
			timeAtGate.setValue(v1);
		}
		else
		{
			timeAtGate.clearValue();
		}
		// Kept so the next fix can compute the height lost.
		lastAltitude = aWindSpeed;
	}

	/**
	 * Before removing the point, moves target off it: forward first, backward if it was the last
	 * point, or to null when it was the only point. refreshTarget then re-resolves target and
	 * replays the last fix, but only if a fix has been seen.
	 */
	public void removePoint(final Waypoint aPoint)
	{
		if (aPoint == null)
		{
			return;
		}
		if (target == aPoint)
		{
			nextTarget(false);
		}
		if (target == aPoint)
		{
			previousTarget();
		}
		if (target == aPoint && points.size() == 1)
		{
			target = null;
		}
		points.remove(aPoint);
		if (lastFix.time > 0)
		{
			refreshTarget();
		}
	}

	/**
	 * A startTime of -1 marks the task as not started, and resetState restores that value.
	 */
	public boolean isStarted()
	{
		return startTime != -1L;
	}

	public boolean isTargetReached()
	{
		return targetReached;
	}

	public boolean containsPoint(final Waypoint aPoint)
	{
		for (final Waypoint wp : points)
		{
			if (wp.isAtPoint(aPoint))
			{
				return true;
			}
		}
		return false;
	}

	public void refreshTarget()
	{
		setTarget((Waypoint) null, (List<IgcReader.IgcPoint>) null);
	}

	/**
	 * Passes lastAltitude as the altitude, so no height loss is seen and the glide ratio is left
	 * unchanged.
	 */
	public void reprocessLastFix()
	{
		if (lastFix.time != 0)
		{
			updateState(lastFix, lastAltitude);
		}
	}

	/**
	 * Clears progress, timing, target and name but keeps points and the task settings. Setting
	 * firstRemainingDistance to -1 makes the next update take a new baseline.
	 */
	public void resetState()
	{
		targetReached = false;
		startTime = -1;
		name = null;
		firstRemainingDistance = -1.0;
		distanceToTarget.setValue(0.0);
		distanceToRadius.setValue(0.0);
		maxProgress.setValue(0.0);
		elapsedTime.setValue(0.0);
		averageSpeed.setValue(0.0);
		estimatedTimeRemaining.setValue(0.0);
		remainingDistance.setValue(0.0);
		nextBearingError.setValue(0.0);
		target = null;
	}

	/**
	 * Empties the route and restores the default start-gate, task-type and time settings.
	 */
	public void reset()
	{
		this.points.clear();
		this.resetState();
		this.startGateCount = 1;
		this.startGatePeriod = 15;
		this.taskType = "crosscountry";
		this.sssHour = 0;
		this.sssMinute = 0;
		this.stopHour = 0;
		this.stopMinute = 0;
	}

	public void clearPoints()
	{
		this.points.clear();
		resetState();
	}

	/**
	 * Picks the point before target. If target is first, nothing changes; if target is null or not
	 * in the list, the last point is chosen.
	 */
	public void previousTarget()
	{
		Waypoint result = null;
		for (final Waypoint wp : points)
		{
			if (target == wp)
			{
				break;
			}
			result = wp;
		}
		if (result == null)
		{
			return;
		}
		target = result;
		targetReached = false;
	}

	public final Waypoint getFirstPoint()
	{
		if (points == null || points.size() <= 0)
		{
			return null;
		}
		// Iterating the CopyOnWriteArrayList works on a snapshot, so concurrent edits do not
		// disturb it.
		final Iterator<Waypoint> iter = points.iterator();
		return iter.hasNext() ? iter.next() : null;
	}

	public final Waypoint getLastPoint()
	{
		if (points == null || points.size() <= 0)
		{
			return null;
		}
		final Iterator<Waypoint> iter = points.iterator();
		Waypoint wp = null;
		while (iter.hasNext())
		{
			wp = iter.next();
		}
		return wp;
	}

	public double getRouteDistance()
	{
		return routeDistance(points, geo);
	}

	public String name;
	/**
	 * CopyOnWriteArrayList gives each iterator a fixed snapshot, so the single-pass walks in this
	 * class are not disturbed by additions or removals made elsewhere.
	 */
	public List<Waypoint> points = new CopyOnWriteArrayList<>();
	/**
	 * Stays negative until the first remaining distance after a reset is recorded.
	 */
	double firstRemainingDistance = -1.0;
	public GeoPoint lastPosition = null;
	private long startTime = -1L;
	public Waypoint target = null;
	/**
	 * A time of 0 means no fix has been processed yet.
	 */
	private final TrackPoint lastFix = new TrackPoint();
	/**
	 * Holds the fix before the current one during updateState. Its time stays 0 until the first
	 * fix is stored, which blocks crossing-based advances.
	 */
	private final TrackPoint previousFix = new TrackPoint();
	private boolean targetReached = false;
	public ParabolaModel glideCalc = new ParabolaModel();
	public String taskType = "crosscountry";
	/**
	 * Holds the altitude value of the previous fix, which the glide ratio needs.
	 */
	double lastAltitude = 0.0;
	double glideRatio = 0.0;
	public int sssHour = 0;
	public int sssMinute = 0;
	public int stopHour = 0;
	public int stopMinute = 0;
	public int startGateCount = 1;
	public int startGatePeriod = 15;
	public final ValueHolder startTimeRemaining = new ValueHolder();
	public final ValueHolder timeAtGate = new ValueHolder();
	public final ValueHolder lastLegTime = new ValueHolder();
	public final ValueHolder distanceToTarget = new ValueHolder();
	public final ValueHolder distanceToRadius = new ValueHolder();
	public final ValueHolder bearingError = new ValueHolder();
	public final ValueHolder nextBearingError = new ValueHolder();
	public final ValueHolder elapsedTime = new ValueHolder();
	public final ValueHolder maxProgress = new ValueHolder();
	public final ValueHolder estimatedTimeRemaining = new ValueHolder();
	public final ValueHolder averageSpeed = new ValueHolder();
	public final ValueHolder altitudeMargin = new ValueHolder();
	public final ValueHolder nextAltitudeMargin = new ValueHolder();
	public final ValueHolder nextGlideMargin = new ValueHolder();
	public final ValueHolder glideRatioHistory = new ValueHolder();
	public final ValueHolder remainingGlideRatio = new ValueHolder();
	public final ValueHolder timeToGoal = new ValueHolder();
	public final ValueHolder remainingDistance = new ValueHolder();
	protected Ellipsoid geo = new Wgs84();
	protected final ValueHolder trackOffset;
	final ValueHolder windSpeed;
	final ValueHolder speed;
	final ValueHolder windDirection;
	final ValueHolder glideSpeed;
	protected final ValueHolder defaultGlideSpeed;
	final ValueHolder extraCounter;
}
