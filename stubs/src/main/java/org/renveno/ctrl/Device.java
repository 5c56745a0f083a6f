// Replacement for the missing in-house library (org.renveno.ctrl), written for this project.
package org.renveno.ctrl;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.data.Logger;

/**
 * A device with a state, a connection and an optional polling thread. Children follow their
 * parent's simulated and online state.
 */
public class Device
	{
	public static class DeviceException extends BaseException
		{
		public DeviceException(Device device, String message)
			{
			super(device.getName() + ": " + message);
			}
		public DeviceException(Device device, String message, Exception cause)
			{
			super(device.getName() + ": " + message, cause);
			}
		}

	public static class DeviceInitializationException extends DeviceException
		{
		public DeviceInitializationException(Device device, String message)
			{
			super(device, message);
			}
		}

	private static final List<Device> mDevices = new ArrayList<Device>();

	/**
	 * Returns the devices that are not disposed.
	 */
	public static Device[] getDevices()
		{
		synchronized (mDevices)
			{
			return mDevices.toArray(new Device[0]);
			}
		}

	private final String mName;
	private final Device mParent;
	private volatile State mState = State.OFFLINE;
	private boolean mSimulated = false;
	private int mTimeout = 3000;
	private Logger mLogger = null;
	private Thread mUpdateThread = null;

	public Device(String name, Device parent)
		{
		mName = name;
		mParent = parent;
		synchronized (mDevices)
			{
			mDevices.add(this);
			}
		}

	public String getName(){return mName;}
	public int getTimeout(){return mTimeout;}
	public void setTimeout(int ms){mTimeout = ms;}
	public void setLogger(Logger logger){mLogger = logger;}
	public void setSimulated(boolean simulated){mSimulated = simulated;}

	public boolean isSimulated()
		{
		return mParent == null ? mSimulated : mParent.isSimulated();
		}

	public State getState()
		{
		return mParent == null ? mState : mParent.getState();
		}

	public void setState(State state) throws BaseException
		{
		mState = state;
		}

	public boolean isOnline()
		{
		return getState() != State.OFFLINE;
		}

	/**
	 * Sets the state to READY or OFFLINE.
	 */
	protected void setOnline(boolean online)
		{
		mState = online ? State.READY : State.OFFLINE;
		}

	public void assertOnline() throws DeviceException
		{
		if (!isOnline())
			throw new DeviceException(this, "Device is offline");
		}

	public void assertConnected() throws DeviceException, ThreadInterruptedException
		{
		if (Thread.currentThread().isInterrupted())
			throw new ThreadInterruptedException();
		assertOnline();
		}

	/**
	 * Connects the device and reads it once: an unreachable device is left offline and does not
	 * throw.
	 */
	public void initialize() throws DeviceInitializationException
		{
		try
			{
			doInitialize();
			setOnline(true);
			doUpdate();
			}
		catch (Exception ex)
			{
			setOnline(false);
			log(ex);
			}
		}

	/**
	 * Opens the connection; the simulated device has nothing to open.
	 */
	protected void doInitialize() throws BaseException
		{
		}

	/**
	 * Starts a thread that calls doUpdate every periodMs milliseconds, failed or not; 0 stops it.
	 */
	public synchronized void setAutoUpdate(final int periodMs)
		{
		if (mUpdateThread != null)
			mUpdateThread.interrupt();
		mUpdateThread = null;
		if (periodMs <= 0)
			return;
		mUpdateThread = new Thread(mName + " update")
			{
			public void run()
				{
				while (!isInterrupted())
					{
					try
						{
						doUpdate();
						}
					catch (ThreadInterruptedException ex)
						{
						return;
						}
					catch (Exception ex)
						{
						log(ex);
						}
					try
						{
						Thread.sleep(periodMs);
						}
					catch (InterruptedException ex)
						{
						return;
						}
					}
				}
			};
		mUpdateThread.setDaemon(true);
		mUpdateThread.start();
		}

	protected void doUpdate() throws DeviceException, ThreadInterruptedException
		{
		}

	public void dispose() throws BaseException
		{
		setAutoUpdate(0);
		synchronized (mDevices)
			{
			mDevices.remove(this);
			}
		}

	public void log(Exception ex)
		{
		log(Logger.getExceptionDesc(ex), Level.WARNING);
		}

	public void log(String text, Level level)
		{
		if (mLogger != null)
			mLogger.append(this, text, level);
		else if (mParent != null)
			mParent.log(text, level);
		else
			Logger.trace(this, text);
		}

	@Override
	public String toString(){return mName;}
	}
