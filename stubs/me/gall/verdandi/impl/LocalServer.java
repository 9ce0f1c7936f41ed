// Stand-in for the maker's online SDK (not to be had): its server, kept in memory. impl.SGP is the
// client the game gets from APIBridge. Every answer is computed from what was given and stored;
// the seed (boxes, an announcement, campaigns, period rewards, other players' scores, a new
// player's mails) is made through the server's own methods when it starts. Callers get copies of
// the entities (toBuilder), never the server's own objects.
package me.gall.verdandi.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import me.gall.sgp.node.exception.SgpException;
import me.gall.sgp.sdk.entity.Server;
import me.gall.sgp.sdk.entity.User;
import me.gall.sgp.sdk.entity.app.Announcement;
import me.gall.sgp.sdk.entity.app.Boss;
import me.gall.sgp.sdk.entity.app.Campaign;
import me.gall.sgp.sdk.entity.app.CampaignDetail;
import me.gall.sgp.sdk.entity.app.GachaBox;
import me.gall.sgp.sdk.entity.app.LeaderBoard;
import me.gall.sgp.sdk.entity.app.LeaderBoardScore;
import me.gall.sgp.sdk.entity.app.Lottery;
import me.gall.sgp.sdk.entity.app.Mail;
import me.gall.sgp.sdk.entity.app.Save;
import me.gall.sgp.sdk.entity.app.SgpPlayer;
import me.gall.sgt.ext.zsd.entities.PeriodReward;
import me.gall.sgt.ext.zsd.exception.NoRewardException;
import me.gall.sgt.ext.zsd.exception.RewardedException;

final class LocalServer {
	static final String GAME_APP = "YOUR_GAME_APP_ID";
	static final String SGP_APP = "YOUR_SGP_APP_ID";
	static final String CHECKIN_BOARD = "checkin";
	static final long HOUR = 3600000L;
	static final long DAY = 24 * HOUR;

	/** Added to the clock; a test moves the server's days with it. */
	static long clockOffset;

	private static LocalServer instance;

	final Map routes = new HashMap(); // app id -> Server[]
	final Map users = new HashMap(); // device id -> User
	final List players = new ArrayList(); // SgpPlayer
	final Map saves = new HashMap(); // player id -> Save
	final List mails = new ArrayList(); // Mail
	final Map checkinBoards = new HashMap(); // board id -> rewards JSON
	final Map checkins = new HashMap(); // board/player -> long[] {last time, streak, total}
	final List boxes = new ArrayList(); // GachaBox, lotteries kept in it
	final Set tutorialDraws = new HashSet(); // player/box
	final Map boards = new LinkedHashMap(); // board id -> LeaderBoard
	final Map scores = new HashMap(); // board id -> List of LeaderBoardScore, oldest first
	final List announcements = new ArrayList();
	final List campaigns = new ArrayList();
	final Map details = new HashMap(); // campaign id -> CampaignDetail
	final Map bosses = new HashMap(); // boss id -> Boss
	final Map damage = new HashMap(); // boss id -> LinkedHashMap battle id -> Integer
	final Map slayers = new HashMap(); // boss id -> battle id
	final Map progress = new HashMap(); // campaign/player -> Integer
	final Map periodRewards = new HashMap(); // period -> PeriodReward
	final Set rewardClaims = new HashSet(); // user/period
	final Random random = new Random();
	private int nextId = 1;

	static synchronized LocalServer get() {
		if (instance == null) {
			instance = new LocalServer();
			instance.seed();
		}
		return instance;
	}

	long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	static RuntimeException refuse(String message) {
		return new RuntimeException(message, new SgpException(message));
	}

	// ---- routing, users, players, saves

	/** The app's server for this number: with several, number modulo their count picks. */
	synchronized Server route(String appId, long chosen) {
		Server[] list = servers(appId);
		return list[(int) (Math.abs(chosen) % list.length)];
	}

