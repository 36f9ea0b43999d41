/*
 * Background countdown that runs a callback once a set number of seconds pass with no recount;
 * recount restarts the wait, and cancel stops it without running the callback.
 */
package com.melvinor.utils;

import com.melvinor.common.Logger;

public class ShuffleManager extends Thread
{
	private Runnable mOnDone;
	private long mWaitTime;
	private long mStartTime;
	private boolean mCancelled;
	
	public ShuffleManager(int secondsToWait, Runnable onDone)
	{
		mWaitTime = secondsToWait*1000;
		mOnDone = onDone;
	}

	public void recount() 
	{
		Logger.l("recount");
		mStartTime = System.currentTimeMillis();
		
	}

	public void cancel() 
	{
		mCancelled = true;
	}
	
	@Override
    public void run() 
	{
		recount();
		// Checked once a second, so with 5 seconds onDone runs 5 to about 6 seconds after the last
		// recount, on this thread.
		while (!mCancelled && (System.currentTimeMillis() - mStartTime < mWaitTime) )
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}
		}
		
		if (!mCancelled && mOnDone != null)
		{
			mOnDone.run();
		}
	}
}
