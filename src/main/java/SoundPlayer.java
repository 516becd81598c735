import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * SoundPlayer.java
 * The levels' sound; it plays only when the player chose sound in the menu.
 */
public final class SoundPlayer {

    private Player player = null;

    /** Loops the sound while a level is played. */
    public final void start() {
        begin(-1);
    }

    /** Plays the sound once, at a level's end. */
    public final void play() {
        begin(1);
    }

    public final void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            System.out.println("Error: " + e);
        }
    }

    private void begin(int loops) {
        if (!MusicPlayer.playing) {
            return;
        }
        try {
            if (player == null) {
                player = Manager.createPlayer(getClass().getResourceAsStream("/7s_Sound.wav"), "audio/x-wav");
                player.realize();
            }
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            System.out.println("Error: " + e);
        }
    }
}
