/*
 * Checks the game end to end, one behaviour a test, through the single game that Play.start
 * launches in the headless host and then steps frame by frame. Play turns key presses into frames,
 * reads the state machine's current and pending state by reflection, and brings the game to the
 * main menu (state 6) or into a level (state 8) before each test. Every test shares the same
 * static game, save data and sound state. Tests that need a full game switch demoMode off and
 * restore it in finally, so later tests still see the demo that the JAD starts.
 */
package Brisara;

import static Brisara.Play.DOWN;
import static Brisara.Play.FIRE;
import static Brisara.Play.LEFT;
import static Brisara.Play.LEFT_SOFT;
import static Brisara.Play.RIGHT;
import static Brisara.Play.RIGHT_SOFT;
import static Brisara.Play.UP;
import static Brisara.Play.frame;
import static Brisara.Play.frames;
import static Brisara.Play.ids;
import static Brisara.Play.key;
import static Brisara.Play.keys;
import static Brisara.Play.state;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job, through the game that MainMidlet starts in the headless host. */
public class GameTest {
   /**
    * Indexed by language, as SaveData.data[1] holds it; Play.ids turns a text into the glyph ids
    * that getLabel and gameLabels return, so these compare with labels directly.
    */
   private static final String[] PLAY = {"Play", "Jouer"};
   private static final String[] LEVEL_COMPLETE = {"Level complete!", "Niveau termine !"};

   /**
    * Only the first call of Play.start starts the game; later calls return at once, so this class
    * and LevelDataTest share one game.
    */
   @BeforeClass
   public static void start() throws Exception {
      Play.start();
   }

   @Test
   public void startsFromTheJadAsTheDemo() {
      assertSame(MainMidlet.midlet, GameCore.midlet2);
      assertSame(GameCore.instance, GameView.getEngine(GameCore.canvas));
      assertTrue(Play.loopStarted);
      assertEquals(2, GameCore.languageCount);
      assertTrue(GameCore.demoMode);
   }

   @Test
   public void firstStartShowsSplashLanguagesSoundQuestionTitleThenMenu() {
      // The language choice (2) and the sound question (3) come before the title (5); Play.start
      // answered them with the second language and sound on, and the title music's state then read
      // 1.
      assertEquals(Arrays.asList("splash 0", "splash 1", "splash 2", "2", "3", "5", "6"), Play.firstStart);
      assertEquals(1, Play.titleMusic);
   }

   @Test
   public void languageIsChosenFirstThenChangedFromTheMenuAndThePauseOptions() throws Exception {
      // Play.start pressed DOWN before FIRE on the language page, so the second language, index 1,
      // was saved and the menu's first row read Jouer.
      assertEquals(1, Play.firstLanguage);
      assertArrayEquals(ids(PLAY[1]), Play.firstPlayLabel);

      Play.menu();
      int language = SaveData.data[1];
      // DOWN three times and FIRE open the options page; the next keys reach the language choice
      // and pick the other row. With two languages, 1 - language is the other one, and menu label
      // 39 reloads in it.
      keys(DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE, DOWN, FIRE);
      assertEquals(1 - language, SaveData.data[1]);
      assertArrayEquals(ids(PLAY[1 - language]), GameCore.instance.getLabel(39));

      Play.play(0);
      // In a level the right soft key opens the pause menu, where the same keys reach the language
      // choice; the level-complete text in gameLabels[0] follows the switch too.
      keys(RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE, DOWN, FIRE);
      frame();
      assertEquals(language, SaveData.data[1]);
      assertArrayEquals(ids(PLAY[language]), GameCore.instance.getLabel(39));
      assertArrayEquals(ids(LEVEL_COMPLETE[language]), Game.gameLabels[0]);
   }

