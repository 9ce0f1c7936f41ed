package me.gall.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import me.gall.game.httpstub.GameHttpServer;

/** The hub's version check against the stand-in of the game's HTTP server. */
public class VersionCheckTest {
	/** What the device was asked to open (platformRequest), as MicroEmulator tells it. */
	static volatile String opened;
	/**
	 * JUnit makes a new instance for each test, so this static flag keeps the listener from being
	 * added twice.
	 */
	static boolean listening;

	@Before
	public void hub() throws Exception {
		TestEmulator.bootToHub();
		FriendsTest.startServer();
		GameHttpServer.reset();
		GameCanvas.mainPanel.child().close();
		GameCanvas.mainPanel.msgText = -1;
		if (!listening) {
			listening = true;
			Message.addListener(new MessageListener() {
				public void showMessage(int level, String title, String text, Throwable e) {
					opened = text;
				}
			});
		}
		// Cleared after the listener is in place, so text from an earlier test cannot satisfy this
		// one.
		opened = null;
	}

	static void checkVersion() throws Exception {
		int[] r = GameCanvas.hubButtons[9];
		TestEmulator.tap(r[0] + 5, r[1] + 5);
		FriendsTest.finishTasks();
	}

	@Test
	public void onlyANewerVersionIsOfferedThroughThePlatform() throws Exception {
		Widget hub = GameCanvas.mainPanel;
		GameHttpServer.setLatestVersion(GameCanvas.GAME_VERSION);
		checkVersion();
		assertEquals(GameCanvas.MSG_UP_TO_DATE, hub.msgText);
		assertEquals(Widget.MSG_NOTICE, hub.msgType);
		TestEmulator.tap(GameCanvas.msgButtonRect(hub, 1)[0] + 5, 300);

		// A version one above the game's own makes the hub offer the update instead of the
		// up-to-date notice.
		GameHttpServer.setLatestVersion(GameCanvas.GAME_VERSION + 1);
		checkVersion();
		assertEquals(GameCanvas.MSG_UPDATE, hub.msgText);
		TestEmulator.tap(GameCanvas.msgButtonRect(hub, 1)[0] + 5, 300);
		// The platform request reaches the listener on another thread, so this waits up to 200
		// times 10 ms.
		for (int i = 0; i < 200 && opened == null; i++) {
			Thread.sleep(10);
		}
		assertTrue("" + opened, opened != null && opened.endsWith("http://updates.example/gameVersion.shtml"));
	}
}
