/*
 * Synchronises the local SQLite database with a cloud service over HTTP POST, always uploading
 * first and then downloading. The upload builds one JSON body holding every table row whose dt_mod
 * is newer than a given time, plus deletion markers from cloud_sync, and then sends each changed
 * track in its own request. The download posts the last cloud timestamp, buffers the XML reply and
 * feeds it through one ImportContext. Each section importer shares that context, and records
 * marked deleted are collected and removed only after the whole reply is parsed. Text and blob
 * values travel zlib-deflated and Base64-encoded in both directions, and local integer foreign
 * keys are sent as the uid of the referenced row.
 */
package app.altair;

import altair.model.BaseRecord;
import altair.model.EventRecord;
import altair.model.FlightModeRecord;
import altair.model.FlightRecord;
import altair.model.GliderRecord;
import altair.model.GliderTypeRecord;
import altair.model.NamedRecord;
import altair.model.StartModeRecord;
import altair.model.StartRecord;
import altair.model.SyncedRecord;
import altair.model.TaskTypeRecord;
import altair.model.TimeUtils;
import altair.model.Track;
import altair.model.VendorTrack;
import altair.xml.XmlParserUtils;
import app.utils.InflaterUtil;
import app.altair.Settings2.XmlReader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CloudSync {

	/**
	 * Base address for every request; each call appends its own script path to it.
	 */
	static String CLOUD_URL = "https://cloud-host.example/cloud";

	/**
	 * Returns the default when the attribute is missing or empty; any other text goes to
	 * Double.parseDouble, so a non-numeric value throws NumberFormatException out of the import.
	 */
	static double getAttrDouble(XmlPullParser parser, String name, double defaultValue) {
		String s = parser.getAttributeValue(null, name);
		if (s == null || s.length() == 0) {
			return defaultValue;
		} else {
			return Double.parseDouble(s);
		}
	}

	/**
	 * Same rule as getAttrDouble: a missing or empty attribute gives the default, and any other
	 * text is parsed.
	 */
	static float getAttrFloat(XmlPullParser parser, String name, float defaultValue) {
		String s = parser.getAttributeValue(null, name);
		if (s == null || s.length() == 0) {
			return defaultValue;
		} else {
			return Float.parseFloat(s);
		}
	}

	/**
	 * Same rule for int values; for example file_size="" gives 0 when the default is 0.
	 */
	static int getAttrInt(XmlPullParser parser, String name, int defaultValue) {
		String s = parser.getAttributeValue(null, name);
		if (s == null || s.length() == 0) {
			return defaultValue;
		} else {
			return Integer.parseInt(s);
		}
	}

	/**
	 * @return index of the row whose upper or lower case column name matches, or -1
	 */
	static int indexOfColumn(String[][] foreignCols, String columnName) {
		// A null map is what tables without foreign keys pass, so no column of theirs counts as a
		// reference.
		if (foreignCols == null) {
			return -1;
		}
		for (int i = 0; i < foreignCols.length; i++) {
			// Rows come from copyColumnMap, so slot 0 holds the upper case name and slot 1 the
			// lower case name. Matching is exact, so a cursor column spelled in mixed case matches
			// neither.
			if (columnName.equals(foreignCols[i][0]) || columnName.equals(foreignCols[i][1])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Imports the records of a cloud sync response and deletes the rows removed in the cloud.
	 * 
	 * @return value of cloud_dt_sync attribute from <altair> tag; 0 if not found in xml,
	 *         after an error response or on a parser error
	 */
	private static long importSyncXml(SQLiteDatabase db, InputStream stream) {
	
		// Set from the boolean result of the sections that report one; once it is true the loop
		// breaks after that section.
		boolean err = false;
		// Stays 0 unless the altair element carries cloud_dt_sync, and 0 tells downloadChanges not
		// to store a new timestamp.
		long cloudDtSync = 0;

		try {
			final XmlPullParser parser = Xml.newPullParser();
			// With namespace processing off, tag names are compared exactly as written in the
			// reply.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, null);

			ImportContext ctx = new ImportContext(db, parser);
			
			// Section handlers consume their own subtree up to the section's end tag. The altair
			// element itself is entered rather than skipped, so this loop ends at its closing tag.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				final String tag = parser.getName();
				if(tag.equals("altair")) {
					// The cloud's own timestamp for this reply; the caller stores it and sends it
					// back on the next incremental download.
					String cloudDtSync_ = parser.getAttributeValue(null, "cloud_dt_sync");
					if (cloudDtSync_ != null) {
						cloudDtSync = Long.parseLong(cloudDtSync_);
					}
				} else if (tag.equals("error")) {
					String type = parser.getAttributeValue(null, "type");
					String txt = XmlParserUtils.readText(parser);
					Log.d("check", "ERROR: type: "+type+ "; text: "+txt);
					// An error element clears any timestamp already read, so the stored cloud time
					// is kept. The loop does not stop, and later sections are still imported.
					cloudDtSync = 0;
				} else if(tag.equals("starts")) {
					Log.d("check", "starts");
					importStarts(ctx);
				} else if(tag.equals("flights")) {
					Log.d("check", "flights");
					importFlights(ctx);
				} else if(tag.equals("tracks")) {
					Log.d("check", "tracks");
					// importTracks returns false when a track body could not be downloaded. The
					// timestamp is then cleared so the next incremental download asks for the same
					// period again.
					err = !importTracks(ctx);
					if (err) {
						AltAir.log("cloud", "import tracks error");
						cloudDtSync = 0;
					}
				} else if(tag.equals("gliders")) {
					Log.d("check", "gliders");
					importGliders(ctx);
				} else if(tag.equals("glider_types")) {
					Log.d("check", "glider_types");
					err = !importGliderTypes(ctx);
					if (err) {
						AltAir.log("cloud", "import glider_types error");
					}
				} else if(tag.equals("start_modes")) {
					Log.d("cloud", "importing start_modes");
					err = !importNamedRecords(ctx, "start_mode", "start_modes", "start_mode");
					if (err) {
						AltAir.log("cloud", "import start_modes error");
					}
				} else if(tag.equals("task_types")) {
					Log.d("cloud", "importing task_types");
					err = !importNamedRecords(ctx, "task_type", "task_types", "task_type");
					if (err) {
						AltAir.log("cloud", "import task_types error");
					}
				} else if(tag.equals("vendors")) {
					Log.d("cloud", "importing vendors");
					err = !importNamedRecords(ctx, "vendor", "vendors", "vendor");
					if (err) {
						AltAir.log("cloud", "import vendors error");
					}
				} else if(tag.equals("flight_modes")) {
					Log.d("cloud", "importing flight_modes");
					err = !importNamedRecords(ctx, "flight_mode", "flight_modes", "flight_mode");
					if (err) {
						AltAir.log("cloud", "import flight_modes error");
					}
				} else if(tag.equals("events")) {
					Log.d("cloud", "importing events");
					importEvents(ctx);
					if (err) {
						AltAir.log("cloud", "import events error");
					}
				} else {
					Log.d("check", "skip: "+tag);
					// Unknown sections are skipped whole, so new element types in the reply do not
					// disturb parsing.
					XmlParserUtils.skipSubtree(parser);
				}
				if (err) {
					break;
				}
			}

			// Deletions run only after all sections are parsed. The order removes referencing
			// tables before the tables they point to: track before flight, flight before its
			// lookups, start before country, and glider before glider_type and vendor. Keep that
			// order when adding tables.
			deleteStaleRows(ctx, Track.TABLE_NAME);
			deleteStaleRows(ctx, "flight");
			deleteStaleRows(ctx, "task_type");
			deleteStaleRows(ctx, "flight_mode");
			deleteStaleRows(ctx, "start_mode");
			
			deleteStaleRows(ctx, "event");
			deleteStaleRows(ctx, "start");
			deleteStaleRows(ctx, "country");

			deleteStaleRows(ctx, "glider");
			deleteStaleRows(ctx, "glider_type");
			deleteStaleRows(ctx, "vendor");
			Log.d("check", "exit");

		} catch (XmlPullParserException e) {
			try {
				stream.close();
				Log.e("check", "parser error");
			} catch (IOException e1) {
				Log.e("check", "parser error error");
				e1.printStackTrace();
			}
			return 0;
		} catch (IOException e) {
			Log.e("check", "IOException");
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return cloudDtSync;

	}

	/**
	 * @return rowid or -1 if name is not valid (not found or absent)
	 */
	static long lookupRowId(SQLiteDatabase db, XmlPullParser parser, String tableName, String attrName) {
		// The attribute holds the cloud uid of the referenced row. A missing or empty value gives
		// -1 without touching the database.
		String uid = parser.getAttributeValue(null, attrName);
		long rowid = -1;
		if (uid != null && uid.length() != 0) {
			rowid = TimeUtils.findIdByUid(db, tableName, uid);
		}
		return rowid;
	}

	/**
	 * Same missing-or-empty rule as the other getAttr helpers, for 64-bit values such as dt_mod.
	 */
	static long getAttrLong(XmlPullParser parser, String attrName, long defaultValue) {
		String s = parser.getAttributeValue(null, attrName);
		if (s == null || s.length() == 0) {
			return defaultValue;
		} else {
			return Long.parseLong(s);
		}
	}

	static String getUidById(SQLiteDatabase db, String tableName, long rowid) {
		// Turns a local integer key into the uid the cloud knows. The result is null when no row
		// has that id or its uid is null, and writeRowJson then writes null for the foreign key.
		Cursor c = db.rawQuery("select uid from "+tableName+" where id = " + rowid, null);
		String r = null;
		if (!c.moveToNext() || c.isNull(0)) {
			c.close();
		} else {
			r = c.getString(0);
			 
			c.close();
		}
		return r;
	}
	
	/**
	 * Text attributes arrive deflated and Base64-encoded, the inverse of deflateStringToBytes. An
	 * absent or empty attribute gives null, while a value that inflates to nothing gives an empty
	 * string through inflateToString.
	 */
	static String getAttrDecoded(XmlPullParser parser, String attrName) {
		String s = parser.getAttributeValue(null, attrName);
		if (s == null || s.length() == 0) {
			return null;
		} else {
			return inflateToString(s);
		}
	}

	static Map<String, ColumnType> getColumnTypes(SQLiteDatabase db, String tableName) {
		Cursor ti = db.rawQuery("PRAGMA table_info("+tableName+")", null);
		Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
		while (ti.moveToNext()) {
			String name = ti.getString(ti.getColumnIndex("name"));
			String typeRaw = ti.getString(ti.getColumnIndex("type"));
			String type = typeRaw.toLowerCase();
			ColumnType sqType = ColumnType.UNK;
			if (type.equals("float") || type.equals("double")) {
				sqType = ColumnType.FLOAT;
			} else if (type.equals("integer")) {
				sqType = ColumnType.INT;
			} else if (type.equals("blob")) {
				sqType = ColumnType.BLOB;
			} else if (type.contains("varchar")) {
				sqType = ColumnType.TEXT;
			}
			// Each column is stored under both upper and lower case names, so a lookup by the
			// cursor's column name works for either spelling.
			columnTypes.put(name.toUpperCase(), sqType);
			columnTypes.put(name.toLowerCase(), sqType);
		}
		ti.close();
		return columnTypes;
	}

	/**
	 * dt_last_sync records upload progress; download progress lives separately in
	 * dt_cloud_last_sync.
	 */
	static void updatePilotLastSync(SQLiteDatabase db, long pilotId, long time) {
		db.execSQL("update pilot set dt_last_sync = "+time+" where id = "+pilotId);
	}

	/**
	 * Writes only the comma-separated name:value pairs of the current row; writeTableJson adds the
	 * braces. Every cursor column must be present in types, because a null ColumnType in the
	 * switch throws NullPointerException.
	 */
	static void writeRowJson(SQLiteDatabase db, OutputStream out, Cursor c, Map<String, ColumnType> types, String[][] foreignCols) throws IOException {
		for (int ci = 0; ci < c.getColumnCount(); ci++) {
			String columnName = c.getColumnName(ci);
			ColumnType ct = types.get(columnName);
			if (ci > 0) {
				out.write(",".getBytes());
			}
			String outColumnName;
			// The local uid column is sent under the key rowid, matching readRecordMeta, which
			// reads uid back from the rowid attribute.
			if (columnName.equals("uid") || columnName.equals("UID")) {
				outColumnName = "rowid";
			} else {
				outColumnName = columnName;
			}
			out.write("\"".getBytes());
			out.write(outColumnName.getBytes());
			out.write("\":".getBytes());
			String tail;
			if (c.isNull(ci)) {
				// A SQL NULL becomes JSON null whatever the column type, before any type-specific
				// handling.
				tail = "null";
			} else if (columnName.equals("uid") || columnName.equals("UID")) {
				out.write("\"".getBytes());
				out.write(c.getString(ci).getBytes());
				tail = "\"";
			} else {
				switch (ct) {
				case INT:
					int fki = indexOfColumn(foreignCols, columnName);
					int rowid = c.getInt(ci);
					if (fki >= 0) {
						// foreign keys are sent as the uid of the referenced row
						String value = getUidById(db, foreignCols[fki][2], rowid);
						tail = value == null ? "null" : "\"" + value + "\"";
					} else {
						// A plain integer is written unquoted. For example 42 produces "col":42,
						// while a foreign key produces a quoted uid.
						tail = c.getString(ci);
					}
					break;
				case BLOB:
					out.write("\"".getBytes());
					// Blob bytes are deflated and Base64-encoded without line breaks, so the value
					// fits inside a single JSON string.
					out.write(deflateToBase64(c.getBlob(ci)));
					tail = "\"";
					break;
				case TEXT:
					out.write("\"".getBytes());
					// TEXT values are deflated and Base64-encoded too, so the receiver must
					// inflate every varchar column.
					out.write(deflateStringToBytes(c.getString(ci)));
					tail = "\"";
					break;
				default:
					// FLOAT and UNK columns fall through to here and are sent as quoted strings of
					// their text form, for example "2.5".
					out.write("\"".getBytes());
					out.write(c.getString(ci).getBytes());
					tail = "\"";
					break;
				}
			}
			out.write(tail.getBytes());
		}
	}

	/**
	 * Emits "table": followed by a JSON array of changed rows and deletion markers, or by null
	 * when there are neither. The output from this method is joined by uploadChanges into one
	 * object.
	 */
	static void writeTableJson(SQLiteDatabase db, OutputStream out, String tableName, long sinceDtMod, String[][] foreignCols) throws IOException {
		// lookup by upper and lower case column name
		foreignCols = copyColumnMap(foreignCols);

		Map<String, ColumnType> types = getColumnTypes(db, tableName);

		out.write("\"".getBytes());
		out.write(tableName.getBytes());
		out.write("\":".getBytes());
		// The since value is compared strictly: with since 100, a row with dt_mod 100 is not sent
		// and one with dt_mod 101 is.
		Cursor c = db.rawQuery("select * from "+tableName+" where dt_mod > "+sinceDtMod, null);
		int rowCounter = 0;
		while (c.moveToNext()) {
			byte[] comma;
			// rowCounter is shared by both queries so the opening bracket and commas span them.
			// For example, two changed rows and one marker give [ {..}, {..}, {..} ].
			if (rowCounter == 0) {
				comma = "[\n".getBytes();
			} else {
				comma = ",\n".getBytes();
			}
			out.write(comma);
			out.write("{".getBytes());
			writeRowJson(db, out, c, types, foreignCols);
			out.write("}".getBytes());
			rowCounter++;
		}
		c.close();

		Map<String, ColumnType> types2 = getColumnTypes(db, "cloud_sync");
		// Deletion markers are not filtered by time, so every recorded deletion for the table goes
		// out on each upload. Only id, uid, dt_mod and dt_del are selected.
		String cloudSyncQuery = "select id, uid, dt_mod, dt_del from cloud_sync where table_name = '"+tableName+"' and dt_del is not null";
		c = db.rawQuery(cloudSyncQuery, null);
		while (c.moveToNext()) {
			byte[] comma;
			if (rowCounter == 0) {
				comma = "[\n".getBytes();
			} else {
				comma = ",\n".getBytes();
			}
			out.write(comma);
			out.write("{".getBytes());
			// Marker rows are typed against the cloud_sync table's own columns, and none of them
			// is treated as a foreign key.
			writeRowJson(db, out, c, types2, null);
			out.write("}".getBytes());
			rowCounter++;
		}
		byte[] rightBracket;
		// An empty result is sent as null rather than an empty array.
		if (rowCounter == 0) {
			rightBracket = "null".getBytes();
		} else {
			rightBracket = "\n]".getBytes();
		}
		out.write(rightBracket);
		c.close();

	}

	/**
	 * Records the uid as synced at the current time in seconds through SyncedRecord.
	 */
	public static void markSynced(SQLiteDatabase db, String tableName, String uid) {
		SyncedRecord.recordSync(db, tableName, uid, TimeUtils.nowSeconds());
	}

	/**
	 * Fills the fields every imported record shares. The uid comes from the rowid attribute, and
	 * loadById first loads any existing local row, so fields a section importer does not set keep
	 * their local values. The cloud's dt_mod and dt_del then overwrite the loaded ones, and a
	 * missing attribute gives 0.
	 */
	private static void readRecordMeta(SQLiteDatabase db, XmlPullParser parser, BaseRecord record) {
		record.uid = parser.getAttributeValue(null, "rowid");
		record.id = TimeUtils.findIdByUid(db, record.tableName(), record.uid);
		record.loadById(db, record.id);
		record.modTime = getAttrLongOrZero(parser, "dt_mod");
		record.delTime = getAttrLongOrZero(parser, "dt_del");
	}

	/**
	 * Copies until read returns -1. Neither stream is closed here; the callers close them.
	 */
	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8096];
		while (true) {
			int len = in.read(buf);
			if(len < 0) {
				break;
			}
			out.write(buf, 0, len);
		}
	}


	/**
	 * State shared by one import pass: the database, the parser positioned inside the reply, and
	 * the deletions gathered from all sections.
	 */
	static class ImportContext {
		ImportContext(SQLiteDatabase database, XmlPullParser parser) {
			this.database = database;
			this.parser = parser;
		}
		final SQLiteDatabase database;
		final XmlPullParser parser;

		/**
		 * Records whose dt_del is non-zero are collected here rather than deleted at once.
		 * deleteStaleRows consumes the list per table after parsing, and the list is never cleared
		 * within a pass.
		 */
		List<BaseRecord> pendingRecords = new LinkedList<BaseRecord>();

	}

	/**
	 * For each pending deletion of this table, removes the local row with the same uid only when
	 * its dt_mod is older than the cloud's dt_del. For example, with dt_del 1000 a local row with
	 * dt_mod 900 is deleted, while one edited at 1200 is kept.
	 */
	private static void deleteStaleRows(ImportContext ctx, String table) {
		String deleteStaleTracksSql = "delete from "+table+" where uid = ? and dt_mod < ?";
		// The statement is compiled once per table and rebound for each record; the whole pending
		// list is scanned and filtered by tableName().
		SQLiteStatement deleteStaleTracks = ctx.database.compileStatement(deleteStaleTracksSql);
		
		for (BaseRecord r : ctx.pendingRecords) {
			if (!r.tableName().equals(table)) {
				continue;
			}
			deleteStaleTracks.bindString(1, r.uid);
			deleteStaleTracks.bindLong(2, r.delTime);
			deleteStaleTracks.execute();
			Log.d("cloud", "deleted: "+table+" uid "+r.uid);
		}
		deleteStaleTracks.close();
	}

	/**
	 * UNK covers any declared type getColumnTypes does not recognise, and writeRowJson sends it as
	 * quoted text.
	 */
	enum ColumnType {UNK, INT, FLOAT, TEXT, BLOB};


	/**
	 * Posts the login and pswd form fields to the check script. It returns true only when the text
	 * of altair/response/result equals ok, ignoring case. An I/O failure while opening or writing
	 * propagates, while other failures return false.
	 */
	public static boolean checkConnection() throws java.io.IOException {

		URL url;
		try {
			url = new URL(CLOUD_URL+"/check_conn.php");
		} catch (MalformedURLException e) {
			AltAir.logExceptionWithStack(e, true);
			return false;
		}
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("User-Agent", "AltAir "+AltAir.versionName+" - "+System.getProperty("http.agent"));
		try {
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		} catch (ProtocolException e) {
			AltAir.logExceptionWithStack(e, true);
			return false;
		}
		conn.setDoOutput(true);
		conn.setDoInput(true);
		OutputStream os = conn.getOutputStream();
		os.write("login=".getBytes());
		os.write((AltAir.altairLogin != null ? AltAir.altairLogin : "").getBytes());
		os.write("&".getBytes());
		os.write("pswd=".getBytes());
		os.write((AltAir.altairPassword != null ? AltAir.altairPassword : "").getBytes());
		os.close();
		InputStream is;
		// HttpURLConnection throws here for an HTTP error status, so a rejected request is
		// reported as false rather than as an exception.
		try {
			is = conn.getInputStream();
		} catch (IOException e) {
			AltAir.logExceptionWithStack(e, true);
			return false;
		}

		try {
			final XmlReader xml = new XmlReader(is);
			xml.enterTag("altair");
			xml.enterTag("response");
			xml.enterTag("result");
			String result = xml.getContent();
			if (result == null) {
				return false;
			} else {
				return result.equalsIgnoreCase("ok");
			}
		} catch (XmlPullParserException e) {
			AltAir.logExceptionWithStack(e, true);
			return false;
		} finally {
			// Runs on every exit from the parsing block, including the returns inside it.
			is.close();
		}
	}

	
	/**
	 * Passing 0 makes each phase read its own stored timestamp: dt_last_sync for the upload and
	 * dt_cloud_last_sync for the download.
	 */
	public static boolean syncIncremental(SQLiteDatabase db) {
		return CloudSync.syncWithCloud(db, 0);
	}
	
	/**
	 * Fetches cloud changes and imports them. It returns true whenever a response body was read,
	 * even if the import reported errors; the import result only decides whether the stored cloud
	 * time moves forward.
	 */
	static boolean downloadChanges(SQLiteDatabase db, long since) {
		// The id returned by TimeUtils.maxId is used as the pilot row whose sync timestamps are
		// read and written.
		long pilotId = TimeUtils.maxId(db);
		long cloud_last_sync;
		
		// 0 means incremental, so the stored cloud time is used; any other value, such as -1 from
		// syncFull, is sent unchanged.
		if (since == 0) {
			cloud_last_sync = getCloudLastSync(db, pilotId);
		} else {
			cloud_last_sync = since;
		}
		
		Log.v("import", "cloud_last_sync: "+cloud_last_sync);

		URL url;
		try {
			url = new URL(CLOUD_URL+"/cloud_check.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", "AltAir "+AltAir.versionName+" - "+System.getProperty("http.agent"));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		try {
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		} catch (ProtocolException e) {
			e.printStackTrace();
			return false;
		}
		conn.setDoOutput(true);
		conn.setDoInput(true);
		try {
			OutputStream os = conn.getOutputStream();
			os.write("login=".getBytes());
			os.write((AltAir.altairLogin != null ? AltAir.altairLogin : "").getBytes());
			os.write("&pswd=".getBytes());
			os.write((AltAir.altairPassword != null ? AltAir.altairPassword : "").getBytes());
			os.write("&dt_cloud_last_sync=".getBytes());
			os.write(Long.toString(cloud_last_sync).getBytes());
			AltAir.log("cloud", "login: "+AltAir.altairLogin);
			os.flush();
			os.close();
		} catch (IOException e) {
			// A failed body write is only logged; the method still goes on to read the response.
			e.printStackTrace();
		}
		
		try {
			conn.connect();
		} catch (IOException e) {
			e.printStackTrace();
		}

		InputStream is;
		try {
			is = conn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// The whole reply is buffered and the network stream closed before any database work
		// starts.
		ByteArrayOutputStream responce = new ByteArrayOutputStream();
		try {
			copyStream(is, responce);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.d("flight", "responce: "+responce.toString());
		InputStream bis = new ByteArrayInputStream(responce.toByteArray());
		long cloudDtSync = importSyncXml(db, bis);
		Log.v("import", "cloud_dt_sync: "+cloudDtSync);
		
		// 0 means no timestamp, an error element or a parse failure. Keeping the old value makes
		// the next incremental download request the same period again.
		if (cloudDtSync != 0) {
			updateCloudSyncTime(db, pilotId, cloudDtSync);
		}
		
		try {
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * True when the local row with this id has a dt_mod at or after the incoming one. For example,
	 * local 500 with incoming 500 gives true and no download, while incoming 600 gives false. When
	 * no local row has that id the count is 0.
	 */
	static boolean hasNewerRecord(SQLiteDatabase db, BaseRecord base) {
		Cursor c = db.rawQuery("select count(*) from "+base.tableName()+" where id="+base.id+" and dt_mod>="+base.modTime, null);
		if (!c.moveToNext()) {
			c.close();
			return false;
		}
		int count = c.getInt(0);
		c.close();
		return count > 0;
	}

	/**
	 * Requests one track body by md5 and uid, with the uid sent as rowid too, and stores the
	 * inflated bytes on the track object. Failures before the response is read return false.
	 */
	public static boolean downloadTrack(SQLiteDatabase db, Track track) {
		URL url;
		try {
			url = new URL(CLOUD_URL+"/cloud_track_get.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", "AltAir "+AltAir.versionName+" - "+System.getProperty("http.agent"));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		try {
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		} catch (ProtocolException e) {
			e.printStackTrace();
			return false;
		}
		conn.setDoOutput(true);
		conn.setDoInput(true);
		try {
			OutputStream os = conn.getOutputStream();
			os.write("login=".getBytes());
			os.write((AltAir.altairLogin != null ? AltAir.altairLogin : "").getBytes());
			os.write("&pswd=".getBytes());
			os.write((AltAir.altairPassword != null ? AltAir.altairPassword : "").getBytes());
			os.write(("&md5="+track.md5).getBytes());
			os.write(("&uid="+track.uid).getBytes());
			os.write(("&rowid="+track.uid).getBytes());
			os.flush();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			conn.connect();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		InputStream is;
		try {
			is = conn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		boolean result = false;
		// The transaction is committed whenever parseTrackResponse returns, whatever its result.
		// Called from importTracks, it nests inside the transaction opened by
		// downloadTransactional.
		db.beginTransaction();
		try {
			result = parseTrackResponse(db, is, track);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads the track reply. An error element or undecodable data gives false. A reply without any
	 * track element still gives true and leaves the track's bytes untouched.
	 */
	private static boolean parseTrackResponse(SQLiteDatabase db, InputStream is, Track track) {
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(is, null);
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				final String tag = parser.getName();
				// Wrapper elements are entered rather than skipped, so their children are seen by
				// this loop; both spellings of response are accepted.
				if(tag.equals("altair") || tag.equals("response") || tag.equals("responce")) {
					continue;
				}
				if (tag.equals("error")) {
					String type = parser.getAttributeValue(null, "type");
					String text = XmlParserUtils.readText(parser);
					Log.d("check", "ERROR: type: "+type+ "; text: "+text);
					return false;
				} else if (tag.equals("track")) {
					int packedSize = getAttrInt(parser, "packed_size", 0);
					int fileSize = getAttrInt(parser, "file_size", 0);
					String md5 = getAttrRaw(parser, "md5");
					String compressedMd5 = getAttrRaw(parser, "compressed_md5");
					Log.d("track", "received file_size="+fileSize+"md5="+md5+" packed_md5="+getAttrRaw(parser, "packed_md5")+" compressed_md5="+compressedMd5);
					String packedData = XmlParserUtils.readText(parser);
					// When packed_size is positive but the element has no text, inflateToBytes
					// gets null and the method returns false. When both are empty, nothing is set
					// and parsing continues.
					if (packedSize > 0 || packedData != null) {
						byte[] trackData;
						try {
							trackData = inflateToBytes(packedData);
						} catch (DataFormatException e) {
							e.printStackTrace();
							return false;
						}
						if (trackData == null) {
							return false;
						}
						track.setFileBytes(trackData);
						Log.d("track", "calculated file_size="+trackData.length+"md5="+AltAir.md5HexBytes(trackData)+"packed_md5="+AltAir.md5HexString(packedData));
					}
				} else {
					Log.d("check", "skip: "+tag);
					XmlParserUtils.skipSubtree(parser);
				}
			}
			Log.d("track get", "exit");
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			Log.e("track get", "IOException");
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Called with the parser on the flights element. Each flight child is either queued for
	 * deletion or fully read and saved, and skipSubtree then moves past it. Its boolean result is
	 * not read by importSyncXml.
	 */
	private static boolean importFlights(ImportContext ctx) throws IOException, XmlPullParserException {
		final XmlPullParser parser = ctx.parser;
		SQLiteDatabase db = ctx.database;
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String tag = parser.getName();
			if(tag.equals("flights")) {
				continue;
			}
			if (tag.equals("flight")) {
				FlightRecord flight = new FlightRecord();
				
				readRecordMeta(db, parser, flight);
				// -1 means no pilot row exists; the section import ends there, so no flight from
				// this point on is saved.
				flight.pilotId = TimeUtils.maxId(db);
				if (flight.pilotId == -1) {
					Log.e("db", "no pilot found");
					return false;
				}
				
				if (flight.delTime != 0) {
					ctx.pendingRecords.add(flight);
					Log.d("flight", "add to del: "+flight.delTime+"; "+flight.describe());
				} else {
					// Missing times, duration and distances become 0. Missing altitudes become
					// -10000 through getAttrFloatDefault, and a missing utc_offset takes the
					// FlightRecord default.
					flight.startTime = getAttrLongOrZero(parser, "start_time");
					flight.duration = getAttrIntOrZero(parser, "duration");
					flight.distance = getAttrFloatZero(parser, "distance");
					flight.startAlt = getAttrFloatDefault(parser, "start_alt");
					flight.landingAlt = getAttrFloatDefault(parser, "landing_alt");
					flight.altDif = getAttrInt(parser, "alt_dif", 0);
					flight.altMax = getAttrInt(parser, "alt_max", 0);
					flight.altSum = getAttrInt(parser, "alt_sum", 0);

					flight.utcOffset = getAttrFloat(parser, "utc_offset", FlightRecord.defaultUtcOffset);

					flight.taskDistance = getAttrFloatZero(parser, "route_distance");
					flight.comment = getAttrDecoded(parser, "comment");
					// Each reference is resolved from the referenced row's cloud uid to a local
					// id, and is -1 when the attribute is absent.
					flight.gliderId = lookupRowId(db, parser, "glider", "glider_rowid");
					flight.startId = lookupRowId(db, parser, "start", "start_rowid");
					flight.eventId = lookupRowId(db, parser, "event", "event_rowid");
					flight.flightModeId = lookupRowId(db, parser, "flight_mode", "flight_mode_rowid");
					flight.startModeId = lookupRowId(db, parser, "start_mode", "start_mode_rowid");
					flight.taskTypeId = lookupRowId(db, parser, "task_type", "task_type_rowid");
					
					Log.d("flight", "res: "+flight.save(db)+"; "+flight.describe());
				}
			} else {
				Log.d("check", "skip: "+tag);
			}
			XmlParserUtils.skipSubtree(parser);
		}
		return false;
	}

	/**
	 * importNamedRecords - common import code for simple named tables:
	 * start_modes, task_types, vendors, flight_modes
	 */
	private static boolean importNamedRecords(ImportContext ctx, String table, String tagNames, String tagName) throws IOException, XmlPullParserException {
		// The table name picks the record class, tagName names the child elements, and the
		// tagNames wrapper is stepped into. Only name and comment are read; other columns keep the
		// values loaded by readRecordMeta.
		final XmlPullParser parser = ctx.parser;
		SQLiteDatabase db = ctx.database;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String tag = parser.getName();
			if(tag.equals(tagNames)) {
				continue;
			}
			if (tag.equals(tagName)) {
				NamedRecord r;
				if (table.equals("vendor")) {
					r = new VendorTrack();
				} else if (table.equals("task_type")) {
					r = new TaskTypeRecord();
				} else if (table.equals("start_mode")) {
					r = new StartModeRecord();
				} else if (table.equals("flight_mode")) {
					r = new FlightModeRecord();
				} else {
					// An unsupported table returns false, which importSyncXml treats as an error
					// and uses to stop the loop.
					Log.d("check", "skip: "+tag);
					XmlParserUtils.skipSubtree(parser);
					return false;
				}
				
				readRecordMeta(db, parser, r);
				
				if (r.delTime != 0) {
					ctx.pendingRecords.add(r);
					Log.d(table, "add to del: "+r.delTime+"; "+NamedRecord.describeNamed(r, "", "; ", "="));
				} else {
					r.name = getAttrDecoded(parser, "name");
					r.comment = getAttrDecoded(parser, "comment");
					
					Log.d(table, "res: "+r.save(db)+"; "+NamedRecord.describeNamed(r, "", "; ", "="));
				}
			} else {
				Log.d("check", "skip: "+tag);
			}
			XmlParserUtils.skipSubtree(parser);
		}
		return true;
	}

	/**
	 * Decodes Base64 in DEFAULT mode, which accepts line breaks, and then inflates with
	 * InflaterUtil. An IOException or empty output gives null. Malformed Base64 makes
	 * Base64.decode throw IllegalArgumentException.
	 */
	public static byte[] inflateToBytes(String in) throws DataFormatException {
		if (in == null) {
			return null;
		}
		byte[] pack = Base64.decode(in.getBytes(), Base64.DEFAULT);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InflaterUtil.inflate(new ByteArrayInputStream(pack), out);
		} catch (IOException e) {
			return null;
		}
		return out.size() == 0 ? null : out.toByteArray();
	}
	
	/**
	 * Deflater's default produces zlib-format data. Closing the stream flushes the final block
	 * before the buffer is read. NO_WRAP keeps the Base64 output on one line, as ASCII bytes.
	 */
	public static byte[] deflateToBase64(byte[] b) throws IOException {
		if (b == null) {
			return null;
		}
	    ByteArrayOutputStream obj = new ByteArrayOutputStream();
	    Deflater deflater = new Deflater();
	    DeflaterOutputStream gzip = new DeflaterOutputStream(obj, deflater);
	    gzip.write(b);
	    gzip.close();
	    byte[] result = obj.toByteArray();
	    obj.close();
	    byte[] encoded = Base64.encode(result, Base64.NO_WRAP);
	    return encoded;
	}

	/**
	 * Turns rows of {column, referenced table} into {UPPER, lower, table}, for example
	 * {"x_id","x"} becomes {"X_ID","x_id","x"}. It builds a new array and leaves the input
	 * unchanged.
	 */
	static String[][] copyColumnMap(String[][] foreignCols) {
		if (foreignCols == null) {
			return null;
		}
		String[][] foreignCols2 = new String[foreignCols.length][3];
		for (int i = 0; i < foreignCols.length; i++) {
			foreignCols2[i][0] = foreignCols[i][0].toUpperCase();
			foreignCols2[i][1] = foreignCols[i][0].toLowerCase();
			foreignCols2[i][2] = foreignCols[i][1];
		}
		return foreignCols2;
	}

	/**
	 * A null input or a DataFormatException gives null. An inflate that yields nothing gives an
	 * empty string, and any other result is decoded as UTF-8.
	 */
	public static String inflateToString(String in) {
		if (in == null) {
			return null;
		}
		byte[] out;
		try {
			out = inflateToBytes(in);
		} catch (DataFormatException e) {
			e.printStackTrace();
			return null;
		}
		String result = null;
		try {
			result = out == null ? "" : new String(out, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the attribute unchanged, or null when absent; used for md5 values, which are not
	 * deflated.
	 */
	static String getAttrRaw(XmlPullParser parser, String attrName) {
		String s = parser.getAttributeValue(null, attrName);
		return s;
	}
	
	/**
	 * Base64 output is pure ASCII, so decoding it as UTF-8 reproduces it exactly.
	 */
	public static String deflateToBase64String(byte[] b) throws IOException {
		if (b == null) {
			return null;
		}
		byte[] encoded = deflateToBase64(b);
		String encodedStr = new String(encoded, 0, encoded.length, "UTF-8");
		return encodedStr;
	}

	/**
	 * Stores the timestamp the cloud sent back, which downloadChanges posts as dt_cloud_last_sync
	 * next time.
	 */
	static void updateCloudSyncTime(SQLiteDatabase db, long pilotId, long time) {
		db.execSQL("update pilot set dt_cloud_last_sync = "+time+" where id = "+pilotId);
	}

	/**
	 * Drains the stream into the log without closing it.
	 */
	private static void logResponse(SQLiteDatabase db, InputStream is) {
		ByteArrayOutputStream responce = new ByteArrayOutputStream();
		try {
			copyStream(is, responce);
			Log.d("flight", "response: "+responce.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * -1 bypasses both stored timestamps: the upload sends every row with dt_mod greater than -1,
	 * and -1 is posted to the cloud as the last sync time.
	 */
	public static boolean syncFull(SQLiteDatabase db) {
		return syncWithCloud(db, -1);
	}

	/**
	 * Sends one JSON object with the credentials and a tables object keyed in this fixed order:
	 * start, vendor, glider_type, glider, event, start_mode, flight_mode, task_type, flight. It
	 * then uploads changed tracks one by one. The reply to the table upload is only logged, so
	 * just transport failures and failed track uploads return false.
	 */
	static boolean uploadChanges(SQLiteDatabase db, long since) {
		URL url;
		try {
			url = new URL(CLOUD_URL+"/cloud_update.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", "AltAir "+AltAir.versionName+" - "+System.getProperty("http.agent"));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		try {
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		} catch (ProtocolException e) {
			e.printStackTrace();
			return false;
		}
		conn.setDoOutput(true);
		conn.setDoInput(true);
		OutputStream os;
		try {
			os = conn.getOutputStream();
			os.write("{\n".getBytes());
			
			os.write("\"login\":\"".getBytes());
			// Credentials pass through LiveTracker.escapeJson because they are embedded inside
			// JSON strings.
			os.write(LiveTracker.escapeJson(AltAir.altairLogin != null ? AltAir.altairLogin : "").getBytes());
			os.write("\",\n".getBytes());
			
			os.write("\"pswd\":\"".getBytes());
			os.write(LiveTracker.escapeJson(AltAir.altairPassword != null ? AltAir.altairPassword : "").getBytes());
			os.write("\",\n".getBytes());
			

			os.write("\"tables\":{\n".getBytes());
			// Tables with foreign keys pass their record class's key map, so references are sent
			// as uids.
			writeTableJson(db, os, "start", since, StartRecord.foreignKeys);
			os.write(",\n".getBytes());
			writeTableJson(db, os, "vendor", since, null);
			os.write(",\n".getBytes());
			writeTableJson(db, os, "glider_type", since, null);
			os.write(",\n".getBytes());
			writeTableJson(db, os, "glider", since, GliderRecord.foreignKeys);
			os.write(",\n".getBytes());
			writeTableJson(db, os, "event", since, null);
			os.write(",\n".getBytes());
			writeTableJson(db, os, "start_mode", since, null);
			os.write(",\n".getBytes());
			writeTableJson(db, os, "flight_mode", since, null);
			os.write(",\n".getBytes());
			writeTableJson(db, os, "task_type", since, null);
			os.write(",\n".getBytes());
			writeTableJson(db, os, "flight", since, FlightRecord.foreignKeys);
			// The first brace closes the tables object and the second closes the root object.
			os.write("\n}".getBytes());
			os.write("\n}\n".getBytes());
		} catch (IOException e) {
			AltAir.logExceptionWithStack(e, true);
			return false;
		}

		try {
			conn.connect();
		} catch (IOException e) {
			AltAir.logExceptionWithStack(e, true);
			return false;
		}

		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				AltAir.logExceptionWithStack(e, true);
			}
		}
		
		InputStream is;
		try {
			is = conn.getInputStream();
		} catch (IOException e) {
			AltAir.logExceptionWithStack(e, true);
			return false;
		}

		// The reply is not parsed here; success of the table upload is not checked.
		logResponse(db, is);

		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Log.v("cloud", "export tracks");
		if (!exportTracks(db, since)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Posts one track as a JSON object. The file bytes are deflated and Base64-encoded inline as
	 * track, with packed_md5 computed over that Base64 text, and the flight reference is sent as
	 * the flight's uid. IOExceptions from opening the connection or writing propagate to
	 * exportTracks.
	 */
	private static boolean uploadTrack(SQLiteDatabase db, Track track) throws IOException {
		URL url;
		try {
			url = new URL(CLOUD_URL+"/cloud_track_upload.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
		HttpURLConnection conn;
		conn = (HttpURLConnection)url.openConnection();
		conn.setRequestProperty("User-Agent", "AltAir "+AltAir.versionName+" - "+System.getProperty("http.agent"));
		try {
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		} catch (ProtocolException e) {
			e.printStackTrace();
			return false;
		}
		conn.setDoOutput(true);
		conn.setDoInput(true);
		Log.v("track export", track.describe());
		OutputStream os = conn.getOutputStream();
		os.write("{\n".getBytes());
		
		os.write("\"login\":\"".getBytes());
		os.write(LiveTracker.escapeJson(AltAir.altairLogin != null ? AltAir.altairLogin : "").getBytes());
		os.write("\",\n".getBytes());
		
		os.write("\"pswd\":\"".getBytes());
		os.write(LiveTracker.escapeJson(AltAir.altairPassword != null ? AltAir.altairPassword : "").getBytes());
		os.write("\",\n".getBytes());
		
		os.write(("\"id\":"+track.id+",\n").getBytes());
		os.write(("\"dt_mod\":"+track.modTime+",\n").getBytes());
		// A dt_del of 0 means the track is not deleted and is sent as null.
		os.write(("\"dt_del\":"+((track.delTime == 0) ? "null" : track.delTime)+",\n").getBytes());
		os.write(("\"rowid\":\""+track.uid+"\",\n").getBytes());
		os.write(("\"uid\":\""+track.uid+"\",\n").getBytes());
		os.write(("\"flight_id\":\""+getUidById(db, "flight", track.flightId)+"\",\n").getBytes());
		byte[] packed_track = deflateToBase64(track.getFileBytes());
		String packed_md5 = packed_track != null ? AltAir.md5HexBytes(packed_track) : "";
		String md5 = track.getTrackData() != null ? AltAir.md5HexBytes(track.getFileBytes()) : null;
		// The stored md5 is preferred, and the freshly calculated one is used only when none is
		// stored.
		os.write(("\"md5\":\""+(track.md5 == null ? md5 : track.md5)+"\",\n").getBytes());
		os.write(("\"calculated_md5\":\""+md5+"\",\n").getBytes());
		if (track.fileName != null) {
			os.write(("\"file_name\":\""+deflateString(track.fileName)+"\",\n").getBytes());
		} else {
			os.write(("\"file_name\":null,\n").getBytes());
		}
		if (track.filePath != null) {
			os.write(("\"file_path\":\""+deflateString(track.filePath)+"\",\n").getBytes());
		} else {
			os.write(("\"file_path\":null,\n").getBytes());
		}
		os.write(("\"file_size\":"+track.fileSize+",\n").getBytes());
		os.write(("\"compressed_size\":"+track.compressedSize+",\n").getBytes());
		os.write(("\"db_compressed_size\":"+track.compressedSize+",\n").getBytes());
		os.write(("\"packed_size\":"+(packed_track == null ? "null" : packed_track.length)+",\n").getBytes());
		os.write(("\"packed_md5\":\""+packed_md5+"\",\n").getBytes());
		if (packed_track != null) {
			os.write(("\"track\":\"").getBytes());
			os.write(packed_track);
			os.write(("\"\n").getBytes());
		} else {
			os.write(("\"track\":null\n").getBytes());
		}
		os.write("}".getBytes());
		InputStream is;
		// Reading the response is what sends the request and waits for the server.
		try {
			is = conn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// The reply decides the result: it must contain a result of ok and no error element.
		boolean result = checkUploadResponse(db, is);
		is.close();
		return result;
	}

	/**
	 * Accepts both the sites/site and the starts/start element names for the same records. Missing
	 * coordinates and altitude become -10000, and the country is resolved from its cloud uid.
	 */
	private static boolean importStarts(ImportContext ctx) throws IOException, XmlPullParserException {
		final XmlPullParser parser = ctx.parser;
		SQLiteDatabase db = ctx.database;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String tag = parser.getName();
			if(tag.equals("sites") || tag.equals("starts")) {
				continue;
			}
			if (tag.equals("site") || tag.equals("start")) {
				StartRecord start = new StartRecord();
				readRecordMeta(db, parser, start);
				
				if (start.delTime != 0) {
					ctx.pendingRecords.add(start);
					Log.d("start", "add to del: "+start.delTime+"; "+start.describe());
				} else {
					start.name = getAttrDecoded(parser, "name");
					start.shortName = getAttrDecoded(parser, "short_name");
					start.comment = getAttrDecoded(parser, "comment");
					start.lat = getAttrDouble(parser, "lat", -10000.0);
					start.lon = getAttrDouble(parser, "lon", -10000.0);
					start.altitude = getAttrFloatDefault(parser, "altitude");
					start.area = getAttrDecoded(parser, "area");
					start.countryId = lookupRowId(db, parser, "country", "country_rowid");
					
					Log.d("start", "res: "+start.save(db)+"; "+StartRecord.describeStart(start, "", "; ", "="));
				}
			} else {
				Log.d("check", "skip: "+tag);
			}
			XmlParserUtils.skipSubtree(parser);
		}
		return true;
	}

	/**
	 * Gives 0 when the pilot row is missing, so uploadTransactional then sends every row with
	 * dt_mod above 0.
	 */
	static long getPilotLastSync(SQLiteDatabase db, long pilotId) {
	
		long time1 = 0;
		Cursor c1 = db.rawQuery("select dt_last_sync from pilot where id = "+pilotId, null);
		if (!c1.moveToNext()) {
			c1.close();
		} else {
			time1 = c1.getLong(0);
			c1.close();
		}
		return time1;
	}

	static long getAttrLongOrZero(XmlPullParser parser, String attrName) {
		return getAttrLong(parser, attrName, 0);
	}

	/**
	 * Like the other importers, except that the type and vendor are resolved from type_rowid and
	 * vendor_rowid and nothing is logged on save.
	 */
	private static void importGliders(ImportContext ctx) throws IOException, XmlPullParserException {
		final XmlPullParser parser = ctx.parser;
		SQLiteDatabase db = ctx.database;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String tag = parser.getName();
			if(tag.equals("gliders")) {
				continue;
			}
			if (tag.equals("glider")) {
				GliderRecord gr = new GliderRecord();
				
				readRecordMeta(db, parser, gr);
				
				if (gr.delTime != 0) {
					ctx.pendingRecords.add(gr);
					Log.d("glider", "add to del: "+gr.delTime+"; "+gr.describe());
				} else {
					gr.name = getAttrDecoded(parser, "name");
					gr.comment = getAttrDecoded(parser, "comment");

					gr.typeId = lookupRowId(db, parser, "glider_type", "type_rowid");
					gr.vendorId = lookupRowId(db, parser, "vendor", "vendor_rowid");
					gr.save(db);
				}
			} else {
				Log.d("check", "skip: "+tag);
			}
			XmlParserUtils.skipSubtree(parser);
		}
	}

	/**
	 * Buffers and logs the whole reply, then parses it. The result is true only when some result
	 * element reads exactly ok and no error element appears; for example ok followed by an error
	 * element gives false. Once result is true a later result element cannot clear it.
	 */
	private static boolean checkUploadResponse(SQLiteDatabase db, InputStream is) {
		ByteArrayOutputStream responce = new ByteArrayOutputStream();

		try {
			copyStream(is, responce);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		byte[] byteArray = responce.toByteArray();
		try {
			Log.v("response", new String(byteArray, 0, byteArray.length, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.v("response", "error converting to log");
			e.printStackTrace();
		}
		InputStream bis = new ByteArrayInputStream(byteArray);
		final XmlPullParser parser = Xml.newPullParser();
		boolean result = false;
		boolean errFound = false;
		String errType = null;
		String errMsg = null;
		try {
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(bis, null);
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				final String tag = parser.getName();
				if(tag.equals("altair") || tag.equals("response") || tag.equals("responce")) {
					continue;
				}
				if (tag.equals("result")) {
					String value = XmlParserUtils.readText(parser);
					if (!result) {
						result = value.equals("ok");
					}
				} else if (tag.equals("error")) {
					errType = parser.getAttributeValue(null, "type");
					errMsg = XmlParserUtils.readText(parser);
					errFound = true;
				} else {
					XmlParserUtils.skipSubtree(parser);
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		Log.d("result", result ? "ok" : "false");
		if (errFound) {
			Log.d("result", "ERROR: type: "+errType+"; text: "+errMsg);
		}
		if (!result || errFound) {
			return false;
		}
		return true;
	}

	/**
	 * Uses the platform default charset for the string's bytes; it returns Base64 text as bytes,
	 * not raw deflate output.
	 */
	public static byte[] deflateStringToBytes(String in) throws IOException {
		if (in == null) {
			return null;
		}
		byte[] encoded = deflateToBase64(in.getBytes());
		return encoded;
	}

	static int getAttrIntOrZero(XmlPullParser parser, String attrName) {
		return getAttrInt(parser, attrName, 0);
	}

	/**
	 * Gives 0 when the pilot row is missing, and 0 is then posted as the last cloud sync time.
	 */
	static long getCloudLastSync(SQLiteDatabase db, long pilotId) {
		long time1 = 0;
		Cursor c1 = db.rawQuery("select dt_cloud_last_sync from pilot where id = "+pilotId, null);
		if (!c1.moveToNext()) {
			c1.close();
		} else {
			time1 = c1.getLong(0);
			c1.close();
		}
		return time1;
	}

	/**
	 * String form of deflateString's bytes, used where uploadTrack builds JSON string values.
	 */
	public static String deflateString(String in) throws IOException {
		if (in == null) {
			return null;
		}
		String encoded = deflateToBase64String(in.getBytes());
		return encoded;
	}

	private static boolean importGliderTypes(ImportContext ctx) throws IOException, XmlPullParserException {
		final XmlPullParser parser = ctx.parser;
		SQLiteDatabase db = ctx.database;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String tag = parser.getName();
			if(tag.equals("glider_types")) {
				continue;
			}
			if (tag.equals("glider_type")) {
				GliderTypeRecord gt = new GliderTypeRecord();
				
				readRecordMeta(db, parser, gt);
				
				if (gt.delTime != 0) {
					ctx.pendingRecords.add(gt);
					Log.d("glider_type", "add to del: "+gt.delTime+"; "+gt.describe());
				} else {
					gt.code = getAttrDecoded(parser, "code");
					gt.name = getAttrDecoded(parser, "name");
					gt.comment = getAttrDecoded(parser, "comment");
					// A missing fai_class takes GliderTypeRecord.defaultFaiClass instead of 0.
					gt.faiClass = getAttrLong(parser, "fai_class", GliderTypeRecord.defaultFaiClass);
					
					Log.d("glider_type", "res: "+gt.save(db)+"; "+GliderTypeRecord.describeGliderType(gt, "", "; ", "="));
				}
			} else {
				Log.d("check", "skip: "+tag);
			}
			XmlParserUtils.skipSubtree(parser);
		}
		return true;
	}

	/**
	 * -10000 is the value used for missing altitudes in starts and flights.
	 */
	static float getAttrFloatDefault(XmlPullParser parser, String attrName) {
		return getAttrFloat(parser, attrName, -10000.0F);
	}

	/**
	 * Missing begin_date and end_date become 0.
	 */
	private static void importEvents(ImportContext ctx) throws IOException, XmlPullParserException {
		final XmlPullParser parser = ctx.parser;
		SQLiteDatabase db = ctx.database;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String tag = parser.getName();
			if(tag.equals("events")) {
				continue;
			}
			if (tag.equals("event")) {
				EventRecord event = new EventRecord();

				readRecordMeta(db, parser, event);

				if (event.delTime != 0) {
					ctx.pendingRecords.add(event);
					Log.d("event", "add to del: "+event.delTime+"; "+event.describe());
				} else {
					event.name = getAttrDecoded(parser, "name");
					event.comment = getAttrDecoded(parser, "comment");
					event.beginDate = getAttrLongOrZero(parser, "begin_date");
					event.endDate = getAttrLongOrZero(parser, "end_date");

					event.save(db);
				}
			} else {
				Log.d("check", "skip: "+tag);
			}
			XmlParserUtils.skipSubtree(parser);
		}
	}

	/**
	 * The download runs only after a successful upload, so a failed upload leaves both the local
	 * data and the cloud timestamp unchanged.
	 */
	public static boolean syncWithCloud(SQLiteDatabase db, long lastSync) {
		boolean result = true;
		
		result = uploadTransactional(db, lastSync);
		if (!result) {
			return false;
		}
		
		result = downloadTransactional(db, lastSync);
		if (!result) {
			return false;
		}
		return true;
	}

	/**
	 * The transaction is committed even when downloadChanges returns false, so rows imported
	 * before a failure stay. Only an exception thrown out of downloadChanges rolls it back.
	 */
	static boolean downloadTransactional(SQLiteDatabase db, long lastSync) {
		boolean result;
		db.beginTransaction();
		try {
			result = downloadChanges(db, lastSync);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return result;
	}

	static float getAttrFloatZero(XmlPullParser parser, String attrName) {
		return getAttrFloat(parser, attrName, 0);
	}

	/**
	 * The time is taken before uploading and stored only when uploadChanges succeeds, so a failed
	 * upload is resent from the old time on the next incremental sync.
	 */
	static boolean uploadTransactional(SQLiteDatabase db, long sinceDtMod) {
		long pilotId = TimeUtils.maxId(db);
		long nowSeconds = TimeUtils.nowSeconds();

		if (sinceDtMod == 0) {
			sinceDtMod = getPilotLastSync(db, pilotId);
		}

		boolean result;
		db.beginTransaction();
		try {
			result = uploadChanges(db, sinceDtMod);
			if (result) {
				updatePilotLastSync(db, pilotId, nowSeconds);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Queues deleted tracks and reads the metadata of the rest. The body of each track is fetched
	 * with a separate HTTP request while the buffered reply is still being parsed. A failed fetch
	 * returns false, which makes importSyncXml clear the timestamp and stop.
	 */
	private static boolean importTracks(ImportContext ctx) throws IOException, XmlPullParserException {
		final XmlPullParser parser = ctx.parser;
		SQLiteDatabase db = ctx.database;
		
		String table = Track.TABLE_NAME;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			final String tag = parser.getName();
			if(tag.equals("tracks")) {
				continue;
			}
			if (tag.equals("track")) {
				Track track = new Track();
				
				readRecordMeta(db, parser, track);
				
				if (track.delTime != 0) {
					ctx.pendingRecords.add(track);
					Log.d(table, "add to del: "+track.delTime+"; "+track.describe());
				} else {
					track.fileName = getAttrDecoded(parser, "file_name");
					track.filePath = getAttrDecoded(parser, "file_path");
					track.md5 = getAttrRaw(parser, "md5");
					track.fileSize = getAttrInt(parser, "file_size", 0);
					track.compressedSize = getAttrInt(parser, "compressed_size", 0);
					track.flightId = lookupRowId(db, parser, "flight", "flight_rowid");
					
					Log.d("track", track.describe());
					
					// download the track data only when the local record is older than the cloud one
					if (!hasNewerRecord(db, track)) {
						boolean result = downloadTrack(db, track);
						if (!result) {
							return false;
						}
						// The track is saved only after its body was fetched; a track whose local
						// row is as new or newer is neither fetched nor saved.
						track.save(db);
					}
				}
			} else {
				Log.d("check", "skip: "+tag);
			}
			XmlParserUtils.skipSubtree(parser);
		}
		return true;
	}

	/**
	 * Uploads every track with dt_mod after the given time, one request each. It stops at the
	 * first failure or IOException and closes the cursor on every exit.
	 */
	private static boolean exportTracks(SQLiteDatabase db, long sinceDtMod) {
		String query = "select * from "+Track.TABLE_NAME+" where dt_mod > "+sinceDtMod;
		Cursor c = db.rawQuery(query, null);
		while (c.moveToNext()) {
			try {
				Track track = new Track();
				track.readRecord(c);
				boolean result = uploadTrack(db, track);
				if (!result) {
					c.close();
					return false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				c.close();
				return false;
			}
		}
		c.close();
		return true;
	}

}
