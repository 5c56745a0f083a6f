/*
 * Builds a modal, fixed-size about box as a two-column grid of caption and value labels above a
 * right-aligned Close button. Each value is read from the resource map of the running hcApp
 * application under an "Application." key. The box must be shown by its caller; closing it, by the
 * button or the window, disposes it.
 */
package org.renveno.hc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * About box: title, version, vendor, homepage and description from hcApp.properties.
 */
public class hcDlgAbout extends JDialog
	{
	public hcDlgAbout(java.awt.Frame parent)
		{
		super(parent, true);
		// Reads resources from the running hcApp instance's context, so the framework application
		// must already exist when the dialog is built.
		ResourceMap rm = Application.getInstance(hcApp.class).getContext().getResourceMap();
		setTitle("About " + rm.getString("Application.title"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Zero rows with two columns lets the grid grow by one row per caption and value pair, so
		// the five keys below give five rows.
		JPanel info = new JPanel(new GridLayout(0, 2, 12, 4));
		info.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		// keys and names are parallel arrays: index i pairs names[i] with the resource
		// "Application." + keys[i]. Both must keep the same length and order, or captions and
		// values shift against each other.
		String[] keys = {"title", "version", "vendor", "homepage", "description"};
		String[] names = {"Title:", "Version:", "Vendor:", "Homepage:", "Description:"};
		for (int i = 0; i < keys.length; i++)
			{
			info.add(new JLabel(names[i]));
			info.add(new JLabel(rm.getString("Application." + keys[i])));
			}
		JButton btClose = new JButton("Close");
		btClose.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btClose);
		getContentPane().add(info, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// As the default button, Close is also pressed by Enter.
		getRootPane().setDefaultButton(btClose);
		setResizable(false);
		// pack sizes the dialog to its labels, and since it is not resizable that size stays.
		pack();
		}
	}
