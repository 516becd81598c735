/*
 * Drives one enemy node plus a projectile node, reading the player's x and z from elements 3 and
 * 11 of playerPos. update is the ranged mode: within squared distance 800 it turns, winds up and
 * launches the projectile toward the player; otherwise it walks between a waypoint pair on a
 * 100-tick cycle. updateRoam is the melee mode: it closes in, then strikes on set animation
 * windows. A hit in either mode takes 4 health, clamps at 0 and vibrates, and flag 0 plays a final
 * animation until finished.
 */
import javax.microedition.m3g.Node;

// Enemy that spits poison at the player and lowers health; patrols between waypoints.
public final class PoisonEnemy extends MatrixNode {
    public PoisonEnemy(float[] playerPos, Node childNode) {
        node = childNode;
        this.playerPos = playerPos;
        poison = new MatrixNode(ResourceLoader.loadNode("/7s_Poison.m3g"));
        // (-50, -8, 0) is the parking spot; the projectile returns there after every hit or miss.
        poison.setPosition(-50.0f, -8.0f, 0.0f);
        poison.setScale(1.0f, 1.0f, 1.0f);
        speed = 5;

    }

    // patrol waypoints as (x, z) pairs
    private float[] waypoints = {
            10.0f, 90.0f,
            6.0f, 80.0f,
            48.0f, -84.0f,
            70.0f, -84.0f,
            -43.0f, -23.0f,
            -25.0f, -21.0f,
            -40.0f, 65.0f,
            -40.0f, 43.0f,
            91.0f, 60.0f,
            91.0f, 51.0f,
            -200.0f, -210.0f,
            -200.0f, -210.0f
    };

    public final void update(int delta, byte flag) {
        // squared distance to the player on the x/z plane
        distanceSq = (playerPos[3] - getPositionX()) * (playerPos[3] - getPositionX()) +
                (playerPos[11] - getPositionZ()) * (playerPos[11] - getPositionZ());
        // A new shot starts only when none is in flight. Frames loop in 3002 to 4500; past 3500
        // the projectile copies this node's rotation elements 0, 2, 8 and 10, appears 1.5 above it
        // and gets a per-call velocity of 0.001 * delta of the offset to the player: 20 units away
        // at delta 50 gives 1 unit per call.
        if (distanceSq < 800 && flag == 1 && !engaged) {
            elapsed += delta;
            hitCount++;
            lookAt(playerPos[3], 0, playerPos[11]);
            animFrame += delta * 2;
             if (animFrame < 3002 || animFrame > 4500) {
                                animFrame = 3002;
            }
            if (animFrame > 3500) {
                 poison.setElement(0, matrix[0]);
                poison.setElement(2, matrix[2]);
                poison.setElement(8, matrix[8]);
                poison.setElement(10, matrix[10]);

                poison.setPosition(getPositionX(), getPositionY() + 1.5f, getPositionZ());
                velocityX = ((playerPos[3] - matrix[3]) * (delta)) * 0.001f;
                velocityZ = ((playerPos[11] - matrix[11]) * (delta)) * 0.001f;
                engaged = true;
            }

        } else {

            // Below tick 50 the enemy closes 6% of its distance to waypoint pathIndex each call,
            // above 50 to the following pair, and at exactly 50 it stands still.
            if (pathIndex < 24 && flag == 1) {
                if (tick < 50) {
                    translate((waypoints[pathIndex] - getPositionX()) * 0.06f, 0,
                            (waypoints[pathIndex + 1] - getPositionZ()) * 0.06f);
                    if (!engaged) {
                        animFrame += delta;
                    }
                    if (animFrame > 2000 && !engaged) {
                        animFrame = 0;
                    }
                } else if (tick > 50) {
                    translate((waypoints[pathIndex + 2] - getPositionX()) * 0.06f, 0,
                            (waypoints[pathIndex + 3] - getPositionZ()) * 0.06f);
                    if (!engaged) {
                        animFrame += delta;
                    }
                    if (animFrame > 2000 && !engaged) {
                        animFrame = 0;
                    }
                }

                if (tick >= 100) {
                    tick = 0;
                }
            }
        }

        // chaseTime measures how long the shot has been in flight, for the timeout below.
        if (engaged) {
            if (animFrame < 4400) {
                animFrame += delta;
            }

            chaseTime += delta;
            poison.translate(velocityX, 0, velocityZ);
        }
        // collision with poison
        if ((playerPos[3] - poison.getPositionX()) * (playerPos[3] - poison.getPositionX()) +
                (playerPos[11] - poison.getPositionZ()) * (playerPos[11] - poison.getPositionZ()) < 3) {
            // A hit is a squared distance under 3 (about 1.7 units); the shot is parked and a new
            // one may start.
            GameScreen.healthValue -= 4;
            if (GameScreen.healthValue < 0) {
                GameScreen.healthValue = 0;
            }

            if (MainMIDlet.vibrationEnabled) {
                MainMIDlet.vibrate();
            }
            poison.setPosition(-50.0f, -8.0f, 0.0f);
           
            engaged = false;
        } else if (chaseTime > 2000 && flag == 1) {
            poison.setPosition(-50.0f, -8.0f, 0.0f);
            chaseTime = 0;
            engaged = false;
            animFrame = 3020;
        }

        // flag 0 advances the frames until past 6100, then sets finished and stops advancing.
        if (flag == 0) {
            if (!finished) {
                animFrame += delta;
                if (animFrame > 6100) {
                    finished = true;
                    tick = 0;
                }
            }
        }
       
        // tick is only wrapped back to 0 by the patrol branch, at 100.
        tick++;
        node.animate(animFrame);
    }

