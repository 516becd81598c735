/**
 * Runs one game level as a per-frame state machine over a byte tile map. update() picks the ground
 * or raised area from the player's Z and runs that area's tile collision first, which may send the
 * player back to the position handleMotion saved. It then runs the area's puzzle logic, which
 * reads the target point and zone the collision pass has just set, and finally eases the follow
 * camera. On the ground, each finished set of four rope-skull pulls raises keyPhase; lasers return
 * 3.5 s after each set, and standing in their bands plays an animation that ends in game over. In
 * the raised area, pulling three stones in the right order sums to 49 and raises three gates that
 * act as steps to a final tile that switches level. reset() restores nodes, counters and the
 * rewritten tile cells for a restart.
 */
public final class VaultLevel extends GameObject {

    /**
     * Tile codes indexed [row][column]. The row comes from Z and the column from X, each offset
     * and then scaled by 0.25 in the collide methods. collideGround rewrites four 3x3 blocks from
     * 5 to 4, and reset() writes them back.
     */
    private byte[][] grid;
    private MatrixNode player;
    private MatrixNode laserRight;
    private MatrixNode laserLeft;
    private MatrixNode laserFront;
    private MatrixNode laserBack;
    private MatrixNode sconceA;
    private MatrixNode sconceB;
    private MatrixNode sconceC;
    private MatrixNode key;
    private MatrixNode ropeSkullA;
    private MatrixNode ropeSkullB;
    private MatrixNode ropeSkullC;
    private MatrixNode ropeSkullD;
    private MatrixNode diamond;
    private MatrixNode gateA;
    private MatrixNode gateB;
    private MatrixNode gateC;
    private MatrixNode stoneA;
    private MatrixNode stoneB;
    private MatrixNode stoneC;
    /**
     * The player's transform array, held by reference. Indices 3, 7 and 11 are read and written as
     * X, height and Z. Indices 2 and 10 are the horizontal direction used for the facing tests and
     * the camera probes. Writing pose[7] in the collide methods sets the player's height directly.
     */
    private float pose[];
    /**
     * Squared horizontal distance from the player to the target point, and from the point
     * projected back along the facing direction to that target. handleTrap or handleStones
     * recomputes both each frame.
     */
    private float distSq, t_distSq;
    private float proyX, proyZ;
    /**
     * Current target point on the X/Z plane, set by a trigger tile. The initial 50, 50 lies
     * outside the walkable box (X from -39 to 39, Z at most 47), so no target can match until a
     * trigger tile sets one.
     */
    private float t_LastSkyX, t_LastSkyZ;
    /**
     * Vertical step applied each frame to the armed skull or stone: -0.2 while the pull animation
     * frame is between 6400 and 7300, otherwise 0.
     */
    private float t_bobOffset;
    /**
     * Milliseconds since construction or since the last completed skull set. slideDoor runs only
     * after this passes 3500.
     */
    private int timer;
    /**
     * Once set, the facing test no longer matters. It clears only when a skull set completes, a
     * trigger tile is stepped on, or reset() runs.
     */
    private boolean activated;
    /**
     * Pulls done in the current set. Values below 4 keep pulling, and 4 runs the completion step,
     * which sets 5. reset() sets 6, so neither branch runs until a trigger tile sets 0.
     */
    private byte pullCount;
    /**
     * Armed target: 1 to 4 for rope skulls, 7 to 9 for stones, 5 after a skull set completes, and
     * 0 after reset. For stones it also weights the sum in numResult.
     */
    private byte activeZone;
    /**
     * Ground progress. Each completed skull set adds one; at 4 the key appears and the lasers stop
     * returning, and reaching the key sets 5.
     */
    private byte keyPhase;
    /**
     * Frame counter for ModelCache part (9,3), shared by both areas. On tile 10 after the key it
     * counts up to 12 while lifting the part. On raised tile 19 it counts on to 24 while lowering
     * it, then moves the player.
     */
    private byte lastCount;
    /**
     * Camera distance, eased toward reach each frame in update().
     */
    private float followDistance = 2.0f;
    /**
     * Counts completed stone sets. From 3 it counts frames up to 25 while the camera shows the
     * stones and the result is applied, then it returns to 0.
     */
    private byte puzzleTimer;
    /**
     * Stone order check: 0 at start, 1 after stone B, 2 after A, 3 after C. Any other order sets
     * 4, and since no branch accepts 4, it sticks until a failed result clears it.
     */
    private byte numPattern;
    /**
     * Weighted stone sum, adding activeZone*numPattern per set; 49 means the order B, A, C was
     * kept (8*1 + 7*2 + 9*3). On the top tile it then serves as a frame counter, and passing 60
     * ends the level.
     */
    private byte numResult;
    /**
     * True while the player faces an armed stone with pulls left; it enables the stone pull loop.
     */
    private boolean canMove;
    /**
     * Set after the tile-19 sequence. From then on update() always takes the raised branch.
     */
    private boolean isOpen;
    /**
     * Height added to the player's Y for the camera target. updateCameraDistance sets it to 7.0 or
     * 7.5 in the ground area.
     */
    private float cameraHeight;
    /**
     * Camera distance target from updateCameraDistance: one less than the first blocked probe
     * step, or 9 when steps 3 to 9 are all clear.
     */
    int reach = 9;

