/*
 * The replacement server's chatrooms and messages: private chats (one per pair of users) and
 * group chats, their members, and the messages sent in them, each pushed on the long-poll channel
 * of every other member.
 */
package together.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

class Chats {

	static final int NOT_MEMBER = 3025;
	private final Accounts accounts;
	private final Subscriptions subscriptions;
	private final Comet comet;
	private final AtomicInteger nextRoom = new AtomicInteger(1001);
	private final AtomicInteger nextMessage = new AtomicInteger(1);
	private long lastCreated;
	private final Map<Integer, Room> rooms = new ConcurrentHashMap<Integer, Room>();

	static class Room {
		int _id;
		int type;
		String name;
		String defaultName;
		String logo;
		String description;
		int owner;
		/**
		 * The subscription account a type 3 room talks to.
		 */
		int peer;
		long created;
		long updated;
		final List<Integer> members = new CopyOnWriteArrayList<Integer>();
		final List<JsonObject> messages = new CopyOnWriteArrayList<JsonObject>();
		/**
		 * What members set for themselves in the room: a nickname, dontDisturb.
		 */
		final Map<Integer, JsonObject> settings = new ConcurrentHashMap<Integer, JsonObject>();
	}

	Chats(Accounts accounts, Subscriptions subscriptions, Comet comet) {
		this.accounts = accounts;
		this.subscriptions = subscriptions;
		this.comet = comet;
	}

	/**
	 * A time after every one given before, so that messages and rooms keep their order.
	 */
	synchronized long now() {
		lastCreated = Math.max(System.currentTimeMillis(), lastCreated + 1);
		return lastCreated;
	}

	/**
	 * The room as its members see it: its members as chatters, the owner as its leader.
	 */
	JsonObject json(Room room) throws ReplacementServer.ApiError {
		JsonObject json = new JsonObject();
		json.addProperty("_id", room._id);
		json.addProperty("type", room.type);
		json.addProperty("name", room.name);
		json.addProperty("defaultName", room.defaultName);
		json.addProperty("logo", room.logo);
		json.addProperty("description", room.description);
		json.addProperty("created", room.created);
		json.addProperty("updated", room.updated);
		if (2 == room.type) {
			json.addProperty("qrcode", ReplacementServer.qrcode("group", room._id));
		}
		JsonArray chatters = new JsonArray();
		JsonArray leaders = new JsonArray();
		for (int uid : room.members) {
			Accounts.User user = accounts.user(uid);
			JsonObject chatter = chatter(room, uid);
			chatters.add(chatter);
			if (uid == room.owner) {
				JsonObject leader = chatter.deepCopy();
				leader.addProperty("isOwner", 1);
				leaders.add(leader);
			}
		}
		if (3 == room.type) {
			json.addProperty("peer", String.valueOf(room.peer));
			chatters.add(subscriptions.chatter(room.peer));
		}
		json.add("chatters", chatters);
		json.add("leaders", leaders);
		return json;
	}

	/**
	 * A member as the room shows it: the nickname set in the room before the user's own.
	 */
	private JsonObject chatter(Room room, int uid) throws ReplacementServer.ApiError {
		Accounts.User user = accounts.user(uid);
		JsonObject chatter = new JsonObject();
		chatter.addProperty("_id", uid);
		chatter.addProperty("nickname", user.nickname);
		chatter.addProperty("avatar", user.avatar);
		chatter.addProperty("dontDisturb", 0);
		JsonObject mine = room.settings.get(uid);
		for (String key : null == mine ? new ArrayList<String>() : mine.keySet()) {
			chatter.add(key, mine.get(key));
		}
		return chatter;
	}

