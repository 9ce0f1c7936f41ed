/*
 * Runs pooled HTTP requests, one request type per task, on whichever thread calls run. run builds
 * the URL and body in buildRequest, then reads a 200 reply in fetchResponse. handleResponse mostly
 * feeds that reply to ConfigLoader.parseConfig, and failures go to onError, which shows a notice
 * on the owning widget. Every path through run ends in release, which clears the task and returns
 * it to the pool. initPool must run before obtain.
 */
package me.gall.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.app.storage.SaveManager;

final class RequestTask implements Runnable, GameConstants {
	static final int POOL_SIZE = 10;
	static RequestTask[] taskPool;
	/**
	 * Points at the next free slot; obtain() moves it down and release() moves it up and puts the
	 * released task in that slot, so tasks may end in any order.
	 */
	static int poolIndex = POOL_SIZE - 1;
	static javax.microedition.lcdui.Image loadingImage;
	static Sprite loadingSprite;

	// Takes a pooled task, or null when the pool is exhausted
	static synchronized RequestTask obtain(int requestType, Widget owner) {
		RequestTask task = null;
		if (poolIndex < 0 || poolIndex >= POOL_SIZE) {
			task = null;
		} else {
			task = taskPool[poolIndex];
			task.requestType = requestType;
			task.owner = owner;
			poolIndex--;
		}
		return task;
	}

	/**
	 * The loading image and sprite are created once and shared with GameCanvas; if the image fails
	 * to load, the exception is ignored and the pool is still filled.
	 */
	static void initPool() {
		try {
			if (GameCanvas.loadingImage == null) {
				GameCanvas.loadingImage = javax.microedition.lcdui.Image.createImage("/loading");
				GameCanvas.loadingSprite = new Sprite(13, 13, 0,
						GameCanvas.loadingImage, true);
			}
			loadingImage = GameCanvas.loadingImage;
			loadingSprite = GameCanvas.loadingSprite;
			loadingSprite.setAnchor(160, 240);
		} catch (IOException e) {
		}
		taskPool = new RequestTask[POOL_SIZE];
		for (int i = 0; i < taskPool.length; i++) {
			taskPool[i] = new RequestTask();
		}
	}

	/**
	 * Null when the request has no widget to report to; run and onError check for that.
	 */
	Widget owner;
	HttpConnection connection;
	int responseCode;
	String response;

	int requestType;

	/**
	 * Types 29, 17, 33 and 30 post key=value pairs joined by & to GameCanvas.serverUrl; type 32
	 * builds a GET URL from the value stored under key "1" in the /res text resource.
	 */
	void buildRequest() throws IOException {
		String requestUrl = "";
		String postData = "";
		switch (requestType) {
		case 29:
			requestUrl = GameCanvas.serverUrl;
			postData = "";
			postData += "id=180";
			postData += "&pd=" + GameCanvas.imei;
			postData += "&ver=" + GameCanvas.newestVersion;
			break;
		case 17:
			requestUrl = GameCanvas.serverUrl;
			postData = "";
			postData += "id=122";
			postData += "&pd=" + GameCanvas.imei;
			postData += "&obj="
					+ ConfigLoader.equipsJson(GameCanvas.players);
			StringBuffer ids = new StringBuffer();
			// Before the friend list has loaded, every registry key is sent; afterwards only keys
			// of selected friend requests are sent.
			if (!GameCanvas.friendsLoaded) {
				for (int i = 0; i < BattleStats.registry.size(); i++) {
					ids.append(
							((BattleStats) BattleStats.registry.elementAt(i)).key
									+ ",");
				}
			} else {
				for (int i = 0; i < GameCanvas.friendRequests.length; i++) {
					if (GameCanvas.friendRequests[i].selected == true) {
						ids.append(GameCanvas.friendRequests[i].key + ",");
					}
				}
			}
			// Drops the trailing comma; if no key was appended, deleteCharAt(-1) throws, and run
			// reports that through onError.
			ids.deleteCharAt(ids.length() - 1);
			postData += "&cid=" + ids;
			break;
		case 33:
			requestUrl = GameCanvas.serverUrl;
			postData = "";
			postData += "id=101";
			postData += "&pd=" + GameCanvas.imei;
			postData += "&obj="
					+ ConfigLoader.equipsJson(GameCanvas.players);
			postData += "&tid="
					+ Long.toString(GameUtil.serverTime() / 1000);
			break;
		case 30:
			requestUrl = GameCanvas.serverUrl;
			postData = "";
			postData += "id=181";
			postData += "&pd=" + GameCanvas.imei;
			postData += "&cid=" + GameCanvas.pendingCode;
			postData += "&con=" + GameCanvas.pendingText;
			break;
		case 32:
			TextResource res = new TextResource();
			res.loadFromFile("/res");
			requestUrl = res.lookup("1", " ");
			requestUrl = "http://gateway.example/api/forward?pid="
					+ GameCanvas.imei + "&app=zsd" + requestUrl;
			break;
		}
		switch (requestType) {
		case 8:
		case 32:
			// Mode 3 is Connector.READ_WRITE, and the last argument asks for timeout exceptions.
			connection = (HttpConnection) Connector.open(requestUrl,
					3, true);
			connection.setRequestMethod("GET");
			break;
		default:
			connection = (HttpConnection) Connector.open(requestUrl,
					3, true);
			connection.setRequestMethod("POST");
			// The POST body is written as UTF-8 bytes and its stream closed before the response
			// code is read.
			DataOutputStream output = connection.openDataOutputStream();
			output.write(postData.getBytes("UTF-8"));
			output.flush();
			output.close();
			break;
		}
	}

