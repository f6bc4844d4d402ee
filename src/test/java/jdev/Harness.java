package jdev;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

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
