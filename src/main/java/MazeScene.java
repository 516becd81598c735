/*
 * Runs one maze level. Each update checks the player's tile on a byte grid, moves the chaser
 * between zones, tests line of sight through fixed wall segments, aims a marker and eases the
 * camera. handleMotion moves the player and first saves the old spot in posX/posZ. update puts the
 * player back there when the new tile is blocked or the chaser is touched. onKey takes 7 points of
 * the current zone's stored chaser health per hit while the aim is locked. The player's transform
 * array is shared with the chaser, and reset restores positions, pickups, zone health and mesh
 * blending.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;

public final class MazeScene extends GameObject {

    /**
     * Tile grid indexed [row][col] with 2-unit cells. Pickup cells are cleared to 0 when taken and
     * written back by reset.
     */
    private byte[][] map;
    private MatrixNode player;
    private MatrixNode pointMarker;
    private MatrixNode diamondLeft;
    private MatrixNode diamondRight;
    private MatrixNode symbolMarker;
    private MatrixNode bloodEffect;
    private MatrixNode glowEffect;
    /**
     * Player transform read by index: 3, 7 and 11 give x, y and z; 2 and 10 give the horizontal
     * direction used by the aim test and the camera ray.
     */
    private float[] playerData;
    private int currentZone;
    private float distSq;
    private float reflectX;
    private float reflectZ;
    /**
     * Set to 1 by update when a wall segment crosses the line from player to chaser; while it is 1
     * the aim cannot lock.
     */
    public static int hitState;
    public static boolean forceReset;
    private ChaserSprite chaser;
    private int fadeTimer;
    private float camDistance;
    private float camHeight;
    private boolean sliding;
    private boolean active;
    private boolean bloodShowing;
    private boolean timerRunning;
    private boolean glowShowing;
    /**
     * Remaining chaser health for each zone, indexed by currentZone - 1. 105 is 15 hits of 7,
     * ending at exactly 0.
     */
    private byte[] collected;
    /**
     * Tile code from the previous check. Zone triggers compare against it so they fire once, when
     * the player steps off a code-2 cell.
     */
    private byte lastTile;
    /**
     * Counts update frames of the chaser's sinking animation once its zone health reaches 0.
     */
    private byte waitTicks;
    private float chaserX;
    private float chaserZ;
    /**
     * Eight wall segments stored as x1, z1, x2, z2. They form two closed four-sided outlines used
     * only for the line-of-sight test.
     */
    private byte[] wallSegments;
    private Group group;
    private int timeOffset;
    Mesh currentMesh;
    /**
     * Free camera distance from updateWallDistance, from 2 to 9.
     */
    int rayLength;

    public MazeScene(float[] data, MatrixNode player) {
        currentZone = 1;
        camDistance = 2.0F;
        camHeight = 7.0F;
        active = true;
        collected = new byte[] {
                105, 105, 105, 105, 105, 105, 105
            };

        wallSegments = new byte[] {
                -28, 14, -28, 49, -28, 49, -6, 
                49, -6, 49, -6, 13, -6, 13, -28, 
                14, 6, 13, 6, 49, 6, 49, 
                28, 49, 28, 49, 28, 13, 28, 
                13, 6, 13
            };
        currentMesh = null;
        rayLength = 9;
        this.player = player;
        playerData = data;
        group = (Group)ModelCache.getModel(1).find(90226);
        ModelCache.loadModel(7, 8);
        chaser = new ChaserSprite(playerData, ModelCache.getModel(8));
        chaser.setPosition(32F, 3F, 5F);
        pointMarker = new MatrixNode(ResourceLoader.loadNode("/7s_Point.m3g"));
        pointMarker.setPosition(0.0F, 3.5F, 5F);
        pointMarker.scale(4F, 4F, 4F);
        diamondLeft = new MatrixNode(ResourceLoader.loadNode("/7s_Diamond.m3g"));
        diamondLeft.setPosition(-22F, 3.5F, -54F);
        diamondRight = new MatrixNode(ResourceLoader.loadNode("/7s_Diamond.m3g"));
        diamondRight.setPosition(18F, 3.5F, 46F);
        symbolMarker = new MatrixNode(ResourceLoader.loadNode("/7s_Symbol.m3g"));
        symbolMarker.setPosition(-10F, 3.5F, -54F);
        symbolMarker.rotate(90F, 0.0F, 1.0F, 0.0F);
        // Matches the 105 stored for zone 1 in collected.
        chaser.lives = 105;
        glowEffect = new MatrixNode(ResourceLoader.loadNode("/7s_Effect.m3g"));
        bloodEffect = new MatrixNode(ResourceLoader.loadNode("/7s_Blood.m3g"));
        // Until this load the map is null, so isBlocked and updateWallDistance depend on the
        // constructor having finished.
        map = ModelCache.loader.loadTileMap("/6.tt");
    }

    /**
     * Per-frame logic. isBlocked runs first because it may change zone, active and sliding before
     * the chaser is stepped.
     */
    public final void update() {
        diamondLeft.animFrame += GameScene.frameMillis;
        diamondLeft.node.animate(diamondLeft.animFrame);
        diamondRight.animFrame += GameScene.frameMillis;
        diamondRight.node.animate(diamondRight.animFrame);
        chaserX = chaser.getPositionX();
        chaserZ = chaser.getPositionZ();
        
        // Restores the pre-move spot saved by handleMotion, so a blocked step is undone before the
        // camera follows.
        if (isBlocked(playerData[3], playerData[11]) || forceReset)
            restorePosition();
        
        if (GameScreen.healthValue == 0) {
            cameraFollows = false;
            active = false;
            player.animFrame += GameScene.frameMillis;
            // The death animation starts at frame 10800; past 12490 the game-over flag is raised.
            if (player.animFrame < 10800)
                player.animFrame = 10800;
            if (player.animFrame > 12490)
                GameScreen.gameOver = true;
            player.node.animate(player.animFrame);
        }
        
        if (sliding && active) {
            chaser.updateIdle(GameScene.frameMillis);
        } else if (active) { 
            chaser.updateChase(GameScene.frameMillis);
            // hitState is cleared after every segment that does not cross and the loop stops on
            // the first crossing, so it ends as 1 only if some wall blocks the view.
            for (int i = 0; i < wallSegments.length; i += 4) {
                if (segmentIntersect(playerData[3], playerData[11], chaserX, chaserZ, wallSegments[i], wallSegments[i + 1], wallSegments[i + 2], wallSegments[i + 3]) == 1) {
                    hitState = 1;
                    break;
                }
                hitState = 0;
            }

        }
        // Once a zone's health is used up, the chaser tilts and sinks for 24 frames. On the 25th
        // it is parked below the floor and the zone goes inactive.
        if (collected[currentZone - 1] == 0 && active) {
            waitTicks++;
            if (waitTicks < 25) {
                chaser.rotate(4F, -1F, 0.0F, 0.0F);
                chaser.translate(0.0F, -0.1F, 0.0F);
            } else {
                waitTicks = 0;
                active = false;
                chaser.setIdentity();
                chaser.setPosition(0.0F, -10F, 0.0F);
            }
        }
        // Squared distance avoids a square root. 800 is about 28.3 units.
        distSq = ((playerData[3] - chaserX) * (playerData[3] - chaserX)) + ((playerData[11] - chaserZ) * (playerData[11] - chaserZ));
        if (distSq < 1.0F)
            restorePosition();
        if (distSq < 800F)
            updatePointMarker();
        else
            locked = false;
        if (bloodShowing) {
            // Advances 4 per frame, so the blood effect lasts 50 updates whatever the frame time.
            bloodEffect.animFrame += 4;
            if (bloodEffect.animFrame >= 200) {
                bloodShowing = false;
                bloodEffect.animFrame = 0;
            }
            bloodEffect.setPosition(chaserX, 4F, chaserZ);
            bloodEffect.node.animate(bloodEffect.animFrame);
        } else {
            bloodEffect.setPosition(-200F, -14F, 0.0F);
        }
        if (glowShowing) {
            if(glowEffect.animFrame > 2000){
                glowShowing = false;
                glowEffect.setPosition(-200F, -500F, 200F);
                glowEffect.setVisible(false);
            }
            glowEffect.animFrame += GameScene.frameMillis;
            glowEffect.setPosition(playerData[3], playerData[7], playerData[11]);
            glowEffect.node.animate(glowEffect.animFrame);
                
        }
        // Ease the camera distance toward the free ray length
        camDistance += (rayLength - camDistance) * GameScene.frameMillis * 0.005F;
        GameScene.controller.followTarget(playerData[3], playerData[7] + camHeight, playerData[11], playerData[2], playerData[10], camDistance);
        if (camHeight < 8F)
            GameScene.controller.lookAt(playerData[3], playerData[7], playerData[11]);
        // Recomputed after following, so the next frame eases toward the new ray length.
        updateWallDistance();
    }

    /**
     * Called from isBlocked with the cell's row and column. Rows 37, 45/46, 6, 11/12 and 23 pick
     * fixed children of model 7. Row 30 picks by column. Any other row keeps the previously
     * selected mesh.
     */
    private void selectMesh(int tile, int variant) {

        switch (tile) {
            case 37: 
                currentMesh = (Mesh)ModelCache.getChild(7, 1);
                break;
            case 45: 
            case 46: 
                currentMesh = (Mesh)ModelCache.getChild(7, 2);
                break;
            case 6: 
                currentMesh = (Mesh)ModelCache.getChild(7, 8);
                break;
            case 11: 
            case 12: 
                currentMesh = (Mesh)ModelCache.getChild(7, 6);
                break;
            case 23: 
                currentMesh = (Mesh)ModelCache.getChild(7, 7);
                break;
            case 30: 
                switch (variant) {
                    case 20: 
                    case 21: 
                        currentMesh = (Mesh)ModelCache.getChild(7, 3);
                        setupMesh(currentMesh);
                        return;
                    case 3: 
                    case 4: 
                        currentMesh = (Mesh)ModelCache.getChild(7, 4);
                        setupMesh(currentMesh);
                        return;
                    case 37: 
                    case 38: 
                        currentMesh = (Mesh)ModelCache.getChild(7, 5);
                        setupMesh(currentMesh);
                        return;
                }
                setupMesh(currentMesh);
                return;
        }
        setupMesh(currentMesh);
    }

    /**
     * Gives the mesh additive alpha blending at full alpha. reset later puts a default
     * CompositingMode back on children 1 to 8.
     */
    private static void setupMesh(Mesh mesh) {
        CompositingMode compositingMode = new CompositingMode();
        compositingMode.setBlending(CompositingMode.ALPHA_ADD);
        mesh.getAppearance(0).setCompositingMode(compositingMode);
        mesh.setAlphaFactor(1.0F);
    }

    /**
     * Projects a point at the chaser's distance along the negative of (playerData[2],
     * playerData[10]). Aim locks when that point lies within sqrt(2) of the chaser with no wall
     * between. Example: direction (0, -1), player at origin, chaser at (0, 5) gives the point (0,
     * 5), so distSq is 0 and the aim locks. This overwrites the distSq field.
     */
    private void updatePointMarker() {
        reflectX = playerData[3] - playerData[2] * (float)Math.sqrt(distSq);
        reflectZ = playerData[11] - playerData[10] * (float)Math.sqrt(distSq);
        distSq = ((reflectX - chaserX) * (reflectX - chaserX)) + ((reflectZ - chaserZ) * (reflectZ - chaserZ));
        if (distSq < 2.0F && hitState == 0) {
            locked = true;
            pointMarker.setPosition(chaserX, chaser.getPositionY() + 2.5F, chaserZ);
            // Copies the player's horizontal rotation terms times 4, so the marker turns with the
            // player at scale 4.
            pointMarker.setElement(0, playerData[0] * 4F);
            pointMarker.setElement(2, playerData[2] * 4F);
            pointMarker.setElement(8, playerData[8] * 4F);
            pointMarker.setElement(10, playerData[10] * 4F);
            return;
        } else {
            locked = false;
            pointMarker.setPosition(0.0F, -10F, 0.0F);
            return;
        }
    }

    private void restorePosition() {
        player.setPosition(posX, 3F, posZ);
    }

    // Map cells are 2 units wide; the map origin lies at (-42, -61)
    private boolean isBlocked(float px, float pz) {
        int col = (int)((px + 42F) * 0.5F);
        int row = (int)((pz + 61F) * 0.5F);
        // A free cell returns at once, so the zone and pickup checks below run only on non-zero
        // tiles.
        if (map[row][col] == 0) {
            lastTile = map[row][col];
            return false;
        }
        if (playerData[3] < -38F || playerData[3] >= 38F || playerData[11] < -57F || playerData[11] >= 57F)
            return true;
        if (map[row][col] == 1)
            return true;
        // Stepping onto a code-2 cell from any other cell picks its mesh and parks the chaser off
        // the map.
        if (map[row][col] == 2 && lastTile != 2) {
            selectMesh(row, col);
            active = false;
            chaser.setIdentity();
            chaser.setPosition(-500F, -10F, 60F);
        }
        // Codes 3, 4 and 5 (and 6, 7, 8 below as sliding zones with charging) start zones 1 to 6,
        // but only when the previous tile was 2. A zone with 0 health left stays inactive;
        // otherwise both life counters take the stored value.
        if (map[row][col] == 3 && lastTile == 2) {
            sliding = false;
            active = true;
            chaser.charging = false;
            currentZone = 1;
            if (collected[0] == 0) {
                active = false;
                chaser.setPosition(-500F, -10F, 60F);
            } else {
                chaser.lives = lives = collected[0];
                chaser.setPosition(10F, 3F, 8F);
            }
        }
        // Checked on every update, so the chaser is held at this spot while the player stands on
        // code 11.
        if (map[row][col] == 11)
            chaser.setPosition(0.0F, 3F, -50F);
        if (map[row][col] == 4 && lastTile == 2) {
            sliding = false;
            active = true;
            chaser.charging = false;
            currentZone = 2;
            if (collected[1] == 0) {
                active = false;
                chaser.setPosition(-500F, -10F, -60F);
            } else {
                chaser.lives = lives = collected[1];
                chaser.setPosition(-32F, 3F, -32F);
            }
        }
        if (map[row][col] == 5 && lastTile == 2) {
            sliding = false;
            active = true;
            chaser.charging = false;
            currentZone = 3;
            if (collected[2] == 0)
                active = false;
            else {
                chaser.lives = lives = collected[2];
                chaser.setPosition(32F, 3F, -32F);
            }
        }
        if (map[row][col] == 6 && lastTile == 2) {
            lastTile = 6;
            sliding = true;
            active = true;
            chaser.charging = true;
            chaser.posX = -24F;
            chaser.posZ = 24F;
            currentZone = 4;
            if (collected[3] == 0) {
                active = false;
            } else {
                chaser.lives = lives = collected[3];
                chaser.setPosition(-24F, 3F, 24F);
            }
        }
        if (map[row][col] == 7 && lastTile == 2) {
            sliding = true;
            active = true;
            chaser.charging = true;
            chaser.posX = 24F;
            chaser.posZ = -24F;
            currentZone = 5;
            if (collected[4] == 0) {
                active = false;
            } else {
                chaser.lives = lives = collected[4];
                chaser.setPosition(24F, 3F, -24F);
            }
        }
        if (map[row][col] == 8 && lastTile == 2) {
            sliding = true;
            active = true;
            chaser.charging = true;
            chaser.posX = -24F;
            chaser.posZ = -24F;
            currentZone = 6;
            if (collected[5] == 0) {
                active = false;
            } else {
                chaser.lives = lives = collected[5];
                chaser.setPosition(-24F, 3F, -24F);
            }
        }
        if (map[row][col] == 9) {
            diamondLeft.setVisible(false);
            glowEffect.setVisible(true);
            // Health is capped at 100: 85 becomes 100, while 60 becomes 90.
            if (GameScreen.healthValue + 30 > 100)
                GameScreen.healthValue = 100;
            else
                GameScreen.healthValue += 30;
            glowEffect.animFrame = 0;
            glowShowing = true;
            // Clearing the cell makes the pickup one-time until reset writes it back.
            map[row][col] = 0;
        }
        if (map[row][col] == 12) {
            diamondRight.setVisible(false);
            glowEffect.setVisible(true);
            if (GameScreen.healthValue + 30 > 100)
                GameScreen.healthValue = 100;
            else
                GameScreen.healthValue += 30;
            glowEffect.animFrame = 0;
            glowShowing = true;
            map[row][col] = 0;
        } else if (map[row][col] == 10) {
            symbolMarker.setVisible(false);
            GameScreen.level = 7;
            Hud.state = 2;
            ModelCache.sound.play();
            if (GameScreen.restartPending) {
                Game.levelReady = false;
                GameScreen.restartPending = false;
                Game.state = 2;
                Game.switchState();
            }
        }
        lastTile = map[row][col];
        return false;
    }

    private static float abs(float a) {
        if (a < 0.0F)
            return -a;
        return a;
    }

    /**
     * Parametric test of segment (x1,z1)-(x2,z2) against (x3,z3)-(x4,z4). It returns 1 only when
     * both parameters lie strictly inside (0, 1), so touching endpoints do not count.
     * Near-parallel segments return -1, which update treats as clear. Example: (0,0)-(10,0)
     * against (5,-5)-(5,5) gives den 100 and both parameters 0.5, so it returns 1.
     */
    private int segmentIntersect(float x1, float z1, float x2, float z2, byte x3, byte z3, byte x4, byte z4) {
        float den = (x2 - x1) * (z4 - z3) - (z2 - z1) * (x4 - x3);
        if (abs(den) < 0.001D)
            return -1;
        float num = (z1 - z3) * (x4 - x3) - (x1 - x3) * (z4 - z3);
        float r = num / den;
        if (r > 0.0D && r < 1.0D) {
            num = (z1 - z3) * (x2 - x1) - (x1 - x3) * (z2 - z1);
            r = num / den;
            if (r > 0.0D && r < 1.0D)
                return 1;
            else
                return 0;
        } else {
            return 0;
        }
    }

    /**
     * direction is a bit mask: 1 forward, 2 backward (forward wins), 4 and 8 strafe, 0 idle. delta
     * is in the same units as the animation frames.
     */
    public final void handleMotion(int delta, int direction) {
        if ((direction & 1) != 0) {
            // The position before the move, which restorePosition goes back to if the new tile is
            // blocked.
            posX = playerData[3];
            posZ = playerData[11];
            // 0.005 units per delta unit: a delta of 40 moves 0.2.
            player.moveForward(delta * 0.005F);
            player.animFrame += delta;
            // Keeps the walk cycle inside frames 2001 to 3000 and wraps back to 2001 when it runs
            // past the end.
            if (player.animFrame > 3000 || player.animFrame < 2000)
                player.animFrame = 2001;
        } else if ((direction & 2) != 0) {
            posX = playerData[3];
            posZ = playerData[11];
            player.moveBackward(delta * 0.005F);
            player.animFrame += delta;
            if (player.animFrame > 3000 || player.animFrame < 2000)
                player.animFrame = 2001;
        }
        if ((direction & 4) != 0) {
            player.strafeLeft(delta *  0.07F);
            updateWallDistance();
        } else if ((direction & 8) != 0) {
            player.strafeRight(delta * 0.07F);
            updateWallDistance();
        }
        // Started by the fire key. It runs the group animation in the 3001 to 4001 window for just
        // over 1000 delta units.
        if (timerRunning) {
            if (timeOffset < 3001 || timeOffset > 4001)
                timeOffset = 3001;
            timeOffset += delta;
            fadeTimer += delta;
            if (fadeTimer > 1000) {
                fadeTimer = 0;
                timerRunning = false;
            }
        }
        if (direction == 0 && !flying && !grounded) {
            player.animFrame += delta;
            // Idle cycle window, 8501 to 10501, used only when no key is held and the inherited
            // flying and grounded flags are both clear.
            if (player.animFrame > 10501 || player.animFrame < 8501)
                player.animFrame = 8501;
        }

        player.node.animate(player.animFrame);
        group.animate(timeOffset);
    }

    public final void onKey(int key) { 
        
        switch(key){
        case Canvas.KEY_NUM5: 
        case -5: 
            timerRunning = true;
            // Each hit removes 7 from the scene's lives, the chaser's lives and the zone's stored
            // health. Starting from 105, the 15th hit leaves 0, and update then sinks the chaser.
            if(locked && chaser.lives > 0 && GameScreen.healthValue > 0){
                bloodShowing = true;
                lives -= 7;
                chaser.lives -= 7;
                collected[currentZone - 1] -= 7;
                return;
            } else {   
                return;
            }
        case Canvas.KEY_NUM1: 
            return;
        
        case -7: 
            // Key -7 restarts only after game over: it resets the scene, restores full health and
            // turns camera follow back on.
            if(GameScreen.gameOver){
                reset();
                GameScreen.gameOver = false;
                GameScreen.healthValue = 100;
                cameraFollows = true;
                return;
            }
            break;	 
        }
    }
    
    // Casts a ray ahead of the view; on hitting a wall the camera is pulled in and raised
    private void updateWallDistance() {
        int i;
        float rayX = 0.0F;
        float rayZ = 0.0F;
        
        // Steps 3 to 9 units along (playerData[2], playerData[10]). A step outside the map bounds
        // or on a wall tile stops the ray one unit short. Example: a wall at step 5 gives
        // rayLength 4; a wall at step 3 gives the minimum of 2.
        for (i = 3; i < 10; i++) {
            rayX = playerData[3] + playerData[2] * i;
            rayZ = playerData[11] + playerData[10] * i;
            if (rayX < -38F || rayX >= 38F || rayZ < -57F || rayZ >= 57F || map[(int)((rayZ + 61F) * 0.5F)][(int)((rayX + 42F) * 0.5F)] == 1) {
                rayLength = i - 1;
                camHeight = 7.5F;
                return;
            }
            camHeight = 7F;
        }

        if (i == 10) 
            rayLength = 9;
    }

    /**
     * Draws every node each frame; nodes not in use are hidden or parked off the map rather than
     * skipped.
     */
    public final void render() {
        chaser.render();
        pointMarker.render();
        diamondLeft.render();
        diamondRight.render();
        symbolMarker.render();
        bloodEffect.render();
        glowEffect.render();
    }

    /**
     * Puts the level back to its starting state.
     */
    public final void reset() {
        glowShowing = false;
        glowEffect.animFrame = 0;
        glowEffect.setPosition(-200F, -500F, 200F);
        glowEffect.setVisible(true);
        player.setIdentity();
        player.setPosition(2F, 3F, 30F);
        posX = 2F;
        posZ = 30F;
        player.animFrame = 0;
        // Applies the new player matrix to the camera controller so the view does not stay at the
        // old position.
        player.applyMatrix(GameScene.controller);
        pointMarker.setPosition(0.0F, -10F, 0.0F);
        lives = 105;
        chaser.setIdentity();
        chaser.setPosition(32F, 3F, 5F);
        chaser.lives = 105;
        chaser.resetState();
        chaser.charging = false;
        sliding = false;
        active = true;
        locked = false;
        collected[0] = 105;
        collected[1] = 105;
        collected[2] = 105;
        collected[3] = 105;
        collected[4] = 105;
        collected[5] = 105;
        collected[6] = 105;
        ModelCache.sound.stop();
        lastTile = 0;
        currentZone = 1;
        diamondLeft.setVisible(true);
        diamondRight.setVisible(true);
        diamondLeft.setPosition(-20F, 3.5F, -54F);
        diamondRight.setPosition(17F, 3.5F, 44F);
        symbolMarker.setVisible(true);
        CompositingMode compositingMode = new CompositingMode();

        // Replaces the additive blending that setupMesh may have put on children 1 to 8 of model
        // 7.
        for (int i = 1; i < 9; i++) {
            Mesh mesh = (Mesh)ModelCache.getChild(7, i);
            Appearance appearance = mesh.getAppearance(0);
            appearance.setCompositingMode(compositingMode);
        }
        // Restores the two health pickup cells that isBlocked clears. They lie near the two
        // diamond positions.
        map[3][10]= 9;
        map[52][29] = 12;

        GameScreen.restartPending = false;
    }
}
