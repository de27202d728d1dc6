/*
 * Sends each log line to logcat and, through write, to the current day's file. d, i and e differ
 * only in their level letter, and e with a Throwable first turns the stack trace into text.
 * deleteOldLogFile runs only when it is called; writing never removes files.
 */
package com.welranex.together.log;

import android.util.Log;

import com.welranex.together.Together;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and to one file a day under Together.BASE_PATH/log; files older than a week are
 * deleted at start. A log that cannot be written is skipped.
 */
public class LogUtils {

	private static final File LOG_DIR = new File(Together.BASE_PATH, "log");
	/**
	 * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
	 */
	private static final long KEEP_MILLIS = 7L * 24 * 60 * 60 * 1000;

	public static void d(String tag, String msg) {
		// The empty-string prefix turns a null message into the text "null", so logcat always
		// receives a String.
		Log.d(tag, "" + msg);
		write("D", tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, "" + msg);
		write("I", tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, "" + msg);
		write("E", tag, msg);
	}

	public static void e(String tag, Throwable throwable) {
		StringWriter trace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(trace));
		e(tag, trace.toString());
	}

	public static void deleteOldLogFile() {
		File[] files = LOG_DIR.listFiles();
		// listFiles returns null when the folder does not exist yet, in which case there is
		// nothing to delete.
		if (null == files) {
			return;
		}
		for (File file : files) {
			if (System.currentTimeMillis() - file.lastModified() > KEEP_MILLIS) {
				file.delete();
			}
		}
	}

	/**
	 * Synchronized so that lines from several threads land whole in the file. Each call reopens
	 * the file in append mode. The file is named yyyy-MM-dd.log from the same instant that gives
	 * the line its HH:mm:ss.SSS time.
	 */
	private static synchronized void write(String level, String tag, String msg) {
		try {
			LOG_DIR.mkdirs();
			Date now = new Date();
			FileWriter writer = new FileWriter(new File(LOG_DIR, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log"), true);
			try {
				writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + level + "/" + tag + ": " + msg + "\n");
			} finally {
				writer.close();
			}
		} catch (Exception e) {
		}
	}
}
