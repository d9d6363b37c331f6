/*
 * Layers a per-source SQLite cache in front of the caches of its composite parent. Loads check
 * that SQLite file first and fall back to the added caches on a miss, while stores go only to the
 * SQLite file.
 */
package app.tiles;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.altair.AltAir;
import jk.model.TileCoord;
import jk.model.TileKey;
import app.utils.Strings;

public class CachedTileSource extends CompositeTileSource {
    public String displayName = "";
    public String attribution = null;
    public String legend = null;
    public List<TileLayout> entries = new ArrayList<>();
    boolean enabled = false;
    short priority = 0;

    List<String> recentNames = new LinkedList<>();

    public final TileCache cache;

    public CachedTileSource(String name) {
        super(name);
        new File(AltAir.baseDir, "cache").mkdirs();
        // For a source named topo this gives baseDir/cache/topo.sqlite3; the mkdirs call just
        // above makes sure the folder exists first.
        final String dbPath = AltAir.baseDir + "/cache/" + name + ".sqlite3";
        cache = new SqliteTileCache(name, dbPath);
    }

    @Override
    public int store(TileKey tileKey, InputStream stream) {
        return cache.store(tileKey, stream);
    }

    @Override
    public InputStream load(TileCoord coord) {
        InputStream r = cache.load(coord);
        if (r != null) return r;
        r = super.load(coord);
        return r;
    }

    public void addName(String name) {
        recentNames.add(name);
        if (Strings.isNullOrEmpty(displayName)) displayName = name;
    }
}
