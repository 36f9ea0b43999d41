// Stand-in for the BugSense crash reporter: no reporting service here, so starting a session does nothing.
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

	/**
	 * Empty here; the BugSense handler itself installs a crash handler and starts a session.
	 */
	public static void initAndStartSession(Context context, String apiKey) {
	}
}
