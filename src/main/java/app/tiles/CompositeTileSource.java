/*
 * Answers tile loads by asking a list of caches in the order they were added and returning the
 * first non-null stream, or null when every cache misses. Its own store writes nothing and returns
 * zero; CachedTileSource overrides it to write to its SQLite cache.
 */
package app.tiles;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import map.projection.Projection;
import map.projection.SpheraMerkator;
import jk.model.TileCoord;
import jk.model.TileKey;

public class CompositeTileSource implements TileSource {
    private final String name;
    public Projection strategy = new SpheraMerkator();
    /**
     * Insertion order is lookup priority.
     */
    private List<TileCache> caches = new LinkedList<>();

    public CompositeTileSource(String name) {
        this.name = name;
    }

    public int store(TileKey tileKey, InputStream stream) {
        return 0;
    }

    @Override
    public InputStream load(TileCoord coord) {
        for (TileCache cache : caches) {
            InputStream stream = cache.load(coord);
            if (stream != null) return stream;
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public void addCache(TileCache cache) {
        caches.add(cache);
    }
}
