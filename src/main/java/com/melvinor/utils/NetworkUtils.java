package com.melvinor.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.melvinor.common.Logger;

public class NetworkUtils {

	/** Same check as PopsApp.initServices: a SIM is there when its state is READY; errors count as true. */
	public static boolean hasSIM(Context context) {
		// Starting at true means a thrown error, a missing TelephonyManager included, counts as
		// having a SIM. Every state other than READY counts as none.
		boolean hasSim = true;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			hasSim = TelephonyManager.SIM_STATE_READY == tm.getSimState();
		} catch (Exception e) {
			Logger.l(e);
		}
		return hasSim;
	}
}
