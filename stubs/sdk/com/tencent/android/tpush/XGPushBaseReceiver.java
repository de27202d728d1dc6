/*
 * Stand-in for Tencent XG push's receiver (a push service, not served by any registry): turns the
 * push service's broadcasts into calls: a registration's feedback into onRegisterResult, a message
 * into onTextMessage, and a notification's click into onNotifactionClickedResult.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (XGPushManager.ACTION_FEEDBACK.equals(intent.getAction())) {
			onRegisterResult(context, intent.getIntExtra("errorCode", 0), new XGPushRegisterResult(intent.getStringExtra("token")));
		} else if (intent.hasExtra("actionType")) {
			onNotifactionClickedResult(context, new XGPushClickedResult(intent.getLongExtra("actionType", 0), intent.getStringExtra("custom_content")));
		} else {
			onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("content"), intent.getStringExtra("custom_content")));
		}
	}

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt);
}
