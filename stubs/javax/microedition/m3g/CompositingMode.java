// Stand-in for the phone's M3G (JSR 184) implementation, which no registry serves:
// only the members the game calls; it keeps the scene's numbers and draws no 3D.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    public static final int ALPHA_ADD = 65;

    private int blending = 68;

    public void setBlending(int blending) {
        this.blending = blending;
    }
}
