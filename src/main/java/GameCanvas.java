/*
 * Full-screen canvas that runs the game loop and turns handset events into calls on CMainApp. A
 * thread created by start() wakes about every frameInterval milliseconds. Unless CMainApp.paused
 * is set, it calls CMainApp.advance() and then forces a synchronous repaint, whose paint() calls
 * CMainApp.tick() and copies PixelCanvas to the screen. hideNotify and showNotify set and clear
 * the shared paused flag and stop or restart music. Key codes are mapped to the game's own key
 * numbers before they reach CMainApp.handleInput.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Soft key codes are static and can be changed both by the constructor and by mapKeyCode, so a
     * code seen on one press changes how later presses are read.
     */
    private static int leftSoftKey = -6;
    private static int rightSoftKey = -7;
    /**
     * Target frame length in milliseconds used by run() to pace calls to CMainApp.advance().
     */
    private long frameInterval = 75L;
    /**
     * Time at which the current sleep is expected to end; run() measures the next frame's elapsed
     * time from here.
     */
    private long lastFrameTime;
    private Thread thread = null;
    private boolean stopped = false;

    /**
     * Runs only on the first hide after play, so onExit and the music stop are not repeated; any
     * exception from stopping music is swallowed.
     */
    protected final void hideNotify() {
        if (!CMainApp.paused) {
            CMainApp.paused = true;
            if (CMainApp.screen != null) {
                CMainApp.screen.onExit();
            }
            try {
                if (CMainApp.instance != null && CMainApp.instance.music != null) {
                    CMainApp.instance.music.stop();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Music restarts only when the current screen is not a MenuScene and music is enabled; the
     * unpause comes after that, then a synchronous repaint redraws the screen at once.
     */
    protected final void showNotify() {
        if (CMainApp.paused) {
            try {
                if (!(CMainApp.screen instanceof MenuScene) && CMainApp.instance.musicEnabled) {
                    CMainApp.instance.music.start();
                }
            } catch (Exception e) {
                // ignore
            }
            CMainApp.paused = false;
            this.repaint();
            this.serviceRepaints();
        }
    }

    public GameCanvas() {
        this.setFullScreenMode(true);
        // When the -6 code reports the DOWN game action, the soft keys are switched to -21 and -22
        // instead.
        if (this.getGameAction(-6) == Canvas.DOWN) {
            leftSoftKey = -21;
            rightSoftKey = -22;
        }
    }

    public final void onSizeChanged() {
        PixelCanvas.resize(this.getWidth(), this.getHeight());
    }

    public final void stop() {
        // Clearing the field is enough to end run(), because its loop continues only while this
        // field is the running thread.
        if (this.thread != null) {
            this.thread = null;
        }
    }

    public final void start() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            // Set before the thread starts so the first frame's elapsed time is measured from now.
            this.lastFrameTime = System.currentTimeMillis();
            this.thread.start();
            this.stopped = false;
        }
    }

    public final void run() {
        while (this.thread == Thread.currentThread()) {
            long now;
            // Example: with a 75 ms interval and 30 ms elapsed, remaining is 45 and the thread
            // sleeps 45 ms; with 80 ms elapsed, remaining is -5 and the 5 ms floor is used, so the
            // loop never spins without sleeping.
            long elapsed = (now = System.currentTimeMillis()) - this.lastFrameTime;
            long remaining = this.frameInterval - elapsed;
            long delay = 5L;
            if (5L < remaining) {
                delay = remaining;
            }
            // Recording the planned wake time rather than the real one makes the next frame count
            // time spent in advance() and painting against its interval.
            this.lastFrameTime = now + delay;
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // ignore
            }
            // Exceptions from one frame are printed and the loop keeps running.
            try {
                if (!CMainApp.paused) {
                    CMainApp.advance();
                    this.repaint();
                    this.serviceRepaints();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected final void paint(Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        PixelCanvas.ensureSize(this.getWidth(), this.getHeight());
        CMainApp.tick();
        PixelCanvas.blitTo(g);
    }

    /**
     * Returns 0 for any code that is neither a soft key, a keypad key nor one of the five game
     * actions handled below.
     */
    private static final int mapKeyCode(int keyCode) {
        int key = 0;

        // Some handsets report the soft keys as -21/-22 or 21/22.
        if (keyCode == -21 || keyCode == -22) {
            leftSoftKey = -21;
            rightSoftKey = -22;
        } else if (keyCode == 21 || keyCode == 22) {
            leftSoftKey = 21;
            rightSoftKey = 22;
        }

        // Soft keys are tested before the keypad switch, so they take priority over any other
        // mapping of the same code.
        if (keyCode == leftSoftKey) {
            return 13;
        } else if (keyCode == rightSoftKey) {
            return 20;
        }

        // Keypad keys.
        switch (keyCode) {
            case Canvas.KEY_NUM0: key = 1; break;
            case Canvas.KEY_NUM1: key = 2; break;
            case Canvas.KEY_NUM2: key = 16; break;
            case Canvas.KEY_NUM3: key = 4; break;
            case Canvas.KEY_NUM4: key = 14; break;
            case Canvas.KEY_NUM5: key = 21; break;
            case Canvas.KEY_NUM6: key = 15; break;
            case Canvas.KEY_NUM7: key = 8; break;
            case Canvas.KEY_NUM8: key = 17; break;
            case Canvas.KEY_NUM9: key = 10; break;
            case Canvas.KEY_STAR: key = 12; break;
            case Canvas.KEY_POUND: key = 11; break;
            default:
                // Game action fallback.
                if (CMainApp.instance != null && CMainApp.instance.gameCanvas != null) {
                    // The game action is looked up on the app's shared canvas, since this method
                    // is static.
                    switch (CMainApp.instance.gameCanvas.getGameAction(keyCode)) {
                        case Canvas.UP: key = 16; break;
                        case Canvas.LEFT: key = 14; break;
                        case Canvas.RIGHT: key = 15; break;
                        case Canvas.DOWN: key = 17; break;
                        case Canvas.FIRE: key = 21; break;
                    }
                }
                break;
        }
        return key;
    }

    protected final void keyPressed(int keyCode) {
        keyCode = mapKeyCode(keyCode);
        // A press is reported to handleInput twice, with modes 0 and 1; a release uses mode 2.
        CMainApp.handleInput(0, keyCode);
        CMainApp.handleInput(1, keyCode);
    }

    protected final void keyReleased(int keyCode) {
        CMainApp.handleInput(2, mapKeyCode(keyCode));
    }
}