    public final void updateRoam(int delta, int flag) {
        distanceSq = (playerPos[3] - getPositionX()) * (playerPos[3] - getPositionX()) +
                (playerPos[11] - getPositionZ()) * (playerPos[11] - getPositionZ());

        lookAt(playerPos[3], 0, playerPos[11]);
        float sqDist = (playerPos[3] - matrix[3]) * (playerPos[3] - matrix[3]) +
                (playerPos[11] - matrix[11]) * (playerPos[11] - matrix[11]);

        //--- if player is more than certain range, follow player
        if (engaged && distanceSq < 800 && flag == 1 && sqDist > 42) {
            moveBackward(-delta * 0.025f);
            if (animFrame < 1340) {
                animFrame += delta * 2;
            } else {
                animFrame = 0;
            }
        }
        idleTime += delta;

        // Inside squared distance 15 it backs off by 0.01 per ms.
        if (sqDist < 15) {
            moveBackward(delta * 0.01f);
        }
        // Within squared 42 frames loop 800 to 2400 and each call inside 1200–1300 or 1700–1800
        // costs 4 health; at delta 20 that is 4 + 4 calls, 32 health per loop.
        if (sqDist < 42 && flag == 1) {
            engaged = false;
            chaseTime += delta;
            idleTime = 0;
            animFrame += delta;
            if (animFrame > 2400 || animFrame < 800) {
                animFrame = 800;
            }
            //---attack
            if ((animFrame > 1200 && animFrame < 1300) || (animFrame > 1700 && animFrame < 1800)) {
                GameScreen.healthValue -= 4;
                if (GameScreen.healthValue < 0) {
                    GameScreen.healthValue = 0;
                }

                if (MainMIDlet.vibrationEnabled) {
                    MainMIDlet.vibrate();
                }
            }
        } else {
            engaged = true;
        }
        // charge at 0 keeps the enemy disengaged, so it no longer chases.
        if(charge == 0){
        engaged = false;}
        // flag 0 plays on to 3950, then returns before animating, leaving the node on its last
        // frame.
        if (flag == 0) {
            if (!finished) {
                animFrame += delta;
                if (animFrame > 3950) {
                    finished = true;
                    return;
                }
            }
        }

        if (animFrame != 4000) {
            node.animate(animFrame);
        }
      
    }

    public final void render() {
        // The shared transform is refilled from matrix on every call, so the latest moves are
        // drawn.
        sharedTransform.set(matrix);

        GameScene.graphics3D.render(node, sharedTransform);
        poison.render();
    }

    private int hitCount;
    public int elapsed;
    int tick = 0;

    private float distanceSq;
    public int chaseTime, idleTime;
    public boolean finished;
    public byte pathIndex;
    private boolean engaged;
    private MatrixNode poison;
    private float velocityX, velocityZ;
    public byte speed, charge = 100;
    private float[] playerPos;
}
