package me.gall.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator with no display, as the README's start command does. The
 * game's classes are then those of the MIDlet's class loader, so they are read by reflection.
 */
public class GameStartTest {
	private Class<?> canvasClass;

	private Object get(String field) throws Exception {
		Field f = canvasClass.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	private void waitFor(String field, Object value) throws Exception {
		for (int i = 0; i < 400 && !value.equals(get(field)); i++) {
			Thread.sleep(25);
		}
		assertEquals(field, value, get(field));
	}

	private void tap(Object canvas, int x, int y) throws Exception {
		for (String name : new String[] { "pointerPressed", "pointerReleased" }) {
			Method m = canvasClass.getDeclaredMethod(name, int.class, int.class);
			m.setAccessible(true);
			m.invoke(canvas, x, y);
			Thread.sleep(120);
		}
	}

	@Test(timeout = 60000)
	public void bootsToTheTitleAndATapShowsTheHubThenPauseAndResumeGoOn() throws Exception {
		File home = Files.createTempDirectory("imarpg-home").toFile();
		System.setProperty("user.home", home.getPath());
		Headless.main(new String[] { "--resizableDevice", "320", "480", "me.gall.game.IMARPGAndroid" });
		MIDlet midlet = null;
		for (int i = 0; i < 400 && midlet == null; i++) {
			Thread.sleep(25);
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		canvasClass = midlet.getClass().getClassLoader().loadClass("me.gall.game.GameCanvas");
		waitFor("currentMode2", 4);
		Field game = midlet.getClass().getDeclaredField("game");
		game.setAccessible(true);
		Object canvas = game.get(null);
		tap(canvas, 160, 400);
		waitFor("currentMode2", 5);
		Object hub = get("mainPanel");
		Field formId = hub.getClass().getDeclaredField("formId");
		formId.setAccessible(true);
		assertEquals(1, formId.getInt(hub));

		Method pause = midlet.getClass().getMethod("pauseApp");
		pause.invoke(midlet);
		long ticks = (Long) get("tickCount");
		Method start = midlet.getClass().getMethod("startApp");
		start.invoke(midlet);
		waitFor("paused3", Boolean.FALSE);
		Thread.sleep(200);
		assertTrue((Long) get("tickCount") > ticks);
		assertEquals(5, get("currentMode2"));
		assertTrue(get("mainPanel") == hub);
	}
}
