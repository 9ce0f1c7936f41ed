// Stand-in for the maker's online SDK (not to be had): its server, kept in memory and, after each
// change that impl.SGP makes, in the JSON file sgp-server.json of the game's file folder, from which
// the next start of the game reads it back. impl.SGP is the client the game gets from APIBridge.
// Every answer is computed from what was given and stored; the seed (boxes, an announcement,
// campaigns, period rewards, other players' scores, a new player's mails) is made through the
// server's own methods when it starts with no state file. Callers get copies of the entities
// (toBuilder), never the server's own objects.
package me.gall.verdandi.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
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

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalServer {
	static final String GAME_APP = "YOUR_GAME_APP_ID";
	static final String SGP_APP = "YOUR_SGP_APP_ID";
	static final String CHECKIN_BOARD = "checkin";
	static final long HOUR = 3600000L;
	static final long DAY = 24 * HOUR;

	/** Added to the clock; a test moves the server's days with it. */
	static long clockOffset;

	/** The running server; a test drops it to start the server again from its file. */
	static LocalServer instance;
	/** The file the state is kept in; null for sgp-server.json in the game's file folder. */
	static File stateFile;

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
	/** The time the seed was made at; a server read back from its file makes the same seed again. */
	private final long seedTime;

	static synchronized LocalServer get() {
		if (instance == null) {
			JSONObject kept = load();
			try {
				instance = new LocalServer(kept);
			} catch (RuntimeException e) {
				System.out.println("[sgp] " + file() + " cannot be read (" + e + "): the server starts anew");
				instance = new LocalServer(null);
			}
			instance.store();
		}
		return instance;
	}

	/** The seed, then the state kept in the file (null at the first start) put back over it. */
	private LocalServer(JSONObject kept) {
		seedTime = kept == null ? now() : kept.getLong("seedTime");
		seed();
		if (kept != null) {
			restore(kept);
		}
	}

	long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	/** The state file: in the folder the game's files are kept in, as org.meteoroid.core.FileManager finds it. */
	static File file() {
		if (stateFile != null) {
			return stateFile;
		}
		String dir = System.getProperty("filemanager.dir");
		if (dir == null) {
			dir = System.getProperty("user.home") + File.separator + ".imarpg" + File.separator + "files";
		}
		return new File(dir, "sgp-server.json");
	}

	/** The state file's content, or null when there is none or it cannot be read. */
	static JSONObject load() {
		File file = file();
		if (!file.exists()) {
			return null;
		}
		try {
			return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		} catch (Exception e) {
			System.out.println("[sgp] " + file + " cannot be read (" + e + "): the server starts anew");
			return null;
		}
	}

	/** Writes the state to a file of its own, then puts that in place of the state file. */
	synchronized void store() {
		File file = file().getAbsoluteFile();
		try {
			file.getParentFile().mkdirs();
			File part = File.createTempFile("sgp-server", ".part", file.getParentFile());
			OutputStream out = new FileOutputStream(part);
			try {
				out.write(state().toString(1).getBytes("UTF-8"));
			} finally {
				out.close();
			}
			if (!part.renameTo(file)) {
				part.delete();
				throw new IOException("cannot replace " + file);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** What changes after the seed: users, players, saves, mails, check-ins, draws, scores, damage, claims. */
	JSONObject state() {
		JSONObject s = new JSONObject().put("seedTime", seedTime).put("nextId", nextId);
		JSONObject map = new JSONObject();
		for (Iterator it = users.keySet().iterator(); it.hasNext();) {
			String device = (String) it.next();
			map.put(device, ((User) users.get(device)).getId());
		}
		s.put("users", map);
		JSONArray list = new JSONArray();
		for (int i = 0; i < players.size(); i++) {
			SgpPlayer p = (SgpPlayer) players.get(i);
			list.put(new JSONObject().put("id", p.getId()).put("userId", p.getUserId()).put("name", p.getName())
					.put("level", p.getLevel()).put("type", p.getType()).put("vip", p.getVip()).put("customId", p.getCustomId()));
		}
		s.put("players", list);
		map = new JSONObject();
		for (Iterator it = saves.keySet().iterator(); it.hasNext();) {
			String player = (String) it.next();
			Save save = (Save) saves.get(player);
			map.put(player, new JSONObject().put("content", save.getContent()).put("lastUploadTime", save.getLastUploadTime()));
		}
		s.put("saves", map);
		list = new JSONArray();
		for (int i = 0; i < mails.size(); i++) {
			Mail m = (Mail) mails.get(i);
			list.put(new JSONObject().put("id", m.getId()).put("title", m.getTitle()).put("content", m.getContent())
					.put("fromId", m.getFromId()).put("fromName", m.getFromName()).put("toId", m.getToId())
					.put("toName", m.getToName()).put("sendTime", m.getSendTime()).put("status", m.getStatus())
					.put("type", m.getType()).put("attachment", m.getAttachment()));
		}
		s.put("mails", list);
		map = new JSONObject();
		for (Iterator it = checkins.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			long[] rec = (long[]) checkins.get(key);
			map.put(key, new JSONArray().put(rec[0]).put(rec[1]).put(rec[2]));
		}
		s.put("checkins", map);
		map = new JSONObject();
		for (Iterator it = scores.keySet().iterator(); it.hasNext();) {
			String board = (String) it.next();
			List kept = (List) scores.get(board);
			list = new JSONArray();
			for (int i = 0; i < kept.size(); i++) {
				LeaderBoardScore score = (LeaderBoardScore) kept.get(i);
				list.put(new JSONObject().put("playerId", score.getPlayerId()).put("playerName", score.getPlayerName())
						.put("score", score.getScore()));
			}
			map.put(board, list);
		}
		s.put("scores", map);
		map = new JSONObject();
		for (Iterator it = damage.keySet().iterator(); it.hasNext();) {
			Object boss = it.next();
			map.put(String.valueOf(boss), new JSONObject((Map) damage.get(boss)));
		}
		s.put("damage", map);
		return s.put("slayers", new JSONObject(slayers)).put("progress", new JSONObject(progress))
				.put("tutorialDraws", new JSONArray(tutorialDraws)).put("rewardClaims", new JSONArray(rewardClaims));
	}

	/** Puts the state kept in the file back over the seed. */
	private void restore(JSONObject s) {
		nextId = s.getInt("nextId");
		users.clear();
		JSONObject map = s.getJSONObject("users");
		for (Iterator it = map.keys(); it.hasNext();) {
			String device = (String) it.next();
			User user = new User();
			user.setId(map.getString(device));
			users.put(device, user);
		}
		players.clear();
		JSONArray list = s.getJSONArray("players");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			players.add(new SgpPlayer(o.getString("id"), o.getString("userId"), o.optString("name", null), integer(o, "level"),
					o.optString("type", null), integer(o, "vip"), o.optString("customId", null)));
		}
		saves.clear();
		map = s.getJSONObject("saves");
		for (Iterator it = map.keys(); it.hasNext();) {
			String player = (String) it.next();
			JSONObject o = map.getJSONObject(player);
			saves.put(player, new Save(o.getString("content"), Long.valueOf(o.getLong("lastUploadTime"))));
		}
		mails.clear();
		list = s.getJSONArray("mails");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			mails.add(new Mail(integer(o, "id"), o.optString("title", null), o.optString("content", null), o.optString("fromId", null),
					o.optString("fromName", null), o.getString("toId"), o.optString("toName", null), o.getLong("sendTime"),
					integer(o, "status"), integer(o, "type"), o.optString("attachment", null)));
		}
		checkins.clear();
		map = s.getJSONObject("checkins");
		for (Iterator it = map.keys(); it.hasNext();) {
			String key = (String) it.next();
			JSONArray rec = map.getJSONArray(key);
			checkins.put(key, new long[] { rec.getLong(0), rec.getLong(1), rec.getLong(2) });
		}
		map = s.getJSONObject("scores");
		for (Iterator it = map.keys(); it.hasNext();) {
			String board = (String) it.next();
			List kept = board(board);
			kept.clear();
			list = map.getJSONArray(board);
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				kept.add(new LeaderBoardScore(o.getString("playerId"), o.optString("playerName", null), o.getInt("score"), 0));
			}
		}
		map = s.getJSONObject("damage");
		for (Iterator it = map.keys(); it.hasNext();) {
			String boss = (String) it.next();
			Map byBattle = (Map) damage.get(Integer.valueOf(boss));
			byBattle.clear();
			JSONObject o = map.getJSONObject(boss);
			for (Iterator b = o.keys(); b.hasNext();) {
				String battle = (String) b.next();
				byBattle.put(battle, Integer.valueOf(o.getInt(battle)));
			}
		}
		slayers.clear();
		map = s.getJSONObject("slayers");
		for (Iterator it = map.keys(); it.hasNext();) {
			String boss = (String) it.next();
			slayers.put(Integer.valueOf(boss), map.getString(boss));
		}
		progress.clear();
		map = s.getJSONObject("progress");
		for (Iterator it = map.keys(); it.hasNext();) {
			String key = (String) it.next();
			progress.put(key, Integer.valueOf(map.getInt(key)));
		}
		tutorialDraws.clear();
		list = s.getJSONArray("tutorialDraws");
		for (int i = 0; i < list.length(); i++) {
			tutorialDraws.add(list.getString(i));
		}
		rewardClaims.clear();
		list = s.getJSONArray("rewardClaims");
		for (int i = 0; i < list.length(); i++) {
			rewardClaims.add(list.getString(i));
		}
	}

	static Integer integer(JSONObject o, String key) {
		return o.has(key) ? Integer.valueOf(o.getInt(key)) : null;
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

	/** The player's mails of one mailbox, newest first. */
	synchronized Mail[] mailsOf(String playerId, int type) {
		List list = new ArrayList();
		for (int i = 0; i < mails.size(); i++) {
			Mail m = (Mail) mails.get(i);
			if (m.getToId().equals(playerId) && m.getType().intValue() == type) {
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
		Mail[] all = mailsOf(playerId, type);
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

	synchronized long lastCheckin(String board, String playerId) {
		return checkin(board, playerId)[0];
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
		checkOpen(c);
		return ((CampaignDetail) details.get(c.getId())).toBuilder().build();
	}

	/** A campaign is played only within its time window on the server clock. */
	void checkOpen(Campaign c) {
		if (now() < c.getStartTime()) {
			throw refuse("the campaign has not started");
		}
		if (now() >= c.getEndTime()) {
			throw refuse("the campaign has ended");
		}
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
		checkOpen(campaign(b.getCampaignId().intValue()));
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
		long now = seedTime;
		Server game = new Server();
		game.setAddress("http://game.example/rpg1.shtml");
		Server sgp = new Server();
		sgp.setAddress("http://sgp.example/node");
		routes.put(GAME_APP, new Server[] { game });
		routes.put(SGP_APP, new Server[] { sgp });

		checkinBoards.put(CHECKIN_BOARD, "{\"max\":28,\"daily\":[{\"ty\":\"MONEY\",\"count\":100}],"
				+ "\"streak\":[{\"ty\":\"TOKEN\",\"count\":5},{\"id\":2,\"qu\":1,\"count\":1}],\"double\":[3,7,14,21,28]}");

		// item, quality, weight: several prizes of each quality 1 to 6, rarer as they get better
		int[][] pool = { { 0, 1, 30 }, { 2, 1, 30 }, { 8, 1, 30 }, { 1, 2, 20 }, { 4, 2, 20 }, { 6, 2, 20 },
				{ 3, 3, 10 }, { 5, 3, 10 }, { 8, 3, 10 }, { 6, 4, 6 }, { 7, 4, 4 }, { 1, 4, 4 }, { 0, 5, 2 },
				{ 5, 5, 2 }, { 3, 5, 2 }, { 6, 6, 1 }, { 7, 6, 1 }, { 4, 6, 1 } };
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
		addCampaign("Limit trial", "</N></N>Climb as far as you can. A stage won gives gems and gold: Easy 3, Medium 6, "
				+ "Hard 9. Every third stage, spend gold on one upgrade; every fifth is a reward stage. A lost stage "
				+ "ends the run, and the gems you reached go to the ranking.", "limit", "1",
				now - HOUR, now + 7 * DAY, "limit_rank", null,
				"{\"board\":\"limit_rank\",\"enemies\":[6,5,7,4],\"stageRewards\":[[[\"0\",\"1\",\"0\"],[\"1\",\"1\",\"0\"],"
						+ "[\"1\",\"1\",\"1\"]],[[\"1\",\"0\",\"0\",\"0\",\"0\"],[\"1\",\"1\",\"0\",\"0\",\"0\"],[\"1\",\"1\",\"1\",\"0\",\"0\"]]],"
						+ "\"rewardPools\":[" + pools(new int[][] { { 2, 1 }, { 0, 1 }, { 1, 2 } }) + ","
						+ pools(new int[][] { { 4, 2 }, { 3, 3 }, { 5, 3 } }) + "," + pools(new int[][] { { 6, 4 }, { 7, 4 }, { 7, 6 } }) + "]}");
		Boss boss = new Boss();
		boss.setHp(Integer.valueOf(50000));
		addCampaign("Dragon raid", "</N></N>Everyone fights the same dragon: each attack lowers its HP, and the damage "
				+ "you deal adds up in the ranking. After an attack the dragon recovers for two minutes.", "boss", "2",
				now - HOUR, now + 3 * DAY, "boss_rank", boss,
				"{\"board\":\"boss_rank\",\"stage\":[7,10],\"rewards\":[{\"id\":7,\"qu\":4,\"count\":1},{\"id\":2,\"qu\":1,\"count\":3}]}");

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
			// their best runs, and their attacks on the dragon (the board has a tenth of the damage)
			score("limit_rank", p, 12 * (4 - i), false);
			((Map) damage.get(boss.getId())).put(p.getId(), Integer.valueOf(3000 - 600 * i));
			score("boss_rank", p, (3000 - 600 * i) / 10, true);
		}
	}
}
