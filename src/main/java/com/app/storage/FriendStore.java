/*
 * Saves one BattleStats as a friend record under keys "0" to "7" of a HashStore and reads it back.
 * get fills the held BattleStats in place, or creates one when none is held, and put writes
 * whichever is held, so one must come from the constructor or get first.
 */
package com.app.storage;

import engine.util.rms.HashStore;
import engine.util.rms.Savable;

import me.gall.game.BattleStats;

/** 存储一个BattleStats. */
public class FriendStore implements Savable {
	private static final String FRIEND_PID = "0";
	private static final String FRIEND_NAME = "1";
	private static final String FRIEND_LV = "2";
	private static final String FRIEND_PROF = "3";
	private static final String FRIEND_IS_VIP = "4";
	private static final String FRIEND_IS_FRIST_DAY = "5";
	private static final String FRIEND_IS_PLUNDER = "6";
	private static final String FRIEND_IS_CHALL = "7";

	/** 朋友 */
	private BattleStats friend = null;

	/** 构造函数.*/
	public FriendStore() {}
	
	public FriendStore(BattleStats friend) {
		this.friend = friend;
	}

	/**
	 * 存储Friend
	 * @see FriendStore#friend
	 * @param hash
	 * @param friend
	 */
	private void writeFriend(HashStore hash, BattleStats friend) {
		hash.putString(FRIEND_PID, friend.key);
		hash.putString(FRIEND_NAME, friend.title);
		hash.putInt(FRIEND_LV, friend.level);
		hash.putInt(FRIEND_PROF, friend.profession);
		hash.putBoolean(FRIEND_IS_VIP, friend.vip);
		hash.putBoolean(FRIEND_IS_FRIST_DAY, friend.firstDay);
		hash.putBoolean(FRIEND_IS_PLUNDER, friend.claimed);
		hash.putBoolean(FRIEND_IS_CHALL, friend.sent);
	}

	/**
	 * 读取Friend
	 * @see FriendStore#friend
	 * @param hash
	 * @param friend
	 */
	private void readFriend(HashStore hash, BattleStats friend) {
		// A null friend becomes a new BattleStats; since the parameter is local, only the
		// assignment to this.friend below keeps it.
		if (friend == null) {
			friend = new BattleStats();
		}

		friend.key = hash.getString(FRIEND_PID, null);
		friend.title = hash.getString(FRIEND_NAME, null);
		// Missing level and profession default to 1 and missing strings to null, so an empty
		// record loads as a level-1, profession-1 entry with no key or title and all flags false.
		friend.level = hash.getInt(FRIEND_LV, 1);
		friend.profession = hash.getInt(FRIEND_PROF, 1);
		friend.vip = hash.getBoolean(FRIEND_IS_VIP, false);
		friend.firstDay = hash.getBoolean(FRIEND_IS_FRIST_DAY, false);
		friend.claimed = hash.getBoolean(FRIEND_IS_PLUNDER, false);
		friend.sent = hash.getBoolean(FRIEND_IS_CHALL, false);

		this.friend = friend;

	}

	@Override
	public void get(HashStore hash) {
		this.readFriend(hash, this.friend);
	}

	@Override
	public void put(HashStore hash) {
		this.writeFriend(hash, this.friend);
	}

	public BattleStats getFriend() {
		return this.friend;
	}
}
