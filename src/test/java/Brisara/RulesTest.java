/*
 * Checks the game's rules through its static state: water flow through pipes, branches and
 * crosses, leaks, level solvability, save records, text wrapping and scrolling, clipped image
 * drawing, resource lookup by id, menu keys and fades. Every test works on shared static fields in
 * Game, Board, TextPager, SaveData and MainMenu, so each one first sets up the state it reads.
 * Board.level builds a level, Board.put places pipes, and Board.flow runs the water. In these
 * tests a full path returns 9 and a leak returns 10.
 */
package Brisara;

import static Brisara.Play.DOWN;
import static Brisara.Play.FIRE;
import static Brisara.Play.RIGHT_SOFT;
import static Brisara.Play.UP;
import static Brisara.Play.frame;
import static Brisara.Play.ids;
import static Brisara.Play.key;
import static Brisara.Play.keys;
import static Brisara.Play.state;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest {
   /**
    * Runs once before any test. JUnit 4 does not fix the order of the tests, so no test may depend
    * on another having run first.
    */
   @BeforeClass
   public static void start() throws Exception {
      Play.start();
   }

   /**
    * Builds a tile map of 63 bytes, all set to 1, used as the empty board in the flow tests.
    */
   private static byte[] open() {
      byte[] tiles = new byte[63];
      Arrays.fill(tiles, (byte)1);
      return tiles;
   }

   /**
    * Sets the game mode before Board.level, then builds a level on the open map. The trailing
    * pipes are the pipe sequence, and Board.put's first argument selects from them.
    */
   private static void level(int col, int row, int startType, int endCol, int endRow, int endType, int... pipes) {
      Game.gameMode = 2;
      Board.level(new int[] {col, row}, startType, new int[] {endCol, endRow}, endType, open(), pipes);
   }

   @Test
   public void waterTurnsInBendsAndOneWayPipesPassOneDirectionOnly() {
      // right from (0,0), down in a bend, right in another, into an end entered moving right
      level(0, 0, 21, 2, 1, 25, 2, 5);
      Board.put(2, 1, 0);
      Board.put(5, 1, 1);
      // The bends carry the water into the end, so flow reports 9.
      assertEquals(9, Board.flow());

      level(0, 0, 21, 2, 0, 25, 6);
      Board.put(6, 1, 0);
      assertEquals(9, Board.flow());
      level(0, 0, 21, 2, 0, 25, 7);
      Board.put(7, 1, 0);
      // Pipe 7 in the same cell as pipe 6 turns a 9 into a 10, and the start is flagged as
      // leaking.
      assertEquals(10, Board.flow());
      assertTrue(Game.leakedFromStart);
      level(0, 2, 19, 0, 0, 23, 8);
      Board.put(8, 0, 1);
      assertEquals(10, Board.flow());
   }

   @Test
   public void crossIsFilledAcrossThenDown() {
      // across the cross at (2,1), round three bends, then up through it into the end at (2,0)
      level(0, 1, 21, 2, 0, 23, 0, 10, 2, 3, 5);
      Board.put(0, 1, 1);
      Board.put(10, 2, 1);
      Board.put(2, 3, 1);
      Board.put(3, 3, 2);
      Board.put(5, 2, 2);
      assertEquals(9, Board.flow());
      // After the second crossing, the cross cell holds these direction values, recorded from its
      // two passes.
      assertEquals(4, Game.cells[2][1].pendingDir);
      assertEquals(2, Game.cells[2][1].blockedDir);
   }

   @Test
   public void branchPipeTakesTheFirstWayOnOfRightLeftDownUp() {
      // entered from the left with pipes to its right and below: right first
      level(0, 1, 21, 6, 8, 26, 16, 0, 1);
      Board.put(16, 1, 1);
      Board.put(0, 2, 1);
      Board.put(1, 1, 2);
      assertEquals(10, Board.flow());
      // Right wins over down, so the cell to the right fills and the one below stays idle.
      assertFalse(Game.cells[2][1].isIdle);
      assertTrue(Game.cells[1][2].isIdle);
      // no pipe to the right: down
      level(0, 1, 21, 6, 8, 26, 16, 1);
      Board.put(16, 1, 1);
      Board.put(1, 1, 2);
      assertEquals(10, Board.flow());
      assertFalse(Game.cells[1][2].isIdle);
      // entered from above, a branch open to the left and below takes the left
      level(1, 0, 20, 6, 8, 26, 13, 0, 1);
      Board.put(13, 1, 1);
      Board.put(0, 0, 1);
      Board.put(1, 1, 2);
      assertEquals(10, Board.flow());
      assertFalse(Game.cells[0][1].isIdle);
      assertTrue(Game.cells[1][2].isIdle);
      // with no way on, the water stops in the branch and leaks
      level(0, 1, 21, 6, 8, 26, 16);
      Board.put(16, 1, 1);
      assertEquals(10, Board.flow());
      // With no way on, the branch cell stops after this many move steps and the leak flag is
      // raised.
      assertEquals(3, Game.cells[1][1].moveSteps);
      assertTrue(Game.waterLeaking);
   }

   @Test
   public void waterLeaksOffTheBoardsEdge() {
      level(5, 0, 21, 0, 8, 26, 0);
      Board.put(0, 6, 0);
      assertEquals(10, Board.flow());
      assertTrue(Game.waterLeaking);
      // The water's position ends one step past the last pipe at x 6, still moving right.
      assertEquals(6, Game.curX);
      assertEquals(1, Game.flowDx);
   }

   @Test
   public void dryRunCountsTheConnectedPipesButNotTheEndPiece() throws Exception {
      // setAccessible lets the test call flowWater whatever its access modifier is.
      Method flowWater = Game.class.getDeclaredMethod("flowWater");
      flowWater.setAccessible(true);
      level(0, 0, 21, 4, 0, 25, 0, 0, 0);
      Board.put(0, 1, 0);
      Board.put(0, 2, 0);
      Board.put(1, 2, 2);
      flowWater.invoke(null);
      // The dry run counts the two connected pipes. Adding a third raises the count to 3, and the
      // end piece never counts.
      assertEquals(2, Game.connectedCount);
      Board.put(0, 3, 0);
      flowWater.invoke(null);
      assertEquals(3, Game.connectedCount);
      // A dry run sets no completion, leak or flowing flag, and leaves the cells idle.
      assertFalse(Game.levelComplete || Game.leaked || Game.waterFlowing);
      assertTrue(Game.cells[1][0].isIdle);
   }

   @Test
   public void puzzleBoardsStaySolvableWhenMirrored() throws Exception {
      Method setupLevel = Game.class.getDeclaredMethod("setupLevel", int.class, int.class);
      setupLevel.setAccessible(true);
      for (int i = 0; i < 24; ++i) {
         // Spreads the 24 samples across levels 0 to 39. For example, i = 23 gives 943 / 24 = 39.
         Game.level = i * 41 / 24;
         Thread.sleep(3);
         setupLevel.invoke(null, 2, 0);
         int[] start = Game.startPos;
         int[] end = Game.endPos;
         int startType = Game.startCell.pieceType;
         int endType = Game.endCell.pieceType;
         int[] pipes = Game.pipeSequence;
         // Board.solve must find a path for every sampled level. Each path cell holds its column,
         // its row and an index into the pipe sequence.
         int[][] path = Board.solve(start, startType, end, endType, Game.tileMap, pipes);
         assertNotNull("level " + Game.level, path);
         Board.level(start, startType, end, endType, Game.tileMap, pipes);
         for (int[] cell : path) {
            Board.put(pipes[cell[2]], cell[0], cell[1]);
         }
         // Rebuilds the level on Board and places the solved pipes, then expects the water to
         // reach the end.
         assertEquals("level " + Game.level, 9, Board.flow());
      }
   }

   @Test
   public void saveRecordsKeepScoreAndLevelAndOnlyAHigherScore() {
      // Keeps the shared save buffer and puts it back in finally, so a failing assertion cannot
      // leave the 300-byte scratch buffer behind for later tests.
      byte[] kept = SaveData.data;
      SaveData.data = new byte[300];
      try {
         assertTrue(SaveData.updateRecordIfHigher(1, 300, 0x2A5F31));
         assertEquals(0x2A5F31, SaveData.readRecordInt(1));
         assertEquals(300, SaveData.readRecordShort(1));
         // A lower score with a different int leaves the stored 300 unchanged and returns false.
         assertFalse(SaveData.updateRecordIfHigher(1, 2, 0x2A5F30));
         assertEquals(300, SaveData.readRecordShort(1));
         // With the int back at its stored value, the test expects 5 to replace 300.
         assertTrue(SaveData.updateRecordIfHigher(1, 5, 0x2A5F31));
         assertEquals(5, SaveData.readRecordShort(1));
         assertEquals(0, SaveData.readRecordInt(0));

         // restoreGame returns -1 when nothing is saved and 1 after saveGame. The saved values are
         // then readable as record 5.
         assertEquals(-1, SaveData.restoreGame(2));
         SaveData.saveGame(7, 654321, 2);
         assertEquals(1, SaveData.restoreGame(2));
         assertEquals(654321, SaveData.readRecordInt(5));
         assertEquals(7, SaveData.readRecordShort(5));
         SaveData.clearGame(2);
         assertEquals(-1, SaveData.restoreGame(2));
      } finally {
         SaveData.data = kept;
      }
   }

   @Test
   public void textWrapsAtTheLastSpaceAtALineBreakOrMidWord() {
      TextPager view = GameCore.view;
      // The width is one pixel more than "ab cd". "ef" moves to the next line at the last space,
      // and the space is dropped.
      view.wrapLines(ids("ab cd ef"), 0, view.measureWidth(ids("ab cd"), 5) + 1);
      assertEquals(2, TextPager.lines.length);
      assertArrayEquals(ids("ab cd"), TextPager.lines[0]);
      assertArrayEquals(ids("ef"), TextPager.lines[1]);

      view.wrapLines(ids("ab\ncd"), 0, 150);
      assertEquals(2, TextPager.lines.length);
      assertArrayEquals(ids("ab"), TextPager.lines[0]);
      // A line break ends the first line and stays at the start of the second.
      assertArrayEquals(ids("\ncd"), TextPager.lines[1]);

      view.wrapLines(ids("abcdefgh"), 0, view.measureWidth(ids("abcd"), 4) + 1);
      assertEquals(2, TextPager.lines.length);
      assertArrayEquals(ids("abcd"), TextPager.lines[0]);
      assertArrayEquals(ids("efgh"), TextPager.lines[1]);

      // the glyph after the space counts towards the next line's width
      view.wrapLines(ids("aa aaa"), 0, view.measureWidth(ids("aa"), 2) + 1);
      assertEquals(3, TextPager.lines.length);
      assertArrayEquals(ids("aa"), TextPager.lines[1]);

      // a control character has no glyph and draws as nothing
      view.drawString(Play.graphics, "a\tb", 0, 0, 0);
   }

   @Test
   public void aRegionStartingOffTheImageDrawsOnlyItsPartOnTheImage() {
      Image sheet = Image.createImage(20, 20);
      Graphics paint = sheet.getGraphics();
      paint.setColor(0xff0000);
      paint.fillRect(0, 0, 20, 20);
      Image target = Image.createImage(40, 40);
      // The region starts at (-4, -6) and is 10 by 10, so only its 6 by 4 part on the image is
      // drawn.
      ClippedImageDraw.drawClipped(target.getGraphics(), sheet, -4, -6, 10, 10, 0, 0, 0, 20);
      int[] rgb = new int[40 * 40];
      target.getRGB(rgb, 0, 40, 0, 0, 40, 40);
      int red = 0;
      for (int i = 0; i < rgb.length; ++i) {
         red += (rgb[i] & 0xffffff) == 0xff0000 ? 1 : 0;
      }
      // That 6 by 4 part gives 24 red pixels.
      assertEquals(6 * 4, red);
   }

   @Test
   public void textScrollsNoFurtherThanItsLines() {
      TextPager view = GameCore.view;
      view.wrapLines(ids("a\nb\nc\nd\ne\nf"), 0, 150);
      assertEquals(6, TextPager.lines.length);
      int window = 3 * (view.maxHeight + 1);
      view.drawVisibleLines(Play.graphics, 0, 0, window);
      assertTrue(TextPager.canScrollForward);
      assertFalse(TextPager.canScrollBack);
      for (int i = 0; i < 10; ++i) {
         TextPager.scrollLines(1);
         // drawVisibleLines is called again after each scroll, because the test reads the scroll
         // flags after a draw.
         view.drawVisibleLines(Play.graphics, 0, 0, window);
      }
      // scrolling stops at the last full page
      assertEquals(3, TextPager.topLine);
      assertFalse(TextPager.canScrollForward);
      assertTrue(TextPager.canScrollBack);
      for (int i = 0; i < 10; ++i) {
         TextPager.scrollLines(-1);
      }
      view.drawVisibleLines(Play.graphics, 0, 0, window);
      assertEquals(0, TextPager.topLine);
      assertFalse(TextPager.canScrollBack);
   }

   @Test
   public void resourcePacksFindEachEntryById() {
      assertEquals(1, ResourceReader.loadBytesFromFile(11, 0).length);
      byte[] record = ResourceReader.loadBytesFromFile(52, 0);
      // The first and fourth bytes lie in the same ranges as the start and end piece types passed
      // to level() above.
      assertTrue(record[0] >= 19 && record[0] <= 22 && record[3] >= 23 && record[3] <= 26);
      // The entry starts with the standard MIDI file header.
      assertEquals("MThd", new String(ResourceReader.loadBytes(118), 0, 4));
      Image pipe = ResourceReader.loadImage(128, 0);
      assertEquals(15, pipe.getWidth());
      assertEquals(16, ResourceReader.loadImage(258, 0).getHeight());
      assertEquals(88 * 6, ResourceReader.loadBytesFromFile(260, 1).length);
      assertEquals(GameCore.screenWidth, ResourceReader.loadImage(261, 1).getWidth());
      // Evicts slot 3 before the next loads read into it.
      ResourceReader.evictCached(3);
      assertEquals(14, ResourceReader.loadImage(266, 3).getHeight());
      assertEquals(6, ResourceReader.loadImage(274, 3).getHeight());
   }

   @Test
   public void menuWrapsAroundAndBackReturnsToTheParentPage() throws Exception {
      Play.menu();
      key(UP);
      // The third-last entry of a page's row holds its selected index. UP from the first item
      // wraps to 6, and DOWN wraps back to 0.
      assertEquals(6, MainMenu.menuData[0][MainMenu.menuData[0].length - 3]);
      key(DOWN);
      assertEquals(0, MainMenu.menuData[0][MainMenu.menuData[0].length - 3]);
      keys(DOWN, DOWN, DOWN, FIRE, DOWN);
      assertEquals(2, MainMenu.currentNode);
      keys(DOWN, FIRE, DOWN);
      assertEquals(3, MainMenu.currentNode);
      int language = MainMenu.menuData[3][MainMenu.menuData[3].length - 3];
      // The selected language item depends on the saved byte at index 1.
      assertEquals(SaveData.data[1] == 0 ? 1 : 0, language);
      key(RIGHT_SOFT);
      assertEquals(2, MainMenu.currentNode);
      key(RIGHT_SOFT);
      assertEquals(0, MainMenu.currentNode);
      // Returning to the root resets page 2's selection to 0. A further RIGHT_SOFT at the root
      // stays there.
      assertEquals(0, MainMenu.menuData[2][MainMenu.menuData[2].length - 3]);
      key(RIGHT_SOFT);
      assertEquals(0, MainMenu.currentNode);
   }

   @Test
   public void aPressCountsForOneFrameAndAHoldLastsUntilItsRelease() throws Exception {
      Play.menu();
      int[] root = MainMenu.menuData[0];
      GameCore.canvas.keyPressed(DOWN);
      frame();
      frame();
      // A key held over two frames moves the selection only once, while keysHeld keeps the held
      // bit until release.
      assertEquals(1, root[root.length - 3]);
      assertEquals(32768, GameCore.keysHeld);
      GameCore.canvas.keyReleased(DOWN);
      frame();
      assertEquals(0, GameCore.keysHeld);
      GameCore.canvas.keyPressed(DOWN);
      GameCore.canvas.keyReleased(DOWN);
      frame();
      // A press and release within one frame still counts as one press, and leaves nothing held.
      assertEquals(2, root[root.length - 3]);
      assertEquals(0, GameCore.keysHeld);
   }

   @Test
   public void noStateChangesWhileAFadeRuns() throws Exception {
      Play.menu();
      key(DOWN);
      GameCore.canvas.keyPressed(FIRE);
      GameCore.instance.update();
      GameCore.canvas.keyReleased(FIRE);
      // FIRE queues state 13 rather than entering it at once.
      assertEquals(13, Play.pending());
      ScreenFade.start(-1);
      GameCore.instance.update();
      GameCore.instance.update();
      // While the fade runs, updates leave the state at 6. Only after Play.settle does the queued
      // 13 take effect.
      assertEquals(6, state());
      Play.settle();
      assertEquals(13, state());
      // Backs out of the new state to keep the menu for later tests.
      key(RIGHT_SOFT);
   }
}
