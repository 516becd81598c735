/*
 * Runs the player's movement, tile collision and camera on the stage GameScreen uses for levels 3,
 * 5, 7 and 10, and draws the boss mouth and symbol. Each frame GameScreen calls update and then
 * handleMotion. handleMotion saves the old position and moves the player, and the next update
 * tests the new spot through isBlocked, moving the player back if that tile blocks. isBlocked also
 * sets the player's height, the camera mode in turnState, whether a strike is allowed, and level
 * changes. onKey starts a strike, which update then plays out while camera following is off.
 */
import javax.microedition.lcdui.Canvas;

public final class BossSnake extends GameObject {
    /**
     * Added to world x (and z) before dividing by 4 to get the grid column (and row), so each tile
     * spans 4 world units; x = -2 gives 54 * 0.25 = 13.5, column 13.
     */
    private int mapOffsetX;
    private int mapOffsetZ;
    /**
     * Matrix array passed in by the caller; entries 3, 7 and 11 are read as x, height and z, and
     * entries 2 and 10 as the x and z step of the facing direction used by the camera and its
     * probes.
     */
    private float[] position;
    private MatrixNode player;
    private MatrixNode mouth;
    private MatrixNode symbol;
    private byte[][] collisionMap;
    /**
     * Frames since the current strike began; 85 ends it.
     */
    private int animTicks;
    private float followDistance;
    private boolean attacking;
    /**
     * True only while the player stands on tile code 5 above height 3; onKey needs it to start a
     * strike.
     */
    private boolean canStrike;
    /**
     * Point the camera looks at during a strike, eased from (-2, 21, 2) toward (4, 4, 60).
     */
    private float strikeX;
    private float strikeY;
    private float strikeZ;
    private float cameraHeight;
    /**
     * -1 selects the follow camera; 2, 8, 9 and 10 pick fixed camera spots in update, and 12
     * matches none of them, so update then leaves the camera as it is. Camera distance probes run
     * only while this is negative.
     */
    private byte turnState;
    /**
     * Farthest probe step the camera may sit at, from 2 to 9, set by updateCameraDistance.
     */
    int reach;
    public static int instanceCount;

    public BossSnake(float[] position, MatrixNode player) {
        this.mapOffsetX = 56;
        this.mapOffsetZ = 56;
        this.followDistance = 2.0f;
        this.turnState = -1;
        this.cameraHeight = 7.0f;
        this.reach = 9;
        ++BossSnake.instanceCount;
        this.player = player;
        this.position = position;
        // Tile grid indexed as [row][column] in isBlocked and updateCameraDistance.
        this.collisionMap = ModelCache.loader.loadTileMap("/POT.tt");
        this.mouth = new MatrixNode(ResourceLoader.loadNode("/7s_Mouth.m3g"));
        this.mouth.rotate(180.0f, 0.0f, 1.0f, 0.0f);
        this.mouth.setPosition(-2.0f, 6.37f, 56.0f);
        this.symbol = new MatrixNode(ResourceLoader.loadNode("/7s_Symbol.m3g"));
        this.symbol.scale(3.0f, 3.0f, 3.0f);
        this.symbol.setPosition(0.0f, -10.0f, 0.0f);
        this.player.updateFromNode();
        this.player.rotate(180.0f, 0.0f, 1.0f, 0.0f);
    }

