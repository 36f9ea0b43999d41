package com.melvinor.ui.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.melvinor.PopsApp;
import com.melvinor.common.stats.GoogleStatsProvider;

/**
 * Base of the app's screens: makes sure the app is initialized before a screen builds its views,
 * keeps the paused state and hands tracked events to the stats provider.
 */
public class BaseActivity extends FragmentActivity {

	private boolean mInitialized;
	private boolean mPaused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A screen can be the first thing started in the process (notification, push), before the
		// app's delayed init has run.
		PopsApp app = (PopsApp) getApplication();
		// init() runs before the flag is read. Subclasses check isInitialized() after
		// super.onCreate and build no views when it is false.
		app.init();
		mInitialized = app.isInitialized();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPaused = true;
	}

	public boolean isInitialized() {
		return mInitialized;
	}

	public boolean isPaused() {
		return mPaused;
	}

	/**
	 * value is not sent; the stats provider takes category, action and label.
	 */
	public void trackEvent(String category, String action, String label, Long value) {
		GoogleStatsProvider.getInstance(this).trackEvent(category, action, label);
	}

	/**
	 * Back to the catalogue: the main screen on top, the screens above it closed.
	 */
	protected void onAllPops() {
		Intent intent = new Intent(this, MainActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, a running MainActivity is brought back and gets the
		// intent in onNewIntent instead of being created again.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
