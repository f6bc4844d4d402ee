/*
 * Visits the shop twice. On level 5 with 5 coins, the 8-coin slot 4 is refused, and quitting must
 * take the bonus back both in memory and in the save. On level 3 with 10 coins no bonus is
 * pending, slot 3 is refused as not allowed, and slot 2 is bought for 4 coins before launch.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ShopTest {

    /**
     * Key -1 steps player.slot until it reaches the wanted slot, then -5 picks it; a refused pick
     * leaves phase at 4.
     */
    static void choose(GameLevel level, int slot) {
        while (level.player.slot != slot) {
            Harness.press(-1);
        }
        Harness.press(-5);
    }

    @Test
    public void theShopSellsOnlyAffordableAllowedSlotsAndQuittingTakesTheBonusBack() {
        GameCanvas canvas = Harness.toOptions();
        GameLevel level = Harness.toLevel(5, 0);
        Harness.toShop(level);
        assertEquals(5, level.player.coins);
        choose(level, 4);
        assertEquals("8 coins are more than 5", 4, level.phase);
        Harness.press(-7);
        Harness.waitFor("the quit question", () -> level.phase == 7, 3000);
        Harness.press(-5);
        Harness.waitFor("back in the menus", () -> canvas.g_state == 2, 8000);
        assertEquals("the bonus is taken back", 0, level.player.coins);
        // Coins are set back to 5 so the 0 must come from loadProgress.
        level.player.coins = 5;
        assertEquals(5, level.loadProgress());
        assertEquals("and saved so", 0, level.player.coins);

        Harness.toLevel(3, 10);
        assertFalse("10 coins are not below the bonus of 4", level.bonusPending);
        Harness.toShop(level);
        assertEquals(10, level.player.coins);
        choose(level, 3);
        assertEquals("the gun is not sold on level 3", 4, level.phase);
        choose(level, 2);
        Harness.waitFor("the buy question", () -> level.phase == 6, 3000);
        Harness.press(-5);
        Harness.waitFor("paid and ready to launch", () -> level.phase == 2, 8000);
        // 10 coins less the price of 4 leaves 6, which also becomes levelStartCoins.
        assertEquals(6, level.player.coins);
        assertEquals(6, level.levelStartCoins);
        assertEquals(2, level.player.powerUpType);
    }
}
