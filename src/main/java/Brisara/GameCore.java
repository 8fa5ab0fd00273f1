/*
 * Runs the game as a numbered state machine. Each frame, update folds the key codes buffered by
 * keyPressed and keyReleased into the keysHeld and keysPressed bitmasks. updateState then leaves
 * the current state, loads the pending one and runs its update routine in GameScreens, MainMenu or
 * Game, and that routine's return value picks the next state. paintState draws the ready state,
 * the two overlay halves, a blinking cheat marker and the screen fade. The constructor reads the
 * language count and demo key from application properties, loads the save and overlay image, and
 * sets state 1 as the first target.
 */
package Brisara;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends GameBase {
   /**
    * Set by pause and cleared by resume; while true, update only refreshes the screen size and
    * frame start.
    */
   private static boolean paused = false;
   public static GameCore instance;
   public static MainMidlet midlet2;
   private long lastFrameTime;
   /**
    * Number of the state whose update and paint routines run; it is 0 until the first transition
    * commits.
    */
   private static int currentState;
   /**
    * State waiting to be entered, or -1 when none is pending; the current state's update routine
    * overwrites it every frame.
    */
   private static int nextState;
   /**
    * Result of the last loader call; while false, no update or paint routine runs and the pending
    * loader is called again each frame.
    */
   private static boolean stateReady;
   public static int gameCounter = 0;
   /**
    * Milliseconds summed from frame deltas of unpaused frames; drives the blink of the cheat
    * marker.
    */
   private static int elapsedTime;
   private static boolean hasSave;
   /**
    * Bitmask of keys currently down, using the bit layout set in keyPressed.
    */
   public static int keysHeld;
   /**
    * Bitmask of keys that went down since the previous update; it is cleared at the end of every
    * updateState call, so each press shows for one update only.
    */
   public static int keysPressed;
   public static boolean showLeftOverlay;
   public static boolean showRightOverlay;
   /**
    * Holds both overlay halves side by side; paintState draws the left and right halves
    * separately.
    */
   public static Image overlayImage;
   /**
    * Bits collected by keyPressed between frames; update moves them into keysHeld and keysPressed
    * and then zeroes them.
    */
   private int pendingKeys;
   /**
    * Bits collected by keyReleased between frames and applied after the pending presses.
    */
   private int pendingKeyReleases;
   public static int screenWidth;
   public static int screenHeight;
   private static boolean vibrationEnabled;
   private long frameStartTime;
   private static boolean musicStopped = false;
   /**
    * Counts unpaused frames only.
    */
   public static int frameCount;
   public static TextPager view;
   /**
    * One row per label from the loaded language file, holding one int per byte in the range 0 to
    * 255.
    */
   public int[][] labels;
   public static boolean demoMode = false;
   public static int languageCount;
   public static int saveSlot;

   public static void startLoop() {
      canvas.startFrames(70, 1);
   }

   public static void stopLoop() {
      canvas.stopTimers();
   }

   public static void stopLoopAndSave() {
      canvas.stopTimers();
      SaveData.saveIfDirty();
   }

   public GameCore(MainMidlet app) {
      super(app);
      System.out.println("Game Top Level");
      instance = this;
      midlet2 = app;
      // Cache mode 0 is set before initGame loads the overlay image, so pack files are read into
      // memory. midlet2 is assigned just above because loadLanguageCount and isDemoVersion read
      // application properties through it.
      ResourceReader.setCacheMode(0);
      canvas.setFullScreenMode(true);
      SoundManager.initPlayers(1);
      loadLanguageCount();
      System.out.println("Game Top Level 2");
      initGame();
      demoMode = isDemoVersion();
      if (demoMode) {
         System.out.println("DEMO DEMO DEMO DEMO");
      }

      System.out.println("Game Top Level 3");
   }

   public final void update() {
      // The screen size is read again each frame, so the state routines and overlay positions
      // follow any change in canvas size.
      screenWidth = canvas.getWidth();
      screenHeight = canvas.getHeight();
      this.frameStartTime = System.currentTimeMillis();
      if (!paused) {
         int delta = this.getFrameDelta();
         elapsedTime += delta;
         // Presses are applied before releases, so a key pressed and released within one frame
         // still shows in keysPressed while keysHeld ends without it.
         if (this.pendingKeys != 0) {
            holdKeys(this.pendingKeys);
         }

         if (this.pendingKeyReleases != 0) {
            releaseKeys(this.pendingKeyReleases);
         }

         this.pendingKeys = 0;
         this.pendingKeyReleases = 0;
         updateState();
         // The frame start becomes lastFrameTime only after the state update, so getFrameDelta
         // measures from the start of the previous unpaused frame.
         this.lastFrameTime = this.frameStartTime;
         ++frameCount;
      }
   }

   public final void paint(Graphics g) {
      // Nothing is drawn while the exit state 255 is current or pending.
      if (nextState != 255 && currentState != 255) {
         paintState(g);
      }
   }

   // Soft keys and the navigation pad map to high bits, digit keys 0-9 to bits 0-9.
   public final void keyPressed(int keyCode) {
      switch(keyCode) {
      // Bits: -7 sets 18, -6 sets 17, -5 sets 16, -2 sets 15, -1 sets 14, -4 sets 13 and -3 sets
      // 12; any other code outside the digits, # and * is ignored.
      case -7:
         this.pendingKeys |= 262144;
         break;
      case -6:
         this.pendingKeys |= 131072;
         break;
      case -5:
         this.pendingKeys |= 65536;
         break;
      case -4:
         this.pendingKeys |= 8192;
         break;
      case -3:
         this.pendingKeys |= 4096;
         break;
      case -2:
         this.pendingKeys |= 32768;
         break;
      case -1:
         this.pendingKeys |= 16384;
         break;
      default:
         if (keyCode >= 48 && keyCode <= 57) {
            // Example: '5' (code 53) sets 1 << 5 = 32; '#' (35) takes bit 10 and '*' (42) takes bit
            // 11.
            this.pendingKeys |= 1 << keyCode - 48;
         } else if (keyCode == 35) {
            this.pendingKeys |= 1024;
         } else if (keyCode == 42) {
            this.pendingKeys |= 2048;
         }
      }

   }

   /**
    * Uses the same code-to-bit table as keyPressed, so releaseKeys clears exactly the bit that the
    * press set.
    */
   public final void keyReleased(int keyCode) {
      switch(keyCode) {
      case -7:
         this.pendingKeyReleases |= 262144;
         break;
      case -6:
         this.pendingKeyReleases |= 131072;
         break;
      case -5:
         this.pendingKeyReleases |= 65536;
         break;
      case -4:
         this.pendingKeyReleases |= 8192;
         break;
      case -3:
         this.pendingKeyReleases |= 4096;
         break;
      case -2:
         this.pendingKeyReleases |= 32768;
         break;
      case -1:
         this.pendingKeyReleases |= 16384;
         break;
      default:
         if (keyCode >= 48 && keyCode <= 57) {
            this.pendingKeyReleases |= 1 << keyCode - 48;
         } else if (keyCode == 35) {
            this.pendingKeyReleases |= 1024;
         } else if (keyCode == 42) {
            this.pendingKeyReleases |= 2048;
         }
      }

   }

   public final void resume() {
      if (paused) {
         paused = false;
         if (musicStopped) {
            // Only states 5, 6 and those above 12 restart music, by clearing player 0 and loading
            // and looping MIDI 118; in other states the stopped flag is simply dropped.
            if (currentState < 7 && currentState >= 5 || currentState > 12) {
               SoundManager.stopLoadedSound(0);
               SoundManager.releaseSound(0);
               SoundManager.loadMidi(118);
               SoundManager.playLoadedSound(0, true);
            }

            musicStopped = false;
         }

         // Keys are cleared so that a key held or released during the pause does not stay down.
         keysHeld = 0;
         keysPressed = 0;
      }

   }

   public final void pause() {
      paused = true;
      keysHeld = 0;
      keysPressed = 0;
      // In state 8 Game.pauseGame is called and musicStopped stays false, so resume never restarts
      // music there. Elsewhere player 0 is stopped only when it reports state 1, and only then may
      // resume restart it.
      if (currentState == 8) {
         SoundManager.stopLoadedSound(0);
         SoundManager.releaseSound(0);
         Game.pauseGame();
         musicStopped = false;
      } else {
         int soundState = SoundManager.getSoundState(0);
         if (soundState == 1) {
            SoundManager.stopLoadedSound(0);
            SoundManager.releaseSound(0);
            musicStopped = true;
         }
      }

   }

   private static void initGame() {
      // Without a save the data is reset and vibration is off; otherwise it follows the flag
      // stored in SaveData.data[2].
      hasSave = SaveData.load();
      if (!hasSave) {
         SaveData.resetData();
         setVibrationEnabled(false);
      } else if (SaveData.data[2] == 1) {
         setVibrationEnabled(true);
      } else {
         setVibrationEnabled(false);
      }

      // The overlay image is resource 266 in pack file 3, and both of its halves start hidden.
      overlayImage = loadResourceImage(266, 3);
      setOverlays(false, false);
      keysHeld = 0;
      keysPressed = 0;
      // State 1 is the first target, and updateState enters it on the first frame. view is created
      // here because loadLanguage calls setup on it.
      nextState = 1;
      GameScreens.stage = 0;
      view = new TextPager();
   }

   private static void holdKeys(int keys) {
      keysHeld |= keys;
      keysPressed |= keys;
   }

   private static void releaseKeys(int keys) {
      // keysPressed is left as it is, so a press within the same frame still counts.
      keysHeld &= ~keys;
   }

   // Leaves the current state, enters the next one once it is loaded, then updates it.
   private static void updateState() {
      // While a fade is running, no state is left or entered; only ScreenFade.update below still
      // runs.
      if (!ScreenFade.active && nextState != -1) {
         switch(currentState) {
         case 1:
            GameScreens.releaseCurrentImage();
            // Leaving state 1 for 2 becomes a move to 3 when a save exists. Leaving it for any
            // other state loads language 0 and then falls through to the break.
            if (nextState == 2) {
               if (hasSave) {
                  nextState = 3;
               }
               break;
            }

            instance.loadLanguage(0);
         case 4:
         case 255:
            break;
         case 2:
            GameScreens.releaseLanguageListImages();
            break;
         case 3:
            GameScreens.releaseBackground();
            break;
         case 5:
            GameScreens.releaseTitleImage();
            break;
         case 6:
            MainMenu.unload();
            break;
         case 7:
            Game.closeLoading();
            break;
         case 8:
            Game.closeInGame();
            // Game assets are unloaded only when state 8 leads to 6, 9 leads to 11 or 10 leads to
            // 12; other exits keep them loaded.
            if (nextState == 6) {
               Game.unloadAssets();
            }
            break;
         case 9:
            Game.closeLevelWon();
            if (nextState == 11) {
               Game.unloadAssets();
            }
            break;
         case 10:
            Game.closeLevelLost();
            if (nextState == 12) {
               Game.unloadAssets();
            }
            break;
         case 11:
            GameScreens.releaseScoreImage();
            break;
         case 12:
            GameScreens.releaseGameOverImages();
            break;
         default:
            GameScreens.leaveScene(currentState);
         }
      }

      if (!ScreenFade.active) {
         if (nextState != -1) {
            switch(nextState) {
            case 1:
               stateReady = GameScreens.loadLoadingScene();
               break;
            case 2:
               stateReady = GameScreens.loadLanguageList();
               break;
            case 3:
               stateReady = GameScreens.loadSoundQuestion();
               break;
            case 4:
               stateReady = GameScreens.loadProgress();
               break;
            case 5:
               stateReady = GameScreens.loadTitle();
               break;
            case 6:
               stateReady = MainMenu.load();
               break;
            case 7:
               stateReady = Game.restoreGame();
               break;
            case 8:
               stateReady = Game.initGame();
               break;
            case 9:
               stateReady = Game.startLevelWon();
               break;
            case 10:
               stateReady = Game.startLevelLost();
               break;
            case 11:
               stateReady = GameScreens.loadScore();
               break;
            case 12:
               stateReady = GameScreens.loadGameOver();
               break;
            case 255:
               // Exit releases all sound and ends the application; stateReady keeps its previous
               // value, so 255 can still be committed below.
               SoundManager.releaseAll();
               midlet2.exitApp();
               break;
            default:
               stateReady = GameScreens.enterScene(nextState);
            }

            // A loader that returns false is called again on the next frame; only a true result
            // commits the state and clears the pending marker.
            if (stateReady) {
               currentState = nextState;
               nextState = -1;
            }
         }

         // Each update routine returns the next state, and -1 means stay in the current one.
         if (stateReady) {
            switch(currentState) {
            case 1:
               nextState = GameScreens.updateLoading();
               break;
            case 2:
               nextState = GameScreens.updateLanguageList();
               break;
            case 3:
               nextState = GameScreens.updateSoundQuestion();
               break;
            case 4:
               nextState = GameScreens.updateProgress();
               break;
            case 5:
               nextState = GameScreens.updateTitle();
               break;
            case 6:
               nextState = MainMenu.updateMenu();
               break;
            case 7:
               nextState = Game.nextLoadStep();
               break;
            case 8:
               nextState = Game.updateFrame();
               break;
            case 9:
               nextState = Game.updateLevelWon();
               break;
            case 10:
               nextState = Game.updateLevelLost();
               break;
            case 11:
               nextState = GameScreens.updateScore();
               break;
            case 12:
               nextState = GameScreens.updateGameOver();
               break;
            case 255:
               break;
            default:
               nextState = GameScreens.handleSceneInput(currentState);
            }
         }
      }

      // keysPressed is cleared after every call, fade or not, so each press is seen by one update
      // only.
      ScreenFade.update();
      keysPressed = 0;
   }

   private static void paintState(Graphics g) {
      if (stateReady) {
         switch(currentState) {
         case 1:
            GameScreens.paintLoading(g);
            break;
         case 2:
            GameScreens.paintLanguageList(g);
            break;
         case 3:
            GameScreens.paintSoundQuestion(g);
            break;
         case 4:
            GameScreens.paintProgress(g);
            break;
         case 5:
            GameScreens.paintTitle(g);
            break;
         case 6:
            MainMenu.paintMenu(g);
            break;
         case 7:
            Game.drawLoading(g);
            break;
         case 8:
            Game.paint(g);
            break;
         case 9:
            Game.drawLevelWon(g);
            break;
         case 10:
            Game.drawLevelLost(g);
            break;
         case 11:
            GameScreens.paintScore(g);
            break;
         case 12:
            GameScreens.paintGameOver(g);
         case 255:
            break;
         default:
            GameScreens.paintScene(g, currentState);
         }

         if (showLeftOverlay) {
            // Both halves use anchor 20, which is TOP|LEFT, on the bottom edge. Example: an 80x20
            // image on a 240x320 screen draws source (0,0,40,20) at (0,300) on the left and source
            // (40,0,40,20) at (200,300) on the right.
            ClippedImageDraw.drawClipped(g, overlayImage, 0, 0, overlayImage.getWidth() / 2, overlayImage.getHeight(), 0, 0, screenHeight - overlayImage.getHeight(), 20);
         }

         if (showRightOverlay) {
            ClippedImageDraw.drawClipped(g, overlayImage, overlayImage.getWidth() / 2, 0, overlayImage.getWidth() / 2, overlayImage.getHeight(), 0, screenWidth - overlayImage.getWidth() / 2, screenHeight - overlayImage.getHeight(), 20);
         }

         // The marker shows in odd seconds of elapsedTime: 3200 ms gives 3 and draws it, while
         // 2500 ms gives 2 and hides it. Anchor 17 centers it at the top.
         if (MainMenu.codeEntered && (elapsedTime / 1000 & 1) == 1) {
            g.setColor(255, 0, 0);
            g.drawString("Cheat", screenWidth / 2, 0, 17);
         }

         // The fade is drawn last so it covers the state and the overlays.
         ScreenFade.render(g);
      }
   }

   public static Image loadResourceImage(int id, int file) {
      return ResourceReader.loadImage(id, file);
   }

   // Retries up to ten times, collecting garbage after each failure.
   public static Image loadImageFile(String path) {
      for(int attempt = 0; attempt < 10; ++attempt) {
         try {
            Image image = Image.createImage(path);
            return image;
         } catch (Throwable e) {
            System.gc();
         }
      }

      // Returns null after ten failed attempts, so callers must handle a missing image.
      return null;
   }

   public static boolean isVibrationEnabled() {
      return vibrationEnabled;
   }

   public static void setVibrationEnabled(boolean enabled) {
      // The flag is handed to SoundManager and mirrored into SaveData.data[2], so initGame restores
      // it on the next launch.
      vibrationEnabled = enabled;
      SoundManager.setVibrationEnabled(enabled);
      if (enabled) {
         SaveData.data[2] = 1;
      } else {
         SaveData.data[2] = 0;
      }

   }

   public static void vibrate(int duration) {
      if (vibrationEnabled) {
         SoundManager.vibrate(duration);
      }

   }

   public static void setOverlays(boolean left, boolean right) {
      showLeftOverlay = left;
      showRightOverlay = right;
   }

   public static boolean isMusicEnabled() {
      return SoundManager.isEnabled();
   }

   public static void setMusicEnabled(boolean enabled) {
      SoundManager.setEnabled(enabled);
      // The volume is reset to 100 on every call, whether music is being enabled or disabled.
      SoundManager.setVolume(100);
   }

   public static int getElapsedTime() {
      return elapsedTime;
   }

   private int getFrameDelta() {
      // Zero on the first frame, while lastFrameTime is still 0; otherwise the milliseconds since
      // the last unpaused frame start, cast to int.
      return this.lastFrameTime != 0L ? (int)(this.frameStartTime - this.lastFrameTime) : 0;
   }

   public final int[] getLabel(int index) {
      // Returns the stored row itself and throws if no language is loaded or the index is out of
      // range.
      return this.labels[index];
   }

   public final void loadLanguage(int index) {
      // Needs view, which initGame creates; it is set up with the current screen size before the
      // labels of /LG<index>.bin are read.
      view.setup(265, 260, screenWidth, screenHeight);
      this.loadLabels(index);
   }

   // Reads a resource prefixed with its big-endian 32-bit length.
   private byte[] readResource(String path) {
      InputStream in = this.getClass().getResourceAsStream(path);

      try {
         int byte0 = in.read() << 24;
         int byte1 = in.read() << 16;
         int byte2 = in.read() << 8;
         int byte3 = in.read();
         // Example: header bytes 00 00 01 2C give 256 + 44 = 300, so 300 bytes are read after
         // them.
         int size = byte0 + byte1 + byte2 + byte3;
         byte[] data = new byte[size];
         new DataInputStream(in).readFully(data);
         in.close();
         return data;
      } catch (Exception e) {
         // Any exception is printed and turns into a null result.
         e.printStackTrace();
         return null;
      }
   }

   private void loadLabels(int index) {
      System.out.println("LAbel 0");
      // The old rows are dropped before the new file is read, so both sets are not held at the
      // same time.
      if (this.labels != null) {
         int count = this.labels.length;

         for(int i = 0; i < count; ++i) {
            this.labels[i] = null;
         }

         this.labels = null;
      }

      byte[] data = this.readResource("/LG" + index + ".bin");
      // Byte 0 is skipped, and bytes 1 and 2 give the label count big-endian, so 01 2C means 300
      // labels. Each label then follows as a 2-byte length and that many bytes.
      int labelCount = (data[1] & 255) << 8 | data[2] & 255;
      System.out.println("Labels = " + labelCount);
      this.labels = new int[labelCount][];
      int pos = 3;

      for(int label = 0; label < labelCount; ++label) {
         int length = data[pos++] << 8 | data[pos++] & 255;
         this.labels[label] = new int[length];

         for(int j = 0; j < length; ++j) {
            int value;
            // Java bytes are signed, so 256 is added to negative values: a byte of -23 is stored
            // as 233.
            if ((value = data[pos++]) < 0) {
               value += 256;
            }

            this.labels[label][j] = value;
         }
      }

   }

   public static byte[] loadGameData() {
      byte[] data;
      // Returns null when the GameData store is missing, empty or unreadable.
      return data = RecordStoreUtil.loadRecord("GameData");
   }

   public static boolean saveGameData(byte[] data) {
      // The first save creates the store with a zeroed record of the same length, and then record
      // 1 is overwritten. The result of saveRecord is not checked, so true is returned in every
      // case.
      if (!RecordStoreUtil.storeExists("GameData")) {
         RecordStoreUtil.createStore("GameData", data.length);
      }

      RecordStoreUtil.saveRecord("GameData", data);
      return true;
   }

   private static boolean isDemoVersion() {
      // Demo mode applies unless IP4U-key parses to 1234. A missing or non-numeric property makes
      // Integer.parseInt throw NumberFormatException out of the constructor.
      int key = Integer.parseInt(midlet2.getAppProperty("IP4U-key"));
      System.out.println("Key = " + key);
      return key != 1234;
   }

   private static void loadLanguageCount() {
      // LG-key is parsed the same way and gives the number of languages.
      languageCount = Integer.parseInt(midlet2.getAppProperty("LG-key"));
      System.out.println("Nb langues = " + languageCount);
   }
}