    /**
     * Loads the tile map and builds every level node. pose and the player node are stored as
     * references, so the level reads and writes the caller's player transform.
     */
    public VaultLevel(float[] cPose, MatrixNode playerRef) {

        player = playerRef;
        pose = cPose;

        grid = ModelCache.loader.loadTileMap("/1.tt");

        distSq = 20.0f;
        t_distSq = 20.0f;

        t_LastSkyX = 50.0f;
        t_LastSkyZ = 50.0f;

        // Initial fallback for restorePosition, -7 and -6 in world units. handleMotion overwrites
        // it before every move.
        posX = -280.0f/40.0f;
        posZ = -240.0f/40.0f;

        //Objetos interactivos
        diamond = new MatrixNode(ResourceLoader.loadNode("/7s_Diamond.m3g"));
        diamond.setPosition(0.0f, -200.0f/40.0f, 0.0f);
        key = new MatrixNode(ResourceLoader.loadNode("/7s_Key.m3g"));
        key.setPosition(0.0f, 0.0f/40.0f, 200.0f/40.0f);
        key.scale(0.5f, 0.5f, 0.5f);

        // Positions are written in units of 40 and scaled down, so 860/40 places this laser at X
        // 21.5.
        laserRight = new MatrixNode(ResourceLoader.loadNode("/7s_Laser.m3g"));
        laserRight.setPosition(860.0f/40.0f, 160.0f/40.0f, 240.0f/40.0f);
        laserLeft = new MatrixNode(ResourceLoader.loadNode("/7s_Laser.m3g"));
        laserLeft.setPosition(-860.0f/40.0f, 160.0f/40.0f, 240.0f/40.0f);
        
        laserFront = new MatrixNode(ResourceLoader.loadNode("/7s_Laser.m3g"));
        laserFront.setPosition(0.0f/40.0f, 160.0f/40.0f, 1180.0f/40.0f);
        // The front and back lasers are turned 90 degrees about Y relative to the side pair.
        laserFront.rotate(90.0f, 0.0f, 1.0f, 0.0f);
        laserBack = new MatrixNode(ResourceLoader.loadNode("/7s_Laser.m3g"));
        laserBack.setPosition(0.0f/40.0f, 160.0f/40.0f, -700.0f/40.0f);
        laserBack.rotate(90.0f, 0.0f, 1.0f, 0.0f);

        //Sconces
        MatrixNode sconceNodo = new MatrixNode(ModelCache.getChild(9,4));
        sconceA = new MatrixNode(sconceNodo.node);
        sconceA.setPosition(160.0f/40.0f, 0.0f/40.0f, 320.0f/40.0f);
        sconceA.rotate(90.0f, 0.0f, -1.0f, 0.0f);
        sconceB = new MatrixNode(sconceNodo.node);
        sconceB.setPosition(160.0f/40.0f, 0.0f/40.0f, 480.0f/40.0f);
        sconceB.rotate(180.0f, 0.0f, -1.0f, 0.0f);
        sconceC = new MatrixNode(sconceNodo.node);
        sconceC.setPosition(-160.0f/40.0f, 0.0f/40.0f, 480.0f/40.0f);
        sconceC.rotate(270.0f, 0.0f, -1.0f, 0.0f);
        
        //RopeSkull
        MatrixNode ropeNodo = new MatrixNode(ResourceLoader.loadNode("/7s_RopeSkull.m3g"));
        ropeSkullA = new MatrixNode(ropeNodo.node);
        ropeSkullA.setPosition(880.0f/40.0f, 320.0f/40.0f, 880.0f/40.0f);
        ropeSkullB = new MatrixNode(ropeNodo.node);
        ropeSkullB.setPosition(-560.0f/40.0f, 320.0f/40.0f, 1200.0f/40.0f);
        ropeSkullC = new MatrixNode(ropeNodo.node);
        ropeSkullC.setPosition(-720.0f/40.0f, 320.0f/40.0f, -400.0f/40.0f);
        ropeSkullD = new MatrixNode(ropeNodo.node);
        ropeSkullD.setPosition(560.0f/40.0f, 320.0f/40.0f, -400.0f/40.0f);
        // Once placed, the lasers are parked 8 units below the floor at the origin. slideDoor
        // moves them back to the same coordinates once timer passes 3500.
        laserRight.setPosition(0.0f, -320.0f/40.0f, 0.0f);
        laserLeft.setPosition(0.0f, -320.0f/40.0f, 0.0f);
        laserFront.setPosition(0.0f, -320.0f/40.0f, 0.0f);
        laserBack.setPosition(0.0f, -320.0f/40.0f, 0.0f);

        /**
         * Agregar Gates
         */
        gateA = new MatrixNode(ModelCache.getChild(9,2));
        gateA.translate(0.0f, 8.0f/40.0f, -80.0f/40.0f);
        gateB = new MatrixNode(ModelCache.getChild(9,2));
        gateB.translate(0.0f, 8.0f/40.0f, 80.0f/40.0f);
        gateC = new MatrixNode(ModelCache.getChild(9,2));
        gateC.translate(0.0f, 8.0f/40.0f, 240.0f/40.0f);

        /**
         * Agregar StoneSkull
         */
        stoneA = new MatrixNode(ropeNodo.node);
        stoneA.setPosition(1280.0f/40.0f, 320.0f/40.0f, -2480.0f/40.0f);
        stoneB = new MatrixNode(ropeNodo.node);
        stoneB.setPosition(40.0f/40.0f, 320.0f/40.0f, -2480.0f/40.0f);
        stoneC = new MatrixNode(ropeNodo.node);
        stoneC.setPosition(-1120.0f/40.0f, 320.0f/40.0f, -2640.0f/40.0f);
    }