        // Handle request response and execute relevant actions
	void handleResponse() {
		// When the owner asked to wait, the reply is held here until the owner notifies, before
		// any state changes.
		if (owner != null) {
			if (owner.waitRequested) {
				waitForOwner();
			}
		}
		switch (requestType) {
		case 1:
			ConfigLoader.parseConfig(response, 0);
			GameCanvas.clearPlayerRecords();
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			ConfigLoader.parseConfig(response, 0);
			break;
		case 9:
			ConfigLoader.parseConfig(response, 0);
			GameCanvas.countAndAllocate();
			GameCanvas.flushPieces();
			GameCanvas.clearTables();
			break;
		case 10:
		case 11:
			// An empty JSON object is replaced by GameCanvas.timeoutReply, passing 0 for type 10
			// and 1 for type 11.
			if (response.equals("{}")) {
				response = GameCanvas.timeoutReply(requestType - 10,
						requestType);
			}
			ConfigLoader.parseConfig(response, 0);
			break;
		case 14:
			ConfigLoader.parseConfig(response, 0);
			break;
		case 17:
			if (!response.equals("{}") && GameCanvas.friendsLoaded) {
				ConfigLoader.parseConfig(response, 0);
				GameCanvas.countAndAllocate();
				GameCanvas.flushPieces();
				GameCanvas.clearTables();
			}
			// The first type-17 reply only sets the flag and never parses the response, so later
			// calls send selected bundle keys instead of the whole friend list.
			if (!GameCanvas.friendsLoaded) {
				GameCanvas.friendsLoaded = true;
				GameCanvas.saveManager.applySlot(true, SaveManager.OTHER);
			}
			break;
		case 18:
			ConfigLoader.parseConfig(response, 0);
			break;
		case 19:
			if (!response.equals("{}")) {
				ConfigLoader.parseConfig(response, 0);
			}
			break;
		case 20:
		case 31:
			ConfigLoader.parseConfig(response, 0);
			break;
		case 29:
			ConfigLoader.parseConfig(response, 0);
			break;
		case 30:
			// Type 30 never parses the reply; only pending code 2000 applies a payload and saves.
			if (2000 == GameCanvas.pendingCode) {
				GameCanvas.applyPayload(
						GameCanvas.indexOfValue(830150, GameCanvas.itemInfo,
								35), 5, -1, null);
				GameCanvas.saveManager.applySlot(true, SaveManager.ENTITY_MISC);
				GameCanvas.historyBuffer = new StringBuffer();
				owner.child().focusIndex = -1;
			}
			break;
		case 32:
			ConfigLoader.parseConfig(response, 0);
			break;
		}
		
	}

        // Handle connection error response
	void onError() {
		// A failed type-32 lookup while the network is on falls back to a fixed server URL, so the
		// next request has one to use.
		if (requestType == 32
				&& (GameCanvas.serverUrl == null || (!GameCanvas.serverUrl
						.equals("http://game.example/rpg1.shtml")))
				&& GameCanvas.isNetworkEnabled()) {
			GameCanvas.serverUrl = "http://game.example/rpg1.shtml";
		}
		if (owner != null) {
			if (owner.waitRequested) {
				waitForOwner();
			}
			owner.setText(Widget.MSG_NOTICE, 6846);
			owner.show(-1, GameCanvas.buttonSprites[0],
					GameCanvas.buttonSprites[1]);
		}
	}

        // Release the request resources
	void release() {
		this.requestType = -1;
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		connection = null;
		responseCode = 0;
		response = null;
		owner = null;
		// Hands the slot back with this task in it, whichever task was taken last.
		synchronized (RequestTask.class) {
			taskPool[++poolIndex] = this;
		}
	}

	/**
	 * The first two failure paths call release themselves, since they return before the try whose
	 * finally releases.
	 */
	@Override
	public void run() {
		if (owner != null) {
			owner.showStatus(119);
			owner.showLoading();
		}
		if (!GameCanvas.isNetworkEnabled()) {
			onError();
			release();
			return;
		}
		// Without a known server URL, a type-32 lookup runs first on this thread; if it still
		// leaves serverUrl null, the request fails.
		if (GameCanvas.serverUrl == null && this.requestType != 32) {
			GameCanvas.runRequest(32, null, true);
			if (GameCanvas.serverUrl == null) {
				onError();
				release();
				return;
			}
		}
		try {
			buildRequest();
			fetchResponse();
		} catch (Exception e) {
			e.printStackTrace();
			onError();
		} finally {
			release();
		}
	}

        // Fetch the response from the server
	void fetchResponse() throws IOException {
		// Only status 200 is read; handleResponse runs inside run's try, so an exception while
		// parsing also ends in onError.
		responseCode = connection.getResponseCode();
		if (responseCode == 200) {
			GameCanvas.errorMessage = connection.getResponseMessage();
			DataInputStream streamIn = connection.openDataInputStream();
			response = GameCanvas.readText(streamIn, requestType);
			streamIn.close();
			handleResponse();
		} else {
			onError();
		}
	}

        // Wait until the owner notifies this task
	void waitForOwner() {
		// Blocks this request thread on the owner's monitor until something notifies it; an
		// interrupt just lets it continue.
		synchronized (owner) {
			try {
				owner.waitState = 1;
				owner.wait();
			} catch (InterruptedException e) {
			}
		}
	}

}
