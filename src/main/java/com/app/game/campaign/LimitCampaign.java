package com.app.game.campaign;

import java.util.ArrayList;

import com.app.campaign.CampaignType;

import org.json.JSONArray;
import org.json.JSONObject;

import me.gall.sgp.sdk.entity.app.Campaign;
import me.gall.sgp.sdk.entity.app.CampaignDetail;

/**
 * A limit campaign (type STARS): a run of stages of rising level (GameCanvas.openStage). The
 * detail's content gives the itemTable rows of the units met in the run ("enemies"), the reward
 * counts per stage kind and tier ("stageRewards": [StageType][tier] lists of numbers as text) and
 * the prize pools per level bracket and tier ("rewardPools": [LevelBracket][tier] lists of rewards
 * as RewardItem reads them). Either table is null when the content has none.
 */
public class LimitCampaign extends CampaignType {
	private final int[] enemies;
	private final ArrayList[][] stageRewardTable;
	private final ArrayList[][] rewardPools;

	public LimitCampaign(Campaign campaign, CampaignDetail detail) {
		super(campaign, detail);
		JSONObject content = readContent();
		// "enemies" is required; without it this throws and the campaign is not built.
		JSONArray units = content.getJSONArray("enemies");
		this.enemies = new int[units.length()];
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = units.getInt(i);
		}
		JSONArray stages = content.optJSONArray("stageRewards");
		if (stages == null) {
			this.stageRewardTable = null;
		} else {
			// Sizes come from the JSON as given, not from StageType or a tier count.
			this.stageRewardTable = new ArrayList[stages.length()][];
			for (int i = 0; i < stageRewardTable.length; i++) {
				JSONArray tiers = stages.getJSONArray(i);
				stageRewardTable[i] = new ArrayList[tiers.length()];
				for (int j = 0; j < tiers.length(); j++) {
					JSONArray counts = tiers.getJSONArray(j);
					stageRewardTable[i][j] = new ArrayList();
					for (int k = 0; k < counts.length(); k++) {
						// Each count is kept as text whatever its JSON type: 3 is stored as "3".
						stageRewardTable[i][j].add(counts.get(k).toString());
					}
				}
			}
		}
		JSONArray pools = content.optJSONArray("rewardPools");
		if (pools == null) {
			this.rewardPools = null;
		} else {
			this.rewardPools = new ArrayList[pools.length()][];
			for (int i = 0; i < rewardPools.length; i++) {
				JSONArray tiers = pools.getJSONArray(i);
				rewardPools[i] = new ArrayList[tiers.length()];
				for (int j = 0; j < tiers.length(); j++) {
					// getJSONArray throws on a missing or non-array entry, so readRewards never
					// sees null here and items is never null.
					Object[] items = BossCampaign.readRewards(tiers.getJSONArray(j));
					rewardPools[i][j] = new ArrayList();
					for (int k = 0; k < items.length; k++) {
						rewardPools[i][j].add(items[k]);
					}
				}
			}
		}
	}

	/** itemTable rows of the units the run's stages are made of. */
	public int[] getEnemies() {
		// The array itself is returned; writing to it changes the run.
		return enemies;
	}

	public ArrayList[][] getStageRewardTable() {
		return stageRewardTable;
	}

	public ArrayList[][] getRewardPools() {
		return rewardPools;
	}
}
