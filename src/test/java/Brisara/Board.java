package Brisara;

import java.util.Vector;

/**
 * Finds where a level's pipes go, by Piece.pieceInfo's sides: a path from the start piece to the
 * end piece that uses every pipe once, crosses no blocked tile and touches itself nowhere else, so
 * that the water can take no other way.
 */
final class Board {
   // moving up, down, left, right
   private static final int[] DX = {0, 0, -1, 1};
   private static final int[] DY = {-1, 1, 0, 0};
   // the side a cell is entered by, and the side it is left by, moving that way
   private static final int[] ENTRY = {2, 1, 8, 4};
   /**
    * Indexed by direction. Moving up, the new cell is entered by side 2 and the old one left by
    * side 1, so ENTRY and EXIT hold the same side bits seen from either cell.
    */
   private static final int[] EXIT = {1, 2, 4, 8};

   /** The pipes of a level record: the bytes after its start and end. */
   static int[] pipes(byte[] record) {
      int[] pipes = new int[record.length - 6];
      for (int i = 0; i < pipes.length; ++i) {
         pipes[i] = record[6 + i];
      }
      return pipes;
   }

   /** {column, row, pipe} for each cell of the path, from the start on; null when there is none. */
   static int[][] solve(int[] start, int startType, int[] end, int endType, byte[] tiles, int[] pipes) {
      // Slot 0 holds the start with its piece type, and later slots hold pipe indexes, so a full
      // path has exactly one cell for each pipe.
      int[][] path = new int[pipes.length + 1][];
      path[0] = new int[] {start[0], start[1], startType};
      return walk(path, 1, direction(Piece.pieceInfo[startType][1]), end, endType, tiles, pipes, new boolean[pipes.length]) ? strip(path) : null;
   }

   private static boolean walk(int[][] path, int n, int dir, int[] end, int endType, byte[] tiles, int[] pipes, boolean[] used) {
      int col = path[n - 1][0] + DX[dir];
      int row = path[n - 1][1] + DY[dir];
      if (col == end[0] && row == end[1]) {
         // Reaching the end counts only with every pipe laid and an end piece that takes water
         // moving this way.
         return n == path.length && enters(endType, dir);
      }

      // The board is 7 columns by 9 rows, with tiles indexed col * 9 + row. A tile of -1 is
      // blocked.
      if (n == path.length || col < 0 || col > 6 || row < 0 || row > 8 || tiles[col * 9 + row] == -1) {
         return false;
      }

      // No cell is reused, and none may lie beside any path cell but the one just left, or the
      // water could branch through it.
      for (int i = 0; i < n; ++i) {
         int d = Math.abs(path[i][0] - col) + Math.abs(path[i][1] - row);
         if (d == 0 || d == 1 && i < n - 1) {
            return false;
         }
      }
      // Passing beside the end before the last pipe would give the water a shorter way.
      if (Math.abs(end[0] - col) + Math.abs(end[1] - row) == 1 && n < path.length - 1) {
         return false;
      }

      for (int i = 0; i < pipes.length; ++i) {
         // Of equal unused pipes only the first is tried, so one layout is not searched again for
         // every copy.
         if (used[i] || !enters(pipes[i], dir) || sameAsEarlier(pipes, used, i)) {
            continue;
         }
         int[] info = Piece.pieceInfo[pipes[i]];
         used[i] = true;
         path[n] = new int[] {col, row, i};
         // A pipe is left by any open side but the one it was entered by. A piece whose info[0] is
         // 1 or 4 must carry on in the direction it was entered.
         for (int out = 0; out < 4; ++out) {
            boolean straight = info[0] == 1 || info[0] == 4;
            if ((info[1] & EXIT[out]) != 0 && EXIT[out] != ENTRY[dir] && (!straight || out == dir)
                  && walk(path, n + 1, out, end, endType, tiles, pipes, used)) {
               return true;
            }
         }
         // Freed again so that the pipe can be tried at a later cell.
         used[i] = false;
      }
      return false;
   }

   private static boolean sameAsEarlier(int[] pipes, boolean[] used, int i) {
      for (int j = 0; j < i; ++j) {
         if (!used[j] && pipes[j] == pipes[i]) {
            return true;
         }
      }
      return false;
   }

   private static boolean enters(int type, int dir) {
      int[] info = Piece.pieceInfo[type];
      // The step along the axis of travel, -1 or +1. A nonzero info[2] lets water in only when it
      // moves that way.
      int step = DX[dir] != 0 ? DX[dir] : DY[dir];
      return (info[1] & ENTRY[dir]) != 0 && (info[2] == 0 || info[2] == step);
   }

   private static int direction(int side) {
      for (int d = 0; d < 4; ++d) {
         if (EXIT[d] == side) {
            return d;
         }
      }
      // The start piece must open on exactly one side bit.
      throw new IllegalArgumentException("start side " + side);
   }

   private static int[][] strip(int[][] path) {
      int[][] cells = new int[path.length - 1][];
      System.arraycopy(path, 1, cells, 0, cells.length);
      return cells;
   }

   /** Puts a level on the game's board as Game.initLevel does, with no pipe laid yet. */
   static void level(int[] start, int startType, int[] end, int endType, byte[] tiles, int[] pipes) {
      Game.tileMap = tiles;
      Game.startPos = start;
      Game.endPos = end;
      Game.cells = new Piece[7][9];
      Game.placedCells = new Vector();
      Game.startCell = Game.cells[start[0]][start[1]] = new Piece(startType, start[0], start[1]);
      Game.endCell = Game.cells[end[0]][end[1]] = new Piece(endType, end[0], end[1]);
      Game.placedCells.addElement(Game.startCell);
      Game.placedCells.addElement(Game.endCell);
      Game.pipeSequence = pipes;
      Game.connectTarget = pipes.length;
      Game.pipesPlaced = 0;
      Game.connectedCount = 0;
      Game.connectedMax = 0;
      Game.levelComplete = Game.leaked = Game.waterLeaking = Game.leakedFromStart = Game.waterFlowing = false;
      Game.introPlaying = Game.paused = Game.sequenceDone = false;
      Game.tick = 0;
   }

   static void put(int type, int col, int row) {
      Game.cells[col][row] = new Piece(type, col, row);
      Game.placedCells.addElement(Game.cells[col][row]);
   }

   /**
    * Starts the water as the left soft key does and runs the game's frames until it asks for
    * another state: 9 when the level is complete, 10 for a leak.
    */
   static int flow() {
      GameCore.keysPressed = 0x20000;
      // At most 5000 frames, and -1 if the game never asks for another state.
      for (int i = 0; i < 5000; ++i) {
         int next = Game.updateFrame();
         // The key counts as pressed for the first frame only.
         GameCore.keysPressed = 0;
         if (next != -1) {
            return next;
         }
      }
      return -1;
   }
}
