/**
 * GameObject.java
 * Base abstract class for all entities in the 3D scene.
 */
public abstract class GameObject {
    protected float posX, posY, posZ, fallSpeed = 6.0f;
    public boolean locked, flying, grounded, cameraFollows = true;

    public int state = 0;
    public byte lives = 100;

    public abstract void update();
    public abstract void render();
    public abstract void handleMotion(int dt, int directionMask);
    public abstract void onKey(int code);
    public abstract void reset();
}
