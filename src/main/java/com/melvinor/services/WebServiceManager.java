/*
 * Schedules one-shot wake-up alarms for a polled service, firing the PendingIntent that PopsApp
 * builds for the given code. initAlarm fires at once, while restartAlarm waits an interval chosen
 * by the hour of day, so it must be called again after each firing to keep polling. The
 * configuration's fast-alarm mode replaces every non-zero wait with one minute.
 */
package com.melvinor.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.melvinor.PopsApp;
import com.melvinor.common.Configuration;
import com.melvinor.common.Logger;

import java.util.Calendar;

public class WebServiceManager {
	private Context mContext;
	private int mServiceIndex;
	private int mCode;
	private PendingIntent mAlarmOperation;

	// alarm period constants
	protected static final long ALARM_INTERVAL_0 = 0;
	protected static final long ALARM_INTERVAL_1 = 1000 * 60 * 5; // 5 min
	protected static final long ALARM_INTERVAL_2 = 1000 * 60 * 15; // 15 min
	protected static final long ALARM_INTERVAL_3 = 1000 * 60 * 60; // 60 min
	/**
	 * Two hours, 7,200,000 ms.
	 */
	protected static final long ALARM_INTERVAL_4 = 1000 * 60 * 60 * 2; // 120
																		// min
	protected static final long ALARM_INTERVAL_TEST = 1000 * 60; // 1 min

	public WebServiceManager(Context context, int serviceIndex, int code) {
		mContext = context;
		mCode = code;
		mServiceIndex = serviceIndex;
		mAlarmOperation = ((PopsApp) context.getApplicationContext())
				.buildAlarmOperation(code);
	}

	public void initAlarm() {
		startAlarm(ALARM_INTERVAL_0, mCode);
	}

	public void restartAlarm() {
		startAlarm(getCurrInterval(), mCode);
	}

	public void stopAlarm() {
		Logger.l("stop hotmail alarm");
		try {
			AlarmManager am = (AlarmManager) mContext
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(mAlarmOperation);
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	public void checkForUpdates(Object data) {
	}

	protected int getServiceIndex() {
		return mServiceIndex;
	}

	protected Context getContext() {
		return mContext;
	}

	/**
	 * AlarmManager.set replaces any pending alarm for the same PendingIntent, so a later call
	 * reschedules instead of adding a second alarm. The logged interval is in whole minutes:
	 * 300000 ms logs 5.
	 */
	private void startAlarm(long interval, int code) {
		PopsApp pops = (PopsApp) mContext.getApplicationContext();
		Configuration config = pops.getConfiguration();
		long intervalToStart = interval;
		if (config.isUsingFastAlarms() && interval > ALARM_INTERVAL_0) {
			intervalToStart = ALARM_INTERVAL_TEST;
		}
		Logger.l("start alarm interval=" + intervalToStart / 60000);
		try {
			AlarmManager am = (AlarmManager) mContext
					.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ intervalToStart, mAlarmOperation);
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * Maps the local hour to a wait: hours 0 to 5 give 120 min, 6 to 8 give 60, 9 to 17 give 5, 18
	 * to 21 give 15, and 22 to 23 give 60. At 10:30, for example, the next check is 5 minutes
	 * away.
	 */
	private long getCurrInterval() {
		long retVal = ALARM_INTERVAL_3;
		Calendar rightNow = Calendar.getInstance();
		int hour = rightNow.get(Calendar.HOUR_OF_DAY);
		if (hour >= 0 && hour < 6) {
			retVal = ALARM_INTERVAL_4;
			Logger.l("alarm interval 4");
		} else if (hour >= 6 && hour < 9) {
			retVal = ALARM_INTERVAL_3;
			Logger.l("alarm interval 3");
		} else if (hour >= 9 && hour < 18) {
			retVal = ALARM_INTERVAL_1;
			Logger.l("alarm interval 1");
		} else if (hour >= 18 && hour < 22) {
			retVal = ALARM_INTERVAL_2;
			Logger.l("alarm interval 2");
		} else {
			retVal = ALARM_INTERVAL_3;
			Logger.l("alarm interval 3");
		}
		return retVal;
	}
}
