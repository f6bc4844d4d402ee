/*
 * From a save at level 10 with unlocked set, opens level select and starts level 2 in trial mode,
 * then buys the gun in slot 3. Key 49 must then fire a sprite of kind 24 and spend one ammo. After
 * a flight with key 53 held, the best total and star for level 2 must be stored.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialTest {

    @Test
    public void levelSelectGivesTenCoinsTheGunShootsAndTheBestTotalAndStarAreKept() {
        GameCanvas canvas = Harness.toOptions();
        GameLevel level = Harness.level();
        Harness.save(level, 10, true, 30);
        Harness.press(-7);
        Harness.waitFor("the main menu", () -> canvas.g_state == 2, 3000);
        Harness.press(-5);
        Harness.waitFor("the start menu", () -> canvas.g_state == 3, 3000);
        Harness.press(-2);
        Harness.press(-5);
        Harness.waitFor("level select", () -> canvas.g_state == 5, 3000);
        // Two -2 presses move from the first level in the list to level 2.
        Harness.press(-2);
        Harness.press(-2);
        Harness.press(-5);
        Harness.waitFor("level 2", () -> canvas.g_state == 10 && level.phase == 13, 5000);
        assertEquals(2, level.level);
        Harness.buyAndLaunch(level, 3);
        assertEquals("no saved coins in trial mode, ten as the bonus, less five for the gun", 5, level.player.coins);
        // with the gun, key 1 shoots instead of bombing
        int ammo = level.ammo;
        Harness.press(49);
        Harness.waitForSprite(level, "the cat's shot", s -> s.kind == 24, 2000);
        assertEquals(ammo - 1, level.ammo);
        Harness.canvas.KEYPRESSED(53);
        // Key 53 stays held while Harness.bring works with sprite kind 23.
        Harness.bring(level, 23);
        Harness.canvas.KEYRELEASED(53);
        // bestScores[2] is zeroed so the stored total, levelScore plus 100 per ammo left, must
        // come from this flight.
        level.bestScores[2] = 0;
        Harness.toResults(level);
        assertEquals(level.levelScore + level.ammo * 100, level.bestScores[2]);
        assertEquals(1, level.stars[2]);
        Harness.press(-5);
        Harness.waitFor("back in level select", () -> canvas.g_state == 5, 8000);
    }
}
