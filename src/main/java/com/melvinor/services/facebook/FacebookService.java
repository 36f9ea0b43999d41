/*
 * Connects the app's service framework to a FacebookManager. The start and stop hooks create and
 * discard the manager, and incoming data is forwarded to it while it exists. It also builds the
 * intent that opens a message and saves a user id along with the base preferences.
 */
package com.melvinor.services.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.melvinor.PopsApp;
import com.melvinor.common.data.PopMessage;
import com.melvinor.common.services.PopService;
import com.melvinor.services.PopServiceImpl;
import com.melvinor.utils.AppsUtils;

public class FacebookService extends PopServiceImpl
{
    public static final String NAME = "facebook";
    
    private FacebookManager mFBManager;
    
    private long mUserId;
    
    public FacebookService(Context context, int index)
    {
        super(context, index);
    }

    @Override
    public void processIncomingMessage(Object data)
    {
        // Data that arrives while no manager exists is dropped.
        if (mFBManager!=null)
        {
            mFBManager.checkForUpdates(data);
        }
    }
    
    public void setUserId(long userId)
    {
        mUserId = userId;
    }
    
    @Override
    protected void startManager(Context context)
    {
        // A fresh manager is created on every start, so it rebuilds its baseline and snapshot from
        // scratch.
        mFBManager = new FacebookManager(context, getIndex());
    }

    @Override
    protected void stopManager()
    {
        if (mFBManager!=null)
        {
            mFBManager.stop();
        }
        
        // Cleared after stop() so isStarted turns false and processIncomingMessage ignores further
        // data.
        mFBManager = null;
    }

    @Override
    protected boolean isStarted()
    {
        return mFBManager!=null;
    }
    
    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getFriendlyName()
    {
        return "Facebook";
    }

    @Override
    public boolean isInitialized()
    {
        // Counts as initialized only once an account string has been set.
        return !TextUtils.isEmpty(getAccount());
    }

    @Override
    public String[] getPackagesNames()
    {
        // getOpenMessageIntent checks each of these packages separately, in this order.
        return new String[]{"com.facebook.katana", "com.facebook.orca"};
    }

    @Override
    public Intent getOpenMessageIntent(Context context, PopMessage msg)
    {
        Intent intent = null;
        
        // When the second package is installed and the message is TYPE_MESSAGE, the intent is
        // delegated to the service registered under that package name; a null result falls through
        // to the code below.
        if (AppsUtils.isAppExists(context, "com.facebook.orca"))
        {
            FacebookMessageData data = (FacebookMessageData)msg.getData();
            if (data.getMessageType()==FacebookMessageData.TYPE_MESSAGE)
            {
                PopsApp app = (PopsApp)context.getApplicationContext();
                PopService fbMessenger = app.getServiceManager().getService("com.facebook.orca");
                if (fbMessenger!=null)
                {
                    intent = fbMessenger.getOpenMessageIntent(context, msg);
                }
            }
        }

        // With the first package installed, a facebook: URI chosen by message type is sent to a
        // named activity in that package. An unknown type such as -1 leaves the URI unset but
        // still sets the class.
        if (intent == null)
        {
            intent = new Intent(Intent.ACTION_VIEW);
            if (AppsUtils.isAppExists(context, "com.facebook.katana"))
            {
                FacebookMessageData data = (FacebookMessageData)msg.getData();
                switch (data.getMessageType())
                {
                    case FacebookMessageData.TYPE_MESSAGE:
                        intent.setData(Uri.parse("facebook:/inbox"));
                        break;
                    case FacebookMessageData.TYPE_NOTIFICATION:
                        intent.setData(Uri.parse("facebook:/notifications"));
                        break;
                    case FacebookMessageData.TYPE_FRIEND_REQUEST:
                        intent.setData(Uri.parse("facebook:/notifications"));
                        break;
                }
                
                intent.setClassName("com.facebook.katana", "com.facebook.katana.IntentUriHandler");
            }
            else
            {
                // Replaces the intent created above with one that opens a web address.
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://touch.facebook.com/?w2m#/messages/"));
            }
        }
        
        return intent;
    }

    @Override
    public void markAsRead(PopMessage msg)
    {
        // TODO: not implemented yet
    }

    @Override
    public void reply(PopMessage originalMessage, String reply, String webLinkHash, int notificationId)
    {
        // TODO: not implemented yet
    }

    @Override
    protected boolean isInitiallyEnabled()
    {
        // The service starts disabled until it is turned on.
        return false;
    }

    protected void saveToPref(SharedPreferences.Editor editor)
    {
        super.saveToPref(editor);
        
        // Saved next to the base fields; loadFromPref reads it back with -1 as the default when no
        // value was stored.
        editor.putLong("user_id", mUserId);
    }

    protected void loadFromPref(SharedPreferences pref)
    {
        super.loadFromPref(pref);
        
        mUserId = pref.getLong("user_id", -1);
    }
}
