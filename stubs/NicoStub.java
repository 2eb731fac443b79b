/*
 * Stand-in for the niconico site (www, secure, smile and msg .nicovideo.jp), for running and testing
 * ZalnoVo where the site can't be reached. Not the site: a small server that answers the pages and APIs
 * that NicoHttpClient calls, computed from stubs/catalog.txt and its own state (sessions, mylists).
 * Its login is a plain stand-in: one account, a session cookie for .nicovideo.jp.
 *
 * Start it from the project root, as root: java stubs/NicoStub.java  (HTTP on 80, HTTPS on 443)
 * The program reaches it with -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/nico.p12
 * -Djavax.net.ssl.trustStorePassword=nicostub
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NicoStub implements HttpHandler {
	static final String PASSWORD = "nicostub";
	/**
	 * Search results come in pages of two hits, far fewer than the site puts on a page. A catalog
	 * with three hits for a word already spans two pages.
	 */
	static final int PAGE_SIZE = 2;

	static class Video {
		String id, alias, title, uploader, uploaderId, posted, lastComment, type, description;
		List<String> tags, flags;
		int length, views, mylists, comments;
		List<String[]> chats = new ArrayList<>(), ownerChats = new ArrayList<>();
	}

	final Map<String, Video> videos = new LinkedHashMap<>();
	final Map<String, List<String>> mylists = new ConcurrentHashMap<>();
	final Map<String, String> mylistNames = new HashMap<>();
	final Set<String> sessions = ConcurrentHashMap.newKeySet();
	String mail, password, userId;

	public static void main(String[] args) throws Exception {
		NicoStub stub = new NicoStub();
		stub.load(args.length > 0 ? args[0] : "stubs/catalog.txt");
		InetAddress local = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args.length > 1 ? args[1] : "stubs/nico.p12")) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] {http, https}) {
			s.createContext("/", stub);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("NicoStub: " + stub.videos.size() + " videos, listening on " + local.getHostAddress() + ":80 and :443");
	}

	void load(String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t");
			switch (f[0]) {
			case "account":
				mail = f[1];
				password = f[2];
				userId = f[3];
				break;
			case "video":
				Video v = new Video();
				v.id = f[1];
				v.alias = f[2];
				v.title = f[3];
				v.tags = Arrays.asList(f[4].split(","));
				v.uploader = f[5];
				v.uploaderId = f[6];
				v.length = Integer.parseInt(f[7]);
				v.views = Integer.parseInt(f[8]);
				v.mylists = Integer.parseInt(f[9]);
				v.comments = Integer.parseInt(f[10]);
				v.posted = f[11];
				v.lastComment = f[12];
				v.type = f[13];
				v.flags = Arrays.asList(f[14].split(","));
				v.description = f[15];
				videos.put(v.id, v);
				break;
			case "comment":
				videos.get(f[1]).chats.add(new String[] {f[2], f[3]});
				break;
			case "owner":
				videos.get(f[1]).ownerChats.add(new String[] {f[2], f[3]});
				break;
			case "mylist":
				mylistNames.put(f[1], f[2]);
				mylists.put(f[1], new ArrayList<>("-".equals(f[3]) ? List.of() : Arrays.asList(f[3].split(","))));
				break;
			default:
				throw new IOException("unknown record: " + line);
			}
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			route(ex, ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString());
		} finally {
			ex.close();
		}
	}

	void route(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		String session = session(ex);
		Matcher m;
		if (path.equals("/secure/login")) {
			Map<String, String> form = query(body(ex));
			if (mail.equals(form.get("mail")) && password.equals(form.get("password"))) {
				String id = UUID.randomUUID().toString();
				sessions.add(id);
				ex.getResponseHeaders().add("Set-Cookie", "user_session=" + id + "; Domain=.nicovideo.jp; Path=/");
				page(ex, 200, "ログインしました");
			} else {
				page(ex, 200, "メールアドレスまたはパスワードが間違っています");
			}
		} else if (path.equals("/secure/logout")) {
			if (session != null) {
				sessions.remove(session);
			}
			page(ex, 200, "ログアウトしました");
		} else if ((m = Pattern.compile("/(search|tag)/(.+)").matcher(path)).matches()) {
			search(ex, m.group(1), m.group(2), q);
		} else if ((m = Pattern.compile("/ranking/(mylist|view|res)/[^/]+/([^/]+)").matcher(path)).matches()) {
			String kind = m.group(1), category = m.group(2);
			List<Video> list = videos.values().stream()
					.filter(v -> "all".equals(category) || v.tags.contains(category))
					.sorted(Comparator.comparingInt((Video v) -> kind.equals("mylist") ? v.mylists : kind.equals("view") ? v.views : v.comments).reversed())
					.collect(Collectors.toList());
			List<String> titles = new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				titles.add((i + 1) + "位：" + list.get(i).title);
			}
			feed(ex, "ランキング " + kind + " " + category, path, list, titles);
		} else if ((m = Pattern.compile("/mylist/(\\d+)").matcher(path)).matches()) {
			List<String> ids = mylists.get(m.group(1));
			if (ids == null) {
				page(ex, 404, "マイリストが見つかりません");
				return;
			}
			List<Video> list = ids.stream().map(videos::get).collect(Collectors.toList());
			feed(ex, "マイリスト " + mylistNames.get(m.group(1)), path, list, list.stream().map(v -> v.title).collect(Collectors.toList()));
		} else if ((m = Pattern.compile("/api/getthumbinfo/(.+)").matcher(path)).matches()) {
			thumbInfo(ex, videos.get(m.group(1)));
		} else if ((m = Pattern.compile("/watch/(.+)").matcher(path)).matches()) {
			Video v = findVideo(m.group(1));
			if (v != null && !v.id.equals(m.group(1))) {
				ex.getResponseHeaders().add("Location", "/watch/" + v.id);
				page(ex, 301, "moved");
			} else if (v != null) {
				page(ex, 200, "<h1>" + xml(v.title) + "</h1>");
			} else {
				page(ex, 404, "not found");
			}
		} else if ((m = Pattern.compile("/api/getflv/(.+)").matcher(path)).matches()) {
			getflv(ex, session, videos.get(m.group(1)));
		} else if (path.equals("/api/getthreadkey")) {
			send(ex, 200, "text/plain; charset=utf-8", "threadkey=" + threadKey(q.get("thread")) + "&force_184=1");
		} else if (path.equals("/smile")) {
			String v = q.get("v");
			Video video = videos.get(v.endsWith("low") ? v.substring(0, v.length() - 3) : v);
			if (video.flags.contains("busy")) {
				send(ex, 200, "text/plain", "server busy");
			} else {
				send(ex, 200, video.type, videoBytes(video));
			}
		} else if ((m = Pattern.compile("/user/(.+)").matcher(path)).matches()) {
			String id = m.group(1);
			Video v = videos.values().stream().filter(x -> x.uploaderId.equals(id)).findFirst().orElse(null);
			if (v == null) {
				page(ex, 404, "not found");
			} else {
				page(ex, 200, "<h2><span id=\"user_name\">" + xml(v.uploader) + "</span>さんのページ</h2>");
			}
		} else if (path.equals("/10/api/")) {
			messages(ex, body(ex));
		} else if ((m = Pattern.compile("/mylist_add/video/(.+)").matcher(path)).matches()) {
			if (session == null || videos.get(m.group(1)) == null) {
				page(ex, 403, "ログインしてください");
				return;
			}
			page(ex, 200, "<form>\n<input type=\"hidden\" name=\"item_type\" value=\"0\">\n"
					+ "<input type=\"hidden\" name=\"item_id\" value=\"" + m.group(1) + "\">\n"
					+ "</form>\n<script>\nNicoAPI.token = \"" + token(session) + "\";\n</script>");
		} else if (path.equals("/api/mylist/add")) {
			Map<String, String> form = query(body(ex));
			List<String> list = mylists.get(form.get("group_id"));
			if (session == null || !token(session).equals(form.get("token"))) {
				send(ex, 403, "application/json", "{\"status\":\"fail\",\"error\":{\"code\":\"INVALIDTOKEN\"}}");
			} else if (list == null || !videos.containsKey(form.get("item_id"))) {
				send(ex, 404, "application/json", "{\"status\":\"fail\",\"error\":{\"code\":\"NONEXIST\"}}");
			} else {
				synchronized (list) {
					if (!list.contains(form.get("item_id"))) {
						list.add(form.get("item_id"));
					}
				}
				send(ex, 200, "application/json", "{\"status\":\"ok\"}");
			}
		} else {
			page(ex, 404, "not found");
		}
	}

	void search(HttpExchange ex, String kind, String word, Map<String, String> q) throws IOException {
		String sort = q.getOrDefault("sort", "m"), order = q.getOrDefault("order", "d");
		int page = Integer.parseInt(q.getOrDefault("page", "1"));
		Comparator<Video> c = sort.equals("v") ? Comparator.comparingInt(v -> v.views)
				: sort.equals("n") ? Comparator.comparing(v -> v.lastComment)
				: sort.equals("f") ? Comparator.comparing(v -> v.posted)
				: Comparator.comparingInt(v -> v.mylists);
		List<Video> hits = videos.values().stream()
				.filter(v -> kind.equals("tag") ? v.tags.contains(word) : v.title.contains(word))
				.sorted(order.equals("a") ? c : c.reversed()).collect(Collectors.toList());
		StringBuilder html = new StringBuilder("\n<p class=\"count\">" + hits.size() + "件</p>\n");
		for (Video v : hits.subList(Math.min(hits.size(), (page - 1) * PAGE_SIZE), Math.min(hits.size(), page * PAGE_SIZE))) {
			html.append("<div class=\"item\"><a href=\"watch/").append(v.id).append("\" class=\"watch\">").append(xml(v.title)).append("</a></div>\n");
		}
		html.append("<div class=\"pager\">");
		for (int p = 1; p <= (hits.size() + PAGE_SIZE - 1) / PAGE_SIZE; p++) {
			if (p != page) {
				html.append("<a href=\"").append(kind).append('/').append(enc(word)).append("?page=").append(p)
						.append("&sort=").append(sort).append("&order=").append(order).append("\">").append(p).append("</a> ");
			}
		}
		page(ex, 200, html.append("</div>\n").toString());
	}

	void feed(HttpExchange ex, String title, String path, List<Video> list, List<String> titles) throws IOException {
		// Every feed carries the same fixed updated time, whatever its entries, unlike the site,
		// whose feeds change as rankings and mylists change.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\" xml:lang=\"ja\">\n")
				.append("<title>").append(xml(title)).append("</title>\n")
				.append("<link rel=\"alternate\" type=\"text/html\" href=\"http://www.nicovideo.jp").append(path).append("\"/>\n")
				.append("<id>tag:nicovideo.jp,2026:").append(path).append("</id>\n<updated>2026-12-12T00:00:00+09:00</updated>\n");
		for (int i = 0; i < list.size(); i++) {
			Video v = list.get(i);
			String content = "<p class=\"nico-thumbnail\"><img alt=\"" + v.title + "\" src=\"" + thumbnail(v) + "\"></p>"
					+ "<p>" + v.length / 60 + "分" + v.length % 60 + "秒</p><p class=\"nico-description\">" + v.description + "</p>";
			xml.append("<entry>\n<title>").append(xml(titles.get(i))).append("</title>\n")
					.append("<link rel=\"alternate\" type=\"text/html\" href=\"http://www.nicovideo.jp/watch/").append(v.id).append("\"/>\n")
					.append("<id>tag:nicovideo.jp,").append(v.posted).append(":/watch/").append(v.id).append("</id>\n")
					.append("<published>").append(v.posted).append("T00:00:00+09:00</published>\n")
					.append("<updated>").append(v.posted).append("T00:00:00+09:00</updated>\n")
					.append("<content type=\"html\">").append(xml(content)).append("</content>\n</entry>\n");
		}
		send(ex, 200, "application/atom+xml; charset=utf-8", xml.append("</feed>\n").toString());
	}

	void thumbInfo(HttpExchange ex, Video v) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		if (v == null || v.flags.contains("deleted")) {
			xml.append("<nicovideo_thumb_response status=\"fail\">\n<error><code>").append(v == null ? "NOT_FOUND" : "DELETED")
					.append("</code><description>deleted or not found</description></error>\n</nicovideo_thumb_response>\n");
		} else {
			xml.append("<nicovideo_thumb_response status=\"ok\">\n<thumb>\n")
					.append("<video_id>").append(v.id).append("</video_id>\n")
					.append("<title>").append(xml(v.title)).append("</title>\n")
					.append("<description>").append(xml(v.description)).append("</description>\n")
					.append("<thumbnail_url>").append(thumbnail(v)).append("</thumbnail_url>\n")
					.append("<first_retrieve>").append(v.posted).append("T00:00:00+09:00</first_retrieve>\n")
					.append("<length>").append(v.length / 60).append(':').append(String.format("%02d", v.length % 60)).append("</length>\n")
					.append("<movie_type>").append(v.type.substring(v.type.indexOf('/') + 1)).append("</movie_type>\n")
					.append("<view_counter>").append(v.views).append("</view_counter>\n")
					.append("<comment_num>").append(v.comments).append("</comment_num>\n")
					.append("<mylist_counter>").append(v.mylists).append("</mylist_counter>\n")
					.append("<watch_url>http://www.nicovideo.jp/watch/").append(v.id).append("</watch_url>\n<tags domain=\"jp\">\n");
			for (String tag : v.tags) {
				xml.append("<tag>").append(xml(tag)).append("</tag>\n");
			}
			xml.append("</tags>\n<user_id>").append(v.uploaderId).append("</user_id>\n</thumb>\n</nicovideo_thumb_response>\n");
		}
		send(ex, 200, "text/xml; charset=utf-8", xml.toString());
	}

	void getflv(HttpExchange ex, String session, Video v) throws IOException {
		if (session == null) {
			send(ex, 200, "text/plain; charset=utf-8", "closed=1&done=true");
		} else if (v == null || v.flags.contains("deleted")) {
			send(ex, 200, "text/plain; charset=utf-8", "error=invalid_v1&done=true");
		} else {
			String url = "http://smile.nicovideo.jp/smile?v=" + v.id + (v.flags.contains("economy") ? "low" : "");
			send(ex, 200, "text/plain; charset=utf-8", "thread_id=" + v.alias + "&l=" + v.length + "&url=" + enc(url)
					+ "&ms=" + enc("http://msg.nicovideo.jp/10/api/") + "&link=" + enc("http://www.nicovideo.jp/user/" + v.uploaderId)
					+ "&user_id=" + userId + (v.flags.contains("official") ? "&needs_key=1" : "") + "&done=true");
		}
	}

	void messages(HttpExchange ex, String body) throws IOException {
		Map<String, String> a = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(body);
		while (m.find()) {
			a.put(m.group(1), m.group(2));
		}
		String thread = a.get("thread");
		Video v = findVideo(thread);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<packet>");
		if (v == null || (v.flags.contains("official") && !threadKey(thread).equals(a.get("threadkey")))) {
			xml.append("<thread resultcode=\"").append(v == null ? 1 : 11).append("\" thread=\"").append(xml(String.valueOf(thread))).append("\"/>");
		} else {
			boolean fork = "1".equals(a.get("fork"));
			List<String[]> chats = fork ? v.ownerChats : v.chats;
			int from = Math.max(0, chats.size() + Integer.parseInt(a.getOrDefault("res_from", "-1000")));
			xml.append("<thread resultcode=\"0\" thread=\"").append(thread).append("\" last_res=\"").append(chats.size()).append("\"/>");
			for (int i = from; i < chats.size(); i++) {
				xml.append("<chat thread=\"").append(thread).append("\" no=\"").append(i + 1).append("\" vpos=\"").append(chats.get(i)[0])
						.append(fork ? "\" fork=\"1" : "").append("\">").append(xml(chats.get(i)[1])).append("</chat>");
			}
		}
		send(ex, 200, "text/xml; charset=utf-8", xml.append("</packet>").toString());
	}

	Video findVideo(String id) {
		return videos.values().stream().filter(v -> v.id.equals(id) || v.alias.equals(id)).findFirst().orElse(null);
	}

	String session(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			Matcher m = Pattern.compile("user_session=([^;\\s]+)").matcher(header);
			if (m.find() && sessions.contains(m.group(1))) {
				return m.group(1);
			}
		}
		return null;
	}

	static String threadKey(String thread) {
		return Integer.toHexString(("threadkey:" + thread).hashCode());
	}

	static String token(String session) {
		return "900-" + Integer.toHexString(("token:" + session).hashCode());
	}

	static String thumbnail(Video v) {
		return "http://tn.smilevideo.jp/smile?i=" + v.id.substring(2);
	}

	static byte[] videoBytes(Video v) {
		// The smile server sends generated bytes, 300 per second of length, not a playable media
		// file as the site does. A 245-second video gives 73500 bytes, the size the update test
		// expects.
		byte[] b = new byte[v.length * 300];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (i * 31 + v.id.hashCode());
		}
		return b;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** An HTML5 page, as the site sends: not well-formed XML. */
	static void page(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>niconico</title></head>\n<body>" + body + "</body></html>\n");
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
