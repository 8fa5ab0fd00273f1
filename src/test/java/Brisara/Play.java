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

   /**
    * The screens the first start went through: the splash's stages ("splash 0" to "splash 2"),
    * then the states.
    */
   static final List<String> firstStart = new ArrayList<String>();
   /** The menu music's state (SoundManager.getSoundState) on the title screen of the first start. */
   static int titleMusic;
   /** The language chosen on the first start, and the label of the main menu's first row then. */
   static int firstLanguage;
   static int[] firstPlayLabel;
   static int vibrations;
   /** Whether the MIDlet had started the game's frame loop when the test took the frames over. */
   static boolean loopStarted;
   static Image screen;
   static Graphics graphics;

   /**
    * Synchronized and run only once: the host holds one MIDlet, so every test class shares this
    * start.
    */
   static synchronized void start() throws Exception {
      if (screen != null) {
         return;
      }

      Headless.main(new String[] {"--appclassloader", "system", "Brisara.MainMidlet", "--propertiesjad", "target/brisara.jad"});
      takeOver();
      final Device device = DeviceFactory.getDevice();
      // Wraps the device so that every vibrate call is counted before it is passed on.
      DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, new InvocationHandler() {
         public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("vibrate")) {
               ++vibrations;
            }
            return method.invoke(device, args);
         }
      }));
      // An off-screen image for the frames to paint into.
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
      firstLanguage = SaveData.data[1];
      firstPlayLabel = GameCore.instance.getLabel(39);
   }

   /** Waits for the MIDlet's game and stops its frame loop, so that the test drives the frames. */
   static void takeOver() throws Exception {
      int frames = GameCore.frameCount;
      // Up to 200 waits of 20 ms, about 4 seconds, for the game to exist and count a frame.
      for (int i = 0; i < 200 && (GameCore.instance == null || GameCore.frameCount == frames); ++i) {
         Thread.sleep(20);
      }

      loopStarted = GameCore.frameCount != frames;
      GameCore.stopLoop();
      // Gives the loop's last frame time to end before the test runs frames of its own.
      Thread.sleep(200);
   }

   /** Runs frames in real time until the state is current; a trace, if given, gets each screen seen. */
   static void waitFor(int state, List<String> trace) throws Exception {
      // Sleeps 10 ms a frame because the splash and other screens run on the clock. It gives up
      // after 1500 frames.
      for (int i = 0; i < 1500 && state() != state; ++i) {
         frame();
         note(trace);
         Thread.sleep(10);
      }
      settle();
      note(trace);
   }

   private static void note(List<String> trace) {
      // In state 1 the splash's stage is noted instead of the state.
      String screen = state() == 1 ? "splash " + GameScreens.stage : "" + state();
      // A screen is added only when it differs from the last one noted.
      if (trace != null && (trace.isEmpty() || !trace.get(trace.size() - 1).equals(screen))) {
         trace.add(screen);
      }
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
      // Capped at 300 frames.
      for (int i = 0; i < 300 && (pending() != -1 || ScreenFade.active); ++i) {
         frame();
      }
   }

   /** A key pressed for one frame and released in the next; then the screen settles. */
   static void key(int code) {
      // The release comes in a separate frame so that the game sees the press.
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
      // Read by reflection because the state fields are not accessible here.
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
         // The third-last entry of each node is its cursor row.
         node[node.length - 3] = 0;
      }
      if (state() != 6) {
         request(6);
      }
   }

   /** From the main menu, starts a game in a mode (0 to 2) and skips the level's opening. */
   static void play(int mode) throws Exception {
      menu();
      // Setting byte 6 + mode skips state 19. Clearing byte 200 + mode leaves no save, so the
      // mode's row starts a new game.
      SaveData.data[6 + mode] = 1;
      SaveData.data[200 + mode] = 0;
      keys(FIRE);
      for (int i = 0; i < mode; ++i) {
         key(DOWN);
      }
      key(FIRE);
      // Up to 40 frames for the level's state 8.
      for (int i = 0; i < 40 && state() != 8; ++i) {
         frame();
      }
      settle();
      skipOpening();
   }

   /** From the main menu, continues a saved game of a mode at a level and score. */
   static void resume(int mode, int level, int score) throws Exception {
      menu();
      SaveData.data[6 + mode] = 1;
      // With a save present, the mode's row opens on continue, and FIRE there loads the save.
      SaveData.saveGame(level, score, mode);
      keys(FIRE);
      for (int i = 0; i < mode; ++i) {
         key(DOWN);
      }
      keys(FIRE, FIRE);
      waitFor(8, null);
      skipOpening();
   }

   static void skipOpening() {
      // 31 frames pass before the FIRE that ends the opening.
      frames(31);
      key(FIRE);
   }

   /** Moves the cursor to a cell and lays the next pipe there. */
   static void lay(int col, int row) {
      // The cursor moves one cell a key: columns first, then rows.
      while (Game.cursorCol != col) {
         key(Game.cursorCol < col ? RIGHT : LEFT);
      }
      while (Game.cursorRow != row) {
         key(Game.cursorRow < row ? DOWN : UP);
      }
      key(FIRE);
   }

   /** The cell that the start piece's water runs into. */
   static int[] startExit() {
      int side = Piece.pieceInfo[Game.startCell.pieceType][1];
      // Side bits: 8 is right, 4 left, 2 down and 1 up.
      return new int[] {Game.startPos[0] + (side == 8 ? 1 : side == 4 ? -1 : 0), Game.startPos[1] + (side == 2 ? 1 : side == 1 ? -1 : 0)};
   }

   /** Lays a straight pipe on the cell that the start piece's water runs into. */
   static void layStraightAtStart() {
      int[] exit = startExit();
      // The tests take type 0 as running across and type 1 as running up and down.
      Game.nextPipe = Game.startPos[1] == exit[1] ? 0 : 1;
      lay(exit[0], exit[1]);
   }

   /** An open cell with no pipe, away from the start's exit. */
   static int[] freeCell() {
      int[] exit = startExit();
      for (int col = 0; col < 7; ++col) {
         for (int row = 0; row < 9; ++row) {
            if (Game.cells[col][row] == null && Game.tileMap[col * 9 + row] != -1 && Math.abs(col - exit[0]) + Math.abs(row - exit[1]) > 1) {
               return new int[] {col, row};
            }
         }
      }
      throw new IllegalStateException("no free cell");
   }

   /** The game's clock sees a second go by in the next frame. */
   static void secondPasses() {
      // Moving the last second back by 1000 ms makes the next frame count a second without
      // waiting.
      Game.lastSecondTime -= 1000L;
      frame();
   }

   /**
    * Lays the pipes of the classic level's record on its path, through the cursor and the fire
    * key, with the queue set to those pipes; returns how many.
    */
   static int solveAndLay() {
      // Classic levels use records 12 to 52 on maps 53 to 93, so level 41 wraps back to record 12.
      byte[] record = ResourceReader.loadBytesFromFile(12 + Game.level % 41, 0);
      byte[] tiles = ResourceReader.loadBytesFromFile(53 + Game.level % 41, 0);
      int[] pipes = Board.pipes(record);
      int[][] path = Board.solve(Game.startPos, Game.startCell.pieceType, Game.endPos, Game.endCell.pieceType, tiles, pipes);
      // The queue becomes the path's pipes in order, so each lay takes that cell's pipe.
      Game.pipeSequence = new int[path.length];
      for (int i = 0; i < path.length; ++i) {
         Game.pipeSequence[i] = pipes[path[i][2]];
         Game.tileMap[path[i][0] * 9 + path[i][1]] = 1;
      }
      Game.nextPipe = Game.pipeSequence[0];
      for (int[] cell : path) {
         lay(cell[0], cell[1]);
      }
      return path.length;
   }

   /** The screen as the current state paints it. */
   static int[] pixels() {
      GameCore.instance.paint(graphics);
      int[] rgb = new int[screen.getWidth() * screen.getHeight()];
      screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
      return rgb;
   }

   /** Whether a frame painted in an odd second of the game's clock shows red in the top rows. */
   static boolean redAtTheTop() throws Exception {
      // Waits for an odd second of the clock, when the label blinks on.
      while ((GameCore.getElapsedTime() / 1000 & 1) == 0) {
         frame();
         Thread.sleep(20);
      }
      int[] rgb = pixels();
      // Checks the top 14 rows for pure red, ignoring alpha.
      for (int i = 0; i < screen.getWidth() * 14; ++i) {
         if ((rgb[i] & 0xffffff) == 0xff0000) {
            return true;
         }
      }
      return false;
   }

   static Object screenField(String name) throws Exception {
      Field field = GameScreens.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
   }

   /** Frames until the game asks for another state (or the limit); returns the state asked for. */
   static int runUntilChange(int limit) {
      for (int i = 0; i < limit; ++i) {
         frame();
         if (pending() != -1) {
            // Returns the state asked for before it loads, so callers settle to reach it.
            return pending();
         }
      }
      return -1;
   }

   /** The glyph ids that TextPager.drawString gives for a text: what the label files hold. */
   static int[] ids(String text) {
      int[] ids = new int[text.length()];
      for (int i = 0; i < ids.length; ++i) {
         char ch = text.charAt(i);
         // Lower case maps to ch + 65 and the rest to ch + 67: 'a' is 162 and 'P' is 147. '_' is
         // 161, space 255 and newline 254.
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
