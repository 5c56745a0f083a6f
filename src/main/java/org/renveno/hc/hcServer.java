/*
 * Exposes the humidity controller as a SOAP web service in which every operation forwards to the
 * process-wide hcControl singleton. Each call looks the singleton up again through getControl, so
 * once it is gone, calls fail with a BaseException instead of using a stale reference. Most
 * methods pass values straight through. getDropSize, getDropCoordinates and getROI turn failures
 * or missing data into sentinel values: NaN or four -1 entries. The snapshot and animation calls
 * check their target path against the data folders before capturing.
 */
package org.renveno.hc;

import java.io.File;

import javax.jws.WebService;

import org.renveno.BaseException;
import org.renveno.ctrl.State;
import org.renveno.data.DataTools;
import org.renveno.imaging.ROI;
import org.renveno.reflection.Exposer;

/**
 * Holds no fields, so all state lives in hcControl and any number of service instances behave the
 * same.
 */
@WebService
public class hcServer implements hcServerInterface {

    public State getState() throws BaseException {
        return getControl().getState();
    }

    public String getStatus() throws BaseException {
        return getControl().getStatus();
    }

    public String getUptime() throws BaseException {
        return getControl().getUptime();
    }

    // -------------- WS: Submodules -----------------

    // Humidity Controller

    public void setRH(double value) throws BaseException {
        getControl().setRH(value);
    }

    public double getRH() throws BaseException {
        return getControl().getRH();
    }

    public double getSetpointRH() throws BaseException {
        return getControl().getSetpointRH();
    }

    /**
     * Calls the same controller setter as setRH, so both operations change the humidity
     * identically.
     */
    public void setSetpointRH(double value) throws BaseException {
        getControl().setRH(value);
    }

    // ----------------------------------

    public void setSampleTemp(double value) throws BaseException {
        getControl().setSampleTemp(value);
    }

    public double getSampleTemp() throws BaseException {
        return getControl().getSampleTemp();
    }

    public double getSetpointSampleTemp() throws BaseException {
        return getControl().getSetpointSampleTemp();
    }

    /**
     * Routes to setSampleTemp, just as the plain sample-temperature setter does.
     */
    public void setSetpointSampleTemp(double value) throws BaseException {
        getControl().setSampleTemp(value);
    }

    // ----------------------------------

    public void setWaterHeaterTemp(double value) throws BaseException {
        getControl().setWaterHeaterTemp(value);
    }

    public double getWaterHeaterTemp() throws BaseException {
        return getControl().getWaterHeaterTemp();
    }

    /**
     * Routes to setWaterHeaterTemp, the same controller call as the plain setter.
     */
    public void setSetpointWaterHeaterTemp(double value) throws BaseException {
        getControl().setWaterHeaterTemp(value);
    }

    public double getSetpointWaterHeaterTemp() throws BaseException {
        return getControl().getSetpointWaterHeaterTemp();
    }

    // ----------------------------------

    public State getModbusControllerState() throws BaseException {
        // When no Modbus controller is present, the controller's state is never queried and
        // DISABLE is reported instead.
        if (!getControl().hasModbusController()) {
            return hcModbusController.ModbusControllerState.DISABLE;
        }
        return getControl().getModbusControllerState();
    }

    // -------------- Drop Size -----------------

    public Double getDropSize() throws BaseException {
        // getControl is called inside the try, so a disposed control, a BaseException from the
        // controller, or a NumberFormatException during conversion all yield NaN rather than
        // propagating to the client.
        try {
            String str = getControl().getDropSize();
            return DataTools.convertStringToDouble(str);
        } catch (NumberFormatException ex) {
        } catch(BaseException ex) {
        }
        return Double.NaN;
    }

    @Exposer.ArrayMaxSize(size = 4)
    public int[] getDropCoordinates() throws BaseException {
        // Any BaseException, including a disposed control, gives four -1 values, so clients always
        // receive an array of length four.
        try {
            return getControl().getDropCoordinates();
        } catch (BaseException ex) {
            return new int[]{ -1, -1, -1, -1 };
        }
    }

