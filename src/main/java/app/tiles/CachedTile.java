/*
 * Holds one map tile's key together with its bitmap and the state flags tracked while it loads and
 * draws. Both constructors call reset before assigning owner, so a new tile starts with no bitmap,
 * sequence -1 and only fresh set; path never changes after construction.
 */
package app.tiles;

import android.graphics.Bitmap;

import jk.model.TileKey;

public class CachedTile extends TileKey {
    String tileName = "";
    String groupName = "";
    String sourceName = "";

    boolean dirty = false;
    boolean visible = false;
    boolean fresh = true;
    boolean pinned = false;

    boolean failed = false;

    boolean loaded = false;

    boolean queued = false;

    boolean cancelled = false;

    CompositeTileSource owner = null;
    public Bitmap bitmap = null;
    CachedTile parent = null;
    int level = 0;
    final String path;
    long sequence;
    long lastUsed;

    public CachedTile(long x, long y, long z, CompositeTileSource owner) {
        super(x, y, z);
        reset();
        this.owner = owner;
        path = CachedTile.name(x, y, z);
    }

    public CachedTile(String path, CompositeTileSource owner) {
        super(path);
        reset();
        this.owner = owner;
        this.path = path;
    }

    public final void setLevel(int level) {
        setLevel(level, true);
    }

    /**
     * Passing recurse as true updates the parent as well, but the parent is called with false, so
     * only one step is taken: child.setLevel(3) sets the child and its parent to 3 and leaves the
     * grandparent unchanged.
     */
    public final void setLevel(int level, boolean recurse) {
        if (recurse && parent != null) parent.setLevel(level, false);
        this.level = level;
    }

    public boolean isLoaded() {
        return loaded;
    }

    boolean isPlaceholder() {
        return false;
    }

    final int getLevel() {
        return level;
    }

    public void reset() {
        bitmap = null;
        lastUsed = 0;
        dirty = false;
        sequence = -1;
        visible = false;
        fresh = true;
        pinned = false;
        failed = false;
        loaded = false;
        queued = false;
        cancelled = false;
    }

}
