/*
 * Holds 5 for five seconds to show that flapping lifts the cat by more than 60. Releasing it lets
 * the cat fall and land (action 5), and a confirm then leads from the end-of-flight text to the
 * results.
 */
package jdev;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlightTest {

    @Test
    public void aFlappingCatKeepsFlyingAndOneThatStopsLandsAndEndsTheFlight() {
        GameLevel level = Harness.startGame(0, 0);
        Harness.buyAndLaunch(level, 0);
        PlayerState cat = level.player;
        int start = cat.pos[1];
        Harness.canvas.KEYPRESSED(53);
        Harness.sleep(5000);
        assertTrue("rose from " + start + " to " + cat.pos[1], cat.pos[1] < start - 60);
        assertTrue("still flying", cat.state[3] != 5 && level.phase == 0);
        Harness.canvas.KEYRELEASED(53);
        Harness.waitFor("the landing", () -> cat.state[3] == 5, 20000);
        // The ground lies within 65 of twice the screen height.
        assertTrue("landed on the ground", cat.pos[1] >= 2 * GameCanvas.screenHeight - 65);
        Harness.waitFor("the end-of-flight text", () -> level.phase == 3, 3000);
        Harness.press(-5);
        Harness.waitFor("the results", () -> level.phase == 5, 3000);
        assertTrue("popups add to the distance", level.levelScore >= level.score);
    }
}
