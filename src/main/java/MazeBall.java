/*
 * Runs one maze level on a tile grid. Each update animates the diamond and six crushers,
 * classifies the player's tile through checkTile, then applies free fall, the slide or the pickup
 * effect, and finally steers the follow camera. handleMotion turns key bits into moves, jumps and
 * animation frames, and onKey starts a jump or retries after game over. The player's location is
 * read from the position array (x, y, z at elements 3, 7, 11; facing x and z at 2 and 10).
 * posX/posY/posZ keep the location from the start of the last handleMotion so an out-of-bounds
 * step can be undone. restHeight is the height the player settles to, and most branches depend on
 * it.
 */
import javax.microedition.lcdui.Canvas;

/**
 * The water set: crushers, lifts, jumps and the slide to the centre, with the follow camera.
 */
public final class MazeBall extends GameObject {
    /** Puts the player and the level back for a retry without leaving the level. */
    public void reset() {
        // Parks the effect far below the level at -200, -500, 200 and clears its frame so the next
        // pickup plays it from the start.
        effectActive = false;

        effect.animFrame = 0;
        effect.setPosition(-200.0f, -500.0f, 200.0f); // effect pos


        effect.setVisible(true);
        // Rebuilds the player transform from identity at x 28, z 33, y 39, which matches the
        // restHeight set below.
        player.setIdentity();
        player.setPosition(28.0f, 39.0F, 33.0f);
        player.applyMatrix(GameScene.controller);

        player.animFrame = 0;
        falling = false;
        restHeight = 39;
        sliding = false;
        flying = false;
        grounded = false;
        phase = 0;
        // Puts the pickup tile back at row 2, column 22, because collecting it in checkTile
        // overwrites the cell with 7.
        tileMap[2][22] = 12; // diamond
        // Fallback x/z for slideDown if the player leaves the bounds before any slide frame has
        // been recorded.
        savedX = 0.25f;
        savedZ = 0.25f;
        diamond.setVisible(true);
        ModelCache.sound.stop();

        // Cleared so the finish branch in slideDown does not switch state until the flag is set
        // again.
        GameScreen.restartPending = false;

    }

   
    /**
     * position is stored by reference, not copied, so every read here sees the array's current
     * contents.
     */
    public MazeBall(float[] position, MatrixNode player) {

        this.player = player;
        this.position = position;

        // checkTile indexes this grid as [tileZ][tileX] and compares the cell values against its
        // tile codes.
        tileMap = ModelCache.loader.loadTileMap("/8.tt");

        
        diamond = new MatrixNode(ResourceLoader.loadNode("/7s_Diamond.m3g"));
        diamond.setPosition(42.0f, 39.0f, -34.0f);

        // Crushers 0, 2 and 3 start at y 36, the lower turning point in animateCrushers, and
        // crusher 1 starts at 60, the upper one; crusher 1 also moves opposite, so it stays out of
        // phase with the others.
        crushers[0] = new MatrixNode(ResourceLoader.loadNode("/7s_Crusher.m3g"));
        crushers[0].setPosition(28.0f, 36.0f, 8.0f);

        crushers[1] = new MatrixNode(ResourceLoader.loadNode("/7s_Crusher.m3g"));
        crushers[1].setPosition(28.0f, 60.0f, -8.0f);

        crushers[2] = new MatrixNode(ResourceLoader.loadNode("/7s_Crusher.m3g"));
        crushers[2].setPosition(28.0f, 36.0f, -24.0f);

        crushers[3] = new MatrixNode(ResourceLoader.loadNode("/7s_Crusher.m3g"));
        crushers[3].setPosition(-28.0f, 36.0f, -20.0f);

        // The last two come from ModelCache child 11, 0 and act as lifts for tiles 10 and 11 in
        // checkTile, where the player is held 39 above them.
        crushers[4] = new MatrixNode(ModelCache.getChild(11, 0));
        crushers[4].setPosition(0.0f, 0.0f, 16.0f);

        crushers[5] = new MatrixNode(ModelCache.getChild(11, 0));
        crushers[5].setPosition(0.0f, 0.0f, 32.0f);

        
        effect = new MatrixNode(ResourceLoader.loadNode("/7s_Effect.m3g"));


    
    }

