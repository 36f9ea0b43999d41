package com.melvinor.ui.services;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.ui.android.BaseActivity;
import com.melvinor.ui.utils.FontUtils;

/**
 * Shows how to turn the app on in the accessibility settings, then opens them. The service named
 * by extra "service_name" is left for PopsAccessibilityService to start once access is granted,
 * after which it returns to the settings screen (caller 0).
 */
public class LoginAccessibility extends BaseActivity {

	public static final String EXTRA_SERVICE_NAME = "service_name";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isInitialized()) {
			setContentView(R.layout.accessibility_service_login_ics);

			((TextView) findViewById(R.id.tricky_acc_title)).setTypeface(FontUtils.getFont(this, FontUtils.Font.BLACK_ITALIC));

			TextView go = (TextView) findViewById(R.id.go);
			go.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
			go.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openAccessibilitySettings();
				}
			});
		}
	}

	private void openAccessibilitySettings() {
		String serviceName = getIntent().getStringExtra(EXTRA_SERVICE_NAME);
		// These prefs are what PopsAccessibilityService reads once access is granted. Caller 0
		// sends it back to the settings screen, and the caller data repeats the service name.
		Pref.setPrefString("activate_service_name", serviceName);
		Pref.setPrefInt("activation_caller", 0);
		Pref.setPrefString("activation_caller_data", serviceName);

		// If the settings screen can't be opened, the error is only logged. The prefs stay written
		// and this screen still closes.
		try {
			startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
		} catch (Exception e) {
			Logger.l(e);
		}
		finish();
	}
}
