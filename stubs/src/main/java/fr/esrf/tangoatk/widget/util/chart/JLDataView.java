// Stand-in for the missing Tango ATK chart widget (fr.esrf.tangoatk.widget.util.chart), written for this project.
package fr.esrf.tangoatk.widget.util.chart;

import java.awt.Color;
import java.util.ArrayList;

/**
 * One series of (x, y) points with its drawing attributes. A NaN y breaks the line.
 */
public class JLDataView
	{
	public static final int MARKER_NONE = 0;

	Color color = Color.RED;
	Color markerColor = Color.RED;
	int marker = MARKER_NONE;
	int markerSize = 6;
	int style = 0;
	int lineWidth = 1;
	String name = "";
	String unit = "";
	boolean labelVisible = true;
	/** Points as {x, y}, in the order added; access synchronized on this view. */
	final ArrayList<double[]> points = new ArrayList<>();

	public void setColor(Color c){color = c;}
	public void setMarkerColor(Color c){markerColor = c;}
	/** 0 draws no marker; any other value draws a dot. */
	public void setMarker(int m){marker = m;}
	public void setMarkerSize(int size){markerSize = size;}
	/** 0 is a solid line; any other value a dashed one. */
	public void setStyle(int s){style = s;}
	/** 0 draws no line (markers only). */
	public void setLineWidth(int w){lineWidth = w;}
	public int getLineWidth(){return lineWidth;}
	public void setName(String n){name = n;}
	public void setUnit(String u){unit = u;}
	/** Whether the view appears in the legend. */
	public void setLabelVisible(boolean b){labelVisible = b;}

	/**
	 * Removes every point.
	 */
	public synchronized void reset()
		{
		points.clear();
		}

	/**
	 * Appends a point and drops the points older than x - duration.
	 */
	synchronized void add(double x, double y, double duration)
		{
		points.add(new double[] {x, y});
		int n = 0;
		while ((n < points.size()) && (points.get(n)[0] < x - duration))
			n++;
		if (n > 0)
			points.subList(0, n).clear();
		}
	}
