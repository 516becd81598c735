/*
 * Moves a 3D enemy that either closes in on the shared player position and hurts the player on
 * contact, or walks a fixed loop of waypoints while its chase is blocked. updateIdle runs a
 * follow-and-knockback mode gated by active. updateChase chooses each call between attacking and
 * patrolling from MazeScene.hitState. Both treat matrix[3] and matrix[11] as the sprite's own x
 * and z, lower GameScreen.healthValue by 4 per hit with a floor of 0, and end by posing the node
 * at animFrame.
 */
import javax.microedition.m3g.Node;

public final class ChaserSprite extends MatrixNode {

    public boolean active;
    public int timer;
    public boolean charging;
    public byte lives = 105;
    public float posX;
    public float posZ;
    /**
     * Held by reference, so each update reads the caller's latest values; only indices 3 and 11
     * are read, as x and z.
     */
    private float[] playerPos;
    boolean canMove;
    private float targetDistSq;
    /**
     * Six x,z pairs read two at a time; waypoint and lastWaypoint hold the even index of a pair's
     * x, and -1 in lastWaypoint means no waypoint has been reached yet.
     */
    private float[] waypoints = {33f, 7, 34, 54, 2, 55, -34, 54, -32, 8, 2, 8};
    private float playerDistSq;
    private int lastWaypoint = -1;
    private int waypoint;
    private boolean atWaypoint = false;

    public ChaserSprite(float[] playerPos, Node node) {
        this.node = node;
        setPosition(25, 3, 5);
        this.playerPos = playerPos;
    }

    /**
     * Clears the chase and patrol state but leaves lives, the position and animFrame unchanged.
     */
    public final void resetState() {
        lastWaypoint = -1;
        waypoint = 0;
        atWaypoint = false;
        active = false;
        charging = false;
        timer = 0;
    }

    public final void updateIdle(int deltaTime) {
        if (active) {
            lookAt(playerPos[3], 0, playerPos[11]);
            // Closes a fifth of the remaining x and z gap to the player on every call, so the
            // approach slows as the gap shrinks.
            translate((playerPos[3] - matrix[3]) * 0.2f, 0, (playerPos[11] - matrix[11]) * 0.2f);
            // Squared distance to the point posX,posZ, which a charge pulls the sprite toward.
            playerDistSq = ((posX - matrix[3]) * (posX - matrix[3])) + ((posZ - matrix[11]) * (posZ - matrix[11]));
            if (charging) {
                timer += deltaTime;
                // A charge keeps pulling toward posX,posZ until within about 9.5 units (squared
                // 90), then ends and clears timer.
                if (playerDistSq > 90) {
                    translate((posX - matrix[3]) * 0.2f, 0, (posZ - matrix[11]) * 0.2f);
                } else {
                    timer = 0;
                    charging = false;
                }
            }

            targetDistSq = ((playerPos[3] - matrix[3]) * (playerPos[3] - matrix[3])) + ((playerPos[11] - matrix[11]) * (playerPos[11] - matrix[11]));
            // Contact means within about 1.4 units (squared 2); the health check stops hits once
            // health is 0, and each hit knocks the sprite back 0.4 and starts a charge.
            if (targetDistSq < 2 && GameScreen.healthValue > 0) {
                GameScreen.healthValue -= 4;
                if (GameScreen.healthValue < 0) {
                    GameScreen.healthValue = 0;
                }
                if (MainMIDlet.vibrationEnabled) {
                    MainMIDlet.vibrate();
                }
                charging = true;
                moveBackward(0.4f);
            }
            // Within squared distance 5 the frame stays in 1490..2000 and restarts at 1490 when
            // outside it; farther away it loops from 0 up to 1490.
            if (targetDistSq < 5) {
                if (animFrame > 2000 || animFrame < 1490) {
                    animFrame = 1490;
                }
                animFrame += deltaTime;
            } else {
                animFrame += deltaTime;
                if (animFrame > 1490) {
                    animFrame = 0;
                }
            }
        }
        // Runs even when inactive, so the node keeps showing the held frame.
        node.animate(animFrame);
    }

    public final void updateChase(int deltaTime) {

        targetDistSq = ((playerPos[3] - matrix[3]) * (playerPos[3] - matrix[3])) + ((playerPos[11] - matrix[11]) * (playerPos[11] - matrix[11]));
        if (MazeScene.hitState == 0) {
            canMove = true;
        } else {
            canMove = false;
        }
        if (canMove && lives > 0) {
            lookAt(playerPos[3], 0, playerPos[11]);
            // The walk scales with deltaTime, e.g. 50 ms moves 0.02*50 = 1 unit; between squared
            // distances 6 and 7 both this walk and the attack branch run in the same call.
            if (targetDistSq > 6) {
                moveForward(0.02f * deltaTime);
                if (animFrame > 1500) {
                    animFrame = 0;
                }
                animFrame += deltaTime;
            }
            if (targetDistSq < 1) {
                moveBackward(0.6f);
            }
            if (targetDistSq < 7 && targetDistSq > 1) {
                if (animFrame < 1500 || animFrame > 2000) {
                    animFrame = 1500;
                }
                // Each time the attack frame passes 1900 one hit lands: the frame rewinds to 1500,
                // health drops by 4 and the sprite steps back 0.3, so the hit rate follows
                // animation time.
                if (animFrame > 1900) {
                    animFrame = 1500;
                    GameScreen.healthValue -= 4;
                    if (GameScreen.healthValue < 0) {
                        GameScreen.healthValue = 0;
                    }
                    if (MainMIDlet.vibrationEnabled) {
                        MainMIDlet.vibrate();
                    }
                    moveBackward(0.3f);
                }
                animFrame += deltaTime;
            }
            // Flags that a new target is needed, so when hitState later blocks the chase a
            // waypoint is chosen from the current spot.
            atWaypoint = true;
        } else if (lives > 0) {
            if (animFrame > 1500) {
                animFrame = 0;
            }
            animFrame += deltaTime;
            if (atWaypoint) {
                // Pick the first nearby waypoint other than the one just reached
                for (int l = 0; l < 12; l += 2) {
                    targetDistSq = (((waypoints[l] - matrix[3]) * (waypoints[l] - matrix[3])) + ((waypoints[l + 1] - matrix[11]) * (waypoints[l + 1] - matrix[11])));
                    // Takes the first pair within about 34.6 units (squared 1200) that is not the
                    // one just reached; setting l to 12 ends the scan, and if none qualifies the
                    // previous waypoint is kept.
                    if (targetDistSq < 1200 && l != lastWaypoint) {
                        waypoint = l;
                        l = 12;
                    }
                }
            }
            // Measured before this call's step, so arrival below squared 4 (2 units) is judged
            // from the position at the start of the call.
            targetDistSq = ((waypoints[waypoint] - matrix[3]) * (waypoints[waypoint] - matrix[3])) + ((waypoints[waypoint + 1] - matrix[11]) * (waypoints[waypoint + 1] - matrix[11]));
            lookAt(waypoints[waypoint], 0, waypoints[waypoint + 1]);
            moveForward(0.03f * deltaTime);
            if (targetDistSq < 4) {
                atWaypoint = true;
                lastWaypoint = waypoint;
            } else {
                atWaypoint = false;
            }
        }
        node.animate(animFrame);
    }
}
