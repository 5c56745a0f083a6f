// Replacement for the missing in-house library (org.renveno), written for this project.
package org.renveno;

/**
 * Base of the checked exceptions of the framework.
 */
public class BaseException extends Exception
	{
	public BaseException(String message)
		{
		super(message);
		}
	public BaseException(String message, Exception cause)
		{
		super(message, cause);
		}
	}
