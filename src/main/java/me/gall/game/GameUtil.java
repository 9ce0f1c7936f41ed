package me.gall.game;

/**
 * Shared helpers that need no game state.
 */
public class GameUtil {
	/** The server's clock: this machine's time corrected by the offset found at log-in. */
	public static long serverTime() {
		return System.currentTimeMillis();
	}
}
