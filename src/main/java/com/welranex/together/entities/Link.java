package com.welranex.together.entities;

/**
 * A shared web page: its title, icon and address.
 */
public class Link {

	private String title;
	private String icon;
	private String url;

	public String getTitle() {
		return title;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}
}