   @Test
   public void soundAndVibrationAreToggledFromBothOptionPages() throws Exception {
      Play.menu();
      GameCore.setMusicEnabled(true);
      GameCore.setVibrationEnabled(true);
      // The options page's first row toggles music; turning it off leaves sound 0 in state 5.
      keys(DOWN, DOWN, DOWN, FIRE);
      key(FIRE);
      assertFalse(GameCore.isMusicEnabled());
      assertEquals(5, SoundManager.getSoundState(0));
      // With music off, playing effect 122 leaves sound 0 in state 0 rather than 1, the state it
      // takes once music is on again.
      Game.playEffect(122);
      assertEquals(0, SoundManager.getSoundState(0));
      SoundManager.releaseSound(0);
      key(FIRE);
      assertTrue(GameCore.isMusicEnabled());
      assertEquals(1, SoundManager.getSoundState(0));

      // Play counts each vibrate call that reaches the device: with vibration off GameCore.vibrate
      // adds none, and switching it on vibrates once and saves 1 in byte 2.
      int vibrations = Play.vibrations;
      keys(DOWN, FIRE);
      assertFalse(GameCore.isVibrationEnabled());
      assertEquals(0, SaveData.data[2]);
      GameCore.vibrate(500);
      assertEquals(vibrations, Play.vibrations);
      key(FIRE);
      assertEquals(1, SaveData.data[2]);
      assertEquals(vibrations + 1, Play.vibrations);

      Play.play(0);
      // The pause menu's options toggle the same settings: FIRE opens them and turns music off,
      // the next FIRE turns it back on, then DOWN and two FIREs turn vibration off and on, the
      // second vibration since the count was taken.
      keys(RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE, FIRE);
      assertFalse(GameCore.isMusicEnabled());
      keys(FIRE, DOWN, FIRE);
      assertTrue(GameCore.isMusicEnabled());
      assertFalse(GameCore.isVibrationEnabled());
      key(FIRE);
      assertTrue(GameCore.isVibrationEnabled());
      assertEquals(vibrations + 2, Play.vibrations);
   }

   @Test
   public void classicCursorStopsAtTheEdgesAndPipesAreLaidByTheRules() throws Exception {
      Play.play(0);
      // More presses than the board needs: the cursor stays within columns 0 to 6 and rows 0 to 8
      // of the 7 by 9 board.
      keys(LEFT, LEFT, LEFT, LEFT);
      assertEquals(0, Game.cursorCol);
      keys(UP, UP, UP, UP, UP);
      assertEquals(0, Game.cursorRow);
      keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
      assertEquals(6, Game.cursorCol);
      for (int i = 0; i < 9; ++i) {
         key(DOWN);
      }
      assertEquals(8, Game.cursorRow);

      // a straight pipe at the start's exit is connected; a crossways one laid over it is not
      int[] exit = Play.startExit();
      // The exit lies on the start's row when the water leaves sideways, where pipe 0 is the
      // straight that connects; otherwise pipe 1. The queue's second pipe is set to the other
      // straight so that the next lay crosses it.
      boolean across = Game.startPos[1] == exit[1];
      Game.nextPipe = across ? 0 : 1;
      Game.pipeSequence[1] = across ? 1 : 0;
      Play.lay(exit[0], exit[1]);
      assertEquals(across ? 0 : 1, Game.cells[exit[0]][exit[1]].pieceType);
      assertEquals(1, Game.pipesPlaced);
      assertEquals(1, Game.connectedCount);
      // In the classic mode the counter reads connected/target.
      assertEquals("1/" + Game.connectTarget, Game.connectedText);
      // Laying on a filled cell replaces its pipe and still counts as a laid pipe, so pipesPlaced
      // is 2 while the connected count drops to 0.
      Play.lay(exit[0], exit[1]);
      assertEquals(across ? 1 : 0, Game.cells[exit[0]][exit[1]].pieceType);
      assertEquals(2, Game.pipesPlaced);
      assertEquals(0, Game.connectedCount);

      int start = Game.startCell.pieceType;
      int end = Game.endCell.pieceType;
      // Fire on the start or end piece changes nothing, and a tile set to -1 in the tile map takes
      // no pipe; pipesPlaced stays at 2 through all three.
      Play.lay(Game.startPos[0], Game.startPos[1]);
      Play.lay(Game.endPos[0], Game.endPos[1]);
      assertEquals(start, Game.cells[Game.startPos[0]][Game.startPos[1]].pieceType);
      assertEquals(end, Game.cells[Game.endPos[0]][Game.endPos[1]].pieceType);
      int[] free = Play.freeCell();
      Game.tileMap[free[0] * 9 + free[1]] = -1;
      Play.lay(free[0], free[1]);
      assertNull(Game.cells[free[0]][free[1]]);
      assertEquals(2, Game.pipesPlaced);
   }

