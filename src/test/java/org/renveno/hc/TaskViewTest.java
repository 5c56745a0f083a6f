/*
 * Starts the whole program with its window, in simulation, and drives the Swing components it
 * finds by name. It selects tabs, sets spinners, clicks buttons and answers dialogs, then checks
 * the controller's state, its task output and the set points logged. The tests run in @Order on
 * one program, so the state carries over; for example, the protocol steps start from the 52 left
 * by the gradient. Components are changed only on the event thread, while the test thread polls
 * and waits.
 */
package org.renveno.hc;

import static org.junit.jupiter.api.Assertions.*;
import static org.renveno.hc.HeadlessControlTest.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.renveno.ctrl.State;

/**
 * Tasks started from the window: the Tasks tab, Exec script and Abort (run under Xvfb).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TaskViewTest
	{
	@TempDir
	static Path home;
	static hcControl ctr;
	static hcView view;

	/**
	 * Searches depth first: each child is tested before its own children, and the first component
	 * of the type whose name matches is returned. A null name accepts any name, and the method
	 * gives null when nothing matches.
	 */
	static <T extends Component> T find(Container parent, Class<T> type, String name)
		{
		for (Component c : parent.getComponents())
			{
			if (type.isInstance(c) && (name == null || name.equals(c.getName())))
				return type.cast(c);
			T ret = c instanceof Container ? find((Container) c, type, name) : null;
			if (ret != null)
				return ret;
			}
		return null;
		}

	static <T extends Component> T find(String name, Class<T> type)
		{
		return find(view.getFrame(), type, name);
		}

	/** Waits for a shown dialog holding a T. */
	static <T extends Component> T dialog(Class<T> type) throws InterruptedException
		{
		// Polls up to 100 times at 100 ms intervals, about 10 s, looking for a showing JDialog
		// that contains a component of the type. fail throws, so its return value is never used.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && find(w, type, null) != null)
					return find(w, type, null);
		return fail("no dialog");
		}

	/** Shows the tab, sets the spinners (name, value pairs) and clicks the button. */
	static void click(String tab, String button, Object... spinners) throws Exception
		{
		// The tab and the spinner values are set with invokeAndWait, so they are in place before
		// the click. The click uses invokeLater because a button that opens a dialog waiting for
		// input would keep invokeAndWait from returning, while the test must go on to answer that
		// dialog.
		SwingUtilities.invokeAndWait(() ->
			{
			find("jTabbedPane1", JTabbedPane.class).setSelectedComponent(find(tab, Container.class));
			// Spinners come in pairs, a name at i and its value at i + 1. For example,
			// "spGradientRH", 52.0, "spGradientTime", 1 sets two spinners.
			for (int i = 0; i < spinners.length; i += 2)
				find((String) spinners[i], JSpinner.class).setValue(spinners[i + 1]);
			});
		SwingUtilities.invokeLater(() -> find(button, AbstractButton.class).doClick());
		}

	static void waitReady() throws Exception
		{
		waitFor(() -> ctr.getState() == State.READY, 10000);
		}

	@BeforeAll
	static void start() throws Exception
		{
		// This config.json sets the exporter port for this run.
		Files.write(home.resolve("config.json"), "{\"ds\": {\"exporter_port\": 9105}}".getBytes());
		hcApp.main(new String[]{"-simul", "-home", home.toString()});
		// The program is expected to come up STOPPED. The test then starts it and sets the base
		// point of 50 that the first test ramps from.
		waitFor(() -> hcControl.getInstance() != null && hcControl.getInstance().getState() == State.STOPPED, 20000);
		ctr = hcControl.getInstance();
		view = (hcView) ctr.getViewer();
		ctr.start();
		ctr.setRH(50);
		waitFor(() -> HeadlessControlTest.get(ctr::getSetpointRH) == 50, 3000);
		}

	@AfterAll
	static void stop() throws Exception
		{
		hcControl.disposeInstance();
		// The frame is disposed on the event thread after the controller.
		SwingUtilities.invokeAndWait(() -> view.getFrame().dispose());
		}

	@Test
	@Order(1)
	void tasksTabGradientRampsSetPoint() throws Exception
		{
		click("pnTasks", "btGradient", "spGradientRH", 52.0, "spGradientTime", 1);
		waitFor(() -> ctr.getState() == State.RUNNING, 3000);
		// An empty invokeAndWait lets the queued event-thread updates run first, so the button
		// checks see the view as it is while the task runs.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(find("btAbort", AbstractButton.class).isVisible() && find("btStopScript", AbstractButton.class).isEnabled());
		waitReady();
		assertEquals("52.0", ctr.getTaskOutputStr());
		waitFor(() -> HeadlessControlTest.get(ctr::getSetpointRH) == 52, 3000);
		assertTrue(TaskRemoteTest.files(home, "data").matches(TaskRemoteTest.sp(50, 51, 52)));
		}

	@Test
	@Order(2)
	void tasksTabProtocolStepsSetPoint() throws Exception
		{
		// The protocol is expected to step by 2 from the 52 left by the previous test, logging 52,
		// 52, 54 and 56.
		click("pnTasks", "btGradient1", "spProtocolRH", 56.0, "spProtocolStep", 2.0, "spProtocolDelay", 1);
		waitFor(() -> ctr.getState() == State.RUNNING, 3000);
		waitReady();
		assertTrue(TaskRemoteTest.files(home, "data").matches(TaskRemoteTest.sp(52, 52, 54, 56)));
		}

	@Test
	@Order(3)
	void execScriptShowsHeaderAndPassesParameters() throws Exception
		{
		File file = home.resolve("script").resolve("echo.py").toFile();
		// The first comment line of the script is expected as the header of the prompt, followed
		// by a blank line and the question. The input " a b " giving "a+b" shows that parameters
		// are split on spaces with the outer spaces dropped, and sys.exit(0) must leave the
		// exception string empty.
		Files.write(file.toPath(), "# Echoes its arguments.\nimport sys\nprint('RET: ' + '+'.join(sys.argv[1:]))\nsys.exit(0)\n".getBytes());
		click("pnAdvanced", "btExecScript");
		JFileChooser chooser = dialog(JFileChooser.class);
		SwingUtilities.invokeAndWait(() ->
			{
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			});
		JOptionPane prompt = dialog(JOptionPane.class);
		assertEquals("Echoes its arguments.\n\nEnter the script's parameters (if any):", prompt.getMessage());
		SwingUtilities.invokeAndWait(() ->
			{
			prompt.setInputValue(" a b ");
			// Setting the value to OK_OPTION closes the prompt as if OK were pressed, with the
			// input value set above.
			prompt.setValue(JOptionPane.OK_OPTION);
			});
		waitFor(() -> "a+b".equals(ctr.getTaskOutputStr()), 10000);
		waitReady();
		assertEquals("", ctr.getTaskExceptionStr());
		}

	@Test
	@Order(4)
	void abortEndsRunningTask() throws Exception
		{
		// A time of 999 keeps the gradient running long enough to abort it. After Abort, READY
		// must return within 3 s with no output and no exception.
		click("pnTasks", "btGradient", "spGradientRH", 60.0, "spGradientTime", 999);
		waitFor(() -> ctr.getState() == State.RUNNING && find("btAbort", AbstractButton.class).isVisible(), 3000);
		SwingUtilities.invokeLater(() -> find("btAbort", AbstractButton.class).doClick());
		waitFor(() -> ctr.getState() == State.READY, 3000);
		assertEquals("", ctr.getTaskOutputStr());
		assertEquals("", ctr.getTaskExceptionStr());
		}
	}
