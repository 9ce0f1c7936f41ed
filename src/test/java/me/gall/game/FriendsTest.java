/*
 * Tests the friends form and duels over the game's HTTP requests, served by GameHttpServer through
 * the JVM's HTTP proxy settings. Other players are simulated by fromDevice, which builds a
 * ServerRequest under another device id and runs it right away, so the server holds their
 * profiles, friend requests and news. Taps on the form queue request tasks; finishTasks queues a
 * marker behind them and ticks until it runs before the test asserts. The setup registers this
 * player's own profile with request 2 and clears the friend registry and the found, requested and
 * news lists. The last tests point the proxy port at a silent, a closed and an empty server to
 * check how requests fail, and check the request pool's release order.
 */
package me.gall.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;

import com.game.online.service.SgpConnection;

import me.gall.game.httpstub.GameHttpServer;
import me.gall.sgt.ext.zsd.exception.NoRewardException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Friends and duels from the hub's friends form, over the game's HTTP protocol (ServerRequest)
 * against the stand-in of its server. Other players are other device ids sending the game's own
 * requests.
 */
public class FriendsTest {
	/**
	 * Device ids of the two other players, B and C.
	 */
	static final String B = "860000000000002";
	static final String C = "860000000000003";

	@Before
	public void hub() throws Exception {
		TestEmulator.bootToHub();
		startServer();
		GameHttpServer.reset();
		GameCanvas.mainPanel.child().close();
		GameCanvas.mainPanel.msgText = -1;
		BattleStats.registry.removeAllElements();
		GameCanvas.friendRequests = null;
		GameCanvas.foundPlayers = null;
		GameCanvas.friendNews = null;
		// The device id is read once and then reused.
		if (GameCanvas.imei == null) {
			GameCanvas.readDeviceId();
		}
		// this player's profile is on the server (it goes with each request)
		fromDevice(GameCanvas.imei, 2, null);
	}

	/** The stand-in, with this JVM's HTTP pointed at it; a MIDlet of the tests' own for the loader's display. */
	static void startServer() throws Exception {
		GameHttpServer.startAsProxy();
		if (IMARPGAndroid.instance == null) {
			// The loader's display needs a MIDlet instance.
			IMARPGAndroid.instance = new IMARPGAndroid();
		}
	}

	/** Another device sends request type, with these players picked (request 15 or 17). */
	static void fromDevice(String pd, int type, String pickedKey) {
		String own = GameCanvas.imei;
		// One selected entry with the picked key serves as both the found list and the request
		// list, whichever the request type reads.
		BattleStats[] picked = { new BattleStats(pickedKey, "", 1, 1, false) };
		picked[0].selected = true;
		GameCanvas.foundPlayers = picked;
		GameCanvas.friendRequests = picked;
		// The device id is swapped only while the request is built, and restored before it runs.
		GameCanvas.imei = pd;
		ServerRequest r = new ServerRequest(type, 0);
		GameCanvas.imei = own;
		GameCanvas.serverRequests[type] = r;
		// The request runs synchronously on this thread, and must complete.
		r.run();
		GameCanvas.foundPlayers = null;
		GameCanvas.friendRequests = null;
		assertTrue(r.isCompleted());
	}

	/** B and this player are friends on the server: B asked, this player accepted. */
	static void befriend(String pd) {
		// B asks (15) with this player picked, then this player accepts (17) with B picked.
		fromDevice(pd, 15, GameCanvas.imei);
		fromDevice(GameCanvas.imei, 17, pd);
	}

	/** Runs the game until the queued tasks (the request and its handler) are done. */
	static void finishTasks() throws Exception {
		final boolean[] done = { false };
		// A marker task queued behind whatever is already queued; once it has run, the tasks
		// before it have run.
		GameCanvas.actionQueue.enqueue(new BackgroundTask(null) {
			public void execute() {
				done[0] = true;
			}
		});
		// At most 3000 ticks, 5 ms apart; the 20 ms sleep afterwards leaves room for the last
		// reply.
		for (int i = 0; i < 3000 && !done[0]; i++) {
			GameCanvas.tick();
			Thread.sleep(5);
		}
		assertTrue("the tasks end", done[0]);
		Thread.sleep(20);
	}

