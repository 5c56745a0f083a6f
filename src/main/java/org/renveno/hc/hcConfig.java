/*
 * Holds the default configuration of the hc controller: nested groups for the serial device, the
 * heater and image processing, plus device model and interface flags, with the constructor
 * overriding ports inherited from the controller base config.
 */
package org.renveno.hc;

import org.renveno.ctrl.Controller;
import org.renveno.imaging.ImageViewerConfig;

public class hcConfig extends Controller.ControllerConfig
	{
	static public class DG4Config
		{
		public String portname = "COM1";
		public int baudrate = 9600;
		public int timeout = 3000;
		}
	static public class HeaterConfig
		{
		public boolean enabled = false;
		public String ip = "192.168.53.7";
		public double startup_temp = Double.NaN;
	  public String pid_pars = "";
		public int polling = 1000;
		public boolean poll_temperature = false;
		public int timeout = 3000;
		}
/**
 * isEnabled is true for Internal and Script and false only for Off.
 */
public enum ImageProcType{Off, Internal, Script;
	public boolean isEnabled(){return(this != Off);}}
	static public class ImageProcConfig
		{
		public ImageProcType type = ImageProcType.Off;
		public String pars = "imgproc.py";
		public int interval = 1000;
		public boolean display_ext_overlays = false;
		public boolean relative_sizes = false;
	public int ip_history_size = 1;
	public boolean ip_weighted = false;
	public boolean ip_remove_extrema = false;
		}

	public enum DeviceModel{HC1, HC1m, HC2}
	public double pid_offset = 0;
	public DeviceModel model = DeviceModel.HC1;
	public boolean systemlook = true;
	public boolean beep=false;
	public String sessionspath = null;
	public DG4Config dg4 = new DG4Config();
	public ImageViewerConfig image = new ImageViewerConfig();
	public HeaterConfig heater = new HeaterConfig();
	public ImageProcConfig img_proc = new ImageProcConfig();
	public String pwd_admin = null;

	/**
	 * ds.exporter_port matches hcClient.PORT, so a client built with its defaults reaches a server
	 * configured with these values.
	 */
	public hcConfig()
		{
	    udpport = 9522;
		ds.exporter_port = 9100;
	    ds.tango_local_port = 13000;
	    ds.tine_port_offset = 140;
		}
	/**
	 * Returns a new instance on every call, so changes made to one result never reach another.
	 */
	static public hcConfig getDefault()
		{
		return(new hcConfig());
		}
	}
