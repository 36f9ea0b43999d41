package com.melvinor.common;

/**
 * Thread with a cancel flag that run() loops poll; cancel() only sets the flag.
 */
public class CancelableThread extends Thread {
	/**
	 * volatile so run() on this thread sees a cancel() made from another thread.
	 */
	protected volatile boolean mCancelled;

	public void cancel() {
		mCancelled = true;
	}

	public boolean isCancelled() {
		return mCancelled;
	}
}
