/*
 * Stand-in for a constant class that the app imports beside Gson; Gson itself has no such class.
 */
package com.google.gson.util;

public final class N {

	public static final String HOST_NAME = "im.app.example";
}
