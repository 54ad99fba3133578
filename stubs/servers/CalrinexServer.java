// Stand-in for the Calrinex game server (scores, rankings, friends, presents): an HTTP server on 127.0.0.1 and a free
// port speaking the SDK's protocol (form POSTs under /v1.0/, the x_calrinex_access_token header, UTF-8 JSON answers with
// "status"). It keeps players, tokens, names, presents and best scores in memory and computes every answer from them.
// One handler per endpoint (see the constructor); point the SDK at it with -Dcalrinex.baseHost=<url()>.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;

public class CalrinexServer {
	/** A player account. */
	public static class Player {
		public final int id;
		public final String token = UUID.randomUUID().toString();
		/** Login ucis in binding order (the first is the one the account was made with) and their passwords. */
		public final Map<String, String> ucis = new LinkedHashMap<String, String>();
		public final Set<Integer> friends = new LinkedHashSet<Integer>();
		public final List<String> accessPages = new ArrayList<String>();
		public final List<Present> received = new ArrayList<Present>();
		public String displayName = "";
		public String pushId = "";
		public String option = "";
		public String lastStage = "";
		public long iconUpdatedAt;
		public byte[] icon;

		Player(int id) {
			this.id = id;
		}
	}

	public static class Present {
		public final String id;
		public final int from;
		public final int to;
		public final String category;
		public final String content;
		public final long at = System.currentTimeMillis();

