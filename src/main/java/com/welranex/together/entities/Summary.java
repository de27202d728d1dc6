/*
 * Holds one chat list row, set once by the constructor and never changed afterwards, since the
 * class has no setters.
 */
package com.welranex.together.entities;

/**
 * One row of the chat list: a chatroom's title, icon, last message and unread count.
 */
public class Summary {

	private int _id;
	private String title;
	private String icon;
	private String content;
	private long updated;
	private int newCount;
	private int type;
	private String peer;

	/**
	 * Takes every field in declaration order. peer is stored here but has no getter in this class.
	 */
	public Summary(int _id, String title, String icon, String content, long updated, int newCount, int type, String peer) {
		this._id = _id;
		this.title = title;
		this.icon = icon;
		this.content = content;
		this.updated = updated;
		this.newCount = newCount;
		this.type = type;
		this.peer = peer;
	}

	public int get_id() {
		return _id;
	}

	public String getTitle() {
		return title;
	}

	public String getIcon() {
		return icon;
	}

	public String getContent() {
		return content;
	}

	public long getUpdated() {
		return updated;
	}

	public int getNewCount() {
		return newCount;
	}

	public int getType() {
		return type;
	}
}
