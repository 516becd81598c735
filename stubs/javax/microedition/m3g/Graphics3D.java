// Stand-in for the phone's M3G (JSR 184) implementation, which no registry serves:
// only the members the game calls; it keeps the scene's numbers and draws no 3D.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** Keeps the bound target, camera and viewport; clear fills the target with the background colour. */
public class Graphics3D {

    private static Graphics3D instance = null;

    private Graphics target = null;
    private Camera camera = null;
    private final Transform cameraTransform = new Transform();
    private int viewportX, viewportY, viewportWidth, viewportHeight;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        this.target = (Graphics) target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void clear(Background background) {
        int color = target.getColor();
        target.setColor(background == null ? 0 : background.getColor());
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
        target.setColor(color);
    }

    public void render(Node node, Transform transform) {
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        cameraTransform.set(transform);
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }
}
