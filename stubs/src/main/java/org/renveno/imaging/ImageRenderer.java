// Replacement for the missing in-house library (org.renveno.imaging), written for this project.
package org.renveno.imaging;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * Draws the image scaled to fit and centred, then its overlays; without an image it shows the
 * viewer's text.
 */
public class ImageRenderer extends JComponent
	{
	volatile BufferedImage mImage = null;
	String mText = null;
	final List<ImageOverlay> mOverlays = new CopyOnWriteArrayList<ImageOverlay>();

	ImageRenderer()
		{
		setOpaque(true);
		setBackground(Color.darkGray);
		setForeground(Color.lightGray);
		}

	/**
	 * Removes the overlays except the movable ones (the ROI frame the user drags).
	 */
	public void clearOverlays()
		{
		mOverlays.removeIf(ov -> !ov.mMovable);
		}

	/**
	 * Display pixels per image pixel (1 without an image).
	 */
	double getScale()
		{
		BufferedImage image = mImage;
		if (image == null)
			return 1.0;
		return Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
		}

	/**
	 * Upper-left corner of the drawn image.
	 */
	private Point getOrigin(double scale)
		{
		BufferedImage image = mImage;
		if (image == null)
			return new Point(0, 0);
		return new Point((int) ((getWidth() - image.getWidth() * scale) / 2), (int) ((getHeight() - image.getHeight() * scale) / 2));
		}

	Point toDisplay(Point p)
		{
		double scale = getScale();
		Point o = getOrigin(scale);
		return new Point(o.x + (int) Math.round(p.x * scale), o.y + (int) Math.round(p.y * scale));
		}

	Point toImage(Point p)
		{
		double scale = getScale();
		Point o = getOrigin(scale);
		return new Point((int) Math.round((p.x - o.x) / scale), (int) Math.round((p.y - o.y) / scale));
		}

	@Override
	protected void paintComponent(Graphics graphics)
		{
		Graphics2D g = (Graphics2D) graphics;
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		BufferedImage image = mImage;
		if (image == null)
			{
			if (mText != null)
				{
				g.setColor(getForeground());
				g.drawString(mText, (getWidth() - g.getFontMetrics().stringWidth(mText)) / 2, getHeight() / 2);
				}
			return;
			}
		double scale = getScale();
		Point o = getOrigin(scale);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, o.x, o.y, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), null);
		for (ImageOverlay ov : mOverlays)
			ov.draw(g, this);
		}
	}
