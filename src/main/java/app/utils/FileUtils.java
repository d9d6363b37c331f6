package app.utils;

import java.io.File;

public class FileUtils {

	/** Try to ensure existing of directory, creating it if needed
	 * @param dirName dir name
	 * @return true if dir exists or creation was successfull
	 */
	static public boolean ensureDirectory(String dirName) {
		// mkdirs() returns false when the path already exists, so an existing directory is checked
		// first.
		if (isExistingDirectory(dirName))
			return true;
		return new File(dirName).mkdirs();
	}
	
	static public boolean isExistingDirectory(String dirName) {
		File dir = new File(dirName);
		return dir.isDirectory() && dir.exists();
	}
	
	static public boolean deleteFile(String fileName) {
		File f = new File(fileName);
		return f.delete();
	}
	
	/**
	 * "a.txt" gives "txt". "a." and "a" give null. Only the last dot counts, so "a.tar.gz" gives
	 * "gz".
	 */
	static public String getExtension(String fileName) {
		int p = fileName.lastIndexOf(".");
		if (p >= 0 && p < (fileName.length() - 1))
			return fileName.substring(p + 1);
		return null;
	}
	
}
