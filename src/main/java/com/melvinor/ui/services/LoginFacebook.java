/*
 * Runs the Facebook login screen. The button logs in through FacebookActivity's login and then
 * requests the "me" graph object asynchronously. If the accessibility grant flag is set, a
 * readable user object activates, starts and saves the Facebook service at once. Otherwise the
 * object is stored as JSON and the accessibility login is opened. Errors handled by the base class
 * close the screen, while a missing user object only shows a toast and leaves the screen open.
 */
package com.melvinor.ui.services;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.services.facebook.FacebookActivator;
import com.melvinor.services.facebook.FacebookService;
import com.melvinor.ui.android.FacebookActivity;
import com.melvinor.ui.utils.FontUtils;

import org.json.JSONObject;

/**
 * Turns Facebook pops on: log in, read the user's details and activate the Facebook service with
 * them. Without the accessibility grant the details wait in "activate_fb_json" and the
 * accessibility login follows; PopsAccessibilityService activates the service when it connects.
 */
public class LoginFacebook extends FacebookActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isInitialized()) {
			setContentView(R.layout.service_login);

			((TextView) findViewById(R.id.title)).setTypeface(FontUtils.getFont(this, FontUtils.Font.BLACK_ITALIC));

			findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					login(new Runnable() {
						@Override
						public void run() {
							fetchUserDetails();
						}
					});
				}
			});
		}
	}

	@Override
	protected void onErrorHandled() {
		finish();
	}

	private void fetchUserDetails() {
		Request request = new Request(Session.getActiveSession(), "me", null, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				JSONObject user = null;
				try {
					// Any failure reading the response, such as a missing graph object, is logged
					// and leaves user null.
					user = response.getGraphObject().getInnerJSONObject();
				} catch (Exception e) {
					Logger.l(e);
				}
				if (user == null) {
					Toast.makeText(LoginFacebook.this, R.string.facebook_error, Toast.LENGTH_LONG).show();
				} else {
					onUserDetails(user);
				}
			}
		});
		// The request runs off the main thread, and its result comes back in onCompleted.
		new RequestAsyncTask(request).execute();
	}

	private void onUserDetails(JSONObject user) {
		if (Pref.getPrefBoolean("accessibility_granted_2")) {
			FacebookService service = new FacebookActivator(user).activate(getApplicationContext());
			trackEvent("settings", "service-enable", service.getName(), null);
			service.start(getApplicationContext());
			service.save(getApplicationContext());
		} else {
			Pref.setPrefString("activate_fb_json", user.toString());
			startActivity(new Intent(this, LoginAccessibility.class));
		}
		// Both branches close this screen, so going back from the accessibility login does not
		// return here.
		finish();
	}
}
