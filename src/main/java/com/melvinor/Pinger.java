/*
 * Sends an active-user page view through GoogleStatsProvider at most once every 23 hours. It also
 * keeps a wake-up alarm that starts PopsEventService with ACTION_PING. Both the throttle and the
 * alarm timing read the last_keep_alive_time preference, and both run only once a user_name
 * preference is set.
 */
package com.melvinor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.stats.GoogleStatsProvider;
import com.melvinor.utils.VersionUtils;

public class Pinger 
{
	private Context mContext = null;
	
	public Pinger(Context context) 
	{
		mContext = context;
		if (!TextUtils.isEmpty(Pref.getPrefString("user_name")))
		{
			startAlarm();
		}
	}

	public void ping() 
	{
		long now = System.currentTimeMillis();
		long lastSent = Pref.getPrefLong("last_keep_alive_time");
		
		if (now - lastSent > 82800000L) // send active event once every 23 hours
		{
			if (!TextUtils.isEmpty(Pref.getPrefString("user_name")))
			{
				// The time is stored before sending, so a failed send still counts and is not
				// retried until the window has passed.
				Pref.setPrefLong("last_keep_alive_time", System.currentTimeMillis());
				
				Logger.l("ping");
				try
				{
					GoogleStatsProvider stats = GoogleStatsProvider.getInstance(mContext);
					stats.trackPageView("/active/active?pop-version=[pop_version]".replace("[pop_version]", VersionUtils.getVersion(mContext)));
				}
				catch(Exception e)
				{
					Logger.l(e);
				}
				
				startAlarm();
			}
			else
			{
				Logger.l("ignore ping when user is not yet registered");
			}
		}
		else
		{
			Logger.l("ignore ping - already sent one");
		}
	}
	
	//Configure periodic alarm
	private void startAlarm() 
	{
		// mContext must be the PopsApp instance, or this cast throws outside the try.
		long pingInterval = ((PopsApp)mContext).getConfiguration().getPingInterval();
		long startPingTime = System.currentTimeMillis();
		
		// check if a ping should be sent now or only after the ping interval has passed
		long lastPingTime = Pref.getPrefLong("last_keep_alive_time");
		long timeFromLastPing = System.currentTimeMillis() - lastPingTime;
		if (timeFromLastPing < pingInterval)
		{
			// Example: with a 24-hour interval and the last ping 10 hours ago, the alarm fires in
			// 14 hours, logged as 50400 seconds; once a full interval has passed it fires at once.
			startPingTime = System.currentTimeMillis() + (pingInterval - timeFromLastPing);
			Logger.l("start first ping in: " + ((pingInterval - timeFromLastPing) / 1000) + " seconds");
		}

		try
		{
			AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

			Intent intent = new Intent(mContext, PopsEventService.class);
			intent.putExtra("action", PopsEventService.ACTION_PING);
			// Request code 4 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so each call
			// replaces the pending alarm instead of adding another.
			PendingIntent operation = PendingIntent.getService(mContext, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.RTC_WAKEUP, startPingTime, operation);
		}
		catch(Exception e)
		{
			Logger.l(e);
		}
	}
}