    public final void update() {    
        //<editor-fold defaultstate="collapsed" desc="Gameplay">
        timer += GameScene.frameMillis;

        /**
         * Puertas
         */
        if (pose[11] > -47.0f && !isOpen) {
            // A blocked move returns the player to the position handleMotion saved before moving.
            if(collideGround(pose[3], pose[11])) {
                restorePosition();
            }
            handleTrap();
            // Lasers come back 3.5 s after start or after a completed skull set, and stay off once
            // keyPhase reaches 4.
            if (timer > 3500 && keyPhase < 4) {
                slideDoor();
            }
        } else {
            if(collideRaised(pose[3], pose[11])) {
                restorePosition();
            }
            handleStones();
        }

        /**
         * La llave
         */
        if (keyPhase == 4) {
            // Parts (9,0) and (9,5) sink 0.3 units every frame while keyPhase stays 4; reset()
            // zeroes their translation.
            ModelCache.getChild(9,0).translate(0, -0.3f, 0);
            ModelCache.getChild(9,5).translate(0, -0.3f, 0);
            key.setPosition(80.0f/40.0f, 120.0f/40.0f, 160.0f/40.0f);
            key.animFrame += GameScene.frameMillis;
            key.node.animate(key.animFrame);
            // Squared horizontal distance to the key at (2, 4). Below 2 means within about 1.41
            // units, which hides the key and sets keyPhase to 5.
            float kdist = ((pose[3]-80.0f/40.0f)*(pose[3]-80.0f/40.0f)) + ((pose[11]-160.0f/40.0f)*(pose[11]-160.0f/40.0f));
            if (kdist < 2.0f) {
                keyPhase = 5;
                key.setVisible(false);
            }
        }

        if (cameraFollows) {
            // Exponential easing: each frame closes frameMillis*0.005 of the gap. With frameMillis
            // 50 and reach 9, a distance of 2 becomes 2 + 7*0.25 = 3.75.
            followDistance += (reach - followDistance)*GameScene.frameMillis*0.005f;
            GameScene.controller.followTarget(pose[3], pose[7] + cameraHeight, pose[11], pose[2], pose[10], followDistance);
            if (cameraHeight < 8.0f) {
                GameScene.controller.lookAt(pose[3], pose[7], pose[11]);
            }
        }
//</editor-fold>
    }

    /**
     * Puts the four lasers back in place, then tests four bands: X in (-0.5, 0.8) on either side
     * of Z 0, and Z in (4.6, 6.5) on either side of X 0. Inside a band, the camera is taken over
     * and the caught animation plays until game over.
     */
    private void slideDoor() {
        laserBack.setPosition(0.0f/40.0f, 160.0f/40.0f, -700.0f/40.0f);
        laserFront.setPosition(0.0f/40.0f, 160.0f/40.0f, 1180.0f/40.0f);
        laserLeft.setPosition(-860.0f/40.0f, 160.0f/40.0f, 240.0f/40.0f);
        laserRight.setPosition(860.0f/40.0f, 160.0f/40.0f, 240.0f/40.0f);

        // Only this first band also requires a height below 4. The other three test X and Z alone.
        if (pose[3] < 32f/40.0f && pose[3] > -20f/40.0f && pose[11] < 0.0f && pose[7] < 4.0f) {
            cameraFollows = false;
            // Each frame the camera moves 7% of its remaining X and Z distance toward the origin
            // and rises 0.8, while looking at the player.
            float dx = (0f - GameScene.controller.getElement(3)) * 0.07f;
            float dy = 32f/40.0f;
            float dz = (0f - GameScene.controller.getElement(11)) * 0.07f;
            GameScene.controller.translate(dx, dy, dz);
            GameScene.controller.lookAt(pose[3], pose[7], pose[11]);

            player.animFrame += GameScene.frameMillis;
            // The caught animation starts at frame 10800. Once it passes 12490, about 1.7 s later,
            // game over is flagged and onKey can reset.
            if (player.animFrame < 10800) {
                player.animFrame = 10800;
            }
            if (player.animFrame > 12490) {
                GameScreen.gameOver = true;
            }
            player.node.animate(player.animFrame);
            
        } else if (pose[3] < 32f/40.0f && pose[3] > -20f/40.0f && pose[11] > 0.0f) {
            cameraFollows = false;
            float dx = (0f - GameScene.controller.getElement(3)) * 0.07f;
            float dy = 32f/40.0f;
            float dz = (0f - GameScene.controller.getElement(11)) * 0.07f;
            GameScene.controller.translate(dx, dy, dz);
            GameScene.controller.lookAt(pose[3], pose[7], pose[11]);

            player.animFrame += GameScene.frameMillis;
            if (player.animFrame < 10800) {
                player.animFrame = 10800;
            }
            if (player.animFrame > 12490) {
                GameScreen.gameOver = true;
            }
            player.node.animate(player.animFrame);
            
        } else if (pose[11] < 260.0f/40.0f && pose[11]>  184.0f/40.0f && pose[3] < 0.0f) {
            cameraFollows = false;
            float dx = (0f - GameScene.controller.getElement(3)) * 0.07f;
            float dy = 32f/40.0f;
            float dz = (0f - GameScene.controller.getElement(11)) * 0.07f;
            GameScene.controller.translate(dx, dy, dz);
            GameScene.controller.lookAt(pose[3], pose[7], pose[11]);

            player.animFrame += GameScene.frameMillis;
            if (player.animFrame < 10800) {
                player.animFrame = 10800;
            }
            if (player.animFrame > 12490) {
                GameScreen.gameOver = true;
            }
            player.node.animate(player.animFrame);
            
        } else if (pose[11] < 260.0f/40.0f && pose[11] > 184.0f/40.0f && pose[3] > 0.0f) {
            cameraFollows = false;
            float dx = (0f - GameScene.controller.getElement(3)) * 0.07f;
            float dy = 32f/40.0f;
            float dz = (0f - GameScene.controller.getElement(11)) * 0.07f;
            GameScene.controller.translate(dx, dy, dz);
            GameScene.controller.lookAt(pose[3], pose[7], pose[11]);

            player.animFrame += GameScene.frameMillis;
            if (player.animFrame < 10800) {
                player.animFrame = 10800;
            }
            if (player.animFrame > 12490) {
                GameScreen.gameOver = true;
            }
            player.node.animate(player.animFrame);
            
        }
    }

