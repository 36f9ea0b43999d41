/*
 * Shows a stored test pop again: the JSON in the "test_pop" preference is copied into "promo_pop",
 * and PopsApp is asked to show it.
 */
package com.melvinor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melvinor.PopsApp;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;

import org.json.JSONObject;

public class ReShowTestReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String testPop = Pref.getPrefString("test_pop");
			Logger.l("ReShowTestReceiver: testPop: " + testPop);
			if (!TextUtils.isEmpty(testPop)) {
				// Parsing first means malformed JSON throws and is logged, and "promo_pop" is left
				// unchanged.
				JSONObject popOutJson = new JSONObject(testPop);
				// inject pop
				Pref.setPrefString("promo_pop", popOutJson.toString());
				// show pop
				PopsApp pops = (PopsApp) context.getApplicationContext();
				pops.triggerPromoPop(true);
			}
		} catch (Exception e) {
			Logger.l(e);
		}
	}

}
