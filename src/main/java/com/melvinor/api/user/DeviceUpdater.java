/*
 * Sends a changed push registration code to the server on a background thread, and retries failed
 * sends with growing delays. updateDevice compares the code with the "c2dm_code" preference,
 * cancels any running send and starts a SendRegisterC2DMCodeThread. That thread posts an
 * UpdateDevice request and, unless it was cancelled, either stores the code through onUpdateDone
 * or calls retryUpdate. retryUpdate keeps the code in mNotUpdatedCode and posts a delayed
 * updateDevice on mHandler. onNetworkDisconnect drops the thread and any pending retries, and
 * onNetworkConnect resends a kept code.
 */
package com.melvinor.api.user;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.melvinor.common.CancelableThread;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;

public class DeviceUpdater {

	private long mLastUpdateTryInterval;
	private String mNotUpdatedCode;
	private Handler mHandler;
	private Context mContext;
	private SendRegisterC2DMCodeThread mUpdateThread;
	
	public DeviceUpdater(Context context) {
		mContext = context;
		// A Handler made this way binds to the looper of the constructing thread, so the object
		// must be built on a thread with a looper, and delayed retries run on that thread.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
			}
		};
	}

	public void updateDevice (String code) {
		String oldCode = Pref.getPrefString ("c2dm_code");
		// A send happens when no code is stored or the new code differs; a null code throws here
		// whenever a code is already stored.
		if (TextUtils.isEmpty(oldCode) || (!code.equals(oldCode))) {

			// Cancel last operation
			if (mUpdateThread != null) {
				// Only one send runs at a time; the cancelled thread skips its save and its retry.
				mUpdateThread.cancel();
				mUpdateThread = null;
			}

			mUpdateThread =  new SendRegisterC2DMCodeThread (mContext, code);
			
			mUpdateThread.start();			
		} else 
			Logger.l ("c2dm code not changed");

	}

	/**
	 * Resends only when a failed code is still pending; mNotUpdatedCode is cleared only by
	 * onUpdateDone.
	 */
	public synchronized void onNetworkConnect() {
		// check if we need to notify pop and resend c2dm code
		if (!TextUtils.isEmpty(mNotUpdatedCode)) {
			updateDevice (mNotUpdatedCode);
		}

	}

	public synchronized void onNetworkDisconnect() {
		if (mUpdateThread != null) {
			mUpdateThread.cancel();
			mUpdateThread = null;
		}
		mHandler.removeCallbacksAndMessages (null);
		// After a reconnect, the next failure starts again from a 2000 ms delay.
		mLastUpdateTryInterval = 0;
	}

	private class SendRegisterC2DMCodeThread extends CancelableThread {

		private String mCode;
		private UpdateDevice mRequest;
		private Context mContext;

		public SendRegisterC2DMCodeThread (Context context, String code) {
			mContext = context;
			mCode = code;
		}

		public void cancel() {
			super.cancel();
			
			if (mRequest != null)
				mRequest.cancel();
		}

		public void run() {
			boolean updated = false;

			// check that we have user name
			String userName = Pref.getPrefString("user_name");
			if (TextUtils.isEmpty(userName)) {
				Logger.l("could not register C2DM code - no username");
			} else { 
				Logger.l("send c2dm registeration code");
				mRequest = new UpdateDevice(mContext, mCode);
				mRequest.call();
				updated = mRequest.getResult();
			}

			// A cancelled thread neither saves the code nor schedules a retry, so the newer send
			// owns the outcome.
			if (!isCancelled()) {
				if (updated) {
					Logger.l("device updated");
					onUpdateDone();	
					// Once saved, a later updateDevice with the same code only logs "not changed"
					// and sends nothing.
					Pref.setPrefString("c2dm_code", mCode);
				} else {
					Logger.l("could not send registertion method");
					retryUpdate (mCode);
				}
			}
		}
	}

	private synchronized void retryUpdate (String code) {
		// The delay doubles on each failure: 2000, 4000, 8000 ms and so on up to 2048000 ms, which
		// gives 11 scheduled retries; the next doubling, 4096000 ms, passes the one-hour limit and
		// gives up.
		if (0 == mLastUpdateTryInterval) mLastUpdateTryInterval = 2000;
		else mLastUpdateTryInterval *= 2;

		if (mLastUpdateTryInterval < 60 * 60 * 1000) {
			// Put in queue
			mNotUpdatedCode = code;		

			mHandler.postDelayed(new Runnable() {
				public void run() {
					// mNotUpdatedCode is read when the retry fires, so a code stored by a newer
					// failure replaces the one that was pending.
					updateDevice (mNotUpdatedCode);
				}
			}, mLastUpdateTryInterval);
		} else {
			// Gives up, and the next failed code starts again at 2000 ms.
			mLastUpdateTryInterval = 0;
		}
	}

	private synchronized void onUpdateDone() {
		// A retry queued for an earlier failure would send a null or stale code.
		mHandler.removeCallbacksAndMessages (null);
		mLastUpdateTryInterval = 0;
		mNotUpdatedCode = null;
	}
}
