/*
 * Checks GameCanvas and GameLevel rules directly on one running MIDlet: key repeat in readKey,
 * formatString placeholders, wrapText and splitLines, slot permission and tier prices, bonus
 * counts, the rank from the level's par, and the saved record layout. All tests share one canvas
 * and level, so each sets trialMode, level and phase itself and puts trialMode back to false.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on the running MIDlet with its game loop held by hideNotify. */
public class RulesTest {

    /**
     * Set once in startAndHold and shared by every test.
     */
    static GameCanvas canvas;
    static GameLevel level;

    @BeforeClass
    public static void startAndHold() {
        canvas = Harness.toOptions();
        level = Harness.level();
        // With the loop held, only the tests call readKey and update; the 200 ms pause gives the
        // loop time to stop before any input is read.
        canvas.hideNotify();
        Harness.sleep(200);
    }

    @Test
    public void keysRepeatAfterADelayAndATapIsReadOnce() {
        // A tap pressed and released before any read is returned once, then readKey gives 0.
        canvas.clearInput();
        canvas.KEYPRESSED(-5);
        canvas.KEYRELEASED(-5);
        assertEquals(-5, canvas.readKey());
        assertEquals(0, canvas.readKey());

        canvas.clearInput();
        // A held key is returned on the first read, then -1000 for four reads as the repeat delay,
        // then on every read.
        canvas.KEYPRESSED(-2);
        assertEquals(-2, canvas.readKey());
        for (int i = 0; i < 4; i++) {
            assertEquals(-1000, canvas.readKey());
        }
        assertEquals(-2, canvas.readKey());
        assertEquals(-2, canvas.readKey());
        // A second press event for the key already held does not restart the delay.
        canvas.KEYPRESSED(-2);
        assertEquals("the repeat event of a held key changes nothing", -2, canvas.readKey());
        // After release the key is returned once more, then 0.
        canvas.KEYRELEASED(-2);
        assertEquals(-2, canvas.readKey());
        assertEquals(0, canvas.readKey());
        // a new press soon after a release repeats at once
        canvas.KEYPRESSED(-1);
        assertEquals(-1, canvas.readKey());
        assertEquals(-1, canvas.readKey());
        // Input is cleared so no held key reaches later tests.
        canvas.clearInput();
    }

    @Test
    public void formatStringFillsPlaceholdersAndDropsMissingOnes() {
        // %n takes args[n], and indices may come in any order; a placeholder past the array or on
        // a null entry is dropped, so "a%1-%0b" with {null} gives "a-b".
        assertEquals("Wait 3", canvas.formatString("Wait %0", new String[] {"3"}));
        assertEquals("a-b", canvas.formatString("a%1-%0b", new String[] {null}));
        assertEquals("x2y1", canvas.formatString("x%1y%0", new String[] {"1", "2"}));
    }

    @Test
    public void wrapTextBreaksAtTheWidthAndSplitLinesStopsAtAnEmptyLine() {
        // Lines fit 60 pixels of canvas.font, and the spaces at breaks stay on the lines, since
        // joining them with no separator gives back the paragraph. The blank line stays as an
        // empty entry, and the trailing newline adds none.
        String[] lines = canvas.wrapText("one two three four five six seven\n\nend\n", 60);
        for (String line : lines) {
            assertTrue(line, canvas.font.stringWidth(line) <= 60);
        }
        assertEquals("end", lines[lines.length - 1]);
        assertEquals("", lines[lines.length - 2]);
        assertEquals("one two three four five six seven", String.join("", java.util.Arrays.copyOf(lines, lines.length - 2)));
        // splitLines cuts at each newline, but an empty line ends the cutting: the rest, from its
        // second newline, is kept as one entry.
        assertArrayEquals(new String[] {"a", "b", "c"}, canvas.splitLines("a\nb\nc"));
        assertArrayEquals(new String[] {"a", "\nb"}, canvas.splitLines("a\n\nb"));
    }

