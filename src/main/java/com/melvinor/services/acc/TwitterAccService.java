/*
 * Turns Twitter notification text into a Bundle for the app's "twitter" service, and does nothing
 * while that service is disabled. The text's prefix picks the kind: direct messages and mentions
 * are parsed into sender and text, and anything else becomes a bare update flag. Each Bundle goes
 * to the service's own processIncomingMessage on a newly started thread, so the caller returns
 * before the service handles it.
 */
package com.melvinor.services.acc;

import android.content.Context;
import android.os.Bundle;

import com.melvinor.PopsApp;
import com.melvinor.common.Logger;
import com.melvinor.common.data.PopMessage;
import com.melvinor.services.twitter.TwitterService;

public class TwitterAccService extends AccessibilityPopService
{
	public static final String NAME = "twitter_acc";
	public static final String PACKAGE_NAME = "com.twitter.android";

	public TwitterAccService(Context context, int index)
	{
		super(context, index);
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public String getFriendlyName()
	{
		return "TwitterAcc";
	}

	@Override
	public String[] getPackagesNames()
	{
		return new String[] { PACKAGE_NAME };
	}

	@Override
	protected void fillMessageFromNotification(String notificationText, PopMessage message)
	{
		// not used because we're overriding processIncomingMessage
	}

	@Override
	public void processIncomingMessage(Object data)
	{
		// The service is looked up by the key "twitter" on every call, so its enabled state is
		// read fresh each time.
		PopsApp app = (PopsApp) mContext.getApplicationContext();
		TwitterService twitterService = (TwitterService) app.getServiceManager().getService("twitter");
		if (!twitterService.isEnabled())
		{
			Logger.l("twitter service not enabled");
			return;
		}

		String notificationText = (String) data;
		Logger.l("twitter notification: " + notificationText);

		// direct messages and mentions carry "@sender: text"
		if (notificationText.startsWith("Message from") || notificationText.startsWith("New direct messages"))
		{
			// When the text has no '@', or no ':' after it, parsing yields null and the
			// notification is dropped rather than sent as an update.
			PopMessage message = buildMessageFromNotification(notificationText, twitterService.getIndex());
			if (message != null)
			{
				// Only the sender and text travel in the Bundle; the parsed time and service index
				// stay in the discarded PopMessage.
				Bundle msg = new Bundle();
				msg.putBoolean("message", true);
				msg.putString("notification_sender", message.getSenderName());
				msg.putString("notification_text", message.getText());
				handleNotificationByTwitterService(msg, twitterService);
			}
		}
		else if (notificationText.startsWith("Mentioned by"))
		{
			PopMessage message = buildMessageFromNotification(notificationText, twitterService.getIndex());
			if (message != null)
			{
				Bundle msg = new Bundle();
				msg.putBoolean("mention", true);
				msg.putString("notification_sender", message.getSenderName());
				msg.putString("notification_text", message.getText());
				handleNotificationByTwitterService(msg, twitterService);
			}
		}
		else
		// the notification is something else, treat it as an update
		{
			Bundle msg = new Bundle();
			msg.putBoolean("update", true);
			handleNotificationByTwitterService(msg, twitterService);
		}
	}

	private PopMessage buildMessageFromNotification(String notificationText, int serviceIndex)
	{

		PopMessage retVal = null;

		int senderStartIndex = notificationText.indexOf('@');
		if (-1 != senderStartIndex)
		{
			int senderEndIndex = notificationText.indexOf(':', senderStartIndex);
			if (-1 != senderEndIndex)
			{
				retVal = new PopMessage(serviceIndex);
				retVal.setSenderName(notificationText.substring(senderStartIndex + 1, senderEndIndex));
				retVal.setText(notificationText.substring(senderEndIndex + 1).trim());
				retVal.setTime(System.currentTimeMillis());
			}
		}

		return retVal;
	}

	private void handleNotificationByTwitterService(Bundle msg, TwitterService twitterService)
	{
		HandleNotificationThread handleNotification = new HandleNotificationThread(msg, twitterService);
		handleNotification.start();
	}
	
	/**
	 * Carries one Bundle to the Twitter service on its own thread; separate notifications run on
	 * separate threads with no ordering between them.
	 */
	private class HandleNotificationThread extends Thread
	{
		
		private Bundle mExtra;
		private TwitterService mService;
		public HandleNotificationThread(Bundle extra, TwitterService service)
		{
			mExtra = extra;
			mService = service;
		}
		
		@Override
		public void run()
		{
			mService.processIncomingMessage(mExtra);
		}
		
	}
}
