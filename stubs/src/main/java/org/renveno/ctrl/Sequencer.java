// Replacement for the missing in-house library (org.renveno.ctrl), written for this project.
package org.renveno.ctrl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.ThreadInterruptedException;
import org.renveno.data.DataTools;
import org.renveno.data.Logger;
import org.renveno.task.ScriptManager;

/**
 * Runs script tasks for a controller: one task at a time, each with its id and flags. Python files
 * run in Jython with "controller" bound to a proxy of the remote interface; ".java" files run with
 * the JDK's single-file launcher. The output is the text after the last "RET: " line; an uncaught
 * exception or an "EXCEPT: " line is the task error.
 */
public abstract class Sequencer
	{
	private final Object mTaskLock = new Object();
	private Class<?> mRemoteInterface = null;
	private int mTaskID = 0;
	private volatile long mTaskFlags = 0;
	private volatile Thread mTaskThread = null;
	private volatile Process mProcess = null;
	private volatile boolean mAborted = false;
	private volatile long mTaskStart = 0;
	private volatile long mTaskEnd = 0;
	private volatile String mTaskOutput = "";
	private volatile String mTaskException = "";

	public abstract State getState();
	protected abstract void setState(State state);
	public abstract void log(Object origin, String description, Level level);
	public abstract String getScriptPath() throws BaseException;
	public abstract String[] getScriptLibraryPath();

	/**
	 * Scripts see the controller through a proxy of this interface.
	 */
	public void setRemoteInterface(Class<?> remoteInterface)
		{
		mRemoteInterface = remoteInterface;
		}

	public Class<?> getRemoteInterface()
		{
		return mRemoteInterface;
		}

	/**
	 * The exception message, or its class name when it has none.
	 */
	public static String getExceptionDesc(Exception ex)
		{
		return Logger.getExceptionDesc(ex);
		}

	/**
	 * Starts a task: the state is RUNNING until it ends. Flags: 1 wait for the end, 2 local, 8 remote.
	 */
	public void execScript(final String path, String[] args, long flags, String description) throws BaseException
		{
		final String[] arguments = args == null ? new String[0] : args;
		final State former = getState();
		final int id;
		Thread thread;
		synchronized (mTaskLock)
			{
			if (mTaskThread != null)
				throw new BaseException("A task is already running");
			id = ++mTaskID;
			mTaskFlags = flags;
			mAborted = false;
			mProcess = null;
			mTaskOutput = "";
			mTaskException = "";
			mTaskStart = System.currentTimeMillis();
			mTaskEnd = 0;
			thread = new Thread(() -> runTask(id, path, arguments, former), "Task " + id);
			thread.setDaemon(true);
			mTaskThread = thread;
			}
		log(this, "Task " + id + " started: " + description + " (" + path + " " + String.join(" ", arguments) + ")", Level.INFO);
		setState(State.RUNNING);
		onTaskStarted(path);
		thread.start();
		if ((flags & 1L) != 0)
			{
			try
				{
				thread.join();
				}
			catch (InterruptedException ex)
				{
				throw new ThreadInterruptedException();
				}
			}
		}

	public void execScript(String path, String[] args, long flags) throws BaseException
		{
		execScript(path, args, flags, path);
		}

	/**
	 * Remote form: args are separated by spaces; a bare file name is taken from the script folder.
	 */
	public void execScript(String file, String args) throws BaseException
		{
		if (new File(file).getParent() == null)
			file = getScriptPath() + File.separator + file;
		String[] arguments = args == null || args.trim().isEmpty() ? null : args.trim().split(" +");
		execScript(file, arguments, 8L, file);
		}

	private void runTask(int id, String path, String[] args, State former)
		{
		String text = "";
		BaseException error = null;
		ScriptManager sm = null;
		try
			{
			if (path.endsWith(".java"))
				text = runJava(path, args);
			else
				{
				sm = new ScriptManager(DataTools.addArray(new String[]{getScriptPath()}, getScriptLibraryPath()));
				sm.set("controller", getControllerProxy());
				sm.runScript(path, args, true);
				}
			}
		catch (BaseException ex)
			{
			error = ex;
			}
		catch (RuntimeException ex)
			{
			error = new BaseException(getExceptionDesc(ex), ex);
			}
		if (sm != null)
			text = sm.getScriptOutput();
		String output = "";
		String except = null;
		for (String line : text.split("\\R"))
			{
			if (line.startsWith("RET: "))
				output = line.substring(5);
			else if (except == null && line.startsWith("EXCEPT: "))
				except = line.substring(8);
			}
		if (error == null && except != null)
			error = new BaseException(except);
		if (mAborted)
			{
			output = "";
			error = null;
			}
		mTaskOutput = output;
		mTaskException = error == null ? "" : getExceptionDesc(error);
		mTaskEnd = System.currentTimeMillis();
		if (mAborted)
			log(this, "Task " + id + " aborted", Level.WARNING);
		else if (error != null)
			log(this, "Task " + id + " error: " + mTaskException, Level.WARNING);
		else
			log(this, "Task " + id + " ended: " + output, Level.INFO);
		try
			{
			onTaskEnded(path, output, error);
			}
		finally
			{
			synchronized (mTaskLock)
				{
				mTaskThread = null;
				}
			if (getState() == State.RUNNING)
				setState(former);
			}
		}

	/**
	 * Runs a single-file Java program; its standard error is the error when it exits with a code.
	 */
	private String runJava(String path, String[] args) throws BaseException
		{
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add(path);
		cmd.addAll(Arrays.asList(args));
		File err = null;
		try
			{
			err = File.createTempFile("task", ".err");
			mProcess = new ProcessBuilder(cmd).directory(new File(path).getAbsoluteFile().getParentFile()).redirectError(err).start();
			if (mAborted)
				mProcess.destroy();
			String out = new String(mProcess.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			int code = mProcess.waitFor();
			String msg = Files.readString(err.toPath()).trim();
			if (code != 0)
				throw new BaseException(msg.isEmpty() ? "Exit code " + code : msg.split("\\R")[0]);
			return out;
			}
		catch (InterruptedException ex)
			{
			throw new ThreadInterruptedException();
			}
		catch (IOException ex)
			{
			throw new BaseException(getExceptionDesc(ex), ex);
			}
		finally
			{
			if (err != null)
				err.delete();
			}
		}

	/**
	 * A proxy of the remote interface forwarding each call to this object's public method of the
	 * same name and parameter types; this object itself when no interface was set.
	 */
	private Object getControllerProxy()
		{
		Class<?> type = getRemoteInterface();
		if (type == null)
			return this;
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
			{
			try
				{
				return getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(this, args);
				}
			catch (InvocationTargetException ex)
				{
				throw ex.getCause();
				}
			});
		}

	public int getLastTaskID(){return mTaskID;}

	/**
	 * Tests the flags of the running task, or of the last one.
	 */
	public boolean hasTaskFlag(long flag){return (mTaskFlags & flag) != 0;}

	/**
	 * Interrupts the running task (a script sleeping in time.sleep ends) or destroys its process.
	 */
	public void stopScript() throws BaseException
		{
		Thread thread = mTaskThread;
		if (thread == null)
			return;
		mAborted = true;
		Process process = mProcess;
		if (process != null)
			process.destroy();
		thread.interrupt();
		}

	public String getTaskOutputStr(){return mTaskOutput;}
	public String getTaskExceptionStr(){return mTaskException;}

	/**
	 * Seconds taken by the running or last task, or "" before any.
	 */
	public String getScriptExecutionTime()
		{
		if (mTaskStart == 0)
			return "";
		long end = mTaskEnd == 0 ? System.currentTimeMillis() : mTaskEnd;
		return ((end - mTaskStart) / 1000) + " s";
		}

	protected void onTaskStarted(String name)
		{
		}

	protected void onTaskEnded(String name, Object output, BaseException ex)
		{
		}
	}
