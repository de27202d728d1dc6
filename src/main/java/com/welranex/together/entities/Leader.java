package com.welranex.together.entities;

import java.io.Serializable;

/**
 * A leader of a movement, an admin of a subscription or a member of a chatroom; equal by id.
 */
public class Leader implements Serializable {

	private static final long serialVersionUID = 1L;
	private int _id;
	private String nickname;
	private String avatar;
	private int isOwner;
	private int haslogonuser;
	private String phone;

	public int get_id() {
		return _id;
	}

	public String getNickname() {
		return nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public int getIsOwner() {
		return isOwner;
	}

	public int getHaslogonuser() {
		return haslogonuser;
	}

	public String getPhone() {
		return phone;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Leader && ((Leader) o)._id == _id;
	}

	@Override
	public int hashCode() {
		return _id;
	}
}