    @Test
    public void slotsAreAllowedByLevelAndPricedByTier() {
        // Row l lists what isOptionAllowed gives for slots 0 to 4 on level l; level 4 allows only
        // slot 4 and level 5 allows all five.
        boolean[][] allowed = {
            {true, false, false, false, false}, {true, false, false, false, false},
            {true, true, false, false, false}, {true, true, true, false, false},
            {false, false, false, false, true}, {true, true, true, true, true}};
        level.trialMode = false;
        for (int l = 0; l < allowed.length; l++) {
            level.level = l;
            for (int slot = 0; slot < 5; slot++) {
                assertEquals("level " + l + " slot " + slot, allowed[l][slot], level.isOptionAllowed(slot));
            }
        }
        // Level -1 allows nothing, yet trial mode allows slot 3 even there.
        level.level = -1;
        assertFalse(level.isOptionAllowed(0));
        level.trialMode = true;
        assertTrue(level.isOptionAllowed(3));
        level.trialMode = false;
        level.level = 0;
        // Tiers 0 to 4 cost 2, 3, 4, 5 and 8 and tier 5 costs 0; the 8 is what ShopTest finds too
        // dear with 5 coins.
        assertArrayEquals(new int[] {2, 3, 4, 5, 8, 0},
            new int[] {level.getTierValue(0), level.getTierValue(1), level.getTierValue(2),
                level.getTierValue(3), level.getTierValue(4), level.getTierValue(5)});
    }

    @Test
    public void theBonusDependsOnTheLevelAndIsTenInTrialMode() {
        level.trialMode = false;
        // Bonus coins for levels 0 to 11; level 11 gives none.
        int[] bonus = {4, 4, 5, 4, 8, 5, 3, 5, 5, 5, 8, 0};
        for (int l = 0; l < bonus.length; l++) {
            assertEquals("level " + l, bonus[l], level.getBonusCount(l));
        }
        level.trialMode = true;
        // Trial mode gives 10 whatever the level; TrialTest's coin count rests on this.
        assertEquals(10, level.getBonusCount(3));
        level.trialMode = false;
    }

    @Test
    public void theRankIsTheTotalOverAFifthOfTheLevelsPar() {
        // After startLevel(0), the first line of texts[16] holds the level's par.
        level.startLevel(0);
        int par = Integer.parseInt(canvas.splitLines(canvas.texts[16])[0]);
        // Phase 3 with key -5 moves to the results (phase 5). The rank is (levelScore + ammo *
        // 100) / (par / 5); with a par of 5000, 3700 / 1000 gives 3.
        level.phase = 3;
        level.levelScore = 3500;
        level.ammo = 2;
        level.player.cleared = true;
        level.update(-5);
        assertEquals(5, level.phase);
        assertEquals(3700 / (par / 5), level.rank);
        level.phase = 3;
        // Without player.cleared the rank is 0 whatever the score.
        level.player.cleared = false;
        level.update(-5);
        assertEquals(0, level.rank);
        level.exitLevel();
    }

    @Test
    public void progressIsSavedAsOneRecordAndReadBack() throws Exception {
        level.trialMode = false;
        level.maxLevel = 7;
        level.unlocked = true;
        level.player.cash = 6;
        level.player.coins = 12;
        for (int i = 0; i < 11; i++) {
            level.bestScores[i] = 1000 + i;
            level.stars[i] = i % 2;
            level.levelResults[i] = i;
        }
        // The record in store "missile" holds maxLevel, unlocked, cash and coins, then 33 ints
        // beginning with bestScores[0], 145 bytes in all; the loads below read back 11 entries
        // each of bestScores, stars and levelResults.
        assertTrue(level.saveProgress(0));
        RecordStore store = RecordStore.openRecordStore("missile", false);
        assertEquals(1, store.getNumRecords());
        // Record ids count up, so the newest is one below getNextRecordID.
        byte[] record = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        assertEquals(4 + 1 + 4 + 4 + 33 * 4, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals(7, in.readInt());
        assertTrue(in.readBoolean());
        assertEquals(6, in.readInt());
        assertEquals(12, in.readInt());
        assertEquals(1000, in.readInt());

        // These fields are cleared so each restored value must come from the record.
        level.maxLevel = 0;
        level.unlocked = false;
        level.player.cash = 0;
        level.player.coins = 0;
        level.bestScores[10] = 0;
        level.stars[9] = 0;
        level.levelResults[10] = 0;
        assertEquals(7, level.loadProgress());
        assertTrue(level.unlocked);
        assertEquals(6, level.player.cash);
        assertEquals(12, level.player.coins);
        assertEquals(1010, level.bestScores[10]);
        assertEquals(1, level.stars[9]);
        assertEquals(10, level.levelResults[10]);
        // trial mode starts with no money
        level.trialMode = true;
        // Even though the record holds 6 and 12, loadProgress in trial mode leaves cash and coins
        // at 0.
        level.loadProgress();
        assertEquals(0, level.player.cash);
        assertEquals(0, level.player.coins);
        level.trialMode = false;
    }
}
