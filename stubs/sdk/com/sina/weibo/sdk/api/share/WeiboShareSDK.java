/*
 * Stand-in for the Weibo SDK (a sign-in and sharing service, not served by any registry): makes the share service, which answers that nothing was shared.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean registerApp() {
				return false;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
				return false;
			}

			@Override
			public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
				return false;
			}
		};
	}
}
