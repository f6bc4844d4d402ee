/*
 * Checks both hazard branches of onCollide with a kind-3 hazard. With the armour of slot 2 the
 * first hit is absorbed and leaves the cat invincible; after a retry, the plain slot-0 cat is
 * stunned into action 9.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardTest {

    @Test
    public void armourAbsorbsTheFirstHitAndAPlainCatIsStunned() {
        GameLevel level = Harness.startGame(3, 20);
        PlayerState cat = level.player;
        Harness.buyAndLaunch(level, 2);
        Harness.canvas.KEYPRESSED(53);
        Harness.bring(level, 3);
        assertEquals(1, cat.powerUpHits);
        assertTrue(cat.invincible);
        assertFalse(cat.stunned);
        Harness.canvas.KEYRELEASED(53);

        // the flight ends; retrying the level buys the plain cat this time
        Harness.toResults(level);
        // Confirming at the replay-or-go-on question here retries the level, so the intro comes
        // round again.
        Harness.press(-5);
        Harness.waitFor("the intro again", () -> level.phase == 13, 5000);
        Harness.buyAndLaunch(level, 0);
        Harness.canvas.KEYPRESSED(53);
        Harness.bring(level, 3);
        assertTrue(cat.stunned);
        assertEquals(9, cat.state[3]);
        Harness.canvas.KEYRELEASED(53);
    }
}
