/*
 * Runs a pool of five star sprites that appear at random points inside a rectangle. spawn fills
 * slots that are empty or finished, with one random roll per slot, and draw draws each live sprite
 * and then calls update on it. release drops every reference, including the sprite array, so
 * neither draw nor spawn may be called after it.
 */
package com.a.a.particle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import me.gall.game.GameCanvas;
import me.gall.game.GameConstants;
import me.gall.game.GameUtil;
import me.gall.game.Sprite;

public class OptionStars implements GameConstants {
	private Image image;
	private int size;
	private int starType;
	private int[] origin;
	private Sprite[] stars;
	/**
	 * Upper bound of the spawn roll; only a roll of zero spawns a star, so a larger value makes
	 * new stars rarer.
	 */
	private int OPTION_STAR_FRAME_RANG = 15;
	private int OPTION_STAR_MAX = 5;

	/**
	 * origin holds x, y, width and height at indices 0 to 3; spawn places each star at x plus a
	 * random share of the width and y plus a random share of the height.
	 */
	public OptionStars(Image image, int size, int starType, int[] origin) {
		this.image = image;
		this.size = size;
		this.starType = starType;
		this.origin = origin;
		stars = new Sprite[OPTION_STAR_MAX];
	}

	public OptionStars(int[] origin) {
		image = GameUtil.loadImage("/10lianchou");
		size = 35;
		starType = 1;
		this.origin = origin;
		stars = new Sprite[OPTION_STAR_MAX];
	}

	public void draw(Graphics g) {
		for (int index = 0; index < OPTION_STAR_MAX; index++) {
			if (stars[index] != null && !stars[index].finished) {
				stars[index].drawSprite(g, 0, 0);
				stars[index].update();
			}
		}
	}

	public void release() {
		image = null;
		origin = null;
		for (int index = 0; index < OPTION_STAR_MAX; index++) {
			if (stars[index] != null) {
				stars[index].release();
				stars[index] = null;
			}
		}
		stars = null;
	}

	public void spawn() {
		int x;
		int y;
		for (int index = 0; index < OPTION_STAR_MAX; index++) {
			if (stars[index] == null || stars[index].finished) {
				// A failed roll stops spawning for the rest of this frame
				if (GameCanvas.randomBetween(0, OPTION_STAR_FRAME_RANG) != 0) {
					return;
				}
				x = origin[0] + GameCanvas.randomBetween(0, origin[2]);
				y = origin[1] + GameCanvas.randomBetween(0, origin[3]);
				// A finished sprite is restarted in place rather than allocated again.
				if (stars[index] == null) {
					stars[index] = new Sprite(size, size, starType, image, false);
				} else {
					stars[index].restartFrame();
				}
				stars[index].setAnchor(x, y);
			}
		}
	}
}
