import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MusicPlayer.java
 * The music that the menu's first choice starts.
 */
public final class MusicPlayer {

    /** Whether the player chose music and sound in the menu. */
    public static boolean playing = false;

    private Player player = null;

    /** Starts the music, looping; without a sound device the game goes on silent. */
    public final void play() {
        try {
            if (player == null) {
                player = Manager.createPlayer(getClass().getResourceAsStream("/7s_Music.wav"), "audio/x-wav");
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
            System.out.println("Error: " + e);
        }
    }
}
