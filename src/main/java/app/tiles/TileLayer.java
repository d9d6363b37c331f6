/*
 * Keeps an in-memory set of map tiles for the active source and paints the grid of tiles that
 * covers the view on each draw call. draw asks getOrLoadTile for every grid cell; a tile not yet
 * in memory is created, added to memoryTiles and put on readyQueue, which a background load thread
 * drains through loadTile. When offline is false loadTile just fills the tile with emptyColor;
 * when it is true the tile is read from its owner's store, layout folders, other sources or
 * built-in low-zoom images, may borrow a scaled slice of a parent tile, and may be queued for a
 * second thread that downloads it and decodes the stream in loadTileFromStream. All queue lists
 * and the generation counter share one monitor; each draw stamps touched tiles with the current
 * generation, evicts unqueued tiles with an older stamp, then advances the counter.
 */
package app.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import app.coord.GeoPoint;
import app.altair.AltAir;
import app.altair.Downloader;
import app.altair.R;
import app.utils.Logger;
import app.utils.Strings;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Expected use: construct with a Context, register sources with addSource, choose one with
 * selectSource, setSourceName or setActiveSource (draw paints nothing while no active source with
 * a strategy is set), call draw for each frame, and call stop to end the worker loops.
 */
public class TileLayer {

    /**
     * Shared by all instances; a value of zero or less makes startLoading, startDownloading and
     * draw run the loops inline on the calling thread instead of starting threads.
     */
    private static int threadCount = 1; // use background thread for loading and processing

    private Context context = null; // used to load built-in tile resources

    private GeoPoint viewState = new GeoPoint(); // map center
    private float viewWidth = 0, viewHeight = 0; // view size in pixels
    private long zoom = 0; // zoom level

    /**
     * Tiles are kept at scale * 256 pixels a side; setScale marks every tile for reload when this
     * changes so their bitmaps are rebuilt at the new size.
     */
    private float scale = 1; // view scale
    private int visibleTileCount = 0; // count of visible tiles
    /**
     * Rewritten by each draw to that frame's visible tile count; enqueueReady and enqueueDownload
     * drop the oldest entries of their queues above this size.
     */
    private int cacheLimit = 0; // cache limit

    /**
     * Volatile so the load and download threads see stop() without taking a lock; both loops test
     * it once per pass.
     */
    private volatile boolean stopped = false;
    /**
     * Chooses the loading path in loadTile and loadLoop: false gives plain emptyColor tiles, true
     * reads stores and files and may queue downloads.
     */
    public boolean offline = false;

    private int emptyColor = Color.WHITE; // used when creating an empty tile
    /**
     * Replacements for the {s} placeholder in URL templates; expandTemplate picks one of these
     * three at random.
     */
    static String[] subdomains = {"a", "b", "c"};

    private int preloadDepth = 18; // max zoom level for downloading
    /**
     * Counts decodeStream calls made on downloaded data; incremented even when decoding returns
     * null.
     */
    private int decodedCount = 0;
    private boolean downloadEnabled = true;

    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes; setMemoryBudget also passes a new value to the active
     * source's cache.
     */
    private int memoryBudget = 32 * 1024 * 1024;

    /**
     * Order matters: the first source added becomes the default, and loadTile tries the sources in
     * this order after the tile's owner.
     */
    List<CompositeTileSource> sources = new LinkedList<>();
    private CompositeTileSource defaultSource, activeSource = null, pendingSource = null;
    private String sourceName = null;

    // tiles in memory
    private final List<CachedTile> memoryTiles = new CopyOnWriteArrayList<>();
    /**
     * Tiles waiting for the load thread, oldest first; moveToLoading takes from index 0.
     */
    private final List<CachedTile> readyQueue = new CopyOnWriteArrayList<>();
    /**
     * Holds the tile the load thread is working on; moveToLoading removes it only when it fetches
     * the next one, so isTileQueued stays true for the whole processing step.
     */
    private final List<CachedTile> loadingTiles = new CopyOnWriteArrayList<>();
    /**
     * Tiles waiting for the download thread, oldest first; takeForDownload removes from index 0.
     */
    private final List<CachedTile> downloadQueue = new CopyOnWriteArrayList<>();
    /**
     * Tile currently handed to downloadTile; kept until takeForDownload is called again with it.
     */
    private final List<CachedTile> downloadingTiles = new CopyOnWriteArrayList<>();

    /**
     * One monitor guards memoryTiles, all four queues and generation, so membership checks across
     * several lists see a consistent state.
     */
    private final Object lock = memoryTiles;
    /**
     * Frame counter: tiles touched during a draw get this value as their level, and evictStale
     * drops tiles whose level differs from it.
     */
    private int generation = 0;
    public RedrawListener listener;
    public TileListener tileListener = null;

    /**
     * Invoked on the load thread or the download callback when a tile has a bitmap and is not
     * dirty, before its queued, cancelled and loaded flags are reset.
     */
    public interface TileListener {
        void onTileReady(CachedTile tile);
    }

    /**
     * Called after each tile the load loop processes and after each downloaded stream is handled,
     * whether or not the tile got a bitmap.
     */
    public interface RedrawListener {
        void onDataChanged();
    }