   @Test
   public void classicTimerLetsTheWaterFlowAtZeroOrAtOnceOnTheLeftSoftKey() throws Exception {
      Play.play(0);
      int time = Game.timeLeft;
      // secondPasses moves the clock's last second back by 1000 ms, so the next frame takes one
      // second off timeLeft.
      Play.secondPasses();
      assertEquals(time - 1, Game.timeLeft);
      Game.timeLeft = 1;
      Play.secondPasses();
      assertEquals(0, Game.timeLeft);
      // At zero the water starts; if no pipe meets the start's exit it leaks from the start, hence
      // either flag may be set.
      assertTrue(Game.waterFlowing || Game.leakedFromStart);

      Play.play(0);
      // The left soft key starts the water while time is still left.
      key(LEFT_SOFT);
      assertTrue(Game.timeLeft > 0);
      assertTrue(Game.waterFlowing || Game.leakedFromStart);
   }

   @Test
   public void againstTheClockGivesLessTimeEachLevelAndASecondForEachFilledPipe() throws Exception {
      // Continues a mode 1 game at level 3 with no score: the clock starts at 45 seconds, and the
      // counter shows only the connected count, with no target.
      Play.resume(1, 3, 0);
      assertEquals(1, Game.gameMode);
      assertEquals(45, Game.timeLeft);
      assertEquals("0", Game.connectedText);
      Play.layStraightAtStart();
      assertEquals("1", Game.connectedText);
      int time = Game.timeLeft;
      key(LEFT_SOFT);
      // totalScore leaves 0 when the water fills the first pipe, which also adds a second to the
      // clock.
      while (Game.totalScore == 0) {
         frame();
      }
      assertEquals(time + 1, Game.timeLeft);

      // At level 10 the clock starts at 20 seconds, less than the 45 of level 3.
      Play.resume(1, 10, 0);
      assertEquals(20, Game.timeLeft);
   }

   @Test
   public void puzzleQueuesTheLevelsOwnPipesAndTakesBackAReplacedOne() throws Exception {
      // In puzzle mode (2) the queue holds the level's own pipes, one for each connection needed,
      // and a passing second takes nothing off the clock.
      Play.play(2);
      assertEquals(2, Game.gameMode);
      assertEquals(Game.connectTarget, Game.pipeSequence.length);
      int time = Game.timeLeft;
      Play.secondPasses();
      assertEquals(time, Game.timeLeft);

      int[] free = Play.freeCell();
      int first = Game.nextPipe;
      int second = Game.pipeSequence[1];
      // Laying twice on one free cell puts the second pipe there and returns the first to the
      // front of the queue: one pipe counts as laid and the queue keeps its length.
      Play.lay(free[0], free[1]);
      Play.lay(free[0], free[1]);
      assertEquals(second, Game.cells[free[0]][free[1]].pieceType);
      assertEquals(1, Game.pipesPlaced);
      assertEquals(first, Game.nextPipe);
      assertEquals(Game.connectTarget, Game.pipeSequence.length);
   }

