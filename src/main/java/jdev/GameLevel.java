/*
 * Runs one play session end to end: a level intro, a shop where an option is bought with coins,
 * scrolling play with timed enemy spawns, a results tally, and the pause, settings and help menus,
 * plus a replay of the last run from a recorded key log. update(int) advances whichever phase is
 * current by one tick and records which frame to draw in screenState. paint(Graphics) reads
 * screenState, draws that frame and resets it to 0, so a refresh draws only what the latest tick
 * or animation loop asked for. runTransition, detonateBomb and the start routines run blocking
 * frame loops that set screenState, call screen.refresh and screen.pause for each frame. Progress
 * is kept in a record store that saveProgress and loadProgress write and read in the same field
 * order.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameLevel {
  int[] costTable;
  int[] eventTable;
  int[] stageTable;
  /**
   * While set, paint draws nothing. The start routines raise it around loadLevel so that no frame
   * is drawn from a half-rebuilt level.
   */
  private boolean paused;
  /**
   * While set, update returns true at once and changes nothing. The constructor, exitLevel and a
   * failed loadLevel set it; startLevel, startReplay and restoreLevel clear it.
   */
  private boolean busy; 
  boolean musicOn = true;
  /**
   * Frame code for the next paint. 0 means nothing has been requested since the last paint, and
   * update refreshes the screen only when this is non-zero.
   */
  protected byte screenState;
  boolean vibrationOn = true;
  /**
   * Spawned sprite the camera tracks while player.follow is set; chosen in the spawn loop and, for
   * level 5, by kind 14.
   */
  protected Sprite focusSprite;
  /**
   * Recomputed on each following tick as the remaining gap past one screen width, divided by
   * scrollRate.
   */
  int scrollDistance;
  /**
   * One tenth of the gap beyond a screen width at the moment following begins.
   */
  int scrollRate;
  /**
   * Vertical camera target while following, kept within half a screen minus 20 pixels of the
   * player.
   */
  int cameraY;
  /**
   * Set when a cleared level leads on to the next one. Phase 13 then adds getBonusCount(level)
   * coins, and quitting from phase 7 takes the same number back.
   */
  boolean bonusPending;
  boolean unlocked;
  /**
   * Highest level the player may start; after a clear it rises to level + 1, capped at 10. It is
   * the first field in the saved record.
   */
  int maxLevel;
  protected short[] bgImgAssoc;
  protected GameCanvas screen;
  /**
   * Distance run on levels below 11; spawn rows and the per-level clear thresholds compare against
   * it.
   */
  int score;
  /**
   * Per-level entries for levels 0 to 10; these arrays and bestScores and levelResults each hold
   * 11 ints and are saved in that order.
   */
  int[] stars;
  /**
   * Animation step for runTransition and playDialogOpening; paint and paintVariantOverlay choose
   * banner frames by it, and 0 means the menu or dialog at rest.
   */
  int variant;
  /**
   * In play it bobs between 0 and 5, one step per tick, unless frozen; paintHud shows it as icons
   * and the results count each unit as 100 points.
   */
  int ammo;
  int level;
  /**
   * Current state of the update state machine; 0 is play, 1 to 9 the results, shop and dialogs, 10
   * to 12 the pause menus and 13 the intro.
   */
  int phase;
  /**
   * Play tick counter used as the key log timestamp. In menu phases it doubles as the horizontal
   * scroll of the background strips, stepping by 4 and wrapping from half a screen width to minus
   * half.
   */
  int tick;
  /**
   * Distance run on levels 11 and up, which use it in place of score.
   */
  int timeScore;
  boolean trialMode;
  int[] bestScores;
  /**
   * Next unread entry in keyLog during a replay; it advances two entries at a time.
   */
  int replayIndex;
  /**
   * Set once the intro dialog has finished scrolling or was skipped by the first confirm in phase
   * 13.
   */
  boolean introDone;
  /**
   * Outcome of the run copied just before a replay starts, since the replay overwrites the
   * player's flags.
   */
  boolean savedShortOfCoins;
  boolean savedCleared;
  /**
   * True between a logged press and its logged release.
   */
  boolean keyHeld;
  boolean frozen;
  /**
   * When set, play feeds keys from keyLog instead of logging them.
   */
  boolean replayMode;
  /**
   * In phase 5, false while the first three counters tally; set once they finish or a confirm
   * skips them, after which the total tallies.
   */
  boolean animating;
  /**
   * Direction of the ammo bob: up toward 5 or down toward 0.
   */
  boolean bobUp;
  /**
   * Flat list of Integer pairs (tick, key) written in play and read back in a replay.
   */
  Vector keyLog;
  /**
   * Resume point for restoreLevel: score, spawn rows and player x and y.
   */
  int savedScore;
  int[] savedRows;
  int savedX;
  int savedY;
  /**
   * Row 0 holds indices into screen.spriteGroups for the scenery layers; row 1 holds indices for
   * the player and for spawned sprites, picked by the fourth value of each spawn row.
   */
  protected byte[][] spriteTable;
  /**
   * Clip passed to every sprite draw as x, y, width, height; set to the whole screen in the
   * constructor.
   */
  protected short[] viewport;
  /**
   * Live enemies and objects, updated and culled by cullSprites and drawn after the player.
   */
  protected Vector sprites;
  /**
   * Score popups stored flat as (value, x, y) triples.
   */
  protected Vector popups;
  /**
   * Spawn table of four ints per row, built by loadLevel and marked as rows fire.
   */
  int[] spawnRows;
  /**
   * Image two screen heights tall holding the sky gradient that loadLevel draws once; paintScenery
   * copies a one-screen slice of it each frame.
   */
  Image backBuffer;
  protected PlayerState player;
  /**
   * Horizontal positions of the scenery layers, reset in loadLevel and moved left in play by the
   * player's speed.
   */
  int skyOffset;
  int cloudOffset;
  int groundOffset;
  int farHillsX;
  int midHillsX;
  int nearHillsX;
  int treeOffset;
  int fenceX1;
  int fenceX2;
  int fenceX3;
  private Random random;
  /**
   * Highlighted entry of whichever menu or dialog is open; runTransition and playDialogOpening
   * reset it to 0.
   */
  int menuSelection;
  /**
   * Cash and coins from the start of the run, saved before a replay and put back afterwards.
   */
  int savedCash;
  int savedCoins;
  int[] levelResults;
  /**
   * Badge index for the results screen, computed in phase 3 from the level total and a per-level
   * target.
   */
  int rank;
  /**
   * Cash and coins when the level began; a retry restores them and the HUD shows them as two
   * digits each.
   */
  int levelStartCash;
  /**
   * Distance plus every credited popup value, so levelScore minus score is the bonus shown on the
   * results screen.
   */
  int levelScore;
  int levelStartCoins;
  /**
   * Flat x, y pairs of star points for levels 11 and up, in world coordinates.
   */
  int[] particlePos;
  /**
   * Level text from loadScene. Entry 0 row 0 is the spawn table, 1 the intro text, 2 and 3 the
   * clear and fail messages, 4 the spawn distance offset, 5 the start dialog and 6 the intro
   * prompt.
   */
  protected String[][] textTable;
  String[] dialogLines;
  /**
   * Name of the record store holding the save.
   */
  private String saveStore;
  /**
   * Counters that the results screen tallies up toward score, ammo times 100, the bonus and the
   * total.
   */
  int displayedScore;
  int displayedAmmo;
  int displayedTotal;
  int displayedLevelScore;
  /**
   * Sprite sets loaded on demand: background and menu sets for the intro, shop and results, hud
   * for play, overlay for the ending.
   */
  protected Vector backgroundSprites;
  protected Vector menuSprites;
  protected Vector hudSprites;
  protected Vector overlaySprites;
  
  /**
   * Sizes the per-level arrays for levels 0 to 10 and builds the back buffer at twice the screen
   * height, so the sky can be shifted vertically with the camera.
   */
  public GameLevel(GameCanvas gamecanvas, int i) {
    trialMode = false;
    maxLevel = 0;
    unlocked = false;
    bestScores = new int[10 + 1];
    stars = new int[10 + 1];
    levelResults = new int[10 + 1];
    hudSprites = new Vector();
    backgroundSprites = new Vector();
    menuSprites = new Vector();
    overlaySprites = new Vector();
    backBuffer = null;
    dialogLines = null;
    replayIndex = 0;
    keyHeld = false;
    costTable = 
      (new int[] {
       400, 0, 300, 3,   800, 0, 200, 23,   
       1400, 0, 250, 4,  1700, 0, 250, 23,  2900, 0, 300, 6 });
    eventTable = new int[] {1, 5083, 252, 14, 1, 4783, 300, 15};
    stageTable = new int[] {200, 0, 220, 3,  450, 0, 220, 4,   
        600, 0, 220, 3,   800, 0, 220, 4};
    saveStore = "missile";
    busy = true;
    random = new Random();
    paused = false;
    backBuffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight * 2);
    screen = gamecanvas;
    // Only the hud set is loaded here, because paintHud and paintDialogBox draw from it on every
    // play frame; the other sets load when their screens open.
    screen.loadMenuResources(4, hudSprites, true);
    spriteTable = new byte[2][];
    // Viewport spans the full screen from the origin.
    viewport = new short[4];
    viewport[0] = 0;
    viewport[1] = 0;
    viewport[2] = GameCanvas.screenWidth;
    viewport[3] = GameCanvas.screenHeight;
    sprites = new Vector();
    popups = new Vector();
    keyLog = new Vector();
    // The player gets this level so it can read the shared counters and call back into it.
    player = new PlayerState(this);
    // Seeding from the clock makes particle layouts and shake offsets differ between sessions.
    random.setSeed(System.currentTimeMillis());
  }
  

  /**
   * Appends one (value, x, y) triple, placed 30 pixels left of the player and, in screen
   * coordinates, 20 pixels above. cullSprites moves it up 5 pixels per tick and adds the value to
   * levelScore once y is 20 or less; a popup placed at screen y 140 takes 24 steps to reach 20 and
   * is credited on the tick after.
   */
  protected final void addPopup(int value) {
    popups.addElement(new Integer(value));
    popups.addElement(new Integer(player.pos[0] - 30));
    popups.addElement(new Integer(toScreenY(player.pos[1] - 20)));
  }
  
  /**
   * Decides whether shop slot i can be bought on the current level. Trial mode and levels 5 and
   * above allow all of them; levels 0 and 1 allow slot 0, level 2 slots 0 and 1, level 3 slots 0
   * to 2, and level 4 only slot 4. Any other level, negative included, falls through to false.
   */
  protected final boolean isOptionAllowed(int i) {
    if (trialMode)
      return true;
    if (level >= 5)
      return true;
    switch (level) {
      case 0:
        if (i == 0)
          return true;
        break;

      case 1:
        if (i == 0)
          return true;
        break;

      case 2:
        if (i == 0 || i == 1)
          return true;
        break;

      case 3:
        if (i == 0 || i == 1 || i == 2)
          return true;
        break;
      case 4:
        if (i == 4)
          return true;
        else
          break;
    }
    return false;
  }

  final void paint(Graphics graphics) {
    // Set by the start routines while loadLevel rebuilds the level.
    if (paused)
      return;
    // Nothing was requested since the last frame, so the screen is left as it is.
    if (screenState == 0)
      return;
    // Results screens: 10 tallies, 13 and 14 flash digits, 19 adds the replay or continue overlay,
    // 22 slides the panel in from above and 23 settles it.
    if (screenState == 10 || screenState == 13 || screenState == 14 || screenState == 19 || screenState == 22 || screenState == 23) {
      if (screenState == 22)
        graphics.translate(0, screen.tick - GameCanvas.screenHeight);
      if (screenState == 23)
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      screen.drawSprites(graphics, menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
      // Two copies one screen width apart, shifted by tick, make a strip that scrolls without a
      // gap while tick wraps between minus and plus half a width.
      for (int i = 0; i < 2; i++)
        screen.drawClippedSprites(graphics, menuSprites, tick + i * GameCanvas.screenWidth, GameCanvas.screenHeight / 2, 11, -1);

      // The sixth argument picks which digit flashes. In state 13 screen.tick runs 0 to 4 and
      // highlights one digit per frame; 5 matches no digit, so outside that state nothing flashes.
      paintCoinNumber(graphics, displayedScore, GameCanvas.screenWidth / 2 + 12, GameCanvas.screenHeight / 2 - 80, 0, screenState != 13 ? 5 : screen.tick, 8);
      paintCoinNumber(graphics, displayedLevelScore, GameCanvas.screenWidth / 2 + 12, GameCanvas.screenHeight / 2 - 52, 0, screenState != 13 ? 5 : screen.tick, 8);
      paintCoinNumber(graphics, displayedAmmo, GameCanvas.screenWidth / 2 + 12, GameCanvas.screenHeight / 2 - 24, 0, screenState != 13 ? 5 : screen.tick, 8);
      paintCoinNumber(graphics, displayedTotal, GameCanvas.screenWidth / 2 + 12, GameCanvas.screenHeight / 2 + 4, 0, screenState != 14 ? 5 : screen.tick, 8);
      // The badge appears only once the total has finished tallying on a cleared level; ranks 0 to
      // 4 have a fixed frame, and higher ranks cycle frames 8 to 10, changing every 5 ticks.
      if (displayedTotal == ammo * 100 + levelScore && player.cleared)
        if (rank <= 4)
          screen.drawSprites(graphics, menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, rank, -1);
        else
          screen.drawSprites(graphics, menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, screen.tick / 5 % 3 + 8, -1);
      if (screenState == 19)
        paintVariantOverlay(graphics);
    } else if (screenState == 11 || screenState == 12 || screenState == 20 || screenState == 21 || screenState == 24 || screenState == 25) {
      // Intro screens: 11 scrolls the dialog, 12 shows the prompt, 20 slides the page in from the
      // left, 21 settles it, and 24 and 25 slide in the two name tags.
      if (screenState == 20)
        graphics.translate(screen.tick - GameCanvas.screenWidth, 0);
      if (screenState == 21)
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      screen.drawSprites(graphics, backgroundSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 12, -1);
      for (int i = 0; i < 2; i++)
        screen.drawClippedSprites(graphics, backgroundSprites, tick + i * GameCanvas.screenWidth, GameCanvas.screenHeight / 2, 13, -1);

      // Each text is split into lines with one line per level, so the level number picks the line.
      String[] strings = screen.splitLines(screen.texts[8]);
      if (screenState != 20 && screenState != 21) {
        // In state 24 the left tag's centre moves with screen.tick and the right tag is not drawn
        // yet; state 25 moves the right tag in from the right edge.
        if (screenState == 24)
          paintSpeechTagLeft(graphics, strings[level], screen.tick, GameCanvas.screenHeight / 2 - 60);
        else
          paintSpeechTagLeft(graphics, strings[level], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 60);
        strings = screen.splitLines(screen.texts[15]);
        if (screenState == 25)
          paintSpeechTagRight(graphics, strings[level], GameCanvas.screenWidth - screen.tick, GameCanvas.screenHeight / 2 - 30);
        else if (screenState != 24)
          paintSpeechTagRight(graphics, strings[level], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 30);
      }
      if (screenState == 11) {
        // Scrolling intro text, drawn in the band paintDialogLines keeps visible.
        paintDialogLines(graphics, dialogLines);
      } else if (screenState == 12) {
        // Wrap width of the screen less 99 leaves room for the text column at x 52.
        strings = screen.wrapText(textTable[0][6], GameCanvas.screenWidth - 35 - 64);
        for (int i = 0; i < strings.length; i++)
          GameCanvas.drawShadowText(strings[i], 52, GameCanvas.screenHeight / 2 + 40 + i * screen.lineHeight, graphics, 0xffffff, -1);

      }
    } else if (screenState == 5 || screenState == 6 || screenState == 7 || screenState == 15 || screenState == 16) {
      // Shop screens: 5 plain, 6 and 7 with a dialog overlay, 15 sliding in from the right and 16
      // settled.
      if (screenState == 15)
        graphics.translate(GameCanvas.screenWidth - screen.tick, 0);
      if (screenState == 16)
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      screen.drawSprites(graphics, backgroundSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
      for (int i = 0; i < 2; i++)
        screen.drawClippedSprites(graphics, backgroundSprites, tick + i * GameCanvas.screenWidth, GameCanvas.screenHeight / 2, 13, -1);

      screen.drawSprites(graphics, backgroundSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 1, -1);
      screen.drawSprites(graphics, backgroundSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 8, -1);
      // Coins are drawn as one digit sprite below 10 and as tens and units from 10 up; 23 coins
      // give frames 2 and 3.
      if (player.coins < 10) {
        screen.drawSprites(graphics, backgroundSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 9, player.coins);
      } else {
        screen.drawSprites(graphics, backgroundSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 9, player.coins / 10);
        screen.drawSprites(graphics, backgroundSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 10, player.coins % 10);
      }
      // An option is lit when the player can pay its price and the level allows it; options 1 to 3
      // add one more frame of group 2 beside their own.
      for (int i = 0; i < 5; i++) {
        if (player.coins >= getTierValue(i) && isOptionAllowed(i)) {
          screen.drawSprites(graphics, backgroundSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 2, i);
          if (i == 1)
            screen.drawSprites(graphics, backgroundSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 2, 6);
          else if (i == 2)
            screen.drawSprites(graphics, backgroundSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 2, 5);
          else if (i == 3)
            screen.drawSprites(graphics, backgroundSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 2, 7);
        }
      }

      // Highlight for the selected slot and its two label frames, indexed 2 * slot and 2 * slot +
      // 1.
      screen.drawSprites(graphics, backgroundSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, player.slot + 3, -1);
      screen.drawSprites(graphics, backgroundSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 11, 2 * player.slot);
      screen.drawSprites(graphics, backgroundSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 11, 2 * player.slot + 1);
      // Shop description scrolls only on the plain shop screen.
      if (screenState == 5)
        paintDialogLines(graphics, dialogLines);
      if (screenState == 6 || screenState == 7)
        paintVariantOverlay(graphics);
    } else if (screenState == 2) {
      // White flash frame used by detonateBomb.
      graphics.setColor(0xffffff);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    } else if (screenState == 17) {
      // Ending sequence frame screen.tick from the level 4 clear. Frames 0 to 12 draw over black,
      // with white boxes added on frames 11 and 12; frame 13 and later are plain white.
      if (screen.tick < 13) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        screen.drawSprites(graphics, overlaySprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, -1);
        if (screen.tick == 11) {
          graphics.setColor(0xffffff);
          graphics.fillRect(GameCanvas.screenWidth / 2 + 20, GameCanvas.screenHeight / 2 - 30, 80, 80);
        } else if (screen.tick == 12) {
          graphics.setColor(0xffffff);
          graphics.fillRect(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 54, GameCanvas.screenWidth / 2, 98);
        }
        screen.drawSprites(graphics, overlaySprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, screen.tick, -1);
      } else {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }
    } else if (screenState == 8 && player.cleared && level == 4) {
      // The ending message after level 4 is drawn on black instead of over the scenery.
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      screen.drawSprites(graphics, hudSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 11, -1);
      paintDialogBox(graphics, dialogLines);
    } else {
      // Gameplay frame: scenery, sprites and HUD, with any dialog or menu drawn on top.
      if (screenState == 3)
        shakeScreen(graphics);
      // Undoes the offset shakeScreen left on the Graphics.
      if (screenState == 4)
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      paintScenery(graphics);
      paintSprites(graphics);
      paintHud(graphics);
      // Clear or short-of-coins badge over the level end message, skipped in trial mode.
      if (screenState == 8 && !trialMode) {
        if (player.cleared)
          screen.drawSprites(graphics, hudSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 11, -1);
        else if (player.shortOfCoins)
          screen.drawSprites(graphics, hudSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 12, -1);
      }
      // Dialog box for the level end message and the start dialog; the variant overlay for the
      // quit and replay dialogs.
      if (screenState == 8 || screenState == 18)
        paintDialogBox(graphics, dialogLines);
      else if (screenState == 9)
        paintVariantOverlay(graphics);
      // Non-zero variants appear only during runTransition and playDialogOpening frames; 0 is the
      // menu at rest.
      if (variant == 0) {
        // Pause menu with four rows. A coloured bar on each side and two animated arrows mark the
        // selected row, at offsets -52, -17, 18 and 53 from the centre.
        if (phase == 10) {
          graphics.setColor(0xffffff);
          graphics.fillRect(GameCanvas.screenWidth / 2 - 60, GameCanvas.screenHeight / 2 - 75, 121, 150);
          switch (menuSelection) {
            case 0:
              graphics.setColor(0xff3333);
              graphics.fillRect(0, GameCanvas.screenHeight / 2 - 52, GameCanvas.screenWidth / 2 - 70, 3);
              graphics.fillRect(GameCanvas.screenWidth / 2 + 70, GameCanvas.screenHeight / 2 - 52, GameCanvas.screenWidth / 2 - 70, 3);
              // Arrow frames step every 2 ticks through 8 frames; the right arrow runs 4 frames
              // ahead of the left one.
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2 - 75, GameCanvas.screenHeight / 2 - 50, 3, screen.tick / 2 % 8);
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2 + 75, GameCanvas.screenHeight / 2 - 50, 3, (screen.tick / 2 + 4) % 8);
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 11, -1);
              break;
            case 1:
              graphics.setColor(0x0099ff);
              graphics.fillRect(0, GameCanvas.screenHeight / 2 - 17, GameCanvas.screenWidth / 2 - 70, 3);
              graphics.fillRect(GameCanvas.screenWidth / 2 + 70, GameCanvas.screenHeight / 2 - 17, GameCanvas.screenWidth / 2 - 70, 3);
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2 - 75, GameCanvas.screenHeight / 2 - 15, 4, screen.tick / 2 % 8);
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2 + 75, GameCanvas.screenHeight / 2 - 15, 4, (screen.tick / 2 + 4) % 8);
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 11, -1);
              break;
            case 2:
              graphics.setColor(0xf1b000);
              graphics.fillRect(0, GameCanvas.screenHeight / 2 + 18, GameCanvas.screenWidth / 2 - 70, 3);
              graphics.fillRect(GameCanvas.screenWidth / 2 + 70, GameCanvas.screenHeight / 2 + 18, GameCanvas.screenWidth / 2 - 70, 3);
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2 - 75, GameCanvas.screenHeight / 2 + 20, 5, screen.tick / 2 % 8);
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2 + 75, GameCanvas.screenHeight / 2 + 20, 5, (screen.tick / 2 + 4) % 8);
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 11, -1);
              break;
            case 3:
              graphics.setColor(0x22d354);
              graphics.fillRect(0, GameCanvas.screenHeight / 2 + 53, GameCanvas.screenWidth / 2 - 70, 3);
              graphics.fillRect(GameCanvas.screenWidth / 2 + 70, GameCanvas.screenHeight / 2 + 53, GameCanvas.screenWidth / 2 - 70, 3);
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2 - 75, GameCanvas.screenHeight / 2 + 55, 6, screen.tick / 2 % 8);
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2 + 75, GameCanvas.screenHeight / 2 + 55, 6, (screen.tick / 2 + 4) % 8);
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 11, -1);
              break;
            default:
              break;
          }
          screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 10, -1);
        } else if (phase == 11) {
          // Settings box: frame 2 of group 14 shows music on, frames 0 and 1 show it off, and
          // frames 5 or 3 and 4 do the same for vibration.
          graphics.setColor(0xffffff);
          graphics.fillRect(GameCanvas.screenWidth / 2 - 60, GameCanvas.screenHeight / 2 - 40, 121, 80);
          screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 12, -1);
          if (musicOn)
            screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 14, 2);
          else {
            screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 14, 0);
            screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 14, 1);
          }
          if (vibrationOn)
            screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 14, 5);
          else {
            screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 14, 3);
            screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 14, 4);
          }
          switch (menuSelection) {
            case 0:
              graphics.setColor(0x0099ff);
              graphics.fillRect(0, GameCanvas.screenHeight / 2 - 17, GameCanvas.screenWidth / 2 - 70, 3);
              graphics.fillRect(GameCanvas.screenWidth / 2 + 70, GameCanvas.screenHeight / 2 - 17, GameCanvas.screenWidth / 2 - 70, 3);
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2 - 75, GameCanvas.screenHeight / 2 - 15, 4, screen.tick / 2 % 8);
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2 + 75, GameCanvas.screenHeight / 2 - 15, 4, (screen.tick / 2 + 4) % 8);
              break;
            case 1:
              graphics.setColor(0x0099ff);
              graphics.fillRect(0, GameCanvas.screenHeight / 2 + 18, GameCanvas.screenWidth / 2 - 70, 3);
              graphics.fillRect(GameCanvas.screenWidth / 2 + 70, GameCanvas.screenHeight / 2 + 18, GameCanvas.screenWidth / 2 - 70, 3);
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2 - 75, GameCanvas.screenHeight / 2 + 20, 4, screen.tick / 2 % 8);
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2 + 75, GameCanvas.screenHeight / 2 + 20, 4, (screen.tick / 2 + 4) % 8);
              break;
            default:
              break;
          }
        } else if (phase == 12) {
          // Help and about menu with two rows.
          graphics.setColor(0xffffff);
          graphics.fillRect(GameCanvas.screenWidth / 2 - 60, GameCanvas.screenHeight / 2 - 40, 121, 80);
          switch (menuSelection) {
            case 0:
              graphics.setColor(0xf1b000);
              graphics.fillRect(0, GameCanvas.screenHeight / 2 - 17, GameCanvas.screenWidth / 2 - 70, 3);
              graphics.fillRect(GameCanvas.screenWidth / 2 + 70, GameCanvas.screenHeight / 2 - 17, GameCanvas.screenWidth / 2 - 70, 3);
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2 - 75, GameCanvas.screenHeight / 2 - 15, 5, screen.tick / 2 % 8);
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2 + 75, GameCanvas.screenHeight / 2 - 15, 5, (screen.tick / 2 + 4) % 8);
              break;

            case 1:
              graphics.setColor(0xf1b000);
              graphics.fillRect(0, GameCanvas.screenHeight / 2 + 18, GameCanvas.screenWidth / 2 - 70, 3);
              graphics.fillRect(GameCanvas.screenWidth / 2 + 70, GameCanvas.screenHeight / 2 + 18, GameCanvas.screenWidth / 2 - 70, 3);
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2 - 75, GameCanvas.screenHeight / 2 + 20, 5, screen.tick / 2 % 8);
              screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2 + 75, GameCanvas.screenHeight / 2 + 20, 5, (screen.tick / 2 + 4) % 8);
              break;
          }
          screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, -1);
        }
      } else if (phase == 10 || phase == 11 || phase == 12) {
        // Banner frames for runTransition, which steps screen.tick from 0 to 4. Variant 1 plays
        // the frames in one order and variant 2 in the reverse order; tick 2 draws no banner in
        // either.
        if (variant == 1) {
          if (screen.tick == 0)
            screen.drawBanner(graphics, 20, 50, 100, 3, 0xcccccc, 0xff3333);
          else if (screen.tick == 1)
            screen.drawBanner(graphics, 20, 70, 80, 3, 0x999999, 0xff3333);
          else if (screen.tick == 3)
            screen.drawBanner(graphics, 60, 90, 30, -3, 0xcccccc, 0xff3333);
          else if (screen.tick == 4)
            screen.drawBanner(graphics, 60, 80, 50, -3, 0xe1e1e1, 0xff3333);
        } else if (variant == 2) {
          if (screen.tick == 4)
            screen.drawBanner(graphics, 20, 50, 100, 3, 0xcccccc, 0xff3333);
          else if (screen.tick == 3)
            screen.drawBanner(graphics, 20, 70, 80, 3, 0x999999, 0xff3333);
          else if (screen.tick == 1)
            screen.drawBanner(graphics, 60, 90, 30, -3, 0xcccccc, 0xff3333);
          else if (screen.tick == 0)
            screen.drawBanner(graphics, 60, 80, 50, -3, 0xe1e1e1, 0xff3333);
        }
      }
      // Soft-key icons in the two bottom corners while a menu or the quit dialog is open.
      if (phase == 8 || phase == 9 || phase == 10 || phase == 11 || phase == 12) {
        screen.drawSprites(graphics, screen.arrowSprites, 5, GameCanvas.screenHeight - 5, 0, -1);
        screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, 1, -1);
      }
    }
    // Clearing the request means a repeated paint without a new update draws nothing over the last
    // frame.
    screenState = 0;
  }

  /**
   * Draws the yes/no dialog. Variants 1 to 4 are the opening frames: a header (frame 15 for states
   * 6 and 9, frame 17 for state 19) plus a banner. Variant 0 is the settled dialog, with frame 16
   * or 18, the option frames 7 and 8, and frame menuSelection of group 9 for the highlight.
   */
  private void paintVariantOverlay(Graphics graphics) {
    if (variant == 1) {
      if (screenState == 6 || screenState == 9)
        screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 15, -1);
      else if (screenState == 19)
        screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17, -1);
      screen.drawBanner(graphics, 60, 80, 50, -3, 0x2a7db0, 0x2a7db0);
    } else if (variant == 2) {
      if (screenState == 6 || screenState == 9)
        screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 15, -1);
      else if (screenState == 19)
        screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17, -1);
      screen.drawBanner(graphics, 60, 90, 30, -3, 0x1649, 0x1649);
    } else if (variant == 3) {
      if (screenState == 6 || screenState == 9)
        screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 15, -1);
      else if (screenState == 19)
        screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17, -1);
      screen.drawBanner(graphics, 60, 90, 30, -3, 0x1649, 0x1649);
    } else if (variant == 4) {
      if (screenState == 6 || screenState == 9)
        screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 15, -1);
      else if (screenState == 19)
        screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17, -1);
      screen.drawBanner(graphics, 60, 80, 50, -3, 0x2a7db0, 0x2a7db0);
    } else if (variant == 0) {
      if (screenState == 6 || screenState == 9)
        screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 16, -1);
      else if (screenState == 19)
        screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 18, -1);
      screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 7, -1);
      screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 8, -1);
      screen.drawSprites(graphics, screen.arrowSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 9, menuSelection);
    }
  }

  private void paintDialogLines(Graphics graphics, String[] strings) {
    int color = 0xffffff;
    for (int i = 0; i < strings.length; i++) {
      int j;
      if ((j = GameCanvas.screenHeight - 80 + (i * screen.lineHeight - screen.tick)) <= GameCanvas.screenHeight - 80 && j >= GameCanvas.screenHeight - 125)
        GameCanvas.drawShadowText(strings[i], 52, j, graphics, color, -1);
    }

  }

  /**
   * White band at the bottom sized to the text: its top is h - 23 - lineHeight * n and it ends 5
   * pixels above the bottom edge. Line i is drawn at h - 10 - lineHeight * (n - i), so with n = 2
   * and lineHeight 15 the band starts at h - 53 and the lines sit at h - 40 and h - 25.
   */
  private void paintDialogBox(Graphics graphics, String[] strings) {
    graphics.setColor(0xffffff);
    graphics.fillRect(0, GameCanvas.screenHeight - 23 - screen.lineHeight * strings.length, GameCanvas.screenWidth, 18 + screen.lineHeight * strings.length);
    graphics.setColor(0);
    graphics.drawLine(0, GameCanvas.screenHeight - 23 - screen.lineHeight * strings.length, GameCanvas.screenWidth, GameCanvas.screenHeight - 23 - screen.lineHeight * strings.length);
    graphics.drawLine(0, GameCanvas.screenHeight - 5, GameCanvas.screenWidth, GameCanvas.screenHeight - 5);
    graphics.drawLine(0, GameCanvas.screenHeight - 6, GameCanvas.screenWidth, GameCanvas.screenHeight - 6);
    graphics.setColor(0xcc6633);
    graphics.drawLine(0, GameCanvas.screenHeight - 20 - screen.lineHeight * strings.length, GameCanvas.screenWidth, GameCanvas.screenHeight - 20 - screen.lineHeight * strings.length);
    graphics.drawLine(0, GameCanvas.screenHeight - 19 - screen.lineHeight * strings.length, GameCanvas.screenWidth, GameCanvas.screenHeight - 19 - screen.lineHeight * strings.length);
    graphics.setColor(0xcc6633);
    graphics.drawLine(0, GameCanvas.screenHeight - 8, GameCanvas.screenWidth, GameCanvas.screenHeight - 8);
    graphics.drawLine(0, GameCanvas.screenHeight - 9, GameCanvas.screenWidth, GameCanvas.screenHeight - 9);
    // Speaker icon sits just above the band's top edge at x 25.
    screen.drawSprites(graphics, hudSprites, 25, GameCanvas.screenHeight - 28 - screen.lineHeight * strings.length, 13, -1);
    for (int i = 0; i < strings.length; i++)
      GameCanvas.drawShadowText(strings[i], 20, GameCanvas.screenHeight - 10 - screen.lineHeight * (strings.length - i), graphics, 0, -1);

  }

  /**
   * Copies the slice of the two-screen sky that matches the camera, using the same three camera
   * cases as toScreenY so the sky stays aligned with sprites. Anchor 20 is TOP | LEFT.
   */
  private void paintScenery(Graphics graphics) {
    if (player.pos[1] >= GameCanvas.screenHeight / 2 && player.pos[1] <= GameCanvas.screenHeight * 3 / 2)
      graphics.drawImage(backBuffer, 0, GameCanvas.screenHeight / 2 - player.pos[1], 20);
    else if (player.pos[1] < GameCanvas.screenHeight / 2)
      graphics.drawImage(backBuffer, 0, 0, 20);
    else if (player.pos[1] > GameCanvas.screenHeight * 3 / 2)
      graphics.drawImage(backBuffer, 0, -GameCanvas.screenHeight, 20);
    // This level group uses ten scenery layers from spriteTable[0][0] to [0][9]; levels 11 and 12
    // use four plus star points, and the rest use six.
    if (level == 0 || level == 1 || level == 2 || level == 6 || level == 7 || level == 8) {
      // Mid hills are drawn only for levels 0 and 6 in this group; for the others the empty
      // statement draws nothing.
      for (int i = 0; i < 3; i++)
        if (level == 1 || level == 2 || level == 5 || level == 7 || level == 8);
        else
          screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][3]][0], midHillsX + i * 176, toScreenY(2 * GameCanvas.screenHeight - 185), 0, -1, viewport);
      // Three tiles 192 pixels apart; update shifts each offset back by one tile after it passes
      // -96, so the row has no gap.
      for (int i=0;i<3;i++) 
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][2]][0], farHillsX + i * 192, toScreenY(2 * GameCanvas.screenHeight - 148), 0, -1, viewport);
      for (int i=0;i<3;i++) 
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][1]][0], nearHillsX + i * 192, toScreenY(2 * GameCanvas.screenHeight - 125), 0, -1, viewport);
      // Five trees 64 pixels apart, wrapped the same way at -32.
      for (int i = 0; i < 5; i++)
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][0]][0], treeOffset + i * 64, toScreenY(2 * GameCanvas.screenHeight - 52), 0, -1, viewport);
      for (int i = 0; i < 1; i++)
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][4]][0], cloudOffset, toScreenY(50), 0, -1, viewport);
      for (int i = 0; i < 1; i++)
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][6]][0], fenceX1, toScreenY(2 * GameCanvas.screenHeight - 138), 0, -1, viewport);
      for (int i = 0; i < 1; i++)
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][7]][0], fenceX2, toScreenY(2 * GameCanvas.screenHeight - 138), 0, -1, viewport);
      for (int i = 0; i < 1; i++)
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][8]][0], fenceX3, toScreenY(2 * GameCanvas.screenHeight - 138), 0, -1, viewport);
      for (int i = 0; i < 1; i++)
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][5]][0], skyOffset, toScreenY(2 * GameCanvas.screenHeight - 110), 0, -1, viewport);
      // Player states 1, 10 and 11 show the ground layer. Otherwise, when the player is near the
      // bottom and not in state 5, a splash frame is picked by depth: with h = 320, positions
      // above 450 give frame 0, above 470 frame 1 and above 490 frame 2.
      if (player.state[3] == 1 || player.state[3] == 10 || player.state[3] == 11) {
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][9]][0], groundOffset, toScreenY(2 * GameCanvas.screenHeight - 80), 0, -1, viewport);
      } else if (player.pos[1] > 3 * GameCanvas.screenHeight / 2 - 30 && player.state[3] != 5) {
        int i = 0;
        if (player.pos[1] > 3 * GameCanvas.screenHeight / 2 + 10) {
          i = 2;
        } else if (player.pos[1] > 3 * GameCanvas.screenHeight / 2 - 10)
          i = 1;
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[1][0]][16], 40, toScreenY(2 * GameCanvas.screenHeight - 50), i, -1, viewport);
      }
    } else if (level == 11 || level == 12) {
      // Each star point is one pixel; randomInt(10) <= 3 picks the first colour for about 4 in 10
      // points on each frame, which makes them twinkle.
      for (int i = 0; i < particlePos.length; i += 2) {
        if (randomInt(10) <= 3)
          graphics.setColor(26316);
        else
          graphics.setColor(52428);
        graphics.drawLine(particlePos[i], toScreenY(particlePos[i + 1]), particlePos[i], toScreenY(particlePos[i + 1]));
      }

      for (int i = 0; i < 1; i++)
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][0]][0], fenceX1, toScreenY(78), 0, -1, viewport);
      for (int i = 0; i < 1; i++)
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][1]][0], fenceX2, toScreenY(2 * GameCanvas.screenHeight - 38), 0, -1, viewport);
      for (int i = 0; i < 1; i++)
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][2]][0], fenceX3, toScreenY(2 * GameCanvas.screenHeight - 138), 0, -1, viewport);
      for (int i = 0; i < 1; i++)
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][3]][0], skyOffset, toScreenY(110), 0, -1, viewport);
    } else {
      for (int i = 0; i < 3; i++)
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][2]][0], farHillsX + i * 192, toScreenY(2 * GameCanvas.screenHeight - 165), 0, -1, viewport);
      for (int i = 0; i < 3; i++)
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][1]][0], nearHillsX + i * 192, toScreenY(2 * GameCanvas.screenHeight - 92), 0, -1, viewport);
      for (int i = 0; i < 5; i++)
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][0]][0], treeOffset + i * 64, toScreenY(2 * GameCanvas.screenHeight - 15), 0, -1, viewport);
      for (int i = 0; i < 1; i++)
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][3]][0], cloudOffset, toScreenY(50), 0, -1, viewport);
      for (int i = 0; i < 1; i++)
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][4]][0], skyOffset, toScreenY(2 * GameCanvas.screenHeight - 92), 0, -1, viewport);
      if (player.state[3] == 1 || player.state[3] == 10 || player.state[3] == 11) {
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[0][5]][0], groundOffset, toScreenY(2 * GameCanvas.screenHeight - 50), 0, -1, viewport);
      } else if (player.pos[1] > 3 * GameCanvas.screenHeight / 2 - 30 && player.state[3] != 5) {
        int i = 0;
        if (player.pos[1] > 3 * GameCanvas.screenHeight / 2 + 10) {
          i = 2;
        } else if (player.pos[1] > 3 * GameCanvas.screenHeight / 2 - 10)
          i = 1;
        screen.drawSpriteFrame(graphics, screen.spriteGroups[spriteTable[1][0]][16], 40, toScreenY(2 * GameCanvas.screenHeight - 12), i, -1, viewport);
      }
    }
  }

  private void paintSprites(Graphics graphics) {
    // Player first, then sprites in list order, so later spawns are drawn over earlier ones and
    // over the player.
    player.draw(graphics, viewport);
    for (int i = 0; i < sprites.size(); i++) {
      Sprite sprite;
      (sprite = (Sprite)sprites.elementAt(i)).draw(graphics, viewport);
    }
  }

  
  /**
   * Draws i as five digits, ten-thousands to units, with digit k at x = j + i1 * k and y k; values
   * of 100000 or more lose their upper digits. Mode l == 1 leaves out leading zeros and draws
   * nothing for 0, mode 0 pads with zeros. Example: 4070 in mode 1 with spacing 8 at x 5 draws 4,
   * 0, 7, 0 at x 21, 29, 37 and 45.
   */
  private void paintNumber(Graphics graphics, int i, int j, int k, int l, int i1) {
    int j1 = i % 100000 / 10000;
    int k1 = i % 10000 / 1000;
    int l1 = i % 1000 / 100;
    int i2 = i % 100 / 10;
    int j2 = i % 10 / 1;
    if (l == 1) {
      if (j1 != 0)
        screen.drawSprites(graphics, hudSprites, j + i1 * 1, k, 1, j1);
      if (k1 + j1 != 0)
        screen.drawSprites(graphics, hudSprites, j + i1 * 2, k, 1, k1);
      if (l1 + k1 + j1 != 0)
        screen.drawSprites(graphics, hudSprites, j + i1 * 3, k, 1, l1);
      if (i2 + l1 + k1 + j1 != 0)
        screen.drawSprites(graphics, hudSprites, j + i1 * 4, k, 1, i2);
      if (j2 + i2 + l1 + k1 + j1 != 0)
        screen.drawSprites(graphics, hudSprites, j + i1 * 5, k, 1, j2);
    } else if (l == 0) {
      screen.drawSprites(graphics, hudSprites, j + i1 * 1, k, 1, j1);
      screen.drawSprites(graphics, hudSprites, j + i1 * 2, k, 1, k1);
      screen.drawSprites(graphics, hudSprites, j + i1 * 3, k, 1, l1);
      screen.drawSprites(graphics, hudSprites, j + i1 * 4, k, 1, i2);
      screen.drawSprites(graphics, hudSprites, j + i1 * 5, k, 1, j2);
    }
  }

  /**
   * Same digit layout as paintNumber using the menu digit sprites; leading zeros are left out but
   * the units digit is always drawn. i1 from 0 to 4 picks one digit to draw with frame 7 instead
   * of 6, and any other value highlights none; only l == 0 draws anything.
   */
  private void paintCoinNumber(Graphics graphics, int i, int j, int k, int l, int i1, int j1) {
    int k1 = i % 100000 / 10000;
    int l1 = i % 10000 / 1000;
    int i2 = i % 1000 / 100;
    int j2 = i % 100 / 10;
    int k2 = i % 10 / 1;
    if (l == 0) {
      if (k1 != 0)
        screen.drawSprites(graphics, menuSprites, j + j1 * 1, k, 6 + (i1 != 0 ? 0 : 1), k1);
      if (l1 + k1 != 0)
        screen.drawSprites(graphics, menuSprites, j + j1 * 2, k, 6 + (i1 != 1 ? 0 : 1), l1);
      if (i2 + l1 + k1 != 0)
        screen.drawSprites(graphics, menuSprites, j + j1 * 3, k, 6 + (i1 != 2 ? 0 : 1), i2);
      if (j2 + i2 + l1 + k1 != 0)
        screen.drawSprites(graphics, menuSprites, j + j1 * 4, k, 6 + (i1 != 3 ? 0 : 1), j2);
      screen.drawSprites(graphics, menuSprites, j + j1 * 5, k, 6 + (i1 != 4 ? 0 : 1), k2);
    }
  }

  /**
   * Draws a slanted name tag centred on (i, j) and sized to the text width k: an outer blue band
   * with 13 pixels of padding, an inner black band with 10, both with triangle ends whose legs are
   * lineHeight + 10 and lineHeight + 2. A five-row tail runs from the left screen edge to the tag.
   */
  private void paintSpeechTagLeft(Graphics graphics, String s, int i, int j) {
    int k;
    k = screen.font.stringWidth(s);
    graphics.setColor(0x155da7);
    graphics.fillRect(i - k / 2 - 13, j - screen.lineHeight / 2 - 5, 26 + k, screen.lineHeight + 10);
    graphics.fillTriangle(i - k / 2 - 13, j - screen.lineHeight / 2 - 5, i - k / 2 - 13, j + screen.lineHeight / 2 + 6, i - k / 2 - 13 - (screen.lineHeight + 10), j + screen.lineHeight / 2 + 6);
    graphics.fillTriangle(i + k / 2 + 13, j - screen.lineHeight / 2 - 5, i + k / 2 + 13, j + screen.lineHeight / 2 + 6, i + k / 2 + 13 + (screen.lineHeight + 10), j - screen.lineHeight / 2 - 5);
    graphics.setColor(0xffff);
    graphics.drawLine(i - k / 2 - 13, j - screen.lineHeight / 2 - 5, i + k / 2 + 13 + screen.lineHeight + 10, j - screen.lineHeight / 2 - 5);
    graphics.drawLine(i - k / 2 - 13 - (screen.lineHeight + 10), (j - screen.lineHeight / 2 - 5) + (screen.lineHeight + 10), i + k / 2 + 13 + screen.lineHeight + 10 - (screen.lineHeight + 10), (j - screen.lineHeight / 2 - 5) + (screen.lineHeight + 10));
    for (int l = 0; l <= 4; l++) {
      // A tail row is drawn only while it still has positive length, so a tag near the left edge
      // has a short tail or none.
      if ((i - k / 2 - 14) - (screen.lineHeight + 6) - l > 0) {
        if (l == 0 || l == 4) {
          graphics.setColor(0xffff);
        } else {
          graphics.setColor(0x155da7);
        }
        // The 2-or-1 term allows for lineHeight / 2 rounding down on odd line heights.
        graphics.drawLine(0, j + screen.lineHeight / 2 + (screen.lineHeight % 2 != 0 ? 2 : 1) + l, (i - k / 2 - 14) - (screen.lineHeight + 6) - l, j + screen.lineHeight / 2 + (screen.lineHeight % 2 != 0 ? 2 : 1) + l);
      }
    }
    graphics.setColor(0);
    graphics.fillRect(i - k / 2 - 10, j - screen.lineHeight / 2 - 1, 20 + k, screen.lineHeight + 2);
    graphics.fillTriangle(i - k / 2 - 10, j - screen.lineHeight / 2 - 1, i - k / 2 - 10, j + screen.lineHeight / 2 + 2, i - k / 2 - 10 - (screen.lineHeight + 2), j + screen.lineHeight / 2 + 2);
    graphics.fillTriangle(i + k / 2 + 10, j - screen.lineHeight / 2 - 1, i + k / 2 + 10, j + screen.lineHeight / 2 + 2, i + k / 2 + 10 + (screen.lineHeight + 2), j - screen.lineHeight / 2 - 1);
    graphics.setColor(0xffff);
    graphics.drawLine(i - k / 2 - 10, j - screen.lineHeight / 2 - 1, i + k / 2 + 10 + screen.lineHeight + 2, j - screen.lineHeight / 2 - 1);
    graphics.drawLine(i - k / 2 - 10 - (screen.lineHeight + 2), (j - screen.lineHeight / 2 - 1) + (screen.lineHeight + 2), i + k / 2 + 10 + screen.lineHeight + 2 - (screen.lineHeight + 2), (j - screen.lineHeight / 2 - 1) + (screen.lineHeight + 2));
    graphics.setColor(0xffffff);
    graphics.drawString(s, i - k / 2, j - screen.lineHeight / 2, 20);
    graphics.setColor(0xffff);
    graphics.drawLine(i + k / 2 + 13 + screen.lineHeight + 10 + 1, j - screen.lineHeight / 2 - 5, (i + k / 2 + 13 + screen.lineHeight + 10) - (screen.lineHeight + 10) + 1, (j - screen.lineHeight / 2 - 5) + (screen.lineHeight + 10));
    graphics.drawLine(i - k / 2 - 13 - 1, j - screen.lineHeight / 2 - 5, (i - k / 2 - 13) - (screen.lineHeight + 6) - 1, (j - screen.lineHeight / 2 - 5) + (screen.lineHeight + 6));
    graphics.setColor(0xffff);
    graphics.drawLine(i - k / 2 - 10 - 1, j - screen.lineHeight / 2 - 1, (i - k / 2 - 10) - (screen.lineHeight + 2) - 1, (j - screen.lineHeight / 2 - 1) + (screen.lineHeight + 2));
    graphics.drawLine(i + k / 2 + 11 + screen.lineHeight + 2, j - screen.lineHeight / 2 - 1, (i + k / 2 + 11 + screen.lineHeight + 2) - (screen.lineHeight + 2), (j - screen.lineHeight / 2 - 1) + (screen.lineHeight + 2));
  }

  /**
   * Mirror of paintSpeechTagLeft: same tag, but the five-row tail runs from the right end of the
   * tag to the right screen edge along its top rows.
   */
  private void paintSpeechTagRight(Graphics graphics, String s, int i, int j) {
    int k;
    k = screen.font.stringWidth(s);
    graphics.setColor(0x155da7);
    graphics.fillRect(i - k / 2 - 13, j - screen.lineHeight / 2 - 5, 26 + k, screen.lineHeight + 10);
    graphics.fillTriangle(i - k / 2 - 13, j - screen.lineHeight / 2 - 5, i - k / 2 - 13, j + screen.lineHeight / 2 + 6, i - k / 2 - 13 - (screen.lineHeight + 10), j + screen.lineHeight / 2 + 6);
    graphics.fillTriangle(i + k / 2 + 13, j - screen.lineHeight / 2 - 5, i + k / 2 + 13, j + screen.lineHeight / 2 + 6, i + k / 2 + 13 + (screen.lineHeight + 10), j - screen.lineHeight / 2 - 5);
    graphics.setColor(0xffff);
    graphics.drawLine(i - k / 2 - 13, j - screen.lineHeight / 2 - 5, i + k / 2 + 13 + screen.lineHeight + 10, j - screen.lineHeight / 2 - 5);
    graphics.drawLine(i - k / 2 - 13 - (screen.lineHeight + 10), (j - screen.lineHeight / 2 - 5) + (screen.lineHeight + 10), i + k / 2 + 13 + screen.lineHeight + 10 - (screen.lineHeight + 10), (j - screen.lineHeight / 2 - 5) + (screen.lineHeight + 10));
    for (int l = 0; l <= 4; l++) {
      // Rows that would start at or past the right edge are skipped.
      if (i + k / 2 + 14 + screen.lineHeight + 10 - l < GameCanvas.screenWidth) {
        if (l == 0 || l == 4) {
          graphics.setColor(0xffff);
        } else {
          graphics.setColor(0x155da7);
        }
        graphics.drawLine(i + k / 2 + 14 + screen.lineHeight + 10 - l, j - screen.lineHeight / 2 - 5 + l, GameCanvas.screenWidth, j - screen.lineHeight / 2 - 5 + l);
      }
    }

    graphics.setColor(0);
    graphics.fillRect(i - k / 2 - 10, j - screen.lineHeight / 2 - 1, 20 + k, screen.lineHeight + 2);
    graphics.fillTriangle(i - k / 2 - 10, j - screen.lineHeight / 2 - 1, i - k / 2 - 10, j + screen.lineHeight / 2 + 2, i - k / 2 - 10 - (screen.lineHeight + 2), j + screen.lineHeight / 2 + 2);
    graphics.fillTriangle(i + k / 2 + 10, j - screen.lineHeight / 2 - 1, i + k / 2 + 10, j + screen.lineHeight / 2 + 2, i + k / 2 + 10 + (screen.lineHeight + 2), j - screen.lineHeight / 2 - 1);
    graphics.setColor(0xffff);
    graphics.drawLine(i - k / 2 - 10, j - screen.lineHeight / 2 - 1, i + k / 2 + 10 + screen.lineHeight + 2, j - screen.lineHeight / 2 - 1);
    graphics.drawLine(i - k / 2 - 10 - (screen.lineHeight + 2), (j - screen.lineHeight / 2 - 1) + (screen.lineHeight + 2), i + k / 2 + 10 + screen.lineHeight + 2 - (screen.lineHeight + 2), (j - screen.lineHeight / 2 - 1) + (screen.lineHeight + 2));
    graphics.setColor(0xffffff);
    graphics.drawString(s, i - k / 2, j - screen.lineHeight / 2, 20);
    graphics.setColor(0xffff);
    graphics.drawLine(i - k / 2 - 13 - 1, j - screen.lineHeight / 2 - 5, (i - k / 2 - 13) - (screen.lineHeight + 10) - 1, (j - screen.lineHeight / 2 - 5) + (screen.lineHeight + 10));
    graphics.drawLine((i + k / 2 + 13 + screen.lineHeight + 10 + 1) - 5, j - screen.lineHeight / 2 - 5 + 5, (i + k / 2 + 13 + screen.lineHeight + 10) - (screen.lineHeight + 10) + 1, (j - screen.lineHeight / 2 - 5) + (screen.lineHeight + 10));
    graphics.setColor(0xffff);
    graphics.drawLine(i - k / 2 - 10 - 1, j - screen.lineHeight / 2 - 1, (i - k / 2 - 10) - (screen.lineHeight + 2) - 1, (j - screen.lineHeight / 2 - 1) + (screen.lineHeight + 2));
    graphics.drawLine(i + k / 2 + 11 + screen.lineHeight + 2, j - screen.lineHeight / 2 - 1, (i + k / 2 + 11 + screen.lineHeight + 2) - (screen.lineHeight + 2), (j - screen.lineHeight / 2 - 1) + (screen.lineHeight + 2));
  }

  private void paintHud(Graphics graphics) {
    // Replay mode adds corner frames, dark bars top and bottom, and a play mark and red square
    // that blink every 5 ticks.
    if (replayMode) {
      screen.drawSprites(graphics, hudSprites, 4, 14, 5, 0);
      screen.drawSprites(graphics, hudSprites, 4, GameCanvas.screenHeight - 14, 5, 1);
      screen.drawSprites(graphics, hudSprites, GameCanvas.screenWidth - 4, 14, 5, 2);
      screen.drawSprites(graphics, hudSprites, GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 14, 5, 3);
      graphics.setColor(0x330033);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, 12);
      graphics.fillRect(0, GameCanvas.screenHeight - 10, GameCanvas.screenWidth, 12);
      if (tick / 5 % 2 != 0) {
        graphics.setColor(0xffff);
        graphics.drawLine(2, GameCanvas.screenHeight - 8, 2, GameCanvas.screenHeight - 4);
        graphics.drawLine(3, GameCanvas.screenHeight - 7, 3, GameCanvas.screenHeight - 5);
        graphics.drawLine(4, GameCanvas.screenHeight - 6, 4, GameCanvas.screenHeight - 6);
        graphics.setColor(0xff0000);
        graphics.fillRect(GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 8, 4, 4);
      }
    }

    screen.drawSprites(graphics, hudSprites, 83, 5, 0, -1);
    graphics.setColor(0);
    // A black wedge covers the progress bar from 75 + progress * 3 / 40 to x 150, hiding the part
    // not yet run; at progress 400 it starts at x 105. From 1000 up nothing is covered.
    if (player.progress < 1000)
      for (int i = 0; i < 5; i++)
        graphics.drawLine(75 + player.progress * 3 / 40 - i, 3 + i, 150 - i, 3 + i);

    screen.drawSprites(graphics, hudSprites, 83, 5, 6, -1);
    // Start-of-level cash and coins, two digits each.
    screen.drawSprites(graphics, hudSprites, 83, 5, 7, levelStartCash / 10);
    screen.drawSprites(graphics, hudSprites, 83, 5, 8, levelStartCash % 10);
    screen.drawSprites(graphics, hudSprites, 83, 5, 9, levelStartCoins / 10);
    screen.drawSprites(graphics, hudSprites, 83, 5, 10, levelStartCoins % 10);
    // Levels 11 and up show timeScore in place of score.
    if (level < 11)
      paintNumber(graphics, score, 5, 15, 0, 10);
    else
      paintNumber(graphics, timeScore, 5, 15, 0, 10);
    // Popups are read three entries at a time and drawn without leading zeros.
    for (int i = 0; i < popups.size(); i += 3)
      paintNumber(graphics, ((Integer)popups.elementAt(i)).intValue(), 
          ((Integer)popups.elementAt(i + 1)).intValue(), ((Integer)popups.elementAt(i + 2)).intValue(), 1, 8);

    // && binds tighter than ||, so the ammo gauge shows in state 1 or in state 10 while state[4]
    // is below 20.
    if (player.state[3] == 1 || player.state[3] == 10 && player.state[4] < 20) {
      if (level == 0 || level == 1 || level == 2 || level == 6 || level == 7 || level == 8) {
        screen.drawSprites(graphics, hudSprites, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 70, 3, -1);
        // With a full gauge early in state 10, the icons blink on alternate ticks; the two level
        // groups blink on opposite parities.
        if (ammo != 5 || player.state[3] != 10 || player.state[4] >= 10 || tick % 2 != 0)
          for (int i = 0; i < ammo; i++)
            screen.drawSprites(graphics, hudSprites, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 70, 4, i);

      } else {
        screen.drawSprites(graphics, hudSprites, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 40, 3, -1);
        if (ammo != 5 || player.state[3] != 10 || player.state[4] >= 10 || tick % 2 == 0)
          for (int i = 0; i < ammo; i++)
            screen.drawSprites(graphics, hudSprites, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 40, 4, i);

      }
    }
  }

  /**
   * Blocking five-frame banner animation, 30 ms each, with variant i and screen.tick 0 to 4 in
   * gameplay state 1. The banner is drawn only while phase is 10, 11 or 12, so callers set phase
   * to the menu being opened or closed around this call. It ends at variant 0 with the first menu
   * row selected.
   */
  protected final void runTransition(int i) {
    variant = i;
    screen.tick = 0;
    for (int j = 0; j < 5; j++) {
      screen.tick = j;
      screenState = 1;
      screen.refresh();
      screen.pause(30);
    }

    variant = 0;
    menuSelection = 0;
  }
  
  /**
   * Blocking two-frame opening of a yes/no dialog using variants 3 and 4; phase 7 draws state 6,
   * phase 6 state 7, and phases 8 and 9 state 9. It ends at variant 0 with option 0 selected.
   */
  protected final void playDialogOpening() {
    for (int i = 3; i < 5; i++) {
      variant = i;
      if (phase == 7)
        screenState = 6;
      else if (phase == 6)
        screenState = 7;
      else if (phase == 8 || phase == 9)
        screenState = 9;
      screen.refresh();
      screen.pause(30);
    }

    variant = 0;
    menuSelection = 0;
  }
  
  /**
   * Blocking bomb effect: three white flashes, a one-second vibration if enabled, three shake
   * frames and a settle frame. The player then flashes for 10 ticks, and update treats that as
   * stopped, so the scenery pauses and no distance is added.
   */
  protected final void detonateBomb() {
    for (int i = 0; i < 3; i++) {
      screenState = 2;
      screen.refresh();
      screen.pause(50);
      screenState = 1;
      screen.refresh();
      screen.pause(50);
    }

    if(vibrationOn) Display.getDisplay(CatMID.instance).vibrate(1000);
    for (int i = 0; i < 3; i++) {
      screenState = 3;
      screen.refresh();
      screen.pause(50);
    }

    screenState = 4;
    screen.refresh();
    player.flashing = true;
    player.flashTimer = 10;
    // Only sprites within 50 pixels of the screen horizontally and not already in state 5 are hit.
    // Most kinds get action 2, some with a popup value; kinds left out of the switch are
    // untouched.
    for (int i = 0; i < sprites.size(); i++) {
      Sprite sprite;
      if ((sprite = (Sprite)sprites.elementAt(i)).state[3] != 5 && sprite.pos[0] > -50 && sprite.pos[0] < GameCanvas.screenWidth + 50)
        switch (sprite.kind) {
          case 3:
            sprite.setAction(2, 5);
            break;
          case 7:
          case 20:
            addPopup(500);
            sprite.setAction(2, 5);
            break;
          case 8:
          case 13:
          case 19:
          case 30:
          case 31:
          case 32:
            sprite.setAction(2, 5);
            break;
          case 9:
            // On level 3 kind 9 hits count toward the clear at 3.
            if (level == 3)
              player.counter++;
            addPopup(700);
            sprite.setAction(2, 5);
            break;
          case 10:
            addPopup(300);
            sprite.setAction(2, 5);
            break;
          // These kinds get action 0 instead of action 2.
          case 11:
          case 16:
          case 18:
          case 27:
          case 28:
            sprite.setAction(0, 5);
            break;
          case 12:
            addPopup(1000);
            sprite.setAction(2, 5);
            break;
          case 14:
            addPopup(5000);
            sprite.setAction(2, 5);
            break;
          case 17:
            addPopup(10000);
            sprite.setAction(2, 5);
            break;
          case 21:
            addPopup(1000);
            sprite.setAction(2, 5);
            break;
          case 22:
            // Kind 22 takes three hits, counted in player.counter, before a later bomb awards 8000
            // and sets its action.
            if (player.counter < 3)
              player.counter++;
            else {
              addPopup(8000);
              sprite.setAction(2, 5);
            }
            break;
          case 26:
            addPopup(2000);
            sprite.setAction(2, 5);
            break;
        }
    }

  }

  /**
   * Returns a value in 0 to bound - 1 when bound is positive; otherwise returns the raw absolute
   * value.
   */
  protected final int randomInt(int bound) {
    int value = Math.abs(random.nextInt());
    if (bound > 0)
      return value % bound;
    else
      return value;
  }
  
  /**
   * Coin price of shop slot 0 to 4; any other slot costs 0.
   */
  protected final int getTierValue(int slot) {
    switch (slot) {
      case 0:
        return 2;

      case 1:
        return 3;

      case 2:
        return 4;

      case 3:
        return 5;

      case 4:
        return 8;
    }
    return 0;
  }

  /**
   * Moves each channel of colour i toward colour j by that channel's rate times k, stopping at the
   * target channel, and packs the result as RGB. Example: red 57 toward 153 with rate 0.1 and k
   * 100 gives 67.
   */
  private int blendColor(int i, int j, float f, float f1, float f2, int k) {
    int l = i >> 16 & 0xff;
    int i1 = i >> 8 & 0xff;
    int k1 = i & 0xff;
    int i2 = j >> 16 & 0xff;
    int j2 = j >> 8 & 0xff;
    int k2 = j & 0xff;
    if (i2 < l) {
      if ((l = (int)((float)l - f * (float)k)) <= i2)
        l = i2;
    } else if (i2 > l && (l = (int)((float)l + f * (float)k)) >= i2)
      l = i2;
    if (j2 < i1) {
      if ((i1 = (int)((float)i1 - f1 * (float)k)) <= j2)
        i1 = j2;
    } else if (j2 > i1 && (i1 = (int)((float)i1 + f1 * (float)k)) >= j2)
      i1 = j2;
    if (k2 < k1) {
      if ((k1 = (int)((float)k1 - f2 * (float)k)) <= k2)
        k1 = k2;
    } else if (k2 > k1 && (k1 = (int)((float)k1 + f2 * (float)k)) >= k2)
      k1 = k2;
    return (l << 16) + (i1 << 8) + k1;
  }
  
  /**
   * Restores progress from the first non-empty record, reading maxLevel, unlocked, cash, coins and
   * the three per-level arrays in saveProgress's order. If the record ends early, the inner catch
   * leaves the unread fields as they were. Trial mode zeroes cash and coins. The result is
   * maxLevel.
   */
  final int loadProgress() {  
    screen.clearState(this);
    try {
      // true creates the store if it is missing; saveProgress deletes and recreates it before
      // adding its one record, so that record takes the first ID.
      RecordStore recordstore = RecordStore.openRecordStore(saveStore, true);
      for (int i = 1; 
          i < recordstore.getNextRecordID(); 
          i++) {
        if (recordstore.getRecordSize(i) <= 0)
          continue;
        byte abyte0[] = recordstore.getRecord(i);
        if (abyte0 != null) {
          ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0, 0, abyte0.length);
          DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
          try {
            maxLevel = datainputstream.readInt();
            unlocked = datainputstream.readBoolean();
            int j = datainputstream.readInt();
            if (!trialMode)
              player.cash = j;
            else
              player.cash = 0;
            int k = datainputstream.readInt();
            if (!trialMode)
              player.coins = k;
            else
              player.coins = 0;
            for (int l = 0; l < bestScores.length; l++)
              bestScores[l] = datainputstream.readInt();

            for (int l = 0; l < stars.length; l++)
              stars[l] = datainputstream.readInt();

            for (int l = 0; l < levelResults.length; l++)
              levelResults[l] = datainputstream.readInt();

          }
          catch (Exception exception) { }
          datainputstream.close();
          // Only the first record with data is read.
          break;
        }
      }

      recordstore.closeRecordStore();
    }
    catch (Exception exception1) { }
    return maxLevel;
  }

  
  /**
   * On failure, shows the error text with the level number and sets busy, so update then stays
   * inert; startLevel stops there.
   */
  private boolean loadLevel(int i) {
    if (!screen.loadScene(i, this, true)) {
      String as[] = {
        (new StringBuffer()).append("").append(i).toString()
      };
      screen.showMessage(screen.formatString(screen.texts[9], as), null);
      busy = true;
      return false;
    }

    // The sky is drawn once per load; paintScenery only copies slices of it.
    Graphics graphics = backBuffer.getGraphics();
    if (level >= 11) {
      // 500 star points, x across the screen width and y across the two-screen world height.
      particlePos = new int[1000];
      for (int j = 0; j < particlePos.length; j++)
        if (j % 2 == 0)
          particlePos[j] = randomInt(GameCanvas.screenWidth);
        else
          particlePos[j] = randomInt(2 * GameCanvas.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, 50);
      // Black for the top 50 rows, then a vertical gradient over the rest of the world height; the
      // other sky types fade over 3h / 2 rows below the top band.
      fillGradient(graphics, 0, 50, GameCanvas.screenWidth, 2 * GameCanvas.screenHeight - 50, 1, 0, 0, 0x025986);
    } else if (level == 1 || level == 7) {
      graphics.setColor(0x7f83df);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, 50);
      fillGradient(graphics, 0, 50, GameCanvas.screenWidth, 3 * GameCanvas.screenHeight / 2, 1, 0, 0x7f83df, 0xbad8ee);
    } else if (level == 2 || level == 5 || level == 8) {
      graphics.setColor(0xf7941c);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, 50);
      fillGradient(graphics, 0, 50, GameCanvas.screenWidth, 3 * GameCanvas.screenHeight / 2, 1, 0, 0xf7941c, 0xfff468);
    } else {
      graphics.setColor(0x39b8ff);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, 50);
      fillGradient(graphics, 0, 50, GameCanvas.screenWidth, 3 * GameCanvas.screenHeight / 2, 1, 0, 0x39b8ff, 0x99ffff);
    }
    // Every load starts the scenery layers from the same layout; the single-object layers sit
    // further right on levels 11 and up.
    groundOffset = 50;
    treeOffset = 32;
    nearHillsX = 96;
    farHillsX = 96;
    midHillsX = 88;
    cloudOffset = 0;
    if (level < 11) {
      skyOffset = 96;
      fenceX1 = 50;
      fenceX2 = 150;
      fenceX3 = 240;
    } else {
      skyOffset = 70;
      fenceX1 = 250;
      fenceX2 = 350;
      fenceX3 = 480;
    }
    // A fresh spawnRows array holds up to 250 rows. Slots left at 0 end the scan in update.
    spawnRows = new int[1000];

    int j = 0;
    // Spawn rows: x (offset by the level start), y, height, sprite index; "//" lines are skipped
    String as1[] = screen.splitLines(textTable[0][0]);
    int k = 0;
    // Each line needs at least two characters for the "//" check. Values go into spawnRows by a
    // running index k across all lines, so a value's role depends on k % 4, not on its place
    // within its line.
    for (int l = 0; l < as1.length; l++)
      if (!as1[l].substring(0, 2).equals("//")) {
        String as2[] = screen.split(as1[l], ',');
        for (int i1 = 0; i1 < as2.length; i1++) {
          // Every fourth value is a trigger distance and is shifted by the offset in
          // textTable[0][4] plus 64; the third value of each row gets 200 added. With offset 100,
          // the values 500, 0, 150, 2 become 664, 0, 350, 2.
          if (k % 4 != 0)
            spawnRows[k] = Integer.parseInt(as2[i1]);
          else
            spawnRows[k] = Integer.parseInt(as2[i1]) + Integer.parseInt(textTable[0][4]) + 64;
          if (k % 4 == 2)
            spawnRows[k] += 200;
          k++;
        }

      }
    return true;
  }

  
  
  /**
   * Starts level i from scratch and returns false if it fails to load. Levels below 11 reset the
   * run counters and the key log, then play a blocking intro that slides the page and name tags in
   * and leaves phase 13 waiting for a key. Levels 11 and up skip the intro and go straight to play
   * in phase 0.
   */
  final boolean startLevel(int i) {
    busy = false;
    // paused keeps paint away from the level while loadLevel rebuilds it.
    paused = true;
    level = i;
    boolean loaded = loadLevel(i);
    paused = false;
    if (!loaded)
      return false;
    timeScore = 0;
    screen.stopMusic();
    sprites.removeAllElements();
    popups.removeAllElements();
    if (level < 11) {
      replayMode = false;
      score = 0;
      tick = 0;
      levelScore = 0;
      // Snapshot of cash and coins that a retry or a replay puts back.
      levelStartCash = player.cash;
      levelStartCoins = player.coins;
      displayedTotal = 0;
      displayedScore = 0;
      displayedLevelScore = 0;
      displayedAmmo = 0;
      rank = 0;
      frozen = false;
      ammo = 0;
      bobUp = true;
      replayIndex = 0;
      keyHeld = false;
      focusSprite = null;
      keyLog.removeAllElements();
    }
    if (level < 11) {
      // Level 4 starts on slot 4, which also picks the second player sprite group; other levels
      // start on slot 0.
      if (level != 4)
        player.slot = 0;
      else
        player.slot = 4;
      screen.loadingVisible = false;
      screen.loadMenuResources(5, backgroundSprites, true);
      screen.loadingVisible = true;
      // Same wrap width as the intro prompt, matching the text column at x 52.
      dialogLines = screen.wrapText(textTable[0][1], GameCanvas.screenWidth - 35 - 64);
      screen.playMusic(8, -1);
      tick = 0;
      screen.tick = 0;
      phase = 13;
      for (int j = 0; j < 4; j++) {
        // screen.tick grows to one screen width over four steps; state 20 translates by tick - w,
        // so the page is drawn at -3w / 4, -w / 2, -w / 4 and 0.
        screen.tick += GameCanvas.screenWidth / 4;
        screenState = 20;
        screen.refresh();
        screen.pause(50);
      }

      screen.tick = 0;
      screenState = 21;
      screen.refresh();
      screen.tick = 0;
      for (int j = 0; j < 4; j++) {
        // Four steps of w / 8 carry the tag's centre from the left edge to mid-screen.
        screen.tick += GameCanvas.screenWidth / 8;
        screenState = 24;
        screen.refresh();
        screen.pause(10);
      }

      screen.tick = 0;
      for (int j = 0; j < 4; j++) {
        screen.tick += GameCanvas.screenWidth / 8;
        screenState = 25;
        screen.refresh();
        screen.pause(10);
      }

      screen.tick = 0;
      introDone = false;
      return true;
    }
    // Player starts at x 40 at one screen height, from the group chosen by slot.
    if (spriteTable[1].length > 0) {
      int j = 0;
      if (player.slot == 4)
        j = spriteTable[1][1];
      else
        j = spriteTable[1][0];
      player.setup((short)40, (short)GameCanvas.screenHeight, screen.spriteGroups[j], screen.groupIds[j], 0, null);
      player.setAction(0, 0);
    }
    screen.playMusic(2, -1);
    phase = 0;
    screen.levelKey = 0;
    return true;
  }

  /**
   * Fills the rectangle (i, j, k, l) with a gradient from colour k1 to l1 in bands i1 pixels
   * thick; j1 non-zero sweeps across columns, 0 down rows. Each channel's rate is its difference
   * times i1 over the sweep length, so the last band reaches the end colour. Example: a red
   * difference of 96 over 430 rows moves about 0.22 per row.
   */
  private void fillGradient(Graphics graphics, int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
    // The clip stays set on the buffer's Graphics after the fill.
    graphics.setClip(i, j, k, l);
    int i2 = k1 >> 16 & 0xff;
    int j2 = k1 >> 8 & 0xff;
    int k2 = k1 & 0xff;
    int l2 = l1 >> 16 & 0xff;
    int i3 = l1 >> 8 & 0xff;
    int j3 = l1 & 0xff;
    float f = Math.abs(l2 - i2);
    float f1 = Math.abs(i3 - j2);
    float f2 = Math.abs(j3 - k2);
    float f3 = (f * (float)i1) / (float)(j1 != 0 ? k : l);
    float f4 = (f1 * (float)i1) / (float)(j1 != 0 ? k : l);
    float f5 = (f2 * (float)i1) / (float)(j1 != 0 ? k : l);
    for (int k3 = 0; k3 < (j1 != 0 ? k : l); k3 += i1) {
      graphics.setColor(blendColor(k1, l1, f3, f4, f5, k3));
      graphics.fillRect(i, j, j1 != 0 ? i1 : k, j1 != 0 ? l : i1);
      if (j1 != 0)
        i += i1;
      else
        j += i1;
    }
  }
  
  /**
   * Saves progress for levels below 11 and then returns to the title state; busy makes update
   * return true on each call until a start routine clears it.
   */
  final void exitLevel() {
    if (level < 11)
      saveProgress(0);
    screen.clearState(this);
    screen.levelKey = 0;
    screen.menuRow = 0;
    screen.stopMusic();
    busy = true;
  }

  
  /**
   * Replays the last run of the current level: reloads it and resets the counters as startLevel
   * does, but keeps keyLog and sets replayMode. It skips the intro and the shop and places the
   * player as a purchase in phase 6 does.
   */
  final boolean startReplay() {
    for (int i = 0; i < keyLog.size(); i++)
      System.out.println((new StringBuffer()).append("keys:  ").append(((Integer)keyLog.elementAt(i)).intValue()).toString());

    busy = false;
    paused = true;
    // The load result is not checked here.
    loadLevel(level);
    paused = false;
    timeScore = 0;
    replayMode = true;
    screen.stopMusic();
    sprites.removeAllElements();
    popups.removeAllElements();
    if (level < 11) {
      score = 0;
      tick = 0;
      levelScore = 0;
      levelStartCash = player.cash;
      levelStartCoins = player.coins;
      displayedTotal = 0;
      displayedScore = 0;
      displayedLevelScore = 0;
      displayedAmmo = 0;
      rank = 0;
      frozen = false;
      ammo = 0;
      bobUp = true;
      // The replay reads the log from its first pair, and tick restarts at 0 so the logged
      // timestamps line up.
      replayIndex = 0;
      keyHeld = false;
      focusSprite = null;
    }
    if (level < 11) {
      if (spriteTable[1].length > 0) {
        int i = 0;
        if (player.slot == 4)
          i = spriteTable[1][1];
        else
          i = spriteTable[1][0];
        int k = 0;
        // Start height matches the ground line of each scenery group: 70 pixels below 3h / 2 for
        // the first level group, 100 for the rest.
        if (level == 0 || level == 1 || level == 2 || level == 6 || level == 7 || level == 8)
          k = 3 * GameCanvas.screenHeight / 2 + 70;
        else
          k = 3 * GameCanvas.screenHeight / 2 + 100;
        player.setup((short)40, (short)k, screen.spriteGroups[i], screen.groupIds[i], 0, null);
        player.setAction(0, 1);
        player.reset();
      }
      phase = 0;
      screen.levelKey = 0;
      screen.playMusic(1, -1);
    }
    return true;
  }
  
  /**
   * Bonus coins granted when moving on to level levelIndex after a clear, and taken back if the
   * player quits from the shop; trial mode gives 10 and levels outside 0 to 10 give 0.
   */
  protected final int getBonusCount(int levelIndex) {
    if (trialMode)
      return 10;
    switch (levelIndex) {
      case 0:
        return 4;

      case 1:
        return 4;

      case 2:
        return 5;

      case 3:
        return 4;

      case 4:
        return 8;

      case 5:
        return 5;

      case 6:
        return 3;

      case 7:
        return 5;

      case 8:
        return 5;

      case 9:
        return 5;

      case 10:
        return 8;
    }
    return 0;
  }

  
  /**
   * Resumes a level from savedScore, savedRows, savedX and savedY. savedRows must be assigned
   * after loadLevel, because loading rebuilds spawnRows. spawnRows then becomes the same array as
   * savedRows, so rows fired from here on are also marked in savedRows.
   */
  final boolean restoreLevel(int i) {
    busy = false;
    paused = true;
    level = i;
    // The load result is not checked here.
    loadLevel(i);
    paused = false;
    screen.stopMusic();
    sprites.removeAllElements();
    popups.removeAllElements();
    // Levels 11 and up reload without restoring anything, so no resume point is applied for them.
    if (level < 11) {
      score = savedScore;
      spawnRows = savedRows;
      if (spriteTable[1].length > 0) {
        int j = 0;
        if (player.slot == 4)
          j = spriteTable[1][1];
        else
          j = spriteTable[1][0];
        // The player resumes at the saved position.
        player.setup((short)savedX, (short)savedY, screen.spriteGroups[j], screen.groupIds[j], 0, null);
        player.setAction(0, 0);
      }
      screen.playMusic(1, -1);
      phase = 0;
      screen.levelKey = 0;
    }
    return true;
  }
  

  /**
   * Runs one tick of the current phase with key code i. Returns true only while busy. Keys 5, -5
   * and -6 confirm, keys 2 and -1 move up, keys 8 and -2 move down, and -7 goes back.
   */
  final boolean update(int i) {
    // Returning true tells the caller the level is inactive.
    if (busy)
      return true;
    switch (phase) {
      default:
        break;
      case 1:
        // Menu after the results: row 0 replays the run, row 1 continues.
        switch (i) {
          case -6:
          case -5:
          case Canvas.KEY_NUM5:
            if (menuSelection == 0) {
              screen.releaseSprites(menuSprites);
              // The cleared and short-of-coins flags, cash and coins are kept before the replay
              // overwrites them, and are restored from phase 8 or phase 9.
              savedCleared = player.cleared;
              savedShortOfCoins = player.shortOfCoins;
              savedCash = levelStartCash;
              savedCoins = levelStartCoins;
              startReplay();
              break;
            }
            if (menuSelection == 1) {
              screen.releaseSprites(menuSprites);
              // Cash and coins go back to the start of the level before deciding what comes next.
              player.cash = levelStartCash;
              player.coins = levelStartCoins;
              // A cleared level leads to the next one with bonus coins, except in trial mode or
              // after level 10. A failed level is retried without bonus unless the player was
              // short of coins or trial mode is on.
              if (player.cleared) {
                if (trialMode)
                  exitLevel();
                else if (level != 10) {
                  startLevel(level + 1);
                  bonusPending = true;
                } else {
                  exitLevel();
                }
              } else if (trialMode)
                exitLevel();
              else if (!player.shortOfCoins) {
                startLevel(level);
                bonusPending = false;
              } else {
                exitLevel();
              }
            }
            break;
          case -2:
          case Canvas.KEY_NUM8:
            if (menuSelection < 1) {
              menuSelection++;
            } else {
              menuSelection = 0;
            }
            screen.clearInput();
            break;
          case -1:
          case Canvas.KEY_NUM2:
            if (menuSelection > 0) {
              menuSelection--;
            } else {
              menuSelection = 1;
            }
            screen.clearInput();
            break;
        }
        // State 19 is requested only if no branch has moved to another phase, because the start
        // routines and exitLevel set their own frames.
        if (phase == 1)
          screenState = 19;
        break;
        
      case 2:
        // Start dialog; confirm begins play from tick 0.
        switch (i) {
          case -6:
          case -5:
          case Canvas.KEY_NUM5:
            tick = 0;
            phase = 0;
            screen.levelKey = 0;
            break;
        }
        if (phase == 2)
          screenState = 18;
        break;

      case 3: 
        // Level end message; confirm loads the results sprites and slides the panel down.
        switch (i) {
          case -6:
          case -5:
          case Canvas.KEY_NUM5: 
            screen.loadMenuResources(6, menuSprites, true);

            tick = 0;
            screen.tick = 0;
            phase = 5;
            for (int j = 0; j < 5; j++) {
              // Five slide steps: h / 4, h / 2, 3h / 4, h, and then h - 20, which overshoots and
              // settles back.
              if (j == 0)
                screen.tick = GameCanvas.screenHeight / 4;
              else if (j == 1)
                screen.tick = GameCanvas.screenHeight / 2;
              else if (j == 2)
                screen.tick = 3 * GameCanvas.screenHeight / 4;
              else if (j == 3)
                screen.tick = GameCanvas.screenHeight;
              else if (j == 4)
                screen.tick = GameCanvas.screenHeight - 20;
              screenState = 22;
              screen.refresh();
              screen.pause(50);
            }

            screen.tick = 0;
            screenState = 23;
            screen.refresh();
            animating = false;
            if (player.cleared) {
              // Rank is the total divided by a fifth of the level's target from texts[16]; a
              // target of 5000 gives a divisor of 1000, so a total of 3400 gives rank 3.
              rank = (levelScore + ammo * 100) / (Integer.parseInt(screen.splitLines(screen.texts[16])[level]) / 5);
            } else {
              rank = 0;
            }
            screen.clearInput();
            break;
        }
        if (phase == 3)
          screenState = 8;
        break;

      case 4: 
        // Background strips scroll 4 pixels per tick and wrap at half a screen width.
        tick += 4;
        if (tick >= GameCanvas.screenWidth / 2)
          tick = -GameCanvas.screenWidth / 2;
        switch (i) {
          // Back opens the quit dialog (phase 7); confirm opens the purchase dialog (phase 6) only
          // for an affordable, allowed slot.
          case -7:
            phase = 7;
            playDialogOpening();
            screen.clearInput();
            break;

          case -6:
          case -5:
          case Canvas.KEY_NUM5: 
            if (player.coins >= getTierValue(player.slot) && isOptionAllowed(player.slot)) {
              phase = 6;
              playDialogOpening();
            }
            screen.clearInput();
            break;

          case -2:
          case Canvas.KEY_NUM8:
            // Slots wrap from 4 to 0 and back; screen.tick restarts the description scroll.
            if (player.slot < 4) {
              player.slot++;
            } else {
              player.slot = 0;
            }

            screen.tick = 0;
            screen.clearInput();
            break;

          case -1:
          case Canvas.KEY_NUM2: 
            if (player.slot > 0) {
              player.slot--;
            } else {
              player.slot = 4;
            }

            screen.tick = 0;
            screen.clearInput();
            break;
        }
        if (phase == 4) {
          // The description text follows the slot. Once h + (n - 1) * lineHeight - screen.tick
          // drops below h / 2 + 30 the scroll restarts from 0; with h 320, lineHeight 15 and six
          // lines that happens when tick passes 205.
          dialogLines = screen.wrapText(screen.texts[9 + player.slot], GameCanvas.screenWidth - 35 - 64);
          if (GameCanvas.screenHeight + ((dialogLines.length - 1) * screen.lineHeight - screen.tick) < GameCanvas.screenHeight / 2 + 30)
            screen.tick = 0;
          screenState = 5;
        }
        break;

      case 5: 
        tick += 4;
        if (tick >= GameCanvas.screenWidth / 2)
          tick = -GameCanvas.screenWidth / 2;
        if (!animating) {
          // Each counter steps by 100, 10 or 1 toward its target. From 0 to 345 that is three
          // steps of 100, four of 10 and five of 1: twelve ticks.
          if (displayedScore != score)
            if (displayedScore < score - 100)
              displayedScore += 100;
            else if (displayedScore < score - 10)
              displayedScore += 10;
            else if (displayedScore < score)
              displayedScore++;
          if (displayedLevelScore != levelScore - score)
            if (displayedLevelScore < levelScore - score - 100)
              displayedLevelScore += 100;
            else if (displayedLevelScore < levelScore - score - 10)
              displayedLevelScore += 10;
            else if (displayedLevelScore < levelScore - score)
              displayedLevelScore++;
          if (displayedAmmo != ammo * 100)
            if (displayedAmmo < ammo * 100 - 100)
              displayedAmmo += 100;
            else if (displayedAmmo < ammo * 100 - 10)
              displayedAmmo += 10;
            else if (displayedAmmo < ammo * 100)
              displayedAmmo++;
        }
        // When the three counters are done, digits flash for five frames (state 13) and the total
        // starts tallying; when the total arrives, its digits flash (state 14).
        if (displayedAmmo == ammo * 100 && displayedLevelScore == levelScore - score && displayedScore == score)
          if (!animating) {
            screen.tick = 0;
            for (int l = 0; l < 5; l++) {
              screen.tick = l;
              screenState = 13;
              screen.refresh();
              screen.pause(100);
            }
            animating = true;
          } else if (displayedTotal != levelScore + ammo * 100) {
            if (displayedTotal < levelScore + ammo * 100 - 100)
              displayedTotal += 100;
            else if (displayedTotal < levelScore + ammo * 100 - 10)
              displayedTotal += 10;
            else if (displayedTotal < levelScore + ammo * 100)
              displayedTotal++;
            if (displayedTotal == levelScore + ammo * 100) {
              screen.tick = 0;
              for (int k = 0; k < 5; k++) {
                screen.tick = k;
                screenState = 14;
                screen.refresh();
                screen.pause(100);
              }

            }
          }
        switch (i) {
          case -6:
          case -5:
          case Canvas.KEY_NUM5: 
            // The first confirm skips the tally; the next records the result, saves and opens the
            // replay-or-continue menu.
            if (!animating) {
              animating = true;
              displayedAmmo = ammo * 100;
              displayedLevelScore = levelScore - score;
              displayedScore = score;
              displayedTotal = levelScore + ammo * 100;
            } else {
              if (trialMode) {
                // Trial mode keeps best totals and stars; the full game raises maxLevel and
                // records the rank. Clearing level 3 raises maxLevel to at least 4, and clearing
                // level 10 keeps it at 10.
                if (levelScore + ammo * 100 > bestScores[level])
                  bestScores[level] = levelScore + ammo * 100;
                if (player.perfect >= 1)
                  stars[level] = 1;
              } else {
                if (player.cleared && level == 10)
                  unlocked = true;
                if (player.cleared)
                  maxLevel = Math.max(maxLevel, level >= 10 ? 10 : level + 1);
                levelResults[level] = rank;
              }
              if (level < 11)
                saveProgress(0);
              phase = 1;
              playDialogOpening();
              // Set after playDialogOpening, because that call resets menuSelection to 0.
              menuSelection = 1;
            }
            screen.clearInput();
            break;
        }
        if (phase == 5)
          screenState = 10;
        break;

      case 6: 
        // Purchase dialog: back or No returns to the shop.
        switch (i) {
          case -7:
            screen.tick = 0;
            phase = 4;
            screen.clearInput();
            break;

          case -6:
          case -5:
          case Canvas.KEY_NUM5: 
            if (menuSelection == 0) {
              screen.tick = -20;
              // Coins are taken one per 200 ms frame so the shop counter visibly counts down.
              for (int l = 0; l < getTierValue(player.slot); l++) {
                player.coins--;
                screenState = 5;
                screen.refresh();
                screen.pause(200);
              }

              screen.pause(200);
              // Retries restore coins to this post-purchase amount.
              levelStartCoins = player.coins;
              screen.releaseSprites(backgroundSprites);
              if (spriteTable[1].length > 0) {
                int k = 0;
                if (player.slot == 4)
                  k = spriteTable[1][1];
                else
                  k = spriteTable[1][0];
                int i1 = 0;
                if (level == 0 || level == 1 || level == 2 || level == 6 || level == 7 || level == 8)
                  i1 = 3 * GameCanvas.screenHeight / 2 + 70;
                else
                  i1 = 3 * GameCanvas.screenHeight / 2 + 100;
                // Player placed at the ground line of the level group and reset before the start
                // dialog.
                player.setup((short)40, (short)i1, screen.spriteGroups[k], screen.groupIds[k], 0, null);
                player.setAction(0, 1);
                player.reset();
              }
              screenState = 1;
              screen.refresh();
              tick = 0;
              screen.tick = 0;
              // Phase 2 shows the start dialog before play.
              phase = 2;
              dialogLines = screen.wrapText(textTable[0][5], GameCanvas.screenWidth - 35);
              screen.playMusic(1, -1);
            } else if (menuSelection == 1) {
              screen.tick = 0;
              phase = 4;
            }
            screen.clearInput();
            break;

          case -2:
          case Canvas.KEY_NUM8:
            if (menuSelection < 1) {
              menuSelection++;
            } else {
              menuSelection = 0;
            }

            screen.clearInput();
            break;

          case -1:
          case Canvas.KEY_NUM2:
            if (menuSelection > 0) {
              menuSelection--;
            } else {
              menuSelection = 1;
            }

            screen.clearInput();
            break;
        }
        if (phase == 6)
          screenState = 7;
        break;

      case 7: 
      // Quit dialog shared by the shop (phase 7) and the pause menu (phase 8). Yes from the shop
      // takes back pending bonus coins; yes during a replay puts back the cash and coins saved
      // before it. No or back returns to the shop, or closes into the pause menu.
      case 8: 
        switch (i) {
          case -7:
            if (phase == 7) {
              screen.tick = 0;
              phase = 4;
            } else if (phase == 8) {
              phase = 10;
              runTransition(2);
            }
            screen.clearInput();
            break;

          case -6:
          case -5:
          case Canvas.KEY_NUM5: 
            if (menuSelection == 0) {
              if (phase == 7) {
                if (bonusPending) {
                  for (int l = 0; l < getBonusCount(level); l++) {
                    player.coins--;
                    screenState = 5;
                    screen.refresh();
                    screen.pause(200);
                  }

                  screen.pause(200);
                }
                screen.releaseSprites(backgroundSprites);
              } else if (phase == 8 && replayMode) {
                player.cash = savedCash;
                player.coins = savedCoins;
              }
              exitLevel();
            } else if (menuSelection == 1)
              if (phase == 7) {
                screen.tick = 0;
                phase = 4;
              } else if (phase == 8) {
                phase = 10;
                runTransition(2);
              }
            screen.clearInput();
            break;

          case -2:
          case Canvas.KEY_NUM8:
            if (menuSelection < 1) {
              menuSelection++;
            } else {
              menuSelection = 0;
            }

            screen.clearInput();
            break;

          case -1:
          case Canvas.KEY_NUM2:
            if (menuSelection > 0) {
              menuSelection--;
            } else {
              menuSelection = 1;
            }

            screen.clearInput();
            break;
        }
        if (phase == 7)
          screenState = 6;
        else if (phase == 8)
          screenState = 9;
        break;

      case 9: 
        // Yes/no dialog. Yes puts back the pre-replay cash, coins and outcome and continues as row
        // 1 of phase 1 would; no or back returns to play.
        switch (i) {
          case -7:
            phase = 0;
            screen.levelKey = 0;
            screen.clearInput();
            break;

          case -6:
          case -5:
          case Canvas.KEY_NUM5: 
            if (menuSelection == 0) {
              player.cash = savedCash;
              player.coins = savedCoins;
              if (savedCleared) {
                if (trialMode)
                  exitLevel();
                else if (level != 10) {
                  startLevel(level + 1);
                  bonusPending = true;
                } else {
                  exitLevel();
                }
              } else if (trialMode)
                exitLevel();
              else if (!savedShortOfCoins) {
                startLevel(level);
                bonusPending = false;
              } else {
                exitLevel();
              }
            } else if (menuSelection == 1) {
              phase = 0;
              screen.levelKey = 0;
            }
            screen.clearInput();
            break;

          case -2:
          case Canvas.KEY_NUM8:
            if (menuSelection < 1) {
              menuSelection++;
            } else {
              menuSelection = 0;
            }

            screen.clearInput();
            break;

          case -1:
          case Canvas.KEY_NUM2:
            if (menuSelection > 0) {
              menuSelection--;
            } else {
              menuSelection = 1;
            }

            screen.clearInput();
            break;
        }
        if (phase == 9)
          screenState = 9;
        break;
        
      case 10: 
        // Pause menu: resume, settings (phase 11), help and about (phase 12), quit (phase 8); the
        // selection wraps over four rows.
        switch (i) {
          case -7:
            phase = 0;
            screen.levelKey = 0;
            break;

          case -6:
          case -5:
          case Canvas.KEY_NUM5: 
            if (menuSelection == 0) {
              phase = 0;
              screen.levelKey = 0;
            } else if (menuSelection == 1) {
              runTransition(1);
              phase = 11;
            } else if (menuSelection == 2) {
              runTransition(1);
              phase = 12;
            } else if (menuSelection == 3) {
              runTransition(1);
              phase = 8;
            }
            break;

          case -2:
          case Canvas.KEY_NUM8:
            menuSelection++;
            if (menuSelection == 4)
              menuSelection = 0;
            break;

          case -1:
          case Canvas.KEY_NUM2:
            menuSelection--;
            if (menuSelection == -1)
              menuSelection = 3;
            break;
        }
        // Input is cleared and a gameplay frame requested on every tick of this menu.
        screen.clearInput();
        screenState = 1;
        break;

      case 11: 
        // Settings: confirm toggles the selected row, right (-4 or 6) turns it off, left (-3 or 4)
        // turns it on.
        switch (i) {
          case -7:
            runTransition(2);
            phase = 10;
            break;

          case -6:
          case -5:
          case Canvas.KEY_NUM5: 
            if (menuSelection == 0) {
              // musicOn switches the music on or off. Music 1 plays below level 11 and music 2
              // above.
              musicOn = !musicOn;
              if (!musicOn)
                screen.stopMusic();
              else if (level < 11)
                screen.playMusic(1, -1);
              else
                screen.playMusic(2, -1);
            } else if (menuSelection == 1) {
              vibrationOn = !vibrationOn;
            }
            break;

          case -4:
          case Canvas.KEY_NUM6:
            if (menuSelection == 0) {
              musicOn = false;
              screen.stopMusic();
            } else if (menuSelection == 1) {
              vibrationOn = false;
            }
            break;

          case -3:
          case Canvas.KEY_NUM4:
            if (menuSelection == 0) {
              musicOn = true;
              if (level < 11)
                screen.playMusic(1, -1);
              else
                screen.playMusic(2, -1);
            } else if (menuSelection == 1) {
              vibrationOn = true;
            }
            break;

          case -2:
          case Canvas.KEY_NUM8:
            menuSelection++;
            if (menuSelection == 2)
              menuSelection = 0;
            break;

          case -1:
          case Canvas.KEY_NUM2:
            menuSelection--;
            if (menuSelection == -1)
              menuSelection = 1;
            break;
        }
        screen.clearInput();
        screenState = 1;
        break;

      case 12:
        // Row 0 opens the help scroll, row 1 the about scroll; each runs with g_state switched and
        // the previous state passed back as its return state.
        switch (i) {
          case -7:
            runTransition(2);
            phase = 10;
            break;

          case -6:
          case -5:
          case Canvas.KEY_NUM5:
            if (menuSelection == 0) {
              byte returnState = screen.g_state;
              screen.g_state = screen.helpState;
              // Scroll range is the help lines plus 5, less the lines one screen holds; with 30
              // lines and 20 per screen it is 15, and it never goes below 0.
              int k = (screen.g_menuHelp.length + 5) - GameCanvas.screenHeight / screen.lineHeight;
              if (k < 0)
                k = 0;
              screen.runScrollView(k, returnState);
            } else if (menuSelection == 1) {
              byte returnState = screen.g_state;
              screen.g_state = screen.aboutState;
              short aword0[] = {
                0, 0, 0, 0
              };
              int l = (4 + aword0[3] - aword0[1]) / screen.lineHeight + screen.splitLines(screen.texts[2]).length - GameCanvas.screenHeight / screen.lineHeight + 1;
              if (l < 0)
                l = 0;
              else {
                l++;
              }
              screen.runScrollView(l, returnState);
            }
            break;

          case -2:
          case Canvas.KEY_NUM8:
            menuSelection++;
            if (menuSelection == 2)
              menuSelection = 0;
            break;

          case -1:
          case Canvas.KEY_NUM2:
            menuSelection--;
            if (menuSelection == -1)
              menuSelection = 1;
            break;
        }
        screen.clearInput();
        screenState = 1;
        break;

      case 13: 
        // Intro phase; the strips keep scrolling under the dialog.
        tick += 4;
        if (tick >= GameCanvas.screenWidth / 2)
          tick = -GameCanvas.screenWidth / 2;
        switch (i) {
          case -6:
          case -5:
          case Canvas.KEY_NUM5:
            // First confirm only ends the dialog scroll; the second slides to the shop.
            if (!introDone) {
              introDone = true;
              break;
            }
            tick = 0;
            screen.tick = 0;
            dialogLines = screen.wrapText(screen.texts[9 + player.slot], GameCanvas.screenWidth - 35 - 64);
            phase = 4;
            screen.clearInput();
            for (int l = 0; l < 4; l++) {
              screen.tick += GameCanvas.screenWidth / 4;
              screenState = 15;
              screen.refresh();
              screen.pause(50);
            }

            screen.tick = 0;
            screenState = 16;
            screen.refresh();
            // After a clear, bonus coins are added one per 200 ms frame while the shop is shown.
            if (bonusPending) {
              screen.tick = -20;
              screen.pause(200);
              for (int i1 = 0; i1 < getBonusCount(level); i1++) {
                player.coins++;
                screenState = 5;
                screen.pause(200);
                screen.refresh();
              }

            }
            screen.tick = 0;
            break;
        }
        // While lines are still rising and the scroll was not skipped, the scrolling dialog is
        // drawn; afterwards introDone is set and the prompt shows.
        if (phase == 13)
          if (GameCanvas.screenHeight + ((dialogLines.length - 1) * screen.lineHeight - screen.tick) >= GameCanvas.screenHeight / 2 + 30 && !introDone) {
            screenState = 11;
          } else {
            introDone = true;
            screenState = 12;
          }
        break;

      case 0:
        tick++;
        int j;
        // Ammo climbs 0 to 5 one per tick, holds for one tick while the direction flips, then
        // falls back to 0.
        if (!frozen)
          if (bobUp) {
            if (ammo < 5)
              ammo++;
            else
              bobUp = false;
          } else if (ammo > 0)
            ammo--;
          else
            bobUp = true;
        // Levels 11 and 12 end at timeScore 2000 by resuming level 1 or 4 from the saved point.
        if (level == 11 && timeScore >= 2000) {
          restoreLevel(1);
        } else if (level == 12 && timeScore >= 2000) {
          restoreLevel(4);
        } else if (score >= 3000 && level == 0)
          player.cleared = true;
        else if (score >= 4000 && level == 4 && player.slot == 4) {
          player.cleared = true;
          player.shortOfCoins = false;
          screen.loadingFrame = 1;
          screen.loadMenuResources(7, overlaySprites, true);
          screen.loadingFrame = 0;
          screen.tick = 0;
          for (j = 0; j < 15; j++) {
            if (j == 0)
              screen.playMusic(6, -1);
            if (j == 6)
              screen.playMusic(7, -1);
            screen.tick = j;
            screenState = 17;
            screen.refresh();
            if (j == 0)
              screen.pause(1000);
            else if (j < 8)
              screen.pause(100);
            else
              screen.pause(200);
          }

          screen.releaseSprites(overlaySprites);
          screen.stopMusic();
          screen.tick = 0;
          if (player.cleared)
            dialogLines = screen.wrapText(textTable[0][2], GameCanvas.screenWidth - 35);
          else if (player.shortOfCoins && !trialMode)
            dialogLines = screen.wrapText(screen.texts[14], GameCanvas.screenWidth - 35);
          else
            dialogLines = screen.wrapText(textTable[0][3], GameCanvas.screenWidth - 35);
          // Phase 3 shows the message and waits for confirm; the jingle plays once.
          phase = 3;
          if (player.cleared)
            screen.playMusic(3, 1);
          else
            screen.playMusic(4, 1);
        } else if (player.counter >= 3 && level == 3)
          player.cleared = true;
        else if (player.counter >= 10 && level == 6)
          player.cleared = true;
        else if (player.counter >= 3 && level == 9)
          player.cleared = true;
        // Levels below 11 add distance to both score and levelScore. Levels 11 and up use
        // timeScore instead, which also drives their spawn triggers and their exit at 2000.
        if (!player.stopped)
          if (level < 11) {
            score += player.speed;
            levelScore += player.speed;
          } else {
            timeScore += player.speed;
          }
        // Spawn rows are four ints: trigger distance, spawn x, spawn y and an index into
        // spriteTable[1]. The scan stops at the first zero trigger, so rows must be packed from
        // the start. A fired row gets Integer.MAX_VALUE rather than 0, so it cannot fire again and
        // still does not end the scan.
        for (j = 0; j < spawnRows.length && spawnRows[j] != 0; j += 4)
          if ((score >= spawnRows[j] && level < 11) || (timeScore >= spawnRows[j] && level >= 11)) {
            spawnRows[j] = 0x7fffffff;
            Sprite sprite = new Sprite(this, 0, 0);
            int k = spawnRows[j + 3];
            int l = 0;
            int i1 = spriteTable[1][k];
            l = screen.groupIds[i1];
            // A spawn x of 0 places the sprite 10 pixels past the right edge.
            if (spawnRows[j + 1] == 0)
              spawnRows[j + 1] = GameCanvas.screenWidth + 10;
            sprite.setup((short)spawnRows[j + 1], (short)spawnRows[j + 2], screen.spriteGroups[i1], l, 0, null);
            sprite.setAction(0, 0);
            sprites.addElement(sprite);
            // A level's target kind starts camera following. scrollRate is a tenth of the gap past
            // one screen: with width 240, spawn x 1240 and player x 40 it is 96.
            if (sprite.kind == 7 && level == 1 || sprite.kind == 21 && level == 2 || sprite.kind == 9 && level == 3 || sprite.kind == 10 && level == 7 || sprite.kind == 26 && level == 8 || sprite.kind == 22 && level == 9 || sprite.kind == 17 && level == 10) {
              player.follow = true;
              focusSprite = sprite;
              scrollRate = (spawnRows[j + 1] - GameCanvas.screenWidth - player.pos[0]) / 10;
              if (focusSprite.kind == 21 || focusSprite.kind == 26 || focusSprite.kind == 22)
                screen.playMusic(5, -1);
            } else if (sprite.kind == 7 || sprite.kind == 12 || sprite.kind == 9) {
              player.blinking = true;
              player.blinkTimer = 30;
            } else if (sprite.kind == 14 && level == 5)
              focusSprite = sprite;
          }

        // On level 5 following starts once the tracked sprite is more than a screen width but no
        // more than 1000 pixels ahead.
        if (focusSprite != null && level == 5 && focusSprite.kind == 14 && !player.follow && focusSprite.pos[0] - player.pos[0] <= 1000 && 
            focusSprite.pos[0] - player.pos[0] > GameCanvas.screenWidth) {
          screen.playMusic(5, -1);
          player.follow = true;
          scrollRate = (focusSprite.pos[0] - GameCanvas.screenWidth - player.pos[0]) / 10;
        }
        if (player.flashing) {
          player.flashTimer--;
          if (player.flashTimer <= 0)
            player.flashing = false;
        }
        if (player.blinking) {
          player.blinkTimer--;
          if (player.blinkTimer <= 0)
            player.blinking = false;
        }
        if (player.follow) {
          // Following ends once the tracked sprite is within a screen width of the player.
          if (focusSprite.pos[0] - player.pos[0] <= GameCanvas.screenWidth)
            player.follow = false;
          else
            scrollDistance = (focusSprite.pos[0] - GameCanvas.screenWidth - player.pos[0]) / scrollRate;
          // cameraY follows the tracked sprite vertically but stays within h / 2 - 20 of the
          // player.
          if (focusSprite.pos[1] > player.pos[1]) {
            if (Math.abs(focusSprite.pos[1] - player.pos[1]) >= GameCanvas.screenHeight / 2 - 20)
              cameraY = player.pos[1] + GameCanvas.screenHeight / 2 - 20;
            else
              cameraY = focusSprite.pos[1];
          } else if (focusSprite.pos[1] < player.pos[1])
            if (Math.abs(focusSprite.pos[1] - player.pos[1]) >= GameCanvas.screenHeight / 2 - 20)
              cameraY = player.pos[1] - GameCanvas.screenHeight / 2 + 20;
            else
              cameraY = focusSprite.pos[1];
        }
        // Bomb flashing or state 5 stops the player; the next tick then adds no distance, and the
        // scenery below holds still.
        player.stopped = player.flashing || player.state[3] == 5;
        if (!player.stopped && player.state[3] != 1 && player.state[3] != 10) {
          if (level == 0 || level == 1 || level == 2 || level == 6 || level == 7 || level == 8) {
            // Layers move at different speeds for parallax: sky, fences, ground and trees at 3
            // plus speed, near hills 2, far hills 1, clouds and mid hills at the speed alone.
            // Tiled rows shift back by one tile; single objects jump to 3w / 2 once past their
            // left limit.
            skyOffset -= 3 + player.speed;
            if (skyOffset <= -5 * GameCanvas.screenWidth)
              skyOffset = 5 * GameCanvas.screenWidth;
            fenceX1 -= 3 + player.speed;
            if (fenceX1 <= -150)
              fenceX1 = 3 * GameCanvas.screenWidth / 2;
            fenceX2 -= 3 + player.speed;
            if (fenceX2 <= -80)
              fenceX2 = 3 * GameCanvas.screenWidth / 2;
            fenceX3 -= 3 + player.speed;
            if (fenceX3 <= -150)
              fenceX3 = 3 * GameCanvas.screenWidth / 2;
            midHillsX -= 0 + player.speed;
            if (midHillsX <= -88)
              midHillsX += 176;
            groundOffset -= 3 + player.speed;
            cloudOffset -= 0 + player.speed;
            if (cloudOffset <= -100)
              cloudOffset = 3 * GameCanvas.screenWidth / 2;
            treeOffset -= 3 + player.speed;
            if (treeOffset <= -32)
              treeOffset += 64;
            nearHillsX -= 2 + player.speed;
            if (nearHillsX <= -96)
              nearHillsX += 192;
            farHillsX -= 1 + player.speed;
            if (farHillsX <= -96)
              farHillsX += 192;
          } else if (level == 11 || level == 12) {
            // Star points wrap by one screen width.
            for (int l = 0; l < particlePos.length; l += 2) {
              particlePos[l] -= player.speed;
              if (particlePos[l] < 0)
                particlePos[l] += GameCanvas.screenWidth;
            }

            skyOffset -= player.speed;
            if (skyOffset <= -150)
              skyOffset = 4 * GameCanvas.screenWidth / 2;
            fenceX1 -= player.speed;
            if (fenceX1 <= -150)
              fenceX1 = 4 * GameCanvas.screenWidth / 2;
            fenceX2 -= player.speed;
            if (fenceX2 <= -150)
              fenceX2 = 4 * GameCanvas.screenWidth / 2;
            fenceX3 -= player.speed;
            if (fenceX3 <= -150)
              fenceX3 = 4 * GameCanvas.screenWidth / 2;
          } else {
            skyOffset -= 2 + player.speed;
            // The sky object returns by 576 pixels, the span of three 192-pixel tiles.
            if (skyOffset <= -150)
              skyOffset += 576;
            groundOffset -= 3 + player.speed;
            cloudOffset -= 0 + player.speed;
            if (cloudOffset <= -100)
              cloudOffset = 3 * GameCanvas.screenWidth / 2;
            treeOffset -= 3 + player.speed;
            if (treeOffset <= -32)
              treeOffset += 64;
            nearHillsX -= 2 + player.speed;
            if (nearHillsX <= -96)
              nearHillsX += 192;
            farHillsX -= 1 + player.speed;
            if (farHillsX <= -96)
              farHillsX += 192;
          }
        }

        // Key log holds (tick, key) pairs: recorded on press/release, fed back during a replay
        if (!replayMode) {
          // Only the first tick of a press is logged. While keyHeld is set, further keys 5, -5 or 1
          // add nothing, and any other value, 0 included, logs the release. Entries
          // therefore alternate press and release, which the replay branch depends on.
          if ((i == Canvas.KEY_NUM5 || i == -5 || i == Canvas.KEY_NUM1) && !keyHeld) {
            keyLog.addElement(new Integer(tick));
            keyLog.addElement(new Integer(i));
            System.out.println((new StringBuffer()).append("PressTime:").append(tick).toString());
            keyHeld = true;
          } else if (i != Canvas.KEY_NUM5 && i != -5 && i != Canvas.KEY_NUM1 && keyHeld) {
            keyLog.addElement(new Integer(tick));
            keyLog.addElement(new Integer(i));
            System.out.println((new StringBuffer()).append("ReleaseTime:").append(tick).toString());
            keyHeld = false;
          }
        } else {
          // A log entry is consumed only on the exact tick it was recorded.
          if (replayIndex < keyLog.size() && tick == ((Integer)keyLog.elementAt(replayIndex)).intValue()) {
            i = ((Integer)keyLog.elementAt(replayIndex + 1)).intValue();
            System.out.println((new StringBuffer()).append("ReplayTime:").append(tick).toString());
            replayIndex += 2;
          }
          // Held state comes from how many log entries have been consumed. A multiple of 4 means
          // every replayed press has met its release, so no key is fed. Otherwise the key counts
          // as held: key 1 if this tick fed key 1, else key 5. Example: a press logged at tick
          // 12 and a release at tick 30 fill entries 0 to 3, so ticks 12 to 29 play as held and
          // tick 30 onward as released. A press the flight ended on stays held after the log.
          if (replayIndex % 4 == 0)
            i = 0;
          else if (i == Canvas.KEY_NUM1)
            i = Canvas.KEY_NUM1;
          else
            i = Canvas.KEY_NUM5;
        }
        // When player.update returns true, update returns at once: sprites and popups are not
        // advanced and no refresh is made on this tick.
        if (!player.update(i)) {
          cullSprites(i);
          screenState = 1;
        } else
          return false;
        break;
    }
    if (screenState != 0)
      screen.refresh();
    return false;
  }

  /**
   * Removes sprites more than half a screen left of the view or outside the 0 to 2h world height,
   * and kinds 24 and 25 once they are right of the screen; the rest get sprite.update(i). j steps
   * back after each removal so the element that shifts down is not skipped. If a sprite's update
   * returns true, the scan stops there and popups are not advanced this tick.
   */
  private void cullSprites(int i) {
    int j = 0;
    do {
      if (j >= sprites.size())
        break;
      Sprite sprite;
      if ((sprite = (Sprite)sprites.elementAt(j)).pos[0] < -GameCanvas.screenWidth / 2 || sprite.pos[1] > 2 * GameCanvas.screenHeight || sprite.pos[1] < 0) {
        sprites.removeElement(sprite);
        j--;
      } else if ((sprite.kind != 25 && sprite.kind != 24) || sprite.pos[0] <= GameCanvas.screenWidth) {
        if (sprite.update(i))
          return;
      } else {
        sprites.removeElement(sprite);
        j--;
      }
      j++;
    } while (true);
    // Popups are stored as (value, x, y) triples; they rise until y reaches 20, then count
    for (j = 0; j < popups.size(); j+=3) {
      // A popup at y 20 or less adds its value to levelScore and is removed; j steps back three so
      // the next triple is not skipped. Otherwise it rises 5 pixels.
      Integer integer = (Integer)popups.elementAt(j);
      Integer integer2;
      if ((integer2 = (Integer)popups.elementAt(j + 2)).intValue() <= 20) {
        levelScore += integer.intValue();
        popups.removeElementAt(j + 2);
        popups.removeElementAt(j + 1);
        popups.removeElementAt(j);
        j -= 3;
      } else if (integer2.intValue() > 0) {
        popups.removeElementAt(j + 2);
        popups.insertElementAt(new Integer(integer2.intValue() - 5), j + 2);
      }
    }

  }

  
  /**
   * Offsets the frame by -3, 0 or 3 pixels on each axis, chosen at random.
   */
  private void shakeScreen(Graphics graphics) {
    graphics.translate((randomInt(3) - 1) * 3, (randomInt(3) - 1) * 3);
  }
  
  /**
   * Serializes maxLevel, unlocked, cash, coins and the three per-level arrays, the order
   * loadProgress reads, then replaces the store with one holding only this record. A missing store
   * makes deleteRecordStore throw; the inner catch ignores that and the write still goes ahead.
   * Returns true once the record is added and the store closed.
   */
  final boolean saveProgress(int i) {
    boolean saved = false;
    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
    DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
    try {
      try {
        dataoutputstream.writeInt(maxLevel);
        dataoutputstream.writeBoolean(unlocked);
        dataoutputstream.writeInt(player.cash);
        dataoutputstream.writeInt(player.coins);
        for (int k = 0; k < bestScores.length; k++)
          dataoutputstream.writeInt(bestScores[k]);

        for (int l = 0; l < stars.length; l++)
          dataoutputstream.writeInt(stars[l]);

        for (int i1 = 0; i1 < levelResults.length; i1++)
          dataoutputstream.writeInt(levelResults[i1]);

        RecordStore.deleteRecordStore(saveStore);
      }
      catch (Exception exception) { }
      dataoutputstream.close();
      byte abyte0[] = bytearrayoutputstream.toByteArray();
      RecordStore recordstore;
      (recordstore = RecordStore.openRecordStore(saveStore, true)).addRecord(abyte0, 0, abyte0.length);
      recordstore.closeRecordStore();
      saved = true;
    }
    catch (Exception exception1) { }
    return saved;
  }


  /**
   * Maps a world y, over a world two screens tall, to a screen y. The camera centres on the player
   * between h / 2 and 3h / 2 and is pinned to the top or bottom half outside that. With h = 320:
   * player at 400 puts world 350 at 110, player at 100 leaves y unchanged, and player at 600
   * subtracts 320.
   */
  protected final int toScreenY(int worldY) {
    int screenY = 0;
    if (player.pos[1] >= GameCanvas.screenHeight / 2 && player.pos[1] <= GameCanvas.screenHeight * 3 / 2)
      screenY = worldY - player.pos[1] + GameCanvas.screenHeight / 2;
    else if (player.pos[1] < GameCanvas.screenHeight / 2)
      screenY = worldY;
    else if (player.pos[1] > GameCanvas.screenHeight * 3 / 2)
      screenY = worldY - GameCanvas.screenHeight;
    return screenY;
  }
}
