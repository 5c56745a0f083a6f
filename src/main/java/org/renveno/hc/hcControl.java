/*
 * Coordinates a humidity-control instrument. From configuration it builds a DG4 serial link, a
 * Modbus controller or both, and sends their polled readings to a chart, a persistent dataset and
 * an optional per-session dataset. It also runs image processing on crystal images to track drop
 * size. One instance is made through createInstance, and the base initialize step, start and stop
 * then drive the state that the setters check before acting. Device callbacks refresh cached
 * readings, alarms and viewer fields, while scripts and a remote server reach the same public
 * methods. The server object's identity marks a call as remote.
 */
package org.renveno.hc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Controller;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.Sequencer;
import org.renveno.ctrl.State;
import org.renveno.data.DataTools;
import org.renveno.data.IOTools;
import org.renveno.data.JARTools;
import org.renveno.data.Logger;
import org.renveno.dev.misc.DG4;
import org.renveno.gui.GUITools;
import org.renveno.imaging.ImageOverlay;
import org.renveno.imaging.ImageRenderer;
import org.renveno.imaging.ImageViewer;
import org.renveno.imaging.OverlayManager;
import org.renveno.imaging.Pen;
import org.renveno.imaging.ROI;
import org.renveno.math.MovingAverageFilter;
import org.renveno.task.Activity;

/**
 * The controller class that coordinates actions between the viewer
 * objects and the remote control interface.
 */
public class hcControl extends Controller implements DG4.DG4Listener, hcModbusController.ModbusControllerListener, ImageViewer.ImageViewerListener
{
	/**
	 * DG4 device communication object.
	 */
	protected DG4 mDG4 = null;
	/**
	 * Chart viewer component.
	 */
	protected hcChart mChart = null;
	/**
	 * Current values dataset.
	 */
	protected hcData mData = null;
	/**
	 * Session log dataset.
	 */
	protected hcData mSessionData = null;
	/**
	 * Command log.
	 */
	protected Logger mSessionLog = null;
	/**
	 * The Water Heater controller communication object.
	 */
	protected hcModbusController mModbusController = null;
	/**
	 * The Crystal Image viewer component.
	 */
	protected ImageViewer mImageViewer = null;
	/**
	 * Reserved zone image overlay manager.
	 */
	protected OverlayManager mOverlayManager = null;

	/**
	 * Latest DG4 readings and setpoints, cached by onDG4Data and returned by the getters. They
	 * stay NaN until the first poll arrives while started, and the RH setpoint is stored with the
	 * PID offset already removed.
	 */
	protected double mCurrentRH = Double.NaN;
	protected double mCurrentTemp = Double.NaN;
	protected double mSampleTemp = Double.NaN;
	protected double mSetpointRH = Double.NaN;
	protected double mSetpointTemp = Double.NaN;
	/**
	 * Sample temperature setpoint taken from the polled Julabo setpoint in onModbusControllerData,
	 * not from the value passed to setSampleTemp.
	 */
	protected double mSetpointSampleTemp = Double.NaN;

	/**
	 * Image processing strategy chosen in doInitialize from the configured type. It is null when
	 * processing is not configured, and ImgProcActivity then returns early.
	 */
	protected hcImgProc mImgProc = null;
	
	/**
	 * Server object passed to startServer. Methods compare a call's origin against this instance
	 * to tell remote commands from manual ones, which changes log prefixes and task flags.
	 */
	private hcServer mServerInterface = new hcServer();

	/**
	 * Alarm code shared by both links; the origin passed with it (mDG4 or mModbusController) tells
	 * which device timed out.
	 */
	final int COMMUNICATION_TIMEOUT = 1;

	/**
	 * Heater alarm codes start at 100 and Julabo codes at 200. onModbusControllerPolledData uses
	 * the 200 base to pick the Julabo or the heater as the alarm origin.
	 */
	final int ALARM_HEATER_BASE = 100;
	final int ALARM_HEATER_WATER_LEVEL_LOW = 100;
	final int ALARM_HEATER_TEMPERATURE = 101;
	final int ALARM_HEATER_SENSOR = 102;
	final int ALARM_HEATER_RANGE = 103;
	final int ALARM_HEATER_TEMP_LOW = 104;
	final int ALARM_WATER_TEMPERATURE = 105;
	final int ALARM_WATER_SENSOR = 106;
	final int ALARM_WATER_RANGE = 107;
	final int ALARM_WATER_TEMP_NO_CHANGE = 108;
	final int ALARM_WATER_TEMP_LOW = 109;
	
	final int ALARM_JULABO_BASE = 200;
	final int ALARM_JULABO_LEVEL_SENSOR = 200;
	final int ALARM_JULABO_INITIAL_LEVEL = 201;
	final int ALARM_JULABO_LEAK = 202;
	final int ALARM_JULABO_LEVEL_WARNING = 203;
	final int ALARM_JULABO_LEVEL_ERROR = 204;
	final int ALARM_JULABO_CIRCULATOR_OFF = 205;
	
	/**
	 * Polled alarm codes, kept in the same order as hcModbusController.ALARMS because both arrays
	 * are read at the same index when status flags are decoded. Reordering one without the other
	 * attaches the wrong message to a flag. The circulator-off code is not listed here and is
	 * handled separately for HC2.
	 */
	final int[] MODBUS_CONTROLLER_ALARMS = new int[]
	{
			ALARM_HEATER_WATER_LEVEL_LOW,
			ALARM_HEATER_TEMPERATURE,
			ALARM_HEATER_SENSOR,
			ALARM_HEATER_RANGE,
			ALARM_HEATER_TEMP_LOW,
			ALARM_WATER_TEMPERATURE,
			ALARM_WATER_SENSOR,
			ALARM_WATER_RANGE,
			ALARM_WATER_TEMP_NO_CHANGE,
			ALARM_WATER_TEMP_LOW,
			ALARM_JULABO_LEVEL_SENSOR,
			ALARM_JULABO_INITIAL_LEVEL,
			ALARM_JULABO_LEAK,
			ALARM_JULABO_LEVEL_WARNING,
			ALARM_JULABO_LEVEL_ERROR
	};

	/**
	 * The null checks in createInstance and disposeInstance are not synchronized. A second
	 * createInstance returns the existing object and ignores its arguments.
	 */
	static hcControl singleton = null;

	/**
	 * Returns the singleton control object instance.
	 */
	public static hcControl getInstance()
	{
		return hcControl.singleton;
	}

	/**
	 * Creates the singleton control object.
	 */
	public static hcControl createInstance(hcViewer view
			, String[] arguments)
	{
		if (hcControl.singleton == null)
		{
			hcControl.singleton = new hcControl(view, arguments);
		}
		return hcControl.singleton;

	}

	/**
	 * Disposes the singleton control object.
	 */
	public static void disposeInstance()
	{
		if (hcControl.singleton != null)
		{
			// dispose runs before the reference is cleared, so getInstance still returns the
			// object while it tears down.
			hcControl.singleton.dispose();
			hcControl.singleton = null;
		}

	}

	/**
	 * Private Controller class constructor - use createInstance() to create
	 * instances of this class.
	 *
	 * @param view the view object to attach to the controller.
	 */
	private hcControl(hcViewer view, String[] arguments)
	{
		// The base constructor loads hcConfig and hcPrefs. checkConfig must follow at once because
		// later calls such as useSerialCommunication dereference cfg.model.
		super(view, hcConfig.class, hcPrefs.class, true, arguments);
		checkConfig();
		applyLookAndFeel();
		// Set alarm history size
		getAlarmManager().setTargetSizeHistory(10);
		// Attach textual viewers to loggers & alarms managers
		if (view != null)
		{
			// The log table keeps 100 entries. Both tables are attached only when a view exists,
			// and main passes null when run without -view.
			getLogger().setTableControl(view.getLogTable(), 100);
			getAlarmManager().setTableControl(view.getAlarmTable());
		}

		// Each message is keyed by its numeric code and must be defined before device callbacks
		// raise that code with setAlarm.
		defineAlarm(COMMUNICATION_TIMEOUT, "Communication timeout");
		defineAlarm(ALARM_HEATER_WATER_LEVEL_LOW, "Water level is low");
		defineAlarm(ALARM_HEATER_TEMPERATURE, "Heater temperature is too high");
		defineAlarm(ALARM_HEATER_SENSOR, "Heater sensor is disconnected or broken");
		defineAlarm(ALARM_HEATER_RANGE, "Heater measure is out of range");
		defineAlarm(ALARM_HEATER_TEMP_LOW, "Heater measure is abnormally low");
		defineAlarm(ALARM_WATER_TEMPERATURE, "Water temperature is too high");
		defineAlarm(ALARM_WATER_SENSOR, "Water sensor is disconnected or broken");
		defineAlarm(ALARM_WATER_RANGE, "Water measure is out of range");
		defineAlarm(ALARM_WATER_TEMP_LOW, "Water measure is abnormally low");
		defineAlarm(ALARM_WATER_TEMP_NO_CHANGE, "Initial water heating measures are abnormally low");
		defineAlarm(ALARM_JULABO_LEVEL_SENSOR, "Fluid level is too low or too high");
		defineAlarm(ALARM_JULABO_INITIAL_LEVEL, "Initial fluid level is too high or too low");
		defineAlarm(ALARM_JULABO_LEAK, "Fluid leak");
		defineAlarm(ALARM_JULABO_LEVEL_WARNING, "Fluid level is low");
		defineAlarm(ALARM_JULABO_LEVEL_ERROR, "Fluid level is critically low");
		defineAlarm(ALARM_JULABO_CIRCULATOR_OFF, "Circulator is off");


		// Registers hcRemoteInterface as the set of methods exposed to remote callers.
		setRemoteInterface(hcRemoteInterface.class);

		// The sessions folder and image output folder are created up front. getImageProcOutputPath
		// ignores any active session, so the output folder stays fixed.
		IOTools.createFolder(getSessionsPath());
		IOTools.createFolder(getImageProcOutputPath());

		Logger.trace(this, "Controller instantiated");

	}

	/**
	 * Serializes calls into the viewer from setRTViewers and setModbusControllerViewers, which are
	 * reached from separate device callbacks.
	 */
	private final Object mViewerLock = new Object();

	/**
	 * Returns the active viewer or null.
	 */
	@Override
	public hcViewer getViewer()
	{
		return (hcViewer) super.getViewer();
	}

	/**
	 * Called when the script folder doesn't exist.
	 */
	@Override
	protected void onCreateScriptFolder()
	{
		try
		{
			// Unpacks the bundled script.zip resource into the script folder: the zip is copied
			// next to its target, extracted there, and the copy deleted.
			String script_zip_filename = "script.zip";
			String zip_file_name = getScriptPath() + File.separator + script_zip_filename;
			JARTools.extractResourceFile(JARTools.getResourcesPath(this.getClass()) + script_zip_filename, zip_file_name);
			JARTools.extractZipFile(zip_file_name, getScriptPath());
			IOTools.deleteFile(zip_file_name);
		}
		catch (Exception ex)
		{
			// Failures are reported through onException instead of propagating to the caller.
			onException(ex, true, false);
		}
	}

