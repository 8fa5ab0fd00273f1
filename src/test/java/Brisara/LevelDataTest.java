/*
 * Plays every level record on its own tile map: Board finds a path that uses all of a record's
 * pipes, lays them, and runs the water until the level is complete.
 */
package Brisara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelDataTest {
   @BeforeClass
   public static void start() throws Exception {
      Play.start();
   }

   /** Records 12-52 on maps 53-93 and 106-117 on maps 94-105: each is played through to its end. */
   @Test
   public void everyLevelRecordCanBeSolvedOnItsTileMap() {
      // Ids 53 to 105 are maps, so the loop jumps from 52 to 106; records 12 to 52 use map id +
      // 41, and 106 to 117 use id - 12.
      for (int id = 12; id < 118; ++id) {
         if (id == 53) {
            id = 106;
         }
         byte[] record = ResourceReader.loadBytesFromFile(id, 0);
         byte[] tiles = ResourceReader.loadBytesFromFile(id < 53 ? id + 41 : id - 12, 0);
         assertEquals(63, tiles.length);
         int[] pipes = Board.pipes(record);
         int[] start = {record[1], record[2]};
         int[] end = {record[4], record[5]};
         int[][] path = Board.solve(start, record[0], end, record[3], tiles, pipes);
         assertNotNull("record " + id, path);
         Board.level(start, record[0], end, record[3], tiles, pipes);
         // Puzzle mode, whose clock does not run, so only the water decides the result.
         Game.gameMode = 2;
         for (int[] cell : path) {
            Board.put(pipes[cell[2]], cell[0], cell[1]);
         }
         assertEquals("record " + id, 9, Board.flow());
      }
   }
}
