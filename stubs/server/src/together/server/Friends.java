/*
 * The replacement server's friendships: a request from one user to another, its acceptance, which
 * makes both friends of each other, and the removal of a friend. Each request and acceptance
 * tells the other party by a type-100 message on its comet channel.
 */
package together.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

class Friends {

	private final Accounts accounts;
	private final Comet comet;
	private final AtomicInteger nextAction = new AtomicInteger(1);
	private final Map<Integer, Set<Integer>> friends = new ConcurrentHashMap<Integer, Set<Integer>>();
	private final List<Action> actions = new CopyOnWriteArrayList<Action>();

	private static class Action {
		int _id;
		int fromId;
		int toId;
		String note;
		int state = 1;
		long created = System.currentTimeMillis();
		long updated = created;
	}

	Friends(Accounts accounts, Comet comet) {
		this.accounts = accounts;
		this.comet = comet;
	}

	Set<Integer> of(int uid) {
		Set<Integer> mine = friends.get(uid);
		if (null == mine) {
			mine = ConcurrentHashMap.newKeySet();
			friends.put(uid, mine);
		}
		return mine;
	}

	/**
	 * My friends as users.
	 */
	List<JsonObject> list(int uid) throws ReplacementServer.ApiError {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (int friend : of(uid)) {
			rows.add(ReplacementServer.tree(accounts.user(friend)).getAsJsonObject());
		}
		return rows;
	}

	/**
	 * PUT /_new_friend {uid, note}: a pending request to the user.
	 */
	JsonObject request(int uid, JsonObject body) throws ReplacementServer.ApiError {
		Action action = new Action();
		action.fromId = uid;
		action.toId = accounts.user(body.get("uid").getAsInt())._id;
		action.note = Accounts.text(body, "note");
		action._id = nextAction.getAndIncrement();
		actions.add(action);
		tell(action.toId);
		return json(action);
	}

	/**
	 * PUT /_accept_friend {actionId}: the request made to me is accepted; 3000 for one that is not.
	 */
	JsonObject accept(int uid, JsonObject body) throws ReplacementServer.ApiError {
		int id = body.get("actionId").getAsInt();
		for (Action action : actions) {
			if (action._id == id && action.toId == uid) {
				action.state = 3;
				action.updated = System.currentTimeMillis();
				of(action.fromId).add(action.toId);
				of(action.toId).add(action.fromId);
				tell(action.fromId);
				return json(action);
			}
		}
		throw new ReplacementServer.ApiError(Accounts.PARAMETER);
	}

	/**
	 * PUT /_delete_friend: we are friends no more, on both sides; our accepted request turns to
	 * one that may be made again (state 2).
	 */
	void remove(int uid, int friend) {
		of(uid).remove(friend);
		of(friend).remove(uid);
		for (Action action : actions) {
			if (3 == action.state && (action.fromId == uid && action.toId == friend || action.toId == uid && action.fromId == friend)) {
				action.state = 2;
				action.updated = System.currentTimeMillis();
			}
		}
	}

	/**
	 * POST /check_contact: each phone number as it was given, with what its user is to me: 1 a
	 * request between us is pending (with the request), 2 not my friend, 3 my friend, 6 no user.
	 */
	List<JsonObject> check(int uid, JsonArray phones) throws ReplacementServer.ApiError {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement phone : phones) {
			String given = phone.getAsString();
			String digits = given.replaceAll("\\D", "");
			Accounts.User user = accounts.find(digits.length() > 11 ? digits.substring(digits.length() - 11) : digits);
			JsonObject row = new JsonObject();
			if (null == user) {
				row.addProperty("state", 6);
			} else if (of(uid).contains(user._id)) {
				row.addProperty("state", 3);
				row.addProperty("toId", user._id);
			} else {
				row.addProperty("state", 2);
				row.addProperty("toId", user._id);
				for (Action action : actions) {
					if (1 == action.state && (action.fromId == uid && action.toId == user._id || action.toId == uid && action.fromId == user._id)) {
						row = json(action);
					}
				}
			}
			row.addProperty("userTel", given);
			rows.add(row);
		}
		return rows;
	}

	/**
	 * The requests I made and those made to me.
	 */
	List<JsonObject> actions(int uid) throws ReplacementServer.ApiError {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (Action action : actions) {
			if (action.fromId == uid || action.toId == uid) {
				rows.add(json(action));
			}
		}
		return rows;
	}

	private JsonObject json(Action action) throws ReplacementServer.ApiError {
		JsonObject json = ReplacementServer.tree(action).getAsJsonObject();
		Accounts.User from = accounts.user(action.fromId);
		Accounts.User to = accounts.user(action.toId);
		json.addProperty("fromNickname", from.nickname);
		json.addProperty("fromAvatar", from.avatar);
		json.addProperty("toNickname", to.nickname);
		json.addProperty("toAvatar", to.avatar);
		return json;
	}

	private void tell(int uid) {
		comet.publish(String.valueOf(uid), "{\"type\":100}");
	}
}
