/*
 * Drives the campaign screens as a player would, tapping fixed points on a 320x480 screen, then
 * checks the game's state against the server's campaign, boss and leaderboard data. Each test
 * starts from the campaign list that the setup opens, after it resets tries, the boss-wait
 * deadline and the extra-attack counter, and the teardown puts the server clock back. Every tap
 * goes through tap(), which ticks until the game's task slot stays empty and then repaints, so a
 * test asserts only after queued work has ended. fight() taps the battle button and ticks until
 * the battle has fully handed control back. own() and own(board) read ranking rows from the cached
 * board and from the server. clock() shifts the server's time by reflection and resyncs the game's
 * copy.
 */
package me.gall.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import me.gall.sgp.sdk.entity.app.Campaign;
import me.gall.sgp.sdk.entity.app.LeaderBoardScore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.app.cache.ResultScreen;
import com.app.cache.StageController;
import com.app.campaign.CampaignType;
import com.app.game.campaign.BossCampaign;
import com.game.online.service.LeaderBoardHelper;
import com.game.online.service.PlayerSession;
import com.game.online.service.SgpConnection;

/**
 * The campaigns from the expedition panel: the list, the limit campaign (forms 184/185, its
 * battles and ranking), the boss campaign (form 188, the attack and its ranking) and their time
 * windows, tapped as a player taps them.
 */
public class CampaignTest {
	/**
	 * Screen points as {x, y} on the 320x480 canvas, used through tap(int[]); YES, NO and OK are
	 * the buttons of the message box.
	 */
	static final int[] CAMPAIGN_TAB = { 262, 63 }, BATTLE = { 160, 404 }, RANKING = { 55, 450 }, TEXT = { 40, 32 },
			OK = { 160, 310 }, YES = { 100, 310 }, NO = { 220, 310 };

	@Before
	public void toTheCampaignList() throws Exception {
		TestEmulator.bootToHub();
		// Clearing the children and the message before the first paint keeps forms or text left by
		// another test off the screen these taps hit.
		GameCanvas.mainPanel.resetChildren();
		GameCanvas.mainPanel.setText(0, -1);
		paint();
		settle();
		// Drops any scores still queued from an earlier test, so the ranking checks see only this
		// test's submissions.
		LeaderBoardHelper.pendingScores = null;
		// A new game with three tries, no boss-wait deadline (0) and no extra attacks used gives
		// every test the same start.
		StageController.startNewGame();
		StageController.setTriesLeft(3);
		ResultScreen.setDeadline(0);
		GameCanvas.multiVipBossNum = "0";
		// The +20 offset lands inside the first hub button's rectangle; the campaign tab then
		// loads the list.
		tap(GameCanvas.hubButtons[0][0] + 20, GameCanvas.hubButtons[0][1] + 20);
		tap(CAMPAIGN_TAB);
		// row() computes tap points from CampaignType.campaigns, so the list on screen must have
		// exactly that many rows.
		assertEquals("the campaign list", CampaignType.campaigns.length, GameCanvas.campaignList.getRowCount());
	}

	@After
	public void serverClock() throws Exception {
		// An offset left behind would make later tests, and other test classes, run on a shifted
		// server clock.
		clock(0);
	}

