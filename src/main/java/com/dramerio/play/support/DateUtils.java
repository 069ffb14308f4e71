/*
 * Turns epoch seconds into Calendars in the phone's default time zone, which both the formatter
 * and the day comparison then use.
 */
package com.dramerio.play.support;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The SDK's times are UTC epoch seconds; they are shown and compared in the phone's time zone.
 */
public class DateUtils {
	public static String UTC2TimeString(Calendar time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(time.getTimeZone());
		return format.format(time.getTime());
	}

	public static String UTC2TimeString(int seconds) {
		return UTC2TimeString(calendar(seconds));
	}

	public static boolean equalSameDay(int day, int time) {
		Calendar a = calendar(day);
		Calendar b = calendar(time);
		// Compares local calendar days: 23:30 and 00:10 of the next day count as different days,
		// though they are 40 minutes apart.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	private static Calendar calendar(int seconds) {
		Calendar calendar = Calendar.getInstance();
		// The long factor keeps the product out of int range: 1,700,000,000 seconds times 1000
		// would overflow an int.
		calendar.setTimeInMillis(seconds * 1000L);
		return calendar;
	}
}
