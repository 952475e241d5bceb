/*
 * Stand-in for the game's server (hosts memory-server.example and scores.example), for running the
 * app and its tests on this machine. Plain JDK only, no Android classes. It keeps in memory what the
 * app sends it and answers from that. The app reaches it as an HTTP proxy: with http.proxyHost=127.0.0.1
 * and http.proxyPort=getPort() every request arrives with an absolute URL, and the host of that URL
 * (or the Host header) says which of the two servers is meant.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer implements HttpHandler {
	private static final String MEMORY_HOST = "memory-server.example";
	private static final String SCORES_HOST = "scores.example";
	private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");

	private static class Player {
		String playerId, name, location, twitter, imageUrl = "";
		int country, score, stars;
		long regdate;
	}

	private final HttpServer server;
	/** Registered players by playerId, in registration order. */
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	/** "from\nto" for every star given. */
	private final Set<String> starsGiven = new HashSet<String>();
	/** Daily scores by playerId, then by date. */
	private final Map<String, TreeMap<Long, Integer>> scores = new HashMap<String, TreeMap<Long, Integer>>();
	/** Icon PNG bytes by the raw path of the imageUrl handed out. */
	private final Map<String, byte[]> icons = new HashMap<String, byte[]>();

	/** Starts listening on 127.0.0.1:port; port 0 takes any free port. */
	public GameServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		GameServer gs = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println(gs.getPort());
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "text/xml; charset=UTF-8";
		String xml = null;
		byte[] out = null;
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = ex.getRequestHeaders().getFirst("Host");
				if (host != null && host.indexOf(':') >= 0) {
					host = host.substring(0, host.indexOf(':'));
				}
			}
			String path = uri.getRawPath();
			boolean get = "GET".equals(ex.getRequestMethod());
			boolean post = "POST".equals(ex.getRequestMethod());
			if (MEMORY_HOST.equals(host) && get && "/memory_givestar".equals(path)) {
				Map<String, String> p = query(uri.getRawQuery());
				xml = result(starsGiven.contains(need(p, "from") + "\n" + need(p, "to")) ? 1 : 0);
			} else if (MEMORY_HOST.equals(host) && post && "/memory_givestar".equals(path)) {
				xml = giveStar(multipart(ex));
			} else if (MEMORY_HOST.equals(host) && post && "/memory_sync_player".equals(path)) {
				xml = syncPlayer(multipart(ex));
			} else if (MEMORY_HOST.equals(host) && get && icons.containsKey(path)) {
				type = "image/png";
				out = icons.get(path);
			} else if (SCORES_HOST.equals(host) && get && "/memory_topplayers".equals(path)) {
				need(query(uri.getRawQuery()), "countryCode");
				xml = topPlayers();
			} else if (SCORES_HOST.equals(host) && get && "/memory_sync_score".equals(path)) {
				xml = scoresOf(query(uri.getRawQuery()));
			} else if (SCORES_HOST.equals(host) && post && "/memory_sync_score".equals(path)) {
				xml = uploadScores(multipart(ex));
			} else {
				status = 404;
				xml = "<error>not found</error>";
			}
		} catch (IllegalArgumentException e) {
			status = 400;
			xml = "<error>" + esc(e.getMessage()) + "</error>";
		}
		if (out == null) {
			out = xml.getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** One star per giver and receiver: a repeated star is refused with result 0. */
	private String giveStar(Map<String, byte[]> p) {
		String from = text(p, "from");
		String to = text(p, "to");
		if (!starsGiven.add(from + "\n" + to)) {
			return result(0);
		}
		Player player = players.get(to);
		if (player != null) {
			player.stars++;
		}
		return result(1);
	}

	/**
	 * Registers the player the first time (registration date and the stars sent), later updates
	 * name, location, twitter, country and score; the star count stays the server's own.
	 */
	private String syncPlayer(Map<String, byte[]> p) {
		String id = text(p, "playerId");
		int country = Integer.parseInt(text(p, "countryCode"));
		int score = Integer.parseInt(text(p, "score"));
		int stars = Integer.parseInt(text(p, "stars"));
		Player player = players.get(id);
		if (player == null) {
			player = new Player();
			player.playerId = id;
			player.regdate = System.currentTimeMillis();
			player.stars = stars;
		}
		player.country = country;
		player.score = score;
		player.location = text(p, "location");
		player.twitter = text(p, "twitter");
		player.name = text(p, "name");
		players.put(id, player);
		if (p.containsKey("icon")) {
			String path;
			try {
				path = "/icons/" + URLEncoder.encode(id, "UTF-8").replace("+", "%20") + ".png";
			} catch (IOException e) {
				throw new IllegalArgumentException(e.getMessage());
			}
			icons.put(path, p.get("icon"));
			player.imageUrl = "http://" + MEMORY_HOST + path;
		}
		return playerXml(player);
	}

	/** All known players, best score first. The app narrows by country itself. */
	private String topPlayers() {
		List<Player> list = new ArrayList<Player>(players.values());
		Collections.sort(list, new Comparator<Player>() {
			public int compare(Player a, Player b) {
				return Integer.compare(b.score, a.score);
			}
		});
		StringBuilder sb = new StringBuilder("<players>");
		for (Player player : list) {
			sb.append(playerXml(player));
		}
		return sb.append("</players>").toString();
	}

	/** Daily scores of the given player, or without playerId those of the country's players. */
	private String scoresOf(Map<String, String> p) {
		int country = Integer.parseInt(need(p, "countryCode"));
		String playerId = p.get("playerId");
		StringBuilder sb = new StringBuilder("<scores>");
		for (Map.Entry<String, TreeMap<Long, Integer>> e : scores.entrySet()) {
			Player player = players.get(e.getKey());
			if (playerId != null ? !playerId.equals(e.getKey()) : player == null || player.country != country) {
				continue;
			}
			for (Map.Entry<Long, Integer> s : e.getValue().entrySet()) {
				sb.append("<score><playerId>").append(esc(e.getKey())).append("</playerId><score>")
						.append(s.getValue()).append("</score><date>").append(s.getKey()).append("</date></score>");
			}
		}
		return sb.append("</scores>").toString();
	}

	/** Stores score0/date0, score1/date1, ... for playerId; the same date replaces. */
	private String uploadScores(Map<String, byte[]> p) {
		String id = text(p, "playerId");
		TreeMap<Long, Integer> sent = new TreeMap<Long, Integer>();
		for (int i = 0; p.containsKey("score" + i); i++) {
			sent.put(Long.parseLong(text(p, "date" + i)), Integer.parseInt(text(p, "score" + i)));
		}
		if (!scores.containsKey(id)) {
			scores.put(id, new TreeMap<Long, Integer>());
		}
		scores.get(id).putAll(sent);
		return result(1);
	}

	private static String playerXml(Player pl) {
		return "<player><playerId>" + esc(pl.playerId) + "</playerId><name>" + esc(pl.name)
				+ "</name><location>" + esc(pl.location) + "</location><twitter>" + esc(pl.twitter)
				+ "</twitter><countryCode>" + pl.country + "</countryCode><score>" + pl.score
				+ "</score><stars>" + pl.stars + "</stars><regdate>" + pl.regdate
				+ "</regdate><imageUrl>" + esc(pl.imageUrl) + "</imageUrl></player>";
	}

	private static String result(int r) {
		return "<result>" + r + "</result>";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static String need(Map<String, String> p, String name) {
		String v = p.get(name);
		if (v == null) {
			throw new IllegalArgumentException("missing " + name);
		}
		return v;
	}

	private static String text(Map<String, byte[]> p, String name) {
		byte[] v = p.get(name);
		if (v == null) {
			throw new IllegalArgumentException("missing " + name);
		}
		return new String(v, StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> p = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				try {
					p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (IOException e) {
					throw new IllegalArgumentException(e.getMessage());
				}
			}
		}
		return p;
	}

	/** Parts of a multipart/form-data body by name; empty when the body is no such form. */
	private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) {
			return parts;
		}
		String boundary = type.substring(b + 9).split(";")[0].trim();
		if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// the first delimiter may open the body without a CRLF before it
		int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
		while (pos >= 0) {
			int start = pos + delim.length - 2;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int head = indexOf(body, headEnd, start);
			int next = head < 0 ? -1 : indexOf(body, delim, head + 4);
			if (next < 0) {
				break;
			}
			Matcher m = PART_NAME.matcher(new String(body, start, head - start, StandardCharsets.ISO_8859_1));
			if (m.find()) {
				parts.put(m.group(1), Arrays.copyOfRange(body, head + 4, next));
			}
			pos = next + 2;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
