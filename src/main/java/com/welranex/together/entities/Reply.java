package com.welranex.together.entities;

/**
 * A comment on a movement, or a reply to one (replyTo, the comment; toUid, its writer).
 */
public class Reply {

	private int _id;
	private String content;
	private int replyTo;
	private int toUid;

	public Reply(String content, int replyTo, int toUid) {
		this.content = content;
		this.replyTo = replyTo;
		this.toUid = toUid;
	}

	public int get_id() {
		return _id;
	}
}
