/*
 * Formats values for display: zero-padded numbers, 12-hour clock strings built on pad, and
 * relative "ago" labels from an epoch-millisecond timestamp. It also logs the current row of a
 * database cursor.
 */
package com.melvinor.utils;

import android.database.Cursor;

import com.melvinor.common.Logger;

public class StringUtils {

	/**
	 * Adds a leading zero below 10, so 7 gives "07" and 12 gives "12".
	 */
	public static String pad(int value) {
		return (value < 10 ? "0" + value : "" + value);
	}

	/**
	 * Expects hour 0–23; hour 0 maps to "12 AM", so (0, 5) gives "12:05 AM" and (13, 5) gives
	 * "01:05 PM".
	 */
	public static String getTimeStr(int hour, int minutes) {
		String timeStr = "";
		if (hour < 12) {
			timeStr = pad(hour == 0 ? 12 : hour) + ":" + pad(minutes) + " AM";
		} else {
			timeStr = pad(hour == 12 ? 12 : hour - 12) + ":" + pad(minutes) + " PM";
		}
		return timeStr;
	}

	public static String getMessageTimeString(long time) {
		String retVal = "";
		long delta = System.currentTimeMillis() - time;

		long deltaInSec = delta / 1000;

		// Each unit is derived separately from the total seconds, and the chain below reports the
		// largest one that applies.
		long days = deltaInSec / (60 * 60 * 24);

		// a month is approximated as four weeks
		int months = (int) (days / 7 / 4);

		long weeks = deltaInSec / (60 * 60 * 24 * 7);
		long years = deltaInSec / (60 * 60 * 24 * 365);

		// Hours and minutes count only the remainder within the current day, so 90 minutes ago
		// gives hours 1, minutes 30 and thus "1 hour ago".
		long daysPartial = deltaInSec - (days * 60 * 60 * 24);
		long hours = daysPartial / (60 * 60);
		long minutes = (daysPartial - (hours * 60 * 60)) / 60;

		if (1 == years) {
			retVal = "1 year ago";
		} else if (years > 1) {
			retVal = "" + years + " years ago";
		} else if (1 == weeks) {
			retVal = "1 week ago";
		} else if (1 == months) {
			retVal = "1 month ago";
		} else if (months > 1) {
			retVal = "" + months + " months ago";
		} else if (weeks > 0) {
			retVal = "" + weeks + " weeks ago";
		} else if (1 == days) {
			retVal = "1 day ago";
		} else if (days > 0) {
			retVal = "" + days + " days ago";
		} else if (1 == hours) {
			retVal = "1 hour ago";
		} else if (hours > 0) {
			retVal = "" + hours + " hours ago";
		} else if (1 == minutes) {
			retVal += "1 minute ago";
		} else if (minutes > 0) {
			retVal += "" + minutes + " minutes ago";
		} else {
			retVal = "just now";
		}

		return retVal;
	}

	/**
	 * Logs name=value for each column of the row the cursor is positioned on.
	 */
	public static void printCursor(Cursor cursor) {
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			Logger.l(cursor.getColumnName(i) + "=" + cursor.getString(i));
		}
	}

}
