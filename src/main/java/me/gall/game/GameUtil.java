package me.gall.game;

/**
 * Shared helpers that need no game state.
 */
public class GameUtil {
	/** The server's clock: this machine's time corrected by the offset found at log-in. */
	public static long serverTime() {
		// timeOffset is a Long that is unboxed here, so it must be set (at log-in) before the
		// first call, or the call throws.
		return System.currentTimeMillis() + com.game.online.service.SgpConnection.timeOffset.longValue();
	}

	// ---- features: images of the particle effects, clocks, random drops ----

	/** Loads an image resource (a PNG with no extension); null, with the error printed, when it fails. */
	public static javax.microedition.lcdui.Image loadImage(String name) {
		try {
			return javax.microedition.lcdui.Image.createImage(name);
		} catch (java.io.IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** A time span in milliseconds as "HH:MM:SS" (hours past 24 keep counting); 0 below zero. */
	public static String formatClock(long millis) {
		// Negative spans show as 00:00:00. Example: 90061000 ms is 90061 s, which shows as
		// 25:01:01.
		long seconds = millis < 0 ? 0 : millis / 1000;
		long hours = seconds / 3600;
		int minutes = (int) (seconds / 60 % 60);
		int secs = (int) (seconds % 60);
		return (hours < 10 ? "0" : "") + hours + (minutes < 10 ? ":0" : ":") + minutes + (secs < 10 ? ":0" : ":") + secs;
	}

	/**
	 * The key (itemInfo column 35) of an item drawn for a drop whose group only says "an item":
	 * the items for the hero's class (column 0 = class - 1) or for any class (4), weighted by their
	 * drop weight (column 10), as WonderlandPanel.rollDrops weighs a stage's drops. -1 when no item
	 * has weight.
	 */
	public static int rollDropItem() {
		int[][] items = GameCanvas.itemInfo;
		// Column 71 counts classes from 1, while item column 0 counts from 0, hence the - 1.
		int heroClass = GameCanvas.players[0].stats[71] - 1;
		int total = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i][0] == heroClass || items[i][0] == 4) {
				total += items[i][10];
			}
		}
		// The second pass subtracts weights in the same order the first pass summed them, so each
		// item's chance is its weight over total. With weights 3 and 1, rolls 0..2 give the first
		// item and 3 gives the second.
		int roll = GameCanvas.randomBetween(0, total);
		for (int i = 0; i < items.length; i++) {
			if (items[i][0] == heroClass || items[i][0] == 4) {
				if (roll < items[i][10]) {
					return items[i][35];
				}
				roll -= items[i][10];
			}
		}
		// Reached when total is 0, or when the roll is not below total.
		return -1;
	}
}
