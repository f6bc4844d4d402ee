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
        return field(owner.getClass(), owner, name);
    }

    static Object field(Class<?> type, Object owner, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A tap, held over one poll of the game loop as a finger would. It first lets the game loop
     * finish the step that may have just changed its state (and cleared the input).
     */
    static void press(int key) {
        sleep(100);
        canvas.KEYPRESSED(key);
        sleep(60);
        canvas.KEYRELEASED(key);
        sleep(100);
    }

    /**
     * Starts the MIDlet and goes to the intro of a level as a player would: level 0 by a new game,
     * a later one by continuing a saved game that reached it with the given coins.
     */
    static GameLevel startGame(int levelIndex, int coins) {
        toOptions();
        return toLevel(levelIndex, coins);
    }

    /** Starts the MIDlet and waits through the splash for the options screen. */
    static GameCanvas toOptions() {
        start();
        waitFor("the options screen", () -> canvas.g_state == 6, 15000);
        return canvas;
    }

    /** From the options screen or the main menu to the intro of a level, as startGame. */
    static GameLevel toLevel(int levelIndex, int coins) {
        GameLevel level = level();
        if (levelIndex > 0) {
            save(level, levelIndex, false, coins);
        }
        if (canvas.g_state == 6) {
            press(-7);
        }
        waitFor("the main menu", () -> canvas.g_state == 2, 3000);
        while (canvas.menuRow != 0) {
            press(-1);
        }
        press(-5);
        waitFor("the start menu", () -> canvas.g_state == 3, 3000);
        press(-5);
        waitFor("continue or new game", () -> canvas.g_state == 4, 3000);
        if (levelIndex == 0) {
            press(-2);
        }
        press(-5);
        // the intro slides in, then its ticks count
        waitFor("the level intro", () -> canvas.g_state == 10 && level.phase == 13 && level.tick != 0, 8000);
        return level;
    }

    /** A saved game as the game itself writes it, for Continue to read. */
    static void save(GameLevel level, int maxLevel, boolean unlocked, int coins) {
        level.maxLevel = maxLevel;
        level.unlocked = unlocked;
        level.player.coins = coins;
        level.saveProgress(0);
    }

    /** The host's players for the ten sounds (null where none was made or it was stopped). */
    static javax.microedition.media.Player[] music() {
        return (javax.microedition.media.Player[]) field(canvas, "mid");
    }

    /** From the intro to the shop. */
    static void toShop(GameLevel level) {
        waitFor("the intro running", () -> level.phase == 13 && level.tick != 0, 8000);
        // the first confirm ends the intro text, unless it has already scrolled by itself
        press(-5);
        if (level.phase == 13) {
            press(-5);
        }
        // the shop slides in and adds the bonus coins; then its ticks count
        waitFor("the shop", () -> level.phase == 4 && level.tick != 0, 8000);
    }

    /** From the intro: to the shop, buys the slot, and launches the cat with a full meter. */
    static void buyAndLaunch(GameLevel level, int slot) {
        toShop(level);
        launch(level, slot);
    }

    /** From the shop: buys the slot and launches the cat with a full meter. */
    static void launch(GameLevel level, int slot) {
        while (level.player.slot != slot) {
            press(-2);
        }
        press(-5);
        waitFor("the buy question", () -> level.phase == 6, 3000);
        press(-5);
        // the launch tune is made after the phase is set, then the input is cleared; then ticks count
        waitFor("the launch text", () -> level.phase == 2 && canvas.tick != 0, 8000);
        press(-5);
        waitFor("the launch meter", () -> level.phase == 0 && level.player.state[3] == 1, 3000);
        waitFor("a full meter", () -> level.ammo == 5, 3000);
        press(53);
        waitFor("the cat in flight", () -> level.player.state[3] == 0 || level.player.state[3] == 7, 8000);
    }

    /** From the end-of-flight text through the results to the replay-or-go-on question. */
    static void toResults(GameLevel level) {
        waitFor("the end-of-flight text", () -> level.phase == 3, 30000);
        press(-5);
        // phase 5 starts with a slide that ends by clearing the input; then its ticks count
        waitFor("the results", () -> level.phase == 5 && level.tick != 0, 3000);
        // the first confirm shows the totals at once, unless they have finished counting
        press(-5);
        if (level.phase == 5) {
            press(-5);
        }
        waitFor("replay or go on", () -> level.phase == 1, 3000);
    }

    /** From the end-of-flight text: answers "Replay?" with Yes and waits for the replayed landing. */
    static void replay(GameLevel level, long ms) {
        toResults(level);
        press(-1);
        press(-5);
        waitFor("the replay", () -> level.replayMode && level.phase == 0, 8000);
        waitFor("the replayed landing", () -> level.phase == 3, ms);
    }

    /** Flaps until the level's boss of that kind is on screen, and returns it. */
    static Sprite flyToBoss(GameLevel level, int kind) {
        canvas.KEYPRESSED(53);
        Sprite boss = waitForSprite(level, "the boss on screen", s -> s.kind == kind && s.pos[0] < GameCanvas.screenWidth, 40000);
        canvas.KEYRELEASED(53);
        return boss;
    }

    /** Puts a thing of that kind, once one is spawned, where the cat is, so they touch. */
    static Sprite bring(GameLevel level, int kind) {
        Sprite found = waitForSprite(level, "a thing of kind " + kind, s -> s.kind == kind && !s.collided, 30000);
        found.pos[0] = level.player.pos[0];
        found.pos[1] = level.player.pos[1];
        waitFor("the cat touches it", () -> found.collided, 2000);
        return found;
    }

    /** Waits for a sprite of the level that matches, and returns it. */
    static Sprite waitForSprite(GameLevel level, String what, java.util.function.Predicate<Sprite> match, long ms) {
        Sprite[] found = new Sprite[1];
        waitFor(what, () -> {
            for (Object s : level.sprites.toArray()) {
                if (match.test((Sprite) s)) {
                    found[0] = (Sprite) s;
                    return true;
                }
            }
            return false;
        }, ms);
        return found[0];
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

    /** The texts a level screen draws: the screen state is the one the level's update asks for. */
    static String levelText(GameLevel level, int screenState) {
        level.screenState = (byte) screenState;
        return screenText();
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
