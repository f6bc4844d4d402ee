/*
 * Flies level 1 until the kind-6 gate saves the score and starts level 11. It then waits for the
 * return to level 1 and checks that the score picks up from the saved one, with the level back in
 * flight phase 0.
 */
package jdev;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusLevelTest {

    @Test
    public void theGateOnLevelOneLeadsToLevelElevenWhoseEndReturnsWithTheSavedScore() {
        GameLevel level = Harness.startGame(1, 20);
        Harness.buyAndLaunch(level, 0);
        Harness.waitFor("the bonus level", () -> level.level == 11, 30000);
        int saved = level.savedScore;
        assertTrue(saved > 0);
        Harness.waitFor("back on level one", () -> level.level == 1, 30000);
        int score = level.score;
        // Resuming means the score is at least the saved one and less than 50 above it, which
        // leaves room for distance scored since the return.
        assertTrue("score " + score + " resumes from " + saved, score >= saved && score < saved + 50);
        assertTrue(level.phase == 0);
    }
}
