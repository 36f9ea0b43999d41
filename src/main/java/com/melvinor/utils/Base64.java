package com.melvinor.utils;

/**
 * Hands on to android.util.Base64; flags are android.util.Base64's (0 DEFAULT, 2 NO_WRAP).
 */
public class Base64 {

	public static byte[] encode(byte[] input, int flags) {
		// DEFAULT (0) wraps lines and ends with a newline; NO_WRAP (2) gives one line.
		return android.util.Base64.encode(input, flags);
	}

	public static byte[] decode(String str, int flags) {
		// Bad Base64 input throws IllegalArgumentException.
		return android.util.Base64.decode(str, flags);
	}
}
