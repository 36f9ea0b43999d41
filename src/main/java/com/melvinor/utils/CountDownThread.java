/*
 * Runs a callback on its own thread once the wait has passed since the last recount. Calling
 * recount restarts the wait, and calling cancel stops it without a callback.
 */
package com.melvinor.utils;

import com.melvinor.common.Logger;

public class CountDownThread extends Thread {

	private long mWaitTime;
	private volatile boolean mCancelled;
	private Runnable mOnDone;
	private volatile long mStartTime;

	public CountDownThread(int seconds, Runnable onDone) {
		mWaitTime = seconds * 1000;
		mOnDone = onDone;
	}

	public void recount() {
		Logger.l("recount");
		mStartTime = System.currentTimeMillis();
	}

	public void cancel() {
		mCancelled = true;
	}

	@Override
	public void run() {
		recount();

		while (!mCancelled && System.currentTimeMillis() - mStartTime < mWaitTime) {
			try {
				// Polls once a second, so completion and cancellation can take effect up to a
				// second late.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}

		if (!mCancelled && mOnDone != null) {
			mOnDone.run();
		}
	}
}
