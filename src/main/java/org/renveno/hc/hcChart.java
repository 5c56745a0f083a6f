/*
 * Wraps a JLChart in a parent panel to plot readings against time: relative humidity and its
 * setpoint on the right Y2 axis, and a switchable left Y1 axis that shows the temperature series,
 * the drop-size series, or nothing. Incoming hcDataItem objects are routed by addDataItem, by
 * exact class, to the series they feed. Menu items added to the chart's menu route through
 * actionPerformed to change the RH scale, the Y1 view and marker visibility. setOnline and
 * setOffline clear every series before setting a limited or unlimited display duration, and most
 * mutating methods synchronize on the instance.
 */
package org.renveno.hc;

import fr.esrf.tangoatk.widget.util.chart.JLChart;
import fr.esrf.tangoatk.widget.util.chart.JLDataView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.Timer;

import org.renveno.Disposable;

public class hcChart implements ActionListener,Disposable
{
        
    protected final JLChart chart = new JLChart();
    /**
     * Each series keeps its points even while it is off the axes. Only RH and its setpoint are
     * fixed to Y2; the view methods decide which of the others sit on Y1.
     */
    protected final JLDataView dvTemp = new JLDataView();
    protected final JLDataView dvSampleTemp = new JLDataView();
    protected final JLDataView dvSampleSetPoint = new JLDataView();
    protected final JLDataView dvRH = new JLDataView();
    protected final JLDataView dvSetPoint = new JLDataView();
    protected final JLDataView dvTempSetPoint = new JLDataView();
    protected final JLDataView dvDropSize = new JLDataView();
    protected final JLDataView dvWaterTemp = new JLDataView();
    protected final JLDataView dvWaterTempSetPoint = new JLDataView();   
    protected final JLDataView dvBathTemp = new JLDataView();
    
    /**
     * Receives a BorderLayout and the chart in the constructor; dispose removes the chart from it
     * again.
     */
    protected JPanel mParent = null;
    
    /**
     * The action commands set later are the lower bounds "0", "60", "80" and "90", which
     * actionPerformed parses to rescale Y2.
     */
    protected JRadioButtonMenuItem mnuRH0100 = new JRadioButtonMenuItem("0-100"); 
    protected JRadioButtonMenuItem mnuRH60100 = new JRadioButtonMenuItem("60-100"); 
    protected JRadioButtonMenuItem mnuRH80100 = new JRadioButtonMenuItem("80-100");    
    protected JRadioButtonMenuItem mnuRH90100 = new JRadioButtonMenuItem("90-100");   
    /**
     * The view methods select these items themselves, so the menu matches the current mode even
     * when the mode is switched in code.
     */
    JRadioButtonMenuItem mnuViewNone = new JRadioButtonMenuItem("None"); 
    JRadioButtonMenuItem mnuViewTemperature = new JRadioButtonMenuItem("Temperature"); 
    JRadioButtonMenuItem mnuViewDropSize = new JRadioButtonMenuItem("DropSize"); 
    
    /**
     * Each measured series shares its color with its setpoint series, pairing them visually.
     */
    protected static final Color RH_COLOR = Color.BLUE;
    protected static final Color TEMP_COLOR = Color.RED;    
    protected static final Color SAMPLE_TEMP_COLOR = Color.GREEN;   
    protected static final Color BATH_TEMP_COLOR = Color.ORANGE;     
    protected static final Color WATER_TEMP_COLOR = Color.PINK;    
    protected static final Color DROP_SIZE_COLOR = Color.CYAN;    
    
