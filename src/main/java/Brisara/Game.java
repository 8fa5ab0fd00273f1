/*
 * Runs a pipe-laying puzzle on a grid of 7 columns by 9 rows, where water flows from a start piece
 * toward an end piece. All of its state is kept in static fields. The screens come in start,
 * update, draw and close groups: staged asset loading, the in-game loop, and the level-won and
 * level-lost screens. Each update method returns -1 while its screen continues, or another code
 * for the caller to act on. Level generation takes all its random numbers from randTable, so
 * seedRandom must run before initLevel. flowWater simulates the water instantly after each
 * placement to recount the connected pieces, then rebuilds every Piece so that no flow state is
 * left behind.
 */
package Brisara;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so the class acts as one shared game instance. Its fields are written by
 * the setup methods and read by the per-frame update and paint methods.
 */
public final class Game {   
    /**
     * Loading progress from 0 to 100 in steps of 5. nextLoadStep advances it, and drawLoading
     * reads it as a percentage of the bar width.
     */
    public static int loadStep;
    /**
     * lastSecondTime marks the start of the current one-second window in updateFrame, and
     * currentTime is the clock reading taken on each frame.
     */
    public static long lastSecondTime, currentTime;
    /**
     * Counts frames since the last one-second boundary. updateFrame sets it to 0 when a second has
     * passed, and that zero is the signal for the countdown timer to drop one second.
     */
    public static int framesThisSecond;
    public static Image cursorImage;
    public static Image barLeftImage;
    public static Image barRightImage;
    /**
     * Indexed directly by tileMap values. drawMap draws entry 0 for negative (blocked) cells.
     */
    public static Image[] tileImages;
    public static Image backgroundImage;
    public static Image loadingBarImage;
    /**
     * Holds resource images 128 to 154 in order, so drawQueue subtracts 128 from a resource id
     * taken from Piece.pieceInfo to get the index.
     */
    public static Image[] pieceImages;
    public static Image[] fireImages;
    /**
     * Entries 0 and 1 share the images in pieceImages[25] and [26]. Entries 2 to 15 are resources
     * 221 to 234: 2 is the cursor, 3 to 7 are queue parts, 8 and 9 are HUD corners, and 12 to 15
     * are the flow marker frames.
     */
    public static Image[] hudImages;
    public static Image[] mapIcons;
    public static Image[] bonusImages;
    public static Image[] menuIconsA;
    public static Image[] menuIconsB;
    public static Image[] playerImages;
    public static Image loadingBackground;
    public static Image[] soundIcons;
    /**
     * Holds the label arrays for text ids 67 to 79 at index id - 67. It is set to null after a
     * language change so that the next load or the settings menu fetches it again.
     */
    public static int[][] gameLabels;
    /**
     * Half the screen height. The sliding bars and the overlay texts are centred on this row.
     */
    public static final int midY;
    public static int randIndex;
    /**
     * Holds 1024 non-negative values drawn from random. randomRange reads them in order through
     * randIndex, so one seed replays the same level layout.
     */
    public static int[] randTable;
    public static boolean waterFlowing;
    public static int tick;
    /**
     * Indexed as [column 0..6][row 0..8]. A null entry is an empty cell, and a filled entry is the
     * same Piece object that is held in placedCells.
     */
    public static Piece[][] cells;
    public static Piece startCell;
    public static Piece endCell;
    /**
     * Holds 63 tile bytes at index column * 9 + row. A value of -1 stops a pipe from being placed
     * on an empty cell, and mode 2 levels also use 0.
     */
    public static byte[] tileMap;
    /**
     * The piece type the next placement will use. It is kept equal to pipeSequence[pipesPlaced]
     * until the sequence runs out.
     */
    public static int nextPipe;
    /**
     * Holds every Piece on the board in insertion order. This order is both the draw order and the
     * scan order used to find the first moving piece while the water flows.
     */
    public static Vector placedCells;
    /**
     * The index into pipeSequence of the next pipe to place. The queue display starts here.
     */
    public static int pipesPlaced;
    /**
     * Computed as level / 3 % 2, which selects background image 219 or 220. For example, levels 3
     * to 5 give 1.
     */
    public static int variant;
    public static int timeLeft;
    /**
     * The number of pieces the water reaches, recomputed by flowWater after each placement. It is
     * compared with connectTarget on the level-lost screen.
     */
    public static int connectedCount;
    public static int connectedMax;
    /**
     * While nonzero, a rising map icon is drawn and the value advances once per paint. It wraps to
     * 0 after 9 and then stops.
     */
    public static int flashFrame;
    public static int[] startPos;
    public static int[] endPos;
    /**
     * The number of blocked tiles for each difficulty stage in buildBlockLayout. Index 0 gives
     * none, and index 5 gives 11.
     */
    private static final int[] blockCounts;
    /**
     * Pixel offsets over six frames, used to make the flow marker bob along its direction.
     */
    private static final int[] bobOffsets;
    /**
     * The width of label 74 plus a 3-pixel gap. The intro places the target or time value after
     * it.
     */
    public static int labelWidth;
    public static TextPager font;
    /**
     * Selects the level rules. Mode 0 uses fixed start and end data with a random queue. Mode 1
     * places the ends at random and gives each level less time. Mode 2 uses a fixed, shuffled pipe
     * queue and has no timer.
     */
    public static int gameMode;
    /**
     * The queue of piece types to place. It holds 1024 random types in modes 0 and 1, and exactly
     * connectTarget types in mode 2.
     */
    public static int[] pipeSequence;
    /**
     * The number of connected pieces the level asks for: the level data length minus its 6 header
     * bytes. It is 0 in mode 1.
     */
    public static int connectTarget;
    public static String connectedText;
    public static String totalScoreText;
    public static String timeText;
    public static String levelText;
    /**
     * The cursor cell. The column is clamped to 0..6 and the row to 0..8 in updateFrame.
     */
    public static int cursorCol;
    public static int cursorRow;
    /**
     * The movement requested by this frame's keys. Both values are reset to 0 at the start of
     * every active frame.
     */
    public static int moveDx;
    public static int moveDy;
    /**
     * Outcome flags. Flow code sets them, updateFrame turns them into screen changes, and
     * flowWater and setupLevel clear them.
     */
    public static boolean levelComplete;
    public static boolean leaked;
    public static boolean sequenceDone;
    public static boolean waterLeaking;
    public static boolean leakedFromStart;
    /**
     * True while the level intro overlay is shown. Game input is ignored until it is dismissed.
     */
    public static boolean introPlaying;
    /**
     * Counts frames and drives the animations. flowWater saves it and restores it around its
     * simulation.
     */
    public static int frameTick;
    private static Random random;
    public static int level;
    public static int totalScore;
    public static int bonusScore;
    /**
     * When set, pauseGame calls stopAudio a second time.
     */
    public static boolean needsRedraw;
    public static boolean paused;
    /**
     * The pause menu screen. 0 is the main list, 1 the text topics, 2 the settings, 3 the language
     * list, 4 the confirmation and 5 the paged text.
     */
    public static int menuState;
    public static int menuRow;
    public static int menuCol;
    public static Image[] flagImages;
    public static Image menuBoxImage;
    /**
     * The main pause list reads only the even positions, i * 2, as label ids.
     */
    public static int[] menuIdsA;
    public static int[] menuIdsB;
    public static int[] menuIdsC;
    public static int[] menuIdsD;
    /**
     * The head of the water. curX and curY give its cell, curType its piece type, and flowDx and
     * flowDy its direction. The marker and leak sprites are placed from these.
     */
    public static int curX;
    public static int curY;
    public static int curType;
    public static int flowDx;
    public static int flowDy;
    /**
     * A full-screen image of the background and tile map, built once per level so that paint only
     * copies it.
     */
    public static Image offscreenImage;
    
    static {
        // A right shift by one halves the screen height.
        midY = GameCore.screenHeight >> 1;
        waterFlowing = false;
        Game.tick = 0;
        Game.pipesPlaced = 0;
        Game.variant = 0;
        Game.timeLeft = 0;
        Game.connectedCount = 0;
        Game.connectedMax = 0;
        Game.flashFrame = 0;
        // Each stage covers five levels. See buildBlockLayout.
        blockCounts = new int[] { 0, 3, 5, 7, 9, 11 };
        bobOffsets = new int[] { -4, -2, -1, 0, -1, -2 };
        Game.labelWidth = 0;
        Game.connectTarget = 0;
        // With both counters at 0, this yields "0/0" until the first refreshScoreText call.
        Game.connectedText = new StringBuffer().append(Game.connectedCount).append("/").append(Game.connectTarget).toString();
        Game.totalScoreText = "0";
        Game.timeText = "60\"";
        Game.levelText = " 0";
        Game.cursorCol = 0;
        Game.cursorRow = 0;
        Game.moveDx = 0;
        Game.moveDy = 0;
        Game.levelComplete = false;
        Game.leaked = false;
        Game.sequenceDone = false;
        Game.waterLeaking = false;
        Game.leakedFromStart = false;
        Game.introPlaying = false;
        // seedRandom replaces this generator for each level.
        Game.random = new Random(System.currentTimeMillis());
        Game.needsRedraw = false;
        // Label ids for the pause menu lists. drawMenu and updateMenu index them by row or column.
        Game.menuIdsA = new int[] { 6, -1, 4, -5, 15, -2, 9, -3, 20, -4, 0, -1 };
        Game.menuIdsB = new int[] { 36, 35 };
        Game.menuIdsC = new int[] { 37, 38, 10 };
        Game.menuIdsD = new int[] { 17, 53, 54, 55, 18 };
    }
    
    /**
     * Prepares the in-game loading phase: it sets the loading visuals, resets loadStep and loads
     * the saved progress. It always returns true.
     */
    public static boolean restoreGame() {
        MainMenu.menuData[1][MainMenu.menuData[1].length - 3] = 0;
        SoundManager.stopLoadedSound(0);
        SoundManager.releaseSound(0);
        // Clears cached resource group 3 before the loading images are read, then clears group 1
        // once they are held.
        ResourceReader.evictCached(3);
        Game.font = GameCore.view;
        Game.loadingBarImage = GameCore.loadResourceImage(262, 1);
        Game.loadingBackground = GameCore.loadResourceImage(261, 1);
        ResourceReader.evictCached(1);
        // nextLoadStep counts up from here, so a new load starts from the first step.
        Game.loadStep = 0;
        GameCore.setOverlays(false, false);
        Game.totalScore = 0;
        // A positive result means a save exists for this slot. The level and score are then read
        // from record 3 + saveSlot.
        final int restored = SaveData.restoreGame(GameCore.saveSlot);
        System.out.println(new StringBuffer().append("restoreGame = ").append(restored).toString());
        if (restored > 0) {
            Game.level = SaveData.readRecordShort(3 + GameCore.saveSlot);
            Game.totalScore = SaveData.readRecordInt(3 + GameCore.saveSlot);
        }
        else {
            // Without a save, the level starts at 0 and the score stays 0.
            Game.level = 0;
        }
        ResourceReader.loadBytesFromFile(11, 0);
        return true;
    }
    
    /**
     * Drops the two loading images once loading is finished. They are only referenced here and in
     * drawLoading.
     */
    public static void closeLoading() {
        System.out.println("close ingame loading");
        Game.loadingBackground = null;
        Game.loadingBarImage = null;
        System.gc();
    }
    
