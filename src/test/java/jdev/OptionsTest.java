/*
 * Toggles music and vibration on the options screen and again from the options (phase 11) of the
 * pause menu in flight. After each key it checks musicOn and vibrationOn. Turning music off must
 * leave every player from Harness.music() empty, and turning it on must start the tune of the
 * current screen.
 */
package jdev;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    /**
     * Only players 0 to 8 are checked; slot 9, which StartTest watches for the splash tune, is
     * left out.
     */
    static void assertSilent() {
        for (int i = 0; i < 9; i++) {
            assertNull("player " + i + " stopped", Harness.music()[i]);
        }
    }

    @Test
    public void musicAndVibrationSwitchInTheMenusAndInFlight() {
        GameCanvas canvas = Harness.toOptions();
        GameLevel level = Harness.level();
        // Key -5 flips the selected setting, -4 turns it off and -3 turns it on, as the asserts
        // after each press show.
        Harness.press(-5);
        assertFalse(level.musicOn);
        assertSilent();
        Harness.press(-5);
        assertTrue(level.musicOn);
        assertNotNull("the title tune starts", Harness.music()[0]);
        Harness.press(-4);
        assertFalse(level.musicOn);
        assertSilent();
        Harness.press(-3);
        assertTrue(level.musicOn);
        // Key -2 moves from the music row to the vibration row.
        Harness.press(-2);
        Harness.press(-5);
        assertFalse(level.vibrationOn);
        Harness.press(-3);
        assertTrue(level.vibrationOn);
        Harness.press(-4);
        assertFalse(level.vibrationOn);
        Harness.press(-5);
        assertTrue(level.vibrationOn);

        // in flight: pause, options (phase 11)
        Harness.toLevel(0, 0);
        // A slot is bought and launched so that key -6 can open the pause menu in flight; -2 then
        // -5 picks its options row.
        Harness.buyAndLaunch(level, 0);
        Harness.press(-6);
        Harness.waitFor("the pause menu", () -> level.phase == 10, 3000);
        Harness.press(-2);
        Harness.press(-5);
        Harness.waitFor("the options", () -> level.phase == 11, 3000);
        Harness.press(-5);
        assertFalse(level.musicOn);
        assertSilent();
        Harness.press(-5);
        assertTrue(level.musicOn);
        assertNotNull("the flight tune starts again", Harness.music()[1]);
        Harness.press(-2);
        Harness.press(-5);
        assertFalse(level.vibrationOn);
        Harness.press(-3);
        assertTrue(level.vibrationOn);
        Harness.press(-7);
        Harness.waitFor("back in the pause menu", () -> level.phase == 10, 3000);
    }
}
