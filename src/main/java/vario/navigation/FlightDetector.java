/*
 * Detects takeoff and landing from a stream of timestamped position fixes with a state machine,
 * and reports the flight to a listener. NextPoint drives everything: each fix with a new time is
 * classed as flying or not by isFly, which also refreshes the speed and altitude deltas that later
 * checks read. Per-state counters then move the state from IDLE through START_CONFIRMATION and
 * FLYING to FINISHING and FINISHED. Fixes seen before the start is confirmed are buffered and
 * replayed to the listener once it is, so the reported flight begins before the confirmation.
 */
package vario.navigation;

import android.util.Log;

import gps.IGC;
import gps.point;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlightDetector
{
	
	public interface OnFlightListener
	{
		void onFlightStarted(IGC.igc_point p);
		void onFlightPoint(IGC.igc_point p);
		void onFlightFinish();
	}
	
	enum STATE
	{
		IDLE, START_CONFIRMATION, FLYING, FINISHING, FINISHED
	}

	public static final int FINISH_DETECT_TIME_DEFAULT = 60;
	final int FLIGHT_DETECT_POINT_COUNT = 3;
	final int FLIGHT_DETECT_TIME = 30;
    protected final int FINISH_DETECT_POINT_COUNT = 3;
    /**
     * Seconds the fixes must stay non-flying in FINISHING before the flight ends; multiplied by
     * 1000 because fix times are milliseconds.
     */
    protected int FINISH_DETECT_TIME = FINISH_DETECT_TIME_DEFAULT;
	/**
	 * Limits for the pre-start buffer: clear keeps fixes at most 30 seconds older than the current
	 * one, and no more than 10 of them.
	 */
	final int BEFORE_START_TIME = 30;
	final int BEFORE_START_POINTS_COUNT = 10;
	
	final IGC.igc_point prev = new IGC.igc_point();
	final IGC.igc_point start = new IGC.igc_point();
	final IGC.igc_point finish = new IGC.igc_point();
	
    protected int flight_point_count = 0;
    protected int no_flight_point_count = 0;
    protected double from_start_time = 0;
	long no_flight_start_time = 0;
	
	List<IGC.igc_point> from_start_points = new CopyOnWriteArrayList<>();
	
	/**
	 * Reused for every fix, so add stores copies to keep buffered entries from being overwritten.
	 */
	final IGC.igc_point cur_point = new IGC.igc_point();
		
	OnFlightListener onFlightListener = null;
	
	double speed = 0.f;
	double distance = 0;
	double alt = 0;
	double abs_alt = 0;
	
	STATE state = STATE.IDLE;
	boolean continueFlight = false;
	/**
	 * Set once onFlightStarted has fired so that it fires at most once; continueFlight(point) sets
	 * it to suppress the event for a resumed flight.
	 */
	boolean was_started_event = false;
	
	public float alt_max = 0; 
	public float alt_min = 0;
	boolean alt_min_set = false;
	public float alt_dif = 0;

    public FlightDetector() {}

    public void setOnFlightListener( OnFlightListener onFlightListener )
	{
		this.onFlightListener = onFlightListener;
	}
	
	public boolean isStarted()
	{
		return state == STATE.FLYING || state == STATE.FINISHING;
	}

	public IGC.igc_point getStart()
	{
		return start;
	}

	protected void setStart( point p )
	{
		start.set(p);
	}
	
	/**
	 * Clears the start time and prunes the buffer; the state is left unchanged, so callers set it
	 * themselves.
	 */
	protected void resetStart()
	{
		start.time = 0;
		flight_point_count = 0;
		clear();
	}

	public IGC.igc_point getFinish()
	{
		return finish;
	}

	/**
	 * Returns counters and state to IDLE; the buffer, was_started_event and the altitude extremes
	 * are kept.
	 */
	void reset()
	{
		start.time =  0;
		flight_point_count = 0;
		no_flight_point_count = 0;
		from_start_time = 0;
		no_flight_start_time = 0;
		state = STATE.IDLE;
	}
	
	void clear()
	{
		// Iterating a copy-on-write list walks a snapshot, so removing entries inside the loop is
		// allowed.
		for( IGC.igc_point p : from_start_points )
		{
			if( ( cur_point.time - p.time ) > BEFORE_START_TIME*1000 )
			{
				from_start_points.remove( p );
			}
		}

		while( from_start_points.size() > BEFORE_START_POINTS_COUNT ) from_start_points.remove( 0 );
	}
	
	void add( IGC.igc_point p, float abs_alt, float tas )
	{
        IGC.igc_point tmp = new IGC.igc_point();
		tmp.set( p );
		tmp.baro_alt = abs_alt;
		tmp.tas = tas;
		from_start_points.add( tmp );
	}

    public void setDetectFinishParams( int finish_detect_time )
	{
		FINISH_DETECT_TIME = finish_detect_time;
	}
	
	/**
	 * Stores speed (distance per second between prev and p) and the altitude deltas in fields that
	 * isMovementDetected and the FINISHING branch read afterwards, so it must run before them.
	 */
	boolean isFly( IGC.igc_point p )
	{
		distance = prev.distance( p );
		speed = ( distance != 0 ? distance : 0 ) / ( ( p.time - prev.time ) / 1000d );
		alt = p.alt - prev.alt;
		abs_alt = p.baro_alt - prev.baro_alt;
		
		// Example: fixes 1000 ms and 3 units apart give speed 3, and an altitude change of 0.6
		// then counts as flying, as does speed 1 with a 2.5 climb. Once three points are counted,
		// speed 2 alone, or any speed with a change of 2, is enough.
		return ( speed >= 2 && ( Math.max( Math.abs( alt ), Math.abs( abs_alt ) ) >= 0.5 || flight_point_count >= FLIGHT_DETECT_POINT_COUNT ) ) ||
				( ( speed >= 0.5 || flight_point_count >= FLIGHT_DETECT_POINT_COUNT ) && ( Math.abs( alt ) >= 2 || Math.abs( abs_alt ) >= 2 ) );
	}
	
	boolean isMovementDetected()
	{
		return speed >= 5;
	}
	
	boolean isStartConfirmed()
	{
		return ( flight_point_count >= FLIGHT_DETECT_POINT_COUNT && from_start_time >= FLIGHT_DETECT_TIME );
	}
	
	boolean isStartDetected()
	{
		return ( flight_point_count >= FLIGHT_DETECT_POINT_COUNT );
	}
	
	boolean isFinishDetected()
	{
		// True only after three non-flying points, a confirmed start, and FINISH_DETECT_TIME
		// seconds since the first non-flying fix.
		return ( no_flight_point_count >= FINISH_DETECT_POINT_COUNT && flight_point_count >= FINISH_DETECT_POINT_COUNT &&
                isStartConfirmed() && no_flight_start_time != 0 && ( cur_point.time - no_flight_start_time ) >= FINISH_DETECT_TIME * 1000 );
	}

	public boolean isFinished()
	{
		return state == STATE.FINISHED;
	}
	
	/**
	 * Only sets a flag; the next NextPoint call applies it, using that fix as the start.
	 */
	public void continueFlight()
	{
		continueFlight = true;
	}

	public void continueFlight( point start_point )
	{
		// Jumps straight to confirmation with was_started_event set, so a resumed flight does not
		// fire onFlightStarted again.
		state = STATE.START_CONFIRMATION;
		start.set( start_point );
		continueFlight = false;
		was_started_event = true;
	}

	public void NextPoint(point p, float abs_alt, float tas)
    {
		if( continueFlight )
        {
			continueFlight( p );
        }
			
		cur_point.set( p );
		cur_point.baro_alt = abs_alt;
		cur_point.tas = tas;
					
		// The first fix seeds prev, so it has an equal time and is skipped below.
		if( prev.time ==  0 ) {
			prev.set( cur_point );
        }
		
		// Fixes with an unchanged time are ignored, which also keeps isFly from dividing by a zero
		// interval.
		if( cur_point.time != prev.time )
		{
			// Seconds since the start fix, or since the previous fix while no start is set.
			from_start_time = ( cur_point.time - ( start.time != 0 ? start.time : prev.time ) )/1000d;
						
			switch( state )
			{
				case FINISHED:
					reset();
					// after the reset the point is handled as in IDLE
				case IDLE:
					add( cur_point, abs_alt, tas );
					
					if( isFly( cur_point ) || isMovementDetected() )
					{
						if( flight_point_count < FLIGHT_DETECT_POINT_COUNT ) flight_point_count++;
						
						// The start is the fix before the first flying one, since that is where
						// movement began.
						if( start.time == 0 ) setStart( prev );
					}
					else
					//отменяем "взлет"
					{
						flight_point_count = 0;
						// resetStart also prunes the buffer to the last 30 seconds and at most 10
						// fixes.
						resetStart();
					}

					if( isStartDetected() )
                    {
						state = STATE.START_CONFIRMATION;
						no_flight_point_count = 0;
					}
					break;
					
				case START_CONFIRMATION:
					add( cur_point, abs_alt, tas );

					if( isFly( cur_point ) )
					{
						if( flight_point_count < FLIGHT_DETECT_POINT_COUNT ) flight_point_count++;
									
						no_flight_point_count = 0;
					}
					else
					{
						// Checked before incrementing, so the fourth consecutive non-flying fix
						// drops back to IDLE; flight_point_count is zeroed on each one, so
						// confirmation needs three flying fixes again.
						if( no_flight_point_count >= FLIGHT_DETECT_POINT_COUNT )
                        {
							resetStart();
							state = STATE.IDLE;
							break;
						}
							
						flight_point_count = 0;
							
						if( no_flight_point_count < FINISH_DETECT_POINT_COUNT ) no_flight_point_count++;
					}
								
					if( isStartConfirmed() )
                    {
						Log.i( "flight", "start");

						// The buffer is replayed and cleared only when a listener is set; the
						// first replayed fix triggers onFlightStarted unless was_started_event is
						// already set.
						if( onFlightListener != null )
                        {
							for( IGC.igc_point pt : from_start_points )
							{
								onFlightPoint( pt );
							}
								
							from_start_points.clear();
						}
						
						state = STATE.FLYING;
					}
					break;
					
				case FLYING:
					onFlightPoint( cur_point );

					if( isFly( cur_point ) )
					{
						if( flight_point_count < FLIGHT_DETECT_POINT_COUNT ) flight_point_count++;
							
						no_flight_point_count = 0;
					}
					else
					{
						flight_point_count = 0;
							
						// The first non-flying fix is remembered as the landing point and as the
						// time the FINISHING wait counts from.
						if( no_flight_point_count == 0 )
                        {
							finish.set( p );
							no_flight_start_time = p.time; 
						}
							
						if( no_flight_point_count < FINISH_DETECT_POINT_COUNT ) no_flight_point_count++;
					}
					
					// Three non-flying fixes in a row enter FINISHING; both counters restart, so
					// three flying fixes are needed to return to FLYING.
					if( no_flight_point_count >= FINISH_DETECT_POINT_COUNT )
                    {
						state = STATE.FINISHING;
						no_flight_point_count = 0;
						flight_point_count = 0;
					}
					break;
			
				case FINISHING:
					onFlightPoint( cur_point );

					// A speed of 4 still counts as flying here, a lower bar than the 5 used by
					// isMovementDetected.
					if( isFly( cur_point ) || speed >= 4 )
					{
						if( flight_point_count < FLIGHT_DETECT_POINT_COUNT ) flight_point_count++;
						no_flight_point_count = 0;
					}
					else
					{
						flight_point_count = 0;
						if( no_flight_point_count < FINISH_DETECT_POINT_COUNT ) no_flight_point_count++;
					}

					if( isStartDetected() )
                    {
						no_flight_point_count = 0;
						no_flight_start_time = 0;
						flight_point_count = 0;
						state = STATE.FLYING;
						break;
					}
					
					// Measured from the first non-flying fix recorded in FLYING, so with the
					// default of 60 a landing is declared 60 seconds after it.
					if( ( cur_point.time - no_flight_start_time ) >= FINISH_DETECT_TIME * 1000 )
                    {
						state = STATE.FINISHED;
						Log.i( "flight", "finish");
								
						if( onFlightListener != null ) onFlightListener.onFlightFinish();
					}
					break;

                default: break;
			}
			
			// prev advances only on fixes with a new time.
			prev.set( cur_point );
		}
	}

	void onFlightPoint( IGC.igc_point p )
    {
		if( onFlightListener != null )
		{
			if( !was_started_event )
			{
				onFlightListener.onFlightStarted( p );
				was_started_event = true;
			}
			onFlightListener.onFlightPoint( p );
		}

		// The altitude extremes cover every point sent through this method, buffered ones
		// included.
		if( alt_max < p.alt ) alt_max = p.alt;
		if( !alt_min_set || alt_min > p.alt )
		{
			alt_min = p.alt;
			alt_min_set = true;
		}
	}

	public long getStartTime()
	{
		return start.time/1000;
	}
	
	public long getFlightTime()
	{
		// Nonzero only in FLYING; FINISHING reports 0.
		return state == STATE.FLYING && start.time != 0 && cur_point.time != 0 ? ( cur_point.time - start.time )/1000 : 0;
	}
	
	public float getStartAlt()
	{
		return start.alt; 
	}

	public float getLandingAlt()
	{
		return finish.alt;
	}

	public IGC.igc_point getStartPoint()
	{
		return start;
	}

	public IGC.igc_point getFinishPoint()
	{
		return finish;
	}

	/**
	 * Reports the finish and clears the start, but leaves the state unchanged.
	 */
	public void stop()
	{
		if( onFlightListener != null ) onFlightListener.onFlightFinish();
		resetStart();
	}
}
