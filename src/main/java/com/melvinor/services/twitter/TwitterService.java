package com.melvinor.services.twitter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.melvinor.PopsApp;
import com.melvinor.common.Logger;
import com.melvinor.common.data.PopMessage;
import com.melvinor.services.PopServiceImpl;
import com.melvinor.utils.AppsUtils;

/**
 * Plugs Twitter into the service framework. Messages come from the Twitter app's notifications
 * (TwitterAccService hands them over as a Bundle); the Twitter alarm passes null.
 */
public class TwitterService extends PopServiceImpl
{
    public static final String NAME = "twitter";

    private boolean mStarted;

    public TwitterService(Context context, int index)
    {
        super(context, index);
    }

    /**
     * data is null (alarm, nothing to fetch) or a Bundle with "message" or "mention" plus
     * "notification_sender" and "notification_text", which becomes a pop message; an "update"
     * carries no message.
     */
    @Override
    public void processIncomingMessage(Object data)
    {
        // A disabled service, the alarm's null or any non-Bundle data: nothing to do.
        if (!isEnabled() || !(data instanceof Bundle))
        {
            return;
        }
        Bundle bundle = (Bundle)data;
        // A missing key reads false, so a bundle with neither flag, such as an update, adds no
        // message.
        if (bundle.getBoolean("message") || bundle.getBoolean("mention"))
        {
            PopMessage msg = new PopMessage(getIndex());
            // A missing sender or text key leaves that field null.
            msg.setSenderName(bundle.getString("notification_sender"));
            msg.setText(bundle.getString("notification_text"));
            // The time of arrival here; no time from the bundle is read.
            msg.setTime(System.currentTimeMillis());
            Logger.l("twitter message from " + msg.getSenderName());
            ((PopsApp)getContext().getApplicationContext()).addMessage(msg);
        }
    }

    @Override
    protected void startManager(Context context)
    {
        // Only a flag: nothing is registered or started, since messages arrive through
        // processIncomingMessage.
        mStarted = true;
    }

    @Override
    protected void stopManager()
    {
        mStarted = false;
    }

    @Override
    protected boolean isStarted()
    {
        return mStarted;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getFriendlyName()
    {
        return "Twitter";
    }

    @Override
    public boolean isInitialized()
    {
        // Like Facebook: initialized once an account was saved by the login screen.
        return !TextUtils.isEmpty(getAccount());
    }

    @Override
    public String[] getPackagesNames()
    {
        return new String[]{"com.twitter.android"};
    }

    @Override
    public Intent getOpenMessageIntent(Context context, PopMessage msg)
    {
        Intent intent = null;
        if (AppsUtils.isAppExists(context, "com.twitter.android"))
        {
            // The launch intent can be null even for an installed app, for example one without a
            // launcher activity; the mobile site is then opened.
            intent = context.getPackageManager().getLaunchIntentForPackage("com.twitter.android");
        }
        if (intent == null)
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mobile.twitter.com/"));
        }
        return intent;
    }

    @Override
    public void reply(PopMessage originalMessage, String reply, String webLinkHash, int notificationId)
    {
        // TODO: not implemented yet
    }
}
