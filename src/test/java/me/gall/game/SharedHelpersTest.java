package me.gall.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The helpers that many jobs rest on: numbers kept as strings, randomBetween, drawing, the form stack. */
public class SharedHelpersTest {
	@BeforeClass
	public static void device() throws Exception {
		TestEmulator.bootToHub();
	}

	@Test
	public void numbersKeptAsStringsRoundTripAndCount() {
		assertEquals(-1234, GameCanvas.parseCount(GameCanvas.clampValue(-1234)));
		assertEquals(0, GameCanvas.parseCount(null));
		assertEquals(0, GameCanvas.parseIntOrZero("x1"));
		assertEquals("4", GameCanvas.addOrSubString("5", "--"));
		assertEquals("6", GameCanvas.addOrSubString("5", "++"));
		assertEquals("2", GameCanvas.calcString("5", "-", 3));
		assertEquals("8", GameCanvas.calcString("5", "+", 3));
		assertEquals(7, GameCanvas.evalCondition(5, 0, 2));
		assertEquals(3, GameCanvas.evalCondition(5, 1, 2));
		assertEquals(2, GameCanvas.evalCondition(5, 2, 2));
	}

	@Test
	public void randomBetweenStaysInItsHalfOpenRange() {
		boolean low = false;
		boolean high = false;
		for (int i = 0; i < 2000; i++) {
			int r = GameCanvas.randomBetween(3, 6);
			assertTrue(r >= 3 && r < 6);
			low |= r == 3;
			high |= r == 5;
		}
		assertTrue(low && high);
		assertEquals(4, GameCanvas.randomBetween(4, 4));
	}

	@Test
	public void textAndNumbersAreDrawnWhereAsked() throws Exception {
		Image image = Image.createImage(120, 40);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 120, 40);
		GameCanvas.drawNumber(g, 0, true, 42, 10, 10, Graphics.TOP | Graphics.LEFT);
		int[] left = new int[60 * 40];
		int[] right = new int[60 * 40];
		image.getRGB(left, 0, 60, 0, 0, 60, 40);
		image.getRGB(right, 0, 60, 60, 0, 60, 40);
		assertTrue(lit(left) > 0);
		assertEquals(0, lit(right));
	}

	private static int lit(int[] pixels) {
		int n = 0;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xffffff) != 0) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void formsOpenOnTopOfOpenFormsAndCloseWithAllAbove() throws Exception {
		Widget root = new Widget(null);
		root.open(900, 0, 0, 320, 480, false);
		root.open(901, 10, 10, 100, 100, true);
		root.open(902, 0, 0, 0, 0, true);
		assertEquals(902, root.top().formId);
		assertSame(root, root.top().parent.parent);
		root.child().close();
		assertSame(root, root.top());
		assertFalse(root.child().open);
		assertTrue(root.open);
		root.close();
	}
}
