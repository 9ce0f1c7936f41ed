package com.app.game.campaign;

/**
 * Level bands of a limit run: up to 10, up to 30, above. The ordinal is the first index of
 * LimitCampaign.getRewardPools.
 */
public enum LevelBracket {
	/**
	 * Reordering changes the ordinals and so the pool row each band reads.
	 */
	LV10, LV30, LVMAX
}
