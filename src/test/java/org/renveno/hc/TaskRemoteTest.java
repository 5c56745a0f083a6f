/*
 * Launches the real program once, headless and in simulation, under a shared temporary home, and
 * drives it through the proxy of hcClient. Each task is checked by its return value, by the state,
 * and by the set point lines written to the data folder. The tests run in @Order and share the
 * program, its set point and its files, so the protocol test starts from the 52 left by the
 * gradient test, and later tests add scripts to the same folder.
 */
package org.renveno.hc;

import static org.junit.jupiter.api.Assertions.*;
import static org.renveno.hc.HeadlessControlTest.read;
import static org.renveno.hc.HeadlessControlTest.waitFor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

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
 * Tasks run on the headless program through the remote client.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TaskRemoteTest
	{
	@TempDir
	static Path home;
	/**
	 * Both the client and the proxy are built when the class loads, before start launches the
	 * program; only the tests call through the proxy.
	 */
	static hcClient client = new hcClient("localhost");
	static hcServerInterface hc = client.getProxy();

	/** Every file of a folder of the home, joined. */
	static String files(Path home, String folder) throws Exception
		{
		String ret = "";
		// The contents are joined in listFiles order, which is unspecified, so patterns must not
		// depend on the order of the files.
		for (File f : home.resolve(folder).toFile().listFiles())
			ret += read(f);
		return ret;
		}

	static void script(String name, String text) throws Exception
		{
		Files.write(home.resolve("script").resolve(name), text.getBytes());
		}

	static double setPoint()
		{
		return HeadlessControlTest.get(hc::getSetpointRH);
		}

	/** A data file pattern holding these set points in this order. */
	static String sp(int... values)
		{
		// For example, sp(50, 51, 52) gives
		// (?s).*\nSP;\d+;50\.00;.*\nSP;\d+;51\.00;.*\nSP;\d+;52\.00;.* which matches text where SP
		// lines with these values start lines in this order, with any lines allowed between them.
		String ret = "(?s)";
		for (int v : values)
			ret += ".*\nSP;\\d+;" + v + "\\.00;";
		return ret + ".*";
		}

	@BeforeAll
	static void start() throws Exception
		{
		HeadlessControlTest.launch(home, State.READY, "-nogui", "-simul");
		}

	@AfterAll
	static void stop()
		{
		hcControl.disposeInstance();
		}

	@Test
	@Order(1)
	void firstStartFillsScriptFolder()
		{
		File folder = home.resolve("script").toFile();
		assertTrue(new File(folder, "gradient.py").isFile() && new File(folder, "protocol.py").isFile());
		// On first start the program is expected to unpack gradient.py and protocol.py into this
		// folder and leave no zip behind.
		assertFalse(new File(folder, "script.zip").exists());
		}

	@Test
	@Order(2)
	void remoteGradientRampsSetPoint() throws Exception
		{
		hc.setRH(50);
		// The base point is waited for before the gradient starts. gradient(52, 1) then runs as a
		// task: the state is RUNNING right after the call, the return value is "52.0", and 50, 51
		// and 52 are logged in order.
		waitFor(() -> setPoint() == 50, 3000);
		hc.gradient(52, 1);
		assertEquals(State.RUNNING, hc.getState());
		assertEquals("52.0", client.waitEndOfExecution(10000));
		assertEquals(State.READY, hc.getState());
		waitFor(() -> setPoint() == 52, 3000);
		assertTrue(files(home, "data").matches(sp(50, 51, 52)));
		}

	@Test
	@Order(3)
	void remoteProtocolStepsSetPoint() throws Exception
		{
		hc.runProtocol(-1, 50, 1, 0.2);
		// The protocol returns an empty string. Its expected set points are 52 twice (the point
		// left by the gradient, then the protocol's own start), then 51 and 50.
		assertEquals("", client.waitEndOfExecution(10000));
		assertTrue(files(home, "data").matches(sp(52, 52, 51, 50)));
		waitFor(() -> setPoint() == 50, 3000);
		}

	@Test
	@Order(4)
	void scriptErrorsAreReportedAndJavaFilesRun() throws Exception
		{
		// The script receives "x" as sys.argv[1]. The Python error is expected as "Type: message"
		// in three places: thrown by waitEndOfExecution, in getTaskExceptionStr, and in the log
		// under the id that execScript returned.
		script("bad.py", "import sys\nraise ValueError('bad ' + sys.argv[1])\n");
		int id = hc.execScript("bad.py", "x");
		BaseException ex = assertThrows(BaseException.class, () -> client.waitEndOfExecution(10000));
		assertEquals("ValueError: bad x", ex.getMessage());
		assertEquals("ValueError: bad x", hc.getTaskExceptionStr());
		assertTrue(files(home, "log").contains("Task " + id + " error: ValueError: bad x"));
		// A .java file also runs as a script. Its "RET: " line is the return value, and "a b"
		// arrives as two arguments that are joined to "a+b".
		script("Hello.java", "class Hello {public static void main(String[] a) {System.out.println(\"RET: \" + String.join(\"+\", a));}}");
		hc.execScript("Hello.java", "a b");
		assertEquals("a+b", client.waitEndOfExecution(20000));
		}

	@Test
	@Order(5)
	void stopScriptEndsTaskAndSecondTaskIsRefused() throws Exception
		{
		// The script sleeps for 60 s. While it runs, a second task is refused with that message.
		// After a half-second pause, stopScript must end the task within 3 s with an empty return
		// value and the state back to READY.
		script("slow.py", "import time\ntime.sleep(60)\nprint('RET: done')\n");
		hc.execScript("slow.py", "");
		assertEquals("A task is already running", assertThrows(BaseException.class, () -> hc.gradient(60, 1)).getMessage());
		Thread.sleep(500);
		hc.stopScript();
		assertEquals("", client.waitEndOfExecution(3000));
		assertEquals(State.READY, hc.getState());
		}
	}
