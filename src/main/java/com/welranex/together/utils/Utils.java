/*
 * Starts the app's screens with the extras each one reads, and adds toasts, keyboard hiding, a
 * status bar measure, the single notification and dp conversion. Each screen starter builds an
 * explicit Intent and starts it from the caller. Only startBrowser accepts any Context.
 * showNotification takes its Context from the Together singleton instead of a parameter.
 */
package com.welranex.together.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.norbevan.together.ui.BrowserActivity;
import com.norbevan.together.ui.ChatroomActivity;
import com.norbevan.together.ui.SubscribeSettingActivity;
import com.norbevan.together.ui.UserProfileActivity;
import com.welranex.together.Together;
import com.welranex.together.entities.Subscribe;
import com.welranex.together.ui.ChatroomFragment;

public class Utils {

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	/**
	 * Opens the in-app browser on url; title and imageUrl may be null.
	 */
	public static void startBrowser(Context context, String url, String title, String imageUrl) {
		startBrowser(context, url, title, imageUrl, null);
	}

	/**
	 * The same, with extras for the page (params may be null).
	 */
	public static void startBrowser(Context context, String url, String title, String imageUrl, Bundle params) {
		Intent intent = new Intent(context, BrowserActivity.class);
		intent.putExtra("url", url).putExtra("title", title).putExtra("topicImage", imageUrl);
		// These are added after the three fixed extras, so a key in params with the same name
		// replaces url, title or topicImage.
		if (null != params) {
			intent.putExtras(params);
		}
		// Android refuses to start an activity from a non-Activity Context, such as a service or
		// the application, unless the intent opens a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Opens a chat room.
	 */
	public static void startChatroom(Activity activity, int chatroomId) {
		activity.startActivity(new Intent(activity, ChatroomActivity.class).putExtra(ChatroomFragment.ARG_CHAT_ROOM_ID, chatroomId));
	}

	/**
	 * Opens a subscription's chat room, as its admin answering a user when adminAnswerUser is true.
	 */
	public static void startChatroom(Activity activity, int chatroomId, int subscribeId, boolean adminAnswerUser) {
		activity.startActivity(new Intent(activity, ChatroomActivity.class).putExtra(ChatroomFragment.ARG_CHAT_ROOM_ID, chatroomId)
				.putExtra(ChatroomFragment.ARG_SUBSCRIBE_ID, subscribeId).putExtra(ChatroomFragment.ARG_ADMIN_ANSWER_USER, adminAnswerUser));
	}

	/**
	 * Opens a user's profile.
	 */
	public static void showUserProfile(Activity activity, int uid) {
		activity.startActivity(new Intent(activity, UserProfileActivity.class).putExtra(UserProfileActivity.ARG_USER_ID, uid));
	}

	/**
	 * Opens a subscription's profile.
	 */
	public static void showSubscribeSetting(Activity activity, Subscribe subscribe) {
		activity.startActivity(new Intent(activity, SubscribeSettingActivity.class).putExtra("subscribe", subscribe));
	}

	/**
	 * Hides the soft keyboard of the view that has the focus, if any.
	 */
	public static void hideSoftInput(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (null != focus) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * This is the top of the window's visible display frame, which sits below the status bar. So
	 * the value is the bar's height in pixels while the bar is shown.
	 */
	public static int getStatusBarHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}

	/**
	 * Posts the app's one notification, which opens the app; a new one replaces it.
	 */
	public static void showNotification(int iconRes, String title, String text, String detail) {
		Context context = Together.getInstance().getContext();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From API 26 a notification must name a channel. The channel is created on every call so
		// it is present, and the builder must use the same id.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel("messages", title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, "messages");
		} else {
			builder = new Notification.Builder(context);
		}
		// Tapping the notification opens the launcher activity of the app's own package. From API
		// 31 a PendingIntent must declare whether it is mutable; this one is immutable.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		builder.setSmallIcon(iconRes).setContentTitle(title).setContentText(text).setSubText(detail).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		// The fixed id 1 makes each call replace any notification still showing, and setAutoCancel
		// removes it once tapped.
		manager.notify(1, builder.build());
	}

	/**
	 * Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3 dp at density
	 * 1.5 is 4.5, and adding 0.5 gives 5.
	 */
	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