	@Test
	public void theLimitCampaignLevelsUpBuysAStatAndItsRunEndsWithTheScoreRanked() throws Exception {
		Widget form = open(CampaignType.STARS);
		assertEquals(184, form.formId);
		assertEquals(1, StageController.getPlayer().getLevel());
		// TEXT opens the rules page (form 63); the tap at (300, 20) in the top right corner closes
		// it again.
		tap(TEXT);
		assertEquals("the rules", 63, form.children[0].formId);
		tap(300, 20);
		assertFalse(form.children[0].open);
		// Each won level raises the level by one and adds three stars: after levels 1, 2 and 3 the
		// total is 3, 6 and 9.
		for (int level = 1; level <= 3; level++) {
			fight();
			assertTrue("won level " + level, GameCanvas.battleWon);
			assertEquals(184, form.formId);
			assertTrue(form.open);
			assertEquals(level + 1, StageController.getPlayer().getLevel());
			assertEquals(3 * level, StageController.getPlayer().getStarTotal());
		}
		// every third level the choices open: the last costs more than the 9 gold won, the first 3
		GameCanvas.tick();
		Widget choices = form.children[0];
		assertEquals(185, choices.formId);
		// Choice buttons sit 88 px apart from x 72, so the third is at x 248; it is refused with
		// message 7581 and the form stays open after OK.
		tap(72 + 2 * 88, 232);
		assertEquals(7581, GameCanvas.mainPanel.msgText);
		tap(OK);
		assertTrue(choices.open);
		// The first choice costs 3 of the 9 stars, leaving 6, and raises the four stats by 3 in
		// total.
		tap(72, 232);
		assertFalse(choices.open);
		assertEquals(6, StageController.getPlayer().getStarsLeft());
		assertEquals(3, StageController.getPower() + StageController.getSpeed() + StageController.getSkill() + StageController.getLife());

		// the hardest slot until the run ends: its gems are the score
		tap(65 + 2 * 93, 320);
		int tries = StageController.getTriesLeft();
		// At most ten fights; the loop stops at the first lost battle, which ends the run.
		for (int i = 0; i < 10 && GameCanvas.battleWon; i++) {
			fight();
		}
		assertFalse(GameCanvas.battleWon);
		assertTrue(StageController.isPlayerNull());
		// Ending a run uses up one try.
		assertEquals(tries - 1, StageController.getTriesLeft());
		assertFalse("the list shows again", form.open);
		assertTrue(StageController.savedStars >= 9);

		// Reopening the campaign starts a new run back at level 1.
		form = open(CampaignType.STARS);
		assertEquals(1, StageController.getPlayer().getLevel());
		tap(RANKING);
		Widget page = form.children[0];
		assertEquals(79, page.formId);
		// own() searches the rows the ranking page loaded for this player's id.
		LeaderBoardScore own = own();
		assertNotNull("the player's row on the limit board", own);
		assertEquals(StageController.savedStars, own.getScore());
	}

	@Test
	public void withNoTriesLeftTheLimitBattleIsRefused() throws Exception {
		Widget form = open(CampaignType.STARS);
		// With no tries left the battle button shows message 7608, and answering yes neither
		// starts a battle nor leaves the form.
		StageController.setTriesLeft(0);
		tap(BATTLE);
		assertEquals(7608, GameCanvas.mainPanel.msgText);
		tap(YES);
		assertEquals(-1, GameCanvas.gameMode);
		assertEquals(22, GameCanvas.state);
		assertTrue(form.open);
		assertEquals(1, StageController.getPlayer().getLevel());
	}

	@Test
	public void theBossAttackLowersItsHpAndTheDamageIsRanked() throws Exception {
		Widget form = open(CampaignType.TIMED);
		assertEquals(188, form.formId);
		BossCampaign boss = (BossCampaign) CampaignType.current;
		int hp = boss.getBossHp();
		// The board score before the attack, 0 when the player has none, is the base for the final
		// check.
		int added = own(boss.getBoardId());
		fight();
		assertEquals("the panel again", 188, form.formId);
		assertTrue(form.open);
		int dealt = hp - boss.getBossHp();
		assertTrue(dealt > 0);
		// The HP the client shows must equal what the server holds for this boss and player after
		// the attack.
		assertEquals("the server's HP", boss.getBossHp(), SgpConnection.sgpApi.getCurrentHpOfBoss(boss.getBoss().getId().intValue(), PlayerSession.player.getId()));
		// The damage counter is back at 0 once the attack has been submitted.
		assertEquals(0, boss.getDamage());
		tap(RANKING);
		assertEquals(79, form.children[0].formId);
		// The board gains a tenth of the damage dealt, rounded down by integer division: 95 damage
		// adds 9 points.
		assertEquals(added + dealt / 10, own().getScore());
	}

