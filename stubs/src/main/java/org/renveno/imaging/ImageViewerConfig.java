// Replacement for the missing in-house library (org.renveno.imaging), written for this project.
package org.renveno.imaging;

/**
 * Image source settings (serialised with the controller configuration).
 */
public class ImageViewerConfig
	{
	/** ImageSource.DISABLED_SOURCE_TYPE or ImageSource.FILE_SOURCE_TYPE */
	public String source_type = ImageSource.DISABLED_SOURCE_TYPE;
	/** Image format and file extension */
	public String type = "png";
	/** Grab period in ms */
	public int interval = 1000;
	}
