/*
 * Runs a two-phase level. In phase 0 the player crosses a strip of sweeping and rising flames and
 * fireboxes that cost health on contact. Riding the water lift down past z 18 switches to phase 1,
 * where the player chases a fireball across tile maps. update is the per-frame entry. It runs the
 * phase logic, eases the camera toward the distance scanForWall finds, and plays the gem effect.
 * handleMotion moves the player and saves the prior spot in posX/posY/posZ for reverting blocked
 * moves. In checkTileCollision, the goal box steps a stage machine keyed on goalsLeft and
 * levelIndex.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Group;

public final class FireChaseLevel extends GameObject {

	/**
	 * Squared horizontal player-to-fireball distance, refreshed each phase-1 frame; updateTarget
	 * uses its root as the aim length.
	 */
	private float distSq;
	/**
	 * True while the gem pickup effect plays; update clears it once the effect passes 2000 ms.
	 */
	private boolean collectingActive;
	/**
	 * Active grid indexed [row][column], with the row taken from z and the column from x; it
	 * aliases tileMapA, B or C, so writes land in that stored map.
	 */
	private byte tileMap[][];
	/**
	 * Cleared by a pit tile; while false, update stops driving the camera and checkTileCollision
	 * moves it instead.
	 */
	private boolean rising = true;
	/**
	 * Milliseconds since key 5 was pressed; handleMotion ends the arrow animation after 1000.
	 */
	private int holdTimer;
	private MatrixNode player;
	public static int stepCount;
	/**
	 * Cell under the player from the last checkTileCollision call.
	 */
	private int tileY, tileX;
	/**
	 * Current camera distance, eased toward reach every frame.
	 */
	private float followDistance = 2f;
	private float dz;
	private float dx;

	/**
	 * 0 is the flame course, 1 the fireball chase; only the water lift in update sets it to 1.
	 */
	private int phase;
	/**
	 * Drives the 10-call cycle in updateFlames; zeroed when phase 1 starts and in reset.
	 */
	private int frameCounter;
	/**
	 * Loaded once in the constructor; reset reloads B and C in phase 1 because stage switches and
	 * gem pickups write into them.
	 */
	private byte[][] tileMapA;
	private byte[][] tileMapB;
	private byte[][] tileMapC;
	/**
	 * World units per cell, 2 * offset / cell count; the first map gives 42 / 21 = 2 in x and 210
	 * / 35 = 6 in z.
	 */
	private float tileScaleX;
	private float tileScaleZ;
	/**
	 * Lock-on marker: placed above the fireball while aimed, parked at y -10 otherwise.
	 */
	private MatrixNode pointModel;
	public static MatrixNode symbolModel;
	private MatrixNode diamondModel;
	private int animTime;
	private boolean inputActive;
	/**
	 * Indices 3, 7 and 11 are read as the player's x, y and z, and 2 and 10 as the x and z of the
	 * direction the aim and wall scan step along.
	 */
	private float[] position;
	private float cameraHeight;
	private int minX, maxX, minZ, maxZ;
	/**
	 * Distance the camera eases toward: scanForWall sets it from 2 to 8 before a wall, or 9 when
	 * clear.
	 */
	int reach = 9;
	/**
	 * Half the map's extent in world units, added before dividing by the scale so the map centre
	 * sits at world 0; stage switches and reset change both offsets.
	 */
	private int tileOffsetZ = 105;
	private int tileOffsetX = 21;
	private Group group;
	private Fireball target;
	private float targetX, targetZ;
	/**
	 * z at which flames 0 and 1 sweep; updateFlames steps it through 98.5, 91.5 and 84.5, and it
	 * stays 0 until the first cycle ends.
	 */
	private float flameZ = 0;
	/**
	 * Matrix diagonal (elements 0, 5, 10) of flames[0] after placement; its y and z parts are
	 * reused when flames 0 to 4 get an x scale of 5.
	 */
	private float[] flameOrigin = new float[3];
	private float[] fireboxOrigin = new float[3];
	private float mapHeight = 35f;
	private float mapWidth = 21f;
	/**
	 * Drops by one per gem; the goal box branches on its even values 8, 6, 4, 2 and 0.
	 */
	public static int goalsLeft = 8;
	/**
	 * Slots 0, 5 and 6 show the right-fire model, 1 to 4 the left-fire model, and 7 to 12 the
	 * firebox; in phase 1, slot 7 circles the fireball.
	 */
	private MatrixNode[] flames = new MatrixNode[13];
	private float bobOffset = 0;
	private int flameStep = 0;
	private int descendCounter = 0;
	private float distSqTmp;
	/**
	 * Firebox contact radius squared, so contact within about 2.83 units.
	 */
	private float radiusSq = 8;
	private boolean hitFlag = false;
	private float hitX;
	private float hitZ;
	/**
	 * Stage marker: 1, 3, 5 and 7 mean a lift or turn is under way and the next goal-box call
	 * switches maps; 10 and 11 wait for more gems, and 10 also keeps the pit camera level.
	 */
	public static int levelIndex = 1;
	public static MatrixNode effectModel;
	private float targetDistSq;
	private boolean touchingTarget;

	public FireChaseLevel(float[] position, MatrixNode player) {
		this.player = player;
		this.position = position;
		// Found in cached model 1; handleMotion animates it with animTime.
		group = (Group) ModelCache.getModel(1).find(90226);
		ModelCache.loadModel(5, 6);
		target = new Fireball(this.position, ModelCache.getModel(6));
		pointModel = new MatrixNode(ResourceLoader.loadNode("/7s_Point.m3g"));
		pointModel.scale(8, 8, 8);
		pointModel.setPosition(0, -25, 0);
		MatrixNode rightFire = new MatrixNode(ResourceLoader.loadNode("/7s_Rfire.m3g"));
		// Each slot gets its own MatrixNode over the one loaded node, so the model loads once but
		// every copy is placed separately.
		flames[0] = new MatrixNode(rightFire.node);
		flames[5] = new MatrixNode(rightFire.node);
		flames[6] = new MatrixNode(rightFire.node);
		MatrixNode leftFire = new MatrixNode(ResourceLoader.loadNode("/7s_Lfire.m3g"));
		flames[1] = new MatrixNode(leftFire.node);
		flames[2] = new MatrixNode(leftFire.node);
		flames[3] = new MatrixNode(leftFire.node);
		flames[4] = new MatrixNode(leftFire.node);
		MatrixNode firebox = new MatrixNode(ResourceLoader.loadNode("/7s_Firebox.m3g"));
		flames[7] = new MatrixNode(firebox.node);
		flames[8] = new MatrixNode(firebox.node);
		flames[9] = new MatrixNode(firebox.node);
		flames[10] = new MatrixNode(firebox.node);
		flames[11] = new MatrixNode(firebox.node);
		flames[12] = new MatrixNode(firebox.node);
		pointModel.setPosition(target.getPositionX(), target.getPositionY() + 2, target.getPositionZ());
		flames[0].setPosition(8f, 4f, 98.5f);
		flames[1].setPosition(-8f, 4f, 98.5f);
		flames[2].setPosition(-8f, 4f, 72f);
		flames[3].setPosition(-8f, 4f, 45f);
		flames[4].setPosition(-8f, 4f, 29f);
		flames[5].setPosition(2f, 0f, 55f);
		flames[5].rotate(270, 0, 0, 1);
		flames[6].setPosition(-2f, 0f, 37f);
		flames[6].rotate(270, 0, 0, 1);
		flames[7].setPosition(3f, 2f, 73f);
		flames[7].rotate(180, 0, 1, 0);
		flames[8].setPosition(-3f, 2f, 67f);
		flames[9].setPosition(-3f, 2f, 53f);
		flames[10].setPosition(2.4f, 2f, 59f);
		flames[11].setPosition(3f, 2f, 43f);
		flames[12].setPosition(2.4f, 2f, 37f);
		// Elements 0, 5 and 10 are the diagonal of the 4x4 transform.
		flameOrigin[0] = flames[0].getElement(0);
		flameOrigin[1] = flames[0].getElement(5);
		flameOrigin[2] = flames[0].getElement(10);
		fireboxOrigin[0] = flames[7].getElement(0);
		fireboxOrigin[1] = flames[7].getElement(5);
		fireboxOrigin[2] = flames[7].getElement(10);
		flames[0].setScale(5f, flameOrigin[1], flameOrigin[2]);
		flames[1].setScale(5f, flameOrigin[1], flameOrigin[2]);
		flames[2].setScale(5f, flameOrigin[1], flameOrigin[2]);
		flames[3].setScale(5f, flameOrigin[1], flameOrigin[2]);
		flames[4].setScale(5f, flameOrigin[1], flameOrigin[2]);
		diamondModel = new MatrixNode(ResourceLoader.loadNode("/7s_Diamond.m3g"));
		diamondModel.setPosition(0, 50, -45);
		symbolModel = new MatrixNode(ResourceLoader.loadNode("/7s_Symbol.m3g"));
		symbolModel.rotate(90, 0, 1, 0);
		// With offset 21 and width 21 this is 2; with offset 105 and height 35 it is 6.
		tileScaleX = (2 * tileOffsetX) / mapWidth;
		tileScaleZ = (2 * tileOffsetZ) / mapHeight;
		tileMapA = ModelCache.loader.loadTileMap("/40.tt");
		tileMapB = ModelCache.loader.loadTileMap("/41.tt");
		tileMapC = ModelCache.loader.loadTileMap("/42.tt");
		// The flame course and the first chase area both use tileMapA.
		tileMap = tileMapA;
		effectModel = new MatrixNode(ResourceLoader.loadNode("/7s_Effect.m3g"));
	}

	public final void update() {

		// Checked every frame before the phase logic: the death animation clamps to at least 10800
		// and ends the game past 12490.
		if (GameScreen.healthValue == 0) {
			cameraFollows = false;
			player.animFrame += GameScene.frameMillis;
			if (player.animFrame < 10800) {
				player.animFrame = 10800;
			}
			if (player.animFrame > 12490) {
				GameScreen.gameOver = true;
			}
			player.node.animate(player.animFrame);
		}

		switch (phase) {
			case 0:
				updateFlames();
				checkTriggers();
				// Leaving x -4..4 or going beyond z 105 puts the player back at the spot
				// handleMotion saved.
				if (position[3] < -4f || position[3] > 4f || position[11] > 105f) {
					restorePosition();
				}
				// Between z 23 and 18, the lift rises 0.2 a frame for up to 50 frames (10 units).
				// At or below 18 it sinks 0.2 a frame and counts down, so a full ride down takes
				// 50 frames.
				if (player.getPositionZ() <= 23f) { //Water Lift
					if (player.getPositionZ() <= 18f) {
						cameraFollows = false;
						ModelCache.getChild(5, 3).translate(0, -0.2f, 0);
						descendCounter--;
						if (descendCounter <= 0) {
							// Row 21, columns 8 to 12 cover z 21..27 and x -5..5 at the first
							// map's scales, walling off the lift behind the player.
							tileMap[21][8] = 1;
							tileMap[21][9] = 1;
							tileMap[21][10] = 1;
							tileMap[21][11] = 1;
							tileMap[21][12] = 1;
							phase = 1;
							cameraFollows = true;
							frameCounter = 0;
							GameScene.controller.setPosition(0, position[7] + 6, 0);
							GameScene.controller.lookAt(position[3], position[7], position[11]);
						}
					} else
					if (descendCounter < 50) {
						cameraFollows = false;
						descendCounter++;
						ModelCache.getChild(5, 3).translate(0, 0.2f, 0);
					} else {
						cameraFollows = true;
					}
					flames[7].setScale(1, 0.8f, 1.6f); //bubble effect
				}
				scanForWall();
				break;
			case 1:

				// True within about 3.16 units horizontally (squared distance under 10).
				touchingTarget = ((target.getPositionX() - position[3]) * (target.getPositionX() - position[3]) + (target.getPositionZ() - position[11]) * (target.getPositionZ() - position[11])) < 10f;

				// A blocked or touching move is undone. Damage applies only when touching, while
				// alive and with more than one gem left.
				if (checkTileCollision() || touchingTarget) {
					player.setPosition(posX, posY, posZ);
					if (GameScreen.healthValue > 0 && goalsLeft > 1 && touchingTarget) {
						GameScreen.healthValue -= 4;
						if (GameScreen.healthValue < 0) {
							GameScreen.healthValue = 0;
						}
					}
				}
				if (GameScreen.healthValue > 0) {
					// The fireball freezes once health reaches zero.
					target.update(GameScene.frameMillis);
				}
				flames[7].setPosition(target.getPositionX(), target.getPositionY() - 2f, target.getPositionZ());	//Effect
				flames[7].rotate(10, 0, 1, 0);
				distSq = (position[3] - target.getPositionX()) * (position[3] - target.getPositionX()) + (position[11] - target.getPositionZ()) * (position[11] - target.getPositionZ());
				// 1000 is about 31.6 units; beyond that no lock is possible.
				if (distSq < 1000) {
					updateTarget();
				} else {
					locked = false;
					pointModel.setPosition(0, -10, 0);
				}
				diamondModel.animFrame += GameScene.frameMillis;
				diamondModel.node.animate(diamondModel.animFrame);
				break;
		}

		if (rising) {  // Main camera motion
			// The gap closes by frameMillis * 0.005 per frame: at 50 ms, distance 2 toward reach 9
			// becomes 2 + 7 * 0.25 = 3.75.
			followDistance += (reach - followDistance) * GameScene.frameMillis * 0.005f;
			GameScene.controller.followTarget(position[3], position[7] + 7f, position[11], position[2], position[10], followDistance);
			GameScene.controller.lookAt(position[3], position[7], position[11]);
		}

		if (collectingActive) {
			// Tested before advancing, so the effect stops on the first frame after its time
			// passes 2000.
			if (effectModel.animFrame > 2000) {
				collectingActive = false;
				effectModel.setPosition(-200, -500, 200);
				effectModel.setVisible(false);
			}
			effectModel.animFrame += GameScene.frameMillis;
			effectModel.setPosition(position[3], position[7], position[11]);
			effectModel.node.animate(effectModel.animFrame);
		}
	}

	private void restorePosition() {
		player.setPosition(posX, posY, posZ);
	}

	/**
	 * Projects a point along the facing direction at the fireball's distance. Facing (0, 1) at the
	 * origin with the fireball at (0, -10): root 10, aim (0, -10), so the squared miss is 0.
	 */
	private void updateTarget() {
		targetX = position[3] - position[2] * (float) Math.sqrt(distSq);
		targetZ = position[11] - position[10] * (float) Math.sqrt(distSq);
		targetDistSq = (targetX - target.getPositionX()) * (targetX - target.getPositionX()) + (targetZ - target.getPositionZ()) * (targetZ - target.getPositionZ());
		float heightDiff = target.getPositionY() - position[7];
		// Locks if the aim misses by under about 1.41 units and the fireball is at most 1.5 above
		// the player; any height below passes.
		if (targetDistSq < 2 && heightDiff < 1.5f) {
			lives = Fireball.cooldown;
			locked = true;
			pointModel.setPosition(target.getPositionX(), target.getPositionY() + 2, target.getPositionZ());
			// Copies the player's rotation terms times 8, matching the marker's scale of 8 so it
			// faces as the player does.
			pointModel.setElement(0, position[0] * 8f);
			pointModel.setElement(2, position[2] * 8f);
			pointModel.setElement(8, position[8] * 8f);
			pointModel.setElement(10, position[10] * 8f);
		} else {
			locked = false;
			pointModel.setPosition(0, -10, 0);
		}
	}

	private float animPhase = 0;
	/**
	 * Starts at frameMillis as read at construction, then counts calls in a 200-call cycle.
	 */
	private int flameTimer = GameScene.frameMillis;

	/**
	 * Animates the flame course one step per call; update calls it only in phase 0, and
	 * checkTriggers reads the positions it sets.
	 */
	private void updateFlames() {
		flameTimer++;
		flames[0].setPosition(8f - (4f * animPhase), 4f, flameZ);
		flames[1].setPosition(-8f + (4f * animPhase), 4f, flameZ);
		// Calls 0-49 slide flame 2 and raise flame 5, 50-99 slide flame 3 and raise flame 5,
		// 100-149 slide flame 4 and raise flame 6, and 150-199 raise flame 6 alone.
		if (flameTimer < 50) {
			flames[2].setPosition(-8f + (4f * animPhase), 4f, 72f);
			flames[5].setScale(flames[5].getElement(0), flames[5].getElement(5) + animPhase, flames[5].getElement(10));
			flames[5].setPosition(2f, 2f + (4f * animPhase), 55f);
		} else if (flameTimer < 100) {
			flames[3].setPosition(-8f + (4f * animPhase), 4f, 45f);
			flames[5].setScale(flames[5].getElement(0), flames[5].getElement(5) + animPhase, flames[5].getElement(10));
			flames[5].setPosition(2f, 2f + (4f * animPhase), 55f);
		} else {
			if (flameTimer < 150) {
				flames[4].setPosition(-8f + (4f * animPhase), 4f, 29f);
			}
			flames[6].setScale(flames[6].getElement(0), flames[6].getElement(5) + animPhase, flames[6].getElement(10));
			flames[6].setPosition(-2f, 2f + (4f * animPhase), 37f);
		}
		animPhase += 0.1f;
		if (flameTimer == 200) {
			flameTimer = 0;
		}
		// After about nine 0.1 steps, flameZ advances. Steps 0, 1-2, 3-5 give 98.5, 91.5, 84.5;
		// step 6 keeps 84.5 and wraps the counter to 0.
		if (animPhase >= 0.9f) {
			if (flameStep == 0) {
				flameZ = 98.5f;
			} else if (flameStep <= 2) {
				flameZ = 91.5f;
			} else if (flameStep <= 5) {
				flameZ = 84.5f;
			} else if (flameStep == 6) {
				flameStep = -1;
			}
			animPhase = 0;
			flameStep++;
			// Puts the rising flames back at y 0 and moves flames 2 to 4 to x -9, ready for the
			// next sweep.
			flames[5].setScale(0.048336f, -1f, 0f);
			flames[6].setScale(0.048336f, -1f, 0f);
			flames[2].setPosition(-9f, 4f, 72f);
			flames[3].setPosition(-9f, 4f, 45f);
			flames[4].setPosition(-9f, 4f, 29f);
			flames[5].setPosition(2f, 0f, 55f);
			flames[6].setPosition(-2f, 0f, 37f);
		}
		// bobOffset climbs for five calls and falls for five.
		if (frameCounter < 5) {
			bobOffset += 0.1f;
			frameCounter++;
		} else {
			bobOffset -= 0.1f;
			frameCounter++;
		}
		// This also zeroes animPhase every tenth call, so the two phase resets interleave.
		if (frameCounter == 10) {
			frameCounter = 0;
			animPhase = 0;
		}

	}

	/**
	 * Returns true only for out-of-bounds or wall cells; pit, goal and gem cells act by side
	 * effect and return false. At the first map's scales, x 0 and z 10 give column (0 + 21) / 2 =
	 * 10 and row (10 + 105) / 6 = 19.
	 */
	private boolean checkTileCollision() {
		tileX = (int) ((position[3] + tileOffsetX) / tileScaleX);
		tileY = (int) ((position[11] + tileOffsetZ) / tileScaleZ);
		// Half-open bounds set by reset or a stage switch; checked before the map is indexed.
		if (position[3] < minX || position[3] >= maxX || position[11] < minZ || position[11] >= maxZ) {
			return true;
		}
		if (tileMap[tileY][tileX] == 1) {
			return true;
		}
		// Pit: the player sinks 2 units a call and the camera glides 7% a call toward a corner
		// chosen by the sign of z.
		if (tileMap[tileY][tileX] == 4) {
			cameraFollows = false;
			rising = false;
			position[7] -= 2f;
			// In levelIndex 10 the camera moves only horizontally; otherwise it also eases toward
			// height 8.
			if (levelIndex == 10) {
				if (position[11] < 0f) {
					GameScene.controller.lookAt(position[3], position[7], position[11]);
					GameScene.controller.translate((18f - GameScene.controller.getElement(3)) * 0.07f, 0, (-18f - GameScene.controller.getElement(11)) * 0.07f);
				} else {
					GameScene.controller.lookAt(position[3], position[7], position[11]);
					GameScene.controller.translate((-18f - GameScene.controller.getElement(3)) * 0.07f, 0, (18f - GameScene.controller.getElement(11)) * 0.07f);
				}
			} else {
				if (position[11] < 0f) {
					GameScene.controller.lookAt(position[3], position[7], position[11]);
					GameScene.controller.translate((18f - GameScene.controller.getElement(3)) * 0.07f, (8f - GameScene.controller.getElement(7)) * 0.07f, (-18f - GameScene.controller.getElement(11)) * 0.07f);
				} else {
					GameScene.controller.lookAt(position[3], position[7], position[11]);
					GameScene.controller.translate((-18f - GameScene.controller.getElement(3)) * 0.07f, (8f - GameScene.controller.getElement(7)) * 0.07f, (18f - GameScene.controller.getElement(11)) * 0.07f);
				}
			}
			// At the bottom, y is held at 3 and the fall animation plays from 11900, ending the
			// game past 12400.
			if (position[7] < 4f) {
				position[7] = 3f;
				player.animFrame += GameScene.frameMillis;
				if (player.animFrame < 11900) {
					player.animFrame = 11900;	//fall seq
				}
				player.node.animate(player.animFrame);
				if (player.animFrame > 12400) {
					GameScreen.gameOver = true;
				}
			}
		}
		// Goal box: only within 0.8 of the map centre. Each branch tests goalsLeft first, so a
		// lift or turn repeats until done, then the next call's levelIndex branch switches maps.
		if (tileMap[tileY][tileX] == 2 && position[3] < 0.8f && position[3] > -0.8f && position[11] < 0.8f && position[11] > -0.8f) { //GoalBox
			if (goalsLeft == 8 && position[7] < 18f) {
				// From y 3, reaching 18 at 0.9 a call takes 17 calls.
				ModelCache.getChild(5, 0).translate(0, 0.9f, 0);
				position[7] += 0.9f;
				levelIndex = 1;
				scanForWall();
				cameraFollows = false;
			}
			else if (levelIndex == 1) { //Level2 change
				// Map C: x scale 138 / 23 = 6, z scale 38 / 19 = 2.
				tileMap = tileMapC;
				position[7] = 18f;
				ModelCache.getChild(5, 0).setTranslation(0, 15, 0);
				tileOffsetX = 69;
				tileOffsetZ = 19;
				mapWidth = 23f;
				mapHeight = 19f;
				tileScaleX = (2 * tileOffsetX) / mapWidth;
				tileScaleZ = (2 * tileOffsetZ) / mapHeight;
				minX = -74;
				maxX = 68;
				minZ = -20;
				maxZ = 18;
				stepCount = 0;
				levelIndex = 10;
				cameraFollows = true;
			}
			else if (goalsLeft == 6 && stepCount++ < 18) { //Rotary Stage
				ModelCache.getChild(5, 0).postRotate(5f, 0, 1, 0);
				player.rotate(5f, 0, 1, 0);
				scanForWall();
				cameraFollows = false;
				levelIndex = 3;
			}
			else if (levelIndex == 3) {
				tileMap = tileMapB;
				tileOffsetX = 19;
				tileOffsetZ = 69;
				mapWidth = 19f;
				mapHeight = 23f;
				tileScaleX = (2 * tileOffsetX) / mapWidth;
				tileScaleZ = (2 * tileOffsetZ) / mapHeight;
				minX = -20;
				maxX = 18;
				minZ = -74;
				maxZ = 68;
				levelIndex = 10;
				cameraFollows = true;
			}
			else if (goalsLeft == 4 && position[7] < 48f) { //Tower Stage
				ModelCache.getChild(5, 0).translate(0, 0.9f, 0);
				position[7] += 0.9f;
				scanForWall();
				levelIndex = 5;
				cameraFollows = false;
			}
			else if (levelIndex == 5) {
				position[7] = 48f;
				ModelCache.getChild(5, 0).setTranslation(0, 45, 0);
				tileMap = tileMapB;
				tileOffsetX = 19;
				tileOffsetZ = 69;
				mapWidth = 19f;
				mapHeight = 23f;
				tileScaleX = (2 * tileOffsetX) / mapWidth;
				tileScaleZ = (2 * tileOffsetZ) / mapHeight;
				minX = -20;
				maxX = 18;
				minZ = -74;
				maxZ = 68;
				stepCount = 0;
				levelIndex = 11;
				// Places a gem at row 3, column 9 of tileMapB; reset reloads that map.
				tileMap[3][9] = 5;
				cameraFollows = true;
			}
			else if (goalsLeft == 2 && stepCount++ < 18) { //Final Rotary Stage
				cameraFollows = false;
				ModelCache.getChild(5, 0).postRotate(5f, 0, 1, 0);
				player.rotate(5f, 0, 1, 0);
				scanForWall();
				levelIndex = 7;
			}
			else if (levelIndex == 7) {
				cameraFollows = true;
				tileMap = tileMapC;
				tileOffsetX = 69;
				tileOffsetZ = 19;
				mapWidth = 23f;
				mapHeight = 19f;
				tileScaleX = (2 * tileOffsetX) / mapWidth;
				tileScaleZ = (2 * tileOffsetZ) / mapHeight;
				minX = -74;
				maxX = 68;
				minZ = -20;
				maxZ = 18;
				levelIndex = 11;
			}
			// With every gem taken, the level ends: a pending restart switches game state here.
			if (goalsLeft == 0) {  // Reached Final Goal Block
				symbolModel.setVisible(false);
				Hud.state = 2;
				GameScreen.level = 5;
				ModelCache.sound.play();
				if (GameScreen.restartPending) {
					GameScreen.restartPending = false;
					Game.levelReady = false;
					Game.state = 2;
					Game.switchState();
				}
				return false;
			}
		}
		// Gem: the cell is cleared so it counts once; health rises by 32, capped at 100, so 50
		// becomes 82 and 80 becomes 100.
		if (tileMap[tileY][tileX] == 5) { //Gem tile
			tileMap[tileY][tileX] = 0;
			diamondModel.setVisible(false);
			effectModel.animFrame = 0;
			effectModel.setVisible(true);
			collectingActive = true;
			if (GameScreen.healthValue + 32 > 100) {
				GameScreen.healthValue = 100;
			} else {
				GameScreen.healthValue += 32;
			}
			goalsLeft--;
		}
		return false;
	}

	/**
	 * Bits 0x1, 0x2, 0x40 and 0x80 move forward, back, left and right, checked in that order, so
	 * one move per call at elapsed/100, /200, /300 and /300. The position is saved first so update
	 * can undo it.
	 */
	public final void handleMotion(int elapsed, int keys) {
		if ((keys & 0x0001) != 0) { //Moving fwd
			posX = position[3];
			posY = position[7];
			posZ = position[11];
			player.moveBackward(elapsed / 100f);
			player.animFrame += elapsed;
			// Keeps the frame inside its clip: 2990 + 50 = 3040 exceeds 3000, so it restarts at
			// 2001.
			if (player.animFrame > 3000 || player.animFrame < 2000) {
				player.animFrame = 2001;	//RunFwd
			}
			scanForWall();
		} else
		if ((keys & 0x0002) != 0) { //Moving back
			posX = position[3];
			posY = position[7];
			posZ = position[11];
			player.moveForward(elapsed / 200f);
			player.animFrame += elapsed;
			if (player.animFrame > 3000 || player.animFrame < 2000) {
				player.animFrame = 2001;
			}
			scanForWall();
		} else
		if ((keys & 0x0040) != 0) { //--Sidestep left
			posX = position[3];
			posY = position[7];
			posZ = position[11];
			player.strafeLeft(elapsed / 300f);
			player.animFrame += elapsed;
			if (player.animFrame > 2000 || player.animFrame < 1000) {
				player.animFrame = 1000;
			}
			scanForWall();
		} else
		if ((keys & 0x0080) != 0) { //--Sidestep right
			posX = position[3];
			posY = position[7];
			posZ = position[11];
			player.strafeRight(elapsed / 300f);
			player.animFrame += elapsed;
			if (player.animFrame > 1000 || player.animFrame < 0) {
				player.animFrame = 0;
			}
			scanForWall();
		}
		// Turning is checked apart from moving, so it can combine with a move; 50 ms turns by 2.
		if ((keys & 0x0004) != 0) { //--Pan
			player.rotateY(elapsed / 25f);
			scanForWall();
		} else if ((keys & 0x0008) != 0) { //--Pan
			player.rotateYInverse(elapsed / 25f);
			scanForWall();
		}
		// After key 5, the arrow clip plays in 3001..4001 for 1000 ms.
		if (inputActive) {
			if (animTime < 3001 || animTime > 4001) {
				animTime = 3001;		//Up Arrow Anim
			}
			animTime += elapsed;
			holdTimer += elapsed;
			if (holdTimer > 1000) {
				holdTimer = 0;
				inputActive = false;
			}
		}
		// Only with no keys does the idle clip 8501..10501 play.
		if (keys == 0) {     //--Idle Anim
			player.animFrame += elapsed;

			if (player.animFrame > 10501 || player.animFrame < 8501) {
				player.animFrame = 8501; //Idle
			}
			scanForWall();
		}
		player.node.animate(player.animFrame);
		group.animate(animTime);
	}

	/**
	 * Samples the map 3 to 9 units ahead along the facing direction to find how far back the
	 * camera can sit.
	 */
	private void scanForWall() {
		int step;
		for (step = 3; step < 10; step++) {
			float sampleX = position[3] + position[2] * step;
			float sampleZ = position[11] + position[10] * step;
			int col = (int) ((sampleX + tileOffsetX) / tileScaleX);
			int row = (int) ((sampleZ + tileOffsetZ) / tileScaleZ);
			// Bounds are tested before indexing. A wall or edge at step 5 sets reach to 4 and
			// cameraHeight to 7.5.
			if (col < 0 || col >= mapWidth || row < 0 || row >= mapHeight || tileMap[row][col] == 1) {
				reach = step - 1;
				cameraHeight = 7.5f;
				break;
			}
			cameraHeight = 7;
		}
		// Step 10 means every sample was clear.
		if (step == 10) {
			reach = 9;
		}
	}

	/**
	 * Key 5 or code -5 fires, the star key does nothing, and code -7 restarts after game over.
	 */
	public final void onKey(int keyCode) {
		switch (keyCode) {
			case -5:
			case Canvas.KEY_NUM5:
				inputActive = true;
				// Each press while locked and alive takes 8 off Fireball.cooldown and lives.
				if (locked && Fireball.cooldown > 0 && GameScreen.healthValue > 0) {
					Fireball.cooldown -= 8;
					lives -= 8;
				}
				break;
			case Canvas.KEY_STAR:
				return;
			case -7:		//           MENU SOFT KEY
				if (GameScreen.gameOver) {
					reset();
					GameScreen.gameOver = false;
					GameScreen.healthValue = 100;
					cameraFollows = true;
				}
				break;
		}
	}

	/**
	 * Phase 0 draws the flame course; phase 1 draws the fireball, its ring, the marker, diamond,
	 * symbol and pickup effect.
	 */
	public final void render() {
		switch (phase) {
			case 0:
				flames[7].advanceAnimation(200);		//WaterBubbles
				flames[8].advanceAnimation(200);
				flames[9].advanceAnimation(200);
				flames[10].advanceAnimation(200);
				flames[11].render();
				flames[12].render();
				flames[0].render();		//RFire
				flames[1].render();		//LFire
				flames[2].render();
				flames[3].render();
				flames[4].render();
				flames[5].render();		//Beeping
				flames[6].render();		//Beeping
				break;
			case 1:
				target.render();
				flames[7].render();
				pointModel.render();
				diamondModel.render();
				symbolModel.render();
				effectModel.render();
				break;
		}
	}

	/**
	 * Only tests the sweeping or rising flame on the row matching the truncated |z|. For example,
	 * z 98.7 gives case 98, which checks flames 0 and 1 at flameZ.
	 */
	private void checkTriggers() {
		switch ((int) Math.abs(position[11])) {
			case 98:
			case 91:
			case 84:
				hitX = flames[0].getPositionX();
				hitZ = flames[0].getPositionZ();
				// Sweeping flames hit within 5 in x; rising flames 5 and 6 within 1; every flame
				// within 0.5 in z.
				if (position[3] >= hitX - 5 && position[3] <= hitX + 5 && position[11] >= hitZ - 0.5f && position[11] <= hitZ + 0.5f) {
					hitFlag = true;
				}
				hitX = flames[1].getPositionX();
				hitZ = flames[1].getPositionZ();
				if (position[3] >= hitX - 5 && position[3] <= hitX + 5 && position[11] >= hitZ - 0.5f && position[11] <= hitZ + 0.5f) {
					hitFlag = true;
				}
				break;
			case 72:
				hitX = flames[2].getPositionX();
				hitZ = flames[2].getPositionZ();
				if (position[3] >= hitX - 5 && position[3] <= hitX + 5 && position[11] >= hitZ - 0.5f && position[11] <= hitZ + 0.5f) {
					hitFlag = true;
				}
				break;
			case 55:
				hitX = flames[5].getPositionX();
				hitZ = flames[5].getPositionZ();
				if (position[3] >= hitX - 1 && position[3] <= hitX + 1 && position[11] >= hitZ - 0.5f && position[11] <= hitZ + 0.5f) {
					hitFlag = true;
				}
				break;
			case 45:
				hitX = flames[3].getPositionX();
				hitZ = flames[3].getPositionZ();
				if (position[3] >= hitX - 5 && position[3] <= hitX + 5 && position[11] >= hitZ - 0.5f && position[11] <= hitZ + 0.5f) {
					hitFlag = true;
				}
				break;
			case 37:
				hitX = flames[6].getPositionX();
				hitZ = flames[6].getPositionZ();
				if (position[3] >= hitX - 1 && position[3] <= hitX + 1 && position[11] >= hitZ - 0.5f && position[11] <= hitZ + 0.5f) {
					hitFlag = true;
				}
				break;
			case 29:
				hitX = flames[4].getPositionX();
				hitZ = flames[4].getPositionZ();
				if (position[3] >= hitX - 5 && position[3] <= hitX + 5 && position[11] >= hitZ - 0.5f && position[11] <= hitZ + 0.5f) {
					hitFlag = true;
				}
				break;
		}
		// All six fireboxes are checked every call regardless of z.
		dx = position[3] - flames[7].getPositionX();
		dz = position[11] - flames[7].getPositionZ();
		distSqTmp = dx * dx + dz * dz;
		if (radiusSq >= distSqTmp) {
			hitFlag = true;
		}
		dx = position[3] - flames[8].getPositionX();
		dz = position[11] - flames[8].getPositionZ();
		distSqTmp = dx * dx + dz * dz;
		if (radiusSq >= distSqTmp) {
			hitFlag = true;
		}
		dx = position[3] - flames[9].getPositionX();
		dz = position[11] - flames[9].getPositionZ();
		distSqTmp = dx * dx + dz * dz;
		if (radiusSq >= distSqTmp) {
			hitFlag = true;
		}
		dx = position[3] - flames[10].getPositionX();
		dz = position[11] - flames[10].getPositionZ();
		distSqTmp = dx * dx + dz * dz;
		if (radiusSq >= distSqTmp) {
			hitFlag = true;
		}
		dx = position[3] - flames[11].getPositionX();
		dz = position[11] - flames[11].getPositionZ();
		distSqTmp = dx * dx + dz * dz;
		if (radiusSq >= distSqTmp) {
			hitFlag = true;
		}
		dx = position[3] - flames[12].getPositionX();
		dz = position[11] - flames[12].getPositionZ();
		distSqTmp = dx * dx + dz * dz;
		if (radiusSq >= distSqTmp) {
			hitFlag = true;
		}
		// Any number of hits in one call costs 4. From 100, 25 hits land exactly on 0, which
		// update turns into the death animation.
		if (hitFlag) {
			GameScreen.healthValue -= 4;
			if (GameScreen.healthValue < 0) {
				GameScreen.gameOver = true;
				GameScreen.healthValue = 0;
			}
			hitFlag = false;
		}
	}

	/**
	 * Restores the first map's geometry and bounds, then positions the player for the current
	 * phase.
	 */
	public final void reset() {
		collectingActive = false;
		effectModel.animFrame = 0;
		effectModel.setPosition(-200, -500, 200);
		effectModel.setVisible(true);
		ModelCache.sound.stop();
		GameScreen.restartPending = false;
		player.setIdentity();
		player.animFrame = 0;
		diamondModel.setVisible(true);
		// The first map's layout again: scales 2 in x and 6 in z.
		tileOffsetX = 21;
		tileOffsetZ = 105;
		mapWidth = 21f;
		mapHeight = 35f;
		tileScaleX = (2 * tileOffsetX) / mapWidth;
		tileScaleZ = (2 * tileOffsetZ) / mapHeight;
		rising = true;
		tileMap = tileMapA;
		symbolModel.setPosition(0, -10, 0);
		lives = 104;
		frameCounter = 0;
		minX = -18;
		maxX = 18;
		minZ = -20;
		maxZ = 19;
		ModelCache.getChild(5, 1).setTranslation(0, 0, 0);
		// Phase 0 restarts at z 94 on the flame course; phase 1 restarts at z 10 with stage
		// progress, lift, diamond, symbol and fireball cleared.
		if (phase == 0) {
			player.setPosition(0f, 3f, 94f);
		} else {
			goalsLeft = 8;
			levelIndex = 1;
			// Reloaded to undo the gem placed in map B and gems cleared in B or C.
			tileMapB = ModelCache.loader.loadTileMap("/41.tt");
			tileMapC = ModelCache.loader.loadTileMap("/42.tt");
			player.setPosition(0f, 3f, 10f);
			ModelCache.getChild(5, 0).setTranslation(0, 0, 0);
			ModelCache.getChild(5, 0).setOrientation(0f, 0, 1, 0);
			diamondModel.setPosition(0, 50, -45);
			symbolModel.setVisible(true);
			target.reset();
		}
		descendCounter = 0;
		ModelCache.getChild(5, 3).setTranslation(0, 0, 0);
		player.applyMatrix(GameScene.controller);
	}
}