	/**
	 * Subclass specific implementation for disposing the Control object.
	 */
	@Override
	protected void doDispose()
	{
		// Each resource is released in its own try block with errors ignored, so one failing
		// dispose does not stop the rest. Session objects go first, then devices, data, chart and
		// image viewer.
		if (mSessionData != null)
		{
			try
			{
				mSessionData.dispose();
			}
			catch (Exception ex)
			{
			}
			mSessionData = null;
		}
		if (mSessionLog != null)
		{
			try
			{
				mSessionLog.dispose();
			}
			catch (Exception ex)
			{
			}
			mSessionLog = null;
		}
		if (mDG4 != null)
		{
			try
			{
				mDG4.dispose();
			}
			catch (Exception ex)
			{
			}
			mDG4 = null;
		}
		if (mModbusController != null)
		{
			try
			{
				mModbusController.dispose();
			}
			catch (Exception ex)
			{
			}
			mModbusController = null;
		}
		if (mData != null)
		{
			try
			{
				mData.dispose();
			}
			catch (Exception ex)
			{
			}
			mData = null;
		}
		if (mChart != null)
		{
			try
			{
				mChart.dispose();
			}
			catch (Exception ex)
			{
			}
			mChart = null;
		}
		if (mImageViewer != null)
		{
			try
			{
				mImageViewer.dispose();
			}
			catch (Exception ex)
			{
			}
			mImageViewer = null;
		}
		mServerInterface = null;

		Logger.trace(this, "Controller disposed");
	}

	/**
	 * Subclass specific implementation of the controller initialization routine
	 * <p>
	 * This method is called on Controller.initialization(). It is defined in
	 * subclasses for customized initialization.
	 */
	@Override
	protected void doInitialize() throws BaseException
	{
		// Clean existing components
		try
		{
			// doInitialize can run again on an initialized controller. Existing devices and the
			// dataset are therefore disposed before new ones are built from the current
			// configuration.
			if (mDG4 != null)
			{
				mDG4.dispose();
				mDG4 = null;
			}
			if (mModbusController != null)
			{
				mModbusController.dispose();
				mModbusController = null;
			}
			if (mData != null)
			{
				mData.dispose();
				mData = null;
			}
			// Configure & Instantiate chart component
			if (getViewer() != null
					&& mChart == null
					&& getViewer().getChartPanel() != null)
			{
				// The chart is created once and reused on later initializations. It is skipped
				// when there is no viewer or the viewer has no chart panel.
				mChart = new hcChart(getViewer().getChartPanel());
			}
			// Get configuration & preferences objects
			hcConfig cfg = getConfig();
			hcPrefs prefs = getPrefs();
			applyLookAndFeel();
			// Data
			mData = new hcData(getControlDataPath());
			//Chart
			if (mChart != null)
			{
				mChart.setMarkersVisible(prefs.chart.show_markers);
				// The configured chart window is multiplied by 1000 before it is passed to the
				// chart.
				mChart.setOnline(prefs.chart.window * 1000);
				// Heater temperature is plotted only when a Modbus controller exists and the
				// preference asks for it.
				mChart.setTemperatureViews(prefs.chart.plot_dew_point_temp,
						hasModbusController() && prefs.chart.plot_heater_temp,
						prefs.chart.plot_bath_temp);
				mChart.setRelativeDropSize(cfg.img_proc.relative_sizes);
			}
			// Server
			startServer("HC", mServerInterface);
			// Instantiate Water Heater controller object
			if (hasModbusController())
			{
				try
				{
					// Built from the heater IP and the device model. A
					// DeviceInitializationException clears the field and is rethrown to the outer
					// handler, which disposes whatever was built.
					mModbusController = new hcModbusController(cfg.heater.ip, cfg.model);
					// A non-positive configured timeout means use the device default, which is
					// copied back into the config; otherwise the configured value is pushed to the
					// device.
					if (cfg.heater.timeout <= 0)
					{
						cfg.heater.timeout = mModbusController.getTimeout();
					}
					else
					{
						mModbusController.setTimeout(cfg.heater.timeout);
					}
					if (isSimulated())
					{
						mModbusController.setSimulated(true);
					}
					mModbusController.initialize();
				}
				catch (Device.DeviceInitializationException ex)
				{
					mModbusController = null;
					throw ex;
				}
				// An offline controller after initialize is only logged here; start raises the
				// communication alarm later.
				if (!mModbusController.isOnline())
				{
					log("Connection error when initializing " + mModbusController.getName(), Level.WARNING);
				}
				// PID parameters from the config are applied only when the string is non-empty.
				// They go through setWaterHeaterPIDParameters, so its state and heater checks
				// apply here too.
				if (cfg.heater.pid_pars.length() > 0)
				{

					setWaterHeaterPIDParameters(hcModbusController.PIDConfig.fromString(cfg.heater.pid_pars));
				}
				// The listener is registered after polling is configured; from here on, polls
				// reach onModbusControllerPolledData.
				mModbusController.setAutoUpdate(cfg.heater.polling);
				mModbusController.setListener(this);
			}
			else
			{
				// With no Modbus controller the remembered startup setpoint is cleared. NaN
				// compares unequal to every value, so start applies the startup temperature again
				// if a controller appears after reconfiguration.
				mInitWaterTempSetpoint = Double.NaN;
			}
			// Instantiate DG4 remote controller object
			if (useSerialCommunication())
			{
				try
				{
					// The DG4 receives this controller as its listener for polled data and online
					// changes.
					mDG4
							= new DG4(
									cfg.dg4.portname,
									cfg.dg4.baudrate,
									cfg.dg4.timeout, this);
					if (isSimulated())
					{
						mDG4.setSimulated(true);
					}
					mDG4.initialize();
					mDG4.setLogger(getLogger());
				}
				catch (Device.DeviceInitializationException ex)
				{
					mDG4 = null;
					throw ex;
				}

			}
			// Instantiate Crystal Viewer component
			try
			{
				if (getViewer() != null)
				{
					// The view's own image viewer is used when it has one; otherwise a standalone
					// ImageViewer is created.
					mImageViewer = getViewer().getImageViewer();
				}
				if (mImageViewer == null)
				{
					mImageViewer = new ImageViewer();
				}
				// Instantiate Image viewer component and reserved zone overlay manager
				mImageViewer.configure(cfg.image, getImagePath(), getLogger());
				// Makes sure an overlay manager exists and empties it, so overlays from an earlier
				// initialization do not remain.
				if (mImageViewer.getOverlayManager() == null)
				{
					mImageViewer.setOverlayManager(new OverlayManager());
				}
				mOverlayManager = mImageViewer.getOverlayManager();
				if (mOverlayManager != null)
				{
					mOverlayManager.removeAll();
				}
				mImgProc = null;
				// When processing is configured, the ROI from preferences is applied, and the drop
				// filter is reset with the configured history, weighting and extrema options. The
				// controller listens for new images only in that case.
				if (isImageProcessingConfigured())
				{
					// Initialize image processing
					switch (getConfig().img_proc.type)
					{
						case Internal:
							mImgProc = new hcImgProc.InternalImgProc();
							break;
						case Script:
							mImgProc = new hcImgProc.ScriptImgProc();
							break;
					}
					mImgProc.setROI(prefs.img_proc.roi);
					updateROIOverlay();
					mDropInfo.init(
							cfg.img_proc.ip_history_size,
							cfg.img_proc.ip_weighted,
							cfg.img_proc.ip_remove_extrema);
					mImageViewer.setListener(this);
				}
				else
				{
					mImageViewer.setListener(null);
				}
			}
			catch (Exception ex)
			{
				// Any image viewer failure detaches the listener and clears imaging state before a
				// BaseException is raised. The outer handler then disposes the devices.
				if (mImageViewer != null)
				{
					mImageViewer.setListener(null);
				}
				mImageViewer = null;
				mOverlayManager = null;
				mImgProc = null;
				throw new BaseException("Error initializing image viewer - " + getExceptionDesc(ex));
			}
		}
		catch (BaseException ex)
		{
			// On any BaseException the devices built in this call are disposed before the error
			// propagates, so no half-built link is left behind.
			if (mDG4 != null)
			{
				mDG4.dispose();
				mDG4 = null;
			}
			if (mModbusController != null)
			{
				mModbusController.dispose();
				mModbusController = null;
			}
			throw ex;
		}
	}

	/**
	 * Returns the Image viewer.
	 */
	protected ImageViewer getImageViewer()
	{
		return mImageViewer;
	}

	/**
	 * Subclass specific method that returns the hcConfig object.
	 *
	 * @return a hcConfig object.
	 */
	@Override
	public hcConfig getConfig()
	{
		return (hcConfig) super.getConfig();
	}

	/**
	 * Check configuration centent values and replace null values by default.
	 */
	private void checkConfig()
	{
		hcConfig cfg = getConfig();
		// Defaults to HC1 when the configuration has no model. The model decides between serial
		// and Modbus access and gates HC2-only features.
		if (cfg.model == null)
		{
			cfg.model = hcConfig.DeviceModel.HC1;
		}
	}

	/**
	 * Applies the current look and feel.
	 */
	private void applyLookAndFeel()
	{
		hcConfig cfg = getConfig();
		if (cfg != null)
		{
			GUITools.setSystemLookAndFeel(cfg.systemlook);
		}
	}

	/**
	 * Subclass specific method that returns the hcPrefs object.
	 *
	 * @return a hcPrefs object.
	 */
	@Override
	public hcPrefs getPrefs()
	{
		return (hcPrefs) super.getPrefs();
	}

	/**
	 * Called periodically by the inherited control panel viewer component
	 * timer.
	 */
	@Override
	protected void onTimer() throws ThreadInterruptedException
	{
		// While in communication error, each timer tick appends terminator items to the enabled
		// series.
		if (getState() == State.COMMUNICATION_ERROR)
		{
			appendTerminators();
		}
	}

	/**
	 * Script file names resolved under getScriptPath. onTaskEnded recognizes the RH search task by
	 * the end of its name.
	 */
	private final String GRADIENT_SCRIPT = "gradient.py";
	private final String CRYSTALLIZATION_RH_SEARCH_SCRIPT = "crystrh.py";
	private final String PROTOCOL_SCRIPT = "protocol.py";

