/*
 * The replacement server's moments: posts of text, a link or pictures, each with its praises and
 * comments; a user's feed holds their own moments and their friends'.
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
import java.util.concurrent.atomic.AtomicInteger;

class Moments {

	static final int ALREADY_PRAISED = 3003;
	private final Accounts accounts;
	private final Friends friends;
	private final Chats clock;
	private final AtomicInteger nextId = new AtomicInteger(1);
	private final Map<Integer, JsonObject> moments = new ConcurrentHashMap<Integer, JsonObject>();

	Moments(Accounts accounts, Friends friends, Chats clock) {
		this.accounts = accounts;
		this.friends = friends;
		this.clock = clock;
	}

	/**
	 * A new praise or comment by the user, with their name and avatar.
	 */
	private JsonObject from(int uid) throws ReplacementServer.ApiError {
		Accounts.User user = accounts.user(uid);
		JsonObject json = new JsonObject();
		json.addProperty("_id", nextId.getAndIncrement());
		json.addProperty("fromId", uid);
		json.addProperty("fromNickname", user.nickname);
		json.addProperty("fromAvatar", user.avatar);
		json.addProperty("created", clock.now());
		return json;
	}

	/**
	 * POST /moments: content is the JSON text of the link or the pictures, kept as it comes.
	 */
	JsonObject post(int uid, JsonObject request) throws ReplacementServer.ApiError {
		Accounts.User user = accounts.user(uid);
		JsonObject moment = new JsonObject();
		moment.addProperty("_id", nextId.getAndIncrement());
		moment.addProperty("authorId", uid);
		moment.addProperty("nickname", user.nickname);
		moment.addProperty("avatar", user.avatar);
		moment.addProperty("type", request.has("type") ? request.get("type").getAsInt() : 0);
		moment.addProperty("notion", Accounts.text(request, "notion"));
		moment.addProperty("context", Accounts.text(request, "context"));
		moment.addProperty("content", Accounts.text(request, "content"));
		moment.addProperty("created", clock.now());
		moment.addProperty("updated", moment.get("created").getAsLong());
		moment.add("praises", new JsonArray());
		moment.add("comments", new JsonArray());
		moments.put(moment.get("_id").getAsInt(), moment);
		return moment;
	}

	JsonObject one(int id) throws ReplacementServer.ApiError {
		JsonObject moment = moments.get(id);
		if (null == moment) {
			throw new ReplacementServer.ApiError(Accounts.PARAMETER);
		}
		return moment;
	}

	/**
	 * My feed: my moments and my friends'.
	 */
	List<JsonObject> feed(int uid) {
		Set<Integer> authors = friends.of(uid);
		List<JsonObject> feed = new ArrayList<JsonObject>();
		for (JsonObject moment : moments.values()) {
			int author = moment.get("authorId").getAsInt();
			if (author == uid || authors.contains(author)) {
				feed.add(moment);
			}
		}
		return feed;
	}

	List<JsonObject> by(int author) {
		List<JsonObject> album = new ArrayList<JsonObject>();
		for (JsonObject moment : moments.values()) {
			if (author == moment.get("authorId").getAsInt()) {
				album.add(moment);
			}
		}
		return album;
	}

	/**
	 * The author's newest three moments.
	 */
	JsonArray lastThree(int author) {
		List<JsonObject> album = by(author);
		album.sort(new java.util.Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(b.get("created").getAsLong(), a.get("created").getAsLong());
			}
		});
		JsonArray last = new JsonArray();
		for (int i = 0; i < album.size() && i < 3; i++) {
			last.add(album.get(i));
		}
		return last;
	}

	void delete(int uid, int id) throws ReplacementServer.ApiError {
		if (uid != one(id).get("authorId").getAsInt()) {
			throw new ReplacementServer.ApiError(Accounts.OPERATION);
		}
		moments.remove(id);
	}

	/**
	 * POST /moments/{id}/praises: 3003 for a second praise by the same user.
	 */
	JsonObject praise(int uid, int id) throws ReplacementServer.ApiError {
		JsonArray praises = one(id).getAsJsonArray("praises");
		for (JsonElement praise : praises) {
			if (uid == praise.getAsJsonObject().get("fromId").getAsInt()) {
				throw new ReplacementServer.ApiError(ALREADY_PRAISED);
			}
		}
		JsonObject praise = from(uid);
		praises.add(praise);
		touch(id);
		return praise;
	}

	void unpraise(int uid, int id) throws ReplacementServer.ApiError {
		remove(one(id).getAsJsonArray("praises"), "fromId", uid);
		touch(id);
	}

	/**
	 * POST /moments/{id}/comments {toId, content}: a comment, or a reply to the user toId.
	 */
	JsonObject comment(int uid, int id, JsonObject request) throws ReplacementServer.ApiError {
		JsonObject comment = from(uid);
		int to = request.has("toId") ? request.get("toId").getAsInt() : -1;
		comment.addProperty("toId", to);
		if (to > 0) {
			comment.addProperty("toNickname", accounts.user(to).nickname);
		}
		comment.addProperty("content", Accounts.text(request, "content"));
		one(id).getAsJsonArray("comments").add(comment);
		touch(id);
		return comment;
	}

	void uncomment(int uid, int id, int comment) throws ReplacementServer.ApiError {
		remove(one(id).getAsJsonArray("comments"), "_id", comment);
		touch(id);
	}

	/**
	 * The comments that others made on my moments or in reply to me.
	 */
	List<JsonObject> commentsFor(int uid) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject moment : moments.values()) {
			for (JsonElement element : moment.getAsJsonArray("comments")) {
				JsonObject comment = element.getAsJsonObject();
				boolean mine = uid == moment.get("authorId").getAsInt() || uid == comment.get("toId").getAsInt();
				if (mine && uid != comment.get("fromId").getAsInt()) {
					found.add(comment);
				}
			}
		}
		return found;
	}

	private void touch(int id) throws ReplacementServer.ApiError {
		one(id).addProperty("updated", clock.now());
	}

	private static void remove(JsonArray array, String key, int value) {
		for (int i = array.size() - 1; i >= 0; i--) {
			if (value == array.get(i).getAsJsonObject().get(key).getAsInt()) {
				array.remove(i);
			}
		}
	}
}
