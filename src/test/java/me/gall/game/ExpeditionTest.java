/*
 * Tests the expedition from the hub: the panel and its manual page, a slot fought through the
 * loader, the round-by-round playback and the result form, rewards held until the run ends and
 * then read back from saves, a lost battle, closing the panel, and a drop roll with no weighted
 * item. The setup puts the normal board back to a new game's state with only the first card open,
 * sets a level 1 hero with 1000 gold and power 400, and clears the panel's selection and drops.
 * The teardown restores the first run's level entry and the hero's power, which the lost-battle
 * test and the setup change. Taps use the GameConstants rectangles plus a small offset, and loops
 * of ticks have upper limits so a stalled battle fails instead of hanging.
 */
package me.gall.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.app.cache.CampaignBadge;
import com.app.cache.SkillBarPainter;
import com.app.cache.StageData;
import com.app.cache.WonderlandPanel;
import com.app.storage.SaveManager;

/**
 * The expedition from the hub: the panel and its manual, a slot fought to the end of its
 * playback and its result, the rewards of a run kept over a restart, a lost battle.
 */
public class ExpeditionTest implements GameConstants {
	/**
	 * A canvas instance used only to paint, so drawing errors surface in the test.
	 */
	private GameCanvas screen;
	private Graphics g;
	/**
	 * The first card's level-count row; element 2 is changed by the lost-battle test and restored
	 * after each test.
	 */
	private int[] firstRun;
	private int firstRunLevel;
	/**
	 * The hero's power label as it was before the setup set it to 400.
	 */
	private String power;

	/** A new game's normal board, a level 1 hero strong enough to win, 1000 gold, no form open. */
	@Before
	public void freshBoard() throws Exception {
		TestEmulator.bootToHub();
		screen = new GameCanvas();
		g = Image.createImage(320, 480).getGraphics();
		GameCanvas.mainPanel.child().close();
		GameCanvas.mainPanel.msgText = -1;
		GameCanvas.state = 22;
		GameCanvas.nextState = -1;
		GameCanvas.gameMode = -1;
		GameCanvas.loaderStep = 0;
		GameCanvas.dataTable = null;
		GameCanvas.counters[18] = 0;
		GameCanvas.graphics = g;
		StageData board = GameCanvas.normalBoard;
		// On every card the first of four stats is set to 0 only for card 0 and to -1 everywhere
		// else, caps and the five bonuses to 0: only the first card is open.
		for (int c = 0; c < board.getRowCount(); c++) {
			board.getLevelTotals()[c] = 0;
			for (int s = 0; s < 4; s++) {
				board.getStatLevels()[c][s] = c == 0 && s == 0 ? 0 : -1;
				board.getStatCaps()[c][s] = 0;
			}
			for (int k = 0; k < 5; k++) {
				board.getStatBonuses()[c][k] = 0;
			}
		}
		WonderlandPanel.selectedCard = 0;
		WonderlandPanel.selectedSlot = 0;
		WonderlandPanel.repeatCount = 0;
		WonderlandPanel.clearDropList();
		SkillBarPainter.selectedIndex = -1;
		CampaignBadge.lastIndex = -1;
		Sprite hero = GameCanvas.players[0];
		// Stat 64 is the hero level, label 0 the gold and label 2 the value the run test later
		// expects as "13".
		hero.stats[64] = 1;
		hero.labels[0] = "1000";
		hero.labels[2] = "0";
		power = hero.labels[12];
		hero.labels[12] = "400";
		firstRun = board.getLevelCounts()[0];
		firstRunLevel = firstRun[2];
	}

	@After
	public void restore() {
		firstRun[2] = firstRunLevel;
		GameCanvas.players[0].labels[12] = power;
	}

	@Test
	public void theHubOpensTheExpeditionAndItsManualPage() throws Exception {
		int[] button = GameCanvas.hubButtons[0];
		TestEmulator.tap(button[0] + 10, button[1] + 10);
		Widget panel = GameCanvas.mainPanel.top();
		assertEquals(FORM_WONDERLAND, panel.formId);
		// The panel's list view is a DrawContext, read by reflection; a new board lists one card.
		assertEquals("a new board lists its one open card", 1, field(panel.view, "itemCount"));
		screen.paint(g);
		TestEmulator.tap(rectBackBottomLeft[0] + 10, rectBackBottomLeft[1] + 10);
		// The tick after the tap lets the manual page (form 63) open.
		GameCanvas.tick();
		assertEquals(63, GameCanvas.mainPanel.top().formId);
		assertTrue(((String) field(GameCanvas.textPage, "text")).indexOf("Expedition manual") >= 0);
		screen.paint(g);
	}

