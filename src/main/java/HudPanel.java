/*
 * Draws a decorated screen frame through the shared GameScene.graphics with images loaded once at
 * construction. drawBackground tiles a border strip down both sides and across two horizontal
 * bands, masks the top and bottom with filled rectangles, places the symbol and corner pieces,
 * then calls drawBlink. Every vertical offset comes from one of two layouts, chosen by whether
 * ModelCache.screenHeight exceeds 260. drawArrow adds a marker for long text pages, and drawBlink
 * keeps a timer across calls to flash a red marker.
 */
import javax.microedition.lcdui.Image;

public final class HudPanel {

    public static int scrollOffset = 0;
    public static Image arrowImage = null;
    /**
     * Cached at construction and read only by drawArrow; the other methods read ModelCache
     * directly.
     */
    private int screenWidth = 0;
    /**
     * Milliseconds summed by drawBlink, returning to 0 once past 2000.
     */
    private int timer = 0;
    private Image loadingImage = null;
    private Image designImage = null;
    private Image redImage = null;
    public Image symbolImage = null;
    private Image oneImage = null;
    private Image threeImage = null;
    /**
     * Working cursors for the tiling loops, zeroed after each drawBackground call.
     */
    private int scrollX = 0;
    private int scrollY = 0;

    /**
     * All images load inside one try, so a failure leaves that image and every one after it, in
     * the order listed, null.
     */
    public HudPanel() {
        screenWidth = ModelCache.screenWidth;
        try {
            symbolImage = Image.createImage("/7s_Symbol.png");
            loadingImage = Image.createImage("/7s_Loadingdesign.png");
            designImage = Image.createImage("/7s_Designcon.png");
            redImage = Image.createImage("/7s_Red.png");
            oneImage = Image.createImage("/7s_1.png");
            threeImage = Image.createImage("/7s_3.png");
            arrowImage = Image.createImage("/7s_Arrow.png");
        } catch (Exception e) {
            System.out.println("Error: " + e);
        }
    }

    public final void drawBackground() {

        // (screenHeight>>5)+6 tiles of 38 pixels cover the full height, e.g. height 320 gives 16
        // tiles, 608 pixels.
        for (int i = 0; i < (ModelCache.screenHeight >> 5) + 6; i++) {
            GameScene.graphics.drawImage(loadingImage, 0, scrollY, 0);
            // Transform 3 turns the 8x38 strip 180 degrees for the right edge, drawn 7 pixels in
            // from it.
            GameScene.graphics.drawRegion(loadingImage, 0, 0, 8, 38, 3, ModelCache.screenWidth - 7, scrollY, 0);
            scrollY = scrollY + 38;
        }
        for (int k = 0; k < (ModelCache.screenWidth >> 5) + 6; k++) {
            if (ModelCache.screenHeight > 260) {
                // Transforms 5 and 6 turn the strip 90 and 270 degrees, making it 38 wide, so
                // stepping scrollX by 38 lays the tiles end to end.
                GameScene.graphics.drawRegion(loadingImage, 0, 0, 8, 38, 5, scrollX, 41 + (ModelCache.screenHeight >> 4), 0);
                GameScene.graphics.drawRegion(loadingImage, 0, 0, 8, 38, 6, scrollX, 66 + (ModelCache.screenHeight >> 1) + (ModelCache.screenHeight >> 4), 0);
            } else {
                GameScene.graphics.drawRegion(loadingImage, 0, 0, 8, 38, 5, scrollX, 41 + (ModelCache.screenHeight >> 6), 0);
                GameScene.graphics.drawRegion(loadingImage, 0, 0, 8, 38, 6, scrollX, 41 + (ModelCache.screenHeight >> 1) + (ModelCache.screenHeight >> 6), 0);
            }
            scrollX = scrollX + 38;
        }
        scrollY = 0;
        scrollX = 0;

        // The fills use the current colour and cover the tiles that run into the top and bottom,
        // so they must follow the tiling. Example: height 220 gives 220>>6 = 3, a top fill 44
        // pixels tall; taller screens use >>4, e.g. 320 gives 20.
        if (ModelCache.screenHeight <= 260) {

            GameScene.graphics.fillRect(0, 0, ModelCache.screenWidth, 41 + (ModelCache.screenHeight >> 6));
            GameScene.graphics.fillRect(0, (ModelCache.screenHeight >> 1) + 48 + (ModelCache.screenHeight >> 6), ModelCache.screenWidth, ModelCache.screenHeight);
            // The symbol's left edge sits 31 pixels left of centre, the spot drawBlink aligns its
            // marker to.
            GameScene.graphics.drawImage(symbolImage, (ModelCache.screenWidth >> 1) - 31, (ModelCache.screenHeight >> 6), 0);
            // Transform 2 mirrors the corner and label pieces for the left or right side, and 3
            // and 5 turn the lower corners.
            GameScene.graphics.drawRegion(designImage, 0, 0, 28, 24, 2, 0, 42 + (ModelCache.screenHeight >> 6), 0);
            GameScene.graphics.drawImage(designImage, ModelCache.screenWidth - 27, 42 + (ModelCache.screenHeight >> 6), 0);
            GameScene.graphics.drawRegion(designImage, 0, 0, 28, 24, 3, 0, 24 + (ModelCache.screenHeight >> 1) + (ModelCache.screenHeight >> 6), 0);
            GameScene.graphics.drawRegion(designImage, 0, 0, 28, 24, 5, ModelCache.screenWidth - 24, 21 + (ModelCache.screenHeight >> 1) + (ModelCache.screenHeight >> 6), 0);
            GameScene.graphics.drawImage(oneImage, 2, 23 + (ModelCache.screenHeight >> 6), 0);
            GameScene.graphics.drawRegion(oneImage, 0, 0, 49, 17, 2, ModelCache.screenWidth - 51, 23 + (ModelCache.screenHeight >> 6), 0);
            GameScene.graphics.drawImage(threeImage, 1, 50 + (ModelCache.screenHeight >> 1) + (ModelCache.screenHeight >> 6), 0);
            GameScene.graphics.drawRegion(threeImage, 0, 0, 31, 30, 2, ModelCache.screenWidth - 32, 50 + (ModelCache.screenHeight >> 1) + (ModelCache.screenHeight >> 6), 0);

        } else {
            GameScene.graphics.fillRect(0, 0, ModelCache.screenWidth, 41 + (ModelCache.screenHeight >> 4));
            GameScene.graphics.fillRect(0, (ModelCache.screenHeight >> 1) + 74 + (ModelCache.screenHeight >> 4), ModelCache.screenWidth, ModelCache.screenHeight);
            GameScene.graphics.drawImage(symbolImage, (ModelCache.screenWidth >> 1) - 31, (ModelCache.screenHeight >> 4), 0);
            GameScene.graphics.drawRegion(designImage, 0, 0, 28, 24, 2, 0, 42 + (ModelCache.screenHeight >> 4), 0);
            GameScene.graphics.drawImage(designImage, ModelCache.screenWidth - 27, 42 + (ModelCache.screenHeight >> 4), 0);
            GameScene.graphics.drawRegion(designImage, 0, 0, 28, 24, 3, 0, 29 + (ModelCache.screenHeight >> 1) + (ModelCache.screenHeight >> 3), 0);
            GameScene.graphics.drawRegion(designImage, 0, 0, 28, 24, 5, ModelCache.screenWidth - 24, 26 + (ModelCache.screenHeight >> 1) + (ModelCache.screenHeight >> 3), 0);
            GameScene.graphics.drawImage(oneImage, 2, 23 + (ModelCache.screenHeight >> 4), 0);
            GameScene.graphics.drawRegion(oneImage, 0, 0, 49, 17, 2, ModelCache.screenWidth - 51, 23 + (ModelCache.screenHeight >> 4), 0);
            GameScene.graphics.drawImage(threeImage, 1, 55 + (ModelCache.screenHeight >> 1) + (ModelCache.screenHeight >> 3), 0);
            GameScene.graphics.drawRegion(threeImage, 0, 0, 31, 30, 2, ModelCache.screenWidth - 32, 55 + (ModelCache.screenHeight >> 1) + (ModelCache.screenHeight >> 3), 0);
        }
        // Drawn last so the marker lands on top of the symbol.
        drawBlink();
    }