    /**
     * Linear search of memoryTiles that matches on x, y and z only; the source argument is not
     * compared. A hit is marked in use (dirty cleared, level set to the current generation) so the
     * next evictStale keeps it.
     */
    private CachedTile findTile(CompositeTileSource source, long x, long y, long z) {
        synchronized (lock) {
            for (CachedTile tile : memoryTiles) { // search in memory
                if (tile.x == x && tile.y == y && tile.z == z) {
                    tile.dirty = false;
                    tile.setLevel(getGeneration());

                    return tile; // memory tile
                }
            }

            return null; // no luck
        }
    }

    /**
     * Substitutes decimal tile numbers for both [x]/[y]/[z] and {x}/{y}/{z} forms; Locale.US keeps
     * the digits ASCII. Example: "{z}/{x}/{y}" with x = 5, y = 3, z = 4 gives "4/5/3".
     */
    static String expandTemplate(String template, long x, long y, long z) {
        template = replaceAll(template, "[x]", String.format(Locale.US, "%d", x));
        template = replaceAll(template, "[y]", String.format(Locale.US, "%d", y));
        template = replaceAll(template, "[z]", String.format(Locale.US, "%d", z));

        template = replaceAll(template, "{x}", String.format(Locale.US, "%d", x));
        template = replaceAll(template, "{y}", String.format(Locale.US, "%d", y));
        template = replaceAll(template, "{z}", String.format(Locale.US, "%d", z));

        // (int)(random * 300) lies in 0..299, so % 3 yields index 0, 1 or 2; every {s} in the
        // template gets the same letter because replaceAll replaces all occurrences.
        if(template.contains("{s}")) { // support for {a,b,c} wildcard
            int index = ((int) (Math.random() * 300)) % 3;
            template = replaceAll(template, "{s}", subdomains[index]);
        }

        return template;
    }

    /**
     * The source's displayName is used as the URL template for downloads.
     */
    private static String buildUrl(String urlTemplate, CachedTile entry) {
        return expandTemplate(urlTemplate, entry.x, entry.y, entry.z);
    }

    /**
     * String.replace already replaces every occurrence; the loop repeats only if a replacement
     * forms a new match with the surrounding text.
     */
    private static String replaceAll(String str, String what, String with) {
        while(str.contains(what))
            str = str.replace(what, with);

        return str;
    }

    /**
     * Paints the whole tile bitmap into a tileSize square at (x, y); tiles without a bitmap are
     * skipped, so the cell shows whatever the canvas already holds.
     */
    private void drawTile(Canvas canvas, CachedTile entry, float x, float y) {
        if (entry.bitmap == null)
            return;

        destRect.left = x; destRect.top = y;
        destRect.right = x + tileSize(); destRect.bottom = y + tileSize();

        // Source rectangle tracks the current scale, matching the scale * 256 bitmaps built by the
        // loaders; e.g. scale 1.5 gives a 384 px square.
        srcRect.right = (int) (tileSize());
        srcRect.bottom = (int) (tileSize());

        canvas.drawBitmap(entry.bitmap,
                srcRect, destRect, null);
    }

