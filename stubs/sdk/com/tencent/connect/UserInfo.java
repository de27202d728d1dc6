/*
 * Stand-in for the QQ SDK's profile call: the signed-in account's nickname and avatar, from the
 * system properties qq.nickname and qq.avatar.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class UserInfo {

	public UserInfo(Context context, QQToken token) {
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject info = new JSONObject().put("nickname", System.getProperty("qq.nickname", ""));
					String avatar = System.getProperty("qq.avatar");
					if (null != avatar) {
						info.put("figureurl", avatar).put("figureurl_qq_2", avatar);
					}
					listener.onComplete(info);
				} catch (Exception e) {
					listener.onError(new UiError());
				}
			}
		});
	}
}
