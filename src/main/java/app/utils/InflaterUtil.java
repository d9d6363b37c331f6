package app.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class InflaterUtil {
	/**
	 * Decompresses data from is and writes decompressed data to os
	 * @param is compressed input
	 * @param os destination of decompressed data
	 * @return number of bytes written to os
	 * @throws IOException
	 * @throws DataFormatException
	 */
	static public int inflate(InputStream is, OutputStream os) throws IOException, DataFormatException {
		int size = 0;
		// Decompress the data
		Inflater decompresser = new Inflater();
		// Inflater() with no arguments expects zlib-wrapped data (header and checksum), not raw
		// deflate or gzip.
		byte[] cbuf = new byte[4096];
		try {
		// Empty input returns 0 and nothing is written to os.
		int count = is.read(cbuf);
		if (count == -1)
			return 0;
		decompresser.setInput(cbuf, 0, count);
		byte[] result = new byte[16384];
		while (!decompresser.finished()) {
			int resultLength = decompresser.inflate(result);
			os.write(result, 0, resultLength);
			size += resultLength;
			// New input is fed only once the current chunk is fully consumed. The returned size
			// counts bytes written even when the input was cut short.
			if (decompresser.needsInput()) {
				count = is.read(cbuf);
				if (count != -1) {
					decompresser.setInput(cbuf, 0, count);
				} else {
					// input ended before the compressed data was complete
					break;
				}
			}
		}
		} finally {
			decompresser.end();
		}
		return size;
	}

}
