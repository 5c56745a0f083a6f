// Replacement for the missing in-house library (org.renveno.imaging), written for this project.
package org.renveno.imaging;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;

/**
 * A shape drawn over the image. Its points are in image coordinates; the renderer converts them
 * when drawing.
 */
public abstract class ImageOverlay
	{
	int[] mX;
	int[] mY;
	final Pen mPen;
	private Color mColor;
	private boolean mSolid = false;
	/** Set by OverlayManager.setMovable */
	boolean mMovable = false;

	ImageOverlay(int[] x, int[] y, Pen pen)
		{
		mX = x;
		mY = y;
		mPen = pen;
		mColor = pen.mColor;
		}

	/**
	 * Colour of this overlay only (the pen may be shared).
	 */
	public void setColor(Color color)
		{
		mColor = color;
		}

	/**
	 * A solid overlay can be grabbed anywhere inside its bounds, otherwise only near its edges.
	 */
	public void setSolid(boolean solid)
		{
		mSolid = solid;
		}

	/**
	 * The bounding rectangle.
	 */
	public ROI getROI()
		{
		ROI r = new ROI(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
		for (int i = 0; i < mX.length; i++)
			{
			r.xmin = Math.min(r.xmin, mX[i]);
			r.ymin = Math.min(r.ymin, mY[i]);
			r.xmax = Math.max(r.xmax, mX[i]);
			r.ymax = Math.max(r.ymax, mY[i]);
			}
		return r;
		}

	void move(int dx, int dy)
		{
		for (int i = 0; i < mX.length; i++)
			{
			mX[i] += dx;
			mY[i] += dy;
			}
		}

	boolean hit(Point p, int tolerance)
		{
		ROI r = getROI();
		boolean near = p.x >= r.xmin - tolerance && p.x <= r.xmax + tolerance && p.y >= r.ymin - tolerance && p.y <= r.ymax + tolerance;
		if (mSolid || !near)
			return near;
		return p.x <= r.xmin + tolerance || p.x >= r.xmax - tolerance || p.y <= r.ymin + tolerance || p.y >= r.ymax - tolerance;
		}

	void draw(Graphics2D g, ImageRenderer renderer)
		{
		int[] x = new int[mX.length];
		int[] y = new int[mY.length];
		for (int i = 0; i < x.length; i++)
			{
			Point p = renderer.toDisplay(new Point(mX[i], mY[i]));
			x[i] = p.x;
			y[i] = p.y;
			}
		g.setColor(mColor);
		g.setStroke(mPen.getStroke());
		paint(g, x, y, renderer.getScale());
		}

	/**
	 * Draws the shape at the given display points.
	 */
	abstract void paint(Graphics2D g, int[] x, int[] y, double scale);

	public static class Rectangle extends ImageOverlay
		{
		public Rectangle(Point p1, Point p2, Pen pen)
			{
			super(new int[] { p1.x, p2.x }, new int[] { p1.y, p2.y }, pen);
			}

		/**
		 * A template for OverlayManager.startMouseSelection.
		 */
		public Rectangle(Pen pen)
			{
			super(new int[2], new int[2], pen);
			}

		@Override
		void paint(Graphics2D g, int[] x, int[] y, double scale)
			{
			g.drawRect(Math.min(x[0], x[1]), Math.min(y[0], y[1]), Math.abs(x[1] - x[0]), Math.abs(y[1] - y[0]));
			}
		}

	public static class Line extends ImageOverlay
		{
		public Line(Point p1, Point p2, Pen pen)
			{
			super(new int[] { p1.x, p2.x }, new int[] { p1.y, p2.y }, pen);
			}

		@Override
		void paint(Graphics2D g, int[] x, int[] y, double scale)
			{
			g.drawLine(x[0], y[0], x[1], y[1]);
			}
		}

	public static class Polyline extends ImageOverlay
		{
		public Polyline(int[] x, int[] y, Pen pen)
			{
			super(x.clone(), y.clone(), pen);
			}

		@Override
		void paint(Graphics2D g, int[] x, int[] y, double scale)
			{
			g.drawPolyline(x, y, x.length);
			}
		}

	/**
	 * Text whose baseline starts at the point; the font scales with the image.
	 */
	public static class Text extends ImageOverlay
		{
		private final String mText;
		private final Font mFont;

		public Text(String text, Font font, Point position, Pen pen)
			{
			super(new int[] { position.x }, new int[] { position.y }, pen);
			mText = text;
			mFont = font;
			}

		@Override
		void paint(Graphics2D g, int[] x, int[] y, double scale)
			{
			g.setFont(mFont.deriveFont((float) (mFont.getSize2D() * scale)));
			g.drawString(mText, x[0], y[0]);
			}
		}
	}