	static Widget openFriends() throws Exception {
		int[] r = GameCanvas.hubButtons[2];
		TestEmulator.tap(r[0] + 5, r[1] + 5);
		finishTasks();
		Widget w = GameCanvas.mainPanel.top();
		assertEquals(GameCanvas.FORM_FRIENDS, w.formId);
		return w;
	}

	static void tap(int[] r) {
		TestEmulator.tap(r[0] + 5, r[1] + 5);
	}

	static void tapRow(int i) {
		// Row i at x 30, 5 px below the top of the row.
		TestEmulator.tap(30, GameCanvas.FRIEND_ROW_Y + i * GameCanvas.FRIEND_ROW_H + 5);
	}

	@Test
	public void theFriendListIsTheServers() throws Exception {
		befriend(B);
		befriend(C);
		Widget w = openFriends();
		assertFalse(w.hasMessage());
		assertEquals(2, BattleStats.registry.size());
		assertNotNull(BattleStats.findByKey(B));
		// Each device sends the same profile built from this game, so C's title is this hero's
		// name.
		assertEquals("the name C sent", GameCanvas.players[0].actorName, BattleStats.findByKey(C).title);
	}

	@Test
	public void aPlayerFoundIsAskedToBeFriends() throws Exception {
		fromDevice(B, 2, null);
		Widget w = openFriends();
		// The third tab searches; its first button lists B, whose row is then asked with the
		// second button.
		tap(GameCanvas.friendTabRects[2]);
		tap(GameCanvas.friendButtonRects[0]);
		finishTasks();
		assertEquals(B, GameCanvas.foundPlayers[0].key);
		tapRow(0);
		tap(GameCanvas.friendButtonRects[1]);
		finishTasks();
		assertEquals(6858, w.msgText);
		// B hears of it with its news: a request (4001) from this player
		GameCanvas.pieces4001 = null;
		// B's news request (9) returns a request piece whose text starts with this player's id and
		// a comma.
		fromDevice(B, 9, null);
		assertTrue(GameCanvas.pieces4001[0].text.startsWith(GameCanvas.imei + ","));
		GameCanvas.pieces4001 = null;
	}

	@Test
	public void aRequestIsAccepted() throws Exception {
		fromDevice(B, 15, GameCanvas.imei);
		Widget w = openFriends();
		// The second tab lists requests; the second button accepts the one in row 0.
		tap(GameCanvas.friendTabRects[1]);
		assertEquals(B, GameCanvas.friendRequests[0].key);
		tapRow(0);
		tap(GameCanvas.friendButtonRects[1]);
		finishTasks();
		assertFalse(w.hasMessage());
		assertNull(GameCanvas.friendRequests);
		assertNotNull(BattleStats.findByKey(B));
		// on the server too: B's list has this player
		fromDevice(B, 18, null);
		assertEquals(GameCanvas.imei, BattleStats.collectSkillStats()[0].key);
	}

	@Test
	public void aFriendIsRemovedOnBothSides() throws Exception {
		befriend(B);
		Widget w = openFriends();
		tapRow(0);
		tap(GameCanvas.friendButtonRects[0]);
		finishTasks();
		assertEquals(6857, w.msgText);
		assertEquals(0, BattleStats.registry.size());
		GameCanvas.pieces4003 = null;
		fromDevice(B, 9, null);
		// The removal reaches B as a piece whose text is this player's id.
		assertEquals(GameCanvas.imei, GameCanvas.pieces4003[0].text);
		GameCanvas.pieces4003 = null;
	}

	@Test
	public void theFriendBoxOpensOnceAndIsSaved() throws Exception {
		befriend(B);
		Widget w = openFriends();
		tapRow(0);
		tap(GameCanvas.friendButtonRects[1]);
		int got = w.msgText;
		assertTrue("a reward message: " + got, got == 6607 || got == 6608 || got == 6643);
		// Taps OK at the second message button's x and y 300; opening the box again shows nothing.
		TestEmulator.tap(GameCanvas.msgButtonRect(w, 1)[0] + 5, 300);
		tap(GameCanvas.friendButtonRects[1]);
		assertFalse("the box opens once", w.hasMessage());
		// Clearing the registry and reading back the friend slot shows the claim was saved.
		BattleStats.registry.removeAllElements();
		GameCanvas.saveManager.applySlot(false, com.app.storage.SaveManager.FRIEND);
		assertTrue(BattleStats.findByKey(B).claimed);
	}

