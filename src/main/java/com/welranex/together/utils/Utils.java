package com.welranex.together.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.welranex.together.Together;

public class Utils {

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	/**
	 * Opens the in-app browser on url; title and imageUrl may be null.
	 */
	public static void startBrowser(Context context, String url, String title, String imageUrl) {
		Intent intent = new Intent().setClassName(context, "com.norbevan.together.ui.BrowserActivity");
		intent.putExtra("url", url).putExtra("title", title).putExtra("topicImage", imageUrl);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Posts the app's one notification, which opens the app; a new one replaces it.
	 */
	public static void showNotification(int iconRes, String title, String text, String detail) {
		Context context = Together.getInstance().getContext();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel("messages", title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, "messages");
		} else {
			builder = new Notification.Builder(context);
		}
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		builder.setSmallIcon(iconRes).setContentTitle(title).setContentText(text).setSubText(detail).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		manager.notify(1, builder.build());
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
