// Stand-in for the missing Tango ATK chart widget (fr.esrf.tangoatk.widget.util.chart), written for this project.
package fr.esrf.tangoatk.widget.util.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * One chart axis: its name, scale, grid and the data views drawn against it.
 */
public class JLAxis
	{
	String name = "";
	String axeName = "";
	boolean gridVisible = false;
	boolean subGridVisible = false;
	boolean autoScale = false;
	int labelFormat = 0;
	int annotation = 0;
	double minimum = 0;
	double maximum = 100;
	final List<JLDataView> views = new ArrayList<>();

	/** Title drawn beside the axis. */
	public void setName(String n){name = n;}
	/** Short identifier of the axis (not drawn). */
	public void setAxeName(String n){axeName = n;}
	public void setGridVisible(boolean b){gridVisible = b;}
	public void setSubGridVisible(boolean b){subGridVisible = b;}
	/** When on, the scale follows the data; otherwise minimum and maximum apply. */
	public void setAutoScale(boolean b){autoScale = b;}
	/** 2 formats the labels as time of day. */
	public void setLabelFormat(int f){labelFormat = f;}
	/** 1 places the labels at round times. */
	public void setAnnotation(int a){annotation = a;}
	public void setMinimum(double v){minimum = v;}
	public void setMaximum(double v){maximum = v;}

	public synchronized void addDataView(JLDataView dv)
		{
		if (!views.contains(dv))
			views.add(dv);
		}

	public synchronized void clearDataView()
		{
		views.clear();
		}

	synchronized JLDataView[] getViews()
		{
		return views.toArray(new JLDataView[0]);
		}

	/**
	 * Returns {min, max}: the fixed bounds, or with auto scale the range of the finite y values of
	 * the points with x in [x0, x1], widened by 5%.
	 */
	double[] getRange(double x0, double x1)
		{
		if (!autoScale)
			return new double[] {minimum, maximum};
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (JLDataView dv : getViews())
			synchronized (dv)
				{
				for (double[] p : dv.points)
					if ((p[0] >= x0) && (p[0] <= x1) && Double.isFinite(p[1]))
						{
						min = Math.min(min, p[1]);
						max = Math.max(max, p[1]);
						}
				}
		if (min > max)
			return new double[] {0, 1};
		double margin = (max > min) ? (max - min) * 0.05 : 1;
		return new double[] {min - margin, max + margin};
		}
	}
