/*
 * Receives the push SDK's callbacks: tag set and delete results, notification clicks, pass-through
 * text messages, and registration and unregistration results. Each handler builds a message text,
 * logs it under LogTag and passes it to show. Registration success is the one path with an effect
 * beyond logging, since it writes the device token into the current user's record through
 * UserManager. Notification clicks and text messages also parse their custom content as JSON and
 * log any "key" value.
 */
package com.norbevan.together;

import android.content.Context;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.welranex.together.Together;
import com.welranex.together.UserManager;
import com.welranex.together.log.LogUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends XGPushBaseReceiver {

	public static final String LogTag = "TPushReceiver";

	private void show(Context context, String text) {
	}

	@Override
    public void onDeleteTagResult(Context context,  int errorCode, String tagName) {
		// A null context ends the callback before anything is logged.
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"删除成功";
		} else {
			text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
		}
		Log.d(LogTag, text);
		show(context, text);
	}
	
	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		// Only action types 0 and 2 set a message; any other type leaves text empty, so an empty
		// line is logged below.
		if (message.getActionType() == 0L) {
			// 通知在通知栏被点击
			text = "通知被打开 :" + message;
		} else if (message.getActionType() == 2L) {
			// 通知被清除
			text = "通知被清除 :" + message;
		}

		// 获取自定义key-value
		String customContent = message.getCustomContent();
		// Custom content must be a JSON object; a null or empty string skips parsing, and
		// malformed JSON is caught and printed so the message is still logged afterwards.
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject obj = new JSONObject(customContent);
				if (!obj.isNull("key")) {
					String value = obj.getString("key");
					Log.d(LogTag, "get custom value:" + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.d(LogTag, text);
		show(context, text);

	}

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult notifiShowedRlt) {
	}

	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		// Error code 0 means success; any other code is reported with the code appended to the
		// message.
		if (errorCode == 0) {
			text = message + "注册成功";
			String deviceToken = message.getToken();

			UserManager userManager = Together.getInstance().getUserManager();
			// 将设备 token 更新到当前用户信息
			HashMap<String, String> map = new HashMap<String, String>();
			// The two entries carry the platform name and the push token that registration
			// returned.
			map.put("deviceType", "Android");
			map.put("deviceId", deviceToken);
			System.out.println("token :" + deviceToken);
			// Updates the user identified by the current session's uid with the deviceType and
			// deviceId entries above.
			userManager.updateUser(Together.getInstance().getSession().getUid(), map, null);
			
		} else {
			text = message + "注册失败，错误码：" + errorCode;
		}
		Log.d(LogTag, text);
		LogUtils.i("LogTag push ", text);
		show(context, text);
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"设置成功";
		} else {
			text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
		}
		Log.d(LogTag, text);
		show(context, text);

	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		// 获取自定义key-value
		String text = "收到消息:" + message.toString();
		// Same custom-content parsing as for notification clicks; a JSON error is printed and the
		// message is still logged.
		String customContent = message.getCustomContent();
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject obj = new JSONObject(customContent);
				if (!obj.isNull("key")) {
					String value = obj.getString("key");
					Log.d(LogTag, "get custom value:" + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.d(LogTag, text);
		show(context, text);
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "反注册成功";
		} else {
			text = "反注册失败" + errorCode;
		}
		Log.d(LogTag, text);
		show(context, text);

	}
}
