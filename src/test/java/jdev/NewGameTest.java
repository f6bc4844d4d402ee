/*
 * Saves progress at level 3, then starts a new game on level 0 and checks that it begins with no
 * cash or coins and a pending bonus. The intro must show the level's name and goal lines before
 * its text, and getBonusCount(0) coins must be paid on reaching the shop. Clearing level 0 must
 * leave maxLevel and the saved level at 3.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void aNewGameStartsLevelZeroWithNoMoneyTheIntroAddsTheBonusAndAClearKeepsTheLevelReached() {
        GameCanvas canvas = Harness.toOptions();
        GameLevel level = Harness.level();
        level.player.cash = 5;
        Harness.save(level, 3, false, 9);
        level.player.cash = 0;
        level.player.coins = 0;
        Harness.toLevel(0, 0);
        assertEquals(0, level.level);
        assertEquals(0, level.player.cash);
        assertEquals(0, level.player.coins);
        assertTrue(level.bonusPending);

        // the intro: backdrop, the level's name and goal tags, its text, then the bonus
        assertEquals(2, level.backgroundSprites.size());
        Harness.waitFor("the intro running", () -> level.tick != 0, 5000);
        // The first two lines of the level text must be the first lines of texts[8] and texts[15].
        String shown = Harness.levelText(level, 11);
        assertTrue(shown, shown.startsWith(canvas.splitLines(canvas.texts[8])[0] + "\n"
            + canvas.splitLines(canvas.texts[15])[0] + "\n"));
        assertEquals(String.join("", level.dialogLines), level.textTable[0][1]);
        Harness.press(-5);
        Harness.waitFor("the second text", () -> level.introDone, 3000);
        Harness.press(-5);
        Harness.waitFor("the shop with the bonus", () -> level.phase == 4 && level.tick != 0, 8000);
        assertEquals(level.getBonusCount(0), level.player.coins);

        // clearing level 0 again keeps the saved game's level 3
        Harness.launch(level, 0);
        // Key 53 is held through the flight and released once player.cleared is set.
        canvas.KEYPRESSED(53);
        Harness.waitFor("level 0 cleared", () -> level.player.cleared, 60000);
        canvas.KEYRELEASED(53);
        Harness.toResults(level);
        assertEquals(3, level.maxLevel);
        // maxLevel is wiped so the 3 returned by loadProgress must come from the stored record.
        level.maxLevel = -1;
        assertEquals("saved", 3, level.loadProgress());
    }
}
