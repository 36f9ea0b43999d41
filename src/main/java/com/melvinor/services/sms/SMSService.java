/*
 * Wraps SMSManager as a pop service. The base class's start and stop hooks register and remove the
 * manager's provider observer, and incoming broadcast intents go to the manager only while the
 * service is enabled. Replies and sends go through sendSMS, and inserts into the provider are
 * passed straight through. It also builds the intent that opens a conversation, preferring the
 * default SMS app on KitKat and later, and can read a contact's latest inbox text.
 */
package com.melvinor.services.sms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import com.melvinor.common.Logger;
import com.melvinor.common.data.PopMessage;
import com.melvinor.services.PopServiceImpl;
import com.melvinor.utils.ContactUtils;

import java.util.List;
import java.util.ListIterator;

public class SMSService extends PopServiceImpl {

	public static final String NAME = "sms";

	private SMSManager mSMSManager;
	/**
	 * Notified after every incoming intent, even when the service is disabled.
	 */
	private OnNewSMSListener mOnNewSMSListener;
	
    private static final int MAX_SMS_LENGTH = 160;
	
    public interface OnNewSMSListener {
        public void onNewSMS();
    }

    /**
     * Called back by SMSManager's sent receiver, which fires at most once per send.
     */
    public interface OnNewSentListener {
    	public void onSent();
    	public void onFailed();
    }
    
    public SMSService(Context context, int index) {
    	super(context, index);
    	// The service index becomes the index of every PopMessage the manager builds.
    	mSMSManager = new SMSManager(context, getIndex());
    }
    
    public void initialPopsLogPopulate() {
    	if (null != mSMSManager) {
    		mSMSManager.initialPopsLogPopulate();
    	}
    }
    
    public void setOnNewSMSListener(OnNewSMSListener listener) {
    	mOnNewSMSListener = listener;
    }
    
    /**
     * A null or empty address is ignored.
     */
    public void markAsRead(String address) {
    	if (!TextUtils.isEmpty(address)) {
			mSMSManager.markAsRead(address);
    	}
    }
    
    @Override
    public void processIncomingMessage(Object data) {
    	Intent intent = (Intent)data;
    	if (isEnabled() && (null != mSMSManager)) {
    	    mSMSManager.onIncomingMessage(intent);
    	}
		if (null != mOnNewSMSListener) {
			mOnNewSMSListener.onNewSMS();
		}
    }

    @Override
    protected void startManager(Context context) {
    	mSMSManager.start();
    }
    
    @Override
    protected void stopManager() {
    	mSMSManager.stop();
    }

    @Override
    protected boolean isStarted() {
    	return ((null != mSMSManager) && (mSMSManager.isStarted()));
    }
    
    @Override
    public String getName() {
    	return NAME;
    }

    @Override
    public String getFriendlyName() {
    	return "SMS";
    }

    @Override
    public boolean isInitialized() {
    	return true;
    }

    @Override
	protected boolean isInitiallyEnabled() {
		return true;
	}
    
    @Override
	public String[] getPackagesNames() {
    	return new String[] { "com.android.mms", "com.motorola.blur.conversations", "com.motorola.messaging"};
	}


	public long insertSentSMS(String to, String text) {
		return mSMSManager.insertSentSMS(to, text);
	}

	public long insertInboxSMS(String from, String text) {
		return mSMSManager.insertInboxSMS(from, text);
	}
    
