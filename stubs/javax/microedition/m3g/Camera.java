// Stand-in for the phone's M3G (JSR 184) implementation, which no registry serves:
// only the members the game calls; it keeps the scene's numbers and draws no 3D.
package javax.microedition.m3g;

public class Camera extends Node {

    private float fovy, aspectRatio, near, far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