    /**
     * Rope-skull pull logic for the ground area, driven by the target point and activeZone that
     * collideGround sets from a trigger tile.
     */
    private void handleTrap() {
        distSq = (pose[3] - t_LastSkyX) * (pose[3] - t_LastSkyX) + (pose[11] - t_LastSkyZ) * (pose[11] - t_LastSkyZ);
        // Projects back from the player along the negated direction (pose[2], pose[10]) by the
        // distance to the target. When that direction is a unit vector pointing at the target, the
        // projection lands on it. For example, player (20, 22), target (22, 22) and direction (-1,
        // 0) give distance 2, projection (22, 22) and t_distSq 0.
        proyX = pose[3] - pose[2] * (float) Math.sqrt(distSq);
        proyZ = pose[11] - pose[10] * (float) Math.sqrt(distSq);

        t_distSq = (proyX - t_LastSkyX) * (proyX - t_LastSkyX) + (proyZ - t_LastSkyZ) * (proyZ - t_LastSkyZ);
        // Coming closer than 1 unit to the target pushes the player back to the saved position.
        if (distSq < 1.0f) {
            restorePosition();
        }

         // Arming needs the player within about 2.45 units (sqrt 6) and facing the target to
         // within about 0.22 units (sqrt 0.05). The activated term keeps it running wherever the
         // player then goes.
         if ((distSq < 6.0f && t_distSq < 0.05f) || activated) {
            activated = true;
            if (activeZone == 1) {
                cameraFollows = false;
                ropeSkullA.translate(0.0f, t_bobOffset, 0.0f);
            } else if (activeZone == 2) {
                cameraFollows = false;
                ropeSkullB.translate(0.0f, t_bobOffset, 0.0f);
            } else if (activeZone == 3) {
                cameraFollows = false;
                ropeSkullC.translate(0.0f, t_bobOffset, 0.0f);
            } else if (activeZone == 4) {
                cameraFollows = false;
                ropeSkullD.translate(0.0f, t_bobOffset, 0.0f);
            }
        } else if (distSq < 3.0f) {
            activated = false;
            player.animFrame = 0;
        }

        // Pull loop over frames 6400 to 8000. Any frame outside that range counts a pull and
        // restarts at 6400. Entering with animFrame 0 counts the first pull at once, so four pulls
        // take that entry plus three 1600 ms loops.
        if (activated && pullCount < 4 && keyPhase < 4) {
            player.animFrame += GameScene.frameMillis;
            if (player.animFrame > 6400 && player.animFrame < 7300) {
                t_bobOffset = -8.0f/40.0f;
            } else {
                t_bobOffset = 0.0f;
            }
            if (player.animFrame > 8000 || player.animFrame < 6400) {
                pullCount++;
                player.animFrame = 6400;
            }
            player.node.animate(player.animFrame);
            
        } else if (pullCount == 4) {
            keyPhase++;
            pullCount = 5;
            activeZone = 5;
            activated = false;
            cameraFollows = true;
            timer = 0;
            player.animFrame = 0;
            laserRight.setPosition(0.0f, -320.0f/40.0f, 0.0f);
            laserLeft.setPosition(0.0f, -320.0f/40.0f, 0.0f);
            laserFront.setPosition(0.0f, -320.0f/40.0f, 0.0f);
            laserBack.setPosition(0.0f, -320.0f/40.0f, 0.0f);
        }
    }

