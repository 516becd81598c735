/*
 * Runs one maze level: a grid of tile codes drives walls, pits, slides, collectibles, switches and
 * a rope puzzle, while input moves the player's matrix and the camera trails behind. Each update
 * sways boards once they are triggered and calls canMoveTo on the current position. It rolls the
 * player back to the saved posX/posY/posZ when a wall or the edge is reported, spins two hazard
 * pieces, then eases the camera distance. handleMotion saves that rollback point before each move
 * and runs the jump that onKey starts; reset undoes tile edits and piece offsets.
 */
import javax.microedition.lcdui.Canvas;

public final class MazeActor extends GameObject {

	/**
	 * Tile codes indexed [z][x]; each cell covers 4 world units via (coord + 52) * 0.25, so
	 * coordinates in [-51, 51) map to 0 to 25.
	 */
	private byte[][] tiles;
	private MatrixNode player;
	private MatrixNode symbolNode, ropeNode;
	/**
	 * Read by index as a row-major matrix: 3, 7 and 11 are x, y and z, and 2 and 10 are the x and
	 * z of the third column, used as the facing direction.
	 */
	private float[] position;
	private float distSq, nextDistSq, swingVelX, swingVelZ, moveVelX, moveVelZ;
	private int swayTimer = 0, collectedCount = 0, hitCount;
	private int ropeTimer, moveStep = 0, spinAngle;
	private float swayStep = 0, swayOffset = 0;
	private boolean onPlatform, triggerFlag, inSpecialMove;
	/**
	 * pendingTile is the child index given to ModelCache.getChild(10, ...) for a piece being
	 * raised, or -1 when none; lastTile is the code found on the previous check.
	 */
	private byte lastTile, pendingTile = -1;
	/**
	 * cameraHeight is 7, or 7.5 while a wall blocks the camera probe.
	 */
	private float cameraDistance = 2f, cameraHeight = 7f;
	int reach = 9;

	// Main gameplay instance.
	// It takes care of game physics and steps through game.
	public MazeActor(float[] position, MatrixNode player) {

		this.player = player;
		this.position = position;

		// Maze tiles.
		tiles = ModelCache.loader.loadTileMap("/9.tt");

		// Finishing symbol
		symbolNode = new MatrixNode(ResourceLoader.loadNode("/7s_Symbol.m3g"));
		symbolNode.setPosition(-2, 3, -2);
		symbolNode.scale(2, 2, 2);
		symbolNode.rotate(90, 0, 1, 0);

		// RopeSkull
		ropeNode = new MatrixNode(ResourceLoader.loadNode("/7s_RopeSkull.m3g"));
		ropeNode.setPosition(-11, 4, 44);
		ropeNode.rotate(90, 0, 1, 0);

	}

	public final void update() {

		if (triggerFlag)
			sway();

		// canMoveTo returns true only for a wall or leaving the maze, so only then is the move
		// undone.
		if (canMoveTo(position[3], position[11]))
			restorePosition();

		// When all four items are collected, the exit tile is set.
		if (collectedCount == 4) {
			// Runs on every update once all four are held, so piece 16 keeps rising 0.05 per
			// frame.
			tiles[12][12] = 10;
			ModelCache.getChild(10, 16).translate(0, 0.05f, 0);
		}

		spin();

		if (GameScreen.healthValue == 0)
			GameScreen.gameOver = true;

		// This is math that makes camera to follow around, searching for clear path at given range.
		cameraDistance += (reach - cameraDistance)
				* GameScene.frameMillis * 0.005f;
		// With frameMillis 40 the easing factor is 0.2, so distance 2 heading for reach 9 becomes
		// 3.4, then 4.52.
		GameScene.controller.followTarget(position[3], position[7]
				+ cameraHeight, position[11], position[2], position[10],
				cameraDistance);
		if (cameraHeight < 8f)
			GameScene.controller.lookAt(position[3], position[7], position[11]);
	}

