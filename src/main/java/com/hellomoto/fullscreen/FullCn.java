package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Full-screen canvas that hands the host's key events on to KEYPRESSED and KEYRELEASED.
 */
public abstract class FullCn
  extends Canvas
{
  protected abstract void KEYPRESSED(int keyCode);
  
  protected abstract void KEYRELEASED(int keyCode);
  
  protected void keyPressed(int keyCode)
  {
    KEYPRESSED(keyCode);
  }
  
  protected void keyReleased(int keyCode)
  {
    KEYRELEASED(keyCode);
  }
}
