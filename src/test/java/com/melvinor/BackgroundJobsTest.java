package com.melvinor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;

import com.melvinor.common.Logger;
import com.melvinor.common.Pref;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class BackgroundJobsTest extends PopsTestBase {

	@Test
	public void scratch() throws Exception {
		System.out.println("now=" + System.currentTimeMillis() + " real? " + new java.util.Date());
		shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
		Logger.setEnabled(true); Logger.setSeverity(10); org.robolectric.shadows.ShadowLog.stream = System.out;
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		
		System.out.println("init=" + app.isInitialized() + " now=" + System.currentTimeMillis());
		waitFor(() -> Pref.getPrefString("user_id_new") != null);
		Thread.sleep(3000);
		waitFor(() -> false == true && false);
		System.out.println("uid=" + Pref.getPrefString("user_id_new") + " reg=" + Pref.getPrefBoolean("is_registered"));
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) System.out.println("service: " + i + " " + i.getExtras());
	}
}
