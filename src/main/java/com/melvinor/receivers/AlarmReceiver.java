/*
 * Turns an alarm broadcast into a start of PopsEventService with ACTION_ALARM, passing the alarm's
 * integer code as "data". A broadcast whose guard extra is not "pops" is only logged.
 */
package com.melvinor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvinor.PopsEventService;
import com.melvinor.common.Logger;

public class AlarmReceiver extends BroadcastReceiver {
	public static final String ALARM_CODE = "alarm_code";
	public static final String ALARM_GUARD = "guard";
	public static final String ALARM_GUARD_VALUE = "pops";

	@Override
	public void onReceive(Context context, Intent intent) {
		String guard = intent.getStringExtra(ALARM_GUARD);
		if (guard != null && guard.equals(ALARM_GUARD_VALUE)) {
			Intent intentSrv = new Intent(context, PopsEventService.class);
			intentSrv.putExtra("action", 
					PopsEventService.ACTION_ALARM);
			// A missing alarm code is passed on as -1.
			intentSrv.putExtra("data", intent.getIntExtra(ALARM_CODE, -1));
			context.startService(intentSrv);
		} else {
			Logger.l("Invalid alarm");
		}
	}

}
