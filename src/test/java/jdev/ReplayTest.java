/*
 * Flies level 0 with key 53 held for 1.5 s until the landing (phase 3), then replays it from
 * keyLog. The replay must reach the same score and use every logged entry.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReplayTest {

    @Test
    public void theReplayFliesTheLastFlightAgainFromTheKeyLog() {
        GameLevel level = Harness.startGame(0, 0);
        Harness.buyAndLaunch(level, 0);
        Harness.canvas.KEYPRESSED(53);
        Harness.sleep(1500);
        Harness.canvas.KEYRELEASED(53);
        Harness.waitFor("the landing", () -> level.phase == 3, 20000);
        int score = level.score;
        int logged = level.keyLog.size();
        // The held key gives at least four entries in the log.
        assertTrue(logged >= 4);
        Harness.replay(level, 30000);
        assertEquals("the same flight", score, level.score);
        assertEquals(logged, level.replayIndex);
    }
}
