// Replacement for the missing in-house library (org.renveno), written for this project.
package org.renveno;

/**
 * Thrown when a thread is interrupted while it waits.
 */
public class ThreadInterruptedException extends BaseException
	{
	public ThreadInterruptedException()
		{
		super("Thread interrupted");
		}
	}
