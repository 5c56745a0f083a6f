// Replacement for the missing in-house library (org.renveno.dev.modbus), written for this project.
package org.renveno.dev.modbus;

import org.renveno.ctrl.Device.DeviceException;

/**
 * Register accessors of a WAGO coupler, one kind per register space: mbAI input registers from
 * 0; mbMMemRO holding registers from 0x0000; mbMem from 0x1000; mbNVRAM and its multi-word form
 * mbMNVRAM from 0x2000.
 */
public class mbIO
	{
	static class mbRegister
		{
		private final mbDevWAGO mDevice;
		private final boolean mInput;
		private final int mRef;

		mbRegister(mbDevWAGO device, boolean input, int base, int address)
			{
			mDevice = device;
			mInput = input;
			mRef = base + address;
			}

		int[] get(int count) throws DeviceException
			{
			return mDevice.read(mInput, mRef, count);
			}

		void put(int[] values) throws DeviceException
			{
			mDevice.write(mRef, values);
			}
		}

	public static class mbMem extends mbRegister
		{
		public mbMem(mbDevWAGO device, int address){super(device, false, 0x1000, address);}
		public void write(int value) throws DeviceException {put(new int[]{value});}
		}

	public static class mbMMemRO extends mbRegister
		{
		public mbMMemRO(mbDevWAGO device, int address){super(device, false, 0x0000, address);}
		public int[] read(int count) throws DeviceException {return get(count);}
		}

	public static class mbNVRAM extends mbRegister
		{
		public mbNVRAM(mbDevWAGO device, int address){super(device, false, 0x2000, address);}
		public int read() throws DeviceException {return get(1)[0];}
		public void write(int value) throws DeviceException {put(new int[]{value});}
		}

	public static class mbMNVRAM extends mbRegister
		{
		public mbMNVRAM(mbDevWAGO device, int address){super(device, false, 0x2000, address);}
		public void write(int[] values) throws DeviceException {put(values);}
		}

	public static class mbAI extends mbRegister
		{
		public mbAI(mbDevWAGO device, int address){super(device, true, 0, address);}
		public int read() throws DeviceException {return get(1)[0];}
		}
	}
