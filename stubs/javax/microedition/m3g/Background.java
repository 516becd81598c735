// Stand-in for the phone's M3G (JSR 184) implementation, which no registry serves:
// only the members the game calls; it keeps the scene's numbers and draws no 3D.
package javax.microedition.m3g;

public class Background extends Object3D {

    private int color = 0;

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Package-private here; in M3G, Background.getColor is public.
     */
    int getColor() {
        return color;
    }
}
