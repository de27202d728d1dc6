/*
 * Stand-in for the Weibo SDK (a sign-in and sharing service, not served by any registry): a sign-in token, read from the bundle the sign-in gives.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {

	private String token;

	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		Oauth2AccessToken accessToken = new Oauth2AccessToken();
		accessToken.token = null == values ? null : values.getString("access_token");
		return accessToken;
	}

	public boolean isSessionValid() {
		return null != token && !token.isEmpty();
	}
}
