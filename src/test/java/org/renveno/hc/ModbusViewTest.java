package org.renveno.hc;

import static org.junit.jupiter.api.Assertions.*;
import static org.renveno.hc.HeadlessControlTest.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renveno.ctrl.State;
import org.renveno.dev.modbus.mbDevWAGOStandIn;

/**
 * The HC1m window against the WAGO stand-in: the RH set point button, the RH fields and the
 * Modbus controller light.
 */
class ModbusViewTest
	{
	@TempDir
	Path home;
	mbDevWAGOStandIn wago;

	@AfterEach
	void dispose()
		{
		hcControl.disposeInstance();
		for (Window w : Window.getWindows())
			w.dispose();
		wago.stop();
		}

	static Component find(Container parent, String name)
		{
		for (Component c : parent.getComponents())
			{
			// A component matches by its name or by the text of a button; otherwise its children
			// are searched depth-first, and the first match wins.
			Component found = name.equals(c.getName()) || (c instanceof AbstractButton && name.equals(((AbstractButton) c).getText())) ? c : c instanceof Container ? find((Container) c, name) : null;
			if (found != null)
				return found;
			}
		return null;
		}

	static Component find(String name)
		{
		// Only visible windows are searched, so disposed or hidden windows are ignored.
		for (Window w : Window.getWindows())
			if (w.isVisible() && find(w, name) != null)
				return find(w, name);
		return null;
		}

	/**
	 * Presses a button; a modal input box it opens is answered with the text and OK.
	 */
	static void press(String button, String answer) throws Exception
		{
		// invokeLater keeps the test thread free while the click opens a modal dialog, which would
		// otherwise block until the dialog closed.
		SwingUtilities.invokeLater(((AbstractButton) find(button))::doClick);
		if (answer == null)
			return;
		// The OK button must sit inside a JDialog so that the main window's own controls are not
		// matched.
		waitFor(() -> find("OK") != null && SwingUtilities.getWindowAncestor(find("OK")) instanceof JDialog, 5000);
		Window dlg = SwingUtilities.getWindowAncestor(find("OK"));
		// The text is typed into the dialog's field named OptionPane.textField on the event thread
		// before OK is pressed.
		SwingUtilities.invokeAndWait(() -> ((JTextField) find(dlg, "OptionPane.textField")).setText(answer));
		SwingUtilities.invokeAndWait(((AbstractButton) find(dlg, "OK"))::doClick);
		}

	/**
	 * True if the component, painted, shows the colour.
	 */
	static boolean shows(JComponent c, java.awt.Color colour) throws Exception
		{
		// TYPE_INT_RGB pixels read back with full alpha, the same as Color.getRGB for an opaque
		// colour, so the comparison can match.
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> c.paint(img.getGraphics()));
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (img.getRGB(x, y) == colour.getRGB())
					return true;
		return false;
		}

	@Test
	void setPointButtonWritesRegistersAndFieldsShowReadbackAndFlags() throws Exception
		{
		int port = ModbusStandInTest.freePort();
		wago = mbDevWAGOStandIn.start(port);
		ModbusStandInTest.config(home, "HC1m", "\"ip\": \"127.0.0.1:" + port + "\"");
		hcApp.main(new String[]{"-home", home.toString()});
		// A 20 second limit covers the application's start until the instance is STOPPED and its
		// start button exists.
		waitFor(() -> hcControl.getInstance() != null && hcControl.getInstance().getState() == State.STOPPED && find("btStartControl") != null, 20000);
		press("btStartControl", null);
		waitFor(() -> hcControl.getInstance().getState() == State.READY, 5000);
		press("btSetPoint", "64.1");
		// Answering 64.1 writes RH mode (nvram 9 is 1) and 6410 into nvram 11, as in
		// ModbusStandInTest.
		waitFor(() -> wago.get("nvram", 11) == 6410 && wago.get("nvram", 9) == 1, 5000);
		JTextField sp = (JTextField) find("txtRHSetpoint"), rh = (JTextField) find("txtRHCurrent");
		// The set point field shows two decimals, while the measured RH only has to start with 64.
		waitFor(() -> sp.getText().equals("64.10") && rh.getText().startsWith("64."), 5000);
		JComponent light = (JComponent) find("lvModbusControllerState");
		assertTrue(shows(light, java.awt.Color.GREEN));
		// Raising status flag ro 1 turns the light yellow, and clearing it returns the light to
		// green.
		wago.set("ro", 1, 1);
		// call is needed because shows can throw, and waitFor takes a plain boolean.
		waitFor(() -> ModbusStandInTest.call(() -> shows(light, java.awt.Color.YELLOW)), 5000);
		wago.set("ro", 1, 0);
		waitFor(() -> ModbusStandInTest.call(() -> shows(light, java.awt.Color.GREEN)), 5000);
		}
	}
