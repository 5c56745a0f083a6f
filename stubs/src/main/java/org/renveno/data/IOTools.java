// Replacement for the missing in-house library (org.renveno.data), written for this project.
package org.renveno.data;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * File helpers.
 */
public class IOTools
	{
	/**
	 * Creates the folder and its parents.
	 */
	public static void createFolder(String folder)
		{
		new File(folder).mkdirs();
		}

	/**
	 * The file name without folder and extension.
	 */
	public static String getShortFileName(String file)
		{
		String name = new File(file).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
		}

	public static String getFullFileName(String file)
		{
		return new File(file).getAbsolutePath();
		}

	public static void createFileFromString(String file, String text) throws IOException
		{
		Files.writeString(Path.of(file), text);
		}

	public static void deleteFile(String file)
		{
		new File(file).delete();
		}
	}
