// Stand-in for belvevo's measure server (the install-conversion service, not to be reached from here): an HTTP server
// on 127.0.0.1 that answers the SDK's conversion request GET /zm/b/?pc&hs&t&sv&ov&av. A program it knows, signed with
// hs = sha256 hex of program code + secret key, gets {"status":"OK","noticeUrl":...}: its notice address with the
// SDK's placeholders; anything else gets {"status":"NG"}. It keeps the query of every request. The notice address
// GET /n?pc&... is the measure site the browser opens: it keeps the notice and redirects to the program's app scheme
// (given at start), whose activity marks the install measured. start() runs one server per JVM and points the SDK at
// it through the setting constants.REQUEST_URL (read when the SDK's constants load).
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BelvevoServer implements HttpHandler {
	private static BelvevoServer running;
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> notices = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> schemes = Collections.synchronizedMap(new HashMap<String, String>());
	private final Map<String, String> programs = Collections.synchronizedMap(new HashMap<String, String>());
	private final HttpServer server;

	private BelvevoServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/zm/b/", this);
		server.createContext("/n", this);
		server.start();
	}

	public static synchronized BelvevoServer start(String programCode, String secretKey, String scheme) throws IOException {
		if (running == null) {
			running = new BelvevoServer();
			System.setProperty("constants.REQUEST_URL", running.url() + "zm/b/?");
		}
		running.programs.put(programCode, secretKey);
		running.schemes.put(programCode, scheme);
		return running;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		boolean notice = exchange.getRequestURI().getPath().equals("/n");
		(notice ? notices : requests).add(query);
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		if (notice) {
			String scheme = schemes.get(q.get("pc"));
			if (scheme != null) exchange.getResponseHeaders().set("Location", scheme + "://");
			exchange.sendResponseHeaders(scheme != null ? 302 : 404, -1);
			exchange.close();
			return;
		}
		String secret = programs.get(q.get("pc"));
		String answer;
		try {
			if (secret != null && sha256(q.get("pc") + secret).equals(q.get("hs"))) {
				answer = new JSONObject().put("status", "OK").put("noticeUrl", url()
						+ "n?pc=%%pc%%&hs=%%hs%%&t=%%t%%&sv=%%sv%%&ov=%%ov%%&av=%%av%%").toString();
			} else {
				answer = new JSONObject().put("status", "NG").toString();
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String sha256(String value) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
