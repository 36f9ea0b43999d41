/*
 * Decides whether the phone counts as idle enough for a pop to take over the screen. It also
 * reports whether the current time falls inside a sleep window configured in preferences. The
 * constructor registers a screen on/off receiver and a call-state listener, and both write the
 * fields that isIdle reads. After waitForScreenOn is called, isIdle returns false until the next
 * screen-on broadcast clears that latch.
 */
package com.melvinor.queue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.melvinor.common.Logger;
import com.melvinor.common.Pref;

import java.util.Calendar;

public class IdleListener {
	/**
	 * Milliseconds, because it is compared against differences of System.currentTimeMillis values.
	 * It is the period after screen-on during which the device still counts as idle.
	 */
	public static final long WAKE_UP_TIME = 4000;
	// when did the screen was waken up
	private long mWakeupStartTime;

	/**
	 * Zero while the screen is on; the screen-off broadcast sets it, and getIdleElapsedTime reads
	 * it.
	 */
	private long mIdleStartTime;
	
	// was screen off lately - we initialize to true so the first
	// pop will not be ignored.
	private boolean mWasScreenOn = true;
	/**
	 * Set by waitForScreenOn and cleared only by a screen-on broadcast.
	 */
	private boolean mWaitingForScreenOn;
	private ScreenReceiverListener mListener;

	/**
	 * Holds one of the TelephonyManager CALL_STATE values; it starts as idle until the first
	 * callback arrives.
	 */
	private int mCallState;
	
	public interface ScreenReceiverListener {
		public void onScreenOn();

		public void onScreenOff();
	}
	
