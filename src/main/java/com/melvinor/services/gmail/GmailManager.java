/*
 * Watches for Gmail inbox changes and turns the newest unread feed entry into a pop message for
 * the app. Changes reported by a ContentObserver on the gmail-ls provider, and calls to
 * triggerNotificationCheck, queue timestamps on a single UpdateExecutor thread, which runs one
 * GetInbox fetch per burst. An empty result with HTTP 401 makes the worker invalidate the token
 * and ask AccountManager for a fresh one; the new token replaces mToken, goes to the listener and
 * queues another check. Construction starts the worker and the observer, and stop tears both down.
 */
package com.melvinor.services.gmail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.melvinor.PopsApp;
import com.melvinor.common.Logger;
import com.melvinor.common.contacts.ContactDetails;
import com.melvinor.common.data.PopMessage;
import com.melvinor.utils.ContactUtils;

import java.util.ArrayList;

import org.apache.http.HttpStatus;

public class GmailManager
{
	private Context mContext;
	private int mServiceIndex;
	/**
	 * Read by the worker thread for each fetch and replaced by updateToken from the AccountManager
	 * callback.
	 */
	private String mToken;
	private ContentObserver mInboxObserver;
	private OnAuthTokenUpdateListener mUpdateTokenListener;
	private UpdateExecutor mUpdateExecutor;
	/**
	 * Time of the last entry handed to the app; it is kept only in memory and starts at 0, so the
	 * first check shows its first entry whenever that entry's time is positive.
	 */
	private long mLastShowMessageDate;
	
	public interface OnAuthTokenUpdateListener
	{
		void onAuthTokenUpdate(String token);
	}

	public GmailManager(Context context, int serviceIndex, String token, OnAuthTokenUpdateListener updateTokenListener)
	{
		mContext = context;
		mServiceIndex = serviceIndex;
		mToken = token;
		mUpdateTokenListener = updateTokenListener;
		mUpdateExecutor = new UpdateExecutor();
		mUpdateExecutor.start();
        startInboxObserver(context);
	}
	
	public void stop()
	{
        stopInboxObserver(mContext);
        
        // Clearing the reference makes later triggerNotificationCheck calls do nothing.
        if (null != mUpdateExecutor)
        {
        	mUpdateExecutor.cancel();
        	
        	mUpdateExecutor = null;
        }
	}
	
	public void triggerNotificationCheck()
	{
		if (null != mUpdateExecutor)
			mUpdateExecutor.addRequest(System.currentTimeMillis());
	}
	
	private void startInboxObserver(Context context)
	{
		try
		{
			// new Handler() binds to the calling thread's Looper, so onChange runs there; on a
			// thread without a Looper it throws, and the catch below leaves no observer
			// registered.
			mInboxObserver = new ContentObserver(new Handler())
			{
		        @Override
		        public void onChange(boolean selfChange)
		        {
		        	Logger.l( "Check Gmail inbox");
		        	
		        	mUpdateExecutor.addRequest(System.currentTimeMillis());
		        }
		    };

		    ContentResolver cr = context.getContentResolver();
		    // Passing true also reports changes to any URI below this root.
		    cr.registerContentObserver(Uri.parse("content://gmail-ls/"), true, mInboxObserver);
		}
		catch (Exception e)
		{
			Logger.l(e);
		}
	}

	private void stopInboxObserver(Context context)
	{
		if (null != mInboxObserver)
		{
			ContentResolver cr = context.getContentResolver();
			cr.unregisterContentObserver(mInboxObserver);
			mInboxObserver = null;
		}
	}

	private void updateToken(String token)
	{
        Logger.l("update gmail token");
		
		mToken = token;
		
		if (null != mUpdateTokenListener)
			mUpdateTokenListener.onAuthTokenUpdate(token);
	}

	/**
	 * Runs on the worker thread and considers only the first feed entry. Example: with
	 * mLastShowMessageDate at 1000, an entry timed 1500 is shown and becomes the new mark, while a
	 * later check that returns the same 1500 entry is only logged.
	 */
	private void onUpdateUnreadDone(ArrayList<GetInbox.GmailMessage> unreadMessages)
	{
		if (!unreadMessages.isEmpty())
		{
			GetInbox.GmailMessage firstUnreadMessage = unreadMessages.get(0);
			
			if (firstUnreadMessage.mTime > mLastShowMessageDate)
			{
				mLastShowMessageDate = firstUnreadMessage.mTime;
				Logger.l("set last show message date: " + mLastShowMessageDate);
				PopMessage msg = buildPopMessage(firstUnreadMessage);
				
				Logger.l("buildPopMessage: " + msg);
		        final PopsApp app = (PopsApp)mContext.getApplicationContext();
		        app.addMessage(msg);
			}
			else
			{
				Logger.l("try to show older message then mLastShowMessageDate=" + mLastShowMessageDate + " - " + firstUnreadMessage.mTime);
			}
		}
	}
	
