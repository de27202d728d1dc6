package com.welranex.together.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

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
}
