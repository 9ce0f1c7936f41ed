package com.app.game.campaign;

import com.app.campaign.CampaignType;
import com.game.online.service.PlayerSession;
import com.game.online.service.SgpConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import me.gall.game.RewardItem;
import me.gall.sgp.sdk.entity.app.Boss;
import me.gall.sgp.sdk.entity.app.Campaign;
import me.gall.sgp.sdk.entity.app.CampaignDetail;

/**
 * A boss campaign (type TIMED). The detail's content names the boss ("boss"), the unit that plays
 * it ("stage": itemTable row and level) and the rewards of a won fight ("rewards", as RewardItem
 * reads them). bossHp is the boss's HP left in this player's battle; damage is what the fights took
 * off it and the server has not been told yet.
 */
public class BossCampaign extends CampaignType {
	private final Boss boss;
	private final int[] stage;
	private final RewardItem[] rewards;
	private int bossHp;
	private int damage;
	private int rank;

	public BossCampaign(Campaign campaign, CampaignDetail detail) {
		super(campaign, detail);
		JSONObject content = readContent();
		// A missing "boss" key throws, so applyDetail leaves current null.
		this.boss = SgpConnection.sgpApi.getBossById(content.getString("boss"));
		JSONArray unit = content.getJSONArray("stage");
		// Only the first two entries are read; a list shorter than two throws.
		this.stage = new int[] { unit.getInt(0), unit.getInt(1) };
		// Rewards are optional: no list leaves rewards null.
		this.rewards = readRewards(content.optJSONArray("rewards"));
		// The player's own id is passed as the battle id. This runs after boss is set, because it
		// needs boss.
		this.bossHp = fetchBossHp(boss.getId(), PlayerSession.player.getId());
	}

	/** Rewards as JSON objects (as RewardItem.loadFromJson reads them); null for no list. */
	public static RewardItem[] readRewards(JSONArray list) {
		if (list == null) {
			return null;
		}
		RewardItem[] items = new RewardItem[list.length()];
		// An entry that is not a JSON object throws and no rewards are built.
		for (int i = 0; i < items.length; i++) {
			items[i] = new RewardItem();
			items[i].loadFromJson(list.getJSONObject(i));
		}
		return items;
	}

	/** Stores the boss HP the server reports for this battle. */
	public void applyResult(int hp) {
		this.bossHp = hp;
	}

	public Boss getBoss() {
		return boss;
	}

	public int getBossHp() {
		return bossHp;
	}

	/** The boss unit of the fight: {itemTable row, level} (GameCanvas.loadBossStage). */
	public int[] getStage() {
		// The array itself is returned, so writing to it changes this campaign's stage.
		return stage;
	}

	public int getDamage() {
		return damage;
	}

	public void setDamage(int damage) {
		this.damage = damage;
	}

	/** The server's answer to the last attack: the player's place by the damage dealt. */
	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public RewardItem[] getRewards() {
		return rewards;
	}
}
