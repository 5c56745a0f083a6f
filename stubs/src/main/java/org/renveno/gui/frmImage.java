// Replacement for the missing in-house library (org.renveno.gui), written for this project.
package org.renveno.gui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * A frame showing one image file at its own size, scrollable.
 */
public class frmImage extends JFrame
	{
	private final JLabel mImage = new JLabel();

	public frmImage()
		{
		getContentPane().add(new JScrollPane(mImage));
		}

	/**
	 * Reads the image (any ImageIO format) and shows it; the title becomes the file name.
	 */
	public void openFile(String filename) throws IOException
		{
		BufferedImage img = ImageIO.read(new File(filename));
		if (img == null)
			throw new IOException("Unsupported image file: " + filename);
		mImage.setIcon(new ImageIcon(img));
		setTitle(filename);
		}
	}
