// Replacement for the missing in-house library (org.renveno.math), written for this project.
package org.renveno.math;

import java.util.ArrayList;
import java.util.List;

/**
 * Operations on double arrays; each returns a new array.
 */
public class ArrayFunctions
	{
	/**
	 * Every element multiplied by factor.
	 */
	public static double[] scale(double[] data, double factor)
		{
		double[] ret = new double[data.length];
		for (int i = 0; i < data.length; i++)
			ret[i] = data[i] * factor;
		return ret;
		}

	/**
	 * Central moving average over window samples with triangular weights (the centre weighs most);
	 * the window shrinks at the ends.
	 */
	public static double[] filterWeightedCentralMovingAverage(double[] data, int window)
		{
		int half = window / 2;
		double[] ret = new double[data.length];
		for (int i = 0; i < data.length; i++)
			{
			double sum = 0, weights = 0;
			for (int j = Math.max(0, i - half); j <= Math.min(data.length - 1, i + half); j++)
				{
				double w = half + 1 - Math.abs(j - i);
				sum += w * data[j];
				weights += w;
				}
			ret[i] = sum / weights;
			}
		return ret;
		}

	/**
	 * Subtracts the least-squares straight line.
	 */
	public static double[] removeLinearOffset(double[] data)
		{
		int n = data.length;
		double mx = (n - 1) / 2.0, my = 0, sxy = 0, sxx = 0;
		for (double d : data)
			my += d / n;
		for (int i = 0; i < n; i++)
			{
			sxy += (i - mx) * (data[i] - my);
			sxx += (i - mx) * (i - mx);
			}
		double slope = sxx == 0 ? 0 : sxy / sxx;
		double[] ret = new double[n];
		for (int i = 0; i < n; i++)
			ret[i] = data[i] - my - slope * (i - mx);
		return ret;
		}

	/**
	 * Central differences (one-sided at the ends), the same length as data (at least 2 long).
	 */
	public static double[] derivative(double[] data)
		{
		int n = data.length;
		double[] ret = new double[n];
		for (int i = 0; i < n; i++)
			ret[i] = (data[Math.min(i + 1, n - 1)] - data[Math.max(i - 1, 0)]) / (Math.min(i + 1, n - 1) - Math.max(i - 1, 0));
		return ret;
		}

	public static double[] abs(double[] data)
		{
		double[] ret = new double[data.length];
		for (int i = 0; i < data.length; i++)
			ret[i] = Math.abs(data[i]);
		return ret;
		}

	/**
	 * Returns {min, max}; NaN for an empty array.
	 */
	public static double[] getMinMax(double[] data)
		{
		double min = Double.NaN, max = Double.NaN;
		for (double d : data)
			{
			if (!(d >= min))
				min = d;
			if (!(d <= max))
				max = d;
			}
		return new double[] { min, max };
		}

	/**
	 * Indices (ascending) of the local maxima that reach threshold. Of two peaks closer than
	 * minDistance only the higher one is kept.
	 */
	public static int[] getMaxPeaks(double[] data, double threshold, double minDistance)
		{
		List<Integer> candidates = new ArrayList<Integer>();
		for (int i = 0; i < data.length; i++)
			{
			boolean rising = i == 0 || data[i] > data[i - 1];
			boolean falling = i == data.length - 1 || data[i] >= data[i + 1];
			if (rising && falling && data[i] >= threshold)
				candidates.add(i);
			}
		// Highest first, so that each peak only competes with higher ones already kept
		candidates.sort((a, b) -> Double.compare(data[b], data[a]));
		List<Integer> kept = new ArrayList<Integer>();
		for (int c : candidates)
			{
			boolean far = true;
			for (int k : kept)
				far &= Math.abs(c - k) >= minDistance;
			if (far)
				kept.add(c);
			}
		return kept.stream().mapToInt(Integer::intValue).sorted().toArray();
		}
	}
