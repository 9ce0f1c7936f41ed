/*
 * Decides for BackgroundTask whether a caught non-reward error gets its notice dialog.
 */
package me.gall.game;

public interface ErrorFilter {
	public boolean shouldReport();
}
