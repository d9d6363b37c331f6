package jk.altair.airspace;

import android.util.Log;

import app.coord.TrackPoint;
import app.coord.IgcReader.IgcPoint;
import geodesy.VincentyGeodesy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State machine that monitors GPS fixes and detects the start and end of a flight.
 *
 * <p>Typical flow:
 * <pre>
 *   IDLE → START_CONFIRMATION → FLYING ⇄ FINISHING → FINISHED → IDLE
 *              |
 *              └────── (back to IDLE if standing still)
 * </pre>
 *
 * <p>Usage: call {@link #processFix(IgcPoint, float, float)} for every new GPS fix.
 * Register a {@link FlightListener} or poll state via {@link #isFlying()} /
 * {@link #isFinished()}.
 */
public class FlightDetector {

    // ── Tuning knobs ────────────────────────────────────────────────────────

    /**
     * Number of consecutive qualifying fixes required to confirm start or finish.
     */
    private final int startConfirmCount = 3, confirmCount = 3;
    private final int defaultHistoryWindow = 30;
    private final int maxMinStartSeconds = 300;
    /**
     * Minimum seconds between takeoff candidate and confirmation.
     */
    private int minStartSeconds = 30;
    /**
     * Seconds of confirmed stillstand before declaring a finish.
     */
    private int finishDelaySeconds = 60;
    /**
     * Maximum age of history entries in seconds, and maximum number of history entries.
     */
    private final int historyAgeSeconds = 30, maxHistorySize = 10;
    /**
     * Counters of consecutive moving and still fixes.
     */
    private int hits = 0, misses = 0;

    // ── Internal state ───────────────────────────────────────────────────────

    private double delay = 0.0;
    /**
     * The time of the first still fix of a possible landing.
     */
    private long landing = 0;
    /**
     * Rolling history of fixes used during the confirmation window.
     */
    private List<IgcPoint> track = new CopyOnWriteArrayList<>();
    /**
     * The current fix with its data.
     */
    private IgcPoint fix = new IgcPoint();
    /**
     * Receives flight start, point and end events.
     */
    private FlightListener listener = null;
    private final IgcPoint previous = new IgcPoint();
    private double speed = 0.0;
    private double stepDistance = 0.0;
    private double altitudeDelta = 0.0;
    private double pressureAltitudeDelta = 0.0;

    /**
     * The current state of the detection.
     */
    private FlightState state = FlightState.IDLE;
    public float min, max, prev;
    private final IgcPoint off = new IgcPoint(), end = new IgcPoint();
    private boolean started = false, notified = false;
    private boolean measured = false;

    public FlightDetector() {
    }


    /**
     * Add a copy of the given fix to the track history.
     */
    private void pushTrackPoint(IgcPoint p, float pressureAltitude, float trueAirspeed) {
        // History gets a copy, so later changes to the caller's fix cannot alter buffered entries;
        // the two float arguments overwrite pressureAltitude and trueAirspeed on the copy only.
        IgcPoint pt = p.duplicate();
        pt.pressureAltitude = pressureAltitude;
        pt.trueAirspeed = trueAirspeed;
        track.add(pt);
    }

    private void notifyActiveFlight(IgcPoint fix) {
        if (listener != null) {
            // onFlightStart fires before the first point; restoreFlightState sets notified, so a
            // restored flight gets points only.
            if (!notified) {
                listener.onFlightStart(fix);
                notified = true;
            }
            listener.onFlightPoint(fix);
        }
        if (!measured) {
            min = fix.altitude;
            max = fix.altitude;
            measured = true;
        }
        if (max < fix.altitude) {
            max = fix.altitude;
        }
        if (min > fix.altitude) {
            min = fix.altitude;
        }
    }

    /**
     * Clear state without notifying the listener. Use for resetting.
     */
    private void reset() {
        // Detection state and notified are cleared; track, end, min and max keep their values
        // until min and max restart at the next flight's first point.
        off.time = 0;
        notified = false;
        measured = false;
        hits = 0;
        misses = 0;
        delay = 0.0;
        landing = 0;
        state = FlightState.IDLE;
    }

    /**
     * Prune track to the tail that lies within the last 30 s of the current fix, keeping at most 10 entries.
     */
    private void pruneTrack() {
        // Removing while iterating is allowed because a CopyOnWriteArrayList iterator walks a
        // snapshot and never throws ConcurrentModificationException.
        for (IgcPoint f : track) {
            // The age limit is in milliseconds: 30 s gives 30000 ms.
            if (fix.time - f.time > historyAgeSeconds * 1000) {
                track.remove(f);
            }
        }
        // After the age cut, the oldest entries are dropped from the head until at most 10 remain.
        while (track.size() > maxHistorySize) {
            track.remove(0);
        }
    }

    // ── Configuration ────────────────────────────────────────────────────────

    public int getFinishDelaySeconds() {
        return finishDelaySeconds;
    }

    /**
     * Set the minimum time delay required to start recording a flight.
     *
     * @param seconds Minimum number of seconds.
     */
    public void setMinStartSeconds(int seconds) {
        // Only 1 to 299 seconds is accepted; other values leave the setting unchanged.
        if (seconds > 0 && seconds < maxMinStartSeconds) {
            minStartSeconds = seconds;
        }
    }

    /**
     * Store the provided location data as the take off data for the flight.
     *
     * @param data An {@link IgcPoint} instance.
     */
    protected void setStartData(IgcPoint data) {
        // The data is copied into off, so the caller may reuse its object.
        off.copyFrom(data);
    }

    // ── Main entry point ─────────────────────────────────────────────────────

    /**
     * Process a new GPS fix through the take off detection state machine.
     *
     * @param data     The current location data with a time stamp.
     * @param pressureAltitude The value stored as pressure altitude in the track history.
     * @param trueAirspeed The value stored as true airspeed in the track history.
     */
    public void processFix(IgcPoint data, float pressureAltitude, float trueAirspeed) {
        // After requestStart the next fix must be a TrackPoint, or the cast throws
        // ClassCastException; it becomes the takeoff point and the detector resumes in
        // START_CONFIRMATION.
        if (started) {
            restoreFlightState((TrackPoint) data);
        }
        fix = data.duplicate();
        // The very first fix only seeds previous and is then dropped by the equal-time check below.
        if (this.previous.time == 0) {
            this.previous.copyFrom(fix);
        }
        // Ignore fixes with the same time stamp as the previous one
        if (fix.time == this.previous.time) {
            // Returning here also keeps isMoving from dividing by a zero time step.
            return;
        }
        // Delay counts from the takeoff candidate once one exists, otherwise from the last fix.
        // Example: off.time 10000 and fix.time 45000 give 35.0 s, enough for the default 30 s
        // minimum.
        double time = (fix.time - (off.time != 0 ? off : this.previous).time);
        delay = time / 1000.0;

        switch (state) {

            // ── Flying: watch for stand still ────────────────────────────────
            case FLYING:
                notifyActiveFlight(fix);
                if (isMoving(fix)) {
                    if (hits < confirmCount) {
                        hits++;
                    }
                    misses = 0;
                } else {
                    hits = 0;
                    // Only the first still fix of a run marks the landing point and time; any
                    // moving fix resets misses, so the next stillstand marks again.
                    if (misses == 0) {
                        // Mark initial stand still
                        end.copyFrom(data);
                        landing = data.time;
                    }
                    if (misses < confirmCount) {
                        misses++;
                    }
                }
                // Check if stand still for a confirmed finish time
                if (misses >= confirmCount) {
                    state = FlightState.FINISHING;
                    hits = 0;
                    misses = 0;
                }
                break;

            // ── Start confirmation ───────────────────────────────────────────
            case START_CONFIRMATION:
                // Keep recent fixes for notification once the start is confirmed
                pushTrackPoint(fix, pressureAltitude, trueAirspeed);

                // isMoving also updates speed, stepDistance, altitudeDelta and pressureAltitudeDelta,
                // which later checks in this call read.
                if (isMoving(fix)) {
                    if (hits < confirmCount) {
                        hits++;
                    }
                    misses = 0;
                } else if (misses < confirmCount) {
                    // Not moving — reset hit counter
                    hits = 0;
                    if (misses < 3) {
                        misses++;
                    }
                } else {
                    // Stand still after some time — reset collected data
                    discardStart();
                    state = FlightState.IDLE;
                    break;
                }

                // Both three moving fixes and at least minStartSeconds since the candidate are
                // required.
                if (isTakeoffConfirmed()) {
                    // A flight is confirmed to have started.
                    Log.i("flight", "start");
                    // Buffered fixes are replayed and cleared only when a listener is set; the
                    // first replayed fix triggers onFlightStart.
                    if (listener != null) {
                        for (IgcPoint f : track) {
                            notifyActiveFlight(f);
                        }
                        track.clear();
                    }
                    state = FlightState.FLYING;
                }
                break;
            case FINISHING:
                notifyActiveFlight(fix);

                // Flight finishing transition to finished (long period of no activity)
                if (!isMoving(fix) && !(speed >= 4.0)) {
                    // Standing still
                    hits = 0;
                    if (misses < confirmCount) {
                        misses++;
                    }
                } else {
                    // Moving again — consider flight still ongoing
                    if (hits < confirmCount) {
                        hits++;
                    }
                    misses = 0;
                }
                // Three moving fixes resume FLYING and clear landing, so a later stillstand marks
                // a new landing point.
                if (hasStableHits()) {
                    misses = 0;
                    landing = 0;
                    hits = 0;
                    state = FlightState.FLYING;
                    break;
                }
                // Time counts from the first still fix seen while flying, not from entering
                // FINISHING. With the default 60 s, a fix at landing + 60000 ms ends the flight.
                if (fix.time - landing >= finishDelaySeconds * 1000) {
                    state = FlightState.FINISHED;
                    Log.i("flight", "finish");
                    if (listener != null) {
                        listener.onFlightEnd();
                    }
                }
                break;

            // ── FINISHED / IDLE: watch for fast movement ─────────────────────
            case FINISHED:
                // Immediately rearm, then handle this fix as an idle one
                reset();
                // fall through
            case IDLE:
                // On fall-through from FINISHED, reset has already set IDLE and cleared the
                // counters for this fix.
                pushTrackPoint(fix, pressureAltitude, trueAirspeed);
                // isMoving runs first, so isHighSpeed reads the speed of this fix.
                if (isMoving(fix) || isHighSpeed()) {
                    if (hits < confirmCount) {
                        hits++;
                    }
                    // Only the first moving fix of a run sets the candidate; the previous fix is
                    // used because movement is measured from it.
                    if (off.time == 0) {
                        // Set the data of the previous fix as the potential take off fix
                        setStartData(this.previous);
                    }
                } else {
                    // Disturbed — discard candidate and restart
                    hits = 0;
                    discardStart();
                }
                if (hasStableHits()) {
                    state = FlightState.START_CONFIRMATION;
                    misses = 0;
                }
                break;
        }
        // Updated after every accepted fix, so isMoving always compares consecutive fixes.
        this.previous.copyFrom(fix);
    }

    /**
     * Restore the flight state depending on the information from the given take off point.
     *
     * @param start The take off point.
     */
    public void restoreFlightState(TrackPoint start) {
        // The flight state has been restored and assume a flight is currently ongoing
        state = FlightState.START_CONFIRMATION;
        off.copyFrom(start);
        started = false;
        notified = true;
    }

    // ── Listener and configuration ───────────────────────────────────────────

    public void setListener(FlightListener l) {
        listener = l;
    }

    public void setFinishDelaySeconds(int seconds) {
        if (seconds > 0 && seconds <= 3600) {
            finishDelaySeconds = seconds;
        }
    }

    // ── State queries and helpers ────────────────────────────────────────────

    public boolean isFlying() {
        // FINISHING still counts as flying until the finish delay has passed.
        return state == FlightState.FLYING || state == FlightState.FINISHING;
    }

    /**
     * Compute speed and deltas between the previous fix and the given one.
     * Speed is in metres/second.
     *
     * @return true if the fix counts as moving
     */
    boolean isMoving(IgcPoint value) {
        stepDistance = VincentyGeodesy.distanceBetween(previous, value);
        double distance = stepDistance != 0 ? stepDistance : 0.0;
        // Example: 30 m between fixes 5000 ms apart gives 6 m/s.
        speed = distance / ((value.time - previous.time) / 1000.0);
        altitudeDelta = value.altitude - previous.altitude;
        pressureAltitudeDelta = value.pressureAltitude - previous.pressureAltitude;

        // At 2 m/s or more, a small change of either altitude is enough
        boolean highSpeed = speed >= 2.0 && (Math.max(Math.abs(altitudeDelta), Math.abs(pressureAltitudeDelta)) >= 0.5 || hits >= confirmCount);
        // From 0.5 m/s, a larger change of either altitude is needed
        boolean lowSpeed = (speed >= 0.5 || hits >= confirmCount) && (Math.abs(altitudeDelta) >= 2.0 || Math.abs(pressureAltitudeDelta) >= 2.0);
        // Example: 2.5 m/s with 0.6 m of climb counts as moving; 1 m/s with 1 m does not. Once
        // hits has reached 3, 2 m/s alone, or a 2 m change at any speed, is enough.
        return highSpeed || lowSpeed;
    }

    /**
     * Return the take off point of the current flight.
     * @return An {@link IgcPoint} instance.
     */
    public IgcPoint getTakeoffPoint() {
        // Returns the internal instance, which changes as later fixes arrive.
        return off;
    }

    protected void discardStart() {
        off.time = 0;
        hits = 0;
        pruneTrack();
    }

    public IgcPoint getLandingPoint() {
        return end;
    }

    boolean isHighSpeed() {
        return speed >= 5.0;
    }

    boolean isTakeoffConfirmed() {
        return hits >= confirmCount && delay >= minStartSeconds;
    }

    boolean hasStableHits() {
        return hits >= confirmCount;
    }

    public boolean isFinished() {
        return state == FlightState.FINISHED;
    }

    public void requestStart() {
        started = true;
    }

    /**
     * Returns the duration of the current flight in seconds, or 0 if not flying
     * or if no start data has been recorded.
     */
    public long getFlightDurationSeconds() {
        // Returns 0 during FINISHING too. Integer division truncates: 90500 ms gives 90 s.
        if (state != FlightState.FLYING || off.time == 0 || fix.time == 0) {
            return 0;
        }
        return (fix.time - off.time) / 1000;
    }

    // ── Enums & interfaces ───────────────────────────────────────────────────

    enum FlightState {
        IDLE, START_CONFIRMATION, FLYING, FINISHING, FINISHED
    }
    public interface FlightListener {
        void onFlightStart(IgcPoint fix);

        void onFlightPoint(IgcPoint fix);

        void onFlightEnd();
    }
}
