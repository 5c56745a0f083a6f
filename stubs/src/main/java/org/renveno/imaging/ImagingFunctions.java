// Replacement for the missing in-house library (org.renveno.imaging), written for this project.
package org.renveno.imaging;

import java.awt.image.DataBufferByte;

/**
 * Computations on raw image buffers.
 */
public class ImagingFunctions
	{
	/**
	 * For each row of roi in an 8-bit image of the given width, the sum of its pixels goes into
	 * out[row - roi.ymin].
	 */
	public static void sumImageHorizontally(DataBufferByte buffer, int width, ROI roi, double[] out)
		{
		byte[] data = buffer.getData();
		for (int y = roi.ymin; y < roi.ymax; y++)
			{
			double sum = 0;
			for (int x = roi.xmin; x < roi.xmax; x++)
				sum += data[y * width + x] & 0xff;
			out[y - roi.ymin] = sum;
			}
		}
	}
