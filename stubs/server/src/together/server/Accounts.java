/*
 * The replacement server's accounts: users and their passwords, sessions and their cookies, and
 * the verify codes that register and reset a password.
 */
package together.server;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds users, sessions and one-time verify codes in memory maps, and fails a request by throwing
 * ApiError with one of the numeric codes above. createSession checks the request by its type, then
 * mints a token of 32 hex digits from 16 random bytes; uidOf and destroySession later find that
 * session from a cookie, with or without a leading sid=. Codes are six digits per mobile number,
 * replaced when issued again and removed once matched. newUser numbers users from 10001 and files
 * each under both its id and its account, so the two maps stay in step. nearby measures
 * great-circle metres on a 6371 km sphere and takes 0,0 as an unknown position.
 */
class Accounts {

	static final int PARAMETER = 3000;
	static final int OPERATION = 3002;
	static final int LOGIN_MISMATCH = 3004;
	static final int CODE_MISSING = 3020;
	static final int CODE_WRONG = 3021;
	static final int ACCOUNT_EXISTS = 3022;
	static final int PHONE_WRONG = 3023;

	private static final long CODE_MILLIS = 10 * 60 * 1000;
	private static final int NEARBY_KM = 10;
	/**
	 * The accounts that run the clubs (stubs/server/admins.txt, one a line; -Dserver.admins for
	 * another file).
	 */
	private static final List<String> CLUB_ADMINS = admins();

