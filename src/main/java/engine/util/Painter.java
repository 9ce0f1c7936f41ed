/*
 * Drawing helpers for a Graphics context: nine-patch panels, outlined text, tiled images, wrapping
 * text by pixel width, and a shared stack of clip rectangles. Each routine that narrows the clip
 * pushes onto the one static stack and pops before returning, and undoes each translate it makes.
 * The nine-patch routines cut the texture at x0, x1 and y0, y1: corners are drawn once, while
 * edges and centre repeat the middle slices under a clip that trims the last copy.
 */
package engine.util;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.util.ArrayList;

/**
 * 绘图辅助类
 */
public class Painter {
	/**
	 * Shared by all callers, so every push must be matched by a pop, in order.
	 */
	private static final ClipStack CLIP_STACK = new ClipStack();

	/**
	 * 绘制九宫图片。
	 */
	public static final void drawNinePatch(Graphics g, Image tex,
			int x0, int y0, int x1, int y1, int width, int height) {
		// 四角
		g.drawRegion(tex, 0, 0, x0, y0, 0, 0, 0, 0);
		// Top-right corner lands flush with the right edge: texture 30 wide, x1 20, width 100
		// draws it at x 90.
		g.drawRegion(tex, x1, 0, tex.getWidth() - x1, y0, 0, width - (tex.getWidth() - x1), 0, 0);
		g.drawRegion(tex, 0, y1, x0, tex.getHeight() - y1, 0, 0, height - (tex.getHeight() - y1), 0);
		g.drawRegion(tex, x1, y1, tex.getWidth() - x1, tex.getHeight() - y1, 0,
				width - (tex.getWidth() - x1), height - (tex.getHeight() - y1), 0);

		// 上下边
		CLIP_STACK.pushClip(g, x0, 0, width - (tex.getWidth() - x1)
				- x0, height);
		g.translate(x0, 0);
		// Repeats the top middle slice, x1 - x0 wide, across the span between corners; with x0 10,
		// x1 20, texture 30, width 100 the span is 80, giving copies at 0, 10, ..., 70. x1 must
		// exceed x0 so the step is positive.
		for (int i = 0; i < (width - (tex.getWidth() - x1)- x0); i += x1 - x0)
			g.drawRegion(tex, x0, 0, x1 - x0, y0, 0, i,
					0, 0);
		g.translate(-x0, -0);
		// Moves the origin to the top of the bottom row, so the bottom slices use the same loop
		// shape at y 0.
		g.translate(x0, height - (tex.getHeight() - y1));
		for (int i = 0; i < width - (tex.getWidth() - x1)- x0; i += x1 - x0)
			g.drawRegion(tex, x0, y1, x1 - x0, tex.getHeight()
					- y1, 0, i, 0, 0);
		g.translate(-x0, -(height - (tex.getHeight() - y1)));
		CLIP_STACK.popClip(g);

		// 左右边
		CLIP_STACK.pushClip(g, 0, y0, width, height
				- y0 - (tex.getHeight() - y1));
		// This clip spans the full width but only the rows between the corners; both columns tile
		// slices y1 - y0 tall.
		g.translate(0, y0);
		for (int i = 0; i < height - y0 - (tex.getHeight() - y1); i += y1 - y0)
			g.drawRegion(tex, 0, y0, x0, y1 - y0, 0,
					0, i, 0);
		g.translate(-0, -(y0));
		// The right column starts where the right corners start, width minus the right slice's
		// width.
		g.translate(width - (tex.getWidth() - x1),
				y0);
		for (int i = 0; i < height - y0 - (tex.getHeight() - y1); i += y1 - y0)
			g.drawRegion(tex, x1, y0, tex.getWidth() - x1,
					y1 - y0, 0, 0, i, 0);
		g.translate(-(width - (tex.getWidth() - x1)),
				-(y0));
		CLIP_STACK.popClip(g);

		// 中间
		CLIP_STACK.pushClip(g, x0, y0, width
				- (tex.getWidth() - x1) - x0, height
				- y0 - (tex.getHeight() - y1));
		g.translate(x0, y0);
		// The centre is filled row by row with the middle cell, clipped to the area inside the
		// four edges.
		for (int y = 0; y < height - y0 - (tex.getHeight() - y1); y += y1 - y0)
			for (int x = 0; x < width - (tex.getWidth() - x1)
					- x0; x += x1 - x0)
				g.drawRegion(tex, x0, y0, x1 - x0, y1 - y0, 0,
						x, y, 0);
		g.translate(-x0, -y0);
		CLIP_STACK.popClip(g);
	}