    public hcChart(JPanel parent) {            
        super();
        
        mParent = parent;

        // Label
        chart.setHeaderFont(new Font("Dialog", Font.BOLD, 18));

        // RH Axis (right axis)
        chart.getY2Axis().setName("Relative Humidity");
        chart.getY2Axis().setGridVisible(true);
        chart.getY2Axis().setSubGridVisible(true);
        chart.getY2Axis().setAxeName("Y2");

        // Temperature Axis (left axis)
        chart.getY1Axis().setAxeName("Y1");

        // Common axis
        chart.getXAxis().setAutoScale(true);
        chart.getXAxis().setName("Time");
        chart.getXAxis().setGridVisible(true);
        chart.getXAxis().setSubGridVisible(true);
        chart.getXAxis().setLabelFormat(2);
        chart.getXAxis().setAnnotation(1);
        
        // RH
        dvRH.setMarkerColor(RH_COLOR);
        dvRH.setMarkerSize(4);
        dvRH.setStyle(0);
        dvRH.setColor(RH_COLOR);
        dvRH.setName("Relative Humidity");
        dvRH.setUnit("%");
        
        // Temp
        dvTemp.setMarkerColor(TEMP_COLOR);
        dvTemp.setMarkerSize(4);
        dvTemp.setStyle(0);       
        dvTemp.setColor(TEMP_COLOR);
        dvTemp.setName("Condenser Temp");
        dvTemp.setUnit("C");        

        // Sample Temp
        dvSampleTemp.setMarkerColor(SAMPLE_TEMP_COLOR);
        dvSampleTemp.setMarkerSize(4);
        dvSampleTemp.setStyle(0);       
        dvSampleTemp.setColor(SAMPLE_TEMP_COLOR);
        dvSampleTemp.setName("Sample Temp");
        dvSampleTemp.setUnit("C");                
        
        // Set point
        dvSetPoint.setMarker(1);
        dvSetPoint.setMarkerColor(RH_COLOR);
        dvSetPoint.setMarkerSize(10);
        dvSetPoint.setLineWidth(0);
        dvSetPoint.setStyle(0);
        dvSetPoint.setColor(RH_COLOR);
        dvSetPoint.setName("RH setpoint");
        dvSetPoint.setUnit("%");
        dvSetPoint.setLabelVisible(false);
        
        // Temp setpoint
        dvTempSetPoint.setMarker(1);
        dvTempSetPoint.setMarkerColor(TEMP_COLOR);
        dvTempSetPoint.setMarkerSize(10);
        dvTempSetPoint.setLineWidth(0);
        dvTempSetPoint.setStyle(0);
        dvTempSetPoint.setColor(TEMP_COLOR);
        dvTempSetPoint.setName("Temp setpoint");
        dvTempSetPoint.setUnit("C");
        dvTempSetPoint.setLabelVisible(false);        
        
        // Sample Temp setpoint
        dvSampleSetPoint.setMarker(1);
        dvSampleSetPoint.setMarkerColor(SAMPLE_TEMP_COLOR);
        dvSampleSetPoint.setMarkerSize(10);
        dvSampleSetPoint.setLineWidth(0);
        dvSampleSetPoint.setStyle(0);
        dvSampleSetPoint.setColor(SAMPLE_TEMP_COLOR);
        dvSampleSetPoint.setName("Sample setpoint");
        dvSampleSetPoint.setUnit("C");
        dvSampleSetPoint.setLabelVisible(false);        

        // DropSize
        dvDropSize.setMarkerColor(DROP_SIZE_COLOR);
        dvDropSize.setMarkerSize(4);
        dvDropSize.setStyle(0);
        dvDropSize.setColor(DROP_SIZE_COLOR);
        dvDropSize.setName("Drop Size");
        dvDropSize.setUnit("px");        

        // Water Temp 
        dvWaterTemp.setMarkerColor(WATER_TEMP_COLOR);
        dvWaterTemp.setMarkerSize(4);
        dvWaterTemp.setStyle(0);
        dvWaterTemp.setColor(WATER_TEMP_COLOR);
        dvWaterTemp.setName("Water Temp");
        dvWaterTemp.setUnit("C");
        
        // Bath Temp 
        dvBathTemp.setMarkerColor(BATH_TEMP_COLOR);
        dvBathTemp.setMarkerSize(4);
        dvBathTemp.setStyle(0);
        dvBathTemp.setColor(BATH_TEMP_COLOR);
        dvBathTemp.setName("Bath Temp");
        dvBathTemp.setUnit("C");        
        
        // Water Temp setpoint
        dvWaterTempSetPoint.setMarker(1);
        dvWaterTempSetPoint.setMarkerColor(WATER_TEMP_COLOR);
        dvWaterTempSetPoint.setMarkerSize(10);
        dvWaterTempSetPoint.setLineWidth(0);
        dvWaterTempSetPoint.setStyle(0);
        dvWaterTempSetPoint.setColor(WATER_TEMP_COLOR);
        dvWaterTempSetPoint.setName("Water Temp setpoint");
        dvWaterTempSetPoint.setUnit("C");
        dvWaterTempSetPoint.setLabelVisible(false);          
        
        // Add RH to chart
        chart.getY2Axis().addDataView(dvRH);
        chart.getY2Axis().addDataView(dvSetPoint);
    
        // Add the chart to the panel
        mParent.setLayout(new BorderLayout());        
        mParent.add(chart,BorderLayout.CENTER);       
        
        // Add RH scale menu
        JMenu mnuRH = new JMenu("RH Scale");
       
        // Numeric commands fall through to the last branch of actionPerformed; "80", for example,
        // becomes setRHRange(80, 100).
        mnuRH0100.setActionCommand("0");
        mnuRH60100.setActionCommand("60");   
        mnuRH80100.setActionCommand("80");    
        mnuRH90100.setActionCommand("90");  
        
        // The group keeps the four scale choices mutually exclusive.
        ButtonGroup group = new ButtonGroup();
        group.add(mnuRH0100);
        group.add(mnuRH60100);
        group.add(mnuRH80100);
        group.add(mnuRH90100);
        
        mnuRH0100.addActionListener(this);
        mnuRH60100.addActionListener(this);
        mnuRH80100.addActionListener(this); 
        mnuRH90100.addActionListener(this);
        
        mnuRH.add(mnuRH0100);
        mnuRH.add(mnuRH60100); 
        mnuRH.add(mnuRH80100);  
        mnuRH.add(mnuRH90100);  

        // Add RH menu (top level)
        chart.addSeparator();
        chart.addMenuItem(mnuRH);           
        
        // Add view menu
        JMenu mnuView = new JMenu("View");
        
        ButtonGroup view_group = new ButtonGroup();
        view_group.add(mnuViewNone);
        view_group.add(mnuViewTemperature);
        view_group.add(mnuViewDropSize);
        
        mnuViewNone.setActionCommand("view_none");
        mnuViewTemperature.setActionCommand("view_temp");
        mnuViewDropSize.setActionCommand("view_size");
        
        mnuViewNone.addActionListener(this);
        mnuViewTemperature.addActionListener(this);
        mnuViewDropSize.addActionListener(this);
        
        mnuView.add(mnuViewNone);
        mnuView.add(mnuViewTemperature);
        mnuView.add(mnuViewDropSize);        
        
        chart.addMenuItem(mnuView);        
        
        // Sets the initial Y1 content and selects the Temperature item, so mViewType is
        // Temperature once construction ends.
        viewTemperature();
        
        // Add item to show/hide markers
        JMenuItem mnuMarkers = new JMenuItem("Toggle markers");
        mnuMarkers.setActionCommand("toggle_markers");
        mnuMarkers.addActionListener(this);
        chart.addMenuItem(mnuMarkers);

        // Selects the 0-100 item and fixes the Y2 bounds from the start.
        setRHRange(0, 100);
    }
    
