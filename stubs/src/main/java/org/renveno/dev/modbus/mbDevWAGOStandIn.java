// Stand-in for the WAGO Modbus/TCP controller device, which cannot be reached here (written for this project).
package org.renveno.dev.modbus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import org.renveno.dev.misc.DG4;

/**
 * Modbus/TCP slave on loopback holding the WAGO register spaces ("ro" holding registers from
 * 0x0000, "mem" from 0x1000, "nvram" from 0x2000, "ai" input registers). Every 100 ms it copies
 * the written set points into the read block and moves the readings towards them. Run with a port;
 * lines "set <space> <addr> <value>" on standard input set a register ("set ro 1 1" raises the
 * water-level-low flag).
 */
public class mbDevWAGOStandIn
	{
	private final SimpleProcessImage mImage = new SimpleProcessImage(1);
	private final ModbusSlave mSlave;
	private final Timer mTimer = new Timer(true);

	private mbDevWAGOStandIn(int port) throws Exception
		{
		for (int i = 0; i < 0x2010; i++)
			mImage.addRegister(new SimpleRegister(0));
		for (int i = 0; i < 8; i++)
			mImage.addInputRegister(new SimpleRegister(0));
		// Running, circulator on, bath and its set point 25.00, water 25.00, RH set point 50.00
		set("mem", 0, 3);
		set("ro", 3, 2500);
		set("nvram", 7, 2500);
		set("nvram", 8, 1);
		set("ro", 10, 2500);
		set("nvram", 0, 2500);
		set("nvram", 9, 1);
		set("nvram", 11, 5000);
		mSlave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 10, false);
		mSlave.addProcessImage(1, mImage);
		mSlave.open();
		mTimer.scheduleAtFixedRate(new TimerTask()
			{
			public void run(){tick();}
			}, 0, 100);
		}

	public static mbDevWAGOStandIn start(int port) throws Exception
		{
		return new mbDevWAGOStandIn(port);
		}

	public void stop()
		{
		mTimer.cancel();
		ModbusSlaveFactory.close(mSlave);
		}

	private Register reg(String space, int addr)
		{
		switch (space)
			{
			case "ai": return (Register) mImage.getInputRegister(addr);
			case "ro": return mImage.getRegister(addr);
			case "mem": return mImage.getRegister(0x1000 + addr);
			case "nvram": return mImage.getRegister(0x2000 + addr);
			default: throw new IllegalArgumentException("Unknown space " + space);
			}
		}

	public synchronized int get(String space, int addr){return reg(space, addr).getValue();}
	public synchronized void set(String space, int addr, int value){reg(space, addr).setValue(value);}

	/**
	 * Moves a raw reading a third of the way, and at least one step, towards its target.
	 */
	private static int approach(int value, int target)
		{
		int step = (target - value) / 3;
		return value + (step != 0 ? step : Integer.signum(target - value));
		}

	private synchronized void tick()
		{
		// Julabo: set point (NVRAM 7) copied to 4, bath (3) follows at 1 degree a second; circulator
		// (NVRAM 8) is flag bit 2
		int jsp = get("nvram", 7);
		set("ro", 4, jsp);
		set("ro", 3, get("ro", 3) + Math.max(-10, Math.min(10, jsp - get("ro", 3))));
		set("ro", 1, (get("ro", 1) & ~4) | (get("nvram", 8) != 0 ? 4 : 0));
		// State written to mem 0, or Changing Temperature while the bath is more than a degree away
		set("ro", 0, Math.abs(get("ro", 3) - jsp) > 100 ? 7 : get("mem", 0));
		// DG4: selector 9 (1 = RH), dew point 10 and RH 11 set points to 5 and 6; readings 7, 8, 9
		boolean rh = get("nvram", 9) == 1;
		set("ro", 5, get("nvram", 10));
		set("ro", 6, get("nvram", 11));
		double[] d = DG4.SimulatedData.getSimulatedData(rh ? get("nvram", 11) / 100.0 : Double.NaN, rh ? Double.NaN : get("nvram", 10) / 100.0, get("ro", 3) / 100.0);
		for (int i = 0; i < 3; i++)
			set("ro", 7 + i, (int) Math.round(d[i] * 100));
		// Water: block 10 and analog input 1 follow the set point (NVRAM 0)
		set("ro", 10, approach(get("ro", 10), get("nvram", 0)));
		set("ai", 1, approach(get("ai", 1), get("nvram", 0)));
		}

	public static void main(String[] args) throws Exception
		{
		mbDevWAGOStandIn standIn = start(Integer.parseInt(args[0]));
		System.out.println("WAGO stand-in listening on 127.0.0.1:" + args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			{
			String[] t = line.trim().split("\\s+");
			try
				{
				if (!t[0].equals("set"))
					throw new IllegalArgumentException(line);
				standIn.set(t[1], Integer.decode(t[2]), Integer.decode(t[3]));
				}
			catch (Exception ex)
				{
				System.out.println("Usage: set <ro|mem|nvram|ai> <addr> <value>");
				}
			}
		Thread.sleep(Long.MAX_VALUE);
		}
	}
