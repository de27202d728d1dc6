/*
 * Stand-in for the Baidu location SDK's client. There is no device to ask, so the position is the
 * one the system properties location.latitude, location.longitude, location.province,
 * location.city and location.address give; with no latitude set, the listeners get null.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/**
	 * Delivers the fix to each listener on the main thread, unless stop() comes first.
	 */
	public void start() {
		started = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String latitude = System.getProperty("location.latitude");
				BDLocation location = null == latitude ? null : new BDLocation(Double.parseDouble(latitude),
						Double.parseDouble(System.getProperty("location.longitude", "0")),
						System.getProperty("location.province", ""), System.getProperty("location.city", ""),
						System.getProperty("location.address", ""));
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					if (started) {
						listener.onReceiveLocation(location);
					}
				}
			}
		});
	}

	public void stop() {
		started = false;
	}
}
