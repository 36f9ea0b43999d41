/*
 * Fills a Yahoo Mail message from notification text, split at the first colon when there is one.
 */
package com.melvinor.services.acc;

import android.content.Context;

import com.melvinor.app.R;
import com.melvinor.common.data.PopMessage;

public class YahooMailService extends AccessibilityPopService
{
	public static final String NAME = "yahoomail";
	public static final String PACKAGE_NAME = "com.yahoo.mobile.client.android.mail";

	public YahooMailService(Context context, int index)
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
		return "Yahoo Mail";
	}

	@Override
	public String[] getPackagesNames()
	{
		return new String[] { PACKAGE_NAME };
	}

	@Override
	protected void fillMessageFromNotification(String notificationText, PopMessage message)
	{
		// S - name : text
		// New Mail - 4 from <sender>
		int cutIndex = notificationText.indexOf(':');
		if (-1 != cutIndex)
		{
			// Only the text is trimmed, so "S - Ann : hi" gives sender "S - Ann " with its
			// trailing space and text "hi".
			message.setSenderName(notificationText.substring(0 , cutIndex));
			message.setText(notificationText.substring(cutIndex + 1).trim());
		}
		else
		{
			// Without a colon the sender is fixed and the body is the new-mail string naming
			// "Yahoo Mail".
			message.setSenderName("Yahoo");
			message.setText(getContext().getString(R.string.new_app_mail).replace("[app_name]", getFriendlyName()));
		}
	}
}
