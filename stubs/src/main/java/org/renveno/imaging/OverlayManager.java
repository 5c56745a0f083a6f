// Replacement for the missing in-house library (org.renveno.imaging), written for this project.
package org.renveno.imaging;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * Shows overlays on a viewer's renderer and handles the mouse: drawing a selection rectangle and
 * dragging movable overlays.
 */
public class OverlayManager
	{
	public static Pen PEN_MOVING_OVERLAY = new Pen(Pen.StrokeType.dotted, 1.0f, Color.yellow);

	public interface OverlayManagerListener
		{
		/** A selection started with startMouseSelection has been drawn. */
		void onOverlayManagerSelectionFinished(ImageOverlay overlay);

		/** A movable overlay has been dragged; false puts it back. */
		boolean onOverlayManagerMoveFinished(ImageOverlay overlay);
		}

	private final List<OverlayManagerListener> mListeners = new CopyOnWriteArrayList<OverlayManagerListener>();
	private ImageRenderer mRenderer = null;
	private ImageOverlay mSelection = null;
	private boolean mSelecting = false;
	private ImageOverlay mDragged = null;
	private int[] mDraggedX, mDraggedY;
	private Point mLast;

	final MouseAdapter mMouse = new MouseAdapter()
		{
		@Override
		public void mousePressed(MouseEvent e)
			{
			if (!SwingUtilities.isLeftMouseButton(e) || mRenderer.mImage == null)
				return;
			Point p = mRenderer.toImage(e.getPoint());
			if (mSelection != null)
				{
				mSelection.mX = new int[] { p.x, p.x };
				mSelection.mY = new int[] { p.y, p.y };
				mSelecting = true;
				mRenderer.mOverlays.add(mSelection);
				}
			else
				{
				int tolerance = (int) Math.ceil(4 / mRenderer.getScale());
				for (ImageOverlay ov : mRenderer.mOverlays)
					if (ov.mMovable && ov.hit(p, tolerance))
						{
						mDragged = ov;
						mDraggedX = ov.mX.clone();
						mDraggedY = ov.mY.clone();
						mLast = p;
						}
				}
			}

		@Override
		public void mouseDragged(MouseEvent e)
			{
			Point p = mRenderer.toImage(e.getPoint());
			if (mSelecting)
				{
				mSelection.mX[1] = p.x;
				mSelection.mY[1] = p.y;
				}
			else if (mDragged != null)
				{
				mDragged.move(p.x - mLast.x, p.y - mLast.y);
				mLast = p;
				}
			mRenderer.repaint();
			}

		@Override
		public void mouseReleased(MouseEvent e)
			{
			if (mSelecting)
				{
				ImageOverlay selection = mSelection;
				mSelecting = false;
				mSelection = null;
				mRenderer.mOverlays.remove(selection);
				for (OverlayManagerListener l : mListeners)
					l.onOverlayManagerSelectionFinished(selection);
				}
			else if (mDragged != null)
				{
				ImageOverlay ov = mDragged;
				mDragged = null;
				if (ov.mX[0] != mDraggedX[0] || ov.mY[0] != mDraggedY[0])
					{
					boolean accepted = true;
					for (OverlayManagerListener l : mListeners)
						accepted &= l.onOverlayManagerMoveFinished(ov);
					if (!accepted)
						{
						ov.mX = mDraggedX;
						ov.mY = mDraggedY;
						}
					}
				}
			mRenderer.repaint();
			}
		};

	/**
	 * Called by ImageViewer.setOverlayManager.
	 */
	void attach(ImageRenderer renderer)
		{
		mRenderer = renderer;
		renderer.addMouseListener(mMouse);
		renderer.addMouseMotionListener(mMouse);
		}

	void detach()
		{
		mRenderer.removeMouseListener(mMouse);
		mRenderer.removeMouseMotionListener(mMouse);
		mRenderer = null;
		}

	public void addListener(OverlayManagerListener listener)
		{
		mListeners.add(listener);
		}

	/**
	 * The next left-button drag on the image sets the two points of template (a rectangle) and
	 * then hands it to the listeners.
	 */
	public void startMouseSelection(ImageOverlay template)
		{
		mSelection = template;
		}

	public void setMovable(ImageOverlay overlay, boolean movable)
		{
		overlay.mMovable = movable;
		}

	/**
	 * Replaces oldOverlay with newOverlay; either may be null.
	 */
	public void update(ImageOverlay newOverlay, ImageOverlay oldOverlay)
		{
		update(new ImageOverlay[] { newOverlay }, new ImageOverlay[] { oldOverlay });
		}

	/**
	 * Replaces the old overlays with the new ones; either array (or its elements) may be null.
	 */
	public void update(ImageOverlay[] newOverlays, ImageOverlay[] oldOverlays)
		{
		if (mRenderer == null)
			return;
		if (oldOverlays != null)
			for (ImageOverlay ov : oldOverlays)
				if (ov != null)
					mRenderer.mOverlays.remove(ov);
		if (newOverlays != null)
			for (ImageOverlay ov : newOverlays)
				if (ov != null)
					mRenderer.mOverlays.add(ov);
		mRenderer.repaint();
		}

	public void removeAll()
		{
		mSelection = null;
		mSelecting = false;
		mDragged = null;
		if (mRenderer != null)
			{
			mRenderer.mOverlays.clear();
			mRenderer.repaint();
			}
		}
	}
