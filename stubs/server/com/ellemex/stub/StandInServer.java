/*
 * Stand-in for the servers the game center talks to, which cannot be had here: the game-hall API server
 * (gamehall-server.example/gamehall/api/...), the web-page hosts (portal.example, gamehall.example,
 * gamehall-host.example) with the images and APKs they name, and the Testin crash collector (/cpi/crash).
 * It listens on 127.0.0.1:80 (stubs/hosts maps the names there) and computes every answer from
 * stubs/data/gamehall.json and from what the app has posted. hits(prefix) counts requests by full path.
 */
package com.ellemex.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandInServer implements HttpHandler {

	private static final String[] G_FIELDS = { "id", "name", "packageName", "version", "versionDes", "size", "url",
			"serverAddress", "icon", "image", "images", "tagImgUrls", "description", "recText", "systemReq", "qq",
			"point", "downloadCount", "qihuId" };

	private static StandInServer running;

	private final HttpServer server;
	private final JSONObject data;
	private final JSONObject config;
	private final JSONArray games;
	private final JSONArray keys;
	private final String filesPath;
	private final Set<String> imagePaths = new HashSet<>();
	private final Map<String, byte[]> images = new HashMap<>();

	private final Map<String, Integer> hits = new HashMap<>();
	private final List<JSONObject> feedback = new ArrayList<>();
	private final List<Object> crashReports = new ArrayList<>();
	private final List<JSONObject> gameRecords = new ArrayList<>();
	private final List<JSONObject> updateRecords = new ArrayList<>();
	private final Map<String, String> devices = new HashMap<>();
	private final Map<String, Integer> points = new HashMap<>();
	private final Map<String, String> lastLogin = new HashMap<>();
	private final Set<String> installRewards = new HashSet<>();
	private final Map<String, Set<Integer>> rockOffered = new HashMap<>();
	private final Map<Integer, Integer> allotted = new HashMap<>();
	private final Map<String, List<JSONObject>> userKeys = new HashMap<>();

	public static synchronized StandInServer start() {
		if (running == null) {
			try {
				running = new StandInServer(System.getProperty("standin.data", "stubs/data/gamehall.json"));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running = null;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stand-in server on 127.0.0.1:80");
		Thread.currentThread().join();
	}

	// where stubs/hosts (-Djdk.net.hosts.file) maps the servers' names; 127.0.0.1 when they do not resolve
	private static String bindAddress() {
		try {
			return InetAddress.getByName("gamehall-server.example").getHostAddress();
		} catch (UnknownHostException e) {
			return "127.0.0.1";
		}
	}

	private StandInServer(String dataFile) throws IOException {
		data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		config = data.getJSONObject("config");
		games = data.getJSONArray("games");
		keys = data.getJSONArray("keys");
		filesPath = URI.create(config.getString("baseUrl")).getPath();
		for (int i = 0; i < games.size(); i++) {
			JSONObject g = games.getJSONObject(i);
			for (String f : new String[] { "icon", "image", "images", "tagImgUrls" }) {
				for (String p : g.getString(f).split(",")) {
					if (!p.isEmpty()) {
						imagePaths.add(filesPath + p);
					}
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress(bindAddress(), 80), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public synchronized List<JSONObject> getFeedback() {
		return new ArrayList<>(feedback);
	}

	public synchronized List<Object> getCrashReports() {
		return new ArrayList<>(crashReports);
	}

	public synchronized List<JSONObject> getGameRecords() {
		return new ArrayList<>(gameRecords);
	}

	public synchronized List<JSONObject> getUpdateRecords() {
		return new ArrayList<>(updateRecords);
	}

	public synchronized int getPoints(String deviceId) {
		return points.getOrDefault(deviceId, 0);
	}

	public synchronized int hits(String pathPrefix) {
		int n = 0;
		for (Map.Entry<String, Integer> e : hits.entrySet()) {
			if (e.getKey().startsWith(pathPrefix)) {
				n += e.getValue();
			}
		}
		return n;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (this) {
				hits.merge(path, 1, Integer::sum);
			}
			JSONObject apk;
			String html;
			if (path.endsWith("/cpi/crash")) {
				crash(body);
				send(ex, 200, "application/json; charset=utf-8", "{\"en\":0}");
			} else if (path.startsWith("/gamehall/api/")) {
				api(ex, path.substring("/gamehall/api/".length()).split("/", -1), body);
			} else if (imagePaths.contains(path)) {
				send(ex, 200, "image/png", png(path));
			} else if ((apk = apk(path)) != null) {
				sendApk(ex, apk.getIntValue("id"), apk.getLongValue("size") * 1024);
			} else if ((html = page(ex)) != null) {
				send(ex, 200, "text/html; charset=utf-8", html);
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private synchronized void api(HttpExchange ex, String[] p, String body) throws IOException {
		String path = String.join("/", p);
		Object answer = null;
		if (path.equals("config/server")) {
			answer = config.getString("baseUrl");
		} else if (path.equals("config/channel/default")) {
			answer = config.getString("defaultChannel");
		} else if (p[0].equals("config") && p[1].equals("channel")) {
			JSONObject self = gameBy("packageName", config.getString("selfPackage"));
			JSONObject o = new JSONObject();
			o.put("version", self.getIntValue("version"));
			o.put("versionName", self.getString("versionDes"));
			o.put("updateInfo", config.getString("updateInfo"));
			o.put("id", self.getIntValue("id"));
			o.put("name", self.getString("name"));
			o.put("packageName", self.getString("packageName"));
			o.put("size", self.getLongValue("size"));
			o.put("fileName", self.getString("url"));
			answer = o;
		} else if (path.equals("bi/mobile")) {
			JSONObject b = JSON.parseObject(body);
			String phone = b.getString("imei") + "|" + b.getString("androidId") + "|" + b.getString("mac");
			if (!devices.containsKey(phone)) {
				devices.put(phone, String.valueOf(config.getIntValue("firstDeviceId") + devices.size()));
			}
			answer = devices.get(phone);
		} else if (p[0].equals("login")) {
			String today = LocalDate.now().toString();
			int granted = today.equals(lastLogin.put(p[1], today)) ? 0 : config.getIntValue("loginPoints");
			points.merge(p[1], granted, Integer::sum);
			answer = String.valueOf(granted);
		} else if (p[0].equals("bi") && p[1].equals("point")) {
			answer = String.valueOf(points.getOrDefault(p[2], 0));
		} else if (path.equals("bi/keyword")) {
			answer = data.getJSONArray("keywords");
		} else if (path.equals("bi/game") || path.equals("bi/qiho/game")) {
			JSONObject b = JSON.parseObject(body);
			gameRecords.add(b);
			int earned = 0;
			if (b.getIntValue("installState") == 1
					&& installRewards.add(b.getString("mobileId") + "/" + b.getString("gameId"))) {
				earned = config.getIntValue("installPoints");
				points.merge(b.getString("mobileId"), earned, Integer::sum);
			}
			answer = String.valueOf(earned);
		} else if (path.equals("bi/update")) {
			updateRecords.add(JSON.parseObject(body));
			answer = "";
		} else if (p[0].equals("game") && p[1].equals("search") && p[2].equals("rec")) {
			List<JSONObject> list = channel(p[3]);
			list.removeIf(g -> g.getString("packageName").equals(config.getString("selfPackage")));
			list.sort((a, b) -> Integer.compare(b.getIntValue("downloadCount"), a.getIntValue("downloadCount")));
			JSONArray arr = new JSONArray();
			for (int i = 0; i < list.size() && i < Integer.parseInt(p[4]); i++) {
				JSONObject o = new JSONObject();
				o.put("id", list.get(i).getIntValue("id"));
				o.put("icon", list.get(i).getString("icon"));
				arr.add(o);
			}
			JSONObject o = new JSONObject();
			o.put("games", arr);
			answer = o;
		} else if (p[0].equals("game") && p[1].equals("search")) {
			String word = JSON.parseObject(body).getString("keyword");
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject g : channel(p[2])) {
				if (word != null && g.getString("name").contains(word)) {
					found.add(g);
				}
			}
			answer = gList(page(found, Integer.parseInt(p[3])));
		} else if (p[0].equals("game") && p[1].equals("update")) {
			List<JSONObject> newer = new ArrayList<>();
			JSONArray posted = JSON.parseArray(body);
			for (int i = 0; i < posted.size(); i++) {
				JSONObject g = gameBy("packageName", posted.getJSONObject(i).getString("packageName"));
				if (g != null && g.getIntValue("version") > posted.getJSONObject(i).getIntValue("versionCode")) {
					newer.add(g);
				}
			}
			answer = gList(newer);
		} else if (p[0].equals("game") && p[1].equals("rock")) {
			Set<Integer> offered = rockOffered.computeIfAbsent(p[3], d -> new HashSet<>());
			JSONObject o = new JSONObject();
			o.put("errorCode", "6");
			for (JSONObject g : channel(p[2])) {
				if (!g.getString("packageName").equals(config.getString("selfPackage")) && offered.add(g.getIntValue("id"))) {
					o.put("errorCode", "0");
					o.put("game", g(g));
					break;
				}
			}
			answer = o;
		} else if (p[0].equals("game") && p.length == 4 && p[2].equals("id")) {
			answer = g(gameBy("id", p[3]));
		} else if (p[0].equals("game") && p[2].equals("byid")) {
			answer = g(gameBy("id", p[1]));
		} else if (p[0].equals("game") && p[2].equals("bypackagename")) {
			answer = g(gameBy("packageName", p[1]));
		} else if (p[0].equals("game") && p.length == 3) {
			int page = Integer.parseInt(p[2]);
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject g : channel(p[1])) {
				if (page > 0 || g.getJSONArray("banner").contains(Integer.parseInt(p[1]))) {
					list.add(g);
				}
			}
			answer = gList(page > 0 ? page(list, page) : list.subList(0, Math.min(list.size(), config.getIntValue("bannerMax"))));
		} else if (p[0].equals("qiho") && p[3].equals("id")) {
			answer = q(gameBy("id", p[4]));
		} else if (p[0].equals("key") && p[1].equals("to")) {
			List<JSONObject> all = new ArrayList<>();
			for (int i = 0; i < keys.size(); i++) {
				JSONObject o = new JSONObject();
				o.put("game", g(gameBy("id", keys.getJSONObject(i).getString("gameId"))));
				o.put("gameKey", gameKey(keys.getJSONObject(i)));
				all.add(o);
			}
			answer = page(all, Integer.parseInt(p[2]));
		} else if (path.equals("key/allot")) {
			answer = allot(JSON.parseObject(body));
		} else if (p[0].equals("key") && p[1].equals("user")) {
			JSONArray arr = new JSONArray();
			for (JSONObject got : userKeys.getOrDefault(p[2], new ArrayList<>())) {
				JSONObject o = new JSONObject();
				o.put("key", gameKey(keyById(got.getIntValue("keyId"))));
				JSONObject value = new JSONObject();
				value.put("value", got.getString("value"));
				o.put("keyData", value);
				arr.add(o);
			}
			answer = arr;
		} else if (p[0].equals("chou") && p[2].equals("list")) {
			answer = page(draws(p[3]), Integer.parseInt(p[4]));
		} else if (path.equals("content/recharge")) {
			answer = config.getString("recharge");
		} else if (path.equals("feedback")) {
			feedback.add(JSON.parseObject(body));
			answer = "";
		}
		if (answer == null) {
			send(ex, 404, "text/plain; charset=utf-8", "");
		} else if (answer instanceof String) {
			send(ex, 200, "text/plain; charset=utf-8", (String) answer);
		} else {
			send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(answer));
		}
	}

	private JSONObject allot(JSONObject b) {
		JSONObject key = keyById(b.getIntValue("keyId"));
		String dev = b.getString("mobileId");
		List<JSONObject> mine = userKeys.computeIfAbsent(dev, d -> new ArrayList<>());
		JSONObject o = new JSONObject();
		if (key == null) {
			o.put("errorCode", 1);
			o.put("description", "礼包不存在");
			return o;
		}
		for (JSONObject got : mine) {
			if (got.getIntValue("keyId") == key.getIntValue("id")) {
				o.put("errorCode", 4);
				o.put("description", "您已经领取过这个礼包了");
				return o;
			}
		}
		int given = allotted.getOrDefault(key.getIntValue("id"), 0);
		if (given >= key.getJSONArray("codes").size()) {
			o.put("errorCode", 2);
			o.put("description", "礼包已经领完了");
		} else if (points.getOrDefault(dev, 0) < key.getIntValue("keyPoint")) {
			o.put("errorCode", 3);
			o.put("description", "积分不足，需要" + key.getIntValue("keyPoint") + "积分");
		} else {
			String code = key.getJSONArray("codes").getString(given);
			allotted.put(key.getIntValue("id"), given + 1);
			points.merge(dev, -key.getIntValue("keyPoint"), Integer::sum);
			JSONObject got = new JSONObject();
			got.put("keyId", key.getIntValue("id"));
			got.put("value", code);
			mine.add(got);
			o.put("errorCode", 0);
			o.put("description", code);
		}
		return o;
	}

	private List<JSONObject> draws(String dev) throws IOException {
		JSONObject lottery = data.getJSONObject("lottery");
		JSONArray prizes = lottery.getJSONArray("prizes");
		long d;
		try {
			d = Long.parseLong(dev);
		} catch (NumberFormatException e) {
			d = Math.abs((long) dev.hashCode());
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long start;
		try {
			start = format.parse(lottery.getString("start")).getTime();
		} catch (java.text.ParseException e) {
			throw new IOException(e);
		}
		List<JSONObject> list = new ArrayList<>();
		for (int i = lottery.getIntValue("drawsPerDevice") - 1; i >= 0; i--) {
			JSONObject o = new JSONObject();
			o.put("prizeName", prizes.getString((int) ((d + i) % prizes.size())));
			o.put("time", format.format(new Date(start + i * lottery.getLongValue("stepMinutes") * 60000)));
			list.add(o);
		}
		return list;
	}

	private void crash(String body) {
		Object reports = JSON.parse(body);
		synchronized (this) {
			if (reports instanceof JSONArray) {
				crashReports.addAll((JSONArray) reports);
			} else {
				crashReports.add(reports);
			}
		}
	}

	private List<JSONObject> channel(String ch) {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < games.size(); i++) {
			if (games.getJSONObject(i).getJSONArray("channels").contains(Integer.parseInt(ch))) {
				list.add(games.getJSONObject(i));
			}
		}
		return list;
	}

	private <T> List<T> page(List<T> list, int page) {
		int size = config.getIntValue("pageSize");
		int from = Math.max(page - 1, 0) * size;
		return from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(list.size(), from + size));
	}

	private JSONObject gameBy(String field, String value) {
		for (int i = 0; i < games.size(); i++) {
			if (games.getJSONObject(i).getString(field).equals(value)) {
				return games.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject keyById(int id) {
		for (int i = 0; i < keys.size(); i++) {
			if (keys.getJSONObject(i).getIntValue("id") == id) {
				return keys.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject g(JSONObject game) {
		if (game == null) {
			return null;
		}
		JSONObject o = new JSONObject();
		for (String f : G_FIELDS) {
			o.put(f, game.get(f));
		}
		int hasGift = 0;
		for (int i = 0; i < keys.size(); i++) {
			if (keys.getJSONObject(i).getIntValue("gameId") == game.getIntValue("id")) {
				hasGift = 1;
			}
		}
		o.put("hasGift", hasGift);
		return o;
	}

	private JSONArray gList(List<JSONObject> list) {
		JSONArray arr = new JSONArray();
		for (JSONObject game : list) {
			arr.add(g(game));
		}
		return arr;
	}

	private JSONObject q(JSONObject game) {
		if (game == null) {
			return null;
		}
		JSONObject o = new JSONObject();
		o.put("id", game.getIntValue("id"));
		o.put("name", game.getString("name"));
		o.put("packageName", game.getString("packageName"));
		o.put("versionCode", game.getIntValue("version"));
		o.put("versionName", game.getString("versionDes"));
		o.put("apkSize", game.getLongValue("size") * 1024);
		o.put("downloadUrl", game.getString("url"));
		o.put("iconUrl", game.getString("icon"));
		o.put("screenshotsUrl", game.getString("images"));
		o.put("brief", game.getString("recText"));
		o.put("description", game.getString("description"));
		o.put("rating", game.getIntValue("point") * 2);
		o.put("downloadTimes", game.getIntValue("downloadCount"));
		o.put("minVersion", game.getString("systemReq"));
		o.put("serverAddress", game.getString("serverAddress"));
		o.put("qq", game.getString("qq"));
		o.put("updateTime", game.getString("updateTime"));
		return o;
	}

	private JSONObject gameKey(JSONObject key) {
		JSONObject o = new JSONObject();
		for (String f : new String[] { "id", "gameId", "keyName", "keyDes", "keyPoint" }) {
			o.put(f, key.get(f));
		}
		int count = key.getJSONArray("codes").size();
		o.put("leftCount", count - allotted.getOrDefault(key.getIntValue("id"), 0));
		o.put("count", count);
		return o;
	}

	private JSONObject apk(String path) {
		for (int i = 0; i < games.size(); i++) {
			JSONObject g = games.getJSONObject(i);
			if (path.equals(filesPath + g.getString("url")) && !g.getBooleanValue("apkMissing")) {
				return g;
			}
		}
		return null;
	}

	private void sendApk(HttpExchange ex, int id, long total) throws IOException {
		long from = 0;
		long to = total - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		int code = 200;
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", -1);
			from = Long.parseLong(r[0]);
			if (!r[1].isEmpty()) {
				to = Math.min(to, Long.parseLong(r[1]));
			}
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
		}
		long length = to - from + 1;
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, length);
		OutputStream out = ex.getResponseBody();
		byte[] buf = new byte[8192];
		long pause = buf.length * 1000L / config.getLongValue("apkBytesPerSecond");
		for (long pos = from; pos <= to;) {
			int n = (int) Math.min(buf.length, to - pos + 1);
			for (int i = 0; i < n; i++) {
				long at = pos + i;
				buf[i] = (byte) ((at * 131 + id * 17) ^ (at >>> 10));
			}
			out.write(buf, 0, n);
			pos += n;
			try {
				Thread.sleep(pause); // a phone's bandwidth, so that progress can be seen
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private synchronized byte[] png(String path) throws IOException {
		if (!images.containsKey(path)) {
			BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
			for (int y = 0; y < 8; y++) {
				for (int x = 0; x < 8; x++) {
					img.setRGB(x, y, rgb);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			images.put(path, out.toByteArray());
		}
		return images.get(path);
	}

	private String page(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		String id = query != null && query.startsWith("id=") ? query.substring(3) : null;
		String host = "http://" + ex.getRequestHeaders().getFirst("Host").split(":")[0] + "/gamehall/";
		StringBuilder b = new StringBuilder();
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < games.size(); i++) {
			if (!games.getJSONObject(i).getString("packageName").equals(config.getString("selfPackage"))) {
				list.add(games.getJSONObject(i));
			}
		}
		if (path.equals("/gamehall/categoryGames")) {
			b.append("<h1>游戏分类</h1>");
			Map<String, List<JSONObject>> byCategory = new LinkedHashMap<>();
			for (JSONObject g : list) {
				byCategory.computeIfAbsent(g.getString("category"), c -> new ArrayList<>()).add(g);
			}
			for (Map.Entry<String, List<JSONObject>> e : byCategory.entrySet()) {
				b.append("<h2>").append(e.getKey()).append("</h2>");
				games(b, e.getValue(), false);
			}
		} else if (path.equals("/gamehall/gameSubjects") || path.equals("/gamehall/subjectGames") && id == null) {
			b.append("<h1>专题</h1><ul>");
			JSONArray subjects = data.getJSONArray("subjects");
			for (int i = 0; i < subjects.size(); i++) {
				JSONObject s = subjects.getJSONObject(i);
				b.append("<li><a href=\"").append(host).append("subjectGames?id=").append(s.getIntValue("id"))
						.append("\">").append(s.getString("name")).append("</a> ").append(s.getString("desc")).append("</li>");
			}
			b.append("</ul>");
		} else if (path.equals("/gamehall/subjectGames")) {
			JSONObject s = null;
			JSONArray subjects = data.getJSONArray("subjects");
			for (int i = 0; i < subjects.size(); i++) {
				if (subjects.getJSONObject(i).getString("id").equals(id)) {
					s = subjects.getJSONObject(i);
				}
			}
			if (s == null) {
				return null;
			}
			b.append("<h1>").append(s.getString("name")).append("</h1><p>").append(s.getString("desc")).append("</p>");
			List<JSONObject> in = new ArrayList<>();
			for (Object gid : s.getJSONArray("games")) {
				in.add(gameBy("id", String.valueOf(gid)));
			}
			games(b, in, true);
		} else if (path.equals("/newgames.html")) {
			b.append("<h1>新游上架</h1>");
			list.sort((x, y) -> Integer.compare(y.getIntValue("id"), x.getIntValue("id")));
			games(b, list.subList(0, Math.min(10, list.size())), true);
		} else if (path.equals("/gamehall/rankGames")) {
			b.append("<h1>排行榜</h1>");
			list.sort((x, y) -> Integer.compare(y.getIntValue("downloadCount"), x.getIntValue("downloadCount")));
			games(b, list.subList(0, Math.min(20, list.size())), true);
		} else if (path.equals("/gamehall/recGames")) {
			b.append("<h1>小编推荐</h1>");
			list.removeIf(g -> g.getIntValue("point") < 5);
			games(b, list, true);
		} else if (path.equals("/gamehall/h5Games")) {
			JSONArray h5 = data.getJSONArray("h5Games");
			b.append("<h1>H5小游戏</h1><ul>");
			for (int i = 0; i < h5.size(); i++) {
				JSONObject h = h5.getJSONObject(i);
				if (id == null) {
					b.append("<li><a href=\"").append(host).append("h5Games?id=").append(h.getIntValue("id")).append("\">")
							.append(h.getString("name")).append("</a></li>");
				} else if (h.getString("id").equals(id)) {
					b.append("<li>").append(h.getString("name")).append("：").append(h.getString("desc")).append("</li>");
				}
			}
			b.append("</ul>");
		} else {
			return null;
		}
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>精品游戏大厅</title></head><body>"
				+ "<p><a href=\"" + host + "h5Games\">H5小游戏</a> <a href=\"" + host + "subjectGames\">专题</a></p>"
				+ b + "</body></html>";
	}

	private void games(StringBuilder b, List<JSONObject> list, boolean download) {
		b.append("<ul>");
		for (JSONObject g : list) {
			String id = g.getString("id");
			b.append("<li><img src=\"").append(config.getString("baseUrl")).append(g.getString("icon")).append("\"> ")
					.append(g.getString("name")).append(" <a href=\"appdetail:").append(id).append("\">详情</a>");
			if (!g.getString("qihuId").isEmpty()) {
				b.append(" <a href=\"qihoappdetail:").append(id).append("\">360详情</a>");
			}
			if (download) {
				b.append(" <a href=\"download:").append(id).append("\">下载</a>");
			}
			b.append("</li>");
		}
		b.append("</ul>");
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}
}
