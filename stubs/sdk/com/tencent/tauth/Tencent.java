/*
 * Stand-in for the QQ SDK's entry point. QQ sign-in can't be had here: login signs in the account
 * that the system property qq.openid names (its nickname and avatar in qq.nickname and qq.avatar,
 * read by com.tencent.connect.UserInfo), and is cancelled when none is set. Shares are cancelled.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

public class Tencent {

	private final QQToken token = new QQToken();

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		final String openId = System.getProperty("qq.openid");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (null == openId) {
					listener.onCancel();
					return;
				}
				try {
					listener.onComplete(new JSONObject().put("access_token", "qq-" + openId)
							.put("expires_in", "7776000").put("openid", openId));
				} catch (Exception e) {
					listener.onError(new UiError());
				}
			}
		});
		return 0;
	}

	/**
	 * There is no QQ app here to share to: the share is cancelled.
	 */
	public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onCancel();
			}
		});
	}

	public boolean isSessionValid() {
		return token.isSessionValid();
	}

	public void setAccessToken(String accessToken, String expiresInSeconds) {
		token.setAccessToken(accessToken, expiresInSeconds);
	}

	public void setOpenId(String openId) {
		token.setOpenId(openId);
	}

	public String getOpenId() {
		return token.getOpenId();
	}

	public QQToken getQQToken() {
		return token;
	}
}
