// Replacement for the missing in-house library (org.renveno.imaging), written for this project.
package org.renveno.imaging;

import java.awt.Point;

import org.renveno.BaseException;

/**
 * A rectangular region of interest in image pixels; the maxima are exclusive. The undefined ROI
 * is (-1,-1,-1,-1).
 */
public class ROI
	{
	public int xmin = -1;
	public int ymin = -1;
	public int xmax = -1;
	public int ymax = -1;

	public ROI()
		{
		}

	public ROI(int xmin, int ymin, int xmax, int ymax)
		{
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
		}

	public ROI(Point upperLeft, Point lowerRight)
		{
		this(upperLeft.x, upperLeft.y, lowerRight.x, lowerRight.y);
		}

	/**
	 * True when the ROI has a positive size at non-negative coordinates.
	 */
	public boolean isDefined()
		{
		return xmin >= 0 && ymin >= 0 && xmax > xmin && ymax > ymin;
		}

	/**
	 * True when this ROI lies within container.
	 */
	public boolean isInside(ROI container)
		{
		return xmin >= container.xmin && ymin >= container.ymin && xmax <= container.xmax && ymax <= container.ymax;
		}

	public int getWidth()
		{
		return xmax - xmin;
		}

	public int getHeight()
		{
		return ymax - ymin;
		}

	public Point getUpperLeft()
		{
		return new Point(xmin, ymin);
		}

	public Point getLowerRight()
		{
		return new Point(xmax, ymax);
		}

	/**
	 * Clips this ROI to a defined container; a ROI left without area becomes undefined.
	 */
	public void limitSizeToContainer(ROI container)
		{
		if (!container.isDefined())
			return;
		xmin = Math.max(xmin, container.xmin);
		ymin = Math.max(ymin, container.ymin);
		xmax = Math.min(xmax, container.xmax);
		ymax = Math.min(ymax, container.ymax);
		if (!isDefined())
			xmin = ymin = xmax = ymax = -1;
		}

	@Override
	public String toString()
		{
		return xmin + "," + ymin + "," + xmax + "," + ymax;
		}

	/**
	 * Reads the toString form "xmin,ymin,xmax,ymax".
	 */
	public static ROI fromString(String text) throws BaseException
		{
		String[] tokens = text.split(",");
		try
			{
			if (tokens.length != 4)
				throw new NumberFormatException();
			return new ROI(Integer.parseInt(tokens[0].trim()), Integer.parseInt(tokens[1].trim()),
					Integer.parseInt(tokens[2].trim()), Integer.parseInt(tokens[3].trim()));
			}
		catch (NumberFormatException ex)
			{
			throw new BaseException("Invalid ROI: " + text + " (expected xmin,ymin,xmax,ymax)");
			}
		}

	@Override
	public boolean equals(Object obj)
		{
		if (!(obj instanceof ROI))
			return false;
		ROI r = (ROI) obj;
		return xmin == r.xmin && ymin == r.ymin && xmax == r.xmax && ymax == r.ymax;
		}

	@Override
	public int hashCode()
		{
		return ((xmin * 31 + ymin) * 31 + xmax) * 31 + ymax;
		}
	}
