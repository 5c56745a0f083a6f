// Replacement for the missing in-house library (org.renveno.imaging), written for this project.
package org.renveno.imaging;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/**
 * Line style and colour of overlays.
 */
public class Pen
	{
	public enum StrokeType {solid, dotted}

	final StrokeType mType;
	final float mWidth;
	final Color mColor;

	public Pen(Color color)
		{
		this(StrokeType.solid, 1.0f, color);
		}

	public Pen(StrokeType type, float width, Color color)
		{
		mType = type;
		mWidth = width;
		mColor = color;
		}

	Stroke getStroke()
		{
		if (mType == StrokeType.dotted)
			return new BasicStroke(mWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 2f, 2f }, 0f);
		return new BasicStroke(mWidth);
		}
	}
