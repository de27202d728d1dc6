package com.norbevan.together;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.welranex.together.ScreenChangeReceiver;
import com.welranex.together.Together;

/**
 * Sets up Together before any activity, service, receiver or provider of the app runs.
 */
public class TogetherApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Together.getInstance().init(getApplicationContext());
		// Screen broadcasts reach only receivers registered while the app runs.
		IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screen.addAction(Intent.ACTION_SCREEN_OFF);
		screen.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(new ScreenChangeReceiver(), screen);
	}
}
