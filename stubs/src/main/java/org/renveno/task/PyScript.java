// Replacement for the missing in-house library (org.renveno.task), written for this project.
package org.renveno.task;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.renveno.BaseException;

/**
 * Python script helpers.
 */
public class PyScript
	{
	/**
	 * The leading comment of the file (its first "#" or "//" lines, or a leading docstring), or null.
	 */
	public static String getHeaderComment(String file) throws BaseException
		{
		List<String> lines;
		try
			{
			lines = Files.readAllLines(Path.of(file));
			}
		catch (Exception ex)
			{
			throw new BaseException("Error reading " + file, ex);
			}
		int i = 0;
		while (i < lines.size() && lines.get(i).trim().isEmpty())
			i++;
		StringBuilder sb = new StringBuilder();
		String first = i < lines.size() ? lines.get(i).trim() : "";
		if (first.startsWith("\"\"\"") || first.startsWith("'''"))
			{
			String quote = first.substring(0, 3);
			String text = first.substring(3);
			while (!text.contains(quote) && ++i < lines.size())
				{
				sb.append(text).append('\n');
				text = lines.get(i).trim();
				}
			sb.append(text.contains(quote) ? text.substring(0, text.indexOf(quote)) : text);
			}
		else
			{
			for (; i < lines.size(); i++)
				{
				String line = lines.get(i).trim();
				String mark = line.startsWith("#") ? "#" : line.startsWith("//") ? "//" : null;
				if (mark == null)
					break;
				sb.append(line.substring(mark.length()).trim()).append('\n');
				}
			}
		String ret = sb.toString().trim();
		return ret.isEmpty() ? null : ret;
		}
	}
