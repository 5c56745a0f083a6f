// Replacement for the missing in-house library (org.renveno.gui), written for this project.
package org.renveno.gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * A coloured round light followed by a text.
 */
public class IndicatorLight extends JComponent
	{
	/**
	 * Light colours; None is the light switched off.
	 */
	public enum Color {Red, Yellow, Green, None}

	private Color mColor = Color.None;
	private String mText = "";

	public void setColor(Color color)
		{
		mColor = color;
		repaint();
		}

	public void setText(String text)
		{
		mText = (text == null) ? "" : text;
		revalidate();
		repaint();
		}

	@Override
	public Dimension getPreferredSize()
		{
		Insets in = getInsets();
		FontMetrics fm = getFontMetrics(getFont());
		int h = fm.getHeight() + 4;
		return new Dimension(in.left + in.right + h + 6 + fm.stringWidth(mText), in.top + in.bottom + h);
		}

	@Override
	protected void paintComponent(Graphics g)
		{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Insets in = getInsets();
		FontMetrics fm = g2.getFontMetrics(getFont());
		int h = getHeight() - in.top - in.bottom;
		int d = Math.min(h - 2, fm.getHeight() + 2);
		int y = in.top + (h - d) / 2;
		java.awt.Color c = switch (mColor)
			{
			case Red -> java.awt.Color.RED;
			case Yellow -> java.awt.Color.YELLOW;
			case Green -> java.awt.Color.GREEN;
			default -> java.awt.Color.LIGHT_GRAY;
			};
		g2.setColor(c);
		g2.fillOval(in.left + 2, y, d, d);
		g2.setColor(java.awt.Color.DARK_GRAY);
		g2.drawOval(in.left + 2, y, d, d);
		g2.setFont(getFont());
		g2.setColor(getForeground());
		g2.drawString(mText, in.left + d + 8, in.top + (h - fm.getHeight()) / 2 + fm.getAscent());
		g2.dispose();
		}
	}
