/*
 * Abstract scene base: subclasses supply per-frame update, 3D and overlay rendering and key
 * handling, while static fields hold the graphics contexts, font, camera controller, HUD and frame
 * timing shared by every scene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

public abstract class GameScene {

    public static Graphics graphics = null;
    public static Graphics3D graphics3D = null;
    public static Background background = new Background();
    public static int frameMillis = 0;
    public static long timeNow = 0;
    private static long lastTime = 0;
    public static GlyphFont font;
    public static CameraController controller;
    protected static HudPanel hud = new HudPanel();

    public abstract void update();

    public abstract void render();

    public abstract void renderOverlay();

    public abstract void handleKeyPress(int keyCode);

    public abstract void handleKeyRelease(int keyCode);

    /**
     * Call once per frame: frameMillis is the gap since the previous call, e.g. timestamps 1000
     * then 1033 give 33.
     */
    public static void updateFrameTime() {
        lastTime = timeNow;
        timeNow = System.currentTimeMillis();
        frameMillis = (int) (timeNow - lastTime);
    }
}
