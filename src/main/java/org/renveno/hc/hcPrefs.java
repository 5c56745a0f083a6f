/*
 * Preference groups added to the controller prefs: chart settings, with a 600-second history
 * window by default and optional plot series that all start off, plus a region of interest for
 * image processing.
 */
package org.renveno.hc;

import org.renveno.ctrl.Controller;
import org.renveno.imaging.ROI;

public class hcPrefs extends Controller.ControllerPrefs
{
    public static class Chart
    {
        public int window = 600; // In seconds
        public boolean show_markers = false; 
        public boolean plot_drop_size = false;
        public boolean plot_dew_point_temp = false;
        public boolean plot_bath_temp = false;
        public boolean plot_heater_temp = false;
    }    
    public Chart chart = new Chart();

    public static class ImageProc
    {
        public ROI roi = new ROI();
    }
    public ImageProc img_proc = new ImageProc();
}
