/*
 * Drives one started MIDlet through a whole session: intro pictures, menu, story, between-levels
 * screen, level 0, then leaving. The steps run in name order and share the running game, so each
 * starts where the last stopped; keys go through Game's keyPressed and keyReleased while the
 * MIDlet's own loop ticks the frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The MIDlet as it starts and runs on its own loop, driven with the device's key codes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {

    /**
     * Each is the colour the probe pixel shows on one picture, as Play.pixel masks it; the first
     * step maps them to names.
     */
    private static final int LOGO = 0x2850A0, FORTUNE = 0x143C78, SEAS = 0x14648C, POSTER = 0x3C2864, FONT = 0xC8C8C8;

    @Test
    public void step1StartShowsSplashIntroPicturesThenMenu() throws Exception {
        Play.start();
        final StringBuffer seen = new StringBuffer();
        Play.waitFor(() -> {
            int colour = Play.pixel(88, 85);
            String name = colour == LOGO ? "logo" : colour == FORTUNE ? "fortune" : colour == SEAS ? "seas"
                    : colour == POSTER ? "poster" : colour == FONT ? "menu" : null;
            // A name is added only when it differs from the last one, so a picture lasting many
            // frames counts once; unmatched colours are skipped.
            if (name != null && !seen.toString().endsWith(name + " ")) {
                seen.append(name).append(' ');
            }
            return "menu".equals(name);
        }, 25000);
        assertEquals("logo fortune seas poster menu ", seen.toString());
    }

    @Test
    public void step2SecondChoiceGoesToStoryWithoutMusic() throws Exception {
        pressUntil(-2, () -> MenuScreen.cursorDown);
        pressUntil(-7, () -> MenuScreen.pageLines > 0);
        assertFalse(MusicPlayer.playing);
    }

    @Test
    public void step3RightSoftKeyGoesToBetweenLevelsScreen() throws Exception {
        pressUntil(-7, () -> Game.state == 1);
        assertEquals(0, Hud.state);
    }

    @Test
    public void step4LeftSoftKeyShowsIntroductionThenChargesIntoLevel0() throws Exception {
        pressUntil(-6, () -> Hud.state == 1);
        assertEquals(1, Game.state);
        pressUntil(-6, () -> Game.state == 3 && Game.levelReady);
        assertEquals(0, GameScreen.level);
        assertTrue(Play.level() instanceof GameLevel);
    }

    @Test
    public void step5ArrowKeysWalkAlongTheDirectionTheTurnGives() throws Exception {
        float[] player = Play.player();
        float x = player[3], z = player[11];
        holdFor(-1, 400);
        assertEquals(x, player[3], 0.01f);
        assertTrue(player[11] < z - 1);

        holdFor(-3, 800);
        // Facing is the negated third column; e.g. facing (-0.6, -0.8) and a 2-unit walk give dx
        // -1.2, dz -1.6, which normalise back to the facing.
        float facingX = -player[2], facingZ = -player[10];
        assertTrue(facingX < -0.2f);
        x = player[3];
        z = player[11];
        holdFor(-1, 400);
        float dx = player[3] - x, dz = player[11] - z;
        float length = (float) Math.sqrt(dx * dx + dz * dz);
        assertTrue(length > 1);
        assertEquals(facingX, dx / length, 0.05f);
        assertEquals(facingZ, dz / length, 0.05f);
    }

    @Test
    public void step6RightSoftKeyInALevelLeavesTheGame() throws Exception {
        pressUntil(-7, () -> Game.state == 4);
        // With state 4 the game has quit, so the frame time must stay still.
        long last = GameScene.timeNow;
        Thread.sleep(300);
        assertEquals(last, GameScene.timeNow);
    }

    /**
     * keyPressed queues the code, so the next tick handles it even though the held mask is already
     * cleared again.
     */
    private static void pressUntil(int keyCode, Play.Check check) throws Exception {
        Game.instance.keyPressed(keyCode);
        Game.instance.keyReleased(keyCode);
        Play.waitFor(check, 20000);
    }

    private static void holdFor(int keyCode, long millis) throws Exception {
        Game.instance.keyPressed(keyCode);
        Thread.sleep(millis);
        Game.instance.keyReleased(keyCode);
        // Lets a tick pass after the release before the caller reads the matrix.
        Thread.sleep(50);
    }
}
