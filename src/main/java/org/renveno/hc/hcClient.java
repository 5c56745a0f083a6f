/*
 * Connects to the hc server over a stream transport on port 9100 and exposes it as a typed
 * hcServerInterface proxy. waitReady polls the remote state, calling ThreadTools.sleep(100)
 * between polls, while the state id is one of four busy ids. waitEndOfExecution builds on
 * waitReady to return the task's output or raise its exception once the server is no longer busy.
 * main runs a fixed sequence of reads and writes against a server on localhost.
 */
package org.renveno.hc;

import org.renveno.BaseException;
import org.renveno.ThreadTools;
import org.renveno.ctrl.State;
import org.renveno.data.DataTools;
import org.renveno.net.ExporterClient;
import org.renveno.net.TransportProtocol;

public class hcClient extends ExporterClient
	{
	public static final int PORT = 9100;
	public static final TransportProtocol PROTOCOL = TransportProtocol.STREAM;
	// Creates the Modbus controller states, so that the ids the server answers resolve here too
	private static final Object dummy = hcModbusController.ModbusControllerState.MODBUS_INITIALIZING;

	public hcClient( String server_address )
		{
		super( server_address, PORT, PROTOCOL, 2, 4000 );
		}

	public hcClient( String server_address, int retries, int timeout )
		{
		super( server_address, PORT, PROTOCOL,	retries,	timeout  );
		}
	/**
	 * The timeout is in milliseconds, since it is compared with a difference of
	 * System.currentTimeMillis values. It is only checked while the state is busy, so a ready
	 * server returns on the first poll; with timeout 1000 and a server busy throughout, the throw
	 * comes on the first busy poll after 1000 ms have elapsed.
	 */
	public void waitReady(int timeout) throws BaseException
		{
		long start_time = System.currentTimeMillis();
		while (true)
			{
			State cur_state = getProxy().getState();
			switch(cur_state.getID())
				{
				// states in which the application is still busy
				case 101:
				case 107:
				case 108:
				case 110:
					if (System.currentTimeMillis()-start_time > timeout)
						throw new BaseException("Timeout waiting application ready");
					ThreadTools.sleep(100);
					break;
				// Any id other than the four busy ones counts as ready, including ids not known
				// here.
				default:
					return;
				}
			}
		}
	/**
	 * Succeeds only when the exception string is empty; a non-empty one becomes the message of a
	 * BaseException, and in that case the output string is never read.
	 */
	public String waitEndOfExecution(int timeout) throws BaseException
		{
		waitReady(timeout);
		String exception = getProxy().getTaskExceptionStr();
		if (exception.length()>0)
			throw(new BaseException(exception));
		return(getProxy().getTaskOutputStr());
		}
	public hcServerInterface getProxy()
		{
		return((hcServerInterface) super.getProxy(hcServerInterface.class));
		}

  public static void main(String[] args)
  	{
		try
			{
			hcClient client = new hcClient("localhost");
			hcServerInterface hc = client.getProxy();
	    System.out.println("STATE:"+hc.getState());
	    System.out.println("STATUS:"+hc.getStatus());
	    System.out.println("RH READOUT:"+hc.getRH());
	    System.out.println("RH SETPOINT:"+hc.getSetpointRH());
	    System.out.println("SAMPLE TEMP READOUT:"+hc.getSampleTemp());
	    System.out.println("SAMPLE TEMP SETPOINT:"+hc.getSetpointSampleTemp());
	    System.out.println("HEATER TEMP READOUT:"+hc.getWaterHeaterTemp());
	    System.out.println("HEATER TEMP SETPOINT:"+hc.getSetpointWaterHeaterTemp());
	    System.out.println("PATH:"+hc.getScriptOutputPath());
	    System.out.println("SESSION:"+hc.getSession());
	    System.out.println("ROI:"+DataTools.convertIntArrayToFormattedPrintString(hc.getROI()));
	    // Writes back the ROI just read, so the setter is exercised without changing the value;
	    // drop size tracking below is handled the same way.
	    hc.setROI(hc.getROI());
	    System.out.println("DROP SIZE:"+hc.getDropSize());
	    System.out.println("DROP COORDINATES:"+DataTools.convertIntArrayToFormattedPrintString(hc.getDropCoordinates()));
	    System.out.println("MODBUS STATE:"+hc.getModbusControllerState());
	    hc.setDropSizeTracking(hc.getDropSizeTracking());
	    // Sends RH set points 50 through 59 with a 500 ms pause after each, so the set point
	    // printed afterwards can be compared with the last value sent, 59.
	    for (int rh = 50; rh < 60; rh++)
	    	{
		    hc.setRH(rh);
	    	Thread.sleep(500);
	    	}
	    System.out.println("SET_POINT:"+hc.getSetpointRH());
	    System.out.println("FINAL RH VALUE:"+hc.getRH());
			System.out.println("SUCCESS");
			}
		catch(Exception ex)
			{
			System.out.println(ex);
			}
  	}
	}