	// 2 of maze floor pieces keep rotating. Touching them at the wrong angle hurts the player.
	private void spin() {

		// The phase runs 0 to 360 and back to 0 over 37 updates; the hazard windows below are
		// 20-70 and 290-340.
		spinAngle += 10;
		if (spinAngle > 360)
			spinAngle = 0;

		ModelCache.getChild(10, 19).postRotate(10, -1, 0, 0);
		ModelCache.getChild(10, 20).postRotate(10, 1, 0, 0);

		// Blade near x = 4 beyond z = -35: standing within half a unit during its window costs 10
		// health and shoves the player 1.5 units to their side, and x exactly 4 is not shoved.
		if ((position[11] < -35) && (position[3] < 4.5f) && (position[3] > 3.5f)
				&& (spinAngle < 75 && spinAngle > 10)) {

			if (GameScreen.healthValue > 0)
				GameScreen.healthValue -= 10;
			if (position[3] < 4f)
				position[3] -= 1.5f;
			else if (position[3] > 4f)
				position[3] += 1.5f;
		}

		if ((position[11] < -35) && (position[3] < -19.5f)
				&& (position[3] > -20.5f) && (spinAngle < 345 && spinAngle > 285)) {

			if (GameScreen.healthValue > 0)
				GameScreen.healthValue -= 10;
			if (position[3] < -20f)
				position[3] -= 1.5f;
			else if (position[3] > -20f)
				position[3] += 1.5f;
		}

	}

	private void restorePosition() {
		// Moves the player back to the last saved position.
		player.setPosition(posX, posY, posZ);

	}

