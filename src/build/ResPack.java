/*
 * Builds every resource the game loads and writes it into the directory named by the first
 * argument. Small helpers add to shared static lists. Each distinct PNG goes into images once,
 * each drawing call adds a frame, and composites and sprite groups refer to those frames by index.
 * main creates every sprite, menu set and text first, because the frame, composite and group
 * sections are written from the finished lists. It then serialises them and the thirteen scenes
 * into one body buffer, keeps each set's and scene's offset, and writes a header that moves those
 * offsets past itself, then the image file, the tunes and the WAV.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the build output: the pack /res.png, the images /resimg.png
 * and the ten sounds. Everything here is a placeholder: plain coloured boxes, with a short label
 * where the player has to read the screen, tiny MIDI tunes and one short WAV. The layout of each
 * file is the one GameCanvas reads (see shared/resources.md).
 *
 * Run: java src/build/ResPack.java OUTPUT_DIRECTORY
 */
public class ResPack {

    /**
     * Screen-sized width and height, used for the ground band and the full-screen backdrops.
     */
    static final int W = 240;
    static final int H = 320;

    // ---- images, frames, composites, sprite groups ----

    static final List<byte[]> images = new ArrayList<>();
    /**
     * Maps a key of size, fill, label and hollow flag to an index in images. Identical boxes
     * therefore share one PNG, while each call still gets a frame of its own.
     */
    static final Map<String, Integer> imageIds = new HashMap<>();
    /** Two ints a frame, as GameCanvas.paintFrame reads them. */
    static final List<int[]> frames = new ArrayList<>();
    /**
     * Image index of each frame, kept in step with frames. imagesOf reads it to list the images an
     * entry needs.
     */
    static final List<Integer> frameImage = new ArrayList<>();
    /**
     * Part lists of composite entries. An entry returned by comp carries the sign bit plus its
     * index in this list.
     */
    static final List<int[]> composites = new ArrayList<>();
    /**
     * Animations of each sprite group, each an array of entries, in step with groupFlags. The
     * group index is what the byte tables in main store.
     */
    static final List<int[][]> groupAnims = new ArrayList<>();
    static final List<Integer> groupFlags = new ArrayList<>();

    /** A box of w x h pixels (0 = fit the label) in one colour, with an optional label. */
    static int box(int w, int h, int fill, String label) {
        // Returns a frame index, not an image index: two equal calls give two frames that share
        // one image.
        return image(w, h, fill, label, false);
    }

    /** Only the outline of a box, for the effects drawn around the cat. */
    static int ring(int w, int h, int color) {
        return image(w, h, color, null, true);
    }

