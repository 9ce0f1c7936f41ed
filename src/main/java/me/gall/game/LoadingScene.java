package me.gall.game;

/**
 * Told by a BackgroundTask when its run is over, whatever the outcome.
 */
public interface LoadingScene {
	/**
	 * Called on failure as well as on success, so it does not mean the task worked.
	 */
	void end();
}
