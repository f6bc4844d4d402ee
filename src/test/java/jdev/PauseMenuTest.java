/*
 * Drives the pause menu in a flight on level 0. Key -6 opens it (phase 10) and stops the score,
 * and -5 resumes. Its help and about entry (phase 12) opens canvas states 9 and 8 and returns to
 * the level. The quit question (phase 8) backs out on -7, -7 in flight opens and closes the skip
 * menu (phase 9), and confirming quit returns to the main menu.
 */
package jdev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void thePauseMenuResumesShowsHelpAndAboutAndQuitsAndTheSkipMenuReturns() {
        GameLevel level = Harness.startGame(0, 0);
        GameCanvas canvas = Harness.canvas;
        Harness.buyAndLaunch(level, 0);
        Harness.press(-6);
        Harness.waitFor("the pause menu", () -> level.phase == 10, 3000);
        // The score is sampled, must be unchanged 300 ms later while paused, and must grow after
        // resuming.
        int score = level.score;
        Harness.sleep(300);
        assertEquals("the flight stands still", score, level.score);
        Harness.press(-5);
        Harness.waitFor("resumed", () -> level.phase == 0 && level.score > score, 3000);

        Harness.press(-6);
        Harness.waitFor("the pause menu", () -> level.phase == 10, 3000);
        // Two -2 presses from the row that resumes reach the help and about entry.
        Harness.press(-2);
        Harness.press(-2);
        Harness.press(-5);
        Harness.waitFor("help and about", () -> level.phase == 12, 3000);
        Harness.press(-5);
        Harness.waitFor("help", () -> canvas.g_state == 9, 3000);
        Harness.press(-7);
        Harness.waitFor("back in the level", () -> canvas.g_state == 10, 3000);
        // In phase 12 the first row opens help and the second opens about; -7 from either returns
        // to the level with phase 12 kept.
        Harness.press(-2);
        Harness.press(-5);
        Harness.waitFor("about", () -> canvas.g_state == 8, 3000);
        Harness.press(-7);
        Harness.waitFor("back in the level", () -> canvas.g_state == 10 && level.phase == 12, 3000);
        Harness.press(-7);
        Harness.waitFor("the pause menu", () -> level.phase == 10, 3000);
        Harness.press(-1);
        Harness.press(-5);
        Harness.waitFor("the quit question", () -> level.phase == 8, 3000);
        Harness.press(-7);
        Harness.waitFor("the pause menu", () -> level.phase == 10, 3000);
        Harness.press(-5);
        Harness.waitFor("resumed", () -> level.phase == 0, 3000);

        // Key -7 in flight, unlike -6, opens the skip menu, and -7 again closes it.
        Harness.press(-7);
        Harness.waitFor("the skip menu", () -> level.phase == 9, 3000);
        Harness.press(-7);
        Harness.waitFor("resumed", () -> level.phase == 0, 3000);

        Harness.press(-6);
        Harness.waitFor("the pause menu", () -> level.phase == 10, 3000);
        Harness.press(-1);
        Harness.press(-5);
        Harness.waitFor("the quit question", () -> level.phase == 8, 3000);
        Harness.press(-5);
        // Leaving the level takes longer than the other steps, so the wait here is 8 s.
        Harness.waitFor("back in the main menu", () -> canvas.g_state == 2, 8000);
    }
}
