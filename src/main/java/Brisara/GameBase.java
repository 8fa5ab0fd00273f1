/*
 * The constructor stores the MIDlet statically, builds a GameView around this object, creates a
 * SoundManager and shows the view; subclasses implement painting, update, pause, resume and key
 * handling.
 */
package Brisara;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameBase {
   public static GameView canvas;
   public static MIDlet midlet;

   public GameBase(MIDlet app) {
      midlet = app;
      canvas = new GameView(this);
      new SoundManager();
      Display.getDisplay(midlet).setCurrent(canvas);
   }

   public abstract void paint(Graphics g);

   public abstract void update();

   public abstract void resume();

   public abstract void pause();

   public abstract void keyPressed(int keyCode);

   public abstract void keyReleased(int keyCode);
}
