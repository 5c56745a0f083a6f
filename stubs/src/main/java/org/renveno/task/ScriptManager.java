// Replacement for the missing in-house library (org.renveno.task), written for this project.
package org.renveno.task;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

import org.renveno.BaseException;
import org.renveno.data.Logger;

/**
 * Runs Python scripts in a Jython interpreter kept between calls, capturing their standard output.
 */
public class ScriptManager
	{
	private final PythonInterpreter mInterpreter;
	private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();

	/**
	 * The library folders are added to sys.path.
	 */
	public ScriptManager(String[] libraryPath)
		{
		Properties props = new Properties();
		props.setProperty("python.import.site", "false");
		props.setProperty("python.cachedir.skip", "true");
		props.setProperty("python.console.encoding", "UTF-8");
		PythonInterpreter.initialize(System.getProperties(), props, new String[0]);
		mInterpreter = new PythonInterpreter(null, new PySystemState());
		for (String folder : libraryPath)
			mInterpreter.getSystemState().path.append(Py.newStringOrUnicode(folder));
		mInterpreter.setOut(mOutput);
		}

	/**
	 * Binds a global variable of the scripts.
	 */
	public void set(String name, Object value)
		{
		mInterpreter.set(name, value);
		}

	/**
	 * Runs the file with sys.argv = [file] + args, on the calling thread when wait is set, on its own
	 * thread otherwise. An uncaught Python exception is thrown as a BaseException.
	 */
	public void runScript(final String file, final String[] args, boolean wait) throws BaseException
		{
		if (!wait)
			{
			new Thread(() ->
				{
				try
					{
					runScript(file, args, true);
					}
				catch (BaseException ex)
					{
					Logger.trace(this, file + ": " + ex.getMessage());
					}
				}, file).start();
			return;
			}
		synchronized (mInterpreter)
			{
			PyList argv = new PyList();
			argv.append(Py.newStringOrUnicode(file));
			for (int i = 0; args != null && i < args.length; i++)
				argv.append(Py.newStringOrUnicode(args[i]));
			mInterpreter.getSystemState().argv = argv;
			mInterpreter.set("__name__", "__main__");
			mInterpreter.set("__file__", file);
			mOutput.reset();
			try
				{
				mInterpreter.execfile(file);
				}
			catch (PyException ex)
				{
				// sys.exit(), sys.exit(None) and sys.exit(0) end the script normally.
				ex.normalize();
				if (ex.match(Py.SystemExit))
					{
					PyObject code = ex.value.__findattr__("code");
					if (code == null || code == Py.None || Py.Zero.equals(code))
						return;
					}
				// A Java exception raised through the script keeps its own message.
				Object cause = ex.value.__tojava__(Exception.class);
				String msg = cause instanceof Exception ? ((Exception) cause).getMessage() : null;
				throw new BaseException(msg != null ? msg : Py.formatException(ex.type, ex.value).trim(), ex);
				}
			}
		}

	/**
	 * The rest of the first output line starting with prefix, or null.
	 */
	public String parseScriptOutput(String prefix)
		{
		for (String line : getScriptOutput().split("\\R"))
			if (line.startsWith(prefix))
				return line.substring(prefix.length());
		return null;
		}

	/**
	 * Everything the last script printed.
	 */
	public String getScriptOutput()
		{
		return mOutput.toString(StandardCharsets.UTF_8);
		}
	}