    public final void update() {

        // Crushers move before checkTile runs, so collisions are tested against this frame's
        // crusher heights.
        diamond.animFrame += GameScene.frameMillis;
        diamond.node.animate(diamond.animFrame);

        animateCrushers();
        // checkTile returns true only outside the bounds; the move from handleMotion is then
        // rewound and the camera reach recomputed.
        if (!falling && checkTile(position[3], position[11])) {
          
            restorePosition();
            updateReach();
        } else if (falling && !sliding) {

            // Free fall drops 2 units per frame while the camera sinks 0.7 and closes 3% of its
            // x/z distance to 0, 0.
            position[7] -= 2.0F;
            GameScene.controller.translate((0.0f - GameScene.controller.getElement(3)) * 0.03f, -0.7F, (0.0f - GameScene.controller.getElement(11)) * 0.03f);
            GameScene.controller.lookAt(position[3], position[7], position[11]);
            // Below y 4 the fall ends at y 3; phase counts frames spent here, the frame is clamped
            // to at least 11900 and advanced, and past 12400 the game ends. Following stops so the
            // camera holds still.
            if (position[7] < 4.0F) {
                grounded = true;
                flying = false;
                position[7] = 3.0F;
                phase++;
                player.animFrame += GameScene.frameMillis;
                if (player.animFrame < 11900) {
                    player.animFrame = 11900;
                }
                player.node.animate(player.animFrame);
                if (player.animFrame > 12400) {
                    GameScreen.gameOver = true;
                }

                cameraFollows = false;

            }
        } else if (sliding) {
            slideDown();
            // Recorded each slide frame so slideDown can put the player back here if a later frame
            // leaves the bounds.
            savedX = position[3];
            savedZ = position[11];
        }



        // The effect runs for about 2000 ms of summed frame time and is then hidden and parked.
        if (effectActive) {
            if (effect.animFrame > 2000) {
                effectActive = false;
                effect.setPosition(-200.0f, -500.0f, 200.0f);
                effect.setVisible(false);
            }
            effect.animFrame += GameScene.frameMillis;
            effect.setPosition(position[3], position[7], position[11]);
            effect.node.animate(effect.animFrame);
        }


        if (cameraFollows) {
            // Eases the camera distance toward reach by frameMillis * 0.005 of the gap: at 20 ms
            // frames that is 10%, so from 2 toward 9 the distance becomes 2.7 after one frame.
            cameraBlend += (reach - cameraBlend) * GameScene.frameMillis * 0.005F;
            // The camera sits cameraBlend units from the player along a facing blended 40% toward
            // the player's, raised by cameraLift.
            GameScene.controller.followTarget(position[3], position[7] + cameraLift, position[11],
                    position[2], position[10], cameraBlend);
            // cameraLift only takes the values 7 and 7.5, so the camera is re-aimed at the player
            // on every following frame.
            if (cameraLift < 8.0F) {
                GameScene.controller.lookAt(position[3], position[7], position[11]);
            }

        }

    }

    private void restorePosition() {

        // Uses the location captured at the start of handleMotion, so exactly the last input step
        // is undone.
        player.setPosition(posX, posY, posZ);
    }

    private void slideDown() {
       // Leaving the bounds while sliding snaps the player back to the x/z recorded by update on
       // the previous slide frame.
       if (position[3] < -46 || position[3] > 46 || position[11] < -42 || position[11] > 42) {
       	player.setPosition(savedX, posY, savedZ);
                      }
        // Sinks 1 unit per frame until restHeight, which checkTile sets to 3 when the slide
        // starts.
        if (position[7] > restHeight) {
            position[7] -= 1.0f;
        }
        // A slide that is ever above 25 sets phase to 50; if that slide later drops below 12 the
        // game ends.
        if (position[7] > 25) {
            phase = 50;
        } else if (phase == 50 && position[7] < 12) {
            GameScreen.gameOver = true;
        }

        // Standing within 4 units of the centre on x and z, at or below restHeight, completes the
        // level; the state switch runs only when restartPending is set and clears it at once, so
        // it happens a single time.
        if (position[3] > -4 && position[3] < 4 &&
                position[11] > -4 &&
                position[11] < 4 && position[7] <= restHeight) {

            Hud.state = 4;

            GameScreen.level = 9;
            ModelCache.sound.play();

            if (GameScreen.restartPending) {
                Game.levelReady = false;
                GameScreen.restartPending = false;
                Game.state = 2;
                Game.switchState();
            }

        }



    }