	/**
	 * Applies the effect of the tile under (x, z); returns true only for a wall or the maze edge,
	 * and records lastTile only on the false path.
	 */
	private boolean canMoveTo(float x, float z) {
		// Cleared on every check, so movement keys are blocked and jumping allowed only while the
		// latest check found a slide.
		inSpecialMove = false;

		// Maze position from world coordinates.
		int xt = (int) ((x + 52f) * 0.25f);
		// E.g. x = 4 gives (56 * 0.25) = 14.
		int zt = (int) ((z + 52f) * 0.25f);

		// Return true if user moves outside of maze.
		if ((position[3] < -51) || (position[3] >= 51)
				|| (position[11] < -51) || (position[11] >= 51)) {
			// The bounds test runs before tiles is indexed; the player returns to the saved x and
			// z at ground height 3 with any jump cancelled.
			flying = false;
			grounded = false;
			player.animFrame = 0;
			position[3] = posX;
			position[7] = 3f;
			posY = 3f;
			position[11] = posZ;
			return true;

		}

		// MAZE TILE EVENTS
		// Plain floor keeps the player at ground height.
		if (tiles[zt][xt] == 0)
			position[7] = 3f;

		// Walls push the player back.
		if (tiles[zt][xt] == 1) {
			// Cancels a jump and any switch-raise count, leaving the rollback to update.
			flying = false;
			grounded = false;
			player.animFrame = 0;
			posY = 3f;
			position[7] = 3f;
			moveStep = 0;
			return true;

		}

		// Fall through maze tile.
		if (tiles[zt][xt] == 4) {
			// A swinging board under the player, flagged by sway, stops the fall.
			if (!onPlatform) {

				// Stop any jump once the fall begins.
				if (position[7] < 3.2f) {
					flying = false;
					grounded = false;
				}

				// Stop following the player once below ground level.
				if (position[7] < 3f) {
					cameraFollows = false;
					player.animFrame = 0;
				}

				// Drops 1 per check; from height 3, y passes -12 after 16 checks and the game
				// ends.
				position[7] -= 1;
				GameScene.controller.lookAt(position[3], position[7],
						position[11]);
				GameScene.controller.rotate(-3f, 1, 0, 0);
				if (position[7] < -12)
					GameScreen.gameOver = true;
			}

		}

		// Tiles 5 and 2 slide the player along the z axis.
		if ((tiles[zt][xt] == 5)) {
			// The camera stays detached when the player arrives from a pit tile.
			inSpecialMove = true;
			if (lastTile == 4)
				cameraFollows = false;
			else
				cameraFollows = true;
			if (!flying) {
				player.animFrame = 12501;
				player.node.animate(player.animFrame);
			}
			// A world-space push of 0.9 along +z and 0.1 down per check; plain floor afterwards
			// resets y to 3.
			player.translate(0, -0.1f, 0.9f);
			updateCameraDistance();
		}

		if (tiles[zt][xt] == 2) {
			inSpecialMove = true;
			if (lastTile == 4)
				cameraFollows = false;
			else
				cameraFollows = true;
			if (!flying) {
				player.animFrame = 12501;
				player.node.animate(player.animFrame);
			}
			player.translate(0, -0.1f, -0.9f);
			updateCameraDistance();
		}

		// Collectible items.
		if (tiles[zt][xt] == 12) {
			// Clearing the tile makes each item count once; codes 12 to 15 together bring
			// collectedCount to 4.
			position[7] += 1;
			ModelCache.getChild(10, 1).translate(0, -0.9f, 0);
			tiles[zt][xt] = 0;
			collectedCount++;
		}

		if (tiles[zt][xt] == 13) {
			position[7] += 1;
			ModelCache.getChild(10, 15).translate(0, -0.9f, 0);
			tiles[zt][xt] = 0;
			collectedCount++;
		}

		if (tiles[zt][xt] == 14) {
			position[7] += 1;
			ModelCache.getChild(10, 2).translate(0, -0.9f, 0);
			tiles[zt][xt] = 0;
			collectedCount++;
		}

		if (tiles[zt][xt] == 15) {
			position[7] += 1;
			ModelCache.getChild(10, 0).translate(0, -0.9f, 0);
			tiles[zt][xt] = 0;
			collectedCount++;
		}

		// Switch tiles open two wall tiles and raise another maze piece.
		if (tiles[zt][xt] == 6) {
			// Opens two wall cells, starts the swinging boards and queues piece 7; the switch
			// itself becomes floor.
			position[7] += 1;
			ModelCache.getChild(10, 10).translate(0, -0.9f, 0);
			tiles[16][18] = 0;
			tiles[15][18] = 0;
			moveStep = 2;
			triggerFlag = true;
			tiles[zt][xt] = 0;
			pendingTile = 7;
		} else if (tiles[zt][xt] == 7) {
			position[7] += 1;
			ModelCache.getChild(10, 12).translate(0, -0.9f, 0);
			tiles[18][9] = 0;
			tiles[18][10] = 0;
			pendingTile = 6;
			moveStep = 2;
			tiles[zt][xt] = 0;
		} else if (tiles[zt][xt] == 8) {
			position[7] += 1;
			ModelCache.getChild(10, 13).translate(0, -0.9f, 0);
			tiles[9][7] = 0;
			tiles[10][7] = 0;
			moveStep = 2;
			pendingTile = 9;
			tiles[zt][xt] = 0;
		} else if (tiles[zt][xt] == 9) {
			position[7] += 1;
			ModelCache.getChild(10, 14).translate(0, -0.9f, 0);
			tiles[7][15] = 0;
			tiles[7][16] = 0;
			moveStep = 2;
			pendingTile = 8;
			tiles[zt][xt] = 0;
		}

		// moveStep runs from 2 to 5, so the queued piece rises 2 per check over four checks, 8
		// units in all, the first in the switch's own call.
		if (moveStep < 6 && pendingTile > -1) {
			ModelCache.getChild(10, pendingTile).translate(0, 2, 0);
			moveStep++;
		} else {
			moveStep = 0;
			pendingTile = -1;
		}

		// Standing near the rope skull and facing it pulls the rope.
		if (tiles[zt][xt] == 16) {

			distSq = (position[3] + 11f) * (position[3] + 11f)
					+ (position[11] - 44f) * (position[11] - 44f);

			// Steps the same distance against the third column; a tiny nextDistSq means the player
			// faces the skull. E.g. at (-11, 46) with entries 2 and 10 at 0 and 1, z1 is 44 and
			// nextDistSq is 0.
			float x1 = position[3] - position[2] * (float) Math.sqrt(distSq);
			float z1 = position[11] - position[10] * (float) Math.sqrt(distSq);
			nextDistSq = (x1 + 11f) * (x1 + 11f) + (z1 - 44f)
					* (z1 - 44f);

			if (distSq < 1)
				restorePosition();

			// Needs distSq < 6 (about 2.45 units), facing the skull, and fewer than four pulls.
			if (distSq < 6f && nextDistSq < 0.05f && hitCount < 4) {

				// Too close: push the player back.
				if (distSq < 1)
					restorePosition();
				else {

					cameraFollows = false;
					player.animFrame += GameScene.frameMillis;

					// Lower the rope skull and the maze piece beside it.
					if (player.animFrame > 6600 && player.animFrame < 7200) {
						// During frames 6600-7200 the skull drops 0.5 per check and piece 5 drops
						// 1 for at most four checks per pull.
						ropeNode.translate(0, -0.5f, 0);

						if (ropeTimer < 4) {
							ModelCache.getChild(10, 5).translate(0, -1, 0);
							ropeTimer++;
						}
					}

					// Start the next pull.
					if (player.animFrame > 7999) {
						// Past 7999 a pull is counted and the cycle restarts at 6600.
						hitCount++;
						player.animFrame = 6600;
						ropeTimer = 0;
					}

					// After three pulls the pit row becomes floor.
					if (hitCount == 3) {

						// Setting 4 fails the hitCount < 4 test, so the reward runs once until
						// reset.
						hitCount = 4;

						cameraFollows = true;
						player.animFrame = 0;

						tiles[25][11] = 0;
						tiles[25][12] = 0;
						tiles[25][13] = 0;
						tiles[25][14] = 0;
						tiles[25][15] = 0;
					}

					if (player.animFrame >= 8000)
						player.animFrame = 8100;
					// Entry from any lower frame is lifted to 6400, from which frame time climbs
					// toward 6600.
					if (player.animFrame <= 6400)
						player.animFrame = 6400;

					player.node.animate(player.animFrame);

				}

			}
		}

		// Keep the player off the rope skull.
		if (tiles[zt][xt] == 17) {

			distSq = (position[3] + 11f) * (position[3] + 11f)
					+ (position[11] - 44f) * (position[11] - 44f);

			if (distSq < 1)
				restorePosition();

		}

		// Reaching the exit tile with all items collected ends the level.
		if (tiles[zt][xt] == 10 && collectedCount == 4) {
			symbolNode.setVisible(false);
			Hud.state = 2;
			GameScreen.level = 10;

			ModelCache.sound.play();
			// The Game state switch happens only when a restart was requested.
			if (GameScreen.restartPending) {
				GameScreen.restartPending = false;
				Game.levelReady = false;
				Game.state = 2;
				Game.switchState();
			}

		}
		// Read by the slide tiles on the next check.
		lastTile = tiles[zt][xt];
		return false;
	}

