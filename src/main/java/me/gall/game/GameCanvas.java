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
 * bootPhase 0 to 4 (pools, data, title) and then keeps the game running in mode 5.
 */
public class GameCanvas extends Canvas implements Runnable, GameConstants {
	/** Form id of the hub, the screen after the title. */
	static final int FORM_HUB = 1;
	/**
	 * 50 ms a tick, about 20 ticks a second; tick counters elsewhere count these, so 60 ticks is
	 * three seconds.
	 */
	static final int TICK_MS = 50;

	public static boolean paused;
	public static boolean appPaused;
	public static boolean busy;
	public static boolean sceneChanged;
	public static boolean skipLoaderClose;
	public static int bootPhase;
	public static long tickCount;
	/**
	 * 22 is the forms, 9 the battle playback, 23 the loader before a battle.
	 */
	static byte state = 22;
	/**
	 * -1 means no change is pending; tick applies a pending state before its logic.
	 */
	static byte nextState = -1;
	public static Graphics graphics;

	// input: the pointer's place, whether it is down and has moved past the slop since, where it came
	// up, and this tick's drag start and release
	public static int touchX;
	public static int touchY;
	public static boolean pointerDown;
	public static boolean pointerMoved;
	public static int releaseX;
	public static int releaseY;
	private static int downX;
	private static int downY;
	private static boolean releasePending;
	private static boolean dragPending;
	private static boolean dragStarted;
	private static boolean released;

	public static Widget mainPanel;
	public static GameLoader activeLoader;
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
	public static int[][] itemInfo;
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

	static {
		for (int i = 0; i < hubButtons.length; i++) {
			// Two columns 145 px apart and five rows 70 px apart; button 9 sits at x 165, y 370.
			hubButtons[i] = new int[] { 20 + (i % 2) * 145, 90 + (i / 2) * 70, 135, 56 };
		}
	}

	public GameCanvas() {
		// Full screen, so the drawing and the hit rects use the whole 320 by 480 canvas.
		setFullScreenMode(true);
	}

	/** Queue of BackgroundTasks, run one at a time on a worker thread. */
	public static class TaskQueue {
		/**
		 * The queue object is also the lock tick and the pointer callbacks share for the input
		 * flags.
		 */
		private final Vector tasks = new Vector();

		public synchronized void enqueue(BackgroundTask task) {
			tasks.addElement(task);
		}

		/**
		 * First in, first out; null when nothing is waiting.
		 */
		synchronized BackgroundTask next() {
			if (tasks.isEmpty()) {
				return null;
			}
			BackgroundTask task = (BackgroundTask) tasks.elementAt(0);
			tasks.removeElementAt(0);
			return task;
		}
	}

	/**
	 * A task's end clears runningTask, which lets tick start the next queued task.
	 */
	private static final LoadingScene taskDone = new LoadingScene() {
		public void end() {
			runningTask = null;
		}
	};

