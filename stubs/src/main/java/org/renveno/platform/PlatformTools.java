// Replacement for the missing in-house library (org.renveno.platform), written for this project.
package org.renveno.platform;

/**
 * Operating-system setup to run before the Swing application starts.
 */
public class PlatformTools
	{
	/**
	 * On macOS, puts menus in the screen menu bar and names the application after the class;
	 * elsewhere nothing is needed.
	 */
	public static void setPlatformSpecifics(Class<?> appClass)
		{
		if (System.getProperty("os.name", "").toLowerCase().startsWith("mac"))
			{
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("apple.awt.application.name", appClass.getSimpleName());
			}
		}
	}