	/**
	 * PUT /chatrooms/{id}/chatters/{uid}: my nickname in the room, or dontDisturb ("1" or "0").
	 */
	JsonObject updateChatter(int id, int uid, int chatter, JsonObject request) throws ReplacementServer.ApiError {
		Room room = room(id, uid);
		if (uid != chatter) {
			throw new ReplacementServer.ApiError(Accounts.OPERATION);
		}
		JsonObject mine = room.settings.containsKey(uid) ? room.settings.get(uid) : new JsonObject();
		if (request.has("nickname")) {
			mine.addProperty("nickname", Accounts.text(request, "nickname"));
		}
		if (request.has("dontDisturb")) {
			mine.addProperty("dontDisturb", request.get("dontDisturb").getAsInt());
		}
		room.settings.put(uid, mine);
		return chatter(room, uid);
	}

	/**
	 * POST /chatrooms/{id}/chatters: members add the users given; anyone may add themself.
	 */
	Room addChatters(int id, int uid, JsonArray chatters) throws ReplacementServer.ApiError {
		Room room = rooms.get(id);
		if (null == room || 2 != room.type || !room.members.contains(uid)
				&& !(1 == chatters.size() && uid == chatters.get(0).getAsJsonObject().get("_id").getAsInt())) {
			throw new ReplacementServer.ApiError(NOT_MEMBER);
		}
		for (JsonElement chatter : chatters) {
			int member = chatter.getAsJsonObject().get("_id").getAsInt();
			accounts.user(member);
			if (!room.members.contains(member)) {
				room.members.add(member);
			}
		}
		room.updated = now();
		return room;
	}

	/**
	 * DELETE /chatrooms/{id}/{uid}: the owner takes a member out; DELETE /chatrooms/{id} (uid the
	 * caller's own): I leave it.
	 */
	void removeChatter(int id, int uid, int chatter) throws ReplacementServer.ApiError {
		Room room = room(id, uid);
		if (uid != chatter && uid != room.owner) {
			throw new ReplacementServer.ApiError(Accounts.OPERATION);
		}
		room.members.remove(Integer.valueOf(chatter));
		room.settings.remove(chatter);
		room.updated = now();
	}

	List<JsonObject> roomsOf(int uid) throws ReplacementServer.ApiError {
		List<JsonObject> mine = new ArrayList<JsonObject>();
		for (Room room : rooms.values()) {
			if (room.members.contains(uid)) {
				mine.add(json(room));
			}
		}
		return mine;
	}

	/**
	 * The room, for one of its members or an admin of its subscription account.
	 */
	Room room(int id, int uid) throws ReplacementServer.ApiError {
		Room room = rooms.get(id);
		if (null == room || !room.members.contains(uid) && !(3 == room.type && subscriptions.isAdmin(room.peer, accounts.user(uid)))) {
			throw new ReplacementServer.ApiError(NOT_MEMBER);
		}
		return room;
	}

	/**
	 * POST /chatrooms: a private chat with the one chatter given (the same room again for the same
	 * pair), a group chat with the chatters given, or a chat with the subscription account given
	 * (one for each user and account); the creator is a member of each.
	 */
	Room create(int uid, JsonObject request) throws ReplacementServer.ApiError {
		int type = request.get("type").getAsInt();
		if (3 == type) {
			int account = request.getAsJsonArray("chatters").get(0).getAsJsonObject().get("_id").getAsInt();
			for (Room room : rooms.values()) {
				if (3 == room.type && account == room.peer && room.members.contains(uid)) {
					return room;
				}
			}
			Room room = newRoom(3, uid);
			room.peer = account;
			room.name = subscriptions.account(account).get("nickname").getAsString();
			room.members.add(uid);
			return room;
		}
		List<Integer> members = new ArrayList<Integer>();
		members.add(uid);
		for (JsonElement chatter : request.getAsJsonArray("chatters")) {
			int id = chatter.getAsJsonObject().get("_id").getAsInt();
			accounts.user(id);
			if (!members.contains(id)) {
				members.add(id);
			}
		}
		if (1 == type) {
			if (2 != members.size()) {
				throw new ReplacementServer.ApiError(Accounts.PARAMETER);
			}
			for (Room room : rooms.values()) {
				if (1 == room.type && room.members.containsAll(members)) {
					return room;
				}
			}
		} else if (2 != type) {
			throw new ReplacementServer.ApiError(Accounts.PARAMETER);
		}
		Room room = newRoom(type, uid);
		room.members.addAll(members);
		room.name = Accounts.text(request, "name");
		StringBuilder defaultName = new StringBuilder();
		for (int member : members) {
			defaultName.append(0 == defaultName.length() ? "" : "、").append(accounts.user(member).nickname);
		}
		room.defaultName = defaultName.toString();
		return room;
	}

