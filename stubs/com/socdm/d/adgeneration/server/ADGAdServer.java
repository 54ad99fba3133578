// Stand-in for the ADG ad server (http://d.socdm.com/adsv/v1), which can't be reached from here. A loopback HTTP
// server: GET /adsv/v1?id=<location id> answers the JSON that ADGResponse reads, computed from the location id:
// an id with "MEDIATION" names the mediation adapter stand-in, "NOAD" gets no ad, "FILLER" a page without an ad,
// "ROTATE<n>" a rotation time of n seconds; every other id gets an ad, numbered per location. GET /click answers
// the ad's landing page.
package com.socdm.d.adgeneration.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ADGAdServer {

	private static ADGAdServer running;

	private final HttpServer server;
	private final Map<String, Integer> served = new HashMap<>();

	/** The one server of this process, started on a free loopback port at the first call. */
	public static synchronized ADGAdServer start() throws IOException {
		if (running == null) {
			running = new ADGAdServer();
		}
		return running;
	}

	private ADGAdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address for the system property adgeneration.baseURL. */
	public String url() {
		return root() + "/adsv/v1";
	}

	private String root() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String id = query.getOrDefault("id", "");
		String path = exchange.getRequestURI().getPath();
		String body;
		if (path.equals("/adsv/v1")) {
			body = answer(id);
		} else if (path.equals("/click")) {
			body = "<html><body>" + id + " #" + query.get("n") + "</body></html>";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String id) {
		int n = served.merge(id, 1, Integer::sum);
		String ref = "id=" + enc(id) + "&n=" + n;
		JSONObject json = new JSONObject();
		try {
			Matcher rotate = Pattern.compile("ROTATE(\\d+)").matcher(id);
			json.put("rotation_time", rotate.find() ? Integer.parseInt(rotate.group(1)) : 0);
			if (id.contains("MEDIATION")) {
				json.put("ad", "");
				json.put("mediation_type", 1);
				json.put("mediation_class", ADGMediationAdapter.class.getName());
				json.put("mediation_ad_id", id + "-" + n);
			} else if (id.contains("NOAD")) {
				json.put("ad", "");
			} else if (id.contains("FILLER")) {
				json.put("ad", "<div style=\"width:100%;height:100%;background:#cccccc\"></div>");
			} else {
				json.put("ad", "<a href=\"" + root() + "/click?" + ref + "\"><div style=\"width:100%;height:100%;background:hsl("
						+ (n * 67 % 360) + ",70%,50%);color:#ffffff\">" + id + " #" + n + "</div></a>");
			}
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		return json.toString();
	}

	private static String enc(String s) {
		try {
			return java.net.URLEncoder.encode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
