/*
 * Base for tile caches: subclasses implement store, taking a tile's bytes and returning a count,
 * and load, returning a stream for a coordinate. It also holds a name and a byte size limit read
 * by subclasses, plus static helpers that turn a path template into the path for one tile.
 */
package app.tiles;

import jk.model.TileCoord;
import jk.model.TileKey;
import java.io.InputStream;
import java.util.Locale;

public abstract class TileCache {
    private String name = "";
    /**
     * 512 * 64 * 1024 is 33554432 bytes; the disk and SQLite caches treat a limit of zero or less
     * as no limit.
     */
    private int maxSize = 512 * 64 * 1024;

    public abstract int store(TileKey tileKey, InputStream stream);

    public abstract InputStream load(TileCoord coord);

    static String replaceAllRepeatedly(String string, String what, String with) {
        // The replacement repeats while the text still contains what, so text created by one pass
        // is replaced too.
        while (string.contains(what)) {
            string = string.replace(what, with);
        }
        return string;
    }

    // fills the [x], [y], [z], [0z], [00z], [z+1], [0123] and [name] placeholders of the template
    static String expandTemplate(String template, TileCoord coord) {
        long x = coord.x;
        long y = coord.y;
        long z = coord.z;
        // For template /t/[z]/[x]/[y].png with x 3, y 5, z 7 the result is /t/7/3/5.png, while
        // [0z], [00z] and [z+1] would give 07, 007 and 8.
        String sz = String.format(Locale.US, "%d", z);
        String sx = String.format(Locale.US, "%d", x);
        String sy = String.format(Locale.US, "%d", y);
        String r = template;
        r = replaceAllRepeatedly(r, "[x]", sx);
        r = replaceAllRepeatedly(r, "[y]", sy);
        r = replaceAllRepeatedly(r, "[z]", sz);

        if (r.contains("[0z]")) {
            r = replaceAllRepeatedly(r, "[0z]", String.format(Locale.US, "%02d", z));
        }
        if (r.contains("[00z]")) {
            r = replaceAllRepeatedly(r, "[00z]", String.format(Locale.US, "%03d", z));
        }
        if (r.contains("[z+1]")) {
            r = replaceAllRepeatedly(r, "[z+1]", String.format(Locale.US, "%d", 1 + z));
        }
        if (r.contains("[0123]")) {
            // Maps the letters q, r, t and s of the tile name, after its root letter, to the digits 0 to 3.
            String ztsq = CachedTile.name(x, y, z).substring(1).replaceAll("q", "0").replaceAll("r", "1").replaceAll("t", "2").replaceAll("s", "3");
            r = replaceAllRepeatedly(r, "[0123]", ztsq);
        }
        if (r.contains("[name]")) {
            r = replaceAllRepeatedly(r, "[name]", CachedTile.name(x, y, z));
        }
        return r;
    }

    public String getName() {
        return name;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMaxSize() {
        return maxSize;
    }
}
