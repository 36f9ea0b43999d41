/*
 * Plugs Gmail into the pop service framework: it keeps an OAuth token, saved in preferences under
 * "token", and runs a GmailManager between startManager and stopManager. The manager gets the
 * token at start, plus a listener that stores each refreshed token and saves it.
 * processIncomingMessage forwards to the manager as an inbox check, and getOpenMessageIntent
 * builds an intent that opens the Gmail app's conversation list for the configured account.
 */
package com.melvinor.services.gmail;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.melvinor.common.Logger;
import com.melvinor.common.data.PopMessage;
import com.melvinor.services.PopServiceImpl;

public class GmailService extends PopServiceImpl
{
	private GmailManager mGmailManager;
	private String mToken;

	public static final String NAME = "gmail";

	public GmailService(Context context, int index)
	{
		super(context, index);
	}

	public void updateAuthToken(String token)
	{
		// Changes only this service's copy; a GmailManager that is already running keeps the token
		// it was built with until its own refresh.
		mToken = token;
	}
	
	public void invalidate()
	{
		final AccountManager manager = AccountManager.get(getContext());
		// Drops the cached token from AccountManager without requesting a new one.
		manager.invalidateAuthToken ("com.google", mToken);
	}
	
	@Override
	public void processIncomingMessage(Object data)
	{
		// data is not read; the call only asks a running manager to check the inbox again.
		if (null != mGmailManager)
		{
			Logger.l("Accessibility check Gmail inbox");
			mGmailManager.triggerNotificationCheck();
		}
	}	
	
	@Override
	protected void startManager(Context context)
	{
		mGmailManager = new GmailManager(context, getIndex(), mToken, new GmailManager.OnAuthTokenUpdateListener()
		{
			@Override
			public void onAuthTokenUpdate(String token)
			{
				// Keeps the refreshed token here and persists it, so loadFromPref restores it
				// later.
				mToken = token;
				save(getContext());
			}
		});
	}
	
	@Override
	protected void stopManager()
	{
		if (null != mGmailManager)
			mGmailManager.stop();
		
		mGmailManager = null;
	}

	@Override
	protected boolean isStarted()
	{
		return mGmailManager != null;
	}
	
	@Override
	public String getName()
	{
		return GmailService.NAME;
	}

	@Override
	public String getFriendlyName()
	{
		return "Gmail";
	}

	@Override
	public boolean isInitialized()
	{
		// Initialized means an account name is set; the token is not checked.
		return !TextUtils.isEmpty(getAccount()); 
	}

	@Override
	public String[] getPackagesNames()
	{
		return new String[] { "com.google.android.gm" };
	}

	@Override
	public Intent getOpenMessageIntent(final Context context, final PopMessage msg)
	{
		Intent intent = new Intent("android.intent.action.PROVIDER_CHANGED");	
		
		// Before API 14 the account goes in as an intent category with the unread URI. Later
		// versions put the account in the URI path with a gmail-ls MIME type, and start a new task
		// that clears the old one.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
			intent.addCategory(getAccount());
			
			intent.setData(Uri.parse("content://gmail-ls/unread/^i"));
			
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
			intent.setClassName("com.google.android.gm", "com.google.android.gm.ConversationListActivity");
		}
		else
		{
			intent.setDataAndType(Uri.parse("content://gmail-ls/account/" + getAccount() + "/label/^i"), "application/gmail-ls");
			
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	
			intent.setClassName("com.google.android.gm", "com.google.android.gm.ConversationListActivityGmail");
		}
		
		return intent;
	}
	
	@Override
	public void markAsRead(PopMessage msg)
	{
		Logger.l("Gmail markAsRead");
	}

	@Override
	public void reply(PopMessage originalMessage, String text, String webPopLink, int popId)
	{
	}

	@Override
	protected boolean isInitiallyEnabled()
	{
		return false;
	}

	@Override
	protected void saveToPref(SharedPreferences.Editor editor)
	{
		super.saveToPref(editor);
		
		editor.putString("token", mToken);
	}

	@Override
	protected void loadFromPref(SharedPreferences pref)
	{
		super.loadFromPref(pref);
		
		// A missing token loads as null; saveToPref writes it back under the same "token" key.
		mToken = pref.getString("token", null);
	}
}