	synchronized Server[] servers(String appId) {
		Server[] list = (Server[]) routes.get(appId);
		if (list == null) {
			throw refuse("unknown app id " + appId);
		}
		Server[] result = new Server[list.length];
		for (int i = 0; i < list.length; i++) {
			result[i] = list[i].toBuilder().build();
		}
		return result;
	}

	synchronized User register(String deviceId) {
		User user = (User) users.get(deviceId);
		if (user == null) {
			user = new User();
			user.setId("u" + nextId++);
			users.put(deviceId, user);
		}
		return user;
	}

	synchronized SgpPlayer[] playersOf(User user) {
		List list = new ArrayList();
		for (int i = 0; i < players.size(); i++) {
			SgpPlayer p = (SgpPlayer) players.get(i);
			if (p.getUserId().equals(user.getId())) {
				list.add(p.toBuilder().build());
			}
		}
		return (SgpPlayer[]) list.toArray(new SgpPlayer[list.size()]);
	}

	synchronized SgpPlayer createPlayer(User user, SgpPlayer sent) {
		SgpPlayer p = sent.toBuilder().build();
		p.setId("p" + nextId++);
		p.setUserId(user.getId());
		players.add(p);
		welcome(p);
		return p.toBuilder().build();
	}

	synchronized SgpPlayer updatePlayer(SgpPlayer sent) {
		SgpPlayer p = player(sent.getId());
		p.setName(sent.getName());
		p.setLevel(sent.getLevel());
		p.setType(sent.getType());
		p.setVip(sent.getVip());
		p.setCustomId(sent.getCustomId());
		return p.toBuilder().build();
	}

	synchronized SgpPlayer player(String id) {
		for (int i = 0; i < players.size(); i++) {
			SgpPlayer p = (SgpPlayer) players.get(i);
			if (p.getId().equals(id)) {
				return p;
			}
		}
		throw refuse("no player " + id);
	}

	synchronized Save upload(SgpPlayer player, Save sent) {
		player(player.getId());
		Save save = new Save();
		save.setContent(sent.getContent());
		save.setLastUploadTime(Long.valueOf(now()));
		saves.put(player.getId(), save);
		return save.toBuilder().build();
	}

	synchronized Save download(SgpPlayer player) {
		Save save = (Save) saves.get(player.getId());
		return save == null ? null : save.toBuilder().build();
	}

	// ---- mail

	synchronized void sendMail(Mail sent) {
		if (sent.getToId() == null) {
			throw refuse("a mail needs a receiver");
		}
		Mail m = sent.toBuilder().build();
		m.setId(Integer.valueOf(nextId++));
		m.setSendTime(now());
		m.setStatus(Integer.valueOf(0));
		if (m.getType() == null) {
			m.setType(Integer.valueOf(0));
		}
		mails.add(m);
	}

	/** The player's mails of one mailbox, newest first; unreadSince >= 0 keeps only unread ones sent after it. */
	synchronized Mail[] mailsOf(String playerId, int type, long unreadSince) {
		List list = new ArrayList();
		for (int i = 0; i < mails.size(); i++) {
			Mail m = (Mail) mails.get(i);
			if (m.getToId().equals(playerId) && (type < 0 || m.getType().intValue() == type)
					&& (unreadSince < 0 || (m.getStatus().intValue() == 0 && m.getSendTime() > unreadSince))) {
				list.add(m.toBuilder().build());
			}
		}
		Collections.sort(list, new Comparator() {
			public int compare(Object a, Object b) {
				Mail x = (Mail) a;
				Mail y = (Mail) b;
				if (x.getSendTime() != y.getSendTime()) {
					return x.getSendTime() > y.getSendTime() ? -1 : 1;
				}
				return y.getId().intValue() - x.getId().intValue();
			}
		});
		return (Mail[]) list.toArray(new Mail[list.size()]);
	}

	synchronized Mail[] mailPage(String playerId, int page, int size, int type) {
		Mail[] all = mailsOf(playerId, type, -1);
		int from = page * size;
		if (page < 0 || size <= 0 || from >= all.length) {
			return new Mail[0];
		}
		Mail[] result = new Mail[Math.min(size, all.length - from)];
		System.arraycopy(all, from, result, 0, result.length);
		return result;
	}

