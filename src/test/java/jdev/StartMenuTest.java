/*
 * While unlocked is false, the start menu's second row cannot be reached, and the story (state 4)
 * opens without trial mode. Once a save at level 10 with unlocked set is read on entering the
 * start menu, the second row opens level select (state 5) in trial mode. Its rows begin with the
 * first line of texts[8].
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartMenuTest {

    @Test
    public void levelSelectStaysLockedUntilTheLastLevelIsCleared() {
        GameCanvas canvas = Harness.toOptions();
        GameLevel level = Harness.level();
        Harness.press(-7);
        Harness.waitFor("the main menu", () -> canvas.g_state == 2, 3000);
        Harness.press(-5);
        Harness.waitFor("the start menu", () -> canvas.g_state == 3, 3000);
        Harness.press(-2);
        // Key -2 on the locked menu leaves menuRow on row 0.
        assertEquals("locked: the selection stays on the story", 0, canvas.menuRow);
        Harness.press(-5);
        Harness.waitFor("the story: continue or new game", () -> canvas.g_state == 4, 3000);
        assertTrue(!level.trialMode);
        Harness.press(-7);
        Harness.waitFor("the start menu", () -> canvas.g_state == 3, 3000);
        Harness.press(-7);
        Harness.waitFor("the main menu", () -> canvas.g_state == 2, 3000);

        // unlocked is cleared after saving so the true seen in the start menu must come from the
        // saved game.
        Harness.save(level, 10, true, 0);
        level.unlocked = false;
        Harness.press(-5);
        Harness.waitFor("the start menu", () -> canvas.g_state == 3, 3000);
        assertTrue("read from the saved game", level.unlocked);
        Harness.press(-2);
        Harness.press(-5);
        Harness.waitFor("level select", () -> canvas.g_state == 5, 3000);
        assertTrue(level.trialMode);
        String rows = Harness.screenText();
        assertTrue(rows, rows.startsWith(canvas.splitLines(canvas.texts[8])[0] + "\n"));
        Harness.press(-7);
        Harness.waitFor("back on the start menu", () -> canvas.g_state == 3, 3000);
    }
}
