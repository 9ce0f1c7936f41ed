/*
 * Service contract for a game backend client covering session setup and login, player progress
 * records and saves, friends and invitations, mail, leaderboards, check-ins, gacha draws, bosses,
 * campaigns, tickets, key-value storage and server routing. It also has accessors that hand back
 * the underlying SDK service objects. Its implementation is obtained through APIBridge.getSGPUtil.
 * Player and board IDs are strings. Campaign and gacha box IDs are ints, and so are boss IDs in
 * most signatures.
 */
package me.gall.verdandi;

import java.io.IOException;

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

public interface ISGP {

	/**
	 * Four overloads accept one inviter or an array of inviters, optionally with a Mail. None of
	 * them returns a result or declares a checked exception.
	 */
	public abstract void acceptInvitation(String playerId, String from);

	public abstract void acceptInvitation(String playerId, String from,
			Mail mail);

	public abstract void acceptInvitation(String playerId, String[] froms);

	public abstract void acceptInvitation(String playerId, String[] froms,
			Mail mail);

	/** 添加值列表 */
	public abstract void addListValue(String key, String value);

	/**
	 * 添加屏蔽列表 返回：屏蔽成功 
	 */
	public abstract boolean addPlayerIntoBlacklist(String playerId,
			String otherId);

	/** 添加值数组 */
	public abstract void addSetValue(String key, String value);

	/**
	 * 上传用户积分数据
	 *
	 * @param leaderBoardId
	 *            排行榜Id
	 * @param sgpPlayer
	 *            积分玩家
	 * @param scoreDelta
	 *            正/负积分
	 */
	public abstract void addUpLeaderBoardScore(String leaderBoardId,
			SgpPlayer sgpPlayer, int scoreDelta);

	/**
	 * 攻击BOSS
	 *
	 * @param bossId
	 *            BOSS的ID
	 * @param battleId
	 *            战斗ID
	 * @param damage
	 *            伤害
	 * @return 攻击结果
	 */
	public abstract int attack(int bossId, String battleId, int damage);

	/** 断绝朋友关系 */
	public abstract void breakOff(String playerId, String friendId);

	/** 断绝朋友关系 */
	public abstract void breakOff(String playerId, String[] friendIds);

	/**
	 * 每天签到
	 *
	 * @param checkInId
	 *            签到ID
	 * @param playerId
	 *            签到玩家的ID
	 * @return 签到天数
	 */
	public abstract int checkinByDay(String checkInId, String playerId);

	/** 判断是否在值数组中 */
	public abstract boolean containsInSet(String key, String value);

	/**
	 * Pairs with convertSaveToBytes: a byte array becomes a string save, and the string form,
	 * named base64Save, turns back into bytes.
	 */
	public abstract String convertBytesToSave(byte[] ba);

	/**
	 * Only this decoding direction declares IOException, so callers turning a save string back
	 * into bytes must handle it.
	 */
	public abstract byte[] convertSaveToBytes(String base64Save)
			throws IOException;

	/**
	 * 创建游戏进度
	 *
	 * @param sgpPlayer
	 *            游戏进度对象
	 * @return 创建结果
	 */
	public abstract SgpPlayer createPlayer(SgpPlayer sgpPlayer) throws Exception;

	/**
	 * 删除邮件
	 *
	 * @param mail
	 *            邮件对象
	 */
	public abstract void deleteMail(Mail mail);

	/**
	 * 删除邮件
	 *
	 * @param mails
	 *            邮件对象数组
	 */
	public abstract void deleteMails(Mail[] mails);

	/**
	 * 根据Id删除游戏进度
	 *
	 * @param id
	 *            游戏进度Id
	 */
	public abstract void deleteSgpPlayerByPlayerId(String id);

	/**
	 * Takes no arguments and returns nothing; it is the only teardown method this interface
	 * declares.
	 */
	public abstract void destroy();

	/**
	 * 下载游戏进度
	 *
	 * @param sgpPlayer
	 *            游戏进度对象
	 * @return 保存对象
	 */
	public abstract Save download(SgpPlayer sgpPlayer) throws Exception;

	/** 抽奖 */
	public abstract String draw(String playerId, int gachaBoxId, int quality);

