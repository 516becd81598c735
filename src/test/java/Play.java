import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Runs MainMIDlet in MicroEmulator without a window and drives it as the phone does. */
final class Play {

    /** Starts the MIDlet, anew once it has been left; its own loop then ticks the game. */
    static Game start() throws Exception {
        // A new MIDlet starts only when none runs or the last was left with state 4.
        if (Game.instance == null || Game.state == 4) {
            final Game left = Game.instance;
            Headless.main(new String[] {"--usesystemclassloader", "MainMIDlet"});
            // The static instance outlives a left game, so the wait is for a different one.
            waitFor(() -> Game.instance != null && Game.instance != left, 20000);
        }
        return Game.instance;
    }

    /** The running game with the MIDlet's loop ended, so that a test runs the frames itself. */
    static Game stopped() throws Exception {
        Game game = start();
        Field running = MainMIDlet.class.getDeclaredField("running");
        running.setAccessible(true);
        // Ending the MIDlet's loop leaves the frames to the test; the sleep lets a running tick
        // finish.
        running.setBoolean(field(Game.class, game, "midlet"), false);
        Thread.sleep(50);
        GameScreen.exitRequested = false;
        GameScreen.paused = false;
        GameScreen.gameOver = false;
        return game;
    }

    /** Loads a level through the game's level state, as the between-levels screen starts it. */
    static GameObject load(int level) throws Exception {
        stopped();
        GameScreen.level = (byte) level;
        GameScreen.healthValue = 100;
        // The old level is cleaned up before state 3 loads the new one.
        Game.instance.cleanup();
        Game.state = 3;
        Game.switchState();
        return level();
    }

    /** One frame of 50 ms. */
    static void frame() {
        // Setting the clock 50 ms back makes each tick one 50 ms frame, however fast the test
        // runs.
        GameScene.timeNow = System.currentTimeMillis() - 50;
        Game.instance.tick();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Holds a key for some frames. */
    static void hold(int keyCode, int count) {
        Game.instance.keyPressed(keyCode);
        frames(count);
        Game.instance.keyReleased(keyCode);
    }

    /** Presses and releases a key, then runs one frame. */
    static void press(int keyCode) {
        Game.instance.keyPressed(keyCode);
        Game.instance.keyReleased(keyCode);
        frame();
    }

    /** The player's matrix: translation in elements 3, 7 and 11, facing in 2 and 10. */
    static float[] player() throws Exception {
        return ((MatrixNode) field(field(Game.class, null, "gameScreen"), "player")).getMatrix();
    }

    /** Puts the player at (x, z), facing as it did. */
    static void stand(float x, float z) throws Exception {
        float[] player = player();
        player[3] = x;
        player[11] = z;
    }

    static GameObject level() throws Exception {
        return (GameObject) field(field(Game.class, null, "gameScreen"), "scene");
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses.
        return field(owner.getClass(), owner, name);
    }

    static Object field(Class type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The colour of a pixel of the canvas's off-screen buffer, as last drawn. */
    static int pixel(int x, int y) throws Exception {
        // The buffer is declared on GameCanvas, so that class is named.
        Image buffer = (Image) field(javax.microedition.lcdui.game.GameCanvas.class, Game.instance, "offscreenBuffer");
        int[] rgb = new int[1];
        buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    interface Check {
        boolean done() throws Exception;
    }

    static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms and fails with an AssertionError once the time is up.
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
