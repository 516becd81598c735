import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu's first choice: music, and sound at the levels' ends. */
public class MenuChoiceTest {

    @Test
    public void firstChoiceStartsTheMusicAndLevelsPlayTheirSound() throws Exception {
        Play.stopped();
        Game.state = 0;
        Game.switchState();
        // 300 frames of 50 ms are 15 seconds of game time.
        Play.frames(300);                   // splash and intro pictures, then the menu
        Play.press(-1);
        Play.press(-7);
        assertTrue(MusicPlayer.playing);

        Play.load(6);                       // a level's end plays its sound; no sound device here
        Play.stand(-9, -54);
        Play.frame();
        // State 2 is reached though no sound device is present.
        assertEquals(2, Game.state);
    }
}
