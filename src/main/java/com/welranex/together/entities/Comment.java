/*
 * Holds one comment on a moment: who wrote it, who it answers and its text. Equality and hashing
 * use _id alone, so new Comment(id) can serve as a key to find or remove a comment in a
 * collection.
 */
package com.welranex.together.entities;

/**
 * A comment on a moment; two comments are equal when their ids are.
 */
public class Comment {

	private int _id;
	private int fromId;
	private String fromNickname;
	private int toId;
	private String toNickname;
	private String content;

	public Comment(int _id) {
		this._id = _id;
	}

	/**
	 * Leaves _id at 0, which nothing in this class can change, so any two comments made this way
	 * are equal to each other.
	 */
	public Comment(int toId, String content) {
		this.toId = toId;
		this.content = content;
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

	public void setFromNickname(String fromNickname) {
		this.fromNickname = fromNickname;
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

	public void setToNickname(String toNickname) {
		this.toNickname = toNickname;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Comment && ((Comment) o)._id == _id;
	}

	@Override
	public int hashCode() {
		return _id;
	}
}
