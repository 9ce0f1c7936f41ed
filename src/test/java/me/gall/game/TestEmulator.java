package me.gall.game;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test run in MicroEmulator with no display, as the README's start
 * command does; that also gives the tests' own copies of the game classes a device to draw on.
 */
public final class TestEmulator {
	/**
	 * Set once per JVM; start() is synchronized so two first calls at the same time still boot the
	 * emulator only once.
	 */
	private static MIDlet midlet;

	public static synchronized MIDlet start() throws Exception {
		if (midlet == null) {
			File home = Files.createTempDirectory("imarpg-home").toFile();
			System.setProperty("user.home", home.getPath());
			System.setProperty("filemanager.dir", new File(home, "files").getPath());
			// the game in the emulator stays off line, so that only the tests' copy of the game
			// keeps the online stand-in's file
			System.setProperty("imarpg.network", "false");
			Headless.main(new String[] { "--resizableDevice", "320", "480", "me.gall.game.IMARPGAndroid" });
			// Waits up to 400 × 25 ms = 10 s for the MIDlet; if none appears, midlet stays null
			// and the field lookup below throws.
			for (int i = 0; i < 400 && midlet == null; i++) {
				Thread.sleep(25);
				midlet = MIDletBridge.getCurrentMIDlet();
			}
			// the game's own boot (log-in included) is over before a test uses the same folders
			java.lang.reflect.Field mode = midlet.getClass().getClassLoader()
					.loadClass("me.gall.game.GameCanvas").getDeclaredField("bootPhase");
			// The field comes through the MIDlet's class loader, so this is the emulator's copy of
			// GameCanvas, not the tests'. It waits up to 1200 × 25 ms = 30 s, then goes on even
			// below phase 4.
			for (int i = 0; i < 1200 && mode.getInt(null) < 4; i++) {
				Thread.sleep(25);
			}
			System.clearProperty("imarpg.network");
		}
		return midlet;
	}

	/** Boots the tests' own copy of the game to its hub, without the game thread. */
	public static void bootToHub() throws Exception {
		start();
		// Later calls do nothing; phase 5 is set here rather than reached by a tick.
		if (GameCanvas.bootPhase < 5) {
			while (GameCanvas.bootPhase < 4) {
				GameCanvas.tick();
			}
			GameCanvas.bootPhase = 5;
		}
	}

	private static GameCanvas canvas;

	/** A tap at (x, y) and the tick that handles it. */
	public static void tap(int x, int y) {
		// One canvas, made on the first tap, serves every later tap.
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
		GameCanvas.tick();
	}

	/** Steps the game until the queued tasks have ended, and once more so the form sees what they did. */
	public static void settle(Runnable step) throws Exception {
		java.lang.reflect.Field running = GameCanvas.class.getDeclaredField("runningTask");
		running.setAccessible(true);
		java.lang.reflect.Field tasks = GameCanvas.TaskQueue.class.getDeclaredField("tasks");
		tasks.setAccessible(true);
		// At most 500 rounds with 10 ms sleeps. Idleness is checked after each step, so the step
		// always runs at least twice.
		for (int i = 0; i < 500; i++) {
			step.run();
			if (running.get(null) == null && ((java.util.Vector) tasks.get(GameCanvas.actionQueue)).isEmpty()) {
				step.run();
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the queued tasks did not end");
	}

	/** settle with a plain tick as the step. */
	public static void settle() throws Exception {
		settle(new Runnable() {
			public void run() {
				GameCanvas.tick();
			}
		});
	}
}
