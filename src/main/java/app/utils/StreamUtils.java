/*
 * Copies an input stream through a fixed buffer into an output stream, and builds whole-stream
 * byte-array and UTF-8 string reads on that copy.
 */
package app.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class StreamUtils {
	static public int copyStream(InputStream is, OutputStream os) throws IOException {
		int size = 0;
		byte[] buf = new byte[8096];
		for (;;) {
			int len = is.read(buf);
			// Only a negative length ends the loop; the returned total counts every byte written.
			if ( len<0 )
				return size;
			os.write(buf, 0, len);
			size += len;
		}
	}

	/**
	 * Read failures are printed and swallowed, so the result holds whatever bytes arrived before
	 * the failure; null comes back only if UTF-8 is unsupported.
	 */
	public static String readString(InputStream is) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			copyStream(is, baos);
		} catch (IOException e) {
			// ignore
			e.printStackTrace();
		}
		String result = null;
		try {
			byte[] bytes = baos.toByteArray();
			result = new String(bytes, 0, bytes.length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			
			Log.v("Stream to String", "error converting to string");
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static byte[] readBytes(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		copyStream(is, baos);
		return baos.toByteArray();
	}
}
