// Stand-in for the app's content servers (the best-of Drupal server, the push-registration
// server and the tour-guide server), which cannot be had: one small server on this machine, over
// HTTP and over HTTPS (the tour-guide calls; its certificate is the JVM's javax.net.ssl.keyStore),
// that serves the app's server calls from stubs/server/data and keeps what
// the app writes (users, sessions, votes, nominations, webform submissions, push tokens, form
// registrations) in memory.
// Run it alone from the project root (after a build has made target/standin.p12):
// java -Djavax.net.ssl.keyStore=target/standin.p12 -Djavax.net.ssl.keyStorePassword=standin \
//     stubs/server/standin/ContentServer.java [port [data dir]]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public final class ContentServer {

	public static final int PORT = 8089;
	/** The tour-guide server's port: the app adds https:// to its server_domain. */
	public static final int TLS_PORT = 8443;
	public static final String DATA = "stubs/server/data";
	/** The node file, under the files URL; the descriptor's data_timestamp is its modification time. */
	public static final String NODE_FILE = "uptodata/nodes.json";
	/** The tour-guide server's app dump, served as it is at /clients/app_dump.json. */
	public static final String DUMP_FILE = "www/clients/app_dump.json";
	public static final long ROLLOVER_SECONDS = 86400;
	private static final String SESSION_NAME = "SESSstandin";

	private final HttpServer http;
	private final HttpsServer https;
	private final File data;
	private int nextUid = 5, nextVote = 1, nextNid = 1000, nextSid = 1;
	/**
	 * Accounts live only in memory, keyed by e-mail, so a restart forgets them, unlike the real
	 * server's database.
	 */
	private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
	public final Map<String, Map<String, Object>> sessions = new HashMap<>();
	public final List<Map<String, Object>> votes = new ArrayList<>();
	public final List<Object> nominations = new ArrayList<>();
	public final Map<String, Object> webforms = new LinkedHashMap<>();
	public final List<Object> pushTokens = new ArrayList<>();
	public final List<Map<String, String>> registrations = new ArrayList<>();

	public ContentServer(File data, int port, int tlsPort) throws IOException, GeneralSecurityException {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress(port), 0);
		https = HttpsServer.create(new InetSocketAddress(tlsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/", ex -> {
				try {
					handle(ex);
				} catch (RuntimeException e) {
					send(ex, 500, "[\"" + e.getClass().getSimpleName() + "\"]");
				} finally {
					ex.close();
				}
			});
			server.start();
		}
	}

	/**
	 * A fresh stand-in on PORT serving the data folder, in place of the one running. The running
	 * server is also kept in the system properties, which every class loader of the JVM shares,
	 * so a copy of this class loaded elsewhere (another Robolectric sandbox) can free the port.
	 */
	public static synchronized ContentServer start(File data) throws IOException, GeneralSecurityException {
		stop();
		ContentServer server = new ContentServer(data, PORT, TLS_PORT);
		System.getProperties().put(ContentServer.class.getName(), new HttpServer[] {server.http, server.https});
		return server;
	}

	public static synchronized void stop() {
		Object running = System.getProperties().remove(ContentServer.class.getName());
		for (HttpServer server : running == null ? new HttpServer[0] : (HttpServer[]) running) {
			server.stop(0);
		}
	}

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File data = new File(args.length > 1 ? args[1] : DATA);
		new ContentServer(data, port, TLS_PORT);
		System.out.println("Content server stand-in on http://localhost:" + port + "/ and https://localhost:" + TLS_PORT
				+ "/ serving " + data);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (path.endsWith("/app_show.json")) {
			show(ex, path.split("/")[1], form(ex.getRequestURI().getRawQuery()).get("uuid"));
			return;
		}
		if ("/registrations/submit".equals(path)) {
			registrations.add(form(body));
			send(ex, 200, "[\"ok\"]");
			return;
		}
		if (!"POST".equals(ex.getRequestMethod())) {
			if (path.startsWith("/sites/")) {
				String rest = path.replaceFirst("^/sites/[^/]+/files/", "");
				File f = new File(data, rest);
				// A file missing at its path is looked for by name under media, where a real
				// server would answer 404.
				file(ex, f.isFile() ? f : new File(data, "media/" + f.getName()));
			} else {
				file(ex, new File(data, "www" + path));
			}
			return;
		}
		Object json = body.isEmpty() ? new LinkedHashMap<>() : new Json(body).value();
		Map<String, Object> in = json instanceof Map ? map(json) : map(((List<?>) json).get(0));
		Map<String, Object> user = sessions.get(sessionId(ex));
		switch (path) {
		case "/api/uptodata_service/retrieve.json":
			retrieve(ex, in);
			break;
		case "/api/system/get_variable.json":
			// Only votingapi_rollover is known here; Drupal's get_variable answers any variable
			// name.
			if ("votingapi_rollover".equals(in.get("name"))) {
				send(ex, 200, "[" + ROLLOVER_SECONDS + "]");
			} else {
				send(ex, 404, "[\"Variable not found.\"]");
			}
			break;
		case "/api/user/register.json":
			register(ex, map(in.get("account")));
			break;
		case "/api/user/login.json":
			login(ex, in);
			break;
		case "/api/user/logout.json":
			sessions.remove(sessionId(ex));
			send(ex, 200, "[true]");
			break;
		case "/api/votingapi/getUserVotes.json":
			if (user == null) {
				send(ex, 403, "[\"Access denied for user anonymous\"]");
			} else {
				List<Object> mine = new ArrayList<>();
				for (Map<String, Object> v : votes) {
					if (v.get("uid").equals(user.get("uid"))) {
						mine.add(v);
					}
				}
				send(ex, 200, Json.write(mine));
			}
			break;
		case "/api/votingapi/setVote.json":
		case "/api/votingapi/unsetVote.json":
			vote(ex, user, in, path.endsWith("/setVote.json"));
			break;
		case "/api/node.json":
			if (user == null) {
				send(ex, 403, "[\"Access denied for user anonymous\"]");
			} else {
				in.put("uid", user.get("uid"));
				nominations.add(in);
				send(ex, 200, "{\"nid\":\"" + nextNid++ + "\"}");
			}
			break;
		case "/api/nomination_service/create_using_google_places.json":
			send(ex, 200, "{}");
			break;
		case "/api/webform_submission/create.json":
		case "/api/webform_submission/update.json":
			String sid = path.endsWith("update.json") && webforms.containsKey(in.get("sid"))
					? (String) in.get("sid") : String.valueOf(nextSid++);
			webforms.put(sid, in);
			send(ex, 200, in.containsKey("nid") ? "[{\"sid\":\"" + sid + "\",\"status\":200}]" : "[{\"status\":200}]");
			break;
		case "/api/push_notifications.json":
			if (!pushTokens.contains(in.get("token"))) {
				pushTokens.add(in.get("token"));
			}
			send(ex, 200, "{}");
			break;
		default:
			send(ex, 404, "");
		}
	}

	/** {"view_name":..} gets the descriptor of the node file, {"nids":"1|2"} those nodes. */
	private void retrieve(HttpExchange ex, Map<String, Object> in) throws IOException {
		File nodes = new File(data, NODE_FILE);
		if (in.containsKey("nids")) {
			List<String> nids = Arrays.asList(String.valueOf(in.get("nids")).split("\\|"));
			List<Object> found = new ArrayList<>();
			for (Object node : (List<?>) new Json(Files.readString(nodes.toPath())).value()) {
				if (nids.contains(String.valueOf(map(node).get("nid")))) {
					found.add(node);
				}
			}
			send(ex, 200, "{\"json\":" + Json.write(found) + "}");
		} else {
			String host = ex.getRequestHeaders().getFirst("Host");
			send(ex, 200, "{\"result\":true,\"files_url\":\"http://" + host + "/sites/" + host
					+ "/files/\",\"data_filepath\":\"" + NODE_FILE + "\",\"data_timestamp\":\""
					+ nodes.lastModified() / 1000 + "\",\"message\":\"ok\"}");
		}
	}

	/** The dump's item of the section ("locations", ...) with the uuid, as {"location":{...}}; 404 when there is none. */
	private void show(HttpExchange ex, String section, String uuid) throws IOException {
		Object items = map(new Json(Files.readString(new File(data, DUMP_FILE).toPath())).value()).get(section);
		for (Object wrapper : items instanceof List ? (List<?>) items : new ArrayList<>()) {
			for (Map.Entry<String, Object> item : map(wrapper).entrySet()) {
				if (map(item.getValue()).get("uuid").equals(uuid)) {
					send(ex, 200, "{" + Json.write(item.getKey()) + ":" + Json.write(item.getValue()) + "}");
					return;
				}
			}
		}
		send(ex, 404, "");
	}

	/** The fields of a form-urlencoded text. */
	private static Map<String, String> form(String text) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return fields;
	}

	private void register(HttpExchange ex, Map<String, Object> account) throws IOException {
		String mail = String.valueOf(account.get("mail"));
		if (users.containsKey(mail)) {
			send(ex, 406, "[\"The e-mail address " + mail + " is already taken.\"]");
			return;
		}
		Map<String, Object> user = new LinkedHashMap<>();
		String uid = String.valueOf(nextUid++);
		user.put("uid", uid);
		user.put("uuid", "u-" + uid);
		user.put("pass", account.get("pass"));
		users.put(mail, user);
		send(ex, 200, "{\"uid\":\"" + uid + "\",\"uri\":\"http://" + ex.getRequestHeaders().getFirst("Host")
				+ "/api/user/" + uid + "\"}");
	}

	private void login(HttpExchange ex, Map<String, Object> in) throws IOException {
		// The username is looked up among registered e-mail addresses; Drupal's login matches the
		// account name.
		Map<String, Object> user = users.get(in.get("username"));
		if (user == null || !user.get("pass").equals(in.get("password"))) {
			send(ex, 401, "[\"Wrong username or password.\"]");
			return;
		}
		String sessid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sessid, user);
		String expires = DateTimeFormatter.ofPattern("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US)
				.format(Instant.now().plusSeconds(365L * 86400).atZone(ZoneOffset.UTC));
		ex.getResponseHeaders().set("Set-Cookie", SESSION_NAME + "=" + sessid + "; expires=" + expires + "; path=/");
		send(ex, 200, "{\"sessid\":\"" + sessid + "\",\"session_name\":\"" + SESSION_NAME + "\",\"user\":{\"uid\":\""
				+ user.get("uid") + "\",\"uuid\":\"" + user.get("uuid") + "\",\"roles\":{\"2\":\"authenticated user\"}}}");
	}

	/** One vote a user, nominee and category; a repeat is refused until the rollover period has passed. */
	private void vote(HttpExchange ex, Map<String, Object> user, Map<String, Object> in, boolean cast) throws IOException {
		if (user == null) {
			send(ex, 403, "[\"Access denied for user anonymous\"]");
			return;
		}
		long now = System.currentTimeMillis() / 1000;
		String tag = "category:" + in.get("category_id");
		for (Map<String, Object> v : new ArrayList<>(votes)) {
			if (v.get("uid").equals(user.get("uid")) && v.get("entity_id").equals(in.get("nominee_id")) && v.get("tag").equals(tag)) {
				if (cast && now - Long.parseLong((String) v.get("timestamp")) < ROLLOVER_SECONDS) {
					send(ex, 406, "[\"You already voted.\"]");
					return;
				}
				votes.remove(v);
			}
		}
		if (cast) {
			Map<String, Object> v = new LinkedHashMap<>();
			v.put("vote_id", String.valueOf(nextVote++));
			v.put("entity_id", in.get("nominee_id"));
			v.put("value", "1");
			v.put("uid", user.get("uid"));
			v.put("timestamp", String.valueOf(now));
			v.put("tag", tag);
			votes.add(v);
		}
		send(ex, 200, "[\"ok\"]");
	}

	private String sessionId(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		for (String part : cookie == null ? new String[0] : cookie.split(";")) {
			String[] kv = part.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals(SESSION_NAME)) {
				return kv[1];
			}
		}
		return "";
	}

	/** The file with Content-Length, ETag and Last-Modified (headers only for HEAD); a missing one is a 404 with no body. */
	private static void file(HttpExchange ex, File f) throws IOException {
		if (!f.isFile()) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		byte[] bytes = Files.readAllBytes(f.toPath());
		String name = f.getName();
		String ext = name.substring(name.lastIndexOf('.') + 1);
		Map<String, String> types = Map.of("json", "application/json", "xml", "application/rss+xml", "html",
				"text/html", "png", "image/png", "jpg", "image/jpeg", "mp4", "video/mp4", "mp3", "audio/mpeg");
		ex.getResponseHeaders().set("Content-Type", types.getOrDefault(ext, "application/octet-stream"));
		ex.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(Arrays.hashCode(bytes)) + "\"");
		ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
				.format(Instant.ofEpochMilli(f.lastModified()).atZone(ZoneOffset.UTC)));
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.sendResponseHeaders(200, -1);
			return;
		}
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
	}

	/** A small JSON reader and writer: objects keep their key order, numbers their text. */
	static final class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			char c = next();
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				while (next() != '}') {
					i--;
					String key = (String) value();
					next();
					m.put(key, value());
					if (next() != ',') {
						i--;
					}
				}
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				while (next() != ']') {
					i--;
					l.add(value());
					if (next() != ',') {
						i--;
					}
				}
				return l;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (char d; (d = s.charAt(i++)) != '"';) {
					if (d == '\\') {
						d = s.charAt(i++);
						if (d == 'u') {
							d = (char) Integer.parseInt(s.substring(i, i + 4), 16);
							i += 4;
						} else {
							d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d;
						}
					}
					b.append(d);
				}
				return b.toString();
			}
			int start = i - 1;
			while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			String word = s.substring(start, i);
			return word.equals("null") ? null : word.equals("true") || word.equals("false")
					? Boolean.valueOf(word) : new BigDecimal(word);
		}

		private char next() {
			while (Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			return s.charAt(i++);
		}

		static String write(Object o) {
			if (o instanceof Map) {
				StringBuilder b = new StringBuilder("{");
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					b.append(b.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
				}
				return b.append('}').toString();
			}
			if (o instanceof List) {
				StringBuilder b = new StringBuilder("[");
				for (Object e : (List<?>) o) {
					b.append(b.length() > 1 ? "," : "").append(write(e));
				}
				return b.append(']').toString();
			}
			if (o instanceof String) {
				StringBuilder b = new StringBuilder("\"");
				for (char c : ((String) o).toCharArray()) {
					b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
				}
				return b.append('"').toString();
			}
			return o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : String.valueOf(o);
		}
	}
}
