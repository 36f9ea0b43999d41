package com.melvinor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.melvinor.app.R;
import com.melvinor.ui.android.PopMessageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

/** Jobs 11-15: a message arrives the way Android hands it over and ends in a pop on screen. */
public class MessageJobsTest extends PopsTestBase {

	@Test
	public void smsShowsPop() throws Exception {
		startApp(); com.melvinor.common.Logger.setEnabled(true); org.robolectric.shadows.ShadowLog.stream = System.out;
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { smsDeliverPdu("+15551234567", "Are you coming tonight?") })
				.putExtra("format", "3gpp"));
		runEventService();
		Activity pop = shownPop();
		assertTrue(pop instanceof PopMessageActivity);
		assertEquals("+15551234567", text(pop, R.id.name));
		assertEquals("Are you coming tonight?", text(pop, R.id.message));
	}

	/** PopsApp.onCreate runs init two seconds after start. */
	protected void startApp() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(app.isInitialized());
	}

	/** Runs the PopsEventService starts that are waiting, as Android would. */
	protected void runEventService() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			if (PopsEventService.class.getName().equals(service.getComponent().getClassName())) {
				Robolectric.buildService(PopsEventService.class, service).create().startCommand(0, 1);
			}
		}
	}

	/** Waits for the queue to start a pop activity and builds it. */
	protected Activity shownPop() throws Exception {
		assertTrue("no pop started", waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
		Intent next = shadowOf(app).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A 3GPP SMS-DELIVER PDU (no SMSC, GSM 7-bit text, time stamp now in UTC). */
	protected static byte[] smsDeliverPdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		out.write(0);
		out.write(0x04);
		out.write(digits.length());
		out.write(from.startsWith("+") ? 0x91 : 0x81);
		for (int i = 0; i < digits.length(); i += 2) {
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			out.write(high << 4 | (digits.charAt(i) - '0'));
		}
		out.write(0);
		out.write(0);
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		for (int v : new int[] { c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0 }) {
			out.write((v % 10) << 4 | v / 10);
		}
		out.write(text.length());
		int bits = 0, acc = 0;
		for (char ch : text.toCharArray()) {
			acc |= (ch & 0x7F) << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) {
				out.write(acc & 0xFF);
			}
		}
		if (bits > 0) {
			out.write(acc & 0xFF);
		}
		return out.toByteArray();
	}
}
