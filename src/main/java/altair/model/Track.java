/*
 * Keeps one track file's metadata together with its content in two forms: the raw file bytes and a
 * single-entry zip archive of them, which is what goes into the "track" column. setFileBytes
 * replaces the raw bytes, recomputes md5 and fileSize, and drops the archive. getTrackData builds
 * the archive on demand, and getFileBytes unpacks it on demand. Saving goes through fillValues,
 * which reads the archive via getTrackData. Loading goes through readFields, which restores only
 * the archive. loadFile and readFile fill the raw bytes from a file on disk.
 */
package altair.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.altair.AltAir;

public class Track extends SyncedRecord {
	public static String TABLE_NAME = "track";
	/**
	 * Starts at -1; readFields replaces it with whatever getLongOrNone returns for the flight_id
	 * column.
	 */
	public long flightId = -1;
	public String fileName;
	public String filePath;
	public String fileDir;
	public String fileLocalDir;
	public String md5;
	public int fileSize=0;
	public int compressedSize=0;
	public String compressedMd5;
	/**
	 * trackBytes is the zip archive of fileBytes and is the form stored in the database;
	 * setFileBytes clears it whenever new raw bytes arrive, so a stale archive is not saved.
	 */
	protected byte[] trackBytes=null;
	protected byte[] fileBytes=null;
	
	/**
	 * Writes each field as fieldPrefix, name, assignPrefix, value, fieldSuffix; for example "",
	 * "=", ", " gives "id=5, uid=..., ". Null names print as "<null>", and track.size is empty
	 * when no archive is held.
	 */
	public static void appendFieldsOf(StringBuffer sb, Track track, String fieldPrefix, String fieldSuffix, String assignPrefix) {
		sb.append(fieldPrefix);
		sb.append("id").append(assignPrefix).append(track.id);
		sb.append(fieldSuffix);
		sb.append(fieldPrefix);
		sb.append("uid").append(assignPrefix).append(track.uid);
		sb.append(fieldSuffix);
		sb.append(fieldPrefix);
		sb.append("dt_mod").append(assignPrefix).append(track.modTime);
		sb.append(fieldSuffix);
		sb.append(fieldPrefix);
		sb.append("flight_id").append(assignPrefix).append(track.flightId);
		sb.append(fieldSuffix);
		sb.append(fieldPrefix);
		sb.append("file_name").append(assignPrefix).append(( (track.fileName==null) ? ("<null>") : (track.fileName)) );
		sb.append(fieldSuffix);
		sb.append(fieldPrefix);
		sb.append("file_path").append(assignPrefix).append(( (track.filePath==null) ? ("<null>") : (track.filePath)) );
		sb.append(fieldSuffix);
		sb.append(fieldPrefix);
		sb.append("file_size").append(assignPrefix).append(track.fileSize);
		sb.append(fieldSuffix);
		sb.append(fieldPrefix);
		sb.append("compressed_size").append(assignPrefix).append(track.compressedSize);
		sb.append(fieldSuffix);
		sb.append(fieldPrefix);
		sb.append("track.size").append(assignPrefix).append((track.trackBytes!=null) ? (track.trackBytes.length) : (""));
		sb.append(fieldSuffix);
		sb.append(fieldPrefix);
		sb.append("md5").append(assignPrefix).append(track.md5);
		sb.append(fieldSuffix);
		sb.append(fieldPrefix);
		sb.append("compressed_md5").append(assignPrefix).append(track.compressedMd5);
		sb.append(fieldSuffix);
	}
	
	/**
	 * fileName must include a parent directory, because fileDir is taken from getParentFile().
	 * fileDir is stored as an absolute path, while filePath keeps the form that was passed in.
	 */
	public static boolean loadFile(Track track, String fileName) throws IOException {
		Log.d("track","put: " + fileName);
		
	    File file = new File(fileName);
	    track.fileName=file.getName();
	    track.filePath=file.getPath();
	    track.fileDir=file.getParentFile().getAbsolutePath();
	    track.setFileBytes(Track.readFile(file));
	    
	    return true;
	}
	
	public static byte[] readFile(File aFile) throws IOException {
		// Only logs above 10 MiB (10485760 bytes); the whole file is still read into memory.
		if(aFile.length()>10*1024*1024) Log.e("track","track file is to big");
		byte[] buf=new byte[4096];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		final FileInputStream strm = new FileInputStream( aFile );
		try {
			int nread;
			while( (nread = strm.read( buf )) != -1 ){
			    baos.write(buf, 0, nread);
			}
			// Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
			// the collected bytes.
			baos.close();
		} finally {
			strm.close();
		}
		return baos.toByteArray();
	}


