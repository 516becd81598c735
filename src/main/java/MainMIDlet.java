import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MainMIDlet.java
 * Entry point for the MIDlet application lifecycle.
 */
public class MainMIDlet extends MIDlet
        implements Runnable {

    /** Static reference to the MIDlet's Display instance. */
    private static Display display = null;

    protected void startApp() {
        // startApp can run again after a pause; the flag keeps the thread from being started
        // twice, which Thread.start would reject.
        if (!running) {
            running = true;
            gameThread.start();
            display.setCurrent(game);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean b) {
    }

    public final void quit() {
        running = false;
        gameThread = null;
        game = null;
        notifyDestroyed();
        destroyApp(true);
    }

    public void run() {
        while (running) {
            game.tick();
            try {
                // The short sleep hands the CPU back between ticks.
                Thread.sleep( 5 );
            } catch ( Exception e ) {
                System.out.println( "Game Exception:  " + e );
            }
        }
    }

    /** Triggers a 200ms vibration if enabled. */
    public static void vibrate() {
        if (vibrationEnabled) {
            display.vibrate( 200 );
        }
    }

    /** Whether vibration feedback is enabled. */
    public static boolean vibrationEnabled = false;

    // Thread/loop private
    private volatile boolean running = false;
    private Game game = null;
    private Thread gameThread = null;

    /** Initializes the thread and the rendering loop. */
    public MainMIDlet() {
        // display is set here, so vibrate works only after the MIDlet has been constructed.
        display = Display.getDisplay( this );
        gameThread = new Thread( this );
        game = new Game( this );
    }
}
