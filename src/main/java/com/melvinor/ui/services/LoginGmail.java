/*
 * Runs the Gmail login screen. The button reads the device's Google accounts and logs in at once
 * when there is exactly one, or lets the user pick from a dialog when there are several. A
 * progress dialog covers the AccountManager token request for the mail OAuth2 scope. A non-empty
 * token sets the account and token on the Gmail service, which is then tracked, started and saved
 * before the screen closes. No accounts, or no token, shows an error toast and keeps the screen
 * open.
 */
package com.melvinor.ui.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melvinor.PopsApp;
import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.services.gmail.GmailService;
import com.melvinor.ui.android.BaseActivity;
import com.melvinor.ui.utils.FontUtils;
import com.melvinor.utils.AccountUtils;

import java.util.ArrayList;

/**
 * Turns Gmail pops on: a Google account of the device (picked when there are several) gives the
 * mail token, and the Gmail service is started and saved with them.
 */
public class LoginGmail extends BaseActivity {

	/**
	 * Progress dialog of the latest token request. It is shown in login and dismissed when the
	 * token arrives or the activity pauses.
	 */
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isInitialized()) {
			setContentView(R.layout.activity_login);

			((TextView) findViewById(R.id.title)).setTypeface(FontUtils.getFont(this, FontUtils.Font.BLACK_ITALIC));

			TextView login = (TextView) findViewById(R.id.login_button);
			login.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
			login.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLogin();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The field is null until the first login, so pausing before any login skips the dismiss.
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	private void onLogin() {
		final ArrayList<String> accounts = AccountUtils.getGoogleAccounts(this);
		if (accounts.isEmpty()) {
			Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
		} else if (accounts.size() == 1) {
			login(accounts.get(0));
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.login);
			// which is the row's index in the array built from accounts, so it maps back to the
			// same list entry.
			builder.setItems(accounts.toArray(new String[accounts.size()]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					login(accounts.get(which));
				}
			});
			builder.show();
		}
	}

	private void login(final String accountName) {
		mDialog = ProgressDialog.show(this, null, getString(R.string.get_account_info));
		AccountManager manager = AccountManager.get(this);
		// Passing the activity lets AccountManager show its own consent screen when the account
		// needs one. The null handler delivers the callback on the main thread.
		manager.getAuthToken(new Account(accountName, "com.google"), "oauth2:https://mail.google.com/", null, this,
				new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						String token = null;
						try {
							token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
						} catch (Exception e) {
							Logger.l(e);
						}
						// getResult throws when the request is cancelled or fails. The token then
						// stays null and the error toast shows.
						mDialog.dismiss();
						if (TextUtils.isEmpty(token)) {
							Toast.makeText(LoginGmail.this, R.string.error, Toast.LENGTH_LONG).show();
						} else {
							enableService(accountName, token);
						}
					}
				}, null);
	}

	private void enableService(String accountName, String token) {
		PopsApp app = (PopsApp) getApplication();
		GmailService service = (GmailService) app.getServiceManager().getService(GmailService.NAME);
		service.setAccount(accountName);
		service.updateAuthToken(token);
		trackEvent("settings", "service-enable", service.getName(), null);
		service.start(getApplicationContext());
		service.save(getApplicationContext());
		finish();
	}
}
