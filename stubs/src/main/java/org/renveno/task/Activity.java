// Replacement for the missing in-house library (org.renveno.task), written for this project.
package org.renveno.task;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.data.Logger;

/**
 * A background job: run() executes on its own thread, one run at a time.
 */
public abstract class Activity
	{
	private volatile Thread mThread = null;
	private volatile long mStart = 0;
	private volatile long mEnd = 0;

	public abstract Object run() throws BaseException;

	/**
	 * Starts run() on a thread of that name; with wait, returns when it ends.
	 */
	public synchronized void start(String name, boolean wait) throws BaseException
		{
		if (isRunning())
			throw new BaseException(name + " is already running");
		mStart = System.currentTimeMillis();
		mEnd = 0;
		mThread = new Thread(() ->
			{
			try
				{
				run();
				}
			catch (Exception ex)
				{
				Logger.trace(this, name + ": " + ex.getMessage());
				}
			mEnd = System.currentTimeMillis();
			}, name);
		mThread.setDaemon(true);
		mThread.start();
		if (wait)
			{
			try
				{
				mThread.join();
				}
			catch (InterruptedException ex)
				{
				throw new ThreadInterruptedException();
				}
			}
		}

	public boolean isRunning()
		{
		Thread thread = mThread;
		return thread != null && thread.isAlive();
		}

	/**
	 * Milliseconds taken by the current or last run.
	 */
	public long getExecutionTime()
		{
		if (mStart == 0)
			return 0;
		return (mEnd == 0 ? System.currentTimeMillis() : mEnd) - mStart;
		}
	}