	private static List<String> admins() {
		try {
			return java.nio.file.Files.readAllLines(java.nio.file.Paths.get(System.getProperty("server.admins", "stubs/server/admins.txt")));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
	private final SecureRandom random = new SecureRandom();
	private final AtomicInteger nextUser = new AtomicInteger(10001);
	final Map<Integer, User> users = new ConcurrentHashMap<Integer, User>();
	private final Map<String, User> byAccount = new ConcurrentHashMap<String, User>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final Map<String, Code> codes = new ConcurrentHashMap<String, Code>();

	/**
	 * A user as the app reads it; the password stays on the server.
	 */
	static class User {
		int _id;
		String account;
		transient String password;
		String nickname;
		String avatar;
		String qrcode;
		String gender;
		String signature;
		String location;
		double longitude;
		double latitude;
		String province;
		String city;
		int isAdmin;
		String deviceType;
		String deviceId;
		long updated = System.currentTimeMillis();
	}

	static class Session {
		final String token;
		final int uid;

		Session(String token, int uid) {
			this.token = token;
			this.uid = uid;
		}
	}

	private static class Code {
		final String code;
		final long issued = System.currentTimeMillis();

		Code(String code) {
			this.code = code;
		}
	}

	/**
	 * A new code for the mobile number, which replaces the one before; 3023 for no mobile number.
	 */
	String issueCode(String mobile) throws ReplacementServer.ApiError {
		if (null == mobile || !mobile.matches("1\\d{10}")) {
			throw new ReplacementServer.ApiError(PHONE_WRONG);
		}
		String code = String.valueOf(100000 + random.nextInt(900000));
		codes.put(mobile, new Code(code));
		return code;
	}

	/**
	 * Uses up the mobile number's code: 3020 when none is there or it is older than ten minutes,
	 * 3021 when it is another.
	 */
	private void checkCode(String mobile, String code) throws ReplacementServer.ApiError {
		Code issued = codes.get(mobile);
		if (null == issued || System.currentTimeMillis() - issued.issued > CODE_MILLIS) {
			throw new ReplacementServer.ApiError(CODE_MISSING);
		}
		if (!issued.code.equals(code)) {
			throw new ReplacementServer.ApiError(CODE_WRONG);
		}
		codes.remove(mobile);
	}

	/**
	 * POST /session by its type: 0 log in, 1 register, 2 QQ, 3 new password.
	 */
	Session createSession(JsonObject request) throws ReplacementServer.ApiError {
		String account = text(request, "account");
		String password = text(request, "password");
		User user;
		switch (Integer.parseInt(text(request, "type"))) {
		case 0:
			user = null == account ? null : byAccount.get(account);
			if (null == user || null == user.password || !user.password.equals(password)) {
				throw new ReplacementServer.ApiError(LOGIN_MISMATCH);
			}
			break;
		case 1:
			if (null == account || null == password || null == text(request, "nickname")) {
				throw new ReplacementServer.ApiError(PARAMETER);
			}
			checkCode(account, text(request, "verifyCode"));
			if (byAccount.containsKey(account)) {
				throw new ReplacementServer.ApiError(ACCOUNT_EXISTS);
			}
			user = newUser(account);
			user.password = password;
			user.nickname = text(request, "nickname");
			break;
		case 2:
			String openId = text(request, "token");
			if (null == openId) {
				throw new ReplacementServer.ApiError(PARAMETER);
			}
			user = byAccount.get("qq:" + openId);
			if (null == user) {
				user = newUser("qq:" + openId);
			}
			if (null != text(request, "nickname")) {
				user.nickname = text(request, "nickname");
			}
			if (null != text(request, "avatar")) {
				user.avatar = text(request, "avatar");
			}
			break;
		case 3:
			user = null == account ? null : byAccount.get(account);
			if (null == user || null == password) {
				throw new ReplacementServer.ApiError(PHONE_WRONG);
			}
			checkCode(account, text(request, "verifyCode"));
			user.password = password;
			break;
		default:
			throw new ReplacementServer.ApiError(PARAMETER);
		}
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b));
		}
		Session session = new Session(token.toString(), user._id);
		sessions.put(session.token, session);
		return session;
	}

	private User newUser(String account) {
		User user = new User();
		user._id = nextUser.getAndIncrement();
		user.account = account;
		user.qrcode = ReplacementServer.qrcode("user", user._id);
		user.isAdmin = CLUB_ADMINS.contains(account) ? 1 : 0;
		users.put(user._id, user);
		byAccount.put(account, user);
		return user;
	}

	/**
	 * The user with this account, or null.
	 */
	User find(String account) {
		return byAccount.get(account);
	}

	JsonObject sessionJson(Session session) {
		JsonObject json = ReplacementServer.tree(users.get(session.uid)).getAsJsonObject();
		json.addProperty("currentTime", System.currentTimeMillis());
		return json;
	}

	void destroySession(String cookie) {
		if (null != cookie) {
			sessions.remove(cookie.replaceFirst("^sid=", ""));
		}
	}

	/**
	 * The user of the session this cookie names.
	 */
	int uidOf(String cookie) throws ReplacementServer.SessionExpired {
		Session session = null == cookie ? null : sessions.get(cookie.replaceFirst("^sid=", ""));
		if (null == session) {
			throw new ReplacementServer.SessionExpired();
		}
		return session.uid;
	}

	User user(int uid) throws ReplacementServer.ApiError {
		User user = users.get(uid);
		if (null == user) {
			throw new ReplacementServer.ApiError(PARAMETER);
		}
		return user;
	}

	User updateLocation(int uid, JsonObject location) throws ReplacementServer.ApiError {
		User user = user(uid);
		user.longitude = location.get("longitude").getAsDouble();
		user.latitude = location.get("latitude").getAsDouble();
		user.province = text(location, "province");
		user.city = text(location, "city");
		user.updated = System.currentTimeMillis();
		return user;
	}

	/**
	 * PUT /users/{id}: the profile fields given, as strings; another user's profile is not mine to
	 * change.
	 */
	User update(int uid, int id, JsonObject fields) throws ReplacementServer.ApiError {
		User user = user(id);
		if (uid != id) {
			throw new ReplacementServer.ApiError(OPERATION);
		}
		for (String field : new String[] { "nickname", "avatar", "gender", "signature", "location", "deviceType", "deviceId" }) {
			if (fields.has(field)) {
				try {
					User.class.getDeclaredField(field).set(user, text(fields, field));
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		user.updated = System.currentTimeMillis();
		return user;
	}

	/**
	 * The users whose account or nickname holds the text, oldest first.
	 */
	List<JsonObject> search(String content) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (User user : new TreeMap<Integer, User>(users).values()) {
			if (null != content && (null != user.account && user.account.contains(content) || null != user.nickname && user.nickname.contains(content))) {
				found.add(ReplacementServer.tree(user).getAsJsonObject());
			}
		}
		return found;
	}

	/**
	 * The other users whose stored position lies within NEARBY_KM of mine, nearest first, each
	 * with its distance in metres; none while my position is unknown.
	 */
	List<JsonObject> nearby(int uid) throws ReplacementServer.ApiError {
		final User me = user(uid);
		List<User> near = new ArrayList<User>();
		for (User user : users.values()) {
			if (user._id != uid && located(me) && located(user) && distance(me, user) <= NEARBY_KM * 1000) {
				near.add(user);
			}
		}
		near.sort(new Comparator<User>() {
			@Override
			public int compare(User a, User b) {
				return Double.compare(distance(me, a), distance(me, b));
			}
		});
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (User user : near) {
			JsonObject row = ReplacementServer.tree(user).getAsJsonObject();
			row.addProperty("distance", Math.round(distance(me, user)));
			rows.add(row);
		}
		return rows;
	}

	private static boolean located(User user) {
		return 0 != user.latitude || 0 != user.longitude;
	}

	/**
	 * Metres between two users' positions on the earth's surface.
	 */
	private static double distance(User a, User b) {
		double dLat = Math.toRadians(b.latitude - a.latitude);
		double dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	static String text(JsonObject json, String key) {
		return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
	}
}
