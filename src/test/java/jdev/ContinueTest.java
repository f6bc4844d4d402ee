/*
 * Continues a saved level 2 game with 3 coins and checks the pending bonus the shop adds.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueStartsTheSavedLevelWithTheSavedCoinsAndABonusBelowIt() {
        GameLevel level = Harness.startGame(2, 3);
        assertEquals(2, level.level);
        assertEquals(3, level.player.coins);
        assertTrue("3 coins are below the bonus of 5", level.bonusPending);
        Harness.toShop(level);
        // The 3 saved coins plus the bonus of 5 give 8 once the shop has slid in.
        assertEquals(8, level.player.coins);
    }
}
