package com.welranex.together.entities;

/**
 * A user's feedback on the app.
 */
public class Feedback {

	private int uid;
	private String content;

	public Feedback(int uid, String content) {
		this.uid = uid;
		this.content = content;
	}
}
