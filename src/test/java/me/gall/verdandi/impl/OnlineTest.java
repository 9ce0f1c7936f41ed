package me.gall.verdandi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import me.gall.game.EventLogger;
import me.gall.game.GameCanvas;
import me.gall.game.GameConstants;
import me.gall.game.GameUtil;
import me.gall.game.TestEmulator;
import me.gall.game.Widget;
import me.gall.sgp.sdk.entity.app.Announcement;
import me.gall.sgp.sdk.entity.app.Save;
import me.gall.sgp.sdk.entity.app.SgpPlayer;

import org.junit.Before;
import org.junit.Test;

import com.game.online.service.AnnouncementManager;
import com.game.online.service.PlayerSession;
import com.game.online.service.SgpConnection;

/**
 * The online jobs from the hub: log-in at boot, the announcement, the online reward, the event
 * log, and the network off. The game's members that a test outside its package cannot reach (the
 * tick, the running task, a form's id and message) are read by reflection.
 */
public class OnlineTest {
	/** Centres of the hub buttons Announcement and Online reward. */
	static final int[] ANNOUNCEMENT = { 232, 258 }, REWARD = { 232, 328 };

	@Before
	public void toTheHub() throws Exception {
		TestEmulator.bootToHub();
		// Clears the forms and the message an earlier test left, then lets any queued task end.
		GameCanvas.mainPanel.resetChildren();
		GameCanvas.mainPanel.setText(0, -1);
		settle();
	}

	@Test
	public void logInAtBootCreatesThePlayerOnceFindsItOnTheNextStartAndSetsTheServerTime() throws Exception {
		// Kept so finally can put it back, along with the other server settings.
		LocalServer before = LocalServer.instance;
		File state = File.createTempFile("sgp-server", ".json");
		// Only a unique path is wanted; no file is there, so the server starts empty.
		state.delete();
		LocalServer.stateFile = state;
		LocalServer.clockOffset = 5 * LocalServer.HOUR;
		try {
			// on a new server another device's player comes first, so that a server that forgot
			// would give this device's player another id on the next start
			LocalServer.instance = null;
			LocalServer.get().createPlayer(LocalServer.get().register("860000000000001"), new SgpPlayer());
			LocalServer.get().store();
			SgpPlayer created = start();
			assertEquals(GameCanvas.imei, created.getCustomId());
			// Within 2000 ms, to allow for the time the start and this check take.
			assertEquals(5 * LocalServer.HOUR, GameUtil.serverTime() - System.currentTimeMillis(), 2000);
			// Dropped so the second start runs on a new instance; the same id can then only come
			// from the state file.
			LocalServer.instance = null;
			SgpPlayer found = start();
			assertEquals(created.getId(), found.getId());
			assertEquals(1, SgpConnection.sgpApi.getAllPlayers().length);
		} finally {
			LocalServer.clockOffset = 0;
			LocalServer.stateFile = null;
			state.delete();
			LocalServer.instance = before;
			// Starts again on the restored server, so later tests have its player.
			start();
		}
	}

	@Test
	public void theAnnouncementShowsItsTitleAndText() throws Exception {
		tap(ANNOUNCEMENT);
		Widget form = GameCanvas.mainPanel.children[0];
		assertEquals(GameConstants.FORM_NOTICE, get(form, "formId"));
		tick(); // the list is made once the announcement is in
		final StringBuffer shown = new StringBuffer();
		// Only getFont and the calls that draw text do anything; the drawn strings are gathered in
		// order.
		form.view.draw(new Graphics() {
			public Font getFont() {
				return Font.getDefaultFont();
			}

			public void setClip(int x, int y, int w, int h) {
			}

			public void setColor(int rgb) {
			}

			public int getColor() {
				return 0;
			}

			public void drawString(String s, int x, int y, int anchor) {
				shown.append(s);
			}
		});
		Announcement a = SgpConnection.sgpApi.getAnnouncementByType(AnnouncementManager.TYPE_NOTICE);
		// Whitespace is dropped on both sides, and tags from the title, so only the drawn
		// characters are compared.
		String text = shown.toString().replaceAll("\\s", "");
		assertTrue(text, text.startsWith(a.getTitle().replaceAll("<[^>]*>|\\s", "")));
		assertTrue(text, text.endsWith(a.getContent().replaceAll("\\s", "")));
	}

