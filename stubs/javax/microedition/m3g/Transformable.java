// Stand-in for the phone's M3G (JSR 184) implementation, which no registry serves:
// only the members the game calls; it keeps the scene's numbers and draws no 3D.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    private float tx, ty, tz;
    private final Transform orientation = new Transform();

    public void translate(float x, float y, float z) {
        tx += x;
        ty += y;
        tz += z;
    }

    public void setTranslation(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        orientation.postRotate(angle, ax, ay, az);
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation.set(new Transform());
        orientation.postRotate(angle, ax, ay, az);
    }

    /** Translation times orientation. */
    public void getCompositeTransform(Transform transform) {
        transform.set(new Transform());
        transform.postTranslate(tx, ty, tz);
        transform.postMultiply(orientation);
    }
}
