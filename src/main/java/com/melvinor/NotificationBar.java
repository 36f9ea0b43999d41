/*
 * Builds and posts the app's status bar notifications, each under a fixed id that is also the
 * request code of its PendingIntent, so one kind's tap target never replaces another's. Every post
 * goes through notify, which also stores the current time so that getDeltaFromLastNotification can
 * report how long ago the last one was shown. Posting again under the same id replaces the earlier
 * notification of that kind, and the clear methods cancel by id. Some methods use
 * NotificationCompat.Builder; others use the older Notification constructor with
 * setLatestEventInfo.
 */
package com.melvinor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopMessage;
import com.melvinor.common.data.TestRequest;
import com.melvinor.ui.android.MainActivity;
import com.melvinor.ui.android.PopMessageActivity;
import com.melvinor.ui.android.PopPlayerActivity;
import com.melvinor.ui.android.RateUsActivity;

import org.json.JSONObject;

public class NotificationBar
{
	private NotificationManager mNotificationManager;
    private Context mContext = null;

	//Identifier for the notification
	private static final int NOTIFICATION_MISSED_POPOUT				= 0;
	private static final int NOTIFICATION_UPDATE					= 1;
	private static final int NOTIFICATION_AUTH_RESULT				= 5;
	private static final int NOTIFICATION_SLEEP_MODE				= 4;
	private static final int NOTIFICATION_PAUSE_MODE				= 6;
	private static final int NOTIFICATION_NEW_PACK_FOUND			= 7;
	private static final int NOTIFICATION_FACEBOOK_CONNECT			= 8;

	private static final int NOTIFICATION_TEST_REQUEST				= 9;
	private static final int NOTIFICATION_TEST_CANCEL_REQUEST		= 10;
	private static final int NOTIFICATION_TEST_MISSED				= 11;
	private static final int NOTIFICATION_RATE_US					= 12;
	private static final int NOTIFICATION_NEW_PACK					= 13;
	private static final int NOTIFICATION_WHATSAPP_LOGIN			= 14; 
	private static final int NOTIFICATION_LOCKED_POPS				= 15;
	
