package com.zalnodor.pixly.desktop;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import twitter4j.JSONArray;
import twitter4j.JSONObject;

/**
 * Stands in for the Twitter REST API v1.1 and its photo host, as the Pixel Dailies and Daily Silhouettes
 * panels reach them (twitter4j 4.0.4's getUserTimeline, then Gdx.net for the photos): a local HTTP server
 * on the loopback address that answers {@code GET <restBaseURL>statuses/user_timeline.json?user_id=ID&count=N&page=P}
 * (also since_id and max_id) for every account with a file ID.txt in its folder (stubs/twitter), and serves the
 * photos of that folder at /media/NAME. Keys and tokens are not checked.
 * <p>
 * An account file holds one status a line, newest first, tab separated:
 * created_at (Twitter's form), favorite_count, photo file or -, reply or retweet or -, text.
 * <p>
 * By hand: {@code TwitterStandIn [port [folder]]} prints the settings that point the editor at it.
 */
public class TwitterStandIn {
	/** The settings pixly.twitter.* besides restBaseURL; any value does here. */
	public static final String[] KEYS = { "consumerKey", "consumerSecret", "accessToken", "accessTokenSecret" };
	static final Pattern HASHTAG = Pattern.compile("#(\\w+)");

	final HttpServer server;
	final File folder;

	TwitterStandIn(HttpServer server, File folder) {
		this.server = server;
		this.folder = folder;
	}

	public static TwitterStandIn start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		final TwitterStandIn s = new TwitterStandIn(server, folder);
		server.createContext("/", x -> {
			try {
				String path = x.getRequestURI().getPath();
				if (path.endsWith("/statuses/user_timeline.json")) s.timeline(x);
				else if (path.startsWith("/media/")) s.photo(x, new File(folder, new File(path).getName()));
				else send(x, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}".getBytes());
			} catch (Exception e) {
				e.printStackTrace();
				send(x, 500, new byte[0]);
			}
		});
		server.start();
		return s;
	}

	/** The value for pixly.twitter.restBaseURL. */
	public String restBaseURL() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/1.1/";
	}

	public void stop() {
		server.stop(0);
	}

	void timeline(HttpExchange x) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		if (x.getRequestURI().getRawQuery() != null) for (String p : x.getRequestURI().getRawQuery().split("&")) {
			String[] kv = p.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		File file = new File(folder, q.get("user_id") + ".txt");
		if (!file.isFile()) {
			send(x, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}".getBytes());
			return;
		}
		long user = Long.parseLong(q.get("user_id")), since = Long.parseLong(q.getOrDefault("since_id", "0"));
		long max = Long.parseLong(q.getOrDefault("max_id", "" + Long.MAX_VALUE));
		int count = Integer.parseInt(q.getOrDefault("count", "20")), page = Integer.parseInt(q.getOrDefault("page", "1"));
		String media = "http://" + x.getRequestHeaders().getFirst("Host") + "/media/";
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		List<Object> statuses = new ArrayList<Object>();
		for (int i = 0; i < lines.size(); i++) {
			long id = user * 1000 + lines.size() - i;
			if (id > since && id <= max) statuses.add(status(id, user, lines.get(i).split("\t", 5), media));
		}
		int from = Math.min((page - 1) * count, statuses.size()), to = Math.min(page * count, statuses.size());
		send(x, 200, new JSONArray(statuses.subList(from, to)).toString().getBytes(StandardCharsets.UTF_8));
	}

	/** One status as Twitter writes it, with the fields StatusJSONImpl and ExtendedMediaEntityJSONImpl read. */
	JSONObject status(long id, long user, String[] f, String media) throws Exception {
		JSONObject s = new JSONObject().put("id", id).put("id_str", "" + id).put("created_at", f[0]).put("text", f[4])
				.put("favorite_count", Integer.parseInt(f[1])).put("retweet_count", 0)
				.put("user", new JSONObject().put("id", user).put("id_str", "" + user));
		if (f[3].equals("reply")) s.put("in_reply_to_user_id", user + 1);
		JSONArray hashtags = new JSONArray();
		for (Matcher m = HASHTAG.matcher(f[4]); m.find();)
			hashtags.put(new JSONObject().put("text", m.group(1)).put("indices", new JSONArray().put(m.start()).put(m.end())));
		JSONObject entities = new JSONObject().put("hashtags", hashtags).put("urls", new JSONArray()).put("user_mentions", new JSONArray());
		if (!f[2].equals("-")) {
			int[] wh = pngSize(new File(folder, f[2]));
			JSONObject size = new JSONObject().put("w", wh[0]).put("h", wh[1]).put("resize", "fit"), sizes = new JSONObject();
			for (String name : new String[] { "thumb", "small", "medium", "large" }) sizes.put(name, size);
			JSONObject photo = new JSONObject().put("id", id).put("id_str", "" + id).put("type", "photo").put("sizes", sizes)
					.put("indices", new JSONArray().put(f[4].length()).put(f[4].length())).put("url", media + f[2])
					.put("expanded_url", media + f[2]).put("display_url", f[2]).put("media_url", media + f[2]).put("media_url_https", media + f[2]);
			entities.put("media", new JSONArray().put(photo));
			s.put("extended_entities", new JSONObject().put("media", new JSONArray().put(photo)));
		}
		s.put("entities", entities);
		if (f[3].equals("retweet")) s.put("retweeted_status", status(id + 500, user + 1, new String[] { f[0], f[1], f[2], "-", f[4] }, media));
		return s;
	}

	static int[] pngSize(File png) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(png))) {
			in.skipBytes(16);
			return new int[] { in.readInt(), in.readInt() };
		}
	}

	void photo(HttpExchange x, File file) throws IOException {
		if (!file.isFile()) send(x, 404, new byte[0]);
		else {
			x.getResponseHeaders().set("Content-Type", "image/png");
			send(x, 200, Files.readAllBytes(file.toPath()));
		}
	}

	static void send(HttpExchange x, int code, byte[] body) throws IOException {
		if (!x.getResponseHeaders().containsKey("Content-Type")) x.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		TwitterStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, new File(args.length > 1 ? args[1] : "stubs/twitter"));
		StringBuilder flags = new StringBuilder("-Dpixly.twitter.restBaseURL=" + s.restBaseURL());
		for (String key : KEYS) flags.append(" -Dpixly.twitter.").append(key).append("=stand-in");
		System.out.println("Twitter stand-in at " + s.restBaseURL() + " (Ctrl+C stops it). Start the editor with:\n" + flags);
	}
}
