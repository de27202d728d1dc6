package com.welranex.together.entities;

/**
 * The answer to POST /session: the server's user fields, plus uid, name and cookie that the
 * connection fills in, or errorMsg when the session could not be made.
 */
public class Session {

	private int _id;
	private String account;
	private String nickname;
	private String avatar;
	private String qrcode;
	private String signature;
	private int isAdmin;
	private long currentTime;
	private int uid;
	private String name;
	private String cookie;
	private String errorMsg;

	public int get_id() {
		return _id;
	}

	public String getAccount() {
		return account;
	}

	public String getNickname() {
		return nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getQrcode() {
		return qrcode;
	}

	public String getSignature() {
		return signature;
	}

	public int getIsAdmin() {
		return isAdmin;
	}

	public long getCurrentTime() {
		return currentTime;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
