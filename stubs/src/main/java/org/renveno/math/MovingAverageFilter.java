// Replacement for the missing in-house library (org.renveno.math), written for this project.
package org.renveno.math;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Average of the last values pushed. A null value ("nothing measured") takes a place in the
 * history but is left out of the average.
 */
public class MovingAverageFilter
	{
	private final int mHistorySize;
	private final boolean mWeighted;
	private final boolean mRemoveExtrema;
	private final LinkedList<Double> mHistory = new LinkedList<Double>();

	/**
	 * weighted: the i-th oldest of the averaged values weighs i (newer values weigh more).
	 * removeExtrema: with 3 values or more, one minimum and one maximum are left out.
	 */
	public MovingAverageFilter(int historySize, boolean weighted, boolean removeExtrema)
		{
		mHistorySize = historySize;
		mWeighted = weighted;
		mRemoveExtrema = removeExtrema;
		}

	public synchronized void push(Double value)
		{
		mHistory.add(value);
		while (mHistory.size() > mHistorySize)
			mHistory.removeFirst();
		}

	/**
	 * The average, NaN when no value is held.
	 */
	public synchronized Double read()
		{
		List<Double> values = new ArrayList<Double>();
		for (Double d : mHistory)
			if (d != null)
				values.add(d);
		if (mRemoveExtrema && values.size() >= 3)
			{
			values.remove(Collections.min(values));
			values.remove(Collections.max(values));
			}
		double sum = 0, weights = 0;
		for (int i = 0; i < values.size(); i++)
			{
			double w = mWeighted ? i + 1 : 1;
			sum += w * values.get(i);
			weights += w;
			}
		return weights == 0 ? Double.NaN : sum / weights;
		}

	public synchronized void clear()
		{
		mHistory.clear();
		}
	}
