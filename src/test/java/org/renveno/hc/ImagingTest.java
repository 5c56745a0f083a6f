/*
 * Runs the headless program in simulation with a File image source and checks drop-size
 * measurement. The tests change image/crystal.png and read the measured size remotely through a
 * proxy on port 9106. They run in a fixed order and share one controller, whose configuration
 * later tests change in place and then apply with restart. The last tests call
 * hcImgProc.InternalImgProc directly on painted images to check the measuring rules, and the
 * averaging over the size history. image draws the 320x240 test pictures, and show puts them where
 * the source reads them.
 */
package org.renveno.hc;

import static org.junit.jupiter.api.Assertions.*;
import static org.renveno.hc.HeadlessControlTest.read;
import static org.renveno.hc.HeadlessControlTest.text;
import static org.renveno.hc.HeadlessControlTest.waitFor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.renveno.BaseException;
import org.renveno.ctrl.State;
import org.renveno.imaging.ROI;
import org.renveno.net.ExporterClient;
import org.renveno.net.TransportProtocol;

/**
 * Drop-size tracking of the headless program on images written to image/crystal.png, driven
 * remotely on port 9106; then the measurement rules.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImagingTest
	{
	@TempDir
	static Path home;
	static hcControl ctr;
	/**
	 * The port matches ds.exporter_port in the configuration that prepare writes. Calls are only
	 * made once launch has returned.
	 */
	static hcServerInterface hc = (hcServerInterface) new ExporterClient("localhost", 9106, TransportProtocol.STREAM, 2, 4000).getProxy(hcServerInterface.class);

	/** A light 320x240 image with dark bands {top, height, ...} (a faint one when gray is given). */
	static BufferedImage image(int gray, int... bands)
		{
		// The background is gray 220. Each band spans x 80 to 239, and bands holds {top, height}
		// pairs. For example, image(40, 60, 80) darkens rows 60 to 139.
		BufferedImage im = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(220, 220, 220));
		g.fillRect(0, 0, 320, 240);
		g.setColor(new Color(gray, gray, gray));
		for (int i = 0; i < bands.length; i += 2)
			g.fillRect(80, bands[i], 160, bands[i + 1]);
		return im;
		}

	/** Writes the drop image where the File source reads it. */
	static void show(Path home, int top, int height) throws Exception
		{
		// Gray 40 gives a sharp edge against the 220 background.
		show(home, image(40, top, height));
		}

	static void show(Path home, BufferedImage image) throws Exception
		{
		Path tmp = home.resolve("image/tmp.png");
		ImageIO.write(image, "png", tmp.toFile());
		// Writing to tmp.png and then moving it atomically keeps the source from reading a
		// half-written file.
		Files.move(tmp, home.resolve("image/crystal.png"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}

	static void waitSize(double size) throws Exception
		{
		// Waits up to 10 s for a size within 2 px of the expected one. NaN never passes.
		waitFor(() -> Math.abs(dropSize() - size) <= 2, 10000);
		}

	static double dropSize()
		{
		try
			{
			return hc.getDropSize();
			}
		catch (BaseException ex)
			{
			return Double.NaN;
			}
		}

	static String data()
		{
		// The text of today's data file, or "" while it cannot be read.
		return text(new File(home.toFile(), "data/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".dat"));
		}

	/** Waits for a DS line with a value matching regex after the first from characters of the data file. */
	static void waitData(int from, String regex) throws Exception
		{
		// substring(from) skips what was already in the file, so only a DS line written afterwards
		// matches. (?s) lets .* run across lines.
		waitFor(() -> data().substring(from).matches("(?s).*DS;\\d+;" + regex + ";.*"), 5000);
		}

	/** Applies a changed configuration (which stops control) and starts again. */
	static void restart() throws Exception
		{
		// Callers first change fields of getConfig() in place. Passing that object back applies
		// it, which stops control, so start must follow.
		ctr.setConfig(ctr.getConfig());
		ctr.start();
		}

	/** A drop 80 px high in the image folder, and the configuration: File source, Internal processing, 200 ms. */
	static void prepare(Path home) throws Exception
		{
		Files.createDirectories(home.resolve("image"));
		show(home, 60, 80);
		// The exporter port, a File image source and Internal processing, with 200 ms intervals.
		Files.write(home.resolve("config.json"), ("{\"ds\": {\"exporter_port\": 9106}, \"image\": {\"source_type\": \"File\", \"interval\": 200},"
				+ " \"img_proc\": {\"type\": \"Internal\", \"interval\": 200}}").getBytes());
		}

	@BeforeAll
	static void start() throws Exception
		{
		prepare(home);
		HeadlessControlTest.launch(home, State.READY, "-nogui", "-simul");
		ctr = hcControl.getInstance();
		}

	@AfterAll
	static void stop()
		{
		hcControl.disposeInstance();
		}

	@Test
	@Order(1)
	void internalMeasurementReachesDataFileAndRemote() throws Exception
		{
		waitSize(80);
		int[] c = hc.getDropCoordinates();
		// x is the band centre, 80 + 160/2 = 160. The top is 60 and the bottom is 60 + 80 = 140.
		// c[2] is not checked.
		assertEquals(160, c[0], 1);
		assertEquals(60, c[1], 2);
		assertEquals(140, c[3], 2);
		// The logged size may read 80 or 81.
		waitFor(() -> data().matches("(?s).*DS;\\d+;8[01]\\.00;.*"), 5000);
		show(home, 40, 120);
		waitSize(120);
		}

	@Test
	@Order(2)
	void remoteROIIsSavedAndOneOutsideTheImageMeansTheWholeImage() throws Exception
		{
		hc.setROI(new int[]{10, 20, 300, 230});
		assertArrayEquals(new int[]{10, 20, 300, 230}, hc.getROI());
		// The ROI set remotely is written to prefs.json at once.
		assertTrue(read(home.resolve("prefs.json").toFile()).replaceAll("\\s", "").contains("\"xmin\":10,\"ymin\":20,\"xmax\":300,\"ymax\":230"));
		show(home, 60, 80);
		waitSize(80);
		// This ROI reaches past the 320x240 image, so the whole image is measured, and the new 120
		// px band is found.
		hc.setROI(new int[]{0, 0, 400, 400});
		show(home, 40, 120);
		waitSize(120);
		// -1 in every corner leaves the ROI undefined for the later tests.
		hc.setROI(new int[]{-1, -1, -1, -1});
		}

	@Test
	@Order(3)
	void trackingSwitchesAndAMissingImageIsACaptureError() throws Exception
		{
		hc.setDropSizeTracking(false);
		assertFalse(hc.getDropSizeTracking());
		// With tracking off, the size is NaN at once.
		assertTrue(Double.isNaN(hc.getDropSize()));
		hc.setDropSizeTracking(true);
		assertTrue(hc.getDropSizeTracking());
		waitSize(120);
		// Without the image file, capture fails, the size turns NaN and getDropSize raises the
		// capture error.
		Files.delete(home.resolve("image/crystal.png"));
		waitFor(() -> Double.isNaN(dropSize()), 5000);
		Thread.sleep(500);
		BaseException ex = assertThrows(BaseException.class, () -> ctr.getDropSize());
		assertEquals("Image processing exception: Error capturing image", ex.getMessage());
		show(home, 60, 80);
		waitSize(80);
		}

	@Test
	@Order(4)
	void remoteSnapshotAndAnimation() throws Exception
		{
		File snap = new File(home.toFile(), "snap.png");
		hc.saveSnapshot(snap.getPath());
		assertEquals(320, ImageIO.read(snap).getWidth());
		// Three frames named f1 to f3 with the jpg extension go into anim.
		hc.saveAnimation(3, 100, home.resolve("anim").toString(), "f", "jpg");
		assertArrayEquals(new String[]{"f1.jpg", "f2.jpg", "f3.jpg"}, new TreeSet<>(Arrays.asList(new File(home.toFile(), "anim").list())).toArray());
		Path outside = Files.createTempDirectory("outside");
		assertThrows(BaseException.class, () -> hc.saveSnapshot(outside.resolve("snap.png").toString()));
		assertThrows(BaseException.class, () -> hc.saveAnimation(3, 100, outside.toString(), "f", "jpg"));
		// Both calls with a folder outside home fail, and nothing is written there.
		assertEquals(0, outside.toFile().list().length);
		}

	@Test
	@Order(5)
	void remoteCrystallizationSearchEndsWithTheRH() throws Exception
		{
		hc.setRH(50);
		waitFor(() -> ctr.mSetpointRH == 50, 5000);
		hc.searchCrystalizationRH();
		waitFor(() -> ctr.getState() == State.READY, 15000);
		assertEquals("", hc.getTaskExceptionStr());
		// The search ends at RH 49, given as the task output and kept as the new set point.
		assertEquals("49.0", hc.getTaskOutputStr());
		assertEquals(49.0, hc.getSetpointRH());
		}

	@Test
	@Order(6)
	void relativeSizesStartAt100UntilTheReferenceIsReset() throws Exception
		{
		// With relative sizes, the first size after the restart counts as 100. The 120 px band
		// then reads 120/80 × 100 = 150, accepted from 149 to 151.
		ctr.getConfig().img_proc.relative_sizes = true;
		int n = data().length();
		restart();
		waitData(n, "100\\.00");
		n = data().length();
		show(home, 40, 120);
		waitData(n, "1(49|50|51)\\.\\d\\d");
		n = data().length();
		// Resetting the reference makes the current 120 px drop the new 100.
		hc.resetDropReferenceSize();
		waitData(n, "100\\.00");
		}

	@Test
	@Order(7)
	void scriptMeasuresTheDropThroughImgproc() throws Exception
		{
		ctr.getConfig().img_proc.relative_sizes = false;
		ctr.getConfig().img_proc.type = hcConfig.ImageProcType.Script;
		restart();
		show(home, 60, 80);
		waitSize(80);
		// Script processing leaves image/drop.png behind.
		assertTrue(new File(home.toFile(), "image/drop.png").exists());
		// A round drop: its narrow top and bottom rows count too
		BufferedImage round = image(220);
		// The filled oval spans rows 70 to 170, a height of 101, including its narrow top and
		// bottom rows.
		Graphics2D g = round.createGraphics();
		g.setColor(new Color(40, 40, 40));
		g.fillOval(80, 70, 160, 101);
		show(home, round);
		waitSize(101);
		}

	/** Measures with the internal processing; returns {y, height}. */
	static int[] measure(ROI roi, int gray, int... bands) throws Exception
		{
		// A processing object of its own, outside the controller, so the result depends only on
		// the image and the ROI.
		hcImgProc ip = new hcImgProc.InternalImgProc();
		ip.setROI(roi);
		hcImgProc.DropInfo di = ip.getDropInfo(image(gray, bands));
		return new int[]{di.y, di.height};
		}

	@Test
	@Order(8)
	void peaksAndROIFallback() throws Exception
		{
		// No edge, or edges too faint: no drop
		assertArrayEquals(new int[]{0, 0}, measure(new ROI(), 40));
		// A band of gray 214 on 220 is too faint to count as an edge.
		assertArrayEquals(new int[]{0, 0}, measure(new ROI(), 214, 60, 80));
		// The height spans the outermost edges
		int[] both = measure(new ROI(), 40, 30, 40, 150, 40);
		// Bands at rows 30 to 69 and 150 to 189 give a height from 30 to about 190, that is 160. y
		// is the middle, (30 + 190)/2 = 110.
		assertEquals(160, both[1], 2);
		assertEquals(110, both[0], 2);
		// A ROI limits the search; one crossing the image edge is replaced by the whole image
		assertEquals(40, measure(new ROI(2, 120, 300, 230), 40, 30, 40, 150, 40)[1], 2);
		assertEquals(160, measure(new ROI(2, 120, 330, 230), 40, 30, 40, 150, 40)[1], 2);
		}

	@Test
	@Order(9)
	void averagingKeepsTheHistoryWeightsNewerValuesAndDropsExtrema() throws Exception
		{
		ctr.getConfig().img_proc.type = hcConfig.ImageProcType.Internal;
		ctr.getConfig().img_proc.ip_history_size = 4;
		ctr.getConfig().img_proc.ip_weighted = true;
		ctr.getConfig().img_proc.ip_remove_extrema = true;
		restart();
		ctr.mImageViewer.setListener(null);
		// Waits out the processing run still going, before images are fed in by hand.
		waitFor(() -> !ctr.mImgProcActivity.isRunning(), 5000);
		ctr.setImageProcessingEnabled(false);
		ctr.setImageProcessingEnabled(true);
		// Each height h is a band centred on row 120: its top is 120 - h/2. With a history of 4,
		// only 40, 60, 160 and 100 remain. Dropping the extrema 40 and 160 leaves 60 and 100,
		// weighted 1 and 2, so (60 + 2 × 100)/3 ≈ 86.7, checked against 87 ± 1.5.
		for (int height : new int[]{20, 40, 60, 160, 100})
			{
			ctr.mImgProcActivity.setImage(image(40, 120 - height / 2, height));
			// The assertion after the loop reads the size without waiting, so it relies on each of
			// these runs having finished when start returns.
			ctr.mImgProcActivity.start("test", true);
			}
		// History 40 60 160 100; extrema left out: 60 and 100 weighted 1 and 2
		assertEquals(87, Double.parseDouble(ctr.getDropSize().replace(',', '.')), 1.5);
		}
	}