    public boolean getDropSizeTracking() throws BaseException {
        return getControl().isImageProcessingEnabled();
    }

    public void setDropSizeTracking(boolean value) throws BaseException {
        getControl().setImageProcessingEnabled(value);
    }

    public void resetDropReferenceSize() throws BaseException {
        getControl().resetDropReferenceSize();
    }

    // ----------------------------------

    public String getScriptOutputPath() throws BaseException {
        return getControl().getScriptOutputPath();
    }

    public String getTaskOutputStr() throws BaseException {
        return getControl().getTaskOutputStr();
    }

    public String getTaskExceptionStr() throws BaseException {
        return getControl().getTaskExceptionStr();
    }

    public String getSession() throws BaseException {
        return getControl().getSession();
    }

    public void setSession(String session_name) throws BaseException {
        getControl().setSession(session_name);
    }

    // ----------------------------------

    @Exposer.ArrayMaxSize(size = 4)
    public void setROI(int[] location) throws BaseException {
        // Rejects null or any length other than four before the controller is touched; for
        // example, a three-element array throws with this message.
        if(location == null || location.length != 4)
            throw new BaseException("Invalid beam location");
        hcControl ctr = getControl();
        ctr.setROI(this, location[0], location[1], location[2], location[3]);
    }
    
    public int[] getROI() throws BaseException {
        hcControl ctr = getControl();
        // The ROI is read from the stored image-processing preferences rather than requested from
        // the controller.
        ROI roi = ctr.getPrefs().img_proc.roi;
        if(!roi.isDefined()) {
            // A -1 in every slot marks an undefined ROI, the same sentinel getDropCoordinates uses
            // on failure.
            return new int[]{ -1, -1, -1, -1 };
        }
        // The order is xmin, ymin, xmax, ymax.
        return new int[]{ roi.xmin, roi.ymin, roi.xmax, roi.ymax };
    }
    
    // -------------- Scripts -----------------

    public int gradient(double rh, int time) throws BaseException {
        return getControl().gradient(this, rh, -1, time);
    }

    public int searchCrystalizationRH() throws BaseException {
        return getControl().searchCrystalizationRH(this, -1.0);
    }

    public int runProtocol(double rh_start, double rh_end, double step, double delay) throws BaseException {
        return getControl().runProtocol(this, rh_start, rh_end, step, delay);
    }

    public int execScript(String filename, String args) throws BaseException {
        // The returned id comes from getLastTaskID after the start call, not from execScript
        // itself.
        getControl().execScript(filename, args);
        return getControl().getLastTaskID();
    }

    public void stopScript() throws BaseException {
        getControl().stopScript();
    }

    // A remote client writes images inside the data and sessions folders only.
    public void saveSnapshot(String filename) throws BaseException {
        // The folder check runs before saveSnapshot, so the snapshot is requested only after the
        // check returns without throwing.
        getControl().assertWithinDataFolders(filename);
        getControl().saveSnapshot(filename);
    }

    public void saveAnimation(int number_of_images, int interval, String folder, String prefix, String format) throws BaseException {
        // The frames are written as <folder>/<prefix><n>.<format>.
        getControl().assertWithinDataFolders(folder + File.separator + prefix + "." + format);
        // Frames are requested only after the folder check above returns without throwing.
        getControl().saveAnimation(number_of_images, interval, folder, prefix, format);
    }

    // ---------------- Utils --------------------

    private hcControl getControl() throws BaseException {
        // The singleton is fetched on every call rather than cached, so its disposal is noticed by
        // the very next request.
        hcControl ctr = hcControl.getInstance();
        if (ctr == null) {
            throw new BaseException("Control object is disposed");
        }
        return ctr;
    }

    // --------------- Misc ----------------------

    @Override
    public String toString() {
        // A fixed label that never calls getControl, so printing the server works even after the
        // control is disposed.
        return "Server";
    }

}
