// Replacement for the missing in-house library (org.renveno.imaging), written for this project.
package org.renveno.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import org.renveno.BaseException;

/**
 * Image conversions.
 */
public class ImagingTools
	{
	/**
	 * The part of image inside roi as an 8-bit gray image (luma 0.299 R + 0.587 G + 0.114 B).
	 */
	public static BufferedImage copyToGrayscale(BufferedImage image, ROI roi) throws BaseException
		{
		if (!roi.isDefined() || !roi.isInside(new ROI(0, 0, image.getWidth(), image.getHeight())))
			throw new BaseException("ROI " + roi + " is not inside the image");
		BufferedImage gray = new BufferedImage(roi.getWidth(), roi.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster raster = gray.getRaster();
		for (int y = 0; y < roi.getHeight(); y++)
			for (int x = 0; x < roi.getWidth(); x++)
				{
				int rgb = image.getRGB(roi.xmin + x, roi.ymin + y);
				int luma = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
				raster.setSample(x, y, 0, luma);
				}
		return gray;
		}
	}
