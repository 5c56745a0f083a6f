/*
 * Starts the whole program as a user would, through hcApp.main with -nogui -simul -home in a
 * temporary folder, and checks it through its files and the remote client. The tests run in a
 * fixed order and share one running controller. It is launched once before all tests, and test 5
 * disposes it to check that main returns and the port closes. waitFor, read, text, launch and get
 * are static so that other test classes reuse them. waitFor polls a condition and fails once a
 * deadline passes.
 */
package org.renveno.hc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.renveno.BaseException;
import org.renveno.ctrl.State;

/**
 * The headless program as a user starts it (-nogui -simul -home), driven through the remote client.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HeadlessControlTest
	{
	@TempDir
	static Path home;
	/**
	 * Kept so that the last test can join it after disposing the controller.
	 */
	static Thread main;

	static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException
		{
		// The condition is tested before each 50 ms sleep, so one that already holds returns at
		// once. Once the deadline has passed, the next false result fails the test with "timeout".
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean())
			{
			assertTrue(System.currentTimeMillis() < end, "timeout");
			Thread.sleep(50);
			}
		}

	static String read(File file) throws Exception
		{
		return new String(Files.readAllBytes(file.toPath()));
		}

	static String text(File file)
		{
		try
			{
			return read(file);
			}
		catch (Exception ex)
			{
			// Any read error, such as a file not written yet, gives "" so that waitFor conditions
			// can keep polling instead of failing.
			return "";
			}
		}

	static String today(String folder, String ext)
		{
		// The path of today's file in folder, named by year, month and day digits followed by ext,
		// for example a .dat file under data.
		return home + File.separator + folder + File.separator + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ext;
		}

	/**
	 * Starts hc as its main does, with -home and the given arguments, and waits for the state.
	 */
	static Thread launch(Path home, State state, String... args) throws Exception
		{
		// The given arguments come first, then -home and the path. For example {"-nogui",
		// "-simul"} becomes {"-nogui", "-simul", "-home", home}.
		String[] arguments = Arrays.copyOf(args, args.length + 2);
		arguments[args.length] = "-home";
		arguments[args.length + 1] = home.toString();
		// main runs on a thread of its own and keeps it busy until the controller is disposed, as
		// test 5 checks by joining it.
		Thread thread = new Thread(() -> hcApp.main(arguments));
		thread.start();
		// Waits up to 20 s, both for the instance to exist and for it to reach the wanted state.
		waitFor(() -> hcControl.getInstance() != null && hcControl.getInstance().getState() == state, 20000);
		return thread;
		}

	@BeforeAll
	static void start() throws Exception
		{
		// The client reads the water heater too, so the configuration enables it (simulated).
		Files.write(home.resolve("config.json"), "{\"heater\": {\"enabled\": true}}".getBytes());
		// READY means control has started by itself, since -nogui leaves no button to press.
		main = launch(home, State.READY, "-nogui", "-simul");
		}

	@AfterAll
	static void stop()
		{
		// Also frees the port and the instance if the tests stopped before test 5.
		hcControl.disposeInstance();
		}

	@Test
	@Order(1)
	void headlessStartCreatesFilesAndRecordsReadings() throws Exception
		{
		for (String folder : new String[]{"data", "sessions", "log", "alarm", "script", "image", "output"})
			assertTrue(new File(home.toFile(), folder).isDirectory(), folder);
		assertTrue(new File(home.toFile(), "prefs.json").exists());
		File dat = new File(today("data", ".dat"));
		// Waits for a PD line with a count and three decimal readings, so that at least one real
		// reading has been written.
		waitFor(() -> text(dat).matches("(?s).*PD;\\d+;[0-9.]+;[0-9.]+;[0-9.]+;.*"), 5000);
		String data = read(dat);
		assertTrue(data.startsWith("PD;"), data);
		// The NaN triple is written before any reading.
		assertTrue(data.contains(";NaN;NaN;NaN;"), "terminators at start");
		assertTrue(read(new File(today("log", ".log"))).contains("Start control"));
		}

	@Test
	@Order(2)
	void clientMainPrintsValuesAndSetPointsFollowTheLoop() throws Exception
		{
		// In a JVM of its own, as a user runs it, where only the client's classes are loaded
		Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), hcClient.class.getName()).redirectErrorStream(true).start();
		// readAllBytes returns only when the client closes its output, that is, when its process
		// ends.
		String text = new String(client.getInputStream().readAllBytes());
		for (String key : new String[]{"STATE:Ready", "STATUS:Ready", "RH READOUT:", "SESSION:null", "ROI:-1,-1,-1,-1", "DROP SIZE:NaN", "MODBUS STATE:Running", "SET_POINT:", "SUCCESS"})
			assertTrue(text.contains(key), key + " in " + text);
		hcServerInterface hc = new hcClient("localhost").getProxy();
		// get turns a BaseException into NaN, which never equals 59.0, so a failing call just
		// keeps the wait going.
		waitFor(() -> get(hc::getSetpointRH) == 59.0 && Math.abs(get(hc::getRH) - 59.0) < 1.0, 5000);
		String data = read(new File(today("data", ".dat")));
		// Each set point from 50 to 59 must appear with two decimals, for example ";57.00;".
		for (int rh = 50; rh < 60; rh++)
			assertTrue(data.contains(";" + rh + ".00;"), "SP " + rh);
		assertTrue(data.contains("SP;"));
		}

	/**
	 * Lets method references that throw the checked BaseException be passed to get.
	 */
	interface Getter {double get() throws BaseException;}

	static double get(Getter getter)
		{
		try
			{
			return getter.get();
			}
		catch (BaseException ex)
			{
			return Double.NaN;
			}
		}

	@Test
	@Order(3)
	void remoteErrorsReachTheClient() throws Exception
		{
		hcServerInterface hc = new hcClient("localhost").getProxy();
		// The range error is raised on the server, and its message must arrive unchanged in the
		// client's exception.
		BaseException ex = assertThrows(BaseException.class, () -> hc.setRH(150));
		assertEquals("Value should be between 0 and 100", ex.getMessage());
		// A session name that climbs out of the sessions folder is refused.
		assertThrows(BaseException.class, () -> hc.setSession("../outside"));
		}

	@Test
	@Order(4)
	void remoteSessionRestartsControlWithItsOwnFiles() throws Exception
		{
		hcServerInterface hc = new hcClient("localhost").getProxy();
		// Setting a session restarts control, which must be READY again when the call returns.
		hc.setSession("s1");
		assertEquals("s1", hc.getSession());
		assertEquals(State.READY, hc.getState());
		hc.setRH(55);
		File session = new File(home.toFile(), "sessions" + File.separator + "s1");
		assertEquals(session.getPath(), hc.getScriptOutputPath());
		// The restarted control writes its own .dat and .log files into sessions/s1, and the wait
		// is for exactly one of each.
		waitFor(() -> session.list((d, n) -> n.endsWith(".dat")).length == 1 && session.list((d, n) -> n.endsWith(".log")).length == 1, 5000);
		File dat = session.listFiles((d, n) -> n.endsWith(".dat"))[0];
		waitFor(() -> dat.length() > 0, 5000);
		assertTrue(read(dat).contains("SP;"));
		// An empty name clears the session: getSession gives null and script output goes back to
		// the output folder.
		hc.setSession("");
		assertNull(hc.getSession());
		assertEquals(home.resolve("output").toString(), hc.getScriptOutputPath());
		}

	@Test
	@Order(5)
	void disposingClosesServerAndReleasesMain() throws Exception
		{
		hcControl.disposeInstance();
		main.join(5000);
		assertFalse(main.isAlive());
		// Nothing listens on the client port any more, so the connection is refused.
		assertThrows(ConnectException.class, () -> new Socket("localhost", hcClient.PORT).close());
		}
	}
