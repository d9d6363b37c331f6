/*
 * Writes flight logs in the IGC text format. Each log is a header of A and H records, then one B
 * record per fix, then a G record holding an MD5 hex digest of everything written. open names and
 * creates the file and writes the header, writeExtendedFix appends fixes, and close appends the
 * checksum and moves the file into the primary directory. The digest, output stream and date are
 * shared state across these calls, so a file must be opened before fixes are written and closed to
 * be complete.
 */
package app.altair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.coord.GeoPoint;
import app.coord.IgcReader.IgcPoint;

public class IgcWriter {
	/**
	 * Per-fix values that fill the extended B record. The speed is in m/s and is converted to km/h
	 * when written.
	 */
	public static class Sample {
		public float speed = 0.0f;
		public float accuracy = 0.0f;
		public float course = 0.0f;
		public float vario = 0.0f;
		
		public void copyFrom(Sample s) {
			speed = s.speed; accuracy = s.accuracy; course = s.course;
			vario = s.vario;
		}
	}
	final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.US);
	/** The header's date, in UTC like the B records' times. */
	final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy", Locale.US);
	/**
	 * Reused scratch value: open sets it for the header date, then each fix overwrites it with the
	 * fix time.
	 */
	Date date = new Date();
	
	public boolean hasGps = false;
	public boolean hasPressure = false;
	public boolean hasVario = false;
	
	/**
	 * Uses the default time zone, unlike the UTC record times, and names at minute precision.
	 * Seconds are added only when that name already exists in either directory.
	 */
	public static String buildFileName(long time, String primaryDir, String secondaryDir) {
		Date date = new Date();
		date.setTime(time);
		final int year = 1900 + date.getYear();
		final int month = date.getMonth() + 1;
		final int day = date.getDate();
		final int hour = date.getHours();
		final int minute = date.getMinutes();
		final int second = date.getSeconds();
		final String ia = AltAir.getPilotInitials();
		String name = null;
		if (ia == null || ia.length() <= 0) {
			name = String.format(Locale.US, "%04d-%02d-%02d_XAA_%02d%02d.igc", year, month, day, hour, minute);
			if (new File(primaryDir, name).exists() || new File(secondaryDir, name).exists()) {
				name = String.format(Locale.US, "%04d-%02d-%02d_XAA_%02d%02d%02d.igc", year, month, day, hour, minute, second);
			}
		} else {
			name = String.format(Locale.US, "%04d-%02d-%02d_XAA-%s-%02d%02d.igc", 
					year, month, day, ia, hour, minute);
			if (new File(primaryDir, name).exists() || new File(secondaryDir, name).exists()) {
				name = String.format(Locale.US, "%04d-%02d-%02d_XAA-%s-%02d%02d%02d.igc", 
						year, month, day, ia, hour, minute, second);
			}
		}
		
		return name;
	}
	
	long startTime = 0;
	
	/**
	 * Seeded with the salt on each open and updated with every byte written, so the G record
	 * covers the whole file.
	 */
	MessageDigest digest = null;

	File file = null;
	
	OutputStream output = null;
	
	String fileName = null;
	String outputFileName = null;
	
	boolean headerWritten = false;
	
	/**
	 * Set when creating the file failed, which stops writeExtendedFix from retrying the open for
	 * every fix.
	 */
	boolean failed = false;
	
	// salt fed into the G-record digest before any file content
	final byte[] seed = {
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00
	};
	
	final String primaryDir;
	final String secondaryDir;
	
	IgcWriter(String igcDir) {
		this(igcDir, igcDir);
	}
	
	/**
	 * The secondary directory comes first. The one-argument constructor passes the same directory
	 * twice, so close moves nothing.
	 */
	IgcWriter(String secondaryDir, String primaryDir) {
		this.primaryDir = primaryDir;
		this.secondaryDir = secondaryDir;
		
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void open(long time, String fileName) throws IOException {
		// Closes any open log first, so that log receives its checksum before the state is reset.
		close();
		
		output = null;
		failed = false;
		date.setTime(time);
		
		try {
			startTime = time;
			
			new File(primaryDir).mkdirs();
			// A secondary directory ending with the primary path is treated as the same place and
			// is neither created nor moved from.
			if (secondaryDir != null && !secondaryDir.endsWith(primaryDir)) {
				new File(secondaryDir).mkdirs();
			}
			
			this.fileName = buildFileName(time, primaryDir, secondaryDir);
		
			outputFileName = this.fileName;
			// A caller-given name only changes the file written in the secondary directory. close
			// still moves it under the built name.
			if (fileName != null) {
				outputFileName = fileName;
			}
			
			file = new File(secondaryDir, outputFileName);
			output = new FileOutputStream(file);
		} catch (Exception ex) {
			output = null;
			failed = true;
		}
		
		headerWritten = false;
		
		// The digest is reset even when the file failed to open. writeRecord then skips writing,
		// so nothing is hashed.
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(seed);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		writeHeader();
	}
	
	public void writeFix(IgcPoint pt) throws IOException {
		writeFixTagged(pt, null);
	}
	
	/**
	 * Starts a new log timed at this fix, closing the current one.
	 */
	public void writeFixTagged(IgcPoint pt, String fileName) throws IOException {
		open(pt.time, fileName);
	}
	
	/**
	 * Opens a log on the first fix if none is open, then appends a B record built from the time,
	 * the coordinates and an altitude and speed extension.
	 */
	void writeExtendedFix(IgcPoint pt, Sample s) {
		if (!isOpen()) {
			if (isFailed()) {
				return;
			}
			
			try {
				writeFix(pt);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (!isOpen()) {
			return;
		}
		
		if (!headerWritten) {
			headerWritten = true;
			writeHeader();
		}
		
		String subrecord = null;
		
		try {
			date.setTime(pt.time);
			writeRecord("B");
			writeRecord(timeFormat.format(date));
			final double latDeg = GeoPoint.toDegrees(pt.latitude);
			final double lonDeg = GeoPoint.toDegrees(pt.longitude);
			
			// Degrees are split into whole degrees and thousandths of a minute. For example, 47.5
			// gives "4730000N", and -8.25 gives "00815000W".
			writeRecord(String.format(Locale.US, "%02d%05d%s%03d%05d%s",
					(long)(Math.abs(latDeg)), 
					(long)(((Math.abs(latDeg) - (long)Math.abs(latDeg)) * 60 * 1000) + 0.5), 
					latDeg < 0 ? "S" : "N",
					(long)(Math.abs(lonDeg)), 
					(long)(((Math.abs(lonDeg) - (long)Math.abs(lonDeg)) * 60 * 1000) + 0.5), 
					lonDeg < 0 ? "W" : "E"
				));
			
			
			// Speeds are converted from m/s to km/h, so a true airspeed of 10 is written as 036.
			// Airspeed is rounded, while ground speed, accuracy and course are truncated.
			if (hasGps || hasPressure || hasVario) {
				if (s == null) {
					s = new Sample();
				}
				subrecord = String.format(Locale.US, "A%05d%05d%03d%03d%02d%03d\r\n", 
						(long)pt.pressureAltitude, 
						(long)pt.altitude, 
						Math.round(pt.trueAirspeed * 3.6),
						(long)(s.speed * 3.6),
						(long)(s.accuracy),
						(long)(s.course)
					);
			} else {
				subrecord = String.format(Locale.US, "A%05d%05d%03d\r\n", 
						(long)pt.pressureAltitude, 
						(long)pt.altitude, 
						Math.round(pt.trueAirspeed * 3.6)
					);
			}
			
			writeRecord(subrecord);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	void writeRecord(String record) throws IOException {
		if (output == null) {
			return;
		}
		
		writeBytes(record.getBytes());
	}
	
	void writeFixes(List<IgcPoint> fixes) {
		for (IgcPoint pt : fixes) {
			writeFixPlain(pt);
		}
	}
	
	/**
	 * Bytes are hashed before they are written, and nothing is hashed once output is null.
	 */
	void writeBytes(byte[] data) throws IOException {
		if (output == null) {
			return;
		}
		
		digest.update(data);
		output.write(data);
	}
	
	void writeFixPlain(IgcPoint pt) {
		writeExtendedFix(pt, null);
	}
	
	boolean isOpen() {
		return (output != null);
	}
	
	boolean isFailed() {
		return failed;
	}
	
	/**
	 * Returns 0 if no log has ever been opened.
	 */
	long getElapsedSeconds() {
		if (startTime <= 0) {
			return 0;
		} else {
			return (System.currentTimeMillis() - startTime) / 1000;
		}
	}
	
	public void openNow() throws IOException {
		open(new Date().getTime(), null);
	}
	
	public void finish() throws IOException {
		close();
	}
	
	/**
	 * Does nothing when no file is open, so repeated calls are harmless.
	 */
	public void close() throws IOException {
		if (output == null) {
			return;
		}
		
		writeChecksum();
		output.close();
		output = null;
		
		if (secondaryDir != null && !secondaryDir.endsWith(primaryDir)) {
			File target = new File(primaryDir, fileName);
			file.renameTo(target);
		}
		
		headerWritten = false;
		failed = false;
	}
	
	void writeHeader() {
		headerWritten = true;
		try {
			writeRecord("AXAA AltAir" + (AltAir.versionName == null ? "" : " " + AltAir.versionName) + "\r\n");
			
			writeRecord("HFDTE" + dateFormat.format(date) + "\r\n");
			writeRecord("HFPLTPILOT:");
			if (AltAir.pilotName != null) {
				writeRecord(" ");
				writeRecord(AltAir.pilotName);
			}
			writeRecord("\r\n");
			writeRecord("HFGTYGLIDERTYPE:"); 
			if (AltAir.gliderType != null) {
				writeRecord(" ");
				writeRecord(AltAir.gliderType);
			}
			writeRecord("\r\n");
			writeRecord("HFGIDGLIDERID:");
			if (AltAir.gliderId != null) {
				writeRecord(" ");
				writeRecord(AltAir.gliderId);
			}
			writeRecord("\r\n");
			writeRecord("HFDTM100GPSDATUM: WGS84\r\n");
			
			if (!hasGps && !hasPressure && !hasVario) {
				writeRecord("I013638TAS\r\n");
			} else {
				writeRecord("I043638TAS3941GSP4243FXA4446TRT\r\n");
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	void writeChecksum() throws IOException {
		byte[] digest = this.digest.digest();
		
		StringBuilder buf = new StringBuilder();
		
		// Masking with 0xff turns signed bytes into 0 to 255, and padding keeps two digits each.
		// For example, -1 becomes "FF" and 10 becomes "0A".
		for (byte b : digest) {
			int i = b;
			i = i & 0xff;
			String sb = Integer.toHexString(i);
			while (sb.length() < 2) {
				sb = "0" + sb;
			}
			
			buf.append(sb);
		}
		
		writeRecord("G" + buf.toString().toUpperCase(Locale.US));
	}
}
