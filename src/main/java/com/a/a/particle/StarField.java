/*
 * Animates stars that rise from the bottom edge, using only static state. tickStars lazily shares
 * GameCanvas.titleImage, loading it if it is still null, and creates the sprite array; it then
 * calls updateStars, which handles each active slot. A star's draw position is its start point
 * plus an accumulated offset. Dead slots respawn, and the number of active slots grows each time
 * slot 0 respawns.
 */
package com.a.a.particle;

import javax.microedition.lcdui.Image;

import me.gall.game.GameCanvas;
import me.gall.game.GameConstants;
import me.gall.game.GameUtil;
import me.gall.game.Sprite;

public class StarField implements GameConstants {
	private static Image starImage;

	private static final int STAR_AMOUNT = 20;
	private static final int STAR_POINT_RANGE = 10;
	private static final int STAR_SPEED_X_A = 0;
	private static final int STAR_SPEED_X_B = 4;
	private static final int STAR_SPEED_Y_A = 2;
	private static final int STAR_SPEED_Y_B = 5;
	private static final int STAR_IMAGE_AMOUNT = 2;
	private static final int STAR_NUMBER = 20;
	/**
	 * Active slot count; it goes 1, 6, 11, 16, 21 as slot 0 respawns, and because the loop stops
	 * at 20, all twenty slots end up in use.
	 */
	private static int starCount = 1;
	private static int[] starX = new int[STAR_NUMBER];
	private static int[] starY = new int[STAR_NUMBER];
	private static int[] starAlive = new int[STAR_NUMBER];
	private static int[] speedX = new int[STAR_NUMBER];
	private static int[] speedY = new int[STAR_NUMBER];
	private static int[] startX = new int[STAR_NUMBER];
	private static int[] startY = new int[STAR_NUMBER];
	private static int[] starType = new int[STAR_NUMBER];
	private static int[] direction = new int[STAR_NUMBER];
	private static Sprite[] stars;

	private static void updateStars() {
		int dir;
		int drawX;
		int drawY;

		for (int starIndex = 0; starIndex < STAR_NUMBER; starIndex++) {
			if (starIndex < starCount) {
				// Respawn a dead star at the bottom edge with random speed and drift direction
				if (starAlive[starIndex] == 0) {
					// starAlive starts as all zeros, so every slot passes through here and gets
					// its Sprite before it is first drawn.
					startX[starIndex] = GameCanvas.randomBetween(STAR_POINT_RANGE, 310);
					startY[starIndex] = 480;
					dir = GameCanvas.randomBetween(0, 2);
					switch (dir) {
					case 0:
						direction[starIndex] = 0;
						break;
					case 1:
						direction[starIndex] = 1;
						break;
					}
					speedX[starIndex] = GameCanvas.randomBetween(STAR_SPEED_X_A, STAR_SPEED_X_B);
					speedY[starIndex] = GameCanvas.randomBetween(STAR_SPEED_Y_A, STAR_SPEED_Y_B);
					starType[starIndex] = GameCanvas.randomBetween(0, 2);
					stars[starIndex] = new Sprite(36, 36, starType[starIndex] == 0 ? 0 : 1, starImage, true);
					starAlive[starIndex] = 1;
					if (starIndex == 0 && starCount < 20) {
						starCount += 5;
					}
					stars[starIndex].placeAt(starType[starIndex] == 0 ? 0 : 1,
							GameCanvas.randomBetween(0, 25));
				}
				drawX = startX[starIndex] + starX[starIndex];
				drawY = startY[starIndex] + starY[starIndex];
				// Leaving the band from -5 to 320 reverses horizontal drift; -STAR_POINT_RANGE / 2
				// is -5 in integer division.
				if (drawX > 320 || drawX < -STAR_POINT_RANGE / 2) {
					dir = direction[starIndex];
					direction[starIndex] = dir == 0 ? 1 : 0;
				}
				// Once a star passes the top edge it is marked dead and its offset set to 5; it is
				// drawn once more where it stopped, then respawns on the next tick at y 480 + 5 =
				// 485.
				if (drawY < 0) {
					starY[starIndex] = -(-STAR_POINT_RANGE / 2);
					starAlive[starIndex] = 0;
				}
				if (starAlive[starIndex] == 1) {
					switch (direction[starIndex]) {
					case 0:
						starX[starIndex] -= speedX[starIndex];
						break;
					case 1:
						starX[starIndex] += speedX[starIndex];
						break;
					}
					// The vertical speed is always subtracted, so stars only move upward.
					starY[starIndex] -= speedY[starIndex];
				}
				stars[starIndex].setAnchor(drawX, drawY);
				stars[starIndex].drawSprite(GameCanvas.graphics, 0, 0);
				stars[starIndex].update();
			}
		}
	}

	private static void loadStarResources() {
		if (starImage == null) {
			if (GameCanvas.titleImage == null) {
				GameCanvas.titleImage = GameUtil.loadImage("/star");
			}
			starImage = GameCanvas.titleImage;
			stars = new Sprite[STAR_NUMBER];
		}
	}

	public static void tickStars() {
		loadStarResources();
		updateStars();
	}
}
