// Replacement for the missing in-house library (org.renveno.ctrl), written for this project.
package org.renveno.ctrl;

import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.text.DefaultCaret;


/**
 * Dialog listing the controller and the live devices, refreshed each second; with expert access
 * it also lists the configuration.
 */
public class Inspector
	{
	private static class InspectorDialog extends JDialog
		{
		private final JTextArea mText = new JTextArea();
		private final Timer mTimer = new Timer(1000, e -> refresh());
		private boolean mExpert;

		InspectorDialog(JFrame owner, boolean modal, JCheckBoxMenuItem toggle, boolean expert)
			{
			super(owner, "Inspector", modal);
			mExpert = expert;
			mText.setEditable(false);
			mText.setFont(new Font("Monospaced", Font.PLAIN, 12));
			((DefaultCaret) mText.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
			getContentPane().add(new JScrollPane(mText));
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			addWindowListener(new WindowAdapter()
				{
				@Override
				public void windowClosed(WindowEvent e)
					{
					mTimer.stop();
					if (toggle != null)
						toggle.setSelected(false);
					}
				});
			refresh();
			mTimer.start();
			}

		void refresh()
			{
			StringBuilder sb = new StringBuilder();
			Controller ctr = Controller.getController();
			if (ctr == null)
				sb.append("Controller: none\n");
			else
				sb.append("Controller\n  State:  ").append(ctr.getState().getDescription()).append("\n  Status: ").append(ctr.getStatus()).append("\n");
			sb.append("\nDevices\n");
			for (Device dev : Device.getDevices())
				sb.append(String.format("  %-20s %-20s online=%-5b simulated=%b%n", dev.getName(), dev.getState().getDescription(), dev.isOnline(), dev.isSimulated()));
			if (mExpert && (ctr != null))
				sb.append("\nConfiguration\n").append(Controller.GSON.toJson(ctr.getConfig())).append("\n");
			if (!sb.toString().equals(mText.getText()))
				mText.setText(sb.toString());
			}
		}

	/**
	 * Creates the dialog (shown by the caller); closing it unticks toggle.
	 */
	public static JDialog getInspectorDialog(JFrame owner, boolean modal, JCheckBoxMenuItem toggle, boolean expert)
		{
		return new InspectorDialog(owner, modal, toggle, expert);
		}

	/**
	 * Shows or hides the configuration in a dialog made by getInspectorDialog.
	 */
	public static void setExpertAccess(JDialog dlg, boolean expert)
		{
		((InspectorDialog) dlg).mExpert = expert;
		((InspectorDialog) dlg).refresh();
		}
	}
