// Replacement for the missing in-house library (org.renveno), written for this project.
package org.renveno;

/**
 * An object that holds resources until it is disposed.
 */
public interface Disposable
	{
	void dispose();
	}