   @Test
   public void completedLevelAddsItsBonusThenOpensTheNextLevelOrTheFinalScore() throws Exception {
      // Off demo mode, so that a completed level leads to the next one rather than to the demo's
      // closing page.
      GameCore.demoMode = false;
      try {
         // Bytes 100 to 105 of the save are zeroed before the game; the checks below expect this
         // game's score and level to be stored as the mode's record.
         Arrays.fill(SaveData.data, 100, 106, (byte)0);
         Play.play(0);
         // solveAndLay fills the level's path with its record's pipes; the time left when the
         // water starts sets the bonus.
         int pipes = Play.solveAndLay();
         int time = Game.timeLeft;
         key(LEFT_SOFT);
         assertEquals(9, Play.runUntilChange(5000));
         Play.settle();
         assertEquals(9, state());
         // each filled pipe scores 10, and so does the end piece
         assertEquals(10 * (pipes + 1), Game.totalScore);
         // The bonus is 100 plus 10 for each second left: with 5 pipes and 30 seconds, 60 points,
         // then a bonus of 400, so 460 in all once the next level opens.
         assertEquals(100 + time * 10, Game.bonusScore);
         key(FIRE);
         assertEquals(8, state());
         assertEquals(1, Game.level);
         assertEquals(10 * (pipes + 1) + 100 + time * 10, Game.totalScore);

         Play.skipOpening();
         Play.solveAndLay();
         key(LEFT_SOFT);
         assertEquals(9, Play.runUntilChange(5000));
         Play.settle();
         // Level 40 set before leaving the complete screen makes FIRE open the final score (11)
         // instead of the next level, storing the score and level 40 as mode 0's record; the next
         // FIRE returns to the menu.
         Game.level = 40;
         key(FIRE);
         assertEquals(11, state());
         assertEquals(40, Game.level);
         assertEquals(Game.totalScore, SaveData.readRecordInt(0));
         assertEquals(40, SaveData.readRecordShort(0));
         key(FIRE);
         assertEquals(6, state());
      } finally {
         GameCore.demoMode = true;
      }
   }

   @Test
   public void leakEndsTheGameWithItsScoreAndRecordAndClearsTheSave() throws Exception {
      GameCore.demoMode = false;
      try {
         GameCore.setVibrationEnabled(true);
         Arrays.fill(SaveData.data, 100, 106, (byte)0);
         Play.play(0);
         // Starting the game marks mode 0's save in byte 200.
         assertEquals(1, SaveData.data[200]);
         // One straight pipe at the start and nothing after it: the water leaks (state 10), the
         // phone vibrates once and the filled pipe scores 10.
         Play.layStraightAtStart();
         int vibrations = Play.vibrations;
         key(LEFT_SOFT);
         assertEquals(10, Play.runUntilChange(5000));
         assertEquals(vibrations + 1, Play.vibrations);
         assertEquals(10, Game.totalScore);
         Play.settle();
         // The leak leads on its own to game over (12), which clears the save mark and stores 10
         // as the new record.
         assertEquals(12, Play.runUntilChange(100));
         Play.settle();
         assertEquals(0, SaveData.data[200]);
         assertTrue(GameScreens.hasNewRecord);
         assertEquals(10, SaveData.readRecordInt(0));
         // The game-over screen gets 31 frames, the wait skipOpening gives a level's opening,
         // before FIRE returns to the menu.
         frames(31);
         key(FIRE);
         assertEquals(6, state());
      } finally {
         GameCore.demoMode = true;
      }
   }

   @Test
   public void highScoresShowTheBestScoreAndLevelOfEachMode() throws Exception {
      Play.menu();
      // Mode 1's record becomes 4321 at level 6; the second menu row opens the high-score screen
      // (13).
      SaveData.updateRecordIfHigher(1, 6, 4321);
      keys(DOWN, FIRE);
      assertEquals(13, state());
      String[] lines = (String[])Play.screenField("infoLines");
      assertEquals("" + SaveData.readRecordInt(0), lines[0]);
      assertEquals("4321", lines[1]);
      assertEquals("[7]", lines[4]);
      key(RIGHT_SOFT);
      assertEquals(6, state());
   }

