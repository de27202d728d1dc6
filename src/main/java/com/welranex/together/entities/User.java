/*
 * Holds one user's profile. After construction, only _id and sortletter can be changed, through
 * set_id and setSortletter. The class is Serializable, so a whole profile can travel in serialized
 * form.
 */
package com.welranex.together.entities;

import java.io.Serializable;

/**
 * A user's profile, as the server sends it and as the CONTACT table keeps it.
 */
public class User implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized profiles readable after the class is recompiled,
	 * as long as its fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private int _id;
	private String account;
	private String avatar;
	private String qrcode;
	private String nickname;
	private String gender;
	private String signature;
	private String location;
	private double longitude;
	private double latitude;
	private long updated;
	private String sortletter;

	/**
	 * Leaves every field at 0, 0.0 or null.
	 */
	public User() {
	}

	/**
	 * Fills the ten profile fields. updated stays 0 and sortletter stays null, the latter left for
	 * setSortletter.
	 */
	public User(int _id, String account, String avatar, String qrcode, String nickname, String gender,
			String signature, String location, double longitude, double latitude) {
		this._id = _id;
		this.account = account;
		this.avatar = avatar;
		this.qrcode = qrcode;
		this.nickname = nickname;
		this.gender = gender;
		this.signature = signature;
		this.location = location;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getAccount() {
		return account;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getQrcode() {
		return qrcode;
	}

	public String getNickname() {
		return nickname;
	}

	public String getGender() {
		return gender;
	}

	public String getSignature() {
		return signature;
	}

	public String getLocation() {
		return location;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public long getUpdated() {
		return updated;
	}

	public String getSortletter() {
		return sortletter;
	}

	public void setSortletter(String sortletter) {
		this.sortletter = sortletter;
	}
}
