/*
 * Start site row with names, area, comment, coordinates, altitude and country id. Latitude,
 * longitude and altitude use -10000 as no value, and countryId uses -1. fillValues turns these
 * into SQL NULL and readFields turns NULL back into them, so a site without coordinates still
 * holds -10000 after a save and reload.
 */
package altair.model;

import android.content.ContentValues;
import android.database.Cursor;

public class StartRecord extends SyncedRecord {
	public String name;
	public String shortName;
	public String area;
	public String comment;
	public double lat;
	public double lon;
	public float altitude;
	public long countryId;
	/**
	 * Pairs the country_id column with the country table it refers to.
	 */
	public static final String[][] foreignKeys = {
		{"country_id", "country"}
	};
	/**
	 * @brief Append readable description to stringbuffer.
	 */
	public static String describeStart(StartRecord record, String begin, String separator, String assign) {
		StringBuffer sb = new StringBuffer();
		BaseRecord.appendBaseFields(sb, record, begin, separator, assign);
		sb.append(begin).append("name").append(assign).append(record.name).append(separator);
		sb.append(begin).append("lat").append(assign).append(record.lat).append(separator);
		sb.append(begin).append("lon").append(assign).append(record.lon).append(separator);
		sb.append(begin).append("country_id").append(assign).append(record.countryId).append(separator);
		return sb.toString();
	}
	public StartRecord() {
		lat = -10000.0;
		lon = -10000.0;
		altitude = -10000.f;
		countryId = -1;
	}
	@Override
	protected void fillValues(ContentValues values) {
		putString(values, "name", name);
		putString(values, "short_name", shortName);
		putString(values, "area", area);
		putString(values, "comment", comment);
		putDouble(values, "lat", lat, -10000.0);
		putDouble(values, "lon", lon, -10000.0);
		putFloat(values, "altitude", altitude, -10000.f);
		putLongWithDefault(values, "country_id", countryId);
	}
	/**
	 * loads field values from given cursor position and does not create
	 * new cursor or move the existing one
	 */
	@Override
	protected void readFields(Cursor pos) {
		name = getString(pos, "name");
		shortName = getString(pos, "short_name");
		area = getString(pos, "area");
		comment = getString(pos, "comment");
		lat = getDouble(pos, "lat", -10000.0);
		lon = getDouble(pos, "lon", -10000.0);
		altitude = getFloat(pos, "altitude", -10000.f);
		countryId = getLong(pos, "country_id", -1);
	}
	@Override
	public String tableName() {
		return "start";
	}
}
