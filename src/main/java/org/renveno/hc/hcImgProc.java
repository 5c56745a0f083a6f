/*
 * Measures a drop in an image and reports its center and height in image pixels, either by handing
 * the image to an external script or by analysing the row brightness profile in Java. Both
 * subclasses share the region of interest held in mROI, which getSafeROI fits to the image size
 * before use. ScriptImgProc saves the viewer's current image to disk, runs the script and parses
 * its "RET: " output line. InternalImgProc finds the edges of the drop as peaks in the derivative
 * of the row profile. When enabled, it draws its intermediate curves as overlays that
 * setImageProcOverlays hands to the overlay manager in place of the previous set.
 */
package org.renveno.hc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.data.DataTools;
import org.renveno.data.IOTools;
import org.renveno.imaging.ImageOverlay;
import org.renveno.imaging.ImagingFunctions;
import org.renveno.imaging.ImagingTools;
import org.renveno.imaging.OverlayManager;
import org.renveno.imaging.Pen;
import org.renveno.imaging.ROI;
import org.renveno.math.ArrayFunctions;
import org.renveno.task.ScriptManager;

public abstract class hcImgProc {

	public static class DropInfo {
		/** x coordinate of the center of the drop */
		int x;
		/** y coordinate of the center of the drop */
		int y;
		/** Measured height of the drop in pixels */
		int height;
	}

	/** Measure the drop on the image */
	abstract DropInfo getDropInfo(BufferedImage image) throws BaseException;

	protected ROI mROI = new ROI();

	public void setROI(ROI value) {
		mROI = value;
	}

	public ROI getROI() {
		return mROI;
	}

	/**
	 * Check the ROI to make sure it fits within the image
	 * 
	 * @return Safe ROI
	 */
	public ROI getSafeROI(int full_width, int full_height) {
		ROI roi = mROI;
		// The fallback region starts at (1,1) and is built from the image size minus 2, so it
		// stays one pixel off every image border.
		ROI full_image = new ROI(1, 1, full_width - 2, full_height - 2);
		// A null, undefined or out-of-bounds ROI is replaced by the whole image rather than
		// rejected.
		if (roi == null || !roi.isDefined() || !roi.isInside(full_image)) {
			roi = full_image;
		}
		return roi;
	}

	/**
	 * The script-based implementation of getDropInfo()
	 */
	public static class ScriptImgProc extends hcImgProc {

		/**
		 * Created on the first call and reused afterwards, so the library path is read from the
		 * configuration only once.
		 */
		ScriptManager sm = null;

		@Override
		hcImgProc.DropInfo getDropInfo(BufferedImage image) throws BaseException {

			hcControl ctr = hcControl.getInstance();

			// Unique output filename
			String output_prefix = ctr.getScriptOutputPath() + File.separator + DataTools.getCurTimeStr("yyyyMMdd_HHmmss_")
					+ IOTools.getShortFileName(ctr.getImgProcScript());
			// output_prefix has one-second resolution and names both the .out report and the .err
			// file written on failure.
			try {
				// Input parameters
				String python_script = ctr.getScriptPath() + File.separator + ctr.getImgProcScript();
				String input_folder = IOTools.getFullFileName(ctr.getImageProcInputPath());
				// The script receives the folder and the file name as separate arguments, and the
				// file name changes only with the viewer's image type.
				String input_file = "drop." + ctr.mImageViewer.getImageType(); // Hardcoded
				String output_folder = IOTools.getFullFileName(ctr.getImageProcOutputPath());
				// Debug level 4 when FINE logging is enabled, 0 otherwise; it is passed to the
				// script as a string argument.
				int debug_level = ctr.getLogger().isLogLevelEnabled(Level.FINE) ? 4 : 0;
				// Save image to disk
				ctr.mImageViewer.saveCurrentImage(input_folder + File.separator + input_file);

				// Run script
				String[] args = { input_folder, input_file, output_folder, String.valueOf(debug_level), String.valueOf(mROI) };
				String except = null;
				String res = null;
				if (sm == null) {
					String[] library_path = DataTools.addArray(new String[] { ctr.getScriptPath() },
							ctr.getScriptLibraryPath());
					sm = new ScriptManager(library_path);
				}
				sm.runScript(python_script, args, true);
				// Check exception string
				except = sm.parseScriptOutput("EXCEPT: ");
				if (except != null) {
					throw new BaseException(except);
				}

				// Get all script output
				String ret = sm.getScriptOutput();
				if (ctr.getConfig().log.extensive_reports) {
					// Save script output in .out file
					String stdout = output_prefix + ".out";
					// A failure to write the report is ignored so that it cannot hide a valid
					// measurement.
					try {
						IOTools.createFileFromString(stdout, ret);
					} catch (Exception ex) {
					}
				}
				// Get RET: string
				res = sm.parseScriptOutput("RET: ");
				if (res == null) {
					throw new BaseException("Error parsing script return string");
				}

				// Parse results
				String[] tokens = res.split(" ");
				// RET: must hold three space-separated integers "x y height"; for example "120 85
				// 40" gives x=120, y=85, height=40.
				DropInfo di = new DropInfo();
				di.x = Integer.parseInt(tokens[0].trim());
				di.y = Integer.parseInt(tokens[1].trim());
				di.height = Integer.parseInt(tokens[2].trim());

				return di;

			} catch (BaseException ex) {
				// The .err file is best effort; the original exception is always rethrown.
				try {
					IOTools.createFileFromString(output_prefix + ".err", hcControl.getExceptionDesc(ex));
				} catch (Exception eex) {
				}
				throw ex;
			}
		}
	}