	public final void handleMotion(int step, int directions) {

		// A jump moves the player's model through the air.
		if (flying) {
			// Saving every airborne position lets a wall hit roll the player back to the last
			// point of the jump.
			posX = position[3];
			posY = position[7];
			posZ = position[11];
			// In air
			if (grounded) {
				// Impact to the ground
				if (position[7] <= fallSpeed) {
					// fallSpeed serves as landing height; the landing animation plays until past
					// 5950, then the jump ends at frame 6000.
					position[7] = fallSpeed;
					player.animFrame += step * 2;
					if (player.animFrame > 5950) {
						flying = false;
						grounded = false;
						player.animFrame = 6000;
					}

				}
				// Falling down
				else {
					player.translate(swingVelX * 0.1f, -1, swingVelZ * 0.06f);
					if (player.animFrame < 5200)
						player.animFrame += step / 2f;
				}
			}
			// Rising up
			else {
				// After the wind-up reaches 4800 the player rises 1.6 per call: from 3 it goes to
				// 4.6 and 6.2, then 6.2 > 6 flips to falling while one more rise reaches 7.8.
				if (position[7] > fallSpeed + 3f)
					grounded = true;
				if (player.animFrame < 4800)
					player.animFrame += step;
				else {
					player.translate(moveVelX * 0.1f, 1.6f, moveVelZ * 0.1f);
					if (player.animFrame < 5000)
						player.animFrame += step / 6;
				}

			}
			player.node.animate(player.animFrame);
			updateCameraDistance();
			// Skips key-driven movement during a jump.
			return;
		}

		// MOVEMENT DIRECTIONS

		// Backward
		if ((directions & 1) != 0 && !inSpecialMove) {
			// Each move first saves the position that canMoveTo's wall result restores; the
			// else-if chain runs at most one move per call.
			posX = position[3];
			posY = position[7];
			posZ = position[11];
			// Backward moves 0.0067 per unit of step, against 0.004 forward and 0.0034 sideways;
			// the walk animation loops in 2001-3000.
			player.moveBackward(step * 0.0067f);
			player.animFrame += step;
			if (player.animFrame > 3000 || player.animFrame < 2000)
				player.animFrame = 2001;
			updateCameraDistance();

		}
		// Forward
		else if ((directions & 2) != 0 && !inSpecialMove) {
			posX = position[3];
			posY = position[7];
			posZ = position[11];
			player.moveForward(step * 0.004f);
			player.animFrame += step;
			if (player.animFrame > 3000 || player.animFrame < 2000)
				player.animFrame = 2001;
			updateCameraDistance();

		}
		// Left
		else if ((directions & 64) != 0 && !inSpecialMove) {
			posX = position[3];
			posY = position[7];
			posZ = position[11];
			player.strafeLeft(step * 0.0034f);
			player.animFrame += step;
			if (player.animFrame > 2000 || player.animFrame < 1000)
				player.animFrame = 1000;
			updateCameraDistance();

		}
		// Right
		else if ((directions & 128) != 0 && !inSpecialMove) {
			posX = position[3];
			posY = position[7];
			posZ = position[11];
			player.strafeRight(step * 0.0034f);
			player.animFrame += step;
			if (player.animFrame > 1000 || player.animFrame < 0)
				player.animFrame = 0;
			updateCameraDistance();

		}

		// Turning
		if ((directions & 4) != 0 && !inSpecialMove) {
			// Turning combines with any move, 0.04 degrees per unit of step.
			player.rotateY(step * 0.04f);
			updateCameraDistance();

		} else if ((directions & 8) != 0 && !inSpecialMove) {
			player.rotateYInverse(step * 0.04f);
			updateCameraDistance();
		}

		// Stand still
		if (directions == 0 && !flying && !grounded && !inSpecialMove) {
			// Idle animation loops in 8501-10501 when nothing else is active.
			player.animFrame += step;
			if (player.animFrame > 10501 || player.animFrame < 8501)
				player.animFrame = 8501;
			updateCameraDistance();
		}

		player.node.animate(player.animFrame);

	}

