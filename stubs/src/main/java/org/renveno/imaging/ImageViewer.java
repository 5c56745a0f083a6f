// Replacement for the missing in-house library (org.renveno.imaging), written for this project.
package org.renveno.imaging;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.renveno.BaseException;
import org.renveno.ThreadTools;
import org.renveno.data.Logger;

/**
 * Shows the images of an ImageSource, grabbed every interval ms on a timer thread, with overlays
 * in image coordinates.
 */
public class ImageViewer extends JPanel
	{
	public interface ImageViewerListener
		{
		/** Called on the grab thread for each image; null when grabbing failed. */
		void onNewImage(Object origin, BufferedImage image);

		void onRendererResized(Object origin, Dimension size);
		}

	private final ImageRenderer mRenderer = new ImageRenderer();
	private ImageSource mSource = new ImageSource(ImageSource.DISABLED_SOURCE_TYPE, null);
	private ImageViewerConfig mConfig = new ImageViewerConfig();
	private Timer mTimer = null;
	private volatile ImageViewerListener mListener = null;
	private OverlayManager mOverlayManager = null;
	private Logger mLogger = null;
	private boolean mGrabError = false;

	public ImageViewer()
		{
		super(new BorderLayout());
		add(mRenderer, BorderLayout.CENTER);
		mRenderer.addComponentListener(new ComponentAdapter()
			{
			@Override
			public void componentResized(ComponentEvent e)
				{
				ImageViewerListener listener = mListener;
				if (listener != null)
					listener.onRendererResized(ImageViewer.this, mRenderer.getSize());
				}
			});
		}

	/**
	 * Sets up the source and restarts the grab timer (none for a disabled source).
	 */
	public void configure(ImageViewerConfig config, String imagePath, Logger logger) throws BaseException
		{
		dispose();
		if (!ImageSource.DISABLED_SOURCE_TYPE.equals(config.source_type) && !ImageSource.FILE_SOURCE_TYPE.equals(config.source_type))
			throw new BaseException("Unknown image source type: " + config.source_type);
		mSource = new ImageSource(config.source_type, imagePath + File.separator + "crystal." + config.type);
		mConfig = config;
		mLogger = logger;
		if (mSource.isDisabled())
			return;
		mTimer = new Timer("Image grabber", true);
		mTimer.schedule(new TimerTask()
			{
			@Override
			public void run()
				{
				grab();
				}
			}, 0, config.interval);
		}

	private void grab()
		{
		BufferedImage image = null;
		try
			{
			image = mSource.grab();
			mGrabError = false;
			}
		catch (BaseException ex)
			{
			// Logged once per run of failures
			if (!mGrabError && mLogger != null)
				mLogger.append("ImageViewer", ex.getMessage(), Level.WARNING);
			mGrabError = true;
			}
		mRenderer.mImage = image;
		mRenderer.repaint();
		ImageViewerListener listener = mListener;
		if (listener != null)
			listener.onNewImage(this, image);
		}

	/**
	 * Stops the grab timer.
	 */
	public void dispose()
		{
		if (mTimer != null)
			mTimer.cancel();
		mTimer = null;
		}

	public ImageSource getSource()
		{
		return mSource;
		}

	public boolean isDisabled()
		{
		return mSource.isDisabled();
		}

	/**
	 * True when the source grabs on its own timer (the File source).
	 */
	public boolean isTimerUpdated()
		{
		return !mSource.isDisabled();
		}

	/**
	 * The image format (file extension) of the source.
	 */
	public String getImageType()
		{
		return mConfig.type;
		}

	public void setListener(ImageViewerListener listener)
		{
		mListener = listener;
		}

	/**
	 * Placeholder text shown while there is no image.
	 */
	public void setText(String text)
		{
		mRenderer.mText = text;
		mRenderer.repaint();
		}

	public void setPopupMenu(JPopupMenu menu)
		{
		mRenderer.setComponentPopupMenu(menu);
		}

	public void setOverlayManager(OverlayManager manager)
		{
		if (mOverlayManager != null)
			mOverlayManager.detach();
		mOverlayManager = manager;
		manager.attach(mRenderer);
		}

	public OverlayManager getOverlayManager()
		{
		return mOverlayManager;
		}

	public ImageRenderer getRenderer()
		{
		return mRenderer;
		}

	/**
	 * Blanks the image until the next grab.
	 */
	public void clear()
		{
		mRenderer.mImage = null;
		mRenderer.repaint();
		}

	public void refresh()
		{
		mRenderer.repaint();
		}

	/**
	 * The area overlays can cover: the whole image, in image coordinates (undefined without image).
	 */
	public ROI getCurrentOverlayBounds()
		{
		BufferedImage image = mRenderer.mImage;
		return image == null ? new ROI() : new ROI(0, 0, image.getWidth(), image.getHeight());
		}

	/**
	 * False: overlays are in image coordinates.
	 */
	public boolean isRenderingModeOverlaysFixed()
		{
		return false;
		}

	public Point convertImageCoordToDisplayCoord(Point p)
		{
		return mRenderer.toDisplay(p);
		}

	public Point convertDisplayCoordToImageCoord(Point p)
		{
		return mRenderer.toImage(p);
		}

	/**
	 * Writes the current image; the format is the file's extension.
	 */
	public void saveCurrentImage(String fileName) throws BaseException
		{
		BufferedImage image = mRenderer.mImage;
		if (image == null)
			throw new BaseException("No image");
		String format = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		if (image.getColorModel().hasAlpha() && !format.equals("png"))
			{
			// bmp and jpg writers take no alpha channel
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			rgb.createGraphics().drawImage(image, 0, 0, null);
			image = rgb;
			}
		File file = new File(fileName).getAbsoluteFile();
		file.getParentFile().mkdirs();
		try
			{
			if (!ImageIO.write(image, format, file))
				throw new BaseException("Unsupported image format: " + format);
			}
		catch (IOException ex)
			{
			throw new BaseException("Error saving image " + fileName, ex);
			}
		}

	/**
	 * Saves count successive current images, intervalMs apart, as folder/prefix<n>.format with n
	 * from 1 to count.
	 */
	public void saveAnimation(int count, int intervalMs, String folder, String prefix, String format) throws BaseException
		{
		for (int n = 1; n <= count; n++)
			{
			if (n > 1)
				ThreadTools.sleep(intervalMs);
			saveCurrentImage(folder + File.separator + prefix + n + "." + format);
			}
		}
	}
