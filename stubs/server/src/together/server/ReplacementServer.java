/*
 * The replacement for the app's own server, which can't be had. It answers by path whatever host
 * name the app used (stubs/hosts points them all at this machine): https on port 443, with the
 * certificate of target/server.p12 (made by stubs/server/keys.sh), and http on port 80. Data lives
 * in memory for the run. It keeps the app's conventions: 200 for success, 203 {"code":N} for an
 * error, 203 {"CODE":401} when the session cookie is unknown, Set-Cookie on a new session.
 */
package together.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReplacementServer implements HttpHandler {

	static final Gson GSON = new Gson();
	private static ReplacementServer running;

	final Accounts accounts = new Accounts();
	final Comet comet = new Comet();
	final Subscriptions subscriptions;
	final Chats chats;
	final Friends friends;
	final Moments moments;
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final AtomicInteger nextFile = new AtomicInteger(1);
	/**
	 * The subscriptions each user follows.
	 */
	final Map<Integer, List<JsonObject>> follows = new ConcurrentHashMap<Integer, List<JsonObject>>();
	/**
	 * Each user's favorites, and the next favorite's id.
	 */
	private final Map<Integer, List<JsonObject>> favorites = new ConcurrentHashMap<Integer, List<JsonObject>>();
	private final AtomicInteger nextFavorite = new AtomicInteger(1);
	/**
	 * The events (movements), read from stubs/server/movements.json (-Dserver.movements for another
	 * file).
	 */
	private final List<JsonObject> movements = new ArrayList<JsonObject>();
	/**
	 * The comments written on events, for their pages.
	 */
	private final List<JsonObject> movementComments = new CopyOnWriteArrayList<JsonObject>();
	/**
	 * The feedback users sent, in order.
	 */
	final List<JsonObject> feedbacks = new CopyOnWriteArrayList<JsonObject>();

	ReplacementServer() throws Exception {
		subscriptions = new Subscriptions();
		chats = new Chats(accounts, subscriptions, comet);
		friends = new Friends(accounts, comet);
		moments = new Moments(accounts, friends, chats);
		for (JsonElement movement : JsonParser.parseString(new String(readAll(new FileInputStream(System.getProperty("server.movements",
				"stubs/server/movements.json"))), StandardCharsets.UTF_8)).getAsJsonArray()) {
			movements.add(movement.getAsJsonObject());
		}
	}

	/**
	 * An answer the app reads as an error: 203 with {"code":code}.
	 */
	static class ApiError extends Exception {
		final int code;

		ApiError(int code) {
			super("code " + code);
			this.code = code;
		}
	}

	/**
	 * The request's session has ended or never was: 203 with {"CODE":401}.
	 */
	static class SessionExpired extends Exception {
	}

	/**
	 * One request: its method, path, decoded query and body.
	 */
	static class Call {
		final HttpExchange exchange;
		final String method;
		final String[] path;
		final Map<String, String> query = new HashMap<String, String>();
		final byte[] body;

		Call(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/+");
			String rawQuery = exchange.getRequestURI().getRawQuery();
			if (null != rawQuery) {
				for (String pair : rawQuery.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
					}
				}
			}
			body = readAll(exchange.getRequestBody());
		}

		/**
		 * URL-decoded until no escape is left: some callers encode twice.
		 */
		private static String decode(String value) {
			try {
				String decoded = URLDecoder.decode(value, "UTF-8");
				return decoded.equals(value) || !decoded.matches(".*%[0-9A-Fa-f]{2}.*") ? decoded : decode(decoded);
			} catch (Exception e) {
				return value;
			}
		}

		boolean is(String method, String... pattern) {
			if (!this.method.equals(method) || pattern.length != path.length) {
				return false;
			}
			for (int i = 0; i < pattern.length; i++) {
				boolean any = "*".equals(pattern[i]) || "#".equals(pattern[i]) && path[i].matches("-?\\d+");
				if (!any && !pattern[i].equals(path[i])) {
					return false;
				}
			}
			return true;
		}

		int id(int index) {
			return Integer.parseInt(path[index]);
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		JsonObject json() {
			return JsonParser.parseString(text()).getAsJsonObject();
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		long number(String name, long otherwise) {
			String value = query.get(name);
			return null == value || value.isEmpty() ? otherwise : Long.parseLong(value);
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("replacement server up on ports 443 and 80");
	}

	/**
	 * Starts the server once for this JVM; later calls return the same one.
	 */
	public static synchronized ReplacementServer start() throws Exception {
		if (null == running) {
			ReplacementServer server = new ReplacementServer();
			HttpsServer https = HttpsServer.create(new InetSocketAddress(Integer.getInteger("server.httpsPort", 443)), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			HttpServer http = HttpServer.create(new InetSocketAddress(Integer.getInteger("server.httpPort", 80)), 50);
			for (HttpServer each : new HttpServer[] { https, http }) {
				each.createContext("/", server);
				each.setExecutor(Executors.newCachedThreadPool());
				each.start();
			}
			running = server;
		}
		return running;
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("server.keystore", "target/server.p12"));
		try {
			keyStore.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			Call call = new Call(exchange);
			// One call at a time, so none reads what another is changing; the comet stream, which
			// waits for messages, goes on its own.
			boolean routed;
			if (call.is("GET", "sub", "stream")) {
				routed = route(call);
			} else {
				synchronized (this) {
					routed = route(call);
				}
			}
			if (!routed) {
				send(exchange, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
			}
		} catch (ApiError e) {
			json(exchange, 203, "{\"code\":" + e.code + "}");
		} catch (SessionExpired e) {
			json(exchange, 203, "{\"CODE\":401}");
		} catch (Exception e) {
			e.printStackTrace();
			json(exchange, 203, "{\"code\":3002}");
		} finally {
			exchange.close();
		}
	}

	/**
	 * Answers the call and returns true, or returns false when no endpoint has its path.
	 */
	private boolean route(Call call) throws Exception {
		if (call.is("POST", "session")) {
			Accounts.Session session = accounts.createSession(call.json());
			call.exchange.getResponseHeaders().add("Set-Cookie", "sid=" + session.token);
			json(call.exchange, 200, GSON.toJson(accounts.sessionJson(session)));
		} else if (call.is("DELETE", "session")) {
			accounts.destroySession(call.header("Cookie"));
			json(call.exchange, 200, "{}");
		} else if (call.is("POST", "_verify_code")) {
			json(call.exchange, 200, "{\"verifyCode\":\"" + accounts.issueCode(call.json().get("mobile").getAsString()) + "\"}");
		} else if (call.is("POST", "_upload_files")) {
			json(call.exchange, 200, "{\"path\":\"https://im.app.example/_files/" + store(call) + "\"}");
		} else if (call.is("GET", "_files", "*") && call.path[1].matches("qr-(user|group)-\\d+\\.png")) {
			send(call.exchange, 200, "image/png", qrPicture(call.path[1]));
		} else if (call.is("GET", "_files", "*") && files.containsKey(call.path[1])) {
			send(call.exchange, 200, call.path[1].endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", files.get(call.path[1]));
		} else if (call.is("PUT", "users")) {
			json(call.exchange, 200, GSON.toJson(accounts.updateLocation(uid(call), call.json())));
		} else if (call.is("GET", "users", "#") && "personal".equals(call.query.get("action"))) {
			json(call.exchange, 200, GSON.toJson(personal(call.id(1))));
		} else if (call.is("GET", "users", "#")) {
			json(call.exchange, 200, GSON.toJson(accounts.user(call.id(1))));
		} else if (call.is("PUT", "users", "#")) {
			json(call.exchange, 200, GSON.toJson(accounts.update(uid(call), call.id(1), call.json())));
		} else if (call.is("GET", "users") && "nearby".equals(call.query.get("action"))) {
			json(call.exchange, 200, GSON.toJson(page(call, accounts.nearby(uid(call)), "")));
		} else if (call.is("GET", "users")) {
			uid(call);
			json(call.exchange, 200, GSON.toJson(page(call, accounts.search(call.query.get("content")), "")));
		} else if (call.is("GET", "sub", "stream")) {
			comet.stream(call.exchange, call.query.get("cname"));
		} else if (call.is("GET", "chatrooms") && !call.query.containsKey("range")) {
			json(call.exchange, 200, GSON.toJson(page(call, chats.roomsOf(uid(call)), "updated")));
		} else if (call.is("POST", "chatrooms")) {
			json(call.exchange, 200, GSON.toJson(chats.json(chats.create(uid(call), call.json()))));
		} else if (call.is("GET", "chatrooms", "#")) {
			json(call.exchange, 200, GSON.toJson(chats.json(chats.room(call.id(1), uid(call)))));
		} else if (call.is("PUT", "chatrooms", "#")) {
			json(call.exchange, 200, GSON.toJson(chats.json(chats.update(call.id(1), uid(call), call.json()))));
		} else if (call.is("DELETE", "chatrooms", "#")) {
			chats.removeChatter(call.id(1), uid(call), uid(call));
			json(call.exchange, 200, "{}");
		} else if (call.is("DELETE", "chatrooms", "#", "#")) {
			chats.removeChatter(call.id(1), uid(call), call.id(2));
			json(call.exchange, 200, "{}");
		} else if (call.is("POST", "chatrooms", "#", "chatters")) {
			json(call.exchange, 200, GSON.toJson(chats.json(chats.addChatters(call.id(1), uid(call), JsonParser.parseString(call.text()).getAsJsonArray()))));
		} else if (call.is("PUT", "chatrooms", "#", "chatters", "#")) {
			json(call.exchange, 200, GSON.toJson(chats.updateChatter(call.id(1), uid(call), call.id(3), call.json())));
		} else if (call.is("GET", "chatrooms", "#", "messages")) {
			json(call.exchange, 200, GSON.toJson(page(call, chats.messages(call.id(1), uid(call)), "created")));
		} else if (call.is("GET", "messages")) {
			json(call.exchange, 200, GSON.toJson(page(call, chats.messages((int) call.number("chatroomId", 0), uid(call)), "created")));
		} else if (call.is("POST", "messages")) {
			json(call.exchange, 200, GSON.toJson(chats.send(uid(call), 0, call.json())));
		} else if (call.is("POST", "messages", "#")) {
			json(call.exchange, 200, GSON.toJson(chats.send(uid(call), call.id(1), call.json())));
		} else if (call.is("GET", "subscribe", "0", "all")) {
			json(call.exchange, 200, GSON.toJson(page(call, subscriptions.search(call.query.get("name"), accounts), "")));
		} else if (call.is("GET", "subscribe", "#", "messages")) {
			json(call.exchange, 200, GSON.toJson(page(call, chats.consult(call.id(1), uid(call)), "created")));
		} else if (call.is("PUT", "_delete_friend")) {
			friends.remove(uid(call), call.json().get("uid").getAsInt());
			json(call.exchange, 200, "{}");
		} else if (call.is("POST", "check_contact")) {
			json(call.exchange, 200, GSON.toJson(page(call, friends.check(uid(call), JsonParser.parseString(call.text()).getAsJsonArray()), "")));
		} else if (call.is("POST", "feedbacks")) {
			JsonObject feedback = call.json();
			feedback.addProperty("_id", feedbacks.size() + 1);
			feedbacks.add(feedback);
			json(call.exchange, 200, GSON.toJson(feedback));
		} else if (call.is("GET", "friends")) {
			json(call.exchange, 200, GSON.toJson(page(call, friends.list(uid(call)), "updated")));
		} else if (call.is("PUT", "_new_friend")) {
			json(call.exchange, 200, GSON.toJson(friends.request(uid(call), call.json())));
		} else if (call.is("PUT", "_accept_friend")) {
			json(call.exchange, 200, GSON.toJson(friends.accept(uid(call), call.json())));
		} else if (call.is("GET", "new_friend_actions")) {
			json(call.exchange, 200, GSON.toJson(page(call, friends.actions(uid(call)), "updated")));
		} else if (call.is("GET", "moments") && call.query.containsKey("authorId")) {
			uid(call);
			json(call.exchange, 200, GSON.toJson(page(call, moments.by((int) call.number("authorId", 0)), "created")));
		} else if (call.is("GET", "moments")) {
			json(call.exchange, 200, GSON.toJson(page(call, moments.feed(uid(call)), "created")));
		} else if (call.is("POST", "moments")) {
			json(call.exchange, 200, GSON.toJson(moments.post(uid(call), call.json())));
		} else if (call.is("GET", "moments", "#")) {
			uid(call);
			json(call.exchange, 200, GSON.toJson(moments.one(call.id(1))));
		} else if (call.is("DELETE", "moments", "#")) {
			moments.delete(uid(call), call.id(1));
			json(call.exchange, 200, "{}");
		} else if (call.is("POST", "moments", "#", "praises")) {
			json(call.exchange, 200, GSON.toJson(moments.praise(uid(call), call.id(1))));
		} else if (call.is("DELETE", "moments", "#", "praises", "#")) {
			moments.unpraise(uid(call), call.id(1));
			json(call.exchange, 200, "{}");
		} else if (call.is("POST", "moments", "#", "comments")) {
			json(call.exchange, 200, GSON.toJson(moments.comment(uid(call), call.id(1), call.json())));
		} else if (call.is("DELETE", "moments", "#", "comments", "#")) {
			moments.uncomment(uid(call), call.id(1), call.id(3));
			json(call.exchange, 200, "{}");
		} else if (call.is("GET", "comments")) {
			json(call.exchange, 200, GSON.toJson(page(call, moments.commentsFor(uid(call)), "created")));
		} else if (call.is("GET", "movements")) {
			uid(call);
			// Newest first; with a bound of updated, past the rows the phone has (start) before the
			// bound and the title apply.
			List<JsonObject> sorted = new ArrayList<JsonObject>(movements);
			sorted.sort(new Comparator<JsonObject>() {
				@Override
				public int compare(JsonObject a, JsonObject b) {
					return Long.compare(b.get("updated").getAsLong(), a.get("updated").getAsLong());
				}
			});
			if (call.query.containsKey("startUpdated") || call.query.containsKey("endUpdated")) {
				sorted = sorted.subList((int) Math.min(call.number("start", 0), sorted.size()), sorted.size());
				call.query.remove("start");
			}
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonObject movement : sorted) {
				if (!call.query.containsKey("title") || movement.get("title").getAsString().contains(call.query.get("title"))) {
					found.add(movement);
				}
			}
			json(call.exchange, 200, GSON.toJson(page(call, found, "updated")));
		} else if (call.is("POST", "movements", "#", "comments")) {
			JsonObject comment = call.json();
			comment.addProperty("fromId", uid(call));
			comment.addProperty("movementId", call.id(1));
			comment.addProperty("created", chats.now());
			synchronized (movementComments) {
				comment.addProperty("_id", movementComments.size() + 1);
				movementComments.add(comment);
			}
			json(call.exchange, 200, GSON.toJson(comment));
		} else if (call.is("GET", "chatrooms") && "3".equals(call.query.get("type"))) {
			uid(call);
			json(call.exchange, 200, GSON.toJson(page(call, subscriptions.directory(call.query.get("name"), accounts), "")));
		} else if (call.is("GET", "subscribe", "#") && !"0".equals(call.path[1])) {
			uid(call);
			json(call.exchange, 200, GSON.toJson(subscriptions.json(call.id(1), accounts)));
		} else if (call.is("POST", "subscribe", "#", "follow")) {
			follow(uid(call), subscriptions.json(call.id(1), accounts));
			json(call.exchange, 200, "{}");
		} else if (call.is("DELETE", "subscribe", "#", "unfollow")) {
			unfollow(uid(call), call.id(1));
			json(call.exchange, 200, "{}");
		} else if (call.is("POST", "subscribe", "#", "admins")) {
			uid(call);
			for (JsonElement admin : JsonParser.parseString(call.text()).getAsJsonArray()) {
				subscriptions.admins(call.id(1)).add(accounts.user(admin.getAsJsonObject().get("_id").getAsInt()).account);
			}
			json(call.exchange, 200, "{}");
		} else if (call.is("POST", "subscribe", "#", "unadmins", "#")) {
			uid(call);
			subscriptions.admins(call.id(1)).remove(new com.google.gson.JsonPrimitive(accounts.user(call.id(3)).account));
			json(call.exchange, 200, "{}");
		} else if (call.is("GET", "favorites")) {
			json(call.exchange, 200, GSON.toJson(page(call, favoritesOf(uid(call)), "created")));
		} else if (call.is("POST", "favorites")) {
			JsonObject favorite = call.json();
			favorite.addProperty("_id", nextFavorite.getAndIncrement());
			favorite.addProperty("created", chats.now());
			favoritesOf(uid(call)).add(favorite);
			json(call.exchange, 200, GSON.toJson(favorite));
		} else if (call.is("DELETE", "favorites", "#")) {
			List<JsonObject> mine = favoritesOf(uid(call));
			for (JsonObject favorite : mine) {
				if (call.id(1) == favorite.get("_id").getAsInt()) {
					mine.remove(favorite);
					json(call.exchange, 200, "{}");
					return true;
				}
			}
			throw new ApiError(3001);
		} else if (call.is("GET", "subscribe")) {
			List<JsonObject> mine = follows.get(uid(call));
			json(call.exchange, 200, GSON.toJson(page(call, null == mine ? new ArrayList<JsonObject>() : mine, "created")));
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The user whose session cookie came with the call.
	 */
	int uid(Call call) throws SessionExpired {
		return accounts.uidOf(call.header("Cookie"));
	}

	/**
	 * GET /users/{id}?action=personal: the user with their last three moments, the events they led
	 * (those whose leaders name their account or id), and the events they joined, none here since
	 * nothing records joining.
	 */
	private JsonObject personal(int id) throws ApiError {
		Accounts.User user = accounts.user(id);
		int led = 0;
		for (JsonObject movement : movements) {
			for (JsonElement leader : movement.getAsJsonArray("leaders")) {
				JsonObject one = leader.getAsJsonObject();
				if (id == one.get("_id").getAsInt() || one.has("phone") && one.get("phone").getAsString().equals(user.account)) {
					led++;
					break;
				}
			}
		}
		JsonObject info = new JsonObject();
		info.add("userInfo", tree(user));
		info.add("lastThreeMoment", moments.lastThree(id));
		info.addProperty("joinActCount", 0);
		info.addProperty("leadActCount", led);
		return info;
	}

	/**
	 * The address of the QR code picture of a user ("user") or a group chat ("group").
	 */
	static String qrcode(String kind, int id) {
		return "https://im.app.example/_files/qr-" + kind + "-" + id + ".png";
	}

	/**
	 * The QR code picture, as a PNG, named qr-user-{id}.png or qr-group-{id}.png: it holds the
	 * user's or the group's address on the app's web host.
	 */
	private static byte[] qrPicture(String name) throws Exception {
		int id = Integer.parseInt(name.replaceAll("\\D", ""));
		String text = name.startsWith("qr-user-") ? "http://mobile.app.example/showuserdetail?uid=" + id + "&haslogonuser=1"
				: "http://mobile.app.example/showgroup?cid=" + id;
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < matrix.getWidth(); x++) {
			for (int y = 0; y < matrix.getHeight(); y++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private synchronized void follow(int uid, JsonObject account) {
		unfollow(uid, account.get("_id").getAsInt());
		account.addProperty("created", chats.now());
		follows.get(uid).add(account);
	}

	private synchronized void unfollow(int uid, int id) {
		if (!follows.containsKey(uid)) {
			follows.put(uid, new CopyOnWriteArrayList<JsonObject>());
		}
		for (JsonObject account : follows.get(uid)) {
			if (id == account.get("_id").getAsInt()) {
				follows.get(uid).remove(account);
			}
		}
	}

	private List<JsonObject> favoritesOf(int uid) {
		List<JsonObject> mine = favorites.get(uid);
		if (null == mine) {
			mine = new CopyOnWriteArrayList<JsonObject>();
			favorites.put(uid, mine);
		}
		return mine;
	}

	/**
	 * Keeps the one file of a multipart upload under a new name with the upload's extension.
	 */
	private String store(Call call) throws ApiError {
		String text = new String(call.body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + call.header("Content-Type").replaceAll(".*boundary=", "");
		int headerEnd = text.indexOf("\r\n\r\n");
		int end = text.indexOf("\r\n" + boundary, headerEnd);
		if (headerEnd < 0 || end < 0) {
			throw new ApiError(3000);
		}
		String header = text.substring(0, headerEnd);
		String extension = header.matches("(?s).*filename=\"[^\"]*(\\.\\w+)\".*") ? header.replaceAll("(?s).*filename=\"[^\"]*(\\.\\w+)\".*", "$1") : "";
		String name = nextFile.getAndIncrement() + extension;
		files.put(name, text.substring(headerEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1));
		return name;
	}

	/**
	 * The list envelope {offset, total, rows}: rows newest first by the field, within the call's
	 * startX/endX bounds of that field (a bound of 0 or less, or Long.MAX_VALUE, is none), then
	 * skipped by start and cut to limit. total counts the rows within the bounds. With no field,
	 * the rows keep their order and have no bounds.
	 */
	static JsonObject page(Call call, List<JsonObject> rows, final String field) {
		String suffix = field.isEmpty() ? "" : Character.toUpperCase(field.charAt(0)) + field.substring(1);
		long after = field.isEmpty() ? 0 : call.number("start" + suffix, 0);
		long before = field.isEmpty() ? 0 : call.number("end" + suffix, Long.MAX_VALUE);
		List<JsonObject> matching = new ArrayList<JsonObject>();
		for (JsonObject row : rows) {
			long value = row.has(field) ? row.get(field).getAsLong() : 0;
			if ((after <= 0 || after == Long.MAX_VALUE || value > after) && (before <= 0 || before == Long.MAX_VALUE || value < before)) {
				matching.add(row);
			}
		}
		matching.sort(new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(b.has(field) ? b.get(field).getAsLong() : 0, a.has(field) ? a.get(field).getAsLong() : 0);
			}
		});
		int start = (int) Math.min(call.number("start", 0), matching.size());
		long limit = call.number("limit", Integer.MAX_VALUE);
		JsonArray page = new JsonArray();
		for (int i = start; i < matching.size() && page.size() < limit; i++) {
			page.add(matching.get(i));
		}
		JsonObject envelope = new JsonObject();
		envelope.addProperty("offset", start);
		envelope.addProperty("total", matching.size());
		envelope.add("rows", page);
		return envelope;
	}

	static void json(HttpExchange exchange, int code, String json) throws IOException {
		send(exchange, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, 0 == bytes.length ? -1 : bytes.length);
		if (0 < bytes.length) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	static JsonElement tree(Object value) {
		return GSON.toJsonTree(value);
	}
}
