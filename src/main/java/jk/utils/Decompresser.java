/*
 * Inflates a zlib stream read from one stream into another and returns the number of bytes
 * written.
 */
package jk.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class Decompresser 
{
	    // Decompress the bytes, returns the total decompressed size
	    public static int decompress(InputStream compressedStream, OutputStream decompressedStream) throws IOException, DataFormatException
	    {
	    	Inflater inflater = new Inflater();
	        try
	        {
	        byte[] bytes = new byte[4096]; //Note buffer size can vary depending on the size of data to be decompressed
	        // An empty input returns 0 before anything is written, and the finally block still
	        // ends the inflater.
	        int bufferDataSize = compressedStream.read(bytes);
	        if (bufferDataSize == -1)
	        	return 0;
	        inflater.setInput(bytes, 0, bufferDataSize);
	        int size = 0;
	        int totalSize = 0;
	        byte[] resultBuffer = new byte[16 * 1024];
	        while (!inflater.finished()) 
	        {
	        	// Each pass inflates up to 16 KB and writes it out. More compressed input is read,
	        	// in 4 KB chunks, only when the inflater asks for it.
	        	size = inflater.inflate(resultBuffer);
	            decompressedStream.write(resultBuffer, 0, size);
	            totalSize += size;
	            if (inflater.needsInput())
	            {
	                bufferDataSize = compressedStream.read(bytes);
	                if (bufferDataSize != -1)
	                	inflater.setInput(bytes, 0, bufferDataSize);
	                else if (!inflater.finished())
	                	throw new EOFException("Unexpected end of compressed stream");
	            }
	        }
	        inflater.end();
	        return totalSize;
	        }
	        finally
	        {
	        	inflater.end();
	        }
	    }
}
