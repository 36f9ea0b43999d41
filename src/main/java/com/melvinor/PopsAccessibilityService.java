/*
 * Accessibility service that watches notification-state changes. For each change it first lets the
 * Gmail service check for mail, then hands the event text to the first enabled accessibility-based
 * pop service that claims it. On connect it records that access is granted; if an activation flow
 * stored a caller in preferences, it starts the requested services and returns control to that
 * caller. On destroy it marks access as revoked and stops and saves every accessibility-based
 * service.
 */
package com.melvinor;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.services.PopService;
import com.melvinor.common.services.ServiceManager;
import com.melvinor.services.acc.AccessibilityPopService;
import com.melvinor.services.acc.FacebookAccService;
import com.melvinor.services.acc.TwitterAccService;
import com.melvinor.services.facebook.FacebookActivator;
import com.melvinor.services.facebook.FacebookService;
import com.melvinor.services.gmail.GmailService;

import java.util.ArrayList;
import java.util.ListIterator;

public class PopsAccessibilityService extends AccessibilityService 
{
    protected void onServiceConnected()
    {
    	Logger.l("** PopsAccessibilityService connected");
    	
    	boolean firstAccTime = Pref.getPrefBoolean("first_accessibility_granted_2");
    	boolean setupDone = Pref.getPrefBoolean("setup_done_2");
    	// This branch only logs; the first-time flag is cleared right after in either case.
    	if (firstAccTime && setupDone)
    	{
    		Logger.l("first time accessibility");
    	}
    	
    	Pref.setPrefBoolean("first_accessibility_granted_2", false);
    	// accessibility_granted_2 stays true until onDestroy resets it.
    	Pref.setPrefBoolean("accessibility_granted_2", true);
    	
        // Set the type of events that this service wants to listen to.  Others
        // won't be passed to this service.
    	AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;

        // Set the type of feedback your service will provide.
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;

        // The system delivers events of the same type at most once every 80 ms.
        info.notificationTimeout = 80;
            

        this.setServiceInfo(info);
        
        returnToActivationCaller();
    }
	
    private void returnToActivationCaller() 
	{
    	PopsApp app = (PopsApp)getApplicationContext();
		int activationCaller = Pref.getPrefInt("activation_caller");
		String activationCallerData = Pref.getPrefString("activation_caller_data");
		
		// -1 means no activation flow is pending; the caller preferences are reset first so a
		// later reconnect does not repeat the return.
		if (-1 != activationCaller)
		{
			// clear prefs
			Pref.setPrefInt("activation_caller", -1);
			Pref.setPrefString("activation_caller_data", "");
			
			String accServiceName = Pref.getPrefString("activate_service_name");
			if (!TextUtils.isEmpty(accServiceName))
			{
				// The stored name is looked up in the service manager; an unknown name skips the
				// start, but the name is still cleared.
				PopService service = app.getServiceManager().getService(accServiceName);
				if (null != service)
				{
					// enable service
					service.start(getApplicationContext());
					service.save(getApplicationContext());
				}
				
				// only once
				Pref.setPrefString("activate_service_name", null); 
			}
			
			String fbJSON = Pref.getPrefString("activate_fb_json");
			if (!TextUtils.isEmpty(fbJSON))
			{
				// The stored JSON becomes a configured Facebook service, which is then started and
				// saved like the named service.
				FacebookActivator activator = new FacebookActivator(fbJSON);
				FacebookService fbService = activator.activate(getApplicationContext());
				fbService.start(getApplicationContext());
				fbService.save(getApplicationContext());
				Pref.setPrefString("activate_fb_json", null); //only once
			}
			
    		startAccessibilityHelperServices(getApplicationContext());
			// Called last, after every requested service is running.
			app.returnFromAccActivationToCaller(activationCaller, activationCallerData);
		}
	}
    
    private void startAccessibilityHelperServices(Context context)
	{
		PopsApp app = (PopsApp)getApplicationContext();
		ServiceManager manager = app.getServiceManager();
		
		// The flag is true only while the two helper services start and is set back to false
		// afterwards.
		app.putObject("ignore_service_stats", true);
		
		FacebookAccService fbAccService = (FacebookAccService) manager.getService("facebook_acc");
		if (null != fbAccService)
		{
			fbAccService.start(context);
			fbAccService.save(context);
		}

		TwitterAccService twAccService = (TwitterAccService) manager.getService("twitter_acc");
		if (null != twAccService)
		{
			twAccService.start(context);
			twAccService.save(context);
		}

		app.putObject("ignore_service_stats", false);
	}
    
    public void onAccessibilityEvent(AccessibilityEvent event) 
    {
    	Logger.l("onAccessibilityEvent " + event.toString());
    	
        StringBuilder builder = new StringBuilder();
        // All text parts of the event are joined, with no separator, into one message string.
        ListIterator<CharSequence> iter = event.getText().listIterator();
        
        while(iter.hasNext())
        {   
            builder.append(iter.next());
        }        
        
        Parcelable data = event.getParcelableData();
        String dataString = null;
        if (null != data)
        {
            // Any parcelable payload is reduced to its toString text, which
            // isServiceNotificationEvent receives together with the package name.
            dataString = data.toString();
        }        
        
        String packageName = (String)event.getPackageName();
        
        ServiceManager manager = PopsApp.getInstance(this).getServiceManager();
        if (null != manager)
        {
	        ArrayList<PopService> services = manager.getServices();
	        
	        // Gmail's own notification only triggers a check of the inbox feed.
	        GmailService gmailService = (GmailService) manager.getService(GmailService.NAME);
	        // Only the Gmail service's first package name is compared; a match triggers a call
	        // with a null message and does not stop the loop below.
	        if (null != gmailService && gmailService.getPackagesNames()[0].equals(packageName))
	        {
	        	gmailService.processIncomingMessage(null);
	        }
	        
	        for (int i = 0; i < services.size(); i++)
	        {	
	        	PopService service = services.get(i);
	        	if (!(service instanceof AccessibilityPopService))
	    		{
	        		continue;
	    		}
	        	if (!service.isEnabled())
	        	{
	        		continue;
	        	}
	        	AccessibilityPopService accService = (AccessibilityPopService)service;
	        	if (accService.isServiceNotificationEvent(packageName, dataString))
	        	{
	        		accService.processIncomingMessage(builder.toString());
	        		
	        		// Only the first matching service gets the text; later services never see this
	        		// event.
	        		break;
	            }
	        }
        }
    }

    public void onInterrupt()
    {
    	Logger.l("onInterrupt");
    }
    
    //Clean up
	public void onDestroy()
    {
		super.onDestroy();
		
		Logger.l("PopsAccessibilityService destroyed");
		
		// Cleared before the services are stopped, so the preference already reads false if
		// stopping throws.
		Pref.setPrefBoolean("accessibility_granted_2", false);
		
		ServiceManager manager = PopsApp.getInstance(this).getServiceManager();
		ArrayList<PopService> services = manager.getServices();
        
        for (int i = 0; i < services.size(); i++)
        {	
        	PopService service = services.get(i);
        	if (!(service instanceof AccessibilityPopService))
    		{
        		continue;
    		}
        	
    		AccessibilityPopService accService = (AccessibilityPopService) service;
    		// Every accessibility-based service is stopped and saved, whether enabled or not, so
    		// the stopped state persists.
    		accService.stop();
    		accService.save(getApplicationContext());
        }
    }
}
