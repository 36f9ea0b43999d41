/*
 * Decides, for each incoming pop message, which pop to attach and how or whether to show it.
 * addMessage resolves a pop for pop-in messages and checks for missed pop-outs. It then combines
 * IdleListener's idle and sleep checks with keyguard, pause-window and open-conversation state.
 * The outcome is to start PopMessageActivity full screen, to hand the message through the Handler
 * to OpenScreenPopActivity, or to do nothing. A stored promo pop is shown after screen-off, and
 * shown pops are counted in preferences.
 */
package com.melvinor.queue;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.melvinor.PopsApp;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.contacts.PopsContact;
import com.melvinor.common.data.DefaultPop;
import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopMessage;
import com.melvinor.common.services.PopService;
import com.melvinor.ui.OpenScreenPopActivity;
import com.melvinor.ui.android.PopMessageActivity;
import com.melvinor.ui.android.PopPlayerActivity;
import com.melvinor.utils.PopUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessageQueue {
	// time interval to ignore another pop pop full screen
	private static final long IGNORE_POP_TIMEOUT = 10000;

	private PopsApp mApp;

	private PopMessage mUnseenMessage;


	private IdleListener mIdleListener;

	/**
	 * Starts at 0, so the first pop always passes the throttle.
	 */
	private long mLastPopFullScreenTime;
	
	private long mLastPopOnScreenTime;
	
	private Handler mHandler;
	
	
	public MessageQueue(Context context) {
		mApp = PopsApp.getInstance(context);
		
		// A Handler built without a Looper binds to the constructing thread's Looper, so this
		// constructor must run on a thread that has one. Each message counts the pop and then
		// either feeds it to the open activity or starts a new one.
		mHandler = new Handler() {
	        public void handleMessage(Message msg) {
	        	PopMessage popMessage = (PopMessage)msg.obj;
	        	incPopShowCount(popMessage);
	        	
				if (OpenScreenPopActivity.isActive()) {
					Logger.l("message open activity is open");
					OpenScreenPopActivity.newPop(popMessage);
				}
				else {
					Intent intent = new Intent(mApp, OpenScreenPopActivity.class);
					intent.putExtra("pop_message", popMessage);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// NEW_TASK is required because the activity is started from the application
					// context rather than from an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mApp.startActivity(intent);
				}
	        }
	    };
		
		mIdleListener = new IdleListener(context, new IdleListener.ScreenReceiverListener() {

			@Override
			public void onScreenOn() {
			}

			@Override
			public void onScreenOff() {
				// trigger promo pop after a short delay
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						triggerPromoPop(false);
					}
				}, 1500);
			}
			
		});
	}

	/**
	 * Does nothing when the stored promo JSON is empty; forceIdle skips only the idle check.
	 */
	public void triggerPromoPop(boolean forceIdle) {
		String promoPop = Pref.getPrefString("promo_pop");
		if (!TextUtils.isEmpty(promoPop)) {
			Logger.l("triggerPromoPop: " + promoPop);
			if (forceIdle || mIdleListener.isIdle()) {
				showPromoPop(promoPop);
			}
		}
	}

	private void showPromoPop(String promoPop) {
		try {
			// shown once: ReShowTestReceiver puts the test pop back to show it again
			Intent intent = new Intent(mApp, PopPlayerActivity.class);
			intent.putExtra(PopPlayerActivity.EXTRA_POP, new Pop(new JSONObject(promoPop)));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The preference is cleared only after the JSON parses. If parsing throws, the value
			// stays stored and is tried again at the next screen-off.
			Pref.setPrefString("promo_pop", "");
			mApp.startActivity(intent);
		} catch (Exception e) {
			Logger.l(e);
		}
	}
	
	/**
	 * Synchronized on the same monitor as addMessage, so it cannot interleave with a message being
	 * added.
	 */
	public synchronized void setUnseenMessage(PopMessage msg) {
		Logger.l("setUnseenMessage: " + msg);
		mUnseenMessage = msg;
	}
	
	/**
	 * A pop-in message with no resolvable pop is dropped. A pop-out message is dropped when
	 * block_pop_out is on; otherwise it is checked for being missed and then continues.
	 */
	public synchronized void addMessage(PopMessage msg) {
		Logger.l("----------------------------------------");
		Logger.l("add msg type="+msg.getType() + ", text=" + msg.getText());
		setUnseenMessage(null);
		if (!msg.isPopOut()) {
			// set contact pop-in to message
			Pop pop = setPopToMessage(msg);

			if (null == pop) {
				Logger.l("not showing pop for message - no pop was set!");
				return;
			}
		}
		else {
			if (Pref.getPrefBoolean("block_pop_out")) {
				Logger.l("block pop-out is On! ignoring pop");
				return;
			}

			checkMissedPopOut(msg);
		}
		
		Logger.l("message-pop: " +msg.getPopId());

		boolean isIdle = mIdleListener.isIdle();
		long conversationSenderId = 0;
		// The key must match, exactly as spelled, the key used where the value is stored. A
		// nonzero sender id means a conversation is open, and neither display path shows anything.
		Long inConversationSenderId = (Long) mApp.getObject("in_converstation_sender");
		if (inConversationSenderId != null) {
			conversationSenderId = inConversationSenderId;
		}
		Logger.l("inConverstaion="+conversationSenderId);
		
		boolean isInSleepMode = mIdleListener.isInSleepMode();
		if (isInSleepMode) {
			showSleepModeNotificationIfNeeded();
		}
		
		Logger.l("isIdle="+isIdle);
		Logger.l("sleep_mode="+isInSleepMode);
		KeyguardManager km = (KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE);
		boolean keyguardActive = km.inKeyguardRestrictedInputMode();
		Logger.l("inKeyguardRestrictedInputMode="+keyguardActive);
		Logger.l("----------------------------------------");
		
		// Outcomes: in pause mode nothing is shown. If idle or keyguarded, not in sleep mode, and
		// no conversation is open, the pop goes full screen. Otherwise, outside sleep mode with
		// on_screen_pops on and the throttle passed, it goes through the Handler.
		if (!isInPauseMode()) {
			if ((isIdle || keyguardActive) && !isInSleepMode) {
				if (0 == conversationSenderId) {
					// Every later isIdle call returns false until the screen turns on, so messages
					// that follow take the non-idle branch.
					mIdleListener.waitForScreenOn();
					// inc count for new pop!
					incPopShowCount(msg);

					if (PopMessageActivity.isActive()) {
						Logger.l("message activity is open");
						
						// The count was already incremented above, even when the throttle skips
						// the pop. Example: last full-screen at t=0 and a new pop at 8000 ms gives
						// 8000 > 10000 false, so the pop is skipped.
						if (System.currentTimeMillis() - mLastPopFullScreenTime > IGNORE_POP_TIMEOUT) {
							PopMessageActivity.newPop(msg);
							mLastPopFullScreenTime = System.currentTimeMillis();
						}
					}
					else {
						Logger.l("start player from queue - " + System.currentTimeMillis());
						
						Intent intent = new Intent(mApp, PopMessageActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("pop_message", msg);
						mApp.startActivity(intent);
						
						mLastPopFullScreenTime = System.currentTimeMillis();
					}
				}
			}
			else {
				if (0 == conversationSenderId) {
					Logger.l("Notified on new message but not showing player - phone not idle");

					if (!isInSleepMode && Pref.getPrefBoolean("on_screen_pops")) {
						if (shouldShowOnScreenPop(msg)) {
							Logger.l("trigger open screen pop");
							
							mLastPopOnScreenTime = System.currentTimeMillis();
							// Display and counting happen later, in handleMessage, on the
							// Handler's thread.
							Message handlerMessage = new Message();
							handlerMessage.obj = msg;
							mHandler.sendMessage(handlerMessage);
						}
					}
				}
			}
		}
		else {
			Logger.l("pause mode enabled - don't show pop");
		}
	}

	/**
	 * Both ends are included in the test, and an end before the start never matches.
	 */
	private boolean isInPauseMode() {
        long startTime = Pref.getPrefLong("pause_mode_start_time");
		long endTime = Pref.getPrefLong("pause_mode_end_time");
		long now = System.currentTimeMillis();
		return now >= startTime && now <= endTime;
	}

	/**
	 * Shows the notification once; it shows again only after the preference is set back to true.
	 */
	private void showSleepModeNotificationIfNeeded() {
		// if first pop in while in sleep mode - show notification and change pref
		if (Pref.getPrefBoolean("sleep_mode_notification")) {
			Pref.setPrefBoolean("sleep_mode_notification", false);
			mApp.getNotificationBar().notifyOnSleepMode();
		}
	}

	/**
	 * The group id is the second '-'-separated token of the contact's pop-in image URL, so "a-7-b"
	 * gives 7. Any parse error or missing token is caught and gives null. Starting from a random
	 * index and wrapping visits each pop once; for size 5 and start 3 the order is 3, 4, 0, 1, 2,
	 * and the first pop with a ready file is returned.
	 */
	private Pop getShufflePop(PopsContact popContact) {
		Pop retVal = null;
		try {
			int groupId = Integer.parseInt(popContact.getPopInImageURL().split("-")[1]);
			ArrayList<Pop> pops = mApp.getMyPopsByGroup(groupId);
			
			if (!pops.isEmpty()) {
				int startIndex = (int)(Math.random() * pops.size());
				for (int i = 0 ; retVal == null && i < pops.size() ; i++) {
					Pop p = pops.get((startIndex + i) % pops.size());
					Pop myPop = mApp.getMyPop(p.getId());
					if (null != myPop && PopUtils.isPopFileReady(myPop.getFileName())) {
						retVal = myPop;
					}
				}
			}
		}
		catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}
	
	/**
	 * Fallback order: the contact's own pop-in (shuffle or a specific id), then a random pop if
	 * shuffle_pops is on, then the default contact's pop-in. As a side effect, it writes the
	 * chosen pop's id into the message.
	 */
	private Pop setPopToMessage(PopMessage msg) {
		Pop pop = null;
		// get contact pop
		long contactId = mApp.getContactId(msg);
		PopsContact popContact = mApp.getContactsManager().get(contactId);
		if (popContact != null) {
			Logger.l("popContact found: " + popContact.getContactId() + ",in=" + popContact.getPopInId());
			// -5 marks a shuffle pop-in
			if (Pop.SHUFFLE_POP_ID == popContact.getPopInId()) {
				pop = getShufflePop(popContact);
			}
			else if (popContact.getPopInId() > 0) {
				pop = mApp.getMyPop(popContact.getPopInId());
				// pop in file not ready; as for the default pop-in, only the first '|'-separated
				// file is checked
				if (pop != null && !PopUtils.isPopFileReady(pop.getFileName().split("[|]")[0])) {
					Logger.l("error! pop-in file not ready");
					pop = null;
				}
			}
		}
		
		if (pop == null && Pref.getPrefBoolean("shuffle_pops")) {
			pop = getRandomPop();
		}

		// check default pop
		if (null == pop) {
			// we use default contact (unknown)
			PopsContact defaultContact = mApp.getContactsManager().get(9223372036854775806L);
			if (defaultContact != null) {
				if (defaultContact.getPopInId() > 0) {
					pop = mApp.getMyPop(defaultContact.getPopInId());
					// pop in file not ready
					if (pop != null) {
						// check multipop condition for default pop-in
						String fileName = pop.getFileName();
						String[] tokens = fileName.split("[|]");
						if (tokens.length > 0){
							fileName = tokens[0];
						}
						
						if (!PopUtils.isPopFileReady(fileName)) {
							Logger.l("error! default pop-in file not ready");
							pop = null;
						}
					}
					else {
						Logger.l("pop-in not found in mypops");
					}
				}
				// if empty pop or the default pop set - default is internal
				else if (-1 == defaultContact.getPopInId() || DefaultPop.DEFAULT_POP_ID == defaultContact.getPopInId()) {
					pop = new DefaultPop(mApp);
				}
				else if (Pop.SHUFFLE_POP_ID == defaultContact.getPopInId()) {
					pop = getShufflePop(defaultContact);
				}
			}
		}
		
		// update message pop
		if (null != pop) {
			msg.setPopId(pop.getId());
		}
		
		return pop;
	}

	/**
	 * Unlike the pop-in checks, this one tests the whole file name, not only its first
	 * '|'-separated part.
	 */
	private Pop getRandomPop() {
		int randomPopId = mApp.getShufflePop();
		Pop pop = mApp.getMyPop(randomPopId);
		if (null != pop && !PopUtils.isPopFileReady(pop.getFileName())) {
			Logger.l("error! default pop-in file not ready");
			pop = null;
		}
		
		return pop;
	}

	/**
	 * Music and call state are both checked, and either marks the message as missed. The app is
	 * notified once either way.
	 */
	private boolean markedAsMissed(PopMessage msg) {
		boolean retVal = false;
		AudioManager am = (AudioManager)mApp.getSystemService(Context.AUDIO_SERVICE);
		if (am.isMusicActive()) {
			Logger.l("music is active");
			retVal = true;
		}
		if (mIdleListener.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			Logger.l("in call");
			retVal = true;
		}
			
		if (retVal) {
			mApp.notifyUnseenPopOut(msg);
		}
		
		return retVal;
	}

	/**
	 * The result is ignored, so a missed pop-out still goes through the display logic.
	 */
	private void checkMissedPopOut(PopMessage msg) {
		markedAsMissed(msg);
	}

	/**
	 * Starts as true. It becomes false within 10000 ms of the last on-screen trigger, when this
	 * app is in the foreground outside the two pop activities, or when the foreground package
	 * belongs to the message's service. An exception, such as an empty task list, is logged and
	 * leaves the result true.
	 */
	private boolean shouldShowOnScreenPop(PopMessage msg) {
		boolean retVal = true;
		if (System.currentTimeMillis() - mLastPopOnScreenTime > IGNORE_POP_TIMEOUT) {
			try {
				ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
	
				// get current top activity
	            List<ActivityManager.RunningTaskInfo> runningTask;
	            // Asks for at most one task, the one currently on top.
	            runningTask = am.getRunningTasks(1);
	            ComponentName foregroundTaskInfo = runningTask.get(0).topActivity;
	            
	            // check if the app is running in the foreground 
	            String currentRunningActivity = foregroundTaskInfo.getPackageName();
	            // if we have a name for the package:
	            if (currentRunningActivity !=null ) {
		            Logger.l("currentRunningActivity=" + currentRunningActivity);
		            // if in our app, but not in the pop activities
		            if (mApp.getPackageName().equals(currentRunningActivity) &&
		            		!foregroundTaskInfo.getClassName().equals(OpenScreenPopActivity.class.getName()) && 
		            		!foregroundTaskInfo.getClassName().equals(PopMessageActivity.class.getName())) {
		            	retVal = false;
		            }
		            else {
		            	PopService service = mApp.getServiceManager().getService(msg.getType());
		            	
		            	// one of the service packages
		            	String[] pkgNames = service.getPackagesNames();
		            	for (int n = 0; n < pkgNames.length; n++) {
		            		if (pkgNames[n].equals(currentRunningActivity)) {
								retVal = false;
								break;
							}
						}
		            }
				}
			}
			catch (Exception e) {
				Logger.l(e);
			}
		}
		else {
			retVal = false;
			Logger.l("shouldShowOnScreenPop-false - delta too soon");
		}
		
		return retVal;
	}

	/**
	 * Called once per shown pop, either here in addMessage's full-screen path or in handleMessage.
	 * For sms and whatsapp a second counter is kept, keyed by the message's pop id.
	 */
	private void incPopShowCount(PopMessage msg) {
		// inc count for new pop!
		int count = Pref.getPrefInt("pop_show_count");
		count++;
		Pref.setPrefInt("pop_show_count", count);
		
		// for specific sender we also need to inc its counter
		PopService service = mApp.getServiceManager().getService(msg.getType());
		if (service.getName().equals("sms") || service.getName().equals("whatsapp")) {
			String senderCountPref = "pop_show_count_" + msg.getPopId();
			int senderCounter = Pref.getPrefInt(senderCountPref);
			senderCounter++;
			Pref.setPrefInt(senderCountPref, senderCounter);
		}
	}
}