   @Test
   public void eachLevelStartSavesAndContinueOrNewGameUseTheSave() throws Exception {
      Play.menu();
      // With byte 6 at 0, starting mode 0 passes through state 19 first; the level then opens with
      // byte 200 set and a save of level 0 and score 0.
      SaveData.data[6] = 0;
      SaveData.data[200] = 0;
      keys(FIRE, FIRE);
      assertEquals(19, state());
      key(FIRE);
      Play.waitFor(8, null);
      assertEquals(1, SaveData.data[200]);
      assertEquals(0, SaveData.readRecordShort(3));
      assertEquals(0, SaveData.readRecordInt(3));

      Play.menu();
      // With a saved game the same keys reach menu node 5, whose first row continues at the saved
      // level 4 and score 1230.
      SaveData.saveGame(4, 1230, 0);
      keys(FIRE, FIRE);
      assertEquals(5, MainMenu.currentNode);
      key(FIRE);
      Play.waitFor(8, null);
      assertEquals(4, Game.level);
      assertEquals(1230, Game.totalScore);

      Play.menu();
      // Its second row leads to node 6, whose second row starts over at level 0 with no score and
      // resets the saved level.
      keys(FIRE, FIRE, DOWN, FIRE);
      assertEquals(6, MainMenu.currentNode);
      keys(DOWN, FIRE);
      Play.waitFor(8, null);
      assertEquals(0, Game.level);
      assertEquals(0, Game.totalScore);
      assertEquals(0, SaveData.readRecordShort(3));
   }

   @Test
   public void pauseMenuResumesShowsHelpAndOptionsAndLeavesAfterAYes() throws Exception {
      Play.play(0);
      // The right soft key pauses, and FIRE on the pause menu's first row resumes.
      key(RIGHT_SOFT);
      assertTrue(Game.paused);
      key(FIRE);
      assertFalse(Game.paused);

      keys(RIGHT_SOFT, DOWN, DOWN, FIRE, FIRE);
      assertEquals(5, Game.menuState);
      assertTrue(TextPager.lines.length > 16);
      keys(DOWN, DOWN);
      assertEquals(2, TextPager.topLine);
      keys(UP, UP, UP);
      assertEquals(0, TextPager.topLine);
      // From help the keys reach the pause options (menuState 2), then the quit question (4),
      // whose first row returns to play; on a later visit its second row leaves for the main menu.
      keys(RIGHT_SOFT, RIGHT_SOFT, DOWN, FIRE);
      assertEquals(2, Game.menuState);
      keys(RIGHT_SOFT, DOWN, FIRE);
      assertEquals(4, Game.menuState);
      key(FIRE);
      assertEquals(0, Game.menuState);
      assertEquals(8, state());
      keys(UP, UP, UP, FIRE, DOWN, FIRE);
      assertEquals(6, state());

      GameCore.setMusicEnabled(true);
      Play.play(0);
      // Hiding the canvas pauses a level; on the menu it puts the music in state 5, as turning
      // music off does, and showing the canvas again brings back state 1.
      GameCore.canvas.hideNotify();
      assertTrue(Game.paused);
      GameCore.canvas.showNotify();
      Play.menu();
      assertEquals(1, SoundManager.getSoundState(0));
      GameCore.canvas.hideNotify();
      assertEquals(5, SoundManager.getSoundState(0));
      GameCore.canvas.showNotify();
      assertEquals(1, SoundManager.getSoundState(0));
   }

   @Test
   public void helpInformationAndAboutPagesScrollTheirText() throws Exception {
      Play.menu();
      // The fifth row and FIRE lead to node 7, whose first row opens help (state 18); the right
      // soft key returns to that node.
      keys(DOWN, DOWN, DOWN, DOWN, FIRE, FIRE);
      assertEquals(18, state());
      assertTrue(TextPager.lines.length > 13);
      keys(DOWN, DOWN, UP);
      assertEquals(1, TextPager.topLine);
      keys(UP, UP);
      assertEquals(0, TextPager.topLine);
      key(RIGHT_SOFT);
      assertEquals(6, state());
      assertEquals(7, MainMenu.currentNode);

      Play.menu();
      // The third row opens the information page (15); two UPs from the first row reach About
      // (16), and the JAD's MIDlet-Version reads 1.0.0 in this host.
      keys(DOWN, DOWN, FIRE);
      assertEquals(15, state());
      assertNotNull(TextPager.lines);
      key(RIGHT_SOFT);

      Play.menu();
      keys(UP, UP, FIRE);
      assertEquals(16, state());
      assertTrue(TextPager.lines.length > 3);
      assertEquals("1.0.0", GameCore.midlet2.getAppProperty("MIDlet-Version"));
      key(RIGHT_SOFT);
      assertEquals(6, state());
   }

