/*
 * A background service that takes work as Intent extras holding an int "action" code and an
 * optional "data" payload, and runs each job on one handler thread in arrival order. The jobs feed
 * SMS and social-network polling, ping and update checks, pop-out uploads, and server "test"
 * offers of packs and pops. Shared state lives in Pref keys read and written by several methods
 * and threads. "new_packs" and "new_pops" hold JSON arrays with no duplicate "id", and "last_test"
 * and "promo_pop" hold the current test and its promoted pop. Network-bound work runs on threads
 * it spawns, and failed work is resubmitted through doOnReconnect.
 */
package com.melvinor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import com.melvinor.api.content.GetPackAPK;
import com.melvinor.api.content.GetPopById;
import com.melvinor.api.user.SendTestAnalyticsThread;
import com.melvinor.common.CancelableThread;
import com.melvinor.common.Configuration;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopGroup;
import com.melvinor.common.data.PopMessage;
import com.melvinor.common.data.TestRequest;
import com.melvinor.common.services.PopService;
import com.melvinor.common.stats.GoogleStatsProvider;
import com.melvinor.services.facebook.FacebookService;
import com.melvinor.services.sms.SMSService;
import com.melvinor.services.twitter.TwitterService;
import com.melvinor.utils.AppsUtils;
import com.melvinor.utils.DownloadFileThread;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onBind returns null, so clients can't bind; they reach the service only by starting it with
 * extras.
 */
public class PopsEventService extends Service {
	/**
	 * CheckForNewPackThread calls this with its tag and the download URL of a pack it has just
	 * stored in new_packs. It is not called when no pack was added.
	 */
	public static interface OnCheckForNewPackDoneListener {
		public void onCheckForNewPackDone(Object tag, String downloadURL);
	}

	/**
	 * ServiceHandler reads these codes from the ACTION extra. Value 3 has no case and falls to the
	 * default branch, which only logs.
	 */
	public static final int ACTION_INIT = 0;
	public static final int ACTION_ALARM = 1;
	public static final int ACTION_NEW_SMS = 2;
	public static final int ACTION_PING = 4;
	public static final int ACTION_NETWORK_CHANGE = 5;
	public static final int ACTION_POPOUT_CHANGE = 6;
	public static final int ACTION_POPOUT_UPLOAD = 7;
	public static final int ACTION_UPDATE = 8;
	public static final int ACTION_INSTALL_PACK = 9;
	public static final int ACTION_TEST_REQUEST = 10;
	public static final int ACTION_TEST_CANCEL_REQUEST = 11;

	/**
	 * ACTION holds the int code. DATA holds the payload, whose type depends on the action: an int
	 * alarm code, an Intent, a Bundle or a pack-name String.
	 */
	public static final String ACTION = "action";
	public static final String DATA = "data";

	private PopsApp mApp;
	/**
	 * Single-thread pool, so pop-out upload tasks run one at a time in the order they were
	 * submitted.
	 */
	private ExecutorService mPopOutUploader;
	/**
	 * Declared volatile, so a read from another thread sees the values set in onCreate.
	 */
	private volatile Looper   mServiceLooper;
    private volatile ServiceHandler mServiceHandler;

    @Override
    public void onCreate() {
    	super.onCreate();
    	mApp = PopsApp.getInstance(this);
    	mPopOutUploader = Executors.newFixedThreadPool(1);

		// Every action runs on this one thread, so no two handlers overlap. A slow step inside a
		// handler delays all later actions unless it starts its own thread.
		HandlerThread thread = new HandlerThread("PopsEventServiceHandler");
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Quitting drops messages still queued; the action being handled runs to its end first.
		mServiceLooper.quit();
		// Uploads already handed over still run; the worker thread ends after them.
		mPopOutUploader.shutdown();
	}

	@Override
	public void onStart(final Intent intent, int startId) {
		super.onStart(intent, startId);
		Logger.l("PopsService onStart " + intent + ", " + startId);

		// A null intent is skipped. Otherwise only the intent's extras are passed on, as msg.obj.
		if (intent != null) {
			Message msg = mServiceHandler.obtainMessage();
			msg.arg1 = startId;
			msg.obj = intent.getExtras();
			mServiceHandler.sendMessage(msg);
		}
	}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    private void onInit() {
    	
    }
    
