// Stand-in for DirectTap's ad server: an HTTP server (com.sun.net.httpserver) on 127.0.0.1 and a free port that keeps a
// catalogue of advertised apps in memory. GET /ads?n=N answers the first N apps not yet tapped as JSON (name,
// description, category, rating, and the addresses of a rating image and screenshots on this server); GET /tap?id=ID
// records a click, after which that app is no longer offered; GET /img/RRGGBB.png draws a solid image of that colour.
package com.directtap;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

public class DirectTapServer {
	private static final int APPS = 5;
	private final HttpServer server;
	private final Set<String> tapped = Collections.synchronizedSet(new HashSet<String>());

	public DirectTapServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ads", ex -> {
			int n = Integer.parseInt(param(ex, "n"));
			JSONArray ads = new JSONArray();
			try {
				for (int i = 1; i <= APPS && ads.length() < n; i++) if (!tapped.contains("app" + i)) ads.put(ad(i));
			} catch (Exception e) {
				throw new IOException(e);
			}
			send(ex, "application/json", ads.toString().getBytes("UTF-8"));
		});
		server.createContext("/tap", ex -> {
			tapped.add(param(ex, "id"));
			send(ex, "text/plain", "OK".getBytes("UTF-8"));
		});
		server.createContext("/img/", ex -> {
			String rgb = ex.getRequestURI().getPath().replaceAll(".*/|\\.png$", "");
			BufferedImage image = new BufferedImage(60, 100, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			g.setColor(new Color(Integer.parseInt(rgb, 16)));
			g.fillRect(0, 0, 60, 100);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			send(ex, "image/png", png.toByteArray());
		});
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private JSONObject ad(int i) throws Exception {
		String img = address() + "/img/";
		return new JSONObject().put("id", "app" + i).put("name", "App " + i).put("category", "Game")
				.put("description", ("Sample app " + i + " for the ad list. ").repeat(i))
				.put("rating", String.valueOf(2.5 + i * 0.5)).put("ratingImage", img + "ffa500.png")
				.put("screenshots", new JSONArray().put(img + "404040.png").put(img + String.format("%06x", 0x3060c0 * i & 0xffffff) + ".png"));
	}

	private static String param(HttpExchange ex, String name) {
		for (String kv : String.valueOf(ex.getRequestURI().getQuery()).split("&")) if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
		return "";
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
