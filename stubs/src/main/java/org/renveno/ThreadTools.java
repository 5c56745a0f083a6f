// Replacement for the missing in-house library (org.renveno), written for this project.
package org.renveno;

/**
 * Thread helpers.
 */
public class ThreadTools
	{
	/**
	 * Sleeps ms milliseconds; an interruption is kept on the thread and thrown.
	 */
	public static void sleep(int ms) throws ThreadInterruptedException
		{
		try
			{
			Thread.sleep(ms);
			}
		catch (InterruptedException ex)
			{
			Thread.currentThread().interrupt();
			throw new ThreadInterruptedException();
			}
		}
	}
