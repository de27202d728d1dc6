package com.norbevan.together;

import android.app.Application;

import com.welranex.together.Together;

/**
 * Sets up Together before any activity, service, receiver or provider of the app runs.
 */
public class TogetherApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Together.getInstance().init(getApplicationContext());
	}
}
