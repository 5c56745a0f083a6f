package org.renveno.hc;

import static org.junit.jupiter.api.Assertions.*;
import static org.renveno.hc.HeadlessControlTest.waitFor;
import static org.renveno.hc.ModbusStandInTest.call;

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
 * The same jobs on a simulated HC2 (-simul, no stand-in).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModbusSimulationTest
	{
	/**
	 * Static, so every test in the class sees the same home that the launched instance writes to.
	 */
	@TempDir
	static Path home;
	static hcServerInterface hc;

	@BeforeAll
	static void start() throws Exception
		{
		// The last argument is spliced into the heater object, which gives a startup temperature
		// of 30 and the PID parameters checked in the first test.
		ModbusStandInTest.config(home, "HC2", "\"startup_temp\": 30, \"pid_pars\": \"0.29 1.5 0.1 0 20 40\"");
		HeadlessControlTest.launch(home, State.READY, "-nogui", "-simul");
		// The proxy reaches the instance through exporter port 9104, which config writes.
		hc = ModbusStandInTest.client();
		}

	@AfterAll
	static void stop()
		{
		// Disposes the singleton that launch created.
		hcControl.disposeInstance();
		}

	@Test
	@Order(1)
	void startsReadyWithHeaterSettingsAndNoCommunicationAlarm() throws Exception
		{
		assertSame(hcModbusController.ModbusControllerState.MODBUS_RUNNING, hc.getModbusControllerState());
		assertEquals(30.0, hc.getSetpointWaterHeaterTemp());
		// PIDConfig prints two decimals, so "1.5" comes back as "1.50".
		assertEquals("0.29 1.50 0.10 0.00 20.00 40.00", hcControl.getInstance().mModbusController.getHeater().getPIDConfig().toString());
		// An empty alarm directory shows that the simulated controller raised no alarm at startup.
		assertEquals(0, home.resolve("alarm").toFile().list().length);
		}

	@Test
	void setPointsReadBack() throws Exception
		{
		hc.setRH(64.1);
		// Waits until the set point is exactly 64.1 and the simulated RH has settled within 0.1 of
		// it.
		waitFor(() -> call(hc::getSetpointRH) == 64.1 && Math.abs(call(hc::getRH) - 64.1) < 0.1, 5000);
		hcControl ctr = hcControl.getInstance();
		// The dew point is set on hcControl itself, because the remote interface is not used for
		// it here.
		ctr.setDewPointTemp(12.3);
		waitFor(() -> call(ctr::getSetpointDewPointTemp) == 12.3 && Math.abs(call(ctr::getDewPointTemp) - 12.3) < 0.1, 5000);
		}

	@Test
	void sampleTemperatureChangeKeepsControllerBusy() throws Exception
		{
		waitFor(() -> !Double.isNaN(call(hc::getSampleTemp)), 5000);
		// Rounds the current temperature and adds 4 so that the target always differs from it; for
		// example, 30.4 gives 34.
		double temp = Math.round(hc.getSampleTemp()) + 4;
		hc.setSampleTemp(temp);
		waitFor(() -> call(hc::getState) == State.BUSY, 5000);
		assertEquals("Changing sample temperature", hc.getStatus());
		// While the sample temperature is still changing, the BUSY state rejects other set points
		// with this message.
		assertEquals("Ongoing sample temperature change", assertThrows(BaseException.class, () -> hc.setRH(50)).getMessage());
		// A longer limit than the other waits, covering the whole simulated change.
		waitFor(() -> call(hc::getState) == State.READY, 10000);
		assertEquals(temp, hc.getSetpointSampleTemp());
		}

	@Test
	void waterHeaterSetPointWithinRange() throws Exception
		{
		hc.setWaterHeaterTemp(35.5);
		assertEquals(35.5, hc.getSetpointWaterHeaterTemp());
		assertEquals(35.6, hc.getWaterHeaterTemp(), 0.2);
		// 40.5 lies above the heater range, so it is rejected.
		assertThrows(BaseException.class, () -> hc.setWaterHeaterTemp(40.5));
		}
	}
