/*
 * Whenever a broadcast arrives, creates a WeChat API object with a null app id, then registers the
 * app under the literal id string.
 */
package com.norbevan.together;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 注册微信
 */
public class WXAppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// 将该app注册到微信
		IWXAPI api = WXAPIFactory.createWXAPI(context, null);
		api.registerApp("WX_APP_ID");
	}

}