    /**
     * Loads count images with consecutive resource ids starting at first, all from the same group.
     */
    private static Image[] loadImages(final int first, final int count, final int group) {
        final Image[] images = new Image[count];
        for (int i = 0; i < images.length; ++i) {
            images[i] = GameCore.loadResourceImage(first + i, group);
        }
        return images;
    }
    
    /**
     * Performs one loading stage per call and then advances loadStep by 5. It returns 8 on the
     * call that reaches 100 and -1 before that. Values with no case, such as 30 or 50 to 95, only
     * advance the counter, so a full load takes 20 calls.
     */
    public static int nextLoadStep() {
        System.out.println(new StringBuffer().append("loading :").append(Game.loadStep).toString());
        switch (Game.loadStep) {
            case 0: {
                // Most stages check for null so that assets loaded for an earlier game are kept
                // rather than loaded again.
                if (Game.gameLabels == null) {
                    Game.gameLabels = new int[13][];
                    for (int i = 0; i < 13; ++i) {
                        Game.gameLabels[i] = GameCore.instance.getLabel(67 + i);
                    }
                }
                // Measured here because it needs the labels that were just loaded.
                Game.labelWidth = textWidth(74) + 3;
                break;
            }
            case 5: {
                if (Game.barLeftImage == null) {
                    Game.barLeftImage = GameCore.loadResourceImage(127, 0);
                }
                if (Game.barRightImage == null) {
                    Game.barRightImage = GameCore.loadResourceImage(125, 0);
                    break;
                }
                break;
            }
            case 10: {
                if (Game.pieceImages == null) {
                    Game.pieceImages = loadImages(128, 27, 0);
                }
                if (Game.hudImages == null) {
                    Game.hudImages = new Image[16];
                    // Entries 0 and 1 reuse two piece images, so pieceImages must be loaded first.
                    Game.hudImages[0] = Game.pieceImages[25];
                    Game.hudImages[1] = Game.pieceImages[26];
                    for (int i = 0; i < 14; ++i) {
                        Game.hudImages[i + 2] = GameCore.loadResourceImage(221 + i, 0);
                    }
                    break;
                }
                break;
            }
            case 15: {
                if (Game.bonusImages == null) {
                    Game.bonusImages = loadImages(155, 22, 0);
                }
                if (Game.menuIconsA == null) {
                    Game.menuIconsA = loadImages(177, 5, 0);
                    Game.menuIconsB = loadImages(182, 5, 0);
                    break;
                }
                break;
            }
            case 20: {
                if (Game.tileImages == null) {
                    Game.tileImages = loadImages(247, 10, 0);
                }
                // The background depends on variant, which changes with the level. It is dropped
                // and reloaded at every load rather than being guarded by a null check.
                Game.backgroundImage = null;
                System.gc();
                Game.backgroundImage = loadImages(219 + Game.variant, 1, 0)[0];
                break;
            }
            case 25: {
                if (Game.mapIcons == null) {
                    Game.mapIcons = loadImages(235, 3, 0);
                    break;
                }
                break;
            }
            case 35: {
                if (Game.playerImages == null) {
                    Game.playerImages = loadImages(187, 16, 0);
                    break;
                }
                break;
            }
            case 40: {
                if (Game.fireImages == null) {
                    Game.fireImages = loadImages(203, 16, 0);
                    break;
                }
                break;
            }
            case 45: {
                // The sound icons are reloaded on every pass, even if they already exist.
                soundIcons = new Image[2];
                soundIcons[0] = GameCore.loadResourceImage(273, 3);
                soundIcons[1] = GameCore.loadResourceImage(274, 3);
                break;
            }
        }
        Game.loadStep += 5;
        // Stages run at multiples of 5, so the counter reaches exactly 100 on the twentieth call.
        if (Game.loadStep == 100) {
            return 8;
        }
        return -1;
    }
    
    /**
     * Draws a black screen, the optional background, the bar frame centred 15 pixels above the
     * bottom, and a fill of loadStep percent. For example, with a bar image 115 wide, barWidth is
     * 100 and step 40 fills 40 pixels. Anchor 20 is TOP|LEFT.
     */
    public static void drawLoading(final Graphics graphics) {
        final int barY = GameCore.screenHeight - 15;
        final int barWidth = Game.loadingBarImage.getWidth() - 15;
        final int height = Game.loadingBarImage.getHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        if (Game.loadingBackground != null) {
            graphics.drawImage(Game.loadingBackground, 0, 0, 20);
        }
        graphics.drawImage(Game.loadingBarImage, (GameCore.screenWidth - barWidth) / 2, barY, 20);
        graphics.setColor(50425);
        // Draws two fills: an outer band inset by 2 pixels and a narrower inner band inset by 3.
        // Both use the same width.
        graphics.fillRect((GameCore.screenWidth - barWidth) / 2, barY + 2, Game.loadStep * barWidth / 100, height - 4);
        graphics.setColor(2067162);
        graphics.fillRect((GameCore.screenWidth - barWidth) / 2, barY + 3, Game.loadStep * barWidth / 100, height - 6);
        // Anchor 33 is BOTTOM|HCENTER, so label 1 sits centred just above the bar.
        GameCore.view.drawIndices(graphics, GameCore.instance.getLabel(1), GameCore.screenWidth >> 1, barY - 4, 33);
    }
    
    public static void unloadAssets() {
        clearAssets();
    }
    
    /**
     * Starts the level-lost screen by resetting its counters so that the bars slide in from the
     * first frame.
     */
    public static boolean startLevelLost() {
        Game.tick = 0;
        Game.frameTick = 0;
        GameCore.setOverlays(true, false);
        playSound(121);
        return true;
    }
    
    /**
     * Releases the pieces of the lost level. The screen then returns to whatever the caller does
     * with code 12.
     */
    public static void closeLevelLost() {
        Game.tick = 0;
        Game.placedCells = null;
        System.gc();
    }
    
    /**
     * Holds the screen for 30 frames, returning -1, then returns 12 on the frame the count reaches
     * 30.
     */
    public static int updateLevelLost() {
        if (++Game.tick < 30) {
            return -1;
        }
        return 12;
    }
    
    /**
     * textId is one of the ids 67..79 loaded into gameLabels by step 0.
     */
    private static void drawGameLabel(final Graphics graphics, final int textId, final int x, final int y, final int anchor) {
        Game.font.drawIndices(graphics, Game.gameLabels[textId - 67], x, y, anchor);
    }
    
    /**
     * Draws a plain Java string in the game font, unlike drawGameLabel, which draws a preloaded
     * label.
     */
    private static void drawText(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
        Game.font.drawString(graphics, s, x, y, anchor);
    }
    
    /**
     * Gives the pixel width of a preloaded label. It needs gameLabels, so it must not be called
     * before load step 0.
     */
    private static int textWidth(final int textId) {
        return Game.font.measureWidth(Game.gameLabels[textId - 67], Game.gameLabels[textId - 67].length);
    }
    
    /**
     * Draws the frozen board, slides the bars in over 8 ticks and then shows the wrapped message.
     * The loss reason blinks, visible on ticks where tick % 5 is 0 or 1.
     */
    public static void drawLevelLost(final Graphics graphics) {
        if (Game.offscreenImage != null) {
            graphics.drawImage(Game.offscreenImage, 0, 0, 20);
        }
        drawSlidingBars(graphics, Game.tick, 8);

        if (Game.tick > 8) {
            // Wraps gameLabels[1] into half the screen width with a margin of 3. The result is
            // drawn from a quarter of the width.
            GameCore.view.wrapLines(Game.gameLabels[1], 3, 3 + (GameCore.screenWidth >> 1));
            GameCore.view.drawLines(graphics, GameCore.screenWidth >> 2, Game.midY - (Game.barLeftImage.getHeight() >> 1) + 6, false);
            if (Game.tick % 5 < 2) {
                // A leak takes priority. The shortfall message, two labels 16 pixels apart, shows
                // only when the water did not leak but too few pieces were connected.
                if (Game.waterLeaking) {
                    drawGameLabel(graphics, 69, 3, Game.midY + 15, 6);
                }
                else if (Game.connectedCount < Game.connectTarget) {
                    drawGameLabel(graphics, 71, 3, Game.midY + 15 - 8, 6);
                    drawGameLabel(graphics, 72, 3, Game.midY + 15 + 8, 6);
                }
            }
        }
    }
    
    /**
     * Wraps the win text once here, so drawLevelWon only has to draw the lines.
     */
    public static boolean startLevelWon() {
        Game.tick = 0;
        playSound(120);
        GameCore.view.wrapLines(Game.gameLabels[0], 3, 3 + (GameCore.screenWidth >> 1));
        GameCore.setOverlays(true, false);
        return true;
    }
    
    /**
     * Stops the win sound and clears the wrapped lines so they do not appear on the next screen.
     */
    public static void closeLevelWon() {
        SoundManager.stopLoadedSound(0);
        SoundManager.releaseSound(0);
        TextPager.clearLines();
        Game.tick = 0;
        System.gc();
    }
    
    /**
     * Waits for a key in mask 0x30020, then moves to the next level and adds the bonus. It returns
     * 17 in demo mode. Past the last level, index 40, it undoes the increment and returns 11.
     * Otherwise it returns 8, and -1 while waiting.
     */
    public static int updateLevelWon() {
        ++Game.tick;
        if ((GameCore.keysPressed & 0x30020) != 0x0) {
            ++Game.level;
            Game.totalScore += Game.bonusScore;
            if (GameCore.demoMode) {
                return 17;
            }
            if (Game.level >= 41) {
                --Game.level;
                return 11;
            }
            return 8;
        }
        return -1;
    }
    
    /**
     * Slides the two bar images toward the centre over steps frames. Anchors 6 (LEFT|VCENTER) and
     * 10 (RIGHT|VCENTER) put the left bar to the right of its x and the right bar to the left.
     * Example: on a screen 176 wide with 8 steps, step 2 gives offset 176 - 22 * 2 = 132. Because
     * of integer division, the offset may not reach zero before the final frame snaps the bars
     * into place.
     */
    private static void drawSlidingBars(final Graphics graphics, final int step, final int steps) {
        if (step < steps) {
            final int offset = GameCore.screenWidth - GameCore.screenWidth / steps * step;
            graphics.drawImage(Game.barLeftImage, 0 - offset, Game.midY, 6);
            graphics.drawImage(Game.barRightImage, GameCore.screenWidth - offset, Game.midY, 10);
        }
        else {
            graphics.drawImage(Game.barLeftImage, 0, Game.midY, 6);
            graphics.drawImage(Game.barRightImage, GameCore.screenWidth, Game.midY, 10);
        }
    }
    
    public static void drawLevelWon(final Graphics graphics) {
        if (Game.offscreenImage != null) {
            graphics.drawImage(Game.offscreenImage, 0, 0, 20);
        }
        drawSlidingBars(graphics, Game.tick, 8);

        if (Game.tick > 8) {
            GameCore.view.drawLines(graphics, GameCore.screenWidth >> 2, Game.midY - (Game.barLeftImage.getHeight() >> 1) + 6, false);
            drawGameLabel(graphics, 78, 3, Game.midY + 15, 6);
            // The connected count is placed one space after label 78 by measuring that label's
            // width.
            drawText(graphics, new StringBuffer().append(" ").append(Game.connectedText).toString(), 3 + textWidth(78), Game.midY + 15, 6);
        }
    }
    
