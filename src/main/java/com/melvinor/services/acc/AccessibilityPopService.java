/*
 * Base for services that turn a single notification string into a PopMessage.
 * processIncomingMessage stamps a new message with the service index and the current time, lets
 * the subclass's fillMessageFromNotification parse the text, and hands the result to the
 * application only when the parsed text is non-empty. A service counts as initialized when the
 * stored accessibility flag is set and at least one of its package names is installed. Opening a
 * message launches the first installed package in list order, and start and stop only flip a flag.
 */
package com.melvinor.services.acc;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melvinor.PopsApp;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.data.PopMessage;
import com.melvinor.services.PopServiceImpl;
import com.melvinor.utils.AppsUtils;

public abstract class AccessibilityPopService extends PopServiceImpl{

    protected Context mContext;
    
    private boolean mStarted;
    
    public AccessibilityPopService(Context context, int index) {
        super(context, index);
        
        mContext = context;
    }

    /**
     * data must be a String; a subclass that leaves the text unset drops the notification, which
     * is how ignored notifications are filtered out.
     */
    public void processIncomingMessage(Object data) {
        if (!isEnabled()) {
            Logger.l(getName() + " service not enabled");
        } else {
            PopMessage msg = new PopMessage(getIndex());
            msg.setTime(System.currentTimeMillis());
            fillMessageFromNotification((String) data, msg);

            if ( !TextUtils.isEmpty(msg.getText()) ) {
                PopsApp pa = (PopsApp)mContext.getApplicationContext();
                pa.addMessage(msg);
            }
            
        }
    }
    
    @Override
    public boolean isInitialized() {
        if (Pref.getPrefBoolean("accessibility_granted_2")) {
            String[] pkgNames = getPackagesNames();
            for (int i = 0; i < pkgNames.length; i++) {
                if (AppsUtils.isAppExists(mContext, pkgNames[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public Intent getOpenMessageIntent(Context context, PopMessage message) {
        Intent res = null;

        String pkgName = null;
        
        //default behavior
        String[] pkgNames = getPackagesNames();
        // Stops at the first installed package, so array order sets priority: for {A, B} with only
        // B installed, B's launch intent is returned, and null comes back when none is installed.
        for (int i = 0; pkgName == null && i < pkgNames.length; i++) {
            if (AppsUtils.isAppExists(mContext, pkgNames[i])) {
                pkgName = pkgNames[i];
            }
        }
        
        if (pkgName != null) {
            res = context.getPackageManager().getLaunchIntentForPackage(pkgName);
        }
        
        return res;
    }

    @Override
    public void reply(PopMessage originalMessage, String replyText, String webPopLink, int popId) {
        
    }

    @Override
    protected void startManager(Context context) {
        mStarted = true;
    }

    @Override
    protected void stopManager() {
        mStarted = false;
    }

    @Override
    protected boolean isStarted() {
        return mStarted ;
    }
    
    public boolean isServiceNotificationEvent(String packageName, String title){

        String[] allPackages = getPackagesNames();
        boolean found = false;
        for ( int i=0 ; i<allPackages.length ; ++i ){
            if ( allPackages[i].equals(packageName) ){
                found = true;
                break;
            }
        }
        
        return found;
    }

    protected abstract void fillMessageFromNotification(String text, PopMessage message);
    
}
