import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Transform;

import org.junit.Test;

/** Each level, loaded by GameScreen.update() as the game starts it, played from its start to its end. */
public class LevelsTest {

    @Test
    public void forestKeysGatesBeastAndSymbolLeadToTheStoneDoor() throws Exception {
        Play.load(0);
        stay(-6, 6, 1);                     // west of the start strip, walking toward the third gate's far side
        face(1, 0);
        Play.hold(Canvas.KEY_NUM2, 20);
        assertEquals(-12, Play.player()[3], 1);   // the wall stops the player before the third key
        strike("leftPanel", 10, 1);         // the first spitter: its death plays, then its key is free
        PoisonEnemy spitter = (PoisonEnemy) Play.field(Play.level(), "leftPanel");
        assertFalse(spitter.finished);
        // The death is between frames 4400 and 6100, and the spitter is not yet finished.
        assertTrue(spitter.animFrame >= 4400 && spitter.animFrame < 6100);
        // Forty frames let the death end before the key is taken.
        Play.frames(40);
        takeKey(1);
        stay(64, -6, 17);                   // behind the first gate: the second spitter
        strike("leftPanel", 10, 1);
        Play.frames(40);
        takeKey(2);
        stay(-6, -82, 17);
        strike("leftPanel", 10, 1);
        Play.frames(40);
        takeKey(3);
        stay(-78, 6, 17);
        strike("leftPanel", 10, 1);
        Play.frames(40);
        takeKey(4);
        for (int kill = 0; kill < 6; kill++) {   // the two-headed beast, down to its last two lives
            strike("rightPanel", 10, 1);
            Play.frames(40);
        }
        stay(60, 74, 17);                   // behind the last gate: the fifth spitter
        // With side -1 the player stands at the spitter's z minus 8.
        strike("leftPanel", 10, -1);
        Play.frames(40);
        takeKey(5);
        strike("rightPanel", 10, 1);
        Play.frames(40);
        strike("rightPanel", 20, 1);
        Play.frames(40);
        MatrixNode symbol = (MatrixNode) Play.field(Play.level(), "symbolModel");
        stay(symbol.getPositionX(), symbol.getPositionZ(), 1);
        // The symbol alone ends nothing: the level plays on until the door.
        assertEquals(3, Game.state);
        stay(52, 94, 16);                   // the stone door
        assertEnd(2, 2, 1);
    }

    @Test
    public void vaultTrapsGiveTheKeyAndTheSkullsOpenTheWayOut() throws Exception {
        Play.load(1);
        stay(0, -10, 120);                  // in the beams while the door slides: game over
        assertTrue(GameScreen.gameOver);
        Play.press(-7);
        // After the retry the gates are back at their starting places.
        assertEquals(-2, ((MatrixNode) Play.field(Play.level(), "gateA")).getPositionZ(), 0.01f);
        assertEquals(6, ((MatrixNode) Play.field(Play.level(), "gateC")).getPositionZ(), 0.01f);
        walkNorthToTheDoor();               // the door is shut: it stops the player
        assertEquals(-44, Play.player()[11], 0.5f);
        face(0, 1);
        // each eye beam: up its steps to its platform, then face its focus until the trap has run
        trap(new float[] {-14, 45, -14, 42, -14, 38, -14, 33}, -14, 32);
        trap(new float[] {26, 38, 26, 34, 26, 30, 26, 26}, 22, 24);
        trap(new float[] {14, -26, 14, -22, 14, -18, 14, -14}, 14, -8);
        trap(new float[] {-18, -26, -18, -22, -18, -18, -18, -14}, -18, -8);
        assertEquals(3, ((MatrixNode) Play.field(Play.level(), "key")).getPositionY(), 0.01f);   // the fourth gave the key
        stay(2, 4, 1);                      // the key
        stay(0, -42, 14);                   // the lift's switch
        walkNorthToTheDoor();               // through the open door onto the lift up to the yard
        Play.frames(26);
        // Twenty-six frames of the lift leave the player at z -55.
        assertEquals(-55, Play.player()[11], 0.01f);
        face(0, 1);
        stay(1, -60, 140);                  // skulls in the right order: B, A, C
        stay(32, -60, 140);
        stay(-28, -64, 160);
        stay(6, -72, 1);                    // up the gates' steps
        stay(6, -76, 1);
        // Still playing below the gates; the next step ends the level.
        assertEquals(3, Game.state);
        stay(6, -78.5f, 14);
        assertEnd(2, 2, 2);
    }

