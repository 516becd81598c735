/*
 * Renders text from a bitmap font sheet. Each text entry is loaded at construction as a run of
 * glyph indices, and each glyph is cut from the sheet by its entries in glyphX, glyphY and
 * glyphWidth at a fixed height of 17 pixels. drawLine draws one row. drawWrapped, drawPage and
 * drawPageClipped wrap only after glyph 0, the word separator, asking fitsOnLine whether the next
 * word still ends inside the screen width less 21. Code 300 forces a new row and 301 jumps to an
 * indent column in the methods that test for them, while countLines and lineWidth measure without
 * drawing.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphFont {

    /**
     * Left null if the sheet fails to load.
     */
    private Image fontImage = null;

    /**
     * Indexed by glyph number, like glyphY and glyphWidth; together they give each glyph's source
     * rectangle in the sheet.
     */
    private byte[] glyphX = {0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,
            0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,
            0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,
            0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,
            0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,
            0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,
            0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,
            0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,
            0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,
            0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,
            0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,
            0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121, 0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121};
    private short[] glyphY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17,
            34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34,
            51, 51, 51, 51, 51, 51, 51, 51, 51, 51, 51, 51,
            68, 68, 68, 68, 68, 68, 68, 68, 68, 68, 68, 68,
            85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85,
            102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102,
            119, 119, 119, 119, 119, 119, 119, 119, 119, 119, 119, 119,
            136, 136, 136, 136, 136, 136, 136, 136, 136, 136, 136, 136,
            153, 153, 153, 153, 153, 153, 153, 153, 153, 153, 153, 153,
            170, 170, 170, 170, 170, 170, 170, 170, 170, 170, 170, 170,
            187, 187, 187, 187, 187, 187, 187, 187, 187, 187, 187, 187};
    private byte[] glyphWidth = {3, 3, 5, 8, 7, 9, 10, 3, 5, 5, 6, 7,
            4, 6, 3, 7, 7, 6, 7, 7, 7, 7, 7, 8,
            7, 7, 3, 4, 7, 8, 7, 5, 9, 9, 8, 9,
            10, 8, 8, 10, 11, 5, 5, 9, 8, 11, 11, 9,
            8, 9, 9, 7, 9, 10, 10, 12, 9, 9, 8, 4,
            7, 4, 8, 5, 7, 8, 6, 8, 6, 5,
            7, 8, 5, 4, 8, 5, 11, 8, 7, 8,
            8, 6, 6, 5, 8, 9, 10, 7, 8, 7,
            5, 3, 5, 10, 10, 6, 9, 9, 9, 9,
            9, 8, 8, 8, 8, 5, 5, 5, 6, 11,
            9, 9, 9, 9, 10, 10, 10, 10, 9, 8,
            7, 7, 7, 7, 7, 6, 6, 6, 6, 5,
            5, 5, 6, 8, 7, 7, 7, 7, 8, 8,
            8, 8, 8, 5};
    /**
     * One array of glyph indices per text entry; the line parameter of the drawing methods selects
     * the entry.
     */
    private short lines[][] = null;
    private Graphics graphics = null;

    /**
     * Load failures are only printed, so construction always completes; graphics must be non-null
     * before any drawing call.
     */
    public GlyphFont(Graphics graphics) {
        lines = new short[90][];
        try {
            fontImage = Image.createImage("/7s_Font.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadFontData();
        this.graphics = graphics;
    }

    // Each text entry is a run of glyph indices terminated by -1
    private void loadFontData() {
        try {
            InputStream is = getClass().getResourceAsStream("/7s_En.dat");
            DataInputStream dis = new DataInputStream(is);
            // Each entry must fit in 500 shorts; any exception, such as a longer entry or an
            // unreadable resource, ends loading and leaves the remaining entries null.
            short buffer[] = new short[500];
            short val;
            for (int l = 0; l < 90; ++l) {
                int count = 0;
                while ((val = dis.readShort()) != -1) {
                    buffer[count] = val;
                    ++count;
                }
                // Copies only the count values read, so each entry's length is its glyph count and
                // the -1 terminator is not stored.
                lines[l] = new short[count];
                System.arraycopy(buffer, 0, lines[l], 0, count);
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void drawLine(int l, int x, int y) {
        short g;
        for (int i = 0; i < lines[l].length; ++i) {
            g = lines[l][i];
            try {
                // Glyphs sit edge to edge with no gap, the same advance that lineWidth sums; a
                // failed glyph is printed and skipped.
                graphics.drawRegion(fontImage, glyphX[g], glyphY[g], glyphWidth[g], 17, 0, x, y, 0);
            } catch (Exception e) {
                System.out.println(e);
            }
            x += glyphWidth[g];
        }
    }

    public final void drawWrapped(int line, int x, int y) {
        // Kept so every wrapped row restarts at the original left edge.
        final int startX = x;
        short g;
        for (int i = 0; i < lines[line].length; ++i) {
            g = lines[line][i];
            // 300 marks a forced line break
            if (g == 300) {
                x = startX;
                y += 17;
                continue;
            }
            try {
                graphics.drawRegion(fontImage, glyphX[g], glyphY[g], glyphWidth[g], 17, 0, x, y, 0);
            } catch (Exception e) {
                System.out.println(e);
            }
            x += glyphWidth[g];
            // Wrapping is checked only after a separator, so words are never split; when the next
            // word would end past the limit, the following row starts at startX, 17 pixels lower.
            if (g == 0 && !fitsOnLine(line, i + 1, x)) {
                x = startX;
                y += 17;
            }
        }
    }

    /**
     * Returns the number of row breaks, forced or wrapped, not the number of rows, so text that
     * fits on one row gives 0; it advances by width plus 1 like drawPage and drawPageClipped, and
     * skips 301 without moving.
     */
    public final int countLines(int line, int x, int y) {
        int numLines = 0;
        int pixel = x;
        short g;
        for (int i = 0; i < lines[line].length; ++i) {
            g = lines[line][i];
            if (g == 300) {
                pixel = x;
                ++numLines;
                continue;
            }
            if (g == 301) {
                continue;
            }
            pixel += glyphWidth[g] + 1;
            if (g == 0 && !fitsOnLine(line, i + 1, pixel)) {
                pixel = x;
                ++numLines;
            }
        }
        return numLines;
    }

    public final boolean drawPage(int line, int x, int y, int bottom, int scroll) {
        int i = 0;
        int pixel = x;
        short g;
        // Skips the first scroll wrapped rows without drawing; after the last one i steps past the
        // separator, so drawing starts at the next word.
        if (scroll > 0) {
            for (;
                 i < lines[line].length; ++i) {
                g = lines[line][i];
                pixel += glyphWidth[g] + 1;
                if (g == 0 && !fitsOnLine(line, i + 1, pixel)) {
                    pixel = x;
                    --scroll;
                    if (scroll <= 0) {
                        ++i;
                        break;
                    }
                }
            }
        }
        pixel = x;
        for (;
             i < lines[line].length; ++i) {
            g = lines[line][i];
            graphics.drawRegion(fontImage, glyphX[g], glyphY[g], glyphWidth[g], 17, 0, pixel, y, 0);
            pixel += glyphWidth[g] + 1;
            if (g == 0 && !fitsOnLine(line, i + 1, pixel)) {
                pixel = x;
                y += 17;
                // Returns false once a wrap moves y past bottom, meaning text remains, e.g. y 90
                // with bottom 100 wraps to 107 and stops; true means the whole entry was drawn.
                if (bottom < y) {
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean drawPageClipped(int line, int x, int y, int bottom, int scroll, int indentX) {
        int i = 0;
        short g;
        // Here scrolling counts only forced breaks, not wrapped rows.
        if (scroll > 0) {
            for (;
                 i < lines[line].length; ++i) {
                g = lines[line][i];
                if (g == 300) {
                    --scroll;
                    if (scroll <= 0) {
                        ++i;
                        break;
                    }
                }
            }
        }
        int pixel = x;
        for (;
             i < lines[line].length; ++i) {
            g = lines[line][i];
            if (g == 300) {
                pixel = x;
                y += 17;
                if (bottom - 10 < y) {
                    return false;
                }
                continue;
            }
            // 301 jumps to the indent column
            if (g == 301) {
                pixel = indentX;
                continue;
            }
            graphics.drawRegion(fontImage, glyphX[g], glyphY[g], glyphWidth[g], 17, 0, pixel, y, 0);
            pixel += glyphWidth[g] + 1;
            if (g == 0 && !fitsOnLine(line, i + 1, pixel)) {
                pixel = x;
                y += 17;
                if (bottom - 10 < y) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds to pixel the widths of the glyphs from i up to the next separator, forced break or end
     * of entry, without the one-pixel gap. Example: a screen width of 176 gives a limit of 155, so
     * pixel 140 plus a 12-pixel word (152) fits, while an 18-pixel word (158) wraps.
     */
    private final boolean fitsOnLine(int line, int i, int pixel) {
        while (true) {
            if (i >= lines[line].length) {
                break;
            }
            if (lines[line][i] == 0) {
                break;
            }
            if (lines[line][i] == 300) {
                break;
            }
            pixel += glyphWidth[lines[line][i]];
            ++i;
        }
        if (pixel < ModelCache.screenWidth - 21) {
            return true;
        }
        return false;
    }

    /**
     * Sums widths with no gap, matching drawLine's advance, so it gives the width of a drawLine
     * row.
     */
    public final int lineWidth(int line) {
        int pixel = 0;
        for (int i = lines[line].length - 1; i >= 0; --i) {
            pixel += glyphWidth[lines[line][i]];
        }
        return pixel;
    }

    // Draws the digits right-aligned, ending at x
    public final void drawNumber(int n, int x, int y) {
        int g;
        do {
            // Digit d is glyph 16+d; the do-while draws at least one digit, so 0 shows as one
            // zero, and n is expected to be non-negative. Example: 305 at x 100 draws 5 ending at
            // 100, then 0 and 3 to its left; drawing errors are ignored.
            g = 16 + n % 10;
            n /= 10;
            x -= glyphWidth[g];
            try {
                graphics.drawRegion(fontImage, glyphX[g], glyphY[g], glyphWidth[g], 17, 0, x, y, 0);
            } catch (Exception e) {
            }
        } while (n > 0);
    }
}