    public final void update() {
        // Tests the position reached by the previous handleMotion call, so a blocked tile undoes
        // that move before any camera work.
        if (this.isBlocked(this.position[3], this.position[11])) {
            this.restorePosition();
        }
        // Strike on levels other than 10: the mouth tilts 1 degree per frame and the look-at point
        // closes 2% of its remaining gap each frame, so z goes 2, 3.16, 4.30 and on toward 60.
        if (this.attacking && GameScreen.level != 10) {
            ++this.animTicks;
            this.symbol.setPosition(-2.0f, 21.0f, 2.0f);
            this.mouth.rotate(1.0f, 1.0f, 0.0f, 0.0f);
            this.strikeX += (4.0f - this.strikeX) * 0.02f;
            this.strikeY += (4.0f - this.strikeY) * 0.02f;
            this.strikeZ += (60.0f - this.strikeZ) * 0.02f;
            GameScene.controller.lookAt(this.strikeX, this.strikeY, this.strikeZ);
            // After 85 frames following resumes, so GameScreen calls handleMotion again.
            if (this.animTicks > 85) {
                this.cameraFollows = true;
                this.attacking = false;
            }
            // Returning here keeps the follow camera below from overriding the strike view.
            return;
        }
        // On level 10 attacking is not cleared and there is no return, so the camera code below
        // still runs; once past 85 frames each update sets level 11, and a pending restart
        // switches the game to state 2.
        if (GameScreen.level == 10 && this.attacking) {
            ++this.animTicks;
            this.cameraFollows = true;
            if (this.animTicks > 85) {
                Hud.state = 3;
                GameScreen.level = 11;
                ModelCache.sound.play();
                if (GameScreen.restartPending) {
                    GameScreen.restartPending = false;
                    Game.levelReady = false;
                    Game.state = 2;
                    Game.switchState();
                }
            }
            // For the first 10 frames the symbol shows above the stage; then it moves far below
            // and child 0 of the model with id 12, the stage GameScreen loads for these levels,
            // sinks 0.1 per frame.
            if (this.animTicks < 10) {
                this.symbol.setPosition(-2.0f, 21.0f, 2.0f);
            } else {
                this.symbol.setPosition(-2.0f, -100.0f, 2.0f);
                ModelCache.getChild(12, 0).translate(0.0f, -0.1f, 0.0f);
            }
        }
        // A positive turnState fixes the camera at a set spot looking at the player at height 12;
        // each case returns, skipping the follow camera.
        if (this.turnState > 0) {
            if (this.turnState == 2) {
                GameScene.controller.teleport(12.0f, 32.0f, -5.0f);
                GameScene.controller.lookAt(this.position[3], 12.0f, this.position[11]);
                return;
            }
            if (this.turnState == 8) {
                GameScene.controller.teleport(10.0f, 32.0f, -15.0f);
                GameScene.controller.lookAt(this.position[3], 12.0f, this.position[11]);
                return;
            }
            if (this.turnState == 9) {
                GameScene.controller.teleport(10.0f, 22.0f, -45.0f);
                GameScene.controller.lookAt(this.position[3], 12.0f, this.position[11]);
                return;
            }
            if (this.turnState == 10) {
                GameScene.controller.teleport(-10.0f, 32.0f, -20.0f);
                GameScene.controller.lookAt(this.position[3], 12.0f, this.position[11]);
                return;
            }
        } else {
            // Closes frameMillis * 0.005 of the gap to reach: from 2 with reach 9 and 50 ms
            // frames, 2 + 7 * 0.25 = 3.75. Above 200 ms the factor passes 1 and the distance goes
            // past reach.
            this.followDistance += (this.reach - this.followDistance) * GameScene.frameMillis * 0.005f;
            GameScene.controller.followTarget(this.position[3], this.position[7] + this.cameraHeight, this.position[11], this.position[2], this.position[10], this.followDistance);
            if (this.cameraHeight < 8.0f) {
                GameScene.controller.lookAt(this.position[3], this.position[7], this.position[11]);
            }
        }
    }

    // Moves the player back to the last position saved before a move.
    private void restorePosition() {
        this.player.setPosition(this.posX, this.posY, this.posZ);
    }