    public final void drawArrow() {

        if (ModelCache.screenHeight > 260) {
            // Shown only when the page has more than four 17-pixel rows: 5 rows give 85 > 80, 4
            // give 68.
            if (MenuScreen.pageLines * 17 > 80) {
                // Example: height 320 puts the arrow at y 160+80+20-3 = 257.
                GameScene.graphics.drawImage(arrowImage, (screenWidth >> 1) - 5, (ModelCache.screenHeight >> 1) + (ModelCache.screenHeight >> 2) + (ModelCache.screenHeight >> 4) - 3, 0);
            }
        } else {
            if (MenuScreen.pageLines * 17 > 80) {
                GameScene.graphics.drawImage(arrowImage, (screenWidth >> 1) - 5, (ModelCache.screenHeight >> 1) + (ModelCache.screenHeight >> 2) + (ModelCache.screenHeight >> 5) - 3, 0);
            }
        }
    }

    // Flickers the red marker for the first second, then shows it steadily until the cycle restarts
    public final void drawBlink() {
        timer += GameScene.frameMillis;
        if ((Game.mode == 1) && Game.enabled) {
            // The multiple-of-10 test depends on frame length, e.g. 50 ms frames draw every frame,
            // while 33 ms frames draw only at 330, 660 and 990.
            if (timer < 1000) {
                if (timer % 10 == 0) {
                    GameScene.graphics.drawImage(redImage, (ModelCache.screenWidth >> 1) - 9, 25, 0);
                }
            } else {
                GameScene.graphics.drawImage(redImage, (ModelCache.screenWidth >> 1) - 9, 25, 0);
                if (timer > 2000) {
                    timer = 0;
                }
            }
        } else {
            // In this branch the marker follows drawBackground's symbol: 23 pixels right of its
            // left edge and 25 below its top, with the same >>4 or >>6 offset.
            if (timer < 1000) {
                if (timer % 10 == 0) {
                    if (ModelCache.screenHeight > 260) {
                        GameScene.graphics.drawImage(redImage, (ModelCache.screenWidth >> 1) - 31 + 23, (ModelCache.screenHeight >> 4) + 25, 0);
                    } else {
                        GameScene.graphics.drawImage(redImage, (ModelCache.screenWidth >> 1) - 31 + 23, (ModelCache.screenHeight >> 6) + 25, 0);
                    }
                }
            } else {
                if (ModelCache.screenHeight > 260) {
                    GameScene.graphics.drawImage(redImage, (ModelCache.screenWidth >> 1) - 31 + 23, (ModelCache.screenHeight >> 4) + 25, 0);
                } else {
                    GameScene.graphics.drawImage(redImage, (ModelCache.screenWidth >> 1) - 31 + 23, (ModelCache.screenHeight >> 6) + 25, 0);
                }
                if (timer > 2000) {
                    timer = 0;
                }
            }
        }
    }
}