    // Converts world x/z to tile coordinates and applies the tile's effect.
    // Returns true when the player is outside the maze bounds.
    private boolean checkTile(float inX, float inZ) {
       
        // Maps world x from -48 and z from -44 onto 4-unit tiles: x 28 gives (28 + 48) * 0.25 = 19
        // and z 33 gives 19.25, truncated to 19.
        tileX = (int) ((inX + 48.0f) * 0.25f);
        tileZ = (int) ((inZ + 44.0f) * 0.25f);

        // Outside ±46 on x or ±42 on z the jump state and animation are cleared; tile 7 restores
        // height 39, tile 0 drops the player, and true is returned so update rewinds the move.
        if (this.position[3] < -46 || this.position[3] > 46 || this.position[11] < -42 || this.position[11] > 42) {
            flying = false;
            grounded = false;
            player.animFrame = 0;
            if (tileMap[tileZ][tileX] == 7) {
                posY = 39.0f;
                this.position[7] = 39.0f;
            }
            // Drops 2 units per call until 12 below restHeight, then ends the game; with
            // restHeight 39 that is once y falls under 27.
            if (tileMap[tileZ][tileX] == 0) {

                this.position[7] -= 1.0f;
                GameScene.controller.translate((0.0f - GameScene.controller.getElement(3)) * 0.03f, -0.7F, (0.0f - GameScene.controller.getElement(11)) * 0.03f);
                GameScene.controller.lookAt(this.position[3], this.position[7], this.position[11]);
                if (this.position[7] < restHeight - 12) {
                    GameScreen.gameOver = true;
                } else {
                    this.position[7] -= 1.0f;
                }
            }
            return true;
        } else {

            // Tiles 2, 3, 4 and 8 each pair with a crusher. If the crusher's y is at or below
            // player y + 3 and the player was already on that tile last frame, the player is
            // crushed: frames clamp to at least 11900, the game ends past 12400, following stops,
            // and the early return keeps lastTile unchanged. Entering under a low crusher during a
            // jump starts a fall instead.
            if (tileMap[tileZ][tileX] == 2) {//crusher_1
                if (crushers[0].getPositionY() <= this.position[7] + 3 && lastTile == 2) {
                    if (this.position[7] < 39) {
                        this.position[7] -= 0.5f;
                    }
                    player.animFrame += GameScene.frameMillis;
                    if (player.animFrame < 11900) {
                        player.animFrame = 11900;
                    }
                    player.node.animate(player.animFrame);
                    if (player.animFrame > 12400) {
                        GameScreen.gameOver = true;
                    }

                    cameraFollows = false;
                    return false;
                } else if (crushers[0].getPositionY() <= this.position[7] + 3 && flying) {
                    falling = true;
                    flying = false;
                    grounded = false;
                    GameScene.controller.translate((0.0f - GameScene.controller.getElement(3)) * 0.03f, -0.7F, (0.0f - GameScene.controller.getElement(11)) * 0.03f);
                    GameScene.controller.lookAt(this.position[3], this.position[7], this.position[11]);
                }
            }
            if (tileMap[tileZ][tileX] == 3) {//crusher_2
                if (crushers[1].getPositionY() <= this.position[7] + 3 && lastTile == 3) {

                    if (this.position[7] < 39) {
                        this.position[7] -= 0.5f;

                    }
                    cameraFollows = false;
                    player.animFrame += GameScene.frameMillis;
                    if (player.animFrame < 11900) {

                        player.animFrame = 11900;
                    }
                    player.node.animate(player.animFrame);
                    if (player.animFrame > 12400) {

                        GameScreen.gameOver = true;



                    }

                    return false;

                } else if (crushers[1].getPositionY() <= this.position[7] + 3 && flying) {

                    falling = true;
                    flying = false;
                    grounded = false;

                }
            }

            if (tileMap[tileZ][tileX] == 4) {//crusher_3
                if (crushers[2].getPositionY() <= this.position[7] + 3 && lastTile == 4) {

                    if (this.position[7] < 39) {
                        this.position[7] -= 0.5f;

                    }
                    cameraFollows = false;
                    // This crusher also pins y to restHeight on each call, overriding the 0.5 sink
                    // just above.
                    this.position[7] = restHeight;
                    player.animFrame += GameScene.frameMillis;
                    if (player.animFrame < 11900) {
                        player.animFrame = 11900;
                    }

                    player.node.animate(player.animFrame);
                    if (player.animFrame > 12400) {

                        GameScreen.gameOver = true;



                    }
                    return false;

                } else if (crushers[2].getPositionY() <= this.position[7] + 3 && flying) {

                    falling = true;
                    flying = false;
                    grounded = false;

                }
            }

            if (tileMap[tileZ][tileX] == 8) {//crusher_4
                if (crushers[3].getPositionY() <= this.position[7] + 3 && lastTile == 8) {

                    if (this.position[7] < 39) {
                        this.position[7] -= 0.5f;
                    }

                    cameraFollows = false;
                    player.animFrame += GameScene.frameMillis;
                    if (player.animFrame < 11900) {
                        player.animFrame = 11900;
                    }
                    player.node.animate(player.animFrame);
                    if (player.animFrame > 12400) {

                        GameScreen.gameOver = true;


                    }

                    return false;

                } else if (crushers[3].getPositionY() <= this.position[7] + 3 && flying) {

                    falling = true;
                    flying = false;
                    grounded = false;


                }
            }

            // If the lift is more than 38 below the player, the player rides it at lift y + 39 and
            // that becomes the rest height. If the lift's y is above player y - 39 when the player
            // steps on from another tile, a fall starts.
            if (tileMap[tileZ][tileX] == 10) {//crusher_5
                if (crushers[4].getPositionY() < this.position[7] - 38) {
                    this.position[7] = crushers[4].getPositionY() + 39;
                    restHeight = this.position[7];
                    updateReach();
                } else if (crushers[4].getPositionY() > this.position[7] - 39 && lastTile != 10) {
                    falling = true;
                    flying = false;
                    grounded = false;
                }
            }
            // While more than 40 above this lift the player descends 1 per call toward lift y +
            // 39; otherwise they are pinned there.
            if (tileMap[tileZ][tileX] == 11) {
                if (crushers[5].getPositionY() + 40 < this.position[7]) {
                    restHeight = crushers[5].getPositionY() + 39;
                    this.position[7] -= 1.0f;
                } else {
                    this.position[7] = crushers[5].getPositionY() + 39;
                    restHeight = this.position[7];
                    updateReach();
                }
            }
            // Stepping off tile 11 onto tile 0 starts the slide with rest height 3; update then
            // calls slideDown instead of free fall.
            if (tileMap[tileZ][tileX] == 0 && lastTile == 11) {
                restHeight = 3.0f;
                sliding = true;
                falling = true;
                return false;
            }
            // Stepping off tile 10 onto tile 0 drops the player and starts a fall unless a jump is
            // in progress.
            if (tileMap[tileZ][tileX] == 0 && lastTile == 10) {

                this.position[7] -= 1.0f;

                if (!flying) {
                    falling = true;
                }


                GameScene.controller.translate((0.0f - GameScene.controller.getElement(3)) * 0.03f, -0.7F, (0.0f - GameScene.controller.getElement(11)) * 0.03f);
                GameScene.controller.lookAt(this.position[3], this.position[7], this.position[11]);
            }
            // These tile-0 checks run in sequence: once this one sets restHeight to 39, a player
            // at or below 39 also enters the next one in the same call.
            if (tileMap[tileZ][tileX] == 0 && this.position[7] >= restHeight) {
                if (!flying) {
                    this.position[7] -= 1.0f;
                }
                restHeight = 39.0f;
                GameScene.controller.translate((0.0f - GameScene.controller.getElement(3)) * 0.03f, -0.7F, (0.0f - GameScene.controller.getElement(11)) * 0.03f);
                GameScene.controller.lookAt(this.position[3], this.position[7], this.position[11]);
            }
            // restHeight 0 keeps this branch active on later calls: the player sinks 1 per call,
            // and below y 4 lands at 0 and plays frames 11900 to 12400 until game over.
            if (tileMap[tileZ][tileX] == 0 && this.position[7] <= restHeight) {

                this.position[7] -= 1.0f;
                restHeight = 0;
                flying = false;
                cameraFollows = false;
                GameScene.controller.translate((0.0f - GameScene.controller.getElement(3)) * 0.03f, -0.7F, (0.0f - GameScene.controller.getElement(11)) * 0.03f);

                GameScene.controller.lookAt(this.position[3], this.position[7], this.position[11]);

                if (this.position[7] < 4.0F) {
                    grounded = true;
                    this.position[7] = 0.0f;

                    player.animFrame += GameScene.frameMillis;
                    if (player.animFrame < 11900) {
                        player.animFrame = 11900;
                    }
                    player.node.animate(player.animFrame);
                    if (player.animFrame > 12400) {
                        GameScreen.gameOver = true;
                    }
                    return false;
                }
            }

            if (tileMap[tileZ][tileX] == 7 && !flying) {
                this.position[7] = 39.0F;
            }
            // Pickup hides the diamond, restarts the effect, raises nextLevel, refills health, and
            // rewrites the cell to 7 so it fires once.
            if (tileMap[tileZ][tileX] == 12) {

                diamond.setVisible(false);
                effect.animFrame = 0;

                effectActive = true;
                GameScreen.nextLevel++;
                GameScreen.healthValue = 100;
                tileMap[tileZ][tileX] = 7;


            }
            // Records the tile only on calls that reach the end; the early returns above keep the
            // previous tile.
            lastTile = tileMap[tileZ][tileX];



        }
        return false;
    }