	/**
	 * Executes the protein crystallization gradient.
	 *
	 * @param rh the target relative humidity.
	 * @param steps the number of steps
	 * @param time time in seconds between steps.
	 */
	public synchronized int gradient(Object origin, double rh, int steps, int time) throws BaseException
	{
		// The parameters are logged, then passed to the script as strings in the order rh, steps,
		// time.
		logTaskCommand(origin, "Gradient rh=" + String.valueOf(rh) + " steps=" + String.valueOf(steps) + " time=" + String.valueOf(time));
		// Only calls made through mServerInterface count as remote, which selects the remote task
		// flag.
		boolean remote = origin == mServerInterface;
		String[] args = new String[]
		{
			String.valueOf(rh),
			String.valueOf(steps),
			String.valueOf(time)
		};
		// Starts the script as a task without the sync flag and returns the ID from getLastTaskID.
		// The method is synchronized, so this class's other task commands cannot start a task
		// between the two calls.
		execScript(
				getScriptPath() + File.separator + GRADIENT_SCRIPT,
				args,
				getTaskFlags(remote, false),
				"Executing gradient to " + String.valueOf(rh));
		return getLastTaskID();
	}

	/**
	 * Search for the crystallization relative humidity.
	 */
	public synchronized int searchCrystalizationRH(Object origin, double rh) throws BaseException
	{
		// Passes the starting RH as the only script argument; onTaskEnded shows the result
		// message.
		logTaskCommand(origin, "Search crystallization RH start=" + String.valueOf(rh));
		boolean remote = origin == mServerInterface;
		String[] args = new String[]
		{
			String.valueOf(rh)
		};
		execScript(
				getScriptPath() + File.separator + CRYSTALLIZATION_RH_SEARCH_SCRIPT,
				args,
				getTaskFlags(remote, false),
				"Searching crystallization RH");
		return getLastTaskID();
	}

	/**
	 * Runs experimental protocol.
	 */
	public synchronized int runProtocol(Object origin, double rh_start, double rh_end, double step, double delay) throws BaseException
	{
		// Arguments reach the protocol script as start, end, step and delay strings.
		logTaskCommand(origin, "Run Protocol start=" + String.valueOf(rh_start)
				+ " end=" + String.valueOf(rh_end)
				+ " step=" + String.valueOf(step)
				+ " delay=" + String.valueOf(delay));
		boolean remote = origin == mServerInterface;
		String[] args = new String[]
		{
			String.valueOf(rh_start),
			String.valueOf(rh_end),
			String.valueOf(step),
			String.valueOf(delay)
		};
		execScript(
				getScriptPath() + File.separator + PROTOCOL_SCRIPT,
				args,
				getTaskFlags(remote, false),
				"Running Protocol");
		return getLastTaskID();
	}

	/**
	 * Logs manual task command invokation.
	 */
	protected void logTaskCommand(Object origin, String command)
	{
		// Remote calls get a "Remote command" prefix and viewer calls a "Manual command" prefix,
		// both at WARNING. Calls from the controller itself log at INFO without a prefix, and any
		// other origin logs at WARNING without one.
		String prefix = "";
		Level level = Level.WARNING;
		if (origin == mServerInterface)
		{
			prefix = "Remote command: ";
		}
		else if (origin == getViewer())
		{
			prefix = "Manual command: ";
		}
		else if (origin == this)
		{
			level = Level.INFO;
		}
		log(origin, prefix + command, level);
	}

	/**
	 * Builds task flags: 8 for remote origins, otherwise 2, with 1 added when sync is requested.
	 * onTaskEnded reads the 8 bit back to suppress dialogs for remote tasks.
	 */
	private long getTaskFlags(boolean remote, boolean sync)
	{
		long ret = 0;
		ret |= remote ? 8L : 2L;
		if (sync)
		{
			ret |= 1L;
		}
		return ret;
	}

	private final static String TASK_DIALOG_TITLE = "Task Message";

	private void showTaskOutputMessage(String msg)
	{
		showMessageBox(TASK_DIALOG_TITLE, msg);
	}

	/**
	 * Event called when a scripted task starts.
	 */
	@Override
	protected void onTaskStarted(String name)
	{
	}

	/**
	 * Event called when a scripted task ends or throws an error.
	 */
	@Override
	protected void onTaskEnded(String name, Object output, BaseException ex)
	{
		// Null or empty output counts as canceled. A message box appears only for the
		// crystallization RH search, and only when it ran locally, raised no exception and
		// produced output.
		boolean task_canceled = (output == null || String.valueOf(output).length() == 0);
		boolean task_exception = ex != null;
		boolean task_concluded_ok = !task_exception && !task_canceled;
		boolean remote = hasTaskFlag(8L);
		boolean display_task_output = task_concluded_ok && !remote;
		if (name.endsWith(CRYSTALLIZATION_RH_SEARCH_SCRIPT))
		{
			if (display_task_output)
			{
				String msg = "Could not stabilize drop size";
				if (output != null && String.valueOf(output).length() > 0)
				{
					msg = "Drop size stabilized at RH=" + String.valueOf(output);
				}
				showTaskOutputMessage(msg);
			}
		}
	}
	/**
	 * Startup water temperature last applied by start. Comparing against it keeps start from
	 * resending the same setpoint on every restart.
	 */
	private double mInitWaterTempSetpoint = Double.NaN;

	/**
	 * Initializes control.
	 */
	public synchronized void start() throws BaseException
	{
		hcConfig cfg = getConfig();
		// assertStateOK runs before STARTING is set. The session dataset and log are opened next,
		// so messages logged during start reach the session files.
		assertStateOK();
		setState(State.STARTING);

		if (getSession() != null)
		{
			// Script output is redirected into the session folder.
			setScriptOutputPath(getSessionPath());
			try
			{
				// Initialize data 
				mSessionData = new hcData(getSessionPath(), false);
				// Initialize log
				mSessionLog = new Logger();
				mSessionLog.setLogToFile(getSessionPath());
				mSessionLog.setLogToStdout(false);
			}
			catch (Exception ex)
			{
				// If the session files cannot be opened, start carries on without session
				// recording.
				mSessionData = null;
				mSessionLog = null;
				onException(ex, true, false);
			}
		}

		// Alarms are cleared, each series gets a terminator and the drop reference is reset, so
		// the new run starts after a terminator with a fresh reference.
		log("Start control");
		resetAlarms();
		removeAllAlarms();
		appendTerminators();
		resetDropReferenceSize();

		// Reset chart
		if (mChart != null)
		{
			mChart.setEnabled(true);
			mChart.clear();
		}
		updateROIOverlay();
		if (isImageProcessingConfigured())
		{
			// Also terminates the drop size series and clears processing overlays left from the
			// previous run.
			appendDropSizeTerminator();
			setImageProcOverlays(null);
		}

		if (hasModbusController())
		{
			// The startup water temperature is sent only when the controller is online, the value
			// is configured, and it differs from the last value applied. Failures are reported but
			// do not stop start.
			if (mModbusController.isOnline()
					&& mInitWaterTempSetpoint != cfg.heater.startup_temp
					&& !Double.isNaN(cfg.heater.startup_temp))
			{
				try
				{
					setWaterHeaterTemp(cfg.heater.startup_temp);
					mInitWaterTempSetpoint = cfg.heater.startup_temp;
				}
				catch (Exception ex)
				{
					onException(ex, true, false);
				}
			}
		}

		// The final state follows the primary link. It is READY when that link is online;
		// otherwise it is COMMUNICATION_ERROR, with the timeout alarm on the DG4 for serial models
		// or on the Modbus controller for the others.
		if (isCommunicationOK())
		{
			setState(State.READY);
		}
		else
		{
			if (useSerialCommunication())
			{
				setAlarm(mDG4, COMMUNICATION_TIMEOUT);
			}
			else
			{
				setAlarm(mModbusController, COMMUNICATION_TIMEOUT);
			}
			setState(State.COMMUNICATION_ERROR);
		}
		// On serial models with a heater, an offline Modbus controller raises its own timeout
		// alarm without changing the state.
		if (useSerialCommunication() && hasModbusController())
		{
			if (!mModbusController.isOnline())
			{
				setAlarm(mModbusController, COMMUNICATION_TIMEOUT);
			}
		}
	}

	/**
	 * Finishes control.
	 */
	public synchronized void stop() throws BaseException
	{
		// Logging happens before the state assertion; if assertStateNotError throws, nothing below
		// is released.
		log("Stop control");
		assertStateNotError();
		// Reset chart
		if (mChart != null)
		{
			mChart.setEnabled(false);
		}
		// The session dataset and log are closed so the next start opens fresh ones; the
		// persistent dataset mData stays open.
		if (mSessionData != null)
		{
			mSessionData.dispose();
			mSessionData = null;
		}
		if (mSessionLog != null)
		{
			mSessionLog.dispose();
			mSessionLog = null;
		}
		if (mOverlayManager != null)
		{
			mOverlayManager.removeAll();
		}
		resetAlarms();
		setState(State.STOPPED);

	}

	/**
	 * Sets the relative humidity value.
	 */
	public synchronized void setRH(double rh) throws BaseException
	{
		log("Set relative humidity = " + String.valueOf(rh));
		// Accepts 0 up to, but not including, 100 before the offset is applied.
		if (rh < 0 || rh >= 100)
		{
			throw new BaseException("Value should be between 0 and 100");
		}
		assertStateOK();
		assertDG4Instantiated();
		assertNotChangingSampleTemperature();
		// The configured PID offset is added to the value sent to the device and subtracted again
		// in onDG4Data, so users see their own setpoint. With offset 2, a request of 50 sends 52,
		// and the polled 52 is shown as 50.
		double pid_offset = getConfig().pid_offset;
		double corrected_value = rh + pid_offset;
		if (pid_offset != 0 && corrected_value < 0
				|| corrected_value >= 100)
		{
			// Reports the usable range for the offset: with offset 5, min = max(-5, 0) = 0 and max
			// = min(95, 100) = 95.
			Double min = Math.max(0 - pid_offset, 0);
			Double max = Math.min(100 - pid_offset, 100);
			throw new BaseException("Valid range is from " + min.toString() + " to " + max.toString() + " (PID offset = " + String.valueOf(pid_offset) + ")");

		}
		// Serial models write the DG4 directly, with the extra argument 3. Other models go through
		// the DG4 held by the Modbus controller.
		if (useSerialCommunication())
		{
			mDG4.setRH(corrected_value, 3);
		}
		else
		{
			mModbusController.getDG4().setRH(corrected_value);
		}
		// The setpoint is recorded without the offset.
		hcDataItem.HCSetPointItem sp = hcDataItem.newSetPointItem(rh);
		appendSetPoint(sp);
	}

	/**
	 * Returns the current relative humidity value.
	 */
	public double getRH() throws BaseException
	{
		// Returns the value cached from the last poll, not a fresh device reading; it is NaN
		// before any poll.
		log("Get relative humidity = " + String.valueOf(mCurrentRH), Level.FINER);
		assertStateOK();
		return mCurrentRH;
	}

	/**
	 * Returns the current relative humidity setpoint.
	 */
	public double getSetpointRH() throws BaseException
	{
		log("Get relative humidity setpoint = " + String.valueOf(mSetpointRH), Level.FINER);
		assertStateOK();
		return mSetpointRH;
	}

