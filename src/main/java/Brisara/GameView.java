/*
 * Hosts the game on a MIDP GameCanvas: it forwards key and visibility events to the GameBase
 * engine. A java.util.Timer task calls engine.update and SoundManager.tick, then repaints. paint
 * hands the engine either the canvas Graphics or, when the platform does not double-buffer, the
 * Graphics of an off-screen image that is then copied to the screen. The running flag is shared by
 * the timer thread and the event callbacks: hideNotify clears it so ticks return early, showNotify
 * sets it again, and stopTimers cancels the timer outright.
 */
package Brisara;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas {
    private GameBase engine;
    private boolean running = false;
    private boolean secondaryTimers;
    private Timer frameTimer;
    private Timer secondaryTimer;
    private TimerTask frameTask;
    private TimerTask secondaryTask;
    private int timerMode;
    private Image backBuffer;
    private Graphics backBufferGraphics;
    private boolean skipFirstPaint = true;

    public GameView(GameBase engine) {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them.
        super(false);
        if (!this.isDoubleBuffered()) {
            // The back buffer is sized once, here; sizeChanged does nothing, so it keeps this
            // size.
            this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
            this.backBufferGraphics = this.backBuffer.getGraphics();
        }
        this.engine = engine;
    }

    public final void paint(Graphics g) {
        // The very first paint call is dropped and draws nothing.
        if (skipFirstPaint) {
            skipFirstPaint = false;
            return;
        }
        if (isDoubleBuffered()) {
            engine.paint(g);
            return;
        } else {
            engine.paint(backBufferGraphics);
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
    }

    public final void keyPressed(int keyCode) {
        // Any exception from the engine is caught and discarded, so input handling never throws
        // out of the event callback.
        try {
            engine.keyPressed(keyCode);
            this.getGameAction(keyCode);
        } catch (Exception ignored) {}
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
        try {
            engine.keyReleased(keyCode);
            this.getGameAction(keyCode);
        } catch (Exception ignored) {}
    }

    public final void pointerPressed(int x, int y) {
        return;
    }

    public final void pointerReleased(int x, int y) {
        return;
    }

    public final void pointerDragged(int x, int y) {
        return;
    }

    public final void hideNotify() {
        // Pauses the engine before stopping ticks; showNotify reverses the order and resumes
        // ticking before engine.resume.
        try {
            engine.pause();
            this.pauseLoop();
        } catch (Exception ignored) {}
    }

    public final void showNotify() {
        try {
            this.resumeLoop();
            engine.resume();
        } catch (Exception ignored) {}
    }

    public final void sizeChanged(int w, int h) {
    }

    public final void setFullScreenMode(boolean b) {
        super.setFullScreenMode(b);
    }

    /**
     * Replaces any existing task, then schedules the tick with no initial delay and a period of
     * interval milliseconds. Mode 1 uses fixed-delay scheduling, where a late tick pushes later
     * ones back. Any other mode uses fixed-rate, which runs missed ticks to catch up.
     */
    public final void startFrames(int interval, int mode) {
        if (frameTask != null) {
            this.stopTimers();
        }
        this.timerMode = mode;
        this.running = true;
        this.secondaryTimers = false;
        this.frameTask = new TimerTask() {
            private final GameView view;
            {
                view = GameView.this;
            }
            public final void run() {
                // Checked on every tick, so a paused view keeps its timer scheduled but idle.
                if (!isRunning(view)) {
                    return;
                }
                if (getTimerMode(view) == 4) {
                    System.currentTimeMillis();
                    this.scheduledExecutionTime();
                }
                getEngine(view).update();
                SoundManager.tick();
                if (!hasSecondaryTimers(view)) {
                    // serviceRepaints blocks until the pending paint has run, so each tick
                    // finishes drawing before it returns.
                    view.repaint();
                    view.serviceRepaints();
                }
            }
        };
        this.frameTimer = new Timer();
        if (mode == 1) {
            this.frameTimer.schedule(this.frameTask, 0L, interval);
        } else {
            this.frameTimer.scheduleAtFixedRate(this.frameTask, 0L, interval);
        }
    }

    /**
     * Cancels the timer and its task and clears the running state. frameTask itself stays
     * non-null, so the next startFrames comes through here again.
     */
    public final void stopTimers() {
        if (this.frameTimer != null) {
            this.frameTimer.cancel();
        }
        if (this.frameTask != null) {
            this.frameTask.cancel();
        }
        if (this.secondaryTimers) {
            if (this.secondaryTimer != null) {
                this.secondaryTimer.cancel();
            }
            if (this.secondaryTask != null) {
                this.secondaryTask.cancel();
            }
        }
        this.secondaryTask = null;
        this.running = false;
        this.secondaryTimers = false;
        this.secondaryTimer = null;
        this.frameTimer = null;
        this.secondaryTimer = null;
    }

    private void pauseLoop() {
        this.running = false;
    }

    private void resumeLoop() {
        this.running = true;
    }

    public final int getHeight() {
        return super.getHeight();
    }

    /**
     * Static accessors through which the anonymous timer task reads the view's fields.
     */
    public static boolean isRunning(GameView gamecanvas) {
        return gamecanvas.running;
    }

    public static int getTimerMode(GameView gamecanvas) {
        return gamecanvas.timerMode;
    }

    public static GameBase getEngine(GameView gamecanvas) {
        return gamecanvas.engine;
    }

    public static boolean hasSecondaryTimers(GameView gamecanvas) {
        return gamecanvas.secondaryTimers;
    }
}