    /**
     * Dispatches on an alarm code defined in PopsApp, and unknown codes do nothing. A service
     * lookup may return null when that service isn't registered, and then the alarm is skipped.
     */
    private void onAlarm(final int alarmId) {
		switch (alarmId) {
	    	case PopsApp.ALARM_CODE_FACEBOOK:
	    		{
	                FacebookService fbService = (FacebookService)mApp.getServiceManager().getService("facebook");
	                if (fbService != null)
	                	fbService.processIncomingMessage(null);
	    		}
	    		break;
	    	case PopsApp.ALARM_CODE_TWITTER:
				{
	                TwitterService twitterService = (TwitterService)mApp.getServiceManager().getService("twitter");
	                if (twitterService != null)
	                	twitterService.processIncomingMessage(null);
				}
				break;
	    	case PopsApp.ALARM_CODE_CHECK_FOR_PACK_UPDATE:
	    		// Pack checks need both setup and notifications on. CheckForNewPackThread tests
	    		// setup_done_2 again on its own thread.
	    		if (Pref.getPrefBoolean("setup_done_2") && Pref.getPrefBoolean("notifications_enabled")) {
	    			checkForPackUpdate();
	    		}
	    		break;
	    	case PopsApp.ALARM_NOTIFY_ON_FACEBOOK_CONNECT:
	    	case PopsApp.ALARM_NOTIFY_ON_FACEBOOK_CONNECT_SECOND:
	    		{
	                FacebookService fbService = (FacebookService)mApp.getServiceManager().getService("facebook");
	                // Both connect-reminder codes share this path. The activation flag is set and
	                // a page view tracked only while the service exists but is not yet
	                // initialized.
	                if (fbService != null && !fbService.isInitialized()) {
	                	Pref.setPrefBoolean("show_acitvation_screen", true);
	                	GoogleStatsProvider.getInstance(this).trackPageView("/facebook/notification-show");
	                }
	    		}
	    		break;
	    	case PopsApp.ALARM_NOTIFY_STATS_DISPATCH:
	    		GoogleStatsProvider.getInstance(mApp).dispatch();
	    		break;
	    	default:
	    		break;
    	}
    }
    
    private void onNewSMS(Intent intent) {
        SMSService service = (SMSService)mApp.getServiceManager().getService("sms");
        if (service != null)
        	service.processIncomingMessage(intent);
    }
    
    /**
     * Runs on a new thread so the handler thread isn't held while waiting. It polls every 200 ms,
     * ignoring interrupts, until PopsApp.getInstance is non-null, then calls ping and logs any
     * exception.
     */
    private void onPing() {
        new Thread(new Runnable() {
			public void run() {
				while (PopsApp.getInstance(PopsEventService.this) == null) {
					try {
						Logger.l("wait for app to be ready to call ping");
						Thread.sleep(200);
					} catch (InterruptedException e) {}
				}

				try {
					Logger.l("call ping");
					PopsApp.getInstance(PopsEventService.this).ping();
				}
				catch(Exception e) { Logger.l(e); }
			}
			
		}).start();
    }
    
    /**
     * Waits on its own thread, polling every 200 ms, until both the app and its update manager
     * exist, then checks for updates. After that it may post a one-time login reminder for the
     * "whatsapp" service.
     */
    private void onUpdate() {
    	Logger.l("onUpdate");

        new Thread(new Runnable() {
			public void run() {
				while (PopsApp.getInstance(PopsEventService.this) == null ||
					   PopsApp.getInstance(PopsEventService.this).getUpdateManager() == null) {
					try {
						Logger.l("wait for app to be ready to call onUpdate");
						Thread.sleep(200);
					} catch (InterruptedException e) {}
				}

				try {
					Logger.l("call checkForUpdates");
					PopsApp.getInstance(PopsEventService.this).getUpdateManager().checkForUpdates();
				}
				catch(Exception e) { Logger.l(e); }

				// This check sits outside the try, so an exception here ends the thread after the
				// update check. Notifying needs a gap above 86,400,000 since the last
				// notification.
				if (PopsApp.getInstance(PopsEventService.this).getNotificationBar().
						getDeltaFromLastNotification() > 86400000L) {
					if (AppsUtils.isAppExists(PopsEventService.this.getApplicationContext(),
							"com.whatsapp")) {
						PopService whatsAppService = PopsApp.getInstance(PopsEventService.this).
								getServiceManager().getService("whatsapp"); 
						// The reminder also needs the service present but disabled, at least one
						// pop set, and more than 432,000,000 ms (5 days) since the last pop was
						// set.
						if (whatsAppService != null && !whatsAppService.isEnabled() &&
								Pref.getPrefInt("pop_set_count") > 0 &&
								System.currentTimeMillis() - Pref.getPrefLong("last_pop_set_time") > 432000000L) {
							// The seen flag is set before notifying, so the reminder is posted at
							// most once while that flag stays true.
							if (!Pref.getPrefBoolean("whatsapp_login_notify_seen")) {
								Pref.setPrefBoolean("whatsapp_login_notify_seen", true);
								PopsApp.getInstance(PopsEventService.this).getNotificationBar().notifyWhatsAppLogin();
							}
						}
					}
				}
			}
			
		}).start();
    }
    
    private void onNetworkChange() {
    	try {
    		PopsApp.getInstance(this).onNetworkChanged();
    	}
    	catch (Exception e) {
    		Logger.l(e);
    	}
    }

    private void onPopOutChange(Bundle bundle) {
    	PopsApp.getInstance(this).handleNewPopOut(bundle);
    }
    
