/*
 * Parses IGC flight logs line by line into IgcPoint records and appends them to the caller's list
 * in file order. Date header lines set a Date shared across the whole read, and each later B fix
 * combines that date with its own time of day.
 */
package app.coord;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

public class IgcReader {
	/**
	 * A track point that adds barometric altitude and true airspeed.
	 */
	public static class IgcPoint extends TrackPoint {
		public float pressureAltitude;
		public float trueAirspeed;
		
		public IgcPoint() {
			pressureAltitude = 0;
			trueAirspeed = 0;
		}

		/**
		 * Copy constructor.
		 */
		public IgcPoint(IgcPoint point) {
			super.copyFrom(point);
			pressureAltitude = point.pressureAltitude;
			trueAirspeed = point.trueAirspeed;
		}

		public IgcPoint duplicate() {
			return new IgcPoint(this);
		}

		public void copyFrom(IgcPoint point) {
			super.copyFrom(point);
			pressureAltitude = point.pressureAltitude;
			trueAirspeed = point.trueAirspeed;
		}

		/**
		 * copy and clone both go through duplicate, so every copy of an IgcPoint keeps the two
		 * extra fields.
		 */
		@Override
		public TrackPoint copy() {
			return duplicate();
		}

		@Override
		public Object clone() {
			return duplicate();
		}
	}
		
	/**
	 * Starts from the current date, so fixes before any date header fall on today. A non-numeric
	 * record field throws NumberFormatException. Returns false only when the list is still empty
	 * after reading.
	 */
	public static boolean readIgc(InputStream in, List<IgcPoint> track) 
			throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		Date date = new Date();
		int remoteOffset =  date.getTimezoneOffset() * 60 * 1000;

		while((line = reader.readLine()) != null) {			
			if(line.length() >= 35 && line.charAt(0) == 'B') {
				IgcPoint point = new IgcPoint();
				int hour = Integer.parseInt(line.substring(1, 3));
				int minute = Integer.parseInt(line.substring(3, 5));
				int second = Integer.parseInt(line.substring(5, 7));
				date.setHours(hour);				
				date.setMinutes(minute);
				date.setSeconds(second);
				/* date increments amount of ms passed from 1970 01 01 */
				remoteOffset = date.getTimezoneOffset() * 60 * 1000;
				point.time = date.getTime() - remoteOffset;
				// For latitude 4512345N: 45 degrees plus 12 and 345/1000 minutes gives 45 +
				// 12.345/60 = 45.20575 degrees. S and W flip the sign.
				double deg = Integer.parseInt(line.substring(7, 9));
				double min = Integer.parseInt(line.substring(9, 11));
				min += Integer.parseInt(line.substring(11, 14)) / 1000.0; //frac
				deg += min / 60;
				point.latitude = Math.toRadians(deg);
				if(line.charAt(14) == 'S')
					point.latitude *= -1; 
				deg = Integer.parseInt(line.substring(15, 18));
				min = Integer.parseInt(line.substring(18, 20));
				min += Integer.parseInt(line.substring(20, 23)) / 1000.0; // frac
				deg += min / 60;
				point.longitude = Math.toRadians(deg);
				if(line.charAt(23) == 'W')
					point.longitude *= -1;
				if(line.length() > 30)
					point.pressureAltitude = Integer.parseInt(line.substring(25, 30));
				if(line.length() >= 35)
					point.altitude = Integer.parseInt(line.substring(30, 35));//GNSS alt
				if(line.length() >= 38)
					point.trueAirspeed = Integer.parseInt(line.substring(35, 38)) / 3.6f; // km/h to m/s, as the live fix has it
				track.add(point);
				
			} else if(line.length() >= 16
					&& line.substring(0, 9).equals("HFDTEDATE")) {
				int day = Integer.parseInt(line.substring(10, 12));
				int month = Integer.parseInt(line.substring(12, 14));
				int year = Integer.parseInt(line.substring(14, 16));
				// Setting day 1 first stops setMonth from rolling over when the current day does
				// not exist in the new month. setYear counts from 1900, so two-digit years land in
				// the 2000s.
				date.setDate(1);
				date.setYear(year + 2000 - 1900);
				date.setMonth(month-1);
				date.setDate(day);
			} else if(line.length() >= 11 && 
					(line.substring(0, 5).equals("HFDTE") || 
					line.substring(0, 5).equals("HPDTE"))) {
				// Shorter header form with the DDMMYY digits straight after the five-letter
				// prefix.
				int day = Integer.parseInt(line.substring(5, 7));
				int month = Integer.parseInt(line.substring(7, 9));
				int year = Integer.parseInt(line.substring(9, 11));
				date.setDate(1);
				date.setYear(year + 2000 - 1900);
				date.setMonth(month-1);
				date.setDate(day);
			}
		}
		reader.close();
		in.close();
		if(track.size() <= 0)
			return false;	
		return true;
	}
	
	public static boolean readIgc(String filename, List<IgcPoint> track) 
			throws IOException {
		if(track == null)
			Log.e("IGC", "track is null");
		InputStream in = new FileInputStream(filename);
		try {
			return readIgc(in, track);
		} finally {
			in.close();
		}
	}
}
