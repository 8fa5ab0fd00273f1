/*
 * Draws black full-screen transitions in eight modes. start sets the size of the black cover for a
 * mode, update moves it one step per call, and render draws it and then ends the fade once the
 * cover has passed its limit. Negative modes count down from a full cover and positive modes count
 * up from zero; fadeX holds the current size, together with fadeY for modes -4 and 4. The end of a
 * fade is detected only inside render, so active stays true until a render after the last step.
 */
package Brisara;

import javax.microedition.lcdui.Graphics;

public final class ScreenFade {

    /**
     * True from start until finishIfDone reaches the end of the fade; render draws nothing while
     * it is false.
     */
    public static boolean active  = false;
    public static int     mode   = 0;
    public static int     fadeX  = 0;
    /**
     * Only modes -4 and 4 read fadeY; the other modes leave it at its last value.
     */
    public static int     fadeY  = 0;

    // negative modes shrink the black cover, positive modes grow it
    public static void start(int type) {
        mode = type;
        active = true;
        switch (mode) {
            case -1:
                // Mode -1 covers the screen from the top down, so it starts at the full height;
                // modes -2 and -3 start at the full width and half the width.
                fadeX = GameCore.screenHeight;
                break;
            case -2:
                fadeX = GameCore.screenWidth;
                break;
            case -3:
                fadeX = GameCore.screenWidth / 2;
                break;
            case -4:
                // Mode -4 starts one step larger than the screen in each direction, so its first
                // update leaves exactly a full-screen rectangle. With a 240 x 320 screen it starts
                // at 247 x 330 and shrinks by 7 x 10.
                fadeX = GameCore.screenWidth + GameCore.screenWidth / 32;
                fadeY = GameCore.screenHeight + GameCore.screenHeight / 32;
                break;
            case 1:
                fadeX = 0;
                break;
            case 2:
                fadeX = 0;
                break;
            case 3:
                fadeX = 0;
                break;
            case 4:
                fadeX = 0;
                fadeY = 0;
                break;
            // Any other type cancels a fade in progress.
            default:
                mode = 0;
                active = false;
        }
    }

    public static void update() {
        if (mode < 0) advanceOut();
        if (mode > 0) advanceIn();
    }

    private static void advanceOut() {
        switch (mode) {
            case -1:
                // Steps are fixed fractions of the screen. Mode -1 needs 21 updates on a 320 px
                // height, because it ends only once fadeX drops below 0: 320 falls to 0 after 20
                // steps of 16, and to -16 after one more.
                fadeX -= GameCore.screenHeight / 20;
                break;
            case -2:
                fadeX -= GameCore.screenWidth / 16;
                break;
            case -3:
                fadeX -= GameCore.screenWidth / 24;
                break;
            case -4:
                fadeX -= GameCore.screenWidth / 32;
                fadeY -= GameCore.screenHeight / 32;
                // Mode -4 is clamped at 0 because its end test waits for both sizes to be exactly
                // 0. In the 240 x 320 example, fadeY reaches 0 after 33 updates and fadeX after
                // 36.
                if (fadeX < 0) fadeX = 0;
                if (fadeY < 0) fadeY = 0;
                break;
        }
    }

    private static void advanceIn() {
        switch (mode) {
            case 1:
                fadeX += GameCore.screenHeight / 20;
                break;
            case 2:
                fadeX += GameCore.screenWidth / 16;
                break;
            case 3:
                fadeX += GameCore.screenWidth / 24;
                break;
            case 4:
                fadeX += GameCore.screenWidth / 32;
                fadeY += GameCore.screenHeight / 32;
                break;
        }
    }

    /**
     * Each end test matches its mode's direction: shrinking modes stop below 0, or at 0 for mode
     * -4, and growing modes stop once the cover is larger than the screen, or wider than half the
     * screen for mode 3, whose two bars meet in the middle.
     */
    private static void finishIfDone() {
        switch (mode) {
            case -1:
            case -2:
            case -3:
                if (fadeX < 0) {
                    mode = 0;
                    active = false;
                }
                break;
            case -4:
                if (fadeX == 0 && fadeY == 0) {
                    mode = 0;
                    active = false;
                }
                break;
            case 1:
                if (fadeX > GameCore.screenHeight) {
                    mode = 0;
                    active = false;
                }
                break;
            case 2:
                if (fadeX > GameCore.screenWidth) {
                    mode = 0;
                    active = false;
                }
                break;
            case 3:
                if (fadeX > GameCore.screenWidth / 2) {
                    mode = 0;
                    active = false;
                }
                break;
            case 4:
                if (fadeX > GameCore.screenWidth && fadeY > GameCore.screenHeight) {
                    mode = 0;
                    active = false;
                }
                break;
        }
    }

    public static void render(Graphics g) {
        if (!active) return;

        switch (mode) {
            case -1:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameCore.screenWidth, fadeX);
                break;
            case -2: {
                // The cover is drawn in stripes screenHeight / 20 tall, each fadeX wide, that
                // alternate between the left edge and the right edge.
                int stripe = GameCore.screenHeight / 20;
                int x = 0;
                g.setColor(0, 0, 0);
                for (int y = 0; y < GameCore.screenHeight; y += stripe) {
                    g.fillRect(x, y, fadeX, stripe);
                    x = (x == 0) ? GameCore.screenWidth - fadeX : 0;
                }
                break;
            }
            case -3:
                g.setColor(0, 0, 0);
                // Two bars of width fadeX close in from both sides, so half the screen width
                // covers the whole screen.
                g.fillRect(0, 0, fadeX, GameCore.screenHeight);
                g.fillRect(GameCore.screenWidth - fadeX, 0, fadeX, GameCore.screenHeight);
                break;
            case -4:
                g.setColor(0, 0, 0);
                // The rectangle stays centred: its corner sits at half the difference between the
                // screen size and the cover size.
                g.fillRect((GameCore.screenWidth - fadeX) / 2,
                        (GameCore.screenHeight - fadeY) / 2,
                        fadeX, fadeY);
                break;
            case 1:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameCore.screenWidth, fadeX);
                break;
            case 2: {
                int stripe = GameCore.screenHeight / 20;
                int x = 0;
                g.setColor(0, 0, 0);
                for (int y = 0; y < GameCore.screenHeight; y += stripe) {
                    g.fillRect(x, y, fadeX, stripe);
                    x = (x == 0) ? GameCore.screenWidth - fadeX : 0;
                }
                break;
            }
            case 3:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, fadeX, GameCore.screenHeight);
                g.fillRect(GameCore.screenWidth - fadeX, 0, fadeX, GameCore.screenHeight);
                break;
            case 4:
                g.setColor(0, 0, 0);
                g.fillRect((GameCore.screenWidth - fadeX) / 2,
                        (GameCore.screenHeight - fadeY) / 2,
                        fadeX, fadeY);
                break;
        }

        // The end is checked after drawing, so the last frame of a fade is still painted before
        // active turns false.
        finishIfDone();
    }
}