    /**
     * Download callback: loaded is cleared first so a failed or null stream leaves the tile
     * unloaded. On success the bitmap is replaced and listeners are notified.
     */
    private void loadTileFromStream(CachedTile tile, InputStream stream) {
        tile.loaded = false;

        if (stream == null)
            return; // no data

        boolean reloaded = false;
        // When the owner stores more than zero bytes, decoding uses the stream it reloads from its
        // store instead of the downloaded one; only that reloaded stream is closed here.
        if (tile.owner.store(tile, stream) > 0) {
            stream = tile.owner.load(tile);
            reloaded = true;
        }

        Bitmap bitmap = null;

        try {
            decodeOptions.inScaled = false;
            bitmap = BitmapFactory.decodeStream(stream);
            decodedCount++;
        } catch (OutOfMemoryError e) {
            Logger.logWithTag("tiles", "out of memory: load. from web");
        } finally {
            if (reloaded)
                closeQuietly(stream);
        }

        if (bitmap == null)
            return; // failed

        // A tile evicted from memory since it was queued is dirty; its decoded data is not kept.
        if (tile.dirty)
            return;

        // Bitmaps are normalised to scale * 256 pixels, either by filtered scaling or as a mutable
        // ARGB_8888 copy when scale is 1.
        try {
            if (scale != 1)
                tile.bitmap = Bitmap.createScaledBitmap(bitmap,
                        (int) (scale * 256),
                        (int) (scale * 256), true /* filter bitmap */);
            else {
                tile.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            tile.pinned = true;
        } catch (OutOfMemoryError e) {
            AltAir.log("tiles", "out of memory: download. copy");
        }

        // Flags are reset only for tiles still in use, letting getOrLoadTile treat them as
        // settled.
        if (!tile.dirty) {
            if (tileListener != null) tileListener.onTileReady(tile);
            tile.queued = false; tile.cancelled = false; tile.loaded = true;
        }

        if (listener != null)
            listener.onDataChanged();
    }

    /**
     * Walks up the zoom levels, halving x and y each time, until an ancestor with a bitmap is
     * found in memory or loads through loadTile; its matching quarter, eighth and so on is then
     * scaled up into entry. Example: entry (5, 3, 4) tries (2, 1, 3), then (1, 0, 2), then (0, 0,
     * 1).
     */
    private void loadParentTile(TileLayer overlay, CachedTile entry) {
        long tileX = entry.x, tileY = entry.y, tileZ = entry.z;
        CachedTile parentTile = null;

        tileX /= 2; tileY /= 2; tileZ--;
        while(tileZ >= 1) {
            parentTile = findTile(entry.owner, tileX, tileY, tileZ);
            if (parentTile != null && parentTile.bitmap != null) {
                break;
            }

            parentTile = new CachedTile(tileX, tileY, tileZ, entry.owner);
            // A new parent that loads ends the search; on failure the loop moves one more level up
            // and stops after level 1.
            if (loadTile(parentTile))
                break;

            tileZ--; tileX /= 2; tileY /= 2;
        }

        if (parentTile != null && parentTile.bitmap != null) {
            scaleTileFromParent(entry, parentTile);
        }
    }

    /**
     * Caller holds lock; removal from the copy-on-write list does not disturb iterations already
     * in progress.
     */
    private void removeTiles(List<CachedTile> tilesToRemove) {
        for (CachedTile tile : tilesToRemove) {
            memoryTiles.remove(tile);
        }
    }

    /**
     * Cuts the area of the parent that covers entry and enlarges it by k = 2^(zoom difference).
     * Example: a 256 px parent one level up gives k = 2, a 128 px slice, and entry.x = 5 gives x =
     * 256 * frac(2.5) = 128, the right half.
     */
    private boolean scaleTileFromParent(CachedTile entry, CachedTile parentTile) {
        if (parentTile == null || parentTile.bitmap == null)
            return false;

        int w = parentTile.bitmap.getWidth(), h = parentTile.bitmap.getHeight();
        int k = 1 << ((int) (entry.z - parentTile.z));
        int wk = w / k, hk = h / k;
        // Beyond eight levels the slice would be under one pixel; it is held at one pixel and k at
        // 256 so the result stays 256 px wide.
        if (wk < 1) { k = 256; wk = 1; }
        if (hk < 1) hk = 1;
        // The fractional part of entry.x / k picks which of the k slices along the parent's width
        // belongs to entry; y works the same way.
        int x = (int) (w * (entry.x / (double) k - (long) (entry.x / (double) k)));
        int y = (int) (h * (entry.y / (double) k - (long) (entry.y / (double) k)));

        Matrix matrix = new Matrix();
        matrix.postTranslate(x, y);
        matrix.postScale(k, k);

        try {
            entry.bitmap = Bitmap.createBitmap(parentTile.bitmap,
                    x, y, wk, hk, matrix, true /* filter */);
        } catch (OutOfMemoryError e) {
            AltAir.log("tiles", "out of memory: zoom. create bitmap");
        }

        return true;
    }

    /**
     * Decodes input and stores a scale * 256 copy in entry.bitmap; returns the unscaled decoded
     * bitmap, so callers treat non-null as success. If the copy runs out of memory it returns null
     * and entry.bitmap keeps its previous value.
     */
    private Bitmap decodeBitmap(CachedTile entry, InputStream input) {
        if (input == null)
            return null;

        Bitmap bitmap = null;
        InputStream targetStream = new BufferedInputStream(input);

        try {
            bitmap = BitmapFactory.decodeStream(targetStream);
        } catch (OutOfMemoryError e) {
            AltAir.log("tiles", "out of memory: load. decode");
            bitmap = null;
        }

        if (bitmap != null) {
            try {
                if (scale != 1)
                    entry.bitmap = Bitmap.createScaledBitmap(bitmap,
                            (int) (scale * 256),
                            (int) (scale * 256), true /* filter bitmap */);
                else
                    entry.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            } catch (OutOfMemoryError e) {
                AltAir.log("tiles", "out of memory: load. copy");
                return null;
            }
            entry.pinned = true;
            return bitmap;
        }

        return null; // failed
    }

    /**
     * Null streams are ignored and close errors are swallowed so loaders can call this
     * unconditionally after decoding.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream == null)
            return;
        try {
            stream.close();
        } catch (IOException e) {
            // nothing more to do
        }
    }

    /**
     * Same as findTile but matches on the path key; used by getOrLoadTile and addToMemory, so
     * tiles from different sources with the same key share one entry.
     */
    private CachedTile findTileByKey(CompositeTileSource source, String tileKey) {
        synchronized (lock) {
            for (CachedTile tile : memoryTiles) { // search in memory
                if (tile.path.equals(tileKey)) {
                    tile.dirty = false;
                    tile.setLevel(getGeneration());

                    return tile; // memory tile
                }
            }

            return null; // no luck!
        }
    }

    /**
     * Duplicates by path are not added; note that the lookup itself restamps an existing tile with
     * the current generation.
     */
    private void addToMemory(CachedTile entry) {
        if (findTileByKey(entry.owner, entry.path) != null)
            return; // already in memory

        entry.setLevel(getGeneration());
        synchronized (lock) {
            memoryTiles.add(entry);
        }
    }

    private void setCacheLimit(int limit) {
        cacheLimit = limit;
    }

    /**
     * A tile counts as queued while it sits in any of the four lists; evictStale and enqueueReady
     * rely on this to avoid removing or requeueing work in progress.
     */
    private boolean isTileQueued(CachedTile tile) {
        synchronized (lock) {
            return isInLoadingQueue(tile) || isInReadyQueue(tile) ||
                    isInDownloadQueue(tile) || isInDownloadingQueue(tile);
        }
    }

    private boolean isInReadyQueue(CachedTile tile) {
        return readyQueue.contains(tile);
    }

    private boolean isInLoadingQueue(CachedTile tile) {
        return loadingTiles.contains(tile);
    }

    private boolean isInDownloadQueue(CachedTile tile) {
        return downloadQueue.contains(tile);
    }

    private boolean isInDownloadingQueue(CachedTile tile) {
        return downloadingTiles.contains(tile);
    }

    /**
     * Moves tile to the back of readyQueue; returns false, leaving it out of readyQueue, when it
     * is already loading or waiting for or in download.
     */
    private boolean enqueueReady(CachedTile tile) {
        synchronized (lock) {
            readyQueue.remove(tile);

            if (isTileQueued(tile))
                return false; // just in case it is already!

            // Trims oldest entries before adding, so the queue holds at most cacheLimit + 1 tiles;
            // e.g. limit 12 and 14 queued drops two, then adds one for 13.
            while(readyQueue.size() > cacheLimit)
                readyQueue.remove(0);

            readyQueue.add(tile);
        }
        // Notify happens after the tile is added; since the load loop checks readyQueue under the
        // same monitor before waiting, the wake-up cannot be lost.
        if (loadThread != null) {
            synchronized (loadThread) {
                loadThread.notify();
            }
        }
        return true;
    }

    /**
     * Releases the previously processed tile from loadingTiles and moves the head of readyQueue
     * there; returns null when nothing is ready.
     */
    private CachedTile moveToLoading(CachedTile tile) {
        synchronized (lock) {
            loadingTiles.remove(tile);

            if (readyQueue.isEmpty())
                return null; // no more ready tiles

            CachedTile polled = readyQueue.remove(0);
            loadingTiles.add(polled);

            return polled;
        }
    }

    /**
     * Only sources with a non-empty displayName can be downloaded, because that name is the URL
     * template for buildUrl.
     */
    private void enqueueDownload(CachedTile tile) {
        if (!(tile.owner instanceof CachedTileSource))
            return;

        CachedTileSource source = (CachedTileSource) tile.owner;

        if (source.displayName == null || source.displayName.length() <= 0)
            return;

        synchronized (lock) {
            if (isInDownloadingQueue(tile))
                return;

            // Oldest waiting downloads are dropped so the queue does not grow beyond the current
            // screen's tile count.
            while(downloadQueue.size() > cacheLimit)
                downloadQueue.remove(0);

            if (downloadQueue.contains(tile))
                return; // already

            // Appends a marker to the tile's debug label; takeForDownload appends the matching "
            // <-dwn" when the tile is taken.
            tile.sourceName += " ->dwn";
            downloadQueue.add(tile);
        }

        startDownloading();

        if (downloadThread != null) {
            synchronized (downloadThread) {
                Log.d("download thread", "notify");
                downloadThread.notify();
            }
        }
    }

    /**
     * Mirrors moveToLoading for downloads: the tile passed in is the one just finished and is
     * released before the next one is taken.
     */
    private CachedTile takeForDownload(CachedTile tile) {
        synchronized (lock) {
            if (tile != null)
                downloadingTiles.remove(tile);

            if (downloadQueue.size() > 0) {
                CachedTile polled = downloadQueue.remove(0);
                if (polled == null)
                    return null;

                downloadingTiles.add(polled);
                polled.sourceName += " <-dwn";
                return polled;
            }

            return null; // no more ready tiles
        }
    }

    private void incrementGeneration() {
        synchronized (lock) {
            generation++;
        }
    }

    /**
     * The callback routes the resulting stream to loadTileFromStream for this tile.
     */
    private void downloadTile(CachedTile tile) {
        if (!(tile.owner instanceof CachedTileSource))
            return;

        CachedTileSource source = (CachedTileSource) tile.owner;

        Downloader.StreamCallback callback = new Downloader.StreamCallback() {
            @Override
            public void onStream(InputStream stream) {
                loadTileFromStream(tile, stream);
            }
        };

        Map<String, String> headers = null;
        // A non-empty attribution is sent as the REFERER header; otherwise no headers are passed.
        if (Strings.hasText(source.attribution)) {
            headers = new HashMap<>();
            headers.put("REFERER", source.attribution);
        }

        Downloader.download(buildUrl(source.displayName, tile), null, callback, headers);
    }

    private int getGeneration() {
        synchronized (lock) {
            return generation;
        }
    }

    /**
     * Runs under lock once per draw: tiles not touched in this frame become dirty so pending loads
     * discard their results, and are removed unless a queue still refers to them.
     */
    private void evictStale() {
        List<CachedTile> tilesToRemove = new ArrayList<>();
        synchronized (lock) {
            int gen = getGeneration();
            for (CachedTile entry : memoryTiles) {
                if (entry.getLevel() != gen) {
                    entry.dirty = true;
                    if (isTileQueued(entry))
                        continue; // can't remove queued tiles!

                    tilesToRemove.add(entry);
                }
            }
            removeTiles(tilesToRemove);
        }
    }

    /**
     * Empties memory only; queued tiles stay in the queues and are processed as usual.
     */
    public void clearMemory() {
        synchronized (lock) {
            memoryTiles.clear();
        }
    }

    private Thread loadThread = null;
    private Thread downloadThread = null;

    /**
     * Does nothing while readyQueue is empty; otherwise runs the loop inline or starts the load
     * thread once.
     */
    private synchronized void startLoading() {
        synchronized (lock) {
            if (readyQueue.isEmpty())
                return;
        }

        if (threadCount <= 0)
            loadLoop();
        else if (loadThread == null) {
            loadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadLoop();
                }
            });

