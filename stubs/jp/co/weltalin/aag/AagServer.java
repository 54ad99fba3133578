// Stand-in for the ad server (AAG) that jp.co.weltalin's AdRequester and beacons talk to: ad units kept in memory,
// each answered as {ad_type, ads, install_check_url, bc2, yc, tc}; impressions and install checks are counted.
package jp.co.weltalin.aag;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AagServer {
	private final HttpServer server;
	private final Map<String, String> types = Collections.synchronizedMap(new HashMap<String, String>());
	private final Map<String, JSONObject[]> inventory = Collections.synchronizedMap(new HashMap<String, JSONObject[]>());
	private int served;
	/** Each impression as "<query> <Cookie header>", each install check as its "pkgs" value. */
	public final List<String> impressions = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> installChecks = Collections.synchronizedList(new ArrayList<String>());
	/** The last ad request's query parameters, and its Authorization header. */
	public volatile Map<String, String> lastQuery;
	public volatile String lastAuthorization;

	/** Starts on 127.0.0.1 and a free port and points AdRequester at it (setting aag.AD_REQUEST_URL). */
	public static AagServer start() throws IOException {
		AagServer s = new AagServer();
		System.setProperty("aag.AD_REQUEST_URL", s.url("/ad"));
		return s;
	}

	private AagServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ad", e -> answer(e, ad(e)));
		server.createContext("/imps", e -> {
			impressions.add(e.getRequestURI().getRawQuery() + " " + e.getRequestHeaders().getFirst("Cookie"));
			answer(e, "");
		});
		server.createContext("/ic", e -> {
			installChecks.add(query(e).get("pkgs"));
			answer(e, "");
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Sets an ad unit's ad type and ads (as the SDK's parsers read them; status defaults to isad). A null type leaves
	 * it out of the answer; no ads answers a banner type with one "noad" ad and other types with none. */
	public void put(String adUnitId, String adType, JSONObject... ads) {
		types.put(adUnitId, adType);
		inventory.put(adUnitId, ads);
	}

	public void stop() {
		server.stop(0);
	}

	private String ad(HttpExchange e) throws IOException {
		Map<String, String> q = query(e);
		lastQuery = q;
		lastAuthorization = e.getRequestHeaders().getFirst("Authorization");
		String unit = q.get("adunit");
		JSONObject[] ads = inventory.get(unit);
		if (ads == null) {
			return null;
		}
		String type = types.get(unit);
		try {
			JSONArray list = new JSONArray();
			for (int i = 0; i < ads.length; i++) {
				JSONObject ad = new JSONObject(ads[i].toString());
				ad.put("status", ad.optString("status", "isad"));
				ad.put("imps_url", url("/imps?adunit=" + unit + "&ad=" + i));
				list.put(ad);
			}
			if (ads.length == 0 && type != null && type.endsWith("_banner")) {
				list.put(new JSONObject().put("status", "noad"));
			}
			JSONObject answer = new JSONObject().put("ad_type", type).put("ads", list);
			if (type != null && type.startsWith("appli_")) {
				answer.put("install_check_url", url("/ic"));
			}
			synchronized (this) {
				served++;
				answer.put("bc2", "b" + served);
			}
			return answer.put("yc", unit).put("tc", q.get("debug")).toString();
		} catch (JSONException x) {
			throw new IOException(x);
		}
	}

	private static Map<String, String> query(HttpExchange e) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = e.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	// A null body is an unknown ad unit: 404.
	private static void answer(HttpExchange e, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		e.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		e.getResponseBody().write(bytes);
		e.close();
	}
}
