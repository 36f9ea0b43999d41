/*
 * Starts PopsEventService with ACTION_INIT for every broadcast it receives, without reading
 * anything from the incoming intent.
 */
package com.melvinor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvinor.PopsEventService;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent intentSrv = new Intent(context, PopsEventService.class);
		intentSrv.putExtra("action", 
				PopsEventService.ACTION_INIT);
		context.startService(intentSrv);
	}

}
