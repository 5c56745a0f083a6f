// Stand-in for the missing Tango ATK chart widget (fr.esrf.tangoatk.widget.util.chart), written for this project.
package fr.esrf.tangoatk.widget.util.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Strip chart: the data views of the left (Y1) and right (Y2) axes drawn against a shared X axis,
 * with a legend on top and the added menu items in a right-click popup. No zoom.
 */
public class JLChart extends JComponent
	{
	private static final Color GRID = new Color(200, 200, 200);
	private static final Color SUB_GRID = new Color(235, 235, 235);
	private static final long[] TIME_STEPS = {1000, 2000, 5000, 10000, 15000, 30000, 60000, 120000, 300000, 600000, 900000,
			1800000, 3600000, 7200000, 10800000, 21600000, 43200000, 86400000, 172800000, 604800000};

	private final JLAxis mX = new JLAxis();
	private final JLAxis mY1 = new JLAxis();
	private final JLAxis mY2 = new JLAxis();
	private final JPopupMenu mPopup = new JPopupMenu();
	private Font mHeaderFont = new Font("Dialog", Font.BOLD, 14);
	private double mDuration = Double.POSITIVE_INFINITY;

	public JLChart()
		{
		setFont(new Font("Dialog", Font.PLAIN, 11));
		setOpaque(true);
		setComponentPopupMenu(mPopup);
		}

	public JLAxis getXAxis(){return mX;}
	public JLAxis getY1Axis(){return mY1;}
	public JLAxis getY2Axis(){return mY2;}
	/** Font of the chart header; no header text is drawn unless one is set, and hc sets none. */
	public void setHeaderFont(Font f){mHeaderFont = f;}
	public boolean isZoomed(){return false;}
	public void exitZoom(){}

	/** Adds a separator to the popup menu, unless it would come first. */
	public void addSeparator()
		{
		if (mPopup.getComponentCount() > 0)
			mPopup.addSeparator();
		}

	public void addMenuItem(JMenuItem item)
		{
		mPopup.add(item);
		}

	/**
	 * Time span shown, in X units (ms); older points are dropped. POSITIVE_INFINITY keeps all.
	 */
	public void setDisplayDuration(double duration)
		{
		mDuration = duration;
		repaint();
		}

	/**
	 * Appends a point to the view (x in epoch ms) and drops its points older than x - duration.
	 */
	public void addData(JLDataView dv, double x, double y)
		{
		dv.add(x, y, mDuration);
		repaint();
		}

	/**
	 * X range: the fixed bounds, or the span of the data (the last duration when it is finite).
	 */
	private double[] getXRange(List<JLDataView> views)
		{
		if (!mX.autoScale)
			return new double[] {mX.minimum, mX.maximum};
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (JLDataView dv : views)
			synchronized (dv)
				{
				if (!dv.points.isEmpty())
					{
					min = Math.min(min, dv.points.get(0)[0]);
					max = Math.max(max, dv.points.get(dv.points.size() - 1)[0]);
					}
				}
		if (max < min)
			max = System.currentTimeMillis();
		if (!Double.isInfinite(mDuration))
			min = max - mDuration;
		else if (!(max > min))
			min = max - 60000;
		return new double[] {min, max};
		}

	private static double niceStep(double range, int n)
		{
		double raw = range / Math.max(n, 1);
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double f = raw / mag;
		return mag * ((f <= 1) ? 1 : (f <= 2) ? 2 : (f <= 5) ? 5 : 10);
		}

	private static double timeStep(double range, int n)
		{
		for (long step : TIME_STEPS)
			if (range / step <= Math.max(n, 1))
				return step;
		return niceStep(range, n);
		}

	/** Tick values from the first multiple of step at or above min up to max. */
	private static List<Double> ticks(double min, double max, double step, double offset)
		{
		List<Double> list = new ArrayList<>();
		for (double v = Math.ceil((min + offset) / step) * step - offset; v <= max + step * 1e-9; v += step)
			list.add(v);
		return list;
		}

	/** Screen position of v when range spans length pixels from origin. */
	private static int pos(double v, double[] range, int origin, int length)
		{
		return origin + (int) ((v - range[0]) / (range[1] - range[0]) * length);
		}

	private static String format(double v, double step)
		{
		int decimals = Math.max(0, (int) -Math.floor(Math.log10(step)));
		return String.format("%." + decimals + "f", v);
		}

	private String xLabel(double v, double step)
		{
		if (mX.labelFormat != 2)
			return format(v, step);
		String pattern = (step < 60000) ? "HH:mm:ss" : (step < 86400000) ? "HH:mm" : "dd/MM";
		return new SimpleDateFormat(pattern).format(new Date((long) v));
		}

	private static String legendText(JLDataView dv)
		{
		return dv.unit.isEmpty() ? dv.name : dv.name + " (" + dv.unit + ")";
		}

	@Override
	protected void paintComponent(Graphics g)
		{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setFont(getFont());
		FontMetrics fm = g2.getFontMetrics();
		int lh = fm.getHeight();
		JLDataView[] v1 = mY1.getViews(), v2 = mY2.getViews();
		List<JLDataView> all = new ArrayList<>(List.of(v1));
		all.addAll(List.of(v2));

		// Legend, wrapped in rows over the top
		int lx = 10, ly = 5;
		for (JLDataView dv : all)
			{
			if (!dv.labelVisible)
				continue;
			int w = 24 + fm.stringWidth(legendText(dv)) + 16;
			if ((lx + w > getWidth()) && (lx > 10))
				{
				lx = 10;
				ly += lh;
				}
			g2.setColor(dv.color);
			g2.fillRect(lx, ly + lh / 2 - 1, 20, 3);
			g2.setColor(Color.BLACK);
			g2.drawString(legendText(dv), lx + 24, ly + fm.getAscent());
			lx += w;
			}
		int top = ly + ((lx > 10) ? lh : 0) + 8;
		int bottom = getHeight() - 2 * lh - 10;
		int ph = Math.max(bottom - top, 1);

		// Y scales and the margins their labels need
		double[] xr = getXRange(all);
		double[] r1 = mY1.getRange(xr[0], xr[1]), r2 = mY2.getRange(xr[0], xr[1]);
		double s1 = niceStep(r1[1] - r1[0], ph / 40), s2 = niceStep(r2[1] - r2[0], ph / 40);
		List<Double> t1 = ticks(r1[0], r1[1], s1, 0), t2 = ticks(r2[0], r2[1], s2, 0);
		int left = 10, right = 10;
		if (v1.length > 0)
			for (double v : t1)
				left = Math.max(left, fm.stringWidth(format(v, s1)) + lh + 14);
		if (v2.length > 0)
			for (double v : t2)
				right = Math.max(right, fm.stringWidth(format(v, s2)) + lh + 14);
		Rectangle r = new Rectangle(left, top, Math.max(getWidth() - left - right, 1), ph);

		// X ticks
		int n = r.width / 90;
		double xs = (mX.annotation == 1) ? timeStep(xr[1] - xr[0], n) : niceStep(xr[1] - xr[0], n);
		double off = (mX.labelFormat == 2) ? TimeZone.getDefault().getOffset((long) xr[0]) : 0;
		List<Double> tx = ticks(xr[0], xr[1], xs, off);

		// Grids: the sub-grid halfway between the ticks, then the grid; horizontal from Y2 (or Y1)
		boolean y2 = v2.length > 0;
		JLAxis yg = y2 ? mY2 : mY1;
		double[] yr = y2 ? r2 : r1;
		double ys = y2 ? s2 : s1;
		for (int pass = 0; pass < 2; pass++)
			{
			g2.setColor((pass == 0) ? SUB_GRID : GRID);
			if ((pass == 0) ? mX.subGridVisible : mX.gridVisible)
				for (double v : ticks(xr[0], xr[1], xs, off - xs * (1 - pass) / 2))
					g2.drawLine(pos(v, xr, r.x, r.width), r.y, pos(v, xr, r.x, r.width), r.y + r.height);
			if ((pass == 0) ? yg.subGridVisible : yg.gridVisible)
				for (double v : ticks(yr[0], yr[1], ys, -ys * (1 - pass) / 2))
					g2.drawLine(r.x, pos(v, yr, r.y + r.height, -r.height), r.x + r.width, pos(v, yr, r.y + r.height, -r.height));
			}

		// Data
		Graphics2D gc = (Graphics2D) g2.create();
		gc.clip(r);
		for (JLDataView dv : v1)
			drawView(gc, dv, xr, r1, r);
		for (JLDataView dv : v2)
			drawView(gc, dv, xr, r2, r);
		gc.dispose();

		// Frame, labels and axis names
		g2.setColor(Color.BLACK);
		g2.drawRect(r.x, r.y, r.width, r.height);
		for (double v : tx)
			{
			int px = pos(v, xr, r.x, r.width);
			String s = xLabel(v, xs);
			g2.drawLine(px, r.y + r.height, px, r.y + r.height + 4);
			g2.drawString(s, px - fm.stringWidth(s) / 2, r.y + r.height + 4 + fm.getAscent());
			}
		g2.drawString(mX.name, r.x + (r.width - fm.stringWidth(mX.name)) / 2, r.y + r.height + 6 + lh + fm.getAscent());
		if (v1.length > 0)
			drawYLabels(g2, fm, mY1, t1, r1, s1, r, true);
		if (v2.length > 0)
			drawYLabels(g2, fm, mY2, t2, r2, s2, r, false);
		g2.dispose();
		}

	private void drawYLabels(Graphics2D g2, FontMetrics fm, JLAxis axis, List<Double> ticks, double[] yr, double step, Rectangle r, boolean leftSide)
		{
		int edge = leftSide ? r.x : r.x + r.width;
		for (double v : ticks)
			{
			int py = pos(v, yr, r.y + r.height, -r.height);
			String s = format(v, step);
			g2.drawLine(edge, py, edge + (leftSide ? -4 : 4), py);
			g2.drawString(s, leftSide ? edge - 6 - fm.stringWidth(s) : edge + 6, py + fm.getAscent() / 2 - 1);
			}
		Graphics2D gr = (Graphics2D) g2.create();
		gr.translate(leftSide ? fm.getAscent() + 2 : getWidth() - fm.getDescent() - 2, r.y + r.height / 2);
		gr.rotate(-Math.PI / 2);
		gr.drawString(axis.name, -fm.stringWidth(axis.name) / 2, 0);
		gr.dispose();
		}

	/**
	 * Draws the line (unless its width is 0; NaN values break it) and then the markers.
	 */
	private void drawView(Graphics2D g, JLDataView dv, double[] xr, double[] yr, Rectangle r)
		{
		Path2D line = new Path2D.Double();
		Path2D marks = new Path2D.Double();
		synchronized (dv)
			{
			boolean pen = false;
			double m = dv.markerSize;
			for (double[] p : dv.points)
				{
				if (!Double.isFinite(p[1]))
					{
					pen = false;
					continue;
					}
				double px = r.x + (p[0] - xr[0]) / (xr[1] - xr[0]) * r.width;
				double py = r.y + r.height - (p[1] - yr[0]) / (yr[1] - yr[0]) * r.height;
				if (pen)
					line.lineTo(px, py);
				else
					line.moveTo(px, py);
				pen = true;
				if ((dv.marker != JLDataView.MARKER_NONE) && (m > 0))
					marks.append(new Ellipse2D.Double(px - m / 2, py - m / 2, m, m), false);
				}
			}
		if (dv.lineWidth > 0)
			{
			g.setColor(dv.color);
			g.setStroke(new BasicStroke(dv.lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10,
					(dv.style == 0) ? null : new float[] {6, 4}, 0));
			g.draw(line);
			}
		g.setColor(dv.markerColor);
		g.fill(marks);
		}
	}
