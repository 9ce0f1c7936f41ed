/*
 * Tests the hub's check-in form through MailTest's tap, settle and gold helpers: the two reward
 * panels, the grant and its save, refusal of a second check-in the same day, and how the streak
 * grows or starts again. Server days are set by moving a private clock offset by reflection to
 * local noon of a day far ahead of today. Each test uses its own range of days, so the server's
 * record of one test never falls on the same day as the other's. The teardown sets the offset back
 * to 0.
 */
package me.gall.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.app.storage.SaveManager;
import com.game.online.service.CheckinState;
import com.game.online.service.SgpConnection;

/** The check-in form from the hub: the two reward panels, the check-in, its grant and the streak. */
public class CheckinTest {
	/**
	 * Screen points as {x, y}: the hub's check-in button, the form's check-in button and the
	 * message box's OK.
	 */
	static final int[] CHECKIN = { 87, 258 }, CHECK_IN = { 160, 432 }, OK = { 160, 310 };
	/**
	 * One day in milliseconds, 86,400,000.
	 */
	static final long DAY = 24 * 3600000L;

	@Before
	public void hub() throws Exception {
		TestEmulator.bootToHub();
		GameCanvas.mainPanel.resetChildren();
		GameCanvas.mainPanel.setText(0, -1);
		MailTest.settle();
	}

	@After
	public void clockBack() throws Exception {
		setServerDay(-1);
	}

	@Test
	public void aCheckInGrantsAndSavesTheStreakGrowsByOneAndASecondTheSameDayIsRefused() throws Exception {
		setServerDay(3000); // after the days of the other test, which may run first
		Widget form = open();
		int streak = CheckinState.continuousCheckinCount;
		assertFalse(CheckinState.checkedInToday);
		// Item 0 of the form's list holds the daily prizes, item 1 the streak prizes, whose count
		// is the day the next check-in would make.
		RewardPanel daily = (RewardPanel) form.view.getModel().items.get(0);
		RewardPanel today = (RewardPanel) form.view.getModel().items.get(1);
		assertEquals(CheckinState.dailyPrizes, daily.getItems());
		assertEquals(CheckinState.streakPrizes, today.getItems());
		assertEquals(streak + 1, today.count.intValue());

		int gold = MailTest.gold();
		MailTest.tap(CHECK_IN);
		assertEquals(7567, form.msgText);
		assertEquals(streak + 1, CheckinState.continuousCheckinCount);
		assertTrue(CheckinState.checkedInToday);
		int granted = MailTest.gold();
		assertTrue(granted > gold);
		// The gold label is overwritten with 0 and the player slot is read back from the save, so
		// the granted gold must have been written to it.
		GameCanvas.players[0].labels[0] = GameCanvas.numberText(0);
		GameCanvas.saveManager.applySlot(false, SaveManager.PLAYER_TEAM_VALUE);
		assertEquals("the gold was saved", granted, MailTest.gold());

		MailTest.tap(OK);
		// A second check-in the same day gives message 7565 and changes neither the streak nor the
		// gold.
		MailTest.tap(CHECK_IN);
		assertEquals(7565, form.msgText);
		assertEquals(streak + 1, CheckinState.continuousCheckinCount);
		assertEquals(granted, MailTest.gold());

		// The form is closed and reopened on the next day so its state is read from the server
		// again; the streak is kept, and today is not yet checked in.
		setServerDay(3001);
		form.close();
		form = open();
		assertEquals(streak + 1, CheckinState.continuousCheckinCount);
		assertFalse(CheckinState.checkedInToday);
		MailTest.tap(CHECK_IN);
		assertEquals(streak + 2, CheckinState.continuousCheckinCount);
	}

	@Test
	public void aDoubleDayGrantsTheStreakPrizesTwiceAndAMissedDayStartsAgainAtOne() throws Exception {
		setServerDay(2000);
		Widget form = open();
		int tokens = 0;
		// Days 2000, 2001 and 2002 in a row with the form left open; the token count is read
		// before each check-in, so after the loop it is compared with the count from just before
		// day 3.
		for (int day = 1; day <= 3; day++) {
			setServerDay(2000 + day - 1);
			tokens = tokens();
			MailTest.tap(CHECK_IN);
			assertEquals(day, CheckinState.continuousCheckinCount);
			MailTest.tap(OK);
		}
		assertEquals("day 3 doubles the 5 tokens", tokens + 10, tokens());

		// Day 2003 is skipped; on reopening, the streak is 0 and the streak panel shows day 1.
		setServerDay(2004);
		form.close();
		form = open();
		assertEquals(0, CheckinState.continuousCheckinCount);
		assertEquals(1, ((RewardPanel) form.view.getModel().items.get(1)).count.intValue());
		MailTest.tap(CHECK_IN);
		assertEquals(1, CheckinState.continuousCheckinCount);
	}

	/** The hub's Check-in button; the form's list is made once the state is in. */
	static Widget open() throws Exception {
		MailTest.tap(CHECKIN);
		Widget form = GameCanvas.mainPanel.children[0];
		assertEquals(GameConstants.FORM_CHECKIN, form.formId);
		MailTest.settle();
		assertTrue(form.view != null);
		return form;
	}

	static int tokens() {
		// Tokens are the hero's second label, read as a number.
		return GameCanvas.parseIntOrZero(GameCanvas.players[0].labels[1]);
	}

	/** Moves the server's clock to noon of the day that many days from today (-1: its own time), and the game's with it. */
	static void setServerDay(int days) throws Exception {
		Field offset = Class.forName("me.gall.verdandi.impl.LocalServer").getDeclaredField("clockOffset");
		offset.setAccessible(true);
		long now = System.currentTimeMillis();
		// Local noon: the zone offset is added so integer division by DAY floors to local
		// midnight; the days and half a day are then added.
		long noon = (now + TimeZone.getDefault().getOffset(now)) / DAY * DAY + days * DAY + DAY / 2;
		// Removing the zone offset at that noon turns it back into UTC milliseconds, and
		// subtracting now gives the offset; a negative days value gives 0, the server's own time.
		offset.setLong(null, days < 0 ? 0 : noon - TimeZone.getDefault().getOffset(noon) - now);
		SgpConnection.syncServerTime();
	}
}