	/** 抽奖 */
	public abstract String[] draw(String playerId, int gachaBoxId,
			int[] qualities);

	/** 获取累计签到数 */
	public abstract int getAccumlateCheckinCount(String checkInId,
			String playerId);

	/**
	 * 查找所有的游戏进度
	 *
	 * @return 游戏进度对象数组
	 */
	public abstract SgpPlayer[] getAllPlayers() throws Exception;

	public abstract Announcement getAnnouncementByType(int type);

	/** 获取该渠道的Service */
	public abstract AnnouncementService getAnnouncementService();

	public abstract Campaign[] getAvailableCampaigns();

	/**
	 * startTime and endTime are longs, the same type that getCurrentTimestamp returns.
	 */
	public abstract Campaign[] getAvailableCampaignsByPeriod(long startTime,
			long endTime);

	/**
	 * Returns the available boxes as an array, while draw and getLotteriesByGachaBoxId take a
	 * single box by its int ID.
	 */
	public abstract GachaBox[] getAvailableGachaBox();

	public abstract BlacklistService getBlacklistService();

	/**
	 * Takes the boss ID as a String, while attack, getCurrentHpOfBoss and getSgpPlayerSlayerBoss
	 * take it as an int.
	 */
	public abstract Boss getBossById(String bossId);

	/** 获取该渠道的Service */
	public abstract BossService getBossService();

	/**
	 * All campaign lookups use int IDs; the detail for one campaign comes back as a single object.
	 */
	public abstract CampaignDetail getCampaignDetail(int campaignID);

	/**
	 * Reads a player's progress on a campaign as an int; updateCampaignProgress writes the same
	 * campaign and player pair.
	 */
	public abstract int getCampaignProgress(int campaignId, String playerId);

	/** 获取该渠道的Service */
	public abstract CampaignService getCampaignService();

	/** 根据ID获取签到板 */
	public abstract CheckinBox getCheckinBoxByCheckinboardId(String checkInboardId);

	public abstract CheckinService getCheckinService();

	/** 获取连续签到数 */
	public abstract int getContinuousCheckinCount(String checkInId,
			String playerId);

	/**
	 * Takes the int boss ID together with a battle ID, the same pair that attack uses, and returns
	 * the HP as an int.
	 */
	public abstract int getCurrentHpOfBoss(int bossId, String battleId);

	public abstract long getCurrentTimestamp();

	/** 从实现库中获取Service */
	public abstract Object getCustomService(Class serviceClass);

	public abstract DelegateDidService getDelegateDidService();

	/** 获取该渠道的Service */
	public abstract FriendshipService getFriendshipService();

	/** 获取接的朋友数 */
	public abstract int getFrindsCount(String playerId);

	/** 根据名称获取抽奖匣子 */
	public abstract GachaBox getGachaBoxByName(String gachaBoxName);

	public abstract GachaBoxService getGachaBoxService();

	/**
	 * Reads one field of the hash stored under key; saveOrUpdateHashValue writes the same key and
	 * field pair.
	 */
	public abstract String getHashValue(String key, String field);

	/** 获得邀接的玩家 */
	public abstract SgpPlayer[] getInvited(String inviterId);

	/**
	 * Returns the last check-in time as a long for the given check-in and player, alongside the
	 * accumulated and continuous count getters.
	 */
	public abstract long getLastCheckinTime(String checkInId, String playerId);

	/**
	 * Reads one player's score on a board, while submitLeaderBoardScore and addUpLeaderBoardScore
	 * write scores.
	 */
	public abstract LeaderBoardScore getLeaderBoardScoreByPlayer(
			String leaderBoardId, SgpPlayer sgpPlayer);

	public abstract LeaderBoardService getLeaderBoardService();

	/**
	 * Fetches one board by ID; its scores come from the separate score getters.
	 */
	public abstract LeaderBoard getLeaderbBoardByLeaderbBoardId(
			String leaderBoardId);

	/**
	 * 获得排行榜积分
	 *
	 * @param leaderBoardId
	 *            排行榜Id
	 * @param offset
	 *            分页索引,从0开始
	 * @param length
	 *            分页大小
	 * @return LeaderBoardScore数组
	 */
	public abstract LeaderBoardScore[] getLeaderboardScores(
			String leaderBoardId, int offset, int length);

