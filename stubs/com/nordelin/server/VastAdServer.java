// Stand-in for the nordelin VAST ad server (adserver.example: production, development and the TEST
// wrapper endpoint) and its icon CDN (cdn.adserver.example), which can't be reached from here.
// It serves, on 127.0.0.1, a VAST inline ad for each publisher it knows (its extensions as the
// publisher has them set), a Wrapper pointing back at it on the TEST endpoint, the media files,
// the icons and end-credit images as PNGs, a landing page, and counts every request it gets.
package com.nordelin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class VastAdServer {
	private static final String[] EVENTS = { "creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile",
			"complete", "mute", "unmute", "pause", "resume", "rewind", "progress" };
	private static final String[] SIZES = { "1280x720", "640x360", "480x270", "320x180" };
	private static VastAdServer sServer;

	/**
	 * Publisher id -> the Extensions of its ad (type -> value; "sound" and "skipoffset" go into the
	 * placement Extension). A publisher with an empty map has no ad to give.
	 */
	public final Map<String, Map<String, String>> publishers = new ConcurrentHashMap<>();
	/** While set, the ad endpoints answer 503. */
	public volatile boolean unavailable;
	/** Every request's path and query, in the order they came. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public final String base;

	private VastAdServer() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Starts the server once and points the library's address settings at it.
	 */
	public static synchronized VastAdServer start() throws IOException {
		if (sServer == null) {
			sServer = new VastAdServer();
			System.setProperty("ads.AD_REQUEST_URL", sServer.base + "/v2/vast.xml.php");
			System.setProperty("ads.AD_REQUEST_URL_DEV", sServer.base + "/endpoints2/vast.xml.php");
			System.setProperty("ads.AD_REQUEST_URL_TEST", sServer.base + "/test/dev/vast/testing-vast-wrapper.xml.php");
			for (String icon : new String[] { "REPLAY", "SOUND_OFF", "SOUND_ON", "CLOSE" }) {
				String file = icon.equals("SOUND_OFF") ? "soundon" : icon.equals("SOUND_ON") ? "soundoff" : icon.toLowerCase();
				System.setProperty("ads.IMAGE_" + icon + "_BUTTON_URL", sServer.base + "/ui/uvat-2.x/" + file + ".png");
			}
		}
		return sServer;
	}

	/** How many requests came for this path, or this path and query. */
	public int count(String request) {
		int n = 0;
		synchronized (requests) {
			for (String r : requests) {
				n += r.equals(request) || r.startsWith(request + "?") ? 1 : 0;
			}
		}
		return n;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(path + (query == null ? "" : "?" + query));
		Map<String, String> params = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String pubId = params.get("s");
		if (path.endsWith(".xml.php") && unavailable) {
			send(exchange, 503, "text/plain", "Service Unavailable".getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith(".xml.php") && path.contains("wrapper")) {
			send(exchange, 200, "application/xml", wrapper(pubId).getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith(".xml.php") && publishers.containsKey(pubId)) {
			send(exchange, 200, "application/xml", inLine(pubId, publishers.get(pubId)).getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith(".png")) {
			send(exchange, 200, "image/png", png(path));
		} else if (path.startsWith("/media/")) {
			send(exchange, 200, "video/mp4", mp4(path));
		} else if (path.startsWith("/track/") || path.equals("/landing")) {
			send(exchange, 200, "text/html", new byte[0]);
		} else {
			send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private String wrapper(String pubId) {
		return "<VAST version=\"3.0\"><Ad id=\"w-" + pubId + "\"><Wrapper><AdSystem>VastAdServer</AdSystem>"
				+ "<VASTAdTagURI><![CDATA[" + base + "/v2/vast.xml.php?s=" + pubId + "&u=[user_id]&cb=[CACHEBUSTING]]]></VASTAdTagURI>"
				+ "<Impression>" + base + "/track/wrapper-impression?s=" + pubId + "</Impression></Wrapper></Ad></VAST>";
	}

	private String inLine(String pubId, Map<String, String> extensions) {
		if (extensions.isEmpty()) {
			return "<VAST version=\"3.0\"/>";
		}
		String track = base + "/track/";
		StringBuilder xml = new StringBuilder("<VAST version=\"3.0\"><Ad id=\"" + pubId + "\"><InLine><AdSystem>VastAdServer</AdSystem>")
				.append("<AdTitle>Ad for ").append(pubId).append("</AdTitle><Advertiser>Advertiser of ").append(pubId).append("</Advertiser>")
				.append("<Impression>").append(track).append("impression?s=").append(pubId).append("</Impression>")
				.append("<Creatives><Creative><Linear skipoffset=\"00:00:02\"><Duration>00:00:10</Duration><TrackingEvents>");
		for (String event : EVENTS) {
			xml.append("<Tracking event=\"").append(event).append("\">").append(track).append(event).append("?s=").append(pubId).append("</Tracking>");
		}
		xml.append("</TrackingEvents><VideoClicks><ClickThrough>").append(base).append("/landing?s=").append(pubId).append("</ClickThrough>")
				.append("<ClickTracking>").append(track).append("click?s=").append(pubId).append("</ClickTracking></VideoClicks><MediaFiles>")
				.append("<MediaFile delivery=\"progressive\" type=\"video/webm\" width=\"470\" height=\"320\">").append(base).append("/media/470x320.webm</MediaFile>");
		for (String size : SIZES) {
			String[] wh = size.split("x");
			xml.append("<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"").append(wh[0]).append("\" height=\"").append(wh[1]).append("\">")
					.append(base).append("/media/").append(size).append(".mp4</MediaFile>");
		}
		xml.append("</MediaFiles></Linear></Creative></Creatives><Extensions><Extension type=\"placement\" sound=\"")
				.append(extensions.getOrDefault("sound", "0")).append("\" skipoffset=\"").append(extensions.getOrDefault("skipoffset", "0")).append("\"/>")
				.append("<Extension type=\"tracking\"><Tracking event=\"inview\">").append(track).append("inview?s=").append(pubId)
				.append("</Tracking><Tracking event=\"outview\">").append(track).append("outview?s=").append(pubId).append("</Tracking></Extension>");
		for (Map.Entry<String, String> extension : extensions.entrySet()) {
			if (!extension.getKey().equals("sound") && !extension.getKey().equals("skipoffset")) {
				xml.append("<Extension type=\"").append(extension.getKey()).append("\">").append(extension.getValue()).append("</Extension>");
			}
		}
		return xml.append("</Extensions></InLine></Ad></VAST>").toString();
	}

	/** A 64x64 PNG with one disc, its colour taken from the file name. */
	private static byte[] png(String path) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(path.hashCode() | 0xff000000));
		g.fillOval(4, 4, 56, 56);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The file-type box an MP4 file starts with, followed by the file's path. */
	private static byte[] mp4(String path) {
		byte[] name = path.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(24 + name.length).putInt(24).put("ftypmp42".getBytes(StandardCharsets.US_ASCII)).putInt(0)
				.put("isommp42".getBytes(StandardCharsets.US_ASCII)).put(name).array();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
