/*
 * Runs one level of a 3D game. Each frame, update() moves two PoisonEnemy panels, checks the
 * player's position against four tile maps, handles key, symbol and diamond pickups, puts a
 * targeting marker on the panel the player faces, and eases the camera behind the player.
 * handleMotion() saves the player's position in posX, posY and posZ before each move, so
 * restorePosition() can undo a step that isBlocked() or a panel collision rejects. onKey() damages
 * whichever panel update() last flagged in hitOnI or hitOnJ. Panel health is kept per spawn point
 * in panelHealth, and each panel's speed value selects its spawn points, gate tiles and scene
 * rotations. reset() puts all of this back for a restart after game over.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

public final class GameLevel extends GameObject
{
    /**
     * Four tile maps, one per world quadrant, indexed [z tile][x tile]. Cells 1 and 12 block
     * movement; other codes trigger spawns, scene rotations or pickups in isBlocked().
     */
    private byte[][] map01;
    private byte[][] map02;
    private byte[][] map03;
    private byte[][] map04;
    /**
     * Map chosen by the last isBlocked() call. adjustCamera() probes this same map with the
     * matching offsets.
     */
    private byte[][] activeMap;

    private MatrixNode player;
    private MatrixNode pointModel;
    private PoisonEnemy leftPanel;
    private PoisonEnemy rightPanel;

    /**
     * Indices 3, 7 and 11 are read as the player's x, y and z. Indices 2 and 10 give the
     * horizontal direction used for facing and camera probes.
     */
    private float[] playerPos;

    /**
     * Added to world x and z before dividing by 4, so quadrants on the negative side map onto the
     * same tile range as the positive ones.
     */
    private int offsetX;
    private int offsetY;

    private int tileX;
    private int tileY;

    /**
     * Milliseconds since the attack key started the scene-group timer; the timer stops after 1000.
     */
    private int blinkTimer;

    private boolean timerActive;
    private boolean effectActive;

    /**
     * Squared distances from the player to rightPanel (J) and to leftPanel (I), compared with
     * squared limits.
     */
    private float distToPanelJ;
    private float distToPanelI;

    /**
     * Point written by isNear(): the player's position moved back along the facing line by the
     * target's distance.
     */
    private float hitX;
    private float hitZ;

    /**
     * Position of the current target. It starts as leftPanel and switches to rightPanel when that
     * one is nearer; the blood effect is drawn here.
     */
    private float targetX;
    private float targetZ;

    /**
     * Height above the player for the camera. adjustCamera() sets 7.5 when a wall is close behind
     * and 7 otherwise.
     */
    private float cameraHeight = 7;

    /**
     * Set by update() while the marker sits on leftPanel (I) or rightPanel (J). onKey() damages
     * only a panel whose flag is set.
     */
    private boolean hitOnI;
    private boolean hitOnJ;

    private boolean bloodActive;
    /**
     * rotating stays true from a key pickup until a trigger tile finishes its scene animation;
     * rotateSteps counts the updates spent on it.
     */
    private boolean rotating;
    /**
     * Set once rightPanel reaches its speed-1 spawn. While set, the panel is scaled and raised
     * every update; only reset() clears it.
     */
    private boolean cameraReset;

    /**
     * Time fed to sceneGroup.animate(); kept within 3001 to 4001 while the attack timer runs.
     */
    private int sceneFrame;

    private byte rotateSteps;

    private MatrixNode keyModel;
    private MatrixNode symbolModel;
    private MatrixNode diamondModel;
    private MatrixNode waterModel;
    private MatrixNode effectModel;
    private MatrixNode bloodModel;
    private MatrixNode forestModel;

    private Group sceneGroup;

    private Texture2D waterTexture;

    /**
     * 1 while leftPanel may be targeted. 0 from the hit that empties it until it reports finished.
     */
    private byte activeSlot = 1;
    /**
     * Index into panelHealth for leftPanel's current spawn point, 0 to 4.
     */
    private byte slotIndex;

    /**
     * 1 while rightPanel may be targeted, 0 from the emptying hit until it reports finished;
     * passed to updateRoam().
     */
    private int panelJState;
    /**
     * Index into panelHealth for rightPanel's current spawn point; reset() starts it at 6.
     */
    private byte panelJIndex;
    /**
     * Count of keys collected. isBlocked() keeps a quadrant border closed at each of the values 0,
     * 1 and 2. Being static, it is not cleared by the constructor, only by reset().
     */
    public static byte stage;

    /**
     * Remaining health per spawn point: slots 0 to 4 belong to leftPanel and 6 to 13 to
     * rightPanel. A respawned panel takes its charge from its slot, so earlier damage is kept.
     */
    private byte[] panelHealth =
    {
        100, 100, 100, 100, 100,
        100, 100, 100, 100, 100,
        100, 100, 100, 100
    };

    /**
     * Camera distance wanted behind the player. adjustCamera() lowers it near walls, and update()
     * eases followDistance toward it.
     */
    int reach = 9;
    private float followDistance = 2.0F;

    public GameLevel(float[] position, MatrixNode player)
    {
        this.player = player;
        // Looks up the animated scene group by its M3G user ID inside model 1; handleMotion()
        // animates it with sceneFrame.
        sceneGroup = (Group)ModelCache.getModel(1).find(90226);
        playerPos = position;

        map01 = ModelCache.loader.loadTileMap("/01.tt");
        map02 = ModelCache.loader.loadTileMap("/02.tt");
        map03 = ModelCache.loader.loadTileMap("/03.tt");
        map04 = ModelCache.loader.loadTileMap("/04.tt");
        // Starts on the first quadrant's map; isBlocked() switches maps by position.
        activeMap = map01;

        keyModel = new MatrixNode(ResourceLoader.loadNode("/7s_Key.m3g"));
        // Pickup models and the marker start below the floor, out of sight, until update() moves
        // them to a panel.
        keyModel.setPosition(0, -20, 0);
        keyModel.scale(0.5F, 0.5F, 0.5F);

        forestModel = new MatrixNode(ResourceLoader.loadNode("/7s_Forest_Trees.m3g"));
        symbolModel = new MatrixNode(ResourceLoader.loadNode("/7s_Symbol.m3g"));
        symbolModel.setPosition(0, -20, 0);
        bloodModel = new MatrixNode(ResourceLoader.loadNode("/7s_Blood.m3g"));
        pointModel = new MatrixNode(ResourceLoader.loadNode("/7s_Point.m3g"));
        pointModel.scale(5, 5, 5);
        pointModel.setPosition(0, -25, 0);

        ModelCache.loadModel(16, 17);
        // Both panels are given the playerPos array itself.
        leftPanel = new PoisonEnemy(playerPos, ModelCache.getModel(17));
        leftPanel.setPosition(12, 3, 76);
        leftPanel.speed = 5;

        ModelCache.loadModel(15, 16);
        rightPanel = new PoisonEnemy(playerPos, ModelCache.getModel(16));
        rightPanel.setPosition(28, 3, 20);

        diamondModel = new MatrixNode(ResourceLoader.loadNode("/7s_Diamond.m3g"));
        diamondModel.setPosition(-90, 0, -78);

        waterModel = new MatrixNode(ResourceLoader.loadNode("/7s_Water.m3g"));
        // Keeps the water mesh's first texture so update() can scroll it.
        waterTexture = ((Mesh)waterModel.node).getAppearance(0).getTexture(0);
        effectModel = new MatrixNode(ResourceLoader.loadNode("/7s_Effect.m3g"));

        ModelCache.sound.stop();
        ModelCache.sound.start();
    }

    public final void update()
    {
        // Scrolls 0.1 per update, independent of frame time.
        waterTexture.translate(-0.1F, 0, 0);
        // Targets default to leftPanel; the targeting branch near the end may switch them to
        // rightPanel.
        targetX = leftPanel.getPositionX();
        targetZ = leftPanel.getPositionZ();

        // At zero health the camera stops following and the player animation runs from 10800. Once
        // it passes 12490, the game-over flag is set.
        if (GameScreen.healthValue == 0)
        {
            cameraFollows = false;
            player.animFrame += GameScene.frameMillis;

            if (player.animFrame < 10800)
            {
                player.animFrame = 10800;
            }

            if (player.animFrame > 12490)
            {
                GameScreen.gameOver = true;
            }

            player.node.animate(player.animFrame);
        }

        diamondModel.animFrame += GameScene.frameMillis;
        keyModel.animFrame += GameScene.frameMillis;
        diamondModel.node.animate(diamondModel.animFrame);
        keyModel.node.animate(keyModel.animFrame);

        // isBlocked() also sets the active map and offsets and fires tile triggers, so it runs
        // every update, even when the player stands still.
        if (isBlocked(playerPos[3], playerPos[11]))
        {
            restorePosition();
        }

        // Squared distances, so the limits below are squares: 5 is about 2.24 units, 15 about 3.87
        // and 800 about 28.3.
        distToPanelJ = ((playerPos[3] -
                         rightPanel.getPositionX()) * (playerPos[3] -
                         rightPanel.getPositionX())) +
                         ((playerPos[11] -
                           rightPanel.getPositionZ()) * (playerPos[11] -
                                                 rightPanel.getPositionZ()));
        distToPanelI = ((playerPos[3] -
                         targetX) * (playerPos[3] -
                                     targetX)) +
                                     ((playerPos[11] -
                                       targetZ) * (playerPos[11] -
                                                   targetZ));

        if (GameScreen.healthValue > 0)
        {
            // Returns the player to the position saved before the last move, so they cannot walk
            // into leftPanel.
            if (distToPanelI < 5)
            {
                restorePosition();
            }

            // A defeated leftPanel that reports finished becomes targetable again. If speed is
            // still above 0, it drops the key where it stood. It is then parked at -200 until a
            // trigger tile respawns it.
            if (leftPanel.finished)
            {
                activeSlot = 1;
                locked = false;
                pointModel.setPosition(0, 5, 0);
                leftPanel.finished = false;

                if (leftPanel.speed > 0)
                {
                    keyModel.setPosition(targetX, 3, targetZ);
                }

                leftPanel.setPosition(-200, -200, -200);
                targetX = -200;
                targetZ = -200;
                // Recomputed so the targeting below sees the parked panel, not its old place.
                distToPanelJ = ((playerPos[3] -
                rightPanel.getPositionX()) * (playerPos[3] -
                rightPanel.getPositionX())) +
                ((playerPos[11] -
                rightPanel.getPositionZ()) * (playerPos[11] -
                rightPanel.getPositionZ()));
                distToPanelI = ((playerPos[3] -
                targetX) * (playerPos[3] -
                targetX)) +
                ((playerPos[11] -
                targetZ) * (playerPos[11] -
                targetZ));
            }

            // activeSlot is 0 here from the defeating hit until finished is seen above.
            leftPanel.update(GameScene.frameMillis, activeSlot);
        }

        // Within 2 units of the key (squared distance under 4), the key is parked, stage advances
        // and a scene rotation is armed for the next trigger tile.
        if (((playerPos[3] -
              keyModel.getPositionX()) * (playerPos[3] -
                                          keyModel.getPositionX())) +
                                          ((playerPos[11] -
                                            keyModel.getPositionZ()) * (playerPos[11] -
                                                                        keyModel.
                                                                        getPositionZ()))
                                                                        < 4)
        {
            keyModel.setPosition(0, -10, 0);
            stage++;
            rotating = true;
            rotateSteps = 0;

            // Opening the gate tiles that belong to the current panel
            if (leftPanel.speed == 5)
            {
                // The speed left after the kill picks the quadrant: 5 opens map02, 4 map03, 3
                // map04 and 2 map01. reset() writes 1 back into these cells.
                map02[24][15] = 0;
                map02[24][16] = 0;
                map02[24][17] = 0;
            }
            else if (leftPanel.speed == 4)
            {
                map03[3][24] = 0;
                map03[4][24] = 0;
                map03[5][24] = 0;
            }
            else if (leftPanel.speed == 3)
            {
                map04[0][4] = 0;
                map04[0][5] = 0;
                map04[0][6] = 0;
            }
            else if (leftPanel.speed == 2)
            {
                map01[17][14] = 0;
                map01[17][15] = 0;
                map01[17][16] = 0;
            }
            else if (leftPanel.speed == 1)
            {
                // Speed 1 has no gate; speed drops to 0 instead.
                leftPanel.speed = 0;
            }
        }
        else if (((playerPos[3] -
                   symbolModel.getPositionX()) * (playerPos[3] -
                                                  symbolModel.
                                                  getPositionX())) +
                                                  ((playerPos[11] -
                                                    symbolModel.
                                                    getPositionZ()) * (playerPos[11] -
                                                                       symbolModel.
                                                                       getPositionZ()))
                                                                       < 4)
        {
            // The symbol pickup sets leftPanel.speed to -1, the value that enables the tile-7 end
            // sequence in isBlocked().
            symbolModel.setPosition(0, -10, 0);
            leftPanel.speed = -1;
            rotateSteps = 0;
        }

        if (GameScreen.healthValue > 0)
        {
            // rightPanel keeps a wider gap than leftPanel: squared 15 against 5.
            if (distToPanelJ < 15)
            {
                restorePosition();
            }

            // Once rightPanel reports finished, it becomes targetable and drops the symbol if its
            // speed is 0. It is then parked off the map; speeds 7, 6, 5, 4, 3 and 1 respawn it at
            // a fixed spot with health from slots 7, 8, 9, 10, 11 and 13.
            if (rightPanel.finished)
            {
                panelJState = 1;

                if (rightPanel.speed == 0)
                {
                    rightPanel.finished = false;
                    symbolModel.setPosition(rightPanel.getPositionX(), 3, rightPanel.getPositionZ());
                }

                rightPanel.setPosition(-200, -200, -200);
                // These checks are separate ifs, but no branch changes speed, so at most one
                // respawn runs.
                if(rightPanel.speed == 7)
                {
                    rightPanel.charge = panelHealth[7];
                    rightPanel.animFrame = 0;
                    rightPanel.setPosition(10, 3, -82);
                    panelJIndex = 7;
                    panelJState = 1;
                    rightPanel.finished = false;
                }

                if(rightPanel.speed == 6)
                {
                    rightPanel.charge = panelHealth[8];
                    rightPanel.animFrame = 0;
                    rightPanel.setPosition(-80, 3, -10);
                    panelJIndex = 8;
                    panelJState = 1;
                    rightPanel.finished = false;
                }

                if(rightPanel.speed == 5)
                {
                    rightPanel.charge = panelHealth[9];
                    rightPanel.animFrame = 0;
                    rightPanel.setPosition(-85, 3, 55);
                    panelJIndex = 9;
                    panelJState = 1;
                    rightPanel.finished = false;
                }

                if(rightPanel.speed == 4)
                {
                    rightPanel.charge = panelHealth[10];
                    rightPanel.animFrame = 0;
                    rightPanel.setPosition(-80, 3, -40);
                    panelJIndex = 10;
                    panelJState = 1;
                    rightPanel.finished = false;
                }
                else if(rightPanel.speed == 3)
                {
                    rightPanel.charge = panelHealth[11];
                    rightPanel.animFrame = 0;
                    rightPanel.setPosition(70, 3, -5);
                    panelJIndex = 11;
                    panelJState = 1;
                    rightPanel.finished = false;
                }
                else if(rightPanel.speed == 1)
                {
                    rightPanel.charge = panelHealth[13];
                    rightPanel.animFrame = 0;
                    rightPanel.setPosition(-40, 3, 64);
                    panelJIndex = 13;
                    panelJState = 1;
                    rightPanel.finished = false;
                }

                // From here on, cameraReset stays set until reset().
                if(rightPanel.speed == 1)
                {
                    cameraReset = true;
                }
            }

            rightPanel.updateRoam(GameScene.frameMillis, panelJState);

            if(cameraReset)
            {
                // Applied on every update while cameraReset is set; y is rewritten to 4.5 each
                // time.
                rightPanel.scale(1.5F, 1.5F, 1.5F);
                rightPanel.setPosition(rightPanel.getPositionX(), 4.5F, rightPanel.getPositionZ());
            }
        }

        // Only the nearer panel is considered for targeting.
        if (distToPanelJ > distToPanelI)
        {
            // leftPanel is marked only when it is in front of the player, active, and within about
            // 28.3 units.
            if (isNear(targetX, targetZ) && (activeSlot == 1) && distToPanelI < 800)
            {
                pointModel.setPosition(targetX, 5, targetZ);
                // Copies the player's rotation entries times 5, matching the marker's scale of 5
                // from the constructor, so the marker turns with the player.
                pointModel.setElement(0, playerPos[0] * 5);
                pointModel.setElement(2, playerPos[2] * 5);
                pointModel.setElement(8, playerPos[8] * 5);
                pointModel.setElement(10, playerPos[10] * 5);
                hitOnI = true;
                // lives mirrors the marked panel's charge; onKey() lowers both together.
                lives = leftPanel.charge;
                locked = true;
            }
            else
            {
                // With nothing targeted, the marker is parked below the floor.
                pointModel.setPosition(0, -10, 0);
                hitOnI = false;
                locked = false;
            }
        }
        else if (distToPanelJ < 800)
        {
            // The blood effect is drawn at targetX, targetZ, so it now follows rightPanel.
            targetX = rightPanel.getPositionX();
            targetZ = rightPanel.getPositionZ();

            if(isNear(rightPanel.getPositionX(), rightPanel.getPositionZ()) && panelJState == 1)
            {
                pointModel.setPosition(rightPanel.getPositionX(), 5, rightPanel.getPositionZ());
                pointModel.setElement(0, playerPos[0] * 5);
                pointModel.setElement(2, playerPos[2] * 5);
                pointModel.setElement(8, playerPos[8] * 5);
                pointModel.setElement(10, playerPos[10] * 5);
                hitOnJ = true;
                lives = rightPanel.charge;
                locked = true;
            }
            else
            {
                pointModel.setPosition(0, -10, 0);
                hitOnJ = false;
                locked = false;
            }
        }

        if(bloodActive)
        {
            // Advances by 4 per update rather than by frame time, so the effect lasts 50 updates
            // before it is hidden.
            bloodModel.animFrame += 4;

            if (bloodModel.animFrame >= 200)
            {
                bloodActive = false;
                bloodModel.animFrame = 0;
            }

            bloodModel.setPosition(targetX, 4, targetZ);
            bloodModel.node.animate(bloodModel.animFrame);
        }
        else
        {
            bloodModel.setPosition(0, -14, 0);
        }

        if(effectActive)
        {
            // The check runs before the increment, so the effect ends on the first update after
            // its time passes 2000.
            if(effectModel.animFrame > 2000)
            {
                effectActive = false;
                effectModel.setPosition(-200, -500, 200);
                effectModel.setVisible(false);
            }

            effectModel.animFrame += GameScene.frameMillis;
            effectModel.setPosition(playerPos[3], playerPos[7], playerPos[11]);
            
            effectModel.node.animate(effectModel.animFrame);
        }

        // Moves followDistance toward reach by a share of the gap set by frame time. With
        // followDistance 2, reach 9 and a 40 ms frame, it becomes 2 + 7 × 0.2 = 3.4. The share
        // exceeds 1 for frames over 200 ms.
        followDistance += (reach - followDistance) * GameScene.frameMillis * 0.005F;
        GameScene.controller.followTarget(playerPos[3], playerPos[7] + cameraHeight, playerPos[11], playerPos[2], playerPos[10], followDistance);

        if(cameraHeight < 8)
        {
            GameScene.controller.lookAt(playerPos[3], playerPos[7], playerPos[11]);
        }
    }

    // Checks whether the point lies on the player's facing line at its own distance
    private boolean isNear(float x, float z)
    {
        // Steps back from the player along minus the direction in entries 2 and 10, by the
        // target's own distance. The target counts as ahead if that point lies within √2 of it.
        // Example: player at (0, 0), direction (0, -1), target (0, 5) gives distance 5 and hit
        // point (0, 5), so true. The point is stored in hitX and hitZ.
        float distSq = ((playerPos[3] - x) * (playerPos[3] - x)) + ((playerPos[11] - z) * (playerPos[11] - z));
        hitX = playerPos[3] - (playerPos[2] * (float)Math.sqrt(distSq));
        hitZ = playerPos[11] - (playerPos[10] * (float)Math.sqrt(distSq));

        if (((hitX - x) * (hitX - x)) + ((hitZ - z) * (hitZ - z)) < 2)
        {
            return true;
        }

        return false;
    }

    private void restorePosition()
    {
        // posX, posY and posZ hold the position handleMotion() saved before the last move, so this
        // undoes that move.
        player.setPosition(posX, posY, posZ);
    }

    /**
     * Returns true when (x, z) may not be entered: beyond ±98, on tile 1 or 12, or past a border
     * still closed by stage. It also fires tile triggers and sets activeMap, offsetX, offsetY,
     * tileX and tileY.
     */
    private boolean isBlocked(float x, float z)
    {
        // Each quadrant of the world has its own tile map
        if (z > 0)
        {
            if (x > 0)
            {
                offsetX = 0;
                offsetY = 0;
                activeMap = map01;

                // Before the first key, the first quadrant's edge toward negative z (z below 2) is
                // closed. It reads playerPos rather than the z argument; update() passes the same
                // values.
                if(playerPos[11] < 2 && stage == 0)
                {
                    return true;
                }
            }
            else
            {
                offsetX = 100;
                offsetY = 0;
                activeMap = map04;
            }
        }
        else if (z < 0)
        {
            if (x > 0)
            {
                offsetX = 0;
                offsetY = 100;
                activeMap = map02;

                // With one key, the second quadrant's edge toward negative x is closed.
                if(playerPos[3] < 2 && stage == 1)
                {
                    return true;
                }
            }
            else
            {
                offsetX = 100;
                offsetY = 100;
                activeMap = map03;

                // With two keys, the third quadrant's edge toward positive z is closed.
                if(playerPos[11] > -2 && stage == 2)
                {
                    return true;
                }
            }
        }

        // Example: x = -40, z = 64 selects map04 with offsetX 100, giving tileX = 60 × 0.25 = 15
        // and tileY = 16.
        tileX = (int)((x + offsetX) * 0.25F);
        tileY = (int)((z + offsetY) * 0.25F);

        // Positions beyond ±98 in x or z are blocked without reading a map.
        if (!(x < -98) && !(x > 98) && !(z < -98) && !(z > 98))
        {
            if (activeMap[tileY][tileX] == 1)
            {
                return true;
            }
            else if (activeMap[tileY][tileX] == 2 && panelHealth[0] != 0)
            {
                leftPanel.charge = panelHealth[0];
                leftPanel.setPosition(15, 3, 75);
                slotIndex = 0;
                activeSlot = 1;
                leftPanel.finished = false;
            }
            else if (activeMap[tileY][tileX] == 12)
            {
                return true;
            }
            else if (activeMap[tileY][tileX] == 5)
            {
                // Each update on this tile with rotating set is one step. The node turns 5.95°
                // while rotateSteps goes from 1 to 15 (89.25° in all), and step 16 ends the
                // sequence and gives the camera back.
                if(rotating && leftPanel.speed == 5)
                {
                    cameraFollows = false;
                    rotateSteps++;

                    if(rotateSteps < 16)
                    {
                        ModelCache.getGrandchild(15, 0, 0).postRotate(-5.95F, 1, 0, 0);
                    }
                    else
                    {
                        rotating = false;
                        cameraFollows = true;
                    }
                }

                // Tile 5 moves leftPanel to its second spot (slot 1) while its speed is 5.
                if (leftPanel.speed == 5)
                {
                    leftPanel.charge = panelHealth[1];
                    slotIndex = 1;
                    leftPanel.setPosition(61, 3, -84);
                    activeSlot = 1;
                    leftPanel.finished = false;
                }
            }
            else if (activeMap[tileY][tileX] == 8)
            {
                // Same stepping as tile 5, for speed 4 and a turn about z.
                if(rotating && leftPanel.speed == 4)
                {
                    cameraFollows = false;
                    rotateSteps++;

                    if(rotateSteps < 16)
                    {
                        ModelCache.getGrandchild(15, 2, 4).postRotate(5.95F, 0, 0, 1);
                    }
                    else
                    {
                        rotating = false;
                        cameraFollows = true;
                    }
                }

                if (leftPanel.speed == 4)
                {
                    // Third spot, slot 2, at speed 4.
                    leftPanel.charge = panelHealth[2];
                    leftPanel.setPosition(-11, 3, -43);
                    slotIndex = 2;
                    activeSlot = 1;
                    leftPanel.finished = false;
                }
            }
            else if (activeMap[tileY][tileX] == 7 && leftPanel.speed < 0)
            {
                // Tile 7 acts only after the symbol pickup (speed below 0). It slides a scene node
                // down 0.75 per update for 14 updates, 10.5 in all, then ends the level.
                if(rotating && leftPanel.speed < 0)
                {
                    cameraFollows = false;
                    rotateSteps++;

                    if(rotateSteps < 15)
                    {
                        ModelCache.getGrandchild(15, 3, 1).translate(0, -0.75F, 0);
                    }
                    else
                    {
                        // From step 15 on, this branch runs on each update while the player stays
                        // on the tile. The state switch waits until GameScreen.restartPending is
                        // set.
                        cameraFollows = true;
                        Hud.state = 2;
                        GameScreen.level = 1;
                        ModelCache.sound.stop();

                        if(GameScreen.restartPending)
                        {
                            Game.levelReady = false;
                            rotating = false;
                            GameScreen.restartPending = false;
                            Game.state = 2;
                            Game.switchState();
                        }
                    }
                }
            }
            else if (activeMap[tileY][tileX] == 9)
            {
                // Tile 9 turns a scene node about x for speed 3 and moves leftPanel to slot 3.
                if(rotating && leftPanel.speed == 3)
                {
                    cameraFollows = false;
                    rotateSteps++;

                    if(rotateSteps < 16)
                    {
                        ModelCache.getGrandchild(15, 3, 2).postRotate(5.95F, 1, 0, 0);
                    }
                    else
                    {
                        rotating = false;
                        cameraFollows = true;
                    }
                }

                if(leftPanel.speed == 3)
                {
                    leftPanel.charge = panelHealth[3];
                    leftPanel.setPosition(-40, 3, 64);
                    slotIndex = 3;
                    activeSlot = 1;
                    leftPanel.finished = false;
                }
            }
            else if (activeMap[tileY][tileX] == 10)
            {
                if(rotating && leftPanel.speed == 2)
                {
                    cameraFollows = false;
                    rotateSteps++;

                    if(rotateSteps < 16)
                    {
                        ModelCache.getGrandchild(15, 0, 1).postRotate(-5.95F, 1, 0, 0);
                    }
                    else
                    {
                        rotating = false;
                        cameraFollows = true;
                    }
                }

                // Tile 10 respawns leftPanel only after slot 3 has been used.
                if(leftPanel.speed == 2 && slotIndex == 3)
                {
                    leftPanel.charge = panelHealth[4];
                    leftPanel.setPosition(91, 3, 92);
                    slotIndex = 4;
                    activeSlot = 1;
                    leftPanel.finished = false;
                }
            }
            else if (activeMap[tileY][tileX] == 13)
            {
                // Tile 13 hides the diamond, starts the effect, refills health and clears its own
                // cell; reset() puts 13 back in map03.
                diamondModel.setVisible(false);
                effectActive = true;
                effectModel.animFrame = 0;
                GameScreen.healthValue = 100;
                activeMap[tileY][tileX] = 0;
            }

            return false;
        }

        return true;
    }

    /**
     * Applies one frame of input; time is the frame length in ms. Bits 1, 2, 64 and 128 pick one
     * move in that priority, and bits 4 and 8 turn the player. With no bits set, an idle animation
     * plays unless flying or grounded.
     */
    public final void handleMotion(int time, int flags)
    {
        if ((flags & 1) != 0)
        {
            // Saving the position before moving lets restorePosition() undo the move when update()
            // finds it blocked.
            posX = playerPos[3];
            posY = playerPos[7];
            posZ = playerPos[11];
            // Distance scales with time: a 40 ms frame moves 0.5 here, against 0.16 forward and
            // about 0.13 sideways.
            player.moveBackward(time / 80.0F);
            player.animFrame += time * 0.85F;

            // Loops this animation within 14504 to 15204.
            if (player.animFrame > 15204 || player.animFrame < 14504)
            {
                player.animFrame = 14504;
            }

            // Re-probes for walls behind the player after each move or turn.
            adjustCamera();
        }
        else if ((flags & 2) != 0)
        {
            posX = playerPos[3];
            posY = playerPos[7];
            posZ = playerPos[11];
            player.moveForward(time / 250.0F);
            player.animFrame += time;

            if (player.animFrame > 3000 || player.animFrame < 2000)
            {
                player.animFrame = 2001;
            }

            adjustCamera();
        }
        else if ((flags & 64) != 0)
        {
            posX = playerPos[3];
            posY = playerPos[7];
            posZ = playerPos[11];
            player.strafeLeft(time / 300.0F);
            player.animFrame += time;

            if (player.animFrame > 2000 || player.animFrame < 1000)
            {
                player.animFrame = 1000;
            }

            adjustCamera();
        }
        else if ((flags & 128) != 0)
        {
            posX = playerPos[3];
            posY = playerPos[7];
            posZ = playerPos[11];
            player.strafeRight(time / 300.0F);
            player.animFrame += time;

            if (player.animFrame > 1000 || player.animFrame < 0)
            {
                player.animFrame = 0;
            }

            adjustCamera();
        }

        if ((flags & 4) != 0)
        {
            // A 40 ms frame turns by 1.6.
            player.rotateY(time / 25.0F);
            adjustCamera();
        }
        else if ((flags & 8) != 0)
        {
            player.rotateYInverse(time / 25.0F);
            adjustCamera();
        }

        // Set by the attack key. For 1000 ms the scene group plays, and sceneFrame goes back to
        // 3001 whenever it leaves 3001 to 4001.
        if(timerActive)
        {
            if(sceneFrame < 3001 || sceneFrame > 4001)
            {
                sceneFrame = 3001;
            }

            sceneFrame += time;
            blinkTimer += time;

            if(blinkTimer > 1000)
            {
                blinkTimer = 0;
                timerActive = false;
            }
        }

        // Idle loop from 8501 to 10501.
        if (flags == 0 && !flying && ! grounded)
        {
            player.animFrame += time;

            if (player.animFrame > 10501 || player.animFrame < 8501)
            {
                player.animFrame = 8501;
            }

            adjustCamera();
        }

        // Both animations are applied on every call, even without input.
        player.node.animate(player.animFrame);
        sceneGroup.animate(sceneFrame);
    }

    /**
     * -7 restarts after game over, and -5 and KEY_NUM5 attack the marked panel. -6 and KEY_NUM1 do
     * nothing here.
     */
    public final void onKey(int keyCode)
    {
        switch(keyCode)
        {
            case -7:
                if (GameScreen.gameOver)
               {
                   reset();
                   GameScreen.gameOver = false;
                   GameScreen.healthValue = 100;
                   cameraFollows = true;
               }
                break;
            case -6:
                return;
            case -5:
            case Canvas.KEY_NUM5:
                // The scene-group timer starts on every press, hit or miss.
                timerActive = true;
                // A hit needs the marker on leftPanel, charge left and the player alive. Each hit
                // takes 10 from the panel, lives and its panelHealth slot, so a full panel takes
                // 10 hits.
                if(hitOnI && leftPanel.charge != 0 && GameScreen.healthValue > 0)
                {
                    bloodActive = true;
                    leftPanel.charge -= 10;
                    lives -= 10;
                    panelHealth[slotIndex] -= 10;

                    // Reaching exactly 0 with speed left lowers speed, which later picks the next
                    // spawn and gate. activeSlot stays 0 until the panel reports finished.
                    if(leftPanel.charge == 0 && leftPanel.speed > 0)
                    {
                        leftPanel.speed--;
                        leftPanel.pathIndex += 4;
                        activeSlot = 0;
                        leftPanel.animFrame = 4400;
                    }

                    // Runs on every hit while leftPanel.speed is 1, moving rightPanel to its
                    // slot-12 spawn with that slot's health.
                    if(leftPanel.speed == 1)
                    {
                        rightPanel.charge = panelHealth[12];
                        rightPanel.animFrame = 0;
                        rightPanel.setPosition(36, 3, 40);
                        panelJIndex = 12;
                        panelJState = 1;
                        rightPanel.finished = false;
                    }
                }
                else if(hitOnJ && rightPanel.charge != 0 && GameScreen.healthValue > 0)
                {
                    bloodActive = true;

                    // rightPanel loses 10 per hit but 5 at speed 1, so its last spawn takes 20
                    // hits from full.
                    if(rightPanel.speed > 1)
                    {
                        rightPanel.charge -= 10;
                        lives -= 10;
                        panelHealth[panelJIndex] -= 10;
                    }
                    else if(rightPanel.speed == 1)
                    {
                        rightPanel.charge -= 5;
                        lives -= 5;
                        panelHealth[panelJIndex] -= 5;
                    }

                    // An emptied rightPanel with speed left lowers its speed and stops being
                    // targetable (panelJState 0) until it reports finished.
                    if(rightPanel.charge == 0 && rightPanel.speed > 0)
                    {
                        rightPanel.speed--;
                        panelJState = 0;
                        rightPanel.animFrame = 2400;
                    }
                }
                break;
            case Canvas.KEY_NUM1:
                return;
            default:
                break;
        }
    }

    // Shortens the camera distance when a wall tile lies behind the player
    private void adjustCamera()
    {
        // Walks 3 to 9 units along plus the direction, behind the player since isNear() treats
        // minus it as the front, and stops at the first tile 1. A wall at step 5 gives reach 4 and
        // height 7.5. With no wall, step ends at 10, reach returns to 9 and height is 7.
        float baseX = 0;
        float baseZ = 0;
        int step;
        
        for (step = 3; step < 10; step++)
        {
            baseX = playerPos[3] + (playerPos[2] * step);
            baseZ = playerPos[11] + (playerPos[10] * step);
            // Uses the offsets and map of the quadrant isBlocked() last chose, even when the probe
            // lies in another quadrant.
            int probeX = (int)((baseX + offsetX) * 0.25F);
            int probeZ = (int)((baseZ + offsetY) * 0.25F);

            // Row and column 0 are skipped, along with anything at 25 or beyond.
            if (probeX > 0 &&
                probeX < 25 &&
                probeZ > 0 &&
                probeZ < 25 &&
                activeMap[probeZ][probeX] == 1)
            {
                reach = (step - 1);
                cameraHeight = 7.5F;
                break;
            }
            else
            {
                cameraHeight = 7;
            }
        }

        if (step == 10)
        {
            reach = 9;
        }
    }

    public final void render()
    {
        // Draws both panels, the marker and every pickup and effect model held by this level.
        leftPanel.render();
        rightPanel.render();
        pointModel.render();
        keyModel.render();
        symbolModel.render();
        diamondModel.render();
        bloodModel.render();
        waterModel.render();
        forestModel.render();
        effectModel.render();
    }

    /**
     * Restores the level for a new attempt: flags, both panels, player pose and health, the
     * diamond, scene nodes, all 14 panelHealth slots, and the gate and pickup tiles.
     */
    public final void reset()
    {
        hitOnI = false;
        hitOnJ = false;

        effectActive = false;
        effectModel.animFrame = 0;
        effectModel.setPosition(-200, -500, 200);
        // Made visible again but left parked far below until the diamond is taken.
        effectModel.setVisible(true);

        activeSlot = 1;
        panelJState = 1;
        rotating = false;
        rotateSteps = 0;

        player.setIdentity();
        player.setPosition(52, 3, 82);
        player.applyMatrix(GameScene.controller);
        player.animFrame = 0;
        lives = 100;
        // Starting speeds; each defeat lowers them, and the values select spawns, gates and
        // rotations.
        leftPanel.speed = 6;
        stage = 0;
        leftPanel.pathIndex = 0;
        leftPanel.setPosition(15, 3, 75);

        rightPanel.speed = 8;
        rightPanel.charge = 100;
        rightPanel.setPosition(28, 3, 20);
        rightPanel.finished = false;
        rightPanel.animFrame = 0;
        GameScreen.healthValue = 100;

        diamondModel.setPosition(-90, 3, -79);
        diamondModel.setVisible(true);

        // Undoes the turns and the slide made by the tile triggers in isBlocked().
        ModelCache.getGrandchild(15, 0, 0).setOrientation(0, 0, 1, 0);
        ModelCache.getGrandchild(15, 2, 4).setOrientation(0, 0, 1, 0);
        ModelCache.getGrandchild(15, 3, 2).setOrientation(0, 0, 1, 0);
        ModelCache.getGrandchild(15, 0, 4).setOrientation(0, 0, 1, 0);
        ModelCache.getGrandchild(15, 0, 1).setOrientation(0, 0, 1, 0);
        ModelCache.getGrandchild(15, 3, 1).setTranslation(0, 0, 0);

        // rightPanel's first spawn records its damage in slot 6.
        panelJIndex = 6;
        slotIndex = 0;

        for(int index = 0; index < 14; index++)
        {
            panelHealth[index] = 100;
        }

        // Closes the four gates again and restores the tile-13 pickup in map03.
        map01[17][14] = 1;
        map01[17][15] = 1;
        map01[17][16] = 1;
        map02[24][15] = 1;
        map02[24][16] = 1;
        map02[24][17] = 1;
        map03[3][24] = 1;
        map03[4][24] = 1;
        map03[5][24] = 1;
        map03[5][2] = 13;
        map04[0][4] = 1;
        map04[0][5] = 1;
        map04[0][6] = 1;

        GameScreen.restartPending = false;
        cameraReset = false;
    }
}
