package com.norbevan.together;

import com.welranex.together.log.LogUtils;

/**
 * Logs every uncaught exception, then hands it on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;
	private final Thread.UncaughtExceptionHandler previousHandler;

	private CrashHandler() {
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public static synchronized CrashHandler getInstance() {
		if (null == instance) {
			instance = new CrashHandler();
		}
		return instance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		LogUtils.e("crash in " + thread.getName(), throwable);
		if (null != previousHandler) {
			previousHandler.uncaughtException(thread, throwable);
		}
	}
}