	/**
	 * Sets the dew point temperature value.
	 */
	public synchronized void setDewPointTemp(double temp) throws BaseException
	{
		log("Set dew point temperature = " + String.valueOf(temp));
		if (temp < 0 || temp >= 100)
		{
			throw new BaseException("Value should be between 0 and 100");
		}
		assertStateOK();
		assertDG4Instantiated();
		assertNotChangingSampleTemperature();
		// Blocked while a sample temperature change keeps the controller BUSY, as setRH is.
		if (useSerialCommunication())
		{
			mDG4.setDewPointTemp(temp, 3);
		}
		else
		{
			mModbusController.getDG4().setDewPointTemp(temp);
		}
		hcDataItem.HCTempSetPointItem tsp = hcDataItem.newTempSetPointItem(temp);
		appendTempSetPoint(tsp);
	}

	/**
	 * Returns the current dew point temperature value.
	 */
	public double getDewPointTemp() throws BaseException
	{
		log("Get dew point temperature = " + String.valueOf(mCurrentTemp), Level.FINER);
		assertStateOK();
		return mCurrentTemp;
	}

	/**
	 * Returns the current dew point temperature setpoint.
	 */
	public double getSetpointDewPointTemp() throws BaseException
	{
		log("Get dew point temperature setpoint = " + String.valueOf(mSetpointTemp), Level.FINER);
		assertStateOK();
		return mSetpointTemp;
	}

	/**
	 * Sets the sample temperature value.
	 */
	public synchronized void setSampleTemp(double temp) throws BaseException
	{
		log("Set sample temperature = " + String.valueOf(temp));
		if (temp < 0 || temp >= 100)
		{
			throw new BaseException("Value should be between 0 and 100");
		}
		assertStateOK();
		// Only HC2 and later have a Julabo circulator. The requested value is recorded here, while
		// getSetpointSampleTemp returns the polled Julabo setpoint.
		assertHC2();
		mModbusController.getJulabo().setTemperature(temp);
		hcDataItem.HCSampleTempSetPointItem stsp = hcDataItem.newSampleTempSetPointItem(temp);
		appendSampleTempSetPoint(stsp);
	}

	/**
	 * Returns the current sample temperature value.
	 */
	public double getSampleTemp() throws BaseException
	{
		log("Get sample temperature = " + String.valueOf(mSampleTemp), Level.FINER);
		assertStateOK();
		return mSampleTemp;
	}

	/**
	 * Returns the current sample temperature setpoint.
	 */
	public double getSetpointSampleTemp() throws BaseException
	{
		log("Get sample temperature setpoint = " + String.valueOf(mSetpointSampleTemp), Level.FINER);
		assertStateOK();
		return mSetpointSampleTemp;
	}

	/**
	 * Sets the water heater temperature value.
	 */
	public void setWaterHeaterTemp(double temp) throws BaseException
	{
		// start calls this while the state is STARTING, which is why appendWaterTempSetPoint also
		// charts during that state.
		log("Set water heater temperature = " + String.valueOf(temp));
		assertStateOK();
		assertWaterHeaterEnabled();
		mModbusController.getHeater().setWaterTemp(temp);
		hcDataItem.HCWaterTempSetPointItem sp = hcDataItem.newWaterTempSetPointItem(temp);
		appendWaterTempSetPoint(sp);
	}

	/**
	 * Returns the current water heater temperature value.
	 */
	public double getWaterHeaterTemp() throws BaseException
	{
		log("Get water heater temperature", Level.FINER);
		assertStateOK();
		assertWaterHeaterEnabled();
		// Reads through the heater object rather than a cached field.
		return mModbusController.getHeater().getWaterTemp();
	}

	/**
	 * Returns the current water heater temperature setpoint.
	 */
	public double getSetpointWaterHeaterTemp() throws BaseException
	{
		log("Get water heater temperature setpoint", Level.FINER);
		assertStateOK();
		assertWaterHeaterEnabled();
		return mModbusController.getHeater().getWaterTempSetpoint();
	}

	/**
	 * Returns the current bath temperature.
	 */
	public double getBathTemp() throws BaseException
	{
		log("Get bath temperature", Level.FINER);
		assertStateOK();
		assertWaterHeaterEnabled();
		// Bath temperature comes from the Julabo but only requires an enabled Modbus controller;
		// the model is not checked.
		return mModbusController.getJulabo().getBathTemperature();
	}

	/**
	 * Set PID parameters from string.
	 */
	public void setWaterHeaterPIDParameters(String cfg) throws BaseException
	{
		// Parses a PID string and applies it through the overload below.
		setWaterHeaterPIDParameters(hcModbusController.PIDConfig.fromString(cfg));
	}

	/**
	 * Sets the water heater PID parameters.
	 */
	public void setWaterHeaterPIDParameters(hcModbusController.PIDConfig cfg) throws BaseException
	{
		log("Set water heater PID parameters = " + cfg.toString());
		assertStateOK();
		assertWaterHeaterEnabled();
		mModbusController.getHeater().setPIDConfig(cfg);
	}

	/**
	 * Sets the Water Heater controller state.
	 */
	public void setModbusControllerState(hcModbusController.ModbusControllerState st) throws BaseException
	{
		log("Set modbus controller state = " + st.toString());
		assertStateOK();
		assertModbusControllerEnabled();
		mModbusController.setState(st);
	}

	/**
	 * Returns the current Water Heater controller state.
	 */
	public hcModbusController.ModbusControllerState getModbusControllerState() throws BaseException
	{
		log("Get water heater state", Level.FINER);
		assertStateOK();
		assertModbusControllerEnabled();
		try
		{
			// Any failure reading or casting the state yields UNKNOWN instead of an exception.
			return (hcModbusController.ModbusControllerState) mModbusController.getState();
		}
		catch (Exception ex)
		{
			return hcModbusController.ModbusControllerState.UNKNOWN;
		}
	}

	/**
	 * Returns the current Water Heater controller status flags value.
	 */
	public long getModbusControllerStatusFlags() throws BaseException
	{
		log("Get modbus controller status flag", Level.FINER);
		assertStateOK();
		assertModbusControllerEnabled();
		return mModbusController.getStatusFlags();
	}

	/**
	 * Returns true if the water heater has a low water level.
	 */
	public boolean isWaterHeaterWaterLevelLow() throws BaseException
	{
		log("Get water heater water level", Level.FINER);
		assertStateOK();
		assertWaterHeaterEnabled();
		return mModbusController.getHeater().isWaterLevelLow();
	}
	private String mSessionName = null;

	/**
	 * Sets the current session name.
	 */
	public synchronized void setSession(String session_name) throws BaseException
	{
		log("Set session = " + session_name);
		// The name is checked against the sessions folder before anything changes, so a name that
		// resolves outside it, for example through "..", is rejected. An empty name resolves to
		// the folder itself, passes, and then becomes null, meaning no session.
		if (session_name != null && !isWithinSessionsPath(session_name))
		{
			throw new BaseException("Invalid session name: " + session_name);
		}
		if (session_name != null && session_name.length() == 0)
		{
			session_name = null;
		}
		// A running controller is stopped and restarted around the change, so session data, the
		// session log and script output move to the new folder.
		boolean started = getState().isStarted();
		if (started)
		{
			stop();
		}
		mSessionName = session_name;
		if (mSessionName != null)
		{
			IOTools.createFolder(getSessionPath());
		}
		if (started)
		{
			start();
		}
	}

	/**
	 * Returns the session name.
	 */
	public String getSession()
	{
		return mSessionName;
	}