    @Test
    public void pillarsWalkJumpTheGapTakeTheKeyAndReachTheGate() throws Exception {
        Play.load(2);
        Play.hold(-1, 54);                  // north along the walkway to the gap's edge
        assertEquals(14.5f, Play.player()[11], 0.5f);
        stay(-50, 14.5f, 1);                // well outside the arena: put back on the walkway
        assertEquals(0, Play.player()[3], 0.5f);
        Play.press(-6);                     // jump the gap
        Play.frames(40);
        // Landed on the far side at height 6.
        assertEquals(6, Play.player()[7], 0.01f);
        assertTrue(Play.player()[11] < 6);
        stay(12, -24, 1);                   // the key
        stay(0, -36, 12);                   // the gate it opened
        assertEnd(2, 2, 3);
    }

    @Test
    public void retryAfterGameOverStillLeadsToTheNextLevel() throws Exception {
        Play.load(2);
        stay(12, -24, 1);                   // the key, then into the lava
        stay(8, 20, 60);
        assertTrue(GameScreen.gameOver);
        Play.press(-7);                     // retry from the start, with full health
        assertEquals(28, Play.player()[11], 0.01f);
        assertEquals(100, GameScreen.healthValue);
        stay(0, -36, 12);                   // the gate is shut again until the key is taken
        assertEquals(3, Game.state);
        stay(12, -24, 1);
        stay(0, -36, 12);
        assertEnd(2, 2, 3);
    }

    @Test
    public void retryAfterTheHealthRunsOutPlaysOnWithFullHealth() throws Exception {
        // Each level is loaded with its health set to 0; sixty frames give the game over time to
        // come.
        int[] levels = {4, 6, 9, 11};
        for (int i = 0; i < levels.length; i++) {
            Play.load(levels[i]);
            GameScreen.healthValue = 0;
            for (int frame = 0; frame < 60 && !GameScreen.gameOver; frame++) {
                Play.frame();
            }
            assertTrue("level " + levels[i], GameScreen.gameOver);
            Play.press(-7);
            assertEquals(100, GameScreen.healthValue);
            // Sixty more frames without a game over show the retry plays on.
            Play.frames(60);
            assertFalse("level " + levels[i], GameScreen.gameOver);
        }
    }

    @Test
    public void serpentPotStartsAtEachLevelsPlaceAndItsDoorLeadsOnFromLevels3And5And7() throws Exception {
        // Levels 3, 5 and 7 are loaded; next holds the level each door leads to, and start holds
        // the player's first x and z.
        int[] next = {4, 6, 8};
        float[][] start = {{-3, 38}, {-2, -34}, {-40, 0}};
        for (int i = 0; i < next.length; i++) {
            Play.load(3 + 2 * i);
            assertEquals(start[i][0], Play.player()[3], 0.01f);
            assertEquals(start[i][1], Play.player()[11], 0.01f);
            stay(-2, 50, 1);
            assertEnd(2, 3, next[i]);
            // No restart is left pending once the door is taken.
            assertFalse(GameScreen.restartPending);
        }
    }

    @Test
    public void serpentIsStruckFromItsHeadAtLevel10() throws Exception {
        Play.load(10);
        stay(-6, -2, 1);                    // a step forward, then side steps east into the foot of the steps
        face(0, 1);
        Play.hold(Canvas.KEY_NUM2, 1);
        Play.hold(Canvas.KEY_NUM3, 20);
        // The foot of the steps stops the side steps near x -4.2.
        assertEquals(-4.2f, Play.player()[3], 0.25f);
        stay(-2, -10, 1);                   // up the steps
        stay(-2, -6, 1);
        stay(-2, -2, 1);
        stay(-2, 2, 1);
        // At the top of the steps the player is at height 17.
        assertEquals(17, Play.player()[7], 0.01f);
        Play.press(-6);
        Play.frames(90);
        assertEnd(2, 3, 11);
    }

