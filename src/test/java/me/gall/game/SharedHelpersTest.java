/*
 * Checks, one helper at a time, the GameCanvas and engine routines that the forms rely on, with
 * the device booted once for the whole class. Most tests build their own images, widgets and
 * lists, then assert on the values returned or on the pixels drawn. The text test writes resource
 * files beside the compiled test classes, reads them through the game's readers and deletes them
 * in finally.
 */
package me.gall.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.game.core.ui.ActionList;
import com.game.core.ui.DrawContext;
import com.game.core.ui.ListCell;
import com.game.core.ui.Point;
import com.game.core.ui.Rect;

import engine.util.Painter;

/** The helpers that many jobs rest on: numbers kept as strings, randomBetween, drawing, the form stack. */
public class SharedHelpersTest {
	@BeforeClass
	public static void device() throws Exception {
		TestEmulator.bootToHub();
	}

	@Test
	public void numbersKeptAsStringsRoundTripAndCount() {
		assertEquals(-1234, GameCanvas.parseCount(GameCanvas.numberText(-1234)));
		assertEquals(0, GameCanvas.parseCount(null));
		assertEquals(0, GameCanvas.parseIntOrZero("x1"));
		// "--" and "++" step the stored number by one, while calcString applies the operator with
		// the given amount.
		assertEquals("4", GameCanvas.addOrSubString("5", "--"));
		assertEquals("6", GameCanvas.addOrSubString("5", "++"));
		assertEquals("2", GameCanvas.calcString("5", "-", 3));
		assertEquals("8", GameCanvas.calcString("5", "+", 3));
		// The second argument picks the operation: with 5 and 2, op 0 adds to 7, op 1 subtracts to
		// 3, and op 2 yields 2.
		assertEquals(7, GameCanvas.applyCountOp(5, 0, 2));
		assertEquals(3, GameCanvas.applyCountOp(5, 1, 2));
		assertEquals(2, GameCanvas.applyCountOp(5, 2, 2));
	}

