/*
 * Stores the install referrer string from the broadcast under the "referrer" preference, then
 * hands the same intent to the analytics CampaignTrackingReceiver. Storage failures are caught and
 * logged, so the forwarding still happens.
 */
package com.melvinor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;

/**
 * Handles reception of Referrer Market Utm information.
 */
public class InstallReceiver extends BroadcastReceiver {
  public static final String EXTRA_REFERRER = "referrer";
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
      	if(intent != null && intent.getExtras() != null) {
      	  String referrer = intent.getExtras().getString(EXTRA_REFERRER);
      	  // An empty or missing referrer is not stored, but the intent is still forwarded below.
      	  if(!TextUtils.isEmpty(referrer)) {
      	  	Logger.l("catch referrer: " + referrer);
      	  	notifyOnInstallReferrer(referrer, 
                  context);
          }
        }
      } catch(Exception e) {
      	Logger.l(e);
      }
      Logger.l("call CampaignTrackingReceiver");
      CampaignTrackingReceiver facade = new CampaignTrackingReceiver();
      facade.onReceive(context, intent);
    }
    
    private void notifyOnInstallReferrer(String referrer, Context context) {
    	Logger.l(referrer);
    	try {
    		Pref.setPrefString(EXTRA_REFERRER, referrer);
    	} catch(Exception e) {
    		Logger.l(e);
    	}
    }
    
    /**
     * Returns the number after tag, or 0 when str lacks that prefix or the rest is not an int:
     * "v=12" with tag "v=" gives 12, and "v=x" gives 0.
     */
    private int getIntValue(String str, String tag) {
    	int retVal = 0;
    	if(str.startsWith(tag)) {
    		String sub = str.replace(tag, "");
    		try {
    			retVal = Integer.parseInt(sub);
    		} catch (Exception e) {
    			Logger.l(e);
    		}
    	}
    	return retVal;
    }
    
    /**
     * Same as getIntValue, but parses a long.
     */
    private long getLongValue(String str, String tag) {
    	long retVal = 0;
    	if(str.startsWith(tag)) {
    		String sub = str.replace(tag, "");
    		try {
    			retVal = Long.parseLong(sub);
    		} catch (Exception e) {
    			Logger.l(e);
    		}
    	}
    	return retVal;
    }
}
