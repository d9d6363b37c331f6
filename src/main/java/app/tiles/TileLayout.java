package app.tiles;

import jk.model.TileCoord;

public class TileLayout {
    public String basePath = "";
    boolean hashed = false;

    /**
     * Builds the tile's path: basePath, the level folder and the tile name,
     * or, for hashed layouts, basePath used as a template for the tile's coordinates.
     * @param tileDir tile name
     * @return tile path
     */
    public final String resolvePath(String tileDir) {
        if (!hashed) {
            // The level folder is the parsed level plus one, zero-padded to two digits. For
            // example, level 4 gives "05".
            String sz = String.format("%02d", 1+CachedTile.level(tileDir));
            final String path = basePath + "/" + sz + "/" + tileDir;
            return path;
        } else {
            TileCoord coord = CachedTile.xyz(tileDir);
            String result = TileLayer.expandTemplate(basePath, coord.x, coord.y, coord.z);
            return result;
        }
    }
}