   @Test
   public void exitSavesAndTheNextStartFindsLanguageVibrationRecordsAndSaves() throws Exception {
      Play.menu();
      GameCore.setVibrationEnabled(true);
      SaveData.saveGame(2, 340, 1);
      SaveData.updateRecordIfHigher(2, 8, 5550);
      byte[] before = SaveData.data.clone();
      MainMidlet first = MainMidlet.midlet;
      // UP from the first row reaches exit, and DOWN then FIRE confirms: the state becomes 255 and
      // the GameData record holds the save as it stood.
      keys(UP, FIRE, DOWN, FIRE);
      assertEquals(255, state());
      // a released player's last event still reaches the listener after the exit
      Player closed = Manager.createPlayer(new ByteArrayInputStream(ResourceReader.loadBytes(118)), "audio/midi");
      closed.close();
      new SoundManager().playerUpdate(closed, PlayerListener.CLOSED, null);
      // The host's current MIDlet is no longer the one that exited.
      assertNotSame(first, MIDletBridge.getCurrentMIDlet());
      assertArrayEquals(before, RecordStoreUtil.loadRecord("GameData"));

      // A second start, with the save dropped and vibration off, so that both must come back from
      // the record.
      GameCore.setVibrationEnabled(false);
      SaveData.data = null;
      new MainMidlet().startApp();
      Play.takeOver();
      assertTrue(Play.loopStarted);
      assertArrayEquals(before, SaveData.data);
      assertTrue(GameCore.isVibrationEnabled());
      List<String> screens = new ArrayList<String>();
      // The language was chosen before, so this start skips state 2: splash, then the sound
      // question, and two FIREs reach the menu.
      Play.waitFor(3, screens);
      assertEquals(Arrays.asList("splash 0", "splash 1", "splash 2", "3"), screens);
      keys(FIRE, FIRE);
      assertEquals(6, state());
   }

   @Test
   public void demoShowsItsLineAndEndsOnItsClosingPageAfterALevelOrAGameOver() throws Exception {
      // The demo paints its line on the menu, so its pixels differ from the full game's.
      assertTrue(GameCore.demoMode);
      Play.menu();
      int[] demo = Play.pixels();
      GameCore.demoMode = false;
      int[] full = Play.pixels();
      GameCore.demoMode = true;
      assertFalse(Arrays.equals(demo, full));

      // In the demo a completed level ends on the closing page (17), which ignores FIRE and leaves
      // on the left soft key.
      Play.play(0);
      Play.solveAndLay();
      key(LEFT_SOFT);
      assertEquals(9, Play.runUntilChange(5000));
      Play.settle();
      key(FIRE);
      assertEquals(17, state());
      key(FIRE);
      assertEquals(17, state());
      key(LEFT_SOFT);
      assertEquals(6, state());

      // Starting the water with no pipe laid leaks (10), then game over (12), which after 21
      // frames and FIRE also ends on the closing page.
      Play.play(0);
      key(LEFT_SOFT);
      assertEquals(10, Play.runUntilChange(5000));
      Play.settle();
      Play.waitFor(12, null);
      frames(21);
      key(FIRE);
      assertEquals(17, state());
      key(LEFT_SOFT);
      assertEquals(6, state());
   }

   @Test
   public void cheatCodeShowsTheBlinkingLabelUntilZero() throws Exception {
      Play.menu();
      // Typing 1, 2, 3 on the menu enters the code; redAtTheTop waits for an odd second, when the
      // blinking label shows red in the top 14 rows, and 0 clears the code and the label.
      keys('1', '2', '3');
      assertTrue(MainMenu.codeEntered);
      assertTrue(Play.redAtTheTop());
      key('0');
      assertFalse(MainMenu.codeEntered);
      assertFalse(Play.redAtTheTop());
   }
}
