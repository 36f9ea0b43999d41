/*
 * Reports calendar notifications as messages whose sender is the calendar string resource and
 * whose text is the whole notification, across three calendar packages.
 */
package com.melvinor.services.acc;

import android.content.Context;

import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.common.data.PopMessage;

public class CalendarService extends AccessibilityPopService{
 
    public static final String NAME = "calendar";
    
    /**
     * Shared static array returned as-is by getPackagesNames; its order decides which app opens a
     * message.
     */
    public static final String[] PACKAGES = { "com.android.calendar" , "com.google.android.calendar" , "com.htc.calendar" };

    public CalendarService(Context context, int i_Index) {
        super(context, i_Index);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getFriendlyName() {
        return "Calendar";
    }
    
    @Override
    public String[] getPackagesNames(){
        return PACKAGES;
    }
    
    @Override
    protected void fillMessageFromNotification(String text, PopMessage message) {
        // Any of these phrases leaves the message text unset, so the base class drops the
        // notification instead of showing it.
        if ( text.contains("Invitations") || text.contains("Empty event not created") || text.contains("Event created") ){
            Logger.l("ignore new invitation sent");
        } else {
            message.setSenderName(getContext().getString(R.string.calendar));
            message.setText(text);
        }
    }

}
