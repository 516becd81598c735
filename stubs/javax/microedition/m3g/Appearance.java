// Stand-in for the phone's M3G (JSR 184) implementation, which no registry serves:
// only the members the game calls; it keeps the scene's numbers and draws no 3D.
package javax.microedition.m3g;

public class Appearance extends Object3D {

    private final Texture2D texture = new Texture2D();
    private CompositingMode compositingMode = null;

    public Texture2D getTexture(int index) {
        return texture;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }
}
