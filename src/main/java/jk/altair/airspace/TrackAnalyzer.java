package jk.altair.airspace;

import altair.model.FlightRecord;
import app.coord.IgcReader;
import geodesy.VincentyGeodesy;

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
    public static void analyze( String file_name, FlightRecord flight ) {
        // Nothing is written to flight when the track cannot be loaded.
        List<IgcReader.IgcPoint> points = TrackReader.read(file_name);
        if (points != null)
            analyze(points, flight);
    }

    /**
     *
     * @param   track           track points
     * @param   flight          flight information
     */
    public static void fillFlight( List<IgcReader.IgcPoint> track, FlightRecord flight ) {
        analyze(track, flight);
    }

    public static void analyze( List<IgcReader.IgcPoint> track, FlightRecord flight ) {
        FlightDetector flightDetector = new FlightDetector();

        float min_alt = 0;

        IgcReader.IgcPoint prev = null;
        for (IgcReader.IgcPoint p : track) {
            // detect takeoff
            flightDetector.processFix(p, p.pressureAltitude, p.trueAirspeed) ;
            // start_time is set only once, in seconds, at the first detected takeoff; 0 means not
            // started yet.
            if (flight.startTime == 0 && flightDetector.isFlying()) {
                flight.startTime = flightDetector.getTakeoffPoint().time / 1000;
                flight.startAlt = flightDetector.getTakeoffPoint().altitude;
            }
            if (flight.startTime != 0 && flightDetector.isFinished()) {
                flight.duration = (int)(flightDetector.getLandingPoint().time / 1000 - flight.startTime);
                flight.landingAlt = flightDetector.getLandingPoint().altitude;
            }

            // calculate params
            if (prev == null) {
                min_alt = p.altitude ;
                prev = p ;
                continue;
            }
            // Skipped points leave prev unchanged, so the next point is compared with the last
            // accepted one.
            if (abs( prev.altitude - p.altitude ) / ((p.time - prev.time)/1000) > 60){
                // incorrect measurements
                // average climb/descent can not be more 60m/s (216km/h)
                continue;
            }
            // Between 20 and 60 m/s a point is dropped only when its altitude is exactly 0.
            if (abs( prev.altitude - p.altitude ) / ((p.time - prev.time)/1000) > 20){
                // invalid/incorrect measurements at ground
                if ( p.altitude == 0 )
                    continue;
            }
            if ( flight.altMax < p.altitude )
                flight.altMax = p.altitude ;
            if ( min_alt > p.altitude )
                min_alt = p.altitude ;
            // alt_sum adds up climbs only; descents are ignored.
            if ( prev.altitude < p.altitude )
                flight.altSum += p.altitude-prev.altitude ;
            // distance is the track length in km, as the lists show it
            flight.distance += VincentyGeodesy.distanceBetween(prev, p) / 1000;
            prev = p;
        }
        if ( prev != null ){
            // if no duration - probably it`s keeping in the air
            if (flight.startTime != 0 && flight.duration == 0) {
                flight.duration = (int) (prev.time / 1000 - flight.startTime);
                flight.landingAlt = prev.altitude;
            }
        }
        // min_alt starts from the first point, while alt_max starts from the stored flight value.
        // alt_dif is left unchanged unless positive.
        float alt_dif = flight.altMax - min_alt;
        if ( alt_dif > 0 )
            flight.altDif = alt_dif ;
    }

}