	private Room newRoom(int type, int owner) {
		Room room = new Room();
		room._id = nextRoom.getAndIncrement();
		room.type = type;
		room.owner = owner;
		room.created = room.updated = now();
		rooms.put(room._id, room);
		return room;
	}

	/**
	 * PUT /chatrooms/{id}: the name, logo or description given.
	 */
	Room update(int id, int uid, JsonObject request) throws ReplacementServer.ApiError {
		Room room = room(id, uid);
		if (request.has("name")) {
			room.name = Accounts.text(request, "name");
		}
		if (request.has("logo")) {
			room.logo = Accounts.text(request, "logo");
		}
		if (request.has("description")) {
			room.description = Accounts.text(request, "description");
		}
		room.updated = now();
		return room;
	}

	/**
	 * POST /messages/ (or /messages/{account}, an admin answering as the subscription account):
	 * stamps the message with its sender and time, keeps it, and pushes it to the room's other
	 * members and, in a subscription's room, to its admins.
	 */
	JsonObject send(int uid, int account, JsonObject request) throws ReplacementServer.ApiError {
		Room room = room(request.get("chatroomId").getAsInt(), uid);
		String content = Accounts.text(request, "content");
		if (null == content || content.isEmpty() || 0 != account && account != room.peer) {
			throw new ReplacementServer.ApiError(Accounts.PARAMETER);
		}
		JsonObject sender = 0 != account ? subscriptions.chatter(account) : ReplacementServer.tree(accounts.user(uid)).getAsJsonObject();
		JsonObject message = new JsonObject();
		message.addProperty("_id", nextMessage.getAndIncrement());
		message.addProperty("chatroomId", room._id);
		message.addProperty("type", request.has("type") ? request.get("type").getAsInt() : 0);
		message.addProperty("chatterId", sender.get("_id").getAsInt());
		message.add("chatterNickname", sender.get("nickname"));
		message.add("chatterAvatar", sender.get("avatar"));
		message.addProperty("content", content);
		message.addProperty("created", now());
		message.addProperty("sendFlag", 0);
		room.messages.add(message);
		room.updated = message.get("created").getAsLong();
		List<Integer> readers = new ArrayList<Integer>(room.members);
		if (3 == room.type) {
			for (JsonElement admin : subscriptions.admins(room.peer)) {
				Accounts.User user = accounts.find(admin.getAsString());
				if (null != user) {
					readers.add(user._id);
				}
			}
		}
		for (int reader : readers) {
			if (reader != uid) {
				comet.publish(String.valueOf(reader), message.toString());
			}
		}
		return message;
	}

	/**
	 * What users said to a subscription account, for its admins.
	 */
	List<JsonObject> consult(int account, int uid) throws ReplacementServer.ApiError {
		if (!subscriptions.isAdmin(account, accounts.user(uid))) {
			throw new ReplacementServer.ApiError(Accounts.OPERATION);
		}
		List<JsonObject> said = new ArrayList<JsonObject>();
		for (Room room : rooms.values()) {
			if (3 != room.type || account != room.peer) {
				continue;
			}
			for (JsonObject message : room.messages) {
				if (account != message.get("chatterId").getAsInt()) {
					said.add(message);
				}
			}
		}
		return said;
	}

	List<JsonObject> messages(int id, int uid) throws ReplacementServer.ApiError {
		return room(id, uid).messages;
	}
}
