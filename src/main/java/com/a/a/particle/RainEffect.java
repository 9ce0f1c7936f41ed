/*
 * Animates rain drops using only static state. tickRain first ensures the image exists, sharing
 * GameCanvas.titleImage and loading it if it is still null, and creates the sprite array; it then
 * calls updateRain. The first update seeds all fifty drops, and each later call moves and draws a
 * random number of drops taken from the front of the arrays.
 */
package com.a.a.particle;

import javax.microedition.lcdui.Image;

import me.gall.game.GameCanvas;
import me.gall.game.GameConstants;
import me.gall.game.GameUtil;
import me.gall.game.Sprite;

public class RainEffect implements GameConstants {
	private static Image rainImage;
	private static Sprite[] drops;
	private static final int RAIN_PIXEL_NUMBER = 50;
	private static int[] dropType = new int[RAIN_PIXEL_NUMBER];
	private static int[] dropX = new int[RAIN_PIXEL_NUMBER];
	private static int[] dropY = new int[RAIN_PIXEL_NUMBER];
	private static byte[] speedY = new byte[RAIN_PIXEL_NUMBER];
	private static byte[] speedX = new byte[RAIN_PIXEL_NUMBER];
	private static int dropCount = 6;
	private static boolean initialized = false;
	private static int BASE_SPEEDY = 10;
	private static int BASE_SPEEDX = 6;

	private static void updateRain() {
		int count;
		int colorShift;
		int i;
		if (!initialized) {
			for (i = 0; i < RAIN_PIXEL_NUMBER; i++) {
				// Drops start 8 pixels apart across the screen; the vertical start multiplies
				// before dividing, so integer rounding keeps the value, e.g. a roll of 37 gives
				// 37*480/100 = 177.
				dropX[i] = i * 8;
				dropY[i] = GameCanvas.randomBetween(0, 100) * 480 / 100;
				speedY[i] = (byte) (BASE_SPEEDY + GameCanvas.randomBetween(0, 8));
				speedX[i] = (byte) (BASE_SPEEDX + GameCanvas.randomBetween(0, 6));
				dropType[i] = GameCanvas.randomBetween(0, 2);
				drops[i] = new Sprite(36, 36, 1, rainImage, true);
				drops[i].placeAt(dropType[i] == 0 ? 0 : 1,
						GameCanvas.randomBetween(0, 25));
			}
			initialized = true;
		}
		GameCanvas.graphics.setColor(0xffdbdbdb);
		// count is rolled again on every tick, so the number of drops moved and drawn changes from
		// frame to frame and always starts at index 0.
		count = GameCanvas.randomBetween(0, dropCount);
		for (i = 0; i < count; i++) {
			dropY[i] += speedY[i];
			dropX[i] -= speedX[i];
			// Wrap the drop around the screen edges
			while (dropY[i] < 0) {
				dropY[i] += 480;
			}
			while (dropY[i] > 480) {
				dropY[i] -= 480;
			}
			while (dropX[i] > 320) {
				dropX[i] -= 320;
			}
			// e.g. a drop at x 3 with speed 8 moves to -5 and wraps to 315.
			while (dropX[i] < 0) {
				dropX[i] += 320;
			}
			colorShift = GameCanvas.randomBetween(13, 23) - 6;
			drops[i].setAnchor(dropX[i], dropY[i]);
			drops[i].drawSprite(GameCanvas.graphics, 0, 0);
			drops[i].update();
		}
	}

	private static void loadRainResources() {
		if (rainImage == null) {
			if (GameCanvas.titleImage == null) {
				GameCanvas.titleImage = GameUtil.loadImage("/star");
			}
			rainImage = GameCanvas.titleImage;
			drops = new Sprite[RAIN_PIXEL_NUMBER];
		}
	}

	public static void tickRain() {
		loadRainResources();
		updateRain();
	}
}
