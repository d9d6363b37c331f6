/*
 * Serves tiles read from one archive file as in-memory streams and never writes to it. The archive
 * is opened once in the constructor; if opening fails the reader stays null, and every later load
 * answers null, so callers see a miss rather than an error.
 */
package app.tiles;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import app.altair.AltAir;
import jk.model.TileCoord;
import jk.model.TileKey;
import jk.model.archive.ArchiveReader;

public class ArchiveTileCache extends TileCache {
    private final ArchiveReader reader;

    public ArchiveTileCache(String name, String url) {
        setName(name);
        ArchiveReader r;

        r = new ArchiveReader();
        try {
            r.open(url);
        } catch (FileNotFoundException e) {
            AltAir.log("MnoTileManager", url + "\nError: File not found");
            e.printStackTrace();
            r = null;
        } catch (IOException e) {
            AltAir.log("MnoTileManager", url + "\nError: reading file");
            e.printStackTrace();
            r = null;
        }
        // Either failure leaves this final field null, which load checks first.
        reader = r;
    }

    @Override
    public int store(TileKey tileKey, InputStream stream) {
        return 0;
    }

    @Override
    public InputStream load(TileCoord coord) {
        if (reader == null) return null;
        try {
            byte[] data = reader.readTile(coord.x, coord.y, coord.z);
            // A null result from readTile is passed on as a miss.
            if (data == null) return null;
            return new ByteArrayInputStream(data);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
