// Replacement for the missing in-house library (org.renveno.data), written for this project.
package org.renveno.data;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.logging.Level;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Writes log lines "time<TAB>level<TAB>origin<TAB>message" to daily files, stdout and a table.
 */
public class Logger
	{
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private static final String[] LOG_COLUMNS = { "Time", "Level", "Origin", "Message" };
	private static final String[] ALARM_COLUMNS = { "Time", "Event", "Origin", "Id", "Description" };
	private String mFolder = null;
	private String mFileName = null;
	private FileWriter mFile = null;
	private boolean mStdout = false;
	private JTable mTable = null;
	private int mMaxRows = 0;
	private Level mLevel = Level.INFO;

	public Logger()
		{
		}

	/**
	 * Writes to <folder>/yyyyMMdd.log, one file a day.
	 */
	public synchronized void setLogToFile(String folder)
		{
		IOTools.createFolder(folder);
		mFolder = folder;
		}

	public synchronized void setLogToStdout(boolean value)
		{
		mStdout = value;
		}

	/**
	 * Shows the newest lines first in table (null for none), at most maxRows.
	 */
	public synchronized void setTableControl(JTable table, int maxRows)
		{
		mTable = table;
		mMaxRows = maxRows;
		if (table != null)
			SwingUtilities.invokeLater(() -> table.setModel(new DefaultTableModel(LOG_COLUMNS, 0)));
		}

	public synchronized void setLogLevel(Level level)
		{
		mLevel = level;
		}

	public synchronized boolean isLogLevelEnabled(Level level)
		{
		return level.intValue() >= mLevel.intValue();
		}

	public synchronized void append(Object origin, String text, Level level)
		{
		if (!isLogLevelEnabled(level))
			return;
		LocalDateTime now = LocalDateTime.now();
		String[] fields = { now.format(TIME), level.getName(), String.valueOf(origin), text };
		String line = String.join("\t", fields);
		if (mStdout)
			System.out.println(line);
		if (mFolder != null)
			{
			try
				{
				String name = mFolder + File.separator + now.format(DateTimeFormatter.BASIC_ISO_DATE) + ".log";
				if (!name.equals(mFileName))
					{
					dispose();
					mFile = new FileWriter(name, true);
					mFileName = name;
					}
				mFile.write(line + System.lineSeparator());
				mFile.flush();
				}
			catch (IOException ex)
				{
				trace(this, ex);
				}
			}
		JTable table = mTable;
		int max = mMaxRows;
		if (table != null)
			SwingUtilities.invokeLater(() ->
				{
				DefaultTableModel model = (DefaultTableModel) table.getModel();
				model.insertRow(0, fields);
				while (model.getRowCount() > max)
					model.removeRow(model.getRowCount() - 1);
				});
		}

	/**
	 * Closes the log file.
	 */
	public synchronized void dispose()
		{
		if (mFile != null)
			try
				{
				mFile.close();
				}
			catch (IOException ex)
				{
				}
		mFile = null;
		mFileName = null;
		}

	/**
	 * Prints a line to stdout; msg is a text or an exception.
	 */
	public static void trace(Object origin, Object msg)
		{
		System.out.println(LocalDateTime.now().format(TIME) + "\t" + origin + "\t" + msg);
		}

	/**
	 * The message, or the class name when there is none.
	 */
	public static String getExceptionDesc(Exception ex)
		{
		String msg = ex.getMessage();
		return msg == null || msg.isEmpty() ? ex.getClass().getSimpleName() : msg;
		}

	/**
	 * Loads a tab-separated file (log or alarm) into table, one row a line.
	 */
	public static void loadTable(JTable table, String file) throws Exception
		{
		String[][] rows = Parser.parseTextFile(file, 1, "\t");
		int n = 0;
		for (String[] row : rows)
			n = Math.max(n, row.length);
		DefaultTableModel model = new DefaultTableModel(Arrays.copyOf(n == 5 ? ALARM_COLUMNS : LOG_COLUMNS, n), 0);
		for (String[] row : rows)
			model.addRow(row);
		table.setModel(model);
		}
	}
