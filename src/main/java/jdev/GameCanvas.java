/*
 * Drives a full-screen MIDP game from one canvas. The constructor parses the packed /res.png table
 * into offsets, texts, frame and animation tables, then starts a thread. That thread shows a
 * splash countdown and then steps g_state through the menu screens and the level, one frame of at
 * least 50 ms at a time. Key callbacks only record keyPress and release flags, and readKey turns
 * these into one code per frame. Images are reference-counted by loadAnims and decoded lazily from
 * /resimg.png. Modal helpers such as runMenu, runMessageBox and runScrollView loop on the game
 * thread and call refresh, so each repaint shows the state they have just set.
 */
package jdev;

import com.hellomoto.fullscreen.FullCn;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas
  extends FullCn
  implements Runnable
{
  /**
   * g_state values for the two scroll views entered from state 7; paint draws g_menuHelp for 9 and
   * the lines of texts[2] for 8.
   */
  protected final byte helpState;
  protected final byte aboutState;
  protected final byte maxMenuItems;
  private boolean menuCancelable;
  /**
   * paint shows the loading overlay only while this is true and loadingProgress is above zero.
   */
  boolean loadingVisible;
  private boolean pause;
  private boolean exit;
  /**
   * Starts at 128 and may be overwritten from the resource file's extra block. It is then set from
   * getHeight, so the canvas size wins; screenWidth follows the same path.
   */
  static short screenHeight = 128;
  static short screenWidth = 128;
  /**
   * Indexed by image id. An entry stays null until loadAnims decodes it, and is set back to null
   * once its count in imgRefCount falls to zero or below.
   */
  protected Image[] g_images;
  /**
   * 0 draws the normal menu screens. 1 and 2 replace them with banner frames chosen by tick 0 to
   * 4, in opposite orders.
   */
  int transitionType;
  protected Font font;
  private GameLevel level;
  private int[] messageIcon;
  /**
   * Pairs of raw and mapped key codes read from the resource file. KEYPRESSED swaps a code for the
   * value after its first match, and null leaves codes unchanged.
   */
  private byte[] keyMap;
  int loadingFrame;
  /**
   * Two ints per frame. The first packs the image index in bits 24 to 31 and the source x and y in
   * 12 bits each, biased by 2048. The second packs the transform in bits 24 to 31 and the width
   * and height in 12 bits each.
   */
  private int[] g_animFrames;
  /**
   * -1 turns the stripe overlay off. 1 and 3 draw horizontal stripes from the top or the bottom;
   * other values draw vertical stripes from the left (0) or the right.
   */
  private byte wipeDirection;
  /**
   * Composite entries. Each int packs a frame id in bits 20 to 30 and the x and y offsets in bits
   * 10 to 19 and 0 to 9, each biased by 512.
   */
  protected int[][] g_imgAnim;
  /**
   * Per-image reference counts kept by loadAnims; a count of zero or less lets that image be freed
   * on the next load pass.
   */
  private byte[] imgRefCount;
  private short boxHeight;
  private byte selectedOption;
  /**
   * Copy of runMessageBox's addMask. Bit 0 lets the -5 and -6 codes close with 1, bit 1 lets -7
   * and -8 close with 2, bit 2 lets either close with 4 and enables the timeout, and bit 3
   * repaints after closing.
   */
  private byte closeKeys;
  private short boxWidth;
  private short boxTop;
  /**
   * Key code currently held, or 0 for none. KEYPRESSED writes it, readKey returns it, and the
   * release and clearInput paths set it back to zero.
   */
  private int keyPress;
  protected byte lineHeight;
  /**
   * 0 hides the loading overlay, 10 to 100 shows the bar while images load, and -1 marks a
   * finished load.
   */
  private byte loadingProgress;
  /**
   * Largest scroll position for the current scroll view or message box.
   */
  private int scrollMax;
  private byte menuVisibleItems;
  private int menuX;
  private int menuY;
  /**
   * Filled by the constructor with one list of int arrays per entry, stored at the same index as
   * its id in groupIds.
   */
  protected int[][][] spriteGroups;
  protected int[] groupIds;
  /**
   * Shared by the modal loops: the highlighted item in runMenu (-1 after a cancel), and the first
   * visible line in scroll views and message boxes.
   */
  private int selectedIndex;
  private byte wipeWidth;
  /**
   * Repeat control used by readKey. keyRepeatCount counts filler frames before a held key repeats.
   * keyRepeatTime counts frames after a release during which a new press repeats at once.
   */
  private byte keyRepeatCount;
  private byte keyRepeatTime;
  private int[][] g_resInfo;
  /**
   * Screen state: 0 and 1 for the splash, 2 to 7 for the menu screens, 8 and 9 for the two scroll
   * views, and 10 inside a level. Both run and paint switch on it.
   */
  protected byte g_state;
  /**
   * Set by KEYRELEASED so that readKey clears the key only after returning it once; a press and
   * release that both fall between two frames still counts.
   */
  private int releasePending;
  /**
   * Frame counter, raised each run-loop frame and by the modal loops. It is also reused as the
   * splash countdown and as the 0 to 4 step of playTransition.
   */
  protected int tick;
  int levelKey;
  /**
   * Horizontal offsets of the three scrolling background layers drawn in menu states 2 to 7.
   */
  int bgMove3;
  int bgMove2;
  int bgMove1;
  /**
   * Highlighted row on the state 2, 3, 4, 6 and 7 screens; playTransition resets it to 0.
   */
  int menuRow;
  /**
   * One player per track, created on first use, at index i for the path and MIME type in
   * mid_descr[2i] and [2i+1].
   */
  private Player[] mid;
  private String[] mid_descr;
  protected String[] texts;
  protected String[] g_menuHelp;
  private String g_imgName;
  private String[] messageLines;
  private String[] menuItems;
  private String[] messageOptions;
  private String g_resName = "/res.png";
  private Thread th;
  /**
   * Sprite sets laid out as [image ids, frames] by loadMenuResources. bgSprites holds the current
   * screen's set, and arrowSprites holds the set used for the row markers, corner icons and
   * loading bar.
   */
  protected Vector bgSprites;
  protected Vector arrowSprites;
  
  /**
   * Reads the resource table and starts the game thread. Any exception while reading is swallowed,
   * which leaves the canvas without a running thread.
   */
  public GameCanvas()
  {
    this.g_imgName = "/resimg.png";
    this.loadingVisible = true;
    this.keyMap = null;
    this.keyPress = 0;
    this.keyRepeatCount = 0;
    this.keyRepeatTime = 0;
    this.releasePending = 0;
    this.tick = 9;
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.lineHeight = ((byte)(this.font.getHeight() + 2));
    this.arrowSprites = new Vector();
    this.bgSprites = new Vector();
    this.exit = false;
    this.pause = false;
    this.maxMenuItems = 10;
    this.aboutState = 8;
    this.helpState = 9;
    this.menuCancelable = true;
    this.menuItems = null;
    this.messageLines = null;
    this.messageOptions = null;
    this.messageIcon = null;
    this.wipeDirection = -1;
    // Pairs of resource path and MIME type; slot i of mid uses entries 2i and 2i+1.
    this.mid_descr = new String[] { "/title.mid", "audio/midi", "/play.mid", "audio/midi", "/play2.mid", "audio/midi", "/win.mid", "audio/midi", "/lose.mid", "audio/midi", "/boss.mid", "audio/midi", "/sousou.mid", "audio/midi", "/bomb.wav", "audio/x-wav", "/shop.mid", "audio/midi", "/cute.mid", "audio/midi" };
    this.mid = new Player[this.mid_descr.length];
    try
    {
      setFullScreenMode(true);
      InputStream resourceAsStream = getClass().getResourceAsStream(this.g_resName);
      DataInputStream in = new DataInputStream(resourceAsStream);
      int header = in.readInt();
      // bit 23 of the header marks an extra block with screen size and key map
      boolean hasExtraBlock = (header >> 23 & 0x1) != 0;
      // The top byte of the header gives the number of offset tables. Index 3 holds image offsets
      // in /resimg.png, 4 the menu sprite sets and 5 the scenes.
      this.g_resInfo = new int[header >> 24][];
      for (int i = 0; i < this.g_resInfo.length; i++) {
        this.g_resInfo[i] = ((int[])readSection(in, 0, 1));
      }
      // The image count equals the length of offset table 3.
      this.g_images = new Image[this.g_resInfo[3].length];
      this.imgRefCount = new byte[this.g_images.length];
      for (int i = 0; i < this.imgRefCount.length; i++) {
        this.imgRefCount[i] = 0;
      }
      // The reads below follow the file layout in order. Each readSection without a count first
      // reads a short length, so dropping any read shifts every later field.
      in.readUTF();
      this.texts = ((String[])readSection(in, 0, 0));
      readSection(in, 0, 1);
      // The short is the frame count. It is doubled because each frame takes two ints, and the
      // result is passed on as an explicit length.
      this.g_animFrames = new int[in.readShort() << 1];
      this.g_animFrames = ((int[])readSection(in, this.g_animFrames.length, 1));
      
      short s = in.readShort();
      this.g_imgAnim = new int[s][];
      for (int i = 0; i < s; i++) {
        this.g_imgAnim[i] = ((int[])readSection(in, 0, 1));
      }
      // Each sprite group is an int id followed by a byte count of int sections.
      byte mapCount = in.readByte();
      this.groupIds = new int[mapCount];
      this.spriteGroups = new int[mapCount][][];
      for (int i = 0; i < mapCount; i++)
      {
        this.groupIds[i] = in.readInt();
        short groupSize = in.readByte();
        this.spriteGroups[i] = new int[groupSize][];
        for (int j = 0; j < groupSize; j++) {
          this.spriteGroups[i][j] = ((int[])readSection(in, 0, 1));
        }
      }
      if (hasExtraBlock)
      {
        in.readByte();
        // The sizes read here are replaced by the real canvas size a few lines below.
        screenWidth = in.readShort();
        screenHeight = in.readShort();
        byte kmCount = in.readByte();
        if (kmCount > 0) {
          // kmCount pairs are read as 2 * kmCount raw bytes.
          this.keyMap = ((byte[])readSection(in, kmCount << 1, 3));
        }
      }
      in.close();
      // The canvas size overrides any size from the file.
      screenWidth = (short)getWidth();
      screenHeight = (short)getHeight();
      // Set 0 is loaded before the thread starts, so the first splash frame has sprites to draw.
      loadMenuResources(0, this.bgSprites, true);
      this.th = new Thread(this);
      this.th.start();
    }
    catch (Exception ex) {}
  }
  
  /**
   * Mask 8 sets no closing bit, so any of the -5 to -8 codes closes the box with 4 and the screen
   * is repainted afterwards. A timeout of 0 never expires.
   */
  final void showMessage(String message, int[] icon)
  {
    runMessageBox(message, 8, 0, null, icon);
  }
  
  /**
   * Drops any held key and pending release, so readKey returns 0 until a new press arrives.
   */
  protected final void clearInput()
  {
    this.releasePending = 0;
    this.keyPress = 0;
    this.keyRepeatCount = 0;
    this.keyRepeatTime = 0;
  }
  
  /**
   * Takes runMenu's result. -1 (cancel) goes back to state 3, and 0 to 10 drop the menu sprites
   * and start that level with bonusPending set. Larger values change nothing, so state 5 reopens
   * the menu on the next frame.
   */
  private void startSelectedLevel(int index)
  {
    if (index == -1)
    {
      this.g_state = 3;
      return;
    }
    if (index < 11)
    {
      releaseSprites(this.bgSprites);
      this.g_state = 10;
      this.level.startLevel(index);
      this.level.bonusPending = true;
    }
  }
  
  /**
   * Draws the shadow 1 pixel down and right before the text, and a negative shadowColor skips it.
   * Anchor 20 is TOP | LEFT.
   */
  static final void drawShadowText(String text, int x, int y, Graphics g, int color, int shadowColor)
  {
    if (shadowColor >= 0)
    {
      g.setColor(shadowColor);
      g.drawString(text, x + 1, y + 1, 20);
    }
    g.setColor(color);
    g.drawString(text, x, y, 20);
  }
  
  /**
   * The frame index wraps modulo the list length, so any tick value can be passed. For example, an
   * entry of (3 << 20) | (516 << 10) | 510 paints frame 3 at x + 4, y - 2. A part of 0 or more
   * paints only that sub-entry.
   */
  final void drawSpriteFrame(Graphics graphics, int[] frames, int x, int y, int frame, int part, short[] clip)
  {
    int index = frame % frames.length;
    int[] instanceList = new int[] { frames[index] };
    // a set top bit refers to a composite entry in g_imgAnim
    if (instanceList[0] >> 31 != 0) {
      instanceList = this.g_imgAnim[(instanceList[0] & 0x7FFFFFFF)];
    }
    for (int i = 0; i < instanceList.length; i++) {
      if ((part < 0) || (i == part)) {
        paintFrame(graphics, instanceList[i] >> 20 & 0x7FF, x + ((instanceList[i] >> 10 & 0x3FF) - 512), y + ((instanceList[i] & 0x3FF) - 512), clip, 0);
      }
    }
  }
  
  /**
   * Paints frame id centered at x and y, limited to the optional dst box [left, top, right,
   * bottom]. The clip is set to the destination box and the whole image is drawn offset, so the
   * frame's source area lands inside it. The clip is then reset to the full screen.
   */
  final void paintFrame(Graphics g, int id, int x, int y, short[] dst, int offsetX)
  {
    // Two ints per frame, so frame n starts at index 2n.
    id <<= 1;
    Image img = this.g_images[(this.g_animFrames[id] >> 24 & 0xFF)];
    int imgX = (this.g_animFrames[id] >> 12 & 0xFFF) - 2048 + offsetX;
    int imgY = (this.g_animFrames[id] & 0xFFF) - 2048;
    int imgTrans = this.g_animFrames[(id + 1)] >> 24 & 0xFF;
    int w = this.g_animFrames[(id + 1)] >> 12 & 0xFFF;
    int h = this.g_animFrames[(id + 1)] & 0xFFF;
    if (img == null) {
      return;
    }
    // Transforms 1 and 3 rotate by 90 and 270 degrees, so the on-screen box swaps width and
    // height.
    if ((imgTrans == 1) || (imgTrans == 3))
    {
      int swap = w;
      w = h;
      h = swap;
    }
    // For example, w 16 and h 8 at (50, 20) give a box from 42 to 58 across and from 16 to 24
    // down.
    int left = x - (w >> 1);
    int top = y - (h >> 1);
    int x1 = left;
    int y1 = top;
    int x2 = w + x1;
    int y2 = h + y1;
    if (dst != null)
    {
      if (x1 < dst[0]) {
        x1 = dst[0];
      }
      if (y1 < dst[1]) {
        y1 = dst[1];
      }
      if (x2 > dst[2]) {
        x2 = dst[2];
      }
      if (y2 > dst[3]) {
        y2 = dst[3];
      }
    }
    // Nothing is drawn when the clipped box is empty or lies wholly off screen.
    if ((x2 > x1) && (y2 > y1))
    {
      if ((x1 < screenWidth) && (y1 < screenHeight))
      {
        if ((x2 > 0) && (y2 > 0))
        {
          g.setClip(x1, y1, x2 - x1, y2 - y1);
          // DirectGraphics is fetched only for transformed frames; values above 5 fall to the
          // default case and draw nothing.
          DirectGraphics dg = imgTrans == 0 ? null : DirectUtils.getDirectGraphics(g);
          // For rotations (90, 180, 270) and flips (8192 horizontal, 16384 vertical), the image
          // origin is moved by the image size so the source area still lands on the box.
          switch (imgTrans)
          {
          case 0: 
            g.drawImage(img, left - imgX, top - imgY, 20);
            break;
          case 1: 
            dg.drawImage(img, left - imgY, top - (img.getWidth() - imgX - h), 20, 90);
            break;
          case 2: 
            dg.drawImage(img, left - (img.getWidth() - imgX - w), top - (img.getHeight() - imgY - h), 20, 180);
            break;
          case 3: 
            dg.drawImage(img, left - (img.getHeight() - imgY - w), top - imgX, 20, 270);
            break;
          case 4: 
            dg.drawImage(img, left - (img.getWidth() - imgX - w), top - imgY, 20, 8192);
            break;
          case 5: 
            dg.drawImage(img, left - imgX, top - (img.getHeight() - imgY - h), 20, 16384);
            break;
          default: 
            break;
          }
          g.setClip(0, 0, screenWidth, screenHeight);
        }
      }
    }
  }
  
  /**
   * Draws a box count rows tall and 2 × the width of "100000" wide, centered horizontally whatever
   * x is. A count of 0 or less shows every item, and a negative y centers the box vertically.
   */
  protected final void drawMenu(Graphics g, String[] items, int x, int y, int count)
  {
    measureLines(items, new int[items.length]);
    if (count <= 0) {
      count = items.length;
    }
    byte rowHeight = this.lineHeight;
    int height = rowHeight * count;
    if (y < 0) {
      y = (screenHeight - height) >> 1;
    }
    int halfWidth = this.font.stringWidth("100000");
    g.setColor(16777215);
    g.fillRect(screenWidth / 2 - halfWidth, y, 2 * halfWidth, height);
    g.setColor(16711680);
    g.drawRect(screenWidth / 2 - halfWidth, y, 2 * halfWidth, height);
    // The window starts so that the selected item sits on the last visible row once it passes the
    // first page. With count 6 and selectedIndex 8, the rows show items 3 to 8.
    int first = this.selectedIndex - count + 1;
    if (first < 0) {
      first = 0;
    }
    int rowY = y + 1;
    for (int row = 0; row < count; row++)
    {
      int item = (row + first) % items.length;
      drawShadowText(items[item], screenWidth / 2 - halfWidth, rowY, g, item == this.selectedIndex ? 12845056 : 1064767, -1);
      // Items below 11 index the level tables. They also show the best score and, with at least
      // one star, the star sprite (frame 8).
      if (item < 11)
      {
        drawShadowText(String.valueOf(this.level.bestScores[item]), screenWidth / 2, rowY, g, item == this.selectedIndex ? 12845056 : 1064767, -1);
        if (this.level.stars[item] >= 1) {
          drawSprites(g, this.bgSprites, screenWidth - 35, rowY + this.lineHeight / 2, 8, -1);
        }
      }
      if (item == this.selectedIndex)
      {
        // The two markers use phases 4 apart in an 8-step cycle that advances every second tick.
        drawSprites(g, this.arrowSprites, screenWidth / 2 - halfWidth - 12, rowY + rowHeight / 2, 3, this.tick / 2 % 8);
        drawSprites(g, this.arrowSprites, screenWidth / 2 + halfWidth + 12, rowY + rowHeight / 2, 3, (this.tick / 2 + 4) % 8);
      }
      rowY += rowHeight;
    }
  }
  
  /**
   * Clears the screen to white, then draws rows of label from firstLine inside the box. With an
   * icon, the icon's top-left sits at (x, y) and the text moves right by the icon's width.
   */
  final void drawText(Graphics gr, int x, int y, int w, int h, String[] label, int firstLine, int[] icon)
  {
    gr.setColor(16777215);
    gr.fillRect(0, 0, screenWidth, screenHeight);
    int tempX = 0;
    if (icon != null)
    {
      short[] rect = { 0, 0, 0, 0 };
      calculateObjRect(0, 0, icon[0], rect, -1);
      drawSpriteFrame(gr, icon, x - rect[0], y - rect[1], this.tick, -1, null);
      tempX = 0 + (rect[2] - rect[0]);
    }
    gr.setClip(x, y, w, h);
    int y1 = y + 1;
    int rows = h / this.lineHeight;
    // One row is kept free for the key hint while a message box has closing bits.
    if ((this.messageLines != null) && ((this.closeKeys & 0x7) != 0)) {
      rows--;
    }
    int line;
    for (int row = 0; (row < rows) && ((line = row + firstLine) < label.length); row++)
    {
      if (row > 0)
      {
        gr.setColor(0);
        gr.drawLine(x + tempX, y1 - 1, x + w - 1, y1 - 1);
      }
      // A line starting with '#' is drawn without the '#', in the heading colors with a shadow. It
      // pushes the following rows 2 pixels lower.
      if ((label[line].length() > 0) && (label[line].charAt(0) == '#'))
      {
        y1++;
        drawShadowText(label[line].substring(1), x + tempX + 1, y1, gr, 127, 13619151);
        y1++;
      }
      else
      {
        drawShadowText(label[line], tempX + x + 1, y1, gr, 0, -1);
      }
      y1 += this.lineHeight;
    }
    gr.setClip(0, 0, screenWidth, screenHeight);
  }
  
  /**
   * Draws a band height rows tall, where row i is inset by i / slope from both sides. A positive
   * slope narrows the band downward and a negative one widens it. With margin 20 and slope 3, row
   * 30 spans 30 to screenWidth - 30. slope must not be zero, since each inset divides by it.
   */
  protected final void drawBanner(Graphics g, int margin, int y, int height, int slope, int fillColor, int edgeColor)
  {
    g.setColor(edgeColor);
    g.drawLine(margin, y - 1, screenWidth - margin, y - 1);
    g.drawLine(margin + height / slope, y + height, screenWidth - margin - height / slope, y + height);
    for (int i = 0; i < height; i++)
    {
      g.setColor(fillColor);
      g.drawLine(margin + i / slope, y + i, screenWidth - margin - i / slope, y + i);
      g.setColor(edgeColor);
      g.drawLine(margin + i / slope - 1, y + i, margin + i / slope - 1, y + i);
      g.drawLine(screenWidth - margin - i / slope + 1, y + i, screenWidth - margin - i / slope + 1, y + i);
    }
  }
  
  /**
   * Draws the menu only while runMenu has set menuItems.
   */
  private void drawActiveMenu(Graphics g)
  {
    if (this.menuItems == null) {
      return;
    }
    drawMenu(g, this.menuItems, this.menuX, this.menuY, this.menuVisibleItems);
  }
  
  /**
   * Element 1 of the vector is the frame list; with fewer than two elements nothing is loaded and
   * nothing is drawn.
   */
  final void drawSprites(Graphics g, Vector sprites, int x, int y, int frame, int part)
  {
    if (sprites.size() < 2) {
      return;
    }
    drawSpriteFrame(g, (int[])sprites.elementAt(1), x, y, frame, part, null);
  }
  
  final void drawClippedSprites(Graphics g, Vector sprites, int x, int y, int frame, int part)
  {
    if (sprites.size() < 2) {
      return;
    }
    // Clips to a column 176 pixels wide, centered horizontally, over the full height.
    drawSpriteFrame(g, (int[])sprites.elementAt(1), x, y, frame, part, new short[] { (short)(screenWidth / 2 - 88), 0, (short)(screenWidth / 2 + 88), screenHeight });
  }
  
  /**
   * Blocks the calling thread for five 30 ms frames, with tick set to 0 through 4 so paint picks
   * each banner frame. It then clears transitionType and menuRow, so the next screen starts on its
   * first row, and leaves tick at 4.
   */
  final void playTransition(int type)
  {
    this.transitionType = type;
    this.tick = 0;
    for (int i = 0; i < 5; i++)
    {
      this.tick = i;
      refresh();
      pause(30);
    }
    this.transitionType = 0;
    this.menuRow = 0;
  }
  
  /**
   * %0 to %9 are replaced by the matching argument, and a missing or null argument drops the
   * placeholder. For example, "Wait %0" with {"3"} gives "Wait 3". A '%' before any other
   * character is dropped, so "%%" gives "%". A '%' as the last character makes charAt throw.
   */
  final String formatString(String text, String[] args)
  {
    String destStr = "";
    for (int i = 0; i < text.length(); i++)
    {
      char s;
      if ((s = text.charAt(i)) != '%')
      {
        destStr = new StringBuffer().append(destStr).append(s).toString();
      }
      else
      {
        i++;
        char next;
        if (((next = text.charAt(i)) >= '0') && (next <= '9'))
        {
          int index;
          if (((index = next - 48) < args.length) && (args[index] != null)) {
            destStr = new StringBuffer().append(destStr).append(args[index]).toString();
          }
        }
        else
        {
          destStr = new StringBuffer().append(destStr).append(next).toString();
        }
      }
    }
    return destStr;
  }
  
  /**
   * Empties the level's sprites and drops one reference from each of its background images. Mode 0
   * has no load pass, so those images are freed at the next loadAnims call that sets bit 1.
   */
  final void clearState(GameLevel arg)
  {
    arg.sprites.removeAllElements();
    loadAnims(arg.bgImgAssoc, 0);
    arg.bgImgAssoc = null;
    arg.textTable = null;
  }
  
  /**
   * Element 0 holds the image ids whose references are dropped before the vector is emptied.
   */
  final void releaseSprites(Vector sprites)
  {
    if (sprites.size() > 0) {
      loadAnims((short[])sprites.elementAt(0), 0);
    }
    sprites.removeAllElements();
  }
  
  /**
   * Writes into dst the box covering each selected sub-entry of anim placed at x and y. The first
   * match overwrites dst and later matches only widen it; if nothing matches, dst keeps its old
   * contents.
   */
  final void calculateObjRect(int x, int y, int anim, short[] dst, int part)
  {
    short[] src = { 0, 0, 0, 0 };
    int[] arr = { anim };
    boolean flag = false;
    if (anim >> 31 != 0) {
      arr = this.g_imgAnim[(anim & 0x7FFFFFFF)];
    }
    if (arr.length <= 0) {
      return;
    }
    for (int i = 0; i < arr.length; i++) {
      if ((part < 0) || (i == part))
      {
        int fID = arr[i] >> 20 & 0x7FF;
        int locX = (arr[i] >> 10 & 0x3FF) - 512;
        int locY = (arr[i] & 0x3FF) - 512;
        if (!flag)
        {
          calculateFrameRect(x + locX, y + locY, fID, dst);
          flag = true;
        }
        else
        {
          calculateFrameRect(x + locX, y + locY, fID, src);
          if (dst[0] > src[0]) {
            dst[0] = src[0];
          }
          if (dst[1] > src[1]) {
            dst[1] = src[1];
          }
          if (dst[2] < src[2]) {
            dst[2] = src[2];
          }
          if (dst[3] < src[3]) {
            dst[3] = src[3];
          }
        }
      }
    }
  }
  
  /**
   * Writes [left, top, right, bottom] as shorts for a frame centered at x and y. For w 16 and h 8
   * at (50, 20), that is [42, 16, 58, 24].
   */
  final void calculateFrameRect(int x, int y, int frameID, short[] rectOut)
  {
    frameID <<= 1;
    int w = this.g_animFrames[(frameID + 1)] >> 12 & 0xFFF;
    int h = this.g_animFrames[(frameID + 1)] & 0xFFF;
    rectOut[0] = ((short)(x - (w >> 1)));
    rectOut[1] = ((short)(y - (h >> 1)));
    rectOut[2] = ((short)(rectOut[0] + w));
    rectOut[3] = ((short)(rectOut[1] + h));
  }
  
  /**
   * Returns one key code per frame, or 0 for none. A fresh press is returned once, and
   * keyRepeatCount 4 then makes the next four calls return -1000, a code no handler matches; after
   * that the key is returned on every call. A release takes effect only after the call that
   * returns the key. keyRepeatTime 16 then counts down frames in which a new press skips that
   * delay.
   */
  protected final int readKey()
  {
    int ac = 0;
    if (this.keyRepeatTime > 0) {
      this.keyRepeatTime = ((byte)(this.keyRepeatTime - 1));
    }
    if (this.keyRepeatCount > 0)
    {
      this.keyRepeatCount = ((byte)(this.keyRepeatCount - 1));
      ac = -1000;
    }
    else if (this.keyPress != 0)
    {
      ac = this.keyPress;
      if (this.keyRepeatCount < 0) {
        this.keyRepeatCount = 4;
      }
    }
    if (this.releasePending != 0)
    {
      this.releasePending = 0;
      this.keyPress = 0;
      this.keyRepeatCount = 0;
      this.keyRepeatTime = 16;
    }
    return ac;
  }
  
  /**
   * Returns the pixel width of the widest string and stores each width in widths when widths is
   * given. A null lines gives 0; otherwise lines must hold at least one entry.
   */
  final int measureLines(String[] lines, int[] widths)
  {
    if (lines == null) {
      return 0;
    }
    int maxW = this.font.stringWidth(lines[0]);
    if (widths != null) {
      widths[0] = maxW;
    }
    for (int i = 1; i < lines.length; i++)
    {
      int curW = this.font.stringWidth(lines[i]);
      if (widths != null) {
        widths[i] = curW;
      }
      if (maxW < curW) {
        maxW = curW;
      }
    }
    return maxW;
  }
  
  /**
   * Blocks until an item is chosen and returns its index. It returns -1 instead when the menu is
   * cancelable and a -7 or -8 code arrives. visibleCount is capped at the item count.
   */
  final int runMenu(String[] items, int visibleCount, int x, int y, boolean cancelable)
  {
    if (visibleCount > items.length) {
      visibleCount = items.length;
    }
    this.menuCancelable = cancelable;
    this.menuItems = items;
    this.selectedIndex = 0;
    this.tick = 0;
    this.menuVisibleItems = ((byte)visibleCount);
    this.menuX = x;
    this.menuY = y;
    clearInput();
    boolean running = true;
    while (running)
    {
      this.tick += 1;
      // The background layers keep scrolling here because the run loop is blocked while the menu
      // is open; the step sizes match the run loop.
      if ((this.g_state == 2) || (this.g_state == 3) || (this.g_state == 6) || (this.g_state == 7) || (this.g_state == 4) || (this.g_state == 5))
      {
        this.bgMove1 -= 3;
        if (this.bgMove1 <= -30) {
          this.bgMove1 += 60;
        }
        this.bgMove2 -= 2;
        if (this.bgMove2 <= -96) {
          this.bgMove2 += 192;
        }
        this.bgMove3 -= 1;
        if (this.bgMove3 <= -95) {
          this.bgMove3 += 190;
        }
      }
      int key;
      if ((key = readKey()) != 0)
      {
        // Flags 3 move the highlight on the up, down, left and right codes without wrapping.
        this.selectedIndex = getNextMenuItem(this.selectedIndex, this.menuItems.length, key, 3);
        switch (key)
        {
        case -8: 
        case -7: 
          if (!this.menuCancelable) {
            break;
          }
          running = false;
          this.selectedIndex = -1;
          break;
        case -6: 
        case -5: 
          running = false;
          break;
        default: 
          break;
        }
      }
      // Input is cleared every frame, so a held key moves the highlight once per press.
      clearInput();
      if (running)
      {
        refresh();
        pause(50);
      }
    }
    clearInput();
    // Clearing menuItems stops paint from drawing the menu before the final refresh.
    this.menuItems = null;
    refresh();
    return this.selectedIndex;
  }
  
  /**
   * Returns the line at index in newline-separated text, or "" when index runs past the end. For
   * "a\nb", index 1 gives "b", and a trailing newline adds no line.
   */
  final String getLine(String text, int index)
  {
    while (text.length() > 0)
    {
      int newline;
      String line;
      if ((newline = text.indexOf(10)) < 0)
      {
        line = text;
        text = "";
      }
      else
      {
        line = text.substring(0, newline);
        text = text.substring(newline + 1);
      }
      if (index <= 0) {
        return line;
      }
      index--;
    }
    return "";
  }
  
  /**
   * Stops the run loop's state handling until showNotify; frames still tick while paused.
   */
  protected final void hideNotify()
  {
    this.pause = true;
  }
  
  /**
   * Records a press after mapping it through keyMap. Presses are ignored during the splash
   * countdown while tick is above 1, and a repeat of the held code changes nothing. A new code
   * starts with a repeat delay only when no key was held and the post-release window has run out.
   */
  protected final void KEYPRESSED(int arg)
  {
    if (this.keyMap != null) {
      for (int i = 0; i < this.keyMap.length; i += 2) {
        if (arg == this.keyMap[i])
        {
          arg = this.keyMap[(i + 1)];
          break;
        }
      }
    }
    if ((this.g_state == 0) && (this.tick > 1)) {
      return;
    }
    if (this.keyPress != arg)
    {
      if ((this.keyPress == 0) && (this.keyRepeatTime <= 0)) {
        this.keyRepeatCount = -1;
      } else {
        this.keyRepeatCount = 0;
      }
      this.keyPress = arg;
      this.releasePending = 0;
    }
  }
  
  /**
   * Leaves the release for readKey to apply, and opens a short window in which a new press repeats
   * without delay.
   */
  protected final void KEYRELEASED(int arg)
  {
    if (this.keyPress != 0)
    {
      this.releasePending = -1;
      if (this.keyRepeatTime <= 0) {
        this.keyRepeatTime = 8;
      }
    }
  }
  
  /**
   * Reads count items of one type; a count of 0 or less first reads a short count from the stream.
   * A count that is still zero or negative returns null, so callers get null for empty sections.
   * The types are 0 for UTF strings, 1 for ints, 2 for shorts and 3 for raw bytes.
   */
  protected final Object readSection(DataInputStream in, int count, int type)
    throws Exception
  {
    if (count <= 0) {
      count = in.readShort();
    }
    if (count <= 0) {
      return null;
    }
    switch (type)
    {
    case 0: 
    {
      String[] strings = new String[count];
      for (int i = 0; i < count; i++) {
        strings[i] = in.readUTF();
      }
      return strings;
    }
    case 1: 
    {
      int[] ints = new int[count];
      for (int i = 0; i < count; i++) {
        ints[i] = in.readInt();
      }
      return ints;
    }
    case 2: 
    {
      short[] shorts = new short[count];
      for (int i = 0; i < count; i++) {
        shorts[i] = in.readShort();
      }
      return shorts;
    }
    case 3: 
    {
      byte[] bytes = new byte[count];
      in.read(bytes);
      return bytes;
    }
    default: 
      return null;
    }
  }
  
  /**
   * Draws the screen for g_state and then one overlay: the loading bar while it is active,
   * otherwise the open message box. Any wipe stripes go on top.
   */
  protected final void paint(Graphics g)
  {
    g.setFont(this.font);
    switch (this.g_state)
    {
    case 0: 
    case 1: 
      // State 1 animates the splash set by tick. State 0 shows frame 0 while tick is above 6,
      // frame 1 while it is above 3, and frame 2 after that.
      if (this.bgSprites.size() > 0)
      {
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (this.g_state == 1) {
          drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, this.tick, -1);
        } else if (this.tick > 6) {
          drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, 0, -1);
        } else if (this.tick > 3) {
          drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, 1, -1);
        } else {
          drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, 2, -1);
        }
      }
      if ((this.g_state != 2) && (this.g_state != 3))
      {
        String s;
        if (this.g_state == 0) {
          s = formatString(getLine(this.texts[4], 0), new String[] { new StringBuffer().append("").append(this.tick).toString() });
        } else {
          s = getLine(this.texts[4], 1);
        }
        drawShadowText(s, 2, screenHeight - this.lineHeight, g, 3166256, 14737632);
        break;
      }
      drawActiveMenu(g);
      break;
    case 2: 
    case 3: 
    case 4: 
    case 5: 
    case 6: 
    case 7: 
      // Three background layers tile across the screen at spacings of 190, 192 and 64 pixels,
      // moved by bgMove3, bgMove2 and bgMove1.
      if (this.bgSprites.size() > 0)
      {
        g.setColor(15663087);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < 3; i++) {
          drawSprites(g, this.bgSprites, this.bgMove3 + i * 190, screenHeight - 228 + 70, 1, 0);
        }
        for (int i = 0; i < 3; i++) {
          drawSprites(g, this.bgSprites, this.bgMove2 + i * 192, screenHeight - 205 + 70, 1, 1);
        }
        for (int i = 0; i < 5; i++) {
          drawSprites(g, this.bgSprites, this.bgMove1 + i * 64, screenHeight - 132 + 70, 1, 2);
        }
        drawSprites(g, this.arrowSprites, 5, screenHeight - 5, 0, -1);
        // State 2 leaves out the second corner sprite.
        if (this.g_state != 2) {
          drawSprites(g, this.arrowSprites, screenWidth - 5, screenHeight - 5, 1, -1);
        }
      }
      if (this.transitionType == 0)
      {
        if (this.g_state == 2)
        {
          g.setColor(16777215);
          g.fillRect(screenWidth / 2 - 60, screenHeight / 2 - 75, 120, 150);
          // The highlight for menuRow is a 3-pixel bar on each side of the panel plus two animated
          // markers, with its own y and marker frame for each row.
          switch (this.menuRow)
          {
          case 0: 
            g.setColor(16724787);
            g.fillRect(0, screenHeight / 2 - 52, screenWidth / 2 - 70, 3);
            g.fillRect(screenWidth / 2 + 70, screenHeight / 2 - 52, screenWidth / 2 - 70, 3);
            drawSprites(g, this.arrowSprites, screenWidth / 2 - 75, screenHeight / 2 - 50, 3, this.tick / 2 % 8);
            drawSprites(g, this.arrowSprites, screenWidth / 2 + 75, screenHeight / 2 - 50, 3, (this.tick / 2 + 4) % 8);
            drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, 2, -1);
            break;
          case 1: 
            g.setColor(39423);
            g.fillRect(0, screenHeight / 2 - 17, screenWidth / 2 - 70, 3);
            g.fillRect(screenWidth / 2 + 70, screenHeight / 2 - 17, screenWidth / 2 - 70, 3);
            drawSprites(g, this.arrowSprites, screenWidth / 2 - 75, screenHeight / 2 - 15, 4, this.tick / 2 % 8);
            drawSprites(g, this.arrowSprites, screenWidth / 2 + 75, screenHeight / 2 - 15, 4, (this.tick / 2 + 4) % 8);
            drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, 2, -1);
            break;
          case 2: 
            g.setColor(15839232);
            g.fillRect(0, screenHeight / 2 + 18, screenWidth / 2 - 70, 3);
            g.fillRect(screenWidth / 2 + 70, screenHeight / 2 + 18, screenWidth / 2 - 70, 3);
            drawSprites(g, this.arrowSprites, screenWidth / 2 - 75, screenHeight / 2 + 20, 5, this.tick / 2 % 8);
            drawSprites(g, this.arrowSprites, screenWidth / 2 + 75, screenHeight / 2 + 20, 5, (this.tick / 2 + 4) % 8);
            drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, 2, -1);
            break;
          case 3: 
            g.setColor(2282324);
            g.fillRect(0, screenHeight / 2 + 53, screenWidth / 2 - 70, 3);
            g.fillRect(screenWidth / 2 + 70, screenHeight / 2 + 53, screenWidth / 2 - 70, 3);
            drawSprites(g, this.arrowSprites, screenWidth / 2 - 75, screenHeight / 2 + 55, 6, this.tick / 2 % 8);
            drawSprites(g, this.arrowSprites, screenWidth / 2 + 75, screenHeight / 2 + 55, 6, (this.tick / 2 + 4) % 8);
            drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, 2, -1);
            break;
          default: 
            break;
          }
          drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, 0, -1);
        }
        else if (this.g_state == 3)
        {
          g.setColor(16777215);
          g.fillRect(screenWidth / 2 - 60, screenHeight / 2 - 40, 120, 80);
          switch (this.menuRow)
          {
          case 0: 
            g.setColor(16724787);
            g.fillRect(0, screenHeight / 2 - 17, screenWidth / 2 - 70, 3);
            g.fillRect(screenWidth / 2 + 70, screenHeight / 2 - 17, screenWidth / 2 - 70, 3);
            drawSprites(g, this.arrowSprites, screenWidth / 2 - 75, screenHeight / 2 - 15, 3, this.tick / 2 % 8);
            drawSprites(g, this.arrowSprites, screenWidth / 2 + 75, screenHeight / 2 - 15, 3, (this.tick / 2 + 4) % 8);
            break;
          case 1: 
            g.setColor(16724787);
            g.fillRect(0, screenHeight / 2 + 18, screenWidth / 2 - 70, 3);
            g.fillRect(screenWidth / 2 + 70, screenHeight / 2 + 18, screenWidth / 2 - 70, 3);
            drawSprites(g, this.arrowSprites, screenWidth / 2 - 75, screenHeight / 2 + 20, 3, this.tick / 2 % 8);
            drawSprites(g, this.arrowSprites, screenWidth / 2 + 75, screenHeight / 2 + 20, 3, (this.tick / 2 + 4) % 8);
            break;
          default: 
            break;
          }
          // Frame 3 is shown when level.unlocked is set, otherwise frame 9. State 3's key handling
          // likewise allows row 1 only when unlocked.
          if (this.level.unlocked) {
            drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, 3, -1);
          } else {
            drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, 9, -1);
          }
        }
        else if (this.g_state == 6)
        {
          g.setColor(16777215);
          g.fillRect(screenWidth / 2 - 60, screenHeight / 2 - 40, 120, 80);
          drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, 5, -1);
          // Parts of frame 7 mark the settings: part 2, or parts 0 and 1, for music, and part 5,
          // or parts 3 and 4, for vibration.
          if (this.level.musicOn)
          {
            drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, 7, 2);
          }
          else
          {
            drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, 7, 0);
            drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, 7, 1);
          }
          if (this.level.vibrationOn)
          {
            drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, 7, 5);
          }
          else
          {
            drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, 7, 3);
            drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, 7, 4);
          }
          switch (this.menuRow)
          {
          case 0: 
            g.setColor(39423);
            g.fillRect(0, screenHeight / 2 - 17, screenWidth / 2 - 70, 3);
            g.fillRect(screenWidth / 2 + 70, screenHeight / 2 - 17, screenWidth / 2 - 70, 3);
            drawSprites(g, this.arrowSprites, screenWidth / 2 - 75, screenHeight / 2 - 15, 4, this.tick / 2 % 8);
            drawSprites(g, this.arrowSprites, screenWidth / 2 + 75, screenHeight / 2 - 15, 4, (this.tick / 2 + 4) % 8);
            break;
          case 1: 
            g.setColor(39423);
            g.fillRect(0, screenHeight / 2 + 18, screenWidth / 2 - 70, 3);
            g.fillRect(screenWidth / 2 + 70, screenHeight / 2 + 18, screenWidth / 2 - 70, 3);
            drawSprites(g, this.arrowSprites, screenWidth / 2 - 75, screenHeight / 2 + 20, 4, this.tick / 2 % 8);
            drawSprites(g, this.arrowSprites, screenWidth / 2 + 75, screenHeight / 2 + 20, 4, (this.tick / 2 + 4) % 8);
            break;
          default: 
            break;
          }
        }
        else if (this.g_state == 7)
        {
          g.setColor(16777215);
          g.fillRect(screenWidth / 2 - 60, screenHeight / 2 - 40, 120, 80);
          switch (this.menuRow)
          {
          case 0: 
            g.setColor(15839232);
            g.fillRect(0, screenHeight / 2 - 17, screenWidth / 2 - 70, 3);
            g.fillRect(screenWidth / 2 + 70, screenHeight / 2 - 17, screenWidth / 2 - 70, 3);
            drawSprites(g, this.arrowSprites, screenWidth / 2 - 75, screenHeight / 2 - 15, 5, this.tick / 2 % 8);
            drawSprites(g, this.arrowSprites, screenWidth / 2 + 75, screenHeight / 2 - 15, 5, (this.tick / 2 + 4) % 8);
            break;
          case 1: 
            g.setColor(15839232);
            g.fillRect(0, screenHeight / 2 + 18, screenWidth / 2 - 70, 3);
            g.fillRect(screenWidth / 2 + 70, screenHeight / 2 + 18, screenWidth / 2 - 70, 3);
            drawSprites(g, this.arrowSprites, screenWidth / 2 - 75, screenHeight / 2 + 20, 5, this.tick / 2 % 8);
            drawSprites(g, this.arrowSprites, screenWidth / 2 + 75, screenHeight / 2 + 20, 5, (this.tick / 2 + 4) % 8);
            break;
          default: 
            break;
          }
          drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, 6, -1);
        }
        else if (this.g_state == 4)
        {
          g.setColor(16777215);
          g.fillRect(screenWidth / 2 - 60, screenHeight / 2 - 40, 120, 80);
          switch (this.menuRow)
          {
          case 0: 
            g.setColor(16724787);
            g.fillRect(0, screenHeight / 2 - 17, screenWidth / 2 - 70, 3);
            g.fillRect(screenWidth / 2 + 70, screenHeight / 2 - 17, screenWidth / 2 - 70, 3);
            drawSprites(g, this.arrowSprites, screenWidth / 2 - 75, screenHeight / 2 - 15, 3, this.tick / 2 % 8);
            drawSprites(g, this.arrowSprites, screenWidth / 2 + 75, screenHeight / 2 - 15, 3, (this.tick / 2 + 4) % 8);
            break;
          case 1: 
            g.setColor(16724787);
            g.fillRect(0, screenHeight / 2 + 18, screenWidth / 2 - 70, 3);
            g.fillRect(screenWidth / 2 + 70, screenHeight / 2 + 18, screenWidth / 2 - 70, 3);
            drawSprites(g, this.arrowSprites, screenWidth / 2 - 75, screenHeight / 2 + 20, 3, this.tick / 2 % 8);
            drawSprites(g, this.arrowSprites, screenWidth / 2 + 75, screenHeight / 2 + 20, 3, (this.tick / 2 + 4) % 8);
            break;
          default: 
            break;
          }
          drawSprites(g, this.bgSprites, screenWidth / 2, screenHeight / 2, 4, -1);
        }
        drawActiveMenu(g);
        break;
      }
      // Transition 1 shows banners at ticks 0, 1, 3 and 4, and transition 2 shows the same banners
      // at ticks 4, 3, 1 and 0, so the sequence plays in reverse. Tick 2 draws only the
      // background.
      if (this.transitionType == 1)
      {
        if (this.tick == 0)
        {
          drawBanner(g, 20, 50, 100, 3, 13421772, 16724787);
          break;
        }
        if (this.tick == 1)
        {
          drawBanner(g, 20, 70, 80, 3, 10066329, 16724787);
          break;
        }
        if (this.tick == 3)
        {
          drawBanner(g, 60, 90, 30, -3, 13421772, 16724787);
          break;
        }
        if (this.tick == 4) {
          drawBanner(g, 60, 80, 50, -3, 14803425, 16724787);
        }
        break;
      }
      if (this.transitionType == 2)
      {
        if (this.tick == 4)
        {
          drawBanner(g, 20, 50, 100, 3, 13421772, 16724787);
          break;
        }
        if (this.tick == 3)
        {
          drawBanner(g, 20, 70, 80, 3, 10066329, 16724787);
          break;
        }
        if (this.tick == 1)
        {
          drawBanner(g, 60, 90, 30, -3, 13421772, 16724787);
          break;
        }
        if (this.tick == 0) {
          drawBanner(g, 60, 80, 50, -3, 14803425, 16724787);
        }
      }
      break;
    case 8: 
    {
      // The lines of texts[2] are centered horizontally. When the block is taller than the screen,
      // selectedIndex scrolls it one line per step; otherwise it is centered vertically.
      String[] lines = splitLines(this.texts[2]);
      short[] rect = { 0, 0, 0, 0 };
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      int totalHeight = 4 + rect[3] - rect[1] + lines.length * this.lineHeight;
      int top = totalHeight > screenHeight ? -this.selectedIndex * this.lineHeight + 2 : (screenHeight - totalHeight) / 2;
      int lineY = top + (rect[3] - rect[1] + 2);
      g.setColor(16777184);
      for (int i = 0; i < lines.length; i++)
      {
        g.drawString(lines[i], screenWidth / 2, lineY, 17);
        lineY += this.lineHeight;
      }
      drawSprites(g, this.arrowSprites, screenWidth - 5, screenHeight - 5, 1, -1);
      break;
    }
    case 9: 
      // The wrapped help text is drawn from line selectedIndex.
      drawText(g, 4, 4, screenWidth - 8, screenHeight - 8, this.g_menuHelp, this.selectedIndex, null);
      drawSprites(g, this.arrowSprites, screenWidth - 5, screenHeight - 5, 1, -1);
      break;
    case 10: 
      // In a level, the level paints itself, with any runMenu menu drawn on top.
      this.level.paint(g);
      if (this.menuItems != null) {
        drawActiveMenu(g);
      }
      break;
    default: 
      break;
    }
    // The loading overlay hides everything else, including a message box.
    if ((this.loadingProgress > 0) && (this.loadingVisible))
    {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(3782911);
      g.fillRect(0, screenHeight / 2 - 20, screenWidth, 40);
      // The marker moves from x 0 to screenWidth + 25 as progress goes from 0 to 100; at 50 on a
      // 128-pixel screen it sits at 76. Its part alternates between 2 and 3 with the parity of the
      // progress.
      drawSprites(g, this.arrowSprites, (screenWidth + 25) * this.loadingProgress / 100, screenHeight / 2, 2, this.loadingProgress % 2 == 0 ? 2 : 3);
      drawSprites(g, this.arrowSprites, (screenWidth + 25) * this.loadingProgress / 100, screenHeight / 2, 2, this.loadingFrame);
      g.setColor(16777215);
      // The loading caption is centered horizontally, 50 pixels above the bottom.
      g.drawString("\u8f7d\u5165\u4e2d...", screenWidth / 2 - this.font.stringWidth("\u8f7d\u5165\u4e2d...") / 2, screenHeight - 50, 20);
    }
    else if (this.messageLines != null)
    {
      drawText(g, (screenWidth - this.boxWidth) / 2, this.boxTop, this.boxWidth, this.boxHeight, this.messageLines, this.selectedIndex, this.messageIcon);
    }
    if (this.wipeDirection >= 0)
    {
      // black stripes across the screen in the wipe direction
      boolean running = true;
      // Stripes are wipeWidth thick and start every 10 pixels. The loop stops after the stripe
      // whose offset plus 10 reaches the screen edge, so 128 pixels give 13 stripes (offsets 0 to
      // 120).
      int offset = 0;
      while (running)
      {
        int rx;
        int ry;
        short rw;
        short rh;
        switch (this.wipeDirection)
        {
        case 1: 
        case 3: 
          if (offset + 10 >= screenHeight) {
            running = false;
          }
          ry = this.wipeDirection == 1 ? offset : screenHeight - offset - this.wipeWidth;
          rx = 0;
          rw = screenWidth;
          rh = this.wipeWidth;
          break;
        default: 
          if (offset + 10 >= screenWidth) {
            running = false;
          }
          rx = this.wipeDirection == 0 ? offset : screenWidth - offset - this.wipeWidth;
          ry = 0;
          rw = this.wipeWidth;
          rh = screenHeight;
          break;
        }
        g.setColor(0);
        g.fillRect(rx, ry, rw, rh);
        offset += 10;
      }
    }
  }
  
  /**
   * Index 9 always plays, and any other track plays only when musicOn is on. Every other player
   * except the last slot is stopped and closed first. Paths and MIME types are paired in
   * mid_descr, so index 7 reads entries 14 and 15. A player that is already started (state 400) is
   * not restarted, and loopCount -1 loops forever.
   */
  final void playMusic(int index, int loopCount)
  {
    if ((index != 9) && (!this.level.musicOn)) {
      return;
    }
    try
    {
      // Every other player below the last slot is stopped and released first. Only the requested
      // track and the last slot can then keep playing, and exceptions here are ignored.
      for (int i = 0; i < this.mid.length - 1; i++) {
        if ((index != i) && (this.mid[i] != null))
        {
          this.mid[i].stop();
          this.mid[i].close();
          this.mid[i] = null;
        }
      }
    }
    catch (Exception ex) {}
    try
    {
      // A player is created on first use and kept for later calls until it is stopped.
      if (this.mid[index] == null)
      {
        InputStream resourceAsStream = getClass().getResourceAsStream(this.mid_descr[(index * 2)]);
        this.mid[index] = Manager.createPlayer(resourceAsStream, this.mid_descr[(index * 2 + 1)]);
      }
      // The loop count is set only when the player is not already running.
      if (this.mid[index].getState() != Player.STARTED)
      {
        this.mid[index].setLoopCount(loopCount);
        this.mid[index].start();
      }
    }
    catch (Exception ex) {}
  }
  
  /**
   * Reads scene sceneId into dst after releasing dst's previous scene. It returns false only when
   * there is no scene table or the id is out of range. A read failure still returns true, with dst
   * holding whatever was read.
   */
  final boolean loadScene(int sceneId, GameLevel dst, boolean loadImages)
  {
    clearState(dst);
    if ((this.g_resInfo[5] != null) && (sceneId >= 0) && (sceneId < this.g_resInfo[5].length))
    {
      InputStream resourceAsStream = getClass().getResourceAsStream(this.g_resName);
      DataInputStream in = new DataInputStream(resourceAsStream);
      try
      {
        try
        {
          // Offsets in g_resInfo[5] count from the start of the file, since a new stream is opened
          // for each scene.
          in.skip(this.g_resInfo[5][sceneId]);
          in.readUTF();
          // The reads below must follow the record layout in order, because each section's length
          // comes from the stream.
          dst.bgImgAssoc = ((short[])readSection(in, 0, 2));
          String[] goalText = (String[])readSection(in, 0, 0);
          int[] zones = (int[])readSection(in, 0, 1);
          in.read(new byte[12]);
          readSection(in, 5, 1);
          short pairCount;
          if ((pairCount = in.readShort()) > 0) {
            readSection(in, pairCount * 2, 2);
          }
          for (int i = 0; i < 2; i++)
          {
            short size = in.readShort();
            dst.spriteTable[i] = new byte[size];
            in.read(dst.spriteTable[i]);
          }
          short textCount = in.readShort();
          // Slot 0 of textTable holds the goal text read above, and each of the textCount
          // following records fills the next slot.
          dst.textTable = new String[textCount + 1][];
          int[][] values = new int[textCount + 1][];
          dst.textTable[0] = goalText;
          values[0] = zones;
          for (int i = 0; i < textCount; i++)
          {
            dst.textTable[(i + 1)] = ((String[])readSection(in, 0, 0));
            values[(i + 1)] = ((int[])readSection(in, 0, 1));
          }
          byte rowLength = in.readByte();
          byte rowCount;
          int[][] rows = new int[rowCount = in.readByte()][];
          for (int i = 0; i < rowCount; i++) {
            rows[i] = ((int[])readSection(in, rowLength, 1));
          }
        }
        catch (Exception ex) {}
        // The scene's images are referenced, and with loadImages loaded, after closing, even when
        // parsing failed partway.
        in.close();
        loadAnims(dst.bgImgAssoc, loadImages ? 3 : 1);
      }
      catch (Exception ex) {}
      return true;
    }
    return false;
  }
  
  /**
   * g_resInfo[4] holds the offsets of the menu sprite sets. The vector ends up as [image ids,
   * frames], and drawSprites treats fewer than two elements as nothing loaded. The old set is
   * released first, and the result is always true.
   */
  final boolean loadMenuResources(int index, Vector sprites, boolean loadImages)
  {
    releaseSprites(sprites);
    InputStream resourceAsStream = getClass().getResourceAsStream(this.g_resName);
    DataInputStream in = new DataInputStream(resourceAsStream);
    short[] imageIds = null;
    try
    {
      // The inner catch lets the stream close and the reference pass run even after a failed read.
      // In that case imageIds may be null, and only the load and free pass runs.
      try
      {
        in.skip(this.g_resInfo[4][index]);
        imageIds = (short[])readSection(in, 0, 2);
        int[] frames = (int[])readSection(in, 0, 1);
        sprites.addElement(imageIds);
        sprites.addElement(frames);
      }
      catch (Exception ex) {}
      in.close();
      loadAnims(imageIds, loadImages ? 3 : 1);
    }
    catch (Exception ex) {}
    return true;
  }
  
  // bit 0: add (1) or drop (0) a reference per image; bit 1: load missing images and free unused ones
  final void loadAnims(short[] imageIds, int mode)
  {
    if (imageIds != null) {
      for (int i = 0; i < imageIds.length; i++)
      {
        short id;
        // Ids outside the image table are ignored.
        if (((id = imageIds[i]) >= 0) && (id < this.g_images.length)) {
          if ((mode & 0x1) != 0) {
            this.imgRefCount[id] = ((byte)(this.imgRefCount[id] + 1));
          } else {
            this.imgRefCount[id] = ((byte)(this.imgRefCount[id] - 1));
          }
        }
      }
    }
    // The load pass frees each image whose count is zero or less, and counts the referenced images
    // that are not yet decoded.
    if ((mode & 0x2) != 0)
    {
      int missing = 0;
      for (int i = 0; i < this.imgRefCount.length; i++) {
        if (this.imgRefCount[i] <= 0) {
          this.g_images[i] = null;
        } else if (this.g_images[i] == null) {
          missing++;
        }
      }
      if (missing > 0)
      {
        // Progress is drawn only after the splash states.
        if (this.g_state > 1)
        {
          this.loadingProgress = 10;
          refresh();
        }
        int loaded = 0;
        try
        {
          InputStream resourceAsStream = getClass().getResourceAsStream(this.g_imgName);
          DataInputStream in = new DataInputStream(resourceAsStream);
          // Images are stored one after another from offset table 3. Each record read here is a
          // short length followed by the image bytes, and images that are not needed are skipped
          // by the gap to the next offset.
          in.skipBytes(this.g_resInfo[3][0]);
          for (int i = 0; i < this.imgRefCount.length; i++) {
            if ((this.imgRefCount[i] > 0) && (this.g_images[i] == null))
            {
              short size;
              byte[] data = new byte[size = in.readShort()];
              in.read(data);
              this.g_images[i] = Image.createImage(data, 0, size);
              loaded++;
              if (this.g_state > 1)
              {
                // Progress runs from 10 to 100; with 4 images missing, the first one loaded gives
                // 10 + 90 * 1 / 4 = 32.
                this.loadingProgress = ((byte)(10 + 90 * loaded / missing));
                refresh();
              }
            }
            else if (i + 1 < this.imgRefCount.length)
            {
              in.skipBytes(this.g_resInfo[3][(i + 1)] - this.g_resInfo[3][i]);
            }
          }
          // -1 marks the load as finished, which also hides the overlay when the progress was
          // never shown.
          if (this.loadingProgress >= 0)
          {
            this.loadingProgress = -1;
            refresh();
          }
          in.close();
        }
        catch (Exception ex) {}
      }
    }
  }
  
  /**
   * Game thread: splash, menu setup, then a fixed-step loop until exit is set.
   */
  public final void run()
  {
    // Track 9 plays once, whatever the music setting is.
    playMusic(9, 1);
    // Splash countdown of ten 500 ms steps. The last step loads set 1 and switches to state 1.
    this.tick = 10;
    while (this.tick > 0)
    {
      this.tick -= 1;
      if (this.tick <= 0)
      {
        loadMenuResources(1, this.bgSprites, true);
        this.g_state = 1;
      }
      pause(500);
      refresh();
    }
    loadMenuResources(2, this.arrowSprites, true);
    // Help is wrapped to screenWidth - 8, the width drawText gets in state 9, and the raw text is
    // then dropped.
    this.g_menuHelp = wrapText(this.texts[3], screenWidth - 8);
    this.texts[3] = null;
    
    // The level gets the number of scenes, or 0 when there is no scene table.
    this.level = new GameLevel(this, this.g_resInfo[5] == null ? 0 : this.g_resInfo[5].length);
    
    this.bgMove1 = 32;
    this.bgMove2 = 96;
    this.bgMove3 = 96;
    clearInput();
    // The first screen after the splash is state 6, with menu set 3 loaded.
    this.g_state = 6;
    loadMenuResources(3, this.bgSprites, true);
    refresh();
    try
    {
      long startTimeMs = System.currentTimeMillis();
      while (!this.exit)
      {
        if (this.pause)
        {
          pause(50);
        }
        else
        {
          // Same layer steps as in runMenu: 3, 2 and 1 pixels per frame, wrapping by 60, 192 and
          // 190. This keeps the offsets within (-30, 30], (-96, 96] and (-95, 95].
          if ((this.g_state == 2) || (this.g_state == 3) || (this.g_state == 6) || (this.g_state == 7) || (this.g_state == 4) || (this.g_state == 5))
          {
            this.bgMove1 -= 3;
            if (this.bgMove1 <= -30) {
              this.bgMove1 += 60;
            }
            this.bgMove2 -= 2;
            if (this.bgMove2 <= -96) {
              this.bgMove2 += 192;
            }
            this.bgMove3 -= 1;
            if (this.bgMove3 <= -95) {
              this.bgMove3 += 190;
            }
          }
          switch (this.g_state)
          {
          case 2: 
            // Each menu state reads one key, acts on it and then clears input, so a held key acts
            // once. The screen is repainted here only while the state is unchanged.
            this.keyPress = readKey();
            switch (this.keyPress)
            {
            case -6: 
            case -5: 
            // The number keys 5, 8 and 2 mirror select, down and up.
            case Canvas.KEY_NUM5: 
              // Row 0 reloads saved progress before state 3, rows 1 and 2 open states 6 and 7, and
              // row 3 stops the music and quits.
              if (this.menuRow == 0)
              {
                this.level.loadProgress();
                playTransition(1);
                this.g_state = 3;
                break;
              }
              if (this.menuRow == 1)
              {
                playTransition(1);
                this.g_state = 6;
                break;
              }
              if (this.menuRow == 2)
              {
                playTransition(1);
                this.g_state = 7;
                break;
              }
              if (this.menuRow == 3)
              {
                stopMusic();
                this.exit = true;
                CatMID.quitApp();
              }
              break;
            case -2: 
            case Canvas.KEY_NUM8: 
              this.menuRow += 1;
              // The rows wrap: four rows here, two on the other menu screens.
              if (this.menuRow == 4) {
                this.menuRow = 0;
              }
              break;
            case -1: 
            case Canvas.KEY_NUM2: 
              this.menuRow -= 1;
              if (this.menuRow == -1) {
                this.menuRow = 3;
              }
              break;
            default: 
              break;
            }
            clearInput();
            if (this.g_state == 2) {
              refresh();
            }
            break;
          case 3: 
            this.keyPress = readKey();
            // With unlocked clear, only row 0 can be chosen and the row keys are ignored, so
            // menuRow stays 0.
            if (this.level.unlocked) {
              switch (this.keyPress)
              {
              case -7: 
                playTransition(2);
                this.g_state = 2;
                break;
              case -6: 
              case -5: 
              case Canvas.KEY_NUM5: 
                if (this.menuRow == 0)
                {
                  this.level.trialMode = false;
                  playTransition(1);
                  this.g_state = 4;
                  break;
                }
                if (this.menuRow == 1)
                {
                  this.level.trialMode = true;
                  this.level.loadProgress();
                  playTransition(1);
                  this.g_state = 5;
                }
                break;
              case -2: 
              case Canvas.KEY_NUM8: 
                this.menuRow += 1;
                if (this.menuRow == 2) {
                  this.menuRow = 0;
                }
                break;
              case -1: 
              case Canvas.KEY_NUM2: 
                this.menuRow -= 1;
                if (this.menuRow == -1) {
                  this.menuRow = 1;
                }
                break;
              default: 
                break;
              }
            } else {
              switch (this.keyPress)
              {
              case -7: 
                playTransition(2);
                this.g_state = 2;
                break;
              case -6: 
              case -5: 
              case Canvas.KEY_NUM5: 
                if (this.menuRow == 0)
                {
                  this.level.trialMode = false;
                  playTransition(1);
                  this.g_state = 4;
                }
                break;
              default: 
                break;
              }
            }
            clearInput();
            if (this.g_state == 3) {
              refresh();
            }
            break;
          case 4: 
            this.keyPress = readKey();
            switch (this.keyPress)
            {
            case -7: 
              playTransition(2);
              this.g_state = 3;
              break;
            case -6: 
            case -5: 
            case Canvas.KEY_NUM5: 
              if (this.menuRow == 0)
              {
                releaseSprites(this.bgSprites);
                // Row 0 starts the level returned by loadProgress, with bonusPending set when the
                // player's coins are below that level's bonus count. Row 1 resets cash and coins
                // and starts level 0. Both release the menu sprites first.
                int nextScreen = this.level.loadProgress();
                this.g_state = 10;
                this.level.startLevel(nextScreen);
                if (this.level.player.coins < this.level.getBonusCount(nextScreen))
                {
                  this.level.bonusPending = true;
                  break;
                }
                this.level.bonusPending = false;
                break;
              }
              if (this.menuRow == 1)
              {
                releaseSprites(this.bgSprites);
                this.level.loadProgress();
                this.level.player.cash = 0;
                this.level.player.coins = 0;
                this.g_state = 10;
                this.level.startLevel(0);
                this.level.bonusPending = true;
              }
              break;
            case -2: 
            case Canvas.KEY_NUM8: 
              this.menuRow += 1;
              if (this.menuRow == 2) {
                this.menuRow = 0;
              }
              break;
            case -1: 
            case Canvas.KEY_NUM2: 
              this.menuRow -= 1;
              if (this.menuRow == -1) {
                this.menuRow = 1;
              }
              break;
            default: 
              break;
            }
            clearInput();
            if (this.g_state == 4) {
              refresh();
            }
            break;
          case 5: 
            // runMenu blocks here with 6 visible rows, centered vertically.
            startSelectedLevel(runMenu(splitLines(this.texts[8]), 6, -1, -1, true));
            if (this.g_state == 5) {
              refresh();
            }
            break;
          case 6: 
            this.keyPress = readKey();
            switch (this.keyPress)
            {
            case -7: 
              playTransition(2);
              // playMusic returns early when music is off, so leaving options stays silent in that
              // case.
              playMusic(0, -1);
              this.g_state = 2;
              break;
            case -6: 
            case -5: 
            case Canvas.KEY_NUM5: 
              if (this.menuRow == 0)
              {
                // Select toggles the setting on the current row. The -4 or 6 code sets it off, and
                // the -3 or 4 code sets it on.
                this.level.musicOn = (!this.level.musicOn);
                if (!this.level.musicOn)
                {
                  stopMusic();
                  break;
                }
                playMusic(0, -1);
                break;
              }
              if (this.menuRow == 1) {
                this.level.vibrationOn = (!this.level.vibrationOn);
              }
              break;
            case -4: 
            case Canvas.KEY_NUM6: 
              if (this.menuRow == 0)
              {
                this.level.musicOn = false;
                stopMusic();
                break;
              }
              if (this.menuRow == 1) {
                this.level.vibrationOn = false;
              }
              break;
            case -3: 
            case Canvas.KEY_NUM4: 
              if (this.menuRow == 0)
              {
                this.level.musicOn = true;
                playMusic(0, -1);
                break;
              }
              if (this.menuRow == 1) {
                this.level.vibrationOn = true;
              }
              break;
            case -2: 
            case Canvas.KEY_NUM8: 
              this.menuRow += 1;
              if (this.menuRow == 2) {
                this.menuRow = 0;
              }
              break;
            case -1: 
            case Canvas.KEY_NUM2: 
              this.menuRow -= 1;
              if (this.menuRow == -1) {
                this.menuRow = 1;
              }
              break;
            default: 
              break;
            }
            clearInput();
            if (this.g_state == 6) {
              refresh();
            }
            break;
          case 7: 
            this.keyPress = readKey();
            switch (this.keyPress)
            {
            case -7: 
              playTransition(2);
              this.g_state = 2;
              break;
            case -6: 
            case -5: 
            case Canvas.KEY_NUM5: 
              if (this.menuRow == 0)
              {
                byte returnState = this.g_state;
                this.g_state = this.helpState;
                int lines;
                // The help scroll range is its line count plus 5 minus the visible rows, and at
                // least 0. With 30 lines and 9 visible rows, that is 26.
                if ((lines = this.g_menuHelp.length + 5 - screenHeight / this.lineHeight) < 0) {
                  lines = 0;
                }
                // runScrollView blocks and restores state 7 when it closes.
                runScrollView(lines, returnState);
                break;
              }
              if (this.menuRow == 1)
              {
                byte returnState = this.g_state;
                this.g_state = this.aboutState;
                short[] rect = { 0, 0, 0, 0 };
                int lines;
                // The about range adds the 4-pixel top margin as whole lines, plus 1, and adds one
                // more when the result is not negative.
                if ((lines = (4 + rect[3] - rect[1]) / this.lineHeight + splitLines(this.texts[2]).length - screenHeight / this.lineHeight + 1) < 0) {
                  lines = 0;
                } else {
                  lines++;
                }
                runScrollView(lines, returnState);
              }
              break;
            case -2: 
            case Canvas.KEY_NUM8: 
              this.menuRow += 1;
              if (this.menuRow == 2) {
                this.menuRow = 0;
              }
              break;
            case -1: 
            case Canvas.KEY_NUM2: 
              this.menuRow -= 1;
              if (this.menuRow == -1) {
                this.menuRow = 1;
              }
              break;
            default: 
              break;
            }
            clearInput();
            if (this.g_state == 7) {
              refresh();
            }
            break;
          case 10: 
            this.levelKey = readKey();
            // update returns true when the level ends. Track 0 is then requested, play returns to
            // state 2, or to state 5 in trial mode, and menu set 3 is reloaded because starting
            // the level released it.
            if (this.level.update(this.levelKey))
            {
              playMusic(0, -1);
              if (!this.level.trialMode) {
                this.g_state = 2;
              } else {
                this.g_state = 5;
              }
              loadMenuResources(3, this.bgSprites, true);
              break;
            }
            // Other keys reach the canvas only in phase 0. -9 and -6 switch to phase 10 with level
            // transition 2, and -7 switches to phase 9 only while frozen is set.
            if ((this.levelKey != 0) && (this.level.phase == 0)) {
              switch (this.levelKey)
              {
              case -9: 
              case -6: 
                this.level.phase = 10;
                this.level.runTransition(2);
                clearInput();
                break;
              case -7: 
                if (this.level.frozen)
                {
                  this.level.phase = 9;
                  this.level.playDialogOpening();
                }
                clearInput();
                break;
              default: 
                break;
              }
            }
            break;
          default: 
            break;
          }
        }
        long curTimeMs;
        // Sleeps out the rest of a 50 ms frame; a frame that ran longer is not made up.
        if ((curTimeMs = System.currentTimeMillis()) - startTimeMs < 50L) {
          Thread.sleep(50L - (curTimeMs - startTimeMs));
        }
        startTimeMs = System.currentTimeMillis();
        this.tick += 1;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  // flags: bit 0 = left/right keys, bit 1 = up/down keys, bit 2 = wrap around
  static final int getNextMenuItem(int target, int m, int input, int flags)
  {
    // The -2 and -4 codes advance and -1 and -3 go back, within 0 to m - 1. At either end the
    // index wraps only when bit 2 is set: m 4, target 3 and -2 give 0, and without bit 2 the index
    // stays 3.
    if (((input == -2) && ((flags & 0x2) != 0)) || ((input == -4) && ((flags & 0x1) != 0))) {
      if (target + 1 < m) {
        target++;
      } else if ((flags & 0x4) != 0) {
        target = 0;
      }
    }
    if (((input == -1) && ((flags & 0x2) != 0)) || ((input == -3) && ((flags & 0x1) != 0))) {
      if (target > 0) {
        target--;
      } else if ((flags & 0x4) != 0) {
        target = m - 1;
      }
    }
    return target;
  }
  
  /**
   * Blocks while the up and down codes move selectedIndex between 0 and lineSize - 1. A -5, -7 or
   * -8 code sets g_state to nextState and returns. Input is not cleared each frame, so a held key
   * repeats through readKey.
   */
  protected final void runScrollView(int lineSize, byte nextState)
  {
    this.scrollMax = lineSize;
    this.selectedIndex = 0;
    boolean running = true;
    this.tick = 0;
    refresh();
    while (running)
    {
      int key;
      if ((key = readKey()) != 0)
      {
        this.selectedIndex = getNextMenuItem(this.selectedIndex, lineSize, key, 2);
        switch (key)
        {
        case -8: 
        case -7: 
        case -5: 
          running = false;
          this.g_state = nextState;
          clearInput();
          break;
        default: 
          break;
        }
        // Repaints only after a key, but always waits 50 ms per frame.
        refresh();
      }
      this.tick += 1;
      pause(50);
    }
  }
  
  /**
   * Wraps message into a box and blocks until a closing key or the timeout. The result is 1, 2 or
   * 4 by the closing rule, with the chosen option in bits 8 and up when options are given; option
   * 2 closed with 1 gives 513.
   */
  final int runMessageBox(String message, int addMask, int timeout, String[] options, int[] icon)
  {
    this.boxWidth = ((short)(screenWidth - 8));
    this.messageIcon = icon;
    int textWidth = this.boxWidth - 8;
    int minHeight = this.lineHeight * 2;
    if (this.messageIcon != null)
    {
      short[] rect = { 0, 0, 0, 0 };
      calculateObjRect(0, 0, this.messageIcon[0], rect, -1);
      textWidth -= rect[2] - rect[0];
      minHeight = rect[3] - rect[1];
    }
    this.closeKeys = ((byte)addMask);
    this.messageLines = wrapText(message, textWidth);
    // The box is at least two text lines tall, or as tall as the icon when there is one. A
    // key-hint row of lineHeight + 8 is added when any closing bit is set, and a line per option.
    this.boxHeight = ((short)Math.max(this.messageLines.length * this.lineHeight, minHeight));
    if ((this.closeKeys & 0x7) != 0) {
      this.boxHeight = ((short)(this.boxHeight + (this.lineHeight + 8)));
    }
    if (options != null)
    {
      this.messageOptions = options;
      this.boxHeight = ((short)(this.boxHeight + options.length * this.lineHeight));
    }
    // A box taller than screenHeight - 24 is cut to that height and made scrollable. For example,
    // 10 lines of 14 pixels with closing bits make 162, so on a 128-pixel screen scrollMax is (162
    // - 104) / 14 = 4, plus 2.
    if (this.boxHeight > screenHeight - 24)
    {
      this.scrollMax = ((this.boxHeight - screenHeight + 24) / this.lineHeight);
      this.boxHeight = ((short)(screenHeight - 24));
      if ((this.closeKeys & 0x7) != 0) {
        this.scrollMax += 2;
      }
    }
    else
    {
      this.scrollMax = 0;
    }
    int result = 0;
    this.selectedIndex = 0;
    this.selectedOption = 0;
    this.boxTop = screenHeight;
    int elapsed = 0;
    clearInput();
    while (result == 0)
    {
      int key;
      if ((key = readKey()) != 0)
      {
        if (options != null)
        {
          // Flags 6 move the option with the up and down codes, wrapping. The text scrolls one
          // line when the chosen option would fall below the visible part.
          this.selectedOption = ((byte)getNextMenuItem(this.selectedOption, options.length, key, 6));
          if ((this.scrollMax > 0) && (options.length - this.selectedOption > this.scrollMax - this.selectedIndex)) {
            this.selectedIndex += 1;
          }
        }
        else if (this.scrollMax > 0)
        {
          this.selectedIndex = getNextMenuItem(this.selectedIndex, this.scrollMax, key, 2);
        }
        switch (key)
        {
        // -7 and -8 close with 2 when bit 1 is set, and otherwise with 4 when bit 2 is set or no
        // closing bit is set. With only bit 0 set, they do nothing.
        case -8: 
        case -7: 
          if ((this.closeKeys & 0x7) == 0) {
            result = 4;
          }
          if ((this.closeKeys & 0x2) == 2)
          {
            result = 2;
            break;
          }
          if ((this.closeKeys & 0x4) == 4) {
            result = 4;
          }
          break;
        // -5 and -6 close with 1 under bit 0, but bit 2 wins: mask 5 returns 4.
        case -6: 
        case -5: 
          if ((this.closeKeys & 0x7) == 0) {
            result = 4;
          }
          if ((this.closeKeys & 0x1) == 1) {
            result = 1;
          }
          if ((this.closeKeys & 0x4) == 4) {
            result = 4;
          }
          break;
        default: 
          break;
        }
      }
      refresh();
      pause(50);
      elapsed++;
      this.tick += 1;
      // The timeout counts 50 ms frames and applies only with bit 2 set or an empty mask,
      // returning 1.
      if ((timeout > 0) && (elapsed > timeout) && (((this.closeKeys & 0x4) == 4) || (this.closeKeys == 0))) {
        result = 1;
      }
    }
    clearInput();
    this.messageIcon = null;
    if (this.messageOptions != null) {
      result |= this.selectedOption << 8;
    }
    this.messageLines = null;
    this.messageOptions = null;
    if ((addMask & 0x8) != 0) {
      refresh();
    }
    return result;
  }
  
  protected final void showNotify()
  {
    this.pause = false;
  }
  
  /**
   * Sleeps on the caller's thread; an interrupt just ends the sleep early.
   */
  final void pause(int delay)
  {
    try
    {
      Thread.sleep(delay);
    }
    catch (Exception ex) {}
  }
  
  /**
   * Splits on every x and keeps empty pieces: "a,,b" on ',' gives {"a", "", "b"}, and a string
   * without x gives one element.
   */
  public final String[] split(String str, char x)
  {
    Vector v = new Vector();
    int i;
    for (; (i = str.indexOf(x)) >= 0; str = str.substring(i + 1)) {
      v.addElement(str.substring(0, i));
    }
    v.addElement(str.substring(0));
    int size;
    String[] array = new String[size = v.size()];
    for (int j = 0; j < size; j++) {
      array[j] = ((String)v.elementAt(j));
    }
    return array;
  }
  
  /**
   * Breaks lines by pixel width one character at a time, so words may split. '\n' forces a break,
   * and a trailing empty line is dropped. A character wider than maxWidth first pushes the line
   * built so far, which may be empty.
   */
  final String[] wrapText(String text, int maxWidth)
  {
    Vector linesVector = new Vector();
    int length = text.length();
    String lineStr = "";
    for (int i = 0; i < length; i++)
    {
      char ch;
      if ((ch = text.charAt(i)) == '\n')
      {
        linesVector.addElement(lineStr);
        lineStr = "";
      }
      else
      {
        String longer = new StringBuffer().append(lineStr).append(ch).toString();
        if (this.font.stringWidth(longer) > maxWidth)
        {
          linesVector.addElement(lineStr);
          lineStr = new StringBuffer().append("").append(ch).toString();
        }
        else
        {
          lineStr = longer;
        }
      }
    }
    if (lineStr.length() > 0) {
      linesVector.addElement(lineStr);
    }
    String[] retStrings = new String[linesVector.size()];
    for (int i = 0; i < linesVector.size(); i++) {
      retStrings[i] = ((String)linesVector.elementAt(i));
    }
    linesVector.removeAllElements();
    return retStrings;
  }
  
  /**
   * Splits at newlines only while the newline is not the first character. "a\nb" gives {"a", "b"},
   * but the loop stops at "\nb", which becomes the last element as it is.
   */
  final String[] splitLines(String text)
  {
    Vector linesVector = new Vector();
    int curIndex;
    for (; (curIndex = text.indexOf(10)) > 0; text = text.substring(curIndex + 1)) {
      linesVector.addElement(text.substring(0, curIndex));
    }
    linesVector.addElement(text);
    String[] retStrings = new String[linesVector.size()];
    for (int i = 0; i < linesVector.size(); i++) {
      retStrings[i] = ((String)linesVector.elementAt(i));
    }
    linesVector.removeAllElements();
    return retStrings;
  }
  
  /**
   * Like playMusic, this leaves the last player slot untouched.
   */
  final void stopMusic()
  {
    try
    {
      // Each player is stopped, released and cleared, so playMusic creates a fresh one next time.
      for (int i = 0; i < this.mid.length - 1; i++) {
        if (this.mid[i] != null)
        {
          this.mid[i].stop();
          this.mid[i].close();
          this.mid[i] = null;
          if ((i == 7) && (this.mid[i] != null))
          {
            this.mid[i].stop();
            this.mid[i].close();
            this.mid[i] = null;
          }
        }
      }
    }
    catch (Exception ex) {}
  }
  
  /**
   * serviceRepaints waits for paint to finish, so a caller on the game thread draws each frame
   * before it sleeps.
   */
  final void refresh()
  {
    repaint();
    serviceRepaints();
  }
}
