/*
 * Stand-in for the QQ SDK: the signed-in QQ account's token.
 */
package com.tencent.connect.auth;

/**
 * Takes no app id here, unlike the QQ SDK's constructor.
 */
public class QQToken {

	private String openId;
	private String accessToken;
	private long expireTime;

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void setAccessToken(String accessToken, String expiresInSeconds) {
		this.accessToken = accessToken;
		this.expireTime = System.currentTimeMillis() + Long.parseLong(expiresInSeconds) * 1000;
	}

	public boolean isSessionValid() {
		return null != accessToken && expireTime > System.currentTimeMillis();
	}
}
