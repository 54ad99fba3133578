// Stand-in for the Calrinex game server (scores, rankings, friends, presents): an HTTP server on 127.0.0.1 and a free
// port speaking the SDK's protocol (form POSTs under /v1.0/, the x_calrinex_access_token header, UTF-8 JSON answers with
// "status"). It keeps players, tokens, names, presents and best scores in memory and computes every answer from them.
// One handler per endpoint (see the constructor); point the SDK at it with -Dcalrinex.baseHost=<url()>.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

public class CalrinexServer {
	/** A player account. */
	public static class Player {
		public final int id;
		public final String token = UUID.randomUUID().toString();
		/** Login ucis in binding order (the first is the one the account was made with) and their passwords. */
		public final Map<String, String> ucis = new LinkedHashMap<String, String>();
		/** Ucis of the player's SNS friends, as sent in updateGraph. */
		public final Set<String> graph = new LinkedHashSet<String>();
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
	/** The secret sent by SMS to each phone number given to verifyPhoneNumber, as its owner reads it. */
	public final Map<String, String> smsSecrets = new HashMap<String, String>();
	/** Password-change codes and the uci each one lets another device give a new password. */
	private final Map<String, String> changeCodes = new HashMap<String, String>();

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
			// An account is named by one of its ucis, or by its id with the password another of its ucis has.
			String id = c.form.get("id"), password = c.form.get("password");
			Player p = byUci(id) != null ? byUci(id) : players.get(parseId(id));
			if (!gameAccepted(c)) {
				return error("invalid gametoken");
			}
			if (p == null) {
				return error("not registered");
			}
			String changed = changeCodes.remove(String.valueOf(c.form.get("changePasswordCode")));
			if (changed != null && p.ucis.containsKey(changed)) {
				p.ucis.put(changed, password);
			}
			if (!(p.ucis.containsKey(id) ? p.ucis.get(id).equals(password) : p.ucis.containsValue(password))) {
				return error("invalid password");
			}
			p.pushId = c.form.get("pushId");
			return login(p).put("friendCount", friendsOf(p).size());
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
			if (to == null) {
				return error("not exist");
			}
			Present p = new Present(String.valueOf(nextPresent++), c.player.id, to.id, c.form.get("category"), c.form.get("content"));
			presents.put(p.id, p);
			return null;
		});
		on("presents", c -> {
			JSONArray list = new JSONArray();
			for (Present p : presents.values()) {
				if (p.to == c.player.id) {
					list.put(new JSONObject().put("id", p.id).put("category", p.category).put("content", p.content)
							.put("presentAt", p.at).put("friend", friend(players.get(p.from), c.player)));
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
		on("addUciForLogin", c -> {
			String uci = c.form.get("uci");
			Player owner = byUci(uci);
			if (owner == null) {
				for (String own : c.player.ucis.keySet()) {
					if (own.startsWith(uci.substring(0, uci.indexOf(':') + 1))) {
						return error("already binded");
					}
				}
				c.player.ucis.put(uci, c.form.get("password"));
				owner = c.player;
			}
			return new JSONObject().put("accessToken", owner.token);
		});
		on("unbindUci", c -> c.player.ucis.remove(c.form.get("uci")) == null ? error("not exist") : null);
		on("updateGraph", c -> {
			c.player.graph.addAll(List.of(c.form.get("ucis").split(",")));
			return null;
		});
		on("friends", c -> {
			JSONArray list = new JSONArray();
			for (Player p : friendsOf(c.player)) {
				list.put(friend(p, c.player).put("usingApp", true));
			}
			return new JSONObject().put("friends", list);
		});
		on("icon", c -> {
			Player p = players.get(parseId(c.path.substring(c.path.lastIndexOf('/') + 1)));
			return p == null || p.icon == null ? new byte[0] : p.icon;
		});
		on("updateIcon", c -> {
			c.player.icon = c.body;
			c.player.iconUpdatedAt = System.currentTimeMillis();
			return null;
		});
		on("updateUserAccessPage", c -> {
			c.player.accessPages.add(c.form.get("page"));
			return null;
		});
		// Invites, related items, user data, icons and banners, other ranking views, phone-number accounts.
		Map<Integer, Integer> invitedBy = new HashMap<Integer, Integer>();
		Map<Integer, Set<Integer>> invitedV2 = new HashMap<Integer, Set<Integer>>();
		Map<String, Integer> rewards = Map.of("r1", 1, "r3", 3);
		Map<Integer, Set<String>> rewardsTaken = new HashMap<Integer, Set<String>>();
		Map<String, String> userData = new HashMap<String, String>();
		Map<String, String> comments = new HashMap<String, String>();
		on("registerInvitationCode", c -> {
			String code = String.valueOf(c.form.get("code"));
			Player from = code.startsWith("INV") ? players.get(parseId(code.substring(3))) : null;
			if (from == null) {
				return error("not exist");
			}
			if (from == c.player) {
				return error("own code");
			}
			return invitedBy.putIfAbsent(c.player.id, from.id) == null ? null : error("already invited");
		});
		on("inviteCodeV2GetCode", c -> new JSONObject().put("invite_code_v2", "C" + c.player.id));
		on("inviteCodeV2Input", c -> {
			String code = String.valueOf(c.form.get("code"));
			Player from = code.startsWith("C") ? players.get(parseId(code.substring(1))) : null;
			if (from == null) {
				return error("not exist");
			}
			if (from == c.player) {
				return error("own code");
			}
			return invitedV2.computeIfAbsent(from.id, k -> new HashSet<Integer>()).add(c.player.id) ? null : error("already used");
		});
		on("inviteCodeV2GetData", c -> {
			JSONArray list = new JSONArray();
			for (Map.Entry<String, Integer> r : new TreeMap<String, Integer>(rewards).entrySet()) {
				list.put(new JSONObject().put("app_id", "race").put("reward_id", r.getKey()).put("invite_cnt", r.getValue())
						.put("is_got_reward", rewardsTaken.getOrDefault(c.player.id, Set.of()).contains(r.getKey())));
			}
			return new JSONObject().put("invite_code_v2", "C" + c.player.id).put("reward_info", list)
					.put("invite_cnt", String.valueOf(invitedV2.getOrDefault(c.player.id, Set.of()).size()));
		});
		on("inviteCodeV2GetReward", c -> {
			Integer needed = rewards.get(c.form.get("reward_id"));
			if (needed == null) {
				return error("not exist");
			}
			if (invitedV2.getOrDefault(c.player.id, Set.of()).size() < needed) {
				return error("uncompleted");
			}
			return rewardsTaken.computeIfAbsent(c.player.id, k -> new HashSet<String>()).add(c.form.get("reward_id")) ? null : error("already used");
		});
		on("relatedItems", c -> {
			JSONArray items = new JSONArray();
			long now = System.currentTimeMillis();
			for (String type : new String[] {"site", "whatsnew", "app", "mode"}) {
				JSONObject item = new JSONObject().put("type", type).put("position", items.length()).put("size", 2)
						.put("showUntil", now + 86400000L).put("showAsNewUntil", now + 3600000L);
				if (type.equals("app")) {
					// The other game of the catalogue, unless that is the one asking.
					if (c.form.get("packageName").equals("com.example.race2")) {
						continue;
					}
					item.put("id", "7").put("androidPackageName", "com.example.race2").put("androidClassName", "com.example.race2.Main")
							.put("isUsing", false).put("friends", new JSONArray());
				} else {
					JSONObject banner = new JSONObject().put("landscape", url() + "v1.0/appBanner/" + type + "/landscape")
							.put("portrait", url() + "v1.0/appBanner/" + type + "/portrait");
					item.put("bannerUrl", banner).put("bannerUrlHighResolution", banner).put("url", url() + type);
				}
				items.put(item);
			}
			return new JSONObject().put("nextUpdateAt", now + 3600000L).put("items", items);
		});
		on("appBanner", c -> c.path.endsWith("/portrait") ? png(2, 4, 0x2266cc) : png(4, 2, 0xcc6622));
		on("sendUserData", c -> {
			userData.put(c.player.id + "/" + c.form.get("id"), c.form.get("serialized"));
			return null;
		});
		on("recieveUserData", c -> {
			String data = userData.get(c.player.id + "/" + c.form.get("id"));
			return data == null ? error("not exist") : new JSONObject().put("data", data);
		});
		on("allIcons", c -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			List<Player> found = new ArrayList<Player>();
			for (String id : c.form.get("calrinexIds").split(",")) {
				Player p = players.get(parseId(id));
				if (p != null && p.icon != null) {
					found.add(p);
				}
			}
			out.write(le(found.size()));
			for (Player p : found) {
				out.write(le(p.id));
				out.write(le(p.icon.length));
				out.write(p.icon);
			}
			return out.toByteArray();
		});
		on("rankingPeriod", c -> ranking(c.player, "previous".equals(c.form.get("type")) ? period - 1 : period, ""));
		on("rankingStage", c -> ranking(c.player, period, c.form.get("stage")));
		on("addCommentToLastScore", c -> {
			comments.put(c.player.id + "/" + c.form.getOrDefault("stage", ""), c.form.get("comment"));
			return null;
		});
		on("friendLastScores", c -> {
			String stage = c.form.getOrDefault("stage", "");
			JSONArray all = ranking(c.player, period, stage).getJSONArray("ranking"), scores = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				JSONObject friend = all.getJSONObject(i).getJSONObject("friend");
				int id = friend.getInt("calrinexId");
				if (id == c.player.id || all.getJSONObject(i).getBoolean("isFriend")) {
					friend.put("comment", comments.getOrDefault(id + "/" + stage, ""));
					scores.put(all.getJSONObject(i));
				}
			}
			return new JSONObject().put("scores", scores);
		});
		open("verifyPhoneNumber", c -> {
			if (!gameAccepted(c)) {
				return error("invalid gametoken");
			}
			smsSecrets.put(c.form.get("phoneNumber"), String.valueOf(100000 + new Random().nextInt(900000)));
			return null;
		});
		open("registerPhoneNumberBySecret", c -> {
			String uci = c.form.get("id");
			Player p = byUci(uci);
			if (!gameAccepted(c)) {
				return error("invalid gametoken");
			}
			if (!c.form.get("code").equals(smsSecrets.get(c.form.get("phoneNumber")))) {
				return error("invalid password");
			}
			if (p != null && !"force".equals(c.form.get("force"))) {
				return error("already registered");
			}
			if (p == null) {
				p = new Player(1000 + players.size() + 1);
				players.put(p.id, p);
			}
			smsSecrets.remove(c.form.get("phoneNumber"));
			p.ucis.put(uci, c.form.get("password"));
			p.pushId = c.form.get("pushId");
			return login(p);
		});
		on("passwordChangeCode", c -> {
			if (!c.player.ucis.containsKey(c.form.get("uci"))) {
				return error("not exist");
			}
			String code = UUID.randomUUID().toString().substring(0, 8);
			changeCodes.put(code, c.form.get("uci"));
			return new JSONObject().put("code", code);
		});
		http.start();
	}

	/** A picture of one colour, as PNG bytes. */
	private static byte[] png(int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static byte[] le(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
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

	/** The players linked with p through an SNS friendship that either of them sent in updateGraph. */
	public List<Player> friendsOf(Player p) {
		List<Player> list = new ArrayList<Player>();
		for (Player q : players.values()) {
			if (q != p && (linkUci(p, q) != null || linkUci(q, p) != null)) {
				list.add(q);
			}
		}
		return list;
	}

	private static String linkUci(Player self, Player q) {
		for (String uci : q.ucis.keySet()) {
			if (self.graph.contains(uci)) {
				return uci;
			}
		}
		return null;
	}

	/** The friend object of p as the player self sees it (with the uci self knows p by), as rankings, presents and
	 * friend lists carry it. */
	public static JSONObject friend(Player p, Player self) throws Exception {
		String uci = linkUci(self, p) != null ? linkUci(self, p) : p.ucis.keySet().iterator().next();
		return new JSONObject().put("uci", uci).put("displayName", p.displayName)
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
					.put("isFriend", friendsOf(self).contains(p)).put("friend", friend(p, self)));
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
