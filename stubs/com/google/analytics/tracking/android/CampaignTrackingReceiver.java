// Stand-in for the Google Analytics campaign (install referrer) receiver: takes the intent and does nothing.
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

	/**
	 * Empty here; the Analytics receiver stores the install referrer.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
