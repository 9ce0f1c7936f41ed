/*
 * Starts the MIDlet under TestEmulator and reads GameCanvas's static fields by reflection, because
 * the MIDlet's class loader holds its own copy of the class. Boot must reach bootPhase 4. A press
 * and a release at 160,400 must then move it to 5, with form 1 as mainPanel. A pauseApp then
 * startApp pair must resume tickCount without repeating the boot or replacing the hub.
 */
package me.gall.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The MIDlet as MicroEmulator runs it. Its classes are those of the MIDlet's class loader, so
 * they are read by reflection.
 */
public class GameStartTest {
	private Class<?> canvasClass;

	private Object get(String field) throws Exception {
		Field f = canvasClass.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	private void waitFor(String field, Object value) throws Exception {
		// Polls up to 400 times at 25 ms, ten seconds in all, and compares with equals so that
		// boxed Integer and Boolean values match; the closing assertEquals names the field if the
		// value never arrives.
		for (int i = 0; i < 400 && !value.equals(get(field)); i++) {
			Thread.sleep(25);
		}
		assertEquals(field, value, get(field));
	}

	@Test(timeout = 60000)
	public void bootsToTheTitleAndATapShowsTheHubThenPauseAndResumeGoOn() throws Exception {
		MIDlet midlet = TestEmulator.start();
		canvasClass = midlet.getClass().getClassLoader().loadClass("me.gall.game.GameCanvas");
		waitFor("bootPhase", 4);
		Field game = midlet.getClass().getDeclaredField("game");
		game.setAccessible(true);
		Object canvas = game.get(null);
		for (String name : new String[] { "pointerPressed", "pointerReleased" }) {
			Method m = canvasClass.getDeclaredMethod(name, int.class, int.class);
			m.setAccessible(true);
			m.invoke(canvas, 160, 400);
			Thread.sleep(120);
		}
		waitFor("bootPhase", 5);
		Object hub = get("mainPanel");
		Field formId = hub.getClass().getDeclaredField("formId");
		formId.setAccessible(true);
		assertEquals(1, formId.getInt(hub));

		midlet.getClass().getMethod("pauseApp").invoke(midlet);
		long ticks = (Long) get("tickCount");
		midlet.getClass().getMethod("startApp").invoke(midlet);
		waitFor("appPaused", Boolean.FALSE);
		Thread.sleep(200);
		assertTrue((Long) get("tickCount") > ticks);
		assertEquals(5, get("bootPhase"));
		assertTrue(get("mainPanel") == hub);
	}
}