	@Test
	public void aSlotIsFoughtToTheEndOfItsPlaybackAndItsResultShows() throws Exception {
		Widget board = openFirstSlot();
		assertEquals(122, board.formId);
		screen.paint(g);
		// The wide button on board form 122 asks the battle question (message 7143); the second
		// message button answers it.
		TestEmulator.tap(rectWideButton[0] + 10, rectWideButton[1] + 10);
		assertEquals(7143, GameCanvas.mainPanel.msgText);
		int[] ok = GameCanvas.msgButtonRect(GameCanvas.mainPanel, 1);
		TestEmulator.tap(ok[0] + 5, ok[1] + 5);
		// At most 20 ticks for the loader to reach state 9.
		for (int i = 0; i < 20 && GameCanvas.state != 9; i++) {
			GameCanvas.tick();
		}
		assertEquals(9, GameCanvas.state);
		// The data holds one entry more than there are rounds.
		int rounds = GameCanvas.dataShorts.length - 1;
		assertTrue(rounds > 0);
		CommandNode roundsNode = GameCanvas.battleRoot.children[1].children[0];
		int ticks = 0;
		// The playback ends when the rounds node reaches state 3; every 40th tick is painted to
		// exercise the drawing.
		for (; roundsNode.state != 3 && ticks < 20000; ticks++) {
			GameCanvas.tick();
			if (ticks % 40 == 0) {
				screen.paint(g);
			}
		}
		assertEquals("every round is played", rounds, GameCanvas.currentRound);
		// the playback's HP, before the result sets it, is the HP the battle ended with ("e")
		for (int i = 0; i < GameCanvas.afterUnits.length && GameCanvas.afterUnitIds[i] != null; i++) {
			Sprite unit = GameCanvas.units[GameCanvas.unitByCode(GameCanvas.afterUnits[i][11])];
			assertEquals(GameCanvas.afterUnitIds[i], GameCanvas.afterUnits[i][8], Math.max(0, unit.stats[2]));
		}
		for (; GameCanvas.state == 9 && ticks < 20000; ticks++) {
			GameCanvas.tick();
		}
		// After the playback leaves state 9, one more tick opens the result form 123.
		GameCanvas.tick();
		Widget result = GameCanvas.mainPanel.top();
		assertEquals(123, result.formId);
		assertTrue("the strong team wins", GameCanvas.battleWon);
		assertEquals(-1, GameCanvas.gameMode);
		screen.paint(g);
	}

	@Test
	public void aWonRunsRewardsAreGrantedAndKeptOverARestart() throws Exception {
		int items = miscCount();
		// The first run starts from the slot; later runs start from the result form's right action
		// button.
		for (int run = 0; run < 3; run++) {
			if (run == 0) {
				openFirstSlot();
				screen.paint(g);
				TestEmulator.tap(rectWideButton[0] + 10, rectWideButton[1] + 10);
			} else {
				TestEmulator.tap(rectActionRight[0] + 10, rectActionRight[1] + 10);
			}
			fightConfirmed();
			assertTrue(GameCanvas.battleWon);
			dismissNotices();
		}
		assertEquals("a drop a run, all kept until the run is over", 3, WonderlandPanel.dropCount);
		// Drops stay on the panel and are not added to the misc items while the run goes on.
		assertEquals(items, miscCount());
		Widget result = GameCanvas.mainPanel.top();
		assertEquals("the third win leaves one button", 2, result.mode);
		// The left button ends the run and hands the three drops to the misc items.
		TestEmulator.tap(rectActionLeft[0] + 10, rectActionLeft[1] + 10);
		assertFalse(result.open);
		assertEquals(items + 3, miscCount());
		Sprite hero = GameCanvas.players[0];
		// exp 16 + 21 + 26 (the level offset of the board as drawn, 0) makes level 2 (50)
		assertEquals(2, hero.stats[64]);
		assertEquals("13", hero.labels[2]);
		// entry 7 + 9 + 11 gold, the third run's bonus 80
		assertEquals("1053", hero.labels[0]);
		assertEquals("the next card opens", 0, GameCanvas.normalBoard.getStatLevels()[1][0]);

		// a restart reads the saves back into a game that has none of it
		hero.stats[64] = 1;
		hero.labels[0] = "0";
		hero.labels[2] = "0";
		GameCanvas.panels[5].recycleChildren();
		GameCanvas.panels[5].next = null;
		GameCanvas.normalBoard.getStatLevels()[1][0] = -1;
		GameCanvas.saveManager.applySlot(false, SaveManager.PLAYER_TEAM_VALUE);
		GameCanvas.saveManager.applySlot(false, SaveManager.ENTITY_MISC);
		GameCanvas.saveManager.applySlot(false, SaveManager.EXPEDITION);
		assertEquals(2, hero.stats[64]);
		assertEquals("13", hero.labels[2]);
		assertEquals("1053", hero.labels[0]);
		assertEquals(items + 3, miscCount());
		assertEquals(0, GameCanvas.normalBoard.getStatLevels()[1][0]);
	}

	@Test
	public void aLostBattleGivesNoDropAndNoBonus() throws Exception {
		int items = miscCount();
		GameCanvas.players[0].labels[12] = "1";
		// Power 1 against level 60 in the first run makes the battle lost.
		firstRun[2] = 60;
		openFirstSlot();
		TestEmulator.tap(rectWideButton[0] + 10, rectWideButton[1] + 10);
		fightConfirmed();
		assertFalse(GameCanvas.battleWon);
		Widget result = GameCanvas.mainPanel.top();
		assertEquals(123, result.formId);
		screen.paint(g);
		assertEquals(0, WonderlandPanel.dropCount);
		// 1000 less the 7 gold entry leaves 993; no win bonus is added.
		assertEquals("only the entry is paid", "993", GameCanvas.players[0].labels[0]);
		assertEquals(0, GameCanvas.normalBoard.getStatLevels()[0][0]);
		// The middle button closes the result of a lost battle.
		TestEmulator.tap(rectActionMiddle[0] + 10, rectActionMiddle[1] + 10);
		assertFalse(result.open);
		assertEquals(items, miscCount());
	}

