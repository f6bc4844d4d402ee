/*
 * Flaps through level 2 and checks, in order, that distance raises the score and scrolls the
 * background layers, and that the first coin row spawns where its row data puts it. It goes on to
 * check that a collected coin's popup of 100 reaches the level score, and that the camera follows
 * the boss until the boss is within a screen width of the cat.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlightRulesTest {

    @Test
    public void distanceScoresTheLayersScrollRowsSpawnTheBossIsFollowedAndPopupsCount() {
        GameLevel level = Harness.startGame(2, 20);
        Harness.buyAndLaunch(level, 0);
        PlayerState cat = level.player;
        Harness.canvas.KEYPRESSED(53);
        int score = level.score;
        int hills = level.farHillsX;
        int fence = level.fenceX1;
        Harness.sleep(500);
        assertTrue("distance scores", level.score > score + 20);
        assertTrue("the layers scroll", level.farHillsX != hills && level.fenceX1 != fence);

        // the first coin row 200,0,0,3: trigger 200 (+64), x 0 = just past the right edge, y + 200
        Sprite coin = Harness.waitForSprite(level, "the first coin", s -> s.kind == 4, 10000);
        assertTrue(level.score >= 264);
        assertTrue(coin.pos[0] <= GameCanvas.screenWidth + 10 && coin.pos[0] > GameCanvas.screenWidth - 30);
        assertEquals(200, coin.pos[1]);

        // levelScore minus score is what popups have added so far, and a popup adds its 100 once
        // it has risen away, so the gap grows by at least 100.
        int extra = level.levelScore - level.score;
        Harness.bring(level, 4);
        assertEquals(100, ((Integer) level.popups.elementAt(0)).intValue());
        Harness.waitFor("the popup rises and counts", () -> level.popups.isEmpty(), 5000);
        assertTrue("the popup's 100 is in the level score", level.levelScore - level.score >= extra + 100);

        Harness.waitFor("the boss", () -> level.focusSprite != null, 30000);
        assertEquals(21, level.focusSprite.kind);
        assertTrue("the camera follows the boss", cat.follow);
        // follow turns off when the boss comes within a screen width of the cat, and the next line
        // checks that distance.
        Harness.waitFor("the boss near", () -> !cat.follow, 30000);
        assertTrue(level.focusSprite.pos[0] - cat.pos[0] <= GameCanvas.screenWidth);
        assertFalse(cat.follow);
        Harness.canvas.KEYRELEASED(53);
    }
}