    /**
     * Stone puzzle for the raised area, using the same facing test as handleTrap against the
     * target set by tiles 16 to 18. Each pull set's zone and order are folded into numResult, and
     * from the third set a short camera sequence either keeps or rejects the gates.
     */
    private void handleStones() {
        distSq = (pose[3] - t_LastSkyX) * (pose[3] - t_LastSkyX) + (pose[11] - t_LastSkyZ) * (pose[11] - t_LastSkyZ);
        proyX = pose[3] - pose[2] * (float) Math.sqrt(distSq);
        proyZ = pose[11] - pose[10] * (float) Math.sqrt(distSq);

        t_distSq = (proyX - t_LastSkyX) * (proyX - t_LastSkyX) + (proyZ - t_LastSkyZ) * (proyZ - t_LastSkyZ);
        if (distSq < 1.0f) {
            restorePosition();
        }
        
        // Unlike handleTrap there is no latch: canMove is on only while the player faces the stone
        // with pulls left, and numPattern is updated on each such frame.
        if (distSq < 6.0f && t_distSq < 0.05f && pullCount < 4) {
            canMove = true;
            if (activeZone == 7) {
                cameraFollows = false;
                stoneA.translate(0.0f, t_bobOffset, 0.0f);
                
                // Order rule: B must come first (0 to 1), A second (1 to 2) and C third (2 to 3).
                // Any break sets 4.
                if (numPattern == 1 || numPattern == 2) {
                    numPattern = 2;
                } else {
                    numPattern = 4;
                }
            } else if (activeZone == 8) {
                cameraFollows = false;
                stoneB.translate(0.0f, t_bobOffset, 0.0f);
                if (numPattern == 0 || numPattern == 1) {
                    numPattern = 1;
                } else {
                    numPattern = 4;
                }
                
            } else if (activeZone == 9) {
                cameraFollows = false;
                stoneC.translate(0.0f, t_bobOffset, 0.0f);
                if (numPattern == 2 || numPattern == 3) {
                    numPattern = 3;
                } else {
                    numPattern = 4;
                }
            }
        } else if (distSq < 3.0f) {
            canMove = false;
            player.animFrame = 0;
        }

        // From the third completed set, for 22 frames (puzzleTimer 3 to 24) the camera sits 6
        // above the player looking at the stones. This method returns early during that time,
        // skipping pulls.
        if (puzzleTimer > 2 && puzzleTimer < 25) {
            cameraFollows = false;
            puzzleTimer++;
            GameScene.controller.setPosition(pose[3], pose[7]+6.0f, pose[11]);
            GameScene.controller.lookAt(40.0f/40.0f, 200.0f/40.0f, -2800.0f/40.0f);

            // On the first frame of the sequence, a wrong sum lowers the gates, returns the stones
            // to height 8, clears the counters and turns the player slightly. A sum of 49 keeps
            // all three gates raised on every frame of the sequence.
            if (numResult != 49 && puzzleTimer == 4) {
                gateA.setPosition(0.0f, 8.0f/40.0f, -80.0f/40.0f);
                gateB.setPosition(0.0f, 8.0f/40.0f, 80.0f/40.0f);
                gateC.setPosition(0.0f, 8.0f/40.0f, 240.0f/40.0f);

                stoneA.setPosition(1280.0f/40.0f, 320.0f/40.0f, -2480.0f/40.0f);
                stoneB.setPosition(40.0f/40.0f, 320.0f/40.0f, -2480.0f/40.0f);
                stoneC.setPosition(-1120.0f/40.0f, 320.0f/40.0f, -2640.0f/40.0f);
                pullCount = 0;
                numResult = 0;
                numPattern = 0;
                player.rotateY(4.0f);
            } else if (numResult == 49) {
                gateA.setPosition(0.0f, 240.0f/40.0f, -80.0f/40.0f);
                gateB.setPosition(0.0f, 160.0f/40.0f, 80.0f/40.0f);
                gateC.setPosition(0.0f, 80.0f/40.0f, 240.0f/40.0f);
            }
            return;
        } else if (puzzleTimer == 25) {
            cameraFollows = true;
            puzzleTimer = 0;
        }

        // Same 6400 to 8000 pull loop as handleTrap, lowering the armed stone through t_bobOffset.
        if (canMove && pullCount < 4) {
            player.animFrame+=GameScene.frameMillis;
            if (player.animFrame > 6400 && player.animFrame < 7300) {
                t_bobOffset = -8.0f/40.0f;
            } else {
                t_bobOffset = 0.0f;
            }
            if (player.animFrame > 8000 || player.animFrame < 6400) {
                pullCount++;
                player.animFrame = 6400;
            }
            player.node.animate(player.animFrame);
            
        } else if (pullCount == 4) {
            puzzleTimer++;
            pullCount = 5;
            canMove = false;
            cameraFollows = true;
            player.animFrame = 0;
            numResult += (activeZone * numPattern);
            
            // Gate heights after a set: zone 7 raises A and B, zone 8 raises A and C, zone 9
            // raises B and C, and a sum of 49 raises all three.
            if (numResult == 49) {
                gateA.setPosition(0.0f, 240.0f/40.0f, -80.0f/40.0f);
                gateB.setPosition(0.0f, 160.0f/40.0f, 80.0f/40.0f);
                gateC.setPosition(0.0f, 80.0f/40.0f, 240.0f/40.0f);
                player.rotateY(4.0f);
            } else if (activeZone == 7) {
                gateA.setPosition(0.0f, 240.0f/40.0f, -80.0f/40.0f);
                gateB.setPosition(0.0f, 160.0f/40.0f, 80.0f/40.0f);
                gateC.setPosition(0.0f, 8.0f/40.0f, 240.0f/40.0f);
            } else if (activeZone == 8) {
                gateA.setPosition(0.0f, 240.0f/40.0f, -80.0f/40.0f);
                gateB.setPosition(0.0f, 8.0f/40.0f, 80.0f/40.0f);
                gateC.setPosition(0.0f, 80.0f/40.0f, 240.0f/40.0f);
            } else if (activeZone == 9) {
                gateA.setPosition(0.0f, 8.0f/40.0f, -80.0f/40.0f);
                gateB.setPosition(0.0f, 160.0f/40.0f, 80.0f/40.0f);
                gateC.setPosition(0.0f, 80.0f/40.0f, 240.0f/40.0f);
            }
        }

    }

    /**
     * Moves the player back to the position saved by handleMotion before its last move, or to the
     * constructor's default.
     */
    private void restorePosition() {
        player.setPosition(posX, posY, posZ);
    }