	@Test
	public void aSecondAttackWithinTheWaitUsesOneOfTodaysExtraAttacksUntilNoneAreLeft() throws Exception {
		Widget form = open(CampaignType.TIMED);
		// A deadline one minute ahead of server time makes every attack fall within the wait.
		ResultScreen.setDeadline(GameUtil.serverTime() + 60000L);
		// Column 11 of the first stage row gives the number of extra attacks; the loop uses each
		// one in turn.
		int extra = GameCanvas.stageTable[0][11];
		for (int used = 1; used <= extra; used++) {
			tap(BATTLE);
			assertEquals(7595, GameCanvas.mainPanel.msgText);
			// TestEmulator.tap is used instead of tap() so no ticks run: the queued state 23 stays
			// visible for the check and is then cleared, so no battle actually starts.
			TestEmulator.tap(YES[0], YES[1]);
			assertEquals(23, GameCanvas.nextState);
			// The counter of extra attacks used today climbs by one per confirmed attack, stored
			// as a string.
			assertEquals(String.valueOf(used), GameCanvas.multiVipBossNum);
			GameCanvas.nextState = -1;
			GameCanvas.gameMode = -1;
		}
		tap(BATTLE);
		assertEquals("none left, a higher VIP tier has more", 7602, GameCanvas.mainPanel.msgText);
		tap(YES);
		assertEquals(-1, GameCanvas.gameMode);
		assertTrue(form.open);

		// Unlocking the last VIP tier opens that tier's own, larger allowance; the finally block
		// locks the tier again so other tests see the default tiers.
		GameCanvas.unlock(GameCanvas.vipTiers.length - 1);
		try {
			tap(BATTLE);
			assertEquals("the highest tier has its own, more", 7595, GameCanvas.mainPanel.msgText);
			// Setting the used count to the tier's maximum and answering no leaves nothing, so the
			// next tap opens form 100 with notice 115 instead of the wait question.
			GameCanvas.multiVipBossNum = String.valueOf(GameCanvas.stageTable[GameCanvas.vipTiers.length - 1][11]);
			tap(NO);
			tap(BATTLE);
			assertEquals(100, GameCanvas.mainPanel.top().formId);
			assertEquals(115, GameCanvas.noticeTextId);
		} finally {
			GameCanvas.vipTiers[GameCanvas.vipTiers.length - 1] = false;
		}
	}

	@Test
	public void aCampaignOutsideItsTimeWindowIsRefusedWithTheCodesMessage() throws Exception {
		Widget form = open(CampaignType.TIMED);
		long end = CampaignType.current.getEndTime();
		// The offset puts the server clock one second past this campaign's end: end - now + 1000
		// ms.
		clock(end - System.currentTimeMillis() + 1000L);
		tap(BATTLE);
		assertEquals("the boss campaign has ended", 7585, GameCanvas.mainPanel.msgText);
		tap(OK);
		// The form is closed directly because refusing the battle leaves it open.
		form.close();

		// the list was read before the end: the server refuses the detail
		tap(row(CampaignType.TIMED));
		assertEquals(7594, GameCanvas.mainPanel.msgText);
		tap(OK);
		// Reading the list again keeps only campaigns still running; the loop also finds the
		// latest end time among them.
		tap(CAMPAIGN_TAB);
		long last = 0;
		for (int i = 0; i < CampaignType.campaigns.length; i++) {
			assertTrue(CampaignType.campaigns[i].getEndTime() > GameUtil.serverTime());
			last = Math.max(last, CampaignType.campaigns[i].getEndTime());
		}

		// past them all: the list says there is none
		clock(last - System.currentTimeMillis() + 1000L);
		tap(CAMPAIGN_TAB);
		assertEquals(0, CampaignType.campaigns.length);
		assertEquals(7547, GameCanvas.messageOwner(GameCanvas.mainPanel).msgText);
		tap(OK);
		assertEquals(null, GameCanvas.messageOwner(GameCanvas.mainPanel));
	}

	@Test
	public void aCachedScoreIsWeighedAgainstTheScoreOnItsOwnBoard() throws Exception {
		open(CampaignType.TIMED);
		// A score on the boss board plus a cached maximum of 1 for another board; after flushing,
		// that other board must hold 1, so the cached score was compared with its own board's
		// score and not the boss board's.
		LeaderBoardHelper.submitScore(CampaignType.current.getBoardId(), 1);
		LeaderBoardHelper.cacheMaxScore("other_rank", 1);
		LeaderBoardHelper.flushMaxScore("other_rank");
		assertEquals(1, own("other_rank"));
	}

