/*
 * Stand-in for Tencent XG push's client (a push service, not served by any registry): no push
 * service is here, so registering makes this install's token itself and answers at once, as the
 * service does, with a broadcast that the app's XGPushBaseReceiver gets as onRegisterResult.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {

	static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
	static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";

	public static void registerPush(Context context) {
		SharedPreferences tokens = context.getSharedPreferences("xg_push", Context.MODE_PRIVATE);
		String token = tokens.getString("token", null);
		if (null == token) {
			token = UUID.randomUUID().toString().replace("-", "");
			tokens.edit().putString("token", token).commit();
		}
		context.sendBroadcast(new Intent(ACTION_FEEDBACK).setPackage(context.getPackageName()).putExtra("errorCode", 0).putExtra("token", token));
	}
}
