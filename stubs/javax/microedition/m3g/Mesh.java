// Stand-in for the phone's M3G (JSR 184) implementation, which no registry serves:
// only the members the game calls; it keeps the scene's numbers and draws no 3D.
package javax.microedition.m3g;

/** A mesh with one submesh: one Appearance holding one Texture2D; no geometry. */
public class Mesh extends Node {

    private final Appearance appearance = new Appearance();
    private float alphaFactor = 1.0f;

    public Appearance getAppearance(int index) {
        return appearance;
    }

    public void setAlphaFactor(float alphaFactor) {
        this.alphaFactor = alphaFactor;
    }
}