	synchronized Mail storedMail(Mail mail) {
		for (int i = 0; i < mails.size(); i++) {
			Mail m = (Mail) mails.get(i);
			if (m.getId().equals(mail.getId())) {
				return m;
			}
		}
		throw refuse("this mail is no longer in the mailbox");
	}

	synchronized void readMail(Mail mail) {
		storedMail(mail).setStatus(Integer.valueOf(1));
	}

	synchronized void deleteMail(Mail mail) {
		mails.remove(storedMail(mail));
	}

	/** A new player's mailbox: system mails with rewards, and one from another player. */
	private void welcome(SgpPlayer p) {
		String[][] system = { { "Welcome", "Welcome to the game! Here is some gold to start with.", "[{\"ty\":\"MONEY\",\"count\":500}]" },
				{ "Token gift", "Tokens for your first draws.", "[{\"ty\":\"TOKEN\",\"count\":30}]" },
				{ "Weapon pack", "A sword and a shield for the road.", "[{\"id\":0,\"qu\":1,\"count\":1},{\"id\":1,\"qu\":1,\"count\":1}]" },
				{ "Potions", "Potions for hard fights.", "[{\"id\":2,\"qu\":1,\"count\":3}]" },
				{ "Rare gem", "A gem for your loyalty.", "[{\"id\":7,\"qu\":4,\"count\":1},{\"ty\":\"MONEY\",\"count\":200}]" },
				{ "Maintenance", "The servers were updated. Thank you for waiting.", null },
				{ "Ring", "A ring from the campaign team.", "[{\"id\":3,\"qu\":3,\"count\":1}]" } };
		for (int i = 0; i < system.length; i++) {
			Mail m = new Mail();
			m.setTitle(system[i][0]);
			m.setContent(system[i][1]);
			m.setAttachment(system[i][2]);
			m.setFromId("system");
			m.setFromName("Game Master");
			m.setToId(p.getId());
			m.setToName(p.getName());
			m.setType(Integer.valueOf(0));
			sendMail(m);
			((Mail) mails.get(mails.size() - 1)).setSendTime(now() - (system.length - i) * HOUR);
		}
		if (players.size() > 1) {
			SgpPlayer from = (SgpPlayer) players.get(0);
			Mail m = new Mail();
			m.setTitle("Hello");
			m.setContent("Good luck out there, see you in the rankings!");
			m.setFromId(from.getId());
			m.setFromName(from.getName());
			m.setToId(p.getId());
			m.setToName(p.getName());
			m.setType(Integer.valueOf(1));
			sendMail(m);
		}
	}

	// ---- check-in

	long day(long time) {
		return (time + TimeZone.getDefault().getOffset(time)) / DAY;
	}

	private long[] checkin(String board, String playerId) {
		if (!checkinBoards.containsKey(board)) {
			throw refuse("no check-in board " + board);
		}
		String key = board + "/" + playerId;
		long[] rec = (long[]) checkins.get(key);
		if (rec == null) {
			rec = new long[] { 0, 0, 0 };
			checkins.put(key, rec);
		}
		return rec;
	}

	/** The streak after checking in today, or 0 when today's check-in was done already. */
	synchronized int checkinByDay(String board, String playerId) {
		long[] rec = checkin(board, playerId);
		long today = day(now());
		if (rec[0] != 0 && day(rec[0]) == today) {
			return 0;
		}
		rec[1] = rec[0] != 0 && day(rec[0]) == today - 1 ? rec[1] + 1 : 1;
		if (rec[1] > checkinLength(board)) {
			rec[1] = 1;
		}
		rec[2]++;
		rec[0] = now();
		return (int) rec[1];
	}

	int checkinLength(String board) {
		String json = (String) checkinBoards.get(board);
		int at = json.indexOf("\"max\":") + 6;
		return Integer.parseInt(json.substring(at, json.indexOf(',', at)));
	}