	public IdleListener(Context context, ScreenReceiverListener listener) {
		IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
		filter.addAction("android.intent.action.SCREEN_OFF");
		filter.setPriority(Integer.MAX_VALUE);
		context.registerReceiver(new ScreenReceiver(), filter);
		
        mCallState = TelephonyManager.CALL_STATE_IDLE;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                    	mCallState = state;
                    }
                }, PhoneStateListener.LISTEN_CALL_STATE);
        
        // Creating the listener counts as a wakeup. With the screen assumed on, isIdle therefore
        // returns true for the first 4000 ms.
        mWakeupStartTime = System.currentTimeMillis();
        mIdleStartTime = 0;
        mListener = listener;
	}
	
	public void waitForScreenOn() {
		mWaitingForScreenOn = true;
	}
	
	/**
	 * Use this for constant pops
	 */
	public boolean isIdle() {
		// The checks run in this order: the waiting latch, an active call, screen off, then a
		// recent wakeup. Example: with no call and the screen turned on 2500 ms ago, 2500 < 4000
		// gives true; at 5000 ms it gives false.
		boolean retVal = false;
		if (mWaitingForScreenOn) {
			Logger.l("still waiting for screen to turn on after starting a pop - ignore incoming pop");
		}
		else if (mCallState != TelephonyManager.CALL_STATE_IDLE) {
			Logger.l("in call");
		}
		else if (!mWasScreenOn) {
			Logger.l("screenIsOff");
			retVal = true;
		} 
		else {
			long wakeupElapsedTime = getWakeupElapsedTime();
			Logger.l("wakeupElapsedTime=" + wakeupElapsedTime);
			// screen counts as idle while it was woken up less than WAKE_UP_TIME ago
			if (wakeupElapsedTime < WAKE_UP_TIME) {
				Logger.l("screen just woke up");
				retVal = true;
			}
		}
		return retVal;
	}

	public long getIdleElapsedTime() {
		// Returns 0 while the screen is on, because screen-on resets the start time to zero.
		return 0 != mIdleStartTime ? (System.currentTimeMillis() - mIdleStartTime) : 0;
	}
	
	public int getCallState() {
		return mCallState;
	}
	
	/**
	 * Builds start and end timestamps from four integer preferences on a Calendar for the current
	 * moment, then tests the current time against them, including both ends. Only the hour and
	 * minute are set, so the current seconds and milliseconds carry into both bounds. Example
	 * 22:00-06:00: at 23:30 the start is today at 22:00 and the end is tomorrow at 06:00, so the
	 * result is true. At 12:00 the start moves to yesterday at 22:00 and the end is today at
	 * 06:00, so the result is false.
	 */
	public boolean isInSleepMode() {
		boolean retVal = false;
		if (Pref.getPrefBoolean("sleep_mode_enable")) {
			long currTime = System.currentTimeMillis();
			int sleepModeStartHour = Pref.getPrefInt("sleep_mode_from_h");
			int sleepModeStartMinute = Pref.getPrefInt("sleep_mode_from_m");
			int sleepModeEndHour = Pref.getPrefInt("sleep_mode_to_h");
			int sleepModeEndMinute = Pref.getPrefInt("sleep_mode_to_m");
			// If the start and end hour and minute are all equal, no branch below runs, both
			// bounds stay 0, and the result is false.
			long startTime = 0;
			long endTime = 0;
			Calendar c = Calendar.getInstance();
			// 10:00-12:00
			if (sleepModeStartHour < sleepModeEndHour) {
				c.set(Calendar.HOUR_OF_DAY, sleepModeStartHour);
				c.set(Calendar.MINUTE, sleepModeStartMinute);
				startTime = c.getTimeInMillis();
				c.set(Calendar.HOUR_OF_DAY, sleepModeEndHour);
				c.set(Calendar.MINUTE, sleepModeEndMinute);
				endTime = c.getTimeInMillis();
			}
			// 22:00-06:00 (start date < end date)
			else if (sleepModeStartHour > sleepModeEndHour) {
				// if current hour < start hour - the end date should be tomorrow
				// if current hour > start hour - than the start date should be yesterday
				int currHour = c.get(Calendar.HOUR_OF_DAY);
				if (currHour < sleepModeStartHour) {
					c.add(Calendar.DAY_OF_YEAR, -1);
				}
				c.set(Calendar.HOUR_OF_DAY, sleepModeStartHour);
				c.set(Calendar.MINUTE, sleepModeStartMinute);
				startTime = c.getTimeInMillis();
				// The day is advanced after the start is fixed, so the end always lands on the day
				// after the start.
				c.add(Calendar.DAY_OF_YEAR, 1);
				c.set(Calendar.HOUR_OF_DAY, sleepModeEndHour);
				c.set(Calendar.MINUTE, sleepModeEndMinute);
				endTime = c.getTimeInMillis();
			} 
			// both hours are equal
			else if (sleepModeStartMinute < sleepModeEndMinute) {
				c.set(Calendar.HOUR_OF_DAY, sleepModeStartHour);
				c.set(Calendar.MINUTE, sleepModeStartMinute);
				startTime = c.getTimeInMillis();
				c.set(Calendar.HOUR_OF_DAY, sleepModeEndHour);
				c.set(Calendar.MINUTE, sleepModeEndMinute);
				endTime = c.getTimeInMillis();				
			}
			else if (sleepModeStartMinute > sleepModeEndMinute) {
				// Example 23:50-23:10 at 03:00 or 23:05: before today's start, so the start
				// moves to yesterday.
				int currHour = c.get(Calendar.HOUR_OF_DAY);
				// The hours are equal here, so the minute must also be compared to tell whether
				// today's start is still ahead.
				if (currHour < sleepModeStartHour || (currHour == sleepModeStartHour && c.get(Calendar.MINUTE) < sleepModeStartMinute)) {
					c.add(Calendar.DAY_OF_YEAR, -1);
				}
				c.set(Calendar.HOUR_OF_DAY, sleepModeStartHour);
				c.set(Calendar.MINUTE, sleepModeStartMinute);
				startTime = c.getTimeInMillis();
				c.add(Calendar.DAY_OF_YEAR, 1);
				c.set(Calendar.HOUR_OF_DAY, sleepModeEndHour);
				c.set(Calendar.MINUTE, sleepModeEndMinute);
				endTime = c.getTimeInMillis();				
			}

			// after start and before end
			if (currTime >= startTime && currTime <= endTime) {
				retVal = true;
			}
		}
		return retVal;
	}

	private long getWakeupElapsedTime() {
		// Returns 0 after screen-off, because that broadcast clears the wakeup start.
		return 0 != mWakeupStartTime ? (System.currentTimeMillis() - mWakeupStartTime) : 0;
	}
	
	/**
	 * Declared as an inner class so it can update the enclosing listener's fields. Screen-off
	 * starts the idle timer and clears the wakeup time; screen-on does the reverse and also
	 * releases the waitForScreenOn latch. State is updated before the callback runs, so the
	 * callback sees the new state.
	 */
	public class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Logger.l("ScreenReceiver " + action);
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				mWasScreenOn = false;
				mIdleStartTime = System.currentTimeMillis();
				mWakeupStartTime = 0;
				if (mListener != null) {
					mListener.onScreenOff();
				}
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				mIdleStartTime = 0;
				mWakeupStartTime = System.currentTimeMillis();
				mWasScreenOn = true;
				mWaitingForScreenOn = false;
				if (mListener != null) {
					mListener.onScreenOn();
				}
			}
		}
	}

}
