package org.renveno.hc;

import static org.junit.jupiter.api.Assertions.*;
import static org.renveno.hc.HeadlessControlTest.waitFor;
import static org.renveno.hc.hcModbusController.*;

import org.junit.jupiter.api.Test;
import org.renveno.dev.modbus.mbDevWAGOStandIn;
import org.renveno.hc.hcConfig.DeviceModel;

/**
 * Register rules of hcModbusController, read from and written to the WAGO stand-in.
 */
class ModbusRulesTest
	{
	@Test
	void registerScalingEmptyRegisterAndStatusFlags() throws Exception
		{
		int port = ModbusStandInTest.freePort();
		mbDevWAGOStandIn wago = mbDevWAGOStandIn.start(port);
		hcModbusController hc1 = new hcModbusController("127.0.0.1:" + port, DeviceModel.HC1);
		hcModbusController hc2 = new hcModbusController("127.0.0.1:" + port, DeviceModel.HC2);
		try
			{
			hc1.initialize();
			hc2.initialize();
			// HC1 keeps one decimal for the water temperature, the other models two; values round.
			hc1.getHeater().setWaterTemp(32.3);
			assertEquals(323, wago.get("nvram", 0));
			hc2.getJulabo().setTemperature(30.45);
			assertEquals(3045, wago.get("nvram", 7));
			waitFor(() -> wago.get("ai", 1) == 323, 5000);
			hc1.doUpdate();
			assertEquals(32.3, hc1.getHeater().getWaterTemp(), 0);
			// The empty dew-point set point register reads NaN; flags 2 are the upper 16 bits.
			wago.set("nvram", 10, 0xFFFF);
			wago.set("ro", 1, 1);
			wago.set("ro", 2, 1);
			waitFor(() -> wago.get("ro", 5) == 0xFFFF && wago.get("ro", 1) == 5, 5000);
			hc2.doUpdate();
			assertTrue(Double.isNaN(hc2.getDG4().getTempSetpoint()));
			// 0x10005 is ro 2 (1) shifted 16 bits up, combined with ro 1 (5).
			assertEquals(0x10005L, hc2.getStatusFlags());
			assertTrue(hc2.getHeater().isWaterLevelLow() && hc2.hasAlarm(ALARM_HEATER_TEMPERATURE) && hc2.getJulabo().getCirculatorState());
			assertFalse(hc2.hasAlarm(ALARM_HEATER_SENSOR | ALARM_JULABO_LEAK));
			// The static hasAnyAlarm takes masks only, with no controller argument.
			assertTrue(hasAnyAlarm(ALARM_HEATER_WATER_LEVEL_LOW) && !hasAnyAlarm(JULABO_CIRCULATOR_ON | DG4_RH_OR_DP));
			}
		finally
			{
			hc1.dispose();
			hc2.dispose();
			wago.stop();
			}
		}

	@Test
	void pidConfigFromAndToTextAndRegisters()
		{
		// The first four values scale by 100 and the last two by 10, so 0.29 becomes 29, 20
		// becomes 200, and 40.04 rounds to 400, losing its hundredths.
		PIDConfig cfg = PIDConfig.fromString("0.29 1.5 0.1 0 20 40.04");
		assertArrayEquals(new int[]{29, 150, 10, 0, 200, 400}, cfg.toIntArray());
		// Converting back prints every value with two decimals, so 400 becomes 40.00.
		assertEquals("0.29 1.50 0.10 0.00 20.00 40.00", PIDConfig.fromIntArray(cfg.toIntArray()).toString());
		// Five numbers, a doubled space, null and a five-register array each give null rather than
		// a partial configuration.
		assertNull(PIDConfig.fromString("0.29 1.5 0.1 0 20"));
		assertNull(PIDConfig.fromString("0.29  1.5 0.1 0 20 40"));
		assertNull(PIDConfig.fromString(null));
		assertNull(PIDConfig.fromIntArray(new int[5]));
		}
	}