	private PopMessage buildPopMessage(GetInbox.GmailMessage msg)
	{
		PopMessage retVal = new PopMessage(mServiceIndex);
		
		// The sender id is set only when a contact matches the email address; name, text and time
		// come straight from the feed entry.
		final ContactDetails cd = ContactUtils.findContactByEmail(mContext, msg.mSenderAddress);
		
		if (null != cd)
			retVal.setSenderId(cd.getContactId());
	
		retVal.setSenderName(msg.mSenderName);
		retVal.setText(msg.mText);
		retVal.setTime(msg.mTime);
		
		GmailMessageData data = new GmailMessageData();
		data.setAddress(msg.mSenderAddress);
		
		retVal.setData(data);
		
		return retVal;
	}
	
	private  class UpdateExecutor extends Thread
	{
		/**
		 * Pending check requests; the stored times are only compared against -1.
		 */
		private ArrayList<Long> mRequests;
		private boolean mCancelled;
		
		public UpdateExecutor()
		{
			super();
			
			mRequests = new ArrayList<Long>();
		}
		
		/**
		 * Wakes a thread blocked in getNextRequest so it sees the flag and lets run exit.
		 */
		public synchronized void cancel()
		{
			mCancelled = true;
			
			try
			{
				notifyAll();
			}
			catch (Exception e)
			{
			}
		}
		
		/**
		 * Called from the observer, from triggerNotificationCheck and from the token callback;
		 * notifyAll wakes the worker that is waiting for work.
		 */
		public synchronized void addRequest(long time)
		{
			mRequests.add(time);
			
			try
			{
				notifyAll();
			}
			catch (Exception e)
			{
			}
		}
		
		@Override
		public void run()
		{
			while (!mCancelled)
			{
				final long time = getNextRequest();
					
				// Only check once the queue has drained, so bursts of requests cause a single check
				if (-1 != time)
				{
					// E.g. three requests queued together: the first two removals leave items
					// behind and are skipped, and the third empties the queue and runs the single
					// check.
					if (mRequests.isEmpty())
					{
						checkForUpdates();
					}
				}
			}
		}
		
		/**
		 * Blocks until a request exists or the executor is cancelled. It returns -1 only when
		 * cancelled with nothing queued, so a request still queued at cancel is handed out and can
		 * run one last check.
		 */
		private synchronized long getNextRequest()
		{
			while (!mCancelled && mRequests.isEmpty())
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
				}
			}
			
			return (!mRequests.isEmpty() ? mRequests.remove(0) : -1);
		}
		
		private void checkForUpdates()
		{
			// A fresh GetInbox for each check picks up whatever token is current at that moment.
			final GetInbox method = new GetInbox(mContext, mToken);
			
			method.call();
			
			final ArrayList<GetInbox.GmailMessage> unreadMessages = method.getMessages();
			
			if (unreadMessages.isEmpty())
			{
				// The token is refreshed only when nothing was parsed and the server answered 401;
				// any other failure simply ends this check.
				if (HttpStatus.SC_UNAUTHORIZED == method.getResultCode())
				{
					invalidateToken();            
				}
			}
			else
			{
				onUpdateUnreadDone(unreadMessages);
			}
			
            Logger.l("checkForUpdate done");
		}

		private void invalidateToken()
		{
			Logger.l("invalidateToken");
            final AccountManager manager = AccountManager.get(mContext);
            // Only the first Google account on the device is used.
            final Account[] accounts = manager.getAccountsByType("com.google");
            
            if (null != accounts && accounts.length > 0)
            {
            	manager.invalidateAuthToken("com.google", mToken);
            	// No activity is passed, so no sign-in screen is shown; with a null handler the
            	// callback runs on the main thread.
            	manager.getAuthToken(accounts[0], "oauth2:https://mail.google.com/", null, null, new AccountManagerCallback<Bundle>()
            	{
		   			@Override
					public void run(AccountManagerFuture<Bundle> future)
		   			{
	   					String token = null;
	   					
	   					try
	   					{
	   						token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
	   					}
	   					catch (Exception e)
	   					{
	   						Logger.l(e);
	   					}
		   					
	   					// On success the new token is stored and another check is queued; a
	   					// failure or an empty token leaves things as they are until the next
	   					// change.
	   					if (!TextUtils.isEmpty(token))
	   					{
	   						updateToken(token);
	   						addRequest(System.currentTimeMillis());
	   					}
		   			}
            	} , null);
            }
		}
	}
}