	public final void onKey(int keyCode) {

		switch (keyCode) {
		case -7: // right soft key
			if (GameScreen.gameOver) {
				reset();

				GameScreen.gameOver = false;
				GameScreen.healthValue = 100;
				cameraFollows = true;

			}
			return;

		case -6: // left soft key
		case Canvas.KEY_NUM0:
			// A jump starts only on a slide and not mid-air; launch velocity is 10 times the
			// negated x and z of the third column, the fall drift twice that, and the wind-up
			// begins at frame 4500.
			if (!flying && inSpecialMove) {

				moveVelX = -10 * player.getElement(2);
				moveVelZ = -10 * player.getElement(10);
				swingVelX = 2f * moveVelX;
				swingVelZ = 2f * moveVelZ;
				flying = true;
				player.animFrame = 4500;

			}
			return;

		case -5:
			return;

		case Canvas.KEY_NUM1:
			return;
		}
	}

	// render both skull and symbol
	public final void render() {
		symbolNode.render();
		ropeNode.render();
	}

	// Fake physics math for swing boards.
	private void sway() {

		// Steps +0.8 for timer 0-29 and -0.8 for 30-59, so swayOffset climbs to 24 and returns to
		// 0 every 60 calls.
		if (swayTimer < 30)
			swayStep = 0.8f;
		if (swayTimer >= 30)
			swayStep = -0.8f;

		ModelCache.getChild(10, 4).translate(swayStep, 0, 0);
		ModelCache.getChild(10, 3).translate(-swayStep, 0, 0);

		swayOffset += swayStep;

		// The first board is centred at x = 26 + swayOffset for z 0 to 8; within 2 units of it,
		// and while the camera follows, the player is carried by the same step, and onPlatform
		// blocks the pit fall.
		if ((position[3] < (26 + swayOffset + 2))
				&& (position[3] > (26 + swayOffset - 2))
				&& (position[11] < 8) && (position[11] > 0) && cameraFollows) {

			posX = position[3];
			posZ = position[11];

			position[3] += swayStep;
			onPlatform = true;
			updateCameraDistance();

		} else if ((position[3] < (50 - swayOffset + 2))
				&& (position[3] > (50 - swayOffset - 2))
				&& (position[11] > -16) && (position[11] < -8) && cameraFollows) {

			// The second board mirrors it at x = 50 - swayOffset for z -16 to -8.
			posX = position[3];
			posZ = position[11];

			position[3] += -swayStep;
			onPlatform = true;
			updateCameraDistance();

		} else
			onPlatform = false;

		swayTimer++;
		if (swayTimer == 60)
			swayTimer = 0;

	}