    /**
     * The upload goes to mPopOutUploader instead of running here, which keeps the handler thread
     * free for later actions.
     */
    private void onPopOutUpload(Bundle bundle) {
    	PopOutUploadTask task = new PopOutUploadTask(bundle);
    	mPopOutUploader.submit(task);
    }
    
    /**
     * Holds the pop, original message and text read from the bundle keys "pop", "message" and
     * "text". NOTIFICATION_CODE is the single id used to post, refresh and cancel the progress
     * notification.
     */
    private class PopOutUploadTask implements Runnable {
    	private static final int NOTIFICATION_CODE = 112;
    	private static final float DELAY_PER_2_MB_FACTOR = 349.52533F;
	    	
    	private Pop mPop;
    	private String mText;
    	private PopMessage mOriginalMessage;
		private Notification mNotification;
		private NotificationManager mNM;
		private NotificationUpdateThread mUpdater;
    	
    	public PopOutUploadTask(Bundle bundle) {
    		mPop = bundle.getParcelable("pop");
    		mOriginalMessage = bundle.getParcelable("message");
    		mText = bundle.getString("text");
    	}
    	
    	public void run() {
    	}
    	
		/**
		 * Posts mNotification under NOTIFICATION_CODE and starts the updater thread, so
		 * mNotification must be set first. deleteNotification must follow to stop that thread, and
		 * the thread cancels the notification as it exits.
		 */
		private void createNotification() {
			mNM = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent();
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
			mNM.notify(NOTIFICATION_CODE, mNotification);
			mUpdater = new NotificationUpdateThread();
			mUpdater.start();
		}
		
		private void deleteNotification() {
			mUpdater.cancel();
		}
		
		/**
		 * Polls every 100 ms and re-posts the notification only when setProgress has given a new
		 * value. Any number of setProgress calls therefore cause at most ten posts a second.
		 * Cancelling ends the loop and removes the notification.
		 */
		private class NotificationUpdateThread extends CancelableThread {
			private int mNewProgress;
			private int mProgress;
			
			public void setProgress(int progress) {
				mNewProgress = progress;
			}
			
			@Override
			public void run() {
				while (!isCancelled()) {
					if (mNewProgress != mProgress) {
						Logger.l("update progress: " + mNewProgress);
						mProgress = mNewProgress;
						mNM.notify(NOTIFICATION_CODE, mNotification);
					}
					
					try { Thread.sleep(100); } catch (InterruptedException e) {}
                }
				mNM.cancel(NOTIFICATION_CODE);
			}
		}
    }

    /**
     * Uses the default constructor: a notification is shown on success, and there is no tag or
     * listener.
     */
    private void checkForPackUpdate() {
    	CheckForNewPackThread thread = new CheckForNewPackThread();
    	thread.start();
    }

    private void onInstallPack(String packName) {
    	cleanupTempPackOnPackInstall(packName);
    }

    private void cleanupTempPackOnPackInstall(String packName) {
    	Logger.l("cleanupTempPackOnPackInstall");
    	int packId;

    	// Any failure here, such as an empty or unparsable last_test, returns before new_packs is
    	// touched.
    	try {
			TestRequest tr = new TestRequest(Pref.getPrefString("last_test"));
			String packURL = tr.getPackURL();

			Logger.l("packURL: " + packURL);

			if (TextUtils.isEmpty(packURL) || !packURL.contains(packName)) {
				return;
			}

			Logger.l("pack match - update new packs array");

			SendTestAnalyticsThread thread = new SendTestAnalyticsThread(this, tr.getId(), "purchased");
	    	thread.start();
			
			Pref.setPrefString("last_test", "");
            Pref.setPrefString("promo_pop", "");

			packId = tr.getProductId();
		}
    	catch (Exception e) {
    		return;
    	}

    	// Rebuilds new_packs without entries whose "id" equals packId. An entry without an int
    	// "id" throws, the exception is logged, and the pref keeps its old value.
    	try {
            String newPacksPref = Pref.getPrefString("new_packs");

            if (!TextUtils.isEmpty(newPacksPref)) {
            	JSONArray newPacks = new JSONArray(newPacksPref);
            	JSONArray updatedNewPacks = new JSONArray();

            	for (int i = 0; i < newPacks.length(); i++) {
                	JSONObject jsonPack = newPacks.getJSONObject(i);
                	if (packId != jsonPack.getInt("id")) {
                		updatedNewPacks.put(jsonPack);
                	}
                }

            	Pref.setPrefString("new_packs", updatedNewPacks.toString());
            }
		}
    	catch (Exception e) {
    		Logger.l(e);
    	}
    }

