// Replacement for the missing in-house library (org.renveno.imaging), written for this project.
package org.renveno.imaging;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.renveno.BaseException;

/**
 * Where the viewer's images come from. The "File" source stands in for the camera: it reads an image
 * file that an external imaging program keeps rewriting.
 */
public class ImageSource
	{
	public static final String DISABLED_SOURCE_TYPE = "Disabled";
	public static final String FILE_SOURCE_TYPE = "File";

	private final String mType;
	private final String mFileName;

	ImageSource(String type, String fileName)
		{
		mType = type;
		mFileName = fileName;
		}

	public boolean isDisabled()
		{
		return mType.equals(DISABLED_SOURCE_TYPE);
		}

	/**
	 * Reads the image file.
	 */
	BufferedImage grab() throws BaseException
		{
		try
			{
			BufferedImage image = ImageIO.read(new File(mFileName));
			if (image == null)
				throw new BaseException("Unreadable image file: " + mFileName);
			return image;
			}
		catch (IOException ex)
			{
			throw new BaseException("Cannot read image file: " + mFileName, ex);
			}
		}
	}
