/*
 * Drives a flame enemy that acts only while the player is within about 31.6 units horizontally
 * (squared distance under 1000) and not more than 1.5 units below it. In that range it faces the
 * player for 10 s and fires a projectile model. It then spends 2 s spinning toward one waypoint of
 * its current pair before flipping phase. update moves both nodes and applies contact damage;
 * render draws the enemy node in immediate mode and then the projectile. The static cooldown and
 * FireChaseLevel.goalsLeft, changed from outside, make update jump the enemy to the next waypoint
 * pair and, at the last goal, hide it and reveal the level symbol.
 */
import javax.microedition.m3g.Node;

public final class Fireball extends MatrixNode {
    public int age;
    public int elapsed;
    private boolean launched;
    private int phase = 0;
    private MatrixNode model;
    private float velocityX;
    private float velocityZ;
    public static byte cooldown = 104;
    private float[] playerTransform;
    private float distanceSq;
    /**
     * Fourteen x, y, z triples used in pairs: movement aims at the triple at waypointIndex or the
     * one after it, so waypointIndex is a float offset that stays a multiple of 3.
     */
    private float[] waypoints = {-57f, 19f, 16f, -57f, 19f, -16f, 57f, 19f, 16f, 57f, 19f, -16f, 16f, 19f, -57f, -16f, 19f, -57f, -16f, 19f, 57f, 16f, 19f, 57f, -16f, 49f, 57f, 16f, 49f, 57f, -57f, 49f, 16f, -57f, 49f, -16f, 57f, 49f, 16f, 57f, 49f, -16f};
    public static byte waypointIndex;

    public Fireball(float[] player, Node fireball) {
        node = fireball;
        setPosition(waypoints[0], waypoints[1], waypoints[2]);
        playerTransform = player;
        model = new MatrixNode(ResourceLoader.loadNode("/7s_Fireball.m3g"));
        // The projectile waits at x = -200, away from the play area, until it is first launched.
        model.setPosition(-200f, -8f, 0f);
        model.setScale(1f, 1f, 1f);
        // Starting at 1800 puts animFrame above the 1300 launch threshold, so the first shot fires
        // on the first close update.
        animFrame = 1800;
    }

