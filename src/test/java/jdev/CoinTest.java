/*
 * Holds 5 so the cat keeps flapping, then moves a coin piece (kind 4) and a big coin (kind 23)
 * onto the cat, and checks the counts onCollide adds and the popup of 100.
 */
package jdev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoinTest {

    @Test
    public void coinPiecesAndBigCoinsAddToTheHudCountsAndTheStar() {
        GameLevel level = Harness.startGame(0, 0);
        Harness.buyAndLaunch(level, 0);
        Harness.canvas.KEYPRESSED(53);
        int pieces = level.levelStartCash;
        int coins = level.levelStartCoins;
        Harness.bring(level, 4);
        assertEquals(pieces + 1, level.levelStartCash);
        assertEquals(100, ((Integer) level.popups.elementAt(0)).intValue());
        Harness.bring(level, 23);
        assertEquals(coins + 1, level.levelStartCoins);
        // Only kind 23 raises perfect, and reset starts it at 0 for each flight, so one big coin
        // gives 1.
        assertEquals(1, level.player.perfect);
        Harness.canvas.KEYRELEASED(53);
    }
}
