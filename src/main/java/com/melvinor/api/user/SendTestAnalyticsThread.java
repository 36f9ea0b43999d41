/*
 * Sends one TestAnalytics request on its own thread. When the HTTP status is not 200, it registers
 * a task with the application that starts a fresh thread with the same id and key on reconnect.
 * Each failure queues another retry in the same way, with no limit.
 */
package com.melvinor.api.user;

import android.content.Context;

import com.melvinor.PopsApp;
import com.melvinor.common.Logger;

import org.apache.http.HttpStatus;

public class SendTestAnalyticsThread extends Thread {

	private Context mContext;
	private String mId;
	private String mKey;

	public SendTestAnalyticsThread (Context context, String id, String key) {
		mContext = context;
		mId = id;
		mKey = key;
	}
	
	@Override
	public void run() {

		Logger.l("TestAnalytics: " + mId + ", " + mKey);
		TestAnalytics ta = new TestAnalytics(mContext, mId, mKey);
		ta.call();
		
		// In case of an error send it again on reconnect
		if (HttpStatus.SC_OK != ta.getResultCode()) {
			// The cast requires the application context to be a PopsApp; any other type throws
			// ClassCastException on this thread.
			PopsApp app = (PopsApp)mContext.getApplicationContext();
			app.doOnReconnect(new Runnable() {

				@Override
				public void run() {
					SendTestAnalyticsThread thread = new SendTestAnalyticsThread(mContext, mId, mKey);
					thread.start();
				}
			});
		}
	}

}