	/**
	 * Reads part of the list under key between two long indexes, whereas getListValue returns the
	 * whole list.
	 */
	public abstract String[] getListByIndex(String key, long from, long end);

	/** 获取值列表 */
	public abstract String[] getListValue(String key);

	/** 根据抽奖匣子的ID获得奖品列表 */
	public abstract Lottery[] getLotteriesByGachaBoxId(int gachaBoxID);

	public abstract MailService getMailService();

	/**
	 * getNotConfirmed, getInvited and getRefuseRequest all return invitation state as SgpPlayer
	 * arrays; only getRefuseRequest pages, by offset and length.
	 */
	public abstract SgpPlayer[] getNotConfirmed(String playerId);

	/**
	 * @return 当前进度
	 */
	public abstract SgpPlayer getPlayer() throws Exception;

	/**
	 * Looks up a player by a custom ID rather than by the record ID that getSgpPlayerById takes.
	 */
	public abstract SgpPlayer getPlayerByCustomId(String customId);

	public abstract PlayerExtraService getPlayerExtraService();

	/**
	 * 获取玩家朋友的游戏进度
	 *
	 * @param sgpPlayerId
	 *            游戏进度ID
	 * @param offset
	 *            分页索引
	 * @param limit
	 *            分页大小
	 * @return 游戏进度数组
	 */
	public abstract SgpPlayer[] getPlayerFriendship(String sgpPlayerId,
			int offset, int limit);

	/** 获取频道Service */
	public abstract PrivateChannelService getPrivateChannelService();

	/** 获取频道Service */
	public abstract PublicChannelService getPublicChannelService();

	/** 获得拒绝的邀请 */
	public abstract SgpPlayer[] getRefuseRequest(int offset, int length,
			String playerId);

	/** 根据签到盘的ID获取签到奖励 */
	public abstract String getRewardsOfCheckInBoardId(String checkInId);

	public abstract RouterService getRouterService();

	/** 获得地址 */
	public abstract Server getServer();

	/** 获得允许访问的地址列表 */
	public abstract Server[] getServerList();

	/** 获取Set值 */
	public abstract String[] getSetValues(String key);

	/**
	 * 查找当前进度
	 *
	 * @param id
	 *            进度Id
	 * @return 当前进度
	 */
	public abstract SgpPlayer getSgpPlayerById(String id);

	/** 获取SgpPlayerService */
	public abstract SgpPlayerService getSgpPlayerService();

	/** 获取杀死BOSS的玩家 */
	public abstract SgpPlayer getSgpPlayerSlayerBoss(int bossId);

	/** 获取该渠道的Service */
	public abstract StoreService getStoreService();

	public abstract StructuredDataService getStructuredDataService();

	/** 获取卡券信息 */
	public abstract TicketService getTicketService();

	/** 根据玩家ID获取卡券信息 */
	public abstract Ticket[] getTicketsSentByPlayerId(String sgpPlayerId,
			int zero, int count, int ticketType);

	/**
	 * Takes only a count, whereas getLeaderboardScores pages through a board by offset and length.
	 */
	public abstract LeaderBoardScore[] getTopLeaderboardScores(
			String leaderBoardId, int count);

	/** 获取当前用户 */
	public abstract User getUser();

	/** 获取用户Service */
	public abstract UserService getUserService();

	/**
	 * Plain string value stored under key; saveOrUpdateValue writes it.
	 */
	public abstract String getValue(String key);

	/**
	 * 初始化SGP服务
	 *
	 * @param appId
	 *            公钥
	 * @param enableProxy
	 *            是否允许代理访问
	 */
	public abstract void init(String appId, boolean enableProxy, boolean useAES);

	/**
	 * Single and array overloads send invitations from inviteFrom; acceptInvitation and refuse
	 * take the replies in the same single and array forms.
	 */
	public abstract void invite(String inviteFrom, String friendId);

	public abstract void invite(String inviteFrom, String[] friendId);

	/** 判断是否是朋友 */
	public abstract boolean isMyfriend(String playerId, String friendId);