     /**
      * Tile logic for the raised area. It returns true to block the move; otherwise it may set the
      * height, arm a stone, count the final-tile frames or run the tile-19 passage.
      */
     private boolean collideRaised(float currentX, float currentZ){

        // Column = (x + 40) / 4 and row = (z + 142) / 4, both truncated. For example, x 0 and z
        // -60 give column 10 and row 20.
        int X = (int)((currentX + 40.0f) * 0.25f);
        int Z = (int)((currentZ + 142.0f) * 0.25f);

        //Los límites de mi jardín
        if (pose[3]< -39.0f ||pose[3]>= 39.0f || pose[11]< -79.0f) {
            return true;
        }
        
         // After the passage opens, the player is kept at Z -49 or below.
         if(isOpen && pose[11] > -49)
         return true;

        if (grid[Z][X] == 0 || grid[Z][X] == 5){
            pose[7] = 9;
        }

        // Gates act as steps. Tile 13 lifts to 11 when gate C is raised; tile 14 lifts to 13 only
        // from above 10 with gate B raised; tile 15 lifts to 15 only from above 12 with gate A
        // raised. A raised gate blocks when approached from lower down, and a lowered one leaves
        // height 9.
        if (grid[Z][X] == 13){
            if(gateC.getPositionY() > 1)
                pose[7] = 11;

        } else if (grid[Z][X] == 14){
            if(pose[7] > 10 && gateB.getPositionY() > 2)
                pose[7] = 13;
            else{
                if(gateB.getPositionY() > 2){
                    return true;
                }
                pose[7] = 9;
            }
        } else if (grid[Z][X] == 15){
            if(pose[7] > 12 && gateA.getPositionY() > 3){
                pose[7] = 15;
                cameraFollows = false;
                // On the top tile numResult becomes a frame counter: from 49 it passes 60 after 12
                // frames, while part (9,6) rises 0.7 per frame.
                numResult ++;
                ModelCache.getChild(9,6).translate(0f, 28/40f, 0f);

                // Past 60 the HUD state, level and sound are set on every frame. The state switch
                // itself waits for GameScreen.restartPending and then clears it.
                if(numResult > 60){
                    Hud.state = 2;
                    GameScreen.level = 2;
                    ModelCache.sound.stop();
                    if (GameScreen.restartPending) {
                        GameScreen.restartPending = false;
                        Game.levelReady = false;
                        Game.state = 2;
                        Game.switchState();
                    }
                }
            }else{
                if(gateA.getPositionY() > 5){
                    return true;
                }
                pose[7] = 9;
            }
        }

        // Tiles 16 to 18 arm stones A, B and C as zones 7 to 9, each with its target point. Pulls
        // reset to 0 only while that stone is still above height 7.
        if (grid[Z][X] == 16){
            t_LastSkyX = 32;
            t_LastSkyZ = -62;
            activeZone = 7;

            if(stoneA.getPositionY() > 7)
            pullCount = 0;
        }

        if (grid[Z][X] == 17){
            t_LastSkyX = 1;
            t_LastSkyZ = -62;
            activeZone = 8;

            if(stoneB.getPositionY() > 7)
            pullCount = 0;
        }

        if (grid[Z][X] == 18){
            t_LastSkyX = -28;
            t_LastSkyZ = -66;
            activeZone = 9;

            if(stoneC.getPositionY() > 7)
            pullCount = 0;
        }

        // Tile 19 lowers part (9,3) one unit per frame while lastCount climbs to 24. It then moves
        // the player to (20, 9, -55) and sets isOpen.
        if (grid[Z][X] == 19 && !isOpen){
            if(lastCount < 24){
                cameraFollows = false;
                lastCount++;
                ModelCache.getChild(9,3).translate(0f, -40/40f, 0f);
            }else{
                player.setPosition(800f/40f, 360f/40f, -2200f/40f);
                cameraFollows = true;
                isOpen = true;
            }
        }

        return false;
    }


    /**
     * Tile logic for the ground area, with the same convention: true blocks the move. Tile codes
     * set the player's height, block walls, arm rope skulls, or lift part (9,3) after the key is
     * taken.
     */
    private boolean collideGround(float currentX, float currentZ) {

        // Here row = (z + 48) / 4. For example, x 22 and z 22 give column 15 and row 17, inside
        // the zone-1 block.
        int X = (int)((currentX + 40.0f) * 0.25f);
        int Z = (int)((currentZ + 48.0f) * 0.25f);

        //Los límites de mi jardín
        if (pose[3]< -39.0f ||pose[3]>= 39.0f || pose[11]> 47.0f) {
            return true;
        }

        if (grid[Z][X] == 0){
        pose[7] = 3;
        }
        

        if(grid[Z][X] == 1){
        return true;
        }

        // Tile 7 blocks until keyPhase reaches 4.
        if (grid[Z][X] == 7 && keyPhase < 4){
        return true;
        }

        // A trigger tile points the target at one rope skull and rewrites its 3x3 block from 5 to
        // 4. If the block stayed 5, every frame on it would reset pullCount and activated, so the
        // rewrite lets pulls proceed; reset() restores the 5s.
        if (grid[Z][X] == 5) {
        // Quadrant choice: X > 0 and Z > 0 gives zone 1 at (22, 22); X > 0 otherwise gives zone 4
        // at (14, -10); X ≤ 0 and Z > 0 gives zone 2 at (-14, 30); otherwise zone 3 at (-18, -10).
        // These match the rope skull positions set in the constructor.
        if (pose[3] > 0) {
            if (pose[11] > 0) {
                //foco 3
                t_LastSkyX = 22;
                t_LastSkyZ = 22;
                activeZone = 1;
                grid[18][16] = 4;
                grid[18][15] = 4;
                grid[18][14] = 4;
                grid[17][16] = 4;
                grid[17][15] = 4;
                grid[17][14] = 4;
                grid[16][16] = 4;
                grid[16][15] = 4;
                grid[16][14] = 4;

                pullCount = 0;
                activated = false;
            } else {
                //foco 2
                t_LastSkyX = 14;
                t_LastSkyZ = -10;
                activeZone = 4;
                grid[10][14] = 4;
                grid[10][13] = 4;
                grid[10][12] = 4;
                grid[9][14] = 4;
                grid[9][13] = 4;
                grid[9][12] = 4;
                grid[8][14] = 4;
                grid[8][13] = 4;
                grid[8][12] = 4;
                pullCount = 0;
                activated = false;
            }
        } else {
            if (pose[11] > 0) {
                //foco 1
                t_LastSkyX = -14;
                t_LastSkyZ = 30;
                activeZone = 2;
                grid[20][7] = 4;
                grid[20][6] = 4;
                grid[20][5] = 4;
                grid[19][7] = 4;
                grid[19][6] = 4;
                grid[19][5] = 4;
                grid[18][7] = 4;
                grid[18][6] = 4;
                grid[18][5] = 4;
                pullCount = 0;
                activated = false;
            } else {
                //foco 0
                t_LastSkyX = -18;
                t_LastSkyZ = -10;
                activeZone = 3;
                grid[10][6] = 4;
                grid[10][5] = 4;
                grid[10][4] = 4;
                grid[9][6] = 4;
                grid[9][5] = 4;
                grid[9][4] = 4;
                grid[8][6] = 4;
                grid[8][5] = 4;
                grid[8][4] = 4;
                pullCount = 0;
                activated = false;
            }
          }
        } else if (grid[Z][X] == 2) {
            pose[7] = 5;
        } else if (grid[Z][X] == 3 && pose[7]> 4.0f) {
            pose[7] = 7;
        } else if (grid[Z][X] == 4 && pose[7]> 4.0f) {
            pose[7] = 9;
        } else if ((grid[Z][X] == 3 || grid[Z][X] == 4) && pose[7]< 4) {
             return true;
        }

        // Tile 10 clears pullCount every frame. After the key (keyPhase 5) it lifts part (9,3) one
        // unit per frame for 12 frames.
        if (grid[Z][X] == 10) {
        pullCount = 0;
        if(keyPhase == 5){
        if(lastCount < 12){
            cameraFollows = false;
            lastCount++;
            ModelCache.getChild(9,3).translate(0f, 40/40f, 0f);
        }else{
            cameraFollows = true;
          }
        }
        }

        // Raised-area codes met on the ground keep the height at 3.
        if (grid[Z][X] == 13 || grid[Z][X] == 16 || grid[Z][X] == 17 || grid[Z][X] == 18){
            pose[7] = 3;
        }

        return false;
    }

