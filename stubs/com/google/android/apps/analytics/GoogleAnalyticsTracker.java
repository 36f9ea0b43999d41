// Stand-in for the Google Analytics v1 tracker: nothing is sent; hits are kept in memory for tests to read.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static GoogleAnalyticsTracker sInstance;

	private final List<String> mQueued = new ArrayList<String>();
	private final List<String> mDispatched = new ArrayList<String>();
	private String mAccountId;
	private String mReferrer;
	private boolean mDebug;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (sInstance == null)
			sInstance = new GoogleAnalyticsTracker();
		return sInstance;
	}

	public void setDebug(boolean debug) {
		mDebug = debug;
	}

	public synchronized void startNewSession(String accountId, int dispatchPeriod, Context context) {
		mAccountId = accountId;
	}

	public synchronized boolean setReferrer(String referrer) {
		mReferrer = referrer;
		return true;
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		mQueued.add("event:" + category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized void trackPageView(String page) {
		mQueued.add("page:" + page);
	}

	public synchronized boolean setCustomVar(int index, String name, String value, int scope) {
		mQueued.add("var:" + index + "/" + name + "/" + value + "/" + scope);
		return true;
	}

	/** Moves the queued hits to the dispatched list; false when there was nothing to send. */
	public synchronized boolean dispatch() {
		if (mQueued.isEmpty())
			return false;
		mDispatched.addAll(mQueued);
		mQueued.clear();
		return true;
	}

	public synchronized void stopSession() {
		mAccountId = null;
	}

	// for tests
	public synchronized List<String> getQueuedHits() {
		return new ArrayList<String>(mQueued);
	}

	public synchronized List<String> getDispatchedHits() {
		return new ArrayList<String>(mDispatched);
	}

	public synchronized String getAccountId() {
		return mAccountId;
	}

	public synchronized String getReferrer() {
		return mReferrer;
	}

	public boolean isDebug() {
		return mDebug;
	}
}
