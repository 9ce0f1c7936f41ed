// Stand-in for the maker's online SDK (not to be had): the ISGP client that APIBridge loads by name.
// It talks to the in-memory LocalServer and has it write its state to its file after each change.
// init(appId) picks the app, route() remembers the device id that register() then signs in;
// destroy() ends the session and a later init() starts a new one. Server refusals are
// RuntimeExceptions caused by an SgpException. Methods the game never calls throw
// UnsupportedOperationException, but for upload, convertBytesToSave and sendMail, with which a
// test puts a cloud save or a mail on the server.
package me.gall.verdandi.impl;

import java.io.IOException;
import java.util.Base64;

import me.gall.sgp.sdk.entity.Server;
import me.gall.sgp.sdk.entity.User;
import me.gall.sgp.sdk.entity.app.Announcement;
import me.gall.sgp.sdk.entity.app.Boss;
import me.gall.sgp.sdk.entity.app.Campaign;
import me.gall.sgp.sdk.entity.app.CampaignDetail;
import me.gall.sgp.sdk.entity.app.CheckinBox;
import me.gall.sgp.sdk.entity.app.GachaBox;
import me.gall.sgp.sdk.entity.app.LeaderBoard;
import me.gall.sgp.sdk.entity.app.LeaderBoardScore;
import me.gall.sgp.sdk.entity.app.Lottery;
import me.gall.sgp.sdk.entity.app.Mail;
import me.gall.sgp.sdk.entity.app.Save;
import me.gall.sgp.sdk.entity.app.SgpPlayer;
import me.gall.sgp.sdk.entity.app.Ticket;
import me.gall.sgp.sdk.service.AnnouncementService;
import me.gall.sgp.sdk.service.BlacklistService;
import me.gall.sgp.sdk.service.BossService;
import me.gall.sgp.sdk.service.CampaignService;
import me.gall.sgp.sdk.service.CheckinService;
import me.gall.sgp.sdk.service.DelegateDidService;
import me.gall.sgp.sdk.service.FriendshipService;
import me.gall.sgp.sdk.service.GachaBoxService;
import me.gall.sgp.sdk.service.LeaderBoardService;
import me.gall.sgp.sdk.service.MailService;
import me.gall.sgp.sdk.service.PlayerExtraService;
import me.gall.sgp.sdk.service.PrivateChannelService;
import me.gall.sgp.sdk.service.PublicChannelService;
import me.gall.sgp.sdk.service.RouterService;
import me.gall.sgp.sdk.service.SgpPlayerService;
import me.gall.sgp.sdk.service.StoreService;
import me.gall.sgp.sdk.service.StructuredDataService;
import me.gall.sgp.sdk.service.TicketService;
import me.gall.sgp.sdk.service.UserService;
import me.gall.sgt.ext.zsd.entities.PeriodReward;
import me.gall.sgt.ext.zsd.service.RewardDistributionService;
import me.gall.sgt.ext.zsd.service.VipAmountService;
import me.gall.sgt.ext.zsd.service.ZsdOnlineStoreService;
import me.gall.verdandi.ISGP;

public class SGP implements ISGP {
	private String appId;
	private String deviceId;
	private User user;

	/** The server, once init has chosen an app. */
	LocalServer server() {
		if (appId == null) {
			throw new IllegalStateException("SGP is not initialised");
		}
		return LocalServer.get();
	}

	User user() {
		if (user == null) {
			throw LocalServer.refuse("not registered");
		}
		return user;
	}

