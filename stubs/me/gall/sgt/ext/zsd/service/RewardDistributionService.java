// Stand-in for the maker's online SDK (not to be had): the period reward service of the game's server extension.
package me.gall.sgt.ext.zsd.service;

import me.gall.sgt.ext.zsd.entities.PeriodReward;

public interface RewardDistributionService {
	/** Hands the period's reward out once: NoRewardException if there is none, RewardedException if it was taken. */
	PeriodReward getPeriodReward(String period);

	boolean hasReward(String period);
}