    /**
     * Saves an incoming test unless it repeats the stored one by id. Then, by type, it starts a
     * pack download (types 1-5) or a pop download (types 6-9) on a new thread.
     */
    private void onTestRequest(Bundle bundle) {
    	try {
    		TestRequest lastTest = null;
    		String lastTestStr = Pref.getPrefString("last_test");

            // A stored test that fails to parse is logged and treated as absent, so the incoming
            // test is not filtered out.
            if (!TextUtils.isEmpty(lastTestStr)) {
            	try {
            		lastTest = new TestRequest(lastTestStr);
            	}
            	catch (Exception e) {
            		Logger.l(e);
            	}
            }

            // Turns every "<br/>" in the bundle's String values into "\n" before TestRequest reads
            // them. Values of other types are left as they are.
            Iterator<String> iter = bundle.keySet().iterator();

            while (iter.hasNext()) {
                String key = iter.next();
                Object value = bundle.get(key);

                if (value instanceof String) {
                    String v = (String) value;
                    v = v.replace("<br/>", "\n");
                    bundle.putString(key, v);
                }
            }

            TestRequest tr = new TestRequest(bundle);

            if (lastTest != null && TextUtils.equals(lastTest.getId(), tr.getId())) {
            	//do not create the same test twice if applicaiton already started 
            	Logger.l("Received the same test - ignore");
            	return;
            }

            // The test is saved before any download starts, so a repeat with the same id is
            // ignored even while its download is pending or waiting for reconnect. Types outside
            // 1-9 are saved but start nothing.
            Pref.setPrefString("last_test", tr.toString());
            Logger.l("tr= " + tr.toString());

            //types 1-5 are pack tests, types 6-9 are pop tests
            switch (tr.getType()) {
            	case 1:
            	case 2:
            	case 3:
            	case 4:
            	case 5:
            		downloadTestPack(tr);
            		break;
            	case 6:
            	case 7:
            	case 8:
            	case 9:
            		downloadTestPop(tr);
            		break;
            }
    	}
    	catch (Exception e) {
    		Logger.l(e);
    	}
    }

    /**
     * The bundle isn't read, so the cancel applies to whatever last_test holds. The pref resets
     * and the cancel notification come after the catch, so they run even when last_test is empty
     * or fails to parse.
     */
    private void onTestCancelRequest(Bundle bundle) {
    	try {
            TestRequest tr = new TestRequest(Pref.getPrefString("last_test"));
            
            if (tr != null) {
            	switch (tr.getType()) {
                	case 1:
                	case 2:
                	case 3:
                	case 4:
                	case 5:
                		onTestPackCancelled(tr);
                		break;
                	case 6:
                	case 7:
                	case 8:
                	case 9:
                		onTestPopCancelled(tr);
                		break;
            	}
            }
        }
        catch (Exception e) {
            Logger.l(e);
        }

    	Pref.setPrefBoolean("show_cancel_message", true);
        Pref.setPrefString("last_test", "");
        Pref.setPrefString("promo_pop", "");
        // Resetting to 0 undoes the count of 3 that a type-9 test sets.
        Pref.setPrefInt("show_incoming_pop_alert_count", 0);

    	mApp.getNotificationBar().showTestCancelRequest();
    }

    private void onTestPopCancelled(TestRequest tr) {
    	int[] popIds = tr.getProductIds();

        try {
			String newPopsPref = Pref.getPrefString("new_pops");
			
			// This rebuilds new_pops without entries whose id is one of the test's pop ids. An
			// empty pref is left as is, and an entry without "id" aborts the rewrite, leaving the
			// pref unchanged.
			if (!TextUtils.isEmpty(newPopsPref)) {
				JSONArray newPops = new JSONArray(newPopsPref);
				JSONArray updatedNewPops = new JSONArray();

				for (int i = 0; i < newPops.length(); i++) {
					JSONObject jsonPop = newPops.getJSONObject(i);
					boolean cancelled = false;

					for (int popId : popIds) {
						cancelled |= popId == jsonPop.getInt("id");
					}
					if (!cancelled) {
						updatedNewPops.put(jsonPop);
					}
				}

				Pref.setPrefString("new_pops", updatedNewPops.toString());
			}
		}
		catch (Exception e) {
			Logger.l(e);
		}
    }

    /**
     * Removes every new_packs entry whose "id" equals the test's single product id. It keeps the
     * same rules for an empty pref or an entry missing "id" as onTestPopCancelled.
     */
    private void onTestPackCancelled(TestRequest tr) {
    	int packId = tr.getProductId();

    	try {
			String newPacksPref = Pref.getPrefString("new_packs");
			
			if (!TextUtils.isEmpty(newPacksPref)) {
				JSONArray newPacks = new JSONArray(newPacksPref);
				JSONArray updatedNewPacks = new JSONArray();
				
				for (int i = 0; i < newPacks.length(); i++) {
					JSONObject jsonPack = newPacks.getJSONObject(i);
					
					if (packId != jsonPack.getInt("id")) {
						updatedNewPacks.put(jsonPack);
					}
				}
				
				Pref.setPrefString("new_packs", updatedNewPacks.toString());
			}
    	}
    	catch (Exception e) {
    		Logger.l(e);
    	}
    }
    
    /**
     * Starts a new thread on every call. A failed DownloadTestPackThread comes back here through
     * doOnReconnect.
     */
    private void downloadTestPack(TestRequest tr) {
    	DownloadTestPackThread thread = new DownloadTestPackThread(tr);
    	thread.start();
    }
    
