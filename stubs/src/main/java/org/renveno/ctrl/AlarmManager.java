// Replacement for the missing in-house library (org.renveno.ctrl), written for this project.
package org.renveno.ctrl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.renveno.data.Logger;

/**
 * Defined alarms, the active ones and their history; events are written to one file a day.
 */
public class AlarmManager
	{
	static class Alarm
		{
		Object origin;
		int id;
		boolean acknowledged;
		final String time = now();
		Alarm(Object origin, int id){this.origin = origin; this.id = id;}
		}

	private final Map<Integer, String> mDefined = new LinkedHashMap<Integer, String>();
	private final List<Alarm> mActive = new ArrayList<Alarm>();
	private final List<String[]> mHistory = new ArrayList<String[]>();
	private int mHistorySize = 10;
	private String mPath = null;
	private JTable mTable = null;

	public void setPath(String folder)
		{
		mPath = folder;
		new File(folder).mkdirs();
		}

	public void setTargetSizeHistory(int size){mHistorySize = size;}

	/**
	 * Shows the active alarms, then the history; double-clicking an active one acknowledges it.
	 */
	public void setTableControl(JTable table)
		{
		mTable = table;
		if (table == null)
			return;
		table.setModel(new DefaultTableModel(new Object[]{"Time", "Event", "Origin", "Id", "Description"}, 0)
			{
			public boolean isCellEditable(int row, int col){return false;}
			});
		table.addMouseListener(new java.awt.event.MouseAdapter()
			{
			public void mouseClicked(java.awt.event.MouseEvent e)
				{
				int row = mTable.getSelectedRow();
				if (e.getClickCount() == 2 && row >= 0)
					acknowledge(row);
				}
			});
		updateTable();
		}

	public void defineAlarm(int id, String description){mDefined.put(id, description);}

	public String getDescription(int id)
		{
		String desc = mDefined.get(id);
		return desc == null ? "Alarm " + id : desc;
		}

	private Alarm find(Object origin, int id)
		{
		for (Alarm a : mActive)
			if (a.origin == origin && a.id == id)
				return a;
		return null;
		}

	public synchronized void setAlarm(Object origin, int id)
		{
		if (find(origin, id) != null)
			return;
		mActive.add(new Alarm(origin, id));
		event("SET", origin, id);
		}

	public synchronized void resetAlarm(Object origin, int id)
		{
		Alarm a = find(origin, id);
		if (a == null)
			return;
		mActive.remove(a);
		event("RESET", origin, id);
		}

	public synchronized void resetAll()
		{
		for (Alarm a : new ArrayList<Alarm>(mActive))
			resetAlarm(a.origin, a.id);
		}

	public synchronized void removeAll()
		{
		mActive.clear();
		mHistory.clear();
		updateTable();
		}

	/**
	 * Acknowledges the active alarm shown in that table row.
	 */
	public synchronized void acknowledge(int row)
		{
		if (row >= mActive.size() || mActive.get(row).acknowledged)
			return;
		Alarm a = mActive.get(row);
		a.acknowledged = true;
		event("ACK", a.origin, a.id);
		}

	public synchronized boolean hasAlarmActive(){return !mActive.isEmpty();}

	public synchronized boolean hasAlarmActiveNotAcknowledged()
		{
		for (Alarm a : mActive)
			if (!a.acknowledged)
				return true;
		return false;
		}

	public synchronized boolean isAlarmActive(Object origin, int id){return find(origin, id) != null;}

	private static String now()
		{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		}

	private void event(String event, Object origin, int id)
		{
		String[] line = {now(), event,
				String.valueOf(origin), String.valueOf(id), getDescription(id)};
		mHistory.add(0, line);
		while (mHistory.size() > mHistorySize)
			mHistory.remove(mHistory.size() - 1);
		if (mPath != null)
			{
			String file = mPath + File.separator + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".alm";
			try (FileWriter fw = new FileWriter(file, true))
				{
				fw.write(String.join("\t", line) + System.lineSeparator());
				}
			catch (IOException ex)
				{
				Logger.trace(this, ex);
				}
			}
		updateTable();
		}

	private void updateTable()
		{
		if (mTable == null)
			return;
		final List<Object[]> rows = new ArrayList<Object[]>();
		for (Alarm a : mActive)
			rows.add(new Object[]{a.time, a.acknowledged ? "ACK" : "ACTIVE", String.valueOf(a.origin), a.id, getDescription(a.id)});
		rows.addAll(mHistory);
		SwingUtilities.invokeLater(new Runnable()
			{
			public void run()
				{
				DefaultTableModel model = (DefaultTableModel) mTable.getModel();
				model.setRowCount(0);
				for (Object[] row : rows)
					model.addRow(row);
				}
			});
		}

	/**
	 * Reads an alarm file back into a table.
	 */
	public static void loadTable(JTable table, String file) throws Exception
		{
		Logger.loadTable(table, file);
		}
	}