	@Test
	public void randomBetweenStaysInItsHalfOpenRange() {
		boolean low = false;
		boolean high = false;
		// 2000 draws over three values make it near certain that both 3 and 5 appear; 6 must never
		// appear because the upper bound is excluded, and the empty range 4,4 returns its lower
		// bound.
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
		// Draws 42 at (10,10), anchored top-left; lit pixels only in the left 60 columns show the
		// number landed where asked.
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
			// Masks off alpha, so only colour counts as lit against the black fill.
			if ((pixels[i] & 0xffffff) != 0) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void formsOpenOnTopOfOpenFormsAndCloseWithAllAbove() throws Exception {
		// Each open on the root stacks on the current top, so root.top().parent.parent being root
		// shows that 902 sits on 901, which sits on root; closing root's child takes 902 with it.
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

	/** A list cell that keeps where it was drawn and notes its name when touched. */
	static class Cell extends ListCell {
		final String name;
		final Vector<String> touched;

		/**
		 * h is set here because the list lays rows out by it: 60 for the header and 30 for rows
		 * and the footer; draw records x, y and w as placed.
		 */
		Cell(String name, int h, Vector<String> touched) {
			this.name = name;
			this.h = h;
			this.touched = touched;
		}

		public void draw(Graphics g, int x, int y, int w, int h, Vector columns, int index, boolean selected, int percent, int flags) {
			this.x = x;
			this.y = y;
			this.w = w;
		}

		public void onTouch(int x, int y) {
			touched.addElement(name);
		}
	}

	@Test
	public void aListTapReachesTheHeaderRowOrFooterUnderIt() throws Exception {
		Vector<String> touched = new Vector<String>();
		DrawContext list = new DrawContext();
		list.setBoundsRect(0, 0, 320, 400);
		list.setRowHeight(30);
		ActionList rows = new ActionList();
		for (int i = 0; i < 3; i++) {
			rows.items.addElement(new Cell("row" + i, 30, touched));
		}
		list.setViewsModel(rows);
		list.setHeader(new Cell("header", 60, touched));
		list.setFooter(new Cell("footer", 30, touched));
		Graphics g = Image.createImage(320, 480).getGraphics();
		list.draw(g);
		list.draw(g);
		// header 0-60, rows 60-150, footer 150-180
		list.handleTap(100, 10);
		// y 45 still falls within the 60-high header, so both taps reach it and the selection
		// stays at 0.
		list.handleTap(100, 45);
		assertEquals(Arrays.asList("header", "header"), touched);
		assertEquals(0, list.getSelectedIndex());
		// y 130 falls in the third row (120 to 150) and y 160 in the footer (150 to 180).
		list.handleTap(100, 130);
		list.handleTap(100, 160);
		assertEquals(Arrays.asList("header", "header", "row2", "footer"), touched);
		assertEquals(2, list.getSelectedIndex());
		// pulled 20 down past its start: the second row lies at 110-140
		list.setScrollY(20);
		// Scrolling moves the rows down by 20, so row0 spans 80 to 110 and a tap at 115 reaches
		// row1.
		list.handleTap(100, 115);
		assertEquals("row1", touched.lastElement());
		assertEquals(1, list.getSelectedIndex());
	}

	@Test
	public void aCopiedRectKeepsItsCornersAndSize() {
		// "xyxy" makes the four numbers two corners, so the width is 110 - 10 = 100 and the height
		// is 70 - 20 = 50.
		Rect copy = new Rect(10, 20, 110, 70, "xyxy").copy();
		assertEquals(100, copy.w);
		assertEquals(50, copy.h);
		assertEquals(110, copy.right);
		assertEquals(70, copy.bottom);
	}

	@Test
	public void textResourcesAreReadWhole() throws Exception {
		File classes = new File(SharedHelpersTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File utf16 = new File(classes, "utf16-text");
		File utf8 = new File(classes, "utf8-text");
		String chinese = "\u4e2d\u6587";
		StringBuilder text = new StringBuilder();
		// 254 single-byte letters put the three UTF-8 bytes of the first Chinese character at
		// offsets 254 to 256.
		for (int i = 0; i < 254; i++) {
			text.append('a');
		}
		text.append(chinese);
		try {
			// The same text follows a header of four bytes, then of two; the reader must drop
			// either header.
			Files.write(utf16.toPath(), new byte[] { (byte) 0xfd, (byte) 0xfb, 0, 0, 'H', 0, 'i', 0 });
			assertEquals("a four-byte header", "Hi", TextLayout.readUtf16Text("/utf16-text"));
			Files.write(utf16.toPath(), new byte[] { (byte) 0xff, (byte) 0xfe, 'H', 0, 'i', 0 });
			assertEquals("a two-byte header", "Hi", TextLayout.readUtf16Text("/utf16-text"));
			// the first Chinese character straddles the end of the first 255 bytes
			Files.write(utf8.toPath(), text.toString().getBytes("UTF-8"));
			// A GameCanvas is set in IMARPGAndroid.game for the read, and the finally block clears
			// it again.
			IMARPGAndroid.game = new GameCanvas();
			assertEquals(text.toString(), TextResource.readFileUtf8("/utf8-text"));
		} finally {
			IMARPGAndroid.game = null;
			utf16.delete();
			utf8.delete();
		}
	}

	@Test(timeout = 10000)
	public void aCharacterWiderThanTheWidthGetsALineOfItsOwn() {
		// Width 1 is narrower than any character, so each W must take a line of its own; the
		// timeout ends the test if no line is ever placed.
		assertEquals(Arrays.asList("W", "W"), Painter.splitStringByWidth(Font.getDefaultFont(), "WW", 1));
	}

	@Test
	public void aSpriteWithNoImageIsCloned() {
		// With no image, the clone keeps a null image and renderType RES_TYPE_PBG; with an image,
		// the clone shares the same Image object.
		Sprite copy = new Sprite(97, 97, 0).cloneSprite();
		assertNull(copy.image);
		assertEquals(Sprite.RES_TYPE_PBG, copy.renderType);
		assertSame(GameCanvas.buttonImage, new Sprite(97, 97, 0, GameCanvas.buttonImage, true).cloneSprite().image);
	}

	@Test
	public void aParabolicTrailArcsToATargetOnEitherSide() {
		Graphics g = Image.createImage(320, 480).getGraphics();
		// Starting from x 200, a target at 100 and then at 300 tests a left arc and a right arc;
		// the trail must leave y 100 during its flight and end exactly on the target within 40
		// draws.
		for (int targetX = 100; targetX <= 300; targetX += 200) {
			Point at = new Point(200, 100);
			TrailMover trail = new TrailMover(new Sprite(97, 97, 0, GameCanvas.buttonImage, true), at, new Point(targetX, 100), 64);
			boolean arc = false;
			for (int i = 0; i < 40 && !trail.isFinished(); i++) {
				trail.draw(g);
				arc |= at.y != 100;
			}
			assertTrue("an arc toward " + targetX, arc);
			assertEquals(targetX, at.x);
			assertEquals(100, at.y);
		}
	}
}
