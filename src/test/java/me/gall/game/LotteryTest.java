package me.gall.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.meteoroid.core.FileManager;

import com.app.lottery.LotteryScreen;
import com.app.lottery.LotteryStageRenderer;
import com.app.storage.SaveManager;
import com.game.online.service.GachaDraw;
import com.game.online.service.SgpConnection;

/** The lottery from the hub: its lobby, a gold draw of one, a token draw of ten, the tutorial draw. */
public class LotteryTest {
	static final String KEY = "lotterytest";
	/**
	 * Tap points on the 320x480 screen.
	 */
	static final int[] LOTTERY = { 170, 130 }, GOLD = { 90, 215 }, TOKEN = { 230, 215 }, BACK = { 290, 460 }, ANYWHERE = { 160, 300 };
	/** The colours of the cards (qualities 1-2, 3-4, 5-6), of the glow and of the frame (qualities 1-4, 5-6). */
	static final int[] CARD = { 0x1672D0, 0xE02020, 0xF2D959 }, GLOW = { 0xA0C8F0, 0xF0E090 }, FRAME = { 0x4080FF, 0xFFC020 };
	/**
	 * Made once and shared by all tests; pixels holds its last painted frame.
	 */
	static Image screen;
	static final int[] pixels = new int[320 * 480];

	private SaveManager gameSaves;

	@Before
	public void lobby() throws Exception {
		TestEmulator.bootToHub();
		if (screen == null) {
			screen = Image.createImage(320, 480);
		}
		GameCanvas.mainPanel.resetChildren();
		GameCanvas.mainPanel.setText(0, -1);
		settle();
		// a save of its own, a new game with currency for a few draws, no tutorial box offered
		gameSaves = GameCanvas.saveManager;
		GameCanvas.memberKey = KEY;
		// Delete this key's 28 slot stores, so each test starts from a new game's empty save.
		for (int i = 0; i < 28; i++) {
			FileManager.delete("rms_" + KEY + "_" + i);
		}
		GameCanvas.initPlayers();
		GameCanvas.initSaveData();
		GameCanvas.saveManager = new SaveManager();
		// A gold draw of one takes 10 of the 100 and leaves "90"; a token draw of ten takes 30 and
		// leaves "70".
		GameCanvas.players[0].labels[9] = "100";
		// Cooldowns 7 and 8 at 1 keep the tutorial boxes from being offered; a test sets 8 back to
		// 0 to offer the token one.
		GameCanvas.cooldowns[7] = 1;
		GameCanvas.cooldowns[8] = 1;
		GachaDraw.goldTutorialBox = null;
		GachaDraw.tokenTutorialBox = null;
		tap(LOTTERY);
	}

	@After
	public void backToTheGamesSave() {
		GameCanvas.mainPanel.resetChildren();
		GameCanvas.memberKey = "save";
		GameCanvas.initPlayers();
		GameCanvas.initSaveData();
		GameCanvas.saveManager = gameSaves;
	}

	@Test
	public void theLobbyShowsTheDrawButtonsThePrizesStarsAndBallsAndBackClosesIt() throws Exception {
		Widget lobby = GameCanvas.mainPanel.top();
		assertEquals(GameConstants.FORM_LOTTERY, lobby.formId);
		assertEquals(GachaDraw.tokenTenBox.getLotteries().length, lobby.listView.getModel().items.size());
		boolean star = false, goldBall = false, tokenBall = false;
		// Stars and balls move, so 200 frames give each of them a chance to be seen at least once.
		for (int i = 0; i < 200; i++) {
			frame();
			star |= seen(0xFFF3A0, 0, 0, 320, 480);
			goldBall |= seen(0xFFF080, 36, 148, 108, 126);
			tokenBall |= seen(0xA0F0FF, 176, 148, 108, 126);
		}
		assertEquals(0xB07818, px(90, 175));
		assertEquals(0x18808C, px(230, 175));
		assertTrue("the star field rises", star);
		assertTrue("balls over both draw buttons", goldBall && tokenBall);
		tap(BACK);
		assertSame(GameCanvas.mainPanel, GameCanvas.mainPanel.top());
		assertNull(LotteryScreen.lianchouFrame);
	}

	@Test
	public void theLobbyIsPaintedWithoutTheTenDrawSprite() throws Exception {
		Sprite tenDraw = LotteryScreen.lianchouFrame;
		LotteryScreen.lianchouFrame = null;
		// The lobby must paint with lianchouFrame null. The finally puts the sprite back for later
		// tests.
		try {
			frame();
		} finally {
			LotteryScreen.lianchouFrame = tenDraw;
		}
	}

	@Test
	public void aGoldDrawRevealsOnePrizeGrantsItTakesTenAndAllIsKeptAfterARestart() throws Exception {
		drawAndReveal(GOLD, 1, "90");
	}

	@Test
	public void aTokenDrawRevealsTenPrizesGrantsThemTakesThirtyAndAllIsKeptAfterARestart() throws Exception {
		drawAndReveal(TOKEN, 10, "70");
	}

