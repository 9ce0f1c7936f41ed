/*
 * Runs a subclass's execute on whatever thread runs it, turns two reward exceptions and any other
 * Throwable into notice dialogs on the view, and then ends the LoadingScene callback.
 */
package me.gall.game;

import java.io.IOException;

import me.gall.sgt.ext.zsd.exception.NoRewardException;
import me.gall.sgt.ext.zsd.exception.RewardedException;

public abstract class BackgroundTask implements Runnable, Refreshable {
	/**
	 * Static, so every task shares it, and it keeps only the most recently caught non-reward
	 * error.
	 */
	public static Throwable lastError;
	private LoadingScene callback;
	protected Widget view;
	private ErrorFilter errorFilter;
	
	public BackgroundTask(Widget view) {
		this.view = view;
	}
	public BackgroundTask(Widget view, ErrorFilter errorFilter) {
		this.view = view;
		this.errorFilter = errorFilter;
	}
	public void setCallback(LoadingScene callback) {
		this.callback = callback;
	}
	/**
	 * Reward exceptions show their own dialog when a view exists; other errors are recorded in
	 * lastError and shown only if the filter allows and a view exists.
	 */
	public void run() {
		try {
			this.execute();
		} catch (NoRewardException e) {
			if (view != null) {
				view.setText(Widget.MSG_NOTICE,7616);
				view.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
			}
		} catch (RewardedException e) {
			if (view != null) {
				view.setText(Widget.MSG_NOTICE,7617);
				view.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			lastError = e;
			boolean report = true;
			if(errorFilter != null) {
				// Without a filter, every such error is shown.
				report = errorFilter.shouldReport();
			}
			if (view != null && report) {
				view.setText(Widget.MSG_NOTICE,7559);
				view.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
			} 
		}
		// Reached after success and after every caught outcome, so setCallback must be called
		// before run.
		callback.end();
	}
	public abstract void execute() throws IOException;
}
