/*
 * Turns incoming SMS into pop messages and writes sent and received SMS into the system SMS
 * provider. Broadcast intents go through onIncomingMessage, which joins each sender's PDUs and
 * posts one pop per sender through handleIncomingMessage. A content observer registered by start()
 * acts as a backup: it reads the newest unread inbox row only when the app's receiver has not
 * recorded a message in the last 10 seconds. Every write this class makes sets
 * mIgnoreNextObserverChange and mUpdateMessageInProviderTime first, so the observer skips the
 * change it causes. The "last_new_sms_time" preference is shared with the backup path so the same
 * message is not handled twice.
 */
package com.melvinor.services.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Pair;

import com.melvinor.PopsApp;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.contacts.ContactDetails;
import com.melvinor.common.data.PopMessage;
import com.melvinor.utils.ContactUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SMSManager {

    /**
     * Action prefix for sent-status broadcasts; sendSMS appends the current millis so each send
     * gets its own action and its own receiver.
     */
    private final static String SENT = "sms_sent";
	
	/**
	 * Provider table that getRecipientAddress queries by canonical "_id" to get an address.
	 */
	private final static Uri ALL_CANONICAL_URI = Uri.parse("content://mms-sms/canonical-addresses");

	private Context mContext;
	/**
	 * Null until start() and again after stop(); isStarted() tests only this field.
	 */
	private ContentObserver mInboxObserver;
	private int mServiceIndex;
	/**
	 * Wall-clock time of the last provider write or read-mark by this class; observer changes
	 * within 1.5 seconds of it are dropped.
	 */
	private long mUpdateMessageInProviderTime;
	/**
	 * Maps an address to the time addContactedContact last recorded it; nothing else writes to it.
	 */
	private HashMap<String, Long> mContactedContacts;
	/**
	 * One-shot flag set just before a provider write; the next observer callback only clears it
	 * and does nothing else.
	 */
	private boolean mIgnoreNextObserverChange;
	private String mLastMessageSender;
	private String mLastMessageText;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this manager, so
	 * queued pops run on that thread.
	 */
	private Handler mHandler;
	
	public SMSManager(Context context, int serviceIndex) {
		mContext = context;
		mServiceIndex = serviceIndex;
		mContactedContacts = new HashMap<String, Long>();
		mHandler = new Handler();
	}
	
	public void initialPopsLogPopulate() {
		Logger.l("initialPopsLogPopulate start");
		Logger.l("initialPopsLogPopulate end");
	}
	
	public boolean isAddressFound(String address) {
		return mContactedContacts.containsKey(address);
	}
	/**
	 * Returns 0 for an address that addContactedContact never recorded.
	 */
	public long getContactedByAddress(String address) {
		long retVal = 0;
		Long time = mContactedContacts.get(address);
		if (null != time) {
			retVal = time.longValue();
		}
		return retVal;
	}
	
	public void addContactedContact(String address) {
		mContactedContacts.put(address, System.currentTimeMillis());
	}
	
	/**
	 * The observer watches every conversation URI below the root (descendants flag true), so any
	 * SMS or MMS change fires onChange.
	 */
	public void start() {
		Uri uri = Uri.parse("content://mms-sms/conversations"); 
        mInboxObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				Logger.l("SMS notification detected from Observer");
				// The change was caused by this class's own insert or update, so it is consumed
				// here once.
				if (mIgnoreNextObserverChange) {
					Logger.l("observer change ignored");
					mIgnoreNextObserverChange = false;
				} else {
					// Example: a write at t=1000 and a change at t=2200 give 1200 < 1500, so the
					// change is ignored.
					if (System.currentTimeMillis() - mUpdateMessageInProviderTime < 1500) { //1.5 seconds
						Logger.l("we just updated a message in the database and we need to ignore this event");
					} else {
						// Resetting the time here also drops further changes within 1.5 seconds,
						// so a burst of notifications leads to one inbox check.
						mUpdateMessageInProviderTime = System.currentTimeMillis();
						
						Logger.l("lastSMSReceiverTime = " + ((PopsApp)mContext).getLastSMSReceiverTime());
						// Example: receiver time 0 and now 12000 give 12000 > 10000, so the inbox
						// is queried; within 10 seconds the receiver is assumed to have handled
						// it.
						if (System.currentTimeMillis() - ((PopsApp)mContext).getLastSMSReceiverTime() > 10000) { // 10 seconds
							Logger.l("SMSRecevier didn't got the new message! use observer");
							
							observerCheckForIncomingMessageFallback();
						} else {
							Logger.l("SMSReceiver got the message, ignore observer event");
						}
					}
				}
			}
        };
        mContext.getContentResolver().registerContentObserver(uri, true, mInboxObserver);
	}
	
	public boolean isStarted() {
		return (mInboxObserver != null);
	}
	
	public void stop() {
		if (null != mInboxObserver) {
			mContext.getContentResolver().unregisterContentObserver(mInboxObserver);
		}
		mInboxObserver = null;
	}
	
	/**
	 * Parses the PDUs, groups them by sender, joins each group into one body and hands each result
	 * to handleIncomingMessage.
	 */
	public void onIncomingMessage(Intent intent) {
		SmsMessage[] msgs = getMessagesFromIntent(intent);

		// seperate messages to different senders
		HashMap<String, ArrayList<SmsMessage>> messages = new HashMap<String, ArrayList<SmsMessage>>(); 
		for (int i = 0 ; i < msgs.length ; i++) {
			SmsMessage message = msgs[i];
			String address = message.getDisplayOriginatingAddress();
			ArrayList<SmsMessage> msgList = messages.get(address);
			if (null == msgList) {
				msgList = new ArrayList<SmsMessage>();
				messages.put(address, msgList);
			}
			msgList.add(message);
		}
		
		// extract each sender's full message  
		ArrayList<ExtractedSMS> extractedMessages = new ArrayList<ExtractedSMS>();
		Iterator<String> iter = messages.keySet().iterator();
		while (iter.hasNext()) {
			String address = iter.next();
			ArrayList<SmsMessage> msgList = messages.get(address);
			
			ExtractedSMS esms = new ExtractedSMS();
			esms.mAddress = address;
			
			// Parts are concatenated in PDU order; the time ends up as the last part's timestamp.
			String body = "";
			long time = 0;
			for (int i = 0 ; i < msgList.size() ; i++) {
				SmsMessage m = msgList.get(i);
				body += m.getDisplayMessageBody();
				time = m.getTimestampMillis();
			}
			esms.mBody = body;
			esms.mTime = time;

			extractedMessages.add(esms);
		}

		Logger.l("extractedMessages " + extractedMessages.size());
		for (int i = 0 ; i < extractedMessages.size() ; i++) {
			ExtractedSMS esms = extractedMessages.get(i);
			handleIncomingMessage(esms.mAddress, esms.mBody, esms.mTime);
		}
		
	}

	/**
	 * Scans all SMS rows newest first and returns the thread id of the first row whose address
	 * matches by PhoneNumberUtils.compare, or -1 if none match. Dashes are removed first, e.g.
	 * "555-1234" becomes "5551234". Any exception, including a null recipient, leads to
	 * getSMSThreadIdFallback, which returns -1.
	 */
	public long getSMSThreadId(String recipient) {
		long retVal = -1;
		try {
			recipient = recipient.replace("-", "");
			
	        String[] projection = new String[] { "address", "thread_id" };

	        Uri uri = Uri.parse("content://sms/");
	        Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, "date DESC");
	        if (cursor != null) {
	            try {
	                // Stops at the first match, which is the newest matching row because of the
	                // "date DESC" order.
	                while (-1 == retVal && cursor.moveToNext()) {
	                    String address = cursor.getString(0);
	                    if (PhoneNumberUtils.compare(address, recipient)) {
	                        retVal = cursor.getLong(1);
	                    }
	                }
	            } finally {
	                cursor.close();
	            }
	        }
		} catch (Exception e) {
			Logger.l(e);
			retVal = getSMSThreadIdFallback(recipient);
		}
        return retVal;
	}

	/**
	 * Sends the text, with the play link appended when one is given, as a multipart SMS, then
	 * records only the plain body in the sent box. popId does not affect what is sent.
	 */
	public void sendSMS(String number, String body, String webPopLink, int popId, final SMSService.OnNewSentListener listener) {
		Logger.l("sendSMS: " + number + ", text=" + body + ", webPopLink=" + webPopLink);
		SmsManager sms = SmsManager.getDefault(); 

		String msgBody = body;
		if (!TextUtils.isEmpty(webPopLink)) {
			msgBody += "\n\n \u25B6" + " Play: " + webPopLink;
		}
		
		// divideMessage splits the text into parts that each fit in one SMS.
		ArrayList<String> parts = sms.divideMessage(msgBody);

        ArrayList<PendingIntent> sentIntents = null;
        if (null != listener) {
        	// Every part gets a broadcast for the same unique action. SentReceiver reports the
        	// first result it receives and then unregisters.
        	String intentName = SENT + "_" + System.currentTimeMillis();
        	mContext.registerReceiver(new SentReceiver(listener), new IntentFilter(intentName));
        	sentIntents = new ArrayList<PendingIntent>();
        	for (int i = 0 ; i < parts.size() ; i++) {
        		PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0, new Intent(intentName), 0);
        		sentIntents.add(sentPI);
        	}
        }
        // Delivery intents are null, so only sent status is reported.
        sms.sendMultipartTextMessage(number, null, parts, sentIntents, null);
        // Runs right after the send is queued, whatever the sent result; it also sets the flags
        // that make the observer skip this write.
        insertSentSMS(number, body);
    }
	
	/**
	 * The address is not used; only the time is recorded.
	 */
	public void markAsRead(String address) {
		// only record the update time so the observer ignores the resulting provider change
		mUpdateMessageInProviderTime = System.currentTimeMillis();
	}

	/**
	 * @param to - a phone number
	 * @return id of record or 0 if fail
	 */
	public long insertSentSMS(String to, String text) {
		// Stays 0 when the insert fails or returns no URI (the exception from a null URI is caught
		// below).
		long retVal = 0;
		// Flags are set before the insert so the observer callback it causes is skipped.
		mIgnoreNextObserverChange = true;
		// Stamping now makes the backup path in observerCheckForIncomingMessageFallback treat only
		// messages more than 3 seconds newer as new.
		Pref.setPrefLong("last_new_sms_time", System.currentTimeMillis());
		mUpdateMessageInProviderTime = System.currentTimeMillis();
		
		// If no existing row matches, createThread asks the provider for a thread id; when both
		// fail, the row is inserted without "thread_id".
		long threadId = getSMSThreadId(to);
		if (threadId <= 0) {
			threadId = createThread(to);
		}
		try {
	        ContentValues values = new ContentValues();
	        values.put("address", to);
	        values.put("body", text);
	        values.put("read", 1);
	        if (threadId > 0) {
	        	values.put("thread_id", threadId);
	        }
	        
	        Uri uri = mContext.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
	        // The new row id is the last path segment of the returned URI.
	        retVal = Long.parseLong(uri.getLastPathSegment());
	        Logger.l("sent: " + values.toString() + " = " + retVal);
		} catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}

	/**
	 * @param from - a phone number
	 * @return id of record or 0 if fail
	 */
	public long insertInboxSMS(String from, String text) {
		long retVal = 0;
		mIgnoreNextObserverChange = true;
		Pref.setPrefLong("last_new_sms_time", System.currentTimeMillis());
		mUpdateMessageInProviderTime = System.currentTimeMillis();
		
		try {
	        ContentValues values = new ContentValues();
	        values.put("address", from);
	        values.put("body", text);
	        values.put("read", 0);
        
	        Uri uri = mContext.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
	        retVal = Long.parseLong(uri.getLastPathSegment());
		} catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}
	
	private long getSMSThreadIdFallback(String recipient) {
        return -1;
	}
	
	/**
	 * Returns null when no row has that id or the query throws.
	 */
	private String getRecipientAddress(long id) {
		String retVal = null;
		try {
			Cursor canonicalCursor = mContext.getContentResolver().query(ALL_CANONICAL_URI, null, "_id=" + id, null, null);
			if (canonicalCursor != null) {
				if (canonicalCursor.moveToFirst()) {
					retVal = canonicalCursor.getString(canonicalCursor.getColumnIndex("address"));
				}
				canonicalCursor.close();
			}	
		} catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}

	/**
	 * Reads only the newest unread inbox row. It is handled if its date is more than 3 seconds
	 * after "last_new_sms_time" and less than 60 seconds ago. Example: last=100000, row=104000,
	 * now=130000 give 4000 > 3000 and 26000 < 60000, so the row is handled.
	 */
	private void observerCheckForIncomingMessageFallback() {
		Logger.l("observerCheckForIncomingMessage - content://sms/inbox");
		try {
	    	Uri uri = Uri.parse("content://sms/inbox");
	    	Cursor c = mContext.getContentResolver().query(uri, new String[] { "address", "body", "date" }, "read=0", null, "date DESC");
	    	if (c != null) {
	    		try {
	    			if (c.moveToFirst()) {
		    			long lastNewSMSTime = Pref.getPrefLong("last_new_sms_time");
		    			long time = c.getLong(2);
		    			Logger.l("last sms time = " + lastNewSMSTime);
		    			Logger.l("curr sms time = " + time);
		    			// newer than the last handled message and received within the last minute
		    			if (time - lastNewSMSTime > 3000 && System.currentTimeMillis() - time < 60000) {
		    				String from = c.getString(0);
		    				if (!TextUtils.isEmpty(from)) {
		    					String body = c.getString(1);
		    					handleIncomingMessage(from, body, time);
		    				}
		    			}
	    			}
	    		} catch (Exception e) {}
	    		c.close();
	    	}
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * Stamps the message time first so the observer backup will not pick the same message up
	 * again. The pop is then posted to mHandler, 2 seconds later when PopsApp reports colliding
	 * apps, otherwise at once.
	 */
	private void handleIncomingMessage(final String from, final String body, final long time) {
		Logger.l("SMS:onIncomingMessage " + from + ", " + body + ", " + time);
		
		Pref.setPrefLong("last_new_sms_time", time);
		Logger.l("set last sms time = " + time);

		long delayMillis = 0;
		
		if (((PopsApp)mContext).hasCollidingApps()) {
			delayMillis = 2000;
		}
		
		Logger.l("postDelayed: " + delayMillis);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				queuePopMessage(from, body, time);
			}
		}, delayMillis);
	}
	
	/**
	 * Runs on the handler's thread after the delay chosen in handleIncomingMessage.
	 */
	private void queuePopMessage(String from, String body, long time) {
		Logger.l("queuePopMessage: " + from + ", " + body + ", " + time);
		PopMessage msg = buildPopMessage(from, body, time);
		((PopsApp)mContext).addMessage(msg);
	}
	
	/**
	 * Names the sender from contacts when the address matches one, otherwise uses the raw address
	 * as the name.
	 */
	private PopMessage buildPopMessage(String address, String body, long time) {
		PopMessage msg = new PopMessage(mServiceIndex);
		
		SMSMessageData data = new SMSMessageData();
		data.setAddress(address);
		msg.setData(data);
		
		ContactDetails cd = ContactUtils.findContactByPhoneNumber(mContext, address);
		if (null != cd) {
			msg.setSenderName(cd.getName());
			msg.setSenderId(cd.getContactId());
		} else {
			msg.setSenderName(address);
		}

		String preCutBody = body;
		Pair<String, Integer> result = cutWebPopOutLink(body);
		body = result.first;
		int popId = result.second;
		// A shorter body means a link was cut out. The pop is then marked as pop-out and the
		// provider row is rewritten in the background. With cutWebPopOutLink as shown, the lengths
		// are always equal and popId is -1.
		if (body.length() != preCutBody.length()) {
			msg.markAsPopOut();
			MessageWebPopOutCutter cutter = new MessageWebPopOutCutter(address, preCutBody, body);
			cutter.start();
		}
		msg.setText(body);
		msg.setTime(time);
		msg.setPopId(popId);
		
		msg.setAddress(address);
		return msg;
	}

	/**
	 * Background thread that finds the inbox row by exact address and original body and replaces
	 * the body with the trimmed cut text. It makes at most two tries, each after a 2-second sleep
	 * so the incoming row has time to reach the provider.
	 */
	private class MessageWebPopOutCutter extends Thread {
		
		private String mFrom;
		private String mOriginalBody;
		private String mNewBody;
		
		public MessageWebPopOutCutter(String from, String originalBody, String newBody) {
			mFrom = from;
			mOriginalBody = originalBody;
			mNewBody = newBody;
		}
		
		@Override
		public void run() {
			boolean updated = false;
			int i = 0;
			// Example: a failed first try at about 2 seconds is followed by one more at about 4
			// seconds, then the thread ends.
			while ((!updated) && (i < 2)) {
				try {
					Logger.l("MessageWebPopOutCutter start - wait to let the message enter the database");
					sleep(2000);
				} catch (Exception e) {
					Logger.l(e);
				}
				updated = updateInbox();
				i++;
			}
			
		}

		/**
		 * Returns true only when the update reports exactly one changed row.
		 */
		private boolean updateInbox() {
			boolean retVal = false;
			try {
				long messageId = -1;
	            Uri uri = Uri.parse("content://sms/inbox");
	            Cursor cursor = mContext.getContentResolver().query(uri, new String[] { "_id", "address", "body" }, null, null, "date DESC");
	            if (cursor != null) {
	                try {
	                    while (-1 == messageId && cursor.moveToNext()) {
	                        String address = cursor.getString(1);
	                        // Exact string match here, unlike the number comparison in
	                        // getSMSThreadId. A null address throws; the catch below ends the
	                        // scan.
	                        if (address.equals(mFrom)) {
	                        	String body = cursor.getString(2);
	                        	if (body.equals(mOriginalBody)) {
	                        		messageId = cursor.getLong(0);
	                        	}
	                        }
	                    }
	                } catch (Exception e) {}
                
	                cursor.close();
	            }
	            
	            if (-1 != messageId) {
	            	
	            	Uri smsUri = Uri.parse("content://sms/inbox/" + messageId);
	            	
			        ContentValues values = new ContentValues();
			        values.put("body", mNewBody.trim());

					// Set before the update so the observer skips the change it causes.
					mIgnoreNextObserverChange = true;
	            	int ret = mContext.getContentResolver().update(smsUri, values, null, null);
	            	if (1 == ret) {
	            		retVal = true;
	            	} else {
	            		retVal = false;
	            	}
	            	Logger.l("update message body result: " + retVal);
		        }
			} catch (Exception e) {
				Logger.l(e);
			}
	            
			return retVal;
		}
	}

	// returns the body unchanged and -1 as the pop id
	private Pair<String, Integer> cutWebPopOutLink(String body) {
		int popId = -1;
		
		return new Pair<String, Integer>(body, popId);
	}

	/**
	 * Queries the threadID URI with the address as "recipient" and returns the first column of the
	 * first row, or -1 when no row comes back.
	 */
	private long createThread(String address) {
		long retVal = -1;
    
	    Uri.Builder uriBuilder = Uri.parse("content://mms-sms/threadID").buildUpon();
	    uriBuilder.appendQueryParameter("recipient", address);
	    Uri uri = uriBuilder.build();
	    Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
	    if (cursor != null) {
	    	try {
		    	if (cursor.moveToFirst()) {
		    		retVal = cursor.getLong(0);
		    	}
	    	} finally {
	    		cursor.close();
	    	}
	    }
	    return retVal;
	}

	/**
	 * Reads the "pdus" extra as an array of byte arrays and builds one SmsMessage from each. An
	 * intent without that extra throws here.
	 */
	private final SmsMessage[] getMessagesFromIntent(Intent intent) {
		Object[] messages = (Object[]) intent.getSerializableExtra("pdus");
		byte[][] pduObjs = new byte[messages.length][];

		for (int i = 0; i < messages.length; i++) {
			pduObjs[i] = (byte[]) messages[i];
		}

		byte[][] pdus = new byte[pduObjs.length][];
		int pduCount = pdus.length;
		SmsMessage[] msgs = new SmsMessage[pduCount];
		for (int i = 0; i < pduCount; i++) {
			pdus[i] = pduObjs[i];
			msgs[i] = SmsMessage.createFromPdu(pdus[i]);
		}

		return msgs;
	}

	/**
	 * Holds one sender's joined body and the timestamp of the last part, for
	 * handleIncomingMessage.
	 */
	private class ExtractedSMS {
		public String mAddress;
		public String mBody;
		public long mTime;
	}
	
	/**
	 * One-shot receiver for the sent-status broadcast. RESULT_OK calls onSent and the four listed
	 * error codes call onFailed. Any other code calls neither. It unregisters after its first
	 * broadcast in every case.
	 */
	private class SentReceiver extends BroadcastReceiver 
	{  
		private SMSService.OnNewSentListener mListener;
	  
	    public SentReceiver(SMSService.OnNewSentListener listener) {
	    	mListener = listener;
	    }
	    
	    @Override  
	    public void onReceive(Context context, Intent intent) 
	    {  
	        switch (getResultCode())  
	        {  
	            case Activity.RESULT_OK:  
	            	mListener.onSent();
	                break;  
	            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:  
	            	mListener.onFailed();
	                break;  
	            case SmsManager.RESULT_ERROR_NO_SERVICE:  
	            	mListener.onFailed();
	                break;  
	            case SmsManager.RESULT_ERROR_NULL_PDU:  
	            	mListener.onFailed();
	                break;  
	            case SmsManager.RESULT_ERROR_RADIO_OFF:  
	            	mListener.onFailed();
	                break;  
	        }  
	        context.unregisterReceiver(this);
	    }
	}
}
