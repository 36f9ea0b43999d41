/*
 * Fills a WeChat message from notification text, logging the raw text first.
 */
package com.melvinor.services.acc;

import android.content.Context;

import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.common.data.PopMessage;

public class WeChatService extends AccessibilityPopService
{
	public static final String NAME = "wechat";
	public static final String PACKAGE_NAME = "com.tencent.mm";

	public WeChatService(Context context, int index)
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
		return "WeChat";
	}

	@Override
	public String[] getPackagesNames()
	{
		return new String[] { PACKAGE_NAME };
	}

	@Override
	protected void fillMessageFromNotification(String notificationText, PopMessage message)
	{
		Logger.l(notificationText);

		int startIndex = notificationText.indexOf(':');
		// Text before the first colon, trimmed, is the sender and the trimmed rest is the body;
		// e.g. "Li: hello" gives "Li" and "hello".
		if (-1 != startIndex)
		{
			message.setSenderName(notificationText.substring(0, startIndex).trim());
			message.setText(notificationText.substring(startIndex + 1).trim());
		}
		else
		{
			// Without a colon the sender is left untouched and the body is the generic new-message
			// string with [app_name] replaced by "WeChat".
			message.setText(getContext().getString(R.string.new_app_message).replace("[app_name]", getFriendlyName()));
		}
	}
}