	/** The streak that still counts: 0 once a day was missed. */
	synchronized int continuousCheckins(String board, String playerId) {
		long[] rec = checkin(board, playerId);
		return rec[0] != 0 && day(rec[0]) >= day(now()) - 1 ? (int) rec[1] : 0;
	}

	synchronized int setContinuousCheckins(String board, String playerId, int count) {
		checkin(board, playerId)[1] = count;
		return count;
	}

	synchronized long lastCheckin(String board, String playerId) {
		return checkin(board, playerId)[0];
	}

	synchronized int totalCheckins(String board, String playerId) {
		return (int) checkin(board, playerId)[2];
	}

	// ---- gacha

	synchronized GachaBox box(int id) {
		for (int i = 0; i < boxes.size(); i++) {
			GachaBox b = (GachaBox) boxes.get(i);
			if (b.getId().intValue() == id) {
				return b;
			}
		}
		throw refuse("no gacha box " + id);
	}

	synchronized GachaBox[] availableBoxes() {
		GachaBox[] result = new GachaBox[boxes.size()];
		for (int i = 0; i < result.length; i++) {
			GachaBox b = (GachaBox) boxes.get(i);
			result[i] = new GachaBox();
			result[i].setId(b.getId());
			result[i].setType(b.getType());
		}
		return result;
	}

	synchronized Lottery[] lotteries(int boxId) {
		Lottery[] all = box(boxId).getLotteries();
		Lottery[] result = new Lottery[all.length];
		for (int i = 0; i < all.length; i++) {
			result[i] = all[i].toBuilder().build();
		}
		return result;
	}

	/** One prize per quality floor, each a weighted pick among the prizes at or above it; a tutorial box once per player. */
	synchronized String[] draw(String playerId, int boxId, int[] floors) {
		GachaBox b = box(boxId);
		player(playerId);
		if (b.getType().endsWith("_t") && !tutorialDraws.add(playerId + "/" + boxId)) {
			throw refuse("the tutorial draw was used already");
		}
		String[] prizes = new String[floors.length];
		for (int i = 0; i < floors.length; i++) {
			Lottery[] all = b.getLotteries();
			int total = 0;
			for (int j = 0; j < all.length; j++) {
				total += all[j].getQuality() >= floors[i] ? all[j].getWeight() : 0;
			}
			int pick = total > 0 ? random.nextInt(total) : -1;
			for (int j = 0; j < all.length && pick >= 0; j++) {
				if (all[j].getQuality() >= floors[i]) {
					pick -= all[j].getWeight();
					if (pick < 0) {
						prizes[i] = all[j].getPrize();
					}
				}
			}
		}
		return prizes;
	}

	synchronized void addBox(String type, int[][] prizes) {
		GachaBox b = new GachaBox();
		b.setId(Integer.valueOf(nextId++));
		b.setType(type);
		Lottery[] lotteries = new Lottery[prizes.length];
		for (int i = 0; i < prizes.length; i++) {
			lotteries[i] = new Lottery();
			lotteries[i].setPrize("{\"id\":" + prizes[i][0] + ",\"qu\":" + prizes[i][1] + "}");
			lotteries[i].setQuality(prizes[i][1]);
			lotteries[i].setWeight(prizes[i][2]);
		}
		b.setLotteries(lotteries);
		boxes.add(b);
	}

	// ---- leaderboards

	synchronized List board(String id) {
		if (!boards.containsKey(id)) {
			LeaderBoard b = new LeaderBoard();
			b.setLeaderBoardId(id);
			boards.put(id, b);
			scores.put(id, new ArrayList());
		}
		return (List) scores.get(id);
	}

	/** Sets (add false: only when higher) or adds to the player's score; a changed score ranks after equal older ones. */
	synchronized void score(String boardId, SgpPlayer player, int value, boolean add) {
		List list = board(boardId);
		SgpPlayer p = player(player.getId());
		for (Iterator it = list.iterator(); it.hasNext();) {
			LeaderBoardScore s = (LeaderBoardScore) it.next();
			if (s.getPlayerId().equals(p.getId())) {
				if (!add && value <= s.getScore()) {
					return;
				}
				value = add ? s.getScore() + value : value;
				it.remove();
			}
		}
		LeaderBoardScore s = new LeaderBoardScore();
		s.setPlayerId(p.getId());
		s.setPlayerName(p.getName());
		s.setScore(value);
		list.add(s);
	}

