/*
 * Walks from the options screen to the help and about menu. Help must be wrapped to the screen
 * width less 8, be taller than the screen, and scroll so that a later line comes to the top. About
 * must draw its single text, and the key -7 leads back to the menu after each screen.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

    @Test
    public void helpScrollsTheWrappedTextAndAboutShowsItsLines() {
        GameCanvas canvas = Harness.toOptions();
        Harness.press(-7);
        Harness.waitFor("the main menu", () -> canvas.g_state == 2, 3000);
        Harness.press(-2);
        Harness.press(-2);
        Harness.press(-5);
        Harness.waitFor("help and about", () -> canvas.g_state == 7, 3000);

        Harness.press(-5);
        Harness.waitFor("help", () -> canvas.g_state == 9, 3000);
        // A help line may start with #, which is not drawn: the first line's is cut by
        // substring(1), later ones by replaceFirst.
        String[] help = canvas.g_menuHelp;
        assertTrue("help is longer than the screen", help.length * canvas.lineHeight > GameCanvas.screenHeight);
        for (String line : help) {
            assertTrue("wrapped: " + line, canvas.font.stringWidth(line) <= GameCanvas.screenWidth - 8);
        }
        assertTrue(Harness.screenText().startsWith(help[0].substring(1) + "\n" + help[1] + "\n"));
        Harness.press(-2);
        Harness.waitFor("the text moved up", () -> !Harness.screenText().startsWith(help[0].substring(1)), 2000);
        // After scrolling, the first drawn line must equal some help line other than the first.
        String top = Harness.screenText().split("\n")[0];
        boolean later = false;
        for (int i = 1; i < help.length; i++) {
            later |= top.equals(help[i].replaceFirst("^#", ""));
        }
        assertTrue(top, later);
        Harness.press(-7);
        Harness.waitFor("back on help and about", () -> canvas.g_state == 7, 3000);

        Harness.press(-2);
        Harness.press(-5);
        Harness.waitFor("about", () -> canvas.g_state == 8, 3000);
        assertEquals(canvas.texts[2] + "\n", Harness.screenText());
        Harness.press(-7);
        Harness.waitFor("back on help and about", () -> canvas.g_state == 7, 3000);
    }
}
