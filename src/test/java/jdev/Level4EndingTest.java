/*
 * Flies level 4 with slot 4 until the score reaches 4000. That starts an ending with two overlay
 * sprites and music player 6. The test then checks the cleared flag, the ending text, the win tune
 * and the move on to level 5.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Level4EndingTest {

    @Test
    public void theLevelFourCatReachingFourThousandPlaysTheEnding() {
        GameLevel level = Harness.startGame(4, 0);
        Harness.buyAndLaunch(level, 4);
        assertEquals(4, level.player.powerUpType);
        Harness.canvas.KEYPRESSED(53);
        Harness.waitFor("the ending and its tune", () -> Harness.music()[6] != null, 120000);
        assertTrue(level.score >= 4000);
        assertEquals(2, level.overlaySprites.size());
        Harness.waitFor("the ending done", () -> level.phase == 3, 10000);
        Harness.canvas.KEYRELEASED(53);
        assertTrue(level.player.cleared);
        assertEquals(0, level.overlaySprites.size());
        // The end-of-flight text is the level's text-table entry, wrapped to the screen width less
        // 35.
        assertArrayEquals(Harness.canvas.wrapText(level.textTable[0][2], GameCanvas.screenWidth - 35), level.dialogLines);
        Harness.waitFor("the win tune", () -> Harness.music()[3] != null, 3000);
        Harness.toResults(level);
        Harness.press(-5);
        Harness.waitFor("the next level", () -> level.level == 5 && level.phase == 13, 8000);
    }
}
