package com.app.campaign;

import com.app.game.campaign.BossCampaign;
import com.app.game.campaign.LimitCampaign;
import com.game.online.service.SgpConnection;

import me.gall.sgp.sdk.entity.app.Campaign;
import me.gall.sgp.sdk.entity.app.CampaignDetail;

/**
 * The server's campaigns and the one being played. loadCampaigns fills the list; applyDetail makes
 * the chosen one current, as a LimitCampaign (type STARS, form 184) or a BossCampaign (type TIMED,
 * form 188). The instance side is what both kinds share: texts, end time, board and art offset.
 */
public class CampaignType {
	/** The limit run, whose remaining entries the badge shows as stars. */
	public static final String STARS = "limit";
	/** The boss fight, whose badge shows the time left. */
	public static final String TIMED = "boss";

	/**
	 * Replaced as a whole by each loadCampaigns call; never merged.
	 */
	public static Campaign[] campaigns;
	/** The campaign opened last; null when none or when its type is unknown. */
	public static CampaignType current;

	protected final Campaign campaign;
	protected final CampaignDetail detail;

	protected CampaignType(Campaign campaign, CampaignDetail detail) {
		this.campaign = campaign;
		this.detail = detail;
	}

	/** Campaigns open now on the server clock; null or empty when there are none. */
	public static void loadCampaigns() {
		campaigns = SgpConnection.sgpApi.getAvailableCampaigns();
	}

	public static CampaignDetail fetchDetail(int campaignId) {
		return SgpConnection.sgpApi.getCampaignDetail(campaignId);
	}

	/**
	 * Builds the current campaign from its list entry and detail. A type other than STARS or TIMED
	 * leaves current null, and so does a detail that cannot be read (it throws to the caller).
	 */
	public static void applyDetail(Campaign campaign, CampaignDetail detail) {
		// Cleared first, so a constructor that throws leaves no earlier campaign current.
		current = null;
		// The constant is on the left, so a null type matches neither kind instead of throwing.
		if (STARS.equals(campaign.getType())) {
			current = new LimitCampaign(campaign, detail);
		} else if (TIMED.equals(campaign.getType())) {
			current = new BossCampaign(campaign, detail);
		}
	}

	/** The boss's HP left in one battle, as the server counts it. */
	public static int fetchBossHp(Integer bossId, String battleId) {
		// bossId must not be null: intValue unboxes it.
		return SgpConnection.sgpApi.getCurrentHpOfBoss(bossId.intValue(), battleId);
	}

	/** Sends the damage done to the boss in one battle; returns the server's attack result. */
	public static int submitBossDamage(int bossId, String battleId, int damage) {
		return SgpConnection.sgpApi.attack(bossId, battleId, damage);
	}

	public String getName() {
		return campaign.getName();
	}

	public String getDescription() {
		return campaign.getDescription();
	}

	public long getEndTime() {
		return campaign.getEndTime();
	}

	/** The leaderboard the campaign's scores go to: the content's "board". */
	public String getBoardId() {
		// Null when the key is absent, and so also for an empty content.
		return readContent().optString("board", null);
	}

	/**
	 * Art and message variant: 0 for the limit run, 1 for the boss. Panel frames 46/47, header
	 * frames 44/45 and the shortage message 7581 follow it.
	 */
	public int getFrameOffset() {
		// Any type but TIMED, null included, gets 0.
		return TIMED.equals(campaign.getType()) ? 1 : 0;
	}

	/** The detail's content (the campaign's settings), a JSON object; empty when there is none. */
	protected org.json.JSONObject readContent() {
		String content = detail.getContent();
		// Absent or empty content reads as an empty object, so opt lookups give their defaults
		// instead of failing to parse.
		if (content == null || content.length() == 0) {
			return new org.json.JSONObject();
		}
		// Content that is not a JSON object throws here, and so does the constructor that asked
		// for it.
		return new org.json.JSONObject(content);
	}
}
