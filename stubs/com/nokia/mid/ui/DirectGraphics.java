package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: drawImage with the
 * manipulations the game passes (90, 180 and 270 degrees counter-clockwise, 8192 horizontal flip,
 * 16384 vertical flip), drawn with MIDP 2.0 Graphics.drawRegion.
 */
public final class DirectGraphics
{
  private final Graphics g;
  
  DirectGraphics(Graphics g)
  {
    this.g = g;
  }
  
  public void drawImage(Image img, int x, int y, int anchor, int manipulation)
  {
    int transform;
    switch (manipulation)
    {
    case 90: 
      transform = Sprite.TRANS_ROT270;
      break;
    case 180: 
      transform = Sprite.TRANS_ROT180;
      break;
    case 270: 
      transform = Sprite.TRANS_ROT90;
      break;
    case 8192: 
      transform = Sprite.TRANS_MIRROR;
      break;
    case 16384: 
      transform = Sprite.TRANS_MIRROR_ROT180;
      break;
    default: 
      transform = Sprite.TRANS_NONE;
      break;
    }
    this.g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
  }
}
