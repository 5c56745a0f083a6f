// Replacement for the missing in-house library (org.renveno.dev.modbus), written for this project.
package org.renveno.dev.modbus;

import java.util.HashMap;
import java.util.Map;

import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Device;

/**
 * WAGO coupler reached over Modbus/TCP at host[:port] (port 502 by default). A failed transfer
 * leaves it offline and closes the connection; the next access reconnects, and a successful
 * transfer brings it online again. Simulated, nothing goes on the wire: reads return what was
 * last written.
 */
public class mbDevWAGO extends Device
	{
	/**
	 * Keeps input registers apart from holding registers in the simulated store.
	 */
	private static final int INPUT = 0x10000;
	private static final int UNIT_ID = 1;

	private final String mHost;
	private final int mPort;
	private ModbusTCPMaster mMaster = null;
	private final Map<Integer, Integer> mSimulated = new HashMap<Integer, Integer>();

	public mbDevWAGO(String name, String ip)
		{
		super(name, null);
		int i = ip.lastIndexOf(':');
		mHost = i < 0 ? ip : ip.substring(0, i);
		mPort = i < 0 ? 502 : Integer.parseInt(ip.substring(i + 1));
		}

	@Override
	protected void doInitialize() throws BaseException
		{
		close();
		if (!isSimulated())
			connect();
		}

	/**
	 * An offline device is reconnected first, so that polling brings it back.
	 */
	@Override
	public void assertConnected() throws DeviceException, ThreadInterruptedException
		{
		if (!isOnline() && !isSimulated())
			connect();
		else
			super.assertConnected();
		}

	private synchronized void connect() throws DeviceException
		{
		if (mMaster != null)
			return;
		ModbusTCPMaster master = null;
		try
			{
			// Built inside the try: an unknown host fails here
			master = new ModbusTCPMaster(mHost, mPort, getTimeout(), false);
			master.connect();
			}
		catch (Exception ex)
			{
			if (master != null)
				master.disconnect();
			throw new DeviceException(this, "Cannot connect to " + mHost + ":" + mPort, ex);
			}
		// One try (0 means the default of 5), so a transfer fails within the timeout
		master.setRetries(1);
		mMaster = master;
		}

	private synchronized void close()
		{
		if (mMaster != null)
			mMaster.disconnect();
		mMaster = null;
		}

	private DeviceException failed(Exception ex)
		{
		close();
		setOnline(false);
		return new DeviceException(this, "Modbus transfer failed", ex);
		}

	/**
	 * Reads count registers from ref: input registers (signed) or holding registers (unsigned).
	 */
	synchronized int[] read(boolean input, int ref, int count) throws DeviceException
		{
		int[] values = new int[count];
		if (isSimulated())
			{
			for (int i = 0; i < count; i++)
				{
				Integer v = mSimulated.get((input ? INPUT : 0) + ref + i);
				values[i] = v == null ? 0 : v;
				}
			return values;
			}
		connect();
		try
			{
			InputRegister[] regs = input ? mMaster.readInputRegisters(UNIT_ID, ref, count) : mMaster.readMultipleRegisters(UNIT_ID, ref, count);
			for (int i = 0; i < count; i++)
				values[i] = input ? regs[i].toShort() : regs[i].getValue();
			}
		catch (Exception ex)
			{
			throw failed(ex);
			}
		if (!isOnline())
			setOnline(true);
		return values;
		}

	/**
	 * Writes holding registers from ref.
	 */
	synchronized void write(int ref, int[] values) throws DeviceException
		{
		if (isSimulated())
			{
			for (int i = 0; i < values.length; i++)
				mSimulated.put(ref + i, values[i]);
			return;
			}
		connect();
		Register[] regs = new Register[values.length];
		for (int i = 0; i < values.length; i++)
			regs[i] = new SimpleRegister(values[i]);
		try
			{
			mMaster.writeMultipleRegisters(UNIT_ID, ref, regs);
			}
		catch (Exception ex)
			{
			throw failed(ex);
			}
		if (!isOnline())
			setOnline(true);
		}

	@Override
	public void dispose() throws BaseException
		{
		super.dispose();
		close();
		}
	}
