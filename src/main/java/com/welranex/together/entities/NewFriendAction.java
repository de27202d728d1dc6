/*
 * Carries one friend request between two users: each side's id, nickname and avatar, a note, the
 * state code, and the long values created and updated. Only fromId, toId and state have setters.
 * There is only the default constructor, so every other field keeps its Java default of 0 or null
 * unless it is filled in from outside this class.
 */
package com.welranex.together.entities;

/**
 * A friend request between two users. state: 1 pending, 2 registered but not a friend, 3 friend,
 * 6 not registered.
 */
public class NewFriendAction {

	private int _id;
	private int fromId;
	private String fromNickname;
	private String fromAvatar;
	private int toId;
	private String toNickname;
	private String toAvatar;
	private String note;
	/**
	 * Holds one of the codes listed in the class comment; setState is the only way to change it
	 * here.
	 */
	private int state;
	private long created;
	private long updated;
	private String userTel;

	public int get_id() {
		return _id;
	}

	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}

	public String getFromNickname() {
		return fromNickname;
	}

	public String getFromAvatar() {
		return fromAvatar;
	}

	public int getToId() {
		return toId;
	}

	public void setToId(int toId) {
		this.toId = toId;
	}

	public String getToNickname() {
		return toNickname;
	}

	public String getToAvatar() {
		return toAvatar;
	}

	public String getNote() {
		return note;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getCreated() {
		return created;
	}

	public long getUpdated() {
		return updated;
	}

	public String getUserTel() {
		return userTel;
	}
}
