// Stand-in for the phone's M3G (JSR 184) implementation, which no registry serves:
// only the members the game calls; it keeps the scene's numbers and draws no 3D.
package javax.microedition.m3g;

public abstract class Object3D {

    private int userID = 0;

    public int animate(int time) {
        return 0;
    }

    /** This object, or the one below it in the scene tree, with the given user ID. */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    void setUserID(int userID) {
        this.userID = userID;
    }
}
