/*
 * Runs hcControl without the simulation option, so no DG4 answers. The first test checks that
 * initialize writes config.json and prefs.json, that starting ends in COMMUNICATION_ERROR with one
 * unacknowledged alarm logged as a SET line in a .alm file, and that stopping adds the RESET line.
 * The second writes a truncated config.json and checks that the default value stays in use, the
 * file is left unchanged and the error is logged. After each test the controller instance is
 * disposed so the next createInstance starts fresh.
 */
package org.renveno.hc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renveno.ctrl.State;

/**
 * HC1 not simulated: no DG4 is reachable here, so control ends in COMMUNICATION_ERROR. Then a
 * configuration file that cannot be read.
 */
class AlarmTest
	{
	@TempDir
	Path home;

	@AfterEach
	void dispose()
		{
		// Without this, the instance from one test would still be the one found by the next.
		hcControl.disposeInstance();
		}

	@Test
	void unreachableDG4SetsCommunicationAlarm() throws Exception
		{
		hcControl ctr = hcControl.createInstance(null, new String[]{"-home", home.toString()});
		ctr.initialize();
		assertTrue(new File(home.toFile(), "config.json").exists() && new File(home.toFile(), "prefs.json").exists());
		assertEquals(State.STOPPED, ctr.getState());
		ctr.start();
		assertEquals(State.COMMUNICATION_ERROR, ctr.getState());
		assertTrue(ctr.hasAlarmActiveNotAcknowledged());
		// Only files ending in .alm count. Exactly one is expected, since the timeout raises the
		// alarm once.
		File[] alarms = new File(home.toFile(), "alarm").listFiles((d, n) -> n.endsWith(".alm"));
		assertEquals(1, alarms.length);
		String text = HeadlessControlTest.read(alarms[0]);
		// Alarm lines are tab-separated: action, device, a number and the message.
		assertTrue(text.contains("SET\tDG4\t1\tCommunication timeout"), text);
		ctr.stop();
		assertEquals(State.STOPPED, ctr.getState());
		// Stopping writes the RESET line into the same file as the SET line.
		assertTrue(HeadlessControlTest.read(alarms[0]).contains("RESET\tDG4\t1\tCommunication timeout"));
		}

	@Test
	void malformedConfigurationIsReportedAndLeftAsItWas() throws Exception
		{
		// The object is left open after the comma, so the JSON cannot be parsed.
		Files.write(home.resolve("config.json"), "{\"beep\": true,".getBytes());
		hcControl ctr = hcControl.createInstance(null, new String[]{"-home", home.toString()});
		// beep keeps its default of false, because the file's true was never read.
		assertFalse(ctr.getConfig().beep);
		assertEquals("{\"beep\": true,", HeadlessControlTest.read(home.resolve("config.json").toFile()));
		assertTrue(HeadlessControlTest.read(home.resolve("log").toFile().listFiles()[0]).contains("Error reading " + home.resolve("config.json")));
		}
	}
