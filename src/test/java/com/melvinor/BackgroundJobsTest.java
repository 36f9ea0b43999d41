package com.melvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.media.AudioManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.melvinor.api.content.GetPopGroups;
import com.melvinor.app.R;
import com.melvinor.common.Pref;
import com.melvinor.common.data.PopMessage;
import com.melvinor.common.data.TestRequest;
import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopGroup;
import com.melvinor.receivers.AlarmReceiver;
import com.melvinor.receivers.PackageUpdateReceiver;
import com.melvinor.ui.android.MainActivity;
import com.melvinor.ui.android.PopMessageActivity;
import com.melvinor.ui.android.PopPlayerActivity;
import com.melvinor.ui.android.RateUsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** The background work, each from the broadcast, alarm or service intent Android hands over. */
public class BackgroundJobsTest extends BackgroundHost {
	/**
	 * One hour in milliseconds (3,600,000), for the time prefs set in the tests.
	 */
	static final long HOUR = 3600 * 1000L;

	@Test
	public void firstStartRegistersUserAndSendsC2dmRegistrationToServer() throws Exception {
		// Each test gets a fresh device id, so users kept on the shared test server don't collide.
		String login = device("first-start");
		// A Google account is on the device before the app initializes.
		shadowOf(AccountManager.get(app)).addAccount(new Account("first@example.com", "com.google"));
		started();
		// The app asks the C2DM registration service, an implicit start, for a device id; its
		// sender extra is checked.
		Intent register = waitService(i -> "com.google.android.c2dm.intent.REGISTER".equals(i.getAction()));
		assertEquals("C2DM_SENDER_ID", register.getStringExtra("sender"));
		assertTrue(waitFor(() -> Pref.getPrefBoolean("is_registered")));
		// The server's user record carries the same id the app stored in user_id_new.
		assertTrue(user(login).contains("\"id\":\"" + Pref.getPrefString("user_id_new") + "\""));
		// Android answers the registration with the device's id
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("com.melvinor.app")
				.putExtra("registration_id", "reg-first-1"));
		assertTrue(waitFor(() -> user(login).contains("\"C2DMRegistrationCode\":\"reg-first-1\"")));
		// The registration id reaches both the server's user record and the c2dm_code pref.
		assertTrue(waitFor(() -> "reg-first-1".equals(Pref.getPrefString("c2dm_code"))));
	}

	@Test
	public void pushTestRequestShowsPromoPopAndCancelWithdrawsIt() throws Exception {
		device("push");
		started();
		// The pop is pushed with the screen off, where the test expects it to open as its own
		// activity.
		deliver(new Intent(Intent.ACTION_SCREEN_OFF));
		// Type 4 carries a test request. A pop-promoPop for product 1311 is expected to play pop
		// 1311.
		deliver(push("4").putExtra("TestId", "t-17").putExtra("TestType", "pop-promoPop").putExtra("ProductId", "1311"));
		assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(PopPlayerActivity.class.getName(), shown.getComponent().getClassName());
		Pop pop = shown.getParcelableExtra(PopPlayerActivity.EXTRA_POP);
		assertEquals(1311, pop.getId());
		// It must be a test pop whose file was downloaded, that is, non-empty.
		assertTrue(pop.isTest() && new File(pop.getFileName()).length() > 0);
		assertTrue(Pref.getPrefString("new_pops").contains("\"id\":1311"));

		// Type 5 withdraws the test: last_test empties, pop 1311 leaves new_pops, and promo_pop
		// empties.
		deliver(push("5"));
		assertTrue(waitFor(() -> "".equals(Pref.getPrefString("last_test"))));
		assertFalse(Pref.getPrefString("new_pops").contains("\"id\":1311"));
		assertEquals("", Pref.getPrefString("promo_pop"));
	}

	@Test
	public void pushedPopOutShowsItsPopWithSenderAndTextAndReplyOpensSms() throws Exception {
		device("pop-out");
		started();
		Pref.setPrefBoolean("sleep_mode_enable", false);
		deliver(new Intent(Intent.ACTION_SCREEN_OFF));
		deliver(popOut("+4930555123"));
		assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
		// setup() runs create, start and resume, so the views are filled before they are read.
		ActivityController<PopMessageActivity> shown = Robolectric.buildActivity(PopMessageActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		PopMessage msg = shown.get().getIntent().getParcelableExtra("pop_message");
		assertTrue(msg.isPopOut());
		assertEquals(1311, msg.getPopId());
		assertEquals("+4930555123", ((TextView) shown.get().findViewById(R.id.name)).getText().toString());
		assertEquals("Look at this", ((TextView) shown.get().findViewById(R.id.message)).getText().toString());
		shown.get().findViewById(R.id.reply).performClick();
		Intent reply = shadowOf(shown.get()).getNextStartedActivity();
		// Reply opens the SMS composer: the mms-sms type, with the sender as its address.
		assertEquals("vnd.android-dir/mms-sms", reply.getType());
		assertEquals("+4930555123", reply.getStringExtra("address"));
		// The activity is driven through to destroy before the test ends.
		shown.pause().stop().destroy();
	}

	@Test
	public void popOutDuringMusicPostsMissedNoticeThatPlaysIt() throws Exception {
		device("missed");
		started();
		// With music playing, the pop-out is not played. A missed-pop notification (id 0) is
		// posted instead, and it opens the same pop.
		shadowOf(app.getSystemService(AudioManager.class)).setIsMusicActive(true);
		deliver(popOut("Dana"));
		Notification missed = notification(0);
		assertEquals("Missed pop from Dana", shadowOf(missed).getContentTitle());
		assertEquals("Look at this", shadowOf(missed).getContentText());
		Intent open = shadowOf(missed.contentIntent).getSavedIntent();
		assertEquals(PopMessageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1311, ((PopMessage) open.getParcelableExtra("pop_message")).getPopId());
	}

	@Test
	public void pushedPackTestStoresPackUntilItsAppIsInstalled() throws Exception {
		device("pack-test");
		started();
		// Type 4 with pack-notification downloads the pack's banner and icon and keeps the pack in
		// new_packs.
		deliver(push("4").putExtra("TestId", "t-pack").putExtra("TestType", "pack-notification").putExtra("ProductId", "302")
				.putExtra("ProductName", "Dogs").putExtra("PackUrl", "market://details?id=com.melvinor.packs.dogs")
				.putExtra("Banner", "media/group_127.png").putExtra("Icon", "media/group_129.png"));
		// String.valueOf turns a pref that is not yet set into "null", so the wait doesn't throw.
		assertTrue(waitFor(() -> String.valueOf(Pref.getPrefString("new_packs")).contains("\"id\":302,\"name\":\"Dogs\"")));
		// The stored JSON escapes each slash as \/, hence the doubled escapes in the expected
		// text.
		assertTrue(Pref.getPrefString("new_packs").contains("\"download_url\":\"market:\\/\\/details?id=com.melvinor.packs.dogs\""));
		assertTrue(app.getFileStreamPath(TestRequest.MENU_IMAGE_FILENAME).length() > 0);
		assertTrue(app.getFileStreamPath(TestRequest.NOTIFICATION_IMAGE_FILENAME).length() > 0);

		// Installing the pack's package takes it out of new_packs and clears last_test.
		deliver(packageChange(Intent.ACTION_PACKAGE_ADDED, "com.melvinor.packs.dogs"));
		assertTrue(waitFor(() -> !Pref.getPrefString("new_packs").contains("\"id\":302")));
		assertEquals("", Pref.getPrefString("last_test"));
	}

	@Test
	public void contentUpdateAlarmRefreshesCatalogueRevealsPackAndAsksToRate() throws Exception {
		device("update");
		started();
		// The first update records the server's catalogue time; it is kept here to compare after
		// the next update.
		assertTrue(waitFor(() -> Pref.getPrefLong("last_server_update_time") > 0));
		long serverTime = Pref.getPrefLong("last_server_update_time");
		long now = System.currentTimeMillis();
		Pref.setPrefLong("last_server_update_time", 1);	// the server's catalogue changed since
		Pref.setPrefInt("pop_set_count", 1);
		// First pop set 49 hours ago with one set so far; the update is expected to post the
		// rate-us notice (id 12).
		Pref.setPrefLong("first_pop_set_time", now - 49 * HOUR);
		Pref.setPrefInt("visible_packs", 3);
		// Packs were last revealed 121 hours ago, so the update reveals one more: visible_packs
		// goes from 3 to 4.
		Pref.setPrefLong("last_visible_packs_update", now - 121 * HOUR);
		// Contact 42 uses the shuffle pop of group 131, so the update has to refresh that pack, as
		// checked below.
		app.getContactsManager().updatePopIn(42L, Pop.SHUFFLE_POP_ID, "shuffle-131");
		// no catalogue loaded before (offline), so all its locked pops are new
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		new GetPopGroups(app).call();
		// Back online before the update alarm fires.
		shadowOf(cm).setActiveNetworkInfo(online);

		// Fires the update alarm and runs the services it starts.
		fire(i -> i.getIntExtra("action", -1) == PopsEventService.ACTION_UPDATE);
		Intent shuffle = waitService(i -> i.getComponent().getClassName().equals(ShuffleRefresher.class.getName()));
		assertEquals(131, shuffle.getIntExtra(ShuffleRefresher.EXTRA_GROUP_ID, 0));
		// The update puts back the server's own time in place of the 1 set above.
		assertTrue(waitFor(() -> Pref.getPrefLong("last_server_update_time") == serverTime));
		assertTrue(waitFor(() -> Pref.getPrefInt("visible_packs") == 4));
		GetPopGroups cached = new GetPopGroups(app);
		// Cache only: reads what the update stored without asking the server.
		cached.useCacheOnly(true);
		cached.call();
		ArrayList<PopGroup> groups = cached.getResult();
		assertEquals(5, groups.size());
		Notification newPack = notification(13);
		// The new-pack notice (id 13) opens index 3, the fourth pack, the one the raised count of
		// 4 reveals.
		assertEquals(groups.get(3).getId(), shadowOf(newPack.contentIntent).getSavedIntent().getIntExtra("start_pack", 0));
		assertEquals("New pops are waiting for you", shadowOf(newPack).getContentTitle());
		Notification rateUs = notification(12);
		assertEquals(RateUsActivity.class.getName(), shadowOf(rateUs.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(Pref.getPrefBoolean("has_rated_us"));
		// the locked group's 2 pops are new; the unlock pack is not in the catalogue
		Notification locked = notification(15);
		assertEquals("New pops to unlock: 2", shadowOf(locked).getContentTitle());
		assertEquals(0, shadowOf(locked.contentIntent).getSavedIntent().getIntExtra(MainActivity.EXTRA_START_PACK, -1));
	}

	@Test
	public void shuffleRefreshDownloadsPackPopsIntoMyPops() throws Exception {
		device("shuffle");
		started();
		new GetPopGroups(app).call();	// the catalogue as the app has loaded it
		// Runs the refresher directly, as a start of the service would.
		run(new Intent(app, ShuffleRefresher.class).putExtra(ShuffleRefresher.EXTRA_GROUP_ID, 145));
		// The per-group time pref marks the refresh for group 145 as done.
		assertTrue(waitFor(() -> Pref.getPrefLong("last_shuffle_update_145") > 0));
		ArrayList<Pop> pops = app.getMyPopsByGroup(145);
		// Group 145 ends with 4 pops in My Pops, each with a downloaded, non-empty file.
		assertEquals(4, pops.size());
		for (Pop pop : pops) {
			assertTrue(new File(pop.getFileName()).length() > 0);
		}
	}

	@Test
	public void shuffleRefreshTopsUpToTheTargetWithoutDownloadingInstalledPopsAgain() throws Exception {
		device("shuffle-top-up");
		started();
		new GetPopGroups(app).call();
		File kept = new File(app.getFilesDir(), "sunrise.pop");
		// Both My Pops entries below point at this existing file.
		kept.createNewFile();
		app.addToMyPops(myPop(1451, kept));
		app.addToMyPops(myPop(1450, kept));	// a pop the group no longer lists
		run(new Intent(app, ShuffleRefresher.class).putExtra(ShuffleRefresher.EXTRA_GROUP_ID, 145));
		assertTrue(waitFor(() -> Pref.getPrefLong("last_shuffle_update_145") > 0));
		// The group still ends at 4 pops, and 1451 keeps its file path, so it was not downloaded
		// again.
		assertEquals(4, app.getMyPopsByGroup(145).size());
		assertEquals(kept.getPath(), app.getMyPop(1451).getFileName());
	}

	/**
	 * A My Pops entry of group 145 that points at the given file; the other fields are only filled
	 * in.
	 */
	private static Pop myPop(int id, File file) throws Exception {
		return new Pop(new JSONObject().put("id", id).put("pack_id", 145).put("name", "Sunrise").put("file_name", file.getPath())
				.put("image_small", "s.png").put("image_large", "l.png").put("timestamp", 0).put("loop", false).put("lock", 0)
				.put("is_popular", false));
	}

	@Test
	public void newPackCheckAlarmStoresPackAndNotifies() throws Exception {
		device("new-pack");
		started();
		// The last new-pack notice was three days ago; the alarm is expected to notify again here.
		Pref.setPrefLong("last_new_pack_apk_notify", System.currentTimeMillis() - 3 * 24 * HOUR);
		fire(i -> i.getIntExtra(AlarmReceiver.ALARM_CODE, -1) == PopsApp.ALARM_CODE_CHECK_FOR_PACK_UPDATE);
		Notification n = notification(7);
		assertEquals("New pops pack", shadowOf(n).getContentTitle());
		assertEquals("The Cats pack is out", shadowOf(n).getContentText());
		// Tapping the notice opens the pack's store page.
		assertEquals(Uri.parse("market://details?id=com.melvinor.packs.cats"), shadowOf(n.contentIntent).getSavedIntent().getData());
		assertTrue(Pref.getPrefString("new_packs").contains("\"id\":301"));
	}

	@Test
	public void pingAndStatsDispatchReachTheLogServer() throws Exception {
		Pref.setPrefString("user_name", device("ping"));	// a later run: the user name is kept
		started();
		// A known user id, so the stats line below can name it.
		Pref.setPrefString("user_id_new", "u-21");
		// The ping alarm records its time in last_keep_alive_time.
		fire(i -> i.getIntExtra("action", -1) == PopsEventService.ACTION_PING);
		assertTrue(waitFor(() -> Pref.getPrefLong("last_keep_alive_time") > 0));
		fire(i -> i.getIntExtra(AlarmReceiver.ALARM_CODE, -1) == PopsApp.ALARM_NOTIFY_STATS_DISPATCH);
		// The expected line is today's date (yyyyMMdd), the user id, the path and a final field;
		// for user u-21 it ends ",u-21,/active/active?pop-version=1.0,1".
		String line = new SimpleDateFormat("yyyyMMdd").format(new Date()) + ",u-21,/active/active?pop-version=1.0,1";
		assertTrue(waitFor(() -> get("/log").contains(line)));
	}

	@Test
	public void bootStartsEventServiceAndAppArmsItsAlarms() throws Exception {
		Pref.setPrefString("user_name", device("boot"));	// after a boot the app starts again
		started();
		// The services the app's own start asked for run first, so the list from the boot
		// broadcast holds only what the boot started.
		runStarted();
		List<Intent> ran = deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The first service the boot starts carries ACTION_INIT.
		assertEquals(PopsEventService.ACTION_INIT, ran.get(0).getIntExtra("action", -1));
		// All four alarms must be armed; alarm() fails the test when one never appears.
		alarm(i -> i.getIntExtra("action", -1) == PopsEventService.ACTION_UPDATE);
		alarm(i -> i.getIntExtra("action", -1) == PopsEventService.ACTION_PING);
		alarm(i -> i.getIntExtra(AlarmReceiver.ALARM_CODE, -1) == PopsApp.ALARM_NOTIFY_STATS_DISPATCH);
		alarm(i -> i.getIntExtra(AlarmReceiver.ALARM_CODE, -1) == PopsApp.ALARM_CODE_CHECK_FOR_PACK_UPDATE);
	}

	@Test
	public void networkChangeRunsTheTasksWaitingForIt() throws Exception {
		String login = device("network");
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		started();	// offline: the user id is left to fetch on reconnect
		// The user exists on the server, but this app run does not know its id yet.
		registeredOnServer(login);
		shadowOf(cm).setActiveNetworkInfo(online);
		// The connectivity broadcast is sent again on each poll until the user id is stored.
		assertTrue(waitFor(() -> {
			deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			return Pref.getPrefString("user_id_new") != null;
		}));
		assertTrue(user(login).contains("\"id\":\"" + Pref.getPrefString("user_id_new") + "\""));
	}

	@Test
	public void messengerInstalledRegistersItsServiceAndRemovedDropsIt() throws Exception {
		String login = device("package");
		started();
		registeredOnServer(login);
		// With the grant already given, an installed messenger is expected to enable its service.
		Pref.setPrefBoolean("accessibility_granted_2", true);
		PackageInfo whatsApp = new PackageInfo();
		whatsApp.packageName = "com.whatsapp";
		// The package must exist in the package manager too, not only in the broadcast.
		shadowOf(app.getPackageManager()).installPackage(whatsApp);
		deliver(packageChange(Intent.ACTION_PACKAGE_ADDED, "com.whatsapp"));
		assertTrue(app.getServiceManager().getService("whatsapp").isEnabled());
		assertTrue(waitFor(() -> user(login).contains("\"serviceType\":\"whatsapp\"")));

		shadowOf(app.getPackageManager()).deletePackage("com.whatsapp");
		deliver(packageChange(Intent.ACTION_PACKAGE_REMOVED, "com.whatsapp"));
		// Removal drops the service from the manager altogether, not just disabling it.
		assertNull(app.getServiceManager().getService("whatsapp"));
	}

	@Test
	public void installReferrerIsStored() throws Exception {
		started();
		// The referrer string is stored exactly as it was sent.
		deliver(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads&utm_campaign=spring"));
		assertEquals("utm_source=ads&utm_campaign=spring", Pref.getPrefString("referrer"));
	}
}

/** The host's part, as Android does it: starts, broadcasts, services and alarms; shared with BackgroundRulesTest. */
abstract class BackgroundHost extends PopsTestBase {

	/** Gives the device an id (Android's ANDROID_ID, which the app uses as its user name); returns it. */
	String device(String id) {
		// The nanoTime suffix keeps ids distinct across tests that share the server.
		String login = id + "-" + System.nanoTime();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, login);
		return login;
	}

	/** PopsApp.onCreate delays init by 2 s; first start points the log URL away, so it is pointed back at the stub. */
	void started() {
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertTrue(app.isInitialized());
		// Init has to have run before point(), since init itself changes the log URL.
		point(app.getConfiguration(), sServer.getPort());
	}

	/** Robolectric does not match the manifest's "package" data filter, so the broadcast names the receiver. */
	Intent packageChange(String action, String packageName) {
		return new Intent(action, Uri.parse("package:" + packageName)).setClass(app, PackageUpdateReceiver.class);
	}

	static Intent popOut(String sender) {
		// All extras are strings, as push data arrives; time is the current millis as text.
		return push("0").putExtra("sender", sender).putExtra("popId", "1311").putExtra("custom", "false")
				.putExtra("text", "Look at this").putExtra("url", "").putExtra("serviceType", "sms")
				.putExtra("time", String.valueOf(System.currentTimeMillis()));
	}

	static Intent push(String messageType) {
		// The category is the app's package, which routes the C2DM broadcast to the app's
		// receiver.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.melvinor.app")
				.putExtra("messageType", messageType);
	}

	/** Sends the broadcast to the app's receivers, then runs the services they start. */
	List<Intent> deliver(Intent broadcast) {
		app.sendBroadcast(broadcast);
		// Idling lets the receivers run before their service starts are collected.
		shadowOf(Looper.getMainLooper()).idle();
		return runStarted();
	}

	/** Runs the app's services that were asked to start (create + start command, as Android does); returns their intents. */
	List<Intent> runStarted() {
		List<Intent> ran = new ArrayList<Intent>();
		// Drains the queue. Services started while others run are picked up by the same loop.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			ran.add(i);
			// Implicit starts, such as the C2DM REGISTER, have no component; they are returned but
			// not run.
			if (i.getComponent() != null) {
				run(i);
			}
		}
		return ran;
	}

	@SuppressWarnings("unchecked")
	void run(Intent service) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
			// create() then startCommand with flags 0 and startId 1, as Android does for a fresh
			// start.
			Robolectric.buildService(cls, service).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			// A start naming a class that can't be loaded fails the test.
			throw new AssertionError(e);
		}
	}

	/** Waits for the app to ask for a service start that matches; runs the others it asks for meanwhile. */
	Intent waitService(Predicate<Intent> which) throws Exception {
		Intent[] found = new Intent[1];
		assertTrue(waitFor(() -> {
			// Once a match is found, nothing more is taken from the queue, so later starts stay
			// queued for the test.
			for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedService()) != null;) {
				if (which.test(i)) {
					found[0] = i;
				} else if (i.getComponent() != null) {
					run(i);
				}
			}
			return found[0] != null;
		}));
		return found[0];
	}

	/** The scheduled alarm whose intent matches (waited for, as some are set from worker threads). */
	ShadowAlarmManager.ScheduledAlarm alarm(Predicate<Intent> which) throws Exception {
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm[] found = new ShadowAlarmManager.ScheduledAlarm[1];
		assertTrue("no such alarm", waitFor(() -> {
			for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
				// Alarms without a PendingIntent are skipped. If several match, the last one in
				// the list is returned.
				if (a.operation != null && which.test(shadowOf(a.operation).getSavedIntent())) {
					found[0] = a;
				}
			}
			return found[0] != null;
		}));
		return found[0];
	}

	/** Fires the alarm as the AlarmManager does: its PendingIntent is sent; then what it starts is run. */
	void fire(Predicate<Intent> which) throws Exception {
		// send() delivers the PendingIntent the way the AlarmManager would; idling then lets the
		// receiver start its services.
		alarm(which).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		runStarted();
	}

	Notification notification(int id) throws Exception {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// Posting can come after the broadcast has returned, so the id is waited for.
		assertTrue(waitFor(() -> shadowOf(nm).getNotification(id) != null));
		return shadowOf(nm).getNotification(id);
	}

	/** What the stub server keeps of the user (id, devices, services). */
	String user(String login) throws Exception {
		// The login is URL-encoded for the query string.
		return get("/user?loginName=" + URLEncoder.encode(login, "UTF-8"));
	}

	/** The user as registered on the server before (by an earlier install), unknown to this app run. */
	void registeredOnServer(String login) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + sServer.getPort() + "/api/user/registerUser").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The body is form-encoded: user= followed by the URL-encoded JSON {"LoginName":"…"}.
		c.getOutputStream().write(("user=" + URLEncoder.encode("{\"LoginName\":\"" + login + "\"}", "UTF-8")).getBytes("UTF-8"));
		// The server has to answer "Success":true for the user to count as registered.
		assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("\"Success\":true"));
	}
}
