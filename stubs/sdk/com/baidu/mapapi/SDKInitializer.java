/*
 * Stand-in for the Baidu map SDK's start-up call, which loads native code; there is none here.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
