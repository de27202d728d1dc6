package com.welranex.together.entities;

/**
 * A notice message; its content is HTML.
 */
public class MessageNotifyData {

	private String content;

	public String getContent() {
		return content;
	}
}