    public NotificationBar(Context context)
    {
    	mContext = context;
        mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
	
	public long getDeltaFromLastNotification()
	{
		// Gives milliseconds since notify last ran; for example, a post 90,000 ms ago gives 90000.
		// It relies on every post going through notify.
		return System.currentTimeMillis() - Pref.getPrefLong("last_notification_time");
	}
	
	public void notify(int id, Notification n)
	{
		mNotificationManager.notify(id, n);
		// The time is recorded only after the notification has been handed to the manager.
		Pref.setPrefLong("last_notification_time", System.currentTimeMillis());
	}
	
	/**
	 * A tap plays the missed pop, started the way the message queue starts it.
	 */
	public void notifyUnseenPopOut(PopMessage popMessage)
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		String title = mContext.getString(R.string.missed_pop_out_notification_title, popMessage.getSenderName());
		// The sender's name fills the title format, and the message text becomes the body.
		builder.setTicker(title).setContentTitle(title).setContentText(popMessage.getText());
		builder.setSmallIcon(R.drawable.icon).setAutoCancel(true);
		
		Intent intent = new Intent(mContext, PopMessageActivity.class);
		// CLEAR_TOP brings back an existing PopMessageActivity instead of stacking a new one on
		// top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("pop_message", popMessage);
		// FLAG_UPDATE_CURRENT swaps in the newest pop_message extra, so a tap opens the most
		// recently missed message even if an older PendingIntent exists.
		builder.setContentIntent(PendingIntent.getActivity(mContext, NOTIFICATION_MISSED_POPOUT, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		notify(NOTIFICATION_MISSED_POPOUT, builder.getNotification());
	}

	public void addUpdateNotification() 
	{
		
	}

	/**
	 * Opens the catalogue at the unlock pack; an id of 0 opens the catalogue alone.
	 */
	public void showLockPopsNotification(int count, int unlockPackId, String packName)
	{
		Logger.l("showLockPopsNotification=" + count);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		String title = mContext.getString(R.string.locked_pops_notification_title, count);
		builder.setTicker(title).setContentTitle(title);
		// With no pack name, the text falls back to the generic see-them message; otherwise it
		// names the pack.
		builder.setContentText(TextUtils.isEmpty(packName) ? mContext.getString(R.string.go_to_pops_now_and_see_them)
				: mContext.getString(R.string.locked_pops_notification_pack, packName));
		builder.setSmallIcon(R.drawable.icon).setAutoCancel(true);
		
		Intent intent = new Intent(mContext, MainActivity.class);
		intent.putExtra(MainActivity.EXTRA_START_PACK, unlockPackId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		builder.setContentIntent(PendingIntent.getActivity(mContext, NOTIFICATION_LOCKED_POPS, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		notify(NOTIFICATION_LOCKED_POPS, builder.getNotification());
	}

	public void notifyOnFacebookConnect()
	{
		
	}
	
	public void clearNotification()
	{
		// Only the missed-pop notification is cancelled; the other kinds stay until they are
		// tapped or replaced.
		mNotificationManager.cancel(NOTIFICATION_MISSED_POPOUT);
	}
	
	public void clearTestNotification()
	{
		mNotificationManager.cancel(NOTIFICATION_TEST_REQUEST);
	}
	
	//Display notification when the pop out sleeps
	public void notifyOnSleepMode() 
	{
		//Notification that is created
		Notification notification = new Notification(R.drawable.icon, mContext.getString(R.string.sleep_mode_ticker), System.currentTimeMillis());
	
		//Intent to open MainActivity on click of notification
		Intent notificationIntent = new Intent(mContext, MainActivity.class);
		notificationIntent.putExtra("start_settings", true);
		// This intent carries only CLEAR_TOP, and its PendingIntent uses flags 0, so an existing
		// PendingIntent for the same request code is returned as it is.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, NOTIFICATION_SLEEP_MODE, notificationIntent, 0);

		String contentTitle = mContext.getString(R.string.app_name);
		String contentText = mContext.getString(R.string.sleep_mode_message);
		notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
			
		// Assigns the flag rather than adding it, so this notification carries auto-cancel alone.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		//Display the notification
        notify(NOTIFICATION_SLEEP_MODE, notification);		
	}
	
	public void notifyOnAuthResult(boolean authFinishedOK) 
	{
		
	}
	
	public void notifyOnPauseMode(boolean enabled) 
	{
		
	}	

	public void notifyOnNewPack(String name, String url, String title, String message)
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		builder.setTicker(title).setContentTitle(title).setContentText(message);
		builder.setSmallIcon(R.drawable.icon).setAutoCancel(true);
		// opens the pack's store page
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Uses the NEW_PACK_FOUND id, which differs from the NEW_PACK id used by
		// showNewPackNotification, so both can be shown at once.
		builder.setContentIntent(PendingIntent.getActivity(mContext, NOTIFICATION_NEW_PACK_FOUND, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		notify(NOTIFICATION_NEW_PACK_FOUND, builder.getNotification());
	}
	
	/**
	 * data is the test pop as JSON; the notification opens it in the player, with the downloaded
	 * notification image as its icon when there is one.
	 */
	public void showTestRequest(TestRequest tr, Object data)
	{
		try {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
			builder.setTicker(tr.getNotificationTitle()).setContentTitle(tr.getNotificationTitle());
			builder.setContentText(tr.getNotificationMessage()).setSmallIcon(R.drawable.icon).setAutoCancel(true);
			// Reads the image from the app's private files directory; decodeFile returns null when
			// the file is absent or unreadable, and then only the small icon is shown.
			Bitmap icon = BitmapFactory.decodeFile(mContext.getFileStreamPath(TestRequest.NOTIFICATION_IMAGE_FILENAME).getPath());
			if (icon != null)
				builder.setLargeIcon(icon);
			Intent intent = new Intent(mContext, PopPlayerActivity.class);
			// data must be a String holding JSON; a cast or parse failure drops into the catch,
			// which only logs it, and no notification is posted.
			intent.putExtra(PopPlayerActivity.EXTRA_POP, new Pop(new JSONObject((String) data)));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setContentIntent(PendingIntent.getActivity(mContext, NOTIFICATION_TEST_REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			notify(NOTIFICATION_TEST_REQUEST, builder.getNotification());
		} catch (Exception e) {
			Logger.l(e);
		}
	}
	
	private void showNewTestRequest(TestRequest tr, Object data)
	{
		
	}
	
	/**
	 * The cancelled test's notification is taken away.
	 */
	public void showTestCancelRequest()
	{
		clearTestNotification();
	}
	
	public void notifyUnseenTestPop(TestRequest tr)
	{
		
	}
	
	//Display notification of rate us
	public void notifyRateUs()
	{
		Logger.l("notifyRateUs");
		
		Notification notification = new Notification(R.drawable.icon, mContext.getString(R.string.rate_us_notification_title), System.currentTimeMillis());
		// The intent below opens RateUsActivity in a new task that is left out of the recents
		// list.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		Intent notificationIntent = new Intent(mContext, RateUsActivity.class);

		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, NOTIFICATION_RATE_US, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(mContext, mContext.getString(R.string.rate_us_notification_title), mContext.getString(R.string.rate_us_notification_text), contentIntent);
		// Goes through notify, so the rate-us post also updates last_notification_time.
		this.notify(NOTIFICATION_RATE_US, notification);
	}
	
	public void showNewPackNotification(int index, Bitmap bitmapIcon) 
	{
		Logger.l("showNewPackNotification=" + index);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		
		builder.setTicker(mContext.getString(R.string.new_pops_are_waiting_for_you));
		builder.setContentTitle(mContext.getString(R.string.new_pops_are_waiting_for_you));
		builder.setContentText(mContext.getString(R.string.go_to_pops_now_and_see_them));
		
		builder.setSmallIcon(R.drawable.icon);
		builder.setAutoCancel(true);
		
		// When no icon is given, the app icon is decoded from resources and used as the large
		// icon.
		if(null == bitmapIcon)
			builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon));
		else
			builder.setLargeIcon(bitmapIcon);
		
		Intent intent = new Intent(mContext, MainActivity.class);
		intent.putExtra("start_pack", index);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// CLEAR_TASK together with NEW_TASK empties MainActivity's existing task before it starts,
		// so the tap lands on a fresh stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// FLAG_CANCEL_CURRENT discards any earlier PendingIntent with this request code, so an old
		// tap target holding a different start_pack index stops working.
		PendingIntent pIntent = PendingIntent.getActivity(mContext, NOTIFICATION_NEW_PACK, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		builder.setContentIntent(pIntent);
		
		notify(NOTIFICATION_NEW_PACK, builder.getNotification());
	}
	
	public void notifyWhatsAppLogin() 
	{
		Logger.l("notifyWhatsAppLogin");
		
		Notification notification = new Notification(R.drawable.icon, mContext.getString(R.string.whatsapp_notify_title), System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		Intent notificationIntent = new Intent(mContext, MainActivity.class);
		
		// MainActivity receives start_acc_login set to true, and FLAG_UPDATE_CURRENT keeps that
		// extra current on a repeated post.
		notificationIntent.putExtra("start_acc_login", true);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, NOTIFICATION_WHATSAPP_LOGIN, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(mContext, mContext.getString(R.string.whatsapp_notify_title), mContext.getString(R.string.whatsapp_notify_msg), contentIntent);
		
		this.notify(NOTIFICATION_WHATSAPP_LOGIN, notification);
	}
}