	/** 判断是否是朋友 */
	public abstract boolean[] isMyfriend(String playerId, String[] friendId);

	/** 返回：在屏蔽列表 */
	public abstract boolean isPlayerInBlacklist(String playerId, String otherId);

	/**
	 * @return 结果
	 */
	public abstract User login(String method, String mail);

	/**
	 * Single and array forms for mail, in the same pattern as deleteMail and deleteMails.
	 */
	public abstract void readMail(Mail mail);

	public abstract void readMails(Mail[] mail);

	/**
	 * pageIndex and pageSize pick one page of the player's mails of mailType.
	 */
	public abstract Mail[] receiveMails(SgpPlayer sgpPlayer, int pageIndex,
			int pageSize, int mailType);

	/**
	 * Unlike receiveMails, it takes a long since value instead of a page index, page size and mail
	 * type.
	 */
	public abstract Mail[] receiveUnreadMails(SgpPlayer sgpPlayer, long since);

	/** 拒绝 */
	public abstract void refuse(String refuseId, String refuseTo);

	/** 拒绝 */
	public abstract void refuse(String[] refuseIds, String refuseTo);

	/**
	 * Two ways to create a user: with no arguments, or with a user name and password. Both return
	 * the User.
	 */
	public abstract User register();

	public abstract User register(String userName, String password);

	/** 删除值数组中的某个值 */
	public abstract void removeValueInSet(String key, String setValue);

	/**
	 * Both routing overloads return a Server for a service name and phone number. This one takes a
	 * long weight; the other takes a long chosen value and a version string.
	 */
	public abstract Server route(String serviceName, long weight, String phoneNo);

	public abstract Server route(String serviceName, long chosen,
			String version, String phoneNo);

	/**
	 * Writes one field under key; getHashValue reads it back.
	 */
	public abstract void saveOrUpdateHashValue(String key, String field,
			String saveValue);

	/** 保存或更新值 */
	public abstract void saveOrUpdateValue(String key, String saveVlue);

	/**
	 * The overloads differ in shape: one takes an int time, the other a long start, an int from
	 * and a String array end.
	 */
	public abstract SgpPlayer[] searchPlayersByLastLogin(int time);

	public abstract SgpPlayer[] searchPlayersByLastLogin(long start, int from,
			String[] end);

	/** 搜索玩家名称 */
	public abstract SgpPlayer[] searchPlayersByName(String name, int fromId,
			int endId);

	public abstract SgpPlayer[] searchRecentPlayers(long start, int from,
			int end);

	/** 发送邮件给玩家 */
	public abstract void sendMail(Mail mail) throws Exception;

	/** 发送个某个玩家 */
	public abstract void sendTicket(Ticket ticket);

	/** 设置连续签到数 */
	public abstract int setContinuousCheckinCount(String checkInId,
			String playerId, int count);

	/**
	 * 提交分数
	 *
	 * @param leaderBoardId
	 *            排行榜Id
	 * @param sgpPlayer
	 *            积分玩家
	 * @param score
	 *            积分
	 */
	public abstract void submitLeaderBoardScore(String leaderBoardId,
			SgpPlayer sgpPlayer, int score);

	/**
	 * The only update method here that returns an int; updatePlayer and updateUser return the
	 * updated objects instead.
	 */
	public abstract int updateCampaignProgress(int campaignId, String playerId,
			int progress);

	/**
	 * 更新游戏进度
	 *
	 * @param sgpPlayer
	 *            游戏进度对象
	 * @return 游戏进度对象
	 */
	public abstract SgpPlayer updatePlayer(SgpPlayer sgpPlayer);

	/**
	 * 更新用户
	 *
	 * @param username
	 *            用户名
	 * @param password
	 *            密码
	 * @param invitationCode
	 *            邀请码
	 */
	public abstract User updateUser(String username, String password,
			String invitationCode);

	/**
	 * 上传数据
	 *
	 * @param sgpPlayer
	 *            游戏进度对象
	 * @param save
	 *            保存对象
	 * @return 保存对象
	 */
	public abstract Save upload(SgpPlayer sgpPlayer, Save save)
			throws Exception;
}
