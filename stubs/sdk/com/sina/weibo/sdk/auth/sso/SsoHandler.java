/*
 * Stand-in for the Weibo SDK (a sign-in and sharing service, not served by any registry): sign-in through the Weibo app, which is not here: it is always cancelled.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	public void authorize(WeiboAuthListener listener) {
		listener.onCancel();
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
