/*
 * Parses "sender: text" notifications from two Google packages and takes its display name from the
 * installed talk app's label.
 */
package com.melvinor.services.acc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.melvinor.common.data.PopMessage;

public class HangoutsService extends AccessibilityPopService{

    /**
     * Filled on the first getFriendlyName call and kept afterwards, fallback value included.
     */
    private String mFriendlyName;
    
    public static final String NAME = "hangouts";
    
    public static final String[] PACKAGES = { "com.google.android.talk" , "com.google.android.gsf"};

    public HangoutsService(Context context, int i_Index) {
        super(context, i_Index);
    }

    @Override
    public String getName() {
        return NAME;
    }
    
    private String readFriendlyName() {
        String friendlyName = "gTalk";
        PackageManager pm = getContext().getPackageManager();
        // Any failure, such as the package not being installed, leaves the "gTalk" default; only
        // the talk package's label is read, not the second package's.
        try {
            final ApplicationInfo ai = pm.getApplicationInfo("com.google.android.talk", 0);
            if (ai != null) {
                friendlyName = (String) pm.getApplicationLabel(ai);
            }
        } catch (Exception e) {
            
        }
        return friendlyName;
    }
    
    @Override
    public String getFriendlyName() {
        if ( mFriendlyName == null )
            mFriendlyName = readFriendlyName();
        
        return mFriendlyName;
    }
    
    @Override
    public String[] getPackagesNames(){
        return PACKAGES;
    }
    
    @Override
    protected void fillMessageFromNotification(String text, PopMessage message){
        // Without a colon nothing is set, so the base class drops the notification; with one,
        // "Anna: hi" gives sender "Anna" and text "hi".
        int colonIndex = text.indexOf(':');
        if(-1 != colonIndex){
            message.setSenderName(text.substring(0, colonIndex).trim());
            message.setText(text.substring(colonIndex + 1).trim());
        }
    }

}
