/*
 * Runs the Twitter login screen. The button takes the account name registered for the Twitter
 * app's account type and sets it on the "twitter" service, which is then tracked, started and
 * saved. If the accessibility grant flag is not set, it then opens LoginAccessibility with the
 * service's name. The screen closes in both cases.
 */
package com.melvinor.ui.services;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvinor.PopsApp;
import com.melvinor.app.R;
import com.melvinor.common.Pref;
import com.melvinor.services.PopServiceImpl;
import com.melvinor.ui.android.BaseActivity;
import com.melvinor.ui.utils.FontUtils;
import com.melvinor.utils.AccountUtils;

/**
 * Turns Twitter pops on: the Twitter service is started and saved with the Twitter app's account.
 * Its messages come from the Twitter app's notifications, so without the accessibility grant the
 * accessibility login follows.
 */
public class LoginTwitter extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isInitialized()) {
			setContentView(R.layout.twitter_login);

			((TextView) findViewById(R.id.title)).setTypeface(FontUtils.getFont(this, FontUtils.Font.BLACK_ITALIC));

			TextView login = (TextView) findViewById(R.id.login_button);
			login.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
			login.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					enableService();
				}
			});
		}
	}

	private void enableService() {
		PopsApp app = (PopsApp) getApplication();
		PopServiceImpl service = (PopServiceImpl) app.getServiceManager().getService("twitter");
		service.setAccount(AccountUtils.getAccountName(this, "com.twitter.android.auth.login"));
		trackEvent("settings", "service-enable", service.getName(), null);
		service.start(getApplicationContext());
		// Start and save come before the grant check, so the service is on even if the user leaves
		// the accessibility step.
		service.save(getApplicationContext());

		if (!Pref.getPrefBoolean("accessibility_granted_2")) {
			Intent intent = new Intent(this, LoginAccessibility.class);
			// LoginAccessibility reads this as its service_name extra and stores it before opening
			// the settings.
			intent.putExtra(LoginAccessibility.EXTRA_SERVICE_NAME, service.getName());
			startActivity(intent);
		}
		finish();
	}
}
