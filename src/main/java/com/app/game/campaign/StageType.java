package com.app.game.campaign;

/**
 * Kinds of limit-run stage; the ordinal is the first index of LimitCampaign.getStageRewardTable.
 * Every fifth level is a BOSS stage.
 */
public enum StageType {
	/**
	 * Reordering changes the ordinals and so the reward row each kind reads.
	 */
	NORMAL, BOSS
}
