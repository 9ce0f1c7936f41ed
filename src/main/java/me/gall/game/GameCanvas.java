package me.gall.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: its loop, its screen and the state that every part shares. run() boots through
 * currentMode2 0 to 4 (pools, data, title) and then keeps the game running in mode 5.
 */
public class GameCanvas extends Canvas implements Runnable, GameConstants {
	/** Form id of the hub, the screen after the title. */
	static final int FORM_HUB = 1;
	static final int TICK_MS = 50;

	public static boolean paused;
	public static boolean paused3;
	public static boolean busy;
	public static boolean sceneChanged;
	public static boolean dialogShown3;
	public static int currentMode2;
	public static long tickCount;
	static byte state = 22;
	static byte nextState = -1;
	public static Graphics graphics;

	// input: the pointer's place, whether it is down, and this tick's press and release
	public static int touchX;
	public static int touchY;
	public static boolean moveConfirmed;
	public static boolean attackConfirmed;
	public static int cursorPrevCol;
	public static int cursorPrevRow;
	private static int downX;
	private static int downY;
	private static boolean pressPending;
	private static boolean releasePending;
	private static boolean pressed;
	private static boolean released;

	public static Widget mainPanel;
	public static GameLoader activeDialog;
	public static final TaskQueue actionQueue = new TaskQueue();
	private static BackgroundTask runningTask;
	/** Frames of /Buttons: [0] OK, [1] cancel, [2] unused, [3] close. */
	public static int[] buttonSprites = { 0, 2, 4, 6 };
	public static Sprite loadingSprite;
	public static Sprite frameSprite;
	public static Image loadingImage;
	public static Image titleImage;
	public static String[] stringTable = new String[7620];
	// static game data, read at boot
	public static int[][] itemStats;
	public static int[][] itemTable2;
	public static int[][] questTable;
	public static int[][] bonusRates;
	public static int[] slotIndex = new int[0];
	public static int[] flagCells;
	/** Ids of the sounds the game plays. */
	static int[][] soundTable = { { 2903 } };
	public static int[] soundFlags = { 1 };

	private static final Random random = new Random();
	private static boolean networkReady;

	/** The hub's buttons, one per feature, as {x, y, w, h}. */
	static final int[][] hubButtons = new int[10][];
	static final String[] hubLabels = { "Expedition", "Lottery", "Friends", "Mail", "Check-in",
			"Announcement", "Ranking", "Online reward", "Save / backups", "Version check" };
	/** Whether each hub button's feature is there yet; the others show that they are not. */
	static final boolean[] hubReady = new boolean[10];

	static {
		for (int i = 0; i < hubButtons.length; i++) {
			hubButtons[i] = new int[] { 20 + (i % 2) * 145, 90 + (i / 2) * 70, 135, 56 };
		}
	}

	public GameCanvas() {
		setFullScreenMode(true);
	}

	/** Queue of BackgroundTasks, run one at a time on a worker thread. */
	public static class TaskQueue {
		private final Vector tasks = new Vector();

		public synchronized void enqueue(BackgroundTask task) {
			tasks.addElement(task);
		}

		synchronized BackgroundTask next() {
			if (tasks.isEmpty()) {
				return null;
			}
			BackgroundTask task = (BackgroundTask) tasks.elementAt(0);
			tasks.removeElementAt(0);
			return task;
		}
	}

	private static final LoadingScene taskDone = new LoadingScene() {
		public void end() {
			runningTask = null;
		}
	};