    /**
     * Starts a level. It builds the board for the mode held in saveSlot, runs the flow once so the
     * counters are valid, and saves progress. It then preloads four clips and plays the intro
     * clip. Keys are cleared so that the key that started the game does not act on the first
     * frame.
     */
    public static boolean initGame() {
        System.out.println("initingame");
        Game.paused = false;
        GameCore.setOverlays(true, true);
        Game.lastSecondTime = System.currentTimeMillis();
        Game.framesThisSecond = 0;
        Game.frameTick = 0;
        Game.bonusScore = 0;
        // The save slot number is passed as the game mode.
        setupLevel(GameCore.saveSlot, 0);
        // Calling flowWater before any pipe is placed sets the flow head from the start piece.
        // drawFlowMarker needs that head.
        flowWater();
        // Adding 0 rebuilds the score and time strings from the current values.
        addScore(0);
        addTime(0);
        Game.levelText = new StringBuffer().append(" ").append(Game.level + 1).toString();
        GameCore.keysHeld = 0;
        GameCore.keysPressed = 0;
        GameCore.view.wrapLines(Game.gameLabels[1], 3, 3 + (GameCore.screenWidth >> 1));
        // Progress is saved at the start of every level, before any play.
        SaveData.saveGame(Game.level, Game.totalScore, GameCore.saveSlot);
        SoundManager.stopLoadedSound(0);
        SoundManager.releaseSound(0);
        SoundManager.loadMidi(121);
        SoundManager.loadMidi(123);
        SoundManager.loadMidi(122);
        SoundManager.loadMidi(119);
        playEffect(121);
        System.out.println("inited");
        return true;
    }
    
    /**
     * In mode 1 there is no target: connectTarget follows the count and the text has no "/total".
     * connectedCount never shows less than connectedMax.
     */
    public static final void refreshScoreText() {
        if (Game.gameMode == 1) {
            Game.connectTarget = Game.connectedCount;
        }
        if (Game.connectedMax > Game.connectedCount) {
            Game.connectedCount = Game.connectedMax;
        }
        if (Game.gameMode == 1) {
            Game.connectedText = new StringBuffer().append("").append(Game.connectedCount).toString();
        }
        else {
            Game.connectedText = new StringBuffer().append(Game.connectedCount).append("/").append(Game.connectTarget).toString();
        }
    }
    
    /**
     * Keeps totalScoreText in step with totalScore, so paint never formats numbers.
     */
    public static final void addScore(final int amount) {
        Game.totalScore += amount;
        Game.totalScoreText = new StringBuffer().append("").append(Game.totalScore).toString();
    }
    
    /**
     * A negative argument counts down, as updateFrame does once per second. The text adds a
     * trailing double quote as the seconds mark.
     */
    public static final void addTime(final int seconds) {
        Game.timeLeft += seconds;
        Game.timeText = new StringBuffer().append("").append(Game.timeLeft).append("\"").toString();
    }
    
    /**
     * Example: for an array of length 4, randomRange(0, 292) gives 0 to 291, and dividing by 73
     * gives indices 0 to 3. The final % length keeps the index in range.
     */
    private static final int pickRandomByte(final byte[] array) {
        final int length = array.length;
        return array[randomRange(0, length * 73) / 73 % length];
    }
    
    private static final void swapValues(final int[] array, final int first, final int second) {
        final int temp = array[first];
        array[first] = array[second];
        array[second] = temp;
    }
    
    /**
     * Makes as many swaps as there are elements, between pairs of indices drawn at random. A pair
     * may be the same index, in which case nothing moves. The array is changed in place and
     * returned.
     */
    private static final int[] shuffleArray(final int[] array) {
        for (int i = 0; i < array.length; ++i) {
            swapValues(array, randomRange(0, array.length), randomRange(0, array.length));
        }
        return array;
    }
    
    /**
     * The map is stored as 7 column blocks of 9 row bytes. mirrorX reverses the order of the
     * blocks, so column c becomes 6 - c. mirrorY reverses the bytes inside each block, so row r
     * becomes 8 - r. With neither flag set, the same array comes back.
     */
    private static final byte[] mirrorMap(byte[] map, final boolean mirrorX, final boolean mirrorY) {
        byte[] flipped = map;
        byte[] result = map;
        if (mirrorX) {
            System.out.println("miror X");
            flipped = new byte[map.length];
            for (int i = 0; i < 7; ++i) {
                System.arraycopy(map, i * 9, flipped, 9 * (7 - i - 1), 9);
            }
            // When both flags are set, the Y pass reads from the result of the X pass.
            map = flipped;
            result = flipped;
        }
        if (mirrorY) {
            System.out.println("miror Y");
            result = new byte[map.length];
            for (int j = 0; j < 7; ++j) {
                for (int k = 0; k < 9; ++k) {
                    result[k + j * 9] = flipped[j * 9 + (8 - k)];
                }
            }
        }
        return result;
    }
    
    /**
     * Mirrors a position in place, matching mirrorMap: column c becomes 6 - c and row r becomes 8
     * - r. Example: (1, 2) with both flags becomes (5, 6).
     */
    private static final int[] mirrorPosition(final int[] pos, final boolean mirrorX, final boolean mirrorY) {
        if (mirrorX) {
            pos[0] = 6 - pos[0];
        }
        if (mirrorY) {
            pos[1] = 8 - pos[1];
        }
        return pos;
    }
    
