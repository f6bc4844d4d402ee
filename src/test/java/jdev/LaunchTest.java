/*
 * Goes from the level 0 shop to the launch meter. It checks that the meter bobs between 0 and 5
 * and that a 5 pressed while the meter is at 0 does not launch. It also checks that a 5 at a full
 * meter runs the launch actions and freezes the meter in flight.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void theMeterBobsAndKeyFiveLaunchesUnlessItIsAtZero() {
        GameLevel level = Harness.startGame(0, 0);
        GameCanvas canvas = Harness.canvas;
        PlayerState cat = level.player;
        Harness.toShop(level);
        Harness.press(-5);
        Harness.waitFor("the buy question", () -> level.phase == 6, 3000);
        Harness.press(-5);
        Harness.waitFor("the launch text", () -> level.phase == 2, 8000);
        Harness.press(-5);
        Harness.waitFor("the cat on the ground", () -> level.phase == 0 && cat.state[3] == 1, 3000);

        // Samples ammo every 5 ms for 1.5 s and keeps only changes, so the list traces the meter's
        // path.
        List<Integer> meter = new ArrayList<>();
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            if (meter.isEmpty() || meter.get(meter.size() - 1) != level.ammo) {
                meter.add(level.ammo);
            }
            Harness.sleep(5);
        }
        assertTrue(meter.toString(), meter.contains(0) && meter.contains(5));
        for (int i = 1; i < meter.size(); i++) {
            // The bound of 2 allows one tick to go unsampled between readings.
            assertTrue("one step a tick: " + meter, Math.abs(meter.get(i) - meter.get(i - 1)) <= 2);
            assertTrue(meter.get(i) >= 0 && meter.get(i) <= 5);
        }

        // hideNotify holds the game loop: the meter stops on its way down at 0
        while (true) {
            // hideNotify may come just after the meter has moved on, so the state is read again
            // after 150 ms; if it changed, showNotify resumes the loop and the wait starts over.
            Harness.waitFor("the meter down at 0", () -> level.ammo == 0 && !level.bobUp, 3000);
            canvas.hideNotify();
            Harness.sleep(150);
            if (level.ammo == 0 && !level.bobUp) {
                break;
            }
            canvas.showNotify();
        }
        int tick = level.tick;
        Harness.sleep(300);
        assertEquals("the loop is held", tick, level.tick);
        // Key 5 is pressed and released while the loop is held, so the meter it meets is still at
        // 0.
        canvas.KEYPRESSED(53);
        canvas.KEYRELEASED(53);
        canvas.showNotify();
        Harness.waitFor("the loop goes on", () -> level.tick > tick + 3, 2000);
        assertEquals("a meter at 0 does not launch", 1, cat.state[3]);
        assertFalse(level.frozen);

        Harness.waitFor("a full meter", () -> level.ammo == 5, 3000);
        Harness.press(53);
        List<Integer> actions = new ArrayList<>();
        end = System.currentTimeMillis() + 5000;
        // Records each change of the cat's action until free flight (0) or 5 s; the add after the
        // loop records the 0 the loop stopped on.
        while (System.currentTimeMillis() < end && cat.state[3] != 0) {
            if (actions.isEmpty() || actions.get(actions.size() - 1) != cat.state[3]) {
                actions.add((int) cat.state[3]);
            }
            Harness.sleep(2);
        }
        actions.add((int) cat.state[3]);
        assertEquals("from the ground (1): wind-up, flight out and back, free flight", List.of(10, 11, 0), actions);
        assertTrue(level.frozen);
        int ammo = level.ammo;
        assertTrue(ammo > 0);
        Harness.sleep(500);
        assertEquals("the meter stays frozen in flight", ammo, level.ammo);
    }
}
