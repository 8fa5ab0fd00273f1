package Brisara;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it creates the game once and runs, stops and ends its frame loop.
 */
public final class MainMidlet extends MIDlet {
   public static MainMidlet midlet;
   private boolean started;

   public MainMidlet() {
      midlet = this;
   }

   protected void startApp() {
      // startApp runs again after every pauseApp, so the game is made on the first call only,
      // while every call restarts the frame loop.
      if (!this.started) {
         this.started = true;
         new GameCore(this);
      }

      GameCore.startLoop();
   }

   protected void pauseApp() {
      GameCore.stopLoop();
   }

   protected void destroyApp(boolean unconditional) {
      GameCore.stopLoopAndSave();
   }

   public void exitApp() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
