package engine.util;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * A stack of clip areas: pushClip keeps the current clip and narrows it to the given area,
 * popClip brings the kept clip back.
 */
class ClipStack {
	private final Stack<int[]> clips = new Stack<int[]>();

	void pushClip(Graphics g, int x, int y, int width, int height) {
		clips.push(new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
		// clipRect intersects with the current clip, so a pushed area never widens it.
		g.clipRect(x, y, width, height);
	}

	void popClip(Graphics g) {
		// Each pop must match an earlier push; popping an empty stack throws.
		int[] clip = clips.pop();
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}
}
