package vario.navigation;

import gps.IGC;

import java.util.List;

import static java.lang.Math.abs;

/**
 * Flight analyzer.
 * Analyzer of track
 */
public class TrackAnalyzer {

    /**
     *
     * @param   file_name       track filename
     * @param   flight          flight information
     */
    public static void analyze( String file_name, db.Flight flight ) {
        // Nothing is written to flight when the track cannot be loaded.
        List<IGC.igc_point> points = TrackLoader.loadTrack(file_name);
        if (points != null)
            analyze(points, flight);
    }

    /**
     *
     * @param   track           track points
     * @param   flight          flight information
     */
    public static void analyze( List<IGC.igc_point> track, db.Flight flight ) {
        FlightDetector flightDetector = new FlightDetector();

        float min_alt = 0;

        IGC.igc_point prev = null;
        for (IGC.igc_point p : track) {
            // detect takeoff
            flightDetector.NextPoint(p, p.baro_alt, p.tas) ;
            // start_time is set only once, in seconds, at the first detected takeoff; 0 means not
            // started yet.
            if (flight.start_time == 0 && flightDetector.isStarted())
                flight.start_time = flightDetector.getStart().time / 1000;
            if (flight.start_time != 0 && flightDetector.isFinished())
                flight.duration = (int)(flightDetector.getFinish().time / 1000 - flight.start_time);

            // calculate params
            if (prev == null) {
                min_alt = p.alt ;
                prev = p ;
                continue;
            }
            // Skipped points leave prev unchanged, so the next point is compared with the last
            // accepted one.
            if (abs( prev.alt - p.alt ) / ((p.time - prev.time)/1000) > 60){
                // incorrect measurements
                // average climb/descent can not be more 60m/s (216km/h)
                continue;
            }
            // Between 20 and 60 m/s a point is dropped only when its altitude is exactly 0.
            if (abs( prev.alt - p.alt ) / ((p.time - prev.time)/1000) > 20){
                // invalid/incorrect measurements at ground
                if ( p.alt == 0 )
                    continue;
            }
            if ( flight.alt_max < p.alt )
                flight.alt_max = p.alt ;
            if ( min_alt > p.alt )
                min_alt = p.alt ;
            // alt_sum adds up climbs only; descents are ignored.
            if ( prev.alt < p.alt )
                flight.alt_sum += p.alt-prev.alt ;
            prev = p;
        }
        if ( prev != null ){
            // if no duration - probably it`s keeping in the air
            if (flight.start_time != 0 && flight.duration == 0)
                flight.duration = (int) (prev.time / 1000 - flight.start_time);
        }
        // min_alt starts from the first point, while alt_max starts from the stored flight value.
        // alt_dif is left unchanged unless positive.
        float alt_dif = flight.alt_max - min_alt;
        if ( alt_dif > 0 )
            flight.alt_dif = alt_dif ;
    }

}
