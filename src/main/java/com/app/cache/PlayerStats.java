package com.app.cache;

import me.gall.game.GameCanvas;

// Each stat is kept as an encoded string and converted through GameCanvas on every access.
public class PlayerStats {
	public static final int ADD_BUFF_LEVEL = 3;
	public static final int BOSS_LEVEL = 5;
	private String attack;
	private String defense;
	private String speed;
	private String luck;
	private String health;
	private String gold;
	private String level;

	public PlayerStats() {
		this.setHealth(0);
		this.setGold(0);
		this.setAttack(0);
		this.setDefense(0);
		this.setSpeed(0);
		this.setLuck(0);
		// Level starts at 1 while every other stat starts at 0.
		this.setLevel(1);
	}

	public void setHealth(int value) {
		this.health = GameCanvas.numberText(value);
	}

	public void setAttack(int value) {
		this.attack = GameCanvas.numberText(value);
	}

	public void setDefense(int value) {
		this.defense = GameCanvas.numberText(value);
	}

	public void setSpeed(int value) {
		this.speed = GameCanvas.numberText(value);
	}

	public void setLuck(int value) {
		this.luck = GameCanvas.numberText(value);
	}

	public void setGold(int value) {
		this.gold = GameCanvas.numberText(value);
	}

	public int getLevel() {
		return GameCanvas.parseCount(this.level);
	}

	/**
	 * After this every field is null, so getters and incrementLevel must not be used until the
	 * setters run again.
	 */
	public void release() {
		this.attack = null;
		this.defense = null;
		this.speed = null;
		this.luck = null;
		this.health = null;
		this.gold = null;
		this.level = null;
	}

	public void setLevel(int value) {
		this.level = GameCanvas.numberText(value);
	}

	public int getHealth() {
		return GameCanvas.parseCount(this.health);
	}

	public int getAttack() {
		return GameCanvas.parseCount(this.attack);
	}

	public int getDefense() {
		return GameCanvas.parseCount(this.defense);
	}

	public int getSpeed() {
		return GameCanvas.parseCount(this.speed);
	}

	public int getLuck() {
		return GameCanvas.parseCount(this.luck);
	}

	public int getGold() {
		return GameCanvas.parseCount(this.gold);
	}

	/**
	 * Steps the encoded level string directly through GameCanvas instead of decoding, adding and
	 * re-encoding.
	 */
	public void incrementLevel() {
		this.level = GameCanvas.addOrSubString(this.level, "++");
	}
}