    /**
     * mirrorY swaps the start types 19 and 20, and mirrorX swaps 21 and 22. initLevel gives 19 and
     * 20 a vertical flow and 21 and 22 a horizontal one, so each flip only swaps the pair on its
     * own axis.
     */
    private static final int mirrorDirection(final int dir, final boolean mirrorX, final boolean mirrorY) {
        int result = dir;
        if (mirrorY) {
            switch (dir) {
                case 19: {
                    result = 20;
                    break;
                }
                case 20: {
                    result = 19;
                    break;
                }
            }
        }
        if (mirrorX) {
            switch (result) {
                case 21: {
                    result = 22;
                    break;
                }
                case 22: {
                    result = 21;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * The same pairing for end pieces: mirrorY swaps 23 and 24, and mirrorX swaps 25 and 26. Other
     * types pass through unchanged.
     */
    private static final int mirrorPipe(final int type, final boolean mirrorX, final boolean mirrorY) {
        int result = type;
        if (mirrorY) {
            switch (type) {
                case 23: {
                    result = 24;
                    break;
                }
                case 24: {
                    result = 23;
                    break;
                }
            }
        }
        if (mirrorX) {
            switch (result) {
                case 25: {
                    result = 26;
                    break;
                }
                case 26: {
                    result = 25;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Adjusts a start type against the board edge. At column 0 with type 22, or column 6 with type
     * 21, it takes the mirrored horizontal type. At row 0 with type 19, or row 8 with type 20, it
     * takes the mirrored vertical type. In all other cases the type is kept.
     */
    private static final int fixDirection(final int dir, final int[] pos) {
        if ((pos[0] == 0 && dir == 22) || (pos[0] == 6 && dir == 21)) {
            return mirrorDirection(dir, true, false);
        }
        if ((pos[1] == 0 && dir == 19) || (pos[1] == 8 && dir == 20)) {
            return mirrorDirection(dir, false, true);
        }
        return dir;
    }
    
    /**
     * Mirrors the abstract pipe ids in place. mirrorX swaps 2 and 4, 3 and 5, and 6 and 7. mirrorY
     * swaps 2 and 3, 4 and 5, and 8 and 9. The Y pass works on the X result, so with both flags
     * set 2 becomes 4 and then 5.
     */
    private static final int[] mirrorPipeSequence(final int[] array, final boolean mirrorX, final boolean mirrorY) {
        for (int i = 0; i < array.length; ++i) {
            if (mirrorX) {
                switch (array[i]) {
                    case 2: {
                        array[i] = 4;
                        break;
                    }
                    case 3: {
                        array[i] = 5;
                        break;
                    }
                    case 4: {
                        array[i] = 2;
                        break;
                    }
                    case 5: {
                        array[i] = 3;
                        break;
                    }
                    case 6: {
                        array[i] = 7;
                        break;
                    }
                    case 7: {
                        array[i] = 6;
                        break;
                    }
                }
            }
            if (mirrorY) {
                switch (array[i]) {
                    case 2: {
                        array[i] = 3;
                        break;
                    }
                    case 3: {
                        array[i] = 2;
                        break;
                    }
                    case 4: {
                        array[i] = 5;
                        break;
                    }
                    case 5: {
                        array[i] = 4;
                        break;
                    }
                    case 8: {
                        array[i] = 9;
                        break;
                    }
                    case 9: {
                        array[i] = 8;
                        break;
                    }
                }
            }
        }
        return array;
    }
    
    /**
     * Replaces each abstract id 2..9 with a random concrete value from the matching Piece type
     * table. Ids outside 2..9 are left unchanged. This must run after mirrorPipeSequence, because
     * the mirroring works on the abstract ids.
     */
    private static final int[] mapPipeSequence(final int[] array) {
        for (int i = 0; i < array.length; ++i) {
            switch (array[i]) {
                case 2: {
                    array[i] = pickRandomByte(Piece.downLeftTypes);
                    break;
                }
                case 3: {
                    array[i] = pickRandomByte(Piece.upLeftTypes);
                    break;
                }
                case 4: {
                    array[i] = pickRandomByte(Piece.downRightTypes);
                    break;
                }
                case 5: {
                    array[i] = pickRandomByte(Piece.upRightTypes);
                    break;
                }
                case 6: {
                    array[i] = pickRandomByte(Piece.rightwardTypes);
                    break;
                }
                case 7: {
                    array[i] = pickRandomByte(Piece.leftwardTypes);
                    break;
                }
                case 8: {
                    array[i] = pickRandomByte(Piece.downwardTypes);
                    break;
                }
                case 9: {
                    array[i] = pickRandomByte(Piece.upwardTypes);
                    break;
                }
            }
        }
        return array;
    }
    
    /**
     * Builds a random 63-tile map. First each tile gets a value from 1 to 3. Then one or two tiles
     * become 4, then up to three tiles get values from 5 to 7, and finally some tiles become
     * blocked (-1). The blocked count comes from blockCounts by stage. Example: level 12 gives
     * stage 2, which blocks up to 5 tiles. Positions can repeat, so every count is a maximum.
     */
    private static final byte[] buildBlockLayout(final int level) {
        final byte[] array = new byte[63];
        // Levels 25 to 29 give stage 5, the same as 30 and above, so the table's highest entry
        // applies from level 25.
        final int stage = level < 30 ? level / 5 : 5;
        final int blocked = Game.blockCounts[stage];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (byte)randomRange(1, 4);
        }
        for (int count = randomRange(1, 3), j = 0; j < count; ++j) {
            array[randomRange(0, array.length)] = 4;
        }
        for (int count = randomRange(0, 4), k = 0; k < count; ++k) {
            array[randomRange(0, array.length)] = (byte)randomRange(5, 8);
        }
        for (int l = 0; l < blocked; ++l) {
            array[randomRange(0, array.length)] = -1;
        }
        return array;
    }
    
    /**
     * Clears blocking around both ends. Within the 3 by 3 window around the start and the one
     * around the end, clipped to the board, every -1 tile is given a value from 1 to 3. Example: a
     * start at column 0, row 4 covers columns 0 and 1 and rows 3 to 5.
     */
    private static void markNeighbors(final int[] start, final int[] end) {
        int startColFrom;
        if (start[0] > 0) {
            startColFrom = start[0] - 1;
        }
        else {
            startColFrom = start[0];
        }
        int startColTo;
        if (start[0] < 6) {
            startColTo = start[0] + 1;
        }
        else {
            startColTo = start[0];
        }
        int startRowFrom;
        if (start[1] > 0) {
            startRowFrom = start[1] - 1;
        }
        else {
            startRowFrom = start[1];
        }
        int startRowTo;
        if (start[1] < 8) {
            startRowTo = start[1] + 1;
        }
        else {
            startRowTo = start[1];
        }
        int endColFrom;
        if (end[0] > 0) {
            endColFrom = end[0] - 1;
        }
        else {
            endColFrom = end[0];
        }
        int endColTo;
        if (end[0] < 6) {
            endColTo = end[0] + 1;
        }
        else {
            endColTo = end[0];
        }
        int endRowFrom;
        if (end[1] > 0) {
            endRowFrom = end[1] - 1;
        }
        else {
            endRowFrom = end[1];
        }
        int endRowTo;
        if (end[1] < 8) {
            endRowTo = end[1] + 1;
        }
        else {
            endRowTo = end[1];
        }
        // Tiles that were not blocked keep their values. Only -1 tiles are redrawn here.
        for (int i = startColFrom; i <= startColTo; ++i) {
            for (int j = startRowFrom; j <= startRowTo; ++j) {
                if (Game.tileMap[i * 9 + j] == -1) {
                    Game.tileMap[i * 9 + j] = (byte)randomRange(1, 4);
                }
            }
        }
        for (int k = endColFrom; k <= endColTo; ++k) {
            for (int l = endRowFrom; l <= endRowTo; ++l) {
                if (Game.tileMap[k * 9 + l] == -1) {
                    Game.tileMap[k * 9 + l] = (byte)randomRange(1, 4);
                }
            }
        }
        // The two end cells themselves are always given a new value from 1 to 3, whatever they
        // held before.
        Game.tileMap[start[0] * 9 + start[1]] = (byte)randomRange(1, 4);
        Game.tileMap[end[0] * 9 + end[1]] = (byte)randomRange(1, 4);
    }
    
    /**
     * Resets the per-level flags and the random table, builds the board and the cached background
     * image, and sets the starting time for the mode. The second parameter is not read.
     */
    private static void setupLevel(final int gameMode, final int reserved) {
        Game.levelComplete = false;
        Game.leaked = false;
        Game.sequenceDone = false;
        Game.waterLeaking = false;
        Game.leakedFromStart = false;
        Game.tick = 0;
        Game.flashFrame = 0;
        Game.gameMode = gameMode;
        // Must run before initLevel, because every random choice during generation reads the table
        // built here.
        seedRandom();
        Game.cursorCol = 3;
        Game.cursorRow = 4;
        Game.waterFlowing = false;
        initLevel(gameMode);
        // Built after initLevel because it draws the tileMap of the new level.
        Game.offscreenImage = buildOffscreen();
        switch (Game.gameMode) {
            case 0: {
                Game.timeLeft = 60;
                break;
            }
            case 1: {
                // Example: level 6 gives 60 - 30 = 30 seconds. From level 8 onward the result
                // falls to 20 or less, and the clamp below raises it to 20.
                Game.timeLeft = 60 - Game.level * 5;
                break;
            }
        }
        // Mode 2 does not set the time in the switch, so it keeps the previous value, raised to at
        // least 20. Its timer is neither counted down nor drawn.
        if (Game.timeLeft <= 20) {
            Game.timeLeft = 20;
        }
        Game.introPlaying = true;
        System.gc();
    }
    
    /**
     * Starts the real water flow. If the start piece finds a following piece, that piece takes the
     * water and updateFrame animates it. Otherwise the water leaks straight from the start, and
     * the leak sprite is aimed using the start cell's direction.
     */
    private static void startWater() {
        playEffect(123);
        System.out.println("startWater");
        final Piece next;
        if ((next = Game.cells[Game.startPos[0]][Game.startPos[1]].findNext()) != null) {
            next.follow(Game.startCell, Game.startCell.entryDir);
            Game.waterFlowing = true;
            return;
        }
        System.out.println("Loose from start");
        // These flags lead updateFrame to code 10 after 30 frames, and they make paint draw the
        // leak instead of the marker.
        Game.leakedFromStart = true;
        Game.curX = Game.cells[Game.startPos[0]][Game.startPos[1]].column;
        Game.curY = Game.cells[Game.startPos[0]][Game.startPos[1]].row;
        Game.flowDx = Game.cells[Game.startPos[0]][Game.startPos[1]].dx;
        Game.flowDy = Game.cells[Game.startPos[0]][Game.startPos[1]].dy;
        Game.waterLeaking = true;
        Game.leaked = true;
    }
    
    /**
     * Builds the 1024-entry table from a time-seeded Random and rewinds randIndex. Each value is
     * stored as its absolute value, so the modulo in randomRange is not taken of a negative
     * number.
     */
    private static void seedRandom() {
        Game.randTable = new int[1024];
        Game.random = new Random(System.currentTimeMillis());
        for (int i = 0; i < 1024; ++i) {
            Game.randTable[i] = Game.random.nextInt();
            Game.randTable[i] = (Game.randTable[i] < 0) ? (Game.randTable[i] * -1) : Game.randTable[i];
        }
        Game.randIndex = 0;
    }
    
    /**
     * Returns a value from min up to max - 1. Example: randomRange(1, 4) gives 1, 2 or 3. The
     * index wraps around the table modulo 1024, and max must be greater than min, or the modulo
     * divides by zero.
     */
    private static int randomRange(final int min, final int max) {
        return min + Game.randTable[Game.randIndex++ % 1024] % (max - min);
    }
    
    /**
     * Drops the board state and stops audio when the game screen closes. The loaded images are
     * kept for the next level.
     */
    public static void closeInGame() {
        SoundManager.stopLoadedSound(0);
        SoundManager.releaseSound(0);
        Game.placedCells = null;
        Game.tileMap = null;
        Game.cells = null;
        System.out.println("--> closeIngame DONE");
    }
    
    /**
     * Releases the images, the board and the labels, and clears cached resource groups 0 and 3.
     * Every null-guarded load stage will then load its assets again.
     */
    public static void clearAssets() {
        SoundManager.stopLoadedSound(0);
        SoundManager.releaseSound(0);
        Game.barLeftImage = null;
        Game.barRightImage = null;
        Game.tileImages = null;
        Game.backgroundImage = null;
        Game.loadingBarImage = null;
        Game.pieceImages = null;
        Game.fireImages = null;
        Game.hudImages = null;
        Game.mapIcons = null;
        Game.bonusImages = null;
        Game.menuIconsA = null;
        Game.menuIconsB = null;
        Game.playerImages = null;
        Game.offscreenImage = null;
        Game.placedCells = null;
        Game.cells = null;
        Game.gameLabels = null;
        Game.soundIcons[0] = null;
        Game.soundIcons[1] = null;
        ResourceReader.evictCached(0);
        ResourceReader.evictCached(3);
        System.gc();
        System.out.println("--> clean DONE");
    }
    
    /**
     * Runs one game frame and returns a code: -1 to stay, 9 after a win, 10 after a leak, or the
     * codes returned by the pause menu. At most one input action is taken per frame. The priority
     * order is left, right, down, up, start water, then place a pipe.
     */
    public static int updateFrame() {
        if (Game.paused) {
            return updateMenu();
        }
        // Pausing takes effect on this frame, before any timing or input is handled.
        if ((GameCore.keysPressed & 0x40000) != 0x0) {
            pauseGame();
            return -1;
        }
        ++Game.framesThisSecond;
        Game.currentTime = System.currentTimeMillis();
        // When a second has passed, the frame counter is reset to 0. That zero triggers the
        // one-second countdown further down, so the timer follows wall time rather than frame
        // rate.
        if (Game.currentTime - Game.lastSecondTime >= 1000L) {
            Game.framesThisSecond = 0;
            Game.lastSecondTime = Game.currentTime;
        }
        ++Game.frameTick;
        Game.moveDx = 0;
        Game.moveDy = 0;
        if (Game.introPlaying) {
            ++Game.tick;
            // The intro can only be dismissed after 30 ticks, so the animation is not skipped by
            // the key press that led to it.
            if (Game.tick > 30 && (GameCore.keysPressed & 0x30020) != 0x0) {
                Game.introPlaying = false;
                Game.tick = 0;
            }
            return -1;
        }
        if (Game.levelComplete) {
            // Example: level index 2 with 25 seconds left gives 3*100 + 25*10 = 550. The value is
            // recomputed each frame, and updateLevelWon adds it to the total.
            Game.bonusScore = (Game.level + 1) * 100 + Game.timeLeft * 10;
            // The win and leak outcomes each wait 30 frames before returning their code, so the
            // final state stays on screen.
            if (Game.tick < 30) {
                ++Game.tick;
                return -1;
            }
            return 9;
        }
        else if (Game.leaked) {
            if (Game.tick < 30) {
                ++Game.tick;
                return -1;
            }
            GameCore.vibrate(500);
            return 10;
        }
        else {
            if (Game.waterFlowing) {
                // Only the first moving piece in placedCells is advanced on each frame, so the
                // water moves one piece at a time.
                for (int i = 0; i < Game.placedCells.size(); ++i) {
                    final Piece piece;
                    if ((piece = (Piece)Game.placedCells.elementAt(i)).isMoving) {
                        piece.update(true);
                        break;
                    }
                }
            }
            else if (Game.framesThisSecond == 0 && Game.gameMode != 2) {
                addTime(-1);
            }
            if ((GameCore.keysPressed & 0x1010) != 0x0) {
                Game.moveDx = -1;
            }
            else if ((GameCore.keysPressed & 0x2040) != 0x0) {
                Game.moveDx = 1;
            }
            else if ((GameCore.keysPressed & 0x8100) != 0x0) {
                Game.moveDy = 1;
            }
            else if ((GameCore.keysPressed & 0x4004) != 0x0) {
                Game.moveDy = -1;
            }
            else if ((GameCore.keysPressed & 0x20000) != 0x0) {
                if (!Game.waterFlowing) {
                    startWater();
                }
            }
            else if ((GameCore.keysPressed & 0x1) == 0x0 && (GameCore.keysPressed & 0x2) == 0x0) {
                if ((GameCore.keysPressed & 0x10020) != 0x0 && !Game.sequenceDone) {
                    if (Game.cells[Game.cursorCol][Game.cursorRow] != null) {
                        // Pieces of kind 16 or 8 cannot be replaced.
                        if (Game.cells[Game.cursorCol][Game.cursorRow].kind != 16 && Game.cells[Game.cursorCol][Game.cursorRow].kind != 8) {
                            if (Game.gameMode != 2) {
                                // In modes 0 and 1, a piece can be overwritten only while isIdle
                                // is true. The replaced piece is discarded, and the next pipe in
                                // the queue is used up.
                                if (Game.cells[Game.cursorCol][Game.cursorRow].isIdle) {
                                    Game.placedCells.removeElement(Game.cells[Game.cursorCol][Game.cursorRow]);
                                    Game.cells[Game.cursorCol][Game.cursorRow] = new Piece(Game.nextPipe, Game.cursorCol, Game.cursorRow);
                                    Game.placedCells.addElement(Game.cells[Game.cursorCol][Game.cursorRow]);
                                    ++Game.pipesPlaced;
                                }
                            }
                            else {
                                // In mode 2, the piece being replaced goes back into the queue at
                                // pipesPlaced, and pipesPlaced does not advance. The queue length
                                // therefore stays connectTarget.
                                final int pieceType = Game.cells[Game.cursorCol][Game.cursorRow].pieceType;
                                Game.placedCells.indexOf(Game.cells[Game.cursorCol][Game.cursorRow]);
                                Game.placedCells.removeElement(Game.cells[Game.cursorCol][Game.cursorRow]);
                                Game.cells[Game.cursorCol][Game.cursorRow] = new Piece(Game.nextPipe, Game.cursorCol, Game.cursorRow);
                                Game.placedCells.addElement(Game.cells[Game.cursorCol][Game.cursorRow]);
                                Game.pipeSequence[Game.pipesPlaced] = pieceType;
                            }
                        }
                    }
                    else if (Game.tileMap[Game.cursorCol * 9 + Game.cursorRow] != -1) {
                        Game.cells[Game.cursorCol][Game.cursorRow] = new Piece(Game.nextPipe, Game.cursorCol, Game.cursorRow);
                        Game.placedCells.addElement(Game.cells[Game.cursorCol][Game.cursorRow]);
                        ++Game.pipesPlaced;
                    }
                    // The flow is recounted after every attempt, even one that placed nothing, so
                    // the connected text stays current.
                    flowWater();
                    refreshScoreText();
                    if (Game.pipesPlaced < Game.pipeSequence.length) {
                        Game.nextPipe = Game.pipeSequence[Game.pipesPlaced];
                    }
                    else {
                        Game.sequenceDone = true;
                    }
                }
            }
            // Moves that would leave the 7 by 9 grid are ignored, so the cursor stays on the
            // board.
            if (Game.moveDx != 0) {
                final int cursorCol = Game.cursorCol + Game.moveDx;
                if (cursorCol >= 0 && cursorCol < 7) {
                    Game.cursorCol = cursorCol;
                }
            }
            else if (Game.moveDy != 0) {
                final int cursorRow = Game.cursorRow + Game.moveDy;
                if (cursorRow >= 0 && cursorRow < 9) {
                    Game.cursorRow = cursorRow;
                }
            }
            // Reaching zero seconds starts the water automatically. Because waterFlowing is
            // checked, this happens only once.
            if (Game.timeLeft == 0 && !Game.waterFlowing) {
                startWater();
            }
            return -1;
        }
    }
    
    /**
     * Audio is stopped even if the game is already paused. The menu state is reset and the menu
     * images are loaded only on the first call.
     */
    public static void pauseGame() {
        SoundManager.stopLoadedSound(0);
        SoundManager.releaseSound(0);
        if (Game.paused) {
            return;
        }
        Game.paused = true;
        Game.menuState = 0;
        Game.menuRow = 0;
        GameCore.setOverlays(true, false);
        if (Game.needsRedraw) {
            stopAudio();
        }
        Game.menuBoxImage = GameCore.loadResourceImage(257, 0);
        Game.cursorImage = GameCore.loadResourceImage(258, 0);
    }
    
    /**
     * Keys are cleared so that the key that closed the menu is not also handled as a game action.
     */
    private static void resumeGame() {
        Game.paused = false;
        GameCore.setOverlays(true, true);
        GameCore.keysHeld = 0;
        GameCore.keysPressed = 0;
        Game.menuBoxImage = null;
        Game.cursorImage = null;
    }
    
    private static void stopAudio() {
        SoundManager.stopLoadedSound(0);
        SoundManager.releaseSound(0);
    }
    
    /**
     * Tiles the background in three columns and four rows, stepping rows by the image width. The
     * middle column is drawn only on the top and bottom rows.
     */
    private static void drawBackground(final Graphics graphics) {
        final int width = Game.backgroundImage.getWidth();
        for (int i = 0; i < 4; ++i) {
            graphics.drawImage(Game.backgroundImage, 0, i * width, 20);
            if (i == 0 || i == 3) {
                graphics.drawImage(Game.backgroundImage, width, i * width, 20);
            }
            graphics.drawImage(Game.backgroundImage, width << 1, i * width, 20);
        }
    }
    
    /**
     * Draws each tile as a 15-pixel square, at x = (i / 9) * 15 and y = (i % 9) * 15, from the
     * given origin. Example: index 20 is column 2, row 2, at (30, 30).
     */
    private static void drawMap(final Graphics graphics, final int x, final int y) {
        graphics.translate(x, y);
        for (int i = 0; i < Game.tileMap.length; ++i) {
            if (Game.tileMap[i] >= 0) {
                graphics.drawImage(Game.tileImages[Game.tileMap[i]], i / 9 * 15, i % 9 * 15, 20);
            }
            else {
                graphics.drawImage(Game.tileImages[0], i / 9 * 15, i % 9 * 15, 20);
            }
        }
        graphics.translate(-x, -y);
    }
    
    /**
     * Builds the cached board image. If the image cannot be created, it returns null, and the draw
     * methods then skip the copy.
     */
    private static final Image buildOffscreen() {
        try {
            final Image image;
            final Graphics graphics = (image = Image.createImage(GameCore.screenWidth, GameCore.screenHeight)).getGraphics();
            drawBackground(graphics);
            // The offset (12, 7) must match the translate in paint, so that pieces line up with
            // the tiles.
            drawMap(graphics, 12, 7);
            return image;
        }
        catch (Exception ex) {
            System.out.println("can't create offimg!");
            return null;
        }
    }
    
    /**
     * Draws a frame from back to front: the cached board, then either the pause menu or the intro,
     * or the queue, pieces, water head or leak, cursor and HUD. All board coordinates are in
     * 15-pixel cells after the translate to (12, 7).
     */
    public static void paint(final Graphics graphics) {
        if (Game.offscreenImage != null) {
            graphics.drawImage(Game.offscreenImage, 0, 0, 20);
        }
        if (Game.paused) {
            drawMenu(graphics);
            return;
        }
        if (Game.introPlaying) {
            drawLevelIntro(graphics);
            return;
        }
        drawQueue(graphics);
        graphics.translate(12, 7);
        drawCells(graphics);
        // Before the flow starts, the marker shows where the water will go. Afterwards, the rising
        // icon is drawn instead while flashFrame is nonzero.
        if (!Game.waterFlowing && !Game.leakedFromStart) {
            drawFlowMarker(graphics);
        }
        else if (Game.flashFrame > 0) {
            if (Game.gameMode == 1) {
                // The icon rises by 2 pixels per frame. For a vertical flow it is drawn one cell
                // to the right of the head. Mode 1 uses icon 1, and the other modes use icon 0.
                if (Game.flowDx != 0) {
                    graphics.drawImage(Game.mapIcons[1], Game.curX * 15, Game.curY * 15 - (Game.flashFrame << 1), 20);
                }
                else {
                    graphics.drawImage(Game.mapIcons[1], (Game.curX + 1) * 15, Game.curY * 15 - (Game.flashFrame << 1), 20);
                }
            }
            else if (Game.flowDx != 0) {
                graphics.drawImage(Game.mapIcons[0], Game.curX * 15, Game.curY * 15 - (Game.flashFrame << 1), 20);
            }
            else {
                graphics.drawImage(Game.mapIcons[0], (Game.curX + 1) * 15, Game.curY * 15 - (Game.flashFrame << 1), 20);
            }
            Game.flashFrame = (Game.flashFrame + 1) % 10;
        }
        if (Game.waterLeaking) {
            // Each direction has four animation frames, switching every 2 ticks. The sprite is
            // drawn in the cell beyond the head, in the flow direction.
            final int frame = (Game.frameTick >> 1) % 4;
            if (Game.flowDx > 0) {
                graphics.drawImage(Game.playerImages[12 + frame], Game.curX * 15 + 8 + Game.flowDx * 15, Game.curY * 15, 17);
            }
            else if (Game.flowDx < 0) {
                graphics.drawImage(Game.playerImages[8 + frame], Game.curX * 15 + 8 + Game.flowDx * 15, Game.curY * 15, 17);
            }
            else if (Game.flowDy > 0) {
                graphics.drawImage(Game.playerImages[4 + frame], Game.curX * 15, Game.curY * 15 + 8 + Game.flowDy * 15, 6);
            }
            else if (Game.flowDy < 0) {
                graphics.drawImage(Game.playerImages[0 + frame], Game.curX * 15, Game.curY * 15 + 8 + Game.flowDy * 15, 6);
            }
        }
        else if (Game.levelComplete) {
            Game.endCell.draw(graphics);
        }
        // The cursor blinks: it is visible for 6 of every 10 frames.
        if ((Game.frameTick >> 1) % 5 < 3) {
            graphics.drawImage(Game.hudImages[2], Game.cursorCol * 15, Game.cursorRow * 15, 20);
        }
        graphics.translate(-12, -7);
        graphics.drawImage(Game.hudImages[8], 4, 0, 20);
        graphics.drawImage(Game.hudImages[9], GameCore.screenWidth - Game.hudImages[9].getWidth() - 4, 0, 20);
        drawTimer(graphics, Game.timeLeft);
        // Anchor 24 is TOP|RIGHT, so the score ends just to the right of the left HUD corner
        // image. The connected count ends 5 pixels from the right edge.
        drawText(graphics, Game.totalScoreText, Game.hudImages[8].getWidth() + 4 - 2, 0, 24);
        drawText(graphics, Game.connectedText, GameCore.screenWidth - 5, 0, 24);
    }
    
    /**
     * Draws the pieces in placedCells order, so a piece added later is drawn over an earlier one.
     */
    private static void drawCells(final Graphics graphics) {
        if (Game.placedCells != null) {
            for (int i = 0; i < Game.placedCells.size(); ++i) {
                ((Piece)Game.placedCells.elementAt(i)).draw(graphics);
            }
        }
    }
    
    /**
     * Draws label 73 followed by the given text, which starts at the label's measured width.
     */
    private static void drawLabel(final Graphics graphics, final String s, final int x, final int y) {
        final int textX = x + textWidth(73);
        drawGameLabel(graphics, 73, x, y, 6);
        drawText(graphics, s, textX, y, 6);
    }
    
    /**
     * Slides the bars in over the first 8 ticks. From tick 9 to 29 the wrapped text blinks. From
     * tick 30 it shows the level and either the target count (modes 0 and 2) or the time (mode 1).
     */
    private static void drawLevelIntro(final Graphics graphics) {
        drawSlidingBars(graphics, Game.tick, 8);

        if (Game.tick > 8) {
            if (Game.tick < 30) {
                if (Game.tick % 5 < 2) {
                    GameCore.view.drawLines(graphics, GameCore.screenWidth >> 2, Game.midY - (Game.barLeftImage.getHeight() >> 1) + 6, false);
                }
                return;
            }
            drawLabel(graphics, Game.levelText, 3, Game.midY - 15);
            if (Game.gameMode == 0 || Game.gameMode == 2) {
                drawGameLabel(graphics, 74, 3, Game.midY, 6);
                drawText(graphics, new StringBuffer().append("").append(Game.connectTarget).toString(), 3 + Game.labelWidth, Game.midY, 6);
            }
            else {
                // In mode 1 the time animates from the previous level's allowance down to the
                // current one. Example: level 3 gives startTime 50 and timeLeft 45. Because (50 -
                // 45) / 30 is 0 in integer division, the value shown stays 50 until tick 60, when
                // timeLeft is shown.
                final int startTime = (Game.level > 0) ? (60 - (Game.level - 1) * 5) : 60;
                if (Game.tick < 60) {
                    final int elapsed = ((startTime - Game.timeLeft) / 30) * (Game.tick - 30);
                    drawGameLabel(graphics, 74, 3, Game.midY, 6);
                    int shown;
                    if ((shown = startTime - elapsed) < 0) {
                        shown = 0;
                    }
                    drawText(graphics, new StringBuffer().append("").append(shown).append("\"").toString(), 3 + Game.labelWidth, Game.midY, 6);
                    // For levels 1 to 8, map icon 2 is drawn beside the time. It blinks during the
                    // animation and stays after tick 60.
                    if (Game.level > 0 && Game.level < 9 && Game.tick % 5 > 2) {
                        graphics.drawImage(Game.mapIcons[2], 3 + Game.labelWidth + 18, Game.midY, 6);
                    }
                    drawTimer(graphics, startTime - elapsed);
                }
                else {
                    drawGameLabel(graphics, 74, 3, Game.midY, 6);
                    drawText(graphics, new StringBuffer().append("").append(Game.timeLeft).append("\"").toString(), 3 + Game.labelWidth, Game.midY, 6);
                    if (Game.level > 0 && Game.level < 9) {
                        graphics.drawImage(Game.mapIcons[2], 3 + Game.labelWidth + 18, Game.midY, 6);
                    }
                    drawTimer(graphics, Game.timeLeft);
                }
            }
        }
    }
    
    /**
     * Places a direction arrow at the cell the water will enter next, 8 pixels into that cell,
     * with anchor 3 (HCENTER|VCENTER), and bobs it using bobOffsets. For head types 13 to 16 the
     * arrow sits on the head cell itself. A vertical direction overrides a horizontal one. With no
     * direction, the frame cycles 12 to 15.
     */
    private static void drawFlowMarker(final Graphics graphics) {
        int frame = 12 + (Game.frameTick >> 2) % 4;
        int x = Game.curX * 15 + 8;
        int y = Game.curY * 15 + 8;
        if (Game.curType >= 13 && Game.curType <= 16) {
            if (Game.flowDx < 0) {
                frame = 12;
                x = Game.curX * 15 + 8 - Game.bobOffsets[Game.frameTick % 6];
                y = Game.curY * 15 + 8;
            }
            else if (Game.flowDx > 0) {
                frame = 13;
                x = Game.curX * 15 + 8 + Game.bobOffsets[Game.frameTick % 6];
                y = Game.curY * 15 + 8;
            }
            if (Game.flowDy < 0) {
                frame = 14;
                x = Game.curX * 15 + 8;
                y = Game.curY * 15 + 8 - Game.bobOffsets[Game.frameTick % 6];
            }
            else if (Game.flowDy > 0) {
                frame = 15;
                x = Game.curX * 15 + 8;
                y = Game.curY * 15 + 8 + Game.bobOffsets[Game.frameTick % 6];
            }
        }
        else {
            if (Game.flowDx < 0) {
                frame = 12;
                x = (Game.curX - 1) * 15 + 8 - Game.bobOffsets[Game.frameTick % 6];
                y = Game.curY * 15 + 8;
            }
            else if (Game.flowDx > 0) {
                frame = 13;
                x = (Game.curX + 1) * 15 + 8 + Game.bobOffsets[Game.frameTick % 6];
                y = Game.curY * 15 + 8;
            }
            if (Game.flowDy < 0) {
                frame = 14;
                x = Game.curX * 15 + 8;
                y = (Game.curY - 1) * 15 + 8 - Game.bobOffsets[Game.frameTick % 6];
            }
            else if (Game.flowDy > 0) {
                frame = 15;
                x = Game.curX * 15 + 8;
                y = (Game.curY + 1) * 15 + 8 + Game.bobOffsets[Game.frameTick % 6];
            }
        }
        graphics.drawImage(Game.hudImages[frame], x, y, 3);
    }
    
    /**
     * Shows five queue slots 20 pixels apart, starting at pipesPlaced. The first slot is
     * highlighted. Slots past the end of pipeSequence show only their frame.
     */
    private static void drawQueue(final Graphics graphics) {
        graphics.drawImage(Game.hudImages[7], 0, GameCore.screenHeight, 36);
        int slot = 0;
        for (int i = Game.pipesPlaced; i < Game.pipesPlaced + 5; ++i) {
            if (i == Game.pipesPlaced) {
                graphics.drawImage(Game.hudImages[3], 15 + slot * 20, GameCore.screenHeight - 15 + 0, 20);
            }
            else {
                graphics.drawImage(Game.hudImages[4], 15 + slot * 20, GameCore.screenHeight - 15 + 0, 20);
            }
            if (i < Game.pipeSequence.length) {
                // Column 4 of pieceInfo holds the piece's resource id, and subtracting 128 turns
                // it into a pieceImages index.
                graphics.drawImage(Game.pieceImages[Piece.pieceInfo[Game.pipeSequence[i]][4] - 128], 15 + slot * 20, GameCore.screenHeight - 15 + 0, 20);
            }
            ++slot;
        }
    }
    
    /**
     * The bar height is seconds * 100 / 60, computed in fixed point with 10 fractional bits.
     * Example: 60 gives 61440 / 60 = 1024, times 100 is 102400, which shifts down to 100. 30
     * seconds gives 50. The frame and fill grow upward from just above the bottom HUD.
     */
    private static void drawTimer(final Graphics graphics, final int seconds) {
        if (Game.gameMode == 2) {
            return;
        }
        final int barHeight = (seconds << 10) / 60 * 100 >> 10;
        graphics.setColor(0);
        graphics.drawRect(GameCore.screenWidth - 5, GameCore.screenHeight - 5 - 15 - 3 - barHeight, 5, barHeight);
        graphics.setColor(50425);
        graphics.drawRect(GameCore.screenWidth - 5 + 1, GameCore.screenHeight - 5 - 15 - 3 - barHeight, 3, barHeight);
        graphics.setColor(2067162);
        graphics.fillRect(GameCore.screenWidth - 5 + 2, GameCore.screenHeight - 5 - 15 - 3 - barHeight, 2, barHeight);
        graphics.setColor(10015737);
        graphics.drawRect(GameCore.screenWidth - 5 + 2, GameCore.screenHeight - 5 - 15 - 3 - barHeight, 1, barHeight);
        graphics.drawImage(Game.hudImages[5], GameCore.screenWidth - 5, GameCore.screenHeight - 5 - 3 - 15 - barHeight, 20);
        graphics.drawImage(Game.hudImages[6], GameCore.screenWidth - 5, GameCore.screenHeight - 5 - 3 - 15 + 4, 36);
        drawText(graphics, Game.timeText, GameCore.screenWidth - 7, GameCore.screenHeight - 12 - 4, 40);
    }
    
    private static void playSound(final int id) {
        System.out.println(new StringBuffer().append("playsound :").append(id).toString());
        playClip(id);
    }
    
    public static void playEffect(final int id) {
        playClip(id);
    }
    
    /**
     * Only one clip is held, in slot 0. Any sound already there is stopped and released before the
     * new one is loaded and played once.
     */
    private static void playClip(final int id) {
        SoundManager.stopLoadedSound(0);
        SoundManager.releaseSound(0);
        SoundManager.loadMidi(id);
        SoundManager.playLoadedSound(0, false);
    }
    
    /**
     * Draws soundIcons[0] at the top of the text area when the pager can scroll back, and
     * soundIcons[1] at the bottom when it can scroll forward.
     */
    private static void drawSoundIcons(final Graphics graphics, final int x, final int y, final int height) {
        if (TextPager.canScrollBack) {
            graphics.drawImage(Game.soundIcons[0], x, y, 17);
        }
        if (TextPager.canScrollForward) {
            graphics.drawImage(Game.soundIcons[1], x, y + height - 5, 33);
        }
    }
    
    /**
     * Handles the pause menu for one frame as a state machine on menuState. Lists wrap at both
     * ends except the confirmation, which is clamped to 0..1. It returns 6 or 255 when a
     * confirmation leads out of the game, and -1 otherwise.
     */
    private static int updateMenu() {
        switch (Game.menuState) {
            case 0: {
                if ((GameCore.keysPressed & 0x30020) != 0x0) {
                    switch (Game.menuRow) {
                        case 0: {
                            TextPager.clearLines();
                            resumeGame();
                            break;
                        }
                        case 1: {
                            // Main menu rows 1 and 4 both open the confirmation, and state 4 later
                            // checks menuRow to tell them apart.
                            Game.menuCol = 0;
                            Game.menuState = 4;
                            break;
                        }
                        case 2: {
                            Game.menuCol = 0;
                            Game.menuState = 1;
                            break;
                        }
                        case 3: {
                            Game.menuCol = 0;
                            Game.menuState = 2;
                            break;
                        }
                        case 4: {
                            Game.menuCol = 0;
                            Game.menuState = 4;
                            break;
                        }
                    }
                    return -1;
                }
                if ((GameCore.keysPressed & 0x4004) != 0x0) {
                    if (Game.menuRow > 0) {
                        --Game.menuRow;
                    }
                    else {
                        Game.menuRow = 4;
                    }
                }
                if ((GameCore.keysPressed & 0x8100) != 0x0) {
                    if (Game.menuRow < 4) {
                        ++Game.menuRow;
                        break;
                    }
                    Game.menuRow = 0;
                    break;
                }
                break;
            }
            case 1: {
                if ((GameCore.keysPressed & 0x40000) != 0x0) {
                    GameCore.setOverlays(true, false);
                    Game.menuState = 0;
                }
                // Each topic wraps label 44 to 48 into the screen width minus 24, with a margin of
                // 12. State 5 then pages through it.
                if ((GameCore.keysPressed & 0x30020) != 0x0) {
                    GameCore.setOverlays(false, true);
                    switch (Game.menuCol) {
                        case 0: {
                            TextPager.clearLines();
                            GameCore.view.wrapLines(GameCore.instance.getLabel(44), 12, GameCore.screenWidth - 24);
                            break;
                        }
                        case 1: {
                            TextPager.clearLines();
                            GameCore.view.wrapLines(GameCore.instance.getLabel(45), 12, GameCore.screenWidth - 24);
                            break;
                        }
                        case 2: {
                            TextPager.clearLines();
                            GameCore.view.wrapLines(GameCore.instance.getLabel(46), 12, GameCore.screenWidth - 24);
                            break;
                        }
                        case 3: {
                            TextPager.clearLines();
                            GameCore.view.wrapLines(GameCore.instance.getLabel(47), 12, GameCore.screenWidth - 24);
                            break;
                        }
                        case 4: {
                            TextPager.clearLines();
                            GameCore.view.wrapLines(GameCore.instance.getLabel(48), 12, GameCore.screenWidth - 24);
                            break;
                        }
                    }
                    Game.menuState = 5;
                }
                if ((GameCore.keysPressed & 0x4004) != 0x0) {
                    if (Game.menuCol > 0) {
                        --Game.menuCol;
                    }
                    else {
                        Game.menuCol = 4;
                    }
                }
                if ((GameCore.keysPressed & 0x8100) != 0x0) {
                    if (Game.menuCol < 4) {
                        ++Game.menuCol;
                        break;
                    }
                    Game.menuCol = 0;
                    break;
                }
                break;
            }
            // gameLabels is reloaded if a language change cleared it.
            case 2: {
                GameCore.setOverlays(true, true);
                if (Game.gameLabels == null) {
                    Game.gameLabels = new int[13][];
                    for (int i = 0; i < 13; ++i) {
                        Game.gameLabels[i] = GameCore.instance.getLabel(67 + i);
                    }
                }
                if ((GameCore.keysPressed & 0x40000) != 0x0) {
                    GameCore.setOverlays(true, false);
                    Game.menuState = 0;
                    return -1;
                }
                if ((GameCore.keysPressed & 0x30020) != 0x0) {
                    if (Game.menuCol == 0) {
                        if (GameCore.isMusicEnabled()) {
                            GameCore.setMusicEnabled(false);
                        }
                        else {
                            GameCore.setMusicEnabled(true);
                        }
                    }
                    else if (Game.menuCol == 1) {
                        if (GameCore.isVibrationEnabled()) {
                            GameCore.setVibrationEnabled(false);
                        }
                        else {
                            GameCore.setVibrationEnabled(true);
                            GameCore.vibrate(500);
                        }
                    }
                    else if (Game.menuCol == 2) {
                        Game.menuState = 3;
                        // Choosing the language item opens a list of flags loaded from /flag0.png
                        // onward, one per language. The cursor starts on the current language
                        // stored in SaveData.data[1].
                        final int flagCount = GameCore.languageCount;
                        Game.flagImages = new Image[flagCount];
                        for (int j = 0; j < flagCount; ++j) {
                            final String path = new StringBuffer().append("/flag").append(j).append(".png").toString();
                            Game.flagImages[j] = GameCore.loadImageFile(path);
                        }
                        Game.menuCol = SaveData.data[1];
                    }
                }
                if ((GameCore.keysPressed & 0x4004) != 0x0) {
                    if (Game.menuCol > 0) {
                        --Game.menuCol;
                    }
                    else {
                        Game.menuCol = 2;
                    }
                }
                if ((GameCore.keysPressed & 0x8100) != 0x0) {
                    if (Game.menuCol < 2) {
                        ++Game.menuCol;
                        break;
                    }
                    Game.menuCol = 0;
                    break;
                }
                break;
            }
            case 3: {
                // Backing out returns to the settings list with the language item selected, and
                // the flag images are released.
                if ((GameCore.keysPressed & 0x40000) != 0x0) {
                    Game.menuState = 2;
                    Game.menuCol = 2;
                    Game.flagImages = null;
                }
                if ((GameCore.keysPressed & 0x30020) != 0x0) {
                    // Applying a language drops gameLabels so that its text is fetched again in the
                    // new language.
                    SaveData.data[1] = (byte)Game.menuCol;
                    GameCore.instance.loadLanguage(Game.menuCol);
                    Game.menuState = 2;
                    Game.menuCol = 2;
                    Game.gameLabels = null;
                    Game.flagImages = null;
                }
                final int flagCount = GameCore.languageCount;
                if ((GameCore.keysPressed & 0x4004) != 0x0) {
                    if (Game.menuCol > 0) {
                        --Game.menuCol;
                    }
                    else {
                        Game.menuCol = flagCount - 1;
                    }
                }
                if ((GameCore.keysPressed & 0x8100) != 0x0) {
                    if (Game.menuCol < flagCount - 1) {
                        ++Game.menuCol;
                        break;
                    }
                    Game.menuCol = 0;
                    break;
                }
                break;
            }
            case 4: {
                if ((GameCore.keysPressed & 0x30020) != 0x0) {
                    // Column 0 cancels. Column 1 confirms, and the result depends on which main
                    // menu row opened the confirmation.
                    if (Game.menuCol == 0) {
                        Game.menuState = 0;
                    }
                    else {
                        if (Game.menuRow == 1) {
                            MainMenu.setCurrentNode(0);
                            return 6;
                        }
                        if (Game.menuRow == 4) {
                            return 255;
                        }
                    }
                }
                if ((GameCore.keysPressed & 0x4004) != 0x0 && Game.menuCol > 0) {
                    --Game.menuCol;
                }
                if ((GameCore.keysPressed & 0x8100) != 0x0 && Game.menuCol < 1) {
                    ++Game.menuCol;
                    break;
                }
                break;
            }
            case 5: {
                if ((GameCore.keysPressed & 0x40000) != 0x0) {
                    GameCore.setOverlays(true, true);
                    Game.menuState = 1;
                }
                // In state 5, the 0x8100 keys scroll forward one line, and the 0x4004 keys scroll
                // back one line.
                if ((GameCore.keysPressed & 0x8100) != 0x0) {
                    TextPager.scrollLines(1);
                }
                if ((GameCore.keysPressed & 0x4004) != 0x0) {
                    TextPager.scrollLines(-1);
                    break;
                }
                break;
            }
        }
        return -1;
    }
    
    /**
     * Draws the current menu state's boxes centred on screen. Each box holds its label, centred at
     * y + textOffset - 1 with anchor 17 (TOP|HCENTER), and the cursor image covers the selected
     * box.
     */
    private static void drawMenu(final Graphics graphics) {
        final int textHeight = GameCore.view.maxHeight;
        final int textOffset = (Game.menuBoxImage.getHeight() - textHeight) / 2;
        switch (Game.menuState) {
            case 0: {
                // The starting y leaves room for 4-pixel gaps, but this list and the topic list
                // step by the box height alone.
                int y = (GameCore.screenHeight - 5 * (Game.menuBoxImage.getHeight() + 4)) / 2;
                for (int i = 0; i < 5; ++i) {
                    graphics.drawImage(Game.menuBoxImage, (GameCore.screenWidth - Game.menuBoxImage.getWidth()) / 2, y, 20);
                    if (i == Game.menuRow) {
                        graphics.drawImage(Game.cursorImage, (GameCore.screenWidth - Game.menuBoxImage.getWidth()) / 2, y, 20);
                    }
                    final int[] sprite = GameCore.instance.getLabel(Game.menuIdsA[i * 2]);
                    GameCore.view.drawIndices(graphics, sprite, GameCore.screenWidth / 2, y + textOffset - 1, 17);
                    y += Game.menuBoxImage.getHeight();
                }
                break;
            }
            case 1: {
                GameCore.setOverlays(true, true);
                int y = (GameCore.screenHeight - 5 * (Game.menuBoxImage.getHeight() + 4)) / 2;
                for (int j = 0; j < 5; ++j) {
                    graphics.drawImage(Game.menuBoxImage, (GameCore.screenWidth - Game.menuBoxImage.getWidth()) / 2, y, 20);
                    if (j == Game.menuCol) {
                        graphics.drawImage(Game.cursorImage, (GameCore.screenWidth - Game.menuBoxImage.getWidth()) / 2, y, 20);
                    }
                    final int[] sprite2 = GameCore.instance.getLabel(Game.menuIdsD[j]);
                    GameCore.view.drawIndices(graphics, sprite2, GameCore.screenWidth / 2, y + textOffset - 1, 17);
                    y += Game.menuBoxImage.getHeight();
                }
                break;
            }
            case 2: {
                int y = (GameCore.screenHeight - 3 * (Game.menuBoxImage.getHeight() + 4)) / 2;
                for (int k = 0; k < 3; ++k) {
                    graphics.drawImage(Game.menuBoxImage, (GameCore.screenWidth - Game.menuBoxImage.getWidth()) / 2, y, 20);
                    final int[] sprite3 = GameCore.instance.getLabel(Game.menuIdsC[k]);
                    int[] sprite4 = null;
                    // The music and vibration rows join their name label with an on or off label
                    // through TextPager.concat. The language row shows only its name.
                    if (k == 0) {
                        if (GameCore.isMusicEnabled()) {
                            sprite4 = GameCore.instance.getLabel(11);
                        }
                        else {
                            sprite4 = GameCore.instance.getLabel(12);
                        }
                    }
                    else if (k == 1) {
                        if (GameCore.isVibrationEnabled()) {
                            sprite4 = GameCore.instance.getLabel(13);
                        }
                        else {
                            sprite4 = GameCore.instance.getLabel(14);
                        }
                    }
                    if (k == Game.menuCol) {
                        graphics.drawImage(Game.cursorImage, (GameCore.screenWidth - Game.menuBoxImage.getWidth()) / 2, y, 20);
                    }
                    if (sprite4 != null) {
                        final int[] concat = TextPager.concat(sprite3, sprite4);
                        GameCore.view.drawIndices(graphics, concat, GameCore.screenWidth / 2, y + textOffset - 1, 17);
                    }
                    else {
                        GameCore.view.drawIndices(graphics, sprite3, GameCore.screenWidth / 2, y + textOffset - 1, 17);
                    }
                    y += Game.menuBoxImage.getHeight() + 4;
                }
                break;
            }
            case 3: {
                final int flagCount = GameCore.languageCount;
                int y = (GameCore.screenHeight - flagCount * Game.menuBoxImage.getHeight()) / 2;
                for (int l = 0; l < flagCount; ++l) {
                    graphics.drawImage(Game.menuBoxImage, (GameCore.screenWidth - Game.menuBoxImage.getWidth()) / 2, y, 20);
                    if (l == Game.menuCol) {
                        graphics.drawImage(Game.cursorImage, (GameCore.screenWidth - Game.menuBoxImage.getWidth()) / 2, y, 20);
                    }
                    // Language names are labels 61 onward, one for each flag.
                    final int[] sprite5 = GameCore.instance.getLabel(61 + l);
                    GameCore.view.drawIndices(graphics, sprite5, GameCore.screenWidth / 2, y + textOffset - 1, 17);
                    y += Game.menuBoxImage.getHeight() + 4;
                }
                break;
            }
            case 4: {
                int y = GameCore.screenHeight / 2 - Game.menuBoxImage.getHeight() - 4;
                for (int m = 0; m < 2; ++m) {
                    graphics.drawImage(Game.menuBoxImage, (GameCore.screenWidth - Game.menuBoxImage.getWidth()) / 2, y, 20);
                    final int[] sprite6 = GameCore.instance.getLabel(Game.menuIdsB[m]);
                    if (m == Game.menuCol) {
                        graphics.drawImage(Game.cursorImage, (GameCore.screenWidth - Game.menuBoxImage.getWidth()) / 2, y, 20);
                    }
                    GameCore.view.drawIndices(graphics, sprite6, GameCore.screenWidth / 2, y + textOffset - 1, 17);
                    y += Game.menuBoxImage.getHeight() + 4;
                }
                break;
            }
            case 5: {
                // The paged text sits on a black panel from a third of the screen height down to 4
                // pixels above the overlay image, and the scroll icons are drawn at its right
                // edge.
                final int top = GameCore.screenHeight / 3;
                final int height = GameCore.screenHeight - top - GameCore.overlayImage.getHeight() - 4;
                graphics.setColor(0);
                graphics.fillRect(0, top - 8, GameCore.screenWidth, height + 8);
                GameCore.view.drawVisibleLines(graphics, GameCore.screenWidth >> 1, top, height);
                drawSoundIcons(graphics, GameCore.screenWidth - Game.soundIcons[0].getWidth(), top, height);
                break;
            }
        }
    }
    
    /**
     * Builds the board for one level. It picks the start and end positions and types, the tile map
     * and the pipe queue according to the mode, then places the start and end pieces and points
     * the flow head at the start. Each X and Y flip is chosen independently, with a
     * slightly-under-half chance: values 514 to 1020 out of 0 to 1020.
     */
    private static void initLevel(final int mode) {
        Game.startPos = new int[2];
        Game.endPos = new int[2];
        Game.variant = Game.level / 3 % 2;
        Game.placedCells = new Vector();
        final boolean mirrorX = randomRange(0, 1021) > 513;
        final boolean mirrorY = randomRange(0, 1021) > 513;
        Game.cells = new Piece[7][9];
        for (int i = 0; i < 7; ++i) {
            for (int j = 0; j < 9; ++j) {
                Game.cells[i][j] = null;
            }
        }
        int startType;
        int endType;
        switch (mode) {
            case 1: {
                final int startDir = randomRange(19, 23);
                endType = randomRange(23, 27);
                // The end starts on the start cell, so the loop always runs at least once. It
                // picks the end in columns 1 to 5 and rows 1 to 7 until the end is at least 2
                // cells from the start along one axis or more.
                Game.endPos[0] = Game.startPos[0] = randomRange(0, 7);
                Game.endPos[1] = Game.startPos[1] = randomRange(0, 9);
                while ((Game.endPos[0] == Game.startPos[0] && Game.endPos[1] == Game.startPos[1]) || (Math.abs(Game.endPos[0] - Game.startPos[0]) < 2 && Math.abs(Game.endPos[1] - Game.startPos[1]) < 2)) {
                    Game.endPos[0] = randomRange(1, 6);
                    Game.endPos[1] = randomRange(1, 8);
                }
                Game.tileMap = buildBlockLayout(Game.level);
                markNeighbors(Game.startPos, Game.endPos);
                // Only mode 1 adjusts the start type against the board edge. The other modes use
                // the start type from the level data.
                startType = fixDirection(startDir, Game.startPos);
                Game.connectTarget = 0;
                Game.pipeSequence = new int[1024];
                for (int l = 0; l < 1024; ++l) {
                    Game.pipeSequence[l] = randomRange(0, 19);
                }
                break;
            }
            case 2: {
                int levelIndex;
                // Higher levels choose from higher ranges of stored layouts. Example: level 12
                // picks an index from 7 to 15.
                if (Game.level < 5) {
                    levelIndex = randomRange(0, 7);
                }
                else if (Game.level < 10) {
                    levelIndex = randomRange(7, 12);
                }
                else if (Game.level < 15) {
                    levelIndex = randomRange(7, 16);
                }
                else if (Game.level < 20) {
                    levelIndex = randomRange(13, 20);
                }
                else if (Game.level < 25) {
                    levelIndex = randomRange(20, 30);
                }
                else {
                    levelIndex = randomRange(30, 41);
                }
                byte[] levelData;
                // From level 10, the pipe data and the map come from files 12 + index and 53 +
                // index. Below level 10, they come from 106 + index and 94 + index.
                if (Game.level >= 10) {
                    levelData = ResourceReader.loadBytesFromFile(12 + levelIndex, 0);
                    Game.tileMap = ResourceReader.loadBytesFromFile(53 + levelIndex, 0);
                }
                else {
                    levelData = ResourceReader.loadBytesFromFile(106 + levelIndex, 0);
                    Game.tileMap = ResourceReader.loadBytesFromFile(94 + levelIndex, 0);
                    System.out.println(new StringBuffer().append("current level = ").append(Game.level).toString());
                    System.out.println(new StringBuffer().append("random level = ").append(levelIndex).toString());
                    System.out.println(new StringBuffer().append("levelData.length = ").append(levelData.length).toString());
                    System.out.println(new StringBuffer().append("mapData.length = ").append(Game.tileMap.length).toString());
                }
                // Level data layout: [0] start direction, [1],[2] start col/row, [3] end type,
                // [4],[5] end col/row, then one pipe id per byte. The count of pipe bytes becomes
                // connectTarget, the number of pipes to connect.
                startType = mirrorDirection(levelData[0], mirrorX, mirrorY);
                Game.startPos[0] = levelData[1];
                Game.startPos[1] = levelData[2];
                Game.startPos = mirrorPosition(Game.startPos, mirrorX, mirrorY);
                endType = mirrorPipe(levelData[3], mirrorX, mirrorY);
                Game.endPos[0] = levelData[4];
                Game.endPos[1] = levelData[5];
                Game.endPos = mirrorPosition(Game.endPos, mirrorX, mirrorY);
                Game.connectTarget = levelData.length - 6;
                Game.pipeSequence = new int[Game.connectTarget];
                for (int i2 = 0; i2 < Game.connectTarget; ++i2) {
                    Game.pipeSequence[i2] = levelData[6 + i2];
                }
                // The tiles, both end positions, both end types and the pipe ids are all mirrored
                // with the same flags, so the stored layout stays solvable in its flipped form.
                Game.tileMap = mirrorMap(Game.tileMap, mirrorX, mirrorY);
                // result unused; only advances the random table
                buildBlockLayout(Game.level);
                // Every positive tile value becomes 1. Zero and negative tiles keep their values.
                for (int i3 = 0; i3 < Game.tileMap.length; ++i3) {
                    if (Game.tileMap[i3] > 0) {
                        Game.tileMap[i3] = 1;
                    }
                }
                Game.pipeSequence = mirrorPipeSequence(Game.pipeSequence, mirrorX, mirrorY);
                // The abstract ids are turned into concrete types before shuffling, so each queue
                // entry gets its own random variant.
                Game.pipeSequence = mapPipeSequence(Game.pipeSequence);
                // The shuffle uses the level's random table. It does a swap per element at random
                // index pairs, so the queue length stays connectTarget.
                Game.pipeSequence = shuffleArray(Game.pipeSequence);
                break;
            }
            default: {
                // Mode 0 cycles through 41 stored layouts, using the start and end from the file
                // on a random tile map.
                final byte[] levelData = ResourceReader.loadBytesFromFile(12 + Game.level % 41, 0);
                Game.tileMap = buildBlockLayout(Game.level);
                startType = levelData[0];
                Game.startPos[0] = levelData[1];
                Game.startPos[1] = levelData[2];
                endType = levelData[3];
                Game.endPos[0] = levelData[4];
                Game.endPos[1] = levelData[5];
                // Clears blocking around the ends, because the random map may block tiles next to
                // the fixed start or end.
                markNeighbors(Game.startPos, Game.endPos);
                // The target comes from the data length, but the queue itself is 1024 random
                // types.
                Game.connectTarget = levelData.length - 6;
                Game.pipeSequence = new int[1024];
                for (int k = 0; k < 1024; ++k) {
                    Game.pipeSequence[k] = randomRange(0, 19);
                }
                break;
            }
        }
        // Both end pieces are stored in the grid and in placedCells like any placed pipe, so the
        // draw and flow scans include them.
        Game.cells[Game.startPos[0]][Game.startPos[1]] = (Game.startCell = new Piece(startType, Game.startPos[0], Game.startPos[1]));
        Game.placedCells.addElement(Game.cells[Game.startPos[0]][Game.startPos[1]]);
        Game.cells[Game.endPos[0]][Game.endPos[1]] = (Game.endCell = new Piece(endType, Game.endPos[0], Game.endPos[1]));
        Game.placedCells.addElement(Game.cells[Game.endPos[0]][Game.endPos[1]]);
        Game.pipesPlaced = 0;
        Game.connectedCount = 0;
        Game.connectedMax = 0;
        Game.nextPipe = Game.pipeSequence[0];
        Game.curX = Game.startCell.column;
        Game.curY = Game.startCell.row;
        Game.curType = Game.startCell.pieceType;
        // Start types 19 and 20 flow vertically, and 21 and 22 flow horizontally. Any other type
        // keeps the previous direction.
        switch (Game.curType) {
            case 19:
            case 20: {
                Game.flowDx = 0;
                Game.flowDy = 1;
                break;
            }
            case 21:
            case 22: {
                Game.flowDx = 1;
                Game.flowDy = 0;
                break;
            }
        }
        refreshScoreText();
        System.gc();
        System.out.println("initmap done.");
    }
    
    // Runs the water through the pipes instantly to count the connected pieces, then rebuilds all cells.
    private static void flowWater() {
        // Once the real flow has started, recounting is skipped, so a live animation is never
        // reset.
        if (Game.waterFlowing) {
            return;
        }
        // The simulation sets frameTick to 0 and puts back the saved value at the end, so the
        // animations are not disturbed.
        final int savedTick = Game.frameTick;
        Game.connectedCount = 0;
        Game.frameTick = 0;
        Game.curX = Game.startCell.column;
        Game.curY = Game.startCell.row;
        Game.curType = Game.startCell.pieceType;
        Piece current = Game.cells[Game.startPos[0]][Game.startPos[1]].findNext();
        Game.flowDx = Game.cells[Game.startPos[0]][Game.startPos[1]].dx;
        Game.flowDy = Game.cells[Game.startPos[0]][Game.startPos[1]].dy;
        if (current != null) {
            current.follow(Game.startCell, Game.startCell.entryDir);
            Game.waterFlowing = true;
            Game.connectedCount = 1;
        }
        // Each pass advances the first moving piece with update(false) and counts it when the
        // water has reached a different piece. The loop ends on a pass where no piece is moving.
        while (Game.waterFlowing) {
            boolean advanced = false;
            for (int i = 0; i < Game.placedCells.size(); ++i) {
                final Piece piece;
                if (!(piece = (Piece)Game.placedCells.elementAt(i)).isMoving) {
                    continue;
                }
                piece.update(false);
                if (!piece.equals(current)) {
                    ++Game.connectedCount;
                }
                current = piece;
                Game.curX = piece.column;
                Game.curY = current.row;
                Game.flowDx = current.dx;
                Game.flowDy = current.dy;
                Game.curType = current.pieceType;
                advanced = true;
                break;
            }
            if (!advanced) {
                Game.waterFlowing = false;
            }
        }
        // When the simulated water reaches the end, a sound plays and one is subtracted from the
        // count.
        if (Game.levelComplete) {
            playEffect(119);
            --Game.connectedCount;
        }
        // Clearing these flags keeps the simulation's outcome from ending the level or triggering
        // the leak screen.
        Game.leaked = false;
        Game.levelComplete = false;
        Game.waterFlowing = false;
        Game.leakedFromStart = false;
        Game.frameTick = savedTick;
        // Each piece is replaced by a fresh one of the same type and cell, which removes the flow
        // state the simulation left behind. The start and end references are updated to the new
        // objects, so later code that matches them by equals still finds them.
        for (int j = 0; j < Game.placedCells.size(); ++j) {
            final Piece piece3 = (Piece)Game.placedCells.elementAt(j);
            if (piece3.equals(Game.startCell)) {
                Game.cells[piece3.column][piece3.row] = new Piece(piece3.pieceType, piece3.column, piece3.row);
                Game.startCell = Game.cells[piece3.column][piece3.row];
                Game.placedCells.setElementAt(Game.cells[piece3.column][piece3.row], j);
            }
            else if (piece3.equals(Game.endCell)) {
                Game.cells[piece3.column][piece3.row] = new Piece(piece3.pieceType, piece3.column, piece3.row);
                Game.endCell = Game.cells[piece3.column][piece3.row];
                Game.placedCells.setElementAt(Game.cells[piece3.column][piece3.row], j);
            }
            else {
                Game.cells[piece3.column][piece3.row] = new Piece(piece3.pieceType, piece3.column, piece3.row);
                Game.placedCells.setElementAt(Game.cells[piece3.column][piece3.row], j);
            }
        }
    }
}
