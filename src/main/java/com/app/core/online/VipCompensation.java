package com.app.core.online;

/**
 * State of the multi-VIP compensation, kept in the OTHER save slot (key "n", GameSaveIo.loadProfile
 * and saveProfile).
 */
public class VipCompensation {
	/** True once the multi-VIP compensation has been given to this player. */
	public static boolean compensated;
}
