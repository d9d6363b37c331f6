/*
 * Declares a single method giving a tile's data as a stream.
 */
package app.tiles;

import jk.model.TileCoord;
import java.io.InputStream;

public interface TileSource {
    InputStream load(TileCoord coord);
}
