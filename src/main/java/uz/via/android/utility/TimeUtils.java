/*
 * Formats dates for display with English-locale patterns and builds relative or worded
 * descriptions of past times. It also renders what remains of a ten-minute window as minutes and
 * seconds. Each method reads the clock itself, so results depend on when it is called, and
 * formatters are built per call.
 */
package uz.via.android.utility;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateFormatUtils;

import uz.via.android.R;

public class TimeUtils {

	private static String getDateFormat() {
		return "MMM dd, yyyy";
	}

	private static String getHourFormat() {
		return "HH:mm";
	}

	/**
	 * Format date to UI.
	 *
	 * @param d
	 * @return date
	 */
	public static String dateFormat(Date d) {
		if (d == null)
			return "";
		SimpleDateFormat f = new SimpleDateFormat(
				TimeUtils.getDateFormat(), Locale.ENGLISH);
		return f.format(d);
	}

	/**
	 * Format time to UI.
	 *
	 * @param d
	 * @return formatted time
	 */
	public static String completedDateFormat(Date d) {
		if (d == null)
			return "";
		SimpleDateFormat f = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.ENGLISH);
		return f.format(d);
	}

	/**
	 * Format a timestamp as UI Date
	 *
	 * @param date timestamp in milliseconds
	 * @return formatted date
	 */
	public static String fullDateFormat(long date) {
		// A timestamp of 0 is treated as unset and shown as "(empty)".
		if (date == 0)
			return "(empty)";

		SimpleDateFormat f = new SimpleDateFormat(TimeUtils.getDateFormat() + " " + TimeUtils.getHourFormat(), Locale.ENGLISH);

		return f.format(date);
	}

	/**
	 * Format a date relative to now
	 *
	 * @param date
	 * @return delta
	 */
	public static CharSequence getRelativeTime(Date date) {
		long now = System.currentTimeMillis();
		// Times within one minute either side of now give "just now"; anything else is a span
		// rounded to minutes, with year and numeric date shown for older dates.
		if (Math.abs(now - date.getTime()) > DateUtils.MINUTE_IN_MILLIS) {

			return DateUtils.getRelativeTimeSpanString(date.getTime(), now,
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_SHOW_YEAR
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_NUMERIC_DATE);
		}
		return "just now";
	}

	/**
	 * Get time in words
	 *
	 * @param createdAt
	 * @return words
	 */
	public static String timeWithWords(long createdAt) {
		long now = System.currentTimeMillis();

		long interval = now - createdAt;
		// toDays truncates, so a time 20 hours ago gives 0 here.
		long diffDays = Math.abs(TimeUnit.MILLISECONDS.toDays(interval));

		if (diffDays == 0) {
			Calendar cal = Calendar.getInstance();
			Calendar calCreatedAt = new GregorianCalendar();
			calCreatedAt.setTimeInMillis(createdAt);
			// A time under 24 hours ago but on another day of the month, such as 20 hours ago
			// yesterday, counts as one day.
			if (cal.get(Calendar.DATE) != calCreatedAt.get(Calendar.DATE))
				diffDays = 1;
		}
		// A month is taken as 30 days and a year as 12 such months, so diffYears becomes 1 only
		// from 360 days.
		long diffMonths = diffDays / 30;
		long diffYears = diffMonths / 12;

		Calendar cal = new GregorianCalendar();
		int currentWeek = cal.get(Calendar.WEEK_OF_YEAR);
		cal.setTimeInMillis(createdAt);
		int createdAtWeek = cal.get(Calendar.WEEK_OF_YEAR);
		// Weeks differ when their week-of-year numbers differ, even for times only a day apart
		// across a week boundary.
		long diffWeek = Math.abs(currentWeek - createdAtWeek);

		// Order decides the format: over a year gives a full date; another month or week gives
		// month and day; the same day gives time only; the same week gives the weekday.
		if (diffYears > 0)
			return DateFormatUtils.format(createdAt, "MMM dd, yyyy HH:mm");
		else if (diffMonths > 0 || diffWeek > 0)
			return DateFormatUtils.format(createdAt, "MMM dd, HH:mm");
		else if (diffDays == 0) {
			return DateFormatUtils.format(createdAt, "HH:mm");
		} else if (diffWeek == 0)
			return DateFormatUtils.format(createdAt, "EEEE, HH:mm");
		else
			return DateFormatUtils.format(createdAt, "MMM dd, yyyy HH:mm");
	}

	public static String getWaitTime(Context context, long createdAt) {
		long now = System.currentTimeMillis();
		// The remainder is ten minutes minus elapsed time. For example, 3 min 20 s elapsed leaves
		// 400000 ms, so min is 6 and secs is (400000 - 360000) / 1000 = 40.
		long remain = (10 * 60 * 1000) - (now - createdAt);
		long min = ((remain / (1000 * 60)) % 60);
		long secs = (remain - min * 1000 * 60) / 1000;
		return min + " " + context.getString(R.string.min) + " " + secs + " " + context.getString(R.string.sec);
	}
}
