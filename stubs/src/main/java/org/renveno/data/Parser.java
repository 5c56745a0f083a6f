// Replacement for the missing in-house library (org.renveno.data), written for this project.
package org.renveno.data;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Text file parser.
 */
public class Parser
	{
	/**
	 * One row a non-empty line, split by separator; a null separator keeps each line whole.
	 * Rows with fewer than minFields fields are skipped.
	 */
	public static String[][] parseTextFile(String file, int minFields, String separator) throws IOException
		{
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(Path.of(file), Charset.defaultCharset()))
			{
			if (line.isEmpty())
				continue;
			String[] row = (separator == null) ? new String[] { line } : line.split(Pattern.quote(separator), -1);
			if (row.length >= minFields)
				rows.add(row);
			}
		return rows.toArray(new String[0][]);
		}
	}