	@Test
	public void closingThePanelLeavesTheSharedPanelSpriteWhole() throws Exception {
		int[] button = GameCanvas.hubButtons[0];
		TestEmulator.tap(button[0] + 10, button[1] + 10);
		assertEquals(FORM_WONDERLAND, GameCanvas.mainPanel.top().formId);
		TestEmulator.tap(rectBackBottomRight[0] + 10, rectBackBottomRight[1] + 10);
		GameCanvas.tick();
		assertSame(GameCanvas.mainPanel, GameCanvas.mainPanel.top());
		// The shared panel sprite must still hold the expedition image after the panel closes.
		assertSame(GameCanvas.wonderlandImage, GameCanvas.wonderlandSprite.image);
	}

	@Test
	public void aDropRollWithNoItemForThePageGivesNoDrop() throws Exception {
		StageData board = GameCanvas.normalBoard;
		// The level row that the first card's first weight points at.
		int[] row = board.getLevelCounts()[board.getStatWeights()[0][0][0]];
		int[] drops = new int[5];
		int chance = row[11];
		WonderlandPanel.setStageData(board);
		GameCanvas.battleWon = true;
		try {
			// With a chance of 100 the first roll drops one item.
			row[11] = 100;
			WonderlandPanel.rollDrops(0);
			assertEquals(1, WonderlandPanel.dropCount);
			// no listed item has any weight: nothing fits the page
			for (int i = 0; i < 5; i++) {
				if (row[12 + i] >= 0) {
					drops[i] = GameCanvas.itemInfo[row[12 + i]][10];
					GameCanvas.itemInfo[row[12 + i]][10] = 0;
				}
			}
			WonderlandPanel.rollDrops(0);
			// With no weight anywhere, the roll adds nothing, so the count stays at the run's 1.
			assertEquals("no drop of the run before again", 1, WonderlandPanel.dropCount);
		} finally {
			// Restoring in reverse and skipping saved zeros means an item listed twice gets back
			// the weight first saved for it, not the 0 saved the second time.
			for (int i = 4; i >= 0; i--) {
				if (row[12 + i] >= 0 && drops[i] != 0) {
					GameCanvas.itemInfo[row[12 + i]][10] = drops[i];
				}
			}
			row[11] = chance;
			GameCanvas.battleWon = false;
		}
	}

	/** Hub, expedition panel, its first row: the board of the first card. */
	private Widget openFirstSlot() {
		int[] button = GameCanvas.hubButtons[0];
		TestEmulator.tap(button[0] + 10, button[1] + 10);
		// The first row of the panel, 40 and 20 px inside the row origin.
		TestEmulator.tap(rowOffsets[0] + 40, rowOffsets[1] + 20);
		GameCanvas.tick();
		return GameCanvas.mainPanel.top();
	}

	/** Yes to the question of the battle, then the loader, the playback and the result form. */
	private void fightConfirmed() {
		assertEquals(7143, GameCanvas.mainPanel.msgText);
		int[] ok = GameCanvas.msgButtonRect(GameCanvas.mainPanel, 1);
		TestEmulator.tap(ok[0] + 5, ok[1] + 5);
		// Ticks until state 22 with no next state pending, at most 20000, then one more for the
		// result form.
		for (int i = 0; i < 20000 && (GameCanvas.state != 22 || GameCanvas.nextState >= 0); i++) {
			GameCanvas.tick();
		}
		GameCanvas.tick();
		assertEquals(123, GameCanvas.mainPanel.top().formId);
	}

	/** Taps away the notices the panel shows after a run (a card or slot opened). */
	private void dismissNotices() {
		GameCanvas.tick();
		// Each message box found on the main panel is dismissed with its second button until none
		// is left.
		for (Widget box = GameCanvas.messageOwner(GameCanvas.mainPanel); box != null; box = GameCanvas
				.messageOwner(GameCanvas.mainPanel)) {
			int[] ok = GameCanvas.msgButtonRect(box, 1);
			TestEmulator.tap(ok[0] + 5, ok[1] + 5);
			GameCanvas.tick();
		}
	}

	private static Object field(Object o, String name) throws Exception {
		// The field is looked up on DrawContext, so the object passed in must be one.
		Field f = com.game.core.ui.DrawContext.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The misc items the player holds (panels[5], where the expedition's drops go). */
	private static int miscCount() {
		int n = 0;
		// Walks the linked list from panels[5].next, summing each node's text as a count.
		for (TalentNode node = GameCanvas.panels[5].next; node != null; node = node.next) {
			n += GameCanvas.parseIntOrZero(node.text);
		}
		return n;
	}
}