    /**
     * Resets every series, then detaches the chart. Any exception is swallowed, so a failure in
     * clear leaves the chart attached.
     */
    public void dispose() {
        try {
            clear();
            mParent.remove(chart);
        } catch(Exception e) {
            
        }
    }
    
    /**
     * Commands are compared case-insensitively. Any command that matches none of the named ones
     * must parse as an integer, or Integer.parseInt throws NumberFormatException.
     */
    public void actionPerformed(ActionEvent e) {
        if(e.getActionCommand().equalsIgnoreCase("toggle_markers")) {           
            setMarkersVisible(!isMarkersVisible());
        }
        else if(e.getActionCommand().equalsIgnoreCase("toggle_temp")) {
            // These toggles hide a series by zeroing its line width and marker size rather than
            // removing it from its axis, so it keeps receiving points.
            setVisible(dvTemp, !isVisible(dvTemp));
        }
        else if(e.getActionCommand().equalsIgnoreCase("toggle_remtemp")) {
            setVisible(dvSampleTemp, !isVisible(dvSampleTemp));
        }
        else if(e.getActionCommand().equalsIgnoreCase("toggle_rh")) {
            setVisible(dvRH, !isVisible(dvRH));
        }
        else if(e.getActionCommand().equalsIgnoreCase("toggle_dropsize")) {
            setVisible(dvDropSize, !isVisible(dvDropSize));
        }
        else if(e.getActionCommand().equalsIgnoreCase("view_none")) {
            viewNone();
        }
        else if(e.getActionCommand().equalsIgnoreCase("view_temp")) {
            viewTemperature();
        }
        else if(e.getActionCommand().equalsIgnoreCase("view_size")) {
            viewDropSize();
        }
        else {           
            setRHRange(Integer.parseInt(e.getActionCommand()),100);
        }
    }
    
    public void onToggleMarkers() {
        
    }
    
