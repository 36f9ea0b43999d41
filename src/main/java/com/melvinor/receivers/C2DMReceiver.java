/*
 * Handles C2DM push broadcasts. A registration result passes the new registration id to the app's
 * device updater, and a received message is dispatched by its numeric "messageType" extra.
 * Pop-out, test and test-cancel messages are each sent to PopsEventService under a matching
 * action, with the whole extras bundle as "data", so the service does the actual work. Intents
 * with any other action are ignored.
 */
package com.melvinor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melvinor.PopsApp;
import com.melvinor.PopsEventService;
import com.melvinor.api.messages.C2DMConstants;
import com.melvinor.common.Logger;

public class C2DMReceiver extends BroadcastReceiver implements C2DMConstants {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleMessage(context, intent);
		}
	}

	/**
	 * The checks run in order: an "error" extra takes precedence over "unregistered", and the
	 * registration id is sent only when neither is present.
	 */
	private void handleRegistration(Context context, Intent intent) {
		String registration = intent.getStringExtra("registration_id");
		Logger.l("handleRegistration: " + registration);
		if (intent.getStringExtra("error") != null) {
			Logger.l("handleRegistration:error");
		} else if (intent.getStringExtra("unregistered") != null) {
			Logger.l("handleRegistration:unregistered");
		} else if (registration != null) {
			Logger.l("handleRegistration:registration " + registration);
			sendRegistrationCode(context, registration);
		}
	}

	private void handleMessage(Context context, Intent intent) {
		Logger.l("C2DM message");
		try {
			Bundle msgBundle = intent.getExtras();
			if (msgBundle != null) {
				// messageType arrives as a string. A missing or non-numeric value throws
				// NumberFormatException, which the catch below logs, so the broadcast is dropped.
				int messageType = Integer.parseInt(msgBundle
						.getString("messageType"));

				switch (messageType) {
				case MESSAGE_TYPE_POPOUT:
					Logger.l("got message");
					handlePopOutMessage(context, msgBundle);
					break;
				case MESSAGE_TYPE_POPOUT_STATUS:
					Logger.l("got pop-out status change");
					handlePopOutStatusChange(context, msgBundle);
					break;
				case MESSAGE_TYPE_TEST:
					Logger.l("got test request");
					handleTestRequest(context, msgBundle);
					break;
				case MESSAGE_TYPE_TEST_CANCEL:
					Logger.l("got test cancel request");
					handleTestCancelRequest(context, msgBundle);
					break;
				default:
					Logger.l("message not handled. messageType: " + messageType);
				}
			}
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * Starts PopsEventService for the pop-out change; the service reads the original bundle from
	 * "data".
	 */
	private void handlePopOutMessage(Context context, Bundle msgBundle) {
		Intent intent = new Intent(context, PopsEventService.class);
		intent.putExtra("action",
				PopsEventService.ACTION_POPOUT_CHANGE);
		intent.putExtra("data", msgBundle);
		context.startService(intent);
	}

	/**
	 * Reads state, sender and popId from the bundle; a non-numeric popId is caught and logged
	 * here.
	 */
	private void handlePopOutStatusChange(Context context, Bundle msgBundle) {
		try {
			int state = msgBundle.getInt("state");
			String popSender = msgBundle.getString("sender");
			int popId = Integer.parseInt(msgBundle.getString("popId"));
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	private void handleTestRequest(Context context, Bundle msgBundle) {
		Intent intent = new Intent(context, PopsEventService.class);
		intent.putExtra("action",
				PopsEventService.ACTION_TEST_REQUEST);
		intent.putExtra("data", msgBundle);
		context.startService(intent);
	}

	private void handleTestCancelRequest(Context context, Bundle msgBundle) {
		Intent intent = new Intent(context, PopsEventService.class);
		intent.putExtra("action",
				PopsEventService.ACTION_TEST_CANCEL_REQUEST);
		intent.putExtra("data", msgBundle);
		context.startService(intent);
	}

	/**
	 * Hands the id to the device updater owned by the PopsApp instance.
	 */
	private void sendRegistrationCode(Context context, String registration) {
		PopsApp.getInstance(context).getDeviceUpdater().updateDevice(registration);
	}

}