    /**
     * Returns true when (x, z) is outside the grid or on a blocking tile; it also sets the height
     * in position[7], turnState and canStrike, and may change the level. Codes are tested in
     * sequence, so a tile's height change happens before the later blocking test.
     */
    private boolean isBlocked(final float x, final float z) {
        final int col = (int) ((x + this.mapOffsetX) * 0.25f);
        final int row = (int) ((z + this.mapOffsetZ) * 0.25f);
        // Bounds are x in [-53, 49) and z in [-49, 53); the row and column are used only after
        // this passes.
        if (x < -53.0f || x >= 49.0f || z < -49.0f || z >= 53.0f) {
            return true;
        }
        // Code 0 is ground: height 3 and the follow camera.
        if (this.collisionMap[row][col] == 0) {
            this.position[7] = 3.0f;
            this.turnState = -1;
        }
        if (this.collisionMap[row][col] == 1) {
            return true;
        }
        if (this.collisionMap[row][col] == 6) {
            return true;
        }
        // Codes 2, 8, 9 and 10 set height 11 if already at 9 or above, else 5, and select the
        // matching fixed camera; code 11 sets the height only.
        if (this.collisionMap[row][col] == 2) {
            if (this.position[7] >= 9.0f) {
                this.position[7] = 11.0f;
            } else {
                this.position[7] = 5.0f;
            }
            this.turnState = 2;
        }
        if (this.collisionMap[row][col] == 8) {
            if (this.position[7] >= 9.0f) {
                this.position[7] = 11.0f;
            } else {
                this.position[7] = 5.0f;
            }
            this.turnState = 8;
        }
        if (this.collisionMap[row][col] == 9) {
            if (this.position[7] >= 9.0f) {
                this.position[7] = 11.0f;
            } else {
                this.position[7] = 5.0f;
            }
            this.turnState = 9;
        }
        if (this.collisionMap[row][col] == 10) {
            if (this.position[7] >= 9.0f) {
                this.position[7] = 11.0f;
            } else {
                this.position[7] = 5.0f;
            }
            this.turnState = 10;
        }
        if (this.collisionMap[row][col] == 11) {
            if (this.position[7] >= 9.0f) {
                this.position[7] = 11.0f;
            } else {
                this.position[7] = 5.0f;
            }
        }
        // Codes 3, 4 and 5 raise the player only if already above 3: from 5, tile 3 gives 7 and
        // tile 4 then 9; from 11, tile 3 gives 13 and tile 4 then 15; tile 5 gives 17.
        if (this.collisionMap[row][col] == 3 && this.position[7] > 3.0f) {
            if (this.position[7] >= 10.0f) {
                this.position[7] = 13.0f;
            } else {
                this.position[7] = 7.0f;
            }
        }
        if (this.collisionMap[row][col] == 4 && this.position[7] > 3.0f) {
            if (this.position[7] >= 12.0f) {
                this.position[7] = 15.0f;
            } else {
                this.position[7] = 9.0f;
            }
        }
        // Code 5 is the only tile that allows a strike; any other clears canStrike.
        if (this.collisionMap[row][col] == 5 && this.position[7] > 3.0f) {
            this.position[7] = 17.0f;
            this.canStrike = true;
            if (GameScreen.level == 10) {
                this.turnState = 12;
            }
        } else {
            this.canStrike = false;
        }
        // At height 3 codes 3, 4 and 5 were not raised, so they block; they can be entered only
        // from a raised tile.
        if ((this.collisionMap[row][col] == 3 || this.collisionMap[row][col] == 4 || this.collisionMap[row][col] == 5) && this.position[7] < 4.0f) {
            return true;
        }
        // Code 7 ends the level: 3 goes to 4, 5 to 6 and 7 to 8; other levels keep their number
        // here.
        if (this.collisionMap[row][col] == 7) {
            Hud.state = 3;
            if (GameScreen.level == 3) {
                GameScreen.level = 4;
            } else if (GameScreen.level == 5) {
                GameScreen.level = 6;
            } else if (GameScreen.level == 7) {
                GameScreen.level = 8;
            }
            ModelCache.sound.play();
            if (GameScreen.restartPending) {
                Game.levelReady = false;
                Game.state = 2;
                Game.switchState();
                GameScreen.restartPending = false;
            }
        }
        return false;
    }

    /**
     * Applies one frame of input from a key bit mask: only the first set move bit among 0x1, 0x2,
     * 0x40 and 0x80 moves the player, and turning by 0x4 or 0x8 is added on top. Each move first
     * saves the position so restorePosition can undo it.
     */
    @Override
    public final void handleMotion(int delta, final int keys) {
        if ((keys & 0x1) != 0x0) {
            this.posX = this.position[3];
            this.posY = this.position[7];
            this.posZ = this.position[11];
            // Backward speed is delta/150 against delta/250 forward, so a 50 ms frame moves 0.333
            // backward or 0.2 forward.
            this.player.moveBackward(delta / 150.0f);
            this.player.animFrame += delta;
            // Walking loops frames 2001 to 3000: 2990 plus a delta of 50 gives 3040, which wraps
            // to 2001.
            if (this.player.animFrame > 3000 || this.player.animFrame < 2000) {
                this.player.animFrame = 2001;
            }
            if (this.turnState < 0) {
                this.updateCameraDistance();
            }
        } else if ((keys & 0x2) != 0x0) {
            this.posX = this.position[3];
            this.posY = this.position[7];
            this.posZ = this.position[11];
            this.player.moveForward(delta / 250.0f);
            this.player.animFrame += delta;
            if (this.player.animFrame > 3000 || this.player.animFrame < 2000) {
                this.player.animFrame = 2001;
            }
            if (this.turnState < 0) {
                this.updateCameraDistance();
            }
        } else if ((keys & 0x40) != 0x0) {
            this.posX = this.position[3];
            this.posY = this.position[7];
            this.posZ = this.position[11];
            this.player.strafeLeft(delta / 300.0f);
            this.player.animFrame += delta;
            // Strafing left loops frames 1000 to 2000; strafing right below loops 0 to 1000.
            if (this.player.animFrame > 2000 || this.player.animFrame < 1000) {
                this.player.animFrame = 1000;
            }
            if (this.turnState < 0) {
                this.updateCameraDistance();
            }
        } else if ((keys & 0x80) != 0x0) {
            this.posX = this.position[3];
            this.posY = this.position[7];
            this.posZ = this.position[11];
            this.player.strafeRight(delta / 300.0f);
            this.player.animFrame += delta;
            if (this.player.animFrame > 1000 || this.player.animFrame < 0) {
                this.player.animFrame = 0;
            }
            if (this.turnState < 0) {
                this.updateCameraDistance();
            }
        }
        if ((keys & 0x4) != 0x0) {
            this.player.rotateY(delta / 25.0f);
            if (this.turnState < 0) {
                this.updateCameraDistance();
            }
        } else if ((keys & 0x8) != 0x0) {
            this.player.rotateYInverse(delta / 25.0f);
            if (this.turnState < 0) {
                this.updateCameraDistance();
            }
        }
        // With no keys held and neither flag set, the idle animation loops 8501 to 10501.
        if (keys == 0 && !this.flying && !this.grounded) {
            this.player.animFrame += delta;
            if (this.player.animFrame > 10501 || this.player.animFrame < 8501) {
                this.player.animFrame = 8501;
            }
            if (this.turnState < 0) {
                this.updateCameraDistance();
            }
        }
        this.player.node.animate(this.player.animFrame);
    }