	public void run() {
		while (true) {
			long start = System.currentTimeMillis();
			tickCount++;
			if (!paused3) {
				tick();
				repaint();
				serviceRepaints();
			}
			long left = TICK_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 5 ? left : 5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One step of the game: input, queued tasks, the top form's logic, then the state. */
	static void tick() {
		synchronized (actionQueue) {
			pressed = pressPending;
			released = releasePending;
			pressPending = false;
			releasePending = false;
		}
		if (currentMode2 < 4) {
			boot();
			return;
		}
		if (currentMode2 == 4) {
			// the title waits for a tap
			if (resetIfDirty(true)) {
				currentMode2 = 5;
				setState2((byte) 22);
			}
			return;
		}
		if (runningTask == null) {
			BackgroundTask task = actionQueue.next();
			if (task != null) {
				runningTask = task;
				task.setCallback(taskDone);
				new Thread(task).start();
			}
		}
		if (nextState >= 0) {
			state = nextState;
			nextState = -1;
		}
		if (runningTask == null) {
			handleInput();
		}
	}

	/** Boot, one step a tick so the screen shows progress. */
	static void boot() {
		switch (currentMode2) {
		case 0:
			loadData();
			TalentNode.initPool();
			PanelSprite.initPool();
			break;
		case 1:
			break;
		case 2:
			mainPanel = new Widget(null);
			mainPanel.open(FORM_HUB, 0, 0, 320, 480, false);
			checkNetworkReady();
			break;
		case 3:
			titleImage = loadImage("/star");
			break;
		}
		currentMode2++;
	}

	/** The string table and the sprite tables, read from the game's resources. */
	static void loadData() {
		try {
			loadSpriteTables();
			loadStrings();
			Image buttons = Image.createImage("/Buttons");
			frameSprite = new Sprite(95, 95, -1, buttons, true);
			Widget.frameSprite = frameSprite;
			loadingSprite = new Sprite(13, 13, 0, loadImage("/loading"), true);
			loadingSprite.setAnchor(160, 240);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Reads /sprites into Sprite's seven animation tables, which are indexed by moduleId (the
	 * format is described at the top of the file). Must run before the first
	 * new Sprite(id, module, seq >= 0), so before RequestTask.initPool().
	 */
	static void loadSpriteTables() throws IOException {
		Sprite.tileRects = new short[256][];
		Sprite.tileRects2 = new short[256][];
		Sprite.tileStarts = new short[256][];
		Sprite.tileData = new byte[256][];
		Sprite.seqStarts = new short[256][];
		Sprite.frameTicks = new byte[256][];
		Sprite.frameOffsets = new byte[256][];
		InputStream in = Sprite.class.getResourceAsStream("/sprites");
		if (in == null) {
			throw new IOException("/sprites missing");
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[512];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		in.close();
		String[] lines = new String(buf.toByteArray(), "UTF-8").split("\n");
		// per module: 0 rects, 1 frame parts, 2 frame starts, 3 steps (frame ticks dx dy), 4 sequence starts
		int[][] t = new int[5][];
		int[] len = new int[5];
		int module = -1;
		for (int i = 0; i <= lines.length; i++) {
			String line = i < lines.length ? lines[i].trim() : "M -1";
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			String[] head = line.split("\\s+", 3);
			char kind = head[0].charAt(0);
			if (kind == 'M') {
				if (module >= 0) {
					spriteTableStore(module, t, len);
				}
				module = Integer.parseInt(head[1]);
				for (int k = 0; k < 5; k++) {
					t[k] = new int[64];
					len[k] = 0;
				}
				continue;
			}
			int count = Integer.parseInt(head[1]);
			String[] groupText = head.length > 2 ? head[2].split("\\|") : new String[] { "" };
			int[][] groups = new int[groupText.length][];
			for (int g = 0; g < groups.length; g++) {
				groups[g] = spriteTableInts(groupText[g]);
				if (groups[g].length % 4 != 0 || (kind != 'F' && groups[g].length == 0)) {
					throw new IOException("/sprites: bad line: " + line);
				}
			}
			for (int k = 0; k < count; k++) {
				int[] g = groups[k % groups.length];
				if (kind == 'R') {
					spriteTableAdd(t, len, 0, g);
				} else if (kind == 'F') {
					spriteTableAdd(t, len, 2, new int[] { len[1] });
					spriteTableAdd(t, len, 1, g);
				} else if (kind == 'S') {
					spriteTableAdd(t, len, 4, new int[] { len[3] / 4 });
					spriteTableAdd(t, len, 3, g);
				} else {
					throw new IOException("/sprites: bad line: " + line);
				}
			}
		}
	}

	private static void spriteTableStore(int m, int[][] t, int[] len) {
		short[] rects = new short[len[0]];
		for (int i = 0; i < rects.length; i++) {
			rects[i] = (short) t[0][i];
		}
		short[] parts = new short[len[1]];
		for (int i = 0; i < parts.length; i++) {
			parts[i] = (short) t[1][i];
		}
		short[] frameStarts = new short[len[2] + 1];
		for (int i = 0; i < len[2]; i++) {
			frameStarts[i] = (short) t[2][i];
		}
		frameStarts[len[2]] = (short) len[1];
		int steps = len[3] / 4;
		byte[] data = new byte[steps];
		byte[] ticks = new byte[steps];
		byte[] offsets = new byte[steps * 2];
		for (int s = 0; s < steps; s++) {
			data[s] = (byte) t[3][s * 4];
			ticks[s] = (byte) t[3][s * 4 + 1];
			offsets[s * 2] = (byte) t[3][s * 4 + 2];
			offsets[s * 2 + 1] = (byte) t[3][s * 4 + 3];
		}
		short[] seqStarts = new short[len[4] + 1];
		for (int i = 0; i < len[4]; i++) {
			seqStarts[i] = (short) t[4][i];
		}
		seqStarts[len[4]] = (short) steps;
		Sprite.tileRects[m] = rects;
		Sprite.tileRects2[m] = parts;
		Sprite.tileStarts[m] = frameStarts;
		Sprite.tileData[m] = data;
		Sprite.frameTicks[m] = ticks;
		Sprite.frameOffsets[m] = offsets;
		Sprite.seqStarts[m] = seqStarts;
	}

	private static int[] spriteTableInts(String s) {
		String[] tok = s.trim().split("\\s+");
		int count = 0;
		for (int i = 0; i < tok.length; i++) {
			if (tok[i].length() > 0) {
				count++;
			}
		}
		int[] r = new int[count];
		count = 0;
		for (int i = 0; i < tok.length; i++) {
			if (tok[i].length() > 0) {
				r[count++] = Integer.parseInt(tok[i]);
			}
		}
		return r;
	}

	private static void spriteTableAdd(int[][] t, int[] len, int k, int[] v) {
		if (len[k] + v.length > t[k].length) {
			int[] grown = new int[Math.max(t[k].length * 2, len[k] + v.length)];
			System.arraycopy(t[k], 0, grown, 0, len[k]);
			t[k] = grown;
		}
		System.arraycopy(v, 0, t[k], len[k], v.length);
		len[k] += v.length;
	}

	/**
	 * Fills stringTable (ids 0..7619) from /strings ("id: text" lines) through the game's own
	 * TextResource.loadProperties. Ids the file does not name are "#id".
	 */
	static void loadStrings() {
		TextResource text = new TextResource();
		text.loadFromText(" "); // loadProperties needs the table made first
		text.loadProperties("/strings");
		text.count = 7620;
		stringTable = text.values();
		for (int i = 0; i < stringTable.length; i++) {
			if (" ".equals(stringTable[i])) {
				stringTable[i] = "#" + i;
			}
		}
	}

	/** The top form takes the taps: first its message box, then its close icon, then its body. */
	static void handleInput() {
		Widget top = mainPanel.top();
		Widget box = messageOwner(mainPanel);
		if (box != null) {
			int hit = -1;
			for (int i = 1; i < 3; i++) {
				if (box.msgButtons[i] >= 0 && resetIfDirty(isTouchIn(msgButtonRect(box, i)))) {
					hit = i;
				}
			}
			if (hit >= 0) {
				int text = box.msgText;
				int type = box.msgType;
				box.msgText = -1;
				if (type == Widget.MSG_CONFIRM && hit == 1) {
					onConfirm(box, text);
				}
			}
			return;
		}
		if (top.closeIcon >= 0 && resetIfDirty(isTouchIn(closeRect(top)))) {
			top.close();
			return;
		}
		switch (top.formId) {
		case FORM_HUB:
			for (int i = 0; i < hubButtons.length; i++) {
				if (resetIfDirty(isTouchIn(hubButtons[i]))) {
					top.selectedIndex = i;
				}
			}
			if (top.selectedIndex >= 0 && hubReady[top.selectedIndex]) {
				onHubButton(top, top.selectedIndex);
			}
			top.selectedIndex = -1;
			break;
		}
		if (top.state == -1) {
			top.close();
		}
	}

	/** A hub button: each feature's own entry. */
	static void onHubButton(Widget hub, int button) {
	}

	/** The answer yes to a question box, by the string id it asked. */
	static void onConfirm(Widget box, int textId) {
	}

	static void onFormOpen(Widget w) {
	}

	static void onFormClose(Widget w) {
	}

	/** The form whose message box shows: the highest one that has a message. */
	static Widget messageOwner(Widget w) {
		Widget found = w.open && w.hasMessage() ? w : null;
		if (w.children != null) {
			Widget above = messageOwner(w.children[0]);
			if (above != null) {
				found = above;
			}
		}
		return found;
	}

	static int[] msgButtonRect(Widget box, int i) {
		return box.msgButtons[2] < 0 ? new int[] { 110, 290, 100, 40 }
				: new int[] { i == 1 ? 50 : 170, 290, 100, 40 };
	}

	static int[] closeRect(Widget w) {
		return new int[] { w.position[0] + w.position[2] - 40, w.position[1], 40, 40 };
	}

	public static void setState2(byte s) {
		nextState = s;
	}

	public static void checkNetworkReady() {
		networkReady = !"false".equals(System.getProperty("imarpg.network"));
	}

	public static boolean isNetworkEnabled() {
		return networkReady;
	}

	/** Resumes after pauseApp: timers start again from now. */
	public static void tickTimers() {
		paused3 = false;
	}

	protected void paint(Graphics g) {
		graphics = g;
		drawFullScreen(g);
		if (currentMode2 < 4) {
			drawCentred(g, "Loading...", 240, 0xffffff);
			return;
		}
		if (currentMode2 == 4) {
			if (titleImage != null) {
				g.drawImage(titleImage, 160, 200, Graphics.HCENTER | Graphics.VCENTER);
			}
			drawCentred(g, "Tap to start", 400, 0xffffff);
			return;
		}
		drawForm(g, mainPanel);
		Widget box = messageOwner(mainPanel);
		if (box != null) {
			drawMessage(g, box);
		}
		if (runningTask != null && loadingSprite != null) {
			loadingSprite.advanceAnim();
			loadingSprite.drawSprite(g, 0, 0);
		}
	}

	static void drawForm(Graphics g, Widget w) {
		if (!w.open) {
			return;
		}
		w.drawFrame(g);
		switch (w.formId) {
		case FORM_HUB:
			drawHub(g);
			break;
		}
		if (w.closeIcon >= 0) {
			int[] r = closeRect(w);
			frameSprite.drawFrame(g, r[0], r[1], w.closeIcon);
		}
		if (w.children != null) {
			drawForm(g, w.children[0]);
		}
	}

	static void drawHub(Graphics g) {
		g.setFont(fontBold);
		drawCentred(g, "Hub", 40, 0xffffff);
		g.setFont(fontSmall);
		for (int i = 0; i < hubButtons.length; i++) {
			int[] r = hubButtons[i];
			boolean down = moveConfirmed && isTouchIn(r);
			g.setColor(!hubReady[i] ? 0x404040 : down ? 0x3070c0 : 0x204880);
			g.fillRect(r[0], r[1], r[2], r[3]);
			g.setColor(hubReady[i] ? 0xffffff : 0xa0a0a0);
			g.drawString(hubLabels[i], r[0] + r[2] / 2, r[1] + r[3] / 2 - FONT_HEIGHT,
					Graphics.HCENTER | Graphics.TOP);
			if (!hubReady[i]) {
				g.drawString("(not yet)", r[0] + r[2] / 2, r[1] + r[3] / 2, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	static void drawMessage(Graphics g, Widget box) {
		g.setColor(0x000000);
		g.fillRect(20, 160, 280, 180);
		g.setColor(0xe0e0e0);
		g.drawRect(20, 160, 280, 180);
		String text = box.msgText < stringTable.length ? stringTable[box.msgText] : null;
		TextLayout.drawMarkupText(g, text != null ? text : "#" + box.msgText, 36, 176, 248, 20);
		for (int i = 1; i < 3; i++) {
			if (box.msgButtons[i] >= 0) {
				int[] r = msgButtonRect(box, i);
				frameSprite.drawAndHit(g, null, r, r[0], r[1], box.msgButtons[i], 1);
			}
		}
	}

	static void drawCentred(Graphics g, String s, int y, int colour) {
		g.setColor(colour);
		g.drawString(s, 160, y, Graphics.HCENTER | Graphics.TOP);
	}

	protected void pointerPressed(int x, int y) {
		synchronized (actionQueue) {
			touchX = x;
			touchY = y;
			downX = x;
			downY = y;
			moveConfirmed = true;
			attackConfirmed = false;
			pressPending = true;
		}
	}

	protected void pointerDragged(int x, int y) {
		touchX = x;
		touchY = y;
		if (Math.abs(x - downX) > 8 || Math.abs(y - downY) > 8) {
			attackConfirmed = true;
		}
	}

	protected void pointerReleased(int x, int y) {
		synchronized (actionQueue) {
			touchX = x;
			touchY = y;
			cursorPrevCol = x;
			cursorPrevRow = y;
			moveConfirmed = false;
			releasePending = true;
		}
	}

	public static boolean isTouchIn(int x, int y, int w, int h) {
		return touchX >= x && touchX < x + w && touchY >= y && touchY < y + h;
	}

	static boolean isTouchIn(int[] r) {
		return isTouchIn(r[0], r[1], r[2], r[3]);
	}

	/** True when the pointer went down this tick and the condition holds. */
	public static boolean isEnabledFor(boolean condition) {
		return pressed && condition;
	}

	/** True, once, when the pointer came up this tick and the condition holds. */
	public static boolean resetIfDirty(boolean condition) {
		if (released && condition) {
			released = false;
			return true;
		}
		return false;
	}

	/** A number kept as a string. */
	public static String clampValue(int value) {
		return Integer.toString(value);
	}

	public static int parseCount(String s) {
		return Integer.parseInt(s.trim());
	}

	public static int parseIntOrZero(String s) {
		try {
			return parseCount(s);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** "++" adds one to the number in s, "--" takes one away. */
	public static String addOrSubString(String s, String op) {
		return clampValue(parseIntOrZero(s) + ("--".equals(op) ? -1 : 1));
	}

	/** Applies op to a count: 0 adds v, 1 takes v away, any other sets v. */
	public static int evalCondition(int current, int op, int v) {
		switch (op) {
		case 0:
			return current + v;
		case 1:
			return current - v;
		default:
			return v;
		}
	}

	/** The row of table whose column col holds value, or -1. */
	public static int indexOfValue(int value, int[][] table, int col) {
		for (int i = 0; table != null && i < table.length; i++) {
			if (table[i] != null && col < table[i].length && table[i][col] == value) {
				return i;
			}
		}
		return -1;
	}

	/** Facing from (x, y) towards (tx, ty): 0 up, 1 down, 2 left, 3 right; -1 when already there. */
	public static int direction(int x, int y, int tx, int ty) {
		int dx = tx - x;
		int dy = ty - y;
		if (dx == 0 && dy == 0) {
			return -1;
		}
		if (Math.abs(dx) > Math.abs(dy)) {
			return dx < 0 ? 2 : 3;
		}
		return dy < 0 ? 0 : 1;
	}

	/** The index of a sound id, or -1. */
	public static int findIndexInTableB(int soundId) {
		return indexOfValue(soundId, soundTable, 0);
	}

	public static void playSoundIfEnabled(int sound) {
		if (sound >= 0 && soundFlags[0] != 0 && IMARPGAndroid.instance != null) {
			javax.microedition.lcdui.AlertType.INFO.playSound(
					javax.microedition.lcdui.Display.getDisplay(IMARPGAndroid.instance));
		}
	}

	/** Clears the whole screen behind a full-screen page. */
	public static void drawFullScreen(Graphics g) {
		g.setClip(0, 0, 320, 480);
		g.setColor(0x101828);
		g.fillRect(0, 0, 320, 480);
	}

	/** A number in [min, max). */
	public static int randomBetween(int min, int max) {
		return max <= min ? min : min + (random.nextInt() & 0x7fffffff) % (max - min);
	}
}
