/*
 * Pins getNextMenuItem(current, count, key, flags). Flag bit 2 lets keys -1 and -2 move the
 * selection and bit 1 keys -3 and -4. Bit 4 wraps; without it the selection stops at 0 and at
 * count - 1.
 */
package jdev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuRulesTest {

    @Test
    public void nextMenuItemFollowsTheKeyAxesAndWrapsOnlyWhenAsked() {
        // flags 2: up/down only, no wrap
        assertEquals(3, GameCanvas.getNextMenuItem(2, 4, -2, 2));
        assertEquals(3, GameCanvas.getNextMenuItem(3, 4, -2, 2));
        assertEquals(0, GameCanvas.getNextMenuItem(0, 4, -1, 2));
        assertEquals(2, GameCanvas.getNextMenuItem(2, 4, -4, 2));
        // flags 1: left/right only
        assertEquals(3, GameCanvas.getNextMenuItem(2, 4, -4, 1));
        assertEquals(1, GameCanvas.getNextMenuItem(2, 4, -3, 1));
        assertEquals(2, GameCanvas.getNextMenuItem(2, 4, -2, 1));
        // flags 6: up/down with wrap
        assertEquals(0, GameCanvas.getNextMenuItem(3, 4, -2, 6));
        assertEquals(3, GameCanvas.getNextMenuItem(0, 4, -1, 6));
        // other keys leave the selection alone
        assertEquals(2, GameCanvas.getNextMenuItem(2, 4, -5, 7));
    }
}
