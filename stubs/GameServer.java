/*
 * A STAND-IN for the game server, which can't be had here: a plain web server that answers the
 * game's gamedata/ files and its cgi-bin/ and php-bin/ scripts, keeping logs, player lists and
 * messages in memory. It answers for any host name, so the JVM's proxy settings
 * (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT) point the fixed server names at it.
 *
 * Run from the repo root: java stubs/GameServer.java [port]   (8080 when none is given)
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer {

	static File dataDir = new File("stubs/gamedata");

	/** Game logs, player lists and player messages by name; each holds text of whole lines. */
	static Map<String, StringBuilder> logs = new HashMap<String, StringBuilder>();
	static Map<String, StringBuilder> games = new HashMap<String, StringBuilder>();
	static Map<String, StringBuilder> messages = new HashMap<String, StringBuilder>();
	static int lastId = 1000;
	static int lastDummy = 0;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", GameServer::handle);
		server.start();
		return server;
	}

	public static void main(String args[]) throws IOException {
		int port = 8080;
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		}
		start(port);
		System.out.println("stand-in game server on port " + port);
	}

	static synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> form = readForm(ex.getRequestBody());
		String reply = null;
		if (path.contains("/gamedata/")) {
			File file = new File(dataDir, name);
			if (file.isFile()) {
				reply = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
			}
		} else if (name.equals("gamelog.php")) {
			append(logs, form.get("file"), form.get("data"));
			reply = "OK\n";
		} else if (name.equals("readlog.php")) {
			reply = from(logs, form.get("file"), form.get("pos"));
		} else if (name.equals("getport.pl")) {
			reply = ++lastId + "\n";
		} else if (name.equals("addcomm.pl")) {
			append(games, form.get("data"), form.get("data1"));
			reply = "OK\n";
		} else if (name.equals("readcomm.php")) {
			reply = from(games, form.get("data"), "0");
		} else if (name.equals("readcomminc.php")) {
			reply = from(games, form.get("data"), form.get("data1"));
		} else if (name.equals("sendplayer.php")) {
			for (int i = 1; form.containsKey("data" + i); i++) {
				append(messages, form.get("data"), form.get("data" + i));
			}
			reply = "OK\n";
		} else if (name.equals("readplayer.php")) {
			reply = from(messages, form.get("data"), form.get("data1"));
		} else if (name.equals("quitnow.pl") || name.equals("startnow.pl")) {
			// The open group is filled up to the group size: with "-1" so that its players start
			// over, or with dummy players so that it starts now.
			int size = Integer.parseInt(form.get("data2"));
			String game = form.get("data");
			int count = from(games, game, "0").split("\n", -1).length - 1;
			for (; count % size != 0; count++) {
				append(games, game, name.equals("quitnow.pl") ? "-1" : "0000" + ++lastDummy);
			}
			reply = "OK\n";
		}
		if (reply == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte body[] = reply.getBytes("ISO-8859-1");
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Splits a form body on & and =, taking the values as sent. */
	static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		Map<String, String> form = new HashMap<String, String>();
		for (String field : bytes.toString("ISO-8859-1").split("&")) {
			int eq = field.indexOf('=');
			if (eq > 0) {
				form.put(field.substring(0, eq), field.substring(eq + 1));
			}
		}
		return form;
	}

	static void append(Map<String, StringBuilder> store, String key, String line) {
		StringBuilder text = store.get(key);
		if (text == null) {
			text = new StringBuilder();
			store.put(key, text);
		}
		text.append(line).append('\n');
	}

	/** The text under key from character pos on; nothing when there is nothing new. */
	static String from(Map<String, StringBuilder> store, String key, String pos) {
		StringBuilder text = store.get(key);
		int start = Integer.parseInt(pos);
		if (text == null || start >= text.length()) {
			return "";
		}
		return text.substring(Math.max(start, 0));
	}
}
