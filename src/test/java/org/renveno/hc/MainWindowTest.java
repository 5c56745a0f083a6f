/*
 * Drives the main window of a simulated hcApp as a user would. Clicks are posted with invokeLater,
 * modal boxes are answered through newest and answer, and the effect is checked in the controller,
 * the chart's private fields and files under a temporary home. user.home is pointed at that
 * folder, because the framework keeps window sessions there, and it is restored afterwards. The
 * tests share one controller and window and depend on their order. Later tests rely on the set
 * points, preferences, access level and configuration that earlier ones leave behind. Test 9
 * replaces the controller with one that is not simulated, and test 11 runs the exit listeners by
 * hand.
 */
package org.renveno.hc;

import static org.junit.jupiter.api.Assertions.*;
import static org.renveno.hc.HeadlessControlTest.get;
import static org.renveno.hc.HeadlessControlTest.read;
import static org.renveno.hc.HeadlessControlTest.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.renveno.ctrl.State;
import org.renveno.gui.frmEdit;
import org.renveno.gui.frmImage;
import org.renveno.gui.frmTable;

import fr.esrf.tangoatk.widget.util.chart.JLChart;

/**
 * The main window (hcApp launched with -simul) and its menus, buttons and dialogs, used as a user
 * would: buttons and menu items are clicked, modal boxes answered.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest
	{
	@TempDir
	static Path home;
	static String userHome = System.getProperty("user.home");
	static hcControl ctr;
	static hcView view;
	static JFrame frame;

	/** The first component of that type in c, menus included, whose name or text is name (any when null). */
	static <T> T find(Component c, Class<T> type, String name)
		{
		// Buttons and labels also match by their text, so menu items and "OK" or "Close" buttons
		// are found by what they show.
		String text = (c instanceof AbstractButton) ? ((AbstractButton) c).getText() : (c instanceof JLabel) ? ((JLabel) c).getText() : null;
		if (type.isInstance(c) && (name == null || name.equals(c.getName()) || name.equals(text)))
			return type.cast(c);
		// Every Swing component is a Container, so the cast holds. A JMenu's items come from its
		// menu components instead.
		Component[] children = (c instanceof JMenu) ? ((JMenu) c).getMenuComponents() : ((Container) c).getComponents();
		for (Component child : children)
			{
			T found = find(child, type, name);
			if (found != null)
				return found;
			}
		return null;
		}

	/** The last created showing window of that type that passes the test, waited for. */
	static <T extends Window> T newest(Class<T> type, Predicate<T> test) throws InterruptedException
		{
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(() ->
			{
			// The result is cleared on each poll, so a window closed in the meantime is not
			// returned. The last match in the window list wins.
			found.set(null);
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w)))
					found.set(type.cast(w));
			return found.get() != null;
			}, 5000);
		return found.get();
		}

	static void edt(Runnable r) throws Exception
		{
		SwingUtilities.invokeAndWait(r);
		}

	/** Clicks later on the event thread, since the click may open a modal dialog. */
	static void click(Component button)
		{
		SwingUtilities.invokeLater(((AbstractButton) button)::doClick);
		}

	static void click(String name)
		{
		click(find(frame, AbstractButton.class, name));
		}

	/**
	 * Answers the newest message, input or password box (text typed, OK pressed; returns its message)
	 * or file chooser (text is the file chosen).
	 */
	static String answer(String text) throws Exception
		{
		// Only dialogs holding an option pane or a file chooser count, so other open dialogs are
		// passed over.
		JDialog dlg = newest(JDialog.class, d -> find(d, JOptionPane.class, null) != null || find(d, JFileChooser.class, null) != null);
		JFileChooser chooser = find(dlg, JFileChooser.class, null);
		JOptionPane pane = find(dlg, JOptionPane.class, null);
		if (chooser != null)
			edt(() ->
				{
				chooser.setSelectedFile(new File(text));
				chooser.approveSelection();
				});
		else
			{
			// With null the field is left as it is. A password box's JPasswordField is a
			// JTextField too, so it is found the same way.
			if (text != null)
				edt(() -> find(dlg, JTextField.class, null).setText(text));
			// OK is clicked without waiting, since it may open the next modal box, such as an
			// error message.
			click(find(dlg, AbstractButton.class, "OK"));
			}
		waitFor(() -> !dlg.isShowing(), 5000);
		// When the message is an array, as in a box holding a field, its first element is the text
		// returned.
		return (pane == null) ? null : String.valueOf((pane.getMessage() instanceof Object[]) ? ((Object[]) pane.getMessage())[0] : pane.getMessage());
		}

	/** A private field of the chart stand-in, to see what hc has drawn. */
	static Object field(Object obj, String name)
		{
		try
			{
			// getDeclaredField only looks at the object's own class, so the field must be declared
			// there and not in a superclass.
			Field f = obj.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(obj);
			}
		catch (ReflectiveOperationException ex)
			{
			throw new IllegalStateException(ex);
			}
		}

	static int rhPoints()
		{
		// Each reading added to the chart's RH data view adds one point.
		return ((List<?>) field(ctr.mChart.dvRH, "points")).size();
		}

	static void startControl() throws Exception
		{
		click("btStartControl");
		waitFor(() -> ctr.getState() == State.READY, 5000);
		}

	@BeforeAll
	static void launch() throws Exception
		{
		// The framework keeps window sessions under user.home
		System.setProperty("user.home", home.toString());
		// Fixes the exporter port and sets the admin password that test 6 types.
		Files.write(home.resolve("config.json"), "{\"ds\": {\"exporter_port\": 9103}, \"pwd_admin\": \"pw\"}".getBytes());
		// Dew point plotting starts on, so test 3 can check that turning it off hides
		// btSetDewPoint.
		Files.write(home.resolve("prefs.json"), "{\"chart\": {\"plot_dew_point_temp\": true}}".getBytes());
		HeadlessControlTest.launch(home, State.STOPPED, "-simul");
		ctr = hcControl.getInstance();
		view = (hcView) ctr.getViewer();
		frame = view.getFrame();
		}

	@AfterAll
	static void close() throws Exception
		{
		hcControl.disposeInstance();
		edt(frame::dispose);
		// Restored so that later test classes in this JVM see the real home again.
		System.setProperty("user.home", userHome);
		}

	@Test
	@Order(1)
	void startShowsReadingsStopStopsThemAndSessionNameMakesFolder() throws Exception
		{
		assertTrue(frame.isShowing());
		startControl();
		JTextField rh = find(frame, JTextField.class, "txtRHCurrent");
		JTextField dew = find(frame, JTextField.class, "txtDewPointTempCurrent");
		JTextField sample = find(frame, JTextField.class, "txtExtTempCurrent");
		waitFor(() -> !rh.getText().isEmpty() && !dew.getText().isEmpty() && !sample.getText().isEmpty(), 5000);
		waitFor(() -> rhPoints() > 1, 5000);
		click("btStopControl");
		waitFor(() -> ctr.getState() == State.STOPPED, 5000);
		int points = rhPoints();
		// After the field is cleared, 1.5 s pass. Stopped control must neither refill it nor add
		// chart points.
		edt(() -> rh.setText(""));
		Thread.sleep(1500);
		assertEquals("", rh.getText());
		assertEquals(points, rhPoints());

		JTextField session = find(frame, JTextField.class, "txtSession");
		click("cbUseSession");
		edt(() -> session.setText("s1"));
		startControl();
		assertEquals("s1", ctr.getSession());
		assertTrue(home.resolve("sessions").resolve("s1").toFile().isDirectory());
		click("btStopControl");
		waitFor(() -> ctr.getState() == State.STOPPED, 5000);
		edt(() -> session.setText(""));
		startControl();
		assertNull(ctr.getSession());
		// Starting with an empty name clears the session, and the check box is unticked a little
		// later.
		waitFor(() -> !find(frame, AbstractButton.class, "cbUseSession").isSelected(), 2000);
		}

	@Test
	@Order(2)
	void setPointBoxesRejectTextAndOutOfRangeValues() throws Exception
		{
		// The same steps run for the RH and the dew point set point buttons.
		for (String button : new String[]{"btSetPoint", "btSetDewPoint"})
			{
			HeadlessControlTest.Getter setPoint = button.equals("btSetPoint") ? ctr::getSetpointRH : ctr::getSetpointDewPointTemp;
			assertTrue(find(frame, AbstractButton.class, button).isShowing());
			click(button);
			answer("12.5");
			waitFor(() -> get(setPoint) == 12.5, 3000);
			click(button);
			answer("abc");
			// "abc" is not a number: the input box closes and an error box naming the text
			// follows, answered here with null.
			assertTrue(answer(null).contains("abc"));
			click(button);
			answer("150");
			// 150 is out of range, so the error box appears and the set point stays 12.5.
			assertEquals("Value should be between 0 and 100", answer(null));
			assertEquals(12.5, get(setPoint));
			}
		}

	@Test
	@Order(3)
	void preferencesAreSavedAndApplied() throws Exception
		{
		click("jMenuPrefs");
		hcDlgPrefs dlg = newest(hcDlgPrefs.class, d -> true);
		edt(() ->
			{
			find(dlg, JTextField.class, "txtWindow").setText("120");
			find(dlg, JCheckBox.class, "ckShowMarkers").setSelected(true);
			find(dlg, JCheckBox.class, "ckShowDewPointTemp").setSelected(false);
			find(dlg, JTextField.class, "txtImgProcROI").setText("10,20,110,120");
			});
		click(find(dlg, AbstractButton.class, "btOK"));
		// A window of 120 s is kept by the chart in milliseconds, as 120000.0. Turning off the dew
		// point hides its set point button.
		waitFor(() -> field(ctr.mChart.chart, "mDuration").equals(120000.0) && ctr.mChart.isMarkersVisible()
				&& !find(frame, AbstractButton.class, "btSetDewPoint").isVisible(), 5000);
		String saved = read(home.resolve("prefs.json").toFile());
		assertTrue(saved.contains("\"window\": 120") && saved.contains("\"show_markers\": true") && saved.contains("\"xmin\": 10"), saved);
		assertEquals("10,20,110,120", ctr.getPrefs().img_proc.roi.toString());
		}

	@Test
	@Order(4)
	void chartPopupMenuAndViewButtons() throws Exception
		{
		hcChart chart = ctr.mChart;
		boolean markers = chart.isMarkersVisible();
		// A right-button press flagged as a popup trigger opens the chart's context menu.
		edt(() -> chart.chart.dispatchEvent(new MouseEvent(chart.chart, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 50, 50, 1, true, MouseEvent.BUTTON3)));
		JPopupMenu popup = chart.chart.getComponentPopupMenu();
		waitFor(popup::isShowing, 3000);
		for (String item : new String[]{"80-100", "None", "Toggle markers"})
			click(find(popup, AbstractButton.class, item));
		// The markers only need to differ from their state before the clicks, since Toggle markers
		// flips them.
		waitFor(() -> chart.mnuRH80100.isSelected() && chart.getViewType() == hcChart.ViewType.None && chart.isMarkersVisible() != markers, 3000);
		click(find(popup, AbstractButton.class, "DropSize"));
		waitFor(() -> chart.getViewType() == hcChart.ViewType.DropSize, 3000);
		click("rbTemperature");
		waitFor(() -> chart.getViewType() == hcChart.ViewType.Temperature, 3000);
		click("rbDropSize");
		waitFor(() -> chart.getViewType() == hcChart.ViewType.DropSize, 3000);
		}

	@Test
	@Order(5)
	void fileMenuOpensDataChartTablesEditorAndImage() throws Exception
		{
		Path alm = home.resolve("alarm").resolve("old.alm");
		// A single SET line, in the tab-separated layout of alarm files, so the table has a row to
		// show.
		Files.write(alm, "2020-01-01 00:00:00.000\tSET\tDG4\t1\tCommunication timeout\n".getBytes());
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", home.resolve("image").resolve("x.png").toFile());
		// files, menus and frames are parallel: index i chooses files[i] through menus[i] and
		// expects a window of frames[i] titled with that path.
		String[] files = {home.resolve("data").toFile().listFiles()[0].getPath(), home.resolve("log").toFile().listFiles()[0].getPath(), alm.toString(),
				home.resolve("script").resolve("gradient.py").toString(), home.resolve("image").resolve("x.png").toString()};
		String[] menus = {"jMenuOpen", "jMenuOpenLog", "jMenuItem1", "jMenuOpenScript", "jMenuOpenImage"};
		Class<?>[] frames = {hcFrmChart.class, frmTable.class, frmTable.class, frmEdit.class, frmImage.class};
		for (int i = 0; i < files.length; i++)
			{
			String file = files[i];
			Class<?> type = frames[i];
			click(menus[i]);
			answer(file);
			Frame frm = newest(Frame.class, f -> type.isInstance(f) && file.equals(f.getTitle()));
			if (type == frmTable.class)
				assertTrue(find(frm, JTable.class, null).getRowCount() > 0);
			if (type == frmEdit.class)
				assertEquals(read(new File(file)), find(frm, JTextArea.class, null).getText());
			// Each window is closed, so newest cannot pick it up in the next round.
			edt(frm::dispose);
			}
		}

	@Test
	@Order(6)
	void userSeesConfigurationReadOnlyAndAdminNeedsThePassword() throws Exception
		{
		assertTrue(find(frame, JMenu.class, "mnuAccessLevel").isVisible());
		click("jMenuConfig");
		hcDlgConfig dlg = newest(hcDlgConfig.class, d -> true);
		// At user level the text is read-only, and the admin password does not appear in it.
		assertFalse(find(dlg, JTextArea.class, null).isEditable());
		assertFalse(find(dlg, JTextArea.class, null).getText().contains("\"pw\""));
		click(find(dlg, AbstractButton.class, "OK"));
		waitFor(() -> !dlg.isShowing(), 3000);
		click("rbAccessLevelAdmin");
		// The password is typed into its field, which has the focus
		waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JPasswordField, 3000);
		// Waits for the password field to take the focus, then types the wrong password.
		answer("wrong");
		// The error box follows. The level stays User, and its radio button is ticked again.
		assertEquals("Invalid password", answer(null));
		assertEquals(hcView.AccessLevel.User, view.mAccessLevel);
		waitFor(() -> find(frame, AbstractButton.class, "rbAccessLevelUser").isSelected(), 2000);
		click("rbAccessLevelAdmin");
		answer("pw");
		waitFor(() -> view.mAccessLevel == hcView.AccessLevel.Admin, 2000);
		}

	@Test
	@Order(7)
	void adminConfigurationChangeIsSavedAndMalformedEntryIsReported() throws Exception
		{
		click("jMenuConfig");
		hcDlgConfig dlg = newest(hcDlgConfig.class, d -> true);
		JTextArea text = find(dlg, JTextArea.class, null);
		assertTrue(text.getText().contains("\"pwd_admin\": \"pw\""));
		// HC9 is no constant of the model enum, so the check reports the model entry and the
		// dialog stays open with the text.
		edt(() -> text.setText(text.getText().replace("\"model\": \"HC1\"", "\"model\": \"HC9\"")));
		click(find(dlg, AbstractButton.class, "OK"));
		assertEquals("Bad configuration values:\ninvalid entry model", answer(null));
		assertTrue(dlg.isShowing());
		// HC1 is put back and three values are changed. OK then accepts, and the configuration is
		// saved to config.json.
		edt(() -> text.setText(text.getText().replace("HC9", "HC1").replace("\"beep\": false", "\"beep\": true").replace("\"relative_sizes\": false", "\"relative_sizes\": true")));
		click(find(dlg, AbstractButton.class, "OK"));
		waitFor(() -> HeadlessControlTest.text(home.resolve("config.json").toFile()).contains("\"beep\": true"), 5000);
		assertTrue(ctr.getConfig().beep);
		assertEquals(hcConfig.DeviceModel.HC1, ctr.getConfig().model);
		click("rbDropSize");
		// relative_sizes true shows the drop size in percent.
		waitFor(() -> "%".equals(field(ctr.mChart.dvDropSize, "unit")), 3000);
		}

	@Test
	@Order(8)
	void inspectorFollowsItsMenuTickAndAboutShowsVersion() throws Exception
		{
		click("mnuInspector");
		JDialog inspector = newest(JDialog.class, d -> "Inspector".equals(d.getTitle()));
		waitFor(() -> find(inspector, JTextArea.class, null).getText().contains("DG4"), 3000);
		click("mnuInspector");
		// Clicking the ticked menu item again disposes the inspector.
		waitFor(() -> !inspector.isDisplayable(), 3000);
		click("mnuInspector");
		JDialog again = newest(JDialog.class, d -> "Inspector".equals(d.getTitle()));
		// Closing the window itself must untick the menu item too.
		edt(() -> again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING)));
		waitFor(() -> !find(frame, AbstractButton.class, "mnuInspector").isSelected(), 3000);

		click("aboutMenuItem");
		hcDlgAbout about = newest(hcDlgAbout.class, d -> true);
		assertNotNull(find(about, JLabel.class, "hc"));
		// A label must show the version string from the application's resources.
		assertNotNull(find(about, JLabel.class, hcApp.getApplication().getContext().getResourceMap().getString("Application.version")));
		click(find(about, AbstractButton.class, "Close"));
		waitFor(() -> !about.isShowing(), 3000);
		}

	@Test
	@Order(9)
	void unsimulatedAlarmBlinksAndDoubleClickAcknowledgesIt() throws Exception
		{
		// A controller without -simul, made the way hcApp.startup makes it
		hcControl.disposeInstance();
		// Created on the event thread with the existing view and without -simul, so starting ends
		// in a communication error.
		edt(() -> hcControl.createInstance(view, new String[]{"-home", home.toString()}).initialize());
		ctr = hcControl.getInstance();
		click("btStartControl");
		waitFor(() -> ctr.getState() == State.COMMUNICATION_ERROR, 5000);
		JTable alarms = view.getAlarmTable();
		waitFor(() -> alarms.getRowCount() > 0 && "ACTIVE".equals(alarms.getValueAt(0, 1)), 3000);
		// The first column holds a timestamp of the form "yyyy-MM-dd HH:".
		assertTrue(alarms.getValueAt(0, 0).toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:.*"));
		waitFor(() -> find(frame, JLabel.class, "statusAnimationLabel").getText().startsWith("ALM"), 3000);
		edt(() ->
			{
			alarms.setRowSelectionInterval(0, 0);
			// A double click on the selected alarm row acknowledges it.
			alarms.dispatchEvent(new MouseEvent(alarms, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
			});
		waitFor(() -> "ACK".equals(alarms.getValueAt(0, 1)), 3000);
		assertFalse(ctr.hasAlarmActiveNotAcknowledged());
		}

	@Test
	@Order(10)
	void chartFrameAndPreferencesMainsOpenTheirWindows() throws Exception
		{
		hcChart.main(new String[0]);
		hcFrmChart.main(new String[0]);
		hcDlgPrefs.main(new String[0]);
		// Each main must have opened its window, which is then disposed so none outlives the test.
		for (Window w : new Window[]{newest(JFrame.class, f -> f.getTitle().isEmpty() && find(f, JLChart.class, null) != null),
				newest(hcFrmChart.class, f -> f.getTitle().isEmpty()), newest(hcDlgPrefs.class, d -> true)})
			edt(w::dispose);
		}

	@Test
	@Order(11)
	void exitDisposesTheController() throws Exception
		{
		// Exit is the framework's quit action, whose exit listeners run before it ends the JVM
		Application app = hcApp.getApplication();
		// The exit menu item carries the framework's quit action. The listeners are called here by
		// hand, because quit itself would end the JVM.
		assertSame(app.getContext().getActionMap().get("quit"), find(frame, AbstractButton.class, "exitMenuItem").getAction());
		EventObject event = new EventObject(frame);
		for (Application.ExitListener listener : app.getExitListeners())
			{
			assertTrue(listener.canExit(event));
			listener.willExit(event);
			}
		assertNull(hcControl.getInstance());
		// Disposal leaves no instance, and the old controller in CLOSING.
		assertEquals(State.CLOSING, ctr.getState());
		}
	}
