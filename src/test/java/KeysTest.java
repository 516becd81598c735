/*
 * Runs the frames itself in level 0 and checks that 2 and 8 walk along z, 1 and 3 step along x,
 * and 4 and 6 turn the facing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The number keys, as the device sends them, in the forest level. */
public class KeysTest {

    @Test
    public void numberKeysWalkStepAndTurn() throws Exception {
        Play.load(0);
        float[] player = Play.player();
        float x = player[3], z = player[11];
        Play.hold(Canvas.KEY_NUM2, 8);
        assertTrue(player[11] < z - 1);
        assertEquals(x, player[3], 0.01f);
        z = player[11];
        Play.hold(Canvas.KEY_NUM8, 8);
        assertTrue(player[11] > z);
        Play.hold(Canvas.KEY_NUM1, 8);
        assertTrue(player[3] < x);
        x = player[3];
        Play.hold(Canvas.KEY_NUM3, 8);
        assertTrue(player[3] > x);
        Play.hold(Canvas.KEY_NUM4, 8);
        assertTrue(player[2] > 0.2f);
        // Held twice as long, 6 first undoes the 8 frames turned by 4.
        Play.hold(Canvas.KEY_NUM6, 16);
        assertTrue(player[2] < -0.2f);
    }
}
