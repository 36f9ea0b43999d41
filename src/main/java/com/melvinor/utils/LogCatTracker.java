package com.melvinor.utils;

import android.content.Context;
import android.os.FileObserver;

import com.melvinor.common.Logger;

import java.io.DataInputStream;
import java.util.ArrayList;

/**
 * Runs logcat in a child process and passes each line to the listeners in order until one reports
 * it handled.
 */
public class LogCatTracker 
{
	private static final String PATH = "/system/bin/logcat";
	private ArrayList<LogCatTrackerListener> mListeners = new ArrayList<LogCatTrackerListener>();
	private volatile boolean mDone;
	private FileObserver mFileObserver;
	private volatile Process mLogCatProcess;
	
	public interface LogCatTrackerListener
	{
		public boolean onLogCatLine(String line);
	}
	
	public LogCatTracker(Context context)
	{
	}
	
	public void start()
	{
		Logger.l("Start LogCatTracker");
		mDone = false;
        Thread thread = new Thread(new Runnable() {
        	@Override
        	public void run() 
        	{
        	      try 
        	      {
        	    	  DataInputStream reader = open();
					  // no logcat process: nothing to read
					  if (reader == null)
					  {
						  return;
					  }
					  while (!mDone) 
			          {
						   String line = read(reader);
				           if (line != null)
				           {
				        	   parseLine(line);
				           }
					  }
					  reader.close();
        	      } 
        	      catch (Exception e) 
        	      {
        	    	  Logger.l(e);
        	      }
        	}
		});
    	thread.start();
    	
    	// Events on the logcat binary wake a reader blocked in read().
    	mFileObserver = new FileObserver(PATH)
    	{
    	      @Override
    	      public void onEvent(int event, String path) 
    	      {
    	    	  onLogCatEvent();
    	      }
    	};
    	// wake up the waiting reader on events of the logcat binary
    	mFileObserver.startWatching();
	}
	
	public void stop()
	{
		Logger.l("Stop LogCatTracker");
		mFileObserver.stopWatching();
		mDone = true;
		// wake a reader waiting for more log output, so it sees the stop
		onLogCatEvent();
		if (mLogCatProcess != null)
		{
			mLogCatProcess.destroy();
			mLogCatProcess = null;
		}
	}

	public void addListener(LogCatTrackerListener listener) {
		Logger.l(5,  "LogCatTracker addListener: " + listener.getClass().getName());
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}


	public void removeListener(LogCatTrackerListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}
	
	private DataInputStream open()
	{
		DataInputStream dataInputStream = null;
		try
		{
			Runtime runtime = Runtime.getRuntime();
			// Clears the existing log first so only new lines are delivered.
			Process proc = runtime.exec(new String[] {"logcat", "-c"});
			proc.waitFor();

			Process logCat = runtime.exec(new String[] {"logcat" });
			mLogCatProcess = logCat;
			// a stop that came before the process was stored could not end it, so it ends here
			if (mDone)
			{
				logCat.destroy();
			}
			dataInputStream = new DataInputStream(logCat.getInputStream());
		}
		catch (Exception e)
		{
			Logger.l(e);
		}
		return dataInputStream;
	}
	
	private String read(DataInputStream reader)
	{
		String line = null;
		try
		{
			line = reader.readLine();
			// After end of stream the reader waits for a notify; the line is never read again, so
			// the method returns null once woken. The monitor is held only while waiting, so a
			// blocked readLine does not stall the file observer's callback.
			synchronized (this)
			{
				while (!mDone && line == null)
				{
					wait();
				}
			}
		}
		catch (Exception e)
		{
			Logger.l(e);
		}
		return line;
	}

	private synchronized void onLogCatEvent() 
	{
		try
		{
			Logger.l(5,  "Notify on line LogCat event - wakeup");
			notifyAll();
		}
		catch (Exception e)
		{
			Logger.l(e);
		}
	}
	
	/**
	 * Lines containing "pops" are dropped, likely so this app's own logging is not fed back to the
	 * listeners.
	 */
	private void parseLine(String line)
	{
		// skip lines mentioning pops
		if (line.contains("pops"))
		{
			return;
		}
		synchronized (mListeners)
		{
			for (int i = 0; i < mListeners.size(); i++)
			{
				boolean handled = mListeners.get(i).onLogCatLine(line);
				if (handled)
				{
					break;
				}
			}
		}
	}
}
