package me.gall.game;

/**
 * Loading screen that redraws itself on its own thread until stopped. The load state is static, so
 * every instance shares one lifecycle value.
 */
public class GameLoader extends com.a.a.bi.c implements Runnable, Refreshable {

    boolean running;
    com.a.a.bi.o graphics;
    int mode;
    long startTime;
    long nowTime;
    boolean timedOut;
    int level;
    boolean showIntro;
    Thread thread;
    static Widget context;
    com.a.a.bi.j display;
    /**
     * Lifecycle values. Only CLOSE and DESTROY count as inactive; NEW, OPEN and START all pass
     * isActive.
     */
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
     * Fields are cleared to defaults first and then overwritten by the arguments. Building a
     * loader also unpauses the core and marks the scene as changed.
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
        GameCore.paused = false;
        GameCore.sceneChanged = true;
        // context is static, so this assigns the shared field, and the last constructed loader
        // wins.
        this.context = context;
    }

    public GameLoader(int mode, Widget context) {
        this(mode, 0, false, context);
    }

    public void setLoadState(int i) {
        loadState = i;
    }

    /**
     * Compares against startTime, so resetTimer must run first. Otherwise startTime is 0 and any
     * positive server time reports a timeout.
     */
    public boolean isTimeout(int setTime) {
        nowTime = GameUtil.serverTime();
        timedOut = nowTime - startTime > setTime;
        return timedOut;
    }

    /**
     * Marks the core busy before the loader thread exists. run() clears the flag only after its
     * exit delay.
     */
    public void start() {
        GameCore.busy = true;
        running = true;
        GameCore.loadingSprite.setFrame(level);
        GameCore.loadingSprite.setAnchor(160, 240);
        if (showIntro) {
            GameCore.drawFullScreen(GameCore.graphics);
        }
        // The display is pointed at the active dialog, and that same dialog is the Runnable
        // started next, not this loader.
        com.a.a.bi.j.a(IMARPGAndroid.instance).a((com.a.a.bi.k) GameCore.activeDialog);
        thread = new Thread(GameCore.activeDialog);
        thread.start();
        loadState = 0;
    }

    @Override
	public void paint(com.a.a.bi.o canvas) {
        graphics = canvas;
        if (graphics != null) {
            drawFrame(graphics);
        }
    }

    /**
     * Moves to CLOSE unless already closing, or unless dialogShown3 is set, which is consumed
     * instead. Control of the display then returns to the game.
     */
    public void stopGame() {
        if (!isClosing() && !GameCore.dialogShown3) {
            setLoadState(2);
        }
        if (GameCore.dialogShown3) {
            GameCore.dialogShown3 = false;
        }
        running = false;
        GameCore.paused = true;
        context = null;
        com.a.a.bi.j.a(IMARPGAndroid.instance).a((com.a.a.bi.k) IMARPGAndroid.game);
    }

    public int getLoadState() {
        return loadState;
    }

    public boolean isActive() {
        return loadState != 2 && loadState != 3;
    }

    boolean isClosing() {
        return loadState == 3 || loadState == 2;
    }

    /**
     * Timeout window is 10000 units of GameUtil.serverTime.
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
        while (running) {
            try {
                repaint();
                serviceRepaints();
                // START is set on every pass, so any state written while running is overwritten
                // within one 20 ms tick.
                loadState = 1;
                Thread.sleep(20L);
            } catch (Exception exception) {
            }
        }
        // Exiting the loop without stopGame, for example by clearing running directly, still
        // performs the close steps here.
        if (isActive()) {
            stopGame();
        }
        // wait a few ticks before releasing the busy flag
        for (long startTick = GameCore.tickCount; GameCore.tickCount - startTick < 3L;) {
            Thread.yield();
        }

        GameCore.busy = false;
    }

    public void drawFrame(com.a.a.bi.o canvas) {
        // Fixed 320x480 frame, matching the sprite anchor (160, 240) set in start, which is its
        // centre.
        canvas.f(0, 0, 320, 480);
        GameCore.loadingSprite.advanceAnim();
        GameCore.loadingSprite.drawSprite(canvas, 0, 0);
        switch (mode) {
            default:
                break;
        }
    }
}
