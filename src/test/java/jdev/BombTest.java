package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BombTest {

    @Test
    public void keyOneSpendsOneAmmoOnABombThatEndsTheBossOnScreen() {
        GameLevel level = Harness.startGame(2, 20);
        Harness.buyAndLaunch(level, 0);
        Sprite boss = Harness.flyToBoss(level, 21);
        // past the key-repeat window of the flap key, so the tap below is read once
        Harness.sleep(1000);
        int ammo = level.ammo;
        assertTrue(ammo > 0);
        Harness.press(49);
        Harness.waitFor("the boss ends", () -> boss.state[3] == 5, 3000);
        assertEquals(ammo - 1, level.ammo);
        assertTrue("the boss was the level's goal", level.player.cleared);
    }
}
