package jdev;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in this JVM under MicroEmulator's headless host, drives the real
 * GameCanvas through its key handlers and waits for its state. One MIDlet per test JVM.
 */
final class Harness {

    static GameCanvas canvas;

    static GameCanvas start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
            "--resizableDevice", "240", "320", "jdev.CatMID"});
        waitFor("the MIDlet shows its canvas", () -> CatMID.instance != null
            && Display.getDisplay(CatMID.instance).getCurrent() instanceof GameCanvas, 10000);
        canvas = (GameCanvas) Display.getDisplay(CatMID.instance).getCurrent();
        return canvas;
    }

    /** The canvas's level, which it keeps to itself. */
    static GameLevel level() {
        return (GameLevel) field(canvas, "level");
    }

    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A tap: pressed for about two polls of the game loop, then released. */
    static void press(int key) {
        canvas.KEYPRESSED(key);
        sleep(120);
        canvas.KEYRELEASED(key);
        sleep(120);
    }

    static void hold(int key, int ms) {
        canvas.KEYPRESSED(key);
        sleep(ms);
        canvas.KEYRELEASED(key);
    }

    /**
     * The texts the canvas draws now, one a line, in the order it draws them; a shadow (the same
     * text drawn just before) counts once.
     */
    static String screenText() {
        StringBuilder drawn = new StringBuilder();
        canvas.paint(new Graphics() {
            String last;

            public void drawString(String s, int x, int y, int anchor) {
                if (!s.equals(last)) {
                    drawn.append(s).append('\n');
                }
                last = s;
            }
            public void setFont(Font font) {}
            public void setColor(int rgb) {}
            public void setClip(int x, int y, int w, int h) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawRect(int x, int y, int w, int h) {}
            public void drawLine(int x1, int y1, int x2, int y2) {}
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {}
            public void drawImage(Image img, int x, int y, int anchor) {}
            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {}
        });
        return drawn.toString();
    }

    static void waitFor(String what, BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
