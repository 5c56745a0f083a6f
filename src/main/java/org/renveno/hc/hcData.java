/*
 * Appends hcDataItem records as text lines to .dat files under one folder and reads such files
 * back. In dynamic mode, the default, each append names the file after the current day and opens
 * or switches files when that name changes. In fixed mode, one file stamped with date and time is
 * opened at construction. For each class id, append remembers whether the last item written was a
 * terminator and drops a terminator that would directly follow another.
 */
package org.renveno.hc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

import org.renveno.BaseException;
import org.renveno.Disposable;
import org.renveno.data.DataException;
import org.renveno.data.DataTools;
import org.renveno.data.IOTools;
import org.renveno.data.Parser;

public class hcData implements Disposable
	{
	private String mFilename = "";
	private String mPath = null;
	private FileOutputStream fout = null;
	private boolean mDynamicFilename = true;
	private final boolean SINGLE_TERMINATOR = true;
	/**
	 * Maps each class id to a Boolean telling whether the last item written for it was a
	 * terminator. append unboxes the value, so every class id it receives must be present; open
	 * ensures this by seeding all of DATA_ITEM_TYPES.
	 */
	Hashtable htLastRegTerminator = new Hashtable();
	
  public hcData( String path )
    {
  	mPath = path;
    IOTools.createFolder(getPath());
    }
 
 
  /**
   * With dynamic_filename false, the file is opened here once, no opening terminators are written,
   * and checkFileName never switches it, so every item goes to that file until close.
   */
  public hcData( String path, boolean dynamic_filename ) throws DataException.DataFileException
	  {
		this(path);
		mDynamicFilename = dynamic_filename;
		if (!mDynamicFilename)
			open(getPath()+File.separator+DataTools.getCurTimeStr("yyyyMMdd_HHmmss")+".dat");
	  }

	public void dispose() 
		{
		try { close(); } catch (Exception ex){}
		}

  private void open( String filename ) throws DataException.DataFileException
    {
    try
    	{
    	close();
  		fout = new FileOutputStream(filename, true);
  		// mFilename must be set before appendTerminators, because each append first runs
  		// checkFileName, which would otherwise see a different name and reopen the file.
  		mFilename = filename;
  		// The flags start false so the opening terminators are not suppressed.
  		for (String dt : hcDataItem.DATA_ITEM_TYPES)
      	htLastRegTerminator.put(dt,false);
  		if (mDynamicFilename)
  			appendTerminators();
    	}
    catch (FileNotFoundException ex)
  		{
  		mFilename = "";
  		throw new DataException.DataFileException(ex);
  		}
    }

  public synchronized void close()
    {
    if (isOpened())
    	{
	    try { fout.close(); } catch (Exception ex){}
	    fout = null;
    	}
    mFilename = "";
  	}
  
  private boolean isOpened(){return(fout != null);}
  
  public String getPath(){return(mPath);}
  
 private void checkFileName() throws DataException.DataFileException
 	{
 	if (mDynamicFilename)
 		{
 		// The name uses only the date, so appends on the same day reuse the file. The first append
 		// after the day changes opens a new one, which begins with a row of terminators.
 		String filename = getPath()+File.separator+DataTools.getCurTimeStr("yyyyMMdd")+".dat";
 		if (!mFilename.equals(filename))
 			open(filename);
 		}
 	}
 
  private void writeString(String str) throws DataException.DataFileException
    {
  	// The PrintStream is left open because closing it would also close fout; checkError flushes it
  	// and reports any failed write.
  	PrintStream ps = new PrintStream(fout);
  	ps.println(str);
  	if (ps.checkError())
  		throw new DataException.DataFileException(new IOException("Error writing " + mFilename));
    }

  public synchronized void append(hcDataItem item) throws BaseException
    {
  	checkFileName();
    // Nothing is written while no file is open, for example after close in fixed mode.
    if (!isOpened())
    	return;
    String class_id = item.getClassID();
    boolean current_is_terminator = item.isTerminator();
    boolean last_is_terminator = (Boolean)htLastRegTerminator.get(class_id);
    if (SINGLE_TERMINATOR)
    	{
	    if (current_is_terminator && last_is_terminator)
	    	return;
    	}
    htLastRegTerminator.put(class_id,current_is_terminator);
    writeString(item.toString());
    }
  
  public void appendTerminators()
  	{
  	try
  		{
	  	append(hcDataItem.HCPolledDataItem.getTerminator());
	  	append(hcDataItem.HCSetPointItem.getTerminator());
	  	append(hcDataItem.HCTempSetPointItem.getTerminator());
	  	append(hcDataItem.HCSampleTempSetPointItem.getTerminator());
	  	append(hcDataItem.HCDropSizeItem.getTerminator());
	  	append(hcDataItem.HCWaterTempItem.getTerminator());
	  	append(hcDataItem.HCWaterTempSetPointItem.getTerminator());
	  	append(hcDataItem.HCBathTempItem.getTerminator());
  		}
  	catch (Exception ex){}
  	}

    
  /**
   * Passes the first field of each row to the factory, so a line it cannot parse leaves null at
   * that position instead of failing. Other exceptions are wrapped in a BaseException.
   */
  public static hcDataItem[] readItems(String filename) throws BaseException
    {
    try
      {
      String[][] data = Parser.parseTextFile(filename,1,null);
      hcDataItem[] ret = new hcDataItem[data.length];
      for (int i = 0; i < data.length; i++)
        ret[i] = hcDataItem.HCDataItemFactory(data[i][0]); //type specific parsing
      return(ret);
      }
    catch (Exception ex)
      {
      throw new BaseException("Error loading data", ex);
      }
    }


  }