	/**
	 * 绘制九宫图片。
	 * 
	 * @param x0
	 *            从左向右第一条分割线的X
	 * @param y0
	 *            从上向下第一条分割线的Y
	 * @param x1
	 *            从左向右第二条分割线的X
	 * @param y1
	 *            从上向下第二条分割线的Y
	 * @param width
	 *            绘制区域宽
	 * @param height
	 *            绘制区域高
	 * @param color
	 *            中间区域用此色填充
	 */
	public static final void drawNinePatch(Graphics g, Image tex,
			int x0, int y0, int x1, int y1, int width, int height,
			int color) {
		// 四角
		g.drawRegion(tex, 0, 0, x0, y0, 0, 0, 0, 0);
		// Corners and edges match the other overload; only the centre differs.
		g.drawRegion(tex, x1, 0, tex.getWidth() - x1, y0, 0, width - (tex.getWidth() - x1), 0, 0);
		g.drawRegion(tex, 0, y1, x0, tex.getHeight() - y1, 0, 0, height - (tex.getHeight() - y1), 0);
		g.drawRegion(tex, x1, y1, tex.getWidth() - x1, tex.getHeight() - y1, 0,
				width - (tex.getWidth() - x1), height - (tex.getHeight() - y1), 0);

		// 上下边
		CLIP_STACK.pushClip(g, x0, 0, width - (tex.getWidth() - x1)
				- x0, height);
		g.translate(x0, 0);
		for (int i = 0; i < (width - (tex.getWidth() - x1)- x0); i += x1 - x0)
			g.drawRegion(tex, x0, 0, x1 - x0, y0, 0, i,
					0, 0);
		g.translate(-x0, -0);
		g.translate(x0, height - (tex.getHeight() - y1));
		for (int i = 0; i < width - (tex.getWidth() - x1)- x0; i += x1 - x0)
			g.drawRegion(tex, x0, y1, x1 - x0, tex.getHeight()
					- y1, 0, i, 0, 0);
		g.translate(-x0, -(height - (tex.getHeight() - y1)));
		CLIP_STACK.popClip(g);

		// 左右边
		CLIP_STACK.pushClip(g, 0, y0, width, height
				- y0 - (tex.getHeight() - y1));
		g.translate(0, y0);
		for (int i = 0; i < height - y0 - (tex.getHeight() - y1); i += y1 - y0)
			g.drawRegion(tex, 0, y0, x0, y1 - y0, 0,
					0, i, 0);
		g.translate(-0, -(y0));
		g.translate(width - (tex.getWidth() - x1),
				y0);
		for (int i = 0; i < height - y0 - (tex.getHeight() - y1); i += y1 - y0)
			g.drawRegion(tex, x1, y0, tex.getWidth() - x1,
					y1 - y0, 0, 0, i, 0);
		g.translate(-(width - (tex.getWidth() - x1)),
				-(y0));
		CLIP_STACK.popClip(g);

		// 中间
		CLIP_STACK.pushClip(g, x0, y0, width
				- (tex.getWidth() - x1) - x0, height
				- y0 - (tex.getHeight() - y1));
		// The centre is one solid fill in color rather than tiles; g keeps this color afterwards.
		g.setColor(color);
		g.fillRect(x0, y0, width - (tex.getWidth() - x1)
				- x0, height - y0
				- (tex.getHeight() - y1));
		CLIP_STACK.popClip(g);
	}

	/**
	 * 绘制带描边的文字。
	 */
	public static final void drawOutlineString(Graphics g, String string, int x,
			int y, int fColor, int sColor, int anchor) {
		// Draws the string in sColor at the four diagonal one-pixel offsets, then in fColor on
		// top, so the outline shows only around the glyph edges; g is left set to fColor.
		g.translate(x, y);
		g.setColor(sColor);
		g.drawString(string, +1, +1, anchor);
		g.drawString(string, -1, +1, anchor);
		g.drawString(string, -1, -1, anchor);
		g.drawString(string, +1, -1, anchor);
		g.setColor(fColor);
		g.drawString(string, 0, 0, anchor);
		g.translate(-x, -y);
	}

	/**
	 * 弹出一个绘图区域
	 * 
	 * @see #pushClip(Graphics, int, int, int, int)
	 */
	public static final void popClip(Graphics g) {
		// Let callers nest their own clips on the same stack the drawing routines here use.
		CLIP_STACK.popClip(g);
	}

	/**
	 * 把一个新的绘图区域压入绘图区域栈。
	 * 
	 * @see #popClip(Graphics)
	 */
	public static final void pushClip(Graphics g, int x, int y, int width, int height) {
		CLIP_STACK.pushClip(g, x, y, width, height);
	}

	/**
	 * 将一个字符串按照多行以及最大宽度分割成多个子串。
	 */
	public static final ArrayList splitStringByWidth(
			Font font, String text, int width) {
		ArrayList list = new ArrayList();
		// j marks the start of the current line; the inner loop grows slice length i until a
		// newline or overflow.
		for (int i, j = 0; j < text.length();) {
			for (i = 1; j + i <= text.length(); i++) {
				// A newline ends the line without itself; i reset to 0 becomes 1 on the next pass.
				// For "ab\ncd", "ab" is added and j moves to 3.
				if (text.charAt(j + i - 1) == '\n') {
					list.add(text.substring(j, j + i - 1));
					j += i;
					i = 0;
					continue;
				}
				// Once the slice of length i is wider than width, the slice of length i - 1 is the
				// longest one that fits. A first character wider than width still makes a line of
				// its own, so j always advances.
				if (i > 1 && font.substringWidth(text, j, i) > width)
					break;
			}
			// Reached on overflow, keeping i - 1 chars, or at text end, where j + i - 1 equals the
			// length. A trailing newline leaves an empty last entry: "a\n" gives "a" and "". Empty
			// text gives an empty list.
			list.add(text.substring(j, j + i - 1));
			// Skips exactly the characters just added, so an overflowing character starts the next
			// line.
			j += i - 1;
		}
		return list;
	}

	/**
	 * 平铺绘制一个图片。
	 */
	public static final void tile(Graphics g, Image tex, int x, int y,
			int width, int height) {
		// Copies start at x, y, so the pattern aligns to the area, and the clip trims those that
		// overrun it.
		Painter.pushClip(g, x, y, width, height);
		g.translate(x, y);
		for (int j = 0; j < height; j += tex.getHeight())
			for (int i = 0; i < width; i += tex.getWidth())
				g.drawImage(tex, i, j, 0);
		g.translate(-x, -y);
		Painter.popClip(g);
	}
}