	/** The board best first, ties by who got there first, with ranks. */
	synchronized LeaderBoardScore[] ranked(String boardId) {
		List list = new ArrayList(board(boardId));
		Collections.sort(list, new Comparator() {
			public int compare(Object a, Object b) {
				return ((LeaderBoardScore) b).getScore() - ((LeaderBoardScore) a).getScore();
			}
		});
		LeaderBoardScore[] result = new LeaderBoardScore[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((LeaderBoardScore) list.get(i)).toBuilder().build();
			result[i].setRank(i + 1);
		}
		return result;
	}

	synchronized LeaderBoardScore[] scores(String boardId, int offset, int length) {
		LeaderBoardScore[] all = ranked(boardId);
		int from = Math.max(0, offset);
		int n = Math.max(0, Math.min(length, all.length - from));
		LeaderBoardScore[] result = new LeaderBoardScore[n];
		System.arraycopy(all, from, result, 0, n);
		return result;
	}

	synchronized LeaderBoardScore scoreOf(String boardId, String playerId) {
		LeaderBoardScore[] all = ranked(boardId);
		for (int i = 0; i < all.length; i++) {
			if (all[i].getPlayerId().equals(playerId)) {
				return all[i];
			}
		}
		return null;
	}

	// ---- announcements, campaigns, bosses

	synchronized Announcement announcement(int type) {
		Announcement best = null;
		for (int i = 0; i < announcements.size(); i++) {
			Announcement a = (Announcement) announcements.get(i);
			if (a.getType().intValue() == type && a.getStartTime() <= now() && now() < a.getEndTime()
					&& (best == null || a.getStartTime() > best.getStartTime())) {
				best = a;
			}
		}
		return best == null ? null : best.toBuilder().build();
	}

	synchronized Campaign[] campaigns(long from, long to) {
		List list = new ArrayList();
		for (int i = 0; i < campaigns.size(); i++) {
			Campaign c = (Campaign) campaigns.get(i);
			if (c.getStartTime() <= to && from < c.getEndTime()) {
				list.add(c.toBuilder().build());
			}
		}
		return (Campaign[]) list.toArray(new Campaign[list.size()]);
	}

	synchronized Campaign campaign(int id) {
		for (int i = 0; i < campaigns.size(); i++) {
			Campaign c = (Campaign) campaigns.get(i);
			if (c.getId().intValue() == id) {
				return c;
			}
		}
		return null;
	}

	synchronized CampaignDetail detail(int campaignId) {
		Campaign c = campaign(campaignId);
		if (c == null) {
			return null;
		}
		if (now() >= c.getEndTime()) {
			throw refuse("the campaign has ended");
		}
		return ((CampaignDetail) details.get(c.getId())).toBuilder().build();
	}

	synchronized Boss boss(int id) {
		Boss b = (Boss) bosses.get(Integer.valueOf(id));
		if (b == null) {
			throw refuse("no boss " + id);
		}
		return b;
	}

	synchronized int bossHp(int bossId) {
		int hp = boss(bossId).getHp().intValue();
		Map dealt = (Map) damage.get(Integer.valueOf(bossId));
		for (Iterator it = dealt.values().iterator(); it.hasNext();) {
			hp -= ((Integer) it.next()).intValue();
		}
		return Math.max(0, hp);
	}