    /**
     * Starts false without being applied to the series, so the first toggle calls
     * setMarkersVisible(true) and shows markers.
     */
    boolean mMarkersVisible = false;
    public boolean isMarkersVisible() {
        return mMarkersVisible;
    }
    
    /**
     * Only the six measured series change; the four setpoint series keep their own markers either
     * way.
     */
    public synchronized void setMarkersVisible(boolean visible) {
        mMarkersVisible = visible;
        if(visible) {
            dvTemp.setMarker(1);
            dvSampleTemp.setMarker(1);            
            dvRH.setMarker(1);
            dvDropSize.setMarker(1);
            dvWaterTemp.setMarker(1);
            dvBathTemp.setMarker(1);
        }
        else {
            dvTemp.setMarker(JLDataView.MARKER_NONE);
            dvSampleTemp.setMarker(JLDataView.MARKER_NONE);            
            dvRH.setMarker(JLDataView.MARKER_NONE);
            dvDropSize.setMarker(JLDataView.MARKER_NONE);  
            dvWaterTemp.setMarker(JLDataView.MARKER_NONE);
            dvBathTemp.setMarker(JLDataView.MARKER_NONE);
        }     
    }

    public enum ViewType {None,Temperature,DropSize}
    /**
     * Replaced by Temperature in the constructor through viewTemperature.
     */
    private ViewType mViewType = ViewType.None;

    public ViewType getViewType() {
        return mViewType;
    }  
    
    /**
     * Only detaches series from Y1; their data is kept and still grows, so switching back shows
     * the full history.
     */
    public synchronized void viewNone() {
        mViewType = ViewType.None;
        chart.getY1Axis().setName("");
        chart.getY1Axis().clearDataView();
        chart.repaint();
        mnuViewNone.setSelected(true);
    }

    /**
     * Decide which of three temperature series viewTemperature adds. Sample temperature and every
     * temperature setpoint are added regardless.
     */
    protected boolean mShowWaterTemp = true;
    protected boolean mShowDewPointTemp = true;
    protected boolean mShowBathTemp = true;
    
    /**
     * The argument order (dew_point, water, bath) differs from the field order. The axis is
     * rebuilt only when a flag actually changes and the Temperature view is active; otherwise the
     * flags wait for the next viewTemperature call.
     */
    public void setTemperatureViews(boolean dew_point, boolean water, boolean bath) {
        if(mShowWaterTemp != water || 
            mShowDewPointTemp != dew_point ||
            mShowBathTemp != bath) {
            mShowWaterTemp = water;
            mShowDewPointTemp = dew_point;
            mShowBathTemp = bath;

            if(mViewType == ViewType.Temperature) 
                viewTemperature();
        }
    }

    
    /**
     * Clearing Y1 before re-adding lets this run repeatedly without duplicating series.
     * mShowDewPointTemp gates dvTemp.
     */
    public synchronized void viewTemperature() {
        mViewType = ViewType.Temperature;
        chart.getY1Axis().setName("Temperature");
        chart.getY1Axis().setAutoScale(true);
        chart.getY1Axis().clearDataView();
        // dvTemp is the "Condenser Temp" series.
        if(mShowDewPointTemp)
            chart.getY1Axis().addDataView(dvTemp);

        chart.getY1Axis().addDataView(dvTempSetPoint);      
        chart.getY1Axis().addDataView(dvSampleTemp);            
        chart.getY1Axis().addDataView(dvSampleSetPoint);
        
        if(mShowWaterTemp)
            chart.getY1Axis().addDataView(dvWaterTemp);
        if(mShowBathTemp)
            chart.getY1Axis().addDataView(dvBathTemp);      
        chart.getY1Axis().addDataView(dvWaterTempSetPoint);
        chart.repaint();

        mnuViewTemperature.setSelected(true);
     }

    /**
     * A value of true selects relative sizes in percent and false selects pixels. Only the unit
     * label changes; stored values are not rescaled.
     */
    public void setRelativeDropSize(boolean value) {
        // mAbsoluteDropSize holds the inverse of value, so a change happens only when they are
        // equal. From the default true, calling with true sets it false and the unit becomes "%";
        // calling with false changes nothing.
        if(mAbsoluteDropSize == value) {
            mAbsoluteDropSize = !value;
            if(mViewType == ViewType.DropSize) {
                viewDropSize();
            }
        }
        
    }
    
    /**
     * Defaults to pixel units.
     */
    protected boolean mAbsoluteDropSize = true;