    @Override
    public final void onKey(final int keyCode) {
        switch (keyCode) {
            case -6:
            case Canvas.KEY_STAR: {
                // animTicks is reset only here, so once a strike has run past 85 frames this guard
                // stays false for this object; GameScreen builds a new BossSnake on each level
                // load.
                if (!this.attacking && this.animTicks < 85 && this.canStrike) {
                    this.strikeX = -2.0f;
                    this.strikeY = 21.0f;
                    this.strikeZ = 2.0f;
                    this.attacking = true;
                    // With following off GameScreen stops calling handleMotion until update ends
                    // the strike.
                    this.cameraFollows = false;
                    this.animTicks = 0;
                    GameScene.controller.teleport(this.position[3] + 20.0f, this.position[7] + 12.0f, this.position[11] + 20.0f);
                    break;
                }
                break;
            }
            case Canvas.KEY_NUM1: {
                break;
            }
        }
    }

    /**
     * Walks probe points 3 to 9 steps along the facing and stops at the first outside the box or
     * on code 1, setting reach to the step before it: a wall at step 5 gives reach 4 and
     * cameraHeight 7.5. The box here is x in [-43, 49), z in [-49, 43).
     */
    private void updateCameraDistance() {
        float probeX = 0.0f;
        float probeZ = 0.0f;
        int step = 3;
        while (step < 10) {
            probeX = this.position[3] + this.position[2] * step;
            probeZ = this.position[11] + this.position[10] * step;
            final int col = (int) ((probeX + this.mapOffsetX) * 0.25f);
            final int row = (int) ((probeZ + this.mapOffsetZ) * 0.25f);
            if (probeX < -43.0f || probeX >= 49.0f || probeZ < -49.0f || probeZ >= 43.0f || this.collisionMap[row][col] == 1) {
                this.reach = step - 1;
                this.cameraHeight = 7.5f;
                break;
            }
            this.cameraHeight = 7.0f;
            ++step;
        }
        // No hit leaves step at 10, so reach returns to its full 9.
        if (step == 10) {
            this.reach = 9;
        }
    }

    @Override
    public final void render() {
        // GameScreen.render draws the player and stage; this draws only the boss parts.
        this.mouth.render();
        this.symbol.render();
    }

    @Override
    public final void reset() {
        // Default start, replaced for levels 3, 7 and 10; level 5 keeps the same spot.
        this.player.setPosition(-2.0f, 3.0f, -34.0f);
        if (GameScreen.level == 3) {
            this.player.setPosition(-3.0f, 3.0f, 38.0f);
        }
        if (GameScreen.level == 5) {
            this.player.setPosition(-2.0f, 3.0f, -34.0f);
        } else if (GameScreen.level == 7) {
            this.player.setPosition(-40.0f, 3.0f, 0.0f);
        } else if (GameScreen.level == 10) {
            this.player.setPosition(-3.0f, 3.0f, 38.0f);
        }
        ModelCache.sound.stop();
        this.player.applyMatrix(GameScene.controller);
        // Identity comes first because rotate adds to the current pose and strikes tilt the mouth
        // each frame; this restores the constructor pose.
        this.mouth.setIdentity();
        this.mouth.rotate(180.0f, 0.0f, 1.0f, 0.0f);
        this.mouth.setPosition(-2.0f, 6.37f, 56.0f);
        this.attacking = false;
        GameScreen.restartPending = false;
    }
}