    public final void handleMotion(int dT, int keys) {
        // Snapshot for restorePosition, taken before any movement in this call.
        posX = position[3];
        posY = position[7];
        posZ = position[11];
        // While flying, grounded marks the descent. Rising: frames advance to 4800, then each call
        // moves by aim * 0.1 with y + 1.2. Descending starts more than 3 above restHeight, moves
        // by flight * 0.1 with y - 1, and on reaching restHeight the frame advances until past
        // 5950, when the jump ends at frame 6000. Keys are ignored until then.
        if (flying) {
            if (grounded) {
                if (position[7] <= restHeight) {
                    position[7] = restHeight;
                    player.animFrame += dT * 2;
                    if (player.animFrame > 5950) {
                        flying = false;
                        grounded = false;
                        player.animFrame = 6000;
                    }
                } else {

                    player.translate(flightX * 0.1f, -1.0f, flightZ * 0.1f);
                    if (player.animFrame < 5200) {
                        player.animFrame += dT / 2.0f;
                    }
                }
            } else {
                if (position[7] > restHeight + 3)
                {
                    grounded = true;
                }
                if (player.animFrame < 4800) {
                    player.animFrame += dT;
                } else {

                    player.translate(aimX * 0.1f, 1.2f, aimZ * 0.1f);
                    if (player.animFrame < 5000) {
                        player.animFrame += dT / 6;
                    }
                }
            }
            player.node.animate(player.animFrame);
            updateReach();
            return;
        }
        // Key bits: 1 back, 2 forward, 64 strafe left, 128 strafe right; only the first set bit in
        // that order moves, at 0.005, 0.004 or 0.0034 per ms (0.08 forward at dT 20), each looping
        // its own frame window. Turning with bits 4 and 8 is checked separately.
        if ((keys & 1) != 0) {
            player.moveBackward(dT * 0.005f);
            player.animFrame += dT;
            if (player.animFrame > 3000 || player.animFrame < 2000) {
                player.animFrame = 2001;
            }
            updateReach();
        } else if ((keys & 2) != 0) {
            player.moveForward(dT * 0.004f);
            player.animFrame += dT;
            if (player.animFrame > 3000 || player.animFrame < 2000) {
                player.animFrame = 2001;
            }
            updateReach();
        } else if ((keys & 64) != 0) {
            player.strafeLeft(dT * 0.0034f);
            player.animFrame += dT;
            if (player.animFrame > 2000 || player.animFrame < 1000) {
                player.animFrame = 1000;
            }
            updateReach();
        } else if ((keys & 128) != 0) {
            player.strafeRight(dT * 0.0034f);
            player.animFrame += dT;
            if (player.animFrame > 1000 || player.animFrame < 0) {
                player.animFrame = 0;
            }
            updateReach();
        }

        if ((keys & 4) != 0) {
            player.rotateY(dT * 0.04f);
            updateReach();
        } else if ((keys & 8) != 0) {
            player.rotateYInverse(dT * 0.04f);
            updateReach();
        }
        // With no keys and no jump, frames loop in the 8501 to 10501 window.
        if (keys == 0) {
            if (!flying && !grounded) {
                player.animFrame += dT;
                if (player.animFrame > 10501 || player.animFrame < 8501) {
                    player.animFrame = 8501;
                }
            }
        }

        player.node.animate(player.animFrame);
    }

