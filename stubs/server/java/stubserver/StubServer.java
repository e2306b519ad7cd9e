/*
 * Stand-in for the app's own server, which cannot be had: a small working replacement that speaks
 * the app's wire format (shared PROTOCOL.md, the app's tasks being the authority), for the tests
 * and for local runs. It keeps accounts, sessions, friend requests and friendships, followed
 * entities, per-account queues of waiting records, uploaded images and the messages sent to
 * entities in memory, and computes every reply from what it was sent and what it stored.
 * Entities, their tags, the assisted-mode accounts and accounts with profile details and an avatar
 * come from stubs/server/data.txt (format at its top), reloaded at each start; the images beside
 * it, in img/, are served as /img/<file>.
 *
 * One extra request stands in for the consoles of the entities and of the support desk:
 *   /queue?cuenta=<account>&record=<one record, e.g. V=link|text|title||sender>
 * appends the record to the account's queue (R=OK, or R=NOEMAIL for an unknown account). The
 * next /insert hands over and drops the whole queue; /refresh_info only the M, H, V and SM
 * records, the ones the app's RefreshInfoTask reads (P and B wait for the next /insert).
 *
 * Standalone: java stubserver.StubServer (port 18080, data file found from the working
 * directory, or given with -Dstubserver.data=<file>).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

	public static final int PORT = 18080;
	/** The app's support address (string safety_email). */
	public static final String SUPPORT = "soporte@calremex.test";
	/** Seconds between position reports, sent as I=. */
	static final int INTERVAL = 60;
	/** Radius for the close entities (EC=), and how many at most. */
	static final double NEAR_KM = 5;
	static final int NEAR_MAX = 5;
	static final String TIME_FORMAT = "yyyy/MM/dd HH:mm:ss Z";
	private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");

	static class Account {
		final String email, name, pwd;
		final long created = System.currentTimeMillis();
		String sats, idpush, details = "", avatar = "";
		/** The last fix, sent in the /contacts and RC records; -1 (the app's "no position") until one is sent. */
		double lat = -1, lon = -1;
		long time;
		boolean assisted;
		final List<String[]> buttons = new ArrayList<>();
		final Set<String> follows = new LinkedHashSet<>(), friends = new LinkedHashSet<>();
		final List<String> queue = new ArrayList<>();

		Account(String email, String name, String pwd) {
			this.email = email;
			this.name = name;
			this.pwd = pwd;
		}
	}

	static class Entity {
		final String email, name, type, image, details;
		final double lat, lon;
		/** tag name -> description, S/N (needs text), 1/0 (needs photo) */
		final Map<String, String[]> tags = new LinkedHashMap<>();

		Entity(String[] f) {
			email = key(f[1]);
			name = f[2];
			type = f[3];
			lat = num(f[4]);
			lon = num(f[5]);
			image = f[6];
			details = f[7];
		}
	}

	/** A message sent to an entity (a tag with or without text), kept for it. */
	record Kept(String id, String from, String tag, String text, String lat, String lon, String fix, String time, String imageId, String heading) {
		@Override
		public String toString() {
			return String.join("|", id, from, tag, text, lat, lon, fix, time, imageId, heading);
		}
	}

	private final HttpServer server;
	private final String base;
	private final Path dir;
	private final long loaded = System.currentTimeMillis();
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Entity> entities = new LinkedHashMap<>();
	/** requested email -> emails that asked it to be a friend */
	private final Map<String, Set<String>> requests = new HashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private final Map<String, List<Kept>> kept = new HashMap<>();
	private int nextId = 1;

	private StubServer(int port, Path data) throws IOException {
		dir = data.toAbsolutePath().getParent();
		load(data);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static StubServer start(int port) throws IOException {
		return new StubServer(port, findData());
	}

	public void stop() {
		server.stop(0);
	}

	/** The messages kept for an entity, one line each: id|from|tag|text|lat|long|fix|time|image id|heading. */
	public synchronized List<String> entityMessages(String entityEmail) {
		List<String> out = new ArrayList<>();
		for (Kept k : kept.getOrDefault(key(entityEmail), List.of()))
			out.add(k.toString());
		return out;
	}

	/** The push id an account last sent (send_reg_id or login), or null. */
	public synchronized String pushId(String email) {
		Account a = accounts.get(key(email));
		return a == null ? null : a.idpush;
	}

	/** The JPEG uploaded under a message id, or null. */
	public synchronized byte[] image(String id) {
		return images.get(id);
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(PORT);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("Stub server on " + s.base + " (" + s.entities.size() + " entities, "
				+ s.accounts.size() + " accounts); Ctrl-C stops it");
	}

	// ---- data file

	private static Path findData() throws IOException {
		String p = System.getProperty("stubserver.data");
		if (p != null)
			return Path.of(p);
		Path cwd = Path.of("").toAbsolutePath();
		if (Files.isRegularFile(cwd.resolve("data.txt")))
			return cwd.resolve("data.txt");
		for (Path d = cwd; d != null; d = d.getParent())
			if (Files.isRegularFile(d.resolve("stubs/server/data.txt")))
				return d.resolve("stubs/server/data.txt");
		throw new FileNotFoundException("stubs/server/data.txt not found (or set -Dstubserver.data)");
	}

	private void load(Path data) throws IOException {
		int n = 0;
		for (String line : Files.readAllLines(data, UTF_8)) {
			n++;
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			try {
				switch (f[0]) {
				case "ENTITY" -> {
					Entity e = new Entity(f);
					entities.put(e.email, e);
				}
				case "TAG" -> entities.get(key(f[1])).tags.put(f[2], new String[] { f[3], f[4], f[5] });
				case "ASSISTED" -> {
					Account a = new Account(key(f[1]), f[2], f[3]);
					a.assisted = true;
					accounts.put(a.email, a);
				}
				case "ACCOUNT" -> {
					Account a = new Account(key(f[1]), f[2], f[3]);
					a.details = f[4];
					a.avatar = f[5];
					accounts.put(a.email, a);
				}
				case "BUTTON" -> accounts.get(key(f[1])).buttons.add(new String[] { f[2], f[3], key(f[4]) });
				default -> throw new IllegalArgumentException("unknown record " + f[0]);
				}
			} catch (RuntimeException e) {
				throw new IOException(data.getFileName() + " line " + n + ": " + e, e);
			}
		}
	}

	// ---- HTTP plumbing

	record Reply(int status, String type, byte[] body) {
	}

	static Reply text(String s) {
		return new Reply(200, "text/plain; charset=utf-8", s.getBytes(UTF_8));
	}

	static Reply html(String title, String body) {
		return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
				+ "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes(UTF_8));
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.equals("/send_image"))
				q.putAll(multipart(ex));
			else if (ex.getRequestMethod().equals("POST"))
				q.putAll(query(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
			synchronized (this) {
				r = route(path, q);
			}
		} catch (Exception e) {
			r = new Reply(500, "text/plain", ("error: " + e).getBytes(UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", r.type());
		ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
		if (r.body().length > 0)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(r.body());
			}
		ex.close();
	}

	private Reply route(String path, Map<String, String> q) throws IOException {
		switch (path) {
		case "/register": return text(register(q));
		case "/login": return text(login(q));
		case "/contacts": return text(contacts(q));
		case "/tags": return text(tags(q));
		case "/profile": return text(profile(q));
		case "/insert": return text(insert(q, true));
		case "/refresh_info": return text(insert(q, false));
		case "/send_message": return text(sendMessage(q));
		case "/send_reg_id": return text(sendRegId(q));
		case "/send_image": return text(sendImage(q));
		case "/avatar": return avatar(q);
		case "/queue": return text(queue(q));
		case "/info": return info();
		case "/control_panel": return controlPanel(q);
		default:
			if (path.startsWith("/img/"))
				return img(path.substring(5));
			return new Reply(404, "text/plain", "not found".getBytes(UTF_8));
		}
	}

	// ---- the calls

	/** R=NOEMAIL or R=NOPWD when the call's account or session token is wrong, else null. */
	private String fail(Account a, Map<String, String> q) {
		if (a == null)
			return "R=NOEMAIL";
		if (a.sats == null || !a.sats.equals(q.get("sats")))
			return "R=NOPWD";
		return null;
	}

	private Account account(Map<String, String> q) {
		return accounts.get(key(q.get("cuenta")));
	}

	private String register(Map<String, String> q) {
		String email = key(q.get("cuenta")), pwd = q.get("pwd");
		if (email.isEmpty() || pwd == null || pwd.isEmpty())
			return "R=NO";
		if (accounts.containsKey(email) || entities.containsKey(email) || email.equals(SUPPORT))
			return "R=NOEMAIL"; // RegisterTask maps NOEMAIL to already_exists_email
		String name = clean(q.get("usuario"));
		Account a = new Account(email, name.isEmpty() ? email : name, pwd);
		a.sats = token();
		accounts.put(email, a);
		return "R=OK;C=" + a.sats;
	}

	private String login(Map<String, String> q) {
		Account a = account(q);
		if (a == null)
			return "R=NOEMAIL";
		if (!a.pwd.equals(q.get("pwd")))
			return "R=NOPWD";
		a.sats = token();
		String push = q.get("idpush");
		if (push != null && !push.isEmpty() && !push.equals("-1"))
			a.idpush = push;
		StringBuilder sb = new StringBuilder("R=OK;C=").append(a.sats).append(";DISC=").append(a.assisted ? 1 : 0);
		if (a.assisted) {
			sb.append(";BD="); // index 0 unused, then image URL|tag|destination per button
			for (int i = 0; i < 4; i++) {
				String[] b = i < a.buttons.size() ? a.buttons.get(i) : new String[] { "", "", "" };
				sb.append('|').append(url(b[0])).append('|').append(b[1]).append('|').append(b[2]);
			}
		}
		return sb.toString();
	}

	private String contacts(Map<String, String> q) {
		Account a = account(q);
		String err = fail(a, q);
		if (err != null)
			return err;
		List<String> out = new ArrayList<>();
		for (String email : a.friends) {
			Account f = accounts.get(email);
			String since = stamp(f.created);
			out.add(rec(f.email, f.name, String.valueOf(f.lat), String.valueOf(f.lon), stamp(f.time > 0 ? f.time : f.created),
					"3", since, since, f.details));
		}
		for (String email : a.follows) {
			Entity e = entities.get(email);
			out.add(rec(e.email, e.name, String.valueOf(e.lat), String.valueOf(e.lon), stamp(loaded), e.type, stamp(loaded),
					stamp(loaded), e.details));
		}
		for (String from : requests.getOrDefault(a.email, Set.of())) {
			Account f = accounts.get(from);
			out.add("IP=" + from + "|" + (f == null ? from : f.name));
		}
		return out.isEmpty() ? "R=OK" : String.join(";", out);
	}

	private String tags(Map<String, String> q) {
		String err = fail(account(q), q);
		if (err != null)
			return err;
		Entity e = entities.get(key(q.get("destino")));
		if (e == null)
			return "R=NO";
		List<String> out = new ArrayList<>();
		e.tags.forEach((name, t) -> out.add(rec(name, t[0], t[1], t[2])));
		return out.isEmpty() ? "R=OK" : String.join(";", out);
	}

	private String profile(Map<String, String> q) {
		Account a = account(q);
		String err = fail(a, q);
		return err != null ? err : rec("PE", a.name, a.details, a.avatar.isEmpty() ? "" : "1");
	}

	private Reply avatar(Map<String, String> q) throws IOException {
		String err = fail(account(q), q);
		if (err != null)
			return text(err);
		String dest = key(q.get("destino"));
		Entity e = entities.get(dest);
		Account other = accounts.get(dest);
		String image = e != null ? e.image : other != null ? other.avatar : "";
		if (image.isEmpty())
			return new Reply(200, "image/png", new byte[0]);
		return img(image);
	}

	/** /insert (with EC) and /refresh_info (without): stores the fix, answers I, EC and the queued records. */
	private String insert(Map<String, String> q, boolean withNear) {
		Account a = account(q);
		String err = fail(a, q);
		if (err != null)
			return err;
		boolean fix = !"Z".equalsIgnoreCase(q.getOrDefault("posicioncorrecta", "Z"));
		double lat = num(q.get("lat")), lon = num(q.get("long"));
		if (fix) {
			a.lat = lat;
			a.lon = lon;
			a.time = parse(q.get("time"));
		}
		List<String> out = new ArrayList<>();
		out.add("I=" + INTERVAL);
		if (withNear && fix)
			entities.values().stream()
					.filter(e -> km(lat, lon, e.lat, e.lon) <= NEAR_KM)
					.sorted(Comparator.comparingDouble(e -> km(lat, lon, e.lat, e.lon)))
					.limit(NEAR_MAX)
					.forEach(e -> out.add(rec("EC", e.email, e.name, url(e.image))));
		// RefreshInfoTask reads only M, H, V and SM (and I): the rest (P, B...) waits for an insert
		List<String> handed = withNear ? new ArrayList<>(a.queue)
				: a.queue.stream().filter(r -> List.of("M", "H", "V", "SM").contains(r.substring(0, r.indexOf('=')))).toList();
		out.addAll(handed);
		a.queue.removeAll(handed);
		return String.join(";", out);
	}

	private String sendMessage(Map<String, String> q) {
		Account a = account(q);
		String err = fail(a, q);
		if (err != null)
			return err;
		String dest = key(q.get("destino"));
		String text = dec(q.getOrDefault("mensaje", "")); // the app's safetyEncode, reversed
		if (dest.equals(SUPPORT))
			return support(a, text);
		String lat = String.valueOf(num(q.get("lat"))), lon = String.valueOf(num(q.get("long")));
		String fix = q.getOrDefault("posicioncorrecta", "Z"), time = stamp(System.currentTimeMillis());
		Entity e = entities.get(dest);
		if (e != null) {
			String tag = "", body = text;
			int close = text.indexOf(']');
			if (text.startsWith("[") && close > 0) {
				tag = text.substring(1, close);
				body = text.substring(close + 1);
			}
			String id = id();
			kept.computeIfAbsent(e.email, k -> new ArrayList<>())
					.add(new Kept(id, a.email, tag, body, lat, lon, fix, time, q.getOrDefault("idimagen", ""), q.getOrDefault("heading", "")));
			return "M=" + id + "|" + e.email + "||" + time; // confirmation: empty text
		}
		Account f = accounts.get(dest);
		if (f == null || !a.friends.contains(dest))
			return "R=NO";
		if (text.startsWith("[L]"))
			f.queue.add(rec("H", clean(text.substring(3)), a.name, a.email, time, base + "/info", fix, lat, lon));
		else
			f.queue.add(rec("M", id(), a.email, URLEncoder.encode(text, UTF_8), time));
		return "R=OK";
	}

	/** Messages to the support address: [W]x follows, accepts or requests x; [WN]x drops x's request. */
	private String support(Account a, String text) {
		if (text.startsWith("[WN]")) {
			Set<String> mine = requests.get(a.email);
			if (mine != null)
				mine.remove(key(text.substring(4)));
			return "R=OK";
		}
		if (!text.startsWith("[W]"))
			return "R=OK";
		String x = key(text.substring(3));
		if (x.isEmpty() || x.equals(a.email) || x.equals(SUPPORT))
			return "R=NO";
		Entity e = entities.get(x);
		if (e != null) {
			a.follows.add(x);
			return rec("RC", e.email, e.name, String.valueOf(e.lat), String.valueOf(e.lon), String.valueOf(loaded), e.type, "1", "1",
					e.details);
		}
		Account f = accounts.get(x);
		Set<String> mine = requests.getOrDefault(a.email, new LinkedHashSet<>());
		if (f != null && (a.friends.contains(x) || mine.remove(x))) {
			a.friends.add(x);
			f.friends.add(a.email);
			requests.getOrDefault(x, new LinkedHashSet<>()).remove(a.email);
			return rec("RC", f.email, f.name, String.valueOf(f.lat), String.valueOf(f.lon), String.valueOf(f.time > 0 ? f.time : f.created),
					"3", "1", "1", f.details);
		}
		requests.computeIfAbsent(x, k -> new LinkedHashSet<>()).add(a.email);
		return "R=OK";
	}

	private String sendRegId(Map<String, String> q) {
		Account a = account(q);
		String err = fail(a, q);
		if (err != null)
			return err;
		String push = q.get("idpush");
		a.idpush = push == null || push.isEmpty() || push.equals("-1") ? null : push;
		return "R=OK";
	}

	private String sendImage(Map<String, String> q) {
		String err = fail(account(q), q);
		if (err != null)
			return err;
		String id = q.get("idmensaje"), image = q.get("image");
		if (id == null || id.isEmpty() || image == null || image.isEmpty())
			return "R=NO";
		images.put(id, image.getBytes(ISO_8859_1));
		return "R=OK";
	}

	private String queue(Map<String, String> q) {
		Account a = account(q);
		if (a == null)
			return "R=NOEMAIL";
		String record = q.getOrDefault("record", "");
		if (record.indexOf('=') <= 0)
			return "R=NO";
		a.queue.add(record);
		return "R=OK";
	}

	private Reply info() {
		StringBuilder sb = new StringBuilder("<p>Stand-in server for local runs: ").append(accounts.size()).append(" accounts, ")
				.append(entities.size()).append(" entities.</p><ul>");
		for (Entity e : entities.values()) {
			sb.append("<li>").append(esc(e.name)).append(" (").append(esc(e.email)).append("): ")
					.append(kept.getOrDefault(e.email, List.of()).size()).append(" messages");
			for (Kept k : kept.getOrDefault(e.email, List.of()))
				sb.append("<br>").append(esc(k.time() + " " + k.from() + " [" + k.tag() + "] " + k.text()))
						.append(images.containsKey(k.imageId()) ? " (photo)" : "");
			sb.append("</li>");
		}
		return html("Info", sb.append("</ul>").toString());
	}

	private Reply controlPanel(Map<String, String> q) {
		Account a = account(q);
		String err = fail(a, q);
		if (err != null)
			return html("Control panel", "<p>Session not valid (" + err + ").</p>");
		return html("Control panel", "<p>" + esc(a.name) + " &lt;" + esc(a.email) + "&gt;</p><p>Friends: " + a.friends.size()
				+ ", entities followed: " + a.follows.size() + "</p><p>Last position: "
				+ (a.time > 0 ? a.lat + ", " + a.lon + " at " + stamp(a.time) : "none") + "</p>");
	}

	private Reply img(String name) throws IOException {
		Path p = dir.resolve("img").resolve(name);
		if (!name.matches("[A-Za-z0-9._-]+") || name.startsWith(".") || !Files.isRegularFile(p))
			return new Reply(404, "text/plain", "not found".getBytes(UTF_8));
		String type = name.endsWith(".png") ? "image/png" : name.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
		return new Reply(200, type, Files.readAllBytes(p));
	}

	// ---- helpers

	/** Query parameters, each URL-decoded once (UTF-8). */
	static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				if (p.isEmpty())
					continue;
				int i = p.indexOf('=');
				m.put(dec(i < 0 ? p : p.substring(0, i)), dec(i < 0 ? "" : p.substring(i + 1)));
			}
		return m;
	}

	/** multipart/form-data fields; values kept byte for byte as ISO-8859-1 strings except text parts (UTF-8). */
	static Map<String, String> multipart(HttpExchange ex) throws IOException {
		Map<String, String> parts = new HashMap<>();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		int b = ct == null ? -1 : ct.indexOf("boundary=");
		if (b < 0)
			return parts;
		String boundary = ct.substring(b + 9).split(";")[0].replace("\"", "").trim();
		String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
		for (String part : body.split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0)
				continue;
			String head = part.substring(0, h);
			Matcher m = PART_NAME.matcher(head);
			if (!m.find())
				continue;
			String content = part.substring(h + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			boolean file = head.contains("filename=");
			parts.put(m.group(1), file ? content : new String(content.getBytes(ISO_8859_1), UTF_8));
		}
		return parts;
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** An email as a map key: trimmed, lower case. */
	static String key(String email) {
		return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
	}

	static double num(String s) {
		try {
			return s == null ? 0 : Double.parseDouble(s.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A value made safe for the reply: no record or value separators, no line breaks. */
	static String clean(String s) {
		return s == null ? "" : s.replaceAll("[|;\r\n]", " ").trim();
	}

	/** KEY=v0|v1|... */
	static String rec(String key, String... values) {
		StringBuilder sb = new StringBuilder(key).append('=');
		for (int i = 0; i < values.length; i++)
			sb.append(i > 0 ? "|" : "").append(clean(values[i]));
		return sb.toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A time as the app's TimeUtils writes and reads it (yyyy/MM/dd HH:mm:ss Z, CET). */
	static String stamp(long ms) {
		SimpleDateFormat f = new SimpleDateFormat(TIME_FORMAT, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("CET"));
		return f.format(new Date(ms));
	}

	/** A sent time in the app's format, or now when missing or unreadable. */
	static long parse(String s) {
		try {
			return s == null ? System.currentTimeMillis() : new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(s).getTime();
		} catch (ParseException e) {
			return System.currentTimeMillis();
		}
	}

	static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	/** An image of the data file (a name in img/) as a URL of this server; whole URLs pass as they are. */
	private String url(String image) {
		return image.isEmpty() || image.contains("://") ? image : base + "/img/" + image;
	}

	private String id() {
		return String.valueOf(nextId++);
	}

	private static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
