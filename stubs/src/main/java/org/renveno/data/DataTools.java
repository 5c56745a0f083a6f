// Replacement for the missing in-house library (org.renveno.data), written for this project.
package org.renveno.data;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

/**
 * Array, number and time helpers.
 */
public class DataTools
	{
	/**
	 * True if the array (null allowed) holds s.
	 */
	public static boolean contains(String[] a, String s)
		{
		return a != null && Arrays.asList(a).contains(s);
		}

	/**
	 * Parses a trimmed number, "NaN" included.
	 */
	public static double convertStringToDouble(String s) throws NumberFormatException
		{
		return Double.parseDouble(s.trim());
		}

	/**
	 * The current time formatted by a SimpleDateFormat pattern.
	 */
	public static String getCurTimeStr(String pattern)
		{
		return new SimpleDateFormat(pattern).format(new Date());
		}

	/**
	 * Comma-separated values, e.g. "1,2,3".
	 */
	public static String convertIntArrayToFormattedPrintString(int[] a)
		{
		return Arrays.stream(a).mapToObj(String::valueOf).collect(Collectors.joining(","));
		}

	/**
	 * Concatenation of a and b; null counts as empty.
	 */
	public static String[] addArray(String[] a, String[] b)
		{
		if (a == null)
			a = new String[0];
		if (b == null)
			b = new String[0];
		String[] ret = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
		}

	public static double[] convertIntArrayToDoubleArray(int[] a)
		{
		return Arrays.stream(a).asDoubleStream().toArray();
		}
	}
