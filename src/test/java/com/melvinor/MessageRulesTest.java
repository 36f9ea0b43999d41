package com.melvinor;

import static com.melvinor.MessageJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.VideoView;

import com.melvinor.app.R;
import com.melvinor.common.Pref;
import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopMessage;
import com.melvinor.services.facebook.FacebookActivator;
import com.melvinor.ui.android.PopMessageActivity;
import com.melvinor.utils.SmileyParserWrapper;
import com.melvinor.utils.StringUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Calendar;

/** The rules the message jobs rest on. */
public class MessageRulesTest extends PopsTestBase {

	/**
	 * Runs after every test and calls closePop on a new MessageJobsTest, so no pop from one test
	 * is still on screen when the next one starts.
	 */
	@After
	public void closePopShown() {
		new MessageJobsTest().closePop();
	}

	@Test
	public void contactsPopBeatsTheDefaultPop() throws Exception {
		// Contacts answers every query with the row for id 42, so the sender resolves to contact
		// 42 whatever the number is.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		startApp();
		File kiss = new File(app.getFilesDir(), "kiss.mp4");
		kiss.createNewFile();
		// a trimmed custom video: path|start,end|mute
		app.addToMyPops(new Pop(new JSONObject().put("id", 77).put("pack_id", 5).put("name", "Kiss").put("file_name", kiss.getPath() + "|0,1000|false")
				.put("image_small", "s.png").put("image_large", "l.png").put("timestamp", 0).put("loop", false).put("lock", 0)
				.put("is_popular", false)));
		// Gives contact 42 the pop with id 77. The test expects it to beat the default pop.
		app.getContactsManager().updatePopIn(42, 77, "l.png");
		sms("+15551234567", "Hi");
		Activity pop = shownPop();
		assertEquals("Dana Scully", text(pop, R.id.name));
		// The video path must be the bare file path: the "|0,1000|false" trim suffix is taken off
		// before the path reaches the VideoView.
		assertEquals(kiss.getPath(), shadowOf((VideoView) pop.findViewById(R.id.video)).getVideoPath());
	}

	@Test
	public void inSleepHoursOnlyTheSleepNotificationShows() throws Exception {
		install("com.whatsapp");
		startApp();
		// WhatsApp has to be enabled here. Without this call the notification is ignored, as
		// aServiceTurnedOffIsIgnored shows.
		enable("whatsapp", null);
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		Pref.setPrefBoolean("sleep_mode_enable", true);
		// The window runs from one hour before now to one hour after, so the current hour is
		// always inside it. The modulo wraps it past midnight: at hour 0 the window is 23 to 1.
		Pref.setPrefInt("sleep_mode_from_h", (hour + 23) % 24);
		Pref.setPrefInt("sleep_mode_to_h", (hour + 1) % 24);
		notification("com.whatsapp", "Message from Dana Scully");
		// No pop activity may start while sleep mode is on.
		assertNull(shadowOf(app).peekNextStartedActivity());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted under id 4 and checks its ticker text.
		assertEquals("Pops sleep mode is on", shadowOf(nm).getNotification(4).tickerText.toString());
		// outside the sleep hours the pop shows again
		Pref.setPrefInt("sleep_mode_from_h", (hour + 1) % 24);
		// Moves the window to start one hour after now, so the current hour is outside it. At hour
		// 23 the window becomes 0 to 1.
		Pref.setPrefInt("sleep_mode_to_h", (hour + 2) % 24);
		notification("com.whatsapp", "Message from Dana Scully");
		assertEquals("Dana Scully", text(shownPop(), R.id.name));
	}

	@Test
	public void privacyHidesSenderAndText() throws Exception {
		startApp();
		Pref.setPrefBoolean("_privacy_enabled", true);
		sms("+15551234567", "The truth is out there");
		Activity pop = shownPop();
		// With privacy on, the sender's name is blank and the message body is replaced by a
		// generic line.
		assertEquals("", text(pop, R.id.name));
		assertEquals("You have a new message", text(pop, R.id.message));
	}

	@Test
	public void privacyHidesSenderInTheShareHint() throws Exception {
		startApp();
		Pref.setPrefBoolean("_privacy_enabled", true);
		// the default pop comes for the third time: the share hint shows
		Pref.setPrefInt("pop_show_count_-999", 2);
		sms("+15551234567", "The truth is out there");
		Activity pop = shownPop();
		String hint = text(pop, R.id.share_hint_text);
		assertTrue(hint, hint.startsWith("Share this pop with"));
		// The hint may name no sender, so the raw phone number must not appear in it.
		assertFalse(hint, hint.contains("+15551234567"));
	}