    /**
     * Draws and stores the image only when its key is new, then always appends a fresh frame for
     * it and returns that frame's index.
     */
    static int image(int w, int h, int fill, String label, boolean hollow) {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 11);
        // Every caller that passes w 0 also passes a label, whose measured width plus 8 pixels of
        // margin becomes the image width.
        if (w == 0) {
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            w = probe.createGraphics().getFontMetrics(font).stringWidth(label) + 8;
        }
        // The key is built after the width is resolved, so fitted boxes with the same label also
        // share one image.
        String key = w + "x" + h + ":" + fill + ":" + label + ":" + hollow;
        Integer id = imageIds.get(key);
        if (id == null) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(fill));
            if (hollow) {
                // A hollow image gets a two-pixel outline as two nested rectangles, leaving the
                // inside transparent.
                g.drawRect(0, 0, w - 1, h - 1);
                g.drawRect(1, 1, w - 3, h - 3);
            } else {
                g.fillRect(0, 0, w, h);
                g.setColor(new Color(fill).darker().darker());
                g.drawRect(0, 0, w - 1, h - 1);
            }
            if (label != null) {
                g.setFont(font);
                FontMetrics fm = g.getFontMetrics();
                Color c = new Color(fill);
                // Weighted brightness, at most 2550. For 0xFFCC00 it is 765 + 1224 + 0 = 1989, so
                // the text is black. For 0x3366CC it is 153 + 612 + 204 = 969, so the text is
                // white.
                boolean light = c.getRed() * 3 + c.getGreen() * 6 + c.getBlue() > 1300;
                g.setColor(light ? Color.BLACK : Color.WHITE);
                // Centres the label across the width, and places the baseline so the text's full
                // height sits in the middle of the box.
                g.drawString(label, (w - fm.stringWidth(label)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
            }
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", png);
            } catch (IOException e) {
                // image declares no checked exception, so a failed PNG encode stops the build as
                // an unchecked error.
                throw new RuntimeException(e);
            }
            id = images.size();
            images.add(png.toByteArray());
            imageIds.put(key, id);
            // The check runs after the image is stored, so it stops the build on the 257th
            // distinct image. The frame word keeps the image id in its top 8 bits.
            if (id > 255) {
                throw new IllegalStateException("more than 256 images");
            }
        }
        // one frame per image: the whole image, no transform
        frames.add(new int[] {id << 24 | 2048 << 12 | 2048, w << 12 | h});
        frameImage.add(id);
        return frames.size() - 1;
    }

    /** The same image drawn mirrored left to right (transform 4, the Nokia horizontal flip). */
    static int mirrored(int frame) {
        // The first word and the image are shared with the source frame. Transform 4 goes into the
        // top byte of the second word, above any width shifted by 12, since 240 << 12 is still
        // below 1 << 24.
        int[] f = frames.get(frame);
        frames.add(new int[] {f[0], 4 << 24 | f[1]});
        frameImage.add(frameImage.get(frame));
        return frames.size() - 1;
    }

    /** An instance: frame id and offset from the drawing point. */
    static int at(int frame, int dx, int dy) {
        // The frame fills bits 20-30, and each offset is shifted by 512 into 10 bits, so dx and dy
        // range from -512 to 511. For example, at(5, -26, 0) = 5 << 20 | 486 << 10 | 512 =
        // 5741056. Frames must stay below 2048 so the sign bit stays clear.
        return frame << 20 | (dx + 512) << 10 | (dy + 512);
    }

    /** An entry made of several instances: its parts. */
    static int comp(int... instances) {
        composites.add(instances);
        // The sign bit tells imagesOf that this is a composite. Composites can be parts of other
        // composites, because their entries go through the same check.
        return 0x80000000 | (composites.size() - 1);
    }

    /**
     * Gives an animation a fixed number of steps that all draw the same entry.
     */
    static int[] repeat(int entry, int count) {
        int[] a = new int[count];
        java.util.Arrays.fill(a, entry);
        return a;
    }

    /** flags: bits 0-3 animation period, 4-9 kind, 16-23 hit half-width, 24-31 hit half-height. */
    static int group(int period, int kind, int halfW, int halfH, int[][] anims) {
        groupAnims.add(anims);
        // For the gate, halfH 200 fills the top byte, so its flags int is negative.
        groupFlags.add(period | kind << 4 | halfW << 16 | halfH << 24);
        return groupAnims.size() - 1;
    }

    /** An enemy, pickup or shot: 13 animations of 8 entries, animation 2 and the ends greyed. */
    static int thing(int kind, int halfW, int halfH, int fill, String label) {
        // All three boxes are twice the half sizes, so they match the hit box stored in the flags.
        int body = at(box(halfW * 2, halfH * 2, fill, label), 0, 0);
        // Masks off the alpha byte that getRGB adds, so the fill and image key keep the 24-bit
        // form the other calls use.
        int act = at(box(halfW * 2, halfH * 2, new Color(fill).brighter().getRGB() & 0xFFFFFF, label), 0, 0);
        int end = at(box(halfW * 2, halfH * 2, 0x808080, label), 0, 0);
        int[][] anims = new int[13][];
        for (int i = 0; i < 13; i++) {
            // Animation 1 uses the brighter box, 2, 11 and 12 the grey one, and 0 and 3-10 the
            // plain body.
            int e = i == 1 ? act : i == 2 || i >= 11 ? end : body;
            anims[i] = repeat(e, 8);
        }
        return group(2, kind, halfW, halfH, anims);
    }

    static int scenery(int w, int h, int fill) {
        // One animation of one entry, period 1, kind 0 and no hit size.
        return group(1, 0, 0, 0, new int[][] {{at(box(w, h, fill, null), 0, 0)}});
    }

    /** The ground: entry 0 the whole band, 1 the grass drawn over the waiting cat, 2-7 dust. */
    static int ground(int fill) {
        int[] e = new int[8];
        e[0] = at(box(W, 40, fill, null), 0, 0);
        // Grass strip 4 pixels high, drawn 18 below the drawing point.
        e[1] = at(box(W, 4, 0x339933, null), 0, 18);
        for (int i = 2; i < 8; i++) {
            // Dust puffs grow and move further back and up with i. At i 2 the puff is 10x8 at
            // (-16, 8), and at i 7 it is 20x13 at (-31, 3).
            e[i] = at(box(6 + i * 2, 6 + i, 0xDDCCAA, null), -10 - i * 3, 10 - i);
        }
        return group(1, 0, 0, 0, new int[][] {e});
    }

    /** The cat: 37 animations as Sprite draws them (poses 0-10 in each). */
    static int cat(int fill, String label) {
        // A lighter shade of the body, used for the blink poses.
        int light = new Color(fill).brighter().getRGB() & 0xFFFFFF;
        int[][] a = new int[37][];
        int body = at(box(30, 22, fill, label), 0, 0);
        int blink = at(box(30, 22, light, label), 0, 0);
        // Fills animations 0-6 with the body and 7-13 with the blink box, each 11 steps long.
        for (int i = 0; i < 7; i++) {
            a[i] = repeat(body, 11);
            a[i + 7] = repeat(blink, 11);
        }
        // Replaces the blink animation the loop put in slot 13, so blinking covers only 7 to 12.
        a[13] = repeat(at(box(0, 12, 0xFF8000, "DASH"), -26, 0), 5);
        a[14] = repeat(at(box(22, 8, 0xFFFFFF, null), 0, 0), 5);
        a[15] = repeat(at(box(0, 12, 0xC0C0FF, "ok"), 0, 0), 1);
        int[] shadow = new int[3];
        // Three shadow widths, 30, 22 and 14 pixels.
        for (int i = 0; i < 3; i++) {
            shadow[i] = at(box(30 - i * 8, 6, 0x404040, null), 0, 0);
        }
        a[16] = shadow;
        a[17] = repeat(at(box(8, 8, 0xFFFF00, null), 18, -4), 3);
        a[18] = repeat(at(box(30, 22, 0x00C0C0, label), 0, 0), 11);
        int[] low = new int[8];
        for (int i = 0; i < 8; i++) {
            // Eight steps alternating red and dark red.
            low[i] = at(box(20, 20, i % 2 == 0 ? 0xFF4040 : 0x802020, null), 0, 0);
        }
        a[19] = low;
        // The rings are larger than the 30x22 body, so they surround it when drawn at the same
        // point.
        a[20] = repeat(at(ring(36, 30, 0x00FFFF), 0, 0), 2);
        a[21] = repeat(at(ring(44, 36, 0x008080), 0, 0), 1);
        a[22] = repeat(at(ring(40, 34, 0x00FFFF), 0, 0), 10);
        a[23] = repeat(at(ring(36, 30, 0x008080), 0, 0), 1);
        a[24] = repeat(at(box(0, 12, 0xFFFF80, "zz"), 0, -20), 8);
        a[25] = repeat(at(ring(40, 30, 0xFFFF00), 0, 0), 1);
        a[26] = repeat(at(box(0, 12, 0xFFFF00, "zz"), 0, -20), 5);
        a[27] = repeat(at(ring(38, 30, 0x909090), 0, 0), 11);
        a[28] = repeat(at(box(12, 10, 0x909090, null), 8, -8), 11);
        a[29] = repeat(at(ring(38, 30, 0xFFFFFF), 0, 0), 11);
        a[30] = repeat(at(box(12, 10, 0xFFFFFF, null), 8, -8), 11);
        a[31] = repeat(at(box(24, 6, 0xF0F0F0, null), 0, -14), 11);
        a[32] = repeat(at(box(24, 6, 0xD0D0D0, null), 0, -12), 11);
        a[33] = repeat(at(box(24, 6, 0xFFFFFF, null), 0, -14), 11);
        a[34] = repeat(at(box(24, 6, 0xFFFFFF, null), 0, -12), 11);
        a[35] = repeat(at(box(12, 6, 0x303030, null), 16, 4), 11);
        a[36] = repeat(at(box(12, 6, 0xFFFFFF, null), 16, 4), 11);
        // Hit half-width 15 and half-height 11 match the 30x22 body.
        return group(1, 0, 15, 11, a);
    }

    // ---- menu sets ----

    static int label(String text, int fill, int dx, int dy) {
        // A label box 16 pixels high and as wide as its text.
        return at(box(0, 16, fill, text), dx, dy);
    }

    /** Ten digit parts, all drawn at the same point. */
    static int digits(int fill, int dx, int dy) {
        int[] d = new int[10];
        for (int i = 0; i < 10; i++) {
            // Part i shows digit i, so a digit value picks its part directly.
            d[i] = at(box(9, 13, fill, String.valueOf(i)), dx, dy);
        }
        return comp(d);
    }

    /** On/off marks for the two option rows: off is parts 0-1 and 3-4, on is parts 2 and 5. */
    static int onOff() {
        // The first three parts sit on the row at -15 and the last three on the row at 20, with
        // the OFF mark and its bar at 45 and 66.
        return comp(label("OFF", 0xC00000, 45, -15), at(box(8, 4, 0xC00000, null), 66, -15),
            label("ON", 0x00A000, 45, -15),
            label("OFF", 0xC00000, 45, 20), at(box(8, 4, 0xC00000, null), 66, 20),
            label("ON", 0x00A000, 45, 20));
    }

    /** Eight animation steps of a small marker that bobs sideways. */
    static int arrows(int fill) {
        int[] p = new int[8];
        // Shifts right from 0 to 3 pixels and back over the eight steps.
        int[] shift = {0, 1, 2, 3, 3, 2, 1, 0};
        for (int i = 0; i < 8; i++) {
            p[i] = at(box(9, 9, fill, null), shift[i], 0);
        }
        return comp(p);
    }

    static int rows(int fill, String... labels) {
        // Callers pass two or four labels. Four rows go 35 pixels apart from -50, and two rows use
        // the middle pair.
        int[] dy = labels.length == 4 ? new int[] {-50, -15, 20, 55} : new int[] {-15, 20};
        int[] p = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            p[i] = label(labels[i], fill, 0, dy[i]);
        }
        return comp(p);
    }

    /**
     * Eight sets, each an entry list. main writes each set with the images it needs.
     */
    static int[][] menuSets() {
        int[][] sets = new int[8][];
        sets[0] = new int[] {
            at(box(200, 100, 0xFF9933, "CAT LAUNCH"), 0, 0),
            at(box(200, 100, 0xFFCC33, "CAT LAUNCH"), 0, 0),
            at(box(200, 100, 0xFFEE99, "CAT LAUNCH"), 0, 0)};
        sets[1] = new int[] {at(box(200, 100, 0x3366CC, "a jdev game"), 0, 0)};
        int yes = comp(label("Yes", 0x3366CC, 0, -15), label("No", 0x3366CC, 0, 20));
        sets[2] = new int[] {
            at(box(0, 14, 0x202020, "OK"), 12, -4),
            at(box(0, 14, 0x202020, "Back"), -16, -4),
            comp(at(box(16, 16, 0xFF9933, "C"), 0, -14), at(box(16, 16, 0xFFCC33, "C"), 0, -14),
                at(box(6, 10, 0xFFFFFF, null), -4, 4), at(box(6, 10, 0xFFFFFF, null), 4, 4)),
            arrows(0xFF3333), arrows(0x0099FF), arrows(0xF1B000), arrows(0x22D354),
            at(box(130, 72, 0xE0E0E0, null), 0, 2),
            yes,
            comp(label(">", 0xFF3333, -35, -15), label(">", 0xFF3333, -35, 20)),
            rows(0x155DA7, "Resume", "Options", "Help", "Quit"),
            label("PAUSE", 0x333333, 0, -88),
            comp(label("Music", 0x155DA7, -20, -15), label("Vibration", 0x155DA7, -20, 20)),
            rows(0x155DA7, "Help", "About"),
            onOff(),
            label("Leave?", 0x2A7DB0, 0, -50),
            label("Leave?", 0x333333, 0, -50),
            label("Replay?", 0x2A7DB0, 0, -50),
            label("Replay?", 0x333333, 0, -50)};
        sets[3] = new int[] {
            rows(0xCC3333, "Start", "Options", "Help", "Exit"),
            comp(at(box(190, 60, 0x99CC99, null), 0, 0), at(box(192, 40, 0x669966, null), 0, 0),
                at(box(64, 30, 0x336633, null), 0, 0)),
            label("CAT LAUNCH", 0xFF9933, 0, -95),
            rows(0xCC3333, "Story", "Level select"),
            rows(0xCC3333, "Continue", "New game"),
            comp(label("Music", 0x155DA7, -20, -15), label("Vibration", 0x155DA7, -20, 20)),
            rows(0xF1B000, "Help", "About"),
            onOff(),
            at(box(10, 10, 0xFFCC00, "*"), 0, 0),
            comp(label("Story", 0xCC3333, 0, -15), label("Level select (locked)", 0x999999, 0, 20))};
        // Five pips stacked 10 pixels apart, from y 20 up to -20.
        int[] pips = new int[5];
        for (int i = 0; i < 5; i++) {
            pips[i] = at(box(10, 8, 0xFFCC00, null), 0, 20 - i * 10);
        }
        int[] gunAmmo = new int[11];
        // Eleven counts, 0 to 10, each its own fitted label.
        for (int i = 0; i < 11; i++) {
            gunAmmo[i] = at(box(0, 13, 0xFF4040, String.valueOf(i)), 0, 0);
        }
        int hudDigit = 0x202020;
        sets[4] = new int[] {
            at(box(76, 6, 0x33CC33, null), 30, 0),
            digits(hudDigit, 0, 0),
            comp(gunAmmo),
            at(box(14, 56, 0x404040, null), 0, 0),
            comp(pips),
            comp(at(box(8, 8, 0xFF0000, null), 4, -4), at(box(8, 8, 0xFF0000, null), 4, 4),
                at(box(8, 8, 0xFF0000, null), -4, -4), at(box(8, 8, 0xFF0000, null), -4, 4)),
            comp(label("$", 0xF1B000, 70, 8), label("C", 0xF1B000, 112, 8)),
            digits(hudDigit, 84, 8), digits(hudDigit, 93, 8),
            digits(hudDigit, 126, 8), digits(hudDigit, 135, 8),
            at(box(140, 24, 0x22D354, "CLEARED!"), 0, -40),
            at(box(140, 24, 0xCC3333, "NO COINS"), 0, -40),
            at(box(24, 20, 0xFF9933, "CAT"), 0, 0)};
        int[] lit = new int[8];
        int[] unlit = new int[5];
        int[] sel = new int[10];
        for (int i = 0; i < 5; i++) {
            // Five slots 40 pixels apart, from x -80 to 80.
            int x = -80 + i * 40;
            unlit[i] = at(box(34, 34, 0x777777, "" + (i + 1)), x, -60);
            lit[i] = at(box(34, 34, 0xFFCC00, "" + (i + 1)), x, -60);
            sel[2 * i] = at(box(0, 12, 0xFF3333, ">"), x - 23, -60);
            // Each slot gets two marks, one 23 pixels to the left and a mirrored copy 23 to the
            // right. Both share one image.
            sel[2 * i + 1] = at(mirrored(box(0, 12, 0xFF3333, ">")), x + 23, -60);
        }
        // slots 2, 1 and 3 (parts 5, 6, 7) get a second mark when lit
        lit[5] = at(box(8, 4, 0xFF3333, null), 0, -38);
        lit[6] = at(box(8, 4, 0xFF3333, null), -40, -38);
        lit[7] = at(box(8, 4, 0xFF3333, null), 40, -38);
        String[] slots = {"Plain", "Wings", "Armour", "Gun", "Cat 4"};
        int[] slotNames = new int[5];
        for (int i = 0; i < 5; i++) {
            // Prices by slot, so slot 1 reads "Wings (3 coins)".
            slotNames[i] = label(slots[i] + " (" + (new int[] {2, 3, 4, 5, 8})[i] + " coins)", 0x155DA7, 0, -20);
        }
        sets[5] = new int[] {
            comp(at(box(W, H, 0x102040, null), 0, 0), label("SHOP", 0xF1B000, 0, -130)),
            comp(unlit),
            comp(lit),
            slotNames[0], slotNames[1], slotNames[2], slotNames[3], slotNames[4],
            label("Coins", 0xF1B000, -40, 10),
            digits(0xFFFFFF, -10, 10), digits(0xFFFFFF, 0, 10),
            comp(sel),
            at(box(W, H, 0x203050, null), 0, 0),
            at(box(100, 8, 0x2A7DB0, null), 0, 130)};
        sets[6] = new int[] {
            comp(at(box(W, H, 0x102030, null), 0, 0), label("Distance", 0x2A7DB0, -50, -80),
                label("Popups", 0x2A7DB0, -50, -52), label("Ammo", 0x2A7DB0, -50, -24),
                label("Total", 0x2A7DB0, -50, 4)),
            at(box(40, 30, 0x996633, "C"), 0, 60),
            at(box(40, 30, 0xAAAAAA, "B"), 0, 60),
            at(box(40, 30, 0xFFCC00, "A"), 0, 60),
            at(box(40, 30, 0xFF6600, "S"), 0, 60),
            at(box(40, 30, 0x000000, null), 0, 60),
            digits(0xFFFFFF, 0, 0), digits(0xFFCC00, 0, 0),
            at(box(40, 30, 0xFF3333, "S+"), 0, 60),
            at(box(40, 30, 0xFF9933, "S+"), 0, 60),
            at(box(40, 30, 0xFFCC33, "S+"), 0, 60),
            at(box(100, 8, 0x2A7DB0, null), 0, 130)};
        sets[7] = new int[14];
        // Thirteen numbered pictures in entries 0-12, with a backdrop in entry 13.
        for (int i = 0; i < 13; i++) {
            sets[7][i] = at(box(160, 60, 0xFF9933 + i * 0x000C00, "Cat 4 flies home " + (i + 1)), 0, 0);
        }
        sets[7][13] = at(box(W, 200, 0x101030, null), 0, 0);
        return sets;
    }

    // ---- texts and scenes ----

    static String lines(String... l) {
        // Joins lines with newline characters.
        return String.join("\n", l);
    }

    // short enough that "11 Hall" stays within the level-select box's left half ("100000" wide)
    static final String[] LEVEL_NAMES = {"Field", "Barn", "Dusk", "Mine", "Sky", "Sun", "Fair",
        "Cliff", "Mill", "Pit", "Hall"};
    static final String[] GOALS = {"Fly 3000", "Beat the crow", "Beat the hound", "Beat 3 bats",
        "Fly 4000 as cat 4", "Beat the tank", "Take 10 coins", "Beat the hawk", "Beat the robot",
        "Beat the golem", "Beat the king"};

    static String[] texts() {
        String[] t = new String[17];
        // Slots not set below stay empty strings, so writeUTF gets no null.
        java.util.Arrays.fill(t, "");
        t[2] = lines("CAT LAUNCH", "Launch the cat and", "fly it across eleven", "levels.",
            "Art and sound are", "generated placeholders.", "Made with MIDP 2.0.");
        t[3] = lines("#Launch",
            "The meter beside the cat goes up and down. Press 5 to launch: the higher the meter, the"
                + " stronger the launch and the more bombs you carry.",
            "#Flying",
            "Hold 5 to flap and climb. Let go to glide down. The flight ends when the cat lands.",
            "#Bombs",
            "Press 1 to drop a bomb: it hits everything on the screen. With the gun, 1 shoots.",
            "#Coins",
            "Touch coin pieces: ten make a coin. Big coins count for the star.",
            "#Shop",
            "Before each flight, spend coins on a power-up: wings, armour or the gun.",
            "#Pickups",
            "The blue barrier and the green shield keep the cat safe for a while.",
            "#Keys",
            "2 and 8 move in menus, 5 or the left soft key confirms, the right soft key goes back"
                + " or pauses.");
        t[4] = lines("Starting in %0", "Press a key");
        // Gives "1 Field" up to "11 Hall".
        t[8] = lines(numbered(LEVEL_NAMES));
        t[9] = "Plain cat, no power-up. (%0)";
        t[10] = "Wings: each flap lasts twice as long.";
        t[11] = "Armour: the cat shrugs off two hits.";
        t[12] = "Gun: key 1 shoots instead of bombing.";
        t[13] = "Cat 4: the flying cat of the sky road.";
        t[14] = "Not enough coins! The flight ends here.";
        t[15] = lines(GOALS);
        // One distance per level. Level 4 holds 4000, like its goal and its spawn rows.
        t[16] = lines("3000", "3000", "3000", "3000", "4000", "3000", "3000", "3000", "3000", "3000",
            "3000");
        return t;
    }

    static String[] numbered(String[] names) {
        String[] n = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            n[i] = (i + 1) + " " + names[i];
        }
        return n;
    }

    // spriteTable[1] indices: the groups a scene's rows and the code name
    static final int COIN = 3, BIG_COIN = 7, BARRIER = 8, SHIELD = 9, GATE = 10, BOBBER = 11,
        RISER = 13, FLOATER = 14, SHOOTER = 16;
    /**
     * One value per level 0-10, with 0 meaning no boss. Values 19-26 are the table1 slots filled
     * from bosses in order, so level 1 uses the crow at 19 and level 10 the king at 26.
     */
    static final int[] BOSS_INDEX = {0, 19, 20, 21, 0, 22, 0, 23, 24, 25, 26};

    /** Spawn rows: trigger,x,y,index (x 0 = just past the right edge; y is world y - 200). */
    static String spawnRows(int level) {
        StringBuilder r = new StringBuilder("// trigger,x,y,index");
        // Levels 11 and up get only coins: 19 rows, one every 100 from 100 to 1900. The y value is
        // 20 + 40 × (t/100 mod 5), so t 100 gives 60, and t 500, 1000 and 1500 give 20 and a big
        // coin.
        if (level >= 11) {
            for (int t = 100; t < 2000; t += 100) {
                row(r, t, 0, 20 + (t / 100 % 5) * 40, t % 500 == 0 ? BIG_COIN : COIN);
            }
            return r.toString();
        }
        int[] ys = {0, 60, 120, 30, 150};
        int end = level == 4 ? 4000 : 3000;
        // One coin every 300 from 200 up to the end: 10 coins below 3000, or 13 below 4000 on
        // level 4. Their heights cycle through ys.
        for (int t = 200, i = 0; t < end; t += 300, i++) {
            row(r, t, 0, ys[i % 5], COIN);
        }
        // the hazards keep low: a flapping cat flies over them, a gliding one has to dodge
        row(r, 300, 0, 260, BOBBER);
        row(r, 400, 0, 100, BIG_COIN);
        row(r, 700, 0, 200, BOBBER);
        row(r, 1200, 0, 80, BARRIER);
        row(r, 1800, 0, 140, SHIELD);
        row(r, 1500, 0, 300, RISER);
        row(r, 2300, 0, 250, FLOATER);
        row(r, 2600, 0, 280, SHOOTER);
        if (level == 1 || level == 4) {
            // Only levels 1 and 4 get the gate.
            row(r, 150, 0, 250, GATE);
        }
        if (level == 6) {
            // a trail of pieces at the height a flapping cat keeps
            for (int t = 150, i = 0; t < 1800; t += 80, i++) {
                row(r, t, 0, -40 + (i % 3) * 15, COIN);
            }
        }
        // bosses come low, so what they throw passes under a flapping cat
        if (level == 3) {
            // Level 3 places three bosses at once, one each at y 200, 250 and 300.
            row(r, 600, 1100, 200, BOSS_INDEX[3]);
            row(r, 600, 1100, 250, BOSS_INDEX[3]);
            row(r, 600, 1100, 300, BOSS_INDEX[3]);
        } else if (level == 5) {
            row(r, 600, 1400, 250, BOSS_INDEX[5]);
        } else if (BOSS_INDEX[level] != 0) {
            row(r, 600, 1200, 250, BOSS_INDEX[level]);
        }
        return r.toString();
    }

    static void row(StringBuilder r, int t, int x, int y, int index) {
        // Each row starts a new line after the header line and writes four comma-separated
        // numbers.
        r.append('\n').append(t).append(',').append(x).append(',').append(y).append(',').append(index);
    }

    static String[] sceneTexts(int level) {
        // Levels 11 and 12 share the name and goal of the bonus level.
        String name = level < 11 ? LEVEL_NAMES[level] : "Bonus sky";
        String goal = level < 11 ? GOALS[level] : "Take the coins";
        return new String[] {
            spawnRows(level),
            name + ". " + goal + ". Press 5 to go on.",
            "Well flown! " + name + " is cleared.",
            "The cat is down. " + goal + " to clear " + name + ".",
            "0",
            "Press 5 when the meter is high. Hold 5 to flap, 1 to bomb.",
            "Goal: " + goal + "."};
    }

    // ---- writing ----

    static void intSection(DataOutputStream out, int[] v) throws IOException {
        // A 16-bit count, then each value as a 4-byte int.
        out.writeShort(v.length);
        for (int x : v) {
            out.writeInt(x);
        }
    }

    /**
     * Writes the set in its own iteration order. The callers' LinkedHashSet keeps the order in
     * which images were first seen.
     */
    static void shortSection(DataOutputStream out, Set<Integer> v) throws IOException {
        out.writeShort(v.size());
        for (int x : v) {
            out.writeShort(x);
        }
    }

    static void stringSection(DataOutputStream out, String[] v) throws IOException {
        out.writeShort(v.length);
        for (String s : v) {
            // writeUTF puts a 2-byte length before each string's modified UTF-8 bytes.
            out.writeUTF(s);
        }
    }

    /** The images an entry list draws, following composites to their parts. */
    static void imagesOf(int[] entries, Set<Integer> into) {
        for (int e : entries) {
            // A negative entry is a composite. Masking off the sign bit gives its index, and its
            // parts are searched in turn.
            if (e >> 31 != 0) {
                imagesOf(composites.get(e & 0x7FFFFFFF), into);
            } else {
                // For a plain entry, bits 20-30 hold the frame index, which frameImage turns into
                // an image id.
                into.add(frameImage.get(e >> 20 & 0x7FF));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        // Headless mode lets the AWT drawing and font measuring run without a display.
        System.setProperty("java.awt.headless", "true");
        File dir = new File(args[0]);
        dir.mkdirs();

        // Group indices follow creation order, so the player is group 0 and cat4 group 1. The
        // scene tables store them as signed bytes and read them back through groupAnims.get, so
        // there must be fewer than 128 groups.
        int player = cat(0xFF9933, "CAT");
        int cat4 = cat(0xCC66FF, "CAT4");
        int shot = thing(24, 5, 5, 0xFFFF00, null);
        int coin = thing(4, 8, 8, 0xFFCC00, "c");
        int enemyShot = thing(18, 5, 5, 0xFF3333, null);
        int drop = thing(8, 6, 6, 0xCC3333, null);
        int bigCoin = thing(23, 11, 11, 0xFFAA00, "$");
        int barrier = thing(1, 9, 9, 0x0099FF, "B");
        int shield = thing(2, 9, 9, 0x22D354, "S");
        // tall, so a passing cat cannot miss the way into the bonus level
        int gate = thing(6, 10, 200, 0xCC66FF, "GO");
        int bobber = thing(3, 10, 10, 0x993333, "x");
        int riser = thing(11, 8, 8, 0x663333, "x");
        int floater = thing(16, 10, 10, 0x996666, "x");
        int shooter = thing(12, 12, 12, 0x884444, "X");
        int[] bosses = {
            thing(7, 20, 20, 0x333333, "CROW"), thing(21, 20, 20, 0x885522, "HOUND"),
            thing(9, 14, 14, 0x552255, "BAT"), thing(14, 26, 22, 0x556633, "TANK"),
            thing(10, 20, 20, 0x665544, "HAWK"), thing(26, 22, 22, 0x777799, "ROBOT"),
            thing(22, 24, 24, 0x555555, "GOLEM"), thing(17, 24, 24, 0xAA2222, "KING")};
        // 27 slots: the 19 from map, then the eight bosses in slots 19-26.
        byte[] table1 = new byte[27];
        // Several slots name the same group, such as the four enemyShot slots and the two coin
        // slots.
        int[] map = {player, cat4, shot, coin, enemyShot, enemyShot, drop, bigCoin, barrier, shield,
            gate, bobber, enemyShot, riser, floater, coin, shooter, enemyShot, enemyShot};
        for (int i = 0; i < map.length; i++) {
            table1[i] = (byte) map[i];
        }
        for (int i = 0; i < bosses.length; i++) {
            table1[19 + i] = (byte) bosses[i];
        }
        // scenery: levels 0-2 and 6-8, levels 3-5, 9 and 10, and the bonus levels 11 and 12
        int trees = scenery(20, 30, 0x336633);
        int nearHills = scenery(150, 26, 0x669966);
        int farHills = scenery(170, 36, 0x99CC99);
        int midHills = scenery(120, 30, 0x88BB88);
        int cloud = scenery(60, 20, 0xFFFFFF);
        int sun = scenery(40, 40, 0xFFEE66);
        int fence = scenery(30, 14, 0x996633);
        int ground = ground(0x886633);
        int rocks = scenery(30, 20, 0x777777);
        int dunes = scenery(170, 30, 0xDDBB77);
        int sand = ground(0xCCAA66);
        int planet = scenery(50, 50, 0x6666CC);
        int star = scenery(10, 10, 0xFFFFAA);
        // open has ten entries, with the fence three times. closed has six and space four.
        byte[] open = {(byte) trees, (byte) nearHills, (byte) farHills, (byte) midHills, (byte) cloud,
            (byte) sun, (byte) fence, (byte) fence, (byte) fence, (byte) ground};
        byte[] closed = {(byte) rocks, (byte) dunes, (byte) farHills, (byte) cloud, (byte) sun,
            (byte) sand};
        byte[] space = {(byte) planet, (byte) star, (byte) star, (byte) planet};

        // Must run before writing starts, because it adds the frames and composites that the frame
        // and composite sections count.
        int[][] sets = menuSets();
        String[] texts = texts();

        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bodyBytes);
        body.writeUTF("");
        stringSection(body, texts);
        body.writeShort(0);
        // Frame table: a count, then two ints per frame in index order.
        body.writeShort(frames.size());
        for (int[] f : frames) {
            body.writeInt(f[0]);
            body.writeInt(f[1]);
        }
        body.writeShort(composites.size());
        for (int[] c : composites) {
            intSection(body, c);
        }
        // The group count is written as one byte.
        body.writeByte(groupAnims.size());
        for (int g = 0; g < groupAnims.size(); g++) {
            body.writeInt(groupFlags.get(g));
            body.writeByte(groupAnims.get(g).length);
            for (int[] a : groupAnims.get(g)) {
                intSection(body, a);
            }
        }
        int[] setOffsets = new int[sets.length];
        for (int i = 0; i < sets.length; i++) {
            // Each offset is counted from the start of the body. It is moved past the header once
            // the header's size is known.
            setOffsets[i] = body.size();
            // Collects each image once, even if several entries draw it, in first-use order.
            Set<Integer> ids = new LinkedHashSet<>();
            imagesOf(sets[i], ids);
            shortSection(body, ids);
            intSection(body, sets[i]);
        }
        int[] sceneOffsets = new int[13];
        for (int level = 0; level < 13; level++) {
            sceneOffsets[level] = body.size();
            // Levels 11 and 12 use space, levels 0-2 and 6-8 use open, and levels 3-5, 9 and 10
            // use closed.
            byte[] table0 = level >= 11 ? space
                : level <= 2 || (level >= 6 && level <= 8) ? open : closed;
            Set<Integer> ids = new LinkedHashSet<>();
            // Lists the images of every animation of every group named in either table, so the
            // scene's list covers every sprite it can draw.
            for (byte[] table : new byte[][] {table0, table1}) {
                for (byte g : table) {
                    for (int[] a : groupAnims.get(g)) {
                        imagesOf(a, ids);
                    }
                }
            }
            // The scene's remaining fields are an empty string, zero counts, 12 zero bytes and
            // five zero ints, with the two byte tables written between them.
            body.writeUTF("");
            shortSection(body, ids);
            stringSection(body, sceneTexts(level));
            body.writeShort(0);
            body.write(new byte[12]);
            for (int i = 0; i < 5; i++) {
                body.writeInt(0);
            }
            body.writeShort(0);
            for (byte[] table : new byte[][] {table0, table1}) {
                body.writeShort(table.length);
                body.write(table);
            }
            body.writeShort(0);
            body.writeByte(0);
            body.writeByte(0);
        }
        body.close();

        int[] imageOffsets = new int[images.size()];
        ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
        DataOutputStream img = new DataOutputStream(imageBytes);
        for (int i = 0; i < images.size(); i++) {
            // Image offsets are counted from the start of resimg.png. Each PNG is written after a
            // 16-bit length.
            imageOffsets[i] = img.size();
            img.writeShort(images.get(i).length);
            img.write(images.get(i));
        }
        img.close();

        // the header: six tables, the last two holding offsets past the header itself
        int header = 4 + 3 * 2 + (2 + 4 * imageOffsets.length) + (2 + 4 * 8) + (2 + 4 * 13);
        for (int i = 0; i < setOffsets.length; i++) {
            setOffsets[i] += header;
        }
        for (int i = 0; i < sceneOffsets.length; i++) {
            sceneOffsets[i] += header;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "res.png")))) {
            // These writes must match the header size computed above, or every stored offset is
            // shifted.
            out.writeInt(6 << 24);
            for (int i = 0; i < 3; i++) {
                out.writeShort(0);
            }
            intSection(out, imageOffsets);
            intSection(out, setOffsets);
            intSection(out, sceneOffsets);
            // The body starts right after the header, which is why header was added to each
            // offset.
            bodyBytes.writeTo(out);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "resimg.png"))) {
            imageBytes.writeTo(out);
        }
        String[] tunes = {"title", "play", "play2", "win", "lose", "boss", "sousou", "shop", "cute"};
        for (int i = 0; i < tunes.length; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, tunes[i] + ".mid"))) {
                // Nine tunes start on notes 60, 62, up to 76.
                out.write(midi(60 + i * 2));
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "bomb.wav"))) {
            out.write(wav());
        }
    }

    /** A format 0 MIDI file of four notes rising from the given one. */
    static byte[] midi(int note) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int i = 0; i < 4; i++) {
            // Steps of 0, 4, 7 and 12 semitones, so note 60 gives 60, 64, 67 and 72.
            int n = note + new int[] {0, 4, 7, 12}[i];
            // Each note is a note-on at velocity 100, then a note-off 48 ticks later, which is
            // half a beat at 96 ticks per beat.
            track.write(new byte[] {0, (byte) 0x90, (byte) n, 100, 48, (byte) 0x80, (byte) n, 0});
        }
        // End-of-track meta event, with zero delta time.
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeBytes("MThd");
        // Header chunk length 6, format 0, one track, 96 ticks per quarter note.
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        return file.toByteArray();
    }

    /** A tenth of a second of falling noise-like square wave: 8-bit mono PCM at 8000 Hz. */
    static byte[] wav() throws IOException {
        int n = 800;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeBytes("RIFF");
        // WAV fields are little-endian and DataOutputStream writes big-endian, hence reverseBytes.
        // The RIFF size 36 + n counts "WAVE", the 24-byte fmt chunk, the 8-byte data header and n
        // samples.
        out.writeInt(Integer.reverseBytes(36 + n));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        // Byte rate is 8000 samples × 1 channel × 1 byte, with a block align of 1 and 8 bits per
        // sample.
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) {
            // Unsigned 8-bit samples swing around the midpoint 128. The value flips every 4 +
            // i/100 samples: every 4 for the first hundred, about 1000 Hz, and every 11 for the
            // last hundred, so the pitch falls.
            out.writeByte((i / (4 + i / 100)) % 2 == 0 ? 200 : 56);
        }
        return file.toByteArray();
    }
}
