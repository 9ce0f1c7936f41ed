// Stand-in for the game's own HTTP server (not to be had): friends, duels and the version, on the
// JDK's com.sun.net.httpserver on a loopback port. The game's URLs stay as written; the JVM's
// http.proxyHost/http.proxyPort send its HTTP here. Every answer is computed from what players
// uploaded (their profiles, the obj of each request, keyed by their device id pd) and from the
// requests they made; the state is kept in game-http-server.json in the game's file folder (as
// org.meteoroid.core.FileManager finds it) and read again when another process changed it.
//
// The game's ServerRequest sends each form pair also as a header whose name ends in '=' ("id=: 108").
// Such names are no HTTP tokens and the JDK's server answers them with 400 before any handler runs,
// while the game's own server read the body (RequestTask sends the body alone). So requests come in
// through a small front on the proxy port that drops header lines whose name is no token, as common
// web servers do (nginx: ignore_invalid_headers), and hands the rest to the JDK's server.
package me.gall.game.httpstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class GameHttpServer implements HttpHandler {
	/** Most friends a player keeps: the game reads at most 20 players of a list (BattleStats). */
	static final int MAX_FRIENDS = 20;
	/** The keys of the form body, in ServerRequest / RequestTask order. */
	static final String[] KEYS = { "id", "pd", "cid", "obj", "obj1", "tid", "ver", "con" };

	private static HttpServer http;
	private static ServerSocket front;
	private static final GameHttpServer handler = new GameHttpServer();

	private JSONObject state;
	private long stateRead = -1;

	/** Starts the server and its front; the port to give the JVM as http.proxyPort. */
	public static synchronized int start() throws IOException {
		if (front == null) {
			InetAddress loopback = InetAddress.getByName("127.0.0.1");
			http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
			http.createContext("/", handler);
			http.setExecutor(new Executor() {
				public void execute(Runnable exchange) {
					new Thread(exchange, "game-http").start();
				}
			});
			http.start();
			front = new ServerSocket(0, 50, loopback);
			Thread accept = new Thread(new Runnable() {
				public void run() {
					acceptLoop(front, http.getAddress().getPort());
				}
			}, "game-http-front");
			accept.setDaemon(true);
			accept.start();
		}
		return front.getLocalPort();
	}

	/** Starts the server and points this JVM's HTTP at it. */
	public static int startAsProxy() throws IOException {
		int port = start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	/** The newest version of the game, which the version check is told; kept with the state. */
	public static void setLatestVersion(int version) {
		synchronized (handler) {
			handler.load().put("version", version);
			handler.store();
		}
	}

	/** Forgets every player and request (and the version). */
	public static void reset() {
		synchronized (handler) {
			handler.state = new JSONObject();
			handler.store();
		}
	}

	// ---- the front: one thread per connection, one request per connection

	static void acceptLoop(ServerSocket socket, int target) {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				final int port = target;
				new Thread(new Runnable() {
					public void run() {
						relay(client, port);
					}
				}, "game-http-conn").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	static void relay(Socket client, int port) {
		Socket server = null;
		try {
			final InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int last4 = 0;
			while (last4 != 0x0d0a0d0a) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				head.write(b);
				last4 = (last4 << 8) | b;
			}
			String[] lines = new String(head.toByteArray(), "ISO-8859-1").split("\r\n");
			StringBuffer kept = new StringBuffer(lines[0]).append("\r\n");
			for (int i = 1; i < lines.length; i++) {
				String name = lines[i].indexOf(':') > 0 ? lines[i].substring(0, lines[i].indexOf(':')) : "";
				if (isToken(name) && !name.equalsIgnoreCase("Connection") && !name.equalsIgnoreCase("Proxy-Connection")) {
					kept.append(lines[i]).append("\r\n");
				}
			}
			kept.append("Connection: close\r\n\r\n");
			server = new Socket(InetAddress.getByName("127.0.0.1"), port);
			final OutputStream up = server.getOutputStream();
			up.write(kept.toString().getBytes("ISO-8859-1"));
			up.flush();
			Thread body = new Thread(new Runnable() {
				public void run() {
					copy(in, up);
				}
			}, "game-http-body");
			body.setDaemon(true);
			body.start();
			copy(server.getInputStream(), client.getOutputStream());
		} catch (IOException e) {
			// the client went away
		} finally {
			close(server);
			close(client);
		}
	}

	static boolean isToken(String name) {
		if (name.length() == 0) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c <= ' ' || c >= 127 || "()<>@,;:\\\"/[]?={}".indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}

	static void copy(InputStream in, OutputStream out) {
		byte[] b = new byte[4096];
		try {
			for (int n = in.read(b); n >= 0; n = in.read(b)) {
				out.write(b, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// closed
		}
	}

	static void close(Socket s) {
		try {
			if (s != null) {
				s.close();
			}
		} catch (IOException e) {
			// closed already
		}
	}

	// ---- the answers

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n = in.read(b); n >= 0; n = in.read(b)) {
			body.write(b, 0, n);
		}
		String reply;
		synchronized (this) {
			load();
			if (path.endsWith("/gameVersion.shtml")) {
				reply = "{ver:" + state.optInt("version", 1) + "}";
			} else if (path.endsWith("/api/forward")) {
				// the gateway names the game server: the address the game knows it under
				reply = "{server:'http://game.example'}";
			} else {
				reply = answer(form(new String(body.toByteArray(), "UTF-8")));
			}
		}
		byte[] out = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	/** The form body split on '&' where a known key follows (obj may hold '&' and '='). */
	static JSONObject form(String body) {
		JSONObject form = new JSONObject();
		int start = 0;
		while (start < body.length()) {
			int end = body.length();
			for (int k = 0; k < KEYS.length; k++) {
				int at = body.indexOf("&" + KEYS[k] + "=", start);
				if (at >= 0 && at < end) {
					end = at;
				}
			}
			String pair = body.substring(start, end);
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
			start = end + 1;
		}
		return form;
	}

	/** The reply to a POST to the game's page, by its id. */
	String answer(JSONObject form) {
		String pd = form.optString("pd", "");
		int id = form.optInt("id", 0);
		if (pd.length() > 0 && form.has("obj")) {
			try {
				JSONObject profile = new JSONObject(form.getString("obj"));
				profile.put("time", System.currentTimeMillis());
				section("profiles").put(pd, profile);
			} catch (RuntimeException e) {
				// not an object: the profile kept before stays
			}
		}
		String[] keys = form.optString("cid", "").length() == 0 ? new String[0] : form.optString("cid").split(",");
		String reply = "{}";
		switch (id) {
		case 108: // news: requests to answer (4001), friends who accepted (4002), friends who left (4003)
			StringBuffer c = new StringBuffer();
			JSONArray asking = list("requests", pd);
			for (int i = 0; i < asking.length(); i++) {
				piece(c, 4001, card(asking.getString(i)));
			}
			JSONArray news = list("news", pd);
			for (int i = 0; i < news.length(); i++) {
				piece(c, 4002, card(news.getString(i)));
			}
			JSONArray left = list("left", pd);
			for (int i = 0; i < left.length(); i++) {
				piece(c, 4003, left.getString(i));
			}
			section("news").remove(pd);
			section("left").remove(pd);
			reply = "{c:[" + c + "]}";
			break;
		case 120: // players to ask: the others nearest in level first, not friends or asked yet
			List found = new ArrayList();
			Iterator it = section("profiles").keys();
			while (it.hasNext()) {
				String other = (String) it.next();
				if (!other.equals(pd) && !has(list("friends", pd), other) && !has(list("requests", other), pd)) {
					found.add(other);
				}
			}
			final int level = level(pd);
			Collections.sort(found, new Comparator() {
				public int compare(Object a, Object b) {
					return Math.abs(level((String) a) - level) - Math.abs(level((String) b) - level);
				}
			});
			reply = players(found);
			break;
		case 121: // ask players to be friends
			for (int i = 0; i < keys.length; i++) {
				if (!keys[i].equals(pd) && section("profiles").has(keys[i]) && !has(list("friends", pd), keys[i])) {
					add(list("requests", keys[i]), pd);
				}
			}
			break;
		case 122: // accept the requests of these players: 4005 when this list is full, 4004 for each full one
			if (list("friends", pd).length() >= MAX_FRIENDS) {
				reply = "{c:[{md:4005,te:'" + pd + "',gp:0,tp:0,cc:'',ep:0}]}";
				break;
			}
			StringBuffer full = new StringBuffer();
			for (int i = 0; i < keys.length; i++) {
				if (!remove(list("requests", pd), keys[i])) {
					continue;
				}
				if (list("friends", keys[i]).length() >= MAX_FRIENDS || list("friends", pd).length() >= MAX_FRIENDS) {
					piece(full, 4004, keys[i] + "," + name(keys[i]));
				} else {
					add(list("friends", pd), keys[i]);
					add(list("friends", keys[i]), pd);
					add(list("news", keys[i]), pd);
				}
			}
			reply = full.length() == 0 ? "{}" : "{c:[" + full + "]}";
			break;
		case 123: // remove friends, on both sides; the other player hears of it (4003)
			for (int i = 0; i < keys.length; i++) {
				if (remove(list("friends", pd), keys[i])) {
					remove(list("friends", keys[i]), pd);
					add(list("left", keys[i]), pd);
				}
			}
			break;
		case 125: // the friend list
			List friends = new ArrayList();
			JSONArray mine = list("friends", pd);
			for (int i = 0; i < mine.length(); i++) {
				friends.add(mine.getString(i));
			}
			reply = players(friends);
			break;
		case 104: // a duel: the team of the friend named by cid (request 31 sends its duel log instead)
			if (keys.length == 1 && has(list("friends", pd), keys[0])) {
				reply = team(keys[0]);
			} else {
				add(list("duelLogs", pd), form.optString("cid"));
			}
			break;
		case 180: // the version this player has; the reply names the newest
			section("reported").put(pd, form.optString("ver"));
			reply = "{ver:" + state.optInt("version", 1) + "}";
			break;
		case 181: // a message the player posts: code and text
			add(list("posts", pd), form.optString("cid") + ":" + form.optString("con"));
			break;
		default:
			// the other requests only bring the profile (kept above); they get no data
			break;
		}
		store();
		return reply;
	}

	/** Up to MAX_FRIENDS players as the "i" records the game reads for requests 14 and 18. */
	String players(List keys) {
		StringBuffer out = new StringBuffer("{t:{ta:0},i:[");
		for (int i = 0; i < keys.size() && i < MAX_FRIENDS; i++) {
			JSONObject p = profile((String) keys.get(i));
			if (i > 0) {
				out.append(',');
			}
			out.append("{id:'").append(keys.get(i)).append("',na:'").append(name((String) keys.get(i)))
					.append("',cl:").append(p.optInt("cl", 1)).append(",lv:").append(p.optInt("lv", 1))
					.append(",vp:").append(p.optInt("vp", 0)).append('}');
		}
		return out.append("]}").toString();
	}

	/**
	 * A friend's team as the "a" unit records of a duel (attrKeysB): the hero of the profile (type 1,
	 * its skills, passives and weapon, its HP from the game's growth table for its class, level and
	 * power, plus its HP bonus), then each companion of its "pt" rows ([class, -, HP, power,
	 * dexterity, spirit]) at the hero's level.
	 */
	String team(String key) {
		JSONObject p = profile(key);
		int lv = p.optInt("lv", 1);
		int cl = p.optInt("cl", 1);
		int pw = p.optInt("pw", 0);
		int[] growth = growthRow(cl - 1);
		int hp = growth == null ? 0 : growth[0] + growth[1] * (lv - 1) + growth[2] * pw / 10;
		StringBuffer out = new StringBuffer("{a:[");
		unit(out, key, name(key), 1, cl, lv, pw, p.optInt("dx", 0), p.optInt("sp", 0), hp + p.optInt("hp", 0), 0, 20);
		out.append(",as:").append(p.optJSONArray("as") == null ? "[]" : p.getJSONArray("as").toString());
		out.append(",ps:[");
		JSONArray ps = p.optJSONArray("ps");
		for (int i = 0; ps != null && i < ps.length(); i++) {
			out.append(i > 0 ? "," : "").append(ps.optJSONArray(i) != null ? ps.getJSONArray(i).optInt(0) : ps.optInt(i));
		}
		out.append("],eq:").append(p.optJSONArray("eq") == null ? "[]" : p.getJSONArray("eq").toString()).append('}');
		JSONArray pt = p.optJSONArray("pt");
		int n = 1;
		for (int i = 0; pt != null && i < pt.length(); i++) {
			JSONArray m = pt.optJSONArray(i);
			if (m != null && m.length() >= 6 && m.optInt(0) > 0) {
				out.append(',');
				unit(out, key + "-" + n, name(key), 2, m.optInt(0), lv, m.optInt(3), m.optInt(4), m.optInt(5), m.optInt(2),
						n < 3 ? 0 : 1, 20 + n);
				out.append(",as:[],ps:[],eq:[]}");
				n++;
			}
		}
		return out.append("]}").toString();
	}

	static void unit(StringBuffer out, String id, String name, int type, int cl, int lv, int pw, int dx, int sp, int hp, int row,
			int side) {
		out.append("{id:'").append(id).append("',na:'").append(name).append("',yp:").append(type).append(",cl:").append(cl)
				.append(",lv:").append(lv).append(",pw:").append(pw).append(",dx:").append(dx).append(",sp:").append(sp)
				.append(",hc:").append(hp).append(",hm:").append(hp).append(",wx:").append(row).append(",td:").append(side)
				.append(",vp:0");
	}

	/** Row of the game's growth table (its /tables resource, the data the server shares with the game). */
	static int[] growthRow(int row) {
		try {
			InputStream in = GameHttpServer.class.getResourceAsStream("/tables");
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n = in.read(b); n >= 0; n = in.read(b)) {
				buf.write(b, 0, n);
			}
			in.close();
			String[] lines = new String(buf.toByteArray(), "UTF-8").split("\n");
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].startsWith("growthTable ")) {
					String line = lines[i + 1 + Math.max(0, row)].trim();
					String[] cells = line.substring(line.indexOf(':') + 1).trim().split(",");
					int[] r = new int[cells.length];
					for (int k = 0; k < cells.length; k++) {
						r[k] = Integer.parseInt(cells[k].trim());
					}
					return r;
				}
			}
		} catch (Exception e) {
			// no table: no HP from it
		}
		return null;
	}

	/** A c record of the game's piece list (md code, te text). */
	static void piece(StringBuffer out, int code, String text) {
		if (out.length() > 0) {
			out.append(',');
		}
		out.append("{md:").append(code).append(",te:'").append(text).append("',gp:0,tp:0,cc:'',ep:0}");
	}

	/** key,name,level,class,VIP: how the game reads a player of a piece. */
	String card(String key) {
		JSONObject p = profile(key);
		return key + "," + name(key) + "," + p.optInt("lv", 1) + "," + p.optInt("cl", 1) + "," + p.optInt("vp", 0);
	}

	JSONObject profile(String key) {
		JSONObject p = section("profiles").optJSONObject(key);
		return p == null ? new JSONObject() : p;
	}

	int level(String key) {
		return profile(key).optInt("lv", 1);
	}

	/** The player's name as uploaded (na), or one made from the device id; no quote or comma in it. */
	String name(String key) {
		String na = profile(key).optString("na", "");
		if (na.length() == 0) {
			na = "Player " + key.substring(Math.max(0, key.length() - 4));
		}
		return na.replace('\'', ' ').replace(',', ' ');
	}

	JSONObject section(String name) {
		JSONObject s = state.optJSONObject(name);
		if (s == null) {
			s = new JSONObject();
			state.put(name, s);
		}
		return s;
	}

	JSONArray list(String section, String key) {
		JSONArray a = section(section).optJSONArray(key);
		if (a == null) {
			a = new JSONArray();
			section(section).put(key, a);
		}
		return a;
	}

	static boolean has(JSONArray a, String value) {
		for (int i = 0; i < a.length(); i++) {
			if (value.equals(a.optString(i))) {
				return true;
			}
		}
		return false;
	}

	static void add(JSONArray a, String value) {
		if (!has(a, value)) {
			a.put(value);
		}
	}

	static boolean remove(JSONArray a, String value) {
		for (int i = 0; i < a.length(); i++) {
			if (value.equals(a.optString(i))) {
				a.remove(i);
				return true;
			}
		}
		return false;
	}

	// ---- the state file

	static File file() {
		String dir = System.getProperty("filemanager.dir");
		if (dir == null) {
			dir = System.getProperty("user.home") + File.separator + ".imarpg" + File.separator + "files";
		}
		return new File(dir, "game-http-server.json");
	}

	/** The state, read again when the file changed since (another game on this machine). */
	JSONObject load() {
		File f = file();
		if (state == null || f.lastModified() != stateRead) {
			state = new JSONObject();
			try {
				if (f.exists()) {
					state = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
				}
			} catch (Exception e) {
				System.out.println("[game-http] " + f + " cannot be read (" + e + "): the server starts anew");
			}
			stateRead = f.lastModified();
		}
		return state;
	}

	void store() {
		File f = file();
		try {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), state.toString(1).getBytes("UTF-8"));
			stateRead = f.lastModified();
		} catch (IOException e) {
			System.out.println("[game-http] " + f + " cannot be written: " + e);
		}
	}
}
