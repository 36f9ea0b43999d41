/*
 * Robolectric tests of the background rules, built on BackgroundHost's helpers for device setup,
 * delivering intents, pushes and waiting. They check four things: an alarm reaches the event
 * service only with the guard extra, and a test pushed twice starts its pop once. Withdrawing a
 * test must clear every pop it added and its notification. LogCatTracker must leave no thread
 * running its code when logcat can't start.
 */
package com.melvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.melvinor.common.Pref;
import com.melvinor.common.data.Pop;
import com.melvinor.receivers.AlarmReceiver;
import com.melvinor.ui.android.PopPlayerActivity;
import com.melvinor.utils.LogCatTracker;

import org.junit.Test;

import java.util.List;

/** The rules the background jobs rest on: alarm guard, repeated and notification test requests. */
public class BackgroundRulesTest extends BackgroundHost {

	@Test
	public void alarmsReachTheEventServiceOnlyWithTheGuard() throws Exception {
		started();
		runStarted();
		// Without the guard extra, the list of intents that deliver returns stays empty.
		assertTrue(deliver(new Intent(app, AlarmReceiver.class).putExtra(AlarmReceiver.ALARM_CODE, 2)).isEmpty());
		List<Intent> ran = deliver(new Intent(app, AlarmReceiver.class).putExtra(AlarmReceiver.ALARM_CODE, 2)
				.putExtra(AlarmReceiver.ALARM_GUARD, AlarmReceiver.ALARM_GUARD_VALUE));
		// The guarded alarm comes through as an ACTION_ALARM start whose data is the alarm code, 2
		// here.
		assertEquals(PopsEventService.ACTION_ALARM, ran.get(0).getIntExtra("action", -1));
		assertEquals(2, ran.get(0).getIntExtra("data", -1));
	}

	@Test
	public void sameTestPushedTwiceShowsItsPopOnce() throws Exception {
		device("same-test");
		started();
		deliver(new Intent(Intent.ACTION_SCREEN_OFF));
		Intent test = push("4").putExtra("TestId", "t-twice").putExtra("TestType", "pop-promoPop").putExtra("ProductId", "1312");
		deliver(test);
		assertTrue(waitFor(() -> shadowOf(app).getNextStartedActivity() != null));
		// The very same intent, with the same TestId, is delivered a second time.
		deliver(test);
		Thread.sleep(2000);	// a second download from the stub takes milliseconds
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void cancelOfATestWithSeveralPopsWithdrawsThemAll() throws Exception {
		device("several-test");
		started();
		deliver(push("4").putExtra("TestId", "t-several").putExtra("TestType", "pop-gallery").putExtra("ProductId", "1311,1312"));
		// The pattern needs two pop entries with id 1311 or 1312 in new_pops, so both products of
		// the test were added.
		assertTrue(waitFor(() -> String.valueOf(Pref.getPrefString("new_pops")).matches(".*\"id\":131[12].*\"id\":131[12].*")));
		deliver(push("5"));
		assertTrue(waitFor(() -> "".equals(Pref.getPrefString("last_test"))));
		// The withdrawal leaves new_pops as an empty JSON array, "[]", rather than an empty
		// string.
		assertEquals("[]", Pref.getPrefString("new_pops"));
	}

	@Test
	public void notificationTestShowsItsPopUntilCancelled() throws Exception {
		device("notify-test");
		started();
		deliver(push("4").putExtra("TestId", "t-note").putExtra("TestType", "pop-notificaion").putExtra("ProductId", "1313")
				.putExtra("NotificationTitle", "A new pop").putExtra("NotificationMessage", "Try it<br/>now"));
		Notification n = notification(9);
		assertEquals("A new pop", shadowOf(n).getContentTitle());
		// The <br/> in the pushed message becomes a line break in the notification text.
		assertEquals("Try it\nnow", shadowOf(n).getContentText());
		// The notification's content intent carries the test's pop as the player's EXTRA_POP.
		Pop pop = shadowOf(n.contentIntent).getSavedIntent().getParcelableExtra(PopPlayerActivity.EXTRA_POP);
		assertEquals(1313, pop.getId());

		deliver(push("5"));
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertTrue(waitFor(() -> shadowOf(nm).getNotification(9) == null));
		assertEquals("", Pref.getPrefString("last_test"));
	}

	@Test
	public void logCatTrackerWhoseLogcatWillNotStartEndsItsReader() throws Exception {
		// this host has no logcat to run, so the tracker's child process fails to start
		LogCatTracker tracker = new LogCatTracker(app);
		try {
			tracker.start();
		} catch (Exception noSystemBin) {
			// nor a /system/bin for its file observer to watch; the reader thread is already started
		}
		try {
			assertTrue(waitFor(() -> {
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
					for (StackTraceElement frame : stack) {
						// startsWith also matches nested and anonymous classes, whose names add a
						// $ suffix, so their threads count too.
						if (frame.getClassName().startsWith(LogCatTracker.class.getName())) {
							return false;
						}
					}
				}
				return true;
			}));
		} finally {
			tracker.stop();
		}
	}
}
