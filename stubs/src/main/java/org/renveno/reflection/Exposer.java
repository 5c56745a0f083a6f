// Replacement for the missing in-house library (org.renveno.reflection), written for this project.
package org.renveno.reflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations that tune how methods are exposed to remote clients.
 */
public class Exposer
	{
	/**
	 * Maximum length of an int[] on transports with fixed-size arrays.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface ArrayMaxSize
		{
		int size();
		}
	}