    @Test
    public void fireCaveLiftAndGemsUpToTheTop() throws Exception {
        Play.load(4);
        // At most 200 frames, so the loop ends even if the flame never reaches the player.
        for (int i = 0; i < 200 && GameScreen.healthValue == 100; i++) {
            stay(-3, 29.2f, 1);             // in the fourth left flame's reach
        }
        assertTrue(GameScreen.healthValue < 100);
        stay(0, 20, 50);                    // the water lift
        stay(0, 15, 60);
        stay(0, 0, 20);                     // the lift at the centre up to the first floor
        assertEquals(18, Play.player()[7], 0.01f);
        stay(-42, -10, 1);                  // a gem, then a game over and a retry on this floor
        GameScreen.healthValue = 0;
        Play.frames(60);
        assertTrue(GameScreen.gameOver);
        Play.press(-7);
        stay(0, 0, 20);
        stay(-42, -10, 1);                  // two gems, then the rotary stage
        stay(42, -10, 1);
        stay(0, 0, 20);
        stay(-10, -18, 1);                  // two gems, then the tower
        stay(10, 18, 1);
        stay(0, 0, 40);
        assertEquals(48, Play.player()[7], 0.01f);
        stay(0, -48, 1);                    // the gem the tower set, one more, then the last rotary stage
        stay(0, 42, 1);
        stay(0, 0, 20);
        stay(-42, 10, 1);
        stay(42, 10, 1);
        // Every goal must be taken before the centre ends the level.
        assertEquals(0, FireChaseLevel.goalsLeft);
        stay(0, 0, 1);
        assertEnd(2, 2, 5);
    }

    @Test
    public void mazeDoorwayLetsTheNextZonesChaserOutThenTheSymbolEndsIt() throws Exception {
        GameObject maze = Play.load(6);
        ((byte[]) Play.field(maze, "collected"))[1] = 49;   // the lives zone 2's chaser has left
        stay(-34, 2.5f, 1);                 // zone 1, before the west doorway; walked back (north) through it
        // The key stays held through the doorway; the chaser is checked after 8 frames, while the
        // player is still walking.
        Game.instance.keyPressed(Canvas.KEY_NUM8);
        Play.frames(8);
        ChaserSprite chaser = (ChaserSprite) Play.field(maze, "chaser");
        assertEquals(-500, chaser.getPositionX(), 0.01f);   // in the doorway: zone 1's chaser is put away
        Play.frames(8);
        Game.instance.keyReleased(Canvas.KEY_NUM8);
        // Zone 2's chaser comes out with the lives set above, near x -32.
        assertEquals(2, Play.field(maze, "currentZone"));
        assertEquals(49, chaser.lives);
        assertEquals(-32, chaser.getPositionX(), 1);
        stay(-9, -54, 1);
        assertEnd(2, 2, 7);
    }

    @Test
    public void waterSetLiftsThenTheSlideToTheCentre() throws Exception {
        Play.load(8);
        stay(2, 16, 1);                     // onto the first lift while it is down
        assertEquals(39.5f, Play.player()[7], 0.2f);
        Play.stand(2, 30);                  // the second lift, riding it down
        // Rides until below height 25, at most 200 frames.
        for (int i = 0; i < 200 && Play.player()[7] > 25; i++) {
            Play.frame();
        }
        stay(2, 2, 1);                      // off the lift: the slide
        Play.frames(40);
        assertEnd(2, 4, 9);
        Play.press(-6);                     // the cage's introduction: the left soft key starts it
        Play.frame();
        assertEquals(3, Game.state);
        assertTrue(Play.level() instanceof MazeActor);
    }

    @Test
    public void cageSwitchOpensItsDoorASlideJumpCrossesAndTheItemsOpenTheExit() throws Exception {
        Play.load(9);
        for (int x = -18; x <= -14; x += 4) {   // walking south in the centre: the wall, then its shut door
            stay(x, 18, 1);
            Play.hold(Canvas.KEY_NUM8, 20);
            // The player is held at z 20 both times.
            assertEquals(20, Play.player()[11], 0.3f);
        }
        stay(-2, -6, 1);                    // its switch
        stay(-14, 18, 1);
        Play.hold(Canvas.KEY_NUM8, 20);
        // With the switch pressed, the door lets the player past z 21.
        assertTrue(Play.player()[11] > 21);
        Transform piece = new Transform();      // the piece the switch raised has stopped, 8 up
        ModelCache.getChild(10, 6).getCompositeTransform(piece);
        float[] rise = new float[16];
        piece.get(rise);
        // Element 7 of the row-major matrix is the y translation.
        assertEquals(8, rise[7], 0.01f);
        stay(-6, 25, 1);                    // on the slide toward the pit row, facing east: the jump crosses it onto the return slide
        face(-1, 0);
        Play.press(-6);
        Play.frames(30);
        // Past x 4 with no game over means the jump cleared the pit row.
        assertTrue(Play.player()[3] > 4);
        assertFalse(GameScreen.gameOver);
        stay(-2, -2, 1);                    // the exit is shut
        assertEquals(3, Game.state);
        // The four items, then the centre exit opens.
        stay(30, -22, 1);
        stay(18, 30, 1);
        stay(-30, 26, 1);
        stay(-30, -30, 1);
        stay(-2, -2, 1);
        assertEnd(2, 2, 10);
    }