    /**
     * Applies one frame of input from a bit mask: 1 moves forward, 2 turns by elapsed/200, and
     * 0x40 and 0x80 strafe. Only the first matching bit among these is applied, and it first saves
     * pose into posX, posY and posZ so a blocked move can be undone.
     */
    public final void handleMotion(int elapsed, int keys) {
        if ((keys & 1) != 0) {
            posX = pose[3];
            posY = pose[7];
            posZ = pose[11];
            // Distance scales with elapsed: 50 ms moves 0.5 units forward, while strafes move
            // 50/300, about 0.17.
            player.moveForward(elapsed / 100.0f);
            player.animFrame += elapsed;
            // Walk frames stay within 2001 to 3000, wrapping back to 2001. Left strafe uses 1000
            // to 2000 and right strafe 0 to 1000.
            if (player.animFrame > 3000 || player.animFrame < 2000) {
                player.animFrame = 2001;
            }
            updateCameraDistance();
        } else if ((keys & 2) != 0) {
            posX = pose[3];
            posY = pose[7];
            posZ = pose[11];
            player.rotateY(elapsed / 200.0f);
            player.animFrame += elapsed;
            if (player.animFrame > 3000 || player.animFrame < 2000) {
                player.animFrame = 2001;
            }
            updateCameraDistance();
        } else if ((keys & 0x40) != 0) {
            posX = pose[3];
            posY = pose[7];
            posZ = pose[11];
            player.strafeLeft(elapsed / 300.0f);
            player.animFrame += elapsed;
            if (player.animFrame > 2000 || player.animFrame < 1000) {
                player.animFrame = 1000;
            }
            updateCameraDistance();
        } else if ((keys & 0x80) != 0) {
            posX = pose[3];
            posY = pose[7];
            posZ = pose[11];
            player.strafeRight(elapsed / 300.0f);
            player.animFrame += elapsed;
            if (player.animFrame > 1000 || player.animFrame < 0) {
                player.animFrame = 0;
            }
            updateCameraDistance();
        }

        // Turns on bits 4 and 8 can combine with the moves above and do not save the position.
        if ((keys & 4) != 0) {
            player.rotateY(elapsed / 25.0f);
            updateCameraDistance();
        } else if ((keys & 8) != 0) {
            player.rotateYInverse(elapsed / 25.0f);
            updateCameraDistance();
        }

        // Idle animation while no key is held
        if (keys == 0 && !activated) {
            player.animFrame += elapsed;
            if (player.animFrame > 10501 || player.animFrame < 8501) {
                player.animFrame = 8501;
            }
            updateCameraDistance();
        }
        player.node.animate(player.animFrame);
    }

    // Probes ahead along the facing direction to pull the camera in front of walls
    private void updateCameraDistance() {
        // Probes points 3 to 9 units along (pose[2], pose[10]). The first probe outside the area's
        // box, or on a ground wall tile 1 before opening, sets reach to the step before it; a wall
        // at step 5 gives reach 4.
        int step;
        for (step = 3; step < 10; step++) {
            float aheadX = pose[3] + pose[2] * step;
            float aheadZ = pose[11] + pose[10] * step;
            int column = (int) ((aheadX + 40.0f) * 0.25f);
            if (pose[11] < -47.0f) {
                if (aheadX < -39.0f || aheadX >= 39.0f || aheadZ < -79.0f || aheadZ > -48.0f) {
                    reach = step - 1;
                    break;
                }
            } else {
                // In the ground area, a blocked probe raises the camera to 7.5 and each clear
                // probe sets 7.0. In the raised area cameraHeight is left as it was.
                if ((aheadX < -39.0f || aheadX >= 39.0f || aheadZ < -48.0f || aheadZ >= 47.0f || grid[(int) ((aheadZ + 48.0f) * 0.25f)][column] == 1) && !isOpen) {
                    reach = step - 1;
                    cameraHeight = 7.5f;
                    break;
                }
                cameraHeight = 7.0f;
            }
        }
        // A loop that ends without a hit leaves step at 10, restoring the full reach of 9.
        if (step == 10) {
            reach = 9;
        }
    }

