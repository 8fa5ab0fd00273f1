/*
 * Runs a tree-shaped menu held in menuData: load brings in the menu images and music, updateMenu
 * turns each frame's pressed-key bits into cursor moves, node changes, setting toggles and
 * save-slot choices, and paintMenu draws the current node. The shared state is currentNode plus
 * the selected row stored in each node's last triple, so a parent node keeps its cursor while a
 * child node is open. updateMenu returns -1 to stay in the menu and otherwise passes back the
 * value from runAction. load must run before paintMenu, because painting reads the images that
 * load sets.
 */
package Brisara;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu {

    public static boolean codeEntered = false;
    public static int[] codeSequence = { 2, 4, 8 };
    /**
     * Counts how many values of codeSequence have matched in a row; any other non-zero key value
     * sends it back to 0.
     */
    public static int codeIndex = 0;

    /**
     * Index into menuData of the node that updateMenu reads input for and paintMenu draws; node 0
     * is the root, which ignores the back key.
     */
    public static int currentNode;

    public static Image backgroundImage;
    public static Image tempImage;
    public static Image cursorImage;
    public static Image itemImage;

    // each node is a list of (label, target, flags) triples; in the last triple
    // the first value is the selected row and the second the parent node
    public static int[][] menuData = {
            {
                    39,  1, 0,
                    7, -1, 0,
                    8, -3, 0,
                    9,  2, 0,
                    15,  7, 0,
                    19, -4, 0,
                    20,  4, 0,
                    0,  4, -1
            },

            {
                    53,  5, 32,
                    54,  5, 64,
                    55,  5, 128,
                    0, 0, -1
            },

            {
                    37, -255, 1,
                    38, -255, 2,
                    10, 3, 0,
                    0, 0, -1
            },

            {
                    0, -7, 16,
                    0, -8, 16,
                    0, -9, 16,
                    0, -10, 16,
                    0, -11, 16,
                    -1, 2, -1
            },

            {
                    36, 0, 0,
                    35, -15, 0,
                    0, 0, 21
            },

            {
                    6, -6, 0,
                    5, 6, 0,
                    0, 0, -1
            },

            {
                    36, 5, 0,
                    35, -5, 0,
                    0, 5, 22
            },

            {
                    17, -16, 0,
                    53, -17, 0,
                    54, -18, 0,
                    55, -19, 0,
                    18, -20, 0,
                    0, 0, -1
            }
    };

    /**
     * Height in pixels of image 267, measured in load; paintMenu draws the wrapped text of node 6
     * one pixel below it.
     */
    public static int itemHeight = 0;

    /**
     * Music is started only when sound channel 0 does not report state 1, so the track is not
     * reloaded while the channel is in that state. Always returns true.
     */
    public static boolean load()
    {
        int state = SoundManager.getSoundState(0);
        if(state != 1)
        {
            SoundManager.loadMidi(118);
            SoundManager.playLoadedSound(0, true);
        }

        // The game's pack is dropped from the cache before the menu's images are loaded.
        ResourceReader.evictCached(0);
        backgroundImage = GameCore.loadResourceImage(272, 3);

        // Image 267 is loaded only to measure its height, and the reference is cleared right away
        // so the image can be collected.
        tempImage = GameCore.loadResourceImage(267, 3);
        itemHeight = tempImage.getHeight();
        tempImage = null;
        cursorImage = GameCore.loadResourceImage(269, 3);
        itemImage = GameCore.loadResourceImage(268, 3);
        return true;
    }

    /**
     * Evicts cache 3, the same number passed when the menu images were loaded, then drops every
     * image reference and asks for a collection so the memory can be reused.
     */
    public static void unload()
    {
        ResourceReader.evictCached(3);
        backgroundImage = null;
        tempImage = null;
        cursorImage = null;
        itemImage = null;
        System.gc();
    }

    public static void setCurrentNode(int nd)
    {
        currentNode = nd;
    }

    /**
     * Maps a negative menu target to a result for updateMenu: some actions only return a fixed
     * value, and others change the language or save slot first. Returns -1 when the menu should
     * stay open, which includes the language and slot actions that only change state.
     */
    private static int runAction(int action)
    {
        switch(action)
        {
            case -4:
                return 16;
            case -3:
                return 15;
            case -2:
                return 14;
            case -1:
                return 13;
            case -5:
            {
                // Clears the slot's byte at 200 + saveSlot. If the byte at 6 + saveSlot was still
                // 0, it is set to 1 and 19 + saveSlot is returned, so slot 1 gives 20; otherwise
                // the result is 7.
                SaveData.data[200 + GameCore.saveSlot] = 0;
                if(SaveData.data[6 + GameCore.saveSlot] == 0)
                {
                    SaveData.data[6 + GameCore.saveSlot] = 1;
                    return 19 + GameCore.saveSlot;
                }
                return 7;
            }
            case -6:
                // Makes the same check on the byte at 6 + saveSlot as action -5, but returns 18
                // for every slot and leaves the byte at 200 + saveSlot alone.
                if(SaveData.data[6 + GameCore.saveSlot] == 0)
                {
                    SaveData.data[6 + GameCore.saveSlot] = 1;
                    return 18;
                }
                return 7;
            case -7:
            case -8:
            case -9:
            case -10:
            case -11:
                // Picking a language goes back to node 2. The index is stored in SaveData.data[1],
                // which updateMenu later uses to place the cursor when node 3 opens.
                currentNode = 2;
                // For example, action -7 gives language 0 and action -11 gives language 4.
                int language = (-1) * (7 + action);
                SaveData.data[1] = (byte)(language & 0xFF);
                GameCore.instance.loadLanguage(language);
                break;
            case -12:
                GameCore.saveSlot = 0;
                break;
            case -13:
                GameCore.saveSlot = 1;
                break;
            case -14:
                GameCore.saveSlot = 2;
                break;
            case -15:
                return 255;
            case -20:
                return 22;
            case -19:
                return 21;
            case -17:
                return 19;
            case -18:
                return 20;
            case -16:
                return 18;
        }

        return -1;
    }

    public static int updateMenu()
    {
        // The row under the cursor is kept in the first value of the node's last triple, so it
        // survives moves to other nodes.
        int current = menuData[currentNode][menuData[currentNode].length - 3];

        // The mask is 196608 + 32 = 196640, which is bits 16, 17 and 5; any of them confirms the
        // selected row.
        if((GameCore.keysPressed & 196608 + 32) != 0)
        {
            // Flag bits in each row's third value: 1 toggles music, 2 toggles vibration, 32, 64
            // and 128 choose save slot 0, 1 or 2, and 4 and 8 turn off the left and right
            // overlays. A toggle row returns here before its target is followed.
            if((menuData[currentNode][3 * current + 2] & 1) != 0)
            {
                // Turning music off stops and releases sound 0; turning it on reloads and loops
                // track 118, the same as load does.
                if(GameCore.isMusicEnabled())
                {
                    GameCore.setMusicEnabled(false);
                    SoundManager.stopLoadedSound(0);
                    SoundManager.releaseSound(0);
                }
                else
                {
                    GameCore.setMusicEnabled(true);
                    SoundManager.loadMidi(118);
                    SoundManager.playLoadedSound(0, true);
                }

                return -1;
            }

            if((menuData[currentNode][3 * current + 2] & 2) != 0)
            {
                if(GameCore.isVibrationEnabled())
                {
                    GameCore.setVibrationEnabled(false);
                }
                else
                {
                    GameCore.setVibrationEnabled(true);
                    // Vibrates once as feedback when the setting is switched on.
                    GameCore.vibrate(500);
                }

                return -1;
            }

            // Slot bits are applied before the target is followed, so the three rows of node 1 all
            // lead to node 5, each with a different saveSlot.
            if((menuData[currentNode][3 * current + 2] & 32) != 0) GameCore.saveSlot = 0;

            if((menuData[currentNode][3 * current + 2] & 64) != 0) GameCore.saveSlot = 1;

            if((menuData[currentNode][3 * current + 2] & 128) != 0) GameCore.saveSlot = 2;

            int nd = -1;

            // A negative target is an action, and its result is returned directly; -1 means the
            // menu stays open.
            if((nd = menuData[currentNode][3 * current + 1]) < 0)
            {
                return runAction(nd);
            }

            // Opening node 5 for a slot whose byte at 200 + saveSlot is 0 runs action -5 instead,
            // so the node is skipped and the caller gets 7 or 19 + saveSlot.
            if(nd == 5 && SaveData.data[200 + GameCore.saveSlot] == 0)
            {
                return runAction(-5);
            }

            if(nd == 3)
            {
                int language = SaveData.data[1];
                // On opening the language list, the cursor is placed on the saved language.
                menuData[nd][menuData[nd].length - 3] = language;
            }

            // Node 6 shows label 22 as text wrapped between x 2 and screenWidth - 4. The lines are
            // rebuilt each time the node opens, and paintMenu draws them.
            if(nd == 6)
            {
                TextPager.clearLines();
                GameCore.view.wrapLines(GameCore.instance.getLabel(22), 2, GameCore.screenWidth - 4);
            }

            currentNode = nd;
            return -1;
        }

        // Back (bit 18) resets the current node's cursor to row 0 and moves to the parent node
        // stored second in the last triple. Node 0 stays where it is.
        if ((GameCore.keysPressed & (1 << 18)) != 0) {
            int parentNode = menuData[currentNode][menuData[currentNode].length - 2];
            if (currentNode != 0) {
                menuData[currentNode][menuData[currentNode].length - 3] = 0;
                currentNode = parentNode;
            }
            return -1;
        }

        int length = (menuData[currentNode].length - 3) / 3;
        if (currentNode == 3) {
            // The language list shows languageCount rows, not the five rows in the table.
            length = GameCore.languageCount;
        }

        // Up (bits 2 or 14) and down (bits 8 or 15) wrap around: with 4 rows, up from row 0 goes
        // to row 3 and down from row 3 goes to row 0.
        if ((GameCore.keysPressed & (1 << 2 | 1 << 14)) != 0) {
            if (current > 0) {
                menuData[currentNode][menuData[currentNode].length - 3]--;
            } else {
                menuData[currentNode][menuData[currentNode].length - 3] = length - 1;
            }
        }

        if ((GameCore.keysPressed & (1 << 8 | 1 << 15)) != 0) {
            if (current < length - 1) {
                menuData[currentNode][menuData[currentNode].length - 3]++;
            } else {
                menuData[currentNode][menuData[currentNode].length - 3] = 0;
            }
        }

        // The overlay flags come from the row that was selected before this frame's move, and they
        // are recomputed on every frame.
        boolean isLeftSliderEnabled = true;
        boolean isRightSliderEnabled = true;
        if ((menuData[currentNode][3 * current + 2] & 4) != 0) {
            isLeftSliderEnabled = false;
        }

        if ((menuData[currentNode][3 * current + 2] & 8) != 0) {
            isRightSliderEnabled = false;
        }

        // The root node never shows the right overlay, whatever its row flags are.
        if (currentNode == 0) {
            isRightSliderEnabled = false;
        }

        GameCore.setOverlays(isLeftSliderEnabled, isRightSliderEnabled);

        // a fixed key sequence toggles the code flag on; key 1 clears it
        if (!codeEntered) {
            // A frame with no key pressed keeps the progress, and only a different non-zero value
            // restarts the sequence. A match needs keysPressed to equal the entry exactly, so two
            // keys held together do not count.
            if (GameCore.keysPressed == codeSequence[codeIndex]) {
                codeIndex++;
                if (codeIndex == codeSequence.length)
                    codeEntered = true;
            } else if (GameCore.keysPressed != 0) {
                codeIndex = 0;
            }
        } else if (GameCore.keysPressed == 1) {
            codeIndex = 0;
            codeEntered = false;
        }

        return -1;
    }

    /**
     * Clears the screen to black and draws the background, then draws one itemImage per row, with
     * cursorImage over the selected row and the row's label centred on top. Anchor 20 is the MIDP
     * TOP|LEFT pair. In drawIndices, 17 means top and horizontally centred in TextPager's own
     * alignment bits.
     */
    public static void paintMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        graphics.drawImage(backgroundImage, 0, 0, 20);
        int selected = menuData[currentNode][menuData[currentNode].length - 3];

        int itemCount;
        int textOffset;

        // The language list takes its row count from languageCount and its labels from 61 + row,
        // because its table entries all carry label 0.
        if (currentNode == 3) {
            itemCount = GameCore.languageCount;
            int rowHeight = itemImage.getHeight();
            // textOffset centres the tallest glyph in the row: with a 30 px row and maxHeight 12
            // it is 9, and the text is drawn one pixel higher than that.
            textOffset = (rowHeight - GameCore.view.maxHeight) / 2;

            int spacing = 4;
            // The 6/5 factor moves the block of rows down below the centre of the screen. The
            // language rows have an extra 4 px of spacing.
            int startY = (GameCore.screenHeight * 6 / 5 - itemCount * (rowHeight + spacing)) / 2;

            // With screenHeight 320, 5 languages and 30 px rows, startY = (384 - 5 * 34) / 2 =
            // 107, so the last row ends at 107 + 170 - 4 = 273.
            for (int row = 0; row < itemCount; row++) {
                graphics.drawImage(itemImage, (GameCore.screenWidth - itemImage.getWidth()) / 2, startY, 20);
                if (row == selected) {
                    graphics.drawImage(cursorImage, (GameCore.screenWidth - itemImage.getWidth()) / 2, startY, 20);
                }
                int[] labelIndices = GameCore.instance.getLabel(61 + row);
                GameCore.view.drawIndices(graphics, labelIndices, GameCore.screenWidth / 2, startY + textOffset - 1, 17);
                startY += rowHeight + spacing;
            }
        } else {

            cursorImage.getWidth();

            // Each row takes three values and the last triple holds state, so node 1, with 12
            // values, has (12 - 3) / 3 = 3 rows.
            itemCount = (menuData[currentNode].length - 3) / 3;
            int rowHeight = itemImage.getHeight();
            textOffset = (rowHeight - GameCore.view.maxHeight) / 2;
            // These rows have no spacing: 4 rows of 30 px on a 320 px screen start at (384 - 120)
            // / 2 = 132.
            int startY = (GameCore.screenHeight * 6 / 5 - itemCount * rowHeight) / 2;

            for (int i = 0; i < itemCount; i++) {
                graphics.drawImage(itemImage, (GameCore.screenWidth - itemImage.getWidth()) / 2, startY, 20);
                if (i == selected) {
                    graphics.drawImage(cursorImage, (GameCore.screenWidth - itemImage.getWidth()) / 2, startY, 20);
                }

                int labelId = menuData[currentNode][i * 3];
                int[] labelIndices = GameCore.instance.getLabel(labelId);
                int[] optionIndices = null;

                // Music and vibration rows get a second label appended, 11 or 12 for music and 13
                // or 14 for vibration, chosen by the current setting. The joined text is drawn as
                // one centred run.
                if ((menuData[currentNode][i * 3 + 2] & 1) != 0)
                {
                    if (GameCore.isMusicEnabled())
                    {
                        optionIndices = GameCore.instance.getLabel(11);
                    }
                    else
                    {
                        optionIndices = GameCore.instance.getLabel(12);
                    }
                }
                if ((menuData[currentNode][i * 3 + 2] & 2) != 0)
                {
                    if (GameCore.isVibrationEnabled())
                    {
                        optionIndices = GameCore.instance.getLabel(13);
                    }
                    else
                    {
                        optionIndices = GameCore.instance.getLabel(14);
                    }
                }

                if (optionIndices != null) {
                    labelIndices = TextPager.concat(labelIndices, optionIndices);
                }

                GameCore.view.drawIndices(graphics, labelIndices, GameCore.screenWidth / 2, startY + textOffset - 1, 17);
                startY += rowHeight;
            }

            // Node 6 also draws the lines wrapped in updateMenu, in a 48 px tall area that starts
            // one pixel below itemHeight and is centred on the middle of the screen.
            if (currentNode == 6) {
                GameCore.view.drawVisibleLines(graphics, GameCore.screenWidth >> 1, itemHeight + 1, 48);
            }

            // In demo mode, label 32 is drawn centred near the bottom, maxHeight + 3 px above the
            // lower edge. It is not drawn on the language list.
            if (GameCore.demoMode) {
                int[] skipIndices = GameCore.instance.getLabel(32);
                int skipDim = GameCore.view.maxHeight + 3;
                GameCore.view.drawIndices(graphics, skipIndices, GameCore.screenWidth / 2, GameCore.screenHeight - skipDim, 17);
            }
        }
    }
}
