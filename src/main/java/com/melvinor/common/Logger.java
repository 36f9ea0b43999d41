/*
 * Static logger that writes to the Android log under the "pops" tag, gated by an enabled flag and
 * a severity ceiling, splitting long messages into 130-character pieces and printing exception
 * stack traces line by line.
 */
package com.melvinor.common;

import android.util.Log;

public class Logger {
	public static final String TAG = "pops";
	private static boolean mEnabled = false;
	private static int mSeverity;

	public static void setEnabled(boolean enable) {
		mEnabled = enable;
	}
	
	public static boolean isEnabled() {
		return mEnabled;
	}
	
	public static void setSeverity(int severity) {
		mSeverity = severity;
	}
	
	// For larger texts use sub string loop  
	public static void l(String activityName, int severity, String message) {
		// Logs only when severity is at most mSeverity; mSeverity starts at 0, so the shorter
		// forms, which pass 0, print once logging is enabled.
		if (!mEnabled  || severity > mSeverity || message == null) {
			return;
		}		
		String logTag = TAG;
		if (activityName != null) {
			logTag += "-" + activityName;
		}
		int start = 0;
		// A 300-character message prints as three lines covering 0-130, 130-260 and 260-300; an
		// empty message prints nothing.
		while (start < message.length()) {
			int end = start + 130;
			if (end >= message.length()) {
				end = message.length();
			}
			Log.i(logTag, message.substring(start, end));
			start += 130;
		}
	}

	public static void l(int severity, String message) {
		Logger.l(null, severity, message);
	}

	public static void l(String message) {
		Logger.l(0, message);
	}

	public static void l(Exception e) {
		if (!mEnabled) {
			return;
		}
		Logger.l(e.toString());
		StackTraceElement[] elements = e.getStackTrace();
		if (elements != null) {
			for (StackTraceElement element : elements) {
				if (element != null) {
					Logger.l(element.toString());
				}
			}
		}
	}
}
