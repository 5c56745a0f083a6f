// Replacement for the missing in-house library (org.renveno.data), written for this project.
package org.renveno.data;

import org.renveno.BaseException;

/**
 * Error in data handling.
 */
public class DataException extends BaseException
	{
	public DataException(String message)
		{
		super(message);
		}

	/**
	 * Error accessing a data file; the message is the cause's.
	 */
	public static class DataFileException extends DataException
		{
		public DataFileException(Exception cause)
			{
			super(Logger.getExceptionDesc(cause));
			initCause(cause);
			}
		}
	}
