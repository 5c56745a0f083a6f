package org.renveno.hc;

import static org.junit.jupiter.api.Assertions.*;
import static org.renveno.hc.HeadlessControlTest.waitFor;
import static org.renveno.hc.hcModbusController.ModbusControllerState.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.renveno.BaseException;
import org.renveno.ctrl.State;
import org.renveno.dev.modbus.mbDevWAGOStandIn;
import org.renveno.net.ExporterClient;
import org.renveno.net.TransportProtocol;

/**
 * HC1m, then HC2, against the WAGO stand-in on loopback: started headless as a user does
 * (-nogui -home) and driven through the remote interface.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModbusStandInTest
	{
	@TempDir
	static Path home;
	static int port;
	static mbDevWAGOStandIn wago;
	static hcServerInterface hc;

	/**
	 * Binding port 0 lets the system choose a port, and try-with-resources closes the socket
	 * before the number is returned so that the caller can bind it.
	 */
	static int freePort() throws Exception
		{
		try (ServerSocket s = new ServerSocket(0))
			{
			return s.getLocalPort();
			}
		}

	/**
	 * Writes config.json: the model, heater settings (polled every 200 ms) and exporter port 9104.
	 */
	static void config(Path home, String model, String heater) throws Exception
		{
		// The heater argument is inserted inside the heater braces, so it must be comma-separated
		// JSON members with no braces of its own.
		Files.write(home.resolve("config.json"), ("{\"model\": \"" + model + "\", \"ds\": {\"exporter_port\": 9104}, \"heater\": {\"polling\": 200, \"timeout\": 500, " + heater + "}}").getBytes());
		}

	static hcServerInterface client()
		{
		return (hcServerInterface) new ExporterClient("localhost", 9104, TransportProtocol.STREAM, 2, 4000).getProxy(hcServerInterface.class);
		}

	/**
	 * Turns any exception into null so that getters that throw can be used inside waitFor lambdas.
	 */
	static <T> T call(Callable<T> getter)
		{
		try
			{
			return getter.call();
			}
		catch (Exception ex)
			{
			return null;
			}
		}

	/**
	 * Reads count consecutive registers starting at addr; for example, regs("nvram", 0, 7) returns
	 * addresses 0 to 6.
	 */
	static int[] regs(String space, int addr, int count)
		{
		int[] ret = new int[count];
		for (int i = 0; i < count; i++)
			ret[i] = wago.get(space, addr + i);
		return ret;
		}

	static String alarms() throws Exception
		{
		// Only the first file in the alarm directory is read, and an empty directory gives "".
		File[] files = home.resolve("alarm").toFile().listFiles();
		return files.length == 0 ? "" : HeadlessControlTest.read(files[0]);
		}

	@BeforeAll
	static void start() throws Exception
		{
		port = freePort();
		wago = mbDevWAGOStandIn.start(port);
		config(home, "HC1m", "\"ip\": \"127.0.0.1:" + port + "\", \"startup_temp\": 30, \"pid_pars\": \"0.29 1.5 0.1 0 20 40\"");
		HeadlessControlTest.launch(home, State.READY, "-nogui");
		hc = client();
		}

	@AfterAll
	static void stop()
		{
		hcControl.disposeInstance();
		wago.stop();
		}

	@Test
	@Order(1)
	void startWritesPidParametersAndStartupTemperature() throws Exception
		{
		// nvram 0 holds the startup temperature 30 as 3000 (hundredths), and nvram 1 to 6 hold the
		// PID registers from PIDConfig.toIntArray.
		assertArrayEquals(new int[]{3000, 29, 150, 10, 0, 200, 400}, regs("nvram", 0, 7));
		assertEquals(30.0, hc.getSetpointWaterHeaterTemp());
		}

	@Test
	@Order(2)
	void setPointsWriteRegistersAndReadBack() throws Exception
		{
		hc.setRH(64.1);
		// In RH mode, nvram 9 is 1, nvram 10 (dew point) is 0 and nvram 11 holds 64.1 as 6410.
		assertArrayEquals(new int[]{1, 0, 6410}, regs("nvram", 9, 3));
		waitFor(() -> call(hc::getSetpointRH) == 64.1 && Math.abs(call(hc::getRH) - 64.1) < 0.1, 5000);
		File dat = home.resolve("data").toFile().listFiles()[0];
		// Waits until the data file holds an SP line with 64.10 and a PD line whose fourth field
		// is 64.xx.
		waitFor(() -> HeadlessControlTest.text(dat).matches("(?s).*SP;\\d+;64\\.10;.*PD;\\d+;[0-9.]+;[0-9.]+;64\\.\\d\\d;.*"), 5000);
		hcControl ctr = hcControl.getInstance();
		ctr.setDewPointTemp(12.3);
		// Switching to dew point sets nvram 9 and 11 to 0 and writes 12.3 as 1230 into nvram 10.
		assertArrayEquals(new int[]{0, 1230, 0}, regs("nvram", 9, 3));
		waitFor(() -> call(ctr::getSetpointDewPointTemp) == 12.3 && Math.abs(call(ctr::getDewPointTemp) - 12.3) < 0.1, 5000);
		}

	@Test
	@Order(3)
	void waterHeaterSetPointRemotelyWithinRange() throws Exception
		{
		hc.setWaterHeaterTemp(35.55);
		assertEquals(3555, wago.get("nvram", 0));
		assertEquals(35.55, hc.getSetpointWaterHeaterTemp());
		waitFor(() -> call(hc::getWaterHeaterTemp) == 35.55, 5000);
		// Values just outside either end of the range are rejected with the range message.
		for (double t : new double[]{19.9, 40.1})
			assertEquals("Temperature range is 20.0 to 40.0", assertThrows(BaseException.class, () -> hc.setSetpointWaterHeaterTemp(t)).getMessage());
		// The rejected values leave the register at its previous 3555.
		assertEquals(3555, wago.get("nvram", 0));
		}

	@Test
	@Order(4)
	void statusFlagsSetAndResetTheirAlarms() throws Exception
		{
		// Setting ro 1 and ro 2 raises heater alarms 100 and 101, and clearing them logs RESET for
		// both.
		wago.set("ro", 1, 1);
		wago.set("ro", 2, 1);
		waitFor(() -> call(ModbusStandInTest::alarms).contains("SET\tHeater\t100\tWater level is low") && call(ModbusStandInTest::alarms).contains("SET\tHeater\t101\t"), 5000);
		assertTrue(hcControl.getInstance().isWaterHeaterWaterLevelLow());
		wago.set("ro", 1, 0);
		wago.set("ro", 2, 0);
		waitFor(() -> call(ModbusStandInTest::alarms).contains("RESET\tHeater\t100") && call(ModbusStandInTest::alarms).contains("RESET\tHeater\t101"), 5000);
		assertFalse(hcControl.getInstance().isWaterHeaterWaterLevelLow());
		}

	@Test
	@Order(5)
	void lostStandInGivesCommunicationErrorUntilItReturns() throws Exception
		{
		wago.stop();
		waitFor(() -> hcControl.getInstance().getState() == State.COMMUNICATION_ERROR, 5000);
		assertTrue(alarms().contains("SET\tModbus Controller\t1\tCommunication timeout"));
		wago = mbDevWAGOStandIn.start(port);
		waitFor(() -> hcControl.getInstance().getState() == State.READY, 5000);
		assertTrue(alarms().contains("RESET\tModbus Controller\t1\tCommunication timeout"));
		}

	@Test
	@Order(6)
	void remoteModbusStateAndControllerMain() throws Exception
		{
		assertSame(MODBUS_RUNNING, hc.getModbusControllerState());
		wago.set("ai", 1, 300);
		// 300 is 30.0 in HC1 tenths, so main reads 30.0 and writes 31.0 as 310.
		wago.set("nvram", 0, 300);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Stdout is captured to look for main's OK line and is restored in finally even if main
		// throws.
		System.setOut(new PrintStream(out, true));
		try
			{
			hcModbusController.main(new String[]{"127.0.0.1:" + port});
			}
		finally
			{
			System.setOut(stdout);
			}
		assertTrue(out.toString().lines().anyMatch("OK"::equals), out.toString());
		// HC1 reads 30.0 and writes 31.0 (registers in tenths)
		assertEquals(310, wago.get("nvram", 0));
		// The running controller then reports MODBUS_FORCE_ON through the remote interface.
		waitFor(() -> call(hc::getModbusControllerState) == MODBUS_FORCE_ON, 5000);
		}

	@Test
	@Order(7)
	void hc2SampleTemperatureSetPoint() throws Exception
		{
		hcControl ctr = hcControl.getInstance();
		hcConfig cfg = ctr.getConfig();
		// Switching the model to HC2 through setConfig and restarting puts the sample temperature
		// set point in nvram 7, with 30.45 written as 3045.
		cfg.model = hcConfig.DeviceModel.HC2;
		ctr.setConfig(cfg);
		ctr.start();
		hc.setSetpointSampleTemp(30.45);
		assertEquals(3045, wago.get("nvram", 7));
		waitFor(() -> call(hc::getSetpointSampleTemp) == 30.45, 5000);
		}

	@Test
	@Order(8)
	void failedInitializationIsAFaultUntilAGoodConfiguration() throws Exception
		{
		hcControl ctr = hcControl.getInstance();
		hcConfig cfg = ctr.getConfig();
		String ip = cfg.heater.ip;
		// The PID parameters cannot be written where nothing answers
		cfg.heater.ip = "127.0.0.1:" + freePort();
		ctr.setConfig(cfg);
		assertEquals(State.FAULT, ctr.getState());
		assertEquals("Invalid state: Fault - Modbus Controller: Cannot connect to " + cfg.heater.ip, assertThrows(BaseException.class, ctr::start).getMessage());
		cfg.heater.ip = ip;
		ctr.setConfig(cfg);
		// Restoring the address clears the fault to STOPPED, and a start then reaches READY again.
		assertEquals(State.STOPPED, ctr.getState());
		ctr.start();
		assertEquals(State.READY, ctr.getState());
		}

	@Test
	@Order(9)
	void unknownHostIsACommunicationErrorAndPollingWaitsItsPeriod() throws Exception
		{
		hcControl ctr = hcControl.getInstance();
		hcConfig cfg = ctr.getConfig();
		// A .invalid host never resolves, and with pid_pars empty the result is
		// COMMUNICATION_ERROR rather than the FAULT of order 8.
		cfg.heater.ip = "nohost.invalid:" + port;
		cfg.heater.pid_pars = "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try
			{
			ctr.setConfig(cfg);
			ctr.start();
			// One second is five 200 ms polling periods; fewer than 20 output lines show that the
			// failed polls wait their period between attempts.
			Thread.sleep(1000);
			}
		finally
			{
			System.setOut(stdout);
			}
		assertEquals(State.COMMUNICATION_ERROR, hc.getState());
		assertTrue(ctr.hasAlarmActiveNotAcknowledged());
		assertTrue(out.toString().lines().count() < 20, out.toString());
		}
	}
