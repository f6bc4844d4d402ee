/*
 * Buys slot 2 on level 3 with 4 coins and lets the cat land. It checks the short-of-coins text and
 * the lose tune, then the counted totals. It also checks that the rank is written to levelResults
 * and saved, and that with no coins left the game returns to the main menu.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest {

    @Test
    public void aLandingWithoutCoinsShowsItsTextCountsTheResultsSavesAndGoesBackToTheMenu() {
        GameLevel level = Harness.startGame(3, 4);
        Harness.buyAndLaunch(level, 2);
        assertEquals("the armour took every coin", 0, level.levelStartCoins);
        Harness.waitFor("the landing", () -> level.player.state[3] == 5, 20000);
        Harness.waitFor("the end-of-flight text", () -> level.phase == 3, 3000);
        assertTrue(level.player.shortOfCoins);
        assertArrayEquals(Harness.canvas.wrapText(Harness.canvas.texts[14], GameCanvas.screenWidth - 35), level.dialogLines);
        Harness.waitFor("the lose tune", () -> Harness.music()[4] != null, 3000);

        Harness.press(-5);
        Harness.waitFor("the results", () -> level.phase == 5 && level.tick != 0, 3000);
        // The total counts up to the level score plus 100 for each ammo point left.
        Harness.waitFor("the totals counted", () -> level.displayedTotal == level.levelScore + level.ammo * 100, 20000);
        assertEquals(level.score, level.displayedScore);
        assertEquals(level.ammo * 100, level.displayedAmmo);
        assertEquals(0, level.rank);
        // -1 marks the slot, so reading 0 after the confirm shows the rank was written, and
        // reading 0 after loadProgress shows it was saved.
        level.levelResults[3] = -1;
        Harness.press(-5);
        Harness.waitFor("replay or go on", () -> level.phase == 1, 3000);
        assertEquals(0, level.levelResults[3]);
        level.levelResults[3] = -1;
        level.loadProgress();
        assertEquals("saved", 0, level.levelResults[3]);

        Harness.press(-5);
        Harness.waitFor("no coins: back to the main menu", () -> Harness.canvas.g_state == 2, 8000);
    }
}
