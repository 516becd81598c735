/*
 * Checks the size and sample tiles of maps read by loadTileMap, and that loadNode gives null for a
 * model it cannot find.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResourceLoaderTest {

    @Test
    public void tileMapsReadRowsOfTilesAndMissingModelsAreNull() {
        byte[][] vault = new ResourceLoader().loadTileMap("/1.tt");
        // Indexing is row first, so the map has 24 rows of 20 tiles and vault[23][9] is column 9
        // of the last row.
        assertEquals(24, vault.length);
        assertEquals(20, vault[0].length);
        assertEquals(7, vault[0][9]);
        assertEquals(19, vault[23][9]);
        assertNull(ResourceLoader.loadNode("/7s_Missing.m3g"));
        byte[][] unended = new ResourceLoader().loadTileMap("/unended.tt");   // no line end after its last row
        assertEquals(2, unended.length);
        assertEquals(10, unended[1][1]);
    }
}
