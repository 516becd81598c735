// Stand-in for the phone's M3G (JSR 184) implementation, which no registry serves:
// only the members the game calls; it keeps the scene's numbers and draws no 3D.
package javax.microedition.m3g;

public class Texture2D extends Transformable {

    public static final int FUNC_REPLACE = 228;

    private Image2D image = null;
    /**
     * Starts as FUNC_REPLACE here; M3G's Texture2D starts with FUNC_MODULATE.
     */
    private int blending = FUNC_REPLACE;

    public void setImage(Image2D image) {
        this.image = image;
    }

    public void setBlending(int blending) {
        this.blending = blending;
    }
}
