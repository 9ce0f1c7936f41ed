/*
 * Loading screen canvas that repaints a loading sprite on its own thread while a scene loads.
 * start raises GameCanvas.busy, gives the display to GameCanvas.activeLoader and starts a thread
 * on it; run repaints, sleeping 20 ms between passes, until running is cleared, then calls
 * stopGame if the state is still active, waits three game ticks and lowers busy. loadState is
 * static, so every loader shares one progression: NEW, then OPEN from start, START on each paint
 * pass, CLOSE from stopGame.
 */
package me.gall.game;

public class GameLoader extends javax.microedition.lcdui.Canvas implements Runnable, Refreshable {

    boolean running;
    javax.microedition.lcdui.Graphics graphics;
    int mode;
    long startTime;
    long nowTime;
    boolean timedOut;
    int level;
    boolean showIntro;
    Thread thread;
    /**
     * Static, so the constructor's this.context assignment replaces it for every loader, and
     * stopGame clears it.
     */
    static Widget context;
    javax.microedition.lcdui.Display display;
    public static final int LOADING_STATE_NEW = -1;
    public static final int LOADING_STATE_OPEN = 0;
    public static final int LOADING_STATE_START = 1;
    public static final int LOADING_STATE_CLOSE = 2;
    public static final int LOADING_STATE_DESTROY = 3;
    static int loadState = LOADING_STATE_NEW;

    public GameLoader(int mode) {
        this(mode, null);
    }

    public GameLoader(int mode, int level, boolean showIntro) {
        this(mode, level, showIntro, null);
    }

    /**
     * Besides storing its arguments, it unpauses GameCanvas and marks the scene as changed.
     */
    public GameLoader(int mode, int level, boolean showIntro, Widget context) {
        running = false;
        graphics = null;
        this.mode = -1;
        startTime = 0L;
        nowTime = 0L;
        timedOut = false;
        this.level = 0;
        this.showIntro = false;
        thread = null;
        display = null;
        this.mode = mode;
        this.level = level;
        this.showIntro = showIntro;
        GameCanvas.paused = false;
        GameCanvas.sceneChanged = true;
        this.context = context;
    }

    public GameLoader(int mode, Widget context) {
        this(mode, 0, false, context);
    }

    public void setLoadState(int state) {
        loadState = state;
    }

    /**
     * Measures from startTime, which resetTimer sets; limit is in the units GameUtil.serverTime
     * returns. The result is also kept in timedOut.
     */
    public boolean isTimeout(int limit) {
        nowTime = GameUtil.serverTime();
        timedOut = nowTime - startTime > limit;
        return timedOut;
    }

    public void start() {
        GameCanvas.busy = true;
        running = true;
        // The loading frame is chosen by level; the anchor is the centre of the 320×480 area
        // drawFrame clips to.
        GameCanvas.loadingSprite.setFrame(level);
        GameCanvas.loadingSprite.setAnchor(160, 240);
        if (showIntro) {
            GameCanvas.drawFullScreen(GameCanvas.graphics);
        }
        // The display is pointed at GameCanvas.activeLoader, and that same loader is the Runnable
        // started next, whether or not it is this one.
        javax.microedition.lcdui.Display.getDisplay(IMARPGAndroid.instance).setCurrent(GameCanvas.activeLoader);
        thread = new Thread(GameCanvas.activeLoader);
        thread.start();
        // OPEN is set after the thread starts; run moves it to START on its first pass.
        loadState = LOADING_STATE_OPEN;
    }

    @Override
	public void paint(javax.microedition.lcdui.Graphics canvas) {
        graphics = canvas;
        if (graphics != null) {
            drawFrame(graphics);
        }
    }

    /**
     * Moves to CLOSE unless already closing, or unless skipLoaderClose is set, which is consumed
     * instead. Control of the display then returns to the game.
     */
    public void stopGame() {
        if (!isClosing() && !GameCanvas.skipLoaderClose) {
            setLoadState(LOADING_STATE_CLOSE);
        }
        if (GameCanvas.skipLoaderClose) {
            GameCanvas.skipLoaderClose = false;
        }
        // Clearing running ends run's loop at its next check.
        running = false;
        GameCanvas.paused = true;
        context = null;
        javax.microedition.lcdui.Display.getDisplay(IMARPGAndroid.instance).setCurrent(IMARPGAndroid.game);
    }

    public int getLoadState() {
        return loadState;
    }

    /**
     * NEW, OPEN and START all count as active.
     */
    public boolean isActive() {
        return loadState != LOADING_STATE_CLOSE && loadState != LOADING_STATE_DESTROY;
    }

    boolean isClosing() {
        return loadState == LOADING_STATE_DESTROY || loadState == LOADING_STATE_CLOSE;
    }

    /**
     * Fixed limit of 10000 serverTime units since the last resetTimer.
     */
    public boolean isTimedOut() {
        return isTimeout(10000);
    }

    public void resetTimer() {
        startTime = GameUtil.serverTime();
        nowTime = startTime;
    }

    @Override
	public void run() {
        // Any exception from painting or sleeping is swallowed, so the loop keeps going until
        // running is false.
        while (running) {
            try {
                repaint();
                serviceRepaints();
                loadState = LOADING_STATE_START;
                Thread.sleep(20L);
            } catch (Exception exception) {
            }
        }
        // Skipped when stopGame has already set CLOSE; if it left the state active, stopGame runs
        // here once more.
        if (isActive()) {
            stopGame();
        }
        // wait a few ticks before releasing the busy flag
        for (long startTick = GameCanvas.tickCount; GameCanvas.tickCount - startTick < 3L;) {
            Thread.yield();
        }

        // Lowered only after GameCanvas.tickCount has moved three ticks past the wait loop's
        // start.
        GameCanvas.busy = false;
    }

    public void drawFrame(javax.microedition.lcdui.Graphics canvas) {
        canvas.setClip(0, 0, 320, 480);
        // The animation advances once per paint, so its speed follows the repaint rate run sets.
        GameCanvas.loadingSprite.advanceAnim();
        GameCanvas.loadingSprite.drawSprite(canvas, 0, 0);
        // Every mode takes the default branch, so mode does not change the drawing.
        switch (mode) {
            default:
                break;
        }
    }
}