	@Override
	public String tableName() {
		return TABLE_NAME;
	}

	@Override
	protected void fillValues(ContentValues values) {
		putLongWithDefault(values, "flight_id", flightId);
		
		values.put("file_name", fileName);
		values.put("file_path", filePath);
		values.put("file_dir", fileDir);
		values.put("file_local_dir", fileLocalDir);
		values.put("md5", md5);
		// getTrackData may run compress here, which sets compressedSize and compressedMd5, so the
		// two puts for those columns must stay after this line.
		values.put("track", getTrackData());
		putInt(values, "file_size", fileSize, 0);
		putInt(values, "compressed_size", compressedSize, 0);
		values.put("compressed_md5", compressedMd5);
	}

	@Override
	protected void readFields(Cursor cursor) {
		flightId = getLongOrNone(cursor, "flight_id");
		fileName = getString(cursor, "file_name");
		filePath = getString(cursor, "file_path");
		fileDir = getString(cursor, "file_dir");
		fileLocalDir = getString(cursor, "file_local_dir");
		fileSize = getInt(cursor, "file_size", 0);
		md5 = getString(cursor, "md5");
		compressedSize = getInt(cursor, "compressed_size", 0);
		compressedMd5 = getString(cursor, "compressed_md5");
		int trackCol = cursor.getColumnIndex("track");
		trackBytes = cursor.isNull(trackCol) ? null : cursor.getBlob(trackCol);
	}

	@Override
	public void appendFields(StringBuffer sb, String fieldPrefix, String fieldSuffix,
			String assignPrefix) {
		appendFieldsOf(sb,this,fieldPrefix,fieldSuffix,assignPrefix);
	}
	
	/**
	 * Returns the previous raw bytes. A null argument sets fileSize to 0 but leaves trackBytes in
	 * place.
	 */
	public byte[] setFileBytes(byte[] newBytes){
		byte[] oldBytes = fileBytes;
		fileBytes = newBytes;
		md5 = AltAir.md5HexBytes(fileBytes);
		fileSize = (fileBytes == null) ? (0) : (fileBytes.length);
		if(newBytes!=null) trackBytes=null;
		return oldBytes;
	}
	
	public boolean hasTrackData(){
		return trackBytes!=null;
	}
	
	public byte[] getFileBytes(){
		// Returns null when neither raw bytes nor an archive exist, or when unpacking fails.
		if(fileBytes!=null) return fileBytes;
		decompress();
		return fileBytes;
	}
	
	public byte[] getTrackData(){
		// Returns null when there are no raw bytes to compress.
		if(trackBytes!=null) return trackBytes;
		compress();
		return trackBytes;
	}
	
	// zips fileBytes into a single-entry archive stored in trackBytes
	boolean compress() {
		if(fileBytes==null) return false;
		byte[] buffer = new byte[4096];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int len;
		try {
			ZipOutputStream zos = new ZipOutputStream(baos);
			// The entry is named after the file, or "id-uid" when there is no name, for example id
			// 7 and uid abc give "7-abc".
			zos.putNextEntry(new ZipEntry(fileName==null ? (id+"-"+uid) : (fileName)));
			ByteArrayInputStream fbais = new ByteArrayInputStream(fileBytes);
		    while ((len = fbais.read(buffer)) > 0) {
		        zos.write(buffer, 0, len);
		    }
		    fbais.close();
		    zos.closeEntry();
		    zos.close();
			trackBytes = baos.toByteArray();
			baos.close();
			// These describe the archive, unlike fileSize and md5, which describe the raw bytes.
			compressedSize=trackBytes.length;
			compressedMd5=AltAir.md5HexBytes(trackBytes);
			
			System.out.println("Done");
		    return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
		
	}
	
	// unzips the first entry of trackBytes into fileBytes; an empty archive leaves fileBytes as is
	boolean decompress() {
		if(trackBytes==null) return false;
		byte[] buffer = new byte[4096];
		ByteArrayInputStream bais = new ByteArrayInputStream(trackBytes);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int len;
		try {
			ZipInputStream zis = new ZipInputStream(bais);
			ZipEntry ze = zis.getNextEntry();
			if(ze!=null){
				 while ((len = zis.read(buffer)) > 0) {
					 baos.write(buffer, 0, len);
				    }
				 // Assigned directly rather than through setFileBytes, so the archive is kept and
				 // md5 and fileSize are not recomputed.
				 fileBytes=baos.toByteArray();
				 bais.close();
				 zis.closeEntry();
				 zis.close();
				 baos.close();
			}
			// Also reports success for an archive with no entries.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
		
	}
	
}
