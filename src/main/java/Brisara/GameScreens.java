/*
 * Drives the front-end screens of the game, each as a load, update and paint triplet: the timed
 * loading splash, the language list, the sound question, a progress bar, the title, the score and
 * game-over screens, and a family of menu scenes picked by scene id. A load method fills the
 * shared static image fields and sets the overlays and a fade. The matching update reads
 * GameCore.keysPressed and returns -1 or a screen number. The paint draws from the fields its load
 * filled, so paint must not run before its load. Release methods null the shared fields so the
 * images can be reclaimed between screens.
 */
package Brisara;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreens {
    /**
     * Fade styles for ScreenFade.start, used in pairs of opposite sign across screen changes: the
     * language list exits with COVER_STRIPES after entering with UNCOVER_STRIPES, and the progress
     * screen exits with COVER_BOX while loadTitle enters with UNCOVER_BOX.
     */
    public static final int FADE_COVER_STRIPES = 2;
    public static final int FADE_UNCOVER_STRIPES = -2;
    public static final int FADE_COVER_TOP = 1;
    public static final int FADE_UNCOVER_SIDES = -3;
    public static final int FADE_COVER_SIDES = 3;
    public static final int FADE_UNCOVER_BOX = -4;
    public static final int FADE_COVER_BOX = 4;
    /**
     * Resource ids for GameCore.loadResourceImage, each paired at its call with a set number (0, 1
     * or 3), the same numbers later passed to ResourceReader.evictCached.
     */
    public static final short PANEL_SPLASH_LOGO = 127;
    public static final short PANEL_LOAD_BACKGROUND = 263;
    public static final short PANEL_LOAD_INDICATOR = 264;
    public static final short PANEL_ENDING_OVERLAY = 261;
    public static final short PANEL_MENU_STRIP = 268;
    public static final short PANEL_SCROLL_TOKEN = 269;
    private static final short PANEL_GAME_OVER_FRAME = 270;
    private static final short PANEL_SCROLL_UP = 273;
    private static final short PANEL_SCROLL_DOWN = 274;
    private static final short PANEL_SHARED_BACK = 272;
    public static final short SPR_FOOTER = 226;

    /**
     * Mark taken from GameCore.getElapsedTime; the loading screen measures its 4000-unit phases
     * and its 2000-unit fill from it.
     */
    public static int startTime;
    public static Image currentImage;
    /**
     * Loading phase: 0 shows the filling indicator, 1 lasts a single update with no image, and 2
     * shows the centred background; paintLoading draws nothing in phase 1.
     */
    public static int stage;
    public static Image background;
    public static Image foregroundImage;
    public static int selectedIndex;
    public static Image itemImage;
    public static Image selectedItemImage;
    public static Image[] buttonImages;
    public static Image footerImage;
    public static int progress;
    public static boolean hasNewRecord;
    /**
     * Updates since loadGameOver; the game-over screen gates both its input and its drawing on it.
     */
    private static int frameCounter = 0;
    /**
     * Set to 0 by enterScene for scene 15; paintScene draws a different label for -1, 0 and 1.
     */
    public static int menuChoice;
    /**
     * Label index arrays for the three rows of scene 13.
     */
    private static int[][] spriteFrames;
    /**
     * Scene 13 text: entries 0-2 are record scores, 3-5 the matching bracketed record values.
     */
    private static String[] infoLines;

    /**
     * Starts phase 0 by stamping startTime and loading the indicator from set 1; stage is not
     * reset here, so it keeps whatever value it last held.
     */
    public static boolean loadLoadingScene() {
        GameCore.setOverlays(false, false);
        startTime = GameCore.getElapsedTime();
        currentImage = GameCore.loadResourceImage(PANEL_LOAD_INDICATOR, 1);
        return true;
    }

    public static void releaseCurrentImage() {
        currentImage = null;
    }

    public static int updateLoading() {
        // Once the time since startTime passes 4000, each update advances one phase. Phase 1 keeps
        // the old startTime, so the very next update already passes the limit and moves on to
        // phase 2, which restarts the clock. After a further 4000 the third branch starts the
        // top-cover fade, loads language 0 and returns 2.
        if (GameCore.getElapsedTime() - startTime > 4000) {
            if (stage == 0) {
                stage = 1;
                currentImage = null;
            } else if (stage == 1) {
                stage = 2;
                currentImage = GameCore.loadResourceImage(PANEL_LOAD_BACKGROUND, 1);
                startTime = GameCore.getElapsedTime();
            } else {
                ScreenFade.start(FADE_COVER_TOP);
                GameCore.instance.loadLanguage(0);
                return 2;
            }
        }
        return -1;
    }

    /**
     * Only phases 0, 2 and 4 draw anything; anchor 20 in drawImage is TOP | LEFT.
     */
    public static void paintLoading(Graphics g) {
        if (stage == 0) {
            g.setColor(171, 41, 35);
            g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            g.drawImage(currentImage, 14, 52, 20);
            int imgH = currentImage.getHeight();
            // The red cover over the indicator shrinks from the bottom up as fillH grows. Example:
            // a 40-pixel image 1000 units after startTime gives fillH 20, so the top 20 rows stay
            // covered. From 2000 on fillH is clamped to 40 and the whole image shows.
            int fillH = (GameCore.getElapsedTime() - startTime) * imgH / 2000;
            if (fillH > imgH) {
                fillH = imgH;
            }
            g.fillRect(14, 52, 34, imgH - fillH);
        } else if (stage == 2) {
            g.setColor(85, 60, 137);
            g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            // Centres the background; an image larger than the screen gives negative offsets and
            // is cropped evenly on both sides.
            int imgX = (GameCore.screenWidth - currentImage.getWidth()) / 2;
            int imgY = (GameCore.screenHeight - currentImage.getHeight()) / 2;
            g.drawImage(currentImage, imgX, imgY, 20);
        } else if (stage == 4) {
            g.drawImage(currentImage, 0, 0, 20);
        }
    }

    /**
     * Loads the strip, highlight and backdrop from set 3, then evicts cached sets 3 and 0 once the
     * three images are held in fields, and puts the cursor on the first language.
     */
    public static boolean loadLanguageList() {
        itemImage = GameCore.loadResourceImage(PANEL_MENU_STRIP, 3);
        selectedItemImage = GameCore.loadResourceImage(PANEL_SCROLL_TOKEN, 3);
        background = GameCore.loadResourceImage(PANEL_SHARED_BACK, 3);
        ResourceReader.evictCached(3);
        ResourceReader.evictCached(0);
        selectedIndex = 0;
        GameCore.setOverlays(true, false);
        ScreenFade.start(FADE_UNCOVER_STRIPES);
        return true;
    }

    public static void releaseLanguageListImages() {
        background = null;
        itemImage = null;
        selectedItemImage = null;
    }

    public static int updateLanguageList() {
        // The cursor wraps both ways, e.g. with 4 languages stepping back from 0 lands on 3 and
        // stepping forward from 3 lands on 0. Both masks are tested in the same update, so a frame
        // holding both leaves the index where it was.
        if ((GameCore.keysPressed & 0x4004) != 0) {
            if (selectedIndex > 0) {
                selectedIndex--;
            } else {
                selectedIndex = GameCore.languageCount - 1;
            }
        }

        if ((GameCore.keysPressed & 0x8100) != 0) {
            if (selectedIndex < GameCore.languageCount - 1) {
                selectedIndex++;
            } else {
                selectedIndex = 0;
            }
        }

        if ((GameCore.keysPressed & 0x30020) != 0) {
            // The choice persists as a byte in slot 1. loadSoundQuestion loads language 0-3 from it
            // and loads nothing for any other value.
            SaveData.data[1] = (byte) selectedIndex;
            SaveData.markDirty();
            ScreenFade.start(FADE_COVER_STRIPES);
            return 3;
        }
        return -1;
    }

    public static void paintLanguageList(Graphics g) {
        int langCount = GameCore.languageCount;
        // Total height of the list, each row being one strip plus a 2-pixel gap.
        int itemHeight = (itemImage.getHeight() + 2) * langCount;
        // Centres the list on a point one tenth of the screen below the middle. Example: height
        // 200, strip 18, 4 languages gives a list of 80 and startY (240 - 80) / 2 = 80.
        int startY = (GameCore.screenHeight * 6 / 5 - itemHeight) / 2;

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        g.drawImage(background, 0, 0, 20);

        for (int i = 0; i < langCount; i++) {
            g.drawImage(itemImage, (GameCore.screenWidth - itemImage.getWidth()) / 2, startY, 20);
            if (i == selectedIndex) {
                // The highlight is drawn over the plain strip at the same position, not instead of
                // it.
                g.drawImage(selectedItemImage, (GameCore.screenWidth - itemImage.getWidth()) / 2, startY, 20);
            }
            // Row i shows label 61 + i, so the labels from 61 on must cover languageCount rows.
            int[] labelIndices = GameCore.instance.getLabel(61 + i);
            GameCore.view.drawIndices(g, labelIndices, GameCore.screenWidth / 2, startY + 0, 17);
            startY += itemImage.getHeight() + 2;
        }
    }

    /**
     * Reloads the backdrop and loads the language saved by updateLanguageList before enabling both
     * overlays and the side uncover.
     */
    public static boolean loadSoundQuestion() {
        background = GameCore.loadResourceImage(PANEL_SHARED_BACK, 3);
        switch (SaveData.data[1]) {
            case 0:
                GameCore.instance.loadLanguage(0);
                break;
            case 1:
                GameCore.instance.loadLanguage(1);
                break;
            case 2:
                GameCore.instance.loadLanguage(2);
                break;
            case 3:
                GameCore.instance.loadLanguage(3);
                break;
        }
        GameCore.setOverlays(true, true);
        ScreenFade.start(FADE_UNCOVER_SIDES);
        return true;
    }

    public static void releaseBackground() {
        background = null;
    }

    public static int updateSoundQuestion() {
        // Both answers lead to screen 5: the 0x30020 mask turns music on and 0x40000 turns it off.
        // Confirm is tested first, so a frame holding both enables music.
        if ((GameCore.keysPressed & 0x30020) != 0) {
            GameCore.setMusicEnabled(true);
            ScreenFade.start(FADE_COVER_SIDES);
            return 5;
        }
        if ((GameCore.keysPressed & 0x40000) != 0) {
            GameCore.setMusicEnabled(false);
            ScreenFade.start(FADE_COVER_SIDES);
            return 5;
        }
        return -1;
    }

    public static void paintSoundQuestion(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        int[] labelIndices = GameCore.instance.getLabel(0);
        GameCore.view.drawIndices(g, labelIndices, GameCore.screenWidth / 2, GameCore.screenHeight * 3 / 5, 17);
    }

    public static boolean loadProgress() {
        progress = 0;
        GameCore.setOverlays(false, false);
        return true;
    }

    /**
     * Adds 5 per update and leaves exactly on 100, i.e. on the 20th update after loadProgress
     * zeroes progress; the equality test depends on that zero start and the step of 5.
     */
    public static int updateProgress() {
        progress += 5;
        if (progress == 100) {
            ScreenFade.start(FADE_COVER_BOX);
            return 5;
        }
        return -1;
    }

    public static void paintProgress(Graphics g) {
        // Bar height is a twentieth of the screen and the bar sits two bar heights above the
        // bottom, three quarters wide and centred. Example: 176x208 gives height 10, y 188, width
        // 132, x 22, and at progress 50 the fill is 66 wide.
        int barHeight = GameCore.screenHeight / 20;
        int barYStart = GameCore.screenHeight - barHeight * 2;
        int barWidth = GameCore.screenWidth - GameCore.screenWidth / 4;
        int barXStart = (GameCore.screenWidth - barWidth) / 2;

        g.setColor(64, 64, 64);
        g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);

        g.setColor(255, 255, 255);
        // The outline sits 2 pixels outside the bar on the top and left, and its width and height
        // grow by 3.
        g.drawRect(barXStart - 2, barYStart - 2, barWidth + 3, barHeight + 3);
        g.fillRect(barXStart, barYStart, barWidth * progress / 100, barHeight);

        int[] hintIndices = GameCore.instance.getLabel(0);
        GameCore.view.drawIndices(g, hintIndices, 0, GameCore.screenHeight / 2, 20);
    }

    /**
     * Enters with the box uncover that answers the box cover ending the progress screen, and loads
     * the full-screen title image from set 1.
     */
    public static boolean loadTitle() {
        ScreenFade.start(FADE_UNCOVER_BOX);
        GameCore.setOverlays(false, false);
        currentImage = GameCore.loadResourceImage(PANEL_ENDING_OVERLAY, 1);

        int soundState = SoundManager.getSoundState(0);
        // MIDI 118 is loaded and started in slot 0 only when getSoundState(0) does not already
        // return 1.
        if (soundState != 1) {
            SoundManager.loadMidi(118);
            SoundManager.playLoadedSound(0, true);
        }
        return true;
    }

    public static void releaseTitleImage() {
        currentImage = null;
    }

    public static int updateTitle() {
        // Confirm resets the menu to node 0 and returns 6.
        if ((GameCore.keysPressed & 0x30020) != 0) {
            MainMenu.setCurrentNode(0);
            return 6;
        }
        return -1;
    }

    public static void paintTitle(Graphics g) {
        g.drawImage(currentImage, 0, 0, 20);
        // Bit 3 of the frame count blinks the prompt: shown for 8 frames, hidden for the next 8.
        if ((GameCore.frameCount & 8) != 0) {
            int[] pressKeyIndices = GameCore.instance.getLabel(3);
            GameCore.view.drawIndices(g, pressKeyIndices, GameCore.screenWidth / 2, GameCore.screenHeight - 20, 17);
        }
    }

    public static boolean loadScore() {
        // Clears the saved game for the current mode and the game assets before the record check,
        // so Game.totalScore and Game.level must still hold the finished run's values.
        SaveData.clearGame(Game.gameMode);
        Game.clearAssets();
        int totalScore = Game.totalScore;
        int levelIdx = Game.level;
        hasNewRecord = SaveData.updateRecordIfHigher(Game.gameMode, levelIdx, totalScore);
        // An earlier screen may have left the backdrop loaded; it is only loaded again when null.
        if (background == null) {
            background = GameCore.loadResourceImage(PANEL_SHARED_BACK, 3);
        }
        return true;
    }

    public static void releaseScoreImage() {
        background = null;
    }

    public static int updateScore() {
        if ((GameCore.keysPressed & 0x30020) != 0) {
            MainMenu.setCurrentNode(0);
            return 6;
        }
        return -1;
    }

    public static void paintScore(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        g.drawImage(background, 0, 0, 20);

        int[] scoreTitleIndices = GameCore.instance.getLabel(49);
        GameCore.view.drawIndices(g, scoreTitleIndices, GameCore.screenWidth / 2, GameCore.screenHeight / 2, 17);

        if (hasNewRecord) {
            int[] newRecordIndices = GameCore.instance.getLabel(41);
            GameCore.view.drawIndices(g, newRecordIndices, GameCore.screenWidth / 2, GameCore.screenHeight - 70, 17);
            int[] hiScoreIndices = GameCore.instance.getLabel(42);
            GameCore.view.drawIndices(g, hiScoreIndices, GameCore.screenWidth / 2, GameCore.screenHeight - 56, 17);
        }

        int[] hiScoreLabel = GameCore.instance.getLabel(60);
        int scoreValue = Game.totalScore;
        int[] divisors = {10000, 1000, 100, 10, 1};
        // the last five glyphs of the label receive the score's digits
        for (int k = 0; k < 5; k++) {
            // Example: 4207 splits into 0, 4, 2, 0, 7 and writes 115, 119, 117, 115, 122. A score
            // of 100000 or more puts all of its part above 9999 into the first slot as one value.
            int digit = scoreValue / divisors[k];
            int lastIdx = hiScoreLabel.length - 5 + k;
            hiScoreLabel[lastIdx] = 115 + digit;
            scoreValue -= digit * divisors[k];
        }
        GameCore.view.drawIndices(g, hiScoreLabel, GameCore.screenWidth / 2, GameCore.screenHeight - 42, 17);

        int[] pressKeyIndices = GameCore.instance.getLabel(3);
        GameCore.view.drawIndices(g, pressKeyIndices, GameCore.screenWidth / 2, GameCore.screenHeight - 14, 17);
    }

    /**
     * Same record handling as loadScore, plus a restart of the frame count and two images: the
     * logo from set 0 and the frame from set 3, after which both cached sets are evicted.
     */
    public static boolean loadGameOver() {
        SaveData.clearGame(Game.gameMode);
        Game.clearAssets();
        frameCounter = 0;
        int finalScore = Game.totalScore;
        int levelIdx = Game.level;
        hasNewRecord = SaveData.updateRecordIfHigher(Game.gameMode, levelIdx, finalScore);
        background = GameCore.loadResourceImage(PANEL_SPLASH_LOGO, 0);
        foregroundImage = GameCore.loadResourceImage(PANEL_GAME_OVER_FRAME, 3);
        ResourceReader.evictCached(0);
        ResourceReader.evictCached(3);
        GameCore.setOverlays(true, false);
        return true;
    }

    public static void releaseGameOverImages() {
        background = null;
        foregroundImage = null;
    }

    public static int updateGameOver() {
        frameCounter++;
        // Keys are ignored during the first 20 updates. After that, confirm resets the menu to
        // node 0 and returns 17 in demo mode, otherwise 6.
        if (frameCounter > 20 && (GameCore.keysPressed & 0x30020) != 0) {
            MainMenu.setCurrentNode(0);
            return GameCore.demoMode ? 17 : 6;
        }
        return -1;
    }

    public static void paintGameOver(Graphics g) {
        // Draws nothing during those same 20 updates, then the logo with the frame on top; the
        // text follows only after update 30.
        if (frameCounter <= 20) return;
        g.setColor(0);
        g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);

        // On screens under 170 tall the pair is centred at a third of the height, keeping it above
        // the text drawn from screenHeight - 70 down.
        if (GameCore.screenHeight < 170) {
            g.drawImage(background, GameCore.screenWidth / 2, GameCore.screenHeight / 3, 3);
            g.drawImage(foregroundImage, GameCore.screenWidth / 2, GameCore.screenHeight / 3, 3);
        } else {
            g.drawImage(background, GameCore.screenWidth / 2, GameCore.screenHeight / 2, 3);
            g.drawImage(foregroundImage, GameCore.screenWidth / 2, GameCore.screenHeight / 2, 3);
        }

        if (frameCounter > 30) {
            // Unlike paintScore, the record lines also need a score above zero.
            if (hasNewRecord && Game.totalScore > 0) {
                int[] newRecordIndices = GameCore.instance.getLabel(41);
                GameCore.view.drawIndices(g, newRecordIndices, GameCore.screenWidth / 2, GameCore.screenHeight - 70, 17);
                int[] hiScoreIndices = GameCore.instance.getLabel(42);
                GameCore.view.drawIndices(g, hiScoreIndices, GameCore.screenWidth / 2, GameCore.screenHeight - 56, 17);
            }
            int[] pressKeyIndices2 = GameCore.instance.getLabel(60);
            int scoreVal = Game.totalScore;
            int[] divisors = {10000, 1000, 100, 10, 1};
            for (int k = 0; k < 5; k++) {
                int digit = scoreVal / divisors[k];
                int idx = pressKeyIndices2.length - 5 + k;
                pressKeyIndices2[idx] = 115 + digit;
                scoreVal -= digit * divisors[k];
            }
            GameCore.view.drawIndices(g, pressKeyIndices2, GameCore.screenWidth / 2, GameCore.screenHeight - 42, 17);
        }
    }

    /**
     * The up icon is anchored top-centre at y, and the down icon bottom-centre 10 pixels above the
     * panel's lower edge; each shows only when TextPager reports lines in that direction.
     */
    private static void drawToggleIcons(Graphics g, int x, int y, int h) {
        if (TextPager.canScrollBack) {
            g.drawImage(buttonImages[0], x, y, 17);
        }
        if (TextPager.canScrollForward) {
            g.drawImage(buttonImages[1], x, y + h - 10, 33);
        }
    }

    /**
     * Prepares the menu scenes 13 to 22. Every scene loads the backdrop, row images, the two
     * scroll icons and the footer, evicting the cached set after each group. The scene id then
     * picks the overlay pair and the label TextPager wraps.
     */
    public static boolean enterScene(int sceneId) {
        if (sceneId == 15) {
            menuChoice = 0;
            TextPager.clearLines();
            // Scene 15 wraps label 34 with a 2-pixel margin before the switch; it has no case of
            // its own and takes the default overlays.
            GameCore.view.wrapLines(GameCore.instance.getLabel(34), 2, GameCore.screenWidth - 4);
        }
        background = GameCore.loadResourceImage(PANEL_SHARED_BACK, 3);
        itemImage = GameCore.loadResourceImage(PANEL_MENU_STRIP, 3);
        selectedItemImage = GameCore.loadResourceImage(PANEL_SCROLL_TOKEN, 3);
        buttonImages = new Image[2];
        buttonImages[0] = GameCore.loadResourceImage(PANEL_SCROLL_UP, 3);
        buttonImages[1] = GameCore.loadResourceImage(PANEL_SCROLL_DOWN, 3);
        ResourceReader.evictCached(3);
        footerImage = GameCore.loadResourceImage(SPR_FOOTER, 0);
        ResourceReader.evictCached(0);

        // Case 13 has no break and falls into default, so it also gets overlays (false, true).
        switch (sceneId) {
            case 13:
                spriteFrames = new int[3][];
                spriteFrames[0] = GameCore.instance.getLabel(53);
                spriteFrames[1] = GameCore.instance.getLabel(54);
                spriteFrames[2] = GameCore.instance.getLabel(55);
                infoLines = new String[6];
                // Each record slot gives a short and an int. The int is shown as is; the short is
                // shown plus one in brackets, e.g. 4 becomes "[5]".
                int rec0 = SaveData.readRecordShort(0);
                int rec1 = SaveData.readRecordShort(1);
                int rec2 = SaveData.readRecordShort(2);
                int score0 = SaveData.readRecordInt(0);
                int score1 = SaveData.readRecordInt(1);
                int score2 = SaveData.readRecordInt(2);
                infoLines[0] = "" + score0;
                infoLines[1] = "" + score1;
                infoLines[2] = "" + score2;
                infoLines[3] = new StringBuffer().append("[").append(rec0 + 1).append("]").toString();
                infoLines[4] = new StringBuffer().append("[").append(rec1 + 1).append("]").toString();
                infoLines[5] = new StringBuffer().append("[").append(rec2 + 1).append("]").toString();
            default:
                GameCore.setOverlays(false, true);
                break;
            case 14:
                // Overlays depend on the menu node the scene was opened from. Text scenes wrap
                // their label with a 12-pixel margin in screenWidth - 24.
                if (MainMenu.currentNode == 7) {
                    GameCore.setOverlays(false, true);
                } else {
                    GameCore.setOverlays(true, false);
                }
                GameCore.view.wrapLines(GameCore.instance.getLabel(44), 12, GameCore.screenWidth - 24);
                break;
            case 16:
                GameCore.setOverlays(false, true);
                TextPager.clearLines();
                GameCore.view.wrapLines(GameCore.instance.getLabel(40), 12, GameCore.screenWidth - 24);
                break;
            case 17:
                GameCore.setOverlays(true, false);
                TextPager.clearLines();
                GameCore.view.wrapLines(GameCore.instance.getLabel(33), 12, GameCore.screenWidth - 24);
                break;
            case 18:
                GameCore.setOverlays(false, true);
                TextPager.clearLines();
                GameCore.view.wrapLines(GameCore.instance.getLabel(44), 12, GameCore.screenWidth - 24);
                break;
            case 19:
                if (MainMenu.currentNode == 1) {
                    GameCore.setOverlays(true, true);
                } else {
                    GameCore.setOverlays(false, true);
                }
                TextPager.clearLines();
                GameCore.view.wrapLines(GameCore.instance.getLabel(45), 12, GameCore.screenWidth - 24);
                break;
            case 20:
                if (MainMenu.currentNode == 1) {
                    GameCore.setOverlays(true, true);
                } else {
                    GameCore.setOverlays(false, true);
                }
                TextPager.clearLines();
                GameCore.view.wrapLines(GameCore.instance.getLabel(46), 12, GameCore.screenWidth - 24);
                break;
            case 21:
                if (MainMenu.currentNode == 1) {
                    GameCore.setOverlays(true, true);
                } else {
                    GameCore.setOverlays(false, true);
                }
                TextPager.clearLines();
                GameCore.view.wrapLines(GameCore.instance.getLabel(47), 12, GameCore.screenWidth - 24);
                break;
            case 22:
                GameCore.setOverlays(false, true);
                TextPager.clearLines();
                GameCore.view.wrapLines(GameCore.instance.getLabel(48), 12, GameCore.screenWidth - 24);
                break;
        }
        return true;
    }

    /**
     * Drops the images and tables the menu scenes hold, empties TextPager, evicts sets 0 and 3,
     * and requests a collection so the freed images can be reclaimed before the next load.
     */
    public static void leaveScene(int sceneId) {
        background = null;
        itemImage = null;
        spriteFrames = null;
        infoLines = null;
        buttonImages = null;
        selectedItemImage = null;
        TextPager.clearLines();
        ResourceReader.evictCached(0);
        ResourceReader.evictCached(3);
        System.gc();
    }

    public static int handleSceneInput(int sceneId) {
        // Text scenes first test two menu nodes. At node 7 the 0x40000 mask returns 6 and keeps
        // node 7. At node 1 confirm clears the third-from-last entry of menuData[1] and returns 7.
        // Otherwise the two masks scroll one line. Scenes 13 and 15 go straight to the shared
        // check below, and scene 17 only answers 0x20000.
        switch (sceneId) {
            case 13:
            case 15:
                break;
            case 14:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                if (MainMenu.currentNode == 7 && (GameCore.keysPressed & 0x40000) != 0) {
                    MainMenu.setCurrentNode(7);
                    return 6;
                }
                if (MainMenu.currentNode == 1 && (GameCore.keysPressed & 0x30020) != 0) {
                    MainMenu.setCurrentNode(1);
                    MainMenu.menuData[1][MainMenu.menuData[1].length - 3] = 0;
                    return 7;
                }
                if ((GameCore.keysPressed & 0x8100) != 0) {
                    TextPager.scrollLines(1);
                }
                if ((GameCore.keysPressed & 0x4004) != 0) {
                    TextPager.scrollLines(-1);
                }
                break;
            case 17:
                if ((GameCore.keysPressed & 0x20000) != 0) {
                    MainMenu.setCurrentNode(0);
                    return 6;
                }
                return -1;
            default:
                return -1;
        }
        // Shared back check for 13, 15 and the text scenes not handled above: resets to node 0 and
        // returns 6. Scene 14 at node 7 never gets here with this mask, because the first test
        // already returned.
        if ((GameCore.keysPressed & 0x40000) != 0) {
            MainMenu.setCurrentNode(0);
            return 6;
        }
        return -1;
    }

    public static void paintScene(Graphics g, int sceneId) {
        // Layout: the panel starts a third of the way down and stops 20 pixels above the footer's
        // height. Example: height 208 with a 16-pixel footer gives topY 69 and panelH 208 - 69 -
        // 16 - 20 = 103.
        int topY = GameCore.screenHeight / 3;
        int panelH = GameCore.screenHeight - topY - footerImage.getHeight() - 20;
        int currentY = topY + 7;
        g.setColor(0);
        g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        g.drawImage(background, 0, 0, 20);

        switch (sceneId) {
            case 13:
                // Each record row takes 28 pixels: the strip with its label, then the highlight
                // with the score at the centre and the bracketed value near the highlight's right
                // edge. Anchor 3 in drawImage is HCENTER | VCENTER.
                for (int i = 0; i < 3; i++) {
                    g.drawImage(itemImage, GameCore.screenWidth >> 1, currentY, 3);
                    GameCore.view.drawIndices(g, spriteFrames[i], GameCore.screenWidth >> 1, currentY - 2, 3);
                    currentY += 14;
                    g.drawImage(selectedItemImage, GameCore.screenWidth >> 1, currentY, 3);
                    GameCore.view.drawString(g, infoLines[i], GameCore.screenWidth >> 1, currentY - 2, 10);
                    GameCore.view.drawString(g, infoLines[i + 3], (GameCore.screenWidth >> 1) + selectedItemImage.getWidth() / 2 - 8, currentY - 2, 10);
                    currentY += 14;
                }
                break;
            case 14:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                g.setColor(0);
                // Blacks out the panel from 8 pixels above topY before the visible lines and icons
                // are drawn over it.
                g.fillRect(0, topY - 8, GameCore.screenWidth, panelH + 8);
                GameCore.view.drawVisibleLines(g, GameCore.screenWidth >> 1, topY, panelH);
                drawToggleIcons(g, GameCore.screenWidth - buttonImages[0].getWidth(), topY, panelH);
                break;
            case 15:
                g.setColor(255, 0, 0);
                // After enterScene(15) menuChoice is 0, drawing the wrapped label 34 in the middle
                // third of the screen; -1 and 1 draw labels 51 and 52 instead.
                switch (menuChoice) {
                    case -1:
                    {
                        int[] titleMenuIndices = GameCore.instance.getLabel(51);
                        GameCore.view.drawIndices(g, titleMenuIndices, GameCore.screenWidth / 2, currentY, 17);
                        break;
                    }
                    case 0:
                        GameCore.view.drawVisibleLines(g, GameCore.screenWidth / 2, GameCore.screenHeight / 3, GameCore.screenHeight / 3);
                        break;
                    case 1:
                    {
                        int[] restartIndices = GameCore.instance.getLabel(52);
                        GameCore.view.drawIndices(g, restartIndices, GameCore.screenWidth / 2, currentY, 17);
                        break;
                    }
                }
                break;
            case 16:
                g.setColor(0);
                g.fillRect(0, topY - 8, GameCore.screenWidth, panelH + 8);
                GameCore.view.drawVisibleLines(g, GameCore.screenWidth >> 1, topY, panelH);
                drawToggleIcons(g, GameCore.screenWidth - buttonImages[0].getWidth(), topY, panelH);
                // Reads the MIDlet-Version attribute from the application descriptor; on screens
                // under 160 tall it is drawn 2 pixels lower.
                String versionStr = new StringBuffer().append("Version ").append(GameCore.midlet2.getAppProperty("MIDlet-Version")).toString();
                if (GameCore.screenHeight < 160) {
                    GameCore.view.drawString(g, versionStr, GameCore.screenWidth / 2, topY + panelH + 2, 17);
                } else {
                    GameCore.view.drawString(g, versionStr, GameCore.screenWidth / 2, topY + panelH, 17);
                }
                break;
            case 17:
                // Scene 17 draws every wrapped line from the top of the screen rather than a
                // scrolled panel.
                GameCore.view.drawLines(g, GameCore.screenWidth / 2, 0, true);
                break;
        }
    }
}
