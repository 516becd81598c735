import java.io.InputStream;
import java.util.Vector;

import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;

/**
 * ResourceLoader.java
 * Reads the game's models and tile maps from the jar.
 */
public final class ResourceLoader {

    /** The root node of an M3G file, or null when it can't be read. */
    public static Node loadNode(String name) {
        try {
            return (Node) Loader.load(name)[0];
        } catch (Exception e) {
            System.out.println("Error: " + e);
        }
        return null;
    }

    // A .tt tile map is text: one line a row, one character a tile,
    // '0' to '9' for tiles 0 to 9 and 'a' to 'z' for tiles 10 to 35.
    public final byte[][] loadTileMap(String name) {
        try {
            InputStream is = getClass().getResourceAsStream(name);
            Vector rows = new Vector();
            byte[] row = new byte[256];
            int count = 0;
            int c;
            // Reading goes on past the end while a row is unfinished, so a last row with no line
            // end is kept; the flush zeroes count and the next -1 stops the loop.
            while ((c = is.read()) != -1 || count > 0) {
                // A blank line makes an empty row; characters other than digits and a to z are
                // skipped.
                if (c == '\n' || c == -1) {
                    byte[] tiles = new byte[count];
                    System.arraycopy(row, 0, tiles, 0, count);
                    rows.addElement(tiles);
                    count = 0;
                } else if (c >= '0' && c <= '9') {
                    row[count++] = (byte) (c - '0');
                } else if (c >= 'a' && c <= 'z') {
                    row[count++] = (byte) (c - 'a' + 10);
                }
            }
            is.close();
            byte[][] map = new byte[rows.size()][];
            rows.copyInto(map);
            return map;
        } catch (Exception e) {
            System.out.println("Error: " + e);
        }
        return null;
    }
}