	public void run() {
		while (true) {
			long start = System.currentTimeMillis();
			tickCount++;
			// While the app is paused the loop still counts ticks but runs and paints nothing.
			if (!appPaused) {
				tick();
				repaint();
				// serviceRepaints waits for the paint, so each frame shows the state of the tick
				// just run.
				serviceRepaints();
			}
			// Sleeps for what is left of the 50 ms, but at least 5 ms even after a long tick; a 30
			// ms tick sleeps 20 ms.
			long left = TICK_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 5 ? left : 5);
			} catch (InterruptedException e) {
				// An interrupt ends the loop.
				return;
			}
		}
	}

	/** One step of the game: input, queued tasks, the top form's logic, then the state. */
	static void tick() {
		// The pointer callbacks set the pending flags under the same lock, so a release cannot
		// fall between the copy and the clear; the copies hold for the whole tick.
		synchronized (actionQueue) {
			dragStarted = dragPending;
			released = releasePending;
			dragPending = false;
			releasePending = false;
		}
		// Boot runs one phase a tick, so the loading screen gets painted between phases.
		if (bootPhase < 4) {
			boot();
			return;
		}
		if (bootPhase == 4) {
			// the title waits for a tap
			if (consumeRelease(true)) {
				bootPhase = 5;
				setState((byte) 22);
			}
			return;
		}
		// Only one background task runs at a time, each on its own thread.
		if (runningTask == null) {
			BackgroundTask task = actionQueue.next();
			if (task != null) {
				runningTask = task;
				// The callback is set before the thread starts, so the task's end always reaches
				// it.
				task.setCallback(taskDone);
				new Thread(task).start();
			}
		}
		// State changes take effect only here, once a tick; entering 9 builds the playback tree.
		if (nextState >= 0) {
			state = nextState;
			nextState = -1;
			if (state == 9) {
				startBattlePlayback();
			}
		}
		switch (state) {
		case 23:
			// the loader before a battle, one step a tick
			try {
				featureLoader();
			} catch (IOException e) {
				e.printStackTrace();
				setState((byte) 22);
			}
			break;
		case 9:
			if (stepBattle()) {
				// A friend duel (mode 4) ends in state 22 with gameMode cleared; the other modes
				// go through featureBattleOver.
				if (gameMode == 4) {
					gameMode = -1;
					setState((byte) 22);
				} else {
					featureBattleOver();
				}
			}
			break;
		default:
			featureTick();
			// Taps are not handled while a background task runs; a release in that time is dropped
			// at the next tick's copy.
			if (runningTask == null) {
				handleInput();
			}
			break;
		}
	}

	/** Boot, one step a tick so the screen shows progress. */
	static void boot() {
		switch (bootPhase) {
		case 0:
			// The sprite tables have to be in place before the pools below make their sprites.
			loadData();
			TalentNode.initPool();
			CommandNode.initPool();
			PanelSprite.initPool();
			RequestTask.initPool();
			break;
		case 1:
			try {
				// loadTables before initPlayers, and initExpedition before initSaveData; a failure
				// skips the rest of this block, but the saves are still opened below.
				loadTables();
				initPlayers();
				initExpedition();
				loadFeatureArt();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// the saves: every slot, then the global flags
			initSaveData();
			openSaves();
			// With false and ALL, every slot is read into the state initSaveData has just set up.
			saveManager.applySlot(false, com.app.storage.SaveManager.ALL);
			commandRepository.loadRepo(com.app.storage.CommandRepository.COMMAND);
			BattleStats.refreshAllTiers();
			break;
		case 2:
			mainPanel = new Widget(null);
			// The hub is the first child of mainPanel and fills the screen.
			mainPanel.open(FORM_HUB, 0, 0, 320, 480, false);
			// Only the property value "false" turns the network off; an absent property leaves it
			// on.
			checkNetworkReady();
			if (isNetworkEnabled()) {
				bootOnline();
			}
			break;
		case 3:
			// A missing title image stays null, and paint skips it.
			titleImage = loadImage("/star");
			break;
		}
		// After phase 3 this reaches 4, where the title waits for a tap.
		bootPhase++;
	}

	/** The string table and the sprite tables, read from the game's resources. */
	static void loadData() {
		try {
			loadSpriteTables();
			loadStrings();
			Image buttons = Image.createImage("/Buttons");
			// Widget draws its frames with this same sprite.
			frameSprite = new Sprite(95, 95, -1, buttons, true);
			Widget.frameSprite = frameSprite;
			loadingSprite = new Sprite(13, 13, 0, loadImage("/loading"), true);
			// The centre of the 320 by 480 screen.
			loadingSprite.setAnchor(160, 240);
		} catch (IOException e) {
			// A failure leaves the later sprites null; paint checks loadingSprite before drawing
			// it.
			e.printStackTrace();
		}
	}

	static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			// A missing image comes back as null, so callers have to check.
			return null;
		}
	}

	/**
	 * Reads /sprites into Sprite's seven animation tables, which are indexed by moduleId (the
	 * format is described at the top of the file). Must run before the first
	 * new Sprite(id, module, seq >= 0), so before RequestTask.initPool().
	 */
	static void loadSpriteTables() throws IOException {
		// Room for module ids 0 to 255.
		Sprite.tileRects = new short[256][];
		Sprite.frameEntries = new short[256][];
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
		// Reads until read returns 0 or -1.
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		in.close();
		// Splitting on "\n" leaves any "\r" at the line ends, and trim removes it.
		String[] lines = new String(buf.toByteArray(), "UTF-8").split("\n");
		// per module: 0 rects, 1 frame parts, 2 frame starts, 3 steps (frame ticks dx dy), 4 sequence starts
		int[][] t = new int[5][];
		int[] len = new int[5];
		int module = -1;
		// The extra pass reads a closing "M -1" line, so the last module gets stored; module -1
		// itself is never stored.
		for (int i = 0; i <= lines.length; i++) {
			String line = i < lines.length ? lines[i].trim() : "M -1";
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			// At most three parts: the kind, the count and the rest of the line.
			String[] head = line.split("\\s+", 3);
			char kind = head[0].charAt(0);
			if (kind == 'M') {
				// A module's tables are stored when the next M line starts it over.
				if (module >= 0) {
					spriteTableStore(module, t, len);
				}
				module = Integer.parseInt(head[1]);
				for (int k = 0; k < 5; k++) {
					// Each table starts at 64 ints and grows as needed.
					t[k] = new int[64];
					len[k] = 0;
				}
				continue;
			}
			// The count repeats the groups in turn: "R 4 a|b" adds a, b, a, b.
			int count = Integer.parseInt(head[1]);
			// A line with no groups gets one empty group, which is only accepted for F, a frame
			// with no parts.
			String[] groupText = head.length > 2 ? head[2].split("\\|") : new String[] { "" };
			int[][] groups = new int[groupText.length][];
			for (int g = 0; g < groups.length; g++) {
				groups[g] = spriteTableInts(groupText[g]);
				// Every group has to be whole records of 4 ints.
				if (groups[g].length % 4 != 0 || (kind != 'F' && groups[g].length == 0)) {
					throw new IOException("/sprites: bad line: " + line);
				}
			}
			for (int k = 0; k < count; k++) {
				int[] g = groups[k % groups.length];
				if (kind == 'R') {
					spriteTableAdd(t, len, 0, g);
				} else if (kind == 'F') {
					// A frame's start is the part count before its parts are added, so frame f
					// runs from frameStarts[f] to frameStarts[f + 1].
					spriteTableAdd(t, len, 2, new int[] { len[1] });
					spriteTableAdd(t, len, 1, g);
				} else if (kind == 'S') {
					// Sequence starts count steps of 4 ints, not ints.
					spriteTableAdd(t, len, 4, new int[] { len[3] / 4 });
					spriteTableAdd(t, len, 3, g);
				} else {
					// Only R, F and S lines are accepted after an M line.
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
		// One extra entry holds the total part count, which ends the last frame; frames of 2, 0
		// and 4 parts give {0, 2, 2, 6}.
		short[] frameStarts = new short[len[2] + 1];
		for (int i = 0; i < len[2]; i++) {
			frameStarts[i] = (short) t[2][i];
		}
		frameStarts[len[2]] = (short) len[1];
		// A step is 4 ints: its data, its ticks, dx and dy.
		int steps = len[3] / 4;
		byte[] data = new byte[steps];
		byte[] ticks = new byte[steps];
		byte[] offsets = new byte[steps * 2];
		for (int s = 0; s < steps; s++) {
			// The casts keep only the low bits, so the values in /sprites have to fit a byte or a
			// short.
			data[s] = (byte) t[3][s * 4];
			ticks[s] = (byte) t[3][s * 4 + 1];
			offsets[s * 2] = (byte) t[3][s * 4 + 2];
			offsets[s * 2 + 1] = (byte) t[3][s * 4 + 3];
		}
		short[] seqStarts = new short[len[4] + 1];
		for (int i = 0; i < len[4]; i++) {
			seqStarts[i] = (short) t[4][i];
		}
		// The same closing entry as frameStarts: the total step count ends the last sequence.
		seqStarts[len[4]] = (short) steps;
		Sprite.tileRects[m] = rects;
		Sprite.frameEntries[m] = parts;
		Sprite.tileStarts[m] = frameStarts;
		Sprite.tileData[m] = data;
		Sprite.frameTicks[m] = ticks;
		Sprite.frameOffsets[m] = offsets;
		Sprite.seqStarts[m] = seqStarts;
	}

	private static int[] spriteTableInts(String s) {
		// Leading blanks or an empty group give empty tokens; they are skipped, so "" yields no
		// ints.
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
			// Doubles the table, or grows to the exact size when v is larger than that.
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
		// Forces the table to hold every id from 0 to 7619.
		text.count = 7620;
		stringTable = text.values();
		for (int i = 0; i < stringTable.length; i++) {
			// A cell that still holds the single space was not named by /strings and shows as "#"
			// plus its id, for example "#42".
			if (" ".equals(stringTable[i])) {
				stringTable[i] = "#" + i;
			}
		}
	}

	/** The top form takes the taps: first its message box, then its close icon, then its body. */
	static void handleInput() {
		Widget top = mainPanel.top();
		// While a form shows a message box, only the box's buttons take taps.
		Widget box = messageOwner(mainPanel);
		if (box != null) {
			int hit = -1;
			// Only buttons 1 and 2 are tested; an entry below 0 means there is no such button.
			for (int i = 1; i < 3; i++) {
				// consumeRelease uses the tap up, so at most one button counts per tick.
				if (box.msgButtons[i] >= 0 && consumeRelease(isTouchIn(msgButtonRect(box, i)))) {
					hit = i;
				}
			}
			if (hit >= 0) {
				int text = box.msgText;
				int type = box.msgType;
				// Cleared before onConfirm runs, so a message that onConfirm sets on the box
				// stays.
				box.msgText = -1;
				// Only button 1 of a confirm box counts as yes; any other hit just clears the box.
				if (type == Widget.MSG_CONFIRM && hit == 1) {
					onConfirm(box, text);
				}
			}
			return;
		}
		// The close icon is tested before the form's body, so a tap on it never reaches the body.
		if (top.closeIcon >= 0 && consumeRelease(isTouchIn(closeRect(top)))) {
			top.close();
			return;
		}
		// The first handler that claims the form ends the tick's input; one that set state -1
		// closes the form.
		if (OnlinePanels.input(top) || featureInput(top) || friendsInput(top)) {
			if (top.state == -1) {
				top.close();
			}
			return;
		}
		switch (top.formId) {
		case FORM_HUB:
			// Every button is tested, but the tap is used up by the first one it lies in.
			for (int i = 0; i < hubButtons.length; i++) {
				if (consumeRelease(isTouchIn(hubButtons[i]))) {
					top.selectedIndex = i;
				}
			}
			if (top.selectedIndex >= 0) {
				onHubButton(top, top.selectedIndex);
			}
			// Cleared so that the next tick does not press the same button again.
			top.selectedIndex = -1;
			break;
		}
		if (top.state == -1) {
			top.close();
		}
	}

	/** A hub button: each feature's own entry. */
	static void onHubButton(Widget hub, int button) {
		// Button numbers follow the order of hubLabels.
		switch (button) {
		case 0:
			openExpedition(hub);
			break;
		case 1:
			openLottery(hub);
			break;
		case 2:
			openFriends(hub);
			break;
		case 3:
			OnlinePanels.openFromHub(hub, FORM_MAIL);
			break;
		case 4:
			OnlinePanels.openFromHub(hub, FORM_CHECKIN);
			break;
		case 5:
			OnlinePanels.openFromHub(hub, FORM_NOTICE);
			break;
		case 6:
			OnlinePanels.openFromHub(hub, FORM_RANKING);
			break;
		case 7:
			OnlinePanels.claimOnlineReward(hub);
			break;
		case 8:
			OnlinePanels.openFromHub(hub, FORM_BACKUPS);
			break;
		case 9:
			checkVersion(hub);
			break;
		}
	}

	/** The answer yes to a question box, by the string id it asked. */
	static void onConfirm(Widget box, int textId) {
		// Every branch is tested, then featureConfirm also gets the id for its own questions.
		if (textId == 7619) {
			deleteSaves();
		}
		if (textId == 7615) {
			restoreSaves(OnlinePanels.shownBackup.getProperty(com.game.online.service.PlayerSession.SAVE_ROLE));
		}
		if (textId == MSG_UPDATE) {
			versionChecker.run();
		}
		featureConfirm(box, textId);
	}

	static void onFormOpen(Widget w) {
		featureFormOpen(w);
		OnlinePanels.formOpen(w);
	}

	static void onFormClose(Widget w) {
		featureFormClose(w);
	}

	/**
	 * The form whose message box shows: the highest one that has a message. An open form's free
	 * child slot counts too: a task of the form may show its message there (BattleLoadTask).
	 */
	static Widget messageOwner(Widget w) {
		// && binds before ||: a form counts when it or its parent is open and it has a message.
		Widget found = (w.open || w.parent != null && w.parent.open) && w.hasMessage() ? w : null;
		if (w.children != null) {
			// Only the first child is followed, and a message higher up the chain wins.
			Widget above = messageOwner(w.children[0]);
			if (above != null) {
				found = above;
			}
		}
		return found;
	}

	static int[] msgButtonRect(Widget box, int i) {
		// With no button 2 the single button is centred (x 110 to 210); with two they sit at 50
		// and 170.
		return box.msgButtons[2] < 0 ? new int[] { 110, 290, 100, 40 }
				: new int[] { i == 1 ? 50 : 170, 290, 100, 40 };
	}

	/** The close icon's place: the form's top right corner, the screen's for a form with no size. */
	static int[] closeRect(Widget w) {
		// A form whose width is 0 or less takes the screen's top right corner.
		if (w.position[2] <= 0) {
			return new int[] { 280, 0, 40, 40 };
		}
		// For a form at x 20 with width 280, the icon sits at x 260.
		return new int[] { w.position[0] + w.position[2] - 40, w.position[1], 40, 40 };
	}

	public static void setState(byte s) {
		// Takes effect at the start of the next tick; the last call in a tick wins.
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
		// Only clears the pause; run starts ticking again on its next pass.
		appPaused = false;
	}

	protected void paint(Graphics g) {
		graphics = g;
		// Resets the clip a form may have narrowed in the frame before.
		g.setClip(0, 0, 320, 480);
		g.setColor(0x101828);
		g.fillRect(0, 0, 320, 480);
		if (bootPhase < 4) {
			drawCentred(g, "Loading...", 240, 0xffffff);
			return;
		}
		if (bootPhase == 4) {
			if (titleImage != null) {
				g.drawImage(titleImage, 160, 200, Graphics.HCENTER | Graphics.VCENTER);
			}
			drawCentred(g, "Tap to start", 400, 0xffffff);
			return;
		}
		// The battle screen replaces the forms while state 9 lasts.
		if (state == 9) {
			drawBattle(g);
			return;
		}
		drawForm(g, mainPanel);
		Widget box = messageOwner(mainPanel);
		if (box != null) {
			drawMessage(g, box);
		}
		// The loading sprite moves only in paint, and only while a background task runs.
		if (runningTask != null && loadingSprite != null) {
			loadingSprite.advanceAnim();
			loadingSprite.drawSprite(g, 0, 0);
		}
	}

	static void drawForm(Graphics g, Widget w) {
		// A closed form is not drawn, and neither are its children.
		if (!w.open) {
			return;
		}
		w.drawFrame(g);
		switch (w.formId) {
		case FORM_HUB:
			drawHub(g);
			break;
		default:
			// Each drawer returns false for forms that are not its own, so the chain ends at the
			// form's owner.
			if (!OnlinePanels.drawForm(g, w) && !drawFriends(g, w)) {
				drawFeatureForm(g, w);
			}
			break;
		}
		if (w.closeIcon >= 0) {
			int[] r = closeRect(w);
			frameSprite.drawFrame(g, r[0], r[1], w.closeIcon);
		}
		// The child is drawn after its parent, so it covers it.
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
			// A button looks pressed while the pointer is down over it.
			boolean down = pointerDown && isTouchIn(r);
			g.setColor(down ? 0x3070c0 : 0x204880);
			g.fillRect(r[0], r[1], r[2], r[3]);
			g.setColor(0xffffff);
			g.drawString(hubLabels[i], r[0] + r[2] / 2, r[1] + r[3] / 2 - FONT_HEIGHT / 2,
					Graphics.HCENTER | Graphics.TOP);
			// Button 3 is Mail in hubLabels.
			if (i == 3 && com.game.online.service.MailHelper.hasMail) {
				// the "has mail" mark: a red dot in the Mail button's corner
				g.setColor(0xe03030);
				g.fillArc(r[0] + r[2] - 22, r[1] + 6, 14, 14, 0, 360);
			}
		}
	}

	static void drawMessage(Graphics g, Widget box) {
		g.setColor(0x000000);
		g.fillRect(20, 160, 280, 180);
		g.setColor(0xe0e0e0);
		g.drawRect(20, 160, 280, 180);
		// An id past the table or a missing string shows as "#" plus the id.
		String text = box.msgText < stringTable.length ? stringTable[box.msgText] : null;
		// drawMarkupText returns the height it used, so the detail text is placed below it.
		int h = TextLayout.drawMarkupText(g, text != null ? text : "#" + box.msgText, 36, 176, 248, 20);
		if (box.msgDetail != null) {
			TextLayout.drawMarkupText(g, box.msgDetail, 36, 180 + h, 248, 20);
		}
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
		// Same lock as tick's copy of the flags, so a press and a release cannot interleave with
		// it.
		synchronized (actionQueue) {
			touchX = x;
			touchY = y;
			downX = x;
			downY = y;
			pointerDown = true;
			// A new press starts with no movement.
			pointerMoved = false;
		}
	}

	protected void pointerDragged(int x, int y) {
		touchX = x;
		touchY = y;
		// Moving more than 8 px on either axis starts a drag, reported once per press.
		if (!pointerMoved && (Math.abs(x - downX) > 8 || Math.abs(y - downY) > 8)) {
			pointerMoved = true;
			dragPending = true;
		}
	}

	protected void pointerReleased(int x, int y) {
		synchronized (actionQueue) {
			touchX = x;
			touchY = y;
			releaseX = x;
			releaseY = y;
			pointerDown = false;
			// The release waits for the next tick; two releases before that tick count as one.
			releasePending = true;
		}
	}

	public static boolean isTouchIn(int x, int y, int w, int h) {
		// Tests the last pointer position against a half-open rect: {20, 90, 135, 56} covers x 20
		// to 154.
		return touchX >= x && touchX < x + w && touchY >= y && touchY < y + h;
	}

	static boolean isTouchIn(int[] r) {
		return isTouchIn(r[0], r[1], r[2], r[3]);
	}

	/** True when a drag started this tick (the pointer moved past the slop) and the condition holds. */
	public static boolean isDragStart(boolean condition) {
		return dragStarted && condition;
	}

	/** True, once, when the pointer came up this tick and the condition holds. */
	public static boolean consumeRelease(boolean condition) {
		// Only the first caller in a tick whose condition holds gets true, so the order of the hit
		// tests decides which one takes a tap.
		if (released && condition) {
			released = false;
			return true;
		}
		return false;
	}

	/** A number kept as a string. */
	public static String numberText(int value) {
		return Integer.toString(value);
	}

	/** The number in s; 0 for no string. */
	public static int parseCount(String s) {
		// A string that is not a number throws NumberFormatException; parseIntOrZero turns that
		// into 0.
		return s == null ? 0 : Integer.parseInt(s.trim());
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
		// Any op but "--" adds one: "4" with "++" gives "5".
		return numberText(parseIntOrZero(s) + ("--".equals(op) ? -1 : 1));
	}

	/** Applies op to a count: 0 adds v, 1 takes v away, any other sets v. */
	public static int applyCountOp(int current, int op, int v) {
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
			// Null rows and rows too short for col are skipped; the first match wins.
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
		// A tie goes vertical: dx 3 and dy 3 give 1, down; y grows downwards, so dy below 0 is up.
		if (Math.abs(dx) > Math.abs(dy)) {
			return dx < 0 ? 2 : 3;
		}
		return dy < 0 ? 0 : 1;
	}

	/** The index of a sound id, or -1. */
	public static int findSound(int soundId) {
		return indexOfValue(soundId, soundTable, 0);
	}

	public static void playSoundIfEnabled(int sound) {
		// A sound below 0 means none, and soundFlags[0] at 0 mutes everything.
		if (sound >= 0 && soundFlags[0] != 0 && IMARPGAndroid.instance != null) {
			javax.microedition.lcdui.AlertType.INFO.playSound(
					javax.microedition.lcdui.Display.getDisplay(IMARPGAndroid.instance));
		}
	}

	/** The frame around a full-screen page. */
	public static void drawFullScreen(Graphics g) {
		g.setClip(0, 0, 320, 480);
		g.setColor(0x8090a8);
		g.drawRect(0, 0, 319, 479);
		g.drawRect(2, 2, 315, 475);
	}

	/** A number in [min, max). */
	public static int randomBetween(int min, int max) {
		// The mask keeps the value non-negative, so the result runs from min to max - 1: (3, 7)
		// gives 3 to 6. An empty range gives min.
		return max <= min ? min : min + (random.nextInt() & 0x7fffffff) % (max - min);
	}

	// ---- battle: static data, battle tables, battle playback ----

	// the player's team: [0] the hero, [1..4] companions (stats[71] > 0 marks a member)
	public static Sprite[] players;
	/** List heads of the game's item lists (BattleReplay reads [12], the card). */
	public static TalentNode[] panels;
	/** -1 none, 3 expedition, 4 friend duel, 9 limit campaign, 10 boss. */
	public static int gameMode = -1;
	/** The last battle was won (BattleReplay writes "d", ConfigLoader.loadSetting reads it). */
	public static boolean battleWon;

	// static game data, read from /tables by loadTables()
	public static int[][] itemTable; // units (heroes, companions, monsters); key col 48
	public static int[][] growthTable; // per-class stat growth
	public static int[][] abilityTable; // hero weapons; key col 19
	public static int[][] equipTable; // monster weapons; key col 14
	public static int[][] rewardTable; // bonus stats; key col 0
	public static int[][] cardInfo; // cards: reward row, value
	public static int[][] stageTable; // per VIP tier: col 10 stars, col 11 boss tries
	public static int[][] configRows; // per VIP tier: col 10 campaign status
	public static int[][] eventTable; // record ids; key col 0

	// the enemy line-up of the next battle (BattleReplay.loadTables): rows in the columns of
	// attrKeysB (2 type, 3 class or itemTable key, 4 level, 5-7 power, dexterity, spirit, 9 max HP,
	// 10 row, 12 VIP flag); their codes, names, skill ids, passive ids and weapon id
	public static int[][] lineupUnits;
	public static String[] lineupCodes;
	public static String[] lineupNames;
	public static int[][] lineupSkills;
	public static int[][] lineupPassives;
	public static int[] lineupWeapons;

	// VIP tiers: vipTiers[t] set means tier t (1..) is unlocked; tier 0 is no VIP
	static boolean[] vipTiers = new boolean[4];

	// ---- tables filled by ConfigLoader from the battle JSON and the server replies ----
	public static int[][][] dataTable; // per round, per action, actionKeys columns
	public static short[] dataShorts;
	public static byte[] dataBytes;
	public static int actionRemaining;
	public static int loadingRound; // round being loaded by ConfigLoader.loadSlotRows
	public static int[][][][] statusEvents; // per round, per action: status events [id, amount] ("ba")
	public static int[][] endedStatuses; // per round: statuses that ended ("nf")
	public static int[][][] activeStatuses; // per round: active statuses [id, value] ("bf")
	public static int[][] replyUnits = new int[10][attrKeysB.length]; // units of "a"
	public static String[] replyUnitIds = new String[10];
	public static String[] replyUnitNames = new String[10];
	public static int[][] actionTable = new int[10][20]; // per unit of "a": skill ids ("as")
	public static int[][] unitPassives = new int[10][20]; // passive ids ("ps")
	public static int[][] unitWeapons = new int[10][20]; // weapon ids ("eq")
	public static int[][] afterUnits = new int[10][attrKeysB.length]; // units after the battle ("e")
	public static String[] afterUnitIds = new String[10];
	public static String[] afterUnitNames = new String[10];
	// the c records of a reply as ConfigLoader reads them: their count, the keys md, gp, tp, ep, im,
	// te and cc of each, whether all are read and the row being read
	public static int pieceCount;
	public static int[][] pieceMapIds;
	public static int[][] pieceGroupIds;
	public static int[][] pieceTypeIds;
	public static int[][] pieceEventIds;
	public static int[][][] pieceItems;
	public static String[][] pieceTexts;
	public static String[][] pieceCaptions;
	public static boolean piecesLoaded;
	public static int pieceRow;
	public static int[] factionFlags = new int[20];
	public static String[] contestLabels = new String[20];
	public static String[] questTexts;
	public static String[] questStartTexts;
	public static String[] questFinishTexts;
	public static int[] questIds;
	public static int questCursor;
	public static int[][] questProgress;
	public static int[][] questGoals;
	public static int[][] rankRecords = new int[20][rankKeys.length];
	/** The request type whose reply is being read: 1, 2, 4, 14 or 18 pick loadFieldRecord's table. */
	public static int activeSession;
	// the unit records (attrKeysA) of the replies to requests 1, 2, 4 and 14 or 18 (the players found,
	// the friend list), in that order: their columns, then their ids and names
	public static int[][] campaignData = new int[20][keyCodesA.length];
	public static int[][] stageTableC = new int[20][keyCodesA.length];
	public static int[][] counterTable = new int[20][keyCodesA.length];
	public static int[][] playerRecords = new int[20][keyCodesA.length];
	public static String[] cacheNames = new String[20];
	public static String[] cacheTexts = new String[20];
	public static String[] itemNamesA = new String[20];
	public static String[] fallbackNames = new String[20];
	public static String[] playerRecordIds = new String[20];
	public static String[] playerRecordNames = new String[20];
	public static String[] chapterNamesA = new String[20];
	public static String[] chapterNamesB = new String[20];
	public static Vector historyList = new Vector();
	public static Vector messageQueue = new Vector();
	public static boolean battleFlag;
	public static String serverTime2;
	public static String localTime;
	public static boolean locked;
	public static String statusText;
	public static String password;
	public static int pendingAction2;
	public static int pendingAction3;
	public static int selectedItem;
	public static int displayValue;
	public static String detailText;
	public static int newestVersion;
	/** The game server's page: the fallback until a reply names the server. */
	public static String serverUrl = "http://game.example/rpg1.shtml";
	public static int[][] timers = new int[8][3];

	// ---- battle playback ----
	/** Battle units by their row in replyUnits ("a"); null where the row holds none. */
	public static Sprite[] units = new Sprite[10];
	/** The round being played, from 1 (ConfigLoader.encodeUnit reads dataTable[currentRound - 1]). */
	public static int currentRound;
	/** Actions in the round being played. */
	public static int actionCount;
	// the round's actions, copied from dataTable by copyPacket (the keys of ConfigLoader.unitFields)
	public static byte[] actionHits = new byte[10]; // ht hit
	public static int[] actionDamage = new int[10]; // dm damage
	public static byte[] actionBlocked = new byte[10]; // gd blocked
	public static byte[] actionDoubled = new byte[10]; // ct doubled
	public static byte[] actionCounters = new byte[10]; // cn counter
	public static int[] actionLifeStolen = new int[10]; // ab life stolen
	public static int[] actionReflected = new int[10]; // rf damage reflected
	public static byte[] actionChains = new byte[10]; // co chain
	public static byte[] actionPushes = new byte[10]; // cb push

	/**
	 * The static game data, from /tables (laid out as readTables reads it); slotIndex and flagCells
	 * are row 0 of theirs.
	 */
	static void loadTables() throws IOException {
		java.util.Hashtable tables = readTables("/tables");
		itemTable = (int[][]) tables.get("itemTable");
		itemInfo = (int[][]) tables.get("itemTable2");
		growthTable = (int[][]) tables.get("growthTable");
		questTable = (int[][]) tables.get("questTable");
		bonusRates = (int[][]) tables.get("bonusRates");
		itemStats = (int[][]) tables.get("itemStats");
		abilityTable = (int[][]) tables.get("abilityTable");
		equipTable = (int[][]) tables.get("equipTable");
		rewardTable = (int[][]) tables.get("rewardTable");
		cardInfo = (int[][]) tables.get("cardInfo");
		stageTable = (int[][]) tables.get("stageTable");
		configRows = (int[][]) tables.get("configRows");
		eventTable = (int[][]) tables.get("eventTable");
		soundTable = (int[][]) tables.get("soundTable");
		// A table missing from /tables leaves its field null, but these two throw, since row 0 is
		// read at once.
		slotIndex = ((int[][]) tables.get("slotIndex"))[0];
		flagCells = ((int[][]) tables.get("flagCells"))[0];
	}

	/** A VIP tier is unlocked. */
	public static boolean anyFlagSet() {
		return findFirstFlag() > 0;
	}

	/** The player's VIP tier, the row of stageTable and configRows: the highest unlocked, 0 for none. */
	public static int findFirstFlag() {
		// Searched from the top down; vipTiers[0] is never read, so tier 0 means none.
		for (int t = vipTiers.length - 1; t > 0; t--) {
			if (vipTiers[t]) {
				return t;
			}
		}
		return 0;
	}

	/** Unlocks VIP tier t; 0 (no VIP) unlocks nothing. */
	public static void unlock(int t) {
		// A tier outside 1 to 3 is ignored.
		if (t > 0 && t < vipTiers.length) {
			vipTiers[t] = true;
		}
	}

	/** There is a VIP tier above t. */
	public static boolean hasNextLevel(int t) {
		// With four entries, hasNextLevel(3) is false.
		return t + 1 < vipTiers.length;
	}

	/**
	 * The item list heads and the team of a new game: a level 1 Knight with two companions (an
	 * Archer and a Cleric, by their itemTable keys). The saves, loaded after this, fill the
	 * players in place. Needs TalentNode.initPool() and loadTables().
	 */
	static void initPlayers() {
		// One list head per item kind; giveItem appends to panels[kind], draws go to panels[9],
		// and BattleReplay reads the card from panels[12].
		panels = new TalentNode[13];
		for (int i = 0; i < panels.length; i++) {
			panels[i] = TalentNode.acquire();
		}
		players = new Sprite[5];
		for (int i = 0; i < players.length; i++) {
			Sprite p = new Sprite();
			// 203 stats, the same size the battle units get.
			p.stats = new int[203];
			p.statsBase = new int[203];
			p.equips = new int[] { -1, -1, -1, -1 };
			p.effects = TalentNode.acquire();
			p.hitEffects = TalentNode.acquire();
			p.extraEffects = TalentNode.acquire();
			// the percent stats read as 100 for no change
			p.stats[12] = 100;
			p.stats[13] = 100;
			p.stats[14] = 100;
			p.stats[26] = 100;
			p.stats[92] = 1;
			players[i] = p;
		}
		Sprite hero = players[0];
		hero.actorId = "hero";
		hero.actorName = "Hero";
		hero.stats[79] = 1;
		// Class 1 in stats[71] makes the hero a team member; stats[64] is its level.
		hero.stats[71] = 1;
		hero.stats[64] = 1;
		hero.stats[61] = 1;
		hero.labels[12] = "12";
		hero.labels[13] = "8";
		hero.labels[14] = "6";
		// the companions' trained power, dexterity and spirit (columns 5-7), none yet
		hero.setTexts(new int[4][8]);
		hero.spawnEffect(300001, 1, 0, -1);
		hero.spawnEffect(400001, 1, 1, -1);
		// the hero's sword: abilityTable row 0
		TalentNode.insertNodeDefault(hero.extraEffects, 0, 500001, 1, 0, -1, 0);
		// The companions are members through their class codes, 102 and 104; players[3] and
		// players[4] stay at 0 and do not fight.
		players[1].stats[71] = 102;
		players[1].stats[64] = 1;
		players[2].stats[71] = 104;
		players[2].stats[64] = 1;
	}

	/**
	 * Clears what the battle before left in the tables that ConfigLoader fills from a battle record
	 * (its units, the units after it, the round being loaded), so that the next record loads alone.
	 */
	public static void resetBattleTables() {
		for (int i = 0; i < 10; i++) {
			replyUnitIds[i] = null;
			replyUnitNames[i] = null;
			afterUnitIds[i] = null;
			afterUnitNames[i] = null;
			for (int c = 0; c < attrKeysB.length; c++) {
				replyUnits[i][c] = 0;
				afterUnits[i][c] = 0;
			}
		}
		// The next record loads from round 0.
		loadingRound = 0;
	}

	// ---- battle playback (state 9) ----
	// A battle unit's stats: 2 HP, 4 max HP, 22 0 alive, 2 dying, 1 gone, 61 row, 64 level,
	// 65 side (0 the player's, at the bottom; 1 the foe's), 71 class, 79 type, 80 place in its side;
	// and what the playback shows: 90 statuses on it, 91 shake ticks, 92 fade ticks.
	static CommandNode battleRoot;
	/** Home spot of each unit, by its row in units: x, y. */
	static int[][] unitHome = new int[10][2];
	/** Texts floating up over the units (damage, misses, heals) and the ticks each has left. */
	static TextEffect[] battleTexts = new TextEffect[24];
	static int[] battleTextTicks = new int[24];
	/** The copies a casting unit splits into, flying to its targets. */
	static Backdrop battleShots;
	/** The copy of a casting unit drawn over it while it casts. */
	static Sprite castSprite;
	/** The unit whose turn is played, -1 none. */
	static int actingUnit = -1;
	/** The word shown over the acting unit, or null. */
	static String actionWord;
	/** The line across the middle of the screen (start, victory, defeat), or null. */
	static String battleBanner;

	/**
	 * Starts the battle playback: fights the battle first when its rounds are not loaded yet,
	 * then makes the units and the tree that plays it: the intro (the units walk in, a banner),
	 * then every round, then the result.
	 */
	static void startBattlePlayback() {
		CommandNode.initPool();
		// dataTable is null unless a record is already loaded; stepBattle drops it at the end, so
		// each later battle is simulated again.
		if (dataTable == null) {
			resetBattleTables();
			runBattle();
		}
		makeUnits();
		for (int i = 0; i < battleTexts.length; i++) {
			battleTexts[i] = null;
		}
		battleShots = null;
		castSprite = null;
		actingUnit = -1;
		actionWord = null;
		battleBanner = null;
		currentRound = 0;
		// The tree is a pair (opcode 1) of the intro (15, with its banner 16) and a second pair of
		// the rounds (13) and the result (12).
		battleRoot = playNode(1, 0, null);
		CommandNode intro = playNode(15, 1, battleRoot);
		playNode(16, 0, intro);
		CommandNode rest = playNode(1, 1, battleRoot);
		rest.state = 3;
		playNode(13, 1, rest);
		playNode(12, 1, rest).state = 3;
	}

	/** A node of the playback tree; kind 1 waits until it is activated. */
	static CommandNode playNode(int opcode, int kind, CommandNode parent) {
		CommandNode node = CommandNode.obtain();
		// Pooled nodes keep what their last use left, so they are reset before init.
		node.reset();
		node.init(opcode, kind);
		if (parent != null) {
			parent.addChild(node);
		}
		return node;
	}

	/**
	 * One tick of the battle playback; true once it has played to the end, when the tree is given
	 * back and the rounds are dropped (the next battle simulates again).
	 */
	static boolean stepBattle() {
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null) {
				units[i].advanceAnim();
			}
		}
		for (int i = 0; i < battleTexts.length; i++) {
			// Each floating text is dropped when its ticks run out.
			if (battleTexts[i] != null && --battleTextTicks[i] <= 0) {
				battleTexts[i] = null;
			}
		}
		// update returns true once the whole tree has played.
		if (!battleRoot.update()) {
			return false;
		}
		battleRoot.release();
		battleRoot = null;
		// Dropping the rounds makes the next playback simulate a new battle.
		dataTable = null;
		return true;
	}

	/** The battle: units with their HP bars and names, the casts, the floating texts, the banner. */
	static void drawBattle(Graphics g) {
		drawFullScreen(g);
		g.setColor(0x304828);
		g.fillRect(0, 100, 320, 300);
		g.setFont(fontSmall);
		for (int i = 0; i < units.length; i++) {
			Sprite u = units[i];
			// Gone units (stats[22] 1) are not drawn; fading units are skipped on even counts, so
			// they blink.
			if (u == null || u.stats[22] == 1 || u.stats[92] > 0 && u.stats[92] % 2 == 0) {
				continue;
			}
			// Shaking moves the unit 3 px left and right on alternate ticks.
			int shake = u.stats[91] > 0 ? (u.stats[91] % 2 == 0 ? 3 : -3) : 0;
			u.drawSprite(g, -shake, 0);
			int x = u.posX - 20;
			int y = u.posY + 20;
			g.setColor(0x000000);
			g.fillRect(x, y, 40, 5);
			g.setColor(u.stats[65] == 0 ? 0x40d040 : 0xd04040);
			// The bar is 40 px wide at full HP: 30 of 120 HP draws 10 px. HP below 0 counts as 0,
			// and a max HP of 0 draws no bar.
			g.fillRect(x, y, u.stats[4] > 0 ? 40 * Math.max(0, u.stats[2]) / u.stats[4] : 0, 5);
			// At most five status marks are shown.
			for (int s = 0; s < u.stats[90] && s < 5; s++) {
				g.setColor(0xe0c040);
				g.fillRect(x + s * 8, y + 7, 6, 4);
			}
			String name = u.actorName == null ? "" : u.actorName;
			// A name is cut at its first '-', unless the '-' is the first character.
			if (name.indexOf('-') > 0) {
				name = name.substring(0, name.indexOf('-'));
			}
			g.setColor(0xffffff);
			g.drawString(name, u.posX, y + 12, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0xc0e0c0);
			g.drawString(Math.max(0, u.stats[2]) + "/" + u.stats[4], u.posX, y + 12 + FONT_HEIGHT, Graphics.HCENTER | Graphics.TOP);
			if (i == actingUnit) {
				g.setColor(0xffff80);
				g.drawRect(u.posX - 22, u.posY - 22, 44, 44);
				if (actionWord != null) {
					g.drawString(actionWord, u.posX, u.posY - 24, Graphics.HCENTER | Graphics.BOTTOM);
				}
			}
		}
		// The cast copy shows only on even timer values, so it flashes.
		if (castSprite != null && castSprite.frameTimer % 2 == 0) {
			castSprite.drawSprite(g, 0, 6);
		}
		if (battleShots != null) {
			battleShots.drawSprite(g, 0, 0);
		}
		for (int i = 0; i < battleTexts.length; i++) {
			if (battleTexts[i] != null) {
				battleTexts[i].drawAt(g, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
		if (battleBanner != null) {
			g.setFont(fontBold);
			g.setColor(0x000000);
			g.fillRect(0, 220, 320, 40);
			g.setColor(0xffffff);
			g.drawString(battleBanner, 160, 240 - fontBold.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * A sprite for each unit of "a" (replyUnits), from the unit sprite of its itemTable row (a
	 * hero's row is its class - 1), standing at its home spot: the player's side at the bottom,
	 * the foe's at the top, five to a line.
	 */
	static void makeUnits() {
		for (int row = 0; row < units.length; row++) {
			units[row] = null;
			int code = replyUnits[row][11];
			// Side codes are 10 + place or 20 + place, so a code below 10 and a row without an id
			// hold no unit.
			if (replyUnitIds[row] == null || code < 10) {
				continue;
			}
			// A hero (type 1) takes row class - 1; other units look their key up in column 48, and
			// a key not found gives -1.
			int item = replyUnits[row][2] == 1 ? replyUnits[row][3] - 1 : indexOfValue(replyUnits[row][3], itemTable, 48);
			// Module 41 plus column 6 of the row, 41 when there is no row; module 41 loads the
			// image "/png4".
			int module = 41 + (item >= 0 && itemTable[item][6] >= 0 ? itemTable[item][6] : 0);
			Sprite u = new Sprite(module, module, 0, loadImage("/png" + (module - 37)), true);
			u.stats = new int[203];
			for (int c = 2; c < 11; c++) {
				// Columns 2 to 10 of the record go to the stats that keyCodesB names.
				u.stats[keyCodesB[c]] = replyUnits[row][c];
			}
			// The record counts rows from 1.
			u.stats[61] = replyUnits[row][10] - 1;
			// Code 23 is side 1, the foe's, place 3.
			u.stats[65] = code / 10 - 1;
			u.stats[80] = code % 10;
			// A unit that starts with no HP is gone from the start.
			u.stats[22] = u.stats[2] > 0 ? 0 : 1;
			// units keep facing the other side while they walk
			u.state[14] = 1;
			u.actorId = replyUnitIds[row];
			u.actorName = replyUnitNames[row];
			// Five places to a line, 60 px apart from x 40; the player's second line is 60 px
			// lower, the foe's 60 px higher. The player's place 7 stands at (160, 370).
			unitHome[row][0] = 40 + u.stats[80] % 5 * 60;
			unitHome[row][1] = u.stats[65] == 0 ? 310 + u.stats[80] / 5 * 60 : 190 - u.stats[80] / 5 * 60;
			u.setFrameAt(facing(u), 0, unitHome[row][0], unitHome[row][1]);
			units[row] = u;
		}
	}

	/** The unit sequence that faces the other side: 0 up for the player's units, 1 down. */
	static int facing(Sprite u) {
		return u.stats[65] == 0 ? 0 : 1;
	}

	/** The row in units of the unit with this side code (10 + place for the player's, 20 + place). */
	static int unitByCode(int code) {
		for (int row = 0; row < units.length; row++) {
			// The first unit with the code wins; -1 when none has it.
			if (units[row] != null && replyUnits[row][11] == code) {
				return row;
			}
		}
		return -1;
	}

	/** Gives the unit a path to (x, y): across, then up or down. */
	static void walkTo(Sprite u, int x, int y) {
		u.resetSteps();
		if (x != u.posX) {
			// Moves across first: 1 towards larger x, 3 towards smaller; then 2 towards larger y,
			// 0 towards smaller.
			u.pushStep((byte) (x > u.posX ? 1 : 3), (short) Math.abs(x - u.posX));
		}
		if (y != u.posY) {
			u.pushStep((byte) (y > u.posY ? 2 : 0), (short) Math.abs(y - u.posY));
		}
	}

	/** Moves every walking unit three steps along its path; true when none walks any more. */
	static boolean walkUnits() {
		boolean done = true;
		for (int i = 0; i < units.length; i++) {
			Sprite u = units[i];
			if (u != null && u.pathLen > 0) {
				boolean arrived = false;
				// Up to three moves a tick, stopping as soon as the unit arrives; units without a
				// path count as done.
				for (int step = 0; step < 3 && !arrived; step++) {
					arrived = u.stepMove();
				}
				if (arrived) {
					u.resetSteps();
					u.setFrame(facing(u));
				} else {
					done = false;
				}
			}
		}
		return done;
	}

	/** A text floating up from (x, y) for 16 ticks. */
	static void floatText(String text, int x, int y, int colour) {
		for (int i = 0; i < battleTexts.length; i++) {
			// Takes the first free slot; when all 24 are in use the text is not shown.
			if (battleTexts[i] == null) {
				battleTexts[i] = new TextEffect(TextEffectType.MOVE_LINE, text);
				battleTexts[i].setPositions(new com.game.core.ui.Point(x, y), new com.game.core.ui.Point(x, y - 30));
				battleTexts[i].setColors(colour, 0x000000);
				battleTexts[i].setFont(fontBold);
				battleTextTicks[i] = 16;
				return;
			}
		}
	}

	/** Opcode 1, a pair played one after the other: starts its first child. */
	static void queueEffect(CommandNode node) {
		// A pair always has a first child; the next one follows when that one is done.
		node.children[0].activate();
	}

	/** Opcode 15, the intro: no round played yet; the units walk in to their spots from outside. */
	static void startIntro(CommandNode node) {
		currentRound = 0;
		for (int row = 0; row < units.length; row++) {
			Sprite u = units[row];
			if (u != null) {
				// Units start 100 px outside their spot: below it for the player's side, above it
				// for the foe's.
				u.setAnchor(unitHome[row][0], unitHome[row][1] + (u.stats[65] == 0 ? 100 : -100));
				walkTo(u, unitHome[row][0], unitHome[row][1]);
			}
		}
	}

	/** The intro ends when every unit stands at its spot and its banner is over. */
	static void playIntro(CommandNode node) {
		if (walkUnits() && node.allChildrenDone()) {
			node.state = 3;
		}
	}

	/** Opcode 16, the intro banner. */
	static void showIntroBanner(CommandNode node) {
		battleBanner = "Battle!";
		// 24 ticks, about 1.2 seconds.
		node.counter = 24;
	}

	static void checkIntroDone(CommandNode node) {
		if (--node.counter <= 0) {
			battleBanner = null;
			node.state = 3;
		}
	}

	/**
	 * Opcode 13, the rounds: gives back the steps of the round played and builds those of the next
	 * (dataTable[currentRound - 1]), or ends after the last. Each step holds the acting unit
	 * (actor), the round (round), its mode (mode, actionKeys "ac") and the targets (data), the
	 * unit rows ConfigLoader.encodeUnit reads in actor and data[0].
	 */
	static void buildBattleCommand(CommandNode node) {
		// The steps of the round just played go back to the pool before the next round's are made.
		for (int i = 0; i < node.childCount; i++) {
			node.children[i].release();
			node.children[i] = null;
		}
		node.childCount = 0;
		node.subState = 0;
		// Plays rounds 1 to dataShorts.length - 1, then ends.
		if (currentRound >= dataShorts.length - 1) {
			actingUnit = -1;
			actionWord = null;
			node.state = 3;
			return;
		}
		currentRound++;
		int[][] round = dataTable[currentRound - 1];
		// The first action's mode decides the steps: mode 1, a skill, casts (7) and splits (9)
		// instead of walking (2) and striking (3), and does not walk back (10).
		int mode = round[0][0];
		// Steps with together 1 start with the one before them: 0, 11 and 14 start at once, and so
		// do 8, 4 and 5.
		roundStep(node, 0, 0);
		roundStep(node, 11, 1);
		roundStep(node, 14, 1);
		if (mode == 1) {
			roundStep(node, 7, 0);
			roundStep(node, 9, 0);
		} else {
			roundStep(node, 2, 0);
			roundStep(node, 3, 0);
		}
		roundStep(node, 8, 0);
		roundStep(node, 4, 1);
		roundStep(node, 5, 1);
		roundStep(node, 6, 0);
		if (mode != 1) {
			roundStep(node, 10, 0);
		}
	}

	/** A step of the round being built; together 1 runs it with the step before it. */
	static void roundStep(CommandNode rounds, int opcode, int together) {
		int[][] round = dataTable[currentRound - 1];
		CommandNode step = playNode(opcode, 1, rounds);
		// The actor and the first target come from the round's first action; the first target is
		// data[0].
		step.configure(unitByCode(round[0][2]), currentRound - 1, round[0][0], unitByCode(round[0][3]), 1);
		// The other actions' targets are added up to the first empty action (column 2 is 0) or
		// until data is full.
		for (int k = 1; k < round.length && round[k][2] != 0 && step.dataCount < step.data.length; k++) {
			int target = unitByCode(round[k][3]);
			boolean known = false;
			for (int j = 0; j < step.dataCount; j++) {
				// Each target is added once, even when several actions hit it.
				known |= step.data[j] == target;
			}
			if (!known) {
				step.pushData(target);
			}
		}
		step.flags = together;
	}

	/**
	 * Plays the round's steps in order, each once the ones before it are done (a step flagged 1
	 * starts with the one before it); after the last, the next round is built.
	 */
	static void handleCommandReply(CommandNode node) {
		// Nothing more starts until every step already started is done (state 3).
		for (int i = 0; i < node.subState; i++) {
			if (node.children[i].state != 3) {
				return;
			}
		}
		// When all steps are done, activating the rounds node again builds the next round.
		if (node.subState >= node.childCount) {
			node.activate();
			return;
		}
		// Starts the next step and every step after it flagged 1.
		do {
			node.children[node.subState].activate();
			node.subState++;
		} while (node.subState < node.childCount && node.children[node.subState].flags == 1);
	}

	/**
	 * Opcode 0: copies the round's actions out of dataTable into the per-action tables, the ones
	 * ConfigLoader.unitFields writes back (the actionKeys columns from "ht" on).
	 */
	static void copyPacket(CommandNode node) {
		int[][] round = dataTable[node.round];
		actionCount = 0;
		// An action with column 2 at 0 ends the round; the per-action tables hold 10 actions.
		for (int k = 0; k < round.length && round[k][2] != 0; k++) {
			actionHits[k] = (byte) round[k][5];
			actionDamage[k] = round[k][6];
			actionBlocked[k] = (byte) round[k][7];
			actionDoubled[k] = (byte) round[k][8];
			actionCounters[k] = (byte) round[k][9];
			actionLifeStolen[k] = round[k][10];
			actionReflected[k] = round[k][11];
			actionChains[k] = (byte) round[k][12];
			actionPushes[k] = (byte) round[k][13];
			actionCount++;
		}
	}

	/**
	 * Opcode 11: the turn passes to the round's unit; a skill, chain, push or counter is named over
	 * it.
	 */
	static void resetAction(CommandNode node) {
		actingUnit = node.actor;
		switch (node.mode) {
		case 1:
			actionWord = "Skill";
			break;
		case 2:
			actionWord = "Chain";
			break;
		case 3:
			actionWord = "Push";
			break;
		case 4:
			actionWord = "Counter";
			break;
		default:
			actionWord = null;
			break;
		}
		// The name shows for 4 ticks before the next step.
		node.counter = 4;
	}

	static void prepareTurn(CommandNode node) {
		if (--node.counter <= 0) {
			node.state = 3;
		}
	}

	/**
	 * Opcode 14: the acting unit's statuses as the round left them ("bf", those that ended are in
	 * "nf"); the damage over time they did this turn (statuses of itemStats type 5) is taken from
	 * its HP, never below 1. A counter (mode 4) is written from the side of the unit it strikes
	 * back at: the statuses are that unit's.
	 */
	static void applyUnitStates(CommandNode node) {
		// A counter's statuses belong to the unit it strikes back at, data[0].
		Sprite actor = units[node.mode == 4 ? node.data[0] : node.actor];
		int[][] active = activeStatuses[node.round];
		int shown = 0;
		int hurt = 0;
		for (int i = 0; i < active.length; i++) {
			// A status id below 0 is an empty cell.
			if (active[i][0] < 0) {
				continue;
			}
			shown++;
			int row = indexOfValue(active[i][0], itemStats, 9);
			// Columns 1, 3 and 5 of the itemStats row hold its types; a 5 in any of them counts.
			for (int c = 1; row >= 0 && c <= 5; c += 2) {
				if (itemStats[row][c] == 5) {
					hurt += active[i][1];
				}
			}
		}
		actor.stats[90] = shown;
		node.counter = 0;
		if (hurt > 0) {
			// Damage over time never kills: 45 damage on 30 HP leaves 1.
			actor.stats[2] = Math.max(1, actor.stats[2] - hurt);
			floatText("-" + hurt, actor.posX, actor.posY - 20, 0xc060ff);
			node.counter = 10;
		}
	}

	static void checkUnitsReady(CommandNode node) {
		if (--node.counter <= 0) {
			node.state = 3;
		}
	}

	/** Opcode 2: the acting unit walks up to its first target. */
	static void buildMoveQueue(CommandNode node) {
		Sprite actor = units[node.actor];
		Sprite target = units[node.data[0]];
		// Stops 40 px from the target on its own side: below it for the player's units, above it
		// for the foe's.
		walkTo(actor, target.posX, target.posY + (actor.stats[65] == 0 ? 40 : -40));
	}

	static void stepWalk(CommandNode node) {
		if (walkUnits()) {
			node.state = 3;
		}
	}

	/** Opcode 3: the acting unit strikes (its attack sequence, 4 + facing). */
	static void startStrike(CommandNode node) {
		Sprite actor = units[node.actor];
		// Attack sequences are 4 and 5, by facing.
		actor.setFrame(4 + facing(actor));
		node.counter = 6;
	}

	static void endStrike(CommandNode node) {
		if (--node.counter <= 0) {
			Sprite actor = units[node.actor];
			actor.setFrame(facing(actor));
			node.state = 3;
		}
	}

	/** Opcode 7: a copy of the casting unit's sprite flashes over it while it casts. */
	static void startCast(CommandNode node) {
		Sprite actor = units[node.actor];
		// A copy, so the actor's own animation runs on untouched.
		castSprite = actor.cloneSprite();
		castSprite.setAnchor(actor.posX, actor.posY);
		node.counter = 10;
	}

	static void stepCast(CommandNode node) {
		castSprite.advanceAnim();
		if (--node.counter <= 0) {
			castSprite = null;
			node.state = 3;
		}
	}

	/** Opcode 9: the casting unit splits into copies that fly to each of its targets. */
	static void splitUnit(CommandNode node) {
		Sprite actor = units[node.actor];
		// One flying copy per target.
		battleShots = new Backdrop(node.dataCount, 8, -1);
		for (int i = 0; i < node.dataCount; i++) {
			Sprite target = units[node.data[i]];
			battleShots.addEntryTimed(actor, actor.tileId, actor.posX, actor.posY, target.posX, target.posY);
		}
	}

	static void stepShots(CommandNode node) {
		battleShots.advanceAnim();
		if (battleShots.finished) {
			battleShots = null;
			node.state = 3;
		}
	}

	/**
	 * Opcode 8: the round's effect on HP: each action takes its damage from the target, heals it
	 * by a mending status (itemStats type 3), and gives the actor the life it stole and takes the
	 * damage reflected (never below 1).
	 */
	static void runBattleAction(CommandNode node) {
		int[][] round = dataTable[node.round];
		for (int k = 0; k < actionCount; k++) {
			Sprite actor = units[unitByCode(round[k][2])];
			Sprite target = units[unitByCode(round[k][3])];
			// The damage is taken first, stopping at 0, then the heal is added, and the sum is
			// capped at max HP: 50 HP, 70 damage and a 20 heal give 20.
			target.stats[2] = Math.max(0, target.stats[2] - actionDamage[k]) + healOf(node.round, k);
			target.stats[2] = Math.min(target.stats[2], target.stats[4]);
			// Life stolen cannot raise the actor past its max HP.
			actor.stats[2] = Math.min(actor.stats[2] + actionLifeStolen[k], actor.stats[4]);
			if (actionReflected[k] > 0) {
				// Reflected damage leaves the actor at least 1 HP.
				actor.stats[2] = Math.max(1, actor.stats[2] - actionReflected[k]);
			}
		}
	}

	/** What action k of round r heals its target: the amount of its first mending status ("ba"). */
	static int healOf(int r, int k) {
		int[][] events = statusEvents[r][k];
		for (int i = 0; i < events.length; i++) {
			// A negative id is an empty cell; only a mending status with a positive amount counts.
			int row = events[i][0] < 0 ? -1 : indexOfValue(events[i][0], itemStats, 9);
			for (int c = 1; row >= 0 && c <= 5; c += 2) {
				if (itemStats[row][c] == 3 && events[i][1] > 0) {
					return events[i][1];
				}
			}
		}
		return 0;
	}

	/**
	 * Opcode 4: what each action did floats up: a miss, the damage (doubled, blocked), a heal, the
	 * life stolen and the damage reflected; the statuses it put on the target are marked.
	 */
	static void handleAction(CommandNode node) {
		int[][] round = dataTable[node.round];
		for (int k = 0; k < actionCount; k++) {
			Sprite actor = units[unitByCode(round[k][2])];
			Sprite target = units[unitByCode(round[k][3])];
			int heal = healOf(node.round, k);
			// A miss shows only when the action neither hit nor healed; a hit for 0 damage shows
			// no number.
			if (actionHits[k] == 0 && heal == 0) {
				floatText("Miss", target.posX + 20, target.posY - 4, 0xffffff);
			} else if (actionDamage[k] > 0) {
				floatText("-" + actionDamage[k] + (actionDoubled[k] != 0 ? " x2" : "") + (actionBlocked[k] != 0 ? " Block" : ""),
						target.posX + 20, target.posY - 4, 0xff5050);
			}
			if (heal > 0) {
				floatText("+" + heal, target.posX - 20, target.posY - 4, 0x50ff50);
			}
			if (actionLifeStolen[k] > 0) {
				floatText("+" + actionLifeStolen[k], actor.posX, actor.posY - 20, 0x50ff50);
			}
			if (actionReflected[k] > 0) {
				floatText("-" + actionReflected[k], actor.posX, actor.posY - 4, 0xff5050);
			}
			int[][] events = statusEvents[node.round][k];
			for (int i = 0; i < events.length; i++) {
				// Marks stop at 5, as many as drawBattle shows.
				if (events[i][0] >= 0 && target.stats[90] < 5) {
					target.stats[90]++;
				}
			}
		}
		node.counter = 10;
	}

	/**
	 * Opcodes 4 and 10: waits until the step's time is up and no unit walks, then marks the units
	 * whose HP ran out as dying.
	 */
	static void checkAllDead(CommandNode node) {
		// Runs every tick so that units walking back (opcode 10) keep moving while the counter
		// runs.
		boolean still = walkUnits();
		// The counter goes down even while units still walk; the step ends when both are done.
		if (--node.counter > 0 || !still) {
			return;
		}
		for (int i = 0; i < units.length; i++) {
			// Only living units become dying; the fade step then makes them gone.
			if (units[i] != null && units[i].stats[22] == 0 && units[i].stats[2] <= 0) {
				units[i].stats[22] = 2;
			}
		}
		node.state = 3;
	}

	/** Opcode 5: the targets that took damage shake. */
	static void startShake(CommandNode node) {
		int[][] round = dataTable[node.round];
		for (int k = 0; k < actionCount; k++) {
			if (actionHits[k] != 0 && actionDamage[k] > 0) {
				// 8 ticks of shaking; drawBattle flips the offset on odd and even counts.
				units[unitByCode(round[k][3])].stats[91] = 8;
			}
		}
		node.counter = 8;
	}

	static void stepShake(CommandNode node) {
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].stats[91] > 0) {
				units[i].stats[91]--;
			}
		}
		if (--node.counter <= 0) {
			node.state = 3;
		}
	}

	/** Opcode 6: the dying units blink out. */
	static void startFade(CommandNode node) {
		// With no dying unit the counter stays 0, and stepFade ends on its first tick.
		node.counter = 0;
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].stats[22] == 2) {
				units[i].stats[92] = 10;
				node.counter = 10;
			}
		}
	}

	static void stepFade(CommandNode node) {
		for (int i = 0; i < units.length; i++) {
			// A dying unit is gone after 10 ticks of blinking.
			if (units[i] != null && units[i].stats[22] == 2 && --units[i].stats[92] <= 0) {
				units[i].stats[22] = 1;
			}
		}
		if (--node.counter <= 0) {
			node.state = 3;
		}
	}

	/** Opcode 10: the acting unit walks back to its spot. */
	static void finishUnit(CommandNode node) {
		Sprite actor = units[node.actor];
		walkTo(actor, unitHome[node.actor][0], unitHome[node.actor][1]);
		// One tick, so checkAllDead mostly waits for the walk home.
		node.counter = 1;
	}

	/**
	 * Opcode 12, the result: every unit as the battle left it ("e": HP, gone when 0), and the
	 * banner of the win or loss (battleWon).
	 */
	static void showResult(CommandNode node) {
		for (int i = 0; i < afterUnits.length; i++) {
			// Matched by side code (column 11); rows without an id are skipped; column 8 is HP.
			int row = afterUnitIds[i] == null ? -1 : unitByCode(afterUnits[i][11]);
			if (row >= 0) {
				units[row].stats[2] = afterUnits[i][8];
				units[row].stats[22] = afterUnits[i][8] > 0 ? 0 : 1;
			}
		}
		actingUnit = -1;
		battleBanner = battleWon ? "Victory" : "Defeat";
		// 60 ticks, three seconds.
		node.counter = 60;
	}

	/** The result stays for three seconds, or until a tap. */
	static void handleResult(CommandNode node) {
		if (--node.counter <= 0 || consumeRelease(true)) {
			battleBanner = null;
			node.state = 3;
		}
	}

	// ---- features: expedition (WonderlandPanel), limit and boss campaigns, lottery ----

	/** The campaign list of the expedition panel (StageData type 2; its row count is the campaign count). */
	public static com.app.cache.StageData campaignList;
	/** Per form depth (Widget.index): the option chosen on that form, as the expedition board's slot. */
	public static int[] buttonActions = new int[8];
	/** Step of the state-23 loaders (StageController.updateStage, ResultScreen.updateResult, updateExpedition). */
	public static int loaderStep;
	/** Set for a trial run; the expedition result then tells that it is over (6641) and clears it. */
	public static boolean demoMode;
	/** Cleared when the expedition result opens its drops page (105). */
	public static boolean awaitingChoice;
	/** The ranking page (79) was opened from a campaign panel. */
	public static boolean rankingFromCampaign;
	/** The string id that the notice page (100) shows. */
	public static int noticeTextId;
	/** The expedition notice 6709 was shown. */
	public static boolean expeditionNoticeShown;
	/** The text page of form 63: a campaign's rules or the expedition manual. */
	public static TextDocument textPage = new TextDocument();

	/** The /Buttons image under the panel sprites; released before a battle, loaded again after. */
	public static Image buttonImage;
	/** The image of wonderlandSprite, which the expedition panel takes as its own panel sprite. */
	public static Image wonderlandImage;
	public static Sprite panelSprite;
	public static Sprite buttonSprite;
	public static Sprite hudLayer;
	public static Sprite wonderlandSprite;
	/** Icon sets by number (itemTable columns 1 and 3, RewardItem.iconSet); draw a frame of one. */
	public static Sprite[] iconSprites;

	/**
	 * A page of text for form 63: a list view in text mode over the page's inner rect, read from a
	 * resource (UTF-8) or given as it is.
	 */
	public static class TextDocument extends com.game.core.ui.DrawContext {
		public void setText(String text) {
			setText(text, new com.game.core.ui.Rect(30, 70, 260, 350, "xywh"));
		}

		public void openResource(String path) {
			setText(TextLayout.readUtf8Text(path));
		}
	}

	// ---- drawing helpers

	/** s with a one-pixel outline in bg, at the MIDP anchor. */
	public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int fg, int bg) {
		engine.util.Painter.drawOutlineString(g, s, x, y, fg, bg, anchor);
	}

	/** String textId of the string table, outlined. */
	public static void drawText(Graphics g, int textId, int x, int y, int anchor, int fg, int bg) {
		drawOutlinedText(g, stringTable[textId], x, y, anchor, fg, bg);
	}

	/**
	 * s outlined in lines of at most lineChars characters, at most maxLines of them, each a font
	 * height plus lineGap below the one before.
	 */
	public static void drawWrappedText(Graphics g, String s, int x, int y, int anchor, int fg, int bg, int lineChars,
			int lineGap, int maxLines) {
		int step = g.getFont().getHeight() + lineGap;
		// Cuts by character count, not width: 25 characters at 10 a line give lines of 10, 10 and
		// 5.
		for (int line = 0; line < maxLines && line * lineChars < s.length(); line++) {
			int end = Math.min(s.length(), (line + 1) * lineChars);
			drawOutlinedText(g, s.substring(line * lineChars, end), x, y + line * step, anchor, fg, bg);
		}
	}

	/** String textId of the string table, wrapped as drawWrappedText does. */
	public static void drawLabelById(Graphics g, int textId, int x, int y, int anchor, int fg, int bg, int lineChars,
			int lineGap, int maxLines) {
		drawWrappedText(g, stringTable[textId], x, y, anchor, fg, bg, lineChars, lineGap, maxLines);
	}

	/**
	 * A number, outlined in the current font; signed puts "+" before a positive one. digitSet names
	 * a digit strip, which the game's art has none of: the digits are drawn as text.
	 */
	public static void drawNumber(Graphics g, int digitSet, boolean signed, int value, int x, int y, int anchor) {
		// Zero and negative numbers get no "+"; a negative keeps its own minus.
		drawOutlinedText(g, (signed && value > 0 ? "+" : "") + value, x, y, anchor, 0xffffff, 0);
	}

	/** Frame iconFrame of icon set iconFile, at x, y. */
	public static void drawIcon(Graphics g, int iconFile, int iconFrame, int x, int y) {
		iconSprites[iconFile].drawFrame(g, x, y, iconFrame);
	}

	/** The screen behind a full-screen panel. */
	public static void renderFrame(Graphics g) {
		drawFullScreen(g);
	}

	/** A full-screen picture: frame id of the panel sprite over the cleared screen. */
	public static void drawSplash(Graphics g, int id) {
		drawFullScreen(g);
		panelSprite.drawFrame(g, 160, 240, id);
	}

	/**
	 * String textId with its two placeholders filled: the colour of its text and name in
	 * nameColour, for TextLayout.drawMarkupText (colours as RRGGBB).
	 */
	public static String buildColoredText(int textId, String colour, String name, String nameColour) {
		return TextLayout.formatString(textId, colour, "<C=" + nameColour + ">" + name + "</C>");
	}

	// ---- numbers, items and progress

	/** The number in s changed by n: "+" adds, "-" takes away. */
	public static String calcString(String s, String op, int n) {
		// Any op but "-" adds.
		return numberText(parseIntOrZero(s) + ("-".equals(op) ? -n : n));
	}

	/** Empties panels[9], the list of the items of the last draw. */
	public static void clearSlotNine() {
		panels[9].recycleChildren();
		panels[9].next = null;
	}

	/** Gives count of the item in row index of itemInfo, into the list of its kind (a drop). */
	public static void giveDrop(int index, int count) {
		// Column 1 of the itemInfo row picks the kind through ITEM_KINDS; column 0 is its colour.
		giveItem(index, RewardItem.ITEM_KINDS[itemInfo[index][1]], count, null, itemInfo[index][0]);
	}

	/** Gives the trigram in row index of itemInfo into the trigram bag (save slot 10). */
	public static void giveTrigram(int index) {
		giveItem(index, RewardItem.TRIGRAM_KIND, 1, null, itemInfo[index][0]);
	}

	/** One more of the record with this code: the daily mission that counts it (in missionList) goes up. */
	public static void countMission(int code) {
		TalentNode mission = missionList.findByCode(code);
		if (mission != null) {
			mission.value++;
		}
	}

	/**
	 * Gives exp to players[unit] (kept in labels[2]); each players[unit].stats[64] * 50 of it makes
	 * a level. The hero's new levels go to the event log unless quiet.
	 */
	public static void tryAdvanceUnit(int unit, int exp, boolean quiet) {
		Sprite player = players[unit];
		int total = parseIntOrZero(player.labels[2]) + exp;
		// Level L needs L * 50 exp: level 1 with 130 exp becomes level 2 with 80 left. A level of
		// 0 never advances; without that check, 0 * 50 would loop forever.
		while (player.stats[64] > 0 && total >= player.stats[64] * 50) {
			total -= player.stats[64] * 50;
			player.stats[64]++;
			if (unit == 0 && !quiet) {
				EventLogger.logLevelUp(player.stats[64]);
			}
		}
		player.labels[2] = numberText(total);
	}

	// ---- art and data of these features, read at boot

	/**
	 * The panel sprites over /Buttons (module 97 of the sprite tables), but the expedition's
	 * (wonderlandSprite) over /Wonderland_ui (module 110), and one icon set for each icon number that
	 * itemTable or the non-item rewards use.
	 */
	static void loadFeatureArt() throws IOException {
		buttonImage = Image.createImage("/Buttons");
		wonderlandImage = Image.createImage("/Wonderland_ui");
		panelSprite = new Sprite(97, 97, -1, buttonImage, true);
		buttonSprite = new Sprite(97, 97, -1, buttonImage, true);
		hudLayer = new Sprite(97, 97, -1, buttonImage, true);
		wonderlandSprite = new Sprite(110, 110, -1, wonderlandImage, true);
		// One more than the highest icon number in use, and at least RESOURCE_ICONS + 1.
		int sets = RESOURCE_ICONS + 1;
		for (int i = 0; i < itemTable.length; i++) {
			sets = Math.max(sets, Math.max(itemTable[i][1], itemTable[i][3]) + 1);
		}
		iconSprites = new Sprite[sets];
		for (int i = 0; i < sets; i++) {
			// Every icon set draws from the same module and image.
			iconSprites[i] = new Sprite(97, 97, -1, buttonImage, true);
		}
	}

	/**
	 * The two expedition boards from /expedition (tables "bagStages" and "dutyStages", laid out as
	 * /tables is) and the campaign list, and the head of the drop list. A stage row: 0 id, 2 enemy
	 * level, 3 cost, 4-8 the enemies, two to five (itemTable rows, -1 none; 4 also gives the slot's
	 * picture), 9 exp, 10 bonus, 11 drop chance, 12-16 drops (itemInfo ids, -1 none), 17 bonus
	 * drop, 18 bonus chance. The rows run card by card, slot by slot, run by run. Runs before
	 * initSaveData, which keeps these rows for the boards it makes.
	 */
	static void initExpedition() throws IOException {
		java.util.Hashtable tables = readTables("/expedition");
		normalBoard = expeditionBoard(com.app.cache.StageData.TYPE_NORMAL, (int[][]) tables.get("bagStages"));
		dutyBoard = expeditionBoard(com.app.cache.StageData.TYPE_DUTY, (int[][]) tables.get("dutyStages"));
		campaignList = new com.app.cache.StageData(com.app.cache.StageData.TYPE_ACTIVITY, null);
		com.app.cache.WonderlandPanel.ensureDropList();
	}

	/** A board on these stage rows: the row of card c, slot s, run r is (c * 4 + s) * 3 + r. */
	static com.app.cache.StageData expeditionBoard(int type, int[][] rows) {
		com.app.cache.StageData board = new com.app.cache.StageData(type, rows);
		int[][][] weights = new int[board.getRowCount()][4][3];
		for (int c = 0; c < weights.length; c++) {
			for (int s = 0; s < 4; s++) {
				for (int r = 0; r < 3; r++) {
					// Row numbers wrap around the rows there are: with 10 rows, card 0, slot 3,
					// run 2 is row 11 % 10 = 1.
					weights[c][s][r] = ((c * 4 + s) * 3 + r) % rows.length;
				}
			}
		}
		board.setStatWeights(weights);
		return board;
	}

	/**
	 * Tables of ints from a resource: a line "name rows cols fill" starts one, filled with fill;
	 * then each line of comma-separated ints is its next row, or row n after "n:". Lines starting
	 * with # are comments.
	 */
	static java.util.Hashtable readTables(String path) throws IOException {
		java.io.InputStream in = GameCanvas.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path + " missing");
		}
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[1024];
		for (int n = in.read(b); n > 0; n = in.read(b)) {
			buf.write(b, 0, n);
		}
		in.close();
		java.util.Hashtable tables = new java.util.Hashtable();
		String[] lines = new String(buf.toByteArray(), "UTF-8").split("\n");
		int[][] table = null;
		int row = 0;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			// A line starting with a letter starts a new table; any other line is a row of the
			// current one.
			if (Character.isLetter(line.charAt(0))) {
				String[] head = line.split("\\s+");
				// The header reads name, rows, cols, fill; every cell starts at fill.
				table = new int[Integer.parseInt(head[1])][Integer.parseInt(head[2])];
				for (int r = 0; r < table.length; r++) {
					java.util.Arrays.fill(table[r], Integer.parseInt(head[3]));
				}
				tables.put(head[0], table);
				row = 0;
				continue;
			}
			int colon = line.indexOf(':');
			// "n:" jumps to row n, and the lines after it continue from n + 1; a colon at position
			// 0 does not count.
			if (colon > 0) {
				row = Integer.parseInt(line.substring(0, colon).trim());
				line = line.substring(colon + 1);
			}
			String[] cells = line.split(",");
			// A short row keeps fill in the cells it leaves out; more cells than cols throws.
			for (int c = 0; c < cells.length; c++) {
				table[row][c] = Integer.parseInt(cells[c].trim());
			}
			row++;
		}
		return tables;
	}

	// ---- the battles of these features: line-ups, the state-23 loaders, the end of a battle

	/**
	 * The enemy line-up of the next battle: one monster of each itemTable row at this level, its
	 * power, dexterity and spirit its row's plus the level; the first three in the front row.
	 */
	static void loadLineup(int[] rows, int level) {
		int n = rows.length;
		lineupUnits = new int[n][attrKeysB.length];
		lineupCodes = new String[n];
		lineupNames = new String[n];
		// Line-up units of this kind have no skills or passives, and their weapon is -1.
		lineupSkills = new int[n][0];
		lineupPassives = new int[n][0];
		lineupWeapons = new int[n];
		for (int k = 0; k < n; k++) {
			int row = rows[k];
			// Type 2; makeUnits reads type 1 as a hero.
			lineupUnits[k][2] = 2;
			lineupUnits[k][3] = itemTable[row][48];
			lineupUnits[k][4] = level;
			lineupUnits[k][5] = itemTable[row][10] + level;
			lineupUnits[k][6] = itemTable[row][11] + level;
			lineupUnits[k][7] = itemTable[row][12] + level;
			lineupUnits[k][10] = k < 3 ? 0 : 1;
			lineupCodes[k] = String.valueOf(k);
			// Monster names are the strings from 443 on, by itemTable row, cut at the first '-'.
			String name = stringTable[443 + row];
			lineupNames[k] = name == null ? "" : name.split("-")[0];
			lineupWeapons[k] = -1;
		}
	}

	/**
	 * Fights the line-up with the team; the record is read back (battleWon, the units before
	 * and after, the rounds the playback shows).
	 */
	static BattleReplay runBattle() {
		resetBattleTables();
		BattleReplay replay = new BattleReplay();
		ConfigLoader.parseConfig(replay.toJson(), 0);
		return replay;
	}

	/**
	 * Limit campaign, difficulty slot 0-2, stage level: one plus the slot of the campaign's units
	 * (one more on every fifth level), taken in turn from one place further down the list every
	 * five levels, at the stage's level. A new team wins the first levels of slot 0 and few of slot 2.
	 */
	public static void openStage(int slot, int level) {
		int[] enemies = ((com.app.game.campaign.LimitCampaign) com.app.campaign.CampaignType.current).getEnemies();
		// One unit per difficulty slot plus one, and one more on every fifth level: slot 0 at
		// level 5 gives 2 units, slot 2 at level 7 gives 3.
		int[] rows = new int[1 + slot + (level % 5 == 0 ? 1 : 0)];
		for (int k = 0; k < rows.length; k++) {
			// The start moves one place down the list every five levels: with four enemies, level
			// 12 starts at index 2.
			rows[k] = enemies[(k + (level - 1) / 5) % enemies.length];
		}
		loadLineup(rows, level);
		runBattle();
	}

	/**
	 * The boss fight: the unit of stage ({itemTable row, level}) is the boss, at its HP left
	 * (BattleReplay reads it in mode 10). What the fight took off is added to the damage to send.
	 */
	public static void loadBossStage(int[] stage) {
		loadLineup(new int[] { stage[0] }, stage[1]);
		com.app.game.campaign.BossCampaign boss = (com.app.game.campaign.BossCampaign) com.app.campaign.CampaignType.current;
		int left = runBattle().getLeadHp();
		// A negative HP leaves the damage and the result untouched.
		if (left >= 0) {
			// With 500 boss HP and 320 left, 180 is added to the damage.
			boss.setDamage(boss.getDamage() + boss.getBossHp() - left);
			boss.applyResult(left);
		}
	}

	/**
	 * Expedition battle: the enemies of the chosen card, slot and run (two to five), at the stage's
	 * level. Their rows and full HP go to WonderlandPanel.slotStats for the result and
	 * distributeCounts; the places after the last enemy stay empty (-1).
	 */
	static void loadExpeditionStage() {
		com.app.cache.StageData data = com.app.cache.WonderlandPanel.getStageData();
		// statWeights maps the chosen card, slot and run to a row of the stage rows.
		int[] stage = data.getLevelCounts()[data.getStatWeights()[com.app.cache.WonderlandPanel.selectedCard][com.app.cache.WonderlandPanel.selectedSlot][com.app.cache.WonderlandPanel.repeatCount]];
		int n = 0;
		// Counts enemies until the first -1, at most five.
		while (n < 5 && stage[4 + n] >= 0) {
			n++;
		}
		int[] rows = new int[n];
		for (int k = 0; k < n; k++) {
			rows[k] = stage[4 + k];
		}
		loadLineup(rows, stage[2]);
		runBattle();
		int first = 0;
		// The first foe row is the first with a side code of 2x.
		while (first < replyUnits.length && replyUnits[first][11] / 10 - 1 != 1) {
			first++;
		}
		for (int k = 0; k < 5; k++) {
			com.app.cache.WonderlandPanel.slotStats[k][0] = k < n ? rows[k] : -1;
			// Column 9 of a reply unit is its max HP.
			com.app.cache.WonderlandPanel.slotStats[k][2] = k < n ? replyUnits[first + k][9] : 0;
		}
	}

	/** State-23 loader of an expedition battle, one step a call, as StageController.updateStage. */
	public static void updateExpedition() throws IOException {
		switch (loaderStep) {
		case 0:
			loadExpeditionStage();
			break;
		case 1:
			com.app.cache.WonderlandPanel.rollDrops(com.app.cache.WonderlandPanel.distributeCounts());
			com.app.cache.WonderlandPanel.advanceStage();
			// The boards and the team are saved as soon as the drops are rolled.
			saveManager.applySlot(true, com.app.storage.SaveManager.EXPEDITION);
			saveManager.applySlot(true, com.app.storage.SaveManager.EXPEDITION_DUTY);
			saveManager.applySlot(true, com.app.storage.SaveManager.PLAYER_TEAM_VALUE);
			break;
		case 2:
			releaseResources();
			break;
		case 3:
			// Step 2 released /Buttons; it is loaded again here, with the frame sprite on it.
			if (buttonImage == null) {
				buttonImage = Image.createImage("/Buttons");
				frameSprite = new Sprite(95, 95, -1, buttonImage, true);
			}
			break;
		case 4:
			// The released images can be collected before the battle shows.
			System.gc();
			setState((byte) 9);
			// Returns before the increment, so loaderStep stays 4 until featureBattleOver sets it
			// back to 0.
			return;
		}
		loaderStep++;
	}

	/** The images that are loaded again when needed: /Buttons (loader step 3) and the title's stars. */
	public static void releaseResources() {
		buttonImage = null;
		titleImage = null;
	}

	/**
	 * State 23, each tick: the loader of gameMode's battle. Its first step closes the campaign panel
	 * (184, 188) the battle was started from; the expedition panel opens it again after a won fight.
	 */
	static void featureLoader() throws IOException {
		// Only on the loader's first step.
		if (loaderStep == 0) {
			Widget top = mainPanel.top();
			if (top.formId == 184 || top.formId == 188) {
				top.close();
			}
		}
		// Other modes have no loader here.
		switch (gameMode) {
		case 3:
			updateExpedition();
			break;
		case 9:
			com.app.cache.StageController.updateStage();
			break;
		case 10:
			com.app.cache.ResultScreen.updateResult();
			break;
		}
	}

	/** The end of a battle of modes 3, 9 and 10: the line-up goes, the loader starts over, back to state 22. */
	static void featureBattleOver() {
		com.app.cache.WonderlandPanel.clearCaches(mainPanel);
		loaderStep = 0;
	}

	// ---- the forms: hub entries, open, close, refresh, draw, input, questions

	/** Hub: the expedition panel, on the normal board. */
	static void openExpedition(Widget hub) {
		try {
			// A fresh sprite for each visit; if the images fail to load, the hub stays as it is.
			wonderlandSprite = new Sprite(110, 110, -1, wonderlandImage, true);
			com.app.cache.WonderlandPanel.loadImages();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		hub.open(FORM_WONDERLAND, 0, 0, 320, 480, false);
	}

	/** Hub: the lottery lobby, after the gacha boxes are read again (the lobby's list comes from them). */
	static void openLottery(Widget hub) {
		if (!isNetworkEnabled()) {
			// Offline, the lobby does not open; a message takes its place.
			hub.setText(118, 7559);
			hub.show(-1, buttonSprites[0], buttonSprites[1]);
			return;
		}
		// The refresh is only queued; the lobby opens at once, and the task runs on a later tick.
		actionQueue.enqueue(new BackgroundTask(hub) {
			public void execute() {
				com.game.online.service.GachaDraw.refreshGachaBoxes();
			}
		});
		hub.open(FORM_LOTTERY, 0, 0, 320, 480, false);
	}

	/** Any form opened: its depth is its entry in buttonActions; the feature forms set up. */
	static void featureFormOpen(Widget w) {
		w.index = 0;
		// The depth is the number of parents; buttonActions has room for 8.
		for (Widget p = w.parent; p != null; p = p.parent) {
			w.index++;
		}
		w.resultCode = 0;
		switch (w.formId) {
		case FORM_WONDERLAND:
			w.child();
			com.app.cache.WonderlandPanel.openPanel(w, normalBoard);
			break;
		case FORM_LOTTERY:
			w.child();
			com.app.lottery.LotteryScreen.startLoad(w);
			break;
		case 180:
			// the lobby under the draw is not drawn while it shows
			w.parent.focusIndex = 0;
			com.app.lottery.LotteryStageRenderer.startLoad(w);
			break;
		case 184:
		case 188:
			w.child();
			break;
		case 185:
		case 100:
		case 105:
			// The close icon uses the close frame of /Buttons.
			w.setIcon(buttonSprites[3]);
			break;
		}
	}

	static void featureFormClose(Widget w) {
		switch (w.formId) {
		case FORM_WONDERLAND:
			com.app.cache.WonderlandPanel.releaseAll();
			break;
		case FORM_LOTTERY:
			if (com.app.lottery.LotteryScreen.lianchouFrame != null) {
				com.app.lottery.LotteryScreen.release(w);
			}
			w.listView = null;
			break;
		case 180:
			w.parent.focusIndex = -1;
			if (com.app.lottery.LotteryStageRenderer.getStage() != null) {
				if (com.app.lottery.LotteryStageRenderer.getStage().getBox() == com.game.online.service.GachaDraw.tokenTutorialBox) {
					com.game.online.service.GachaDraw.tokenTutorialBox = null;
				}
				com.app.lottery.LotteryStageRenderer.release(w);
			}
			break;
		}
	}

	/**
	 * Widget.refresh: the board (122) counts its open slots and shows the enemy of the chosen slot,
	 * the result (123) has one button when the run is complete, the boss panel (188) shows the boss
	 * (the picture of its unit: module itemTable[row][6] + 41, WonderlandPanel.createSprite).
	 */
	static void refreshFeatureForm(Widget w) {
		switch (w.formId) {
		case 122: {
			com.app.cache.StageData data = com.app.cache.WonderlandPanel.getStageData();
			int card = com.app.cache.WonderlandPanel.selectedCard;
			w.slotCount = 0;
			for (int i = 0; i < 4; i++) {
				// slotCount is one past the last open slot, gaps included: levels {0, -1, 3, -1}
				// give 3.
				if (data.getStatLevels()[card][i] >= 0) {
					w.slotCount = i + 1;
				}
			}
			// Shows the enemy of run 0 of the chosen slot.
			int[] stage = data.getLevelCounts()[data.getStatWeights()[card][buttonActions[w.index]][0]];
			// The same picture rule as makeUnits: column 6 of the unit's row, plus 41.
			com.app.cache.WonderlandPanel.overlaySprite = com.app.cache.WonderlandPanel.createSprite(itemTable[stage[4]][6] + 41);
			com.app.cache.WonderlandPanel.overlaySprite.setAnchor(250, 130);
			break;
		}
		case 123:
			// Mode 2, a single button, only after a won third run (repeatCount 2).
			w.mode = battleWon && com.app.cache.WonderlandPanel.repeatCount == 2 ? 2 : 0;
			break;
		case 188:
			com.app.cache.WonderlandPanel.overlaySprite = com.app.cache.WonderlandPanel.createSprite(itemTable[((com.app.game.campaign.BossCampaign) com.app.campaign.CampaignType.current).getStage()[0]][6] + 41);
			com.app.cache.WonderlandPanel.overlaySprite.setAnchor(160, 200);
			break;
		}
	}

	/** Draws the body of one of the feature forms; false for other forms. */
	static boolean drawFeatureForm(Graphics g, Widget w) {
		switch (w.formId) {
		case FORM_WONDERLAND:
			com.app.cache.WonderlandPanel.drawBackground(g, w);
			return true;
		case 122:
			com.app.cache.WonderlandPanel.drawBoard(g, w);
			return true;
		case 123:
			com.app.cache.WonderlandPanel.drawResults(g, w);
			return true;
		case 184:
			com.app.cache.StageController.drawLevelUpPanel(g, w);
			return true;
		case 185:
			com.app.cache.StageController.drawChoicePanel(g, w);
			return true;
		case 188:
			com.app.cache.ResultScreen.drawResultScreen(g, w);
			return true;
		case FORM_LOTTERY:
			com.app.lottery.LotteryScreen.paint(g, w);
			return true;
		case 180:
			com.app.lottery.LotteryStageRenderer.paintStage(g, w);
			return true;
		case 63:
			drawPage(g);
			textPage.draw(g);
			return true;
		case 100:
			drawPage(g);
			g.setColor(0xffffff);
			// A missing string shows as "#" plus its id.
			TextLayout.drawMarkupText(g, stringTable[noticeTextId] != null ? stringTable[noticeTextId] : "#" + noticeTextId, 30, 70, 260, 20);
			return true;
		case 105:
			drawPage(g);
			drawDrops(g);
			return true;
		}
		return false;
	}

	/** The sheet under the text and drops pages. */
	static void drawPage(Graphics g) {
		drawFullScreen(g);
		g.setColor(0x203050);
		g.fillRect(20, 56, 280, 380);
	}

	/** Page 105: the drops of the expedition run so far, icon, name and count. */
	static void drawDrops(Graphics g) {
		g.setFont(fontBold);
		drawText(g, 6715, 160, 20, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0);
		g.setFont(fontSmall);
		int y = 80;
		for (TalentNode node = com.app.cache.WonderlandPanel.pendingDrops.next; node != null; node = node.next) {
			// Column 14 of the drop's itemInfo row is its itemTable key; a key not found draws no
			// icon.
			int row = indexOfValue(itemInfo[node.index][14], itemTable, 48);
			if (row >= 0) {
				drawIcon(g, itemTable[row][3], itemTable[row][4], 40, y);
			}
			// Drop names are the strings from 4353 on, by itemInfo row; the node's text is the
			// count.
			drawOutlinedText(g, stringTable[4353 + node.index] + " x" + parseIntOrZero(node.text), 80, y,
					Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
			y += 36;
		}
	}

	/** A tap came up in the rect this tick (the tap is used up). */
	static boolean tapped(int x, int y, int w, int h) {
		return consumeRelease(isTouchIn(x, y, w, h));
	}

	/**
	 * The top form's taps and polled logic, in state 22 with no message box up (nothing while a
	 * battle loads or shows); false for other forms. Taps set the form's action, selectedIndex or
	 * buttonActions entry as its logic reads them, and they are cleared after it ran.
	 */
	static boolean featureInput(Widget w) {
		switch (w.formId) {
		case FORM_WONDERLAND:
		case FORM_LOTTERY:
		case 63:
		case 100:
		case 105:
		case 122:
		case 123:
		case 180:
		case 184:
		case 185:
		case 188:
			// Returning true keeps every other input handler away from the form while a battle
			// loads or shows.
			if (state != 22 || nextState >= 0) {
				// a battle is being loaded or shown: the forms under it wait
				return true;
			}
			break;
		default:
			return false;
		}
		int x = w.position[0];
		int y = w.position[1];
		switch (w.formId) {
		case FORM_WONDERLAND:
			// the panel's own logic (WonderlandPanel.onTouch) runs in featureTick
			if (tapped(rectBackBottomRight[0], rectBackBottomRight[1], rectBackBottomRight[2], rectBackBottomRight[3])) {
				w.state = -1;
			} else if (tapped(rectBackBottomLeft[0], rectBackBottomLeft[1], rectBackBottomLeft[2], rectBackBottomLeft[3])) {
				w.action = 0;
			} else if (tapped(rectSideTab[0], rectSideTab[1], rectSideTab[2], rectSideTab[3])) {
				w.action = 1;
			} else if (tapped(rectSmallTab[0], rectSmallTab[1], rectSmallTab[2], rectSmallTab[3])) {
				w.action = 2;
			} else if (tapped(rectSideTabLeft[0], rectSideTabLeft[1], rectSideTabLeft[2], rectSideTabLeft[3])) {
				w.action = 3;
			} else if (w.view != null) {
				w.view.update();
			}
			return true;
		case 122:
			if (tapped(rectCloseTop[0], y + rectCloseTop[1], rectCloseTop[2], rectCloseTop[3])) {
				w.state = -1;
			} else if (tapped(x + rectWideButton[0], y + rectWideButton[1], rectWideButton[2], rectWideButton[3])) {
				w.action = 0;
			} else {
				for (int i = 0; i < w.slotCount; i++) {
					// Slots are 73 px apart.
					if (tapped(x + rectBoardSlot[0] + i * 73, y + rectBoardSlot[1], rectBoardSlot[2], rectBoardSlot[3])) {
						buttonActions[w.index] = i;
					}
				}
			}
			// The slot logic runs every tick, and action is set back to -1 so that a tap acts
			// once.
			com.app.cache.WonderlandPanel.onSelectSlot(w);
			w.action = -1;
			return true;
		case 123:
			// A completed run (mode 2) has only the left button.
			if (w.mode == 2) {
				if (tapped(rectActionLeft[0], rectActionLeft[1], rectActionLeft[2], rectActionLeft[3])) {
					w.action = 1;
				}
			} else if (tapped(rectActionMiddle[0], rectActionMiddle[1], rectActionMiddle[2], rectActionMiddle[3])) {
				w.action = 1;
			} else if (tapped(rectActionRight[0], rectActionRight[1], rectActionRight[2], rectActionRight[3])) {
				w.action = 0;
			}
			// Tested after the others, so it can only get a tap they did not take.
			if (tapped(rectDialogSmall[0], rectDialogSmall[1], rectDialogSmall[2], rectDialogSmall[3])) {
				w.action = 2;
			}
			com.app.cache.WonderlandPanel.onClick(w);
			w.action = -1;
			return true;
		case 184:
		case 188:
			if (tapped(x + rectCloseTop[0], y + rectCloseTop[1], rectCloseTop[2], rectCloseTop[3])) {
				w.state = -1;
			} else if (tapped(x + rectTinyIcon[0], y + rectTinyIcon[1], rectTinyIcon[2], rectTinyIcon[3])) {
				// The codes differ by form: 184 uses 0 to 2 for the difficulty slots and 4, 5 and
				// 6 for its buttons; 188 uses 0, 1 and 2.
				w.selectedIndex = w.formId == 184 ? 4 : 0;
			} else if (w.formId == 184 && tapped(x + rectSmallButtonA[0], y + rectSmallButtonA[1], rectSmallButtonA[2], rectSmallButtonA[3])) {
				w.selectedIndex = 5;
			} else if (w.formId == 188 && tapped(x + rectSmallButtonB[0], y + rectSmallButtonB[1], rectSmallButtonB[2], rectSmallButtonB[3])) {
				w.selectedIndex = 1;
			} else if (tapped(x + rectWideButton[0], y + rectWideButton[1], rectWideButton[2], rectWideButton[3])) {
				w.selectedIndex = w.formId == 184 ? 6 : 2;
			} else if (w.formId == 184) {
				for (int i = 0; i < 3; i++) {
					if (tapped(x + rectDifficultySlot[0] + i * 93, y + rectDifficultySlot[1], rectDifficultySlot[2], rectDifficultySlot[3])) {
						w.selectedIndex = i;
					}
				}
			}
			if (w.formId == 184) {
				com.app.cache.StageController.handleMenuAction(w);
			} else {
				com.app.cache.ResultScreen.handleResultAction(w);
			}
			w.selectedIndex = -1;
			return true;
		case 185:
			for (int i = 0; i < 3; i++) {
				if (tapped(x + rectUpgradeSlot[0] + i * 88, y + rectUpgradeSlot[1], rectUpgradeSlot[2], rectUpgradeSlot[3])) {
					w.selectedIndex = i;
					w.focusIndex = i;
				}
			}
			com.app.cache.StageController.purchaseStat(w);
			// a bought upgrade clears the focus: one upgrade per visit
			if (w.selectedIndex >= 0 && w.focusIndex < 0) {
				w.state = -1;
			}
			w.selectedIndex = -1;
			return true;
		case 63:
			textPage.update();
			return true;
		case 100:
		case 105:
			return true;
		case FORM_LOTTERY:
			// The lobby's own close button, in the bottom right corner.
			if (tapped(250, 440, 70, 40)) {
				w.state = -1;
			} else if (com.app.lottery.LotteryScreen.lianchouFrame != null) {
				if (tapped(rectGoldDraw[0], rectGoldDraw[1], rectGoldDraw[2], rectGoldDraw[3])) {
					com.app.lottery.LotteryScreen.enter(w, w.child(), goldBox());
				} else if (tapped(rectTokenDraw[0], rectTokenDraw[1], rectTokenDraw[2], rectTokenDraw[3])) {
					com.app.lottery.LotteryScreen.enter(w, w.child(), tokenBox());
				} else if (w.listView != null) {
					w.listView.update();
				}
				com.app.lottery.LotteryScreen.update();
			}
			return true;
		case 180: {
			com.app.lottery.StageState stage = com.app.lottery.LotteryStageRenderer.getStage();
			// A failed load or a missing stage closes the draw form.
			if (w.resultCode < 0 || stage == null || stage.entries == null) {
				w.state = -1;
			} else if (com.app.lottery.LotteryStageRenderer.updateStage(w)) {
				// the reveal is over: a tap takes the prizes
				if (consumeRelease(true)) {
					for (int i = 0; i < stage.entries.length; i++) {
						stage.entries[i].grant();
					}
					// The prizes are saved right after they are granted.
					saveManager.refreshByItems(true, stage.entries);
					w.state = -1;
				}
			} else if (consumeRelease(true)) {
				com.app.lottery.LotteryStageRenderer.finishStage();
			}
			return true;
		}
		}
		return false;
	}

	/** The gold draw: the free tutorial box while it is offered, then the single draw. */
	static com.game.online.service.GachaBoxInfo goldBox() {
		com.game.online.service.GachaBoxInfo box = com.game.online.service.GachaDraw.goldTutorialBox;
		if (box == null) {
			return com.game.online.service.GachaDraw.goldSingleBox;
		}
		// The free box is given once: cleared, counted in cooldowns[7] and saved.
		com.game.online.service.GachaDraw.goldTutorialBox = null;
		cooldowns[7]++;
		saveManager.applySlot(true, com.app.storage.SaveManager.OTHER);
		return box;
	}

	/** The token draw: the tutorial box while it is offered, then the ten draw. */
	static com.game.online.service.GachaBoxInfo tokenBox() {
		com.game.online.service.GachaBoxInfo box = com.game.online.service.GachaDraw.tokenTutorialBox;
		if (box == null) {
			return com.game.online.service.GachaDraw.tokenTenBox;
		}
		// kept until the draw form closes: GachaDraw.drawForBox draws ten for it by identity
		cooldowns[8]++;
		saveManager.applySlot(true, com.app.storage.SaveManager.OTHER);
		return box;
	}

	/**
	 * Each tick in state 22: the daily reset, and the expedition panel's logic while it is open,
	 * whatever is above it (it opens the result or the campaign panel again after a battle and
	 * shows its notices); the panel's tapped action is used up.
	 */
	static void featureTick() {
		// not while a new state is pending: a battle started this tick is not over yet
		if (state != 22 || nextState >= 0) {
			return;
		}
		dailyReset();
		// Nothing to run before the hub exists.
		if (mainPanel.children == null) {
			return;
		}
		// Only the form directly under mainPanel is checked.
		Widget panel = mainPanel.children[0];
		if (panel.open && panel.formId == FORM_WONDERLAND) {
			com.app.cache.WonderlandPanel.onTouch(panel);
			panel.action = -1;
		}
	}

	/**
	 * On the first tick of a day (server clock, kept in counters[19]): the limit campaign's tries
	 * (StageController.resetTriesLeft, configRows column 10 of the VIP tier) and the boss attacks
	 * within the cooldown (multiVipBossNum) start again.
	 */
	static void dailyReset() {
		// Whole days since the epoch by the server clock: 172800000 ms is day 2. Any change of
		// day, forwards or back, resets.
		int today = (int) (GameUtil.serverTime() / 86400000L);
		if (counters[19] != today) {
			counters[19] = today;
			com.app.cache.StageController.resetTriesLeft();
			multiVipBossNum = "0";
			// Saved at once, so a restart on the same day does not reset again.
			saveManager.applySlot(true, com.app.storage.SaveManager.OTHER);
		}
	}

	/** Yes to a question of these features (message box type 152), by its string id. */
	static void featureConfirm(Widget box, int textId) {
		switch (textId) {
		case 7143:
			// the expedition battle: the entry is paid, the board's run starts
			com.app.cache.WonderlandPanel.resetBoard();
			gameMode = 3;
			loaderStep = 0;
			setState((byte) 23);
			break;
		case 7542: {
			// leaving the run: its drops are given up
			com.app.cache.WonderlandPanel.clearDropList();
			Widget top = mainPanel.top();
			if (top.formId == 123) {
				top.close();
			}
			break;
		}
		case 7595:
			// attacking the recovering boss all the same: one of today's skips is used (7602 and
			// page 100 tell that none are left; no VIP tier can be bought, so they only inform)
			multiVipBossNum = addOrSubString(multiVipBossNum, "++");
			saveManager.applySlot(true, com.app.storage.SaveManager.OTHER);
			gameMode = 10;
			loaderStep = 0;
			setState((byte) 23);
			EventLogger.sendEvent("Attack_boss");
			break;
		}
	}

	// ---- friends: the game's own HTTP protocol (ServerRequest, RequestTask), friends and duels ----

	/** The requests of the game's HTTP protocol by request type (8 version, 9 friend news, 14-18 friends, 20 duel). */
	public static ServerRequest[] serverRequests = new ServerRequest[32];
	/** The device id: sent as pd= with every request, and the online player's custom id. */
	public static String imei;
	/** Reason phrase of the last HTTP reply, or the failure text. */
	public static String errorMessage;
	/** The last ServerRequest got no usable reply (an empty or "null" body). */
	public static boolean battleLocked;
	/** Sent as cid= by request 7. */
	public static String contestLabel;
	/** Difficulty the player plays at, from 0; requests 5, 6 and 9 send it plus one. */
	public static int difficulty;
	/** Log of the duels fought, sent as cid= by request 31. */
	public static StringBuffer duelLog = new StringBuffer();
	/** The message RequestTask 30 posts: its code (cid=; 2000 uses up item 830150) and its text (con=). */
	public static int pendingCode;
	public static String pendingText;
	/** Text being written for the next message post; cleared once it is sent. */
	public static StringBuffer historyBuffer = new StringBuffer();
	/** The first request 17 has sent the whole friend list; later ones send the picked requests. */
	public static boolean friendsLoaded;

	/** Friend requests to answer (pieces 4001: key,name,level,class,VIP), accepted with request 17. */
	public static BattleStats[] friendRequests;
	/** Players of friend news 4002 (same payload). */
	public static BattleStats[] friendNews;
	/** Players found by request 14, invited with request 15. */
	public static BattleStats[] foundPlayers;
	/** The friend a duel is fought against: request 20 sends its key. */
	public static BattleStats battleStats;
	/** Names of the players whose answer to request 17 was code 4004. */
	public static Vector eventQueue;
	/** What the last friend box gave: money (message 6607), experience (6608), the item's key (6643). */
	public static int boxMoney;
	public static int score;
	public static int boxItemKey;

	// server pieces (c:[{md,te,gp,tp,cc,ep,im}] records, StatsPacket) kept by their md code
	public static StatsPacket[] pieces4001; // friend requests
	public static StatsPacket[] pieces4002; // friend news
	public static StatsPacket[] pieces4003; // friends who left: te starts with their key
	public static StatsPacket[] pieces4004; // answers to request 17: te is key,name
	public static StatsPacket[] pieces7000;
	public static StatsPacket[] pieces9000;
	public static StatsPacket[] groupA;
	public static StatsPacket[] groupB;
	public static StatsPacket[] groupC;
	public static StatsPacket[] groupD;
	public static StatsPacket[] groupE;
	public static StatsPacket[] groupF;
	public static StatsPacket[] groupO;
	public static StatsPacket[] groupP;
	public static StatsPacket[] groupQ;
	public static StatsPacket[] groupR;
	public static StatsPacket[] groupS;
	public static StatsPacket[] groupT;
	/** The md code of each piece group, in the order of pieceGroup(g). */
	static final int[] PIECE_CODES = { 4001, 4002, 4003, 4004, 7000, 9000, 5001, 5002, 5003, 5004, 5005, 5006,
			6001, 6002, 6003, 6004, 6005, 6006 };
	/** New pieces per group in the reply just parsed, not yet filled in. */
	static int[] newPieces = new int[PIECE_CODES.length];

	// the two sides of a duel as the battle screen shows them
	/** [0] the player's fighters, [1] the other side's units. */
	public static Sprite[][] actorGroups = new Sprite[2][];
	/** The battle screen's bar: 2 and up list actorGroups[barIndex - 2]. */
	public static int barIndex;
	/** The actors the bar lists. */
	public static Sprite[] shownActors;
	/** Steps of a battle's set-up done: [0] the other side's line-up is loaded. */
	public static boolean[] choiceDone = new boolean[1];
	/** The kind of fight the battle screen's menu is for (4 friend duel). */
	public static int battleMenu;
	/** The page the battle screen shows (9 the fight). */
	public static int battlePage;

	/**
	 * Reads imei: the platform's device id, else the property microedition.imei, else a number made
	 * from the user's name (15 digits, steady from one start to the next).
	 */
	public static void readDeviceId() {
		try {
			imei = me.gall.verdandi.APIBridge.getDeviceUtil().getDeviceIMEI();
		} catch (Exception e) {
			imei = null;
		}
		// An id shorter than 10 characters does not count.
		if (imei == null || imei.length() < 10) {
			imei = System.getProperty("microedition.imei");
		}
		if (imei == null || imei.length() < 10) {
			// "" + makes an absent user.name the string "null"; the mask keeps the hash
			// non-negative, at most 10 digits.
			String n = "" + (("" + System.getProperty("user.name")).hashCode() & 0x7fffffffL);
			// Padded on the left from the prefix to 15 digits: "12345" becomes "8600000000" +
			// "12345".
			imei = "860000000000000".substring(0, 15 - n.length()) + n;
		}
	}

	/** True once request type was sent: its handler in BattleStats may wait for the reply. */
	public static boolean isRequestSent(int type) {
		return serverRequests[type] != null && serverRequests[type].requestSent;
	}

	/**
	 * Runs a pooled RequestTask of this type whose messages go to owner: on this thread when wait is
	 * set, else on a thread of its own. Nothing runs while all pooled tasks are out.
	 */
	public static void runRequest(int type, Widget owner, boolean wait) {
		RequestTask task = RequestTask.obtain(type, owner);
		// With every pooled task in use the request is not sent.
		if (task == null) {
			return;
		}
		if (wait) {
			// With wait set, the caller's thread is held until the request is done.
			task.run();
		} else {
			new Thread(task).start();
		}
	}

	/**
	 * Reads a whole reply. Its request type tells ConfigLoader which tables the reply's records fill
	 * (activeSession).
	 */
	public static String readText(java.io.InputStream in, int type) throws IOException {
		// Set before the read, so that the parser knows which tables the records fill.
		activeSession = type;
		return readString(new java.io.DataInputStream(in));
	}

	/** Reads a stream to its end as UTF-8 text. */
	public static String readString(java.io.DataInputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Reads to the end of the stream; a read of 0 bytes just loops.
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), "UTF-8");
	}

	/**
	 * The reply that stands in for a request 10 (result 0) or 11 (result 1) the server had no answer
	 * to: the result as "d", the last battle lost or won.
	 */
	public static String timeoutReply(int result, int type) {
		// Result 1 gives "{d:1}".
		return "{d:" + result + "}";
	}

	/**
	 * After a reply to request 1: the player records it brought (campaignData, cacheNames,
	 * cacheTexts) are dropped, so the next reply's rows start empty.
	 */
	public static void clearPlayerRecords() {
		for (int i = 0; i < campaignData.length; i++) {
			for (int j = 0; j < campaignData[i].length; j++) {
				campaignData[i][j] = 0;
			}
			cacheNames[i] = null;
			cacheTexts[i] = null;
		}
	}

	static StatsPacket[] pieceGroup(int g) {
		switch (g) {
		case 0: return pieces4001;
		case 1: return pieces4002;
		case 2: return pieces4003;
		case 3: return pieces4004;
		case 4: return pieces7000;
		case 5: return pieces9000;
		case 6: return groupA;
		case 7: return groupB;
		case 8: return groupC;
		case 9: return groupD;
		case 10: return groupE;
		case 11: return groupF;
		case 12: return groupO;
		case 13: return groupP;
		case 14: return groupQ;
		case 15: return groupR;
		case 16: return groupS;
		// Group 17 and any index past it.
		default: return groupT;
		}
	}

	static void setPieceGroup(int g, StatsPacket[] pieces) {
		switch (g) {
		case 0: pieces4001 = pieces; break;
		case 1: pieces4002 = pieces; break;
		case 2: pieces4003 = pieces; break;
		case 3: pieces4004 = pieces; break;
		case 4: pieces7000 = pieces; break;
		case 5: pieces9000 = pieces; break;
		case 6: groupA = pieces; break;
		case 7: groupB = pieces; break;
		case 8: groupC = pieces; break;
		case 9: groupD = pieces; break;
		case 10: groupE = pieces; break;
		case 11: groupF = pieces; break;
		case 12: groupO = pieces; break;
		case 13: groupP = pieces; break;
		case 14: groupQ = pieces; break;
		case 15: groupR = pieces; break;
		case 16: groupS = pieces; break;
		default: groupT = pieces; break;
		}
	}

	/** The group of pieces with this md code, or -1. */
	static int pieceGroupOf(int code) {
		for (int g = 0; g < PIECE_CODES.length; g++) {
			if (PIECE_CODES[g] == code) {
				return g;
			}
		}
		return -1;
	}

	/**
	 * First step after a reply with c:[...] records (ConfigLoader has put them in pieceMapIds,
	 * pieceGroupIds, pieceTypeIds, pieceEventIds, pieceTexts, pieceCaptions and pieceItems): counts
	 * the records of each md code and grows its group by as many empty slots, after the pieces it
	 * holds.
	 */
	public static void countAndAllocate() {
		for (int g = 0; g < newPieces.length; g++) {
			// Cleared even when nothing was loaded, so flushPieces finds nothing pending.
			newPieces[g] = 0;
		}
		if (!piecesLoaded) {
			return;
		}
		for (int row = 0; row < pieceCount; row++) {
			int g = pieceGroupOf(pieceMapIds[row][0]);
			if (g >= 0) {
				newPieces[g]++;
			}
		}
		for (int g = 0; g < newPieces.length; g++) {
			if (newPieces[g] > 0) {
				StatsPacket[] old = pieceGroup(g);
				// The pieces held stay in front: 3 held and 2 new make 5 slots, and the new ones
				// go to slots 3 and 4.
				int kept = old == null ? 0 : old.length;
				StatsPacket[] grown = new StatsPacket[kept + newPieces[g]];
				for (int i = 0; i < kept; i++) {
					grown[i] = old[i];
				}
				setPieceGroup(g, grown);
			}
		}
	}

	/** Second step: each record becomes a StatsPacket in its group's next empty slot, in reply order. */
	public static void flushPieces() {
		if (!piecesLoaded) {
			return;
		}
		for (int row = 0; row < pieceCount; row++) {
			int g = pieceGroupOf(pieceMapIds[row][0]);
			if (g < 0) {
				continue;
			}
			StatsPacket[] group = pieceGroup(g);
			StatsPacket piece = new StatsPacket();
			piece.mapId = pieceMapIds[row][0];
			piece.groupId = pieceGroupIds[row][0];
			piece.typeId = pieceTypeIds[row][0];
			piece.eventId = pieceEventIds[row][0];
			piece.text = pieceTexts[row][0];
			piece.caption = pieceCaptions[row][0];
			int items = 0;
			for (int i = 0; i < pieceItems[row].length; i++) {
				// Items with an id of 0 or less are left out.
				if (pieceItems[row][i][0] > 0) {
					items++;
				}
			}
			if (items > 0) {
				piece.allocMatrix(items);
				items = 0;
				for (int i = 0; i < pieceItems[row].length; i++) {
					if (pieceItems[row][i][0] > 0) {
						piece.matrix[items][0] = pieceItems[row][i][0];
						piece.matrix[items][1] = pieceItems[row][i][1];
						items++;
					}
				}
			}
			group[group.length - newPieces[g]] = piece;
			newPieces[g]--;
		}
	}

	/** Last step: the parse tables of the c records are dropped, so the next reply starts anew. */
	public static void clearTables() {
		piecesLoaded = false;
		pieceCount = 0;
		pieceRow = 0;
		pieceMapIds = null;
		pieceGroupIds = null;
		pieceTypeIds = null;
		pieceEventIds = null;
		pieceTexts = null;
		pieceCaptions = null;
		pieceItems = null;
	}

	/** A random row of itemInfo among the skill cards (column 1 is 1), or the weapon cards (0). */
	public static int randomCard(boolean skill) {
		int category = skill ? 1 : 0;
		int count = 0;
		for (int i = 0; i < itemInfo.length; i++) {
			if (itemInfo[i][1] == category) {
				count++;
			}
		}
		// With no card of the category, pick is 0, nothing matches and the result is -1.
		int pick = randomBetween(0, count);
		for (int i = 0; i < itemInfo.length; i++) {
			// pick counts down on each match, so the pick-th match is returned.
			if (itemInfo[i][1] == category && pick-- == 0) {
				return i;
			}
		}
		return -1;
	}

	/** A random weapon card's row of itemInfo. */
	public static int randomWeaponCard() {
		return randomCard(false);
	}

	/**
	 * Gives count of the item in row of itemInfo (an entity as EntityStore keeps it) into the list
	 * panels[kind], which save slot kind - 1 keeps (SaveSlot: slot id keeps panels[id + 1]): kind 3
	 * weapon cards, 4 skill cards, one entity each, and 5 misc items, one stack per item whose text
	 * is the count. colour is the entity's colour (itemInfo column 0; 4 for misc items).
	 */
	public static void giveItem(int row, int kind, int count, String[] tags, int colour) {
		TalentNode bag = panels[kind];
		int entities = count;
		// A misc item already held gets the count added to its stack; otherwise one new stack
		// holds the whole count.
		if (kind == 5) {
			for (TalentNode node = bag.next; node != null; node = node.next) {
				if (node.index == row) {
					node.text = numberText(parseIntOrZero(node.text) + count);
					return;
				}
			}
			entities = 1;
		}
		// Cards get one node each, whose text is "1".
		for (int i = 0; i < entities; i++) {
			TalentNode node = TalentNode.acquire();
			node.kind = (byte) itemInfo[row][1];
			node.index = row;
			node.text = numberText(kind == 5 ? count : 1);
			node.bonus = colour;
			node.group = itemInfo[row][35];
			node.rank = itemInfo[row][11];
			node.weight = itemInfo[row][12];
			node.tags = tags;
			bag.last().insertAfter(node);
		}
	}

	/**
	 * Makes the line-up BattleReplay fights (lineupUnits, lineupCodes, lineupNames, lineupSkills,
	 * lineupPassives, lineupWeapons) from the units of a reply ("a" records), from row first to the
	 * first row without an id: their columns, ids and names, and the skills, passives and weapon ConfigLoader put in
	 * actionTable, unitPassives and unitWeapons. The rows taken are used up: their ids are cleared.
	 */
	public static void loadUnitRow(int first, int[][] table, String[] ids, String[] names) {
		int n = 0;
		// The line-up ends at the first row without an id, or at the table's end.
		while (first + n < ids.length && ids[first + n] != null) {
			n++;
		}
		lineupUnits = new int[n][];
		lineupCodes = new String[n];
		lineupNames = new String[n];
		lineupSkills = new int[n][];
		lineupPassives = new int[n][];
		lineupWeapons = new int[n];
		for (int k = 0; k < n; k++) {
			int row = first + k;
			// Copies, so the reply tables can take the next reply.
			lineupUnits[k] = StatsPacket.copyArray(table[row]);
			lineupCodes[k] = ids[row];
			lineupNames[k] = names[row];
			lineupSkills[k] = StatsPacket.copyArray(actionTable[row]);
			lineupPassives[k] = StatsPacket.copyArray(unitPassives[row]);
			lineupWeapons[k] = unitWeapons[row][0];
			// Used up: a second call from the same row finds an empty line-up.
			ids[row] = null;
		}
	}

	/**
	 * The two sides of the coming fight: groups[side] the player's fighters (players whose class,
	 * stats[71], is set), groups[side + 1] a unit for each row of the line-up, with its id, name and
	 * the stats its columns hold (keyCodesB).
	 */
	public static void loadActorGroups(Sprite[][] groups, int side) {
		int count = 0;
		for (int i = 0; i < players.length; i++) {
			if (players[i].stats[71] > 0) {
				count++;
			}
		}
		groups[side] = new Sprite[count];
		count = 0;
		for (int i = 0; i < players.length; i++) {
			if (players[i].stats[71] > 0) {
				groups[side][count++] = players[i];
			}
		}
		groups[side + 1] = new Sprite[lineupUnits.length];
		for (int k = 0; k < lineupUnits.length; k++) {
			Sprite unit = new Sprite();
			unit.actorId = lineupCodes[k];
			unit.actorName = lineupNames[k];
			// Stats the same size as the players'.
			unit.stats = new int[players[0].stats.length];
			// Columns 2 to 11 of the row go to the stats keyCodesB names.
			for (int c = 2; c < 12 && c < lineupUnits[k].length; c++) {
				unit.stats[keyCodesB[c]] = lineupUnits[k][c];
			}
			groups[side + 1][k] = unit;
		}
	}

	/** The bar lists these actors. */
	public static void loadActorGroup(Sprite[] group) {
		shownActors = group;
	}

	/** A new fight starts: it is not won yet. */
	public static void resetState() {
		battleWon = false;
	}

	/** The battle screen's menu is for a fight of this kind; no set-up step is done yet. */
	public static void refreshMenu(int kind) {
		battleMenu = kind;
		for (int i = 0; i < choiceDone.length; i++) {
			choiceDone[i] = false;
		}
	}

	/** The battle screen shows this page. */
	public static void selectPage(int page) {
		battlePage = page;
	}

	/**
	 * A team like the player's at another level, for the server to match against (request 3 sends
	 * it): up to count of the player's fighters, each copied with its level (stats[64]) set.
	 */
	public static Sprite[] buildUnits(byte count, int level) {
		int n = 0;
		// Counts members up to count, so the team is never longer than count.
		for (int i = 0; i < players.length && n < count; i++) {
			if (players[i].stats[71] > 0) {
				n++;
			}
		}
		Sprite[] team = new Sprite[n];
		n = 0;
		for (int i = 0; i < players.length && n < team.length; i++) {
			Sprite player = players[i];
			if (player.stats[71] > 0) {
				Sprite unit = new Sprite();
				unit.actorId = player.actorId;
				unit.actorName = player.actorName;
				// Stats and labels are copied, so the level set here stays off the player; the
				// effect lists and equips are shared with the player.
				unit.stats = StatsPacket.copyArray(player.stats);
				unit.stats[64] = level;
				unit.labels = StatsPacket.copyStrings(player.labels);
				unit.effects = player.effects;
				unit.hitEffects = player.hitEffects;
				unit.extraEffects = player.extraEffects;
				unit.equips = player.equips;
				team[n++] = unit;
			}
		}
		return team;
	}

	// ---- friends: the friends form (FORM_FRIENDS) and the version check, from the hub ----

	/**
	 * Form id of the friends form. Its tabs list the friends (BattleStats.registry), the requests to
	 * answer (friendRequests) and the players found (foundPlayers); a tap on a row selects it.
	 */
	static final int FORM_FRIENDS = 210;
	/** The version of this game: a ver from the server (newestVersion) above it is a newer version. */
	static final int GAME_VERSION = 1;
	/** The version check's messages: a newer version is out (a question), this one is the newest. */
	static final int MSG_UPDATE = 7180;
	static final int MSG_UP_TO_DATE = 7181;
	static final String[] friendTabs = { "Friends", "Requests", "Find" };
	static final int[][] friendTabRects = { { 20, 52, 90, 36 }, { 115, 52, 90, 36 }, { 210, 52, 90, 36 } };
	static final int[][] friendButtonRects = { { 20, 410, 85, 44 }, { 117, 410, 85, 44 }, { 215, 410, 85, 44 } };
	/** The buttons of each tab; null where there is none. */
	static final String[][] friendButtonLabels = { { "Remove", "Box", "Duel" }, { "Refresh", "Accept", null },
			{ "Search", "Add", null } };
	static final int FRIEND_ROW_Y = 100;
	static final int FRIEND_ROW_H = 36;
	static final int FRIEND_ROWS = 8;
	/** The hub's version check; its run() opens the update page. */
	static VersionChecker versionChecker;

	/** Hub: the friends form, which asks the server for the news and the friend list (requests 9, 18). */
	static void openFriends(Widget hub) {
		hub.open(FORM_FRIENDS, 0, 0, 320, 480, true);
		Widget w = hub.top();
		w.setIcon(buttonSprites[3]);
		w.mode = 0;
		// Request 9, the news, which also sends 18 for the friend list.
		friendRequest(w, 9);
	}

	/** The rows a tab of the friends form lists. */
	static BattleStats[] friendRows(int tab) {
		if (tab == 1) {
			return friendRequests;
		}
		if (tab == 2) {
			return foundPlayers;
		}
		// A copy of the registry as it is now.
		BattleStats[] rows = new BattleStats[BattleStats.registry.size()];
		BattleStats.registry.copyInto(rows);
		return rows;
	}

	/** The first selected row, or null. */
	static BattleStats firstSelected(BattleStats[] rows) {
		for (int i = 0; rows != null && i < rows.length; i++) {
			if (rows[i].selected) {
				return rows[i];
			}
		}
		return null;
	}

	/**
	 * Sends a request of the game's HTTP protocol for the friends form on a worker (ServerRequest
	 * type 9 the news and then 18 the friend list, 14 search, 15 ask, 16 remove, 17 accept, 20 duel
	 * with battleStats), with the loader showing while its BattleStats handler waits for the reply;
	 * the handler leaves its message on the form.
	 */
	static void friendRequest(final Widget w, final int type) {
		actionQueue.enqueue(new BackgroundTask(w) {
			public void execute() {
				// The loader shows while the worker waits for replies.
				activeLoader = new GameLoader(0, w);
				activeLoader.start();
				if (type == 20) {
					// A duel clears the last battle's units before its reply fills them.
					resetBattleTables();
				}
				sendRequest(type);
				if (type == 9) {
					// one reply at a time: the replies are read into the same tables
					awaitReply(9);
					sendRequest(18);
				}
				switch (type) {
				case 9:
					BattleStats.handleFriendList();
					break;
				case 14:
					BattleStats.handleSearch();
					break;
				case 15:
					BattleStats.handleAsk();
					break;
				case 16:
					BattleStats.handleRemove();
					break;
				case 17:
					BattleStats.handleAccept();
					break;
				case 20:
					battleStats.startPvp();
					break;
				}
			}
		});
	}

	/** A request of this type, sent at once; its reply is read on a thread of its own. */
	static void sendRequest(int type) {
		// Replaces any earlier request of this type.
		serverRequests[type] = new ServerRequest(type, 0);
		serverRequests[type].start();
	}

	/** Waits until the request of this type has its reply or failed, or the loader's time is up. */
	static void awaitReply(int type) {
		activeLoader.resetTimer();
		// Yields in a loop on the worker thread; it also ends on the loader's timeout, so callers
		// check whether the request completed.
		while (serverRequests[type].active && !activeLoader.isTimedOut()) {
			Thread.yield();
		}
	}

	static boolean drawFriends(Graphics g, Widget w) {
		if (w.formId != FORM_FRIENDS) {
			return false;
		}
		OnlinePanels.title(g, "Friends");
		for (int i = 0; i < friendTabs.length; i++) {
			OnlinePanels.button(g, friendTabRects[i], friendTabs[i], w.mode == i);
		}
		BattleStats[] rows = friendRows(w.mode);
		// Only the first 8 rows are shown.
		for (int i = 0; rows != null && i < rows.length && i < FRIEND_ROWS; i++) {
			BattleStats f = rows[i];
			int y = FRIEND_ROW_Y + i * FRIEND_ROW_H;
			g.setColor(f.selected ? 0x3070c0 : 0x1c2c44);
			g.fillRect(20, y, 280, FRIEND_ROW_H - 4);
			g.setColor(0xffffff);
			g.drawString(f.title + (f.vip ? "  VIP" : ""), 30, y + 2, Graphics.LEFT | Graphics.TOP);
			g.drawString("Lv " + f.level, 290, y + 2, Graphics.RIGHT | Graphics.TOP);
			g.setColor(0xb0c0d8);
			String state = w.mode != 0 ? "class " + f.profession
					: (f.claimed ? "box opened" : "box ready") + (f.sent ? ", duel fought" : ", duel ready");
			g.drawString(state, 30, y + 2 + FONT_HEIGHT, Graphics.LEFT | Graphics.TOP);
		}
		if (rows == null || rows.length == 0) {
			drawCentred(g, w.mode == 0 ? "No friends yet" : w.mode == 1 ? "No requests" : "Search for players", 200,
					0xb0c0d8);
		}
		for (int i = 0; w.mode == 1 && friendNews != null && i < friendNews.length; i++) {
			drawCentred(g, friendNews[i].title + " accepted you", 340 + i * FONT_HEIGHT, 0xb0e0b0);
		}
		for (int i = 0; i < friendButtonRects.length; i++) {
			if (friendButtonLabels[w.mode][i] != null) {
				OnlinePanels.button(g, friendButtonRects[i], friendButtonLabels[w.mode][i], false);
			}
		}
		return true;
	}

	/** The taps of the friends form: its tabs, its rows (selected or not) and its tab's buttons. */
	static boolean friendsInput(Widget w) {
		if (w.formId != FORM_FRIENDS) {
			return false;
		}
		for (int i = 0; i < friendTabRects.length; i++) {
			if (OnlinePanels.tapped(friendTabRects[i])) {
				w.mode = i;
			}
		}
		BattleStats[] rows = friendRows(w.mode);
		for (int i = 0; rows != null && i < rows.length && i < FRIEND_ROWS; i++) {
			if (OnlinePanels.tapped(new int[] { 20, FRIEND_ROW_Y + i * FRIEND_ROW_H, 280, FRIEND_ROW_H - 4 })) {
				// A tap toggles the row's selection.
				rows[i].selected = !rows[i].selected;
			}
		}
		// Taken after the toggles, so a row tapped this tick already counts.
		BattleStats f = firstSelected(rows);
		int count = BattleStats.countSelected(rows);
		if (OnlinePanels.tapped(friendButtonRects[0])) {
			// Button 0 refreshes on the requests tab, searches on the find tab and removes the
			// selected friends on the friends tab.
			if (w.mode == 1) {
				friendNews = null;
				friendRequest(w, 9);
			} else if (w.mode == 2) {
				friendRequest(w, 14);
			} else if (count > 0) {
				friendRequest(w, 16);
			}
		} else if (OnlinePanels.tapped(friendButtonRects[1]) && count > 0) {
			// A friend's box opens once (claimed).
			if (w.mode == 0 && !f.claimed) {
				f.rollReward(w);
			} else if (w.mode != 0) {
				friendRequest(w, w.mode == 1 ? 17 : 15);
			}
		} else if (w.mode == 0 && OnlinePanels.tapped(friendButtonRects[2]) && count > 0 && !f.sent) {
			battleStats = f;
			friendRequest(w, 20);
		}
		return true;
	}

	/** Hub: the version check. The server names the newest version (request 8); a newer one is offered. */
	static void checkVersion(final Widget hub) {
		actionQueue.enqueue(new BackgroundTask(hub) {
			public void execute() {
				activeLoader = new GameLoader(0, hub);
				activeLoader.start();
				serverRequests[8] = new ServerRequest(8, 0);
				versionChecker = new VersionChecker("", "");
				versionChecker.startThread();
				awaitReply(8);
				activeLoader.stopGame();
				// A request that did not complete shows 6846; a newer version asks the question
				// (152), and yes runs versionChecker in onConfirm.
				if (!serverRequests[8].isCompleted()) {
					hub.setText(118, 6846);
				} else if (newestVersion > GAME_VERSION) {
					hub.setText(152, MSG_UPDATE);
				} else {
					hub.setText(118, MSG_UP_TO_DATE);
				}
				hub.show(-1, buttonSprites[0], buttonSprites[1]);
			}
		});
	}

	// ---- online: the online boot, check-in helpers ----

	/**
	 * The online part of the boot, when the network is on: the device id (imei), log-in and routing
	 * (sets serverUrl), the server player, the clock offset, the event logger, the gacha boxes and
	 * the mail flag.
	 */
	static void bootOnline() {
		// The device id comes first: every request sends it as pd=.
		readDeviceId();
		com.game.online.service.SgpConnection.connectServers();
		com.game.online.service.PlayerSession.loadPlayer();
		com.game.online.service.SgpConnection.syncServerTime();
		EventLogger.initLogger();
		com.game.online.service.GachaDraw.refreshGachaBoxes();
		com.game.online.service.MailHelper.checkHasMail();
	}

	/** Draws the streak-tier badges of the check-in list (frame = tier); made when the check-in form first opens. */
	public static Sprite checkinBadges;

	/** True on the check-in days whose streak prizes are granted twice. */
	public static boolean isDoubleDay(int days) {
		for (int i = 0; i < com.game.online.service.CheckinState.doubleDays.length; i++) {
			if (com.game.online.service.CheckinState.doubleDays[i] == days) {
				return true;
			}
		}
		return false;
	}

	/** The check-in tier of a streak day: 1, plus one for each double day reached. */
	public static int checkinTier(int days) {
		int tier = 1;
		for (int i = 0; i < com.game.online.service.CheckinState.doubleDays.length; i++) {
			// With double days {7, 14}: day 10 is tier 2, day 14 tier 3.
			if (days >= com.game.online.service.CheckinState.doubleDays[i]) {
				tier++;
			}
		}
		return tier;
	}

	/**
	 * Changes a resource by amount (a negative amount takes away). Kind 0 is the gold and kind 1 the
	 * tokens of players[index] (labels[0], labels[1]). Kind 2 and up is the item in row index of
	 * itemInfo, kept in panels[kind] as giveItem gives it: a positive amount gives it, a
	 * negative one uses it up, from the count of a misc stack (kind 5) or one entity at a time.
	 */
	public static void applyPayload(int index, int kind, int amount, String[] tags) {
		if (kind < 2) {
			// Gold and tokens are number strings; a negative result is kept as it is.
			players[index].labels[kind] = numberText(parseIntOrZero(players[index].labels[kind]) + amount);
		} else if (amount > 0) {
			giveItem(index, kind, amount, tags, itemInfo[index][0]);
		} else {
			TalentNode node = panels[kind].next;
			// Walks the list until the amount is used up.
			while (node != null && amount < 0) {
				// next is taken before a detach takes the node out of the list.
				TalentNode next = node.next;
				if (node.index == index) {
					// A misc stack takes the whole amount: "5" and -2 leave "3", -5 removes the
					// stack. A card removes its node and counts as one.
					int left = kind == 5 ? parseIntOrZero(node.text) + amount : 0;
					amount = kind == 5 ? 0 : amount + 1;
					if (left > 0) {
						node.text = numberText(left);
					} else {
						node.detach(true);
					}
				}
				node = next;
			}
		}
	}

	// ---- storage: the save stores and the state the saves keep (com.app.storage) ----

	/** The 28 save slots (SaveManager ids 1-28; ALL = 0 is every slot). Made by openSaves. */
	public static com.app.storage.SaveManager saveManager;
	/** The global flags of this device: soundFlags, formFields, isPushed, chargeResult. */
	public static com.app.storage.CommandRepository commandRepository;
	/** Names the save slot stores: rms_<memberKey>_0 to rms_<memberKey>_27. */
	public static String memberKey = "save";

	// OTHER (12): GameSaveIo.loadProfile / saveProfile
	/** No save has been made yet (a missing key reads as true). */
	public static boolean isNewGame = true;
	/** One flag per tutorial step. */
	public static int[] teachingFlags;
	/** Numbers kept across runs; [18] is 1 while the expedition notice 6709 is still to show. */
	public static int[] counters;
	/** How many times each item or box was bought; [7] and [8] the gold and token tutorial boxes. */
	public static int[] cooldowns;
	public static long quitPractiseTime;
	/** The player's id. */
	public static String pid;
	public static int noticeVersionId;
	/** The token maximum, as a number string. */
	public static String tokenMax;
	public static boolean isBeyond;
	/**
	 * Boss attacks made today within the cooldown (stageTable column 11 of the VIP tier is the
	 * limit; BossAttackTask) and gold of the multi-VIP tiers, as number strings.
	 */
	public static String multiVipBossNum = "0";
	public static String multiVipGold = "0";
	/** One flag per one-time offer or gift. */
	public static int[] oneTimeFlags;

	// EVENT (14)
	public static String noticeText;

	// PLAYER_WEAPON (18): players[0].textRes is the equipment table, made by initEquipmentTable
	/** One per eventTable row (WonderlandPanel reads the rows of ids 720000 / 720010 on). */
	public static int[] bonusIds;
	/** One per cardInfo row. */
	public static int[] cardRows;

	// EXPEDITION (16) and EXPEDITION_DUTY (25)
	/** The normal expedition board (StageData type 0). */
	public static com.app.cache.StageData normalBoard;
	/** The duty expedition board (StageData type 1). */
	public static com.app.cache.StageData dutyBoard;

	// MISSION (20)
	public static int[] missionProgress;
	public static int missionEditId = 1;
	/** Head of the daily mission list, saved node by node as EntityStore records. */
	public static TalentNode missionList;
	public static String[] itemNames1;
	public static String[] itemNames2;
	public static String[] itemCodes;
	public static int[] itemAmounts;
	public static int[] rareUnitIds;
	public static int baseLevel;

	// ONLINE_STORE (28): GameSaveIo.loadBattleData / saveDeckData (selectedItem is declared with the battle tables)
	public static int[] selectedSlots;
	public static int[][] upgradeMatrix;
	public static int[][] mergeMatrix;
	public static int price;
	public static boolean resultPending;
	public static String[] resultCodes;
	public static String[] resultNames;
	public static String[] levelRewards;

	// the global flags (CommandRepository): soundFlags is declared above
	/** Values of the settings form. */
	public static int[] formFields = new int[8];
	public static boolean isPushed;
	/** The result of the last charge. */
	public static byte chargeResult;

	/**
	 * Sets what the saves keep to a new game's values, with the arrays that a load fills in place
	 * made at their size. Runs after initPlayers (which makes players and panels) and before the
	 * first load.
	 */
	public static void initSaveData() {
		isNewGame = true;
		teachingFlags = new int[32];
		counters = new int[32];
		cooldowns = new int[16];
		for (int i = 0; i < timers.length; i++) {
			for (int j = 0; j < timers[i].length; j++) {
				timers[i][j] = 0;
			}
		}
		quitPractiseTime = 0;
		pid = null;
		score = 0;
		noticeVersionId = 0;
		tokenMax = savedNumber(9999);
		isBeyond = false;
		multiVipBossNum = "0";
		multiVipGold = "0";
		oneTimeFlags = new int[32];
		noticeText = null;
		// Needs loadTables: one entry per eventTable row and per cardInfo row.
		bonusIds = new int[eventTable.length];
		cardRows = new int[cardInfo.length];
		// The new boards keep the stage rows and weights initExpedition set up.
		normalBoard = newGrid(com.app.cache.StageData.TYPE_NORMAL, normalBoard);
		dutyBoard = newGrid(com.app.cache.StageData.TYPE_DUTY, dutyBoard);
		missionProgress = new int[64];
		missionEditId = 1;
		missionList = TalentNode.acquire();
		itemNames1 = null;
		itemNames2 = null;
		itemCodes = null;
		itemAmounts = null;
		rareUnitIds = null;
		baseLevel = 0;
		selectedItem = 0;
		selectedSlots = null;
		upgradeMatrix = null;
		mergeMatrix = null;
		price = 0;
		resultPending = false;
		resultCodes = null;
		resultNames = null;
		levelRewards = null;
	}

	/** A fresh board of the type, on the stage rows and stage ids of the board it replaces. */
	static com.app.cache.StageData newGrid(int type, com.app.cache.StageData old) {
		com.app.cache.StageData grid = new com.app.cache.StageData(type, old == null ? null : old.getLevelCounts());
		if (old != null) {
			grid.setStatWeights(old.getStatWeights());
		}
		return grid;
	}

	/** Opens the save stores: the 28 slots of this member and the global flags. */
	public static void openSaves() {
		saveManager = new com.app.storage.SaveManager();
		commandRepository = new com.app.storage.CommandRepository("command");
	}

	/**
	 * New game: deletes every save slot and opens them again empty, then puts the state the saves
	 * keep back to a new game's, as on a first start. The global flags (settings) stay.
	 */
	public static void deleteSaves() {
		// delete and a new SaveManager leave empty stores; commandRepository is not touched, so
		// the settings stay.
		saveManager.delete();
		saveManager = new com.app.storage.SaveManager();
		for (int i = 0; i < panels.length; i++) {
			// The old nodes go back to the pool before initPlayers and initSaveData acquire new
			// ones.
			panels[i].recycleChildren();
			panels[i].recycle();
		}
		for (int i = 0; i < players.length; i++) {
			players[i].extraEffects.recycleChildren();
			players[i].release();
		}
		missionList.recycleChildren();
		missionList.recycle();
		for (int t = 0; t < vipTiers.length; t++) {
			vipTiers[t] = false;
		}
		com.game.online.service.LeaderBoardHelper.pendingScores = null;
		com.app.core.online.CloudSave.downloaded = false;
		com.app.core.online.VipCompensation.compensated = false;
		BattleStats.registry.removeAllElements();
		initPlayers();
		initSaveData();
		// Loads the empty stores, as a first start would.
		saveManager.applySlot(false, com.app.storage.SaveManager.ALL);
	}

	/** A cloud backup's saved game (SaveManager.toString) in the stores, loaded as a start loads them. */
	static void restoreSaves(String saved) {
		deleteSaves();
		try {
			// If the backup fails to read, the empty saves of deleteSaves stay: a new game.
			saveManager.fromString(saved);
		} catch (IOException e) {
			e.printStackTrace();
		}
		saveManager.applySlot(false, com.app.storage.SaveManager.ALL);
		com.app.core.online.CloudSave.downloaded = true;
		// The flag is set before the PLAYER_SGP slot is saved, so the save keeps it.
		saveManager.applySlot(true, com.app.storage.SaveManager.PLAYER_SGP);
	}

	/** The equipment table of the hero (players[0].textRes): per team member, per equipment slot, two cells. */
	public static void initEquipmentTable() {
		players[0].textRes = new String[5][4][2];
	}

	/** A number as the string the saves keep it in; parseCount reads it back. */
	public static String savedNumber(int value) {
		return numberText(value);
	}
}
