// Replacement for the missing in-house library (org.renveno.gui), written for this project.
package org.renveno.gui;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * A frame holding one scrollable table.
 */
public class frmTable extends JFrame
	{
	private final JTable mTable = new JTable();

	public frmTable()
		{
		getContentPane().add(new JScrollPane(mTable));
		}

	public JTable getTable()
		{
		return mTable;
		}
	}
