// Replacement for the missing in-house library (org.renveno.gui), written for this project.
package org.renveno.gui;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Dialog that ends with a result: true when accepted, false when cancelled or closed.
 */
public class InputDialog extends JDialog
	{
	private boolean mResult = false;

	public InputDialog(Frame parent, boolean modal)
		{
		super(parent, modal);
		}

	/**
	 * Sets the result to true and closes.
	 */
	public void accept()
		{
		mResult = true;
		dispose();
		}

	/**
	 * Sets the result to false and closes.
	 */
	public void cancel()
		{
		mResult = false;
		dispose();
		}

	public boolean getResult()
		{
		return mResult;
		}
	}
