package com.welranex.together.entities;

import java.util.List;

/**
 * A button of a subscription's menu; a button with sub buttons opens them.
 */
public class SubscribeMenuItem {

	private String name;
	private String type;
	private String key;
	private List<SubscribeMenuItem> subButton;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getKey() {
		return key;
	}

	public List<SubscribeMenuItem> getSubButton() {
		return subButton;
	}

	@Override
	public String toString() {
		return name + "|" + type + "|" + key + "|" + subButton;
	}
}
