package me.gall.verdandi.impl;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.gall.sgp.node.exception.SgpException;
import me.gall.sgp.sdk.entity.app.Campaign;
import me.gall.sgp.sdk.entity.app.GachaBox;
import me.gall.sgp.sdk.entity.app.LeaderBoardScore;
import me.gall.sgp.sdk.entity.app.Mail;
import me.gall.sgp.sdk.entity.app.SgpPlayer;
import me.gall.sgt.ext.zsd.exception.NoRewardException;
import me.gall.sgt.ext.zsd.exception.RewardedException;
import me.gall.sgt.ext.zsd.service.RewardDistributionService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** The SDK stand-in, called the way the game's online services call it. */
public class SGPTest {
	private final SGP sgp = new SGP();

	/** Logs in as a new device, as SgpConnection does, and makes its player. */
	private SgpPlayer login(String device) throws Exception {
		sgp.init("YOUR_GAME_APP_ID", false, false);
		assertEquals("http://game.example/rpg1.shtml", sgp.route(device, 1234567890L, null, "zsd1").getAddress());
		sgp.destroy();
		sgp.init("YOUR_SGP_APP_ID", false, false);
		assertNotNull(sgp.register());
		assertEquals(0, sgp.getAllPlayers().length);
		SgpPlayer p = new SgpPlayer();
		p.setName("Hero");
		p.setCustomId(device);
		p = sgp.createPlayer(p);
		assertEquals(device, sgp.getAllPlayers()[0].getCustomId());
		return p;
	}

	@After
	public void resetClock() {
		LocalServer.clockOffset = 0;
	}

	@Test
	public void mailComesInPagesOfFiveNewestFirstAndLeavesOnce() throws Exception {
		SgpPlayer p = login("860000000000101");
		Mail[] first = sgp.receiveMails(p, 0, 5, 0);
		assertEquals(5, first.length);
		assertEquals(2, sgp.receiveMails(p, 1, 5, 0).length);
		assertEquals(0, sgp.receiveMails(p, -1, 5, 0).length);
		assertTrue(first[0].getSendTime() > first[1].getSendTime());
		int unread = sgp.receiveUnreadMails(p, 0).length;
		sgp.readMail(first[0]);
		assertEquals(unread - 1, sgp.receiveUnreadMails(p, 0).length);
		sgp.deleteMail(first[0]);
		try {
			sgp.deleteMail(first[0]);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof SgpException);
		}
	}

	@Test
	public void checkInCountsTheStreakByDays() throws Exception {
		String id = login("860000000000102").getId();
		assertEquals(1, sgp.checkinByDay(id, "checkin"));
		assertEquals(0, sgp.checkinByDay(id, "checkin"));
		LocalServer.clockOffset = LocalServer.DAY;
		assertEquals(2, sgp.checkinByDay(id, "checkin"));
		LocalServer.clockOffset = 3 * LocalServer.DAY;
		assertEquals(0, sgp.getContinuousCheckinCount("checkin", id));
		assertEquals(1, sgp.checkinByDay(id, "checkin"));
	}

	@Test
	public void drawsKeepTheQualityFloorAndOneTutorialDraw() throws Exception {
		SgpPlayer p = login("860000000000103");
		GachaBox[] boxes = sgp.getAvailableGachaBox();
		assertEquals(4, boxes.length);
		for (int i = 0; i < boxes.length; i++) {
			String[] prizes = sgp.draw(p.getId(), boxes[i].getId().intValue(), new int[] { 4, 4, 5 });
			for (int j = 0; j < prizes.length; j++) {
				assertTrue(prizes[j], new JSONObject(prizes[j]).getInt("qu") >= (j < 2 ? 4 : 5));
			}
			if (boxes[i].getType().endsWith("_t")) {
				try {
					sgp.draw(p.getId(), boxes[i].getId().intValue(), 1);
					fail();
				} catch (RuntimeException e) {
					assertTrue(e.getCause() instanceof SgpException);
				}
			}
		}
	}

	@Test
	public void boardsRankBestFirst() throws Exception {
		SgpPlayer p = login("860000000000104");
		sgp.submitLeaderBoardScore("limit_rank", p, 1800);
		sgp.submitLeaderBoardScore("limit_rank", p, 100);
		sgp.addUpLeaderBoardScore("boss_rank", p, 1000);
		sgp.addUpLeaderBoardScore("boss_rank", p, 1000);
		assertEquals(1800, sgp.getLeaderBoardScoreByPlayer("limit_rank", p).getScore());
		LeaderBoardScore own = sgp.getLeaderBoardScoreByPlayer("boss_rank", p);
		assertEquals(2000, own.getScore());
		LeaderBoardScore[] top = sgp.getTopLeaderboardScores("boss_rank", 3);
		assertEquals(1, top[0].getRank());
		assertTrue(top[0].getScore() >= top[1].getScore());
		assertEquals(own.getPlayerId(), sgp.getLeaderboardScores("boss_rank", own.getRank() - 1, 1)[0].getPlayerId());
	}

	@Test
	public void attacksLowerTheBossHp() throws Exception {
		SgpPlayer p = login("860000000000106");
		Campaign[] open = sgp.getAvailableCampaigns();
		assertEquals(2, open.length);
		JSONObject limit = new JSONObject(sgp.getCampaignDetail(open[0].getId().intValue()).getContent());
		assertEquals(4, limit.getJSONArray("enemies").length());
		JSONObject content = new JSONObject(sgp.getCampaignDetail(open[1].getId().intValue()).getContent());
		int boss = sgp.getBossById(content.getString("boss")).getId().intValue();
		int hp = sgp.getCurrentHpOfBoss(boss, p.getId());
		assertEquals(1, sgp.attack(boss, p.getId(), 500));
		assertEquals(hp - 500, sgp.getCurrentHpOfBoss(boss, p.getId()));
		LocalServer.clockOffset = 4 * LocalServer.DAY;
		try {
			sgp.attack(boss, p.getId(), 500);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof SgpException);
		}
	}

	@Test
	public void periodRewardsAreHandedOutOnce() throws Exception {
		login("860000000000105");
		RewardDistributionService rewards = (RewardDistributionService) sgp.getCustomService(RewardDistributionService.class);
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date(sgp.getCurrentTimestamp()));
		assertTrue(rewards.hasReward(today));
		assertNotNull(rewards.getPeriodReward(today).getReward());
		assertFalse(rewards.hasReward(today));
		try {
			rewards.getPeriodReward(today);
			fail();
		} catch (RewardedException e) {
		}
		try {
			rewards.getPeriodReward("19990101");
			fail();
		} catch (NoRewardException e) {
		}
	}
}
