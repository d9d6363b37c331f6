/*
 * Static helpers for current epoch seconds, id lookups by uid, uid token creation, and text
 * formatting and parsing of dates, durations and scores. Formatting uses Locale.US, so digits and
 * decimal points do not depend on the device locale.
 */
package altair.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import java.util.Locale;

import app.altair.AltAir;

public class TimeUtils {
	/**
	 * Value that getString returns for SQL NULL, so string fields read back as null.
	 */
	public static final String nullString = null;
	/**
	 * the Java way of current time
	 */
	public static long nowSeconds() {
		return System.currentTimeMillis() / 1000L;
	}
	public static long maxId( final SQLiteDatabase db ) {
		// Reads the largest id of the pilot table only, and returns -1 when the query yields no
		// row.
		final String query = "select max(id) from pilot";
		Cursor cursor = db.rawQuery(query, null);
		if( cursor.moveToFirst() == false ) {
			cursor.close();
			return -1;
		}
		long result = cursor.getLong(0);
		cursor.close();
		return result;
	}

	public static long findIdByUid(final SQLiteDatabase db, final String table, final String uid) {
		// Matches uid without regard to case and returns the id of the first matching row, or -1
		// when there is none; SyncedRecord.save takes -1 to mean insert rather than update.
		final String query = "select id from " + table + " where upper(uid) = upper(?)";
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(uid) });
		if( cursor.moveToNext() == false ) {
			cursor.close();
			return -1;
		}	
		long result = cursor.getLong(0);
		cursor.close();
		return result;
	}
	/**
	 * @brief Get epoch time in seconds from android time handling class.
	 */
	public static long toEpochSeconds( final android.text.format.Time time ) {
		return time.toMillis(true)/1000;
	}
	public static String formatOneDecimal(float score) {
		return String.format(Locale.US, "%.1f", score );
	}
	public static String formatDuration(long duration) {
		// Examples: 3725 gives 1:02:05, 125 gives 2:05, 45 gives 45, and zero or a negative value
		// gives 0.
		if( duration >= 3600 )
			return String.format(Locale.US, "%d:%02d:%02d", 
				duration / 3600, duration % 3600 / 60, duration % 60);
		else if( duration >= 60 )
			return String.format(Locale.US, "%d:%02d", 
				duration % 3600 / 60, duration % 60);
		else if( duration > 0 )
			return String.format(Locale.US, "%d", duration % 60);
		else
			return "0";
	}
	public static String makeToken(String salt) {

		// The token depends only on the salt and the current second, hashed by
		// AltAir.md5HexString.
		return AltAir.md5HexString(salt + " some text " + 
			TimeUtils.nowSeconds());
	}
	public static int parseDuration(String str) {
		int result = 0;
		// Splits on colons and reads h:m:s, m:s or s, so 1:02:05 gives 3725. Chunks beyond the
		// third are ignored, and an empty or non-numeric chunk makes Integer.parseInt throw
		// NumberFormatException.
		String[] str_chunks = str.trim().split(":");
		if( str_chunks.length > 2 ) {
			result += Integer.parseInt(str_chunks[0].trim()) * 3600;
			result += Integer.parseInt(str_chunks[1].trim()) * 60;
			result += Integer.parseInt(str_chunks[2].trim());
		}
		else if( str_chunks.length > 1 ) {
			result += Integer.parseInt(str_chunks[0].trim()) * 60;
			result += Integer.parseInt(str_chunks[1].trim());
		}
		else if( str_chunks.length > 0 )
			result += Integer.parseInt(str_chunks[0].trim());		
		return result;
	}
	/**
	 * @return current time as seconds since the epoch
	 */
	public static long currentSeconds() {
		return System.currentTimeMillis() / 1000;
	}
	public static String formatRounded(float score) {
		return String.format(Locale.US, "%.0f", score );
	}
	public static String formatDate(long epochSeconds) {
		Time time = new Time();
		// Time.set takes milliseconds and fills the fields in the Time's default time zone; month
		// is 0-based, hence the +1.
		time.set(epochSeconds*1000);
		String formatted = 
		String.format(Locale.US, "%04d-%02d-%02d",
			time.year, time.month+1, time.monthDay);
		return formatted;
	}
	public static long unixSeconds() {
		return System.currentTimeMillis()/1000;
	}
	public static String formatDateTime(long epochSeconds) {
		Time time = new Time();
		time.set(epochSeconds*1000);
		String formatted = 
		String.format(Locale.US, "%04d-%02d-%02d %02d:%02d",
			time.year, time.month+1, time.monthDay, time.hour, time.minute);
		return formatted;
	}
	public static Time toTime(long epochSeconds) {
		Time time = new Time();
		time.set(epochSeconds*1000);
		return time;
	}
}