    public final void update(int delta) {
        // Horizontal squared distance to the player, taking matrix elements 3 and 11 as x and z.
        distanceSq = (playerTransform[3] - this.getPositionX()) * (playerTransform[3] - this.getPositionX()) + (playerTransform[11] - this.getPositionZ()) * (playerTransform[11] - this.getPositionZ());
        if ((matrix[7] - playerTransform[7])<1.5f) {
            if ((distanceSq < 1000f) && elapsed < 10000) {
                this.lookAt(playerTransform[3], playerTransform[7], playerTransform[11]);
                animFrame += delta * 2;
                elapsed += delta;
                // Elements 0, 2, 8 and 10 copy the yaw so the projectile faces the same way.
                // Velocity is a fixed 20% of the offset per update, not scaled by delta: a player
                // 20 units away in x gives 4 units per update.
                if (animFrame > 1300 && !launched) {
                    launched = true;
                    model.setElement(0 ,matrix[0]);
                    model.setElement(2 ,matrix[2]);
                    model.setElement(8 ,matrix[8]);
                    model.setElement(10,matrix[10]);
                    model.setPosition(this.getPositionX(), this.getPositionY(), this.getPositionZ());
                    velocityX = 0.2f * (playerTransform[3] - matrix[3]);
                    velocityZ = 0.2f * (playerTransform[11] - matrix[11]);
                }
            } else if (distanceSq < 1000f && elapsed < 12000) {
                elapsed += delta;
                this.rotate(delta / 2f, 0f, 1f, 0f);
                // Each step covers 5% of the remaining x/z gap, so the node eases in. An even
                // phase aims at the next triple and an odd phase at the current one.
                if(phase % 2 == 0)this.translate(0.05f * (waypoints[waypointIndex + 3] - this.getPositionX()), 0f, 0.05f * (waypoints[waypointIndex + 5] - this.getPositionZ()));
                else this.translate(0.05f * (waypoints[waypointIndex + 0] - this.getPositionX()), 0f, 0.05f * (waypoints[waypointIndex + 2] - this.getPositionZ()));
            } else if (distanceSq < 1000f) {
                 // After 12 s the cycle restarts, and the phase parity flips the movement target.
                 elapsed = 0;
                 phase++;
            }
        }
        if (launched) {
            // While the shot flies, animFrame wraps to 0 past 1800, and age limits the flight.
            animFrame += delta / 2;
            if (animFrame > 1800) {
                animFrame = 0;
            }
            age += delta;
            model.translate(velocityX, 0f, velocityZ);
        }

        float modelDistanceSq = (playerTransform[3] - model.getPositionX()) * (playerTransform[3] - model.getPositionX()) + (playerTransform[11] - model.getPositionZ()) * (playerTransform[11] - model.getPositionZ());
        // Contact within 1 unit costs 4 health, clamped at 0, and parks the projectile at z = 200.
        if (modelDistanceSq < 1f) {
            GameScreen.healthValue -= 4;
            if (GameScreen.healthValue < 0) {
                GameScreen.healthValue = 0;
            }
            if (MainMIDlet.vibrationEnabled) {
                MainMIDlet.vibrate();
            }
            age = 0;
            launched = false;
            model.setPosition(0f, -8f, 200f);
        } else if (age > 2000) {
            model.setPosition(0f, -8f, 200f);
            age = 0;
            launched = false;
            animFrame = 1800;
        }
        // Trace from index 0: adding 3 gives 3, which is not a multiple of 6, so a second 3 lands
        // on 6 with phase 2. levelIndex becomes 9 - goalsLeft, e.g. 2 when goalsLeft drops to 7.
        if (cooldown == 0 && FireChaseLevel.goalsLeft > 1) {
            FireChaseLevel.goalsLeft--;
            FireChaseLevel.levelIndex = 9 - FireChaseLevel.goalsLeft;
            cooldown = 104;
            waypointIndex += 3;
            if (waypointIndex % 6 == 0 && FireChaseLevel.goalsLeft != 3) {
                phase = 1;
                setPosition(waypoints[waypointIndex], waypoints[waypointIndex + 1], waypoints[waypointIndex + 2]);
            } else if(FireChaseLevel.goalsLeft != 3) {
                phase = 2;
                waypointIndex += 3;
                setPosition(waypoints[waypointIndex], waypoints[waypointIndex + 1], waypoints[waypointIndex + 2]);
            } else if(FireChaseLevel.goalsLeft == 3) {
                phase = 2;
                waypointIndex += 3;
                setPosition(waypoints[waypointIndex], waypoints[waypointIndex + 1], waypoints[waypointIndex + 2]);
            }
        }
        // The block above resets cooldown to 104, so this final step cannot run in the same update
        // that brought goalsLeft down to 1.
        if (FireChaseLevel.goalsLeft == 1 && cooldown == 0) {
            FireChaseLevel.goalsLeft--;
            setPosition(0f, 0f, -200f);
            this.setVisible(false);
            FireChaseLevel.symbolModel.setPosition(0f, 48f, 0f);
        }
        node.animate(animFrame);
    }

    public final void render() {
        // The enemy's matrix is passed through the shared Transform for immediate-mode rendering.
        sharedTransform.set(matrix);
        GameScene.graphics3D.render(node, sharedTransform);
        model.render();
    }

    public final void reset() {
        animFrame = 1800;
        cooldown = 104;
        age = elapsed = phase = 0;
        launched = false;
        waypointIndex = 0;
        setPosition(waypoints[0], waypoints[1], waypoints[2]);
        model.setPosition(-200f, -8f, 0f);
        this.setVisible(true);
    }
}
