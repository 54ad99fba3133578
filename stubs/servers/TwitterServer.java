// Stand-in for Twitter's OAuth and REST API as twitter4j 3.0.6 calls them for com.calrinex.TwitterAccessor (request
// token, the authorize page, access token, verify credentials, follower and friend ids, users lookup, profile images),
// on 127.0.0.1 and a free port, a plain sign-in service: accounts and who follows whom are kept in memory (addUser,
// follow). The authorize page signs in the account named by its screen_name parameter and redirects to the app's
// callback with the verifier, as the browser would deliver it. setProperties() points twitter4j at it.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TwitterServer {
	/** A Twitter account. */
	public static class Account {
		public final long id;
		public final String name;
		public final Set<Long> following = new LinkedHashSet<Long>();

		Account(long id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/** A request token on its way through the authorize page: its callback and, once signed in, verifier and account. */
	private static class Grant {
		String callback;
		String verifier;
		Account account;
	}

	private static TwitterServer instance;

	public final Map<Long, Account> accounts = new HashMap<Long, Account>();
	private final Map<String, Grant> requestTokens = new HashMap<String, Grant>();
	private final Map<String, Account> accessTokens = new HashMap<String, Account>();
	private final HttpServer http;

	public static synchronized TwitterServer start() throws IOException {
		if (instance == null) {
			instance = new TwitterServer();
		}
		return instance;
	}

	private TwitterServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			int status = 200;
			Object answer;
			synchronized (this) {
				try {
					answer = answer(ex);
				} catch (Exception e) {
					answer = null;
				}
			}
			if (answer == null) {
				status = 401;
				// Every failure here, including an unknown path or a bad parameter, gets 401 with
				// error code 89 in this stub, whereas Twitter answers such cases with other
				// statuses and codes, such as 404.
				answer = "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}";
			} else if (answer instanceof URLAnswer) {
				status = 302;
				ex.getResponseHeaders().set("Location", answer.toString());
				answer = "";
			}
			byte[] out = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", answer instanceof JSONObject || answer instanceof JSONArray
					? "application/json; charset=UTF-8" : answer instanceof byte[] ? "image/png" : "text/plain; charset=UTF-8");
			ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		http.start();
	}

	/** A redirect. */
	private static class URLAnswer {
		private final String url;

		URLAnswer(String url) {
			this.url = url;
		}

		@Override
		public String toString() {
			return url;
		}
	}

	private Object answer(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// Request tokens are issued without checking the OAuth signature or the consumer key in
		// this stub, unlike Twitter, which rejects requests whose signature does not verify.
		if (path.equals("/oauth/request_token")) {
			String token = UUID.randomUUID().toString().replace("-", "");
			Grant grant = new Grant();
			grant.callback = q.getOrDefault("oauth_callback", oauth(auth, "oauth_callback"));
			requestTokens.put(token, grant);
			return "oauth_token=" + token + "&oauth_token_secret=" + token.substring(16) + "&oauth_callback_confirmed=true";
		}
		if (path.equals("/oauth/authorize")) {
			Grant grant = requestTokens.get(q.get("oauth_token"));
			// The account named by screen_name is signed in at once, with no password or consent
			// page such as Twitter shows. An unknown name leaves the account null, so the later
			// access_token call fails.
			grant.account = byScreenName(q.get("screen_name"));
			grant.verifier = UUID.randomUUID().toString().substring(0, 8);
			return new URLAnswer(grant.callback + "?oauth_token=" + q.get("oauth_token") + "&oauth_verifier=" + grant.verifier);
		}
		if (path.equals("/oauth/access_token")) {
			Grant grant = requestTokens.remove(oauth(auth, "oauth_token"));
			if (grant == null || grant.account == null || !grant.verifier.equals(q.getOrDefault("oauth_verifier", oauth(auth, "oauth_verifier")))) {
				return null;
			}
			String token = grant.account.id + "-" + UUID.randomUUID().toString().replace("-", "");
			accessTokens.put(token, grant.account);
			return "oauth_token=" + token + "&oauth_token_secret=" + token.substring(token.length() - 16) + "&user_id="
					+ grant.account.id + "&screen_name=" + screenName(grant.account);
		}
		if (path.startsWith("/profile_images/")) {
			long id = Long.parseLong(path.substring(16, path.lastIndexOf('_')));
			int size = path.contains("_mini") ? 24 : 48;
			BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			g.setColor(Color.getHSBColor(id % 12 / 12f, 0.8f, 0.9f));
			g.fillRect(0, 0, size, size);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(image, "png", bos);
			return bos.toByteArray();
		}
		Account me = accessTokens.get(oauth(auth, "oauth_token"));
		if (me == null) {
			return null;
		}
		if (path.equals("/1.1/account/verify_credentials.json")) {
			return user(me);
		}
		if (path.equals("/1.1/followers/ids.json") || path.equals("/1.1/friends/ids.json")) {
			Account of = accounts.get(Long.parseLong(q.get("user_id")));
			JSONArray ids = new JSONArray();
			for (Account a : accounts.values()) {
				if (path.contains("friends") ? of.following.contains(a.id) : a.following.contains(of.id)) {
					ids.put(a.id);
				}
			}
			// All ids come back in one page with both cursors 0, whereas Twitter splits these
			// lists into cursored pages.
			return new JSONObject().put("ids", ids).put("previous_cursor", 0).put("next_cursor", 0);
		}
		if (path.equals("/1.1/users/lookup.json")) {
			JSONArray users = new JSONArray();
			for (String id : q.get("user_id").split(",")) {
				if (accounts.containsKey(Long.parseLong(id))) {
					users.put(user(accounts.get(Long.parseLong(id))));
				}
			}
			return users;
		}
		return null;
	}

	/** Points twitter4j (its twitter4j.* system properties) at this server; call before twitter4j is first used. */
	public TwitterServer setProperties() {
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		System.setProperty("twitter4j.http.useSSL", "false");
		System.setProperty("twitter4j.restBaseURL", url + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", url + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", url + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", url + "oauth/access_token");
		return this;
	}

	/** Adds an account that follows, and is followed by, each of the given accounts. */
	public synchronized void addUser(long id, String name, long... mutual) {
		accounts.put(id, new Account(id, name));
		for (long other : mutual) {
			follow(id, other);
			follow(other, id);
		}
	}

	public synchronized void follow(long follower, long followed) {
		accounts.get(follower).following.add(followed);
	}

	private JSONObject user(Account a) throws Exception {
		String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/profile_images/" + a.id;
		// Only id, name, screen_name and profile_image_url are set, a small part of the user
		// object Twitter returns.
		return new JSONObject().put("id", a.id).put("name", a.name).put("screen_name", screenName(a))
				.put("profile_image_url", base + "_normal.png");
	}

	private static String screenName(Account a) {
		return "user" + a.id;
	}

	private Account byScreenName(String screenName) {
		for (Account a : accounts.values()) {
			if (screenName(a).equals(screenName)) {
				return a;
			}
		}
		return null;
	}

	private static String oauth(String header, String name) throws Exception {
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header == null ? "" : header);
		return m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : null;
	}

	private static Map<String, String> params(String raw) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}
}