	/**
	 * Returns true if the session folder resolves inside the sessions folder.
	 */
	private boolean isWithinSessionsPath(String session_name)
	{
		try
		{
			// Both paths are made canonical first, so ".." segments and symbolic links are
			// resolved before the prefix test. Path.startsWith compares whole name elements, so a
			// sibling folder such as sessions2 does not match sessions.
			File base = new File(getSessionsPath()).getCanonicalFile();
			File target = new File(base, session_name).getCanonicalFile();
			return target.toPath().startsWith(base.toPath());
		}
		catch (IOException ex)
		{
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}

	/**
	 * Throws if the file resolves outside the data folder and the sessions folder.
	 */
	void assertWithinDataFolders(String filename) throws BaseException
	{
		try
		{
			// Accepts files under the data folder or the sessions folder after canonical
			// resolution. An IOException falls through to the same rejection.
			File target = new File(filename).getCanonicalFile();
			if (target.toPath().startsWith(new File(getDataPath()).getCanonicalFile().toPath())
					|| target.toPath().startsWith(new File(getSessionsPath()).getCanonicalFile().toPath()))
			{
				return;
			}
		}
		catch (IOException ex)
		{
		}
		throw new BaseException("Invalid file name: " + filename);
	}

	/**
	 * Saves the current image on the specified file.
	 */
	public void saveSnapshot(String filename) throws BaseException
	{
		log("Save snapshot to  " + filename);
		// Fails when the image viewer could not be set up or imaging is disabled.
		if (mImageViewer == null)
		{
			throw new BaseException("Image viewer initialization error");
		}
		if (mImageViewer.isDisabled())
		{
			throw new BaseException("Imaging disabled");
		}
		mImageViewer.saveCurrentImage(filename);
	}

	/**
	 * Saves the current animation on the specified folder.
	 */
	public void saveAnimation(int number_of_images, int interval, String folder, String prefix, String format) throws BaseException
	{
		log("Save animation");
		if (mImageViewer == null)
		{
			throw new BaseException("Image viewer initialization error");
		}
		if (mImageViewer.isDisabled())
		{
			throw new BaseException("Imaging disabled");
		}
		mImageViewer.saveAnimation(number_of_images, interval, folder, prefix, format);
	}

	/**
	 * Loads a data file onto the chart.
	 */
	public static void loadDataFileView(hcChart chart, String file_name) throws BaseException
	{
		// Switches the chart to offline display and loads the items read from the file. Marker
		// visibility follows the preferences only when a controller instance exists.
		chart.setOffline();
		hcControl instance = hcControl.getInstance();
		if (instance != null)
		{
			chart.setMarkersVisible(instance.getPrefs().chart.show_markers);
		}
		hcDataItem[] items = hcData.readItems(file_name);
		chart.addDataItems(items);
	}

	/**
	 * Called by the DG4 with a set of values read from the serial communication.
	 */
	@Override
	public void onDG4PolledData(double temp_sp, double temp_read, double rh_sp, double rh_read, double rt_read)
	{
		// Polls are dropped unless the controller is started.
		if (getState().isStarted())
		{
			onDG4Data(temp_sp, temp_read, rh_sp, rh_read, rt_read);
		}
	}

	/**
	 * Called by the DG4 when there's a change in communication status.
	 */
	@Override
	public void onDG4OnlineChanged(boolean online)
	{
		// Going offline sets the DG4 timeout alarm and moves a started controller to
		// COMMUNICATION_ERROR. Coming back clears the alarm and returns to READY only from that
		// error state.
		if (!online)
		{
			log("Serial communication timeout", Level.WARNING);
			setAlarm(mDG4, COMMUNICATION_TIMEOUT);
			if (getState().isStarted())
			{
				setState(State.COMMUNICATION_ERROR);
			}
		}
		else
		{
			log("Serial communication resumed");
			resetAlarms(mDG4, COMMUNICATION_TIMEOUT);
			if (getState() == State.COMMUNICATION_ERROR)
			{
				setState(State.READY);
			}
		}
	}

	/**
	 * Called by the Modbus Controller with a set of values read from the controller.
	 */
	@Override
	public void onModbusControllerPolledData(State state, long status_flags, double dg4_temp_sp, double dg4_temp_read, double dg4_rh_sp, double dg4_rh_read, double dg4_rt_read, double julabo_bath, double julabo_setpoint, double water_temp)
	{
		// Alarms are refreshed from the status flags on each poll while started: a set flag raises
		// its alarm and a clear flag resets it.
		if (getState().isStarted())
		{
			int i;
			int alarm;
			Object origin;
			for (i = 0; i < MODBUS_CONTROLLER_ALARMS.length; i++)
			{
				alarm = MODBUS_CONTROLLER_ALARMS[i];
				// Codes of 200 and above belong to the Julabo and lower ones to the heater. The
				// origin keeps alarms with the same code separate per device.
				origin = alarm >= ALARM_JULABO_BASE ? mModbusController.getJulabo() : mModbusController.getHeater();
				if (hcModbusController.hasAlarm(hcModbusController.ALARMS[i], status_flags))
				{
					setAlarm(origin, alarm);
				}
				else
				{
					resetAlarms(origin, alarm);
				}
			}
			// On non-serial models the DG4 values arrive in this poll, so they go to onDG4Data
			// here instead of through onDG4PolledData.
			if (!useSerialCommunication())
			{
				onDG4Data(dg4_temp_sp, dg4_temp_read, dg4_rh_sp, dg4_rh_read, dg4_rt_read);
				if (isHC2())
				{
					if (!hcModbusController.getCirculatorState(status_flags))
					{
						setAlarm(mModbusController.getJulabo(), ALARM_JULABO_CIRCULATOR_OFF);
					}
					else
					{
						resetAlarms(mModbusController.getJulabo(), ALARM_JULABO_CIRCULATOR_OFF);
					}
					// While the Modbus controller reports MODBUS_CHANGING_TEMP, an idle controller
					// becomes BUSY, which blocks setRH and setDewPointTemp. Any other Modbus state
					// returns BUSY to READY.
					State st = getState();
					if (state == hcModbusController.ModbusControllerState.MODBUS_CHANGING_TEMP)
					{
						if (st.isIdle())
						{
							setState(State.BUSY, "Changing sample temperature");
						}
					}
					else if (st == State.BUSY)
					{
						setState(State.READY);
					}
				}
			}
			// Heater and bath data are handled for all models that have a Modbus controller.
			onModbusControllerData(state, status_flags, water_temp, julabo_bath, julabo_setpoint);
		}
	}

	/**
	 * Called by the Modbus Controller when there's a change in communication status.
	 */
	@Override
	public void onModbusControllerOnlineChanged(boolean online)
	{
		// Changes the controller state only when Modbus is the primary link; on serial models the
		// alarm alone reports the loss.
		if (!online)
		{
			log("Modbus controller communication timeout", Level.WARNING);
			setAlarm(mModbusController, COMMUNICATION_TIMEOUT);
			if (!useSerialCommunication() && getState().isStarted())
			{
				setState(State.COMMUNICATION_ERROR);
			}
		}
		else
		{
			log("Modbus controller  communication resumed");
			resetAlarms(mModbusController, COMMUNICATION_TIMEOUT);
			if (!useSerialCommunication() && getState() == State.COMMUNICATION_ERROR)
			{
				setState(State.READY);
			}
		}
	}

	/**
	 * Updates values onto the GUI when read from DG4 or modbus controller.
	 */
	private void onDG4Data(double temp_sp, double temp_read, double rh_sp, double rh_read, double rt_read)
	{
		// Temperatures and Humidity
		rh_sp -= getConfig().pid_offset;
		// The RH setpoint is shown with the PID offset removed. Current dew point temperature,
		// sample temperature and RH go into the polled series.
		setRTViewers(temp_sp, temp_read, rh_sp, rh_read, rt_read);
		hcDataItem.HCPolledDataItem pd = new hcDataItem.HCPolledDataItem(temp_read, rt_read, rh_read);
		appendPolledItem(pd);
		mCurrentRH = rh_read;
		mSetpointRH = rh_sp;
		mCurrentTemp = temp_read;
		mSetpointTemp = temp_sp;
		mSampleTemp = rt_read;
	}

	/**
	 * Updates values onto the GUI when read from the Water Heater controller.
	 */
	private void onModbusControllerData(State state, long status_flags, double water_temp, double bath_temp, double julabo_setpoint)
	{
		// The polled Julabo set point is the sample temperature set point.
		mSetpointSampleTemp = julabo_setpoint;
		// A NaN reading is stored as a terminator item instead of a value.
		if (getPrefs().chart.plot_heater_temp)
		{
			if (Double.isNaN(water_temp))
			{
				appendWaterTemp(hcDataItem.HCWaterTempItem.getTerminator());
			}
			else
			{
				hcDataItem.HCWaterTempItem wt = hcDataItem.newWaterTempItem(water_temp);
				appendWaterTemp(wt);
			}
		}
		// The water setpoint is queried from the heater only when online. Errors go to onException
		// and leave it NaN, which the viewer shows as empty.
		double water_temp_setpoint = Double.NaN;
		try
		{
			if (mModbusController.isOnline())
			{
				water_temp_setpoint = getSetpointWaterHeaterTemp();
			}
		}
		catch (Exception ex)
		{
			onException(ex, false, false);
		}

		if (getPrefs().chart.plot_bath_temp)
		{
			if (Double.isNaN(bath_temp))
			{
				appendBathTemp(hcDataItem.HCBathTempItem.getTerminator());
			}
			else
			{
				hcDataItem.HCBathTempItem bt = hcDataItem.newBathTempItem(bath_temp);
				appendBathTemp(bt);
			}
		}
		setModbusControllerViewers(water_temp_setpoint, water_temp, bath_temp, julabo_setpoint, state, status_flags);
	}

	/**
	 * Update remote communication viewer components thread safe.
	 */
	private void setRTViewers(double temp_sp, double temp_cur, double rh_sp, double rh_cur, double rt_cur)
	{
		if (getViewer() == null)
		{
			return;
		}
		// NaN fields become empty strings, and other values use two decimals: 45.678 becomes
		// 45.68, with the decimal separator of the default locale.
		String FORMAT = "%1.2f";
		String temp_sp_str;
		if (Double.isNaN(temp_sp))
		{
			temp_sp_str = "";
		}
		else
		{
			temp_sp_str = String.format(FORMAT, temp_sp);
		}
		String temp_cur_str;
		if (Double.isNaN(temp_cur))
		{
			temp_cur_str = "";
		}
		else
		{
			temp_cur_str = String.format(FORMAT, temp_cur);
		}
		String rh_sp_str;
		if (Double.isNaN(rh_sp))
		{
			rh_sp_str = "";
		}
		else
		{
			rh_sp_str = String.format(FORMAT, rh_sp);
		}
		String rh_cur_str;
		if (Double.isNaN(rh_cur))
		{
			rh_cur_str = "";
		}
		else
		{
			rh_cur_str = String.format(FORMAT, rh_cur);
		}
		String rt_cur_str;
		if (Double.isNaN(rt_cur))
		{
			rt_cur_str = "";
		}
		else
		{
			rt_cur_str = String.format(FORMAT, rt_cur);
		}
		synchronized (mViewerLock)
		{
			getViewer().setRTViewers(temp_sp_str, temp_cur_str, rh_sp_str, rh_cur_str, rt_cur_str);
		}
	}

	/**
	 * Update heater control components thread safe.
	 */
	private void setModbusControllerViewers(double water_temp_sp, double water_temp_cur, double bath_temp_cur, double sample_temperature_setpoint, State state, long flags)
	{
		if (getViewer() == null)
		{
			return;
		}
		String FORMAT = "%1.2f";
		String water_sp_str;
		if (Double.isNaN(water_temp_sp))
		{
			water_sp_str = "";
		}
		else
		{
			water_sp_str = String.format(FORMAT, water_temp_sp);
		}
		String water_cur_str;
		if (Double.isNaN(water_temp_cur))
		{
			water_cur_str = "";
		}
		else
		{
			water_cur_str = String.format(FORMAT, water_temp_cur);
		}
		String bath_cur_str;
		if (Double.isNaN(bath_temp_cur))
		{
			bath_cur_str = "";
		}
		else
		{
			bath_cur_str = String.format(FORMAT, bath_temp_cur);
		}
		String sample_sp_str;
		if (Double.isNaN(sample_temperature_setpoint))
		{
			sample_sp_str = "";
		}
		else
		{
			sample_sp_str = String.format(FORMAT, sample_temperature_setpoint);
		}
		if (state == null)
		{
			state = State.UNKNOWN;
		}
		// A negative flags value is passed on as null, and a null state was already replaced by
		// UNKNOWN.
		Long heater_flags = flags >= 0 ? flags : null;
		synchronized (mViewerLock)
		{
			getViewer().setModbusControllerViewers(
					water_sp_str,
					water_cur_str,
					bath_cur_str,
					sample_sp_str,
					state,
					heater_flags);
		}
	}

	/**
	 * Append terminators to the data & chart series.
	 */
	private void appendTerminators()
	{
		// Appends a terminator to the polled data, RH setpoint and sample setpoint series, and to
		// the other series only when their plot preference is on. Errors are ignored.
		try
		{
			// Common terminators for all device models
			appendPolledItem(hcDataItem.HCPolledDataItem.getTerminator());
			appendSetPoint(hcDataItem.HCSetPointItem.getTerminator());
			appendSampleTempSetPoint(hcDataItem.HCSampleTempSetPointItem.getTerminator());
			// Append terminators for additional graphs
			if (getPrefs().chart.plot_dew_point_temp)
			{
				appendTempSetPoint(hcDataItem.HCTempSetPointItem.getTerminator());
			}
			if (getPrefs().chart.plot_heater_temp)
			{
				appendWaterTemp(hcDataItem.HCWaterTempItem.getTerminator());
				appendWaterTempSetPoint(hcDataItem.HCWaterTempSetPointItem.getTerminator());
			}
			if (getPrefs().chart.plot_bath_temp)
			{
				appendBathTemp(hcDataItem.HCBathTempItem.getTerminator());
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Append terminators to the water heater data & chart series.
	 */
	private void appendWaterHeaterTerminators()
	{
		try
		{
			appendWaterTemp(hcDataItem.HCWaterTempItem.getTerminator());
			appendWaterTempSetPoint(hcDataItem.HCWaterTempSetPointItem.getTerminator());
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Appends a terminator value to the drop size data series.
	 */
	private void appendDropSizeTerminator()
	{
		// Errors are ignored, so callers such as resetDropReferenceSize cannot fail here.
		try
		{
			appendDropSize(hcDataItem.HCDropSizeItem.getTerminator());
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Appends humidity and temperature values to the data series.
	 */
	private boolean appendPolledItem(hcDataItem.HCPolledDataItem pd)
	{
		// The append helpers share one pattern: the chart only while started, the persistent
		// dataset always, and the session dataset while a session is open. Exceptions go to
		// onException and the helper returns false.
		try
		{
			// Update chart
			if (getState().isStarted())
			{
				if (mChart != null)
				{
					mChart.addValue(pd);
				}
			}
			// Append data to dataset
			mData.append(pd);
			if (mSessionData != null)
			{
				mSessionData.append(pd);
			}
			return true;
		}
		catch (Exception ex)
		{
			onException(ex, true, false);
		}
		return false;
	}

	/**
	 * Appends a relative humidity setpoint to the data series.
	 */
	private boolean appendSetPoint(hcDataItem.HCSetPointItem sp)
	{
		try
		{
			// Update chart
			if (getState().isStarted())
			{
				if (mChart != null)
				{
					mChart.addSetPoint(sp);
				}
			}
			// Append data to dataset
			mData.append(sp);
			if (mSessionData != null)
			{
				mSessionData.append(sp);
			}
			return true;
		}
		catch (Exception ex)
		{
			onException(ex, true, false);
		}
		return false;
	}

	/**
	 * Appends an DewPoint set temperature value to the data series.
	 */
	private boolean appendTempSetPoint(hcDataItem.HCTempSetPointItem tsp)
	{
		try
		{
			// Update chart
			if (getState().isStarted())
			{
				if (mChart != null)
				{
					mChart.addTempSetPoint(tsp);
				}
			}
			// Append data to dataset
			mData.append(tsp);
			if (mSessionData != null)
			{
				mSessionData.append(tsp);
			}
			return true;
		}
		catch (Exception ex)
		{
			onException(ex, true, false);
		}
		return false;
	}

	/**
	 * Appends a sample temperature setpoint to the data series.
	 */
	private boolean appendSampleTempSetPoint(hcDataItem.HCSampleTempSetPointItem stsp)
	{
		try
		{
			// Update chart
			if (getState().isStarted())
			{
				if (mChart != null)
				{
					mChart.addSampleTempSetPoint(stsp);
				}
			}
			// Append data to dataset
			mData.append(stsp);
			if (mSessionData != null)
			{
				mSessionData.append(stsp);
			}
			return true;
		}
		catch (Exception ex)
		{
			onException(ex, true, false);
		}
		return false;
	}

	/**
	 * Appends a water temperature value to the data series.
	 */
	private boolean appendWaterTemp(hcDataItem.HCWaterTempItem wt)
	{
		try
		{
			// Update chart
			if (getState().isStarted())
			{
				if (mChart != null)
				{
					mChart.addWaterTemp(wt);
				}
			}
			// Append data to dataset
			mData.append(wt);
			if (mSessionData != null)
			{
				mSessionData.append(wt);
			}
			return true;
		}
		catch (Exception ex)
		{
			onException(ex, true, false);
		}
		return false;
	}

	/**
	 * Appends a water temperature set value to the data series.
	 */
	private boolean appendWaterTempSetPoint(hcDataItem.HCWaterTempSetPointItem tsp)
	{
		try
		{
			// Update chart
			if (getState().isStarted() || getState() == State.STARTING)
			{
				// Unlike the other helpers, this one also charts during STARTING, because start
				// can set the startup water temperature before the state becomes READY.
				if (mChart != null)
				{
					mChart.addWaterTempSetPoint(tsp);
				}
			}
			// Append data to dataset
			mData.append(tsp);
			if (mSessionData != null)
			{
				mSessionData.append(tsp);
			}
			return true;
		}
		catch (Exception ex)
		{
			onException(ex, true, false);
		}
		return false;
	}

	/**
	 * Appends a bath temperature value to the data series.
	 */
	private boolean appendBathTemp(hcDataItem.HCBathTempItem bt)
	{
		try
		{
			// Update chart
			if (getState().isStarted())
			{
				if (mChart != null)
				{
					mChart.addBathTemp(bt);
				}
			}
			// Append data to dataset
			mData.append(bt);
			if (mSessionData != null)
			{
				mSessionData.append(bt);
			}
			return true;
		}
		catch (Exception ex)
		{
			onException(ex, true, false);
		}
		return false;
	}

	/**
	 * Appends an drop size value to the data series.
	 */
	private boolean appendDropSize(hcDataItem.HCDropSizeItem ds)
	{
		try
		{
			// Update chart
			if (getState().isStarted())
			{
				if (mChart != null)
				{
					mChart.addDropSize(ds);
				}
			}
			// Append data to dataset
			mData.append(ds);
			if (mSessionData != null)
			{
				mSessionData.append(ds);
			}
			return true;
		}
		catch (Exception ex)
		{
			onException(ex, true, false);
		}
		return false;
	}

	/**
	 * Subclass specific routine for logging control messages.
	 */
	@Override
	public void log(Object origin, String description, Level level)
	{
		// Each controller log line is also written to the session log while a session is
		// recording.
		super.log(origin, description, level);
		if (mSessionLog != null)
		{
			mSessionLog.append(origin, description, level);
		}
	}

	/**
	 * Gets the folder that stores sessions.
	 */
	public String getSessionsPath()
	{
		hcConfig cfg = getConfig();
		// A non-blank configured sessions path is used, trimmed; otherwise sessions live in a
		// "sessions" folder under the data folder.
		if (cfg != null && cfg.sessionspath != null && cfg.sessionspath.trim().length() > 0)
		{
			return cfg.sessionspath.trim();
		}
		return getDataPath() + File.separator + "sessions";
	}

	/**
	 * Gets the current session folder or null when there's no active session.
	 */
	public String getSessionPath()
	{
		if (mSessionName == null)
		{
			return null;
		}
		// Null without a session; the path getters below then fall back to the base paths.
		return getSessionsPath() + File.separator + mSessionName;
	}

	/**
	 * Returns the image processing programs input path.
	 */
	public String getImageProcInputPath()
	{
		// Uses the base image path directly, so unlike getImagePath it does not follow the session
		// folder.
		return super.getImagePath();
	}

	/**
	 * Returns the image processing programs output path.
	 */
	public String getImageProcOutputPath()
	{
		return super.getImagePath()
				+ File.separator + "output";
	}

	/**
	 * Returns the script output path, the session folder when there's an active session.
	 */
	@Override
	public String getScriptOutputPath()
	{
		String path = getSessionPath();
		if (path == null)
		{
			path = super.getScriptOutputPath();
		}
		return path;
	}

	/**
	 * Returns the image path, the session folder when there's an active session.
	 */
	@Override
	public String getImagePath()
	{
		String path = getSessionPath();
		if (path == null)
		{
			path = super.getImagePath();
		}
		return path;
	}

	/**
	 * Return the crystal image file name.
	 */
	public String getImageFileName()
	{
		// The crystal image lives in the current image path, inside the session folder when one is
		// active. Its extension is the configured image type.
		return getImagePath() + File.separator + "crystal." + getConfig().image.type;
	}

	/**
	 * Returns the image processing script file name.
	 */
	public String getImgProcScript()
	{
		return getConfig().img_proc.pars;
	}

	/**
	 * Called when the controller state changes
	 */
	@Override
	protected void onStateChanged(State state, State former_state, String status)
	{
		// Switches on the current state's ID rather than the state argument; for ID 112 the
		// renderer's overlays are cleared and repainted.
		switch (getState().getID())
		{
			case 112:
				if (mImageViewer != null)
				{
					ImageRenderer renderer = mImageViewer.getRenderer();
					renderer.clearOverlays();
					renderer.repaint();
				}
				break;
		}
	}

	/**
	 * Returns true if the DG4 unit is accessed through serial communication.
	 */
	protected boolean useSerialCommunication()
	{
		// Relies on the declaration order of DeviceModel. Models declared before HC1m reach the
		// DG4 over serial; HC1m and later go through the Modbus controller.
		return getConfig().model.ordinal() < hcConfig.DeviceModel.HC1m.ordinal();
	}

	/**
	 * Returns true if a Modbus controller is going to be instantiated and configured.
	 */
	protected boolean hasModbusController()
	{
		// Serial models get a Modbus controller only when the heater is enabled; the other models
		// always have one.
		return getConfig().heater.enabled || !useSerialCommunication();
	}

	/**
	 * Returns true if HC1
	 */
	protected boolean isHC1()
	{
		// Also based on declaration order: models before HC2 count as HC1, and HC2 and after as
		// HC2.
		return getConfig().model.ordinal() < hcConfig.DeviceModel.HC2.ordinal();
	}

	/**
	 * Returns true if HC2 or above
	 */
	protected boolean isHC2()
	{
		return getConfig().model.ordinal() >= hcConfig.DeviceModel.HC2.ordinal();
	}

	/**
	 * Throws an exception if not model 2 or above.
	 */
	private void assertHC2() throws State.StateException
	{
		if (isHC1())
		{
			throw new State.StateException("Functionality is not supported by the device model");
		}
	}

	/**
	 * Throws an exception if the Modbus Controller isn't enabled.
	 */
	private void assertWaterHeaterEnabled() throws State.StateException
	{
		if (!hasModbusController())
		{
			throw new State.StateException("Water heater disabled");
		}
	}

	/**
	 * Throws an exception if the Modbus Controller isn't enabled.
	 */
	private void assertModbusControllerEnabled() throws State.StateException
	{
		// Serial models also need the heater enabled; in every case the controller object must
		// have been created.
		if (useSerialCommunication())
		{
			assertWaterHeaterEnabled();
		}
		if (mModbusController == null)
		{
			throw new State.StateException("Modbus Controller initialization error");
		}
	}

	/**
	 * Returns true on proper communication functionality.
	 */
	private boolean isCommunicationOK()
	{
		// Checks the primary link for the model: the DG4 for serial models, otherwise the Modbus
		// controller.
		if (useSerialCommunication())
		{
			return mDG4 != null && mDG4.isOnline();
		}
		return mModbusController != null && mModbusController.isOnline();

	}

	private void assertDG4Instantiated() throws State.StateException
	{
		// Serial models need the DG4 object. Others reach the DG4 through the Modbus controller,
		// so that controller must exist.
		if (useSerialCommunication())
		{
			if (mDG4 == null)
			{
				throw new State.StateException("Serial port initialization error");
			}
		}
		else
		{
			assertModbusControllerEnabled();
		}
	}

	private void assertNotChangingSampleTemperature() throws State.StateException
	{
		// onModbusControllerPolledData sets BUSY while the sample temperature is changing.
		if (getState() == State.BUSY)
		{
			throw new State.StateException("Ongoing sample temperature change");
		}
	}
	protected boolean mSerialTimeout = false;

	/**
	 * Returns true if no serial timeout has been flagged.
	 */
	private boolean isSerialOK()
	{
		return !mSerialTimeout;
	}

	/**
	 * Resets the ROI.
	 */
	public void resetROI(Object origin) throws BaseException
	{
		// A default ROI replaces the current one.
		setROI(origin, new ROI());
	}

	/**
	 * Sets the ROI.
	 */
	public void setROI(Object origin, int x1, int y1, int x2, int y2) throws BaseException
	{
		setROI(origin, new ROI(x1, y1, x2, y2));
	}

	/**
	 * Sets the ROI.
	 */
	protected void setROI(Object origin, ROI roi) throws BaseException
	{
		log("Set ROI= " + roi.xmin + "," + roi.ymin + "," + roi.xmax + "," + roi.ymax);
		// The drop reference is reset on every call, even when the ROI is unchanged. A changed ROI
		// is saved to preferences, passed to the processor and redrawn.
		resetDropReferenceSize();
		if (!roi.equals(getPrefs().img_proc.roi))
		{
			getPrefs().img_proc.roi = roi;
			writePrefs();
			if (mImgProc != null)
			{
				mImgProc.setROI(roi);
			}
			updateROIOverlay();
			mImageViewer.refresh();
		}
	}

	/**
	 * Event called when the reserved zone is moved.
	 */
	protected void setROIFromOverlay(Object origin, ROI roi) throws BaseException
	{
		// When overlays are drawn in display coordinates, the dragged rectangle is converted back
		// to image coordinates before it is stored.
		if (mImageViewer.isRenderingModeOverlaysFixed())
		{
			roi = new ROI(
					mImageViewer.convertDisplayCoordToImageCoord(roi.getUpperLeft()),
					mImageViewer.convertDisplayCoordToImageCoord(roi.getLowerRight()));
		}
		setROI(origin, roi);
	}

	/**
	 * Event called when the image renderer panel is resized. Used to adjust the ROI.
	 */
	@Override
	public void onRendererResized(Object origin, Dimension size)
	{
		// With fixed overlays the ROI is drawn in display coordinates, so a resize must recompute
		// its rectangle.
		if (getPrefs().img_proc.roi != null
				&& getPrefs().img_proc.roi.isDefined()
				&& mImageViewer.isRenderingModeOverlaysFixed())
		{
			updateROIOverlay();
		}
	}

	/**
	 * Returns true on configured image processing.
	 */
	public boolean isImageProcessingConfigured()
	{
		hcConfig cfg = getConfig();
		// Configured means a working, enabled viewer and an enabled processing type.
		// isImageProcessingEnabled also checks the runtime switch.
		return mImageViewer != null
				&& !mImageViewer.isDisabled()
				&& cfg.img_proc.type.isEnabled();
	}

	/**
	 * Returns true if image processing has been configured and is active.
	 */
	public boolean isImageProcessingEnabled()
	{
		return isImageProcessingConfigured()
				&& mImageProcEnabled;
	}

	/**
	 * Runtime switch changed through setImageProcessingEnabled; starts as true.
	 */
	boolean mImageProcEnabled = true;

	/**
	 * Enables or disable image procesing on viewer or imaging error.
	 */
	public void setImageProcessingEnabled(boolean enabled)
	{
		// The drop reference is always reset. On an actual change, processing overlays are cleared
		// and the ROI is redrawn; then the drop series is terminated on disable, or the filter is
		// rebuilt with empty history on enable.
		resetDropReferenceSize();
		if (mImageProcEnabled != enabled)
		{
			mImageProcEnabled = enabled;
			setImageProcOverlays(null);
			updateROIOverlay();
			if (isImageProcessingConfigured())
			{
				if (!mImageProcEnabled)
				{
					appendDropSizeTerminator();
				}
				else
				{
					hcConfig cfg = getConfig();
					synchronized (mDropInfo)
					{
						mDropInfo.init(
								cfg.img_proc.ip_history_size,
								cfg.img_proc.ip_weighted,
								cfg.img_proc.ip_remove_extrema);
					}
				}
			}
		}
	}

	/**
	 * Local class for handling image processing results and rendering.
	 */
	class DropInfo
	{

		/**
		 * Shared by the activity, onNewImage and the getters, which lock on the instance when they
		 * read or change it.
		 */
		boolean valid;
		/**
		 * valid turns false after a processing or capture error, with except holding the message;
		 * found tells whether the last good result contained a drop.
		 */
		boolean found;
		String except;
		int x;
		int y;
		int height;
		/**
		 * Averages drop heights over the configured history; a null is pushed when no drop is
		 * found.
		 */
		MovingAverageFilter value;
		/**
		 * Divisor for relative sizes; null until the first non-zero average after a reset.
		 */
		Double reference_size = null;

		DropInfo()
		{
			// Starts with a one-sample filter until doInitialize applies the configured size.
			init(1, false, false);
		}

		public Double getValue()
		{
			return value.read();
		}

		public String getValueString()
		{
			return String.format("%1.2f", getValue());
		}

		public void init(int history_size, boolean weighted, boolean remove_extrema)
		{
			// Replaces the filter, dropping all history, and marks the info invalid with except
			// "Empty" until the next result. reference_size is left unchanged.
			value = new MovingAverageFilter(
					history_size,
					weighted,
					remove_extrema);
			valid = false;
			found = false;
			except = "Empty";
			x = 0;
			y = 0;
			height = 0;
		}
	}

	/**
	 * Resets reference size used for calculating relative drop sizes during drop
	 * size stabilization.
	 */
	public void resetDropReferenceSize()
	{
		// Terminates the drop series and clears the reference, so the next non-zero average
		// becomes the new 100 percent point.
		appendDropSizeTerminator();
		synchronized (mDropInfo)
		{
			mDropInfo.reference_size = null;
		}
	}
	private final DropInfo mDropInfo = new DropInfo();

	/**
	 * Returns the averaged drop size.
	 */
	public String getDropSize() throws BaseException
	{
		// Requires a started controller, enabled processing and a valid last result; otherwise the
		// stored exception text is reported.
		assertStarted();
		if (!isImageProcessingEnabled())
		{
			throw new BaseException("Image processing disabled");
		}
		String ret;
		synchronized (mDropInfo)
		{
			if (!mDropInfo.valid)
			{
				throw new BaseException("Image processing exception: " + mDropInfo.except);
			}
			ret = mDropInfo.getValueString();
		}
		return ret;
	}

	/**
	 * Returns an array with the following coordinates {x1,y1,x2,y2} of the
	 * drop segment.
	 */
	public int[] getDropCoordinates() throws BaseException
	{
		assertStarted();
		if (!isImageProcessingEnabled())
		{
			throw new BaseException("Image processing disabled");
		}
		int[] coords;
		synchronized (mDropInfo)
		{
			if (!mDropInfo.valid)
			{
				throw new BaseException("Image processing exception: " + mDropInfo.except);
			}
			// A vertical segment through the drop center. With x 50, y 100 and height 15, integer
			// division gives 7 and the result {50, 93, 50, 107}.
			coords = new int[]
					{
						mDropInfo.x,
						mDropInfo.y - mDropInfo.height / 2,
						mDropInfo.x,
						mDropInfo.y + mDropInfo.height / 2};
		}
		return coords;
	}
	/**
	 * Pens for the overlay text, the drop line and the ROI rectangle.
	 */
	private Pen mOverlayTextPen = new Pen(new Color(0, 192, 0));
	private Pen mOverlayGraphPen
			= new Pen(
					Pen.StrokeType.solid,
					2.0f,
					new Color(0, 0, 192)
			);
	Pen mROIPen
			= new Pen(
					Pen.StrokeType.dotted,
					1.0f,
					new Color(0, 192, 0)
			);

	/**
	 * Create a subclass of Activity for executing the image processing task.
	 */
	class ImgProcActivity extends Activity
	{

		/**
		 * Counts runs of this single activity object for the overlay text.
		 */
		int mRunNumber = 0;
		BufferedImage mImage;

		@Override
		public Object run() throws BaseException
		{

			String except;
			hcImgProc.DropInfo info;

			// Returns before touching mDropInfo when no processor is configured.
			if (mImgProc == null)
			{
				return 0;
			}

			except = null;
			info = null;

			try
			{
				// Processing runs outside the DropInfo lock; only its result is published under
				// the lock.
				info = mImgProc.getDropInfo(mImage);
			}
			catch (Exception ex)
			{
				except = Sequencer.getExceptionDesc(ex);
			}

			mRunNumber++;
			ImageRenderer renderer = mImageViewer.getRenderer();
			ImageOverlay[] ov = new ImageOverlay[4];
			Double average = null;
			String msg = "";

			synchronized (mDropInfo)
			{
				if (except != null)
				{
					// There's an exception (Image not ready, etc.)
					mDropInfo.valid = false;
					// A processing exception invalidates the info and clears the filter history,
					// so the next average starts fresh.
					mDropInfo.except = except;
					mDropInfo.value.clear();
					msg = "Except: " + except;
				}
				else
				{
					mDropInfo.valid = true;
					mDropInfo.except = null;
					mDropInfo.x = info.x;
					mDropInfo.y = info.y;
					mDropInfo.height = info.height;
					// Image proocesing was GOOD
					if ((mDropInfo.x == 0 && mDropInfo.y == 0)
							|| mDropInfo.height == 0)
					{
						// No drop was found
						mDropInfo.found = false;
						// A zero position or a zero height counts as no drop, and null is pushed
						// instead of a height.
						mDropInfo.value.push(null);
					}
					else
					{
						// Drop was found - Create line overlay
						mDropInfo.found = true;
						// The height is pushed into the filter, and a vertical line spanning it is
						// drawn, converted to display coordinates when overlays are fixed.
						mDropInfo.value.push((double) mDropInfo.height);
						Point p1;
						Point p2;
						p1 = new Point(mDropInfo.x, mDropInfo.y - mDropInfo.height / 2);
						p2 = new Point(mDropInfo.x, mDropInfo.y + mDropInfo.height / 2);
						if (mImageViewer.isRenderingModeOverlaysFixed())
						{
							p1 = mImageViewer.convertImageCoordToDisplayCoord(p1);
							p2 = mImageViewer.convertImageCoordToDisplayCoord(p2);
						}
						ov[0] = new ImageOverlay.Line(p1, p2, mOverlayGraphPen);
					}
					msg = String.format("Position = (%d,%d)  Size = %d",
							mDropInfo.x,
							mDropInfo.y,
							mDropInfo.height);
				}
				// With relative sizes on, the first non-zero average after a reset becomes the
				// reference and reads 100. Later averages are percentages of it: reference 40 and
				// average 30 give 75. A zero first average is shown as NaN and sets no reference.
				average = mDropInfo.value.read();
				if (hcControl.this.getConfig().img_proc.relative_sizes
						&& !average.isNaN())
				{
					if (mDropInfo.reference_size == null)
					{
						if (average == 0)
						{
							average = Double.NaN;
						}
						else
						{
							mDropInfo.reference_size = average;
							average = 100.0;
						}
					}
					else
					{
						average = 100.0 * average / mDropInfo.reference_size;
					}
				}
			}
			// Other overlays
			ov[1]
					= new ImageOverlay.Text(
							"Average Value = " + String.format("%1.2f", average)
							, new Font("Monospaced", Font.PLAIN, 12)
							, new Point(10, 20)
							, mOverlayTextPen
					);
			// Text lines are placed at y 20, 34 and 48, 14 pixels apart, in the upper left of the
			// renderer.
			ov[2]
					= new ImageOverlay.Text(
							"Run number = " + String.valueOf(mRunNumber) + " Time = " + String.valueOf(getExecutionTime())
							, new Font("Monospaced", Font.PLAIN, 12)
							, new Point(10, 34)
							, mOverlayTextPen
					);
			ov[3]
					= new ImageOverlay.Text(
							msg
							, new Font("Monospaced", Font.PLAIN, 12)
							, new Point(10, 48)
							, mOverlayTextPen
					);
			// Overlays are shown only while processing is enabled and the controller is started;
			// otherwise earlier ones are removed.
			if (isImageProcessingEnabled() && hcControl.this.getState().isStarted())
			{
				setImageProcOverlays(ov);
			}
			else
			{
				setImageProcOverlays(null);
			}
			renderer.repaint();
			// Append drop size to data & chart series
			hcDataItem.HCDropSizeItem ds = hcDataItem.newDropSizeItem(average);
			// The average is appended on every run, including runs that raised an exception.
			appendDropSize(ds);
			return null;
		}

		public void setImage(BufferedImage image)
		{
			mImage = image;
		}
	}
	/**
	 * One activity instance is reused. onNewImage starts it only when it is not running, so runs
	 * never overlap.
	 */
	ImgProcActivity mImgProcActivity = new ImgProcActivity();

	/**
	 * Zero lets the first image start processing at once.
	 */
	long mLastTaskInitTime = 0;

	/**
	 * Event called when there's a new crystal image.
	 */
	@Override
	public void onNewImage(Object origin, BufferedImage image)
	{
		if (mImageViewer == null)
		{
			return;
		}
		try
		{
			// A null image marks a capture failure: overlays are cleared, and DropInfo is marked
			// invalid with an empty filter.
			if (image == null)
			{
				// Clear overlays on image grabbing error
				log("Clear image", Level.FINEST);
				ImageRenderer renderer = mImageViewer.getRenderer();
				renderer.clearOverlays();
				synchronized (mDropInfo)
				{
					mDropInfo.valid = false;
					mDropInfo.except = "Error capturing image";
					mDropInfo.value.clear();
				}

			}
			else
			{
				// Execute image processing script if enabled and previous execution is ended
				long timespan_last_task = System.currentTimeMillis() - mLastTaskInitTime;
				int interval;
				// A processing interval of 5000 and an image interval of 1000 give 4000. The
				// result is compared against the milliseconds elapsed since the last run started.
				if (mImageViewer.isTimerUpdated())
				{
					/*
					 * Do not wait for the full interval configured when external
					 * imaging program has a timer
					 */
					interval = getConfig().img_proc.interval - getConfig().image.interval;
				}
				else
				{
					interval = getConfig().img_proc.interval;
				}
				log("New image ts= " + String.valueOf(timespan_last_task) + "interva=" + String.valueOf(interval), Level.FINEST);
				// Processing starts only if it is enabled, the activity is idle, the interval has
				// passed and the controller is started. The image is handed to the activity before
				// it starts.
				if (isImageProcessingEnabled()
						&& !mImgProcActivity.isRunning()
						&& timespan_last_task >= interval
						&& getState().isStarted())
				{
					mLastTaskInitTime = System.currentTimeMillis();
					mImgProcActivity.setImage(image);
					mImgProcActivity.start("Image processing", false);
				}
			}
		}
		catch (Exception ex)
		{
		}
	}
	/**
	 * Current ROI rectangle, kept so the overlay manager can replace it on the next update.
	 */
	private ImageOverlay mROIOverlay = null;

	/**
	 * Update the ROI overlay.
	 */
	protected void updateROIOverlay()
	{
		ImageOverlay.Rectangle roi_overlay = null;

		// The ROI is drawn only while processing is enabled and the ROI is defined; otherwise null
		// is passed so the previous rectangle is removed.
		if (isImageProcessingEnabled())
		{
			ROI roi = getPrefs().img_proc.roi;
			if (roi != null && roi.isDefined())
			{
				Point p1, p2;
				p1 = new Point(roi.xmin, roi.ymin);
				p2 = new Point(roi.xmax, roi.ymax);
				if (mImageViewer.isRenderingModeOverlaysFixed())
				{
					p1 = mImageViewer.convertImageCoordToDisplayCoord(p1);
					p2 = mImageViewer.convertImageCoordToDisplayCoord(p2);
				}
				roi_overlay = new ImageOverlay.Rectangle(p1, p2, mROIPen);
			}
		}

		if (mOverlayManager != null)
		{
			mOverlayManager.update(roi_overlay, mROIOverlay);
			if (roi_overlay != null)
			{
				// The rectangle is made solid and movable so it can be dragged on the image.
				roi_overlay.setSolid(true);
				mOverlayManager.setMovable(roi_overlay, true);
			}
		}
		mROIOverlay = roi_overlay;
	}
	/**
	 * Last processing overlays handed to the manager; each update replaces them.
	 */
	private ImageOverlay[] mImageProcOverlays = null;

	/**
	 * Clones overlays for further manipulation and updates overlay manager.
	 */
	protected void setImageProcOverlays(ImageOverlay[] ipov)
	{
		// The null check is repeated inside the lock, and clearing also resets the processor's own
		// overlays. A clone of the array is kept, so later writes to the caller's array do not
		// change the stored set.
		if (mOverlayManager != null)
		{
			synchronized (mOverlayManager)
			{
				if (mOverlayManager != null)
				{
					mOverlayManager.update(ipov, mImageProcOverlays);
					if (ipov == null
							&& mImgProc != null)
					{
						mImgProc.setImageProcOverlays(null);
					}
				}
				if (ipov != null)
				{
					mImageProcOverlays = ipov.clone();
				}
				else
				{
					mImageProcOverlays = null;
				}
			}
		}

	}

	public static void main(String[] args)
	{
		hcControl ctr;

		try
		{
			// With -view, a minimal view opens a dialog holding an ImageViewer the first time one
			// is requested. Its other methods do nothing or return null, so no chart is built.
			// Without -view the controller runs with no view at all.
			if (DataTools.contains(args, "-view"))
			{
				ctr
						= hcControl.createInstance(new hcViewer()
						{
							ImageViewer iv = null;

							@Override
							public ImageViewer getImageViewer()
							{
								if (iv == null)
								{

									iv = new ImageViewer();
									JDialog dlg = new JDialog();
									dlg.setTitle("Image");
									dlg.add(iv);
									dlg.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
									dlg.setSize(600, 400);
									dlg.setVisible(true);
								}
								return iv;
							}

							@Override
							public Window getWindow()
							{
								return null;
							}

							@Override
							public JTable getLogTable()
							{
								return null;
							}

							@Override
							public JTable getAlarmTable()
							{
								return null;
							}

							@Override
							public void initialize()
							{
							}

							@Override
							public void onStateChanged(State state, State former_state, String status)
							{
							}

							@Override
							public void onTimer(String str)
							{
							}

							@Override
							public void update()
							{
							}

							@Override
							public void clear()
							{
							}

							@Override
							public JPanel getChartPanel()
							{
								return null;
							}

							@Override
							public void setRTViewers(String temp_sp, String temp_cur, String rh_sp, String rh_cur, String rt_cur)
							{
							}

							@Override
							public void setModbusControllerViewers(String water_temp_sp, String water_temp_cur, String bath_temp_cur, String sample_temp_sp, State water_heater_state, Long flags)
							{
							}
						}, args);
			}
			else
			{
				ctr = hcControl.createInstance(null, args);
			}
			// Logs go to stdout; the controller is then initialized and started, and waitDisposed
			// is called. Any exception is printed.
			ctr.getLogger().setLogToStdout(true);
			ctr.initialize();
			ctr.start();
			ctr.waitDisposed();
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}

	/**
	 * Views implement this to give the controller its chart panel, tables and image viewer, and to
	 * receive readings already formatted as strings.
	 */
	public interface hcViewer extends Controller.ControllerViewer
	{

		JPanel getChartPanel();

		JTable getLogTable();

		JTable getAlarmTable();

		ImageViewer getImageViewer();

		void setRTViewers(String temp_sp, String temp_cur, String rh_sp, String rh_cur, String rt_cur);

		void setModbusControllerViewers(String water_temp_sp, String water_temp_cur, String bath_temp_cur, String sample_temp_sp, State water_heater_state, Long flags);
	}

	/**
	 * Remote interface for the controller object
	 */
	public interface hcRemoteInterface
	{

		/**
		 * Methods exposed through the remote interface registered in the constructor; each
		 * matching controller method runs its own state checks.
		 */
		public State getState() throws BaseException;

		public String getStatus() throws BaseException;

		public String log(Object origin, String description);

		public void setRH(double rh) throws BaseException;

		public double getRH() throws BaseException;

		public double getSetpointRH() throws BaseException;

		public void setDewPointTemp(double temp) throws BaseException;

		public double getDewPointTemp() throws BaseException;

		public double getSetpointDewPointTemp() throws BaseException;

		public void setSampleTemp(double temp) throws BaseException;

		public double getSampleTemp() throws BaseException;

		public double getSetpointSampleTemp() throws BaseException;

		public void setWaterHeaterTemp(double temp) throws BaseException;

		public double getWaterHeaterTemp() throws BaseException;

		public double getSetpointWaterHeaterTemp() throws BaseException;

		public double getBathTemp() throws BaseException;

		public void setModbusControllerState(hcModbusController.ModbusControllerState state) throws BaseException;

		public hcModbusController.ModbusControllerState getModbusControllerState() throws BaseException;

		public void setWaterHeaterPIDParameters(String pars) throws BaseException;

		public String getDropSize() throws BaseException;

		public void saveSnapshot(String filename) throws BaseException;
	
		public void saveAnimation(int number_of_images, int interval, String folder, String prefix, String format) throws BaseException;
	}
}
