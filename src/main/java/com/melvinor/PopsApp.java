/*
 * Application object that brings the app up, owns its shared managers, and hands them to the rest
 * of the code. onCreate sets up logging, preferences and configuration, then posts init() to run
 * 2000 ms later on the main thread; until then most fields are null, which isInitialized() lets
 * callers check. init() builds the managers and runs the per-version preference migrations. It
 * then registers the message services, and starts user-id lookup, registration and push
 * registration, which chain into each other as preferences fill in. Work that needs the network
 * and fails is queued with doOnReconnect and replayed by onNetworkChanged once a connection is up.
 */
package com.melvinor;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bugsense.trace.BugSenseHandler;
import com.melvinor.api.APIMethod;
import com.melvinor.api.content.GetUpdateTime;
import com.melvinor.api.messages.C2DMConstants;
import com.melvinor.api.user.DeviceUpdater;
import com.melvinor.api.user.GetUserId;
import com.melvinor.api.user.RegisterUser;
import com.melvinor.api.user.UpdateDeviceSettings;
import com.melvinor.app.R;
import com.melvinor.common.Configuration;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.PreviewCache;
import com.melvinor.common.contacts.ContactsManager;
import com.melvinor.common.contacts.PopsContact;
import com.melvinor.common.data.DefaultPop;
import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopMessage;
import com.melvinor.common.data.PopsLockManager;
import com.melvinor.common.data.TestRequest;
import com.melvinor.common.services.PopService;
import com.melvinor.common.services.ServiceManager;
import com.melvinor.common.stats.GoogleStatsProvider;
import com.melvinor.queue.MessageQueue;
import com.melvinor.receivers.AlarmReceiver;
import com.melvinor.receivers.SMSReceivedReceiver;
import com.melvinor.services.ServiceManagerImpl;
import com.melvinor.services.acc.AccessibilityPopService;
import com.melvinor.services.acc.CalendarService;
import com.melvinor.services.acc.ChatOnService;
import com.melvinor.services.acc.FacebookAccService;
import com.melvinor.services.acc.GooglePlusService;
import com.melvinor.services.acc.HangoutsService;
import com.melvinor.services.acc.InstagramService;
import com.melvinor.services.acc.KakoTalkService;
import com.melvinor.services.acc.KikService;
import com.melvinor.services.acc.LineService;
import com.melvinor.services.acc.NimbuzzService;
import com.melvinor.services.acc.PingerService;
import com.melvinor.services.acc.SkypeService;
import com.melvinor.services.acc.SnapchatService;
import com.melvinor.services.acc.TangoService;
import com.melvinor.services.acc.TuMeService;
import com.melvinor.services.acc.TwitterAccService;
import com.melvinor.services.acc.ViberService;
import com.melvinor.services.acc.WeChatService;
import com.melvinor.services.acc.WhatsAppService;
import com.melvinor.services.acc.YahooMailService;
import com.melvinor.services.acc.YahooMessengerService;
import com.melvinor.services.facebook.FacebookService;
import com.melvinor.services.gmail.GmailService;
import com.melvinor.services.sms.SMSMessageData;
import com.melvinor.services.sms.SMSService;
import com.melvinor.services.twitter.TwitterService;
import com.melvinor.stats.PopsStatsTrackerImpl;
import com.melvinor.ui.android.MainActivity;
import com.melvinor.utils.AccountUtils;
import com.melvinor.utils.AppsUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class PopsApp extends Application {

	/**
	 * The alarm codes are also the PendingIntent request codes in buildAlarmOperation, so each
	 * must stay distinct or two alarms would share and overwrite one PendingIntent.
	 */
	public static final int ALARM_CODE_FACEBOOK = 0;
	public static final int ALARM_CODE_TWITTER = 1;

	public static final int ALARM_CODE_CHECK_FOR_PACK_UPDATE = 2;
	public static final int ALARM_NOTIFY_ON_FACEBOOK_CONNECT = 3;
	public static final int ALARM_NOTIFY_STATS_DISPATCH = 4;
	public static final int ALARM_NOTIFY_RATE_US_FIRST = 5;
	public static final int ALARM_NOTIFY_RATE_US_SECOND = 6;
	public static final int ALARM_NOTIFY_ON_FACEBOOK_CONNECT_SECOND = 7;

	/**
	 * Keys for the shared object store behind putObject and getObject.
	 */
	public static final String OBJ_IGNORE_SERVICE_STATS = "ignore_service_stats";
	public static final String OBJ_CONVERSATION_SENDER_ACTIVE = "in_converstation_sender";
	public static final String OBJ_AUTH_SMS_VERIFIED = "auth-sms-verified";
	public static final String OBJ_AUTH_MESSAGE_DELETE_ID = "auth_message_delete_id";
	public static final String OBJ_LAST_PACK = "last_pack";

	/**
	 * Preference holding the version code of the last run that applied the migrations in
	 * setDefaultValuesForNewVersion.
	 */
	private static final String PREF_VERSION_CHECK = "version_check";

	/**
	 * Set at the start of init() so a second call, whether from the posted runnable or from a
	 * caller, does nothing.
	 */
	private boolean mInitialized;

	private MyPops mMyPops;
	private ContactsManager mContactsManager;
	private Configuration mConfiguration;
	private PreviewCache mPreviewCache;
	private int mPartnerId;
	private NotificationBar mNotificationBar;
	private PopsLockManagerImpl mPopsLockManager;
	private AppCollisionSolver mAppCollisionSolver;
	/**
	 * Holds both values and their change listeners; a listener for key k is stored under k +
	 * "-listener".
	 */
	private HashMap<String, Object> mObjects;
	/**
	 * Guarded by the lock on this instance; filled by doOnReconnect and drained by
	 * runOnReconnectRunnables.
	 */
	private LinkedList<Runnable> mTasksOnReconnect;
	private UpdateManager mUpdateManager;
	private Pinger mPinger;
	private MessageQueue mMessageQueue;
	/**
	 * Pop ids the user liked, loaded from the comma-separated "liked_pops" preference and written
	 * back by saveLikedPopsMap.
	 */
	private HashSet<Integer> mLikedPops;
	private DeviceUpdater mDeviceUpdater;

	private ServiceManagerImpl mServiceManager;

	@Override
	public void onCreate() {
		super.onCreate();

		Logger.l("Pops Created");

		try {
			// Failures are swallowed so that crash reporting can never stop the app from starting.
			BugSenseHandler.initAndStartSession(this, "BUGSENSE_API_KEY_STARTUP");
		} catch (Exception e) {
			// ignore all
		}

		// disable logging
		Logger.setEnabled(false);
		// Pref.init must come before init() runs, because init() and every migration read and
		// write through Pref.
		Logger.setSeverity(5);

		Pref.init(this);

		mConfiguration = new Configuration(this);
		
		APIMethod.initDocCache(this);

		// delay initialization for 2 seconds
		Handler handler = new Handler();
		// The Handler is created on the thread running onCreate, so init() later runs there too,
		// 2000 ms after start.
		handler.postDelayed(new Runnable() {
			public void run() {
				init();
			}
		}, 2000);
	}

	public boolean isInitialized() {
		return mInitialized;
	}

	public void init() {

		if (!mInitialized) {
			mInitialized = true;

			initBugSense();

			// The stats tracker is attached first so that events raised while the managers below
			// start can be recorded.
			GoogleStatsProvider.getInstance(this).setPopsTracker(
					new PopsStatsTrackerImpl(this));

			mPartnerId = mConfiguration.getPartnerId();

			initContactsManager();

			// The object store is created here, so putObject, getObject and clearObject must not
			// be called before init() has run.
			mObjects = new HashMap<String, Object>();

			mPreviewCache = new PreviewCache(this);
			
			mMessageQueue = new MessageQueue(this);

			mNotificationBar = new NotificationBar(this);

			mAppCollisionSolver = new AppCollisionSolver(this);

			mMyPops = new MyPops(this);

			mPinger = new Pinger(this);

			mUpdateManager = new UpdateManager(this);

			mDeviceUpdater = new DeviceUpdater(this);

			mPopsLockManager = new PopsLockManagerImpl(this);

			mTasksOnReconnect = new LinkedList<Runnable>();

			// Liked pops are loaded before services start so isPopLiked answers from the saved set
			// at once.
			buildLikedPopsMap();

			initFacebook();

			// Services must be registered before onSetupDone, whose initManagers starts the
			// service manager and whose initialPopsLogPopulate looks up the "sms" service.
			initServices();

			// The migrations run before updateUserId and register because the version-220 step
			// fills "user_name" and "primary_email", which both of them require.
			setDefaultValuesForNewVersion();

			Pref.setPrefBoolean("setup_done_2", true);
			Pref.setPrefString("register_type", "normal");

			if (Pref.getPrefBoolean("setup_done_2")) {
				onSetupDone();
			}

			// User id lookup and registration each run on their own thread; either can end in
			// startC2DMRegistration once "user_id_new" is known.
			updateUserId();

			register();
		}
	}

	public void ping() {
		mPinger.ping();
	}

	public int getPartnerId() {
		// A positive "temp_partner_id" preference overrides the configured id; for example temp 0
		// and configured 12 returns 12, while temp 5 returns 5.
		int id = Pref.getPrefInt("temp_partner_id");
		if (id <= 0) {
			id = mPartnerId;
		}
		return id;
	}

	/**
	 * Updates the in-memory and stored id, but getPartnerId still prefers a positive temporary id
	 * over this one.
	 */
	public void updateInstalledPartnerId(int partnerId) {
		Logger.l("updateInstalledPartnerId: " + partnerId);
		mPartnerId = partnerId;

		mConfiguration.setPartnerId(partnerId);
	}

	/**
	 * Order matters: managers and services start first, then the daily pack alarm, then push
	 * registration, which only proceeds if a user id is stored.
	 */
	public void onSetupDone() {
		Pref.setPrefBoolean("setup_done_2", true);

		initManagers();

		scheduleCheckForNewPack();

		startC2DMRegistration();

		initialPopsLogPopulate();
	}

	public long getLastSMSReceiverTime() {
		return SMSReceivedReceiver.getLastReceiveTime();
	}

	/**
	 * Queue access is serialized on this instance, the same lock used by the liked-pop and
	 * reconnect-task code.
	 */
	synchronized public void addMessage(PopMessage message) {
		mMessageQueue.addMessage(message);
	}

	synchronized public void setUnseenMessage(PopMessage message) {
		mMessageQueue.setUnseenMessage(message);
	}

	/**
	 * The in-memory set changes at once, and the save runs on a new thread. The add or remove holds
	 * the same lock as saveLikedPopsMap, so it never overlaps the save's iteration.
	 */
	synchronized public void markLikedPop(int popId, boolean like) {
		if (like) {
			mLikedPops.add(popId);
		} else {
			mLikedPops.remove(popId);
		}

		Thread thread = new Thread(new Runnable() {
			public void run() {
				saveLikedPopsMap();
			}
		});
		thread.start();
	}

	/**
	 * Reads the set without taking the lock that markLikedPop and saveLikedPopsMap hold.
	 */
	public boolean isPopLiked(int popId) {
		return mLikedPops.contains(popId);
	}

	public boolean hasCollidingApps() {
		return mAppCollisionSolver.hasCollidingApps();
	}

	public ContactsManager getContactsManager() {
		return mContactsManager;
	}

	public ServiceManager getServiceManager() {
		return mServiceManager;
	}

	public ArrayList<Pop> getMyPopsByGroup(int groupId) {
		return mMyPops.getAllByGroup(groupId);
	}

	public ArrayList<Pop> getMyPops() {
		return mMyPops.getAll();
	}

	public Pop getMyPop(int popId) {
		return mMyPops.get(popId);
	}

	public int getUnseenPopOutMessageCount() {
		return 0;
	}

	public void markMessageAsSeen(Context context, long smsId, String threadId,
			int type, boolean signalChange) {

	}

	public boolean isPopOutMessage(long smsId) {
		return false;
	}

	public boolean isMyPop(int popId) {
		return mMyPops.has(popId);
	}

	public long addToMyPops(Pop pop) {
		return mMyPops.insert(pop);
	}

	public void removeFromMyPops(int popId) {
		mMyPops.delete(popId);
	}

	public Configuration getConfiguration() {
		return mConfiguration;
	}

	public long getContactId(PopMessage message) {
		return message.getSenderId();
	}

	public void notifyUnseenPopOut(PopMessage message) {
		mNotificationBar.notifyUnseenPopOut(message);

	}

	public void notifyUnseenTestPop(TestRequest tr) {
		mNotificationBar.notifyUnseenTestPop(tr);

	}

	public void notifyOnAuthResult(boolean done) {
		mNotificationBar.notifyOnAuthResult(done);

	}

	public void notifyOnPauseMode(boolean enabled) {
		mNotificationBar.notifyOnPauseMode(enabled);
	}

	public void notifyOnNewPack(String packName, String packUrl, String name,
			String previewUrl) {
		mNotificationBar.notifyOnNewPack(packName, packUrl, name, previewUrl);

	}

	public void notifyRateUs() {
		mNotificationBar.notifyRateUs();
	}

	/**
	 * The listener is looked up under key + "-listener" and called right after the store; anything
	 * stored under that suffixed key must implement OnObjectValueChangedListener or the cast
	 * throws.
	 */
	public void putObject(String key, Object object) {
		mObjects.put(key, object);
		OnObjectValueChangedListener listener = (OnObjectValueChangedListener) mObjects
				.get(key + "-listener");
		if (listener != null) {
			listener.onObjectValueChanged(key, object);
		}

	}

	public Object getObject(String key) {
		return mObjects.get(key);
	}

	/**
	 * Storing the listener in the same map means one listener per key; a second call replaces the
	 * first.
	 */
	public void setObjectChangeListener(String key,
			OnObjectValueChangedListener listener) {
		mObjects.put(key + "-listener", listener);
	}

	/**
	 * Removes both the value and its listener, so a later putObject on the key notifies no one.
	 */
	public void clearObject(String key) {
		mObjects.remove(key);
		mObjects.remove(key + "-listener");
	}

	/**
	 * Everything travels inside one "data" bundle with the action extra, and PopsEventService does
	 * the upload; the entry id is carried under the "text" key.
	 */
	public void uploadPopOut(PopMessage originalMessage, Pop pop, String entryId) {
		Intent intent = new Intent(this, PopsEventService.class);
		intent.putExtra("action", PopsEventService.ACTION_POPOUT_UPLOAD);
		Bundle data = new Bundle();
		data.putParcelable("message", originalMessage);
		data.putParcelable("pop", pop);
		data.putString("text", entryId);
		intent.putExtra("data", data);
		this.startService(intent);

	}

	/**
	 * FLAG_UPDATE_CURRENT with the alarm code as request code means a second call for the same
	 * code returns the same PendingIntent with fresh extras, so setting an alarm again replaces
	 * the earlier one. The "guard" and "alarm_code" extras let AlarmReceiver tell which alarm
	 * fired.
	 */
	public PendingIntent buildAlarmOperation(int alarmCode) {
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra("guard", "pops");
		intent.putExtra("alarm_code", alarmCode);
		return PendingIntent.getBroadcast(this, alarmCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public PreviewCache getPreviewCache() {
		return mPreviewCache;
	}

	public void returnFromAccActivationToCaller(int caller, String packageName) {

		// Only caller 0 is handled: it reopens the main activity on its settings screen, clearing
		// any activities above it.
		if (caller == 0) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("start_settings", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

	}

	/**
	 * A pushed pop-out: the sender's pop and text, queued as its service's message.
	 */
	public void handleNewPopOut(Bundle data) {
		String serviceType = data.getString(C2DMConstants.KEY_SERVICE_TYPE);
		// The service type string picks the service whose index tags the message; the lookup
		// result is used directly.
		PopMessage msg = new PopMessage(mServiceManager.getService(serviceType).getIndex());
		msg.setSenderName(data.getString(C2DMConstants.KEY_SENDER));
		// For SMS the sender name doubles as the address, both on the message and on its SMS data.
		if (SMSService.NAME.equals(serviceType)) {
			SMSMessageData smsData = new SMSMessageData();
			smsData.setAddress(msg.getSenderName());
			msg.setData(smsData);
			msg.setAddress(msg.getSenderName());
		}
		msg.setText(data.getString(C2DMConstants.KEY_TEXT));
		// Time and pop id arrive as strings and are parsed here, so a missing or non-numeric value
		// throws NumberFormatException before the message is queued.
		msg.setTime(Long.parseLong(data.getString(C2DMConstants.KEY_TIME)));
		msg.setPopId(Integer.parseInt(data.getString(C2DMConstants.KEY_POP_ID)));
		msg.markAsPopOut();
		addMessage(msg);
	}

	public PopsLockManager getPopsLockManager() {
		return mPopsLockManager;
	}

	public String getStr(int resId) {
		return null;
	}

	/**
	 * Tasks wait until onNetworkChanged sees an active connection; the same task added twice runs
	 * twice.
	 */
	public void doOnReconnect(Runnable runnable) {
		Logger.l("add task on reconnect");
		synchronized (this) {
			mTasksOnReconnect.add(runnable);
		}
	}

	/**
	 * The settings upload runs on its own thread because the API call works synchronously.
	 */
	public void updateDeviceSettings() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				UpdateDeviceSettings method = new UpdateDeviceSettings(PopsApp.this);
				method.call();
	}
		});
		thread.start();
	}

	/**
	 * The shuffle list is kept as one comma-separated preference. For example "12,40" plus pop 7
	 * becomes "12,40,7", while adding 40 again leaves it unchanged because of the contains check.
	 */
	public void addPopToShuffle(int popId) {
		Logger.l("addPopToShuffle: " + popId);
		ArrayList<String> ids = new ArrayList<String>();
		String shuffleList = Pref.getPrefString("shuffle_pops_list");
		if (!TextUtils.isEmpty(shuffleList)) {
			String[] items = shuffleList.split(",");
			for (String item : items) {
				ids.add(item);
			}
		}
		String popIdStr = "" + popId;
		if (!ids.contains(popIdStr)) {
			ids.add(popIdStr);
			StringBuilder sb = new StringBuilder();
			ListIterator<String> iter = ids.listIterator();
			while (iter.hasNext()) {
				sb.append(iter.next());
				if (iter.hasNext()) {
					sb.append(",");
				}
			}
			Pref.setPrefString("shuffle_pops_list", sb.toString());
		}
	}

	public void resetShuffle() {
		Logger.l("resetShuffle");
		Pref.setPrefString("shuffle_pops_list", "");
	}

	/**
	 * Math.random() is in [0, 1), so randIndex is in 0 to size - 1; with "12,40,7", a draw of 0.5
	 * gives index 1 and returns 40. The method returns -1 on an empty list or when the chosen
	 * entry does not parse.
	 */
	public int getShufflePop() {
		int retVal = -1;

		ArrayList<String> ids = new ArrayList<String>();
		String shuffleList = Pref.getPrefString("shuffle_pops_list");
		if (!TextUtils.isEmpty(shuffleList)) {
			String[] items = shuffleList.split(",");
			for (String item : items) {
				ids.add(item);
			}
		}

		if (!ids.isEmpty()) {
			int randIndex = (int) (Math.random() * ids.size());
			try {
				retVal = Integer.parseInt(ids.get(randIndex));
			} catch (Exception e) {
				Logger.l(e);
			}
		}

		Logger.l("getShufflePop: " + retVal);
		return retVal;
	}

	public void startC2DMRegistration() {
		String userId = Pref.getPrefString("user_id_new");
		// Push registration needs the user id from the server; with none stored it does nothing,
		// and updateUserId or register calls it again later.
		if (!TextUtils.isEmpty(userId)) {
			Logger.l("startC2DMRegistration");
			Intent registrationIntent = new Intent(
					"com.google.android.c2dm.intent.REGISTER");
			// The "app" extra is a broadcast PendingIntent that identifies this package to the
			// registration service, and setPackage aims the intent at that one service package.
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(
					this, 0, new Intent(), 0));
			registrationIntent.putExtra("sender", "C2DM_SENDER_ID");
			registrationIntent.setPackage("com.google.android.gsf");
			startService(registrationIntent);
			ping();

			// track GA on registration
			GoogleStatsProvider stats = GoogleStatsProvider
					.getInstance(PopsApp.this);
			stats.dispatch();

			// The premium test is loaded only while no "premium_test" value is stored.
			if (TextUtils.isEmpty(Pref.getPrefString("premium_test"))) {
				loadPremiumTest();
			}
		} else {
			Logger.l("c2dm not called yet! - no user name");
		}
	}

	public void clearTestNotification() {
		mNotificationBar.clearTestNotification();
	}

	public DeviceUpdater getDeviceUpdater() {
		return mDeviceUpdater;
	}

	public void notifyOnFacebookConnect() {
		mNotificationBar.notifyOnFacebookConnect();
	}

	public void triggerPromoPop(boolean fromAlarm) {
		mMessageQueue.triggerPromoPop(fromAlarm);
	}

	public static PopsApp getInstance(Context context) {
		// Works from any context of this app because the application context is this class.
		return (PopsApp) context.getApplicationContext();
	}

	public UpdateManager getUpdateManager() {
		return mUpdateManager;
	}

	public MessageQueue getMessageQueue() {
		return mMessageQueue;
	}

	public MyPops getMyPopsDB() {
		return mMyPops;
	}

	public AppCollisionSolver getAppCollisionSolver() {
		return mAppCollisionSolver;
	}
	
	public NotificationBar getNotificationBar() {
		return mNotificationBar;
	}
	
	public void revalidateInstalledServices(String action, String packageName) {
		ServiceManagerImpl sm = (ServiceManagerImpl) getServiceManager();
		if (sm != null) {
			// On removal, the first accessibility service whose package list names the package is
			// found; its list index goes to unregister, and the loop conditions stop both scans at
			// the first match.
			if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
				int serviceToRemoveIndex = -1;

				ArrayList<PopService> services = sm.getServices();
				for (int i = 0; -1 == serviceToRemoveIndex
						&& i < services.size(); i++) {
					PopService service = services.get(i);
					if (service instanceof AccessibilityPopService) {
						AccessibilityPopService accService = (AccessibilityPopService) service;
						String[] servicePackagesNames = accService
								.getPackagesNames();
						for (int j = 0; -1 == serviceToRemoveIndex
								&& j < servicePackagesNames.length; j++) {
							if (packageName
									.equals(servicePackagesNames[j])) {
								serviceToRemoveIndex = i;
							}
						}
					}
				}

				if (-1 != serviceToRemoveIndex) {
					sm.unregister(serviceToRemoveIndex);

				}
			} else if (action.equals("android.intent.action.PACKAGE_ADDED")) {
				// The new service takes the current service count as its index; packages without a
				// mapping give null and are ignored.
				PopService newService = buildAccessibilityPopService(
						packageName, sm.getServicesCount());
				if (newService != null) {
					sm.register(newService);
					// Only a service that reports itself initialized is started and saved right
					// away.
					if (newService.isInitialized()) {
						newService.start(this);
						newService.save(this);
					}
				}
			}
		}

	}
	
	public void onNetworkChanged() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no active network, or one not yet connected, queued tasks stay waiting for the next
		// change.
		if (netInfo != null && netInfo.isConnected()) {
			runOnReconnectRunnables();
		}

	}
	
	private void loadPremiumTest() {

	}

	private void register() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// Runs only once per install: success sets "is_registered", and an update from an
				// older version sets it too in setUpdateValues.
				boolean isReg = Pref.getPrefBoolean("is_registered");
				if (!isReg) {
					String email = Pref.getPrefString("primary_email");
					String name = Pref.getPrefString("user_name");
					// Both values come from the version-220 migration; without them no call is
					// made.
					if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(name)) {
						try {
							RegisterUser method = new RegisterUser(getApplicationContext());
							method.call();
							// A false result or a thrown exception leaves "is_registered" false,
							// so the next init() tries again.
							if (method.getResult()) {
								Pref.setPrefBoolean("is_registered", true);
								startC2DMRegistration();
	}
						} catch (Exception e) {
							Logger.l(e);
						}
					}
				}
			}
		});
		thread.start();
	}

	private void runOnReconnectRunnables() {
		Logger.l("run tasks on reconnect");
		Thread thread = new Thread(new Runnable() {
			public void run() {
				if (mTasksOnReconnect != null) {
					// Tasks are copied and the list cleared under the lock, then run outside it. A
					// task that calls doOnReconnect therefore queues for the next reconnect
					// instead of running again in this pass.
					ArrayList<Runnable> runnables = new ArrayList<Runnable>();

					synchronized (PopsApp.this) {
						Iterator<Runnable> iter = mTasksOnReconnect.iterator();
						while (iter.hasNext()) {
							Runnable next = iter.next();
							runnables.add(next);
						}
						mTasksOnReconnect.clear();
					}

					while (!runnables.isEmpty()) {
						// Each task's exception is logged so the remaining tasks still run.
						try {
							Runnable runnable = runnables.remove(0);
							runnable.run();
						} catch (Exception e) {
							Logger.l(e);
						}
					}
				}
}
		});
		thread.start();
	}
	
	private void buildLikedPopsMap() {

		mLikedPops = new HashSet<Integer>();
		String likedPops = Pref.getPrefString("liked_pops");
		// Entries that do not parse as integers are logged and skipped; the rest are loaded.
		if (!TextUtils.isEmpty(likedPops)) {
			String[] ids = likedPops.split(",");
			for (String id : ids) {
				try {
					mLikedPops.add(Integer.parseInt(id));
				} catch (Exception e) {
					Logger.l(e);

				}
			}
		}
	}

	/**
	 * Writes ids in set iteration order, for example {3, 9} as "3,9"; an empty set stores "".
	 */
	private synchronized void saveLikedPopsMap() {

		StringBuilder sb = new StringBuilder();
		Iterator<Integer> iter = mLikedPops.iterator();
		while (iter.hasNext()) {
			sb.append(iter.next() + "");
			if (iter.hasNext()) {
				sb.append(',');
			}
		}

		Pref.setPrefString("liked_pops", sb.toString());
	}

	private void scheduleCheckForNewPack() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// The alarm code is the request code, so each call replaces the earlier daily
					// alarm instead of adding another.
					PendingIntent pi = buildAlarmOperation(ALARM_CODE_CHECK_FOR_PACK_UPDATE);
					Calendar c = Calendar.getInstance();
					long minCount = 0;
					// Steps forward minute by minute until 19:00; at 17:30 that gives 90, and at
					// 19:00 itself 0. Seconds are not cleared, so the target keeps the current
					// second.
					while (c.get(Calendar.HOUR_OF_DAY) != 19
							|| c.get(Calendar.MINUTE) != 0) {
						c.add(Calendar.MINUTE, 1);
						minCount++;
					}
					// A random delay of up to 5 minutes is added to the minutes counted; for 90
					// minutes the first alarm fires between 90 and 95 minutes from now, then
					// repeats once a day.
					long alarmTime = System.currentTimeMillis() + 60 * minCount
							* 1000 + (long) (Math.random() * 5 * 60 * 1000);

					long delta = (alarmTime - System.currentTimeMillis()) / 60000;
					Logger.l("scheduleCheckForNewPack trigger in " + delta + " minutes");
					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime,
							AlarmManager.INTERVAL_DAY, pi);
	} catch (Exception e) {
					Logger.l(e);
				}
			}
		});
		thread.start();
	}

	/**
	 * The two one-time alarms fire 2 days (172,800,000 ms) and 8 days (691,200,000 ms) from now.
	 * Calling this again, as the version 148 and 219 migrations do, replaces them because the
	 * request codes are the same.
	 */
	private void scheduleNotifyOnFacebookConnect() {
		try {
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			PendingIntent pi = buildAlarmOperation(ALARM_NOTIFY_ON_FACEBOOK_CONNECT);
			PendingIntent pi2 = buildAlarmOperation(ALARM_NOTIFY_ON_FACEBOOK_CONNECT_SECOND);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2
					* 24 * 3600000, pi);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 8
					* 24 * 3600000, pi2);
		} catch (Exception e) {
			Logger.l(e);
}
	}
	
	private void initContactsManager() {

		mContactsManager = new ContactsManager(this);

		// The default contact is created only if it is missing and has never been created, so
		// deleting it later does not bring it back.
		PopsContact defaultContact = mContactsManager
				.get(9223372036854775806L);

		if (defaultContact == null
				&& !Pref.getPrefBoolean("default_pop_first_created")) {
			mContactsManager.updatePopIn(9223372036854775806L, DefaultPop.DEFAULT_POP_ID, "android.resource://" + getPackageName() + "/drawable/default_pop_small");
			Pref.setPrefBoolean("default_pop_first_created", true);
		}

	}
	
	private void initBugSense() {

		BugSenseHandler.initAndStartSession(this, "BUGSENSE_API_KEY_INIT");
	}
	
	private void initManagers() {
		Intent intent = new Intent(this, PopsEventService.class);
		intent.putExtra("action", PopsEventService.ACTION_INIT);
		startService(intent);

		// The flag is true only while the service manager starts, so anything reading it from the
		// object store during startup sees true.
		putObject(PopsApp.OBJ_IGNORE_SERVICE_STATS, true);
		mServiceManager.start(this);
		putObject(PopsApp.OBJ_IGNORE_SERVICE_STATS, false);
	}

	private void initFacebook() {

	}
	
	private void initServices() {

		mServiceManager = new ServiceManagerImpl(this);
		int index = 0;

		// If the SIM state cannot be read, hasSim stays true and the SMS service is still
		// registered.
		boolean hasSim = true;
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			hasSim = TelephonyManager.SIM_STATE_READY == tm.getSimState();
		} catch (Exception e) {
			Logger.l(e);
	}

		// Fixed services take consecutive indices: with a SIM, SMS 0, Gmail 1, Facebook 2 and
		// Twitter 3; without one, Gmail starts at 0.
		if (hasSim) {
			mServiceManager.register(new SMSService(this, index++));
		}
		mServiceManager.register(new GmailService(this, index++));
		mServiceManager.register(new FacebookService(this, index++));
		mServiceManager.register(new TwitterService(this, index++));

		initPerAppServices();
	}

	private void initPerAppServices() {

		// Package names go into a set so each check below is a single lookup.
		HashSet<String> installedPackages = new HashSet<String>();
		PackageManager pm = getPackageManager();
		// Return a List of all packages that are installed on the device.
		List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		ListIterator<ApplicationInfo> iter = apps.listIterator();
		while (iter.hasNext()) {
			ApplicationInfo app = iter.next();
			installedPackages.add(app.packageName);
		}

		if (installedPackages.contains("com.whatsapp")) {
			// Each per-app service takes the current service count as its index, so the order of
			// these checks decides the indices.
			mServiceManager.register(new WhatsAppService(this, mServiceManager
					.getServicesCount()));
		}

		// in case I already register an account as an accessibility service,
		// then there's no need to register an instance of FacebookAccService
		if ((installedPackages.contains("com.facebook.katana") || installedPackages
				.contains("com.facebook.orca"))
				&& !mServiceManager.isRegistered("facebook_acc")) {
			mServiceManager.register(new FacebookAccService(this, mServiceManager
					.getServicesCount()));
		}

		if (installedPackages.contains("com.twitter.android")) {
			mServiceManager.register(new TwitterAccService(this, mServiceManager
					.getServicesCount()));
		}

		if (installedPackages.contains("com.skype.raider")) {
			mServiceManager.register(new SkypeService(this, mServiceManager
					.getServicesCount()));
		}

		if (installedPackages.contains("com.viber.voip")) {
			mServiceManager.register(new ViberService(this, mServiceManager
					.getServicesCount()));
		}

		if (installedPackages.contains("com.instagram.android")) {
			mServiceManager.register(new InstagramService(this, mServiceManager
					.getServicesCount()));
		}

		if (installedPackages.contains("com.yahoo.mobile.client.android.im")) {
			mServiceManager.register(new YahooMessengerService(this,
					mServiceManager.getServicesCount()));
		}

		if (installedPackages.contains("com.yahoo.mobile.client.android.mail")) {
			mServiceManager.register(new YahooMailService(this, mServiceManager
					.getServicesCount()));
		}

		if (installedPackages.contains("com.google.android.apps.plus")) {
			mServiceManager.register(new GooglePlusService(this, mServiceManager
					.getServicesCount()));
		}

		if (installedPackages.contains("com.kakao.talk")) {
			mServiceManager.register(new KakoTalkService(this, mServiceManager
					.getServicesCount()));
		}

		if (installedPackages.contains("com.pinger.textfree.app.TFApplication")) {
			mServiceManager.register(new PingerService(this, mServiceManager
					.getServicesCount()));
		}

		if (installedPackages.contains("com.nimbuzz")) {
			mServiceManager.register(new NimbuzzService(this, mServiceManager
					.getServicesCount()));
		}

		if (installedPackages.contains("jp.naver.line.android")) {
			mServiceManager.register(new LineService(this, mServiceManager
					.getServicesCount()));
		}

		if (installedPackages.contains("kik.android")) {
			mServiceManager.register(new KikService(this, mServiceManager
					.getServicesCount()));
		}

		if (installedPackages.contains("com.sec.chaton")) {
			mServiceManager.register(new ChatOnService(this, mServiceManager
					.getServicesCount()));
		}

		if (installedPackages.contains("com.sgiggle.production")) {
			mServiceManager.register(new TangoService(this, mServiceManager
					.getServicesCount()));
		}

		if (installedPackages.contains("com.tencent.mm")) {
			mServiceManager.register(new WeChatService(this, mServiceManager
					.getServicesCount()));
		}

		if (installedPackages.contains("com.snapchat.android")) {
			mServiceManager.register(new SnapchatService(this, mServiceManager
					.getServicesCount()));
		}

		if (installedPackages.contains("es.tid.yarn")) {
			mServiceManager.register(new TuMeService(this, mServiceManager
					.getServicesCount()));
		}

		boolean found = false;

		// A single calendar service is registered for the first matching package; the loop stops
		// as soon as one is found.
		for (int i = 0; !found && i < CalendarService.PACKAGES.length; i++) {
			found = installedPackages.contains(CalendarService.PACKAGES[i]);
			if (found) {
				mServiceManager.register(new CalendarService(this, mServiceManager
						.getServicesCount()));
			}
		}

		// Only the first package in HangoutsService.PACKAGES is checked here, matching the lookup
		// in buildAccessibilityPopService.
		if (installedPackages.contains(HangoutsService.PACKAGES[0])) {
			mServiceManager.register(new HangoutsService(this, mServiceManager
					.getServicesCount()));
		}

	}

	private PopService buildAccessibilityPopService(String packageName,
			int servicesCount) {
		PopService retVal = null;
		// Maps an installed package to the service that handles it, using the same package names
		// as initPerAppServices, with the given count as its index.
		if (packageName.equals("com.whatsapp")) {
			retVal = new WhatsAppService(this, servicesCount);
		} else if (packageName.equals("com.facebook.katana")
				|| packageName.equals("com.facebook.orca")) {
			retVal = new FacebookAccService(this, servicesCount);
		} else if (packageName.equals("com.twitter.android")) {
			retVal = new TwitterAccService(this, servicesCount);
		} else if (packageName.equals("com.skype.raider")) {
			retVal = new SkypeService(this, servicesCount);
		} else if (packageName.equals("com.viber.voip")) {
			retVal = new ViberService(this, servicesCount);
		} else if (packageName.equals("com.instagram.android")) {
			retVal = new InstagramService(this, servicesCount);
		} else if (packageName.equals(HangoutsService.PACKAGES[0])) {
			retVal = new HangoutsService(this, servicesCount);
		} else if (packageName.equals("com.yahoo.mobile.client.android.im")) {
			retVal = new YahooMessengerService(this, servicesCount);
		} else if (packageName.equals("com.yahoo.mobile.client.android.mail")) {
			retVal = new YahooMailService(this, servicesCount);
		} else if (packageName.equals("com.google.android.apps.plus")) {
			retVal = new GooglePlusService(this, servicesCount);
		} else if (packageName.equals("com.kakao.talk")) {
			retVal = new KakoTalkService(this, servicesCount);
		} else if (packageName.equals("com.pinger.textfree.app.TFApplication")) {
			retVal = new PingerService(this, servicesCount);
		} else if (packageName.equals("com.nimbuzz")) {
			retVal = new NimbuzzService(this, servicesCount);
		} else if (packageName.equals("jp.naver.line.android")) {
			retVal = new LineService(this, servicesCount);
		} else if (packageName.equals("kik.android")) {
			retVal = new KikService(this, servicesCount);
		} else if (packageName.equals("com.sec.chaton")) {
			retVal = new ChatOnService(this, servicesCount);
		} else if (packageName.equals("com.sgiggle.production")) {
			retVal = new TangoService(this, servicesCount);
		} else if (packageName.equals("com.tencent.mm")) {
			retVal = new WeChatService(this, servicesCount);
		} else if (packageName.equals("com.snapchat.android")) {
			retVal = new SnapchatService(this, servicesCount);
		} else if (packageName.equals("es.tid.yarn")) {
			retVal = new TuMeService(this, servicesCount);
		}

		// Calendar packages are tried only when no other mapping matched; the result is null for
		// packages with no service.
		for (int i = 0; retVal == null && i < CalendarService.PACKAGES.length; i++) {
			if (packageName.equals(CalendarService.PACKAGES[i])) {
				retVal = new CalendarService(this, servicesCount);
			}
	}

		return retVal;
	}

	private long getVirtualContactId(PopsApp app, PopMessage message) {
		long retVal = -1;
		SMSMessageData data = (SMSMessageData) message.getData();
		String address = data.getAddress();
		if (address != null) {
			retVal = app.getContactsManager().getVirtualContactId(address);
}
		return retVal;
	}

	private void setDefaultValuesForNewVersion() {

		Logger.l("setDefaultValuesForNewVersion");

		// If the package info lookup throws, currVersion stays -1.
		int currVersion = -1;

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(),
					PackageManager.GET_META_DATA);
			currVersion = pInfo.versionCode;

			Logger.l("currVersion=" + currVersion);

		} catch (Exception e) {

		}

		int savedVersion = Pref.getPrefInt(PREF_VERSION_CHECK);
		Logger.l("savedVersion=" + savedVersion);

		// A saved version of -1 is treated as a fresh install. For a saved 150 the steps for 157,
		// 187, 212, 219, 220 and 261 run, then setUpdateValues(150); for a fresh install every
		// step runs and setUpdateValues is skipped.
		if (-1 == savedVersion || savedVersion != currVersion) {

			// Values set through the editor apply together at the commit below, while calls
			// without it go through Pref directly.
			SharedPreferences.Editor editor = Pref.startBatchSets();

			if (-1 == savedVersion) {
				Pref.setPrefBoolean(editor, "show_login_facebook", true);
			}

			// Writes the previous version through Pref directly instead of the batch editor.
			Pref.setPrefInt("prev_version_code", savedVersion);
			Pref.setPrefInt(editor, PREF_VERSION_CHECK, currVersion);

			// initialization for version features
			if (savedVersion < 2) {
				setSleepModeDefaultValues(editor);
			}

			if (savedVersion < 3) {
				initVersionPref_3(editor);
			}

			if (savedVersion < 4) {
				initVersionPref_4(editor);
			}

			if (savedVersion < 6) {
				initVersionPref_6(editor);
			}

			if (savedVersion < 8) {
				initVersionPref_8(editor);
			}

			if (savedVersion < 9) {
				initVersionPref_9(editor);
			}

			if (savedVersion < 15) {
				initVersionPref_15(editor);
			}

			if (savedVersion < 18) {
				initVersionPref_18(editor);
			}

			if (savedVersion < 20) {
				initVersionPref_20(editor);
			}

			if (savedVersion < 26) {
				initVersionPref_26(editor);
			}

			if (savedVersion < 74) {
				initVersionPref_74(editor);
			}

			if (savedVersion < 101) {
				initVersionPref_101(editor);
			}

			if (savedVersion < 103) {
				initVersionPref_103(editor);
			}

			if (savedVersion < 121) {
				initVersionPref_121(editor);
			}

			if (savedVersion < 131) {
				initVersionPref_131(editor);
			}

			if (savedVersion < 148) {
				initVersionPref_148(editor);
			}

			if (savedVersion < 157) {
				initVersionPref_157(editor);
			}

			if (savedVersion < 187) {
				initVersionPref_187(editor);
			}

			if (savedVersion < 212) {
				initVersionPref_212(editor);
			}

			if (savedVersion < 219) {
				initVersionPref_219(editor);
			}

			if (savedVersion < 220) {
				initVersionPref_220(editor);
			}

			if (savedVersion < 261) {
				initVersionPref_261(editor);
			}

			if (-1 != savedVersion) {
				// this is an update

				setUpdateValues(savedVersion);
			}

			editor.commit();
		}
	}

	/**
	 * Runs only for updates; it marks the user registered so register() makes no call, and pushes
	 * device settings for installs older than 158.
	 */
	private void setUpdateValues(int savedVersion) {

		Pref.setPrefBoolean("is_registered", true);
		if (savedVersion < 158) {
			updateDeviceSettings();
		}

		// The what's-new message appears only for updates from version 74 or later.
		if (savedVersion >= 74) {
			Pref.setPrefBoolean("show_whats_new_message", true);
		}
	}

	/**
	 * Sleep mode defaults to on, from 23:00 to 08:00, with both notification flags enabled.
	 */
	private void setSleepModeDefaultValues(SharedPreferences.Editor editor) {
		Pref.setPrefBoolean(editor, "sleep_mode_enable", true);
		Pref.setPrefInt(editor, "sleep_mode_from_h", 23);
		Pref.setPrefInt(editor, "sleep_mode_from_m", 0);
		Pref.setPrefInt(editor, "sleep_mode_to_h", 8);
		Pref.setPrefInt(editor, "sleep_mode_to_m", 0);
		Pref.setPrefBoolean(editor, "sleep_mode_notification", true);
		Pref.setPrefBoolean(editor, "sleep_mode_notification_in_app", true);
	}

	private void initVersionPref_3(SharedPreferences.Editor editor) {
		Pref.setPrefInt(editor, "notification_content", 0);
		Pref.setPrefInt(editor, "notification_content_timing", 1);
	}

	private void initVersionPref_4(SharedPreferences.Editor editor) {
		Pref.setPrefBoolean(editor, "shuffle_pops", false);
	}

	/**
	 * These steps write through Pref directly instead of the passed editor.
	 */
	private void initVersionPref_6(SharedPreferences.Editor editor) {
		Pref.setPrefBoolean("accessibility_granted_2", false);
		Pref.setPrefBoolean("first_accessibility_granted_2", true);
	}

	private void initVersionPref_8(SharedPreferences.Editor editor) {
		Pref.setPrefBoolean("vibrate", true);

	}

	private void initVersionPref_9(SharedPreferences.Editor editor) {
		Pref.setPrefBoolean("first_setall_from_shuffle", true);

	}

	private void initVersionPref_15(SharedPreferences.Editor editor) {

	}

	private void initVersionPref_18(SharedPreferences.Editor editor) {
		Pref.setPrefBoolean(editor, "on_screen_pops", true);
		Pref.setPrefBoolean(editor, "show_rating_dialog", true);

		// A position of -1 is stored as the gift pop's starting place in the gallery.
		Pref.setPrefInt(editor, "gift_pop_position_in_gallery", -1);
		Pref.setPrefBoolean(editor, "deutsche_gift_dialog", false);
	}

	private void initVersionPref_20(SharedPreferences.Editor editor) {
		Pref.setPrefBoolean(editor, "show_intro", true);
	}

	private void initVersionPref_26(SharedPreferences.Editor editor) {
		Pref.setPrefInt(editor, "custom_pop_id", 1000000);
		Pref.setPrefBoolean(editor, "first_time_video_explenation", true);
		Pref.setPrefBoolean(editor, "show_gallery_guide", true);
		Pref.setPrefBoolean(editor, "show_set_guide", true);
		Pref.setPrefBoolean(editor, "show_contact_pick_guide", true);
		Pref.setPrefBoolean(editor, "show_popout_guide", true);
		Pref.setPrefBoolean(editor, "beta_first_time", false);
		Pref.setPrefBoolean(editor, "popout_first_time", false);
		Pref.setPrefInt(editor, "activate_top_services", 0);

		Pref.setPrefBoolean(editor, "onr_time_more_activation_services", false);
		Pref.setPrefInt(editor, "sms_app_alert_show_again_count", 0);

	}

	private void initVersionPref_74(SharedPreferences.Editor editor) {
		Pref.setPrefBoolean(editor, "_privacy_enabled", false);
		Pref.setPrefBoolean(editor, "block_pop_out", false);
	}

	private void initVersionPref_101(SharedPreferences.Editor editor) {
		// Stores the package's install time so later code can measure from it.
		Pref.setPrefLong(editor, "install_time",
				AppsUtils.getPackageInstallTime(this, getPackageName()));
	}

	private void initVersionPref_103(SharedPreferences.Editor editor) {
		Pref.setPrefBoolean(editor, "show_popout_send_guide", true);
	}

	private void initVersionPref_121(SharedPreferences.Editor editor) {
		Pref.setPrefBoolean(editor, "infrom_friends_on_set", true);
		Pref.setPrefInt(editor, "show_infrom_friends_on_set_count", 0);
		Pref.setPrefInt(editor, "set_counter", 0);
		Pref.setPrefLong(editor, "pause_mode_start_time", 0);
		Pref.setPrefLong(editor, "pause_mode_end_time", 0);
	}

	private void initVersionPref_131(SharedPreferences.Editor editor) {
		Pref.setPrefBoolean(editor, "notifications_enabled", true);
	}

	private void initVersionPref_148(SharedPreferences.Editor editor) {
		Pref.setPrefBoolean(editor, "facebook_share", true);
		Pref.setPrefBoolean(editor, "first_facebook_login", true);

		scheduleNotifyOnFacebookConnect();
	}

	private void initVersionPref_157(SharedPreferences.Editor editor) {

		// The server time fetch runs on its own thread after a 2000 ms pause.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {

				}
				getLastServerUpdateTime();
}
		});
		thread.start();
	}
	
	private void initVersionPref_187(SharedPreferences.Editor editor) {

		// Marks now as the last new-pack notification time.
		Pref.setPrefLong("last_new_pack_apk_notify", System.currentTimeMillis());

		mConfiguration
				.setLogURL("log1.logserver.example");

		ArrayList<String> lang = new ArrayList<String>();
		try {
			// Collects the "iso" attribute of each "language" tag in the bundled language list; a
			// parse error keeps whatever was collected so far.
			XmlPullParser xpp = getResources().getXml(R.xml.language_list);

			while (XmlPullParser.END_DOCUMENT != xpp.getEventType()) {
				String tag = xpp.getName();
				if (XmlPullParser.START_TAG == xpp.getEventType()
						&& tag.equals("language")) {
					String iso = xpp.getAttributeValue(null, "iso");
					lang.add(iso);
				}
				xpp.next();
			}
		} catch (Exception e) {
			Logger.l(e);
		}

		// The device language is used if the list contains it, otherwise "en"; for example a
		// device set to "fr" gets "fr" only if "fr" is listed.
		String defIso = "en";

		try {
			String currIso = Locale.getDefault().getLanguage();
			boolean found = false;
			for (int i = 0; !found && i < lang.size(); i++) {
				found = lang.get(i).equals(currIso);
			}

			if (found) {
				defIso = currIso;
			}
		} catch (Exception e) {
			Logger.l(e);
		}

		String currLang = Pref.getPrefString("language");

		// An existing language choice is kept; only an empty one is filled.
		if (TextUtils.isEmpty(currLang)) {
			Pref.setPrefString("language", defIso);
		}
	}

	private void initVersionPref_212(SharedPreferences.Editor editor) {

	}

	private void initVersionPref_219(SharedPreferences.Editor editor) {
		scheduleNotifyOnFacebookConnect();
	}

	private void initVersionPref_220(SharedPreferences.Editor editor) {
		Pref.setPrefBoolean(editor, "sound", true);
		Pref.setPrefBoolean(editor, "on_screen_pops", true);
		Pref.setPrefBoolean(editor, "show_no_sim_popup", true);

		// Fills the two values register() requires before it will call the server.
		Pref.setPrefString("primary_email", AccountUtils.getPrimaryGoogleAccount(this));

		// The timestamp name is the fallback if reading the secure device id throws.
		String userName = "android_" + System.currentTimeMillis();
		try {
			userName = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Logger.l(e);
		}

		Pref.setPrefString("user_name", userName);
	}

	private void initVersionPref_261(SharedPreferences.Editor editor) {
		// Sets the visible pack count to 11 and marks now as the time of that update.
		Pref.setPrefInt(editor, "visible_packs", 11);
		Pref.setPrefLong(editor, "last_visible_packs_update",
				System.currentTimeMillis());
	}

	private void getLastServerUpdateTime() {

		GetUpdateTime method = new GetUpdateTime(this);
		method.call();
		long result = method.getResult();

		// A result of 0 or less counts as failure; the same method is then queued to retry at the
		// next reconnect, and again until it succeeds.
		if (result > 0) {
			Pref.setPrefLong("last_server_update_time", result);

		} else {
			doOnReconnect(new Runnable() {
				public void run() {
					getLastServerUpdateTime();
	}
			});
		}
	}

	private void initialPopsLogPopulate() {
		// The flag is set before the thread starts, so the log is populated at most once even if
		// this is reached again.
		if (!Pref.getPrefBoolean("initial_log_populated")) {
			Pref.setPrefBoolean("initial_log_populated", true);

			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {

					}
					// Waits 1000 ms, then looks up the SMS service, which is absent on devices
					// without a SIM; in that case nothing is populated.
					SMSService smsService = (SMSService) getServiceManager()
							.getService("sms");
					if (smsService != null) {
						smsService.initialPopsLogPopulate();
	}
				}
			});

			thread.start();
		}
	}

	private void updateUserId() {

		// Runs only when a user name exists and no user id has been stored yet.
		if (!TextUtils.isEmpty(Pref.getPrefString("user_name"))
				&& TextUtils.isEmpty(Pref.getPrefString("user_id_new"))) {

			Logger.l("user id not found - updateUserId");
			Thread thread = new Thread(new Runnable() {
				public void run() {
					Logger.l("calling GetUserId...");
					GetUserId method = new GetUserId(PopsApp.this);
					method.call();
					String userId = method.getResult();

					// On success the id is stored and push registration starts; an empty result
					// queues another attempt for the next reconnect.
					if (!TextUtils.isEmpty(userId)) {

						Pref.setPrefString("user_id_new", userId);
						startC2DMRegistration();
					} else {
						doOnReconnect(new Runnable() {
							public void run() {
								updateUserId();
							}
						});
					}
				}
			});
			thread.start();

		}
	}

	/**
	 * Called from putObject with the key and new value whenever a listener is registered for that
	 * key.
	 */
	public static interface OnObjectValueChangedListener {
		public void onObjectValueChanged(String objectName, Object object);
	}
}
