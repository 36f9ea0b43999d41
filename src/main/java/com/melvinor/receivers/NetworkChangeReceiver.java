/*
 * Starts PopsEventService with ACTION_NETWORK_CHANGE on each broadcast it receives, passing no
 * data; the service decides what the change means.
 */
package com.melvinor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvinor.PopsEventService;

public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent intentSrv = new Intent(context, PopsEventService.class);
		intentSrv.putExtra("action", 
				PopsEventService.ACTION_NETWORK_CHANGE);
		context.startService(intentSrv);
	}

}