	@Test
	public void eachPopOnTheOpenScreenPlaysItsOwnWay() throws Exception {
		startApp();
		String dir = app.getFilesDir().getPath();
		// Each entry is a path relative to the files directory, optionally followed by
		// "|start,end|mute". wink.jpg has no suffix, so it is an image pop.
		String[] files = { "/kiss.mp4|0.5,1.0|true", "/wink.jpg", "/hug.mp4|0.25,0.5|true" };
		for (int i = 0; i < files.length; i++) {
			// Only the part before the first '|' names a real file. That file must exist, or the
			// pop may not be used.
			new File(dir + files[i].split("[|]")[0]).createNewFile();
			// The pops get ids 77, 78 and 79, matching the order of the files array.
			app.addToMyPops(new Pop(new JSONObject().put("id", 77 + i).put("pack_id", 5).put("name", "P" + i).put("file_name", dir + files[i])
					.put("image_small", "s.png").put("image_large", "l.png").put("timestamp", 0).put("loop", false).put("lock", 0)
					.put("is_popular", false)));
		}
		// everyone's pop: a trimmed, muted video
		app.getContactsManager().updatePopIn(9223372036854775806L, 77, "l.png");
		sms("+15551234567", "Hi");
		Activity pop = shownPop();
		VideoView video = pop.findViewById(R.id.video);
		// Clip reports an 8000 ms duration. A start of 0.5 for kiss.mp4 gives 0.5 × 8000 = 4000.
		assertEquals(4000, prepared(video).seek);
		// more messages while the pop is on screen: an image pop, then a video trimmed its own way
		PopMessage next = pop.getIntent().getParcelableExtra("pop_message");
		next.setPopId(78);
		PopMessageActivity.newPop(next);
		// Pop 78 is the image, so the image view shows in place of the video.
		assertEquals(View.VISIBLE, pop.findViewById(R.id.image).getVisibility());
		next.setPopId(79);
		PopMessageActivity.newPop(next);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(dir + "/hug.mp4", shadowOf(video).getVideoPath());
		// The same VideoView now plays hug.mp4, with a start of 0.25 × 8000 = 2000 ms.
		assertEquals(2000, prepared(video).seek);
	}

	@Test
	public void aServiceTurnedOffIsIgnored() throws Exception {
		install("com.whatsapp");
		startApp();
		// WhatsApp is installed but enable was never called, so the notification starts nothing.
		notification("com.whatsapp", "Message from Dana Scully");
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void aSolvedCollidingSmsAppNoLongerHoldsThePopBack() throws Exception {
		install("com.jb.gosms");
		startApp();
		// Marks the colliding SMS app as solved before the message arrives.
		app.getAppCollisionSolver().setSolved("com.jb.gosms");
		sms("+15551234567", "Hi");
		// the main looper's clock stands still here, so a pop held back 2 s for a colliding app never shows
		boolean shown = false;
		// Polls for up to 200 × 50 ms, about 10 s of real time, and idles the main looper on each
		// pass. The pop must be started without any virtual time being advanced.
		for (int i = 0; !shown && i < 200; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			shown = shadowOf(app).peekNextStartedActivity() != null;
		}
		assertTrue(shown);
	}

	@Test
	public void smileysComeOnlyFromTheSystemMessagingApp() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.android.mms";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = "com.android.mms";
		shadowOf(app.getPackageManager()).installPackage(info);
		// The package is installed without FLAG_SYSTEM, so the smiley text comes back unchanged.
		assertEquals(":-)", new SmileyParserWrapper(app).addSmileySpans(":-)").toString());
		info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
		shadowOf(app.getPackageManager()).installPackage(info);
		// Once the same package carries FLAG_SYSTEM, the text comes back with the "[parsed] "
		// prefix.
		assertEquals("[parsed] :-)", new SmileyParserWrapper(app).addSmileySpans(":-)").toString());
	}

	@Test
	public void twelveHourTimesShowTwelveAtMidnightAndNoon() {
		// Hour 0 shows as 12 AM and hour 12 as 12 PM, not 0. Hours below 10 get a leading zero.
		assertEquals("12:05 AM", StringUtils.getTimeStr(0, 5));
		assertEquals("09:30 AM", StringUtils.getTimeStr(9, 30));
		assertEquals("12:00 PM", StringUtils.getTimeStr(12, 0));
		assertEquals("11:45 PM", StringUtils.getTimeStr(23, 45));
	}

	/** An activator whose Facebook answer was unreadable, parcelled with a value after it. */
	@Test
	public void facebookActivatorWithoutAnAnswerKeepsTheParcelInStep() {
		// The marker string is written straight after the activator. If createFromParcel reads
		// more or fewer bytes than writeToParcel wrote, readString returns something other than
		// the marker.
		Parcel parcel = Parcel.obtain();
		new FacebookActivator("").writeToParcel(parcel, 0);
		parcel.writeString("dana.fb");
		parcel.setDataPosition(0);
		FacebookActivator.CREATOR.createFromParcel(parcel);
		assertEquals("dana.fb", parcel.readString());
		parcel.recycle();
	}

	/**
	 * Sends a single-PDU SMS_RECEIVED broadcast in 3GPP format, with the PDU built by
	 * smsDeliverPdu, and then calls runEventService before returning.
	 */
	private void sms(String from, String text) {
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { smsDeliverPdu(from, text) }).putExtra("format", "3gpp"));
		runEventService();
	}

	/** The video view's player once prepared with an 8 s clip. */
	private static Clip prepared(VideoView video) {
		// Calls the view's prepared listener by hand with a fresh Clip, then returns that Clip so
		// the caller can read the position the listener sought to.
		Clip clip = new Clip();
		shadowOf(video).getOnPreparedListener().onPrepared(clip);
		return clip;
	}

	/** The host's player: it keeps where it was sought. */
	static class Clip extends MediaPlayer {
		/**
		 * Holds -1 until seekTo is called, so a test can tell "never sought" from a seek to 0.
		 */
		int seek = -1;

		@Override
		public int getDuration() {
			// This fixed duration is the base for every trim fraction: 0.25 gives 2000 and 0.5
			// gives 4000.
			return 8000;
		}

		@Override
		public int getVideoWidth() {
			return 320;
		}

		@Override
		public int getVideoHeight() {
			return 480;
		}

		@Override
		public void start() {
		}

		@Override
		public void seekTo(int msec) {
			seek = msec;
		}
	}

	/** The phone's contacts: Dana Scully (id 42) answers every lookup. */
	public static class Contacts extends TestProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The URI, projection and selection are all ignored, so every lookup returns this one
			// row.
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "photo_id", "lookup" });
			c.addRow(new Object[] { 42L, "Dana Scully", 0L, "dana" });
			return c;
		}
	}
}