            loadThread.start();
        } else if (!loadThread.isAlive()) {
            try {
                loadThread.start();
            } catch (IllegalThreadStateException e) {
                Log.d("tails", "IllegalThreadStateException");
            }
        }
    }

    /**
     * Runs until stopped, taking one ready tile per pass; returns 0 only after stop().
     */
    private int loadLoop() {
        CachedTile entry = null;

        while (!stopped) {
            entry = moveToLoading(entry);
            if (entry == null) {
                // readyQueue is checked under the thread's monitor before waiting, so a tile added
                // just before the wait is still seen; the loop then re-enters moveToLoading.
                synchronized (loadThread) {
                    try {
                        if (readyQueue.isEmpty())
                            loadThread.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
            }

            entry.sourceName = "loading...";
            // Only tiles marked fresh are processed; others pass straight to notification.
            if (offline) {
                if (entry.fresh) {
                    // Placeholders count as loaded; otherwise loadTile is tried, then isLoadable.
                    // Out of memory skips the rest of this pass and leaves the tile fresh.
                    boolean loaded = entry.isPlaceholder();
                    try {
                        loaded = loaded ? loaded : loadTile(entry);
                        loaded = loaded ? loaded : isLoadable(entry);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        continue;
                    }

                    if (!loaded) {
                        if (entry.bitmap == null || !entry.pinned ||
                                entry.lastUsed > 1 || entry.fresh)
                            loadParentTile(this, entry);

                        if (entry.owner instanceof CachedTileSource) {
                            CachedTileSource source = (CachedTileSource) entry.owner;
                            // A download is queued only within both depth limits: preloadDepth
                            // (18) and, unless the source priority is 0, that priority. Example:
                            // priority 12 allows level 12 but not 13.
                            if (downloadEnabled && entry.level() <= preloadDepth &&
                                    (source.priority == 0 || entry.level() <= source.priority))
                                enqueueDownload(entry);
                        }
                    } else if (entry.owner instanceof CachedTileSource) {
                        // A tile that loaded is queued again for download to refresh it, unless
                        // loadTile set failed after decoding it from the owner's store.
                        CachedTileSource source = (CachedTileSource)entry.owner;
                        if (source.displayName != null && !entry.failed)
                            enqueueDownload(entry);
                    }

                    // Clearing fresh keeps getOrLoadTile from requeueing the tile until a markAll
                    // call sets a flag again.
                    entry.fresh = false;
                }
            } else {
                // With offline false this only fills the tile with emptyColor through loadTile.
                if (entry.fresh) {
                    loadTile(entry);
                    entry.fresh = false;
                }
            }

            if (entry.bitmap == null || entry.dirty)
                ;

            // Listeners hear about a tile only when it has a bitmap and is still in use; the
            // redraw listener is called either way.
            if (entry.bitmap != null && !entry.dirty) {
                if (tileListener != null) tileListener.onTileReady(entry);
                entry.queued = false; entry.cancelled = false; entry.loaded = true;
            }

            if (listener != null)
                listener.onDataChanged();
        }

        return 0;
    }

    /**
     * Same scheme as startLoading, applied to downloadQueue and downloadThread.
     */
    private synchronized void startDownloading() {
        Log.d("tails", "start downloading");

        synchronized (lock) {
            if (downloadQueue.isEmpty()) {
                Log.d("tails", "no tiles to download: exit");
                return;
            }
        }

        if (threadCount <= 0)
            downloadLoop();
        else if (downloadThread == null) {
            downloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadLoop();
                }
            });

            downloadThread.start();
        } else if (!downloadThread.isAlive()) {
            try {
                downloadThread.start();
            } catch (IllegalThreadStateException e) {
                Logger.logWithTag("tiles", "downloadThread: IllegalThreadStateException");
            }
        }
    }

    /**
     * Takes one queued tile per pass and starts its download; dirty tiles and tiles taken while
     * downloadEnabled is false are skipped.
     */
    private int downloadLoop() {
        Logger.logWithTag("tiles", "download thread: start");
        CachedTile tile = null;

        while (!stopped) {
            tile = takeForDownload(tile);

            if (tile == null) {
                synchronized (downloadThread) {
                    try {
                        Log.d("download thread", "wait");
                        if (downloadQueue.isEmpty())
                            downloadThread.wait();
                    } catch (InterruptedException e) {
                        Logger.logExceptionDefault(e);
                    }
                    continue;
                }
            }

            if (downloadEnabled && !tile.dirty)
                downloadTile(tile);
        }

        Logger.logWithTag("tails", "download thread: exit");
        return 0;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Returns the tile for tileKey at once, with or without a bitmap, so draw can paint what is
     * available; loading happens later on the load thread. Returns null when source is null.
     */
    final CachedTile getOrLoadTile(CompositeTileSource source, String tileKey) {
        CachedTile tile;

        if (source == null)
            return null;

        tile = findTileByKey(source, tileKey);
        if (tile != null) {
            // Any of fresh, cancelled or queued (set by the markAll methods) asks for the tile to
            // be processed again.
            if (tile.fresh || tile.cancelled || tile.queued) {
                // An off-screen, pinned, not loaded tile with neither queued nor cancelled set
                // only has fresh cleared; every other flagged tile goes back on readyQueue.
                if (!tile.visible && tile.pinned && !tile.loaded &&
                        !tile.queued && !tile.cancelled)
                    tile.fresh = false;
                else if (enqueueReady(tile))
                    startLoading();
            }
            return tile;
        }

        // A new tile is stored before it is queued so later frames find it by key instead of
        // creating another.
        tile = new CachedTile(tileKey, source);
        tile.sourceName = "queueing...";
        addToMemory(tile);

        enqueueReady(tile);

        if (threadCount > 0)
            startLoading();

        return tile;
    }

    /**
     * Linear search in registration order; name must not be null. Returns null when no source has
     * that name.
     */
    public final CompositeTileSource findSource(String name) {
        for(CompositeTileSource source : sources) {
            if (name.equals(source.getName()))
                return source;
        }

        return null;
    }

    /**
     * The check comes before the assignment so reloads happen only on a real change.
     */
    public void setScale(float value) {
        if (scale != value) {
            markAllForReload();
        }

        scale = value;
    }

    public void setEmptyColor(int value) { emptyColor = value; }

    /**
     * Projects the view centre, finds the tile grid covering width by height at currentZoom, and
     * paints each cell, starting loads for missing tiles. It then evicts tiles not used this frame
     * and advances the generation.
     */
    public void draw(Canvas canvas,
                     GeoPoint position, float centerX, float centerY,
                     float width, float height, long currentZoom) {
        long startX, startY;
        int cols, rows;

        viewState.latitude = position.latitude;
        viewState.longitude = position.longitude;
        zoom = currentZoom;
        viewWidth = width;

        viewHeight = height;
        double degreesPerX = CachedTile.TileSizeX(zoom);
        double degreesPerY = CachedTile.TileSizeY(zoom);

        // The active source's strategy converts longitude and latitude into the tile projection;
        // without one nothing is drawn.
        CompositeTileSource source = getActiveSource();

        if (source == null || source.strategy == null)
            return; // no source

        // Moves from the centre by centerX and centerY pixels, converted to projection units at
        // degreesPerX or degreesPerY per tile, to reach the top-left corner of the view.
        double startLon = source.strategy.lon2x(position.longitude) -
                degreesPerX * Math.abs(centerX / (double) tileSize());
        double startLat = source.strategy.lat2y(position.latitude) +
                degreesPerY * Math.abs(centerY / (double) tileSize());

        startX = CachedTile.nx(startLon, zoom);
        startY = CachedTile.ny(startLat, zoom);
        double offsetLon = CachedTile.n2x(startX, zoom);
        double offsetLat = CachedTile.n2y(startY, zoom);

        // Distance from the first tile's edge to the view corner, in pixels; every tile is drawn
        // that much further left and up.
        float offsetX = (long) (tileSize() * (startLon - offsetLon) / degreesPerX);
        float offsetY = (long) (tileSize() * (offsetLat - startLat) / degreesPerY);

        // One extra column and row cover partially visible tiles. Example: a size of 300 with 256 px
        // tiles gives ceil(1.17)+1 = 3.
        cols = (int) Math.ceil(Math.abs(this.viewWidth) / (double) tileSize()) + 1;
        rows = (int) Math.ceil(Math.abs(this.viewHeight) / (double) tileSize()) + 1;
        int total = cols * rows;
        visibleTileCount = total;

        // Queues are capped at one screen of tiles so panning quickly drops requests for cells no
        // longer visible.
        setCacheLimit(visibleTileCount);

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                float x0 = x * tileSize() - offsetX;
                float y0 = y * tileSize() - offsetY;
                long tileX = x + startX;
                long tileY = y + startY;

                // Cells with an empty name are skipped and not drawn.
                String tileId = CachedTile.name(tileX, tileY, zoom);
                if (tileId.isEmpty())
                    continue;

                if (source != null) {
                    CachedTile tile = getOrLoadTile(source, tileId);
                    if (tile != null)
                        drawTile(canvas, tile, x0, y0);
                }
            }
        }

        // Without worker threads, loading runs here inline after the grid is drawn.
        if (threadCount<=0)
            loadLoop();

        // Eviction must precede the increment: tiles touched above carry the current generation
        // and survive, while everything else is removed.
        evictStale();
        incrementGeneration();
    }

    /**
     * Always false here, so in loadLoop it never marks a tile as loaded.
     */
    boolean isLoadable(CachedTile tile) {
        return false;
    }

    public int getMemoryBudget() { return memoryBudget; }
    /**
     * Returns the stored size; the cache update only applies when the active source is a
     * CachedTileSource with a cache.
     */
    public int setMemoryBudget(int size) {
        if (activeSource instanceof CachedTileSource &&
            ((CachedTileSource) activeSource).cache != null)
            ((CachedTileSource) activeSource).cache.setMaxSize(size);

        memoryBudget = size;
        return memoryBudget;
    }

    public void setDefaultSource(CompositeTileSource source) { defaultSource = source; }

    /**
     * The first source added becomes the default unless setDefaultSource has already chosen one.
     */
    public void addSource(CompositeTileSource source) {
        if (defaultSource == null)
            defaultSource = source;
        sources.add(source);
    }

    /**
     * Unknown names fall back to the default source, which may be null.
     */
    public void selectSource(String name) {
        CompositeTileSource source = findSource(name);
        activeSource = (source == null ? defaultSource : source);
    }

    /**
     * Reused by drawTile on every call to avoid allocating per tile.
     */
    private RectF destRect = new RectF();
    private Rect srcRect = new Rect(0, 0, 256, 256);

    /**
     * Tries to give entry a bitmap, returning true on success. With offline false it only fills a
     * blank scale * 256 bitmap with emptyColor. Otherwise it tries the owner's store, each layout
     * folder, the other sources, then built-in images for levels 1 and 2.
     */
    boolean loadTile(CachedTile entry) {
        entry.loaded = false;
        // An existing bitmap is reused and erased; only a tile without one gets a new bitmap.
        if (!offline) { // empty
            try {
                if (entry.bitmap == null)
                    entry.bitmap = scale != 1 ?
                            Bitmap.createBitmap((int) (scale * 256),
                                    (int) (scale * 256), Bitmap.Config.ARGB_8888) :
                            Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);

                entry.bitmap.eraseColor(emptyColor);
                entry.pinned = true;
            } catch (OutOfMemoryError e) {
                AltAir.log("tiles", "out of memory: load. create empty");
                return false;
            }
            return true;
        }

        if (entry.owner != null) {
            InputStream input;

            input = entry.owner.load(entry);
            if (input != null) {
                boolean decoded = decodeBitmap(entry, input) != null;
                closeQuietly(input);
                if (decoded) {
                    // A tile decoded from its owner's store gets failed = true, which stops
                    // loadLoop from queueing a refresh download for it.
                    entry.failed = true;
                    return true;
                }
            }
        }

        Bitmap bitmap = null;
        if (entry.owner instanceof CachedTileSource) {
            // first load from folders
            for (TileLayout layout : ((CachedTileSource) entry.owner).entries) {
                InputStream targetStream = null;
                String targetPath = layout.resolvePath(entry.path);

                try {
                    // Extensions are tried in the order .png, .jpg, .jpeg; tileName keeps the last
                    // path attempted.
                    entry.tileName = targetPath + ".png";
                    targetStream = new FileInputStream(entry.tileName);
                } catch (FileNotFoundException e) {
                    targetStream = null;
                }

                if (targetStream == null) {
                    try {
                        entry.tileName = targetPath + ".jpg";
                        targetStream = new FileInputStream(entry.tileName);
                    } catch (FileNotFoundException e) {
                        targetStream = null;
                    }
                }

                if (targetStream == null) {
                    try {
                        entry.tileName = targetPath + ".jpeg";
                        targetStream = new FileInputStream(entry.tileName);
                    } catch (FileNotFoundException e) {
                        targetStream = null;
                    }
                }

                if (targetStream != null) {
                    bitmap = decodeBitmap(entry, targetStream);
                    closeQuietly(targetStream);
                }

                if (bitmap != null)
                    return true;
            }
        }

        // then load from sources
        for (TileSource source : sources) {
            InputStream targetStream = null;

            // The owner was already asked above, so it is skipped here.
            if (entry.owner == source)
                continue; // done earlier

            targetStream = source.load(entry);
            if (targetStream != null) {
                bitmap = decodeBitmap(entry, targetStream);
                closeQuietly(targetStream);
                if (bitmap != null)
                    return true;
            }
        }

        // Built-in images exist only for levels 1 and 2; level 0 or below returns false.
        if (entry.z <= 2) {
            // load default tiles and scale
            int tileID = 0;

            if (entry.z == 1) {
                if (entry.x == 0) {
                    if (entry.y == 0) tileID = R.drawable.tile_1_0_0;
                    else if (entry.y == 1) tileID = R.drawable.tile_1_0_1;
                } else if (entry.x == 1) {
                    if (entry.y == 0) tileID = R.drawable.tile_1_1_0;
                    else if (entry.y == 1) tileID = R.drawable.tile_1_1_1;
                }
            } else if (entry.z == 2) {
                // The 4 by 4 table is indexed [x][y]; coordinates outside 0..3 leave tileID at 0.
                if (entry.x >= 0 && entry.x < 4 &&
                        entry.y >= 0 && entry.y < 4)
                    tileID = resourceIds[(int) entry.x][(int) entry.y];
            } else
                return false;

            // inScaled = false decodes the resource at its stored pixel size instead of adjusting
            // it for screen density.
            try {
                decodeOptions.inScaled = false;
                bitmap = BitmapFactory.decodeResource(context.getResources(), tileID, decodeOptions);
            } catch (OutOfMemoryError e) {
                AltAir.log("tiles", "out of memory: load. from resource");
            }
            if (bitmap != null) {
                try {
                    if (scale != 1)
                        entry.bitmap = Bitmap.createScaledBitmap(bitmap,
                                (int) (scale * 256),
                                (int) (scale * 256), true);
                    else
                        entry.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

                } catch (OutOfMemoryError e) {
                    AltAir.log("tiles", "out of memory: load. copy");
                }

                entry.pinned = true;
            }

            // Only this built-in path adds the entry to memory itself.
            if (entry.bitmap != null)
                addToMemory(entry);
        }

        return bitmap != null ? true : false;
    }

    /**
     * Shared decode options for built-in resources; inScaled is set to false before use.
     */
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    public int getSourceCount() {
        return sources.size();
    }

    /**
     * Walks the list in registration order; index 0 or below returns the first source and an index
     * at or beyond the count returns null.
     */
    public final CompositeTileSource getSource(int index) {
        for(CompositeTileSource source : sources) {
            if (index <= 0)
                return source;
            index--;
        }

        return null;
    }

    public void setActiveSource(CompositeTileSource source) {
        activeSource = source;
    }

    /**
     * Null is ignored; any other value is stored even when no source has that name, in which case
     * the default source becomes active.
     */
    public void setSourceName(String value) {
        if (value == null)
            return;

        sourceName = value;
        selectSource(value);
        // Memory is cleared because tiles are matched by key alone, so tiles of the previous
        // source would otherwise be reused.
        clearMemory();
    }

    public final CompositeTileSource getActiveSource() {
        return activeSource;
    }

    public String getSourceName() {
        return sourceName;
    }

    /**
     * Counts tiles waiting for download plus the one being downloaded.
     */
    public int getPendingCount() {
        synchronized (lock) {
            return downloadQueue.size() + downloadingTiles.size();
        }
    }

    /**
     * Counts tiles waiting for loading plus the one being loaded.
     */
    public int getReadyCount() {
        synchronized (lock) {
            return readyQueue.size() + loadingTiles.size();
        }
    }

    /**
     * Edge of one tile on screen in pixels; e.g. scale 2 gives 512.
     */
    float tileSize() {
        return scale * 256;
    }

    /**
     * Built-in level 2 images, indexed [x][y] by loadTile.
     */
    int[][] resourceIds = new int[][] {
        { R.drawable.tile_2_0_0, R.drawable.tile_2_0_1, R.drawable.tile_2_0_2, R.drawable.tile_2_0_3},
        { R.drawable.tile_2_1_0, R.drawable.tile_2_1_1, R.drawable.tile_2_1_2, R.drawable.tile_2_1_3},
        { R.drawable.tile_2_2_0, R.drawable.tile_2_2_1, R.drawable.tile_2_2_2, R.drawable.tile_2_2_3},
        { R.drawable.tile_2_3_0, R.drawable.tile_2_3_1, R.drawable.tile_2_3_2, R.drawable.tile_2_3_3}
    };

    /**
     * The context is used only to read the built-in tile resources.
     */
    public TileLayer(Context context) {
        this.context = context;
    }

    /**
     * This wakes the load and download threads so they see stopped and leave their loops.
     */
    public void stop() {
        // Set before the notifies so each woken loop sees it on its next check and exits.
        stopped = true;

        if (loadThread != null) {
            synchronized (loadThread) {
                loadThread.notify();
            }
        }
        if (downloadThread != null) {
            synchronized (downloadThread) {
                downloadThread.notify();
            }
        }
    }

    /**
     * Sets fresh on every tile in memory so the next draw sends each back through the load loop.
     */
    public void markAllForReload() {
        synchronized (lock) {
            for (CachedTile entry : memoryTiles)
                entry.fresh = true;
        }
    }

    /**
     * Sets queued on every tile in memory; getOrLoadTile then requeues each tile when it is next
     * drawn.
     */
    public void markAllDirty() {
        synchronized (lock) {
            for (CachedTile entry : memoryTiles)
                entry.queued = true;
        }
    }

    /**
     * Sets cancelled on every tile in memory, which makes getOrLoadTile requeue each one on its
     * next draw.
     */
    public void markAllStale() {
        synchronized (lock) {
            for (CachedTile entry : memoryTiles)
                entry.cancelled = true;
        }
    }
}