	@Test
	public void aDuelIsFoughtToTheEndAndSaved() throws Exception {
		befriend(B);
		openFriends();
		tapRow(0);
		// The third button starts a duel, in state 9 and game mode 4.
		tap(GameCanvas.friendButtonRects[2]);
		finishTasks();
		GameCanvas.tick();
		assertEquals(9, GameCanvas.state);
		assertEquals(4, GameCanvas.gameMode);
		assertTrue("the friend's team: " + GameCanvas.lineupUnits.length, GameCanvas.lineupUnits.length >= 2);
		for (int i = 0; i < 20000 && GameCanvas.state == 9; i++) {
			GameCanvas.tick();
		}
		assertEquals(22, GameCanvas.state);
		assertEquals(-1, GameCanvas.gameMode);
		BattleStats.registry.removeAllElements();
		GameCanvas.saveManager.applySlot(false, com.app.storage.SaveManager.FRIEND);
		assertTrue(BattleStats.findByKey(B).sent);
	}

	@Test
	public void aRequestWithNoAnswerShowsTheNetworkMessage() throws Exception {
		String port = System.getProperty("http.proxyPort");
		// A socket that is bound but never accepts takes the connection and never answers.
		ServerSocket silent = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		Long offset = SgpConnection.timeOffset;
		try {
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			int[] r = GameCanvas.hubButtons[2];
			TestEmulator.tap(r[0] + 5, r[1] + 5);
			Widget w = GameCanvas.mainPanel.top();
			// the server's clock runs on while no answer comes
			for (int i = 0; i < 200 && !w.hasMessage(); i++) {
				// Each tick moves the server clock 2000 ms forward, so the request's wait runs out
				// by server time; message 6846 must show within 200 ticks.
				SgpConnection.timeOffset = Long.valueOf(SgpConnection.timeOffset.longValue() + 2000);
				GameCanvas.tick();
				Thread.sleep(10);
			}
			assertEquals(6846, w.msgText);
		} finally {
			System.setProperty("http.proxyPort", port);
			silent.close();
			SgpConnection.timeOffset = offset;
			// The old port, the clock and the socket are put back before draining the queue, so
			// later tests are not affected.
			finishTasks();
		}
	}

	@Test
	public void aSendThatFailsOrAnEmptyReplyIsNoSuccess() throws Exception {
		String port = System.getProperty("http.proxyPort");
		ServerSocket closed = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// Closing the socket frees the port, so connecting there fails.
		closed.close();
		HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		empty.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// Status 200 with a length of -1 sends headers and no body.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		empty.start();
		try {
			// no server: the request is over at once, not left waiting for a reply
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
			// A request whose connection fails is not left active waiting for a reply.
			assertFalse(new ServerRequest(9, 0).active);
			// status 200 with no body
			System.setProperty("http.proxyPort", String.valueOf(empty.getAddress().getPort()));
			ServerRequest r = new ServerRequest(8, 0);
			r.run();
			assertFalse(r.isCompleted());
			assertFalse(r.isSuccessful());
		} finally {
			System.setProperty("http.proxyPort", port);
			empty.stop(0);
		}
	}

	@Test
	public void aTaskWithNoViewEndsOnARewardError() throws Exception {
		// A task with no view that throws NoRewardException; finishTasks passes only if the queue
		// still runs the marker after it.
		GameCanvas.actionQueue.enqueue(new BackgroundTask(null) {
			public void execute() {
				throw new NoRewardException("none left");
			}
		});
		finishTasks();
	}

	@Test
	public void pooledRequestsMayEndInAnyOrder() {
		int free = RequestTask.poolIndex;
		// Two tasks taken from the pool; releasing the first and taking again must not hand back
		// the second, which is still in use.
		RequestTask first = RequestTask.obtain(29, null);
		RequestTask second = RequestTask.obtain(29, null);
		first.release();
		RequestTask third = RequestTask.obtain(29, null);
		assertNotSame(second, third);
		second.release();
		third.release();
		// Releasing in any order brings the pool index back to where it started.
		assertEquals(free, RequestTask.poolIndex);
	}
}
