package com.android.mms.util;

import android.content.Context;

/** The code of a package named com.android.mms on the test phone: its parser marks the text it is given. */
public class SmileyParser {
	private static SmileyParser sInstance;

	public static void init(Context context) {
		// The context is not used. getInstance() returns null until init has run.
		sInstance = new SmileyParser();
	}

	public static SmileyParser getInstance() {
		return sInstance;
	}

	public CharSequence addSmileySpans(CharSequence text) {
		// The prefix shows that text went through this parser; for example, "hi" comes back as
		// "[parsed] hi".
		return "[parsed] " + text;
	}
}
