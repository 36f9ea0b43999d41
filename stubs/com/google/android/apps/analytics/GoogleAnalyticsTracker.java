// Stand-in for the Google Analytics v1 tracker: a plain tracker that sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	public void setDebug(boolean debug) {
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
	}

	public boolean setReferrer(String referrer) {
		return true;
	}

	/**
	 * Nothing is recorded here, while the Analytics tracker queues the event for dispatch.
	 */
	public void trackEvent(String category, String action, String label, int value) {
	}

	public void trackPageView(String page) {
	}

	public boolean setCustomVar(int index, String name, String value, int scope) {
		return true;
	}

	/** Nothing is sent: false, as when there is nothing to dispatch. */
	public boolean dispatch() {
		return false;
	}

	public void stopSession() {
	}
}
