/*
 * Stores tiles as files under a folder built from a path template and keeps disk use near a size
 * limit by deleting the least recently used files. An in-memory map from absolute path to last-use
 * time, with a running byte total, is built on the first record by scanning rootDir, then updated
 * on every store and load. All index changes hold the lock, which is this object.
 */
package app.tiles;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import app.altair.AltAir;
import jk.model.TileCoord;
import jk.model.TileKey;
import app.utils.StreamUtils;

public class DiskTileCache extends TileCache {
    private final String rootDir;
    private final String cacheDir;
    private Map<String, String> pathReplacements = null;
    private Map<String, Long> fileTimes = null;
    private int totalSize = 0;
    private final Object lock = this;

    public DiskTileCache(String rootDir, String name) {
        this.rootDir = rootDir;
        this.cacheDir = rootDir + File.separator + name;
        ensureNoMedia(this.rootDir);
    }

    /**
     * walks directories collecting files,
     * calls recordFile(file, timestamp) with the file's last modified time
     * @param dir
     */
    private void scanDirectory(final File dir) {
        final String[] files = dir.list();
        final String dirName = dir.getAbsolutePath();
        Log.d("tile cache", "dir: " + dirName);
        Log.d("tile cache", "files number: " + files.length);
        for (String name : files) {
            File item = new File(dirName + File.separator + name);
            if (item.isDirectory()) {
                scanDirectory(item);
            } else {
                long timestamp = item.lastModified();
                // A modified time at or beyond the current clock is pulled back to one millisecond
                // before now, so files recorded later with the current time still rank as newer.
                if (timestamp >= System.currentTimeMillis()) {
                    timestamp = System.currentTimeMillis() - 1;
                }
                recordFile(item, timestamp);
            }
        }
    }

    /**
     * (re)initialize fileTimes index,
     * after that adds/updates file record
     * while maintaining overall size < maxSize
     * @param file file object
     * @param timestamp access/creation time
     */
    private void recordFile(File file, long timestamp) {
        final String key = file.getAbsolutePath();
        synchronized (lock) {
            // fileTimes is assigned before rebuildIndex runs, so the recordFile calls made during
            // the scan see a non-null map and add entries instead of starting another scan; Java
            // monitors are reentrant, so holding the lock across the scan is allowed.
            if (fileTimes == null) {
                fileTimes = new HashMap<>();
                rebuildIndex();
            }
            // A path already indexed only has its time replaced; its length enters totalSize just
            // once, when it first joins the map.
            if (fileTimes.containsKey(key)) {
                fileTimes.remove(key);
            } else {
                totalSize += file.length();
            }
            fileTimes.put(key, timestamp);
        }
        // Eviction runs outside the first lock and never picks file itself, as oldestFile skips
        // it.
        evictIfNeeded(file);
        synchronized (lock) {
            if (AltAir.varioDebug) {
            }
        }
    }

    private String tilePath(TileCoord coord) {
        if (cacheDir == null) return null;
        String path;
        path = expandTemplate(cacheDir, coord);
        return path;
    }

    private void evictIfNeeded(File file) {
        // A limit of zero turns eviction off; each call removes at most one file, e.g. with
        // maxSize 100 and totalSize 130 only the single oldest other file goes, even if the total
        // stays above the limit.
        if (getMaxSize() == 0) return;
        synchronized (lock) {
            if (fileTimes == null) {
                fileTimes = new HashMap<>();
                rebuildIndex();
            }
            if (getMaxSize() > 0 && totalSize > getMaxSize()) {
                evictFile(file);
            }
        }
    }

    public static void ensureNoMedia(String path) {
        // An empty .nomedia file tells Android's media scanner to skip the folder; a failure to
        // create it is only logged.
        File f = new File(path + File.separator + ".nomedia");
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                AltAir.logExceptionWithStack(e, true);
            }
        }
    }

    private String oldestFile(File file) {
        synchronized (lock) {
            if (fileTimes == null) return null;
            String result = null;
            final String self = file.getAbsolutePath();
            // min of zero means no candidate yet, so for entries a=100 and b=50 with self c the
            // result is b; with only self indexed the result is null.
            long min = 0;
            for (Map.Entry<String, Long> entry : fileTimes.entrySet()) {
                final String key = entry.getKey();
                if (self.equals(key)) continue;
                if (min == 0 || min > entry.getValue()) {
                    min = entry.getValue();
                    result = key;
                }
            }
            return result;
        }
    }

    private String applyReplacements(String path) {
        if (pathReplacements == null) return path;
        for (String key : pathReplacements.keySet()) {
            String with = pathReplacements.get(key);
            path = replaceAllRepeatedly(path, key, with);
        }
        return path;
    }

    /**
     * walks through rootDir collecting files,
     *  constructs initial File index
     *  sums up initial totalSize
     */
    private void rebuildIndex() {
        synchronized (lock) {
            totalSize = 0;
            scanDirectory(new File(rootDir));
        }
    }

    private void evictFile(File f) {
        final String selected = oldestFile(f);
        if (selected == null) return;

        final long size = new File(selected).length();
        synchronized (lock) {
            totalSize -= size;
            fileTimes.remove(selected);

            if (AltAir.varioDebug) {
                Log.d("tile cache", "removing: " + selected);
                Log.d("tile cache", "size: " + fileTimes.size());
            }
        }
        // The delete happens outside the lock; the entry is already gone from the index whether or
        // not it succeeds.
        boolean deleted = new File(selected).delete();
        if (AltAir.varioDebug) {
            String message = deleted ? "removed: " : "removing FAILED: ";
            Log.d("tile cache", message + selected);
        }
    }

    @Override
    public int store(TileKey tileKey, InputStream stream) {

        String path = tilePath(tileKey);
        path = applyReplacements(path);
        File f = new File(path);
        File parentDir = f.getParentFile();
        parentDir.mkdirs();
        ensureNoMedia(parentDir.getAbsolutePath());
        try {
            FileOutputStream out = new FileOutputStream(f);
            int bytesWritten;
            try {
                bytesWritten = StreamUtils.copyStream(stream, out);
            } finally {
                out.close();
            }
            // Eviction is checked before the new file is recorded, so its bytes are not yet in
            // totalSize; a failed copy deletes the partial file and returns 0.
            evictIfNeeded(f);
            recordFile(f, System.currentTimeMillis());
            return bytesWritten;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            f.delete();
            return 0;
        }
    }

    @Override
    public InputStream load(TileCoord coord) {
        String path = tilePath(coord);
        if (path == null) return null;

        File f = new File(path);
        if (!f.canRead()) {
            return null;
        }
        try {
            FileInputStream stream = new FileInputStream(f);
            // Reading a tile refreshes its time in the index, so often-read tiles are evicted
            // last; the caller must close the returned stream.
            recordFile(f, System.currentTimeMillis());
            return stream;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
