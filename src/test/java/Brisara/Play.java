package Brisara;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Starts the game once in MicroEmulator's headless host, from the JAD, and drives its frames by
 * hand: the tests share that one started game.
 */
final class Play {
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int FIRE = -5;
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;

   /** The screens the first start went through: "splash 0" and "splash 2" are the splash's stages. */
   static final List<String> firstStart = new ArrayList<String>();
   /** The menu music's state (SoundManager.getSoundState) on the title screen of the first start. */
   static int titleMusic;
   static int vibrations;
   static Image screen;
   static Graphics graphics;

   static synchronized void start() throws Exception {
      if (screen != null) {
         return;
      }

      Headless.main(new String[] {"--appclassloader", "system", "Brisara.MainMidlet", "--propertiesjad", "target/brisara.jad"});
      takeOver();
      final Device device = DeviceFactory.getDevice();
      DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, new InvocationHandler() {
         public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("vibrate")) {
               ++vibrations;
            }
            return method.invoke(device, args);
         }
      }));
      screen = Image.createImage(GameCore.canvas.getWidth(), GameCore.canvas.getHeight());
      graphics = screen.getGraphics();
      // first run: wait out the splash, choose the second language, play with sound
      waitFor(2, firstStart);
      key(DOWN);
      key(FIRE);
      waitFor(3, firstStart);
      key(FIRE);
      waitFor(5, firstStart);
      titleMusic = SoundManager.getSoundState(0);
      key(FIRE);
      waitFor(6, firstStart);
   }

   /** Waits for the MIDlet's game and stops its frame loop, so that the test drives the frames. */
   static void takeOver() throws Exception {
      for (int i = 0; i < 200 && (GameCore.instance == null || !GameView.isRunning(GameCore.canvas)); ++i) {
         Thread.sleep(20);
      }

      GameCore.refreshDisplay();
      Thread.sleep(200);
   }

   /** Runs frames in real time until the state is current; a trace, if given, gets each screen seen. */
   static void waitFor(int state, List<String> trace) throws Exception {
      for (int i = 0; i < 1500 && state() != state; ++i) {
         frame();
         String screen = state() == 1 ? "splash " + GameScreens.stage : "" + state();
         if (trace != null && (trace.isEmpty() || !trace.get(trace.size() - 1).equals(screen))) {
            trace.add(screen);
         }
         Thread.sleep(10);
      }
      settle();
   }

   static void frame() {
      GameCore.instance.update();
      GameCore.instance.paint(graphics);
   }

   static void frames(int count) {
      for (int i = 0; i < count; ++i) {
         frame();
      }
   }

   /** Runs frames until no state change is pending and no fade is running. */
   static void settle() {
      for (int i = 0; i < 300 && (pending() != -1 || ScreenFade.active); ++i) {
         frame();
      }
   }

   /** A key pressed for one frame and released in the next; then the screen settles. */
   static void key(int code) {
      GameCore.canvas.keyPressed(code);
      frame();
      GameCore.canvas.keyReleased(code);
      frame();
      settle();
   }

   static void keys(int... codes) {
      for (int code : codes) {
         key(code);
      }
   }

   static int state() {
      return field("currentState");
   }

   static int pending() {
      return field("nextState");
   }

   /** Asks the game's state machine for a state, as an update handler does, and lets it load. */
   static void request(int state) {
      try {
         Field field = GameCore.class.getDeclaredField("nextState");
         field.setAccessible(true);
         field.setInt(null, state);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
      settle();
   }

   /** The main menu's first page, with every page's cursor on its first row. */
   static void menu() throws Exception {
      start();
      Game.paused = false;
      MainMenu.setCurrentNode(0);
      for (int[] node : MainMenu.menuData) {
         node[node.length - 3] = 0;
      }
      if (state() != 6) {
         request(6);
      }
   }

   /** From the main menu, starts a game in a mode (0 to 2) and skips the level's opening. */
   static void play(int mode) throws Exception {
      menu();
      SaveData.data[6 + mode] = 1;
      SaveData.data[200 + mode] = 0;
      keys(FIRE);
      for (int i = 0; i < mode; ++i) {
         key(DOWN);
      }
      key(FIRE);
      for (int i = 0; i < 40 && state() != 8; ++i) {
         frame();
      }
      settle();
      skipOpening();
   }

   static void skipOpening() {
      frames(31);
      key(FIRE);
   }

   /** Moves the cursor to a cell and lays the next pipe there. */
   static void lay(int col, int row) {
      while (Game.cursorCol != col) {
         key(Game.cursorCol < col ? RIGHT : LEFT);
      }
      while (Game.cursorRow != row) {
         key(Game.cursorRow < row ? DOWN : UP);
      }
      key(FIRE);
   }

   /** Frames until the game asks for another state (or the limit); returns the state asked for. */
   static int runUntilChange(int limit) {
      for (int i = 0; i < limit; ++i) {
         GameCore.instance.update();
         if (pending() != -1) {
            int next = pending();
            GameCore.instance.paint(graphics);
            return next;
         }
         GameCore.instance.paint(graphics);
      }
      return -1;
   }

   /** The glyph ids that TextPager.drawString gives for a text: what the label files hold. */
   static int[] ids(String text) {
      int[] ids = new int[text.length()];
      for (int i = 0; i < ids.length; ++i) {
         char ch = text.charAt(i);
         ids[i] = ch == ' ' ? 255 : ch == '\n' ? 254 : ch == '_' ? 161 : ch >= 'a' ? ch + 65 : ch + 67;
      }
      return ids;
   }

   private static int field(String name) {
      try {
         Field field = GameCore.class.getDeclaredField(name);
         field.setAccessible(true);
         return field.getInt(null);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }
}
