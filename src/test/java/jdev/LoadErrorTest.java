/*
 * Starts level 13, whose scene fails to load, and checks that the error names the level,
 * startLevel returns false, update stays inert and the game thread still answers keys.
 */
package jdev;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class LoadErrorTest {

    @Test
    public void aMissingSceneShowsTheErrorAndLeavesTheLevelInert() throws Exception {
        GameCanvas canvas = Harness.toOptions();
        GameLevel level = Harness.level();
        AtomicReference<Boolean> started = new AtomicReference<>();
        // startLevel does not return while the error is shown, so it runs on its own thread and
        // its result lands in started.
        Thread loader = new Thread(() -> started.set(level.startLevel(13)));
        loader.start();
        Harness.waitFor("the error message", () -> Harness.screenText().contains("(13)"), 5000);
        // Key -8 is pressed repeatedly until the error is gone and startLevel has returned.
        while (loader.isAlive()) {
            Harness.press(-8);
        }
        assertFalse(started.get());
        assertTrue("update stays inert", level.update(-5));
        Harness.press(-7);
        Harness.waitFor("the game thread still answers keys", () -> canvas.g_state == 2, 3000);
    }
}
