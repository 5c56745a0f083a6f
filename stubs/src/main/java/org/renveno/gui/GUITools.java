// Replacement for the missing in-house library (org.renveno.gui), written for this project.
package org.renveno.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Swing helpers: message and input boxes, file choosers, look and feel, colours.
 */
public class GUITools
	{
	/**
	 * File chooser filter by file extension; the description is shown verbatim.
	 */
	public static class FileChooserFilter extends javax.swing.filechooser.FileFilter
		{
		private final String mDescription;
		private final String[] mExtensions;

		public FileChooserFilter(String description, String[] exts)
			{
			mDescription = description;
			mExtensions = exts;
			}

		@Override
		public boolean accept(File f)
			{
			if (f.isDirectory())
				return true;
			String name = f.getName().toLowerCase();
			for (String ext : mExtensions)
				if (name.endsWith("." + ext.toLowerCase()))
					return true;
			return false;
			}

		@Override
		public String getDescription()
			{
			return mDescription;
			}
		}

	public static boolean isHeadless()
		{
		return GraphicsEnvironment.isHeadless();
		}

	/**
	 * Selects the system (true) or the cross-platform look and feel and applies it to open windows.
	 */
	public static void setSystemLookAndFeel(boolean system)
		{
		String laf = system ? UIManager.getSystemLookAndFeelClassName() : UIManager.getCrossPlatformLookAndFeelClassName();
		if (laf.equals(UIManager.getLookAndFeel().getClass().getName()))
			return;
		try
			{
			UIManager.setLookAndFeel(laf);
			}
		catch (Exception ex)
			{
			return;
			}
		SwingUtilities.invokeLater(() ->
			{
			for (Window w : Window.getWindows())
				SwingUtilities.updateComponentTreeUI(w);
			});
		}

	/**
	 * Sets the window icon; a null URL leaves it unchanged.
	 */
	public static void setIcon(Frame frame, URL url)
		{
		if (url != null)
			frame.setIconImage(new ImageIcon(url).getImage());
		}

	public static void showMessageBox(Component parent, String title, String msg)
		{
		JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.INFORMATION_MESSAGE);
		}

	/**
	 * Returns the text entered, or null on cancel.
	 */
	public static String showInputBox(Component parent, String title, String prompt)
		{
		return JOptionPane.showInputDialog(parent, prompt, title, JOptionPane.QUESTION_MESSAGE);
		}

	/**
	 * Returns the password entered, or null on cancel.
	 */
	public static String showPasswordBox(Component parent, String prompt)
		{
		JPasswordField field = new JPasswordField(20);
		JOptionPane pane = new JOptionPane(new Object[] {prompt, field}, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION)
			{
			// Called once the dialog has the focus: OK stays the default button, the field gets the focus
			@Override
			public void selectInitialValue()
				{
				super.selectInitialValue();
				field.requestFocusInWindow();
				}
			};
		JDialog dlg = pane.createDialog(parent, "Password");
		dlg.setVisible(true);
		dlg.dispose();
		Object value = pane.getValue();
		if ((value instanceof Integer) && ((Integer) value == JOptionPane.OK_OPTION))
			return new String(field.getPassword());
		return null;
		}

	/**
	 * A chooser opened in dir, offering the filters beside "All Files", which stays selected.
	 */
	public static JFileChooser newFileChooser(String dir, FileChooserFilter[] filters)
		{
		JFileChooser chooser = new JFileChooser(dir);
		for (FileChooserFilter filter : filters)
			chooser.addChoosableFileFilter(filter);
		return chooser;
		}

	public static JFileChooser newFileChooser(String dir, String desc, String[] exts)
		{
		return newFileChooser(dir, new FileChooserFilter[] {new FileChooserFilter(desc, exts)});
		}

	/**
	 * Moves each channel the given fraction (0..1) of the way to white.
	 */
	public static Color getLighterColor(Color c, double fraction)
		{
		return new Color((int) (c.getRed() + (255 - c.getRed()) * fraction), (int) (c.getGreen() + (255 - c.getGreen()) * fraction),
				(int) (c.getBlue() + (255 - c.getBlue()) * fraction));
		}

	/**
	 * Centres a window over parent (or on the screen when parent is null).
	 */
	public static void centerComponent(Component parent, Component c)
		{
		if (c instanceof Window)
			((Window) c).setLocationRelativeTo(parent);
		}

	public static void updateLookAndFeel(Component c)
		{
		SwingUtilities.updateComponentTreeUI(c);
		}

	public static void beep()
		{
		Toolkit.getDefaultToolkit().beep();
		}

	/**
	 * Enables or disables the panel and its components, descending into nested panels.
	 */
	public static void setPanelEnabled(JPanel panel, boolean enabled)
		{
		panel.setEnabled(enabled);
		for (Component c : panel.getComponents())
			{
			if (c instanceof JPanel)
				setPanelEnabled((JPanel) c, enabled);
			else
				c.setEnabled(enabled);
			}
		}

	public static void repaint(Component c)
		{
		c.repaint();
		}
	}
