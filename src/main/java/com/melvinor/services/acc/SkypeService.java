/*
 * Reports Skype notifications as a fixed "new skype message" text with the notification as sender,
 * suppressing notifications that arrive soon after a sign-in.
 */
package com.melvinor.services.acc;

import android.content.Context;

import com.melvinor.common.Logger;
import com.melvinor.common.data.PopMessage;

public class SkypeService  extends AccessibilityPopService{

    public static final String NAME = "skype";
    
    public static final String PACKAGE_NAME = "com.skype.raider";
    
    /**
     * Zero until the first sign-in notification, so earlier messages always pass the 30-second
     * test.
     */
    private long mLastSignInTime;
    
    public SkypeService(Context context, int i_Index) {
        super(context, i_Index);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getFriendlyName() {
        return "Skype";
    }

    @Override
    public String[] getPackagesNames() {
        return new String[] { PACKAGE_NAME };
    }

    @Override
    protected void fillMessageFromNotification(String text, PopMessage message) {
        if ( text.contains("Skype signed in")){
            // remember when the sign-in happened
            mLastSignInTime = System.currentTimeMillis();
        }
        else if ( System.currentTimeMillis() - mLastSignInTime > 30000L){
            // more than 30 seconds since sign-in, treat as a new message
            message.setSenderName(text);
            message.setText("sent a new skype message");
        } 
        else{
            Logger.l("ignore new skype message - too close to sign in time");
        }
        
    }

}