    @Test
    public void cameraBackedUpToAWallStaysAtItsRaisedHeight() throws Exception {
        int[] levels = {0, 1, 3, 6, 9};
        float[][] at = {{-12, 6}, {-34, 0}, {-41, 0}, {-37, 4}, {-47, -46}};   // each a step from a west wall
        for (int i = 0; i < levels.length; i++) {
            Play.load(levels[i]);
            stay(at[i][0], at[i][1], 1);
            face(-1, 0);                    // the camera's probe looks behind the player: west
            Play.frames(12);
            // The controller's element 7 is its height; it must stay 7.5 above the player's.
            assertEquals("level " + levels[i], 7.5f, GameScene.controller.getElement(7) - Play.player()[7], 0.01f);
        }
    }

    @Test
    public void mirrorHallCentreEndsTheGame() throws Exception {
        Play.load(11);
        stay(0, 0, 60);
        // Sixty frames at the centre pause the game; the right soft key then goes back to state 1.
        assertTrue(GameScreen.paused);
        Play.press(-7);
        assertEquals(1, Game.state);
        assertFalse(GameScreen.paused);
    }

    // Stands the player 8 units from the enemy, facing it, and strikes it with the 5 key.
    private static void strike(String enemy, int strikes, int side) throws Exception {
        face(0, side);
        for (int i = 0; i < strikes; i++) {
            PoisonEnemy target = (PoisonEnemy) Play.field(Play.level(), enemy);
            // The target's place is read anew each strike, so the player follows it if it moves.
            stay(target.getPositionX(), target.getPositionZ() + 8 * side, 1);
            Play.press(-5);
        }
        // All strikes must leave its charge at 0.
        assertEquals(enemy, 0, ((PoisonEnemy) Play.field(Play.level(), enemy)).charge);
    }

    // Turns the player's matrix to the yaw (sin, cos): (0, 1) and (0, -1) face +z and -z, (1, 0) and (-1, 0) +x and -x.
    private static void face(int sin, int cos) throws Exception {
        float[] player = Play.player();
        // Only the rotation about y is written; the translation and the y row and column are kept.
        player[0] = cos;
        player[2] = sin;
        player[8] = -sin;
        player[10] = cos;
    }

    // From (0, -40), the up key held toward the vault's north door until it stops the player or he is past it.
    private static void walkNorthToTheDoor() throws Exception {
        stay(0, -40, 1);
        face(0, -1);
        Game.instance.keyPressed(Canvas.KEY_NUM2);
        // Stops at z -47 or after 30 frames; a shut door holds the player at -44, so all 30 run.
        for (int i = 0; i < 30 && Play.player()[11] > -47; i++) {
            Play.frame();
        }
        Game.instance.keyReleased(Canvas.KEY_NUM2);
    }

    private static void takeKey(int stage) throws Exception {
        MatrixNode key = (MatrixNode) Play.field(Play.level(), "keyModel");
        stay(key.getPositionX(), key.getPositionZ(), 1);
        // The level's stage must equal the number of keys taken so far.
        assertEquals(stage, GameLevel.stage);
    }

    private static void trap(float[] steps, float focusX, float focusZ) throws Exception {
        // Steps are x, z pairs with one frame on each, climbing before the long wait at the focus.
        for (int i = 0; i < steps.length; i += 2) {
            stay(steps[i], steps[i + 1], 1);
        }
        stay(focusX, focusZ, 140);
    }

    private static void stay(float x, float z, int frames) throws Exception {
        // The player is moved without walking, keeping the facing.
        Play.stand(x, z);
        Play.frames(frames);
    }

    private static void assertEnd(int state, int hudState, int nextLevel) {
        assertEquals(state, Game.state);
        assertEquals(hudState, Hud.state);
        assertEquals(nextLevel, GameScreen.level);
        // The next level is set but not yet loaded.
        assertFalse(Game.levelReady);
    }
}
