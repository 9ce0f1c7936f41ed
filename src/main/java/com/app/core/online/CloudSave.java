package com.app.core.online;

/**
 * State of the cloud save, kept in the PLAYER_SGP save slot (GameSaveIo.KEY_IS_DOWNLOADED_SAVE).
 */
public class CloudSave {
	/** True once a save has been downloaded from the cloud into this game. */
	public static boolean downloaded;
}
