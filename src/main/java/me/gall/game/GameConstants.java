package me.gall.game;

import javax.microedition.lcdui.Font;

/**
 * Layout of the 320x480 screen: rects are {x, y, w, h}, points {x, y}.
 */
public interface GameConstants {
	Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	Font fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	int FONT_HEIGHT = fontSmall.getHeight();
	int FONT_WIDTH = fontSmall.charWidth('W');
	int[] rectScreenFull = { 0, 0, 320, 480 };
	int[] pointCenter = { 160, 240 };
}
