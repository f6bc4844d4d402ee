package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HeldReplayTest {

    @Test
    public void aKeyStillHeldWhenTheFlightEndsStaysHeldInTheReplay() {
        // on level 2 the hound aims at a flapping cat: it is stunned and lands with 5 held
        GameLevel level = Harness.startGame(2, 0);
        Harness.buyAndLaunch(level, 0);
        Harness.canvas.KEYPRESSED(53);
        Harness.waitFor("the landing", () -> level.phase == 3, 60000);
        Harness.canvas.KEYRELEASED(53);
        int score = level.score;
        String[] text = level.dialogLines;
        Harness.replay(level, 60000);
        assertEquals("the same flight", score, level.score);
        assertArrayEquals("the same end-of-flight text", text, level.dialogLines);
    }
}
