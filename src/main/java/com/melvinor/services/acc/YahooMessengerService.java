/*
 * Fills a Yahoo Messenger message with the same first-colon split as the mail service; only the
 * fallback string differs.
 */
package com.melvinor.services.acc;

import android.content.Context;

import com.melvinor.app.R;
import com.melvinor.common.data.PopMessage;

public class YahooMessengerService extends AccessibilityPopService
{

	public static final String NAME = "yahoomessenger";
	public static final String PACKAGE_NAME = "com.yahoo.mobile.client.android.im";

	public YahooMessengerService(Context context, int index)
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
		return "Messenger";
	}

	@Override
	public String[] getPackagesNames()
	{
		return new String[] { PACKAGE_NAME };
	}

	@Override
	protected void fillMessageFromNotification(String notificationText, PopMessage message)
	{
		int cutIndex = notificationText.indexOf(':');
		if (-1 != cutIndex)
		{
			// The sender is not trimmed, so a space before the colon stays in the name; the body
			// after the colon is trimmed.
			message.setSenderName(notificationText.substring(0, cutIndex));
			message.setText(notificationText.substring(cutIndex + 1).trim());
		}
		else
		{
			// Without a colon the body is the generic new-message string naming "Messenger".
			message.setSenderName("Yahoo");
			message.setText(getContext().getString(R.string.new_app_message).replace("[app_name]", getFriendlyName()));
		}
	}
}