    public final void onKey(int code) {
        switch (code) {
            // Retry after game over restores the level and camera following.
            case -7:
                if (GameScreen.gameOver) {
                    reset();
                    GameScreen.gameOver = false;
                    cameraFollows = true;
                }
                break;

            case -6:
            case Canvas.KEY_NUM0:
                // A jump needs y above 8. aim is the negated facing elements 2 and 10 scaled by 10
                // and used while rising; flight doubles it for the descent. Frame 4500 lies inside
                // the rising window in handleMotion.
                if (!flying && position[7] > 8.0f) {
                    aimX = (-player.getElement(2) * 10.0F);
                    aimZ = (-player.getElement(10) * 10.0F);
                    flightX = (aimX * 2.0f);
                    flightZ = (aimZ * 2.0f);
                    flying = true;
                    player.animFrame = 4500;
                }

                break;

   

            case -5:
                break;

            case Canvas.KEY_NUM1:
                break;
        }

    }

    private void updateReach() {
        float rX = 0.0f;
        float rZ = 0.0F;
        int reachStep;
        // Steps 3 to 9 units along the facing; the first point outside ±46/±42 (upper edges
        // excluded) sets reach one step short and lifts the camera to 7.5. Example: at x 40 facing
        // +x, step 6 reaches 46, so reach becomes 5. If every step stays inside, reach is 9.
        for (reachStep = 3; reachStep < 10; reachStep++) {
            rX = position[3] + position[2] * reachStep;
            rZ = position[11] + position[10] * reachStep;
            if (rX < -46 || rX >= 46 || rZ < -42 || rZ >= 42) {
                reach = reachStep - 1;
                cameraLift = 7.5f;
                break;
            }
            cameraLift = 7.0f;
        }
        if (reachStep == 10) {
            reach = 9;
        }

    }

