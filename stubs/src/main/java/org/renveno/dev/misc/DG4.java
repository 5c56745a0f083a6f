// Stand-in for the serial DG4 dew-point generator, which cannot be reached here (this project's replacement for the missing library).
package org.renveno.dev.misc;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Device;

/**
 * DG4 dew-point generator. It polls itself once a second after initialize. Simulated, it reports
 * readings that follow its set points; otherwise no serial port is opened and it stays offline.
 */
public class DG4 extends Device
	{
	public interface DG4Listener
		{
		void onDG4PolledData(double temp_sp, double temp_read, double rh_sp, double rh_read, double rt_read);
		void onDG4OnlineChanged(boolean online);
		}

	/**
	 * Simulated unit: the sample temperature moves towards the bath (or room) temperature by at
	 * most 0.5 degrees a call, and the RH towards its set point, or towards the RH that gives the
	 * dew-point set point.
	 */
	public static class SimulatedData
		{
		private static final double A = 17.62;
		private static final double B = 243.12;
		private static double mSampleTemp = 25.0;
		private static double mRH = 50.0;

		/**
		 * Returns {dewPointTemp, rh, sampleTemp}; set points may be NaN.
		 */
		public static synchronized double[] getSimulatedData(double rhSp, double dewTempSp, double bathOrRoomTemp)
			{
			if (!Double.isNaN(bathOrRoomTemp))
				mSampleTemp += Math.max(-0.5, Math.min(0.5, bathOrRoomTemp - mSampleTemp));
			double target = mRH;
			if (!Double.isNaN(rhSp))
				target = rhSp;
			else if (!Double.isNaN(dewTempSp))
				target = Math.min(100.0, 100.0 * Math.exp(A * dewTempSp / (B + dewTempSp) - A * mSampleTemp / (B + mSampleTemp)));
			mRH += 0.8 * (target - mRH);
			double rh = mRH + (Math.random() - 0.5) * 0.1;
			double gamma = Math.log(rh / 100.0) + A * mSampleTemp / (B + mSampleTemp);
			return new double[]{B * gamma / (A - gamma), rh, mSampleTemp};
			}
		}

	private final String mPort;
	private final DG4Listener mListener;
	private double mSetpointRH = Double.NaN;
	private double mSetpointTemp = Double.NaN;

	public DG4(String port, int baud, int timeout, DG4Listener listener)
		{
		super("DG4", null);
		mPort = port;
		mListener = listener;
		setTimeout(timeout);
		}

	@Override
	public void initialize() throws DeviceInitializationException
		{
		super.initialize();
		setAutoUpdate(1000);
		}

	@Override
	protected void doInitialize() throws BaseException
		{
		if (!isSimulated())
			throw new DeviceException(this, "Serial port " + mPort + " is not available");
		}

	@Override
	protected void doUpdate() throws DeviceException, ThreadInterruptedException
		{
		if (!isSimulated() || mListener == null)
			return;
		double[] data = SimulatedData.getSimulatedData(mSetpointRH, mSetpointTemp, 25.0);
		mListener.onDG4PolledData(mSetpointTemp, data[0], mSetpointRH, data[1], data[2]);
		}

	/**
	 * Sets the RH set point; the dew-point set point no longer applies.
	 */
	public void setRH(double rh, int retries) throws BaseException
		{
		assertConnected();
		mSetpointRH = rh;
		mSetpointTemp = Double.NaN;
		}

	/**
	 * Sets the dew-point set point; the RH set point no longer applies.
	 */
	public void setDewPointTemp(double temp, int retries) throws BaseException
		{
		assertConnected();
		mSetpointTemp = temp;
		mSetpointRH = Double.NaN;
		}
	}
