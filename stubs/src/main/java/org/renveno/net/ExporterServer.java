// Replacement for the missing in-house library (org.renveno.net), written for this project.
package org.renveno.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.renveno.Disposable;
import org.renveno.ctrl.Sequencer;

/**
 * Exporter server: calls the public method of the exposed object named by each request line, with
 * the arguments converted by the parameter types, and answers one line.
 */
public class ExporterServer implements Disposable
	{
	private final ServerSocket mServer;
	private final Object mImpl;
	private final Runnable mOnCall;
	private volatile String mRemoteHost = "";
	private final Thread mThread;

	public ExporterServer(String name, int port, Object impl, Runnable onCall) throws IOException
		{
		mServer = new ServerSocket();
		mServer.setReuseAddress(true);
		mServer.bind(new java.net.InetSocketAddress(port));
		mImpl = impl;
		mOnCall = onCall;
		mThread = new Thread(name + " exporter")
			{
			public void run(){accept();}
			};
		mThread.setDaemon(true);
		mThread.start();
		}

	public String getRemoteHost(){return mRemoteHost;}

	private void accept()
		{
		while (!mServer.isClosed())
			{
			try
				{
				final Socket socket = mServer.accept();
				mRemoteHost = socket.getInetAddress().getHostAddress();
				Thread thread = new Thread("exporter client")
					{
					public void run(){serve(socket);}
					};
				thread.setDaemon(true);
				thread.start();
				}
			catch (IOException ex)
				{
				}
			}
		}

	private void serve(Socket socket)
		{
		try (Socket s = socket)
			{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			String line;
			while ((line = in.readLine()) != null)
				{
				out.write(execute(line) + "\n");
				out.flush();
				if (mOnCall != null)
					mOnCall.run();
				}
			}
		catch (IOException ex)
			{
			}
		}

	/**
	 * Runs one request line and returns the reply line.
	 */
	public String execute(String line)
		{
		String[] tokens = line.split("\t", -1);
		int count = tokens.length - 1;
		try
			{
			for (Method m : mImpl.getClass().getMethods())
				{
				if (!m.getName().equals(tokens[0]) || m.getParameterCount() != count)
					continue;
				Object[] args = new Object[count];
				for (int i = 0; i < count; i++)
					args[i] = ExporterClient.decode(tokens[i + 1], m.getParameterTypes()[i]);
				return "OK\t" + ExporterClient.encode(m.invoke(mImpl, args));
				}
			return "ERR\t" + ExporterClient.encode("Unknown method: " + tokens[0] + "/" + count);
			}
		catch (InvocationTargetException ex)
			{
			Throwable cause = ex.getCause();
			return "ERR\t" + ExporterClient.encode(cause instanceof Exception ? Sequencer.getExceptionDesc((Exception) cause) : String.valueOf(cause));
			}
		catch (Exception ex)
			{
			return "ERR\t" + ExporterClient.encode(Sequencer.getExceptionDesc(ex));
			}
		}

	public void dispose()
		{
		try
			{
			mServer.close();
			// The port is free only once the accept thread has left
			mThread.join(1000);
			}
		catch (IOException | InterruptedException ex)
			{
			}
		}
	}
