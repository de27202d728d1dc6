/*
 * Stand-in for the WeChat SDK (a sharing service, not served by any registry): makes the stand-in for the WeChat app.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return false;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				return false;
			}

			/**
			 * No WeChat app is here to call the app back, so no intent holds a call from it.
			 */
			@Override
			public boolean handleIntent(android.content.Intent intent, IWXAPIEventHandler handler) {
				return false;
			}
		};
	}
}
