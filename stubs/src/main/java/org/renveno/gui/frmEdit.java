// Replacement for the missing in-house library (org.renveno.gui), written for this project.
package org.renveno.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

/**
 * A plain text editor frame: openFile loads a file, File > Save (Ctrl+S) writes it back.
 */
public class frmEdit extends JFrame
	{
	private int mEditorWidth = 0;
	private String mFilename = null;
	private final JTextArea mText = new JTextArea()
		{
		@Override
		public Dimension getPreferredSize()
			{
			Dimension d = super.getPreferredSize();
			return new Dimension(Math.max(d.width, mEditorWidth), d.height);
			}
		};

	public frmEdit()
		{
		JMenuItem save = new JMenuItem("Save");
		save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK));
		save.addActionListener(e -> onSave());
		JMenu file = new JMenu("File");
		file.add(save);
		JMenuBar bar = new JMenuBar();
		bar.add(file);
		setJMenuBar(bar);
		getContentPane().add(new JScrollPane(mText));
		}

	/**
	 * Sets the editor font.
	 */
	@Override
	public void setFont(Font font)
		{
		super.setFont(font);
		if (mText != null)
			mText.setFont(font);
		}

	public void setTabSize(int size)
		{
		mText.setTabSize(size);
		}

	/**
	 * Minimum width of the text in pixels; longer lines scroll horizontally.
	 */
	public void setEditorWidth(int width)
		{
		mEditorWidth = width;
		mText.revalidate();
		}

	public void openFile(String filename) throws IOException
		{
		mText.setText(new String(Files.readAllBytes(Paths.get(filename))));
		mText.setCaretPosition(0);
		mFilename = filename;
		setTitle(filename);
		}

	private void onSave()
		{
		try
			{
			Files.write(Paths.get(mFilename), mText.getText().getBytes());
			}
		catch (Exception ex)
			{
			JOptionPane.showMessageDialog(this, "Cannot save " + mFilename + ":\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
