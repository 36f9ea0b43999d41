/*
 * Records named usage events into a local PopsStatsDB and uploads them to the server in batches.
 * track() and dispatch() only queue work on one background thread, so inserts and uploads run one
 * at a time in the order they were requested. Regular events are sent on every dispatch. Events
 * marked daily are sent at most once per 24 hours, and only after a successful daily send is the
 * timestamp moved forward. A one-shot alarm triggers dispatch again roughly every ten minutes, and
 * each dispatch re-arms it.
 */
package com.melvinor.stats;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.melvinor.PopsApp;
import com.melvinor.api.messages.TrackStatEvent;
import com.melvinor.api.user.GetUserId;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.stats.GoogleStatsProvider;
import com.melvinor.common.stats.PopsStatsTracker;
import com.melvinor.common.stats.PopsTrackEvent;
import com.melvinor.receivers.AlarmReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PopsStatsTrackerImpl implements PopsStatsTracker {
	private PopsStatsDB mDB;
	/**
	 * One worker thread, so a TrackCommand queued before a DispatchCommand has inserted its row
	 * before that dispatch removes rows for sending.
	 */
	private ExecutorService mExecutor;
	private Context mContext;
	private static final long DISPATCH_INTERVAL = 1000 * 60 * 10; // 10 minutes
	private static final String[] DAILY_EVENTS_TAGS = new String[] {
		"/receive",
		"/compose",
		"/page",
	};
	
	public PopsStatsTrackerImpl(Context context) {
		mContext = context;
        mDB = new PopsStatsDB(context);
        mExecutor = Executors.newFixedThreadPool(1);
        // The constructor arms the first alarm itself, so a dispatch is pending as soon as the
        // tracker exists.
        startDispatchAlarm(context);
	}

	@Override
	public void track(long time, String event) {
		mExecutor.execute(new TrackCommand(event, time));
		// While the "setup_done_2" pref is false, every tracked event also queues a dispatch right
		// behind its own insert.
		if (!Pref.getPrefBoolean("setup_done_2")) {
			dispatch();
		}
	}
	
	@Override
	public void dispatch() {
		mExecutor.execute(new DispatchCommand());
        // Each dispatch pushes the next alarm 600,000 ms out. Because the request code and
        // FLAG_UPDATE_CURRENT are the same each time, the new alarm replaces the pending one
        // instead of adding a second.
        startDispatchAlarm(mContext);
	}
	
	private void startDispatchAlarm(Context context) {
		try {
			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.putExtra("guard", "pops");		// see AlarmReceiver
		    intent.putExtra("alarm_code", PopsApp.ALARM_NOTIFY_STATS_DISPATCH);		// see AlarmReceiver
            PendingIntent pi = PendingIntent.getBroadcast(context, PopsApp.ALARM_NOTIFY_STATS_DISPATCH, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DISPATCH_INTERVAL, pi);
        } catch (Exception ex) {
            // A scheduling failure is only logged, so tracking still works but no timed dispatch
            // follows.
            Logger.l(ex);
        }
	}

	private boolean isNetworkAvail() {
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnected());
	}

	private class TrackCommand implements Runnable {
		private String mEvent;
		private long mTime;

		public TrackCommand(String event, long time) {
			mEvent = event;
			mTime = time;
		}

		@Override
		public void run() {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(mTime);
			int year = c.get(Calendar.YEAR);
			// The month is zero-based; the +1 makes it 1-12.
			int month = c.get(Calendar.MONTH) + 1;
			int day = c.get(Calendar.DAY_OF_MONTH);
			// Builds a year-month-day key with zero-padding; for example, month 3 and day 7 append
			// "0307" after the year.
			String date = "" + year;
			if (month < 10) {
				date += "0";
			}
			date += month;
			if (day < 10) {
				date += "0";
			}
			date += "" + day;
			// The date key is computed in the device's default time zone, from the time given to
			// track() rather than from the moment of insertion.
			mDB.insert(mEvent, date, isDaily());
		}

		private boolean isDaily() {
			boolean retVal = false;
			// Prefix match that stops at the first hit: "/page/home" counts as daily, while
			// "/settings" does not.
			for (int i = 0; !retVal && i < DAILY_EVENTS_TAGS.length; i++) {
				retVal = mEvent.startsWith(DAILY_EVENTS_TAGS[i]);
			}
			return retVal;
		}
	}

	private class DispatchCommand implements Runnable {
		public DispatchCommand() {
		}

		@Override
		public void run() {
			// Regular events go out on every dispatch. When offline, a callback is registered to
			// run once the connection returns.
			if (isNetworkAvail()) {
				sendStats(false);
			} else {
				retryOnReconnect();
			}
			// 1000 * 60 * 60 * 24 is 86,400,000 ms. The timestamp is written only after a
			// successful daily send, so an offline or failed attempt is retried on a later
			// dispatch.
			if (System.currentTimeMillis() - Pref.getPrefLong("last_daily_Stats_send_time") > (1000 * 60 * 60 * 24)) {
				if (isNetworkAvail()) {
					checkUserId();
					if (sendStats(true)) {
						Pref.setPrefLong("last_daily_Stats_send_time", System.currentTimeMillis());
					}
				} else {
					retryOnReconnect();
				}
			}
		}
		
		private void checkUserId() {
			// A lookup happens only when a user name is stored and no "user_id_new" value exists
			// yet. Once an id is saved, later dispatches skip the call.
			if (!TextUtils.isEmpty(Pref.getPrefString("user_name")) && TextUtils.isEmpty(Pref.getPrefString("user_id_new"))) {
			    GetUserId method = new GetUserId(mContext);
			    method.call();
			    String userId = method.getResult();
			    if (!TextUtils.isEmpty(userId)) {
			    	Pref.setPrefString("user_id_new", userId);
			    	PopsApp app = (PopsApp)mContext.getApplicationContext();
			        app.startC2DMRegistration();
			    }
			}
		}

		private boolean sendStats(boolean daily) {
			Logger.l("sent stat:(dispatch) daily=" + daily);
			ArrayList<PopsTrackEvent> notSent = new ArrayList<PopsTrackEvent>();
			// Rows are taken out of the DB before sending. On an exception the same events are
			// written back with reInsert, and on success they are gone.
			ArrayList<PopsTrackEvent> events = mDB.remove(daily);
			if (!events.isEmpty()) {
				try {
					TrackStatEvent tse = new TrackStatEvent(mContext, events);
					tse.call();
				} catch (Exception e) {
					notSent.addAll(events);
				}
			}
			for (PopsTrackEvent event : notSent) {
				mDB.reInsert(event.getEvent(), event.getTime(), event.getCount(), false);
			}
			// True when nothing failed, including an empty batch with no network call, so an empty
			// daily batch still advances the daily timestamp.
			return notSent.isEmpty();
		}

		private void retryOnReconnect() {
			PopsApp app = (PopsApp)mContext.getApplicationContext();
			// On reconnect, dispatch goes through GoogleStatsProvider rather than directly through
			// this tracker.
			app.doOnReconnect(new Runnable() {
				@Override
				public void run() {
					GoogleStatsProvider.getInstance(mContext).dispatch();
				}
			});
		}
	}
}