    /**
     * Key code -7 restarts the level only while game over is flagged; other codes are ignored.
     */
    public final void onKey(int keyCode){
        switch(keyCode) {
            case -7: if (GameScreen.gameOver) {
                reset();
                GameScreen.gameOver = false;
                cameraFollows = true;
            }
            break;

        }
    }
    
    /**
     * Draws the level's 19 nodes. The player node is not drawn here.
     */
    public final void render() {
        laserRight.render();
        laserLeft.render();
        laserFront.render();
        laserBack.render();
        sconceA.render();
        sconceB.render();
        sconceC.render();
        ropeSkullA.render();
        ropeSkullB.render();
        ropeSkullC.render();
        ropeSkullD.render();
        diamond.render();
        key.render();
        gateA.render();
        gateB.render();
        gateC.render();
        stoneA.render();
        stoneB.render();
        stoneC.render();
    }

    /**
     * Restores the level for a restart: player at (-30, 3, 36), lasers parked, skulls and gates
     * back in place, part translations zeroed and counters cleared.
     */
    public final void reset() {
        player.setIdentity();
        player.setPosition(-30.0f, 3.0f, 36.0f);
        player.animFrame = 0;
        player.applyMatrix(GameScene.controller);

        laserRight.setPosition(0.0f, -320.0f/40.0f, 0.0f);
        laserLeft.setPosition(0.0f, -320.0f/40.0f, 0.0f);
        laserFront.setPosition(0.0f, -320.0f/40.0f, 0.0f);
        laserBack.setPosition(0.0f, -320.0f/40.0f, 0.0f);
        ropeSkullA.setPosition(880.0f/40.0f, 320.0f/40.0f, 880.0f/40.0f);
        ropeSkullB.setPosition(-560.0f/40.0f, 320.0f/40.0f, 1200.0f/40.0f);
        ropeSkullC.setPosition(-720.0f/40.0f, 320.0f/40.0f, -400.0f/40.0f);
        ropeSkullD.setPosition(560.0f/40.0f, 320.0f/40.0f, -400.0f/40.0f);
        // The key waits 10 units below the floor until keyPhase 4 places it.
        key.setPosition(0.0f, -400.0f/40.0f, 0.0f);

        // Zeroing these translations undoes the per-frame moves applied to parts (9,0), (9,3),
        // (9,5) and (9,6) in update() and the collide methods.
        ModelCache.getChild(9,0).setTranslation(0, 0, 0);
        ModelCache.getChild(9,3).setTranslation(0, 0, 0);
        ModelCache.getChild(9,4).setTranslation(0, 0, 0);
        ModelCache.getChild(9,5).setTranslation(0, 0, 0);
        ModelCache.getChild(9,2).setTranslation(0, 0, 0);
        ModelCache.getChild(9,1).setTranslation(0, 0, 0);
        ModelCache.getChild(9,6).setTranslation(0, 0, 0);


        gateA.setPosition(0.0f, 8.0f/40.0f, -80.0f/40.0f);
        gateB.setPosition(0.0f, 8.0f/40.0f, 80.0f/40.0f);
        gateC.setPosition(0.0f, 8.0f/40.0f, 240.0f/40.0f);

        keyPhase = 0;
        activeZone = 0;
        timer = 0;
        cameraFollows = true;
        activated = false;
        lastCount = 0;
        player.animFrame = 0;
        puzzleTimer = 0;
        numPattern = 0;
        numResult = 0;
        canMove = false;

        // Writes 5 back into the four 3x3 trigger blocks that collideGround turns to 4.
        grid[18][16] = 5;
        grid[18][15] = 5;
        grid[18][14] = 5;
        grid[17][16] = 5;
        grid[17][15] = 5;
        grid[17][14] = 5;
        grid[16][16] = 5;
        grid[16][15] = 5;
        grid[16][14] = 5;

        grid[20][7] = 5;
        grid[20][6] = 5;
        grid[20][5] = 5;
        grid[19][7] = 5;
        grid[19][6] = 5;
        grid[19][5] = 5;
        grid[18][7] = 5;
        grid[18][6] = 5;
        grid[18][5] = 5;

        grid[10][6] = 5;
        grid[10][5] = 5;
        grid[10][4] = 5;
        grid[9][6] = 5;
        grid[9][5] = 5;
        grid[9][4] = 5;
        grid[8][6] = 5;
        grid[8][5] = 5;
        grid[8][4] = 5;

        grid[10][14] = 5;
        grid[10][13] = 5;
        grid[10][12] = 5;
        grid[9][14] = 5;
        grid[9][13] = 5;
        grid[9][12] = 5;
        grid[8][14] = 5;
        grid[8][13] = 5;
        grid[8][12] = 5;
        
        // 6 matches neither pull branch (below 4 or exactly 4), so no pull runs until a trigger
        // tile sets 0.
        pullCount = 6;
        diamond.setVisible(true);

        key.setVisible(true);
        ModelCache.sound.play();
        GameScreen.restartPending = false;
    }
}
