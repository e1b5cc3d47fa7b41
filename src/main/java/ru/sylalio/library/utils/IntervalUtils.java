/*
 * Produces time-of-day labels in HH:MM form: a list of half-hour slot labels covering the next day
 * from the current slot, and ranges measured from now for two fixed phrases.
 */
package ru.sylalio.library.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class IntervalUtils {
	/**
	 * Thirty minutes in milliseconds (1,800,000).
	 */
	private static final long INTERVAL = 60000L * 30;

	public static String[] getIntervals() {
		List<String> list = new ArrayList<>();

		final Calendar start = Calendar.getInstance();
		long timeInMillis = start.getTimeInMillis();

		// 48 steps of 30 minutes span 24 hours, and each label is rounded down to its half hour,
		// so at 14:47 the list runs 14:30, 15:00, … ending at 14:00.
		for (int i = 0; i < 24 * 2; i++) {
			list.add(intervalToString(start));
			timeInMillis += INTERVAL;
			start.setTimeInMillis(timeInMillis);
		}

		return list.toArray(new String[list.size()]);
	}

	private static String intervalToString(Calendar calendar) {
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE) < 30 ? 0 : 30;

		return intToString(hour)
				+ ":"
				+ intToString(minute);
	}

	/**
	 * Zero-pads to two digits, e.g. 7 gives "07".
	 */
	private static String intToString(int val) {
		return val < 10
				? "0" + String.valueOf(val)
				: String.valueOf(val);
	}

	/**
	 * The two known phrases become a range from now; any other string is returned unchanged.
	 */
	public static String convertIntervalToHH_MM(String interval) {
		long CURRENT_TIME = new Date().getTime();
		Calendar now = Calendar.getInstance();
		String startHoursString = intToString(now.get(Calendar.HOUR_OF_DAY));
		String startMinutesString = intToString(now.get(Calendar.MINUTE));
		long nextTimeInMillis;

		switch (interval) {
			case "В течение 15 минут":
				nextTimeInMillis = 60000 * 15 + CURRENT_TIME;
				break;
			case "В течение часа":
				nextTimeInMillis = 60000 * 60 + CURRENT_TIME;
				break;
			default:
				nextTimeInMillis = CURRENT_TIME;
				break;
		}

		// The default case leaves the end equal to now, which selects the passthrough; e.g. at
		// 09:05 "В течение 15 минут" gives "09:05 - 09:20".
		if (CURRENT_TIME != nextTimeInMillis) {
			now.setTimeInMillis(nextTimeInMillis);
			String endHoursString = intToString(now.get(Calendar.HOUR_OF_DAY));
			String endMinutesString = intToString(now.get(Calendar.MINUTE));

			return startHoursString + ":" + startMinutesString + " - " + endHoursString + ":" + endMinutesString;
		} else {
			return interval;
		}
	}

}
