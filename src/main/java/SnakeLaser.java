/*
 * Drives one enemy that alternates between pursuing and firing a laser at the position in coords
 * and walking to one of three fixed points, and it draws both its own model and the separate laser
 * model. update runs the state machine each tick, using moving, retracting and timer as shared
 * phase flags, and steps the model's animFrame through distinct key ranges per phase. render
 * should follow update so the drawn transforms match. The static health is shared by every
 * instance and is restored only by reset.
 */
import javax.microedition.m3g.Node;

public final class SnakeLaser
        extends MatrixNode {
    private float targetX;
    private float targetZ;
    public byte stage;
    public byte direction;
    public int timer;
    /**
     * Read only at indices 3 and 11, the same slots this.matrix uses for X and Z translation, as
     * the aim point.
     */
    private float[] coords;
    private MatrixNode laser;
    private float distance;
    private boolean retracting;
    public static float health = 100.0f;
    private float velX;
    private float velZ;
    private float offsetX;
    private float offsetZ;
    public boolean active;
    private boolean moving;

    public SnakeLaser(float[] coords, Node node) {
        this.active = true;
        this.moving = true;
        this.node = node;
        this.coords = coords;
        this.laser = new MatrixNode(ResourceLoader.loadNode("/7s_Snakelaser.m3g"));
        this.laser.setPosition(-50.0f, -8.0f, 0.0f);
        this.laser.scale(2.0f, 1.0f, 2.0f);
        this.setScale(2.0f, 1.0f, 2.0f);
        this.moving = true;
    }

    public final void update(int delta) {
        // The health check in both branches freezes movement once health reaches zero, leaving
        // only the death block below.
        if (this.moving && SnakeLaser.health > 0.0f) {
            if (this.stage == 15) {
                this.stage = 0;
                this.moving = false;
                return;
            }
            // Squared distance, so no square root; the result is not read in this branch.
            this.distance = (this.coords[3] - this.getPositionX()) * (this.coords[3] - this.getPositionX()) + (this.coords[11] - this.getPositionZ()) * (this.coords[11] - this.getPositionZ());
            this.lookAt(this.coords[3], 0.0f, this.coords[11]);
            if (!this.retracting) {
                this.animFrame += delta;
                // Firing plays the key range 3000 to 4180; a lower frame carried over from walking
                // is lifted to 3000.
                if (this.animFrame < 3000) {
                    this.animFrame = 3000;
                }
                if (this.animFrame > 4180) {
                    this.retracting = true;
                    // Elements 0, 2, 8 and 10 carry rotation about Y, so halving them gives the
                    // laser this model's heading.
                    this.laser.setElement(0, this.matrix[0] / 2.0f);
                    this.laser.setElement(2, this.matrix[2] / 2.0f);
                    this.laser.setElement(8, this.matrix[8] / 2.0f);
                    this.laser.setElement(10, this.matrix[10] / 2.0f);
                    this.laser.setPosition(this.getPositionX(), 4.0f, this.getPositionZ());
                }
                // Recomputed every tick until firing starts, then frozen as the laser's per-tick
                // step: an X gap of 10 gives 3 per tick.
                this.velX = (this.coords[3] - this.matrix[3]) * 0.3f;
                this.velZ = (this.coords[11] - this.matrix[11]) * 0.3f;
            }
        } else if (!this.moving && SnakeLaser.health > 0.0f) {
            if (this.direction == 0) {
                this.offsetX = -19.0f - this.matrix[3];
                this.offsetZ = -15.0f - this.matrix[11];
                this.targetX = -19.0f;
                this.targetZ = -15.0f;
            } else if (this.direction == 1) {
                this.offsetX = 2.0f - this.matrix[3];
                this.offsetZ = 24.0f - this.matrix[11];
                this.targetX = 2.0f;
                this.targetZ = 24.0f;
            } else if (this.direction == 2) {
                this.offsetX = 19.0f - this.matrix[3];
                this.offsetZ = -16.0f - this.matrix[11];
                this.targetX = 19.0f;
                this.targetZ = -16.0f;
            }
            this.distance = (this.matrix[3] - this.targetX) * (this.matrix[3] - this.targetX) + (this.matrix[11] - this.targetZ) * (this.matrix[11] - this.targetZ);
            this.lookAt(this.targetX, 0.0f, this.targetZ);
            // Pursuit resumes once within about 6.3 units, since 40 is the squared distance.
            this.moving = this.distance < 40.0f;
            // Moves 7% of the remaining gap each tick, so an X gap of 20 closes by 1.4 and then by
            // less.
            this.translate(this.offsetX * 0.07f, 0.0f, this.offsetZ * 0.07f);
            // Walking loops keys 0 to 2000 at four times real speed.
            this.animFrame += delta * 4;
            if (this.animFrame > 2000) {
                this.animFrame = 0;
            }
        }
        if (this.retracting) {
            this.animFrame += delta;
            if (this.animFrame > 4200) {
                this.animFrame = 4200;
            }
            this.timer += delta;
            if (this.laser.animFrame > 1000) {
                this.laser.animFrame = 0;
            }
            this.laser.animFrame += delta;
            this.laser.node.animate(this.laser.animFrame);
            this.laser.translate(this.velX, 0.0f, this.velZ);
        }
        // The laser's X and Z are halved before comparing with the aim point, and 10 is a squared
        // distance.
        float laserDistance = (this.coords[3] - this.laser.getPositionX() / 2.0f) * (this.coords[3] - this.laser.getPositionX() / 2.0f) + (this.coords[11] - this.laser.getPositionZ() / 2.0f) * (this.coords[11] - this.laser.getPositionZ() / 2.0f);
        if (laserDistance < 10.0f && GameScreen.healthValue > 0) {
            GameScreen.healthValue -= 8;
            if (GameScreen.healthValue < 0) {
                GameScreen.healthValue = 0;
            }
            if (MainMIDlet.vibrationEnabled) {
                MainMIDlet.vibrate();
            }
            // Parks the laser far away after a hit, but retracting stays true until timer passes
            // 4000.
            this.laser.setPosition(0.0f, -8.0f, 200.0f);
        } else if (this.timer > 4000) {
            this.laser.setPosition(0.0f, -8.0f, 200.0f);
            this.timer = 0;
            this.retracting = false;
            this.animFrame = 3000;
        }
        if (SnakeLaser.health == 0.0f) {
            // Dying plays keys 4200 to 7100 at double speed; at 100 per tick it ends after 30
            // ticks.
            this.animFrame += delta * 2;
            if (this.animFrame < 4200) {
                this.animFrame = 4200;
            }
            if (this.animFrame > 7100) {
                this.active = false;
            }
        }
        this.node.animate(this.animFrame);
    }

    public final void render() {
        // Copies into the shared transform so the renderer reads this node's matrix.
        this.sharedTransform.set(this.matrix);
        GameScene.graphics3D.render(this.node, this.sharedTransform);
        this.laser.render();
    }

    /**
     * Does not touch stage, retracting or animFrame, so those carry over.
     */
    public final void reset() {
        SnakeLaser.health = 100.0f;
        this.timer = 0;
        this.active = true;
        this.moving = true;
        this.laser.setPosition(-200.0f, -8.0f, 0.0f);
    }
}