	/** Has the server write its state to its file after a change; returns the change's result. */
	private Object stored(Object result) {
		server().store();
		return result;
	}

	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("not used by the game");
	}

	public void acceptInvitation(String playerId, String from) { throw unsupported(); }
	public void acceptInvitation(String playerId, String from, Mail mail) { throw unsupported(); }
	public void acceptInvitation(String playerId, String[] froms) { throw unsupported(); }
	public void acceptInvitation(String playerId, String[] froms, Mail mail) { throw unsupported(); }
	public void addListValue(String key, String value) { throw unsupported(); }
	public boolean addPlayerIntoBlacklist(String playerId, String otherId) { throw unsupported(); }
	public void addSetValue(String key, String value) { throw unsupported(); }

	public void addUpLeaderBoardScore(String leaderBoardId, SgpPlayer sgpPlayer, int scoreDelta) {
		server().score(leaderBoardId, sgpPlayer, scoreDelta, true);
		stored(null);
	}

	public int attack(int bossId, String battleId, int damage) {
		int rank = server().attack(bossId, battleId, damage);
		stored(null);
		return rank;
	}

	public void breakOff(String playerId, String friendId) { throw unsupported(); }
	public void breakOff(String playerId, String[] friendIds) { throw unsupported(); }

	public int checkinByDay(String checkInId, String playerId) {
		// The game passes (player id, board id).
		int days = server().checkinByDay(playerId, checkInId);
		stored(null);
		return days;
	}

	public boolean containsInSet(String key, String value) { throw unsupported(); }

	public String convertBytesToSave(byte[] ba) {
		return Base64.getEncoder().encodeToString(ba);
	}

	public byte[] convertSaveToBytes(String base64Save) throws IOException {
		try {
			return Base64.getDecoder().decode(base64Save);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}

	public SgpPlayer createPlayer(SgpPlayer sgpPlayer) throws Exception {
		SgpPlayer p = (SgpPlayer) stored(server().createPlayer(user(), sgpPlayer));
		System.out.println("[sgp] new player " + p.getId() + " of user " + p.getUserId() + " for " + p.getCustomId());
		return p;
	}

	public void deleteMail(Mail mail) {
		server().deleteMail(mail);
		stored(null);
	}

	public void deleteMails(Mail[] mails) { throw unsupported(); }

	public void deleteSgpPlayerByPlayerId(String id) { throw unsupported(); }

	public void destroy() {
		appId = null;
	}

	public Save download(SgpPlayer sgpPlayer) throws Exception {
		return server().download(sgpPlayer);
	}

	public String draw(String playerId, int gachaBoxId, int quality) {
		return ((String[]) stored(server().draw(playerId, gachaBoxId, new int[] { quality })))[0];
	}

	public String[] draw(String playerId, int gachaBoxId, int[] qualities) {
		return (String[]) stored(server().draw(playerId, gachaBoxId, qualities));
	}

	public int getAccumlateCheckinCount(String checkInId, String playerId) { throw unsupported(); }

	public SgpPlayer[] getAllPlayers() throws Exception {
		return server().playersOf(user());
	}

	public Announcement getAnnouncementByType(int type) {
		return server().announcement(type);
	}

	public AnnouncementService getAnnouncementService() { throw unsupported(); }

	public Campaign[] getAvailableCampaigns() {
		long now = server().now();
		return server().campaigns(now, now);
	}

	public Campaign[] getAvailableCampaignsByPeriod(long startTime, long endTime) { throw unsupported(); }

	public GachaBox[] getAvailableGachaBox() {
		return server().availableBoxes();
	}

	public BlacklistService getBlacklistService() { throw unsupported(); }

	public Boss getBossById(String bossId) {
		return server().boss(Integer.parseInt(bossId)).toBuilder().build();
	}

	public BossService getBossService() { throw unsupported(); }

	public CampaignDetail getCampaignDetail(int campaignID) {
		return server().detail(campaignID);
	}

	public int getCampaignProgress(int campaignId, String playerId) { throw unsupported(); }

	public CampaignService getCampaignService() { throw unsupported(); }
	public CheckinBox getCheckinBoxByCheckinboardId(String checkInboardId) { throw unsupported(); }
	public CheckinService getCheckinService() { throw unsupported(); }

	public int getContinuousCheckinCount(String checkInId, String playerId) {
		return server().continuousCheckins(checkInId, playerId);
	}

	public int getCurrentHpOfBoss(int bossId, String battleId) {
		// One HP for all battles: every attack lowers the same boss.
		return server().bossHp(bossId);
	}

	public long getCurrentTimestamp() {
		return server().now();
	}

	public Object getCustomService(Class serviceClass) {
		server();
		if (serviceClass == RewardDistributionService.class) {
			return new RewardDistributionService() {
				public PeriodReward getPeriodReward(String period) {
					return (PeriodReward) stored(server().takePeriodReward(user(), period));
				}

				public boolean hasReward(String period) {
					return server().hasPeriodReward(user(), period);
				}
			};
		} else if (serviceClass == VipAmountService.class) {
			return new VipAmountService() {
			};
		} else if (serviceClass == ZsdOnlineStoreService.class) {
			return new ZsdOnlineStoreService() {
			};
		} else if (serviceClass == DelegateDidService.class) {
			return new DelegateDidService() {
			};
		}
		throw new UnsupportedOperationException(serviceClass.getName());
	}

	public DelegateDidService getDelegateDidService() { throw unsupported(); }
	public FriendshipService getFriendshipService() { throw unsupported(); }
	public int getFrindsCount(String playerId) { throw unsupported(); }
	public GachaBox getGachaBoxByName(String gachaBoxName) { throw unsupported(); }
	public GachaBoxService getGachaBoxService() { throw unsupported(); }
	public String getHashValue(String key, String field) { throw unsupported(); }
	public SgpPlayer[] getInvited(String inviterId) { throw unsupported(); }

	public long getLastCheckinTime(String checkInId, String playerId) {
		return server().lastCheckin(checkInId, playerId);
	}

	public LeaderBoardScore getLeaderBoardScoreByPlayer(String leaderBoardId, SgpPlayer sgpPlayer) {
		return server().scoreOf(leaderBoardId, sgpPlayer.getId());
	}

	public LeaderBoardService getLeaderBoardService() { throw unsupported(); }

	public LeaderBoard getLeaderbBoardByLeaderbBoardId(String leaderBoardId) {
		server().board(leaderBoardId);
		return ((LeaderBoard) server().boards.get(leaderBoardId)).toBuilder().build();
	}

	public LeaderBoardScore[] getLeaderboardScores(String leaderBoardId, int offset, int length) {
		return server().scores(leaderBoardId, offset, length);
	}

	public String[] getListByIndex(String key, long from, long end) { throw unsupported(); }
	public String[] getListValue(String key) { throw unsupported(); }

	public Lottery[] getLotteriesByGachaBoxId(int gachaBoxID) {
		return server().lotteries(gachaBoxID);
	}

	public MailService getMailService() { throw unsupported(); }
	public SgpPlayer[] getNotConfirmed(String playerId) { throw unsupported(); }
	public SgpPlayer getPlayer() throws Exception { throw unsupported(); }

	public SgpPlayer getPlayerByCustomId(String customId) { throw unsupported(); }

	public PlayerExtraService getPlayerExtraService() { throw unsupported(); }
	public SgpPlayer[] getPlayerFriendship(String sgpPlayerId, int offset, int limit) { throw unsupported(); }
	public PrivateChannelService getPrivateChannelService() { throw unsupported(); }
	public PublicChannelService getPublicChannelService() { throw unsupported(); }
	public SgpPlayer[] getRefuseRequest(int offset, int length, String playerId) { throw unsupported(); }

	public String getRewardsOfCheckInBoardId(String checkInId) {
		return (String) server().checkinBoards.get(checkInId);
	}

	public RouterService getRouterService() { throw unsupported(); }

	public Server getServer() { throw unsupported(); }

	public Server[] getServerList() { throw unsupported(); }

	public String[] getSetValues(String key) { throw unsupported(); }

	public SgpPlayer getSgpPlayerById(String id) { throw unsupported(); }

	public SgpPlayerService getSgpPlayerService() { throw unsupported(); }

	public SgpPlayer getSgpPlayerSlayerBoss(int bossId) { throw unsupported(); }

	public StoreService getStoreService() { throw unsupported(); }
	public StructuredDataService getStructuredDataService() { throw unsupported(); }
	public TicketService getTicketService() { throw unsupported(); }
	public Ticket[] getTicketsSentByPlayerId(String sgpPlayerId, int zero, int count, int ticketType) { throw unsupported(); }

	public LeaderBoardScore[] getTopLeaderboardScores(String leaderBoardId, int count) {
		return server().scores(leaderBoardId, 0, count);
	}

	public User getUser() { throw unsupported(); }

	public UserService getUserService() { throw unsupported(); }
	public String getValue(String key) { throw unsupported(); }

	public void init(String appId, boolean enableProxy, boolean useAES) {
		this.appId = appId;
	}

	public void invite(String inviteFrom, String friendId) { throw unsupported(); }
	public void invite(String inviteFrom, String[] friendId) { throw unsupported(); }
	public boolean isMyfriend(String playerId, String friendId) { throw unsupported(); }
	public boolean[] isMyfriend(String playerId, String[] friendId) { throw unsupported(); }
	public boolean isPlayerInBlacklist(String playerId, String otherId) { throw unsupported(); }
	public User login(String method, String mail) { throw unsupported(); }

	public void readMail(Mail mail) {
		server().readMail(mail);
		stored(null);
	}

	public void readMails(Mail[] mail) { throw unsupported(); }

	public Mail[] receiveMails(SgpPlayer sgpPlayer, int pageIndex, int pageSize, int mailType) {
		return server().mailPage(sgpPlayer.getId(), pageIndex, pageSize, mailType);
	}

	public Mail[] receiveUnreadMails(SgpPlayer sgpPlayer, long since) { throw unsupported(); }

	public void refuse(String refuseId, String refuseTo) { throw unsupported(); }
	public void refuse(String[] refuseIds, String refuseTo) { throw unsupported(); }

	public User register() {
		user = (User) stored(server().register(deviceId == null ? "anonymous" : deviceId));
		return user;
	}

	public User register(String userName, String password) { throw unsupported(); }
	public void removeValueInSet(String key, String setValue) { throw unsupported(); }

	public Server route(String serviceName, long weight, String phoneNo) { throw unsupported(); }

	public Server route(String serviceName, long chosen, String version, String phoneNo) {
		// The game routes with the device id as the service name.
		deviceId = serviceName;
		return server().route(appId, chosen);
	}

	public void saveOrUpdateHashValue(String key, String field, String saveValue) { throw unsupported(); }
	public void saveOrUpdateValue(String key, String saveVlue) { throw unsupported(); }
	public SgpPlayer[] searchPlayersByLastLogin(int time) { throw unsupported(); }
	public SgpPlayer[] searchPlayersByLastLogin(long start, int from, String[] end) { throw unsupported(); }
	public SgpPlayer[] searchPlayersByName(String name, int fromId, int endId) { throw unsupported(); }
	public SgpPlayer[] searchRecentPlayers(long start, int from, int end) { throw unsupported(); }

	public void sendMail(Mail mail) throws Exception {
		server().sendMail(mail);
		stored(null);
	}

	public void sendTicket(Ticket ticket) { throw unsupported(); }

	public int setContinuousCheckinCount(String checkInId, String playerId, int count) { throw unsupported(); }

	public void submitLeaderBoardScore(String leaderBoardId, SgpPlayer sgpPlayer, int score) {
		server().score(leaderBoardId, sgpPlayer, score, false);
		stored(null);
	}

	public int updateCampaignProgress(int campaignId, String playerId, int progress) { throw unsupported(); }

	public SgpPlayer updatePlayer(SgpPlayer sgpPlayer) {
		return (SgpPlayer) stored(server().updatePlayer(sgpPlayer));
	}

	public User updateUser(String username, String password, String invitationCode) { throw unsupported(); }

	public Save upload(SgpPlayer sgpPlayer, Save save) throws Exception {
		return (Save) stored(server().upload(sgpPlayer, save));
	}
}
