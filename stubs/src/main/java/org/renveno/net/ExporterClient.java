// Replacement for the missing in-house library (org.renveno.net), written for this project.
package org.renveno.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.renveno.BaseException;
import org.renveno.ctrl.State;

/**
 * Client of an exporter server: a proxy sends each call as "method TAB arg..." and reads back
 * "OK TAB value" or "ERR TAB message".
 */
public class ExporterClient
	{
	private final String mAddress;
	private final int mPort;
	private final int mRetries;
	private final int mTimeout;

	public ExporterClient(String address, int port, TransportProtocol protocol, int retries, int timeout)
		{
		mAddress = address;
		mPort = port;
		mRetries = retries;
		mTimeout = timeout;
		}

	public Object getProxy(final Class<?> type)
		{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler()
			{
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
				{
				if (method.getDeclaringClass() == Object.class)
					return method.invoke(this, args);
				StringBuilder request = new StringBuilder(method.getName());
				for (int i = 0; args != null && i < args.length; i++)
					request.append('\t').append(encode(args[i]));
				String reply = call(request.toString());
				int tab = reply.indexOf('\t');
				String status = tab < 0 ? reply : reply.substring(0, tab);
				String value = tab < 0 ? "" : reply.substring(tab + 1);
				if (!status.equals("OK"))
					throw new BaseException(String.valueOf(decode(value, String.class)));
				return decode(value, method.getReturnType());
				}
			});
		}

	private String call(String request) throws BaseException
		{
		IOException error = null;
		for (int i = 0; i <= mRetries; i++)
			{
			try (Socket socket = new Socket())
				{
				socket.connect(new InetSocketAddress(mAddress, mPort), mTimeout);
				socket.setSoTimeout(mTimeout);
				Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				out.write(request + "\n");
				out.flush();
				String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
				if (reply != null)
					return reply;
				error = new IOException("Connection closed");
				}
			catch (IOException ex)
				{
				error = ex;
				}
			}
		throw new BaseException("Communication error with " + mAddress + ":" + mPort + " - " + error.getMessage());
		}

	/**
	 * Text form of a value: int[] as comma-separated numbers, State by id, null as \0, and tabs,
	 * line breaks and backslashes escaped.
	 */
	public static String encode(Object value)
		{
		if (value == null)
			return "\\0";
		String str;
		if (value instanceof int[])
			{
			StringBuilder sb = new StringBuilder();
			for (int v : (int[]) value)
				sb.append(sb.length() > 0 ? "," : "").append(v);
			str = sb.toString();
			}
		else if (value instanceof State)
			str = String.valueOf(((State) value).getID());
		else
			str = String.valueOf(value);
		return str.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
		}

	/**
	 * Converts the text form back to a value of the given type.
	 */
	public static Object decode(String text, Class<?> type)
		{
		if (type == void.class || type == Void.class || text.equals("\\0"))
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
			{
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length())
				{
				c = text.charAt(++i);
				c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
				}
			sb.append(c);
			}
		String str = sb.toString();
		if (type == String.class || type == Object.class)
			return str;
		if (type == double.class || type == Double.class)
			return Double.valueOf(str);
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(str);
		if (type == long.class || type == Long.class)
			return Long.valueOf(str);
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(str);
		if (type == int[].class)
			{
			String[] tokens = str.length() == 0 ? new String[0] : str.split(",");
			int[] ret = new int[tokens.length];
			for (int i = 0; i < tokens.length; i++)
				ret[i] = Integer.parseInt(tokens[i].trim());
			return ret;
			}
		if (State.class.isAssignableFrom(type))
			return State.getState(Integer.parseInt(str));
		throw new IllegalArgumentException("Unsupported type: " + type.getName());
		}
	}