    private void downloadTestPop(TestRequest tr) {
    	DownloadTestPopThread thread = new DownloadTestPopThread(tr);
    	thread.start();
    }

    /**
     * The test's banner and notification icon, when it names them; false when one fails.
     */
    private boolean downloadTestImages(TestRequest test) {
        // Fetches the banner first; if it fails, the method returns false and the icon is never
        // tried.
        Configuration config = mApp.getConfiguration();
        String bannerURL = test.getBannerURL();
        
        if (!TextUtils.isEmpty(bannerURL)) {
        	// A banner URL not starting with "http" in any case is treated as a media-server path.
        	// The parts are joined as protocol + server + "/" + path, with nothing placed between
        	// protocol and server.
        	if (!bannerURL.toLowerCase().startsWith("http")) {
        		bannerURL = config.getAPIProtocol() +
        					config.getMediaServer() + "/" + bannerURL;
        	}
        	
            if (!downloadTestImage(bannerURL, "test_image.png")) {
            	return false;
            }
        }

        String iconURL = test.getNotificationIconURL();
        
        if (!TextUtils.isEmpty(iconURL)) {
        	// Unlike the banner, the icon URL is always prefixed this way.
        	iconURL = config.getAPIProtocol() + config.getMediaServer() +
        				"/" + iconURL;

        	return downloadTestImage(iconURL, "notification_image.png");
        }
        return true;
    }

    /**
     * Returns true only when the response decodes to a bitmap and the bitmap is written as PNG to
     * a private app file. The file is overwritten with each call. Connect and read timeouts are 10
     * s each. A response that isn't an image, or any I/O error, is logged and gives false.
     */
    private boolean downloadTestImage(String imageURL, String fileName) {
        boolean retVal = false;
        
        try {
            URL imageUrl = new URL(imageURL);
            HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();

            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setDoInput(true);
            conn.connect();
            
            try {
            	InputStream is = conn.getInputStream();
            	Bitmap bm = BitmapFactory.decodeStream(is);
	
	            if (bm != null) {
	                try {
	                    FileOutputStream output = openFileOutput(fileName, Context.MODE_PRIVATE);
	                    
	                    if (output != null) {
	                    	// PNG is lossless, so the quality value of 100 has no effect on the
	                    	// output.
	                    	bm.compress(Bitmap.CompressFormat.PNG, 100, output);
	                    	output.close();
	                        retVal = true;
	                    }
	                }
	                catch (Exception e) {
	    				Logger.l(e);
	    			}
	                // The bitmap is recycled whether or not the write worked, and it must not be
	                // used after this.
	                bm.recycle();
	            }

                is.close();
            }
            catch (Exception e) {
				Logger.l(e);
			}
            
            conn.disconnect();
        }
        catch (Exception e) {
        	Logger.l(e);
        }
        
        return retVal;
    }

    /**
     * Asks the server for pack offers, picks the first one due, and stores it in new_packs. On
     * success it can notify the user and call the listener. A non-200 reply reschedules a copy of
     * the thread for when the network returns.
     */
    private class CheckForNewPackThread extends Thread {
    	private boolean mShowNotification;
    	private Object mTag;
    	private OnCheckForNewPackDoneListener mListener;

    	public CheckForNewPackThread(boolean showNotification,
    								 Object tag,
    								 OnCheckForNewPackDoneListener listener) {
    		mShowNotification = showNotification;
    		mListener = listener;
    		mTag = tag;
    	}

    	public CheckForNewPackThread() {
    		this(true, null, null);
    	}

    	public void run() {
    		Logger.l("start CheckForNewPackThread");

    		// Without completed setup the thread does nothing and schedules no retry.
    		if (Pref.getPrefBoolean("setup_done_2")) {
	    		try {
	    			GetPackAPK method = new GetPackAPK(getApplicationContext());

	    			method.call();
			        if (200 == method.getResultCode()) {
			        	GetPackAPK.PackDetails pd = getNewPack(method.getResult()); 

			        	if (pd != null) {
			        		if (createPack(pd.mPackId, pd.mPackName, pd.mURL,
			        				pd.mImagesURLs, pd.mIsFeatured, pd.mCoverImageURL)) {
			        			
			        			if (mShowNotification) {
			        				PopsApp app = (PopsApp)getApplicationContext();
				        			app.notifyOnNewPack(String.valueOf(pd.mPackId), pd.mURL, pd.mTitle, pd.mMessage);
			        			}

			        			if (mListener != null) {
			        				mListener.onCheckForNewPackDone(mTag, pd.mURL);
			        			}

			        			// getNewPack measures the time since this stamp against each
			        			// pack's mTimeDiff.
			        			Pref.setPrefLong("last_new_pack_apk_notify", System.currentTimeMillis());
			        		}
			        	}
			        }
			        else {
						PopsApp app = (PopsApp)getApplication();
						// The retry copy keeps the same notification flag, tag and listener.
						// Exceptions thrown in the try are only logged, with no retry.
						app.doOnReconnect(new Runnable() {
						
							public void run() {
								CheckForNewPackThread thread = new CheckForNewPackThread(mShowNotification, mTag, mListener);
								thread.start();
							}
						});
					}
	    		}
	    		catch (Exception e) {
	    			Logger.l(e);
	    		}
    		}
    	}

