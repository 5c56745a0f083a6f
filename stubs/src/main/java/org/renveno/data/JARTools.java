// Replacement for the missing in-house library (org.renveno.data), written for this project.
package org.renveno.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Classpath resource helpers.
 */
public class JARTools
	{
	/**
	 * The class's resource folder, e.g. "/org/renveno/hc/resources/".
	 */
	public static String getResourcesPath(Class<?> c)
		{
		return "/" + c.getPackageName().replace('.', '/') + "/resources/";
		}

	/**
	 * A value of resources/<SimpleName>.properties beside the class, or null.
	 */
	public static String getResourceBundleValue(Class<?> c, String key)
		{
		try (InputStream in = c.getResourceAsStream(getResourcesPath(c) + c.getSimpleName() + ".properties"))
			{
			if (in == null)
				return null;
			Properties p = new Properties();
			p.load(in);
			return p.getProperty(key);
			}
		catch (IOException ex)
			{
			return null;
			}
		}

	/**
	 * Copies a classpath resource to a file, creating its folder.
	 */
	public static void extractResourceFile(String resource, String destFile) throws IOException
		{
		try (InputStream in = JARTools.class.getResourceAsStream(resource))
			{
			if (in == null)
				throw new FileNotFoundException("Resource not found: " + resource);
			File f = new File(destFile).getAbsoluteFile();
			f.getParentFile().mkdirs();
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}

	/**
	 * Unzips into destFolder, creating folders.
	 */
	public static void extractZipFile(String zip, String destFolder) throws IOException
		{
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip)))
			{
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				{
				File f = new File(destFolder, e.getName());
				if (e.isDirectory())
					f.mkdirs();
				else
					{
					f.getParentFile().mkdirs();
					Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
	}