    public final void render() {


        diamond.render();

        crushers[0].render();
        crushers[1].render();
        crushers[2].render();
        crushers[3].render();
        crushers[4].render();
        crushers[5].render();


        effect.render();

    }

    private void animateCrushers() {

        // Only crusher 0 is tested, so all six share its cycle: moving up from 36 and down from 60
        // at frameMillis * 0.01 per frame (0.2 at 20 ms, 120 frames per stroke). Crushers 1 and 5
        // move opposite.
        if (crushers[0].getPositionY() <= 36) {
            crushOffset = GameScene.frameMillis * 0.01f;
        } else if (crushers[0].getPositionY() >= 60) {
            crushOffset = -GameScene.frameMillis * 0.01f;
        }
        crushers[0].translate(0.0f, crushOffset, 0.0f);
        crushers[1].translate(0.0f, -crushOffset, 0.0f);
        crushers[2].translate(0.0f, crushOffset, 0.0f);
        crushers[3].translate(0.0f, crushOffset, 0.0f);
        crushers[4].translate(0.0f, crushOffset, 0.0f);
        crushers[5].translate(0.0f, -crushOffset, 0.0f);
    }

    private MatrixNode player;
    private MatrixNode diamond;
    private MatrixNode effect;
    private float savedX, savedZ;
    private int phase = 0;
    private MatrixNode[] crushers = new MatrixNode[6];
    private float crushOffset = 0.0f;
    private float flightX, flightZ, aimX, aimZ;
    /**
     * restHeight is the height jumps land at and falls compare against; checkTile changes it per
     * tile.
     */
    private float restHeight = 39.0F, cameraLift = 7.0F;
    private boolean falling;
    private boolean sliding;
    private byte[][] tileMap;
    private boolean effectActive;
    /**
     * Tile code seen at the end of the previous checkTile call; crusher and lift rules compare
     * against it.
     */
    private int lastTile;
    private float cameraBlend = 2.0F;
    /**
     * Elements 3, 7, 11 are x, y, z and 2, 10 the facing used by the camera and updateReach.
     */
    float[] position;
    private int tileX, tileZ;
     /**
      * Free steps ahead of the player before the maze edge, from 2 to 9; cameraBlend eases toward
      * it.
      */
     int reach = 9;

}