    	/**
    	 * A pack qualifies when its URL yields a package name that is not installed and does not
    	 * appear as a substring of the raw new_packs JSON. For example, if the last notification
    	 * was 3000 ms ago and the first qualifying pack has mTimeDiff 5000, the result is null.
    	 */
    	private GetPackAPK.PackDetails getNewPack(ArrayList<GetPackAPK.PackDetails> packs) {
    		GetPackAPK.PackDetails retVal = null;
    		long deltaSinceLastAPK = System.currentTimeMillis() - Pref.getPrefLong("last_new_pack_apk_notify"); 
    		String newPacksPref = Pref.getPrefString("new_packs");

            // A null pref becomes "" so contains() can run. A non-empty name is never found in "".
            if (newPacksPref == null) {
            	newPacksPref = "";
            }

    		for (int i = 0; retVal == null && i < packs.size(); i++) {
    			GetPackAPK.PackDetails pd = packs.get(i); 
	        	String pkgName = getPackageNameFromURL(pd.mURL);

	        	if (!TextUtils.isEmpty(pkgName) && 
	        		!AppsUtils.isAppExists(getApplicationContext(), pkgName) &&
	        		!newPacksPref.contains(pkgName)) { //no such app and not added as new pack before
	        		// Hitting a pack that is due but too soon after the last notification stops
	        		// the whole scan, even if a later pack has a smaller mTimeDiff. Packs are tried
	        		// strictly in list order, and only the first due one counts.
	        		if (deltaSinceLastAPK < pd.mTimeDiff) { //it's not the time for next notification
	        			return (retVal); //return - break
	        		}

	        		retVal = pd;
	        	}
    		}

    		return (retVal);
    	}

    	private String getPackageNameFromURL(String url) {
    		String retVal = null;
    		int startIndex = url.indexOf('=');

    		if (-1 != startIndex) {
    			int endIndex = url.indexOf('?', startIndex);

    			if (-1 == endIndex) {
    				endIndex = url.length();
    			}
    			
    			retVal = url.substring(startIndex + 1, endIndex);
    		}

    		return (retVal);
    	}

    	/**
    	 * Builds a PopGroup with its featured flag, cover, download URL and three preview pops,
    	 * then appends its JSON to new_packs. Returns false on any exception or when the id is
    	 * already present.
    	 */
    	private boolean createPack(int packId, String name, String downloadURL,
    								String[] imageURLs, boolean isFeatured, String featuredImageURL) {
    		boolean retVal = false;

    		try {
				PopGroup group = new PopGroup(packId, name);
				ArrayList<Pop> featured;
				group.markAsFeatured(isFeatured);

				if (isFeatured) {
					group.setFeaturedCover(featuredImageURL);
				}

				group.setDownloadURL(downloadURL);
				featured = new ArrayList<Pop>();

				// Exactly three preview pops are made from imageURLs[0..2]. Fewer than three
				// entries throws; the exception is logged and the pack is not stored.
				for (int i = 0; i < 3; i++) {
					Pop pop = new Pop(0, packId, "noname", "nofilename",
									  imageURLs[i], imageURLs[i], false, 0);
					featured.add(pop);
				}

				group.setFeatured(featured);

	            String newPacksPref = Pref.getPrefString("new_packs");
	            boolean isNewPack = true;
            	int i;
            	JSONArray newPacks = new JSONArray();

	            if (!TextUtils.isEmpty(newPacksPref)) {
	            	newPacks = new JSONArray(newPacksPref);
	                // The scan stops at the first entry whose "id" matches.
	                for (i = 0; isNewPack && i < newPacks.length(); i++) {
	                	JSONObject jsonPack = newPacks.getJSONObject(i);
                        isNewPack = packId != jsonPack.getInt("id");
	                }
	            }

	            // A duplicate returns false, so the caller sends no notification, calls no
	            // listener and leaves the timestamp as it was.
	            if (isNewPack) {
	                newPacks.put(group.toJSON());
	                Pref.setPrefString("new_packs", newPacks.toString());
	                retVal = true;
	            }
			}
			catch (Exception e) {
				Logger.l(e);
			}

    		return (retVal);
    	}

		private void updatePopImages(PopGroup group) {
			ArrayList<PopGroup> groups = new ArrayList<PopGroup>(1);
			groups.add(group);

			WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
			int screenWidth = wm.getDefaultDisplay().getWidth();
		}
    }

    private class DownloadTestPackThread extends Thread {
    	private TestRequest mTest;

    	public DownloadTestPackThread(TestRequest tr) {
    		mTest = tr;
    	}

