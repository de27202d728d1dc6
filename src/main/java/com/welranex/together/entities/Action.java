package com.welranex.together.entities;

import java.io.Serializable;

/**
 * A movement a user joined or led, as a profile shows it.
 */
public class Action implements Serializable {

	private static final long serialVersionUID = 1L;
	private String thumb;
	private String name;

	public String getThumb() {
		return thumb;
	}

	public String getName() {
		return name;
	}
}
