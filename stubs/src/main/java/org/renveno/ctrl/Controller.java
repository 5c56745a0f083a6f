// Replacement for the missing in-house library (org.renveno.ctrl), written for this project.
package org.renveno.ctrl;

import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.data.DataTools;
import org.renveno.data.IOTools;
import org.renveno.data.Logger;
import org.renveno.gui.GUITools;
import org.renveno.net.ExporterServer;

/**
 * Base of an application controller: arguments and folders, persisted configuration and
 * preferences, state machine, logger, alarms, a 1 s timer and the remote-control server.
 */
public abstract class Controller extends Sequencer
	{
	/**
	 * Settings saved in config.json; subclasses add public fields.
	 */
	public static class ControllerConfig
		{
		public static class DSConfig
			{
			public int exporter_port = 9100;
			public int tango_local_port = 0;
			public int tine_port_offset = 0;
			}
		public static class LogConfig
			{
			public boolean extensive_reports = false;
			}
		public int udpport = 0;
		public DSConfig ds = new DSConfig();
		public LogConfig log = new LogConfig();
		}

	/**
	 * User preferences saved in prefs.json; subclasses add public fields.
	 */
	public static class ControllerPrefs
		{
		/**
		 * Deep copy of the same class.
		 */
		public Object copy() throws BaseException
			{
			return GSON.fromJson(GSON.toJson(this), getClass());
			}

		@Override
		public boolean equals(Object other)
			{
			return other != null && other.getClass() == getClass() && GSON.toJson(other).equals(GSON.toJson(this));
			}

		@Override
		public int hashCode()
			{
			return GSON.toJson(this).hashCode();
			}
		}

	/**
	 * What the controller needs of its user interface.
	 */
	public interface ControllerViewer
		{
		Window getWindow();
		void initialize();
		void onStateChanged(State state, State former_state, String status);
		void onTimer(String statusText);
		void update();
		void clear();
		}

	/**
	 * Reads and writes the configuration and preferences as JSON, NaN and nulls included.
	 */
	public static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().serializeSpecialFloatingPointValues().create();
	private static Controller mController = null;

	private final ControllerViewer mViewer;
	private final Class<? extends ControllerConfig> mConfigClass;
	private final Class<? extends ControllerPrefs> mPrefsClass;
	private final boolean mPersistent;
	private final String mHome;
	private final boolean mSimulated;
	private final long mStartTime = System.currentTimeMillis();
	private final Logger mLogger = new Logger();
	private final AlarmManager mAlarmManager = new AlarmManager();
	private final CountDownLatch mDisposed = new CountDownLatch(1);
	private ControllerConfig mConfig;
	private ControllerPrefs mPrefs;
	private volatile State mState = State.UNKNOWN;
	private volatile String mStatus = State.UNKNOWN.getDescription();
	private Timer mTimer = null;
	private ExporterServer mServer = null;

	/**
	 * Arguments: -simul simulates every device, -home sets the base folder. When persistent, the
	 * configuration and preferences are read from and written to the base folder.
	 */
	protected Controller(ControllerViewer view, Class<? extends ControllerConfig> cfgClass, Class<? extends ControllerPrefs> prefsClass, boolean persistent, String[] args)
		{
		mViewer = view;
		mConfigClass = cfgClass;
		mPrefsClass = prefsClass;
		mPersistent = persistent;
		mSimulated = DataTools.contains(args, "-simul");
		String home = System.getProperty("user.home") + File.separator + "hc";
		for (int i = 0; args != null && i < args.length - 1; i++)
			if (args[i].equals("-home"))
				home = args[i + 1];
		mHome = new File(home).getAbsolutePath();
		IOTools.createFolder(mHome);
		mLogger.setLogToFile(getLogPath());
		mAlarmManager.setPath(getAlarmPath());
		mConfig = read("config.json", cfgClass);
		mPrefs = read("prefs.json", prefsClass);
		mController = this;
		}

	/**
	 * The live controller, or null.
	 */
	public static Controller getController(){return mController;}

	private <T> T read(String name, Class<T> type)
		{
		File file = new File(mHome, name);
		T ret = null;
		if (mPersistent && file.exists())
			{
			try (Reader reader = new FileReader(file))
				{
				ret = GSON.fromJson(reader, type);
				}
			catch (Exception ex)
				{
				// Printed, since the log reaches standard output only later, and logged
				String error = "Error reading " + file + ", defaults used - " + Logger.getExceptionDesc(ex);
				Logger.trace(this, error);
				mLogger.append(this, error, Level.SEVERE);
				}
			}
		try
			{
			if (ret == null)
				{
				ret = type.getDeclaredConstructor().newInstance();
				// A file that cannot be read is left as it is, so that no setting is lost
				if (!file.exists())
					write(name, ret);
				}
			}
		catch (Exception ex)
			{
			throw new IllegalStateException(ex);
			}
		return ret;
		}

	private void write(String name, Object value) throws BaseException
		{
		if (!mPersistent)
			return;
		try (Writer writer = new FileWriter(new File(mHome, name)))
			{
			GSON.toJson(value, writer);
			}
		catch (Exception ex)
			{
			throw new BaseException("Error writing " + name, ex);
			}
		}

	// ------------ Lifecycle ------------

	protected abstract void doInitialize() throws BaseException;

	protected void doDispose()
		{
		}

	protected void onCreateScriptFolder()
		{
		}

	protected void onTimer() throws ThreadInterruptedException
		{
		}

	protected void onStateChanged(State state, State former, String status)
		{
		}

	public abstract void start() throws BaseException;

	public abstract void stop() throws BaseException;

	/**
	 * Creates the folders, runs doInitialize, then the viewer's, and ends STOPPED with the timer
	 * running. Errors are reported, not thrown: they end in FAULT, with the error as status.
	 */
	public synchronized void initialize()
		{
		String error = null;
		setState(State.INIT);
		try
			{
			for (String folder : new String[]{getControlDataPath(), getLogPath(), getAlarmPath(), getImagePath(), getScriptOutputPath()})
				IOTools.createFolder(folder);
			if (!new File(getScriptPath()).exists())
				{
				IOTools.createFolder(getScriptPath());
				onCreateScriptFolder();
				}
			doInitialize();
			}
		catch (Exception ex)
			{
			onException(ex, true, true);
			error = getExceptionDesc(ex);
			}
		if (mViewer != null)
			mViewer.initialize();
		if (error == null)
			setState(State.STOPPED);
		else
			setState(State.FAULT, error);
		if (mTimer == null)
			{
			mTimer = new Timer("Controller timer", true);
			mTimer.schedule(new TimerTask()
				{
				public void run(){timer();}
				}, 1000, 1000);
			}
		updateViewer();
		}

	private void timer()
		{
		try
			{
			onTimer();
			}
		catch (Exception ex)
			{
			onException(ex, false, false);
			}
		if (mViewer != null)
			SwingUtilities.invokeLater(new Runnable()
				{
				public void run(){mViewer.onTimer(getStatus());}
				});
		}

	/**
	 * Sets CLOSING, stops the timer and the server, runs doDispose and releases waitDisposed.
	 */
	public void dispose()
		{
		setState(State.CLOSING);
		try
			{
			stopScript();
			}
		catch (BaseException ex)
			{
			}
		if (mTimer != null)
			mTimer.cancel();
		mTimer = null;
		if (mServer != null)
			mServer.dispose();
		mServer = null;
		doDispose();
		mLogger.dispose();
		if (mController == this)
			mController = null;
		mDisposed.countDown();
		}

	public void waitDisposed() throws InterruptedException
		{
		mDisposed.await();
		}

	// ------------ State ------------

	public State getState(){return mState;}
	public String getStatus(){return mStatus;}

	public void setState(State state)
		{
		setState(state, state.getDescription());
		}

	/**
	 * Changes state and status text, and tells the subclass and the viewer.
	 */
	public void setState(final State state, final String status)
		{
		final State former = mState;
		if (former == state && status.equals(mStatus))
			return;
		mState = state;
		mStatus = status;
		if (former != state)
			log("State: " + state.getDescription(), Level.FINE);
		onStateChanged(state, former, status);
		if (mViewer != null)
			SwingUtilities.invokeLater(new Runnable()
				{
				public void run()
					{
					mViewer.onStateChanged(state, former, status);
					mViewer.update();
					}
				});
		}

	/**
	 * Rejects uninitialised, closing and fault states, a fault with its status. INIT passes:
	 * doInitialize writes the heater's PID parameters through a checked setter.
	 */
	public void assertStateOK() throws State.StateException
		{
		State st = getState();
		if (st == State.UNKNOWN || st == State.CLOSING || st.isError())
			throw new State.StateException("Invalid state: " + st.getDescription() + (st.isError() ? " - " + getStatus() : ""));
		}

	public void assertStateNotError() throws State.StateException
		{
		if (getState().isError())
			throw new State.StateException("Invalid state: " + getState().getDescription());
		}

	public void assertStarted() throws State.StateException
		{
		if (!getState().isStarted())
			throw new State.StateException("Control not started");
		}

	// ------------ Alarms, logging and errors ------------

	public AlarmManager getAlarmManager(){return mAlarmManager;}
	public Logger getLogger(){return mLogger;}

	public void defineAlarm(int id, String text){mAlarmManager.defineAlarm(id, text);}

	public void setAlarm(Object origin, int id)
		{
		if (!mAlarmManager.isAlarmActive(origin, id))
			log(origin, "Alarm set: " + mAlarmManager.getDescription(id), Level.WARNING);
		mAlarmManager.setAlarm(origin, id);
		}

	public void resetAlarms(Object origin, int id){mAlarmManager.resetAlarm(origin, id);}
	public void resetAlarms() throws BaseException{mAlarmManager.resetAll();}
	public void removeAllAlarms() throws BaseException{mAlarmManager.removeAll();}
	public boolean hasAlarmActiveNotAcknowledged(){return mAlarmManager.hasAlarmActiveNotAcknowledged();}

	public void log(String description){log(this, description, Level.INFO);}
	public void log(String description, Level level){log(this, description, level);}

	public String log(Object origin, String description)
		{
		log(origin, description, Level.INFO);
		return description;
		}

	public void log(Object origin, String description, Level level)
		{
		mLogger.append(origin, description, level);
		}

	public void onException(Exception ex, boolean severe, boolean display)
		{
		onException(this, ex, severe, display);
		}

	/**
	 * Logs the exception and, when display is set, shows it in a message box.
	 */
	public void onException(Object origin, Exception ex, boolean severe, boolean display)
		{
		String desc = getExceptionDesc(ex);
		log(origin, desc, severe ? Level.SEVERE : Level.WARNING);
		if (display)
			showMessageBox("Error", desc);
		}

	/**
	 * Shows a message over the viewer's window; logs it when there is none.
	 */
	public void showMessageBox(final String title, final String msg)
		{
		final Window window = mViewer == null ? null : mViewer.getWindow();
		if (window == null)
			{
			log(title + ": " + msg);
			return;
			}
		SwingUtilities.invokeLater(new Runnable()
			{
			public void run(){GUITools.showMessageBox(window, title, msg);}
			});
		}

	// ------------ Paths ------------

	public String getDataPath(){return mHome;}
	public String getControlDataPath(){return mHome + File.separator + "data";}
	public String getLogPath(){return mHome + File.separator + "log";}
	public String getAlarmPath(){return mHome + File.separator + "alarm";}
	public String getScriptPath(){return mHome + File.separator + "script";}
	public String[] getScriptLibraryPath(){return new String[]{getScriptPath() + File.separator + "lib"};}
	public String getImagePath(){return mHome + File.separator + "image";}
	public String getScriptOutputPath(){return mHome + File.separator + "output";}

	/**
	 * Makes sure the folder that a script's output goes to exists.
	 */
	public void setScriptOutputPath(String path) throws BaseException
		{
		IOTools.createFolder(path);
		}

	// ------------ Configuration ------------

	public ControllerViewer getViewer(){return mViewer;}
	public ControllerConfig getConfig(){return mConfig;}
	public ControllerPrefs getPrefs(){return mPrefs;}
	public boolean isSimulated(){return mSimulated;}

	/**
	 * Stores and writes the configuration, then initializes again (stopping first).
	 */
	public void setConfig(ControllerConfig cfg) throws BaseException
		{
		mConfig = cfg;
		write("config.json", cfg);
		reinitialize();
		}

	public void setPrefs(ControllerPrefs prefs) throws BaseException
		{
		mPrefs = prefs;
		writePrefs();
		reinitialize();
		}

	public void writePrefs() throws BaseException
		{
		write("prefs.json", mPrefs);
		}

	private void reinitialize() throws BaseException
		{
		if (getState().isStarted())
			stop();
		initialize();
		}

	// ------------ Remote access ------------

	/**
	 * Serves impl on ds.exporter_port, replacing a server started before.
	 */
	public void startServer(String name, Object impl) throws BaseException
		{
		if (mServer != null)
			mServer.dispose();
		mServer = null;
		try
			{
			mServer = new ExporterServer(name, mConfig.ds.exporter_port, impl, new Runnable()
				{
				public void run(){updateViewer();}
				});
			}
		catch (Exception ex)
			{
			throw new BaseException("Error starting server on port " + mConfig.ds.exporter_port + " - " + getExceptionDesc(ex), ex);
			}
		}

	private void updateViewer()
		{
		if (mViewer != null)
			SwingUtilities.invokeLater(new Runnable()
				{
				public void run(){mViewer.update();}
				});
		}

	public String getRemoteHost()
		{
		return mServer == null ? "" : mServer.getRemoteHost();
		}

	@Override
	public String toString(){return getClass().getSimpleName();}

	/**
	 * Time since the controller was created, as d HH:mm:ss.
	 */
	public String getUptime()
		{
		long s = (System.currentTimeMillis() - mStartTime) / 1000;
		return String.format("%d %02d:%02d:%02d", s / 86400, (s / 3600) % 24, (s / 60) % 60, s % 60);
		}
	}