    	/**
    	 * The test images must be saved before the pack is recorded. If they fail, nothing goes
    	 * into new_packs and the whole download is retried through downloadTestPack after
    	 * reconnect.
    	 */
    	public void run() {
    		if (!downloadTestImages(mTest)) {
    			retryOnReconnect();
    			return;
    		}
    		PopGroup group = new PopGroup(mTest.getProductId(), mTest.getProductName());
    		group.setDownloadURL(mTest.getPackURL());
    		addPack(group);
    	}

    	private void retryOnReconnect() {
    		mApp.doOnReconnect(new Runnable() {
				
				public void run() {
					downloadTestPack(mTest);
				}
			});
    	}

    	/**
    	 * Uses the same rule as createPack: the group's JSON is appended only when no entry in
    	 * new_packs has its id.
    	 */
    	private boolean addPack(PopGroup group) {
    		boolean retVal = false;
    		
    		try {
	            String newPacksPref = Pref.getPrefString("new_packs");
	            boolean isNewPack = true;

	        	int i;
	            JSONArray newPacks = new JSONArray();

	            if (!TextUtils.isEmpty(newPacksPref)) {
	            	newPacks = new JSONArray(newPacksPref);
	                for (i = 0; isNewPack && i < newPacks.length(); i++) {
	                	JSONObject jsonPack = newPacks.getJSONObject(i);
                        isNewPack = group.getId() != jsonPack.getInt("id");
	                }
	            }

	            if (isNewPack) {
	                newPacks.put(group.toJSON());
	                Pref.setPrefString("new_packs", newPacks.toString());
	                retVal = true;
	            }
    		}
    		catch (Exception e) {
    			Logger.l(e);
    		}
    		
    		return (retVal);
    	}
    }

    private class DownloadTestPopThread extends Thread {
    	private TestRequest mTest;

    	public DownloadTestPopThread(TestRequest tr) {
    		mTest = tr;
    	}

    	public void run() {
    		try {
                // The images are fetched again on every retry, since each retry starts from the
                // top of run.
                if (!downloadTestImages(mTest)) {
                	retryOnReconnect();
                	return;
                }

    			// A null id array ends the thread once the images are saved.
    			int[] productIds = mTest.getProductIds();

    			if (productIds != null) {
                	ArrayList<Pop> pops = new ArrayList<Pop>();
                	int i;

                	for (i = 0; i < productIds.length; i++) {
                		// Each pop's file is downloaded right here through
                		// CreateTestPopThread.run, which also writes "test_pop". The last pop
                		// fetched successfully is the one left in that key.
                		Pop pop = downloadPopById(productIds[i]);
                		
                		if (pop != null) {
                			pops.add(pop);
                		}
                	}

                	// All or nothing: if any id fails to fetch, no pop is added and the whole
                	// test, images included, is retried after reconnect.
                	if (pops.size() == productIds.length) {
						Logger.l("adding new pops");
                    	for (i = pops.size() - 1; i >= 0; i--) {
                    		Pop pop = pops.get(i);
                    		
                    		// Pops are added in reverse order. A pop whose file name still starts
                    		// with "http" is skipped, because CreateTestPopThread replaces the
                    		// name only when its download returns a file.
                    		if (!pop.getFileName().startsWith("http")) {
                    			addPop(pop);
                    		}
                    	}
                    	
                    	// The pop for the first id decides the type-specific step. Type 6 stores
                    	// it as promo_pop and triggers it, 7 shows a notification for it, 8 only
                    	// reports "show", and 9 sets the incoming-pop alert count to 3.
                    	switch (mTest.getType()) {
	                    	case 6:
                                Pref.setPrefString("promo_pop", pops.get(0).toJSON().toString());
	                    		mApp.triggerPromoPop(false);
	                    		break;
	                    	case 7:
	                    		mApp.getNotificationBar().showTestRequest(mTest, pops.get(0).toJSON().toString());
	                    		break;
	                    	case 8:
	                    		SendTestAnalyticsThread thread = new SendTestAnalyticsThread(mApp, mTest.getId(), "show"); 
	                    		thread.start();
		                    	break;
	                    	case 9:
        						Pref.setPrefInt("show_incoming_pop_alert_count", 3);
		                    	break;
                    	}
                	}
                	else {
                		retryOnReconnect();
                		return;
                	}
    			}
    		}
    		catch (Exception e) {
                Logger.l(e);
            }
    	}

    	/**
    	 * Fetches the pop's data, then downloads its file on the calling thread. Returns null when
    	 * the fetch yields nothing, and then no download is attempted.
    	 */
    	private Pop downloadPopById(int id) {
    		GetPopById method = new GetPopById(getApplicationContext(), id, false);
    		method.setCustomPartner(44);
    		method.call();
    		Pop pop = method.getResult();

    		if (pop != null) {
    			CreateTestPopThread createThread = new CreateTestPopThread(pop, null);
    			createThread.run();
    		}

    		return (pop);
    	}

