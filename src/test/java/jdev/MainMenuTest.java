/*
 * Walks the main menu from the options screen. It checks that menuRow wraps both ways, opens rows
 * 0 to 2 (states 3, 6 and 7) and returns with key -7 each time, and opens the start menu by key
 * 53. It then picks the exit row and waits for the MIDlet's destroyed flag and the canvas exit
 * field.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void theMainMenuLeadsToEachScreenAndExitEndsTheMidlet() {
        GameCanvas canvas = Harness.toOptions();
        Harness.press(-7);
        Harness.waitFor("the main menu", () -> canvas.g_state == 2, 3000);
        Harness.press(-1);
        assertEquals("up from the first row wraps to the last", 3, canvas.menuRow);
        Harness.press(-2);
        assertEquals(0, canvas.menuRow);
        int[] screens = {3, 6, 7};
        for (int row = 0; row < 3; row++) {
            // The presses assume the selection is back on row 0 each time the main menu returns,
            // so row presses of -2 reach that row.
            for (int i = 0; i < row; i++) {
                Harness.press(-2);
            }
            Harness.press(-5);
            int screen = screens[row];
            Harness.waitFor("screen " + screen, () -> canvas.g_state == screen, 3000);
            Harness.press(-7);
            Harness.waitFor("the main menu again", () -> canvas.g_state == 2, 3000);
        }
        Harness.press(53);
        Harness.waitFor("the start menu by key 5", () -> canvas.g_state == 3, 3000);
        Harness.press(-7);
        Harness.waitFor("the main menu again", () -> canvas.g_state == 2, 3000);
        // Key 50 moves to the exit row and -5 selects it; destroyed is read from the MIDlet class,
        // since the MIDlet itself ends.
        Harness.press(50);
        Harness.press(-5);
        Harness.waitFor("the MIDlet ends", () -> (Boolean) Harness.field(MIDlet.class, CatMID.instance, "destroyed"), 3000);
        assertTrue((Boolean) Harness.field(canvas, "exit"));
    }
}