	/**
	 * The Java implementation of getDropInfo()
	 */
	public static class InternalImgProc extends hcImgProc {

		private Pen mOverlayPen = new Pen(new java.awt.Color(0, 128, 128));

		@Override
		synchronized hcImgProc.DropInfo getDropInfo(BufferedImage image) throws BaseException {

			// Check ROI
			final int width = image.getWidth();
			final int height = image.getHeight();
			ROI roi = getSafeROI(width, height);

			// Convert to grayscale
			BufferedImage roi_image = ImagingTools.copyToGrayscale(image, roi);

			// Everything relative to ROI
			DataBufferByte buf = (DataBufferByte) roi_image.getData().getDataBuffer();
			// All indices below are relative to the ROI; roi.xmin and roi.ymin are added back when
			// the result is built.
			final int roi_width = roi_image.getWidth();
			final int roi_height = roi_image.getHeight();

			// Sum each image row
			double[] sum_buffer = new double[roi_height];
			ImagingFunctions.sumImageHorizontally(buf, roi_width, new ROI(0, 0, roi_width, roi_height), sum_buffer);
			// Normalize
			final double[] normalized_buffer = ArrayFunctions.scale(sum_buffer, 1. / roi_width);

			// Filter
			final double[] filtered_buffer = ArrayFunctions.filterWeightedCentralMovingAverage(normalized_buffer, 10);

			// Remove linear offset
			final double[] filtered_no_dc_buffer = ArrayFunctions.removeLinearOffset(filtered_buffer);

			// Calculate derivative
			final double[] derivative = ArrayFunctions.derivative(filtered_no_dc_buffer);

			// Absolute value of the derivative
			final double[] abs_derivative = ArrayFunctions.abs(derivative);
			// Find maximums
			double[] min_max = ArrayFunctions.getMinMax(abs_derivative);
			final double max_deriv = min_max[1];
			// Peaks must reach 30% of the largest slope; for example a maximum of 5.0 gives a
			// threshold of 1.5.
			final double threshold = 0.3 * max_deriv;
			final int[] peaks = ArrayFunctions.getMaxPeaks(abs_derivative, threshold, 10.0);

			// Draw overlays
			if (isExtendedImageProcOverlaysEnabled()) {
				String text = null;
				Point pos;
				final ImageOverlay ov_sum = getFunctionOverlay(normalized_buffer, roi);
				final ImageOverlay ov_filt = getFunctionOverlay(filtered_buffer, roi);
				ov_filt.setColor(Color.orange);
				// No dc filtered
				final ImageOverlay ov_filt_no_dc = getFunctionOverlay(filtered_no_dc_buffer, roi);
				ov_filt_no_dc.setColor(Color.magenta);
				// The derivative curves are enlarged (10x and 20x) only for display; detection
				// uses the unscaled values.
				final ImageOverlay ov_derivative = getFunctionOverlay(ArrayFunctions.scale(derivative, 10.0), roi);
				ov_derivative.setColor(Color.pink);
				final ImageOverlay ov_abs_derivative = getFunctionOverlay(ArrayFunctions.scale(abs_derivative, 20.0), roi);
				ov_abs_derivative.setColor(Color.red);
				// A value of 255 at each peak row draws a spike across the full ROI width.
				final double[] peaks_fn = new double[roi_height];
				for (int peak : peaks)
					peaks_fn[peak] = 255;
				final ImageOverlay ov_peaks = getFunctionOverlay(peaks_fn, roi);
				ov_peaks.setColor(Color.pink);

				text = String.format("max deriv = %1.2f", max_deriv);
				// The label sits 5 pixels right of the ROI's bottom-left corner.
				pos = new Point(roi.xmin + 5, roi.ymax);
				if (hcControl.getInstance().mImageViewer.isRenderingModeOverlaysFixed()) {
					// Convert to display coordinates
					pos = hcControl.getInstance().mImageViewer.convertImageCoordToDisplayCoord(pos);
				}
				final ImageOverlay ov_text = new ImageOverlay.Text(text, new Font("Monospaced", Font.PLAIN, 12),
						pos, mOverlayPen);

				// Set image overlays
				setImageProcOverlays(new ImageOverlay[] { ov_sum, ov_filt, ov_filt_no_dc, ov_derivative, ov_abs_derivative,
						ov_peaks, ov_text });
			}

			DropInfo di = new DropInfo();
			di.x = 0;
			di.y = 0;
			di.height = 0;
			// Needs at least two peaks and a maximum slope of at least 1; otherwise all fields
			// stay 0. With peaks at rows 30 and 90, roi.ymin 100, xmin 50 and xmax 250, the result
			// is x=150, y=100+60=160, height=60.
			if (peaks.length >= 2 && max_deriv >= 1) {
				min_max = ArrayFunctions.getMinMax(DataTools.convertIntArrayToDoubleArray(peaks));
				di.x = (roi.xmin + roi.xmax) / 2;
				di.y = (roi.ymin + (int) (min_max[1] + min_max[0]) / 2);
				di.height = (int) (min_max[1] - min_max[0]);
			}
			return di;
		}