    @Override
	public Intent getOpenMessageIntent(Context context, PopMessage msg) {
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setType("vnd.android-dir/mms-sms");
    	
		SMSMessageData data = (SMSMessageData)msg.getData();
		String address = data.getAddress();
    	if (!TextUtils.isEmpty(address)) {
    		long threadId = mSMSManager.getSMSThreadId(address);
    		if (-1 == threadId) {
    			intent.setAction(Intent.ACTION_MAIN);
    		} else {
    			intent.putExtra("thread_id", threadId);
    		}
	    	intent.putExtra("thread_id", threadId);
	    	intent.putExtra("address", address);
    	} else {
    		intent.setAction(Intent.ACTION_MAIN);
    	}
    	
    	// Telephony.Sms.getDefaultSmsPackage only exists from KitKat (API 19) on.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    	Intent defIntent = getSMSShareIntent(context, address);
	    	if (null != defIntent) {
	    		intent = defIntent;
	    	}
    	}
    	return intent;
	}
    
    /**
     * Builds a SENDTO "sms:" intent; a null address gives "sms:". If a default SMS package exists,
     * the first resolved activity whose package starts with that name is pinned as the component.
     * With no match the intent stays unpinned. Returns null when there is no default package or
     * the lookup throws.
     */
    private Intent getSMSShareIntent(Context context, String address) {
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
		smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
		smsIntent.setType("vnd.android-dir/mms-sms");
    	smsIntent.setData(Uri.parse("sms:" + (address != null ? address : "")));
    	
    	try {
			String defaultSMSPackage = Telephony.Sms.getDefaultSmsPackage(context);
			if (null != defaultSMSPackage) {
				
				// point the intent at the default SMS app's matching activity
				ComponentName comp = null;
				List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(smsIntent, 0);
				ListIterator<ResolveInfo> iter = matches.listIterator();
				while (iter.hasNext() && (comp == null)) {
					ResolveInfo info = iter.next();
					if (info.activityInfo.packageName.startsWith(defaultSMSPackage)) {
						comp = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
					}
				}
				if (null != comp) {
				    smsIntent.setComponent(comp);
				}
			} else {
				smsIntent = null;
			}
    	} catch (Exception e) {
    		Logger.l(e);
    		smsIntent = null;
    	}
		return smsIntent;
    }
    
    @Override
	public Intent getShareMessageIntent(Context context, PopMessage msg, String shareLink, String imageURL) {
    	// Returns the same intent as opening the message; shareLink and imageURL do not change it.
    	return getOpenMessageIntent(context, msg);
	}

	@Override
	public void markAsRead(PopMessage msg) {
		Logger.l("SMS markAsRead");
		SMSMessageData data = (SMSMessageData)msg.getData();
		String address = data.getAddress();
    	if (!TextUtils.isEmpty(address)) {
			mSMSManager.markAsRead(address);
    	}
	}
	
	/**
	 * Looks up the contact's phone number and scans the inbox newest first for an exact address
	 * match. Returns "" when nothing matches or anything throws, including a null number. A
	 * matching row with an empty body keeps the scan going to the next match.
	 */
	public String getLastMessage(long contactId) {
		String retVal = "";
		try {
			String address = ContactUtils.getPhoneNumber(getContext(), contactId);
			Logger.l("getLastMessage: " + contactId + ", " + address);
	    	Uri uri = Uri.parse("content://sms/inbox");
	    	Cursor c = getContext().getContentResolver().query(uri, new String[] { "address", "body" }, null, null,
	    			"date DESC");
	    	if (c != null) {
	    		try {
		    		while (TextUtils.isEmpty(retVal) && c.moveToNext()) {
		    			String currAddress = c.getString(0);
		    			if (address.equals(currAddress)) {
		    				retVal = c.getString(1);
		    			}
		    		}
	    		} finally {
	    			c.close();
	    		}
	    	}
		} catch (Exception e) {
			Logger.l(e);
		}
    	return retVal;
	}
	
	@Override
	public void reply(PopMessage originalMessage, String text, String webPopLink, int popId) {
		SMSMessageData data = (SMSMessageData)originalMessage.getData();
		String address = data.getAddress();
    	if (!TextUtils.isEmpty(address)) {
    		try {
    			mSMSManager.sendSMS(address, text, webPopLink, popId, null);
    		} catch (Exception e) {
    			Logger.l(e);
    		}
    	}
	}
	
	/**
	 * Unlike reply, exceptions from sending reach the caller.
	 */
	public void send(String address, String text, String webPopLink, int popId, OnNewSentListener listener) {
		mSMSManager.sendSMS(address, text, webPopLink, popId, listener);
	}
	
	private boolean shouldAddSignature(String text, String address) {
		return false;
	}

}