    /**
     * The unit is re-chosen on every call, which lets setRelativeDropSize take effect simply by
     * calling this again.
     */
    public  synchronized void viewDropSize() {
        mViewType = ViewType.DropSize;
        if(mAbsoluteDropSize)
            dvDropSize.setUnit("px");
        else 
            dvDropSize.setUnit("%");
        chart.getY1Axis().setName("Size");
        chart.getY1Axis().setAutoScale(true);
        chart.getY1Axis().clearDataView();
        chart.getY1Axis().addDataView(dvDropSize);
        chart.repaint();
        mnuViewDropSize.setSelected(true);       
     }    
    
    /**
     * Visibility is inferred from line width alone, so any series drawn with width 0 counts as
     * hidden.
     */
    public synchronized boolean isVisible(JLDataView dv) {
        return dv.getLineWidth() > 0;
    }
    
    /**
     * Showing always restores marker size 4 and line width 1. Applied to a setpoint series, this
     * would replace its size-10 markers and draw connecting lines.
     */
    public synchronized void setVisible(JLDataView dv,boolean visible) {
        if(visible) {
            dv.setMarkerSize(4);
            dv.setLineWidth(1);
        }
        else {
            dv.setMarkerSize(0);
            dv.setLineWidth(0);
        }
    }
    
    /**
     * Only the item whose bounds are exactly one of the four (min, 100) pairs is selected. The
     * axis bounds are set directly, so any min and max are accepted.
     */
    public synchronized void setRHRange(int min,int max) {
        mnuRH0100.setSelected((min==0) && (max==100));   
        mnuRH60100.setSelected((min==60) && (max==100));   
        mnuRH80100.setSelected((min==80) && (max==100)); 
        mnuRH90100.setSelected((min==90) && (max==100));  
        
        chart.getY2Axis().setMinimum(min);
        chart.getY2Axis().setMaximum(max);
    }
    
    /**
     * Resets all ten series, setpoints included, and leaves any zoom so the fresh, empty view is
     * not stuck at old bounds.
     */
    public synchronized void clear() {
        dvTemp.reset();
        dvSampleTemp.reset();
        dvRH.reset();
        dvSetPoint.reset();
        dvTempSetPoint.reset();
     
        dvSampleSetPoint.reset();
        dvDropSize.reset();
        dvWaterTemp.reset();
        dvWaterTempSetPoint.reset();      
        dvBathTemp.reset();
        
        if(chart.isZoomed())
            chart.exitZoom();
        
        // update is empty here; as a public method it serves as a hook for subclasses after a
        // clear.
        update();
    }
    
    /**
     * Infinity means no limit on the displayed time span; setOffline restores it.
     */
    private double mTimeWindow = Double.POSITIVE_INFINITY;
    /**
     * Clears first so old points do not appear inside the new window. main passes 10*60*1000 =
     * 600000, which is ten minutes if the time values are milliseconds.
     */
    public synchronized void setOnline(int time_window) {
        clear();        
        mTimeWindow = time_window;  
        chart.setDisplayDuration(mTimeWindow);
    }
    
    public void update() {
    }
    
    public synchronized void setOffline() {
        clear();
        mTimeWindow = Double.POSITIVE_INFINITY;
        chart.setDisplayDuration(mTimeWindow);
    }
    
    /**
     * Enables or disables both the parent panel and the chart together.
     */
    public synchronized void setEnabled(boolean value) {
        mParent.setEnabled(value);
        chart.setEnabled(value);
    }
    
    /**
     * An empty array adds nothing; each element is routed through addDataItem.
     */
    public void addDataItems(hcDataItem[] items) {
        for(hcDataItem item : items)
            addDataItem(item);
    }
    
