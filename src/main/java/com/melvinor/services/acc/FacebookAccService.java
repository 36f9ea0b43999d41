/*
 * Handles Facebook and Messenger notifications by replacing the base flow: it checks the separate
 * "facebook" service's enabled state, builds a message from "sender: text" notifications, and
 * hands a Bundle of flags to that FacebookService on a new thread. Messages it creates carry
 * FacebookMessageData of the message type, which makes getOpenMessageIntent prefer the Messenger
 * package. Notifications without a colon create no message here; the Facebook service only
 * receives the "messages" flag.
 */
package com.melvinor.services.acc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.melvinor.PopsApp;
import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.common.data.PopMessage;
import com.melvinor.services.facebook.FacebookMessageData;
import com.melvinor.services.facebook.FacebookService;
import com.melvinor.utils.AppsUtils;

public class FacebookAccService extends AccessibilityPopService {

    public static final String NAME = "facebook_acc";

    public static final String PACKAGE_NAME = "com.facebook.katana";

    public static final String MSG_PACKAGE_NAME = "com.facebook.orca";

    public FacebookAccService(Context context, int i_Index) {
        super(context, i_Index);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getFriendlyName() {
        return "FacebookAcc";
    }

    @Override
    public String[] getPackagesNames() {
        return new String[] { PACKAGE_NAME, MSG_PACKAGE_NAME };
    }

    @Override
    protected void fillMessageFromNotification(String text, PopMessage message) {
        // parsing is done in processIncomingMessage
    }
    
    @Override
    public void processIncomingMessage(Object data){
        PopsApp pa = (PopsApp) mContext.getApplicationContext();
        // Looked up by the name "facebook" and cast; its enabled state, not this service's, gates
        // processing.
        FacebookService fbPopService = (FacebookService) pa.getServiceManager().getService("facebook");
        
        if (!fbPopService.isEnabled()) {
            Logger.l("facebook service not enabled");
        } else {
            String fbText = (String) data;
            Logger.l("facebook notification: " + fbText);
            // Empty or null text becomes the generic new-message string, so the colon test below
            // still has a string to read.
            if ( TextUtils.isEmpty(fbText) ){
                fbText = mContext.getString(R.string.new_app_message).replace("[app_name]", "Facebook");
            }

            if ( fbText.contains(":")){
                PopMessage message = new PopMessage(getIndex());
                message.setTime(System.currentTimeMillis());
                // The override in this class does nothing; sender and text are parsed just below.
                fillMessageFromNotification((String) data, message);
                
                int colonIndex = fbText.indexOf(':');
                if(-1 != colonIndex){
                    message.setSenderName(fbText.substring(0, colonIndex));
                    message.setText(fbText.substring(colonIndex + 1).trim());
                    fixMessageParsing(message);
                }
                
                FacebookMessageData messageData = new FacebookMessageData();
                messageData.setMessageType(FacebookMessageData.TYPE_MESSAGE);
                message.setData(messageData);
                
                // Added without the empty-text check the base class applies.
                pa.addMessage(message);
                
                // Notify the Facebook service about the new message
                Bundle extras = new Bundle();
                extras.putBoolean("update_newest_message_time", true);
                handleNotificationByFacebookService(extras, fbPopService);
                
            } else {
                // No sender name in the notification; let the Facebook service load the latest messages
                Bundle extras = new Bundle();
                extras.putBoolean("messages", true);
                handleNotificationByFacebookService(extras, fbPopService);
            }
            
        }
    }
    
    // Passes the extras to the Facebook service on a separate thread
    private class HandleNotificationThread extends Thread{
        
        private Bundle mExtras;
        private FacebookService mFbService;
        
        public HandleNotificationThread(Bundle extras, FacebookService fbService){
            mExtras = extras;
            mFbService = fbService;
        }

        @Override
        public void run() {
            // Runs on its own thread, so processIncomingMessage returns before the Facebook
            // service finishes; each notification starts a new thread.
            mFbService.processIncomingMessage(mExtras);
        }
    }
    
    private void handleNotificationByFacebookService(Bundle extras, FacebookService fbPopService){
        HandleNotificationThread thread = new HandleNotificationThread(extras, fbPopService);
        thread.start();
    }

    @Override
    public Intent getOpenMessageIntent(Context context, PopMessage message) {
        Intent res = null;

        String packageName = null;

        // Only a message built by processIncomingMessage carries TYPE_MESSAGE data; Messenger is
        // chosen for it only when that package is installed.
        if( message.getData() != null && message.getData() instanceof FacebookMessageData){
            FacebookMessageData messageData = (FacebookMessageData) message.getData();
            if ( messageData.getMessageType() == FacebookMessageData.TYPE_MESSAGE && 
                    AppsUtils.isAppExists(mContext, MSG_PACKAGE_NAME)) {
                packageName = MSG_PACKAGE_NAME;
            }
        }
        
        // Otherwise the first installed of Facebook then Messenger is launched; with neither
        // installed the result is null.
        if ( TextUtils.isEmpty(packageName) ) {
            // open first found
            String[] pkgNames = getPackagesNames();
            for (int i = 0; packageName == null && i < pkgNames.length; i++) {
                if (AppsUtils.isAppExists(mContext, pkgNames[i])) {
                    packageName = pkgNames[i];
                }
            }
        }
        
        if ( packageName != null ) {
            res = context.getPackageManager().getLaunchIntentForPackage(packageName);
        }
        
        return res;
    }

    private void fixMessageParsing(PopMessage message) {
        // Keeps only the text before "commented on", trimmed; sender names without the phrase are
        // left as parsed.
        if (message.getSenderName().contains("commented on")) {
            int commentedOnIndex = message.getSenderName().indexOf("commented on");
            message.setSenderName(message.getSenderName().substring(0, commentedOnIndex).trim());
        }
    }

}