	// Steps along the view direction to find how far the camera can back off
	// before a wall or the maze edge is hit.
	private void updateCameraDistance() {

		float x1 = 0, z1 = 0;
		int i;

		// Probes 3 to 9 units along the third column's x and z; the first blocked probe at i sets
		// reach to i - 1, so a wall 5 units out gives 4.
		for (i = 3; i < 10; i++) {

			x1 = position[3] + i * position[2];
			z1 = position[11] + i * position[10];

			if ((x1 < -51) || (x1 >= 51) || (z1 < -51)
					|| (z1 >= 51)
					|| tiles[(int) ((z1 + 52f) * 0.25f)][(int) ((x1 + 52f) * 0.25f)] == 1) {

				reach = i - 1;
				cameraHeight = 7.5f;
				break;
			} else
				cameraHeight = 7f;

		}
		// Only a loop that finds no block ends with i = 10.
		if (i == 10)
			reach = 9;

	}

	// Reset game world.
	public final void reset() {

		hitCount = 0;
		swayTimer = 0;
		swayStep = 0;
		swayOffset = 0;
		player.setIdentity();

		ModelCache.sound.stop();

		player.animFrame = 0;
		player.setPosition(5, 3, 10);
		player.applyMatrix(GameScene.controller);

		grounded = false;
		flying = false;
		inSpecialMove = false;
		pendingTile = -1;
		collectedCount = 0;
		ropeTimer = 0;
		fallSpeed = 3f;

		// Zeroing pieces 0 to 17 undoes every sink, raise and sway offset, matching swayOffset 0.
		ModelCache.getChild(10, 0).setTranslation(0, 0, 0);
		ModelCache.getChild(10, 1).setTranslation(0, 0, 0);
		ModelCache.getChild(10, 2).setTranslation(0, 0, 0);
		ModelCache.getChild(10, 3).setTranslation(0, 0, 0);
		ModelCache.getChild(10, 4).setTranslation(0, 0, 0);
		ModelCache.getChild(10, 5).setTranslation(0, 0, 0);
		ModelCache.getChild(10, 6).setTranslation(0, 0, 0);
		ModelCache.getChild(10, 7).setTranslation(0, 0, 0);
		ModelCache.getChild(10, 8).setTranslation(0, 0, 0);
		ModelCache.getChild(10, 9).setTranslation(0, 0, 0);
		ModelCache.getChild(10, 10).setTranslation(0, 0, 0);
		ModelCache.getChild(10, 11).setTranslation(0, 0, 0);
		ModelCache.getChild(10, 12).setTranslation(0, 0, 0);
		ModelCache.getChild(10, 13).setTranslation(0, 0, 0);
		ModelCache.getChild(10, 14).setTranslation(0, 0, 0);
		ModelCache.getChild(10, 15).setTranslation(0, 0, 0);
		ModelCache.getChild(10, 16).setTranslation(0, 0, 0);
		ModelCache.getChild(10, 17).setTranslation(0, 0, 0);

		ropeNode.setPosition(-11, 4, 44);

		tiles[7][20] = 12;
		tiles[23][10] = 16;
		tiles[20][17] = 15;
		tiles[19][5] = 13;
		tiles[5][5] = 14;

		tiles[13][12] = 9;
		tiles[12][13] = 8;
		tiles[11][12] = 7;
		tiles[12][11] = 6;

		tiles[25][11] = 4;
		tiles[25][12] = 4;
		tiles[25][13] = 4;
		tiles[25][14] = 4;
		tiles[25][15] = 4;

		tiles[16][18] = 1;
		tiles[15][18] = 1;
		tiles[18][9] = 1;
		tiles[18][10] = 1;
		tiles[9][7] = 1;
		tiles[10][7] = 1;
		tiles[7][15] = 1;
		tiles[7][16] = 1;

		// The exit stays walled until update reopens it with four items.
		tiles[12][12] = 1;

		GameScreen.restartPending = false;

	}

}
