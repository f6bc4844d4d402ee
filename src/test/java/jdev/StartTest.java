package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashCountsDownThenTheSecondSplashAndTheOptionsScreenShow() {
        GameCanvas canvas = Harness.start();
        Harness.waitFor("the splash tune asked for", () -> Harness.music()[9] != null, 3000);
        List<Integer> seen = new ArrayList<>();
        while (canvas.g_state == 0) {
            String text = Harness.screenText();
            if (text.startsWith("Starting in ")) {
                // The number follows the 12-character prefix; it is kept only when it differs from
                // the last, since the screen is sampled every 100 ms.
                int n = Integer.parseInt(text.substring(12).trim());
                if (seen.isEmpty() || seen.get(seen.size() - 1) != n) {
                    seen.add(n);
                }
            }
            Harness.sleep(100);
        }
        assertEquals("the second splash", 1, canvas.g_state);
        assertEquals(canvas.getLine(canvas.texts[4], 1) + "\n", Harness.screenText());
        assertTrue("countdown seen: " + seen, seen.size() >= 5);
        for (int i = 1; i < seen.size(); i++) {
            assertTrue("countdown falls: " + seen, seen.get(i) < seen.get(i - 1));
        }
        Harness.waitFor("the options screen", () -> canvas.g_state == 6, 5000);
        assertEquals(2, canvas.bgSprites.size());
    }
}
