/*
 * Shows the splash layout and, two seconds later, replaces itself with the first-time guide.
 */
package com.melvinor.ui.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.melvinor.app.R;

/**
 * First run only (MainActivity starts it): the splash, then the first-time guide.
 */
public class SplashActivity extends BaseActivity {

	private static final long SPLASH_TIME = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isInitialized()) {
			setContentView(R.layout.activity_splash);

			// The Handler belongs to the thread running onCreate, so the runnable runs there after
			// SPLASH_TIME milliseconds.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(SplashActivity.this, FirstTimeGuideActivity.class);
					startActivity(intent);
					finish();
					// Passing 0 for both animations switches to the guide with no transition.
					overridePendingTransition(0, 0);
				}
			}, SPLASH_TIME);
		}
	}
}
