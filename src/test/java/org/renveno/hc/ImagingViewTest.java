/*
 * Drives the windowed program in simulation. The main window's buttons, menus and ROI mouse
 * gestures are used, and their effect is checked in the controller, in prefs.json, in saved files
 * and in painted pixels. Launch uses ImagingTest.prepare, so the same File source and 80 px drop
 * are measured. The tests share one controller and run in a fixed order. The last one disposes it
 * and restarts through hcControl.main with -view, then looks for the "Image" dialog. edt runs work
 * on the event thread and waits for it, click posts a click without waiting, and answer fills the
 * modal dialogs those clicks open.
 */
package org.renveno.hc;

import static org.junit.jupiter.api.Assertions.*;
import static org.renveno.hc.HeadlessControlTest.read;
import static org.renveno.hc.HeadlessControlTest.waitFor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.renveno.ctrl.State;
import org.renveno.imaging.ImageViewer;
import org.renveno.imaging.ROI;

/**
 * The image jobs of the main window (run under Xvfb), then the image window of hcControl -view.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImagingViewTest
	{
	@TempDir
	static Path home;
	static hcControl ctr;
	static hcView view;

	interface Task {void run() throws Exception;}

	static void edt(Task task) throws Exception
		{
		// invokeAndWait cannot pass checked exceptions back, so a failing task is wrapped in a
		// RuntimeException and surfaces wrapped once more by invokeAndWait.
		SwingUtilities.invokeAndWait(() ->
			{
			try
				{
				task.run();
				}
			catch (Exception ex)
				{
				throw new RuntimeException(ex);
				}
			});
		}

	/** The component of that class (and name, if given) in c, menus included. */
	static <T> T find(Component c, Class<T> type, String name)
		{
		if (type.isInstance(c) && (name == null || name.equals(c.getName())))
			return type.cast(c);
		// Menu items are not among a JMenu's components, so its menu components are searched
		// instead. Other components have no children.
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (Component child : children)
			{
			T found = find(child, type, name);
			if (found != null)
				return found;
			}
		return null;
		}

	static void click(String name) throws Exception
		{
		AbstractButton button = find(view.getFrame(), AbstractButton.class, name);
		// Posted with invokeLater and not waited for, because the click may open a modal dialog
		// that would block the caller.
		SwingUtilities.invokeLater(button::doClick);
		}

	/** Waits for a dialog and answers it: a file for a file chooser, else the text (if any) and OK; msg is its message. */
	static void answer(String text) throws Exception
		{
		// The last showing dialog in the window list wins. The "Image" window is left out, since
		// it stays open while other dialogs come and go.
		JDialog[] dialog = new JDialog[1];
		waitFor(() ->
			{
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !"Image".equals(((JDialog) w).getTitle()))
					dialog[0] = (JDialog) w;
			return dialog[0] != null;
			}, 15000);
		edt(() ->
			{
			JFileChooser chooser = find(dialog[0], JFileChooser.class, null);
			if (chooser != null)
				{
				// For a file chooser, text is taken as the path to choose.
				chooser.setSelectedFile(new File(text));
				chooser.approveSelection();
				return;
				}
			JOptionPane pane = find(dialog[0], JOptionPane.class, null);
			// The message is kept in msg so that a test can check a result box after answering it
			// with null.
			msg = String.valueOf(pane.getMessage());
			pane.setInputValue(text);
			pane.setValue(JOptionPane.OK_OPTION);
			});
		}

	static String msg;

	static BufferedImage paint(JComponent c) throws Exception
		{
		// The image has the component's current size, so the component must already be laid out.
		BufferedImage b = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		edt(() -> c.paint(b.getGraphics()));
		return b;
		}

	/** The colour shown at an image point of the viewer. */
	static Color pixel(ImageViewer iv, int x, int y) throws Exception
		{
		// Image coordinates are turned into display coordinates first, since the viewer may scale
		// and shift the picture.
		Point p = iv.convertImageCoordToDisplayCoord(new Point(x, y));
		return new Color(paint(iv).getRGB(p.x, p.y));
		}

	/** True when the chart shows a drop size line below its legend. */
	static boolean dropSizePlotted() throws Exception
		{
		BufferedImage b = paint(ctr.mChart.chart);
		// Rows above 40 are skipped so that the legend's cyan does not count. Only exactly cyan
		// pixels count.
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 40; y < b.getHeight(); y++)
				if (b.getRGB(x, y) == Color.CYAN.getRGB())
					return true;
		return false;
		}

	static void mouse(int id, int x, int y) throws Exception
		{
		JComponent r = view.getImageViewer().getRenderer();
		Point p = view.getImageViewer().convertImageCoordToDisplayCoord(new Point(x, y));
		// Sent straight to the renderer at the display point, as a button 1 event.
		edt(() -> r.dispatchEvent(new MouseEvent(r, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1)));
		}

	static void drag(int x1, int y1, int x2, int y2) throws Exception
		{
		mouse(MouseEvent.MOUSE_PRESSED, x1, y1);
		mouse(MouseEvent.MOUSE_DRAGGED, x2, y2);
		mouse(MouseEvent.MOUSE_RELEASED, x2, y2);
		}

	static void assertROI(ROI roi, int... expected)
		{
		// Every corner may be off by up to 2 px, to allow for display rounding.
		int[] actual = {roi.xmin, roi.ymin, roi.xmax, roi.ymax};
		for (int i = 0; i < 4; i++)
			assertEquals(expected[i], actual[i], 2, roi.toString());
		}

	@BeforeAll
	static void start() throws Exception
		{
		ImagingTest.prepare(home);
		// Without -nogui the window opens and control stays STOPPED until its start button is
		// pressed.
		HeadlessControlTest.launch(home, State.STOPPED, "-simul");
		ctr = hcControl.getInstance();
		view = (hcView) ctr.getViewer();
		click("btStartControl");
		waitFor(() -> ctr.getState() == State.READY, 10000);
		// The saved window session may have left the image pane closed: open it as a user would
		edt(() -> find(view.getFrame(), JSplitPane.class, "spTopSplit").setDividerLocation(0.5));
		// The drop must be measured before the tests read pixels or plots.
		ImagingTest.waitSize(80);
		}

	@AfterAll
	static void stop() throws Exception
		{
		// The frame and any "Image" dialog are disposed too, since windows outlive the controller
		// in this JVM.
		hcControl.disposeInstance();
		for (Window w : Window.getWindows())
			if (w == view.getFrame() || w instanceof JDialog && "Image".equals(((JDialog) w).getTitle()))
				w.dispose();
		}

	@Test
	@Order(1)
	void viewerShowsTheImageAndTheChartPlotsTheDropSize() throws Exception
		{
		ImageViewer iv = view.getImageViewer();
		// (160, 100) lies inside the dark 80 px band, and (300, 220) lies in the light background.
		assertTrue(pixel(iv, 160, 100).getRed() < 80);
		assertTrue(pixel(iv, 300, 220).getRed() > 180);
		click("rbDropSize");
		waitFor(() -> ctr.mChart.getViewType() == hcChart.ViewType.DropSize, 5000);
		// Up to 100 tries, 100 ms apart, until the cyan line shows.
		for (int i = 0; !dropSizePlotted(); i++)
			{
			assertTrue(i < 100, "no drop size line");
			Thread.sleep(100);
			}
		}

	@Test
	@Order(2)
	void roiIsDefinedDraggedAndReset() throws Exception
		{
		edt(view.mnuSetROI::doClick);
		// With Set ROI chosen, dragging draws the ROI from (40, 30) to (280, 200).
		drag(40, 30, 280, 200);
		assertROI(ctr.getPrefs().img_proc.roi, 40, 30, 280, 200);
		assertTrue(read(home.resolve("prefs.json").toFile()).contains("\"xmax\": " + ctr.getPrefs().img_proc.roi.xmax));
		// A grab error leaves the ROI frame in place
		ctr.onNewImage(null, null);
		drag(160, 100, 180, 120);
		// A drag starting inside the frame moves it by (20, 20): 40+20, 30+20, 280+20 and 200+20
		// give 60, 50, 300 and 220.
		assertROI(ctr.getPrefs().img_proc.roi, 60, 50, 300, 220);
		edt(view.mnuResetROI::doClick);
		assertFalse(ctr.getPrefs().img_proc.roi.isDefined());
		}

	@Test
	@Order(3)
	void checkBoxSwitchesTracking() throws Exception
		{
		click("ckImgProc");
		waitFor(() -> !ctr.isImageProcessingEnabled(), 5000);
		click("ckImgProc");
		waitFor(() -> ctr.isImageProcessingEnabled(), 5000);
		}

	@Test
	@Order(4)
	void saveImageAsAndSaveAnimation() throws Exception
		{
		File saved = new File(home.toFile(), "saved.png");
		click("jMenuSaveImageAs");
		// The file chooser is answered with the target path.
		answer(saved.getPath());
		waitFor(saved::exists, 5000);
		File folder = home.resolve("anim").toFile();
		folder.mkdir();
		click("jMenuSaveAnimation");
		// Four prompts are answered in turn: the folder, 100, 2 and the name "a". Two .bmp files
		// are expected, the second named a2.bmp.
		for (String text : new String[]{folder.getPath(), "100", "2", "a"})
			answer(text);
		waitFor(() -> new File(folder, "a2.bmp").exists(), 5000);
		assertEquals(2, folder.list().length);
		}

	@Test
	@Order(5)
	void crystallizationSearchFromTheTasksTab() throws Exception
		{
		click("onStartEquilibriumRHSearch");
		// The result box needs no text, and its message is checked through msg.
		answer(null);
		assertTrue(msg.startsWith("Drop size stabilized at RH="), msg);
		}

	@Test
	@Order(6)
	void viewOptionOpensTheImageWindow() throws Exception
		{
		hcControl.disposeInstance();
		// -view opens the image window. It must run on its own thread, because main may not
		// return.
		new Thread(() -> hcControl.main(new String[]{"-view", "-simul", "-home", home.toString()})).start();
		ImageViewer[] iv = new ImageViewer[1];
		waitFor(() ->
			{
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && "Image".equals(((JDialog) w).getTitle()))
					iv[0] = find(w, ImageViewer.class, null);
			// The wait ends once the viewer shows a drop outline.
			return iv[0] != null && iv[0].getCurrentOverlayBounds().isDefined();
			}, 15000);
		assertTrue(pixel(iv[0], 160, 100).getRed() < 80);
		}
	}
