import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

/**
 * Game.java
 * The full-screen canvas: joins the parts the screens share, runs one frame a tick
 * and switches between the menu, the between-levels screen and the level.
 */
public final class Game extends GameCanvas {

    /** The canvas itself. */
    public static Game instance = null;

    /** The screen to switch to: 0 menu, 1 and 2 between levels, 3 the level, 4 leave the game. */
    public static int state = 0;

    /** GameScreen sets it to 1 when it loads level 0; HudPanel reads it. */
    public static int mode = 0;
    public static boolean menuVisible = false;
    public static boolean enabled = false;

    /** Whether the current level is loaded; each level clears it at its end. */
    public static boolean levelReady = false;

    private static GameScene current = null;
    private static GameScreen gameScreen = null;

    private MainMIDlet midlet = null;

    /** Keys held down, as the levels read them. */
    private int keys = 0;

    // Key presses queued by the event thread, handled by the game loop
    private int[] pressed = new int[16];
    private int pressedCount = 0;

    public Game(MainMIDlet midlet) {
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        instance = this;

        ModelCache.screenWidth = getWidth();
        ModelCache.screenHeight = getHeight();
        ModelCache.loader = new ResourceLoader();
        ModelCache.sound = new SoundPlayer();

        GameScene.graphics = getGraphics();
        GameScene.graphics3D = Graphics3D.getInstance();
        GameScene.font = new GlyphFont(GameScene.graphics);
        GameScene.controller = new CameraController();
        GameScene.controller.setPerspective(60.0f, 1.0f, 1000.0f);

        state = 0;
        switchState();
    }

    /** Makes the screen named by state the current one. */
    public static void switchState() {
        switch (state) {
            case 0:
                current = new MenuScreen();
                break;
            case 1:
            case 2:
                current = new Hud();
                break;
            case 3:
                if (gameScreen == null) {
                    gameScreen = new GameScreen();
                }
                if (!levelReady) {
                    gameScreen.update();
                    levelReady = true;
                }
                current = gameScreen;
                break;
            case 4:
                instance.midlet.quit();
                break;
        }
    }

    /** Lets go of the current level, so that the next start loads it anew. */
    public final void cleanup() {
        levelReady = false;
    }

    /** One frame: update, 3D scene, overlay, then the screen. */
    public final void tick() {
        int[] codes;
        synchronized (pressed) {
            codes = new int[pressedCount];
            System.arraycopy(pressed, 0, codes, 0, pressedCount);
            pressedCount = 0;
        }
        for (int i = 0; i < codes.length; i++) {
            current.handleKeyPress(codes[i]);
        }
        // A level being played may end, once, into the between-levels screen
        if (state == 3) {
            GameScreen.restartPending = true;
        }
        GameScene.updateFrameTime();
        current.handleKeyRelease(keys);
        current.render();
        current.renderOverlay();
        flushGraphics();
    }

    protected final void keyPressed(int keyCode) {
        synchronized (pressed) {
            if (pressedCount < pressed.length) {
                pressed[pressedCount++] = keyCode;
            }
            keys |= keyMask(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        synchronized (pressed) {
            keys &= ~keyMask(keyCode);
        }
    }

    // The bits the levels read: 1 forward, 2 back, 4 turn left, 8 turn right, 64 step left, 128 step right
    private int keyMask(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return 1;
            case KEY_NUM8:
                return 2;
            case KEY_NUM4:
                return 4;
            case KEY_NUM6:
                return 8;
            case KEY_NUM1:
                return 64;
            case KEY_NUM3:
                return 128;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
        }
        return 0;
    }
}