	@Test
	public void theOnlineRewardIsGrantedOnceAPeriodAndRefusedTheSecondTime() throws Exception {
		// Cleared so that the first tap is the first claim of the period.
		LocalServer.get().rewardClaims.clear();
		int gold = GameCanvas.parseIntOrZero(GameCanvas.players[0].labels[0]);
		tap(REWARD);
		assertEquals(7618, get(GameCanvas.mainPanel, "msgText"));
		assertNotNull(get(GameCanvas.mainPanel, "msgDetail"));
		int granted = GameCanvas.parseIntOrZero(GameCanvas.players[0].labels[0]);
		assertTrue(granted > gold);

		// The first message is cleared before the second tap.
		GameCanvas.mainPanel.setText(0, -1);
		tap(REWARD);
		// The refusal gives another message, and the gold stays where the grant left it.
		assertEquals(7617, get(GameCanvas.mainPanel, "msgText"));
		assertEquals(granted, GameCanvas.parseIntOrZero(GameCanvas.players[0].labels[0]));
	}

	@Test
	public void anEventIsLoggedWithThePropertiesTheBootGaveTheLogger() throws Exception {
		EventLogger.sendEvent("Finish_Limit");
		String line = (String) Logger.events.get(Logger.events.size() - 1);
		// the three first lines of /res after its header: app, channel, version
		assertTrue(line, line.startsWith("local 1 1.0 "));
		assertTrue(line, line.endsWith(" Finish_Limit"));
	}

	@Test
	public void withTheNetworkOffCheckOnlineShowsItsMessage() throws Exception {
		System.setProperty("imarpg.network", "false");
		// The property is read here, so this call is repeated after it is cleared.
		GameCanvas.checkNetworkReady();
		try {
			tap(ANNOUNCEMENT);
			assertEquals(6846, get(GameCanvas.mainPanel, "msgText"));
			// No form opened: either the hub has no children or its first child is closed.
			assertTrue(GameCanvas.mainPanel.children == null || !(Boolean) get(GameCanvas.mainPanel.children[0], "open"));
		} finally {
			System.clearProperty("imarpg.network");
			GameCanvas.checkNetworkReady();
		}
	}

	/** A start of the game: its boot's online step, with no player yet. */
	static SgpPlayer start() throws Exception {
		PlayerSession.player = null;
		// Phase 2 makes the one tick run the boot's online step; phase 5 then puts the game back
		// at the hub.
		GameCanvas.bootPhase = 2;
		tick();
		GameCanvas.bootPhase = 5;
		settle();
		return PlayerSession.player;
	}

	/** A tap on the hub and the ticks until the tasks it queued have ended. */
	static void tap(int[] at) throws Exception {
		TestEmulator.tap(at[0], at[1]);
		settle();
	}

	static void tick() throws Exception {
		Method tick = GameCanvas.class.getDeclaredMethod("tick");
		tick.setAccessible(true);
		tick.invoke(null);
	}

	/**
	 * Unlike TestEmulator.settle, this checks before ticking, so it returns without a tick when
	 * nothing is queued. It tries up to 500 rounds of 10 ms.
	 */
	static void settle() throws Exception {
		Field running = GameCanvas.class.getDeclaredField("runningTask");
		running.setAccessible(true);
		Field tasks = GameCanvas.TaskQueue.class.getDeclaredField("tasks");
		tasks.setAccessible(true);
		for (int i = 0; i < 500; i++) {
			if (running.get(null) == null && ((Vector) tasks.get(GameCanvas.actionQueue)).isEmpty()) {
				return;
			}
			tick();
			Thread.sleep(10);
		}
		fail("the queued tasks did not end");
	}

	static Object get(Object o, String field) throws Exception {
		// getDeclaredField finds only fields of the object's own class, not inherited ones.
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(o);
	}
}
