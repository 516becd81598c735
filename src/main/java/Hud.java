/*
 * Runs the between-level briefing screen as a small state machine held in the static state. State
 * 0 shows a 3D player model beside a stats table, 1 pages through the level text with a green
 * power bar, 2 and 3 show level-specific messages, and 4 shows a fixed text page. handleKeyPress
 * changes state, count and the shared HudPanel.scrollOffset. render draws the 3D pass and
 * renderOverlay draws the 2D layer; when charging completes or a state-4 confirm is queued,
 * renderOverlay calls Game.switchState with Game.state 3. update returns everything to the start
 * of state 1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Hud extends GameScene {
    /**
     * timer grows only when a key is released; powerWidth is the power bar's width in pixels, and
     * the screen switch fires once it reaches 164.
     */
    public int timer, powerWidth = 0;
    /**
     * Static so other screens see them; count is the number of scroll steps taken down the current
     * text page.
     */
    public static int state = 0, count = 0;
    public static boolean charging;
    /**
     * slide is the vertical offset of the state-2 message on screens 260 pixels tall or less,
     * stepped by 14 between 0 and -84.
     */
    private int screenWidth, screenHeight, slide = 0;

    /**
     * barFull holds the last result of font.drawPageClipped and blocks further downward scrolling
     * while true. switchState queues the exit that renderOverlay performs.
     */
    private boolean barFull = false, switchState;

    private MatrixNode player;

    private Image designImage = null, scepterImage = null;

    public Hud()
    {
        screenHeight = ModelCache.screenHeight;
        screenWidth = ModelCache.screenWidth;
        ModelCache.loadModel(0,1);
        player = new MatrixNode(ModelCache.getModel(1));

        // A load failure is only printed, which leaves that image null.
        try {
            designImage = Image.createImage("/7s_Design.png");
            scepterImage = Image.createImage("/7s_Scepter.png");
        } catch (Exception e) {
            System.out.println("Error: " + e);
        }
        timeNow = System.currentTimeMillis();
        player.node.animate(0);
        controller.setPosition(0, 4, 0);
        controller.apply();
        // The player model sits at z = -5, turned 180 degrees about y, with the camera raised to y
        // = 4.
        player.setPosition(0, 1, -5);
        player.rotate(180, 0, 1, 0);
    }

    @Override
    public final void handleKeyPress(int keyCode) {
        switch (keyCode) {
            case -6:
                // Order matters here. A press in state 0, 2, 3 or 4 only moves to state 1 through
                // update, which clears charging; a second press in state 1 then starts charging.
                if (state == 1 && !charging) {
                    slide = 0;
                    charging = true;
                }
                // In state 4 the exit is only queued; update then sets state 1, and renderOverlay
                // performs the switch on its next call.
                if (state == 4) {
                    switchState = true;
                }
                if (state == 0 || state == 2 || state == 3 || state == 4) {
                    update();
                    state = 1;
                }
                break;
            case Canvas.KEY_NUM2:
            case -1:
                // Each step changes the shared offset by (screenHeight >> 4) - 5 pixels, e.g. 15
                // on a 320-pixel screen; returning to count 0 snaps it to exactly 0.
                if (state == 1 && !charging && count > 0) {
                    count--;
                    if (count == 0) {
                        HudPanel.scrollOffset = 0;
                    } else HudPanel.scrollOffset -= (screenHeight >> 4) - 5;
                }
                if (screenHeight <= 260 && state == 2) {
                    // slide moves back up in steps of 14 until it reaches 0.
                    if (slide < 0) slide += 14;
                }
                break;
            case -2:
                // Scrolling down stops once the last drawPageClipped call returned true.
                if (state == 1 && !charging && !barFull) {
                    count++;
                    HudPanel.scrollOffset += (screenHeight >> 4) - 5;
                }
                if (screenHeight <= 260 && state == 2) {
                    // From 0 the steps go -14 down to -70, then -84, after which the -80 test
                    // fails.
                    if (slide > -80) slide -= 14;
                }
                break;
        }
    }

    @Override
    public final void handleKeyRelease(int keyCode) {
        // Adds one frame's time per release; the power bar logic in renderOverlay reads this
        // total.
        timer = timer + frameMillis;
    }

    @Override
    public final void render() {
        // The target is released in finally, so a failure while rendering still frees the graphics
        // for renderOverlay.
        try {
            graphics3D.bindTarget(graphics);
            graphics3D.clear(background);
            if (state == 0) {
                // On a 240x320 screen the viewport is x 135, y 100, width 120 and height 140, to
                // the right of the stats table.
                graphics3D.setViewport((screenWidth >> 1) + (screenWidth >> 4), (screenHeight >> 2) + (screenHeight >> 4), (screenWidth >> 1), (screenHeight >> 1) - (screenHeight >> 4));
                player.render();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            graphics3D.releaseTarget();
        }
    }

    public final void renderOverlay() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        hud.drawBackground();
        // Checked before the state switch, so a confirm queued from state 4 (now state 1) leaves
        // at once.
        if (switchState) {
            state = 1;
            switchState = false;
            Game.state = 3;
            Game.switchState();
        }
        switch (state) {
            case 0:
                font.drawLine(32, (screenWidth >> 1) - (font.lineWidth(32) >> 1), (screenHeight >> 2) + (screenHeight >> 4) - 10);
                // Rows run top to bottom as i falls from 5 to 1. Texts 33 to 37 and text 41 go on
                // each row, and texts 42 to 45 go one row lower using row i - 1. The i > 1 test
                // skips i = 1, whose row would be row 0.
                for (int i = 5; i > 0; i--) {
                    font.drawLine(38 - i, (screenWidth >> 1) - (font.lineWidth(35) + (screenWidth >> 6)), screenHeight - (i * (screenHeight >> 4)) - ((screenHeight >> 2) + (screenHeight >> 4) + 5));
                    font.drawLine(41, (screenWidth >> 1) + (screenWidth >> 5), screenHeight - (i * (screenHeight >> 4)) - ((screenHeight >> 2) + (screenHeight >> 4) + 5));
                    if (i < 6 && i > 1)
                        font.drawLine(47 - i, (screenWidth >> 1) + (screenWidth >> 5) + 5, screenHeight - ((i - 1) * (screenHeight >> 4)) - ((screenHeight >> 2) + (screenHeight >> 4) + 5));
                }
                font.drawNumber(GameScreen.healthValue, (screenWidth >> 1) + (screenWidth >> 5) + 26, (screenHeight >> 1) - (screenHeight >> 3) - 4);
                font.drawLine(50, 0, screenHeight - 17);
                break;
            case 1:
                // The text id is 60 plus the level. Tall screens get a wider column and a clip
                // window based on screenHeight >> 4; screens of 260 pixels or less use a narrower
                // column.
                if (screenHeight > 260) {
                    MenuScreen.pageLines = font.countLines(60 + GameScreen.level, 24, (ModelCache.screenHeight >> 4) + 51);
                    barFull = font.drawPageClipped(60 + GameScreen.level, 24, (ModelCache.screenHeight >> 4) + 51, (ModelCache.screenHeight >> 4) + 61 + (ModelCache.screenHeight >> 1), count, (screenWidth >> 1) - 60);
                } else {
                    MenuScreen.pageLines = font.countLines(60 + GameScreen.level, 24, (ModelCache.screenHeight >> 6) + 51);
                    barFull = font.drawPageClipped(60 + GameScreen.level, 16, (ModelCache.screenHeight >> 6) + 51, (ModelCache.screenHeight >> 6) + 41 + (ModelCache.screenHeight >> 1), count, (screenWidth >> 2) - 10);
                }
                graphics.drawImage(designImage, (screenWidth >> 1) - 88, screenHeight - (screenHeight >> 3) - 5, 0);
                graphics.setColor(0);
                // Black boxes are drawn over the design image before the green (0x00FF00) bar,
                // which starts 80 pixels left of centre.
                graphics.fillRect((screenWidth >> 1) - 20, screenHeight - (screenHeight >> 3) - 12, 39, 22);
                graphics.fillRect((screenWidth >> 1) - 52, screenHeight - (screenHeight >> 3) + 15, 105, 5);
                graphics.setColor(0xFF00);
                graphics.fillRect((screenWidth >> 1) - 80, screenHeight - (screenHeight >> 3) + 11, powerWidth, 2);
                font.drawLine(50, 2, screenHeight - 16);
                hud.drawArrow();
                // With timer at most 3000 the bar grows 2 pixels per overlay frame, it stalls
                // between 3000 and 6000, and it grows again from 6000. From 0, it takes 82 frames
                // of growth to reach 164.
                if (charging) {
                    if (timer <= 3000) {
                        powerWidth += 2;
                    } else if (timer >= 6000 && powerWidth >= 0 && powerWidth <= 164) {
                        powerWidth += 2;
                    }
                }
                // Reaching 164 ends the page: count resets and the game moves to Game.state 3.
                if (powerWidth >= 164) {
                    count = 0;
                    Game.state = 3;
                    Game.switchState();
                    charging = false;
                }
                break;
            case 2:
                // On tall screens the message is drawn in a fixed place, and the inner break
                // leaves case 2 before the scrolling layout below.
                if (screenHeight > 260) {
                    powerWidth = 0;
                    font.drawLine(50, 0, screenHeight - 16);
                    font.drawLine(49, (screenWidth >> 1) - 52, (screenHeight >> 2));
                    graphics.drawImage(scepterImage, (screenWidth >> 1) - 14, (screenHeight >> 2) + (screenHeight >> 4), 0);
                    // Only levels 1, 2, 3, 5, 7, 10 and 12 have a message; other levels show just
                    // the heading and scepter.
                    switch (GameScreen.level) {
                        case 1:
                            font.drawWrapped(72, 20, (screenHeight >> 2) + (screenHeight >> 4) + 53);
                            break;
                        case 2:
                            font.drawWrapped(73, 20, (screenHeight >> 2) + (screenHeight >> 4) + 53);
                            break;
                        case 3:
                            font.drawWrapped(74, 20, (screenHeight >> 2) + (screenHeight >> 4) + 53);
                            break;
                        case 5:
                            font.drawWrapped(75, 20, (screenHeight >> 2) + (screenHeight >> 4) + 53);
                            break;
                        case 7:
                            font.drawWrapped(76, 20, (screenHeight >> 2) + (screenHeight >> 4) + 53);
                            break;
                        case 10:
                            font.drawWrapped(77, 20, (screenHeight >> 2) + (screenHeight >> 4) + 53);
                            break;
                        case 12:
                            font.drawWrapped(84, 20, (screenHeight >> 2) + (screenHeight >> 4) + 53);
                            break;
                    }
                    break;
                }
                // Small screens shift everything by slide. Black bands above 41 + (screenHeight >>
                // 6) and half a screen below it then clip the text to a window, e.g. 44 to 164 on
                // a 240-pixel screen. The background and footer are drawn again on top.
                font.drawLine(49, (screenWidth >> 1) - 52, (screenHeight >> 2) + slide);
                graphics.drawImage(scepterImage, (screenWidth >> 1) - 14, (screenHeight >> 2) + 5 + (screenHeight >> 4) + slide, 0);
                switch (GameScreen.level) {
                    case 1:
                        font.drawWrapped(72, 20, (screenHeight >> 2) + (screenHeight >> 4) + 58 + slide);
                        break;
                    case 2:
                        font.drawWrapped(73, 20, (screenHeight >> 2) + (screenHeight >> 4) + 58 + slide);
                        break;
                    case 3:
                        font.drawWrapped(74, 20, (screenHeight >> 2) + (screenHeight >> 4) + 58 + slide);
                        break;
                    case 5:
                        font.drawWrapped(75, 20, (screenHeight >> 2) + (screenHeight >> 4) + 58 + slide);
                        break;
                    case 7:
                        font.drawWrapped(76, 20, (screenHeight >> 2) + (screenHeight >> 4) + 58 + slide);
                        break;
                    case 10:
                        font.drawWrapped(77, 20, (screenHeight >> 2) + (screenHeight >> 4) + 58 + slide);
                        break;
                    case 12:
                        font.drawWrapped(84, 20, (screenHeight >> 2) + (screenHeight >> 4) + 58 + slide);
                        break;
                }
                graphics.setColor(0);
                graphics.fillRect(0,0, screenWidth, 41 + (screenHeight >> 6));
                graphics.fillRect(0,41 + (screenHeight >> 6) + (screenHeight >> 1), screenWidth, screenHeight);
                hud.drawBackground();
                font.drawLine(50, 0, screenHeight - 16);
                break;
            case 3:
                powerWidth = 0;
                font.drawLine(50, 0, screenHeight - 16);
                // Levels 4, 6, 8 and 11 get texts 78 to 81; other levels draw only the footer.
                switch (GameScreen.level) {
                    case 4:
                        font.drawWrapped(78, 6 + (screenWidth >> 4), (screenHeight >> 1) - (screenHeight >> 3));
                        break;
                    case 6:
                        font.drawWrapped(79, 6 + (screenWidth >> 4), (screenHeight >> 1) - (screenHeight >> 3));
                        break;
                    case 8:
                        font.drawWrapped(80, 6 + (screenWidth >> 4), (screenHeight >> 1) - (screenHeight >> 3));
                        break;
                    case 11:
                        font.drawWrapped(81, 6 + (screenWidth >> 4), (screenHeight >> 1) - (screenHeight >> 3));
                        break;
                }
                break;
            case 4:
                powerWidth = 0;
                font.drawLine(50, 0, screenHeight - 16);
                // Text page 69 scrolls by count like state 1 and reports barFull the same way.
                barFull = font.drawPageClipped(69, 24, (screenHeight >> 2) , (screenHeight >> 1) + 55, count, (screenWidth >> 1) - 60);
                break;
        }
    }

    public final void update() {
        // Resets to the top of state 1 with an empty bar, no charging and the page count at 0.
        powerWidth = 0;
        charging = false;
        state = 1;
        timer = count = 0;
        barFull = false;
    }
}
