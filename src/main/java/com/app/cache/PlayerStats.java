/*
 * Holds a player's level, star counts and four stat bonuses, each written through numberText in
 * its setter and read back through parseCount in its getter. The constructor sets every stat to 0
 * and the level to 1 through the setters, so no field is null after construction, while release
 * sets every field to null.
 */
package com.app.cache;

import me.gall.game.GameCanvas;

// Each stat is kept as an encoded string and converted through GameCanvas on every access.
public class PlayerStats {
	public static final int ADD_BUFF_LEVEL = 3;
	public static final int BOSS_LEVEL = 5;
	private String hpBonus;
	private String powBonus;
	private String dexBonus;
	private String spdBonus;
	private String starTotal;
	private String starsLeft;
	private String level;

	public PlayerStats() {
		this.setStarTotal(0);
		this.setStarsLeft(0);
		this.setHpBonus(0);
		this.setPowBonus(0);
		this.setDexBonus(0);
		this.setSpdBonus(0);
		this.setLevel(1);
	}

	public void setStarTotal(int value) {
		this.starTotal = GameCanvas.numberText(value);
	}

	public void setHpBonus(int value) {
		this.hpBonus = GameCanvas.numberText(value);
	}

	public void setPowBonus(int value) {
		this.powBonus = GameCanvas.numberText(value);
	}

	public void setDexBonus(int value) {
		this.dexBonus = GameCanvas.numberText(value);
	}

	public void setSpdBonus(int value) {
		this.spdBonus = GameCanvas.numberText(value);
	}

	public void setStarsLeft(int value) {
		this.starsLeft = GameCanvas.numberText(value);
	}

	public int getLevel() {
		return GameCanvas.parseCount(this.level);
	}

	/**
	 * After this call every field is null, so each stat should be set again before its getter is
	 * used.
	 */
	public void release() {
		this.hpBonus = null;
		this.powBonus = null;
		this.dexBonus = null;
		this.spdBonus = null;
		this.starTotal = null;
		this.starsLeft = null;
		this.level = null;
	}

	public void setLevel(int value) {
		this.level = GameCanvas.numberText(value);
	}

	public int getStarTotal() {
		return GameCanvas.parseCount(this.starTotal);
	}

	public int getHpBonus() {
		return GameCanvas.parseCount(this.hpBonus);
	}

	public int getPowBonus() {
		return GameCanvas.parseCount(this.powBonus);
	}

	public int getDexBonus() {
		return GameCanvas.parseCount(this.dexBonus);
	}

	public int getSpdBonus() {
		return GameCanvas.parseCount(this.spdBonus);
	}

	public int getStarsLeft() {
		return GameCanvas.parseCount(this.starsLeft);
	}

	/**
	 * Updates the stored string directly by passing it with "++" to GameCanvas.addOrSubString,
	 * instead of going through getLevel and setLevel.
	 */
	public void incrementLevel() {
		this.level = GameCanvas.addOrSubString(this.level, "++");
	}
}