	/** Opens the campaign of this type from the list; the form it opened. */
	static Widget open(String type) throws Exception {
		// The campaign form is the first child of the main panel's first child once the row tap
		// has settled.
		tap(row(type));
		return GameCanvas.mainPanel.children[0].children[0];
	}

	/** Draws the forms as the screen shows them (a picture the forms lack fails here). */
	static void paint() {
		// A fresh 320x480 image is used on every paint.
		GameCanvas.graphics = Image.createImage(320, 480).getGraphics();
		GameCanvas.drawForm(GameCanvas.graphics, GameCanvas.mainPanel);
	}

	/** The list row of the first campaign of this type. */
	static int[] row(String type) {
		Campaign[] list = CampaignType.campaigns;
		for (int i = 0; i < list.length; i++) {
			if (type.equals(list[i].getType())) {
				// Rows are 73 px tall under rowOffsets[1]; +36 taps near the row's middle, so row
				// 2 is tapped at y = rowOffsets[1] + 182, x 160.
				return new int[] { 160, GameConstants.rowOffsets[1] + i * 73 + 36 };
			}
		}
		// Failing here gives a clear message instead of a tap at a wrong row.
		throw new AssertionError("no campaign " + type);
	}

	/** The battle of the form on top, from its button to the form that follows it. */
	static void fight() throws Exception {
		tap(BATTLE);
		// Up to 20000 ticks, until state 22 with no next state pending and no game mode active.
		for (int i = 0; i < 20000 && (GameCanvas.state != 22 || GameCanvas.nextState >= 0 || GameCanvas.gameMode >= 0); i++) {
			GameCanvas.tick();
		}
		// A battle still running after the tick limit fails here instead of in a later assertion.
		assertEquals(-1, GameCanvas.gameMode);
		settle();
	}

	static LeaderBoardScore own() {
		// Works only after the ranking page has filled leaderBoardScores; returns null when this
		// player has no row.
		LeaderBoardScore[] scores = LeaderBoardHelper.leaderBoardScores;
		for (int i = 0; i < scores.length; i++) {
			if (scores[i].getPlayerId().equals(PlayerSession.player.getId())) {
				return scores[i];
			}
		}
		return null;
	}

	static int own(String board) {
		LeaderBoardScore s = SgpConnection.sgpApi.getLeaderBoardScoreByPlayer(board, PlayerSession.player);
		// A player with no score on the board counts as 0.
		return s == null ? 0 : s.getScore();
	}

	/** Moves the stand-in server's clock and the game's copy of it. */
	static void clock(long offset) throws Exception {
		// The clock offset is a private static field, so it is made accessible and set with a null
		// target.
		Field f = Class.forName("me.gall.verdandi.impl.LocalServer").getDeclaredField("clockOffset");
		f.setAccessible(true);
		f.setLong(null, offset);
		// The game keeps its own copy of server time, so it must resync after the offset changes.
		SgpConnection.syncServerTime();
	}

	static void tap(int[] at) throws Exception {
		tap(at[0], at[1]);
	}

	/** A tap and the ticks until the tasks it queued have ended. */
	static void tap(int x, int y) throws Exception {
		TestEmulator.tap(x, y);
		settle();
		paint();
	}

	/** Ticks until no task has run for three ticks (a form's logic may queue one a tick after the tap). */
	static void settle() throws Exception {
		Field running = GameCanvas.class.getDeclaredField("runningTask");
		running.setAccessible(true);
		for (int i = 0, idle = 0; i < 1000 && idle < 3; i++) {
			GameCanvas.tick();
			// Any tick with a running task resets the idle count, so three ticks in a row must
			// pass with the slot empty; 1000 ticks is the upper limit.
			idle = running.get(null) == null ? idle + 1 : 0;
			if (idle == 0) {
				// Sleeping only while a task runs gives background work time to finish without
				// slowing idle ticks.
				Thread.sleep(2);
			}
		}
	}
}
