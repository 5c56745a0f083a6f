/*
 * Declares the operations the humidity-controller web service offers: status and uptime queries,
 * humidity and temperature setpoints, Modbus state, drop-size tracking, session and ROI settings,
 * script runs and image capture. hcServer implements each method by forwarding to the controller
 * singleton.
 */
package org.renveno.hc;

import org.renveno.BaseException;
import org.renveno.ctrl.State;

public interface hcServerInterface {

    // ------------ Status ------------
    State getState() throws BaseException;

    String getStatus() throws BaseException;

    String getTaskOutputStr() throws BaseException;

    String getTaskExceptionStr() throws BaseException;

    String getUptime() throws BaseException;

    // ------ Submodules: RH ----------

    void setRH(double value) throws BaseException;

    /**
     * The measured value, as opposed to getSetpointRH.
     */
    double getRH() throws BaseException;

    double getSetpointRH() throws BaseException;

    /**
     * In hcServer this goes through the same controller setter as setRH.
     */
    void setSetpointRH(double value) throws BaseException;

    // ------ Submodules: Temp. ----------

    void setSampleTemp(double value) throws BaseException;

    double getSampleTemp() throws BaseException;

    double getSetpointSampleTemp() throws BaseException;

    void setSetpointSampleTemp(double value) throws BaseException;


    void setWaterHeaterTemp(double value) throws BaseException;

    double getWaterHeaterTemp() throws BaseException;

    void setSetpointWaterHeaterTemp(double value) throws BaseException;

    double getSetpointWaterHeaterTemp() throws BaseException;

    // ----- Controller ---------------

    State getModbusControllerState() throws BaseException;

    // ------- Drop Tracking -----------

    Double getDropSize() throws BaseException;

    /**
     * Four values; hcServer returns -1 in each slot on failure.
     */
    int[] getDropCoordinates() throws BaseException;

    boolean getDropSizeTracking() throws BaseException;

    void setDropSizeTracking(boolean value) throws BaseException;

    void resetDropReferenceSize() throws BaseException;

    // ------- Data --------------

    String getScriptOutputPath() throws BaseException;

    String getSession() throws BaseException;

    void setSession(String session_name) throws BaseException;

    /**
     * Expects exactly four entries; null or any other length raises a BaseException.
     */
    void setROI(int[] location) throws BaseException;

    int[] getROI() throws BaseException;
    
    // ------- Scripts -----------

    int execScript(String filename, String args) throws BaseException;

    /**
     * Returns the int that the controller's gradient call yields, whereas execScript returns the
     * last task id.
     */
    int gradient(double rh, int time) throws BaseException;

    int searchCrystalizationRH() throws BaseException;

    int runProtocol(double rh_start, double rh_end, double step, double delay) throws BaseException;

    void stopScript() throws BaseException;

    // ------- misc ------------

    void saveSnapshot(String filename) throws BaseException;
    
    /**
     * The path built from folder, prefix and format is checked against the data folders before any
     * frame is requested.
     */
    void saveAnimation(int number_of_images, int interval, 
        String folder, String prefix, String format) throws BaseException;
}