	/** Lowers the boss's HP; returns the attacker's place by all the damage it dealt (1 is the most). */
	synchronized int attack(int bossId, String battleId, int dealt) {
		Boss b = boss(bossId);
		if (now() >= campaign(b.getCampaignId().intValue()).getEndTime()) {
			throw refuse("the campaign has ended");
		}
		int hp = bossHp(bossId);
		if (hp <= 0) {
			throw refuse("the boss was defeated already");
		}
		Map byBattle = (Map) damage.get(Integer.valueOf(bossId));
		Integer before = (Integer) byBattle.get(battleId);
		int total = (before == null ? 0 : before.intValue()) + Math.min(Math.max(dealt, 0), hp);
		byBattle.put(battleId, Integer.valueOf(total));
		if (dealt >= hp) {
			slayers.put(Integer.valueOf(bossId), battleId);
		}
		int rank = 1;
		for (Iterator it = byBattle.values().iterator(); it.hasNext();) {
			rank += ((Integer) it.next()).intValue() > total ? 1 : 0;
		}
		return rank;
	}

	/** The player whose battle dealt the last blow, or null (also when that battle was not a player's). */
	synchronized SgpPlayer slayer(int bossId) {
		boss(bossId);
		Object battleId = slayers.get(Integer.valueOf(bossId));
		for (int i = 0; i < players.size(); i++) {
			SgpPlayer p = (SgpPlayer) players.get(i);
			if (p.getId().equals(battleId)) {
				return p.toBuilder().build();
			}
		}
		return null;
	}

	synchronized int progress(int campaignId, String playerId, int set) {
		String key = campaignId + "/" + playerId;
		if (set >= 0) {
			progress.put(key, Integer.valueOf(set));
		}
		Integer p = (Integer) progress.get(key);
		return p == null ? 0 : p.intValue();
	}

	/** A campaign open from start to end, with its leaderboard; a boss campaign names its boss in the content. */
	synchronized Campaign addCampaign(String name, String description, String type, String icon, long start, long end,
			String boardId, Boss boss, String content) {
		Campaign c = new Campaign();
		c.setId(Integer.valueOf(nextId++));
		c.setName(name);
		c.setDescription(description);
		c.setType(type);
		c.setIcon(icon);
		c.setStartTime(start);
		c.setEndTime(end);
		campaigns.add(c);
		CampaignDetail d = new CampaignDetail();
		d.setId(c.getId());
		if (boss != null) {
			boss.setId(Integer.valueOf(nextId++));
			boss.setCampaignId(c.getId());
			bosses.put(boss.getId(), boss);
			damage.put(boss.getId(), new LinkedHashMap());
			content = "{\"boss\":\"" + boss.getId() + "\"," + content.substring(1);
		}
		d.setContent(content);
		details.put(c.getId(), d);
		board(boardId);
		return c;
	}

	/** Prize pools of the three tiers of a level bracket: each tier's prize, then the better ones of the tiers above. */
	static String pools(int[][] prizes) {
		StringBuffer tiers = new StringBuffer("[");
		for (int tier = 0; tier < prizes.length; tier++) {
			tiers.append(tier > 0 ? ",[" : "[");
			for (int i = 0; i <= tier; i++) {
				tiers.append(i > 0 ? "," : "").append("{\"id\":" + prizes[i][0] + ",\"qu\":" + prizes[i][1] + ",\"count\":1}");
			}
			tiers.append("]");
		}
		return tiers.append("]").toString();
	}

	// ---- period rewards

	synchronized PeriodReward takePeriodReward(User user, String period) {
		PeriodReward r = (PeriodReward) periodRewards.get(period);
		if (r == null) {
			throw new NoRewardException("no reward for " + period);
		}
		if (!rewardClaims.add(user.getId() + "/" + period)) {
			throw new RewardedException("the reward of " + period + " was taken");
		}
		return r.toBuilder().build();
	}

	synchronized boolean hasPeriodReward(User user, String period) {
		return periodRewards.containsKey(period) && !rewardClaims.contains(user.getId() + "/" + period);
	}

	// ---- seed