		Present(String id, int from, int to, String category, String content) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.category = category;
			this.content = content;
		}
	}

	/** What a handler is given: the caller (null for calls without a token), the form fields, the path and the body. */
	public static class Call {
		public Player player;
		public final Map<String, String> form = new HashMap<String, String>();
		public String path;
		public byte[] body;
	}

	/** One endpoint: returns the JSON answer (status "ok" is added when missing) or the raw bytes to send. */
	public interface Endpoint {
		Object answer(Call call) throws Exception;
	}

	private static CalrinexServer instance;

	public final Map<Integer, Player> players = new LinkedHashMap<Integer, Player>();
	public final Map<String, Present> presents = new LinkedHashMap<String, Present>();
	/** Best score per period ("<period>/<stage>") and player. */
	public final Map<String, Map<Integer, Integer>> scores = new HashMap<String, Map<Integer, Integer>>();
	private final HttpServer http;
	private final KeyPair keys;
	public int period;
	/** The ranking period ("daily", "weekly", "monthly") and its reminder settings (daily, weekly, monthly), sent at login. */
	public String rankingPeriodType = "daily";
	public int[] reminderTimes = {1, 0, 1};
	private int nextPresent = 1;

	/** The server of this JVM (class loader), started on first use. */
	public static synchronized CalrinexServer start() throws Exception {
		if (instance == null) {
			instance = new CalrinexServer();
		}
		return instance;
	}

	private CalrinexServer() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		keys = gen.generateKeyPair();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

		open("register", c -> {
			String uci = c.form.get("id");
			if (!gameAccepted(c)) {
				return error("invalid gametoken");
			}
			if (byUci(uci) != null) {
				return error("already registered");
			}
			Player p = new Player(1000 + players.size() + 1);
			p.ucis.put(uci, c.form.get("password"));
			p.pushId = c.form.get("pushId");
			players.put(p.id, p);
			return login(p);
		});
		open("login", c -> {
			Player p = byUci(c.form.get("id"));
			if (!gameAccepted(c)) {
				return error("invalid gametoken");
			}
			if (p == null) {
				return error("not registered");
			}
			if (!p.ucis.get(c.form.get("id")).equals(c.form.get("password"))) {
				return error("invalid password");
			}
			p.pushId = c.form.get("pushId");
			return login(p).put("friendCount", p.friends.size());
		});
		on("registerDevice", c -> {
			c.player.pushId = c.form.get("pushId");
			return null;
		});
		on("displayName", c -> {
			Player p = players.get(parseId(c.form.get("calrinexId")));
			return p == null ? error("not exist") : new JSONObject().put("displayName", p.displayName);
		});
		on("updateDisplayName", c -> {
			c.player.displayName = c.form.get("displayName");
			return null;
		});
		on("sendPresent", c -> {
			Player to = players.get(parseId(c.form.get("to")));
			String category = c.form.get("category");
			if (to == null) {
				return error("not exist");
			}
			if (category == null || !category.matches("^[0-9a-zA-Z]{1,16}$")) {
				return error("invalid parameter");
			}
			Present p = new Present(String.valueOf(nextPresent++), c.player.id, to.id, category, c.form.get("content"));
			presents.put(p.id, p);
			return null;
		});
		on("presents", c -> {
			JSONArray list = new JSONArray();
			for (Present p : presents.values()) {
				if (p.to == c.player.id) {
					list.put(new JSONObject().put("id", p.id).put("category", p.category).put("content", p.content)
							.put("presentAt", p.at).put("friend", friend(players.get(p.from))));
				}
			}
			return new JSONObject().put("presents", list);
		});
		on("receivePresent", c -> {
			Present p = takePresent(c);
			if (p == null) {
				return error("not exist");
			}
			c.player.received.add(p);
			return null;
		});
		on("deletePresent", c -> takePresent(c) == null ? error("not exist") : null);
		on("sendScore", c -> {
			int score = Integer.parseInt(c.form.get("score"));
			String stage = c.form.get("stage");
			if (!"rsa".equals(c.form.get("auth")) || !String.valueOf(score).equals(decrypt(c.form.get("code")))) {
				return error("invalid parameter");
			}
			Map<Integer, Integer> best = scores.computeIfAbsent(period + "/" + stage, k -> new HashMap<Integer, Integer>());
			best.merge(c.player.id, score, Math::max);
			c.player.option = c.form.get("object") == null ? "" : c.form.get("object");
			c.player.lastStage = stage;
			return ranking(c.player, period, stage);
		});
		on("rankingGlobal", c -> {
			boolean previous = "previous".equals(c.form.get("type"));
			return ranking(c.player, previous ? period - 1 : period, c.form.get("stage"));
		});
		on("updateUserAccessPage", c -> {
			c.player.accessPages.add(c.form.get("page"));
			return null;
		});
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** Ends the current ranking period: the scores sent so far become the previous period's. */
	public synchronized void closePeriod() {
		period++;
	}

	public synchronized Player player(String calrinexId) {
		return players.get(parseId(calrinexId));
	}

	/** Serves /v1.0/<path> (and /v1.0/<path>/...) for callers with a valid access token. */
	public void on(String path, Endpoint endpoint) {
		serve(path, endpoint, true);
	}

	/** Serves /v1.0/<path> without a token. */
	public void open(String path, Endpoint endpoint) {
		serve(path, endpoint, false);
	}

	private void serve(String path, Endpoint endpoint, boolean withToken) {
		http.createContext("/v1.0/" + path, ex -> {
			Object answer;
			try {
				Call call = read(ex);
				synchronized (this) {
					call.player = byToken(ex.getRequestHeaders().getFirst("x_calrinex_access_token"));
					answer = withToken && call.player == null ? error("auth failed") : endpoint.answer(call);
				}
				if (answer == null) {
					answer = new JSONObject();
				}
				if (answer instanceof JSONObject && !((JSONObject) answer).has("status")) {
					((JSONObject) answer).put("status", "ok");
				}
			} catch (Exception e) {
				answer = error("invalid parameter");
			}
			boolean json = answer instanceof JSONObject;
			byte[] out = json ? answer.toString().getBytes(StandardCharsets.UTF_8) : (byte[]) answer;
			ex.getResponseHeaders().set("Content-Type", json ? "application/json; charset=UTF-8" : "image/png");
			ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
	}

	private static Call read(HttpExchange ex) throws IOException {
		Call call = new Call();
		call.path = ex.getRequestURI().getPath();
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			in.transferTo(bos);
			call.body = bos.toByteArray();
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			for (String pair : new String(call.body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					call.form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return call;
	}

	public static JSONObject error(String message) {
		return new JSONObject(Map.of("status", "ng", "message", message));
	}

	public Player byUci(String uci) {
		for (Player p : players.values()) {
			if (p.ucis.containsKey(uci)) {
				return p;
			}
		}
		return null;
	}

	private Player byToken(String token) {
		for (Player p : players.values()) {
			if (p.token.equals(token)) {
				return p;
			}
		}
		return null;
	}

	private static int parseId(String id) {
		try {
			return Integer.parseInt(id);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static boolean gameAccepted(Call c) {
		String key = c.form.get("gameKey");
		String token = c.form.get("gameToken");
		return key != null && !key.isEmpty() && token != null && !token.isEmpty();
	}

	private JSONObject login(Player p) throws Exception {
		return new JSONObject().put("accessToken", p.token).put("calrinexId", p.id).put("inviteCode", "INV" + p.id)
				.put("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()))
				.put("lastIconUpdatedAt", p.iconUpdatedAt).put("rankingPeriodType", rankingPeriodType)
				.put("rankingCloseDay", 1).put("rankingCloseDayOfWeek", 1).put("rankingCloseTime", "00:00:00")
				.put("rankingTimesStartNotificationDaily", reminderTimes[0])
				.put("rankingTimesStartNotificationWeekly", reminderTimes[1])
				.put("rankingTimesStartNotificationMonthly", reminderTimes[2]).put("templateStartNewRanking1", "New ranking")
				.put("templateStartNewRanking2", "New ranking: %s").put("ucis", new JSONArray(p.ucis.keySet()));
	}

	/** The friend object of a player, as rankings, presents and friend lists carry it. */
	public static JSONObject friend(Player p) throws Exception {
		return new JSONObject().put("uci", p.ucis.keySet().iterator().next()).put("displayName", p.displayName)
				.put("calrinexId", p.id).put("lastIconUpdatedAt", p.iconUpdatedAt).put("option", p.option);
	}

	private Present takePresent(Call c) {
		Present p = presents.get(c.form.get("present"));
		return p == null || p.to != c.player.id ? null : presents.remove(p.id);
	}

	private String decrypt(String code) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		return new String(cipher.doFinal(Base64.getDecoder().decode(code)), StandardCharsets.UTF_8);
	}

	/** The period's ranking of a stage: best scores, highest first, equal scores sharing a rank; with its time limit. */
	private JSONObject ranking(Player self, int forPeriod, String stage) throws Exception {
		List<Map.Entry<Integer, Integer>> best = new ArrayList<Map.Entry<Integer, Integer>>(
				scores.getOrDefault(forPeriod + "/" + stage, new HashMap<Integer, Integer>()).entrySet());
		best.sort((a, b) -> b.getValue() - a.getValue());
		JSONArray list = new JSONArray();
		for (int i = 0, rank = 1; i < best.size(); i++) {
			if (i > 0 && !best.get(i).getValue().equals(best.get(i - 1).getValue())) {
				rank = i + 1;
			}
			Player p = players.get(best.get(i).getKey());
			list.put(new JSONObject().put("rank", rank).put("score", best.get(i).getValue()).put("lastStage", p.lastStage)
					.put("isFriend", self.friends.contains(p.id)).put("friend", friend(p)));
		}
		Calendar limit = Calendar.getInstance();
		limit.set(Calendar.HOUR_OF_DAY, 0);
		limit.set(Calendar.MINUTE, 0);
		limit.set(Calendar.SECOND, 0);
		limit.add(Calendar.DAY_OF_MONTH, 1 + period);
		String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(limit.getTime());
		return new JSONObject().put("currentRankingTimeLimit", date).put("ranking", list);
	}
}
