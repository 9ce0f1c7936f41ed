/*
 * Exercises GameCanvas's static loop and form state after TestEmulator has booted to the hub. A
 * BackgroundTask queued on actionQueue runs off the test thread when tick is called, and its
 * IOException becomes a message on the panel that queued it. A message box on a stacked form takes
 * the taps meant for the form's close icon until its button dismisses it. A confirm message
 * carries two buttons, and a form whose state is set to -1 closes on the next tick.
 */
package me.gall.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** The loop's task queue, the forms' taps and the message box. */
public class GameCanvasTest {
	@Before
	public void hub() throws Exception {
		TestEmulator.bootToHub();
		// Closes the form left open over the hub and clears the message id, so no box from an
		// earlier test takes these taps.
		GameCanvas.mainPanel.child().close();
		GameCanvas.mainPanel.msgText = -1;
	}

	@Test
	public void aQueuedTaskRunsOnAWorkerAndAFailureShowsItsMessage() throws Exception {
		final Thread[] ranOn = new Thread[1];
		GameCanvas.actionQueue.enqueue(new BackgroundTask(GameCanvas.mainPanel) {
			public void execute() throws IOException {
				ranOn[0] = Thread.currentThread();
				throw new IOException("no network");
			}
		});
		GameCanvas.tick();
		// Polls up to 200 times at 10 ms, about two seconds, because the task fails on another
		// thread and its message reaches the panel later.
		for (int i = 0; i < 200 && GameCanvas.messageOwner(GameCanvas.mainPanel) == null; i++) {
			Thread.sleep(10);
		}
		assertTrue(ranOn[0] != null && ranOn[0] != Thread.currentThread());
		assertEquals(7559, GameCanvas.mainPanel.msgText);
		Thread.sleep(50);
		GameCanvas.tick();
		assertNull(GameCanvas.messageOwner(GameCanvas.mainPanel.child()));
	}

	@Test
	public void aMessageBoxTakesTheTapsUntilItsButtonCloses() throws Exception {
		Widget page = GameCanvas.mainPanel;
		page.open(999, 0, 0, 320, 480, true);
		Widget top = GameCanvas.mainPanel.top();
		assertTrue(top != GameCanvas.mainPanel);
		top.setText(Widget.MSG_NOTICE, 7559);
		top.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
		top.setIcon(GameCanvas.buttonSprites[3]);
		int[] close = GameCanvas.closeRect(top);
		TestEmulator.tap(close[0] + 5, close[1] + 5);
		assertTrue("the box keeps the tap from the close icon", top.open);
		int[] ok = GameCanvas.msgButtonRect(top, 1);
		TestEmulator.tap(ok[0] + 5, ok[1] + 5);
		assertFalse(top.hasMessage());
		TestEmulator.tap(close[0] + 5, close[1] + 5);
		assertFalse(top.open);
		assertSame(GameCanvas.mainPanel, GameCanvas.mainPanel.top());
	}

	@Test
	public void aQuestionHasTwoButtonsAndAFormClosesItselfWithStateMinusOne() throws Exception {
		Widget top = GameCanvas.mainPanel;
		top.open(999, 0, 0, 320, 480, false);
		top = top.top();
		top.setText(Widget.MSG_CONFIRM, 7143);
		top.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
		assertEquals(GameCanvas.buttonSprites[1], top.msgButtons[2]);
		int[] no = GameCanvas.msgButtonRect(top, 2);
		TestEmulator.tap(no[0] + 5, no[1] + 5);
		assertFalse(top.hasMessage());
		top.state = -1;
		GameCanvas.tick();
		assertFalse(top.open);
	}
}
