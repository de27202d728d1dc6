/*
 * The replacement server's subscription accounts (public accounts), read from
 * stubs/server/subscriptions.json (-Dserver.subscriptions for another file); their admins are
 * named there by account.
 */
package together.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

class Subscriptions {

	private final Map<Integer, JsonObject> accounts = new ConcurrentHashMap<Integer, JsonObject>();

	Subscriptions() throws Exception {
		Reader in = new InputStreamReader(new FileInputStream(System.getProperty("server.subscriptions", "stubs/server/subscriptions.json")), StandardCharsets.UTF_8);
		try {
			for (JsonElement account : JsonParser.parseReader(in).getAsJsonArray()) {
				accounts.put(account.getAsJsonObject().get("_id").getAsInt(), account.getAsJsonObject());
			}
		} finally {
			in.close();
		}
	}

	JsonObject account(int id) throws ReplacementServer.ApiError {
		JsonObject account = accounts.get(id);
		if (null == account) {
			throw new ReplacementServer.ApiError(Accounts.PARAMETER);
		}
		return account;
	}

	boolean isAdmin(int id, Accounts.User user) {
		JsonObject account = accounts.get(id);
		if (null == account) {
			return false;
		}
		for (JsonElement admin : account.getAsJsonArray("admins")) {
			if (admin.getAsString().equals(user.account)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The account as a chatter of its rooms.
	 */
	JsonObject chatter(int id) throws ReplacementServer.ApiError {
		JsonObject account = account(id);
		JsonObject chatter = new JsonObject();
		chatter.addProperty("_id", id);
		chatter.add("nickname", account.get("nickname"));
		chatter.add("avatar", account.get("avatar"));
		chatter.addProperty("dontDisturb", 0);
		return chatter;
	}

	/**
	 * The account as the app reads it, its admins as users.
	 */
	JsonObject json(int id, Accounts users) {
		JsonObject json = accounts.get(id).deepCopy();
		JsonArray admins = new JsonArray();
		for (JsonElement admin : json.getAsJsonArray("admins")) {
			Accounts.User user = users.find(admin.getAsString());
			if (null != user) {
				JsonObject leader = new JsonObject();
				leader.addProperty("_id", user._id);
				leader.addProperty("nickname", user.nickname);
				leader.addProperty("avatar", user.avatar);
				admins.add(leader);
			}
		}
		json.add("admins", admins);
		return json;
	}

	/**
	 * The accounts whose nickname holds the name (all for none), by id.
	 */
	List<JsonObject> search(String name, Accounts users) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (int id : new TreeMap<Integer, JsonObject>(accounts).keySet()) {
			if (null == name || accounts.get(id).get("nickname").getAsString().contains(name)) {
				found.add(json(id, users));
			}
		}
		return found;
	}

	/**
	 * The accounts whose nickname holds the name (all for none), as the directory lists them: as
	 * chat rooms with a name, a logo and the pinyin letter they sort under.
	 */
	List<JsonObject> directory(String name, Accounts users) {
		List<JsonObject> rooms = new ArrayList<JsonObject>();
		for (JsonObject account : search(name, users)) {
			JsonObject room = new JsonObject();
			room.add("_id", account.get("_id"));
			room.add("name", account.get("nickname"));
			room.add("logo", account.get("avatar"));
			room.addProperty("type", 3);
			rooms.add(room);
		}
		return rooms;
	}

	JsonArray admins(int id) throws ReplacementServer.ApiError {
		return account(id).getAsJsonArray("admins");
	}
}
