/*
 * Defines the timestamped records that hcData logs: eight subclasses, each with its own two-letter
 * class id, a toString that writes a line of the form id;time;values; and a fromString that parses
 * such a line back. HCDataItemFactory chooses the subclass from the line's prefix. Each
 * getTerminator returns an anonymous subclass whose values are all NaN and whose isTerminator is
 * true. It keeps the parent's class id, so hcData tracks terminators per record type.
 */
package org.renveno.hc;

import org.renveno.BaseException;
import org.renveno.data.DataTools;

public abstract class hcDataItem
  {
  /**
   * Stamped with the current time in milliseconds when the item is built; every fromString
   * overwrites it with the time read from the line.
   */
  public long time = System.currentTimeMillis();
  abstract public String getClassID();
  /**
   * Package private and overridden only by the anonymous terminator subclasses, so an item read
   * back with fromString never counts as a terminator, even when its values are NaN.
   */
  boolean isTerminator() {return(false);}
  public String toString(){return("");}
  /**
   * Lists all eight class ids. hcData seeds its terminator table from this array, so a new item
   * type must be added here or appending it fails when its flag is unboxed. The ids are
   * compile-time constant strings, so reading them here does not depend on nested class
   * initialization.
   */
  public static final String[] DATA_ITEM_TYPES = new String[]{HCPolledDataItem.CLASS_ID, 
  		HCSetPointItem.CLASS_ID, HCTempSetPointItem.CLASS_ID, HCSampleTempSetPointItem.CLASS_ID, HCDropSizeItem.CLASS_ID,
  		HCWaterTempItem.CLASS_ID, HCBathTempItem.CLASS_ID, HCWaterTempSetPointItem.CLASS_ID};

    /**
     * Each factory method only calls the matching constructor, which stamps the current time.
     */
    public static HCPolledDataItem newDataItem(double temp, double sample_temp, double rh) 
    	{return(new HCPolledDataItem(temp, sample_temp, rh));}
    public static HCSetPointItem newSetPointItem(double rh) {return(new HCSetPointItem(rh));}
    public static HCTempSetPointItem newTempSetPointItem(double temp) {return(new HCTempSetPointItem(temp));}
    public static HCSampleTempSetPointItem newSampleTempSetPointItem(double temp) {return(new HCSampleTempSetPointItem(temp));}
    public static HCDropSizeItem newDropSizeItem(double size) {return(new HCDropSizeItem(size));}
    public static HCWaterTempItem newWaterTempItem(double temp) {return(new HCWaterTempItem(temp));}
    public static HCWaterTempSetPointItem newWaterTempSetPointItem(double temp) {return(new HCWaterTempSetPointItem(temp));}
    public static HCBathTempItem newBathTempItem(double temp) {return(new HCBathTempItem(temp));}

    /**
     * Returns null when no id matches or when parsing throws. The ids are eight distinct
     * two-letter strings, so the test order does not matter. A line that only starts with an id,
     * such as SPX;..., passes the prefix test but fails the exact token check in fromString and
     * yields null.
     */
    public static hcDataItem HCDataItemFactory(String str)
    	{
    	try
      	{
    		if (str.startsWith(HCPolledDataItem.CLASS_ID))
    			return(HCPolledDataItem.fromString(str));
    		if (str.startsWith(HCSetPointItem.CLASS_ID))
    			return(HCSetPointItem.fromString(str));
    		if (str.startsWith(HCTempSetPointItem.CLASS_ID))
    			return(HCTempSetPointItem.fromString(str));
    		if (str.startsWith(HCSampleTempSetPointItem.CLASS_ID))
    			return(HCSampleTempSetPointItem.fromString(str));
    		if (str.startsWith(HCDropSizeItem.CLASS_ID))
    			return(HCDropSizeItem.fromString(str));
    		if (str.startsWith(HCWaterTempItem.CLASS_ID))
    			return(HCWaterTempItem.fromString(str));
    		if (str.startsWith(HCWaterTempSetPointItem.CLASS_ID))
    			return(HCWaterTempSetPointItem.fromString(str));
    		if (str.startsWith(HCBathTempItem.CLASS_ID))
    			return(HCBathTempItem.fromString(str));
      	}
    	catch (Exception ex){}
    	return(null);
    	}

  /**
   * Record with class id PD holding three readings from one poll, the only item type with more
   * than one value.
   */
  public static class HCPolledDataItem extends hcDataItem
    {
    public double temp;
    public double sample_temp;
    public double rh;
  	private static final String CLASS_ID = "PD";
  	public String getClassID() {return(CLASS_ID);}

    public HCPolledDataItem(double temp, double sample_temp, double rh)
      {
      this.temp = temp;
      this.sample_temp = sample_temp;
      this.rh = rh;
      }

    /**
     * Builds test data: temp falls in [25, 25.1), sample_temp in [15, 15.2) and rh in [64, 65),
     * since Math.random returns values in [0, 1).
     */
    public static HCPolledDataItem getRndItem()
      {
      double temp = 25.+Math.random()*0.1;
      double sample_temp = 15.+Math.random()*0.2;
      double rh = 64+Math.random();
      return(hcDataItem.newDataItem(temp, sample_temp, rh));
      }

    public String toString()
      {
      // Values are rounded to two decimals with the default locale's decimal separator. For
      // example, time 1000 with 25.004, 15.1 and 64.567 gives PD;1000;25.00;15.10;64.57; and a
      // terminator writes NaN for each value.
      return(String.format("%s;%d;%1.2f;%1.2f;%1.2f;", CLASS_ID,time, temp,sample_temp,rh));
      }
    protected static HCPolledDataItem fromString(String str) throws Exception
      {
      // split drops the trailing empty string left by the final semicolon, so a full line yields
      // exactly five tokens.
      String[] tokens = str.split(";");
      if ((tokens.length >= 5)&&tokens[0].equals(CLASS_ID))
      	{
      	// The time is parsed as a double and cast to long; a double holds whole millisecond times
      	// exactly up to 2^53.
      	long time = (long)DataTools.convertStringToDouble(tokens[1]);
      	double temp = 		DataTools.convertStringToDouble(tokens[2]);
      	double sample_temp =		DataTools.convertStringToDouble(tokens[3]);
      	double rh = 	DataTools.convertStringToDouble(tokens[4]);
      	HCPolledDataItem ret = new HCPolledDataItem(temp, sample_temp, rh);
      	// Reassigned after construction because the constructor stamps the current time.
      	ret.time = time;
      	return(ret);
        }
      else
        throw new BaseException("Bad formating:"+str);
      }
		
		/**
		 * The anonymous subclass changes only isTerminator, so getClassID and toString still
		 * report PD.
		 */
		public static HCPolledDataItem getTerminator()
			{
			return new HCPolledDataItem(Double.NaN, Double.NaN, Double.NaN)
				{
				boolean isTerminator(){return(true);}
				};
			}
  	}
    
    
  /**
   * Record with class id SP holding one set point, written as SP;time;value;. HCTempSetPointItem,
   * HCSampleTempSetPointItem and HCWaterTempSetPointItem use the same layout and are told apart
   * only by their ids.
   */
  public static class HCSetPointItem extends hcDataItem
    {
  	private static final String CLASS_ID = "SP";
  	public String getClassID() {return(CLASS_ID);}
    public double set_point;

    public HCSetPointItem(double set_point)
      {
      this.set_point = set_point;
      }

    public String toString()
      {
      return(String.format("%s;%d;%1.2f;", CLASS_ID,time, set_point));
      }
    protected static HCSetPointItem fromString(String str) throws Exception
      {
      String[] tokens = str.split(";");
      // Needs at least three tokens (id, time and value) once split has dropped the trailing empty
      // one; any extra tokens are ignored.
      if ((tokens.length >= 3)&&tokens[0].equals(CLASS_ID))
      	{
      	long time = (long)DataTools.convertStringToDouble(tokens[1]);
      	double set_point = 			DataTools.convertStringToDouble(tokens[2]);
      	HCSetPointItem ret = new HCSetPointItem(set_point);
      	ret.time = time;
      	return(ret);
        }
      else
        throw new BaseException("Bad formating:"+str);
      }
		public static HCSetPointItem getTerminator()
			{
			return new HCSetPointItem(Double.NaN)
				{
				boolean isTerminator(){return(true);}
				};
			}
    }
    
  /**
   * Same layout and parsing as HCSetPointItem, under class id TS.
   */
  public static class HCTempSetPointItem extends hcDataItem
    {
  	private static final String CLASS_ID = "TS";
  	public String getClassID() {return(CLASS_ID);}
    public double set_point;

    public HCTempSetPointItem(double set_point)
      {
      this.set_point = set_point;
      }

    public String toString()
      {
      return(String.format("%s;%d;%1.2f;", CLASS_ID,time, set_point));
      }
    protected static HCTempSetPointItem fromString(String str) throws Exception
      {
      String[] tokens = str.split(";");
      if ((tokens.length >= 3)&&tokens[0].equals(CLASS_ID))
      	{
      	long time = (long)DataTools.convertStringToDouble(tokens[1]);
      	double set_point = 			DataTools.convertStringToDouble(tokens[2]);
      	HCTempSetPointItem ret = new HCTempSetPointItem(set_point);
      	ret.time = time;
      	return(ret);
        }
      else
        throw new BaseException("Bad formating:"+str);
      }
		public static HCTempSetPointItem getTerminator()
			{
			return new HCTempSetPointItem(Double.NaN)
				{
				boolean isTerminator(){return(true);}
				};
			}
    }
    
    /**
     * Same layout and parsing as HCSetPointItem, under class id SS.
     */
    public static class HCSampleTempSetPointItem extends hcDataItem
    {
  	private static final String CLASS_ID = "SS";
  	public String getClassID() {return(CLASS_ID);}
    public double set_point;

    public HCSampleTempSetPointItem(double set_point)
      {
      this.set_point = set_point;
      }

    public String toString()
      {
      return(String.format("%s;%d;%1.2f;", CLASS_ID,time, set_point));
      }
    protected static HCSampleTempSetPointItem fromString(String str) throws Exception
    {
    String[] tokens = str.split(";");
    if ((tokens.length >= 3)&&tokens[0].equals(CLASS_ID))
    	{
    	long time = (long)DataTools.convertStringToDouble(tokens[1]);
    	double set_point = 			DataTools.convertStringToDouble(tokens[2]);
    	HCSampleTempSetPointItem ret = new HCSampleTempSetPointItem(set_point);
    	ret.time = time;
    	return(ret);
      }
    else
      throw new BaseException("Bad formating:"+str);
    }
		public static HCSampleTempSetPointItem getTerminator()
			{
			return new HCSampleTempSetPointItem(Double.NaN)
				{
				boolean isTerminator(){return(true);}
				};
			}
    }
    
  /**
   * Class id DS with a single drop_size value, laid out and parsed like the one-value set point
   * items.
   */
  public static class HCDropSizeItem extends hcDataItem
    {
  	private static final String CLASS_ID = "DS";
  	public String getClassID() {return(CLASS_ID);}
    public double drop_size;

    public HCDropSizeItem(double drop_size)
      {
      this.drop_size = drop_size;
      }

    public String toString()
      {
      return(String.format("%s;%d;%1.2f;", CLASS_ID,time, drop_size));
      }
    protected static HCDropSizeItem fromString(String str) throws Exception
      {
      String[] tokens = str.split(";");
      if ((tokens.length >= 3)&&tokens[0].equals(CLASS_ID))
      	{
      	long time = (long)DataTools.convertStringToDouble(tokens[1]);
      	double drop_size = 			DataTools.convertStringToDouble(tokens[2]);
      	HCDropSizeItem ret = new HCDropSizeItem(drop_size);
      	ret.time = time;
      	return(ret);
        }
      else
        throw new BaseException("Bad formating:"+str);
      }
		public static HCDropSizeItem getTerminator()
			{
			return new HCDropSizeItem(Double.NaN)
				{
				boolean isTerminator(){return(true);}
				};
			}
    }
    
    /**
     * Same layout and parsing as HCSetPointItem, under class id WS.
     */
    public static class HCWaterTempSetPointItem extends hcDataItem
    {
  	private static final String CLASS_ID = "WS";
  	public String getClassID() {return(CLASS_ID);}
    public double set_point;

    public HCWaterTempSetPointItem(double set_point)
      {
      this.set_point = set_point;
      }

    public String toString()
      {
      return(String.format("%s;%d;%1.2f;", CLASS_ID,time, set_point));
      }
    protected static HCWaterTempSetPointItem fromString(String str) throws Exception
      {
      String[] tokens = str.split(";");
      if ((tokens.length >= 3)&&tokens[0].equals(CLASS_ID))
      	{
      	long time = (long)DataTools.convertStringToDouble(tokens[1]);
      	double set_point = 			DataTools.convertStringToDouble(tokens[2]);
      	HCWaterTempSetPointItem ret = new HCWaterTempSetPointItem(set_point);
      	ret.time = time;
      	return(ret);
        }
      else
        throw new BaseException("Bad formating:"+str);
      }
		public static HCWaterTempSetPointItem getTerminator()
			{
			return new HCWaterTempSetPointItem(Double.NaN)
				{
				boolean isTerminator(){return(true);}
				};
			}
    }

    /**
     * Class id WT with one temp value, laid out and parsed like the other one-value items; it
     * differs from WS only in the second letter, which both the prefix test and the exact token
     * check distinguish.
     */
    public static class HCWaterTempItem extends hcDataItem
    {
  	private static final String CLASS_ID = "WT";
  	public String getClassID() {return(CLASS_ID);}
    public double temp;

    public HCWaterTempItem(double temp)
      {
      this.temp = temp;
      }

    public String toString()
      {
      return(String.format("%s;%d;%1.2f;", CLASS_ID,time, temp));
      }
    protected static HCWaterTempItem fromString(String str) throws Exception
      {
      String[] tokens = str.split(";");
      if ((tokens.length >= 3)&&tokens[0].equals(CLASS_ID))
      	{
      	long time = (long)DataTools.convertStringToDouble(tokens[1]);
      	double temp = 			DataTools.convertStringToDouble(tokens[2]);
      	HCWaterTempItem ret = new HCWaterTempItem(temp);
      	ret.time = time;
      	return(ret);
        }
      else
        throw new BaseException("Bad formating:"+str);
      }
		public static HCWaterTempItem getTerminator()
			{
			return new HCWaterTempItem(Double.NaN)
				{
				boolean isTerminator(){return(true);}
				};
			}
    }
    
    /**
     * Class id BT with one temp value, laid out and parsed like the other one-value items.
     */
    public static class HCBathTempItem extends hcDataItem
    {
  	private static final String CLASS_ID = "BT";
  	public String getClassID() {return(CLASS_ID);}
    public double temp;

    public HCBathTempItem(double temp)
      {
      this.temp = temp;
      }

    public String toString()
      {
      return(String.format("%s;%d;%1.2f;", CLASS_ID,time, temp));
      }
    protected static HCBathTempItem fromString(String str) throws Exception
      {
      String[] tokens = str.split(";");
      if ((tokens.length >= 3)&&tokens[0].equals(CLASS_ID))
      	{
      	long time = (long)DataTools.convertStringToDouble(tokens[1]);
      	double temp = 			DataTools.convertStringToDouble(tokens[2]);
      	HCBathTempItem ret = new HCBathTempItem(temp);
      	ret.time = time;
      	return(ret);
        }
      else
        throw new BaseException("Bad formating:"+str);
      }
		/**
		 * Like every getTerminator, returns a new object on each call; hcData.appendTerminators
		 * appends one per type.
		 */
		public static HCBathTempItem getTerminator()
			{
			return new HCBathTempItem(Double.NaN)
				{
				boolean isTerminator(){return(true);}
				};
			}
		}

  }
