/*
 * Stands in for the app's cloud REST API, which can't be had here: the v3 API under /3, its OAuth
 * token endpoint, the thumbnail/media hosts, the v2 video stream, the reachability echo and the
 * app-update file. Accounts, tokens, files, albums, tags, trash, shares and cards live in memory;
 * uploaded media are kept under a data directory. The sync database is built from that state with
 * the tables the app's own SQL reads (syncdb files/sets/files_mapping/user/devices/txn).
 * Purchases are never verified: the account stays unpaid.
 * Start: java -cp <classes>:<sqlite-jdbc jar> cloudstub.CloudServer <port> [data dir]
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fi.bralanor.api.util.SyveRioApiConstants;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class CloudServer {

	static final long FILE_BASE = 2000000000L; // synced file ids are above this (EFLibrary.getMediaItem)
	static final long SET_BASE = 2000000L;     // synced set ids are at or above this
	static final int SIGNATURE_BYTES = 262144; // files.signature = SHA-1 of the first 256 KiB (MediaFileInfo)
	static final int MAX_CHUNK = 4 * 1024 * 1024;
	static final long TOKEN_LIFE = 3600 * 1000L;
	static final String[] TABLE_ORDER = {"user", "devices", "sets", "files", "files_mapping"};
	static final Map<String, String> DDL = new LinkedHashMap<String, String>();
	static {
		DDL.put("files", "_id INTEGER PRIMARY KEY, signature TEXT, name TEXT, type INTEGER, flags INTEGER, duration REAL,"
				+ " date_time_taken INTEGER, lat REAL, lng REAL, city TEXT, state TEXT, country TEXT, point_of_interest TEXT,"
				+ " attr TEXT, generation_id INTEGER, __created_on INTEGER");
		DDL.put("sets", "_id INTEGER PRIMARY KEY, type INTEGER, name TEXT, signature TEXT, flags INTEGER, date INTEGER,"
				+ " start_date INTEGER, end_date INTEGER, attr TEXT, generation_id INTEGER, __created_on INTEGER");
		DDL.put("files_mapping", "file_id INTEGER, set_id INTEGER, sequence INTEGER");
		DDL.put("user", "user_id INTEGER PRIMARY KEY, login TEXT, first_name TEXT, last_name TEXT, premium_expires INTEGER,"
				+ " premium_trial INTEGER");
		DDL.put("devices", "_id INTEGER PRIMARY KEY, mac_address TEXT, type INTEGER, name TEXT, upload_key TEXT,"
				+ " soft_ap_ssid TEXT, soft_ap_passphrase TEXT");
		DDL.put("txn", "last_txn_id INTEGER NOT NULL");
	}

	static class Account {
		long id, created, txn;
		String email, name, password, language;
		Group trash;
		Map<String, Row> last = new LinkedHashMap<String, Row>();   // rows as of txn
		List<Object[]> log = new ArrayList<Object[]>();              // {txn, type, table, id, id2, statement}
	}

	static class Media {
		long id, uid, size, taken, created, flags, generation = 1;
		int type, width, height;
		String name, signature, mime, description = "";
		File data, original;
		boolean trashed;
	}

	static class Upload {
		long id, uid, size;
		String name;
		File tmp;
	}

	static class Group {
		long id, uid, date, created, generation = 1, privacy;
		int type;
		String name, shareKey;
		LinkedHashSet<Long> files = new LinkedHashSet<Long>();
	}

	static class Card {
		long id;
		Long uid;
		String mac, name, key;
	}

	static class Row {
		String table, id, id2;
		LinkedHashMap<String, Object> cols = new LinkedHashMap<String, Object>();
	}

	static class Resp {
		int code = 200;
		String type = "application/json";
		byte[] body;
		File file;
	}

	static class ApiError extends RuntimeException {
		final int status, code;
		ApiError(int status, int code, String msg) { super(msg); this.status = status; this.code = code; }
	}

	private final File dir;
	private HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private long nextUser = 1001, nextFile = FILE_BASE + 1, nextSet = SET_BASE + 1, nextCard = 1;
	/**
	 * Nothing in these maps is saved, so a restart loses every account, token and set while the
	 * media files stay under dir, unlike the cloud service, which keeps its accounts.
	 */
	private final Map<Long, Account> users = new LinkedHashMap<Long, Account>();
	private final Map<String, long[]> accessTokens = new HashMap<String, long[]>(); // token -> {uid, expiry}
	private final Map<String, Long> refreshTokens = new HashMap<String, Long>();
	private final Map<Long, Media> files = new LinkedHashMap<Long, Media>();
	private final Map<Long, Upload> uploads = new HashMap<Long, Upload>();
	private final Map<Long, Group> sets = new LinkedHashMap<Long, Group>();
	private final Map<String, Card> cards = new LinkedHashMap<String, Card>();

	public CloudServer(File dataDir) {
		dir = dataDir;
		new File(dir, "files").mkdirs();
		new File(dir, "uploads").mkdirs();
	}

	public CloudServer() throws IOException {
		this(Files.createTempDirectory("cloudstub").toFile());
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		CloudServer s = args.length > 1 ? new CloudServer(new File(args[1])) : new CloudServer();
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Cloud API stand-in on " + s.getBaseUrl() + " (data in " + s.dir + ")");
	}

	/** Listens on 127.0.0.1; port 0 picks a free one. */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The value for the app's API base setting (api_url). */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/3";
	}

	public void stop() {
		server.stop(0);
	}

	// ------------------------------------------------------------------ HTTP plumbing

	private void handle(HttpExchange ex) throws IOException {
		Resp r;
		try {
			byte[] body = readAll(ex.getRequestBody());
			synchronized (this) {
				r = route(ex, body);
			}
		} catch (ApiError e) {
			System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e.status + " " + e.getMessage());
			r = json(e.status, err(e.status, e.code, e.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			r = json(500, err(500, 500, String.valueOf(e)));
		}
		ex.getResponseHeaders().set(SyveRioApiConstants.SYVERIO_RESPONSE_HEADER_NAME, SyveRioApiConstants.SYVERIO_RESPONSE_HEADER_VALUE);
		if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
		long len = r.file != null ? r.file.length() : r.body.length;
		ex.sendResponseHeaders(r.code, len == 0 ? -1 : len);
		OutputStream os = ex.getResponseBody();
		if (r.file != null) Files.copy(r.file.toPath(), os); else os.write(r.body);
		os.close();
	}

	private Resp route(HttpExchange ex, byte[] body) throws Exception {
		String m = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String root = "http://" + ex.getRequestHeaders().getFirst("Host");
		String[] g;
		if (m.equals("POST") && path.endsWith("/oauth/access_token")) return token(query(new String(body, StandardCharsets.UTF_8)));
		if (m.equals("GET") && path.equals("/2/files/stream")) return stream(q);
		if (m.equals("GET") && path.equals("/android/apkinfo.json")) return staticFile("android/apkinfo.json");
		if (m.equals("GET") && (g = match("/s/(\\w+)", path)) != null) return sharePage(g[0], root);
		if (!path.startsWith("/3/")) throw new ApiError(404, 404, "Not found");
		path = path.substring(2);
		// calls that go without a Bearer token
		if (m.equals("GET") && path.equals("/test/echo")) return json(200, map("data", q.get("data")));
		if (m.equals("GET") && (g = match("/files/(\\d+)/thumbnails/(\\w+)/s(\\d+)/image\\.jpg", path)) != null)
			return thumbnail(media(Long.parseLong(g[0]), g[1]), Integer.parseInt(g[2]));
		if (m.equals("GET") && (g = match("/files/(\\d+)/media", path)) != null)
			return fileResp(media(Long.parseLong(g[0]), q.get("signature")));
		if (m.equals("POST") && path.equals("/users.json")) return createUser(obj(body), ex);
		if (m.equals("POST") && path.equals("/users/password.json")) {
			findByEmail(str(obj(body).get("email")));
			return json(200, map("email", obj(body).get("email"))); // no mail leaves this machine
		}
		if (m.equals("POST") && path.equals("/cards.json") && bearer(ex) == null) return addCard(null, obj(body));
		Account a = auth(ex);
		Resp r = api(m, path, q, body, a, root);
		if (users.containsKey(a.id)) commit(a);
		return r;
	}

	private Resp api(String m, String path, Map<String, String> q, byte[] body, Account a, String root) throws Exception {
		String[] g;
		if (path.equals("/users/me.json")) {
			if (m.equals("GET")) return json(200, userJson(a));
			if (m.equals("PUT")) {
				Map<String, Object> o = obj(body);
				if (o.get("name") != null) a.name = str(o.get("name"));
				if (o.get("email") != null && !str(o.get("email")).equalsIgnoreCase(a.email)) {
					if (findEmail(str(o.get("email"))) != null) throw new ApiError(400, 1010, "Email already in use");
					a.email = str(o.get("email"));
				}
				return json(200, userJson(a));
			}
			if (m.equals("DELETE")) return deleteUser(a);
		}
		if (m.equals("POST") && path.equals("/users/me/password.json")) {
			Map<String, Object> o = obj(body);
			if (!a.password.equals(o.get("current_password"))) throw new ApiError(400, 9, "Invalid password");
			a.password = str(o.get("password"));
			return json(200, userJson(a));
		}
		if (m.equals("POST") && match("/users/me/credits/\\w+\\.json", path) != null)
			throw new ApiError(402, 402, "Purchase not verified"); // the stand-in never records a purchase
		if (m.equals("PUT") && path.equals("/upload/chunk.json")) return chunk(a, q, body);
		if (m.equals("POST") && path.equals("/upload/finish.json")) return finish(a, q);
		if (m.equals("GET") && path.equals("/sync/full.json")) return dbResp(fullDb(a));
		if (m.equals("GET") && path.equals("/sync/incremental.json")) return incremental(a, q.get("last_txn_id"));
		if ((g = match("/files/(\\d+)\\.json", path)) != null) {
			Media f = own(a, Long.parseLong(g[0]));
			if (m.equals("GET")) return json(200, fileMeta(f, root));
			if (m.equals("PUT")) {
				Map<String, Object> o = obj(body);
				if (o.containsKey("description")) f.description = str(o.get("description"));
				if (o.get("name") != null) f.name = str(o.get("name"));
				return json(200, fileInfo(f));
			}
			if (m.equals("DELETE")) { f.trashed = true; return json(200, fileInfo(f)); }
		}
		if (m.equals("POST") && (g = match("/files/(\\d+)/(rotate|crop|revert)\\.json", path)) != null)
			return json(200, fileInfo(edit(own(a, Long.parseLong(g[0])), g[1], g[1].equals("revert") ? null : obj(body))));
		if (m.equals("POST") && (g = match("/files/(\\d+)/tags\\.json", path)) != null) {
			Media f = own(a, Long.parseLong(g[0]));
			Group t = ownSet(a, num(obj(body).get("id")), 3);
			t.files.add(f.id);
			return json(200, map("id", t.id, "file_id", f.id));
		}
		if (m.equals("DELETE") && (g = match("/files/(\\d+)/tags/(\\d+)\\.json", path)) != null) {
			ownSet(a, Long.parseLong(g[1]), 3).files.remove(own(a, Long.parseLong(g[0])).id);
			return json(200, map("id", Long.parseLong(g[1])));
		}
		if (m.equals("POST") && path.equals("/files")) {
			Map<String, Object> o = obj(body);
			if (!"add_tags".equals(o.get("action"))) throw new ApiError(400, 400, "Unknown action");
			for (Object t : (List<?>) o.get("tags")) {
				Group tag = tag(a, str(((Map<?, ?>) t).get("name")));
				for (Object f : (List<?>) o.get("files")) tag.files.add(own(a, num(f instanceof Map ? ((Map<?, ?>) f).get("id") : f)).id);
			}
			return json(200, map("action", "add_tags"));
		}
		if (m.equals("POST") && path.equals("/tags.json")) return json(200, map("id", tag(a, str(obj(body).get("name"))).id));
		if (m.equals("PUT") && (g = match("/(tags|events)/(\\d+)\\.json", path)) != null) {
			Group s = ownSet(a, Long.parseLong(g[1]), g[0].equals("tags") ? 3 : 1);
			rename(a, s, str(obj(body).get("name")));
			return json(200, map("id", s.id, "name", s.name));
		}
		if (m.equals("POST") && (g = match("/search/saved/(\\d+)/share/email\\.json", path)) != null)
			throw new ApiError(404, 404, "No such saved search"); // saved searches are never created here
		if (m.equals("POST") && path.equals("/albums.json")) {
			Map<String, Object> o = obj(body);
			Group s = newSet(a, 2, str(o.get("name")), parseDate(str(o.get("date")), System.currentTimeMillis() / 1000));
			return json(200, albumJson(s, root));
		}
		if ((g = match("/albums/(\\d+)\\.json", path)) != null) {
			Group s = ownSet(a, Long.parseLong(g[0]), 2);
			if (m.equals("GET")) return json(200, albumJson(s, root));
			if (m.equals("DELETE")) { sets.remove(s.id); return json(200, map("id", s.id)); }
			if (m.equals("PUT")) {
				Map<String, Object> o = obj(body);
				if (o.get("name") != null) rename(a, s, str(o.get("name")));
				if (o.get("privacy") != null) publish(s, num(o.get("privacy")) != 0);
				return json(200, albumJson(s, root));
			}
		}
		if (m.equals("POST") && (g = match("/albums/(\\d+)/share/email\\.json", path)) != null) {
			Group s = ownSet(a, Long.parseLong(g[0]), 2);
			publish(s, true); // no mail leaves this machine; the album gets its link
			return json(200, albumJson(s, root));
		}
		if (m.equals("POST") && (g = match("/albums/(\\d+)/files\\.json", path)) != null) {
			Group s = ownSet(a, Long.parseLong(g[0]), 2);
			for (Object f : arr(body)) s.files.add(own(a, num(((Map<?, ?>) f).get("id"))).id);
			return json(200, albumJson(s, root));
		}
		if (m.equals("DELETE") && (g = match("/albums/(\\d+)/files/(\\d+)\\.json", path)) != null) {
			ownSet(a, Long.parseLong(g[0]), 2).files.remove(Long.parseLong(g[1]));
			return json(200, map("id", Long.parseLong(g[0])));
		}
		if (m.equals("POST") && path.equals("/shares.json")) {
			Map<String, Object> o = obj(body);
			String name = o.get("name") != null ? str(o.get("name")) : "Shared " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
			Group s = newSet(a, 2, name, System.currentTimeMillis() / 1000);
			for (Object f : (List<?>) o.get("files")) s.files.add(own(a, num(((Map<?, ?>) f).get("id"))).id);
			publish(s, true);
			return json(200, albumJson(s, root));
		}
		if (m.equals("DELETE") && path.equals("/trash/files.json")) {
			for (Iterator<Media> it = files.values().iterator(); it.hasNext();) {
				Media f = it.next();
				if (f.uid == a.id && f.trashed) { it.remove(); dropMedia(f); }
			}
			return json(200, map("id", a.trash.id));
		}
		if (m.equals("POST") && (g = match("/trash/files/(\\d+)/restore\\.json", path)) != null) {
			Media f = own(a, Long.parseLong(g[0]));
			f.trashed = false;
			return json(200, fileInfo(f));
		}
		if (m.equals("POST") && path.equals("/cards.json")) return addCard(a, obj(body));
		if ((g = match("/cards/([^/]+)\\.json", path)) != null) {
			Card c = cards.get(g[0].toLowerCase(Locale.US));
			if (c == null || c.uid == null || c.uid != a.id) throw new ApiError(404, 3, "Card not found");
			if (m.equals("PUT")) { c.name = str(obj(body).get("name")); return json(200, cardJson(c)); }
			if (m.equals("DELETE")) { cards.remove(c.mac); return json(200, cardJson(c)); }
		}
		throw new ApiError(404, 404, "Not found: " + m + " " + path);
	}

	// ------------------------------------------------------------------ accounts and tokens

	private Resp createUser(Map<String, Object> o, HttpExchange ex) {
		String basic = ex.getRequestHeaders().getFirst("Authorization");
		if (basic == null || !basic.startsWith("Basic ")) throw new ApiError(401, 401, "Client authentication required");
		String email = str(o.get("email")), password = str(o.get("password"));
		if (email == null || email.indexOf('@') < 1 || password == null || password.isEmpty())
			throw new ApiError(400, 400, "Email and password required");
		if (findEmail(email) != null) throw new ApiError(409, 1010, "Email already in use");
		Account a = new Account();
		a.id = nextUser++;
		a.email = email;
		a.password = password;
		a.name = o.get("name") != null ? str(o.get("name")) : "";
		a.language = o.get("language") != null ? str(o.get("language")) : "en";
		a.created = System.currentTimeMillis() / 1000;
		users.put(a.id, a);
		a.trash = newSet(a, 6, "Trash", a.created);
		newSet(a, 7, "Videos", a.created);
		commit(a);
		return json(200, userJson(a));
	}

	private Resp deleteUser(Account a) {
		users.remove(a.id);
		for (Iterator<Media> it = files.values().iterator(); it.hasNext();) {
			Media f = it.next();
			if (f.uid == a.id) { it.remove(); dropMedia(f); }
		}
		sets.values().removeIf(s -> s.uid == a.id);
		cards.values().removeIf(c -> c.uid != null && c.uid == a.id);
		accessTokens.values().removeIf(t -> t[0] == a.id);
		refreshTokens.values().removeIf(u -> u == a.id);
		return json(200, map("id", a.id));
	}

	private Resp token(Map<String, String> form) {
		Account a;
		if ("password".equals(form.get("grant_type"))) {
			a = findEmail(form.get("username"));
			if (a == null || !a.password.equals(form.get("password"))) return json(401, map("error", "invalid_grant"));
		} else if ("refresh_token".equals(form.get("grant_type"))) {
			Long uid = refreshTokens.remove(form.get("refresh_token"));
			a = uid == null ? null : users.get(uid);
			if (a == null) return json(400, map("error", "invalid_grant"));
		} else {
			return json(400, map("error", "unsupported_grant_type"));
		}
		String at = newToken(), rt = newToken();
		accessTokens.put(at, new long[] {a.id, System.currentTimeMillis() + TOKEN_LIFE});
		refreshTokens.put(rt, a.id);
		return json(200, map("access_token", at, "refresh_token", rt, "token_type", "bearer", "expires_in", TOKEN_LIFE / 1000));
	}

	private String bearer(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Authorization");
		return h != null && h.startsWith("Bearer ") ? h.substring(7) : null;
	}

	private Account auth(HttpExchange ex) {
		long[] t = accessTokens.get(bearer(ex));
		if (t == null || t[1] < System.currentTimeMillis() || !users.containsKey(t[0]))
			throw new ApiError(401, 1, "Invalid access token");
		return users.get(t[0]);
	}

	private Account findEmail(String email) {
		for (Account a : users.values()) if (a.email.equalsIgnoreCase(String.valueOf(email))) return a;
		return null;
	}

	private Account findByEmail(String email) {
		Account a = findEmail(email);
		if (a == null) throw new ApiError(404, 1, "User not found");
		return a;
	}

	private String newToken() {
		byte[] b = new byte[20];
		random.nextBytes(b);
		return hex(b);
	}

	private Map<String, Object> userJson(Account a) {
		// no plus_expiration_date: the account has no paid period
		return map("id", a.id, "email", a.email, "name", a.name, "language", a.language);
	}

	// ------------------------------------------------------------------ uploads and media

	private Resp chunk(Account a, Map<String, String> q, byte[] body) throws IOException {
		Upload u;
		if (q.get("id") == null) {
			u = new Upload();
			u.id = nextFile++;
			u.uid = a.id;
			u.name = q.get("name");
			u.size = Long.parseLong(q.get("size"));
			u.tmp = new File(dir, "uploads/" + u.id);
			u.tmp.delete();
			uploads.put(u.id, u);
		} else {
			u = uploads.get(Long.parseLong(q.get("id")));
			if (u == null || u.uid != a.id) throw new ApiError(404, 404, "No such upload");
		}
		long offset = Long.parseLong(q.get("offset"));
		if (offset == u.tmp.length() && offset + body.length <= u.size) {
			try (FileOutputStream out = new FileOutputStream(u.tmp, true)) { out.write(body); }
		} // otherwise the client resumes from the offset we hold
		return json(200, map("id", u.id, "offset", u.tmp.length(), "max_chunk_size", MAX_CHUNK));
	}

	private Resp finish(Account a, Map<String, String> q) throws Exception {
		Upload u = uploads.get(q.get("id") == null || q.get("id").equals("null") ? -1L : Long.parseLong(q.get("id")));
		if (u == null || u.uid != a.id) throw new ApiError(404, 404, "No such upload");
		if (u.tmp.length() != u.size) throw new ApiError(400, 400, "Upload incomplete: " + u.tmp.length() + " of " + u.size);
		if (!digest("SHA-1", u.tmp, Long.MAX_VALUE).equalsIgnoreCase(String.valueOf(q.get("integrity_digest"))))
			throw new ApiError(400, 400, "Integrity digest mismatch");
		uploads.remove(u.id);
		Media f = new Media();
		f.id = u.id;
		f.uid = a.id;
		f.name = u.name;
		f.size = u.size;
		f.data = new File(dir, "files/" + f.id);
		Files.move(u.tmp.toPath(), f.data.toPath(), StandardCopyOption.REPLACE_EXISTING);
		f.signature = digest("SHA-1", f.data, SIGNATURE_BYTES);
		f.created = System.currentTimeMillis() / 1000;
		f.taken = parseDate(q.get("date_time_taken"), f.created);
		f.mime = URLConnection.guessContentTypeFromName(String.valueOf(f.name).toLowerCase(Locale.US));
		if (f.mime == null) f.mime = "application/octet-stream";
		f.type = f.mime.startsWith("video/") ? 2 : 1;
		f.flags = 0x2 | (f.mime.equals("video/mp4") ? 0x20 : 0)
				| (String.valueOf(f.name).toLowerCase(Locale.US).matches(".*\\.(dng|cr2|nef|arw|orf|rw2|raf|pef)") ? 0x40 : 0);
		readSize(f);
		files.put(f.id, f);
		return json(200, fileInfo(f));
	}

	/** Reads the pixel size; a file ImageIO can decode gets derived images (flag 0x4). */
	private void readSize(Media f) throws IOException {
		BufferedImage img = f.type == 1 ? ImageIO.read(f.data) : null;
		if (img != null) {
			f.width = img.getWidth();
			f.height = img.getHeight();
			f.flags |= 0x4;
		}
	}

	private Media own(Account a, long id) {
		Media f = files.get(id);
		if (f == null || f.uid != a.id) throw new ApiError(404, 404, "File not found");
		return f;
	}

	/** Media fetched by signature (thumbnail, original, stream hosts carry no token). */
	private Media media(long id, String signature) {
		Media f = files.get(id);
		if (f == null || !f.signature.equals(signature)) throw new ApiError(404, 404, "File not found");
		return f;
	}

	private Resp thumbnail(Media f, int size) throws IOException {
		BufferedImage img = (f.flags & 0x4) != 0 ? ImageIO.read(f.data) : null;
		if (img == null) throw new ApiError(404, 404, "No thumbnail");
		double scale = Math.min(1.0, (double) size / Math.max(img.getWidth(), img.getHeight()));
		Resp r = new Resp();
		r.type = "image/jpeg";
		r.body = jpeg(draw(img, (int) Math.max(1, Math.round(img.getWidth() * scale)),
				(int) Math.max(1, Math.round(img.getHeight() * scale)), AffineTransform.getScaleInstance(scale, scale)));
		return r;
	}

	private Resp stream(Map<String, String> q) {
		Media f = media(Long.parseLong(q.get("file_id")), q.get("file_signature"));
		if (f.type != 2) throw new ApiError(415, 415, "Not a video");
		return fileResp(f);
	}

	private Resp fileResp(Media f) {
		Resp r = new Resp();
		r.type = f.mime;
		r.file = f.data;
		return r;
	}

	/** Rotate (degrees), crop (percent of width/height) or revert to the uploaded original. */
	private Media edit(Media f, String op, Map<String, Object> o) throws Exception {
		if (op.equals("revert")) {
			if (f.original == null) throw new ApiError(400, 400, "File is not edited");
			Files.move(f.original.toPath(), f.data.toPath(), StandardCopyOption.REPLACE_EXISTING);
			f.original = null;
			f.flags &= ~0x80L;
		} else {
			BufferedImage img = (f.flags & 0x4) != 0 ? ImageIO.read(f.data) : null;
			if (img == null) throw new ApiError(415, 415, "Not an editable image");
			int w = img.getWidth(), h = img.getHeight();
			if (op.equals("rotate")) {
				int turns = (int) Math.floorMod(Math.round(dbl(o.get("rotation")) / 90.0), 4L);
				AffineTransform t = AffineTransform.getTranslateInstance(turns == 1 ? h : turns == 2 ? w : 0, turns == 2 ? h : turns == 3 ? w : 0);
				t.quadrantRotate(turns); // clockwise turns; the app sends -90 for left
				img = turns == 0 ? img : draw(img, turns % 2 == 1 ? h : w, turns % 2 == 1 ? w : h, t);
			} else {
				int x = (int) (w * dbl(o.get("x_offset")) / 100), y = (int) (h * dbl(o.get("y_offset")) / 100);
				int cw = Math.min(w - x, (int) Math.round(w * dbl(o.get("width")) / 100));
				int ch = Math.min(h - y, (int) Math.round(h * dbl(o.get("height")) / 100));
				if (x < 0 || y < 0 || cw < 1 || ch < 1) throw new ApiError(400, 400, "Bad crop");
				img = img.getSubimage(x, y, cw, ch);
			}
			if (f.original == null) {
				f.original = new File(dir, "files/" + f.id + ".orig");
				Files.copy(f.data.toPath(), f.original.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			Files.write(f.data.toPath(), jpeg(img));
			f.flags |= 0x80;
		}
		f.size = f.data.length();
		f.signature = digest("SHA-1", f.data, SIGNATURE_BYTES);
		readSize(f);
		f.generation++;
		return f;
	}

	private static BufferedImage draw(BufferedImage src, int w, int h, AffineTransform t) {
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, t, null);
		g.dispose();
		return out;
	}

	private static byte[] jpeg(BufferedImage img) throws IOException {
		if (img.getType() != BufferedImage.TYPE_INT_RGB) img = draw(img, img.getWidth(), img.getHeight(), new AffineTransform());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", bos);
		return bos.toByteArray();
	}

	private void dropMedia(Media f) {
		f.data.delete();
		if (f.original != null) f.original.delete();
		for (Group s : sets.values()) s.files.remove(f.id);
	}

	private Map<String, Object> fileInfo(Media f) {
		return map("id", f.id, "name", f.name, "date_time_taken", isoDate(f.taken), "size", map("width", f.width, "height", f.height));
	}

	private Map<String, Object> fileMeta(Media f, String root) {
		List<Object> tags = new ArrayList<Object>(), albums = new ArrayList<Object>();
		for (Group s : sets.values()) {
			if (s.files.contains(f.id) && s.type == 3) tags.add(map("id", s.id, "name", s.name));
			if (s.files.contains(f.id) && s.type == 2) albums.add(map("id", s.id, "name", s.name));
		}
		Map<String, Object> m = map("id", f.id, "name", f.name, "date_time_taken", isoDate(f.taken),
				"media", root + "/3/files/" + f.id + "/media?signature=" + f.signature, "description", f.description,
				"edited", (f.flags & 0x80) != 0, "size", map("width", f.width, "height", f.height), "bytes", f.size,
				"gps", map(), "exif", map("camera", "", "shutter_speed", "", "aperture", "", "iso", "", "focal_length", "",
						"flash", "", "metering_mode", "", "lens", "", "exposure_comp", ""), "tags", tags, "albums", albums);
		if ((f.flags & 0x20) != 0)
			m.put("videos", map("s480", root + "/2/files/stream?file_signature=" + f.signature + "&file_id=" + f.id + "&format=mp4"));
		return m;
	}

	private Resp staticFile(String name) throws IOException {
		File f = new File(dir, name); // a release placed in the data directory; none by default
		if (!f.isFile()) throw new ApiError(404, 404, "Not found");
		Resp r = new Resp();
		r.file = f;
		return r;
	}

	// ------------------------------------------------------------------ sets, shares, cards

	private Group newSet(Account a, int type, String name, long date) {
		if (type != 1 && (name == null || name.isEmpty())) throw new ApiError(400, 400, "Name required");
		Group s = new Group();
		s.id = nextSet++;
		s.uid = a.id;
		s.type = type;
		s.name = name;
		s.date = date;
		s.created = System.currentTimeMillis() / 1000;
		sets.put(s.id, s);
		return s;
	}

	private Group ownSet(Account a, long id, int type) {
		Group s = sets.get(id);
		if (s == null || s.uid != a.id || s.type != type) throw new ApiError(404, 404, "Set not found");
		return s;
	}

	private Group tag(Account a, String name) {
		for (Group s : sets.values()) if (s.uid == a.id && s.type == 3 && s.name.equals(name)) return s;
		return newSet(a, 3, name, System.currentTimeMillis() / 1000);
	}

	/** The event of a GMT day, made when a file of that day first arrives. */
	private Group event(Account a, long day) {
		for (Group s : sets.values()) if (s.uid == a.id && s.type == 1 && s.date == day) return s;
		return newSet(a, 1, null, day); // unnamed, like the app's own events
	}

	private void rename(Account a, Group s, String name) {
		if (name == null || name.isEmpty()) throw new ApiError(400, 400, "Name required");
		if (name.equals(s.name)) return;
		s.name = name;
		s.generation++;
	}

	private void publish(Group s, boolean on) {
		if (on && s.shareKey == null) s.shareKey = newToken().substring(0, 12);
		if (!on) s.shareKey = null;
		s.privacy = on ? 1 : 0;
	}

	private Map<String, Object> albumJson(Group s, String root) {
		long[] range = range(s);
		return map("id", s.id, "name", s.name, "file_count", (long) members(s).size(), "privacy", s.privacy,
				"share_url", s.shareKey == null ? null : root + "/s/" + s.shareKey,
				"start_date", isoDate(range[0]), "end_date", isoDate(range[1]));
	}

	/** The files a set shows: trashed files only in the trash, events by day taken, videos by type. */
	private List<Media> members(Group s) {
		List<Media> l = new ArrayList<Media>();
		for (Media f : files.values()) {
			if (f.uid != s.uid) continue;
			boolean in = s.type == 6 ? f.trashed : !f.trashed && (s.type == 1 ? Math.floorDiv(f.taken, 86400L) * 86400 == s.date
					: s.type == 7 ? f.type == 2 : s.files.contains(f.id));
			if (in) l.add(f);
		}
		return l;
	}

	private long[] range(Group s) {
		long lo = s.date, hi = s.date;
		boolean first = true;
		for (Media f : members(s)) {
			lo = first ? f.taken : Math.min(lo, f.taken);
			hi = first ? f.taken : Math.max(hi, f.taken);
			first = false;
		}
		return new long[] {lo, hi};
	}

	private Resp sharePage(String key, String root) {
		for (Group s : sets.values()) {
			if (!key.equals(s.shareKey)) continue;
			StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
					.append(html(s.name)).append("</title></head><body><h1>").append(html(s.name)).append("</h1>\n");
			for (Media f : members(s)) {
				String media = root + "/3/files/" + f.id + "/media?signature=" + f.signature;
				sb.append("<a href=\"").append(media).append("\">").append((f.flags & 0x4) != 0 ? "<img src=\"" + root + "/3/files/"
						+ f.id + "/thumbnails/" + f.signature + "/s320/image.jpg\" alt=\"" + html(f.name) + "\">" : html(f.name)).append("</a>\n");
			}
			Resp r = new Resp();
			r.type = "text/html; charset=utf-8";
			r.body = sb.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
			return r;
		}
		throw new ApiError(404, 404, "No such share");
	}

	/** Registers a card; its upload key is derived from the MAC and the entropy the phone gathered. */
	private Resp addCard(Account a, Map<String, Object> o) throws Exception {
		String mac = str(o.get("mac")), entropy = str(o.get("entropy"));
		if (mac == null || mac.isEmpty() || entropy == null || !entropy.matches("-?\\d+")) throw new ApiError(400, 400, "Invalid mac/entropy");
		mac = mac.toLowerCase(Locale.US);
		Card c = cards.get(mac);
		if (c == null) {
			c = new Card();
			c.id = nextCard++;
			c.mac = mac;
			c.name = mac;
			MessageDigest md = MessageDigest.getInstance("MD5");
			c.key = hex(md.digest((mac + entropy).getBytes(StandardCharsets.UTF_8)));
			cards.put(mac, c);
		}
		if (a != null) c.uid = a.id;
		return json(200, cardJson(c));
	}

	private Map<String, Object> cardJson(Card c) {
		return map("mac", c.mac, "name", c.name);
	}

	/** The upload key a registered card was given (a card simulator needs it). */
	public synchronized String getCardKey(String mac) {
		Card c = cards.get(mac.toLowerCase(Locale.US));
		return c == null ? null : c.key;
	}

	/** The albums an account holds here, by name, each with the names of its files (what a client's push left). */
	public synchronized Map<String, List<String>> getAlbums(String email) {
		Map<String, List<String>> albums = new LinkedHashMap<String, List<String>>();
		for (Group s : sets.values()) {
			if (s.type != 2 || s.uid != findByEmail(email).id) continue;
			List<String> names = new ArrayList<String>();
			for (Media f : members(s)) names.add(f.name);
			albums.put(s.name, names);
		}
		return albums;
	}

	// ------------------------------------------------------------------ sync databases

	/** The account's synced rows, keyed by table and id. */
	private Map<String, Row> rows(Account a) {
		Map<String, Row> rows = new LinkedHashMap<String, Row>();
		String[] name = a.name.trim().split("\\s+", 2);
		row(rows, "user", a.id, null, "user_id", a.id, "login", a.email, "first_name", name[0],
				"last_name", name.length > 1 ? name[1] : "", "premium_expires", 0L, "premium_trial", 0L);
		for (Card c : cards.values()) {
			if (c.uid != null && c.uid == a.id) row(rows, "devices", c.id, null, "_id", c.id, "mac_address", c.mac, "type", 1L,
					"name", c.name, "upload_key", c.key, "soft_ap_ssid", null, "soft_ap_passphrase", null);
		}
		for (Media f : files.values()) {
			if (f.uid == a.id) event(a, Math.floorDiv(f.taken, 86400L) * 86400);
		}
		for (Group s : sets.values()) {
			if (s.uid != a.id) continue;
			List<Media> in = members(s);
			if (s.type == 1 && in.isEmpty()) continue;
			long[] range = range(s);
			int flags = s.type == 6 || s.type == 7 ? 0 : s.type == 1 ? 2 | 32 | 128 : 1 | 2 | 32 | 128 | (s.type == 2 ? 4 : 0) | (s.privacy == 1 ? 64 : 0);
			row(rows, "sets", s.id, null, "_id", s.id, "type", (long) s.type, "name", s.name, "signature", setSignature(a, s),
					"flags", (long) flags, "date", s.date, "start_date", range[0], "end_date", range[1], "attr", null,
					"generation_id", s.generation, "__created_on", s.created);
			long seq = 0;
			for (Media f : in) {
				row(rows, "files_mapping", f.id, s.id, "file_id", f.id, "set_id", s.id, "sequence", s.type == 2 ? ++seq : f.taken);
			}
		}
		for (Media f : files.values()) {
			if (f.uid != a.id) continue;
			Map<String, Object> exif = map("File:MIMEType", f.mime);
			if (f.width > 0) exif.put("Composite:ImageSize", f.width + "x" + f.height);
			Map<String, Object> attr = map("exif", exif);
			attr.put("meta", map("description", f.description)); // always there: the app writes a caption into it (MediaFileAttributes.setCaption)
			row(rows, "files", f.id, null, "_id", f.id, "signature", f.signature, "name", f.name, "type", (long) f.type,
					"flags", f.flags, "duration", 0.0, "date_time_taken", f.taken, "lat", null, "lng", null, "city", null,
					"state", null, "country", null, "point_of_interest", null, "attr", write(attr),
					"generation_id", f.generation, "__created_on", f.created);
		}
		return rows;
	}

	private static void row(Map<String, Row> rows, String table, long id, Long id2, Object... kv) {
		Row r = new Row();
		r.table = table;
		r.id = String.valueOf(id);
		r.id2 = id2 == null ? null : String.valueOf(id2);
		for (int i = 0; i < kv.length; i += 2) r.cols.put((String) kv[i], kv[i + 1]);
		rows.put(table + "/" + id + (id2 == null ? "" : "/" + id2), r);
	}

	/** SHA-1 over the user id and the fields of the type, as the app signs its own sets. */
	private static String setSignature(Account a, Group s) {
		String text = String.valueOf(a.id);
		switch (s.type) {
			case 1: text += s.type + "" + s.date; break;
			case 2: text += s.type + s.name + s.date; break;
			case 3: case 4: text += s.type + s.name; break;
			case 5: case 6: case 7: case 8: text += s.type; break;
		}
		try {
			return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Logs the differences since the last commit as one transaction of SQL statements. */
	private void commit(Account a) {
		Map<String, Row> now = rows(a);
		List<Object[]> changes = new ArrayList<Object[]>();
		for (int i = TABLE_ORDER.length - 1; i >= 0; i--) {
			for (Map.Entry<String, Row> e : a.last.entrySet()) {
				Row r = e.getValue();
				if (r.table.equals(TABLE_ORDER[i]) && !now.containsKey(e.getKey())) changes.add(change(3, r, "DELETE FROM " + r.table + where(r)));
			}
		}
		for (String table : TABLE_ORDER) {
			for (Map.Entry<String, Row> e : now.entrySet()) {
				Row r = e.getValue(), old = a.last.get(e.getKey());
				if (!r.table.equals(table)) continue;
				if (old == null) {
					changes.add(change(1, r, (table.equals("files_mapping") ? "INSERT" : "INSERT OR REPLACE") + " INTO " + table
							+ " (" + String.join(",", r.cols.keySet()) + ") VALUES (" + values(r.cols.values()) + ")"));
				} else if (!old.cols.equals(r.cols)) {
					StringBuilder set = new StringBuilder();
					for (Map.Entry<String, Object> c : r.cols.entrySet()) {
						if (set.length() > 0) set.append(",");
						set.append(c.getKey()).append("=").append(sql(c.getValue()));
					}
					changes.add(change(2, r, "UPDATE " + table + " SET " + set + where(r)));
				}
			}
		}
		if (changes.isEmpty()) return;
		a.txn++;
		for (Object[] c : changes) c[0] = a.txn;
		a.log.addAll(changes);
		a.last = now;
	}

	private static Object[] change(int type, Row r, String statement) {
		return new Object[] {0L, type, r.table, r.id, r.id2, statement};
	}

	private static String where(Row r) {
		Iterator<Map.Entry<String, Object>> it = r.cols.entrySet().iterator();
		Map.Entry<String, Object> key = it.next();
		String w = " WHERE " + key.getKey() + "=" + sql(key.getValue());
		if (r.table.equals("files_mapping")) w += " AND set_id=" + sql(r.cols.get("set_id"));
		return w;
	}

	private static String values(Iterable<Object> vals) {
		StringBuilder sb = new StringBuilder();
		for (Object v : vals) sb.append(sb.length() > 0 ? "," : "").append(sql(v));
		return sb.toString();
	}

	private static String sql(Object v) {
		if (v == null) return "NULL";
		if (v instanceof Number) return v.toString();
		return "'" + v.toString().replace("'", "''") + "'";
	}

	private File fullDb(Account a) throws Exception {
		File f = File.createTempFile("full", ".db", dir);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getPath()); Statement st = c.createStatement()) {
			c.setAutoCommit(false);
			for (Map.Entry<String, String> t : DDL.entrySet()) st.execute("CREATE TABLE " + t.getKey() + " (" + t.getValue() + ")");
			for (Row r : a.last.values()) {
				String marks = String.join(",", java.util.Collections.nCopies(r.cols.size(), "?"));
				try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + r.table + " (" + String.join(",", r.cols.keySet()) + ") VALUES (" + marks + ")")) {
					int i = 1;
					for (Object v : r.cols.values()) ps.setObject(i++, v);
					ps.executeUpdate();
				}
			}
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO txn (last_txn_id) VALUES (?)")) {
				ps.setLong(1, a.txn);
				ps.executeUpdate();
			}
			c.commit();
		}
		return f;
	}

	private Resp incremental(Account a, String last) throws Exception {
		long since = last == null || !last.matches("\\d+") ? -1 : Long.parseLong(last);
		if (since < 0 || since > a.txn) throw new ApiError(404, 404, "Unknown transaction; full sync needed");
		if (since == a.txn) { Resp r = new Resp(); r.type = "application/octet-stream"; r.body = new byte[0]; return r; }
		File f = File.createTempFile("inc", ".db", dir);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getPath()); Statement st = c.createStatement()) {
			c.setAutoCommit(false);
			st.execute("CREATE TABLE transactions (type INTEGER, `table` TEXT, id TEXT, id2 TEXT, statement TEXT)");
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO transactions (type, `table`, id, id2, statement) VALUES (?,?,?,?,?)")) {
				List<Object[]> rows = new ArrayList<Object[]>();
				for (Object[] e : a.log) if ((Long) e[0] > since) rows.add(e);
				rows.add(new Object[] {a.txn, 2, "txn", "1", null, "UPDATE txn SET last_txn_id=" + a.txn});
				for (Object[] e : rows) {
					for (int i = 1; i <= 5; i++) ps.setObject(i, e[i]);
					ps.executeUpdate();
				}
			}
			c.commit();
		}
		return dbResp(f);
	}

	private Resp dbResp(File db) throws IOException {
		Resp r = new Resp();
		r.type = "application/octet-stream";
		r.body = Files.readAllBytes(db.toPath());
		db.delete();
		return r;
	}

	// ------------------------------------------------------------------ small helpers

	private static Resp json(int code, Object o) {
		Resp r = new Resp();
		r.code = code;
		r.body = write(o).getBytes(StandardCharsets.UTF_8);
		return r;
	}

	private static Map<String, Object> err(int status, int code, String msg) {
		return map("Status", status, "Code", code, "Message", msg);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String[] match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		if (!m.matches()) return null;
		String[] g = new String[m.groupCount()];
		for (int i = 0; i < g.length; i++) g[i] = m.group(i + 1);
		return g;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) return q;
		for (String p : raw.split("&")) {
			if (p.isEmpty()) continue;
			int eq = p.indexOf('=');
			q.put(URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	/** Dates as the client sends them: "yyyy-MM-dd'T'HH:mm:ssZ" or "yyyy-MM-dd HH:mm:ss.SSSZ"; seconds. */
	private static long parseDate(String s, long dflt) {
		if (s == null) return dflt;
		for (String p : new String[] {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd HH:mm:ss.SSSZ"}) {
			try {
				return new SimpleDateFormat(p, Locale.US).parse(s).getTime() / 1000;
			} catch (java.text.ParseException ignored) {
			}
		}
		throw new ApiError(400, 400, "Bad date: " + s);
	}

	private static String isoDate(long secs) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df.format(new Date(secs * 1000));
	}

	private static String digest(String alg, File f, long limit) throws Exception {
		MessageDigest md = MessageDigest.getInstance(alg);
		try (InputStream in = new FileInputStream(f)) {
			byte[] buf = new byte[65536];
			int n;
			while (limit > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, limit))) > 0) {
				md.update(buf, 0, n);
				limit -= n;
			}
		}
		return hex(md.digest());
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		for (int n; (n = in.read(buf)) > 0;) bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	private static String str(Object o) {
		return o == null ? null : o.toString();
	}

	private static long num(Object o) {
		if (o instanceof Number) return ((Number) o).longValue();
		if (o != null && o.toString().matches("-?\\d+")) return Long.parseLong(o.toString());
		throw new ApiError(400, 400, "Number expected: " + o);
	}

	private static double dbl(Object o) {
		if (o instanceof Number) return ((Number) o).doubleValue();
		try {
			return Double.parseDouble(String.valueOf(o));
		} catch (NumberFormatException e) {
			throw new ApiError(400, 400, "Number expected: " + o);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> obj(byte[] body) {
		Object o = new Json(new String(body, StandardCharsets.UTF_8)).value();
		if (!(o instanceof Map)) throw new ApiError(400, 400, "JSON object expected");
		return (Map<String, Object>) o;
	}

	private static List<?> arr(byte[] body) {
		Object o = new Json(new String(body, StandardCharsets.UTF_8)).value();
		if (!(o instanceof List)) throw new ApiError(400, 400, "JSON array expected");
		return (List<?>) o;
	}

	static String write(Object o) {
		if (o == null) return "null";
		if (o instanceof Number || o instanceof Boolean) return o.toString();
		if (o instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				sb.append(sb.length() > 1 ? "," : "").append(write(String.valueOf(e.getKey()))).append(":").append(write(e.getValue()));
			return sb.append("}").toString();
		}
		if (o instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object v : (List<?>) o) sb.append(sb.length() > 1 ? "," : "").append(write(v));
			return sb.append("]").toString();
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : o.toString().toCharArray()) {
			if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
			else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
			else sb.append(ch);
		}
		return sb.append('"').toString();
	}

	/** A small JSON reader: objects to maps, arrays to lists, numbers to Long or Double. */
	static class Json {
		private final String s;
		private int i;

		Json(String s) { this.s = s; }

		Object value() {
			skip();
			if (i >= s.length()) throw new ApiError(400, 400, "Empty JSON");
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				i++;
				skip();
				if (s.charAt(i) == '}') { i++; return m; }
				do {
					skip();
					String k = (String) value();
					skip();
					expect(':');
					m.put(k, value());
					skip();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != '}') throw new ApiError(400, 400, "Bad JSON");
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<Object>();
				i++;
				skip();
				if (s.charAt(i) == ']') { i++; return l; }
				do {
					l.add(value());
					skip();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != ']') throw new ApiError(400, 400, "Bad JSON");
				return l;
			}
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char ch = s.charAt(i);
					if (ch == '\\') {
						ch = s.charAt(++i);
						if (ch == 'u') { sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; continue; }
						ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
					}
					sb.append(ch);
				}
				i++;
				return sb.toString();
			}
			int start = i;
			while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) i++;
			String t = s.substring(start, i);
			if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
			if (t.equals("null")) return null;
			try {
				return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
			} catch (NumberFormatException e) {
				throw new ApiError(400, 400, "Bad JSON value: " + t);
			}
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		private void expect(char c) {
			if (s.charAt(i++) != c) throw new ApiError(400, 400, "Bad JSON");
		}
	}
}
