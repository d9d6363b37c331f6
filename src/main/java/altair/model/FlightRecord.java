/*
 * Flight row with pilot, start time, duration, distances, altitude statistics, UTC offset and ids
 * of linked rows. The constructor, fillValues and readFields share one default per column: -1 for
 * ids, 0 for counts and distances, and -10000 for altitudes with no reading. Each default is
 * therefore stored as SQL NULL, and NULL reads back as that default. Writes go through
 * SyncedRecord, which also records a cloud_sync entry, and loading goes through readFields.
 */
package altair.model;

import android.content.ContentValues;
import android.database.Cursor;

public class FlightRecord extends SyncedRecord {
	public long pilotId;
	public float distance;
	public long startTime;
	public int duration;
	public float startAlt;
	public float landingAlt;
	public float altMax;
	public float altMin;
	public float altDif;
	public float altSum;
	public float utcOffset;
	public float taskDistance;
	public long gliderId;
	public long startId;
	public long startModeId;
	public long flightModeId;
	public long taskTypeId;
	public long eventId;
	public String comment;
	/**
	 * Shared by all flights and mutable. It sets the offset of new instances, is the value written
	 * as NULL, and is the value returned for NULL, so changing it changes how stored NULL offsets
	 * read back.
	 */
	public static float defaultUtcOffset = 0.f;
	
	/**
	 * Each pair names a column of this table and the table its id refers to; pilot_id is not
	 * listed.
	 */
	public static final String[][] foreignKeys = {
		{"start_id", "start"},
		{"glider_id", "glider"},
		{"start_mode_id", "start_mode"},
		{"flight_mode_id", "flight_mode"},
		{"event_id", "event"},
		{"task_type_id", "task_type"}
	};	
	public FlightRecord() {
		pilotId = -1;
		distance = 0;
		startTime = 0;
		duration = 0;
		utcOffset = defaultUtcOffset;
		// -10000 marks an altitude with no value and is the default fillValues and readFields use
		// for these four columns.
		startAlt = -10000.f;
		landingAlt = -10000.f;
		altMax = -10000.f;
		altMin = -10000.f;
		altDif = 0;
		altSum = 0;
		taskDistance = 0;
		gliderId = -1;
		startId = -1;
		startModeId = -1;
		flightModeId = -1;
		taskTypeId = -1;
		eventId = -1;
	}
	
	@Override
	protected void fillValues(ContentValues values) {
		putLong(values, "pilot_id", pilotId, -1);
		putLong(values, "start_time", startTime, 0);
		putInt(values, "duration", duration, 0);
		putFloat(values, "distance", distance, 0.f);
		putFloat(values, "alt_max", altMax, -10000.f);
		putFloat(values, "alt_min", altMin, -10000.f);
		putFloat(values, "alt_sum", altSum, 0.f);
		putFloat(values, "alt_dif", altDif, 0.f);
		putFloat(values, "task_distance", taskDistance, 0.f);
		putFloat(values, "start_alt", startAlt, -10000.f);
		putFloat(values, "landing_alt", landingAlt, -10000.f);
		putFloat(values, "utc_offset", utcOffset, defaultUtcOffset);
		putLong(values, "start_id", startId, -1); // -1 => none
		putLong(values, "event_id", eventId, -1);
		putLong(values, "start_mode_id", startModeId, -1);
		putLong(values, "flight_mode_id", flightModeId, -1);
		putLong(values, "glider_id", gliderId, -1);
		putLong(values, "task_type_id", taskTypeId, -1);
		// The comment is written as is, so a null comment clears the column.
		values.put("comment", comment);
	}

	@Override
	protected void readFields(Cursor cursor) {
		pilotId = getLong(cursor, "pilot_id", -1);
		startTime = getLong(cursor, "start_time", 0);
		duration = getInt(cursor, "duration", 0);
		distance = getFloat(cursor, "distance", 0);
		altMax = getFloat(cursor, "alt_max", -10000.f);
		altMin = getFloat(cursor, "alt_min", -10000.f);
		altSum = getFloat(cursor, "alt_sum", 0);
		altDif = getFloat(cursor, "alt_dif", 0);
		taskDistance = getFloat(cursor, "task_distance", 0);
		startAlt = getFloat(cursor, "start_alt", -10000.f);
		landingAlt = getFloat(cursor, "landing_alt", -10000.f);
		// Example: with defaultUtcOffset 0, an offset of 2.0 is stored and read as 2.0, while 0 is
		// stored as NULL and read back as whatever defaultUtcOffset holds at read time.
		utcOffset = getFloat(cursor, "utc_offset", defaultUtcOffset);
		startId = getLong(cursor, "start_id", -1);
		eventId = getLong(cursor, "event_id", -1);
		startModeId = getLong(cursor, "start_mode_id", -1);
		flightModeId = getLong(cursor, "flight_mode_id", -1);
		gliderId = getLong(cursor, "glider_id", -1);
		taskTypeId = getLong(cursor, "task_type_id", -1);
		comment = getString(cursor, "comment");
	}
	
	@Override
	public String tableName() {
		return "flight";
	}
	@Override
	public void appendFields(StringBuffer sb, String begin, String separator, String assign) {
		sb.append(begin).append("pilot_id").append(assign).append(pilotId).append(separator);
		sb.append(begin).append("start_time").append(assign).append(startTime).append(separator);
		sb.append(begin).append("duration").append(assign).append(duration).append(separator);
		sb.append(begin).append("distance").append(assign).append(distance).append(separator);
		sb.append(begin).append("alt_max").append(assign).append(altMax).append(separator);
		sb.append(begin).append("alt_sum").append(assign).append(altSum).append(separator);
		sb.append(begin).append("alt_dif").append(assign).append(altDif).append(separator);
		sb.append(begin).append("task_distance").append(assign).append(taskDistance).append(separator);
		sb.append(begin).append("start_alt").append(assign).append(startAlt).append(separator);
		sb.append(begin).append("landing_alt").append(assign).append(landingAlt).append(separator);
		sb.append(begin).append("utc_offset").append(assign).append(utcOffset).append(separator);
		sb.append(begin).append("start_id").append(assign).append(startId).append(separator);
		sb.append(begin).append("glider_id").append(assign).append(gliderId).append(separator);
		sb.append(begin).append("start_mode_id").append(assign).append(startModeId).append(separator);
		sb.append(begin).append("flight_mode_id").append(assign).append(flightModeId).append(separator);
		sb.append(begin).append("event_id").append(assign).append(eventId).append(separator);
	}
}
