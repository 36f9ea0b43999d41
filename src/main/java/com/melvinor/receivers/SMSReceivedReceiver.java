package com.melvinor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvinor.PopsEventService;

public class SMSReceivedReceiver extends BroadcastReceiver {

	/**
	 * volatile so a read from another thread sees the newest time; 0 until the first broadcast.
	 */
	private static volatile long sLastReceiveTime;

	/** When the last SMS broadcast arrived; SMSManager's inbox observer skips messages seen here. */
	public static long getLastReceiveTime() {
		return sLastReceiveTime;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stamped before the service is started, so the time is in place before any handling of
		// this message begins.
		sLastReceiveTime = System.currentTimeMillis();
		// The SMS intent itself goes to the event service as action 2 (new SMS).
		Intent intentSrv = new Intent(context, PopsEventService.class);
		intentSrv.putExtra("action", 
				PopsEventService.ACTION_NEW_SMS);
		intentSrv.putExtra("data", intent);
		context.startService(intentSrv);
	}

}