    public void addDataItem(hcDataItem item) {
        // Comparing getClass for equality matches only these exact classes, so a subclass of any
        // of them, or any other item type, falls through every branch and is dropped without
        // notice.
        if(item.getClass() == hcDataItem.HCPolledDataItem.class)
                addValue((hcDataItem.HCPolledDataItem)item);
        else if(item.getClass() == hcDataItem.HCSetPointItem.class)
            addSetPoint((hcDataItem.HCSetPointItem)item);
        else if(item.getClass() == hcDataItem.HCTempSetPointItem.class)
            addTempSetPoint((hcDataItem.HCTempSetPointItem)item);       
        else if(item.getClass() == hcDataItem.HCSampleTempSetPointItem.class)
            addSampleTempSetPoint((hcDataItem.HCSampleTempSetPointItem)item);
        else if(item.getClass() == hcDataItem.HCDropSizeItem.class)
            addDropSize((hcDataItem.HCDropSizeItem)item);
        else if(item.getClass() == hcDataItem.HCWaterTempItem.class)
            addWaterTemp((hcDataItem.HCWaterTempItem)item);        
        else if(item.getClass() == hcDataItem.HCWaterTempSetPointItem.class)
            addWaterTempSetPoint((hcDataItem.HCWaterTempSetPointItem)item);
        else if(item.getClass() == hcDataItem.HCBathTempItem.class)
            addBathTemp((hcDataItem.HCBathTempItem)item);
    }
    
    
    /**
     * The private overloads take raw numbers and write to one series; the public overloads just
     * unpack an item's time and value fields into them.
     */
    private synchronized void addSetPoint(double time,double rh) {
        chart.addData(dvSetPoint, time, rh);
    }
    
    public void addSetPoint(hcDataItem.HCSetPointItem sp)  {
        addSetPoint(sp.time,sp.set_point);
    }

    private synchronized void addTempSetPoint(double time,double temp) {
        chart.addData(dvTempSetPoint, time, temp);
    }
    
    public void addTempSetPoint(hcDataItem.HCTempSetPointItem sp)  {
        addTempSetPoint(sp.time,sp.set_point);
    }  
    
    private synchronized void addSampleTempSetPoint(double time,double temp) {
        chart.addData(dvSampleSetPoint, time, temp);
    }
    
    public void addSampleTempSetPoint(hcDataItem.HCSampleTempSetPointItem sp)  {
        addSampleTempSetPoint(sp.time,sp.set_point);
    }     
    
    private void addDropSize(double time,double size) {
        chart.addData(dvDropSize, time, size);
    }

    /**
     * Points reach dvDropSize whatever the current view, so switching to DropSize later shows the
     * full history.
     */
    public void addDropSize(hcDataItem.HCDropSizeItem ds)  {
        addDropSize(ds.time,ds.drop_size);
    }
    
    private synchronized void addWaterTempSetPoint(double time,double temp) {
        chart.addData(dvWaterTempSetPoint, time, temp);
    }
    
    public void addWaterTempSetPoint(hcDataItem.HCWaterTempSetPointItem sp)  {
        addWaterTempSetPoint(sp.time,sp.set_point);
    }
    
    private synchronized void addWaterTemp(double time,double temp) {
        chart.addData(dvWaterTemp, time, temp);
    }
    
    /**
     * Accepts a water temperature item, despite the parameter name sp.
     */
    public void addWaterTemp(hcDataItem.HCWaterTempItem sp)  {
        addWaterTemp(sp.time,sp.temp);
    }    
    
    private synchronized void addBathTemp(double time,double temp) {
        chart.addData(dvBathTemp, time, temp);
    }
    
    public void addBathTemp(hcDataItem.HCBathTempItem sp)  {
        addBathTemp(sp.time,sp.temp);
    }    
    
    /**
     * One polled item yields three points, one per series, all at the same time value.
     */
    private synchronized void addValue(double time,double temp,double rh,double sample_temp) {
        chart.addData(dvTemp, time, temp);
        chart.addData(dvSampleTemp, time, sample_temp);
        chart.addData(dvRH, time, rh);
    }
    
    public void addValue(hcDataItem.HCPolledDataItem pd)  {
        addValue(pd.time,pd.temp,pd.rh,pd.sample_temp);
    }
    
    /**
     * Stand-alone demo: a frame holding only the chart, fed one random polled item per second.
     */
    public static void main(String[] args) {
        try {
            JFrame f = new JFrame();
            JPanel panel = new JPanel();
            hcChart chart = new hcChart(panel);
            f.getContentPane().setLayout(new BorderLayout());
            f.getContentPane().add(panel,BorderLayout.CENTER);
            f.setSize(800, 600);
            f.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
            f.setVisible(true);
            chart.setOnline(10*60*1000);
            
            // javax.swing.Timer fires on the event dispatch thread, so addValue runs there, like
            // the menu actions.
            Timer timer = new Timer(1000,new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    hcDataItem.HCPolledDataItem pd = 
                        hcDataItem.HCPolledDataItem.getRndItem();
                    chart.addValue(pd);
                }
            });
            timer.start();
        }
        catch(Exception e) {
            // Setup failures are only printed; the demo then does nothing further.
            System.out.println(e);
        }
    }

}
