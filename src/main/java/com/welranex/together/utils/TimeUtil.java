/*
 * Parses server times with DATE_TIME, then picks a pattern from the minutes elapsed, the day
 * distance that daysBefore gives, and whether the year matches. The range methods start from the
 * current time, and weekDay makes Monday the first day of the week. Every formatter is built fresh
 * with Locale.CHINA.
 */
package com.welranex.together.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Turns "yyyy-MM-dd HH:mm:ss" times into what a person reads, and gives the dates of the filter.
 * Weeks run from Monday to Sunday.
 */
public class TimeUtil {

	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE = "yyyy-MM-dd";

	/**
	 * Input that cannot be parsed comes back unchanged, and null comes back as an empty string. A
	 * future time gives a negative minute count, so it also gets the just-now text.
	 */
	public static String getLastestTime(String dateTime) {
		Calendar then = parse(dateTime);
		if (null == then) {
			return null == dateTime ? "" : dateTime;
		}
		long minutes = (System.currentTimeMillis() - then.getTimeInMillis()) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		}
		// Reached only after an hour has passed. A time of 23:50 read at 00:10 has already
		// returned as 20 minutes, while the same time read at 01:30 gives 1 day and so the
		// yesterday label.
		int days = daysBefore(then);
		if (0 == days) {
			return format("今天 HH:mm", then);
		} else if (1 == days) {
			return format("昨天 HH:mm", then);
		} else if (sameYear(then)) {
			return format("MM-dd HH:mm", then);
		}
		return format("yyyy-MM-dd HH:mm", then);
	}

	public static String getLastestTimeForSummary(String dateTime) {
		Calendar then = parse(dateTime);
		if (null == then) {
			return null == dateTime ? "" : dateTime;
		}
		int days = daysBefore(then);
		if (0 == days) {
			return format("HH:mm", then);
		} else if (1 == days) {
			return "昨天";
		} else if (sameYear(then)) {
			return format("MM-dd", then);
		}
		return format("yy-MM-dd", then);
	}

	public static String getToday() {
		return format(DATE, Calendar.getInstance());
	}

	public static String getWeekEnd() {
		return format(DATE, weekDay(0, Calendar.SUNDAY));
	}

	public static String[] getNextWeekDate() {
		return new String[] { format(DATE, weekDay(1, Calendar.MONDAY)), format(DATE, weekDay(1, Calendar.SUNDAY)) };
	}

	public static String[] getCurrentMonthDate() {
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		Calendar last = Calendar.getInstance();
		last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
		return new String[] { format(DATE, first), format(DATE, last) };
	}

	/**
	 * The given day of the week that is weeks weeks after this one.
	 */
	private static Calendar weekDay(int weeks, int day) {
		Calendar calendar = Calendar.getInstance();
		// With Monday first, DAY_OF_WEEK SUNDAY resolves to the last day of the current week. On a
		// Wednesday, weekDay(0, SUNDAY) is the coming Sunday and weekDay(1, MONDAY) is the Monday
		// five days later.
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setTime(new Date());
		calendar.add(Calendar.WEEK_OF_YEAR, weeks);
		calendar.set(Calendar.DAY_OF_WEEK, day);
		return calendar;
	}

	private static Calendar parse(String dateTime) {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new SimpleDateFormat(DATE_TIME, Locale.CHINA).parse(dateTime));
			return calendar;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Steps forward from then until the year and day of year match today, stopping at 2. So 2
	 * means two or more days ago, and it also covers times after today. Comparing the year as well
	 * keeps 31 December to 1 January at 1.
	 */
	private static int daysBefore(Calendar then) {
		Calendar day = (Calendar) then.clone();
		Calendar today = Calendar.getInstance();
		int days = 0;
		while (days < 2 && !(day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))) {
			day.add(Calendar.DAY_OF_YEAR, 1);
			days++;
		}
		return days;
	}

	private static boolean sameYear(Calendar then) {
		return then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
	}

	private static String format(String pattern, Calendar calendar) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(calendar.getTime());
	}
}
