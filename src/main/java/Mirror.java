/*
 * Runs a mirror-and-laser arena level. The player walks within about 48.5 units of the origin.
 * Each update chooses the player's sector and runs crossing tests against fixed wall segments to
 * decide whether the snake's laser is active. updateReflection projects a point along the player's
 * facing at the laser tip's distance, and a close match sets locked, so pressing fire costs the
 * snake health. With the laser off, standing at the centre sinks the player and camera over 56
 * steps and then pauses; zero health plays a death animation to game over. handleMotion saves the
 * position before each move so restorePosition can undo it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

public final class Mirror extends GameObject {
    /**
     * Frame of sceneGroup's animation, held between 3001 and 4001 while firing.
     */
    private int groupFrame;
    private int shotCounter;
    /**
     * Result of the last segmentIntersect call in checkBounds: 1 for a crossing, 0 for none, -1
     * for parallel. update turns the laser on only for 1.
     */
    private int hitResult;
    /**
     * Target camera distance that cameraDistance eases toward.
     */
    int reach = 9;
    private byte endTimer;

    /**
     * Shared player matrix read row-major: elements 3, 7 and 11 are x, y and z, and elements 2 and
     * 10 are the x and z of the local z axis.
     */
    private float[] playerTransform;
    /**
     * Current wall segment; checkBounds overwrites these on every call.
     */
    private float segX1 = -40f, segZ1 = 30f, segX2 = -30f, segZ2 = 40f;
    private float laserTipX, laserTipZ;
    private float distSq;
    private float cameraDistance = 2.0f;

    private boolean laserHit = true;
    private boolean firing;

    /**
     * Counts the 0.3-unit sinking steps at the arena centre, up to 56.
     */
    private byte sinkSteps;

    private MatrixNode player;
    private MatrixNode pointTop;
    private MatrixNode pointBottom;
    private MatrixNode snake;
    private MatrixNode mirrorLeft;
    private MatrixNode mirrorRight;
    private MatrixNode mirrorBack;
    private MatrixNode laserNode;
    private Group sceneGroup;
    private SnakeLaser snakeLaser;

    public Mirror(float[] playerTransform, MatrixNode model) {
        this.player = model;
        this.playerTransform = playerTransform;
        sceneGroup = (Group) ModelCache.getModel(1).find(90226);
        mirrorLeft = new MatrixNode(ResourceLoader.loadNode("/7s_MIRROR.m3g"));
        mirrorRight = new MatrixNode(ResourceLoader.loadNode("/7s_MIRROR.m3g"));
        mirrorBack = new MatrixNode(ResourceLoader.loadNode("/7s_MIRROR.m3g"));
        // Three copies of one mirror model: one at z = -29.4 unrotated, and two at x = 27 and x =
        // -27 (z = 11) turned -112.5 and +112.5 degrees about y.
        mirrorLeft.setPosition(0.0f,0.0f,-29.4f);
        mirrorRight.setPosition(27.0f,0.0f,11.0f);
        mirrorRight.rotate(-112.5f, 0f, 1f, 0f);
        mirrorBack.setPosition(-27.0f,0.0f,11.0f);
        mirrorBack.rotate(112.5f, 0f, 1f, 0f);
        pointTop = new MatrixNode(ResourceLoader.loadNode("/7s_Point.m3g"));
        pointTop.scale(5f,5f,5f);
        // pointTop starts 25 units below the floor and moves up only when locked.
        pointTop.setPosition(0.0f,-25.0f,0.0f);
        pointBottom = new MatrixNode(ResourceLoader.loadNode("/7s_Point.m3g"));
        pointBottom.scale(2.5f,2.5f,2.5f);
        pointBottom.setPosition(0.0f,-20.0f,0.0f);
        ModelCache.loadModel(17,18);
        snake = new MatrixNode(ModelCache.getModel(18));
        snake.setPosition(0.0f,-8.0f,0.0f);
        snake.setScale(5,5,5);
        ModelCache.loadModel(13,14);
        snakeLaser = new SnakeLaser(this.playerTransform, ModelCache.getModel(14));
        snakeLaser.setPosition(0,6,0);
        laserNode = new MatrixNode(ResourceLoader.loadNode("/7s_Snakelaser.m3g"));
        laserNode.setPosition(0,5,0);
        laserNode.scale(2,1,2);
        loadGoldTexture();
    }

    public final void update() {
        // Death sequence: animFrame is forced to at least 10800 and advanced by frameMillis until
        // it passes 12490, which sets gameOver. The rest of update still runs.
        if (GameScreen.healthValue == 0) {
            endTimer++;
            cameraFollows = false;
            player.animFrame += GameScene.frameMillis;
            if (player.animFrame < 10800) {
                player.animFrame = 10800;
            }
            if (player.animFrame > 12490) {
                GameScreen.gameOver = true;
                endTimer = 0;
            }
            player.node.animate(player.animFrame);
        }
        // The laser tip is sampled once here and used by checkBounds and updateReflection in this
        // update.
        laserTipX = snakeLaser.getPositionX();
        laserTipZ = snakeLaser.getPositionZ();
        laserNode.setPosition(playerTransform[3],5.0f,playerTransform[11]);

        if (checkBounds()) restorePosition();

        if (GameScreen.healthValue > 0 && snakeLaser.active) {
            snakeLaser.update(GameScene.frameMillis);
        } else {
            // Reached when the laser is off or the player is dead; sinking needs the player alive
            // and within 2 units of the centre on x and z.
            if (GameScreen.healthValue > 0 && playerTransform[3] < 2 && playerTransform[3] > -2 && playerTransform[11] < 2 && playerTransform[11] > -2 && sinkSteps < 56) {
                cameraFollows = false;
                player.animFrame = 0;
                // Each step lowers model 13's first child and the player by 0.3, and pitches and
                // backs off the camera. Returning skips the bounds, reflection and camera code
                // below.
                ModelCache.getChild(13, 0).translate(0, -0.3f, 0);
                playerTransform[7] -= 0.3f;
                sinkSteps++;
                GameScene.controller.rotate(1,-1,0,0);
                GameScene.controller.moveBack(0.2f);
                return;
            }
            // After 56 steps (16.8 units down) the game pauses, and only pointBottom turns, 1
            // degree per update.
            if (sinkSteps > 55) {
                pointBottom.rotate(1, 0, 1, 0);
                pointBottom.applyMatrix(GameScene.controller);
                player.animFrame = 0;
                player.node.animate(0);
                GameScreen.paused = true;
                return;
            }
        }

        // Squared distance from the arena centre: beyond 2350 (about 48.5 units) the move is
        // undone. Inside 910 (about 30.2) the player stands at y 4.9, otherwise at 3.
        distSq = (playerTransform[3]) * (playerTransform[3]) + (playerTransform[11]) * (playerTransform[11]);
        if (distSq > 2350) restorePosition();
        if (distSq < 910) playerTransform[7] = 4.9f; else playerTransform[7] = 3f;

        updateReflection();

        // laserHit is set after updateReflection has run, so locking always uses the previous
        // update's result.
        if (hitResult == 1) {
            snakeLaser.active = true;
            laserHit = true;
        } else {
            snakeLaser.active = false;
            laserHit = false;
        }

        if (cameraFollows) {
            // Exponential easing: with reach 9, cameraDistance 2 and a 50 ms frame, it moves 7 x
            // 0.25 = 1.75, to 3.75.
            cameraDistance += (reach - cameraDistance) * GameScene.frameMillis * 0.005f;

            // The camera follows from 7 units above the player, along the player's x/z facing, and
            // looks at the player.
            GameScene.controller.followTarget(playerTransform[3], playerTransform[7] + 7, playerTransform[11], playerTransform[2], playerTransform[10], cameraDistance);
            GameScene.controller.lookAt(playerTransform[3], playerTransform[7], playerTransform[11]);
        }
    }

    /**
     * True when the player lies inside an ellipse whose foci are the segment ends, i.e. the two
     * distances add to less than 11.7. For the 11-unit wall from -5.5 to 5.5 that means within
     * about 2 units of its midpoint.
     */
    private boolean isNearLine(float x1, float z1, float x2, float z2) {
        float d1 = (float) Math.sqrt((playerTransform[3] - x1) * (playerTransform[3] - x1) + (playerTransform[11] - z1) * (playerTransform[11] - z1));
        float d2 = (float) Math.sqrt((playerTransform[3] - x2) * (playerTransform[3] - x2) + (playerTransform[11] - z2) * (playerTransform[11] - z2));
        return (d1+d2)<11.7f;
    }

    private void updateReflection() {
        distSq = (playerTransform[3] - laserTipX) * (playerTransform[3] - laserTipX) + (playerTransform[11] - laserTipZ) * (playerTransform[11] - laserTipZ);
        // Point at the tip's distance r from the player, stepped along minus the local z column.
        // With the player at the origin, column z (0, 1) and the tip at (0, -10), it gives (0,
        // -10), a squared miss of 0, so the aim locks.
        float reflectX = playerTransform[3] - playerTransform[2] * (float) Math.sqrt(distSq);
        float reflectZ = playerTransform[11] - playerTransform[10] * (float) Math.sqrt(distSq);

        distSq = (reflectX - laserTipX) * (reflectX - laserTipX) + (reflectZ - laserTipZ) * (reflectZ - laserTipZ);

        // A squared miss under 2 (about 1.41 units) locks only if the laser was active last update
        // and the snake still has health.
        if (distSq < 2 && laserHit && SnakeLaser.health > 0) {
            locked = true;
            pointTop.setPosition(laserTipX, snakeLaser.getPositionY() + 2, laserTipZ);
            // pointTop takes the player's x/z rotation scaled 8 times, so it turns like the player
            // at a larger size.
            pointTop.setElement(0, playerTransform[0] * 8);
            pointTop.setElement(2, playerTransform[2] * 8);
            pointTop.setElement(8, playerTransform[8] * 8);
            pointTop.setElement(10,playerTransform[10] * 8);
        } else {
            locked = false;
            // When unlocked, the marker hides 40 units below the floor.
            pointTop.setPosition (0, -40,0);
        }
    }

    private static void loadGoldTexture() {
        Image goldImage = null;

        // A load failure is ignored, which leaves goldImage null for the texture step.
        try {
            goldImage = Image.createImage("/7s_Gold.png");
        } catch (Exception e) {
        }
        // Replaces the texture of the first mesh child of model 18, the snake model, with the gold
        // image. FUNC_REPLACE makes the texel colour replace the lit surface colour.
        Texture2D texture = ((Mesh) ModelCache.getChild(18, 0)).getAppearance(0).getTexture(0);
        texture.setImage(new Image2D(Image2D.RGBA, goldImage));
        texture.setBlending(Texture2D.FUNC_REPLACE);
    }
    private static float abs(float value) {
        return value < 0 ? -value : value;
    }

    // 1 if the two segments cross, 0 if not, -1 if they are parallel
    private int segmentIntersect(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        // den is the cross product of the two direction vectors; a value near zero means parallel
        // or collinear and returns -1.
        float den = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);

        if (abs(den) < 0.001) {
            return -1;
        } else {
            // t and u are positions along each segment, and both must lie strictly between 0 and
            // 1, so touching at an end gives 0. Example: (0,0)-(2,0) against (1,-1)-(1,1) gives
            // den 4, t 0.5 and u 0.5, so the result is 1.
            float t = ((y1 - y3) * (x4 - x3) - (x1 - x3) * (y4 - y3)) / den;
            if (t > 0.0 && t < 1.0) {
                float u = ((y1 - y3) * (x2 - x1) - (x1 - x3) * (y2 - y1)) / den;
                if (u > 0.0 && u < 1.0) return 1;
            }
            return 0;
        }
    }

    // puts the player back at the last saved position
    private void restorePosition() {
        // posX and posZ are the values handleMotion saved before the last move; the current height
        // is kept.
        player.setPosition(posX, playerTransform[7], posZ);
    }

    /**
     * Picks one of three sectors from the player position: z < 0, else x < -15, else the rest. It
     * sets the laser direction and undoes the last move if the player is near that sector's
     * mirror. Then it runs up to three crossing tests: two from a fixed point to the laser tip
     * against wall lines, then one from the player to the tip. Every path returns false; the
     * outcome is left in hitResult.
     */
    private boolean checkBounds() {
        if (playerTransform[11] < 0f) {
            snakeLaser.direction = 2;
            segX1 = -4f;
            segZ1 = -30f;
            segX2 = -25f;
            segZ2 = 14f;
            if (isNearLine(-5.5f, -29.4f, 5.5f, -29.4f)) restorePosition();
            hitResult = segmentIntersect(-23f, -23f, laserTipX, laserTipZ, segX1, segZ1, segX2, segZ2);
            // A -1 (parallel) result falls through like a crossing; only 0 stops the sequence.
            if (hitResult == 0) return false;
            segX1 = 4f;
            segZ1 = -30f;
            segX2 = 26f;
            segZ2 = 14f;
            hitResult = segmentIntersect(23f, -23f, laserTipX, laserTipZ, segX1, segZ1, segX2, segZ2);
            if (hitResult == 0) return false;
            segX1 = 4f;
            segZ1 = -30f;
            segX2 = -4f;
            segZ2 = -30f;
            // This result is what update reads when both earlier tests passed.
            hitResult = segmentIntersect(playerTransform[3], playerTransform[11], laserTipX, laserTipZ, segX1, segZ1, segX2, segZ2);
        } else if (playerTransform[3] < -15f) {
            snakeLaser.direction = 0;
            segX1 = -28f;
            segZ1 = 8f;
            segX2 = 4f;
            segZ2 = -30f;
            if (isNearLine(-29.3f, 6.0f, -25.0f, 16.5f)) restorePosition();
            hitResult = segmentIntersect(-23f, -23f, laserTipX, laserTipZ, segX1, segZ1, segX2, segZ2);
            if (hitResult == 0) return false;
            segX1 = -25f;
            segZ1 = 14f;
            segX2 = 28f;
            segZ2 = 8f;
            hitResult = segmentIntersect(-10f, 30f, laserTipX, laserTipZ, segX1, segZ1, segX2, segZ2);
            if (hitResult == 0) return false;
            segX1 = -28f;
            segZ1 = 8f;
            segX2 = -25f;
            segZ2 = 14f;
            hitResult = segmentIntersect(playerTransform[3], playerTransform[11], laserTipX, laserTipZ, segX1, segZ1, segX2, segZ2);
        } else {
            snakeLaser.direction = 1;
            segX1 = 28f;
            segZ1 = 8f;
            segX2 = -4f;
            segZ2 = -30f;
            if (isNearLine(25.0f, 16.5f, 29.3f, 6.0f)) restorePosition();
            hitResult = segmentIntersect(25f, -25f, laserTipX, laserTipZ, segX1, segZ1, segX2, segZ2);
            if (hitResult == 0) return false;
            segX1 = 26f;
            segZ1 = 14f;
            segX2 = -28f;
            segZ2 = 8f;
            hitResult = segmentIntersect(5f, 25f, laserTipX, laserTipZ, segX1, segZ1, segX2, segZ2);
            if (hitResult == 0) return false;
            segX1 = 28f;
            segZ1 = 8f;
            segX2 = 26f;
            segZ2 = 14f;
            hitResult = segmentIntersect(playerTransform[3], playerTransform[11], laserTipX, laserTipZ, segX1, segZ1, segX2, segZ2);
        }
        return false;
    }

    public final void handleMotion(int deltaTime, int keysPressed) {
        // Bit 1 moves backward, 2 forward, 64 strafes left and 128 right, with only the first set
        // bit acting. Each move saves the position for restorePosition and loops its own animFrame
        // range.
        if ((keysPressed & 1) != 0) {
            posX = playerTransform[3];
            posY = playerTransform[7];
            posZ = playerTransform[11];
            // deltaTime / 75 is faster than the 0.004 forward factor: at 50 ms it moves about 0.67
            // units against 0.2.
            player.moveBackward(deltaTime / 75.0F);
            player.animFrame += deltaTime;

            if ((player.animFrame > 15204) || (player.animFrame < 14504))
            {
                player.animFrame = 14504;
            }
        } else if ((keysPressed & 2) != 0) {
            posX = playerTransform[3];
            posY = playerTransform[7];
            posZ = playerTransform[11];
            player.moveForward(deltaTime * 0.004F);
            player.animFrame += deltaTime;

            // Frames outside 2000 to 3000 restart at 2001.
            if ((player.animFrame > 3000) || (player.animFrame < 2000))
            {
                player.animFrame = 2001;
            }
        } else if ((keysPressed & 64) != 0) {
            posX = playerTransform[3];
            posY = playerTransform[7];
            posZ = playerTransform[11];

            player.strafeLeft(deltaTime * 0.0034F);
            player.animFrame += deltaTime;

            if ((player.animFrame > 2000) || (player.animFrame < 1000))
            {
                player.animFrame = 1000;
            }
        } else if ((keysPressed & 128) != 0) {
            posX = playerTransform[3];
            posY = playerTransform[7];
            posZ = playerTransform[11];
            player.strafeRight(deltaTime * 0.0034F);
            player.animFrame += deltaTime;

            // Only the upper end is checked here, so this range is 0 to 1000.
            if (player.animFrame > 1000) {
                player.animFrame = 0;
            }
        }
        // The turning bits 4 and 8 are tested apart from movement, so the player can move and turn
        // in the same call.
        if ((keysPressed & 4) != 0) {
            player.rotateY(deltaTime * 0.04F);
        } else if ((keysPressed & 8) != 0) {
            player.rotateYInverse(deltaTime * 0.04F);
        }

        if (firing) {
            // A shot plays frames 3001 to 4001 of sceneGroup until shotCounter passes 1000 ms,
            // then firing ends.
            if (groupFrame < 3001 || groupFrame > 4001) groupFrame = 3001;
            groupFrame += deltaTime;
            shotCounter += deltaTime;
            if (shotCounter > 1000) {
                shotCounter = 0;
                firing = false;
            }
        }
        // With no keys held and neither flag set, the player shows idle frame 451.
        if (keysPressed == 0 && !flying && !grounded) {
            player.animFrame = 451;
        }

        player.node.animate(player.animFrame);
        sceneGroup.animate(groupFrame);
    }

    public final void onKey(int keyCode) {
        switch (keyCode) {
            case -7:
                // This key acts only after game over: it restarts with full health and the camera
                // following again.
                if (GameScreen.gameOver) {
                    reset();
                    GameScreen.gameOver = false;
                    GameScreen.healthValue = 100;
                    cameraFollows = true;
                }
                break;
            case -5:
            case Canvas.KEY_NUM5:
                firing = true;
                // A hit needs locked from updateReflection. Both health values drop by 2, with
                // lives clamped at 0. stage climbs by one per hit until 4, and a hit at 4 or above
                // sets it to 15.
                if (locked && (SnakeLaser.health > 0) && GameScreen.healthValue > 0) {
                    SnakeLaser.health -= 2;
                    lives-=2;
                    if (lives < 0) lives = 0;
                    if(snakeLaser.stage < 4) snakeLaser.stage++;
                    else snakeLaser.stage = 15;
                }
                break;
            case Canvas.KEY_NUM1:
                break;
        }
    }

    public final void render() {
        snakeLaser.render();
        pointTop.render();
        mirrorLeft.render();
        mirrorRight.render();
        mirrorBack.render();
        // The snake is stepped only once the sinking player is below y -10, which from 4.9 takes
        // 50 steps.
        if (playerTransform[7] < -10) snake.stepAnimation(200);
    }

    public final void reset() {
        player.setIdentity();
        player.setPosition(0.0f, 3.0f, 45.0f);
        ModelCache.sound.play();
        laserHit = false;
        locked = false;
        sinkSteps = 0;
        // The player restarts at (30, 3, 14), and the camera takes its matrix from it.
        player.setPosition(30f, 3f, 14f);
        player.applyMatrix(GameScene.controller);
        player.animFrame = 0;
        lives = 100;
        snakeLaser.active = false;
        // Health is raised by its remainder mod 8 and narrowed to a byte, e.g. 20 becomes 24.
        // After game over it is 0, and onKey then sets 100.
        GameScreen.healthValue = (byte) (GameScreen.healthValue + GameScreen.healthValue % 8);
        endTimer = 0;
        // Removes the sinking offset from model 13's first child.
        ModelCache.getChild(13, 0).setTranslation(0, 0, 0);
        snakeLaser.reset();
        GameScreen.paused = false;
    }
}