	@Test
	public void theTokenTutorialBoxDrawsTenOnceThenTheServerRefusesItWithTheCodesMessage() throws Exception {
		GameCanvas.cooldowns[8] = 0;
		tap(BACK);
		tap(LOTTERY);
		assertNotNull(GachaDraw.tokenTutorialBox);
		tap(TOKEN);
		assertEquals(10, LotteryStageRenderer.getStage().entries.length);
		// Drawing from the tutorial box sets cooldown 8 back to 1.
		assertEquals(1, GameCanvas.cooldowns[8]);
		// a tap during the reveal skips it, the next takes the prizes
		frame();
		tap(ANYWHERE);
		assertEquals(180, GameCanvas.mainPanel.top().formId);
		tap(ANYWHERE);
		assertEquals(GameConstants.FORM_LOTTERY, GameCanvas.mainPanel.top().formId);
		assertNull("the tutorial box is used up", GachaDraw.tokenTutorialBox);
		assertEquals(10, bag());

		// offered again by mistake: the server refuses the second tutorial draw
		GameCanvas.cooldowns[8] = 0;
		tap(BACK);
		tap(LOTTERY);
		tap(TOKEN);
		Widget box = GameCanvas.messageOwner(GameCanvas.mainPanel);
		assertEquals(7594, box.msgText);
		assertTrue(SgpConnection.errorMessage, SgpConnection.errorMessage.indexOf("tutorial") >= 0);
		assertEquals("nothing taken", "70", GameCanvas.players[0].labels[9]);
		assertEquals(10, bag());
		int[] ok = GameCanvas.msgButtonRect(box, 1);
		tap(new int[] { ok[0] + 5, ok[1] + 5 });
		assertEquals(GameConstants.FORM_LOTTERY, GameCanvas.mainPanel.top().formId);
	}

	/** A draw from the lobby: the reveal plays, a tap takes the prizes; then a restart loads them back. */
	private void drawAndReveal(int[] button, int count, String left) throws Exception {
		tap(button);
		Widget draw = GameCanvas.mainPanel.top();
		assertEquals(180, draw.formId);
		assertEquals(count, LotteryStageRenderer.getStage().entries.length);
		assertEquals(left, GameCanvas.players[0].labels[9]);
		// panels[9] holds one more entry than the prizes drawn.
		assertEquals(count, GameCanvas.panels[9].count() - 1);
		RewardItem[] prizes = LotteryStageRenderer.getStage().entries;
		// Only a draw of ten is checked. Prize i must be at least qualityLevels[i], lowest prize
		// first.
		for (int i = 0; count > 1 && i < count; i++) {
			assertTrue("lowest first, each above its floor", prizes[i].quality.intValue() >= GachaDraw.qualityLevels[i]);
		}
		// the best prize's card stands at the top of the circle; the last reveal is the best prize's
		int best = (prizes[count - 1].quality.intValue() - 1) / 2;
		boolean card = false, glow = false, title = false, frame = false;
		// 40 frames for each prize plus 40 more, so every reveal has played.
		for (int i = 0; i < 40 * count + 40; i++) {
			frame();
			card |= px(160, 100) == CARD[best];
			glow |= px(140, 200) == GLOW[best / 2];
			title |= px(105, 165) == 0xC040A0;
			frame |= px(99, 200) == FRAME[best / 2];
		}
		assertTrue("card, glow, title and frame shown", card && glow && title && frame);
		// The prizes are not granted until the tap.
		assertEquals(0, bag());
		tap(ANYWHERE);
		assertEquals("taken, back to the lobby", GameConstants.FORM_LOTTERY, GameCanvas.mainPanel.top().formId);
		assertEquals(count, bag());

		// A restart: a new game's state and a new SaveManager, then every slot read from the
		// stores.
		GameCanvas.initPlayers();
		GameCanvas.initSaveData();
		GameCanvas.saveManager = new SaveManager();
		GameCanvas.saveManager.applySlot(false, SaveManager.ALL);
		assertEquals(count, bag());
		assertEquals(left, GameCanvas.players[0].labels[9]);
	}

	/** The items in the bags (weapon, skill, pet, misc lists; a misc stack counts its number). */
	static int bag() {
		int n = 0;
		// Kinds 2 to 5 are the weapon, skill, pet and misc lists. A misc node's text is its stack
		// count, and text that is not a number counts as 0.
		for (int kind = 2; kind <= 5; kind++) {
			for (TalentNode node = GameCanvas.panels[kind].next; node != null; node = node.next) {
				n += kind == 5 ? GameCanvas.parseIntOrZero(node.text) : 1;
			}
		}
		return n;
	}

	/** A tick and a paint, as the game loop does; pixels holds the screen painted. */
	static void frame() {
		GameCanvas.tick();
		Graphics g = screen.getGraphics();
		GameCanvas.graphics = g;
		GameCanvas.drawForm(g, GameCanvas.mainPanel);
		screen.getRGB(pixels, 0, 320, 0, 0, 320, 480);
	}

	static int px(int x, int y) {
		// Drops the alpha byte so the value compares with plain RGB colours.
		return pixels[y * 320 + x] & 0xffffff;
	}

	static boolean seen(int rgb, int x, int y, int w, int h) {
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				if (px(i, j) == rgb) {
					// Stops at the first match; a miss scans all w*h pixels.
					return true;
				}
			}
		}
		return false;
	}

	/** A tap and the ticks until the tasks it queued have ended. */
	static void tap(int[] at) throws Exception {
		TestEmulator.tap(at[0], at[1]);
		settle();
	}

	/** Ticks and paints until the queued tasks have ended, and once more so the form sees what they did. */
	static void settle() throws Exception {
		TestEmulator.settle(new Runnable() {
			public void run() {
				frame();
			}
		});
	}
}