		private ImageOverlay getFunctionOverlay(double[] function, ROI roi) {
			hcControl ctr = hcControl.getInstance();
			// Draw the function as polyline
			int[] x = new int[roi.getHeight()];
			int[] y = new int[roi.getHeight()];
			// Maps 0–255 onto the ROI width; with a width of 200, a value of 127.5 lands 100
			// pixels right of roi.xmin.
			double scale = 255. / roi.getWidth();
			for (int i = 0; i < roi.getHeight(); i++) {
				y[i] = roi.ymin + i;
				x[i] = roi.xmin + (int) (function[i] / scale);
				// Convert to display coordinates
				if (ctr.mImageViewer.isRenderingModeOverlaysFixed()) {
					Point p = ctr.mImageViewer.convertImageCoordToDisplayCoord(new Point(x[i], y[i]));
					y[i] = p.y;
					x[i] = p.x;
				}
			}

			return new ImageOverlay.Polyline(x, y, mOverlayPen);
		}
	}

	/** Currently displayed image processing overlays */
	private ImageOverlay[] mImageProcOverlays = null;

	protected void setImageProcOverlays(ImageOverlay[] ipov) {
		// Get Overlay Manager object
		OverlayManager om = hcControl.getInstance().mOverlayManager;
		// The manager gets both the new and the previous overlays; the field is updated even
		// without a manager, so the next update still knows what to replace.
		if (om != null)
			om.update(ipov, mImageProcOverlays);
		mImageProcOverlays = ipov;
	}

	/** Check if draw extended overlays */
	protected boolean isExtendedImageProcOverlaysEnabled() {
		return hcControl.getInstance().getConfig().img_proc.display_ext_overlays;
	}
}
