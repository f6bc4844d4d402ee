/*
 * Starts the game: the MIDlet keeps itself in a static field so quitApp can end it from anywhere,
 * and makes its single GameCanvas on first start, reusing it on later starts.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CatMID
  extends MIDlet
{
  static CatMID instance;
  private GameCanvas canvas;
  
  public CatMID()
  {
    instance = this;
  }
  
  protected void startApp()
  {
    if (this.canvas == null) {
      this.canvas = new GameCanvas();
    }
    Display.getDisplay(this).setCurrent(this.canvas);
  }
  
  protected void pauseApp() {}
  
  protected void destroyApp(boolean unconditional) {}
  
  static void quitApp()
  {
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }
}
