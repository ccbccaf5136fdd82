// Stand-in for the app's own server, the Google web APIs and the rail GraphQL service: a small
// HTTP server on localhost, state in memory, seeded from stubs/server/data.json at each start.
// It reads requests itself (no com.sun.net.httpserver): the app's GraphQL GETs carry raw spaces
// and braces in the request line, which that server rejects with 400.
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {

	/** Seed data, then live state: members, trips (with items, shares, memo, reminders), reference data. */
	public final JSONObject data;
	public final List<JSONObject> feedback = new ArrayList<>();
	/** Activation, password, share and invoice e-mails: {to, subject, body, ...}. */
	public final List<JSONObject> mails = new ArrayList<>();
	/** Reported locations: {memberId, latitude, longitude, address, time}. */
	public final List<JSONObject> locations = new ArrayList<>();
	/** Push token per member id (a=02 and a=45 with c2dmON=true). */
	public final Map<Long, String> pushTokens = new HashMap<>();
	/** Every request as "METHOD target". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	final ZoneId zone;
	final String base;
	final File dir;
	private long seq = 10000;
	private final ServerSocket socket;
	private final Thread acceptor;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final AppApi app = new AppApi(this);
	private final Google google = new Google(this);
	private final Rail rail = new Rail(this);

	private static final byte[] KEY = "PLACEHOLDER_KEY!".getBytes(StandardCharsets.US_ASCII);
	private static final Pattern SPEC = Pattern.compile("@D(-?\\d+) (\\d\\d):(\\d\\d)|@N(-?\\d+)");
	private static final String RESOURCES = "/stream-service-member/app/resources/";
	/** Images the seed names by a path of their own, served from resources/images. */
	private static final String IMAGES = "/stream-service-member/images/";

	public static StubServer start(int port) throws Exception {
		return new StubServer(port);
	}

	private StubServer(int port) throws Exception {
		socket = listen(port);
		base = "http://localhost:" + socket.getLocalPort();
		dir = new File(System.getProperty("stubserver.dir", "stubs/server"));
		String text = new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8);
		data = new JSONObject(text.replace("{base}", base).replace("{BASE}", "HTTP" + base.substring(4)));
		zone = data.has("zone") ? ZoneId.of(data.getString("zone")) : ZoneId.systemDefault();
		resolveTimes(data, now() / 60000 * 60000);
		acceptor = new Thread(this::acceptLoop, "stub-server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** A previous server's port is released once its accept thread wakes: retry for a moment. */
	private static ServerSocket listen(int port) throws Exception {
		for (int tries = 0; ; tries++) {
			ServerSocket s = new ServerSocket();
			s.setReuseAddress(true);
			try {
				s.bind(new InetSocketAddress(InetAddress.getByName("localhost"), port));
				return s;
			} catch (java.net.BindException e) {
				s.close();
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("stand-in server on " + s.base);
		Thread.currentThread().join();
	}

	public void stop() {
		try {
			socket.close();
			// the port is released once the accept thread has woken up
			acceptor.join(5000);
		} catch (IOException | InterruptedException e) {
		}
		pool.shutdownNow();
	}

	public List<JSONObject> trips() throws Exception {
		return objs(data.getJSONArray("trips"));
	}

	public JSONObject member(String email) throws Exception {
		return email == null ? null : find("members", "email", email.trim());
	}

	public JSONObject trip(long id) throws Exception {
		return find("trips", "id", id);
	}

	// ---- HTTP

	private void acceptLoop() {
		while (!socket.isClosed()) {
			try {
				Socket c = socket.accept();
				pool.execute(() -> serve(c));
			} catch (Exception e) {
			}
		}
	}

	private void serve(Socket c) {
		try (Socket sock = c) {
			InputStream in = new BufferedInputStream(sock.getInputStream());
			String line = readLine(in);
			int a = line == null ? -1 : line.indexOf(' '), b = line == null ? -1 : line.lastIndexOf(' ');
			if (b <= a) {
				return;
			}
			String method = line.substring(0, a), target = line.substring(a + 1, b);
			int length = 0;
			for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
				if (h.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
					length = Integer.parseInt(h.substring(15).trim());
				}
			}
			byte[] body = in.readNBytes(length);
			requests.add(method + " " + target);
			int q = target.indexOf('?');
			Object[] res;
			try {
				synchronized (this) {
					res = route(method, q < 0 ? target : target.substring(0, q), query(q < 0 ? "" : target.substring(q + 1)), body);
				}
			} catch (Exception e) {
				res = new Object[] {500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)};
			}
			byte[] bytes = (byte[]) res[2];
			OutputStream out = sock.getOutputStream();
			out.write(("HTTP/1.1 " + res[0] + (res[0].equals(200) ? " OK" : " Error") + "\r\nContent-Type: " + res[1]
					+ "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(bytes);
			out.flush();
		} catch (Exception e) {
		}
	}

	/** Answers {status, content type, body}. */
	private Object[] route(String method, String path, Map<String, String> q, byte[] body) throws Exception {
		String text = new String(body, StandardCharsets.UTF_8);
		if (path.equals("/json")) {
			return json(method.equals("POST") ? app.post(new JSONObject(text)) : app.get(q));
		} else if (path.equals("/mp/appjson")) {
			return json(app.memo(query(text)));
		} else if (path.equals("/streamws/odi/emailPDFs.json")) {
			return json(app.invoiceMail(new JSONObject(text)));
		} else if (path.equals("/graphql")) {
			return json(rail.query(q.getOrDefault("query", "")));
		} else if (path.startsWith("/google/maps/api/")) {
			return google.handle(path.substring(17), q);
		} else if (path.equals("/activate")) {
			return app.activate(q.get("uuid"));
		} else if (path.equals("/barcode/barcode")) {
			// The barcode answer is a plain 240 by 240 PNG in a single colour taken from the hash
			// of the data parameter, so it encodes nothing that a scanner could read, unlike a
			// real barcode image.
			return new Object[] {200, "image/png", png(240, 240, q.getOrDefault("data", "").hashCode())};
		} else if (path.startsWith(RESOURCES) || path.startsWith(IMAGES)) {
			String name = path.startsWith(IMAGES) ? "images/" + path.substring(IMAGES.length()) : path.substring(RESOURCES.length());
			File f = new File(new File(dir, "resources"), name);
			if (f.isFile()) {
				String n = f.getName();
				String type = n.endsWith(".html") ? "text/html; charset=utf-8" : n.endsWith(".png") ? "image/png" : n.endsWith(".json") ? "application/json" : n.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
				return new Object[] {200, type, Files.readAllBytes(f.toPath())};
			}
		}
		return new Object[] {404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)};
	}

	static Object[] json(JSONObject o) {
		return new Object[] {200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8)};
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				b.write(c);
			}
		}
		return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
	}

	static Map<String, String> query(String s) {
		Map<String, String> m = new HashMap<>();
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (!kv.isEmpty()) {
				m.putIfAbsent(urlDecode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : urlDecode(kv.substring(e + 1)));
			}
		}
		return m;
	}

	private static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** Inverse of the app's Utils.encrypt: Base64, then AES/ECB/PKCS5Padding with the app's key. Null when not decodable. */
	static String decrypt(String s) {
		if (s == null || s.isEmpty()) {
			return null;
		}
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return new String(c.doFinal(Base64.getDecoder().decode(s.replace(' ', '+'))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** A plain PNG of one colour. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			raw.writeTo(d);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		header.write(int32(w));
		header.write(int32(h));
		header.write(new byte[] {8, 2, 0, 0, 0});
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		out.write(int32(body.length));
		out.write(t);
		out.write(body);
		out.write(int32(crc.getValue()));
	}

	private static byte[] int32(long v) {
		return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	// ---- state helpers

	/** Wall-clock time, as the app's new Date() sees it. */
	long now() {
		return new Date().getTime();
	}

	long nextId() {
		return ++seq;
	}

	static JSONObject ok() throws Exception {
		return new JSONObject().put("HasReachedMantic", true).put("errors", new JSONArray());
	}

	/** A copy of body with the answer envelope. */
	static JSONObject ok(JSONObject body) throws Exception {
		return new JSONObject(body.toString()).put("HasReachedMantic", true).put("errors", new JSONArray());
	}

	static JSONObject err(String message) throws Exception {
		return new JSONObject().put("HasReachedMantic", true).put("errors", new JSONArray().put(message));
	}

	static List<JSONObject> objs(JSONArray a) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) {
			l.add(a.getJSONObject(i));
		}
		return l;
	}

	List<JSONObject> objs(String key) throws Exception {
		return objs(data.optJSONArray(key));
	}

	/** First entry of the data array key whose field equals value (as text, ignoring case), or null. */
	JSONObject find(String key, String field, Object value) throws Exception {
		for (JSONObject o : objs(key)) {
			if (o.has(field) && String.valueOf(o.get(field)).equalsIgnoreCase(String.valueOf(value))) {
				return o;
			}
		}
		return null;
	}

	static void remove(JSONArray a, JSONObject o) {
		for (int i = 0; i < a.length(); i++) {
			if (a.opt(i) == o) {
				a.remove(i);
				return;
			}
		}
	}

	void mail(String to, String subject, String body) throws Exception {
		mails.add(new JSONObject().put("to", to).put("subject", subject).put("body", body).put("time", now()));
	}

	String fmt(long ms, String pattern) {
		return DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH).format(Instant.ofEpochMilli(ms).atZone(zone));
	}

	/** Epoch ms of a local date-time text, or -1. */
	long parse(String text, String pattern) {
		try {
			return LocalDateTime.parse(text, DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH)).atZone(zone).toInstant().toEpochMilli();
		} catch (Exception e) {
			return -1;
		}
	}

	/** Replaces "@D<days> HH:mm" and "@N<minutes>" strings by epoch ms. */
	private Object resolveTimes(Object v, long start) throws Exception {
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			for (String k : new ArrayList<>(o.keySet())) {
				o.put(k, resolveTimes(o.get(k), start));
			}
		} else if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v;
			for (int i = 0; i < a.length(); i++) {
				a.put(i, resolveTimes(a.get(i), start));
			}
		} else if (v instanceof String) {
			Matcher m = SPEC.matcher((String) v);
			if (m.matches()) {
				return m.group(4) != null ? start + Long.parseLong(m.group(4)) * 60000
						: LocalDate.now(zone).plusDays(Long.parseLong(m.group(1))).atTime(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))).atZone(zone).toInstant().toEpochMilli();
			}
		}
		return v;
	}
}
