/*
 * Stand-in for the QQ SDK's profile call: the signed-in account's nickname and avatar, from the
 * system properties qq.nickname and qq.avatar (an image address; none gives "").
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
					String avatar = System.getProperty("qq.avatar", "");
					listener.onComplete(new JSONObject().put("nickname", System.getProperty("qq.nickname", ""))
							.put("figureurl", avatar).put("figureurl_qq_2", avatar));
				} catch (Exception e) {
					listener.onError(new UiError());
				}
			}
		});
	}
}