    	private void retryOnReconnect() {
    		mApp.doOnReconnect(new Runnable() {
				
				public void run() {
					downloadTestPop(mTest);
				}
			});
    	}
    	
    	/**
    	 * Marks the pop as a test pop, then appends it to new_pops. An existing entry with the
    	 * same id leaves the pref unchanged and returns false.
    	 */
    	private boolean addPop(Pop pop) {
    		boolean retVal = false;
    		
    		try {
	            String newPopsPref = Pref.getPrefString("new_pops");
	            boolean isNewPop = true;
	            int i;
	            JSONArray newPops = new JSONArray();

	            if (!TextUtils.isEmpty(newPopsPref)) {
	                newPops = new JSONArray(newPopsPref);
	                for (i = 0; isNewPop && i < newPops.length(); i++) {
	                	JSONObject jsonPop = newPops.getJSONObject(i);
                        isNewPop = pop.getId() != jsonPop.getInt("id");
	                }
	            }

	            if (isNewPop) {
	            	pop.setTest(true);
	                newPops.put(pop.toJSON());
	                Pref.setPrefString("new_pops", newPops.toString());
	                retVal = true;
	            }
			}
    		catch (Exception e) {
    			Logger.l(e);
    		}
    		
    		return (retVal);
    	}
    }
    
    /**
     * download() gives a temp file name, or an empty one on failure. With a pref name, a failure
     * is retried on reconnect by a started thread. Without one, the failure is silent and the pop
     * keeps its original file name.
     */
    private class CreateTestPopThread extends DownloadFileThread {
    	private Pop mPop;
    	private String mPrefName;

    	public CreateTestPopThread(Pop pop, String prefName) {
    		super(getApplicationContext(), pop.getFileName());
    		mPop = pop;
    		mPrefName = prefName;
    	}

    	public void run() {
    		String tempFileName = download();
    		
    		if (TextUtils.isEmpty(tempFileName)) {
    			if (!TextUtils.isEmpty(mPrefName)) {
    				mApp.doOnReconnect(new Runnable() {
	    				public void run() {
	    					CreateTestPopThread createThread = new CreateTestPopThread(mPop, mPrefName);
	    	    			createThread.start();
	    				}
	    			});
				}
    		}
    		else {
    			try {
    				// On success the pop's JSON, now with the local file name, goes to "test_pop"
    				// and to mPrefName if one is set. Saving to "promo_pop" also triggers the
    				// promo.
    				mPop.setFileName(tempFileName);

    				JSONObject json = mPop.toJSON();
                    Pref.setPrefString("test_pop", json.toString());

                    if (!TextUtils.isEmpty(mPrefName)) {
                        Pref.setPrefString(mPrefName, json.toString());
                        
                        if ("promo_pop".equals(mPrefName)) {
                        	mApp.triggerPromoPop(false);
                        }
                    }
    			}
    			catch (Exception e) {
    				Logger.l(e);
    			}
    		}
    	}
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        	// Messages with no extras are dropped without logging.
        	Bundle arguments = (Bundle)msg.obj;

        	if (arguments != null) {
        		// Every action's exceptions are caught here, so one bad message can't end the
        		// handler thread's loop.
        		try {
        			// Bundle.getInt gives 0 when the key is missing, so a bundle without "action"
        			// runs ACTION_INIT.
        			int action = arguments.getInt(ACTION);
		        	Logger.l("PopsEventService handle action: " + action);

		            switch (action) {
		            	case ACTION_INIT:
		            		onInit();
		            		break;
		            	case ACTION_ALARM:
		            		onAlarm(arguments.getInt(DATA));
		            		break;
		            	case ACTION_NEW_SMS:
		            		// Each case casts DATA to the type its handler expects. A payload of
		            		// another type throws ClassCastException, which is caught below.
		            		onNewSMS((Intent)arguments.getParcelable(DATA));
		            		break;
		            	case ACTION_PING:
		            		onPing();
		            		break;
		            	case ACTION_NETWORK_CHANGE:
		            		onNetworkChange();
		            		break;
		            	case ACTION_POPOUT_CHANGE:
							onPopOutChange((Bundle)arguments.get(DATA));
							break;	            		
		            	case ACTION_POPOUT_UPLOAD:
		            		onPopOutUpload((Bundle)arguments.get(DATA));
		            		break;
		            	case ACTION_UPDATE:
		            		onUpdate();
		            		break;
		            	case ACTION_INSTALL_PACK:
		            		onInstallPack(arguments.getString(DATA));
		            		break;
		            	case ACTION_TEST_REQUEST:
		            		onTestRequest((Bundle)arguments.get(DATA));
		            		break;
		            	case ACTION_TEST_CANCEL_REQUEST:
			            	onTestCancelRequest((Bundle)arguments.get(DATA));
		            		break;
		            	default:
		            		Logger.l("invalide" +
		            				" service message");
		            		break;
		            }
        		}
        		catch (Exception e) {
        			Logger.l(e);
        		}
            }
        }
    }
}
