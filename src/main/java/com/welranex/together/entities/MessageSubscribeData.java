package com.welranex.together.entities;

/**
 * An article that a subscription pushes in a message.
 */
public class MessageSubscribeData {

	private String title;
	private String picUrl;
	private String description;
	private String url;

	public String getTitle() {
		return title;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}
}