	private void seed() {
		long now = now();
		Server game = new Server();
		game.setAddress("http://game.example/rpg1.shtml");
		Server sgp = new Server();
		sgp.setAddress("http://sgp.example/node");
		routes.put(GAME_APP, new Server[] { game });
		routes.put(SGP_APP, new Server[] { sgp });

		checkinBoards.put(CHECKIN_BOARD, "{\"max\":28,\"daily\":[{\"ty\":\"MONEY\",\"count\":100}],"
				+ "\"streak\":[{\"ty\":\"TOKEN\",\"count\":5},{\"id\":2,\"qu\":1,\"count\":1}],\"double\":[3,7,14,21,28]}");

		// item, quality, weight: several prizes of each quality 1 to 6, rarer as they get better
		int[][] pool = { { 0, 1, 30 }, { 2, 1, 30 }, { 1, 2, 20 }, { 4, 2, 20 }, { 3, 3, 10 }, { 5, 3, 10 },
				{ 6, 4, 6 }, { 7, 4, 4 }, { 0, 5, 2 }, { 5, 5, 2 }, { 6, 6, 1 }, { 7, 6, 1 } };
		addBox("gold_1", pool);
		addBox("token_10", pool);
		addBox("gold_t", pool);
		addBox("token_t", pool);

		Announcement a = new Announcement();
		a.setType(Integer.valueOf(0));
		a.setTitle("<C=F2D959>Welcome, adventurer</C>");
		a.setContent("The limit and boss campaigns are open this week. Check in every day for rewards, "
				+ "and see the mailbox for the gifts waiting for you.");
		a.setStartTime(now - DAY);
		a.setEndTime(now + 30 * DAY);
		announcements.add(a);

		// limit: the units met ("enemies"), reward counts per stage kind and tier, prize pools per
		// level bracket and tier; boss: the unit that plays it ("stage": row, level) and its rewards
		addCampaign("Limit trial", "Climb as far as you can; the gold you keep is your score.", "limit", "1",
				now - HOUR, now + 7 * DAY, "limit_rank", null,
				"{\"board\":\"limit_rank\",\"enemies\":[4,5,6,7],\"stageRewards\":[[[\"0\",\"1\",\"0\"],[\"1\",\"1\",\"0\"],"
						+ "[\"1\",\"1\",\"1\"]],[[\"1\",\"0\",\"0\",\"0\",\"0\"],[\"1\",\"1\",\"0\",\"0\",\"0\"],[\"1\",\"1\",\"1\",\"0\",\"0\"]]],"
						+ "\"rewardPools\":[" + pools(new int[][] { { 2, 1 }, { 0, 1 }, { 1, 2 } }) + ","
						+ pools(new int[][] { { 4, 2 }, { 3, 3 }, { 5, 3 } }) + "," + pools(new int[][] { { 6, 4 }, { 7, 4 }, { 7, 6 } }) + "]}");
		Boss boss = new Boss();
		boss.setHp(Integer.valueOf(100000));
		addCampaign("Dragon raid", "Everyone fights the same dragon; each attack lowers its HP.", "boss", "2",
				now - HOUR, now + 3 * DAY, "boss_rank", boss,
				"{\"board\":\"boss_rank\",\"stage\":[7,20],\"rewards\":[{\"id\":7,\"qu\":4,\"count\":1},{\"id\":2,\"qu\":1,\"count\":3}]}");

		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		for (int i = 0; i < 7; i++) {
			PeriodReward r = new PeriodReward();
			r.setReward(i % 2 == 0 ? "{\"ty\":\"MONEY\",\"count\":300}" : "{\"ty\":\"TOKEN\",\"count\":10}");
			r.setMessage("Daily online reward: " + (i % 2 == 0 ? "300 gold" : "10 tokens"));
			periodRewards.put(format.format(new Date(now + i * DAY)), r);
		}

		String[] names = { "Aria", "Borin", "Cael", "Dara" };
		for (int i = 0; i < names.length; i++) {
			SgpPlayer p = new SgpPlayer();
			p.setName(names[i]);
			p.setLevel(Integer.valueOf(10 + 5 * i));
			p.setCustomId("npc" + i);
			p = createPlayer(register("npc" + i), p);
			score("limit_rank", p, 500 * (4 - i), false);
			score("boss_rank", p, 800 + 300 * i, true);
		}
	}
}
