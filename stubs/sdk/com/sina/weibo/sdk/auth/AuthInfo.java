/*
 * Stand-in for the Weibo SDK (a sign-in and sharing service, not served by any registry): the app's key and scope for sign-in.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
