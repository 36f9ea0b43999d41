/*
 * End-to-end Robolectric tests of incoming messages. Each test starts the app and enables a
 * service the way its login screen would. It then feeds in a message as an SMS broadcast, an
 * accessibility notification event, or a fired alarm with stubbed Facebook answers. Finally it
 * builds the pop activity the queue started and checks the sender and text shown. The static
 * helpers share the Robolectric application and the sShown controller, which closePop tears down
 * after each test and between pops. Stubbed Facebook state and the Gmail route planner are reset
 * in finally blocks so later tests start clean.
 */
package com.melvinor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.melvinor.api.CommonHttpClient;
import com.melvinor.app.R;
import com.melvinor.common.Pref;
import com.melvinor.queue.IdleListener;
import com.melvinor.services.PopServiceImpl;
import com.melvinor.services.acc.PingerService;
import com.melvinor.services.gmail.GmailService;
import com.melvinor.ui.OpenScreenPopActivity;
import com.melvinor.ui.android.PopMessageActivity;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** A message arrives the way Android hands it over and ends in a pop on screen. */
public class MessageJobsTest extends PopsTestBase {

	@Test
	public void smsShowsPopAndReplyOpensMessaging() throws Exception {
		startApp();
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { smsDeliverPdu("+15551234567", "Are you coming tonight?") })
				.putExtra("format", "3gpp"));
		// Robolectric records the service starts the broadcast causes without running them;
		// runEventService runs the event service for them.
		runEventService();
		Activity pop = shownPop();
		assertTrue(pop instanceof PopMessageActivity);
		assertEquals("+15551234567", text(pop, R.id.name));
		assertEquals("Are you coming tonight?", text(pop, R.id.message));
		assertEquals("android.resource://com.melvinor.app/raw/default_ld", 
				shadowOf((VideoView) pop.findViewById(R.id.video)).getVideoPath());
		pop.findViewById(R.id.reply).performClick();
		Intent reply = shadowOf(pop).getNextStartedActivity();
		assertEquals("+15551234567", reply.getStringExtra("address"));
		// Reply hands the sender's number to the messaging app as the "address" extra and closes
		// the pop.
		assertTrue(pop.isFinishing());
	}

	@Test
	public void whatsAppNotificationShowsOnScreenPopWhilePhoneInUse() throws Exception {
		install("com.whatsapp");
		startApp();
		enable("whatsapp", null);
		screen(true);
		// Sleeping just past IdleListener.WAKE_UP_TIME after the screen goes on lets that period
		// run out before the notification arrives, and the on-screen pop is expected.
		Thread.sleep(IdleListener.WAKE_UP_TIME + 100);
		notification("com.whatsapp", "Message from Dana Scully");
		Activity pop = shownPop();
		assertTrue(pop instanceof OpenScreenPopActivity);
		assertEquals("Dana Scully", text(pop, R.id.name));
		// The text gives only the sender, so the pop shows a fixed new-message line in place of
		// message text.
		assertEquals("New WhatsApp message", text(pop, R.id.message));
	}

	@Test
	public void gmailNotificationShowsNewestUnreadMail() throws Exception {
		startApp();
		((GmailService) app.getServiceManager().getService("gmail")).updateAuthToken("token-1");
		enable("gmail", "me@gmail.com");
		// The feed entry goes to the stub server, and the pop later shows its title and summary
		// joined by a space.
		post("/mail/feed/atom", "name=Dana+Scully&email=dana%40example.com&title=Lunch%3F&summary=At+noon");
		// mail.google.com is out of reach here: the stub server answers for it
		DefaultHttpClient client = (DefaultHttpClient) CommonHttpClient.getInstance();
		HttpRoutePlanner planner = client.getRoutePlanner();
		client.setRoutePlanner((target, request, context) -> "mail.google.com".equals(target.getHostName())
				? new HttpRoute(new HttpHost("127.0.0.1", sServer.getPort())) : planner.determineRoute(target, request, context));
		try {
			notification("com.google.android.gm", "Dana Scully: Lunch?");
			Activity pop = shownPop();
			assertEquals("Dana Scully", text(pop, R.id.name));
			assertEquals("Lunch? At noon", text(pop, R.id.message));
		} finally {
			// The shared client gets its original planner back, even when an assertion fails.
			client.setRoutePlanner(planner);
		}
	}

	@Test
	public void facebookAlarmShowsNewMessage() throws Exception {
		try {
			facebookPolledOnce();
			// updated_time is now, in seconds, so this thread is newer than the empty poll of more
			// than 20 s before.
			Request.setTestAnswer("me/inbox", new JSONObject().put("data", new JSONArray().put(new JSONObject()
					.put("id", "t_1").put("unseen", 1).put("message", "See you at 8")
					.put("updated_time", String.valueOf(System.currentTimeMillis() / 1000))
					.put("from", new JSONObject().put("id", "7").put("name", "Fox Mulder")))));
			// Alarm code 0 is the one that polls Facebook in these tests.
			fireAlarm(0);
			Activity pop = shownPop();
			assertEquals("Fox Mulder", text(pop, R.id.name));
			assertEquals("See you at 8", text(pop, R.id.message));
		} finally {
			// Clearing the session and both answers keeps the stubbed Facebook state out of later
			// tests.
			Session.setTestSession(null);
			Request.setTestAnswer("me/inbox", null);
			Request.setTestAnswer("notifications.getList", null);
		}
	}

	/** A thread reports how many messages are unseen; its times carry their zone, here read on a phone in Tokyo. */
	@Test
	public void facebookThreadWithUnseenMessagesShowsTheNewest() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is set nine hours ahead of UTC, unlike the zone the message times are
		// written in.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			facebookPolledOnce();
			// The quoted '+0000' is literal text, so each time is written in UTC followed by that
			// suffix, e.g. T12:00:00+0000.
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+0000'");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			JSONObject from = new JSONObject().put("id", "7").put("name", "Fox Mulder");
			// m_2 is created now and m_1 one minute earlier, so the newest of the two unseen
			// messages is "Call me".
			Request.setTestAnswer("me/inbox", new JSONObject().put("data", new JSONArray().put(new JSONObject()
					.put("id", "t_2").put("unseen", 2).put("comments", new JSONObject().put("data", new JSONArray()
					.put(new JSONObject().put("id", "m_1").put("message", "Are you there?").put("from", from)
							.put("created_time", utc.format(new Date(System.currentTimeMillis() - 60000))))
					.put(new JSONObject().put("id", "m_2").put("message", "Call me").put("from", from)
							.put("created_time", utc.format(new Date()))))))));
			fireAlarm(0);
			Activity pop = shownPop();
			assertEquals("Fox Mulder", text(pop, R.id.name));
			assertEquals("Call me", text(pop, R.id.message));
		} finally {
			// The original default zone is restored, so later tests don't run in Tokyo time.
			TimeZone.setDefault(zone);
			Session.setTestSession(null);
			Request.setTestAnswer("me/inbox", null);
			Request.setTestAnswer("notifications.getList", null);
		}
	}

	/** Pinger writes "sender: text"; "From: sender" and a sender with no text show a new-message pop. */
	@Test
	public void pingerNotificationsShowTheirSender() throws Exception {
		install(PingerService.PACKAGE_NAME);
		startApp();
		enable("pinger", null);
		// The "From: sender" form has no message text, so the pop shows Pinger's fixed new-message
		// line.
		notification(PingerService.PACKAGE_NAME, "From: Dana Scully");
		Activity pop = shownPop();
		assertEquals("Dana Scully", text(pop, R.id.name));
		assertEquals("New Pinger message", text(pop, R.id.message));
		// The first pop is torn down before the second notification, so only one pop is alive at a
		// time.
		closePop();
		notification(PingerService.PACKAGE_NAME, "Fox Mulder:");
		pop = shownPop();
		assertEquals("Fox Mulder", text(pop, R.id.name));
		assertEquals("New Pinger message", text(pop, R.id.message));
	}

	@Test
	public void twitterNotificationShowsDirectMessage() throws Exception {
		install("com.twitter.android");
		startApp();
		enable("twitter", "fox");
		// Both the twitter service and twitter_acc are on before the notification arrives.
		enable("twitter_acc", null);
		notification("com.twitter.android", "Message from @dana: Trust no one");
		Activity pop = shownPop();
		// The handle is shown without its @, and the text after the colon becomes the message.
		assertEquals("dana", text(pop, R.id.name));
		assertEquals("Trust no one", text(pop, R.id.message));
	}

	/** PopsApp.onCreate runs init two seconds after start; then the phone lies idle, sleep hours off. */
	static void startApp() {
		// Two seconds of main-looper time let the delayed init run before the assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(((PopsApp) RuntimeEnvironment.getApplication()).isInitialized());
		Pref.setPrefBoolean("sleep_mode_enable", false);
		screen(false);
	}

	/** An app on the phone, installed before the app starts. */
	static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Robolectric's package manager reports the package as installed from now on.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** What the service's login screen leaves: an account and the service on. */
	static void enable(String name, String account) {
		PopsApp app = (PopsApp) RuntimeEnvironment.getApplication();
		PopServiceImpl service = (PopServiceImpl) app.getServiceManager().getService(name);
		// account may be null for services that need none, as the WhatsApp and Pinger tests pass.
		service.setAccount(account);
		service.start(app);
		service.save(app);
	}

	/** Runs the PopsEventService starts that are waiting, as Android would. */
	/** Signs in to Facebook with an empty inbox; the alarm's first poll only marks what is there as seen, and the next may come 20 s later. */
	static void facebookPolledOnce() throws Exception {
		// The opened test session carries the read_mailbox permission.
		Session.setTestSession(SessionState.OPENED, "read_mailbox");
		// Both Facebook calls answer empty, so the first poll finds nothing to show.
		Request.setTestAnswer("notifications.getList", new JSONObject("{notifications:[]}"));
		Request.setTestAnswer("me/inbox", new JSONObject("{data:[]}"));
		startApp();
		enable("facebook", "dana.fb");
		fireAlarm(0);
		long firstPoll = System.currentTimeMillis();
		// The loop keeps calling waitFor until more than 20.5 s have passed since the first poll,
		// half a second past the 20 s gap.
		while (!waitFor(() -> System.currentTimeMillis() - firstPoll > 20500)) {
		}
	}

	/**
	 * Runs the event service for every start that has been queued so far.
	 */
	static void runEventService() {
		PopsApp app = (PopsApp) RuntimeEnvironment.getApplication();
		// Idling first lets pending main-thread work, such as broadcast receivers, queue its
		// service starts.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			// Other started services are taken off the queue without being run.
			if (PopsEventService.class.getName().equals(service.getComponent().getClassName())) {
				// Each start builds a fresh PopsEventService and calls onStartCommand with flags 0
				// and start id 1.
				Robolectric.buildService(PopsEventService.class, service).create().startCommand(0, 1);
			}
		}
	}

	/** A notification posted by another app, as the accessibility service gets it. */
	static void notification(String packageName, String text) {
		Context context = RuntimeEnvironment.getApplication();
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(packageName);
		event.getText().add(text);
		// The notification on the "messages" channel carries the same text as both ticker and
		// content text.
		event.setParcelableData(new Notification.Builder(context, "messages").setTicker(text).setContentText(text).build());
		// Each event goes to a newly created service object.
		Robolectric.setupService(PopsAccessibilityService.class).onAccessibilityEvent(event);
	}

	/** The alarm with this code goes off. */
	static void fireAlarm(int code) throws Exception {
		PopsApp app = (PopsApp) RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The loop runs over a copy, so it stays valid if firing changes the scheduled list.
		for (ShadowAlarmManager.ScheduledAlarm alarm : new java.util.ArrayList<>(alarms.getScheduledAlarms())) {
			// Alarms without a PendingIntent are skipped, and the request code picks out the
			// alarm.
			if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == code) {
				alarms.fireAlarm(alarm);
			}
		}
		// The work of the fired alarms then runs through runEventService.
		runEventService();
	}

	/** Waits for the queue to start a pop activity and starts it. */
	static Activity shownPop() throws Exception {
		PopsApp app = (PopsApp) RuntimeEnvironment.getApplication();
		// Peeking lets the wait end without taking the intent off the queue.
		assertTrue("no pop started", waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
		Intent next = shadowOf(app).getNextStartedActivity();
		// The started intent's component names the pop class, such as PopMessageActivity or
		// OpenScreenPopActivity.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		// setup takes the pop through create, start and resume, so its views are filled; the
		// controller is kept for closePop.
		sShown = Robolectric.buildActivity(cls, next).setup();
		return sShown.get();
	}

	/**
	 * Controller of the pop built by the latest shownPop; it is null when no pop is open.
	 */
	private static ActivityController<? extends Activity> sShown;

	/** The pop shown is closed, as the user would. */
	@After
	public void closePop() {
		if (sShown != null) {
			// The lifecycle calls run in Android's order, and clearing the field makes a second
			// call do nothing.
			sShown.pause().stop().destroy();
			sShown = null;
		}
	}

	/** The screen goes on or off. */
	static void screen(boolean on) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
		// Idling runs the screen broadcast's receivers before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + sServer.getPort() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(form.getBytes("UTF-8"));
		// Any status other than 200 from the stub fails the test before the message is sent.
		assertEquals(200, c.getResponseCode());
	}

	/** A 3GPP SMS-DELIVER PDU (no SMSC, GSM 7-bit text, time stamp now in UTC). */
	static byte[] smsDeliverPdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The plus sign is not a digit and only selects the address type byte below.
		String digits = from.replace("+", "");
		out.write(0);
		out.write(0x04);
		// The length counts digits, not bytes: "+123" writes 3, then two digit bytes.
		out.write(digits.length());
		out.write(from.startsWith("+") ? 0x91 : 0x81);
		for (int i = 0; i < digits.length(); i += 2) {
			// Digits are packed two per byte, the second digit in the high nibble, and an odd
			// count is padded with F, so "123" gives 0x21 then 0xF3.
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			out.write(high << 4 | (digits.charAt(i) - '0'));
		}
		out.write(0);
		out.write(0);
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		for (int v : new int[] { c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0 }) {
			// Each time field is written with its two digits swapped, so 37 becomes 0x73; the
			// seventh field is fixed at 0, matching the UTC time stamp.
			out.write((v % 10) << 4 | v / 10);
		}
		// The length is the number of characters, each taking 7 bits, not the number of bytes
		// written.
		out.write(text.length());
		int bits = 0, acc = 0;
		for (char ch : text.toCharArray()) {
			// Each character's low 7 bits go above the bits still pending, and each full byte is
			// written out, so "ab" gives 0x61 then 0x31.
			acc |= (ch & 0x7F) << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) {
				out.write(acc & 0xFF);
			}
		}
		// The bits left over after the last character go out as one final byte.
		if (bits > 0) {
			out.write(acc & 0xFF);
		}
		return out.toByteArray();
	}
}
