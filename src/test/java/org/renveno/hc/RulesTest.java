/*
 * Checks, without a running program, four sets of rules: the text form of data items, how hcData
 * writes consecutive terminator items to its file, the ids and predicates of State, and the value
 * encoding of ExporterClient together with the error replies of ExporterServer. The tests are
 * independent, and only the file test uses the temporary folder.
 */
package org.renveno.hc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renveno.ctrl.State;
import org.renveno.net.ExporterClient;
import org.renveno.net.ExporterServer;

/**
 * Rules the headless jobs rest on: data lines, terminators, states and the remote protocol.
 */
class RulesTest
	{
	/**
	 * JUnit gives each test a new empty folder, so the file test can take listFiles()[0] as the
	 * one file hcData wrote.
	 */
	@TempDir
	Path dir;

	@Test
	void dataLinesRoundTripThroughTheFactory()
		{
		// The three values are expected to print with two decimals in this order, so 25.034
		// becomes 25.03 and 15.1 becomes 15.10. Setting the time by hand makes the expected string
		// fixed.
		hcDataItem.HCPolledDataItem pd = new hcDataItem.HCPolledDataItem(25.034, 15.1, 64.5);
		pd.time = 1000;
		assertEquals("PD;1000;25.03;15.10;64.50;", pd.toString());
		// Parsing a printed line must give back an item that prints the same line.
		hcDataItem back = hcDataItem.HCDataItemFactory(pd.toString());
		assertEquals(pd.toString(), back.toString());
		hcDataItem sp = hcDataItem.HCDataItemFactory("SP;2000;55.00;");
		assertTrue(sp instanceof hcDataItem.HCSetPointItem);
		assertEquals(2000, sp.time);
		// An unknown prefix and a PD line with too few fields must both give null rather than
		// throw.
		assertNull(hcDataItem.HCDataItemFactory("XX;1;2;"));
		assertNull(hcDataItem.HCDataItemFactory("PD;1;2;"));
		}

	@Test
	void consecutiveTerminatorsAreWrittenOnce() throws Exception
		{
		hcData data = new hcData(dir.toString(), false);
		data.append(hcDataItem.HCSetPointItem.getTerminator());
		data.append(hcDataItem.HCSetPointItem.getTerminator());
		// The expected file has three lines: the first terminator, the 50.00 set point and the
		// closing terminator. The second of the two consecutive terminators is dropped, and a
		// terminator prints NaN as its value.
		data.append(hcDataItem.newSetPointItem(50));
		data.append(hcDataItem.HCSetPointItem.getTerminator());
		data.dispose();
		File file = dir.toFile().listFiles()[0];
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).endsWith(";NaN;") && lines.get(1).endsWith(";50.00;") && lines.get(2).endsWith(";NaN;"));
		// readItems must parse all three lines back, the NaN terminators included.
		assertEquals(3, hcData.readItems(file.getPath()).length);
		}

	@Test
	void statePredicatesAndBusyIds()
		{
		// These ids are what the remote protocol sends: in the next test, encoding BUSY gives
		// "110".
		assertEquals(101, State.INIT.getID());
		assertEquals(107, State.STARTING.getID());
		assertEquals(108, State.RUNNING.getID());
		assertEquals(110, State.BUSY.getID());
		assertEquals(112, State.STOPPED.getID());
		for (State st : new State[]{State.READY, State.BUSY, State.RUNNING, State.COMMUNICATION_ERROR})
			assertTrue(st.isStarted(), st.toString());
		for (State st : new State[]{State.STOPPED, State.STARTING, State.INIT, State.CLOSING})
			assertFalse(st.isStarted(), st.toString());
		assertTrue(State.READY.isIdle() && !State.BUSY.isIdle() && !State.RUNNING.isIdle());
		assertTrue(State.COMMUNICATION_ERROR.isAlarm() && !State.COMMUNICATION_ERROR.isReady());
		assertTrue(State.RUNNING.isActive() && !State.READY.isActive());
		// getState finds the custom states of hcModbusController both by name without the MODBUS_
		// prefix and by number, and only those report isCustom.
		assertSame(hcModbusController.ModbusControllerState.MODBUS_FORCE_OFF, State.getState("FORCE_OFF"));
		assertSame(hcModbusController.ModbusControllerState.MODBUS_HEATING, State.getState(2));
		assertTrue(hcModbusController.ModbusControllerState.MODBUS_HEATING.isCustom() && !State.READY.isCustom());
		}

	@Test
	void remoteProtocolConvertsValuesAndReportsErrors() throws Exception
		{
		// Arrays travel as comma-separated values and states as their numeric id.
		assertEquals("1,2,3,4", ExporterClient.encode(new int[]{1, 2, 3, 4}));
		assertArrayEquals(new int[]{1, 2, 3, 4}, (int[]) ExporterClient.decode("1,2,3,4", int[].class));
		assertEquals(String.valueOf(State.BUSY.getID()), ExporterClient.encode(State.BUSY));
		assertSame(State.BUSY, ExporterClient.decode("110", State.class));
		assertTrue(Double.isNaN((Double) ExporterClient.decode(ExporterClient.encode(Double.NaN), double.class)));
		// The tab, newline and backslash must come back intact, because the server replies below
		// use tab as a separator.
		assertEquals("a\tb\nc\\", ExporterClient.decode(ExporterClient.encode("a\tb\nc\\"), String.class));
		assertNull(ExporterClient.decode(ExporterClient.encode(null), String.class));
		// The server wraps an hcServer that was never started. Requests are a method name followed
		// by tab-separated arguments, and failures come back as ERR, a tab and the message, for
		// example an unknown method or an argument that is not a number.
		ExporterServer server = new ExporterServer("test", 0, new hcServer(), null);
		try
			{
			assertEquals("ERR\tControl object is disposed", server.execute("getState"));
			assertTrue(server.execute("noSuchMethod\t1").startsWith("ERR\tUnknown method"));
			assertTrue(server.execute("setRH\tabc").startsWith("ERR\t"));
			}
		finally
			{
			// Disposing in finally closes the server even when an assertion fails.
			server.dispose();
			}
		}
	}
