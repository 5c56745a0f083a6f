/*
 * Builds and runs the main Swing window: read-only readouts, command buttons, a chart panel beside
 * a sample image viewer, tabs for tasks, alarms, logs and control settings, a menu bar and a
 * status bar. User actions are @Action methods bound by name through the application's action map.
 * Each fetches the singleton control through getControl, logs manual commands at WARNING level,
 * forwards the request, and sends any exception through onException back to the control. Going the
 * other way, public methods such as onStateChanged, onTimer, update, setRTViewers and
 * setModbusControllerViewers take state and readings and update enablement, visibility, indicator
 * colours and status text. The constructor sets only defaults; initialize reads the control's
 * configuration and preferences, so it needs the control to exist. The busy-icon timer and status
 * labels are shared by the task-monitor listener and the state handlers.
 */
package org.renveno.hc;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.Timer;

import org.renveno.BaseException;
import org.renveno.ctrl.AlarmManager;
import org.renveno.ctrl.Inspector;
import org.renveno.ctrl.State;
import org.renveno.data.DataTools;
import org.renveno.data.Logger;
import org.renveno.gui.GUITools;
import org.renveno.gui.IndicatorLight;
import org.renveno.gui.frmEdit;
import org.renveno.gui.frmImage;
import org.renveno.gui.frmTable;
import org.renveno.imaging.ImageOverlay;
import org.renveno.imaging.ImageSource;
import org.renveno.imaging.ImageViewer;
import org.renveno.imaging.OverlayManager;
import org.renveno.imaging.ROI;
import org.renveno.task.PyScript;
import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.TaskMonitor;
import org.jdesktop.layout.GroupLayout;

/**
 * Graphical User Interface for the HC
 */
public class hcView extends FrameView implements hcControl.hcViewer, OverlayManager.OverlayManagerListener {

    /**
     * Resolved once from the classpath and reused for the main frame and every child frame opened
     * through showChildFrame.
     */
    private final URL mIconURL = getClass().getResource("/org/renveno/hc/resources/hc_logo.png");

    /**
     * The two access levels. Admin unlocks the editable configuration dialog and expert access in
     * the inspector; User is the default.
     */
    public enum AccessLevel {
        User,
        Admin
    }

    /**
     * Starts at User, matching the initially selected user radio item in the menu. It changes only
     * through onAccessLevelUser, onAccessLevelAdmin after a correct password, or initialize when
     * no admin password is configured.
     */
    AccessLevel mAccessLevel = AccessLevel.User;
    /**
     * Created in the constructor and shared with the image viewer. This view registers as its
     * listener, so finished ROI selections and moves come back through the onOverlayManager
     * callbacks.
     */
    OverlayManager mOverlayManager;
    /**
     * Context menu for the sample image viewer, holding the two ROI items below. It is attached to
     * the viewer at the end of the constructor's overlay setup.
     */
    JPopupMenu mPopupMenu = new JPopupMenu();
    JMenuItem mnuSetROI = new JMenuItem("Define ROI");
    JMenuItem mnuResetROI = new JMenuItem("Reset ROI");

    /**
     * Order matters here. initComponents must run first, because every later step (timers touching
     * the status labels, the overlay manager set on the viewer, the GroupLayout casts) uses
     * components it creates. The final timer and icon fields are assigned here.
     */
    public hcView(SingleFrameApplication app) {
        super(app);

        // Creates and lays out every Swing component and binds buttons and menu items to the
        // @Action methods; nothing below works on null components after this call.
        initComponents();

        // status bar initialization - message timeout, idle icon and busy animation, etc

        ResourceMap resourceMap = getResourceMap();
        // Timeout in milliseconds, from the StatusBar.messageTimeout resource key, for how long a
        // task message stays in the status bar before messageTimer blanks it.
        int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");
        messageTimer = new Timer(messageTimeout, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                statusMessageLabel.setText("");
            }
        });
        // One-shot: the timer fires once per restart, so a message is cleared a single time,
        // timeout after the last message arrived.
        messageTimer.setRepeats(false);
        int busyAnimationRate = resourceMap.getInteger("StatusBar.busyAnimationRate");
        // Loads one icon per array slot from the keys StatusBar.busyIcons[0] through
        // StatusBar.busyIcons[14]. The array length of 15 comes from the field initializer, which
        // runs before this constructor body, so the array already exists here.
        for (int i = 0; i < busyIcons.length; i++) {
            busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");
        }
        busyIconTimer = new Timer(busyAnimationRate, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Cycles the animation frame and wraps with the modulo. With 15 icons, index 14
                // advances to (14 + 1) % 15 = 0, so the animation loops without going out of
                // bounds.
                busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
                statusAnimationLabel.setIcon(busyIcons[busyIconIndex]);
            }
        });
        // Icon shown whenever neither a background task nor an active control state is animating
        // the status label.
        idleIcon = resourceMap.getIcon("StatusBar.idleIcon");
        statusAnimationLabel.setIcon(idleIcon);
        progressBar.setVisible(false);

        // connecting action tasks to status bar via TaskMonitor
        TaskMonitor taskMonitor = new TaskMonitor(getApplication().getContext());
        // Mirrors framework background tasks in the status bar: "started" shows the animation and
        // an indeterminate progress bar, "done" resets both, "message" shows text briefly, and
        // "progress" switches the bar to a determinate value.
        taskMonitor.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("started".equals(propertyName)) {
                    // Only resets to frame 0 if the timer is idle, so a second task starting while
                    // another runs, or an active control state, doesn't make the animation jump
                    // back.
                    if (!busyIconTimer.isRunning()) {
                        statusAnimationLabel.setIcon(busyIcons[0]);
                        busyIconIndex = 0;
                        busyIconTimer.start();
                    }
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(true);
                } else if ("done".equals(propertyName)) {
                    // Stops the same timer that setStateIcon uses, so a task finishing during an
                    // active control state halts the animation until the next state change
                    // restarts it.
                    busyIconTimer.stop();
                    statusAnimationLabel.setIcon(idleIcon);
                    progressBar.setVisible(false);
                    progressBar.setValue(0);
                } else if ("message".equals(propertyName)) {
                    // A null new value is shown as an empty string rather than passed through to
                    // the label.
                    String text = (String) (evt.getNewValue());
                    statusMessageLabel.setText((text == null) ? "" : text);
                    // Restart, not start, so each new message gets the full timeout measured from
                    // its own arrival.
                    messageTimer.restart();
                } else if ("progress".equals(propertyName)) {
                    // The event's new value is unboxed as an Integer, so progress must be
                    // published as an integer. Receiving it also makes the bar visible and
                    // determinate, even if no "started" event came first.
                    int value = (Integer) (evt.getNewValue());
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(value);
                }
            }
        });

        // specific initializations for hcView

        GUITools.setIcon(getFrame(), mIconURL);

        // initialize the overlay manager
        mOverlayManager = new OverlayManager();
        // Registering before the viewer gets the manager means selection callbacks reach this view
        // from the first mouse interaction.
        mOverlayManager.addListener(this);
        // The viewer draws overlays and forwards mouse selection through this shared manager.
        ivSample.setOverlayManager(mOverlayManager);
        mPopupMenu.add(mnuSetROI);
        mPopupMenu.add(mnuResetROI);
        // Both popup handlers catch only BaseException. They show it in a message box directly
        // rather than going through onException, so the problem is displayed but not handed to the
        // control.
        mnuSetROI.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    onDefineROI();
                } catch (BaseException ex) {
                    GUITools.showMessageBox(getFrame(), "Exception", Logger.getExceptionDesc(ex));
                }
            }
        });
        mnuResetROI.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    onResetROI();
                } catch (BaseException ex) {
                    GUITools.showMessageBox(getFrame(), "Exception", Logger.getExceptionDesc(ex));
                }
            }
        });
        // Right-click access to Define ROI and Reset ROI; both are refused by assertCanDefineROI
        // unless the control state allows ROI changes.
        ivSample.setPopupMenu(mPopupMenu);

        // initialize some background colors for the textboxes in the viewers panel
        txtRHCurrent.setBackground(GUITools.getLighterColor(hcChart.RH_COLOR, 0.7));
        // Each current-value readout gets a background 0.7 lighter than the colour of its series
        // in hcChart, so a readout can be matched to its chart curve.
        txtDewPointTempCurrent.setBackground(GUITools.getLighterColor(hcChart.TEMP_COLOR, 0.7));
        txtExtTempCurrent.setBackground(GUITools.getLighterColor(hcChart.SAMPLE_TEMP_COLOR, 0.7));
        txtWaterHeaterTempCurrent.setBackground(GUITools.getLighterColor(hcChart.WATER_TEMP_COLOR, 0.7));
        txtBathTempCurrent.setBackground(GUITools.getLighterColor(hcChart.BATH_TEMP_COLOR, 0.7));

        // the sample temperature setpoint viewers are shown by default
        setSampleTempSetpointViewersVisible(true);

        // the water heater, dew point and bath temperature viewers stay hidden until
        // initialize() sets them according to the configuration and preferences
        setWaterHeaterViewersVisible(false);
        // Defaults until initialize applies the controller type and chart preferences; calling
        // initialize again re-applies visibility from the current configuration.
        setDewPointViewersVisible(false);
        setBathTempViewersVisible(false);

        // hide the abort execution button until a script is executed
        btAbort.setVisible(false);

        // hidden controls take no space in the controls panels
        ((GroupLayout) pnCommands.getLayout()).setHonorsVisibility(true);
        ((GroupLayout) pnAux.getLayout()).setHonorsVisibility(true);
    }

    /**
     * Name of this view when it is the origin of log entries.
     */
    @Override
    public String toString() {
        return "Interface";
    }

    /**
     * Bound to the About menu item. The dialog is built once, lazily, and reused on later calls.
     */
    @Action
    public void showAboutBox() {
        // Creates the dialog on first use, centred on the main frame; later calls only show the
        // existing instance again.
        if (aboutBox == null) {
            JFrame mainFrame = hcApp.getApplication().getMainFrame();
            aboutBox = new hcDlgAbout(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        hcApp.getApplication().show(aboutBox);
    }

    /**
     * Prompts for a new relative humidity and sends it to the control as a double. A cancelled
     * prompt does nothing; a value that fails to parse, or a rejection by the control, is reported
     * through onException as non-severe with a message shown.
     */
    @Action
    public void onSetRH() {
        try {
            String value = GUITools.showInputBox(getFrame(), "Set Relative Humidity", "Type the new relative humidity value (%):");
            // showInputBox returns null when the user cancels; an empty or invalid entry still
            // reaches the parser below and fails there.
            if (value != null) {
                // Parsing failures throw and are caught by the surrounding catch, so nothing is
                // logged or sent for bad input.
                double dval = DataTools.convertStringToDouble(value);
                // The manual command is logged at WARNING before it is executed, so the log
                // records the attempt even if setRH then throws.
                getControl().log(this, "Manual command to set relative humidity = " + String.valueOf(dval), Level.WARNING);
                getControl().setRH(dval);
            }
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    /**
     * Same prompt, parse, log and send sequence as onSetRH, but the value goes to setDewPointTemp.
     * The bound button is hidden together with the dew point readouts and enabled only in READY.
     */
    @Action
    public void onSetTemp() {
        try {
            String value = GUITools.showInputBox(getFrame(), "Set Dew Point", "Type the new dew point (condenser temperature) (C):");
            if (value != null) {
                double dval = DataTools.convertStringToDouble(value);
                getControl().log(this, "Manual command to set condenser temperature = " + String.valueOf(dval), Level.WARNING);
                getControl().setDewPointTemp(dval);
            }
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    /**
     * Same sequence for the sample temperature setpoint. The bound button is hidden by initialize
     * on HC1 controllers and enabled in READY or BUSY.
     */
    @Action
    public void onSetSampleTemp() {
        try {
            String value = GUITools.showInputBox(getFrame(), "Set Sample Temperature", "Type the sample temperature (C):");
            if (value != null) {
                double dval = DataTools.convertStringToDouble(value);
                getControl().log(this, "Manual command to set sample temperature = " + String.valueOf(dval), Level.WARNING);
                getControl().setSampleTemp(dval);
            }
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    /**
     * Starts a gradient task on the control, passing this view as the first argument and reading
     * the target RH and time from the gradient spinners.
     */
    @Action
    public void onStartGradient() {
        try {
            hcControl ctr = getControl();

            // The cast is valid because spGradientRH uses a Double SpinnerNumberModel (95.0, range
            // 10.0 to 99.9, step 0.5); changing that model to integers would make this cast throw.
            Double rh = (Double) spGradientRH.getValue();
            // The step count is always passed as -1; only the RH target and the time come from the
            // user.
            Integer steps = -1;
            Integer time = (Integer) spGradientTime.getValue();
            ctr.gradient(this, rh, steps, time);
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    /**
     * Starts the crystallization RH search with -1 as the RH argument; no field of this view
     * supplies a value.
     */
    @Action
    public void onStartEquilibriumRHSearch() {
        try {
            hcControl ctr = getControl();

            // The -1d literal keeps the argument a boxed Double to match the call below.
            Double rh = -1d;
            ctr.searchCrystalizationRH(this, rh);
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    /**
     * Runs a stepped RH protocol. The end RH, step and delay come from the protocol spinners, and
     * the start is always -1.
     */
    @Action
    public void onRunProtocol() {
        try {
            hcControl ctr = getControl();
            Double start = -1d;
            // The Double and Integer casts match the spinner models set in initComponents: RH is a
            // double from 40.0 to 99.9, step a double from 0.5 to 20.0, delay an integer from 1 to
            // 60.
            Double end = (Double) spProtocolRH.getValue();
            Double step = (Double) spProtocolStep.getValue();
            Integer delay = (Integer) spProtocolDelay.getValue();
            ctr.runProtocol(this, start, end, step, delay);
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    /**
     * Lets the user pick a Java or Python script, shows its header comment as help, asks for
     * parameters, logs the command and passes the file plus parameters to the control.
     */
    @Action
    public void onExecScript() {
        try {
            hcControl ctr = getControl();
            // Two filters, Java (.java) and Python (.py, .pys, .pym); the chooser starts in the
            // control's script directory.
            JFileChooser chooser = GUITools.newFileChooser(ctr.getScriptPath(), new GUITools.FileChooserFilter[]{new GUITools.FileChooserFilter("Java (*.java)", new String[]{"java"}), new GUITools.FileChooserFilter("Python Scripts (*.py)", new String[]{"py", "pys", "pym"})});
            int rVal = chooser.showOpenDialog(getComponent());
            if (rVal == JFileChooser.APPROVE_OPTION) {
                String filename = chooser.getSelectedFile().getAbsolutePath();
                // When the script has a header comment it is placed above the parameter prompt,
                // separated by a blank line; with no header comment the bare prompt is used.
                String header_comment = PyScript.getHeaderComment(filename);
                String message = "Enter the script's parameters (if any):";
                if (header_comment != null) {
                    message = header_comment + "\n\n" + message;
                }
                String value = GUITools.showInputBox(getFrame(), "Script launcher", message);
                if (value != null) {
                    // Trimming removes leading and trailing spaces, so an input of only spaces
                    // ends up with no parameters.
                    value = value.trim();
                    getControl().log(this, "Manual command to execute script: " + filename + " " + value, Level.WARNING);
                    String[] pars = null;
                    // Splits on single spaces: "10 20" gives ["10", "20"], and "10  20" with two
                    // spaces gives ["10", "", "20"]. Empty input leaves pars null instead of an
                    // empty array.
                    if (value.length() > 0) {
                        pars = value.split(" ");
                    }
                    // The third argument is the fixed value 2L; the filename is an absolute path
                    // from the chooser.
                    getControl().execScript(filename, pars, 2L);
                }
            }
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    /**
     * Bound to both btStopScript and btAbort. Unlike most actions, failures are reported as
     * severe.
     */
    @Action
    public void onStopScript() {
        try {
            getControl().log(this, "Manual command to stop the script execution", Level.WARNING);
            getControl().stopScript();
        } catch (Exception ex) {
            onException(ex, true, true);
        }
    }

    /**
     * Sets the session before starting. It uses the session text when the checkbox is ticked and
     * null otherwise, so an earlier session isn't carried into a new run by mistake.
     */
    @Action
    public void onStartControl() {
        try {
            getControl().log(this, "Manual command to start control", Level.WARNING);
            // The text field is sent as typed, even if empty; only the checkbox decides between
            // the text and null.
            if (cbUseSession.isSelected()) {
                getControl().setSession(txtSession.getText());
            } else {
                getControl().setSession(null);
            }
            getControl().start();
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    /**
     * Logs and requests a stop. Enablement in onStateChanged allows this only in READY, REMOTE or
     * an alarm state.
     */
    @Action
    public void onStopControl() {
        try {
            getControl().log(this, "Manual command to stop control", Level.WARNING);
            getControl().stop();
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    /**
     * Opens a saved .dat data file in a new chart window. Each selection creates a separate,
     * independent window.
     */
    @Action
    public void onFileOpen() {
        try {
            JFileChooser chooser = GUITools.newFileChooser(getControl().getControlDataPath(), "Data files (*.dat)", new String[]{"dat"});
            int rVal = chooser.showOpenDialog(getComponent());
            if (rVal == JFileChooser.APPROVE_OPTION) {
                String filename = chooser.getSelectedFile().getAbsolutePath();
                hcFrmChart frm = new hcFrmChart();
                frm.setFile(filename);
                frm.setSize(600, 400);
                showChildFrame(frm);
            }
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    /**
     * Re-applies enablement for the current state, so the session field's editability follows the
     * checkbox at once.
     */
    @Action
    public void onUseSessionChange() {
        updateState();
    }

    /**
     * The third constructor argument is true when the level is not Admin, so User-level users get
     * the dialog in that restricted mode. The edited config is sent back only if the dialog
     * reports a positive result once show has returned.
     */
    @Action
    public void onConfig() {
        try {
            JFrame mainFrame = hcApp.getApplication().getMainFrame();
            hcDlgConfig dlg = new hcDlgConfig(mainFrame, false, mAccessLevel != AccessLevel.Admin);
            dlg.setLocationRelativeTo(mainFrame);
            dlg.setConfig(getControl().getConfig());
            hcApp.getApplication().show(dlg);
            // A false result, such as a cancel, leaves the control's configuration untouched and
            // skips the log entry.
            if (dlg.getResult()) {
                getControl().log(this, "Manual change of configuration", Level.WARNING);
                getControl().setConfig(dlg.getConfig());
            }
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    /**
     * Same pattern as onConfig for user preferences, but without any access-level restriction.
     */
    @Action
    public void onPrefs() {
        try {
            JFrame mainFrame = hcApp.getApplication().getMainFrame();
            hcDlgPrefs dlg = new hcDlgPrefs(mainFrame, false);
            dlg.setLocationRelativeTo(mainFrame);
            dlg.setPrefs(getControl().getPrefs());
            hcApp.getApplication().show(dlg);
            if (dlg.getResult()) {
                getControl().log(this, "Manual change of user preferences", Level.WARNING);
                getControl().setPrefs(dlg.getPrefs());
            }
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    /**
     * Loads a .log file into a table in its own window, titled with the file's full path.
     */
    @Action
    public void onOpenLog() {
        try {
            JFileChooser chooser = GUITools.newFileChooser(getControl().getLogPath(), "Log Files (*.log)", new String[]{"log"});
            int rVal = chooser.showOpenDialog(getComponent());
            if (rVal == JFileChooser.APPROVE_OPTION) {
                String filename = chooser.getSelectedFile().getAbsolutePath();
                frmTable frm = new frmTable();
                Logger.loadTable(frm.getTable(), filename);
                frm.setTitle(filename);
                frm.setSize(600, 400);
                showChildFrame(frm);
            }
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    /**
     * Same as onOpenLog for .alm alarm files, parsed into the table by AlarmManager.
     */
    @Action
    public void onOpenAlarm() {
        try {
            hcControl ctr = getControl();
            JFileChooser chooser = GUITools.newFileChooser(ctr.getAlarmPath(), "Alarm Files (*.alm)", new String[]{"alm"});
            int rVal = chooser.showOpenDialog(getComponent());
            if (rVal == JFileChooser.APPROVE_OPTION) {
                String filename = chooser.getSelectedFile().getAbsolutePath();
                frmTable frm = new frmTable();
                AlarmManager.loadTable(frm.getTable(), filename);
                frm.setTitle(filename);
                frm.setSize(600, 400);
                showChildFrame(frm);
            }
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    /**
     * Opens a script in a text editor window. It uses the same filters and start directory as
     * onExecScript, but only displays the script and never runs it.
     */
    @Action
    public void onOpenScript() {
        try {
            JFileChooser chooser = GUITools.newFileChooser(getControl().getScriptPath(), new GUITools.FileChooserFilter[]{new GUITools.FileChooserFilter("Java (*.java)", new String[]{"java"}), new GUITools.FileChooserFilter("Python Scripts (*.py)", new String[]{"py", "pys", "pym"})});
            int rVal = chooser.showOpenDialog(getComponent());
            if (rVal == JFileChooser.APPROVE_OPTION) {
                String filename = chooser.getSelectedFile().getAbsolutePath();
                frmEdit frm = new frmEdit();
                // Editor set-up: monospaced 12-point font, tab width of 4, and an editor width of
                // 2000.
                frm.setFont(new Font("Monospaced", Font.PLAIN, 12));
                frm.setTabSize(4);
                frm.setEditorWidth(2000);
                frm.openFile(filename);
                frm.setSize(600, 400);
                showChildFrame(frm);
            }
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    /**
     * Shows a .jpg, .bmp, .png or .tif file in a separate image window; the start directory is the
     * control's image path.
     */
    @Action
    public void onOpenImage() {
        try {
            hcControl ctr = getControl();
            JFileChooser chooser = GUITools.newFileChooser(ctr.getImagePath(), "Image files (*.jpg, *.bmp, *.png, *.tif)", new String[]{"jpg", "bmp", "png", "tif"});
            int rVal = chooser.showOpenDialog(getComponent());
            if (rVal == JFileChooser.APPROVE_OPTION) {
                String filename = chooser.getSelectedFile().getAbsolutePath();
                frmImage frm = new frmImage();
                frm.openFile(filename);
                frm.setSize(600, 400);
                showChildFrame(frm);
            }
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    /**
     * Asks for a target path and has the control save a snapshot to it. The menu item is disabled
     * by initialize when the image source is the disabled type.
     */
    @Action
    public void onSaveImageAs() {
        try {
            hcControl ctr = getControl();
            JFileChooser chooser = GUITools.newFileChooser(ctr.getImagePath(), "Image files (*.jpg, *.bmp, *.png, *.tif)", new String[]{"jpg", "bmp", "png", "tif"});
            int rVal = chooser.showSaveDialog(getComponent());
            if (rVal == JFileChooser.APPROVE_OPTION) {
                String filename = chooser.getSelectedFile().getAbsolutePath();
                ctr.saveSnapshot(filename);
            }
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    /**
     * Collects a target folder, interval, image count and prefix, then asks the control to save an
     * image sequence. Cancelling any prompt stops the chain without saving.
     */
    @Action
    public void onSaveAnimation() {
        try {
            String title = "Save Animation";
            hcControl ctr = getControl();
            JFileChooser chooser = GUITools.newFileChooser(ctr.getImagePath(), new GUITools.FileChooserFilter[]{new GUITools.FileChooserFilter("Bitmap files (*.bmp)", new String[]{"bmp"}),
                    new GUITools.FileChooserFilter("TIFF files (*.tif)", new String[]{"tif", "tiff"}),
                    new GUITools.FileChooserFilter("JPEG files (*.jpg)", new String[]{"jpg", "jpeg"}),
                    new GUITools.FileChooserFilter("PNG files (*.png)", new String[]{"png"})});
            chooser.setDialogTitle(title);
            chooser.setAcceptAllFileFilterUsed(false);
            // Only directories can be picked, but the format filters still matter: the chosen
            // filter's description later decides the image format. The all-files filter is turned
            // off, so a format is always selected.
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int rVal = chooser.showSaveDialog(getComponent());
            if (rVal == JFileChooser.APPROVE_OPTION) {
                String aux;
                // Each prompt is nested inside the previous one, so a cancel (null) at any step
                // skips the rest.
                if ((aux = GUITools.showInputBox(getFrame(), title, "Enter the interval (ms):")) != null) {
                    // Non-numeric input makes Integer.valueOf throw NumberFormatException, which
                    // the outer catch reports through onException.
                    int interval = Integer.valueOf(aux);
                    if ((aux = GUITools.showInputBox(getFrame(), title, "Enter the number of images:")) != null) {
                        int num_images = Integer.valueOf(aux);
                        String prefix;
                        if ((prefix = GUITools.showInputBox(getFrame(), title, "Enter the prefix:")) != null) {
                            String foldername = chooser.getSelectedFile().getAbsolutePath();
                            String filter_desc = chooser.getFileFilter().getDescription();
                            // Takes the three characters after the first dot in the filter
                            // description. For "TIFF files (*.tif)" the first dot comes before
                            // "tif", giving "tif"; the JPEG and PNG filters give "jpg" and "png".
                            // Relabelling a filter changes what is passed as the format.
                            String format = filter_desc.substring(filter_desc.indexOf(".", 0) + 1, filter_desc.indexOf(".", 0) + 4);
                            // Argument order: count, interval in milliseconds, folder, prefix,
                            // format.
                            ctr.saveAnimation(num_images, interval, foldername, prefix, format);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    /**
     * Sends the checkbox state to the control first and logs afterwards, so the log entry appears
     * only if the change was accepted without an exception.
     */
    @Action
    public void onToggleImageProc() {
        try {
            Boolean state = ckImgProc.isSelected();
            getControl().setImageProcessingEnabled(state);
            getControl().log(this, "Image Processing Enabled = " + state.toString(), Level.WARNING);
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }
    /**
     * Set by update() while it syncs the chart-type radio buttons to the chart, so
     * onChangeChartType ignores any events raised during that sync.
     */
    private boolean mDisableChartTypeEvents = false;

    /**
     * Shared by both chart-type radio buttons. It switches the control's chart to drop size when
     * that button is selected and to temperature otherwise.
     */
    @Action
    public void onChangeChartType() {
        // prevent this function from being activated by the update() method
        if (mDisableChartTypeEvents) {
            return;
        }

        try {
            // Only the drop-size button is tested, so any other selection, including the
            // temperature button, falls to the temperature view.
            if (rbDropSize.isSelected()) {
                getControl().mChart.viewDropSize();
            } else {
                getControl().mChart.viewTemperature();
            }
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }
    /**
     * Null until the inspector is first opened; kept so the dialog can be closed from the menu and
     * its expert mode updated when the access level changes.
     */
    JDialog mInspectorDlg = null;

    /**
     * Driven by the checkbox menu item. Ticking it builds a new non-modal inspector dialog each
     * time, and unticking disposes the current one.
     */
    @Action
    public void onInspector() {
        if (mnuInspector.isSelected()) {
            // Receives the menu item itself and whether the level is Admin, which sets the
            // dialog's initial expert access.
            mInspectorDlg = Inspector.getInspectorDialog(getFrame(), false, mnuInspector, mAccessLevel == AccessLevel.Admin);
            mInspectorDlg.setSize(400, 400);
            GUITools.centerComponent(getFrame(), mInspectorDlg);
            GUITools.updateLookAndFeel(mInspectorDlg);
            mInspectorDlg.setVisible(true);
        } else {
            // Depends on the dialog created when the item was last ticked.
            mInspectorDlg.dispose();
        }
    }

    /**
     * Switching to User needs no password. setAccessLevelDisplay runs even if updateState fails,
     * so the radio items always show the level actually in effect.
     */
    @Action
    public void onAccessLevelUser() {
        try {
            mAccessLevel = AccessLevel.User;
            updateState();
        } catch (Exception ex) {
            onException(ex, false, true);
        }
        // Called outside the try so the menu and any open inspector are updated whatever happened
        // above.
        setAccessLevelDisplay();
    }

    /**
     * Switching to Admin requires the configured password. On cancel or a wrong password the level
     * stays as it was.
     */
    @Action
    public void onAccessLevelAdmin() {
        try {
            // checkAdminPwd returns false both on cancel and on a mismatch; only true changes the
            // level.
            if (checkAdminPwd()) {
                mAccessLevel = AccessLevel.Admin;
                updateState();
            }
        } catch (Exception ex) {
            onException(ex, false, true);
        }
        // Re-syncs the radio items after a refused attempt. Clicking the item already ticked
        // Admin, and this puts the tick back on the real level.
        setAccessLevelDisplay();
    }

    /**
     * The two radio items are not in a button group, so this method keeps exactly one of them
     * selected, matching mAccessLevel.
     */
    private void setAccessLevelDisplay() {
        rbAccessLevelUser.setSelected(mAccessLevel == AccessLevel.User);
        rbAccessLevelAdmin.setSelected(mAccessLevel == AccessLevel.Admin);

        // update expert status for modeless inspector dialog if it is being shown
        if ((mInspectorDlg != null) && mInspectorDlg.isShowing()) {
            // Changes expert access on an open inspector without reopening it; a closed or
            // never-opened dialog is skipped.
            Inspector.setExpertAccess(mInspectorDlg, (mAccessLevel == AccessLevel.Admin));
        }
    }

    /**
     * Common setup for every viewer or editor window: application icon, centred on the main frame,
     * current look and feel, then shown.
     */
    private void showChildFrame(JFrame frm) {
        GUITools.setIcon(frm, mIconURL);
        GUITools.centerComponent(getFrame(), frm);
        // DISPOSE_ON_CLOSE frees only the child window when it is closed, leaving the main
        // application running.
        frm.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        GUITools.updateLookAndFeel(frm);
        frm.setVisible(true);
    }

    /**
     * Prompts for the admin password and compares it with the configured pwd_admin string. It
     * returns true only on an exact, case-sensitive match.
     */
    private boolean checkAdminPwd() throws BaseException {
        boolean enabled = false;
        String pwd = GUITools.showPasswordBox(getFrame(), "Enter the administrator password");
        // A null result means the dialog was cancelled, which returns false without an error
        // message; a wrong entry shows "Invalid password".
        if (pwd != null) {
            hcConfig cfg = getControl().getConfig();
            if (pwd.equals(cfg.pwd_admin)) {
                enabled = true;
            } else {
                GUITools.showMessageBox(getFrame(), "Error", "Invalid password");
            }
        }
        return enabled;
    }

    /**
     * Single point of access to the control singleton. A null instance becomes a BaseException, so
     * every action fails through its catch block instead of with a NullPointerException.
     */
    private hcControl getControl() throws BaseException {
        hcControl ctr = hcControl.getInstance();
        if (ctr == null) {
            throw new BaseException("Control object is disposed");
        }
        return ctr;
    }

    /**
     * Hands an exception to the control's handler together with the severity and display flags. If
     * the control itself is unavailable, both the lookup failure and the original exception are
     * traced through Logger instead.
     */
    private void onException(Exception ex, boolean severe, boolean display_message) {
        try {
            getControl().onException(this, ex, severe, display_message);
        } catch (Exception e) {
            // Fallback path: nothing is shown to the user here, only traced.
            Logger.trace(this, e);
            Logger.trace(this, ex);
        }
    }
    /**
     * Cached from the control in initialize and used by onStateChanged to keep the
     * image-processing checkbox disabled when processing isn't configured. It defaults to true
     * until initialize runs.
     */
    private boolean mImgProcConfigured = true;

    /**
     * Applies configuration-dependent UI: access level and menu, image-processing flags,
     * split-pane layout for the image panel, image-saving menu items and readout visibility.
     * Errors are reported as severe.
     */
    public void initialize() {
        try {
            hcControl ctr = getControl();
            hcConfig cfg = ctr.getConfig();
            // without an admin password the admin level is always active and the access level menu is hidden
            if (cfg.pwd_admin == null) {
                // With no admin password configured, the session runs as Admin and the menu is
                // hidden, so the level can't be changed back.
                mAccessLevel = AccessLevel.Admin;
                mnuAccessLevel.setVisible(false);
            } else {
                mnuAccessLevel.setVisible(true);
            }
            // Read before the first state update so onStateChanged disables the checkbox
            // correctly.
            mImgProcConfigured = ctr.isImageProcessingConfigured();
            // Overrides the checkbox's initial ticked state from initComponents with the control's
            // real setting.
            ckImgProc.setSelected(ctr.isImageProcessingEnabled());

            // adjust image panel size
            spTopSplit.setResizeWeight(1);
            // Resize weight 1 sends all extra width to the chart on the left. Both branches check
            // the divider size, so repeated calls leave a user-moved divider alone unless the
            // image source changed between enabled and disabled.
            if (ivSample.getSource().isDisabled() && (spTopSplit.getDividerSize() != 0)) {
                // hide the divider & image panel and allocate the whole panel to the temperature and RH chart
                spTopSplit.setDividerSize(0);
                // A proportional location of 1.0 pushes the divider to the right edge, giving the
                // whole width to the chart.
                spTopSplit.setDividerLocation(1.0);
            } else if (!ivSample.getSource().isDisabled() && (spTopSplit.getDividerSize() == 0)) {
                // restore the divider size
                spTopSplit.setDividerSize(5);
                // Restores a 5-pixel divider and splits the current width in half; for example a
                // 900-pixel-wide pane puts the divider at 450.
                spTopSplit.setDividerLocation(spTopSplit.getWidth() / 2);
            }
            // disable image saving options, if needed
            jMenuSaveImageAs.setEnabled(!ctr.getConfig().image.source_type.equals(ImageSource.DISABLED_SOURCE_TYPE));
            // Both image-saving items are disabled when the configured source type equals the
            // disabled source type.
            jMenuSaveAnimation.setEnabled(!ctr.getConfig().image.source_type.equals(ImageSource.DISABLED_SOURCE_TYPE));
            // update the viewers panel visibility
            setSampleTempSetpointViewersVisible(!ctr.isHC1());
            // Water-heater readouts need both a Modbus controller and the plot_heater_temp chart
            // preference.
            setWaterHeaterViewersVisible(ctr.hasModbusController() && ctr.getPrefs().chart.plot_heater_temp);
            // Dew point readouts and the dew point button depend only on the plot_dew_point_temp
            // preference.
            setDewPointViewersVisible(ctr.getPrefs().chart.plot_dew_point_temp);
            // Bath temperature shows only on controllers other than HC1 and only when
            // plot_bath_temp is set.
            setBathTempViewersVisible(!ctr.isHC1() && ctr.getPrefs().chart.plot_bath_temp);
            // update visibility of the controls according to the hc type
            btSetSampleTemp.setVisible(!ctr.isHC1());
        } catch (Exception ex) {
            // A failure here is reported as severe because the window would otherwise keep the
            // constructor's defaults.
            onException(ex, true, true);
        }
    }

    // Methods used to control the visibility of the viewers - that need to be updated
    // according to the hc plus modbus controller type.
    // The visibility of the labels and viewers in the monitoring panel is updated
    // when initialize is invoked.
    private void setSampleTempSetpointViewersVisible(boolean visible) {
        txtSampleTempSetpoint.setVisible(visible);
        lbSampleTempSetpoint.setVisible(visible);
    }

    /**
     * Shows or hides both labels and both fields for the water heater current value and setpoint
     * as one group.
     */
    private void setWaterHeaterViewersVisible(boolean visible) {
        lbWaterHeaterTempCurrent.setVisible(visible);
        lbWaterHeaterTempSetpoint.setVisible(visible);
        txtWaterHeaterTempCurrent.setVisible(visible);
        txtWaterHeaterTempSetpoint.setVisible(visible);
    }

    private void setBathTempViewersVisible(boolean visible) {
        lbBathTempCurrent.setVisible(visible);
        txtBathTempCurrent.setVisible(visible);
    }

    /**
     * Also hides the dew point button, so the command is unavailable whenever its readouts are
     * hidden.
     */
    private void setDewPointViewersVisible(boolean visible) {
        lbDewPointTempCurrent.setVisible(visible);
        txtDewPointTempCurrent.setVisible(visible);
        lbDewPointTempSetpoint.setVisible(visible);
        txtDewPointTempSetpoint.setVisible(visible);
        btSetDewPoint.setVisible(visible);
    }

    /**
     * Animates the status icon while the state is active. Otherwise it shows the first busy frame
     * as a static icon when ready, or the idle icon in any other case.
     */
    private void setStateIcon(State state) {
        if (state.isActive()) {
            // Leaves an already running animation alone, for example one started by a background
            // task, instead of resetting it to frame 0.
            if (!busyIconTimer.isRunning()) {
                statusAnimationLabel.setIcon(busyIcons[0]);
                busyIconIndex = 0;
                busyIconTimer.start();
            }
        } else {
            if (busyIconTimer.isRunning()) {
                busyIconTimer.stop();
            }
            // Stopped but ready shows frame 0 without animation, which tells ready apart from
            // idle.
            if (state.isReady()) {
                statusAnimationLabel.setIcon(busyIcons[0]);
            } else {
                statusAnimationLabel.setIcon(idleIcon);
            }
        }
    }

    /**
     * Central enablement table: sets the status text and enables or disables every state-dependent
     * control for the new state. former_state is not used, which lets updateState call this with
     * the same state twice.
     */
    public void onStateChanged(State state, State former_state, String status) {
        statusMessageLabel.setText(status);
        // update ui
        btStopControl.setEnabled((state == State.READY) || (state == State.REMOTE) || (state.isAlarm()));
        // Start and the session checkbox are available only when stopped, so the session can be
        // chosen only before starting.
        btStartControl.setEnabled(state == State.STOPPED);
        cbUseSession.setEnabled(state == State.STOPPED);
        // The session text is editable only when stopped and the checkbox is ticked;
        // onUseSessionChange re-runs this through updateState when the tick changes.
        txtSession.setEditable(cbUseSession.isSelected() && (state == State.STOPPED));
        btSetPoint.setEnabled(state == State.READY);
        btSetDewPoint.setEnabled(state == State.READY);
        btSetSampleTemp.setEnabled((state == State.READY) || (state == State.BUSY));
        // The image-processing checkbox needs both a suitable state (READY or an alarm) and
        // processing configured, as cached by initialize.
        ckImgProc.setEnabled(((state == State.READY) || state.isAlarm()) && mImgProcConfigured);
        btExecScript.setEnabled(state == State.READY);
        btStopScript.setEnabled(state == State.RUNNING);
        // The large abort button beside the controls appears only while a script is RUNNING; it
        // triggers the same action as Stop Script.
        btAbort.setVisible(state == State.RUNNING);
        // config and preferences menu items are only enabled in these states
        jMenuConfig.setEnabled((state == State.READY) || (state == State.STOPPED) || (state == State.BUSY) || !state.isNormal());
        // the tasks panel is only enabled when ready
        GUITools.setPanelEnabled(pnTasks, (state == State.READY));
        // Copies the config item's state, so this line must stay after jMenuConfig is set above or
        // preferences would follow the previous state.
        jMenuPrefs.setEnabled(jMenuConfig.isEnabled());
        //set icon
        setStateIcon(state);
        // clear image viewers
        if ((state == State.INIT) || (state == State.CLOSING)) {
            // Images are cleared in INIT and CLOSING so a stale frame isn't shown while the
            // control initializes or shuts down.
            getImageViewer().clear();
        }
    }
    /**
     * Toggled on every onTimer call so the alarm marker and beep happen on alternate calls, which
     * makes the marker blink.
     */
    private boolean mBlinkState = true;

    /**
     * Updates the status bar text, blinking the alarm indicator while an alarm is not acknowledged.
     */
    public void onTimer(String statusText) {
        // Update the text in the status bar
        String alarm_str = "";
        // Three spaces between every segment of the status label text.
        final String separator = "   ";
        try {
            hcControl ctr = getControl();
            // Starts true, so the first call sets it false and the alarm marker first appears on
            // the second call, then on every other call after that.
            mBlinkState = !mBlinkState;
            // An alarm that is active but already acknowledged stops the blinking and beeping.
            if (mBlinkState && ctr.hasAlarmActiveNotAcknowledged()) {
                if (ctr.getConfig().beep) {
                    GUITools.beep();
                }
                alarm_str = "ALM" + separator;
            }
            // The level is shown only when an admin password exists; without one the level is
            // fixed and the menu is hidden anyway.
            if (ctr.getConfig().pwd_admin != null) {
                alarm_str += separator + mAccessLevel.toString();
            }
        } catch (Exception ex) {
            // ignore
        }

        // Example: an unacknowledged alarm on a blink call with a password set and User level
        // gives "ALM" + 3 spaces + 3 spaces + "User", then 3 spaces, the status text and 3 more
        // spaces. If the control is gone, the status text is still shown, with whatever alarm text
        // was built before the failure.
        statusAnimationLabel.setText(alarm_str + separator + statusText + separator);
    }

    /**
     * The main frame, returned as a Window.
     */
    public Window getWindow() {
        return getFrame();
    }

    /**
     * Refreshes values that can change without a state change: remote host, script execution time,
     * session and chart-type selection. Errors are handled without a message box.
     */
    public void update() {
        try {
            hcControl ctr = getControl();
            String remote_host = ctr.getRemoteHost();
            // Setting the text only when it differs avoids needless field updates on each refresh.
            if (!remote_host.equals(txtRemoteHost.getText())) {
                txtRemoteHost.setText(remote_host);
            }
            String script_exec_time = ctr.getScriptExecutionTime();
            if (!script_exec_time.equals(txtScriptTime.getText())) {
                txtScriptTime.setText(script_exec_time);
            }
            String session = ctr.getSession();
            if (session == null) {
                session = "";
            }
            // A null session counts as empty: the checkbox is cleared and the field is blanked.
            cbUseSession.setSelected(session.length() > 0);
            txtSession.setText(session);
            // synchronize the chart type selected option with the current chart
            mDisableChartTypeEvents = true;
            // Moves the radio selection to match the chart's current view. With no view, the
            // button group is cleared so neither option looks selected.
            hcChart.ViewType view_type = ctr.mChart.getViewType();
            if (rbDropSize.isSelected() && (view_type == hcChart.ViewType.Temperature)) {
                rbTemperature.setSelected(true);
            } else if (rbTemperature.isSelected() && (view_type == hcChart.ViewType.DropSize)) {
                rbDropSize.setSelected(true);
            } else if (view_type == hcChart.ViewType.None) {
                // Clearing the group leaves no selection; the next click on either button selects
                // a view again.
                bgChartView.clearSelection();
            }
            // Reset only on the success path.
            mDisableChartTypeEvents = false;
        } catch (Exception ex) {
            // Non-severe with no message box.
            onException(ex, false, false);
        }
    }

    /**
     * Resets every readout, the script time, the remote host and the Modbus indicator to blank. A
     * null flags argument means no alarm bits.
     */
    public void clear() {
        setRTViewers("", "", "", "", "");
        // UNKNOWN makes the indicator colourless through the first check in
        // setModbusControllerViewers.
        setModbusControllerViewers("", "", "", "", State.UNKNOWN, null);
        txtScriptTime.setText("");
        txtRemoteHost.setText("");
        GUITools.repaint(statusPanel);
    }

    public JTable getLogTable() {
        return tbLogs;
    }

    public JTable getAlarmTable() {
        return tbAlarms;
    }

    public JPanel getChartPanel() {
        return pnGraph;
    }

    public ImageViewer getImageViewer() {
        return ivSample;
    }

    /**
     * Parameter order differs from field order: temp_sp and temp_cur go to the dew point fields,
     * rh_sp and rh_cur to the RH fields, and rt_cur to the external temperature field.
     */
    public void setRTViewers(String temp_sp, String temp_cur, String rh_sp, String rh_cur, String rt_cur) {
        txtRHSetpoint.setText(rh_sp);
        txtRHCurrent.setText(rh_cur);
        txtDewPointTempSetpoint.setText(temp_sp);
        txtDewPointTempCurrent.setText(temp_cur);
        txtExtTempCurrent.setText(rt_cur);
    }

    /**
     * Writes the Modbus controller readouts and derives the indicator colour and text from the
     * controller state plus the alarm flags.
     */
    public void setModbusControllerViewers(String water_temp_sp, String water_temp_cur, String bath_temp_cur,
            String sample_temp_setpoint, State modbus_controller_state,
            Long flags) {

        // No flags (null) counts as no alarms; otherwise hcModbusController.hasAnyAlarm checks the
        // flag bits.
        boolean modbus_controller_alarms = (flags == null ? false : hcModbusController.hasAnyAlarm(flags));

        txtSampleTempSetpoint.setText(sample_temp_setpoint);
        txtWaterHeaterTempSetpoint.setText(water_temp_sp);
        txtWaterHeaterTempCurrent.setText(water_temp_cur);
        txtBathTempCurrent.setText(bath_temp_cur);
        // Either UNKNOWN constant turns the light off (None). Otherwise error is red, an alarm
        // state or any alarm flag is yellow, and anything else is green.
        if ((modbus_controller_state != State.UNKNOWN)
                && (modbus_controller_state != hcModbusController.ModbusControllerState.UNKNOWN)) {
            if (modbus_controller_state.isError()) {
                lvModbusControllerState.setColor(IndicatorLight.Color.Red);
            } else if (modbus_controller_state.isAlarm()) {
                lvModbusControllerState.setColor(IndicatorLight.Color.Yellow);
            } else if (modbus_controller_alarms) {
                lvModbusControllerState.setColor(IndicatorLight.Color.Yellow);
            } else {
                lvModbusControllerState.setColor(IndicatorLight.Color.Green);
            }
        } else {
            lvModbusControllerState.setColor(IndicatorLight.Color.None);
        }
        // Modbus Controller status will change to "Alarm" in case at least one bit is active
        // in the alarms status register.
        // Only change the state when modbus controller status is set to Running.
        String desc = modbus_controller_state.getDescription();
        // Example: a running controller with flags showing an alarm bit reads "Alarm" instead of
        // its running description. The same flags with any other state keep that state's
        // description, but the light is still yellow.
        if (modbus_controller_alarms && desc.equals(hcModbusController.ModbusControllerState.MODBUS_RUNNING.getDescription())) {
            lvModbusControllerState.setText("Alarm");
        } else {
            lvModbusControllerState.setText(desc);
        }
    }

    /**
     * Re-applies onStateChanged for the current state, so controls depending on other inputs
     * (access level, session checkbox) are refreshed. It does nothing when the control is
     * disposed.
     */
    public void updateState() {
        try {
            State st = getControl().getState();
            // The current state is passed as both the new and the former state.
            onStateChanged(st, st, getControl().getStatus());
        } catch (Exception ex) {
            // ignore exception if the control object is disposed
        }
    }

    /**
     * Starts an interactive rectangle selection on the image. The result comes back later through
     * onOverlayManagerSelectionFinished, which checks the state again.
     */
    private void onDefineROI() throws BaseException {
        assertCanDefineROI();
        // The rectangle is drawn with the overlay manager's PEN_MOVING_OVERLAY pen while the user
        // drags.
        mOverlayManager.startMouseSelection(new ImageOverlay.Rectangle(OverlayManager.PEN_MOVING_OVERLAY));
    }

    /**
     * Asks the control to reset the ROI, under the same state check as defining one.
     */
    private void onResetROI() throws BaseException {
        assertCanDefineROI();
        getControl().resetROI(this);
    }

    /**
     * Callback from the overlay manager when a drag selection finishes. The state is checked
     * again, since it may have changed while the user was dragging.
     */
    public void onOverlayManagerSelectionFinished(ImageOverlay selection_overlay) {
        try {
            assertCanDefineROI();
            ROI selection = selection_overlay.getROI();
            // Ensure selected ROI is constrained to image bounds
            selection.limitSizeToContainer(ivSample.getCurrentOverlayBounds());
            // Sends the clamped ROI to the control with this view as the first argument.
            // limitSizeToContainer above keeps it within the current overlay bounds, so a drag
            // past the image edge is cut back to the image.
            getControl().setROIFromOverlay(this, selection);
        } catch (Exception ex) {
            onException(ex, false, true);
        }
    }

    /**
     * Callback when an existing ROI overlay has been moved. It applies the same clamp and control
     * call as a new selection, and returns true only if the control accepted the ROI without an
     * exception.
     */
    public boolean onOverlayManagerMoveFinished(ImageOverlay selection_overlay) {
        boolean result = false;
        try {
            assertCanDefineROI();
            ROI selection = selection_overlay.getROI();
            // Ensure selected ROI is constrained to image bounds
            selection.limitSizeToContainer(ivSample.getCurrentOverlayBounds());
            getControl().setROIFromOverlay(this, selection);
            // Only reached when no exception was thrown, so false means the state check, clamping
            // or control call failed.
            result = true;
        } catch (Exception ex) {
            onException(ex, false, true);
        }
        return result;
    }

    /**
     * Guard shared by every ROI action: allowed when the state is ready or in COMMUNICATION_ERROR,
     * and refused with a BaseException otherwise.
     */
    private void assertCanDefineROI() throws BaseException {
        // getControl is called twice; the state is read separately for each test.
        if (!getControl().getState().isReady() && (getControl().getState() != State.COMMUNICATION_ERROR)) {
            throw new BaseException("ROI cannot be defined in current application state");
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // Groups the two chart-type radio buttons so at most one is selected; update() clears it
        // when the chart has no view.
        bgChartView = new javax.swing.ButtonGroup();
        mainPanel = new javax.swing.JPanel();
        jSeparator1 = new javax.swing.JSeparator();
        pnCtrls = new javax.swing.JPanel();
        pnMonitoring = new javax.swing.JPanel();
        txtDewPointTempCurrent = new javax.swing.JTextField();
        lbDewPointTempCurrent = new javax.swing.JLabel();
        lbDewPointTempSetpoint = new javax.swing.JLabel();
        txtDewPointTempSetpoint = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        txtRHSetpoint = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        txtRHCurrent = new javax.swing.JTextField();
        jLabel5 = new javax.swing.JLabel();
        txtExtTempCurrent = new javax.swing.JTextField();
        lbSampleTempSetpoint = new javax.swing.JLabel();
        txtSampleTempSetpoint = new javax.swing.JTextField();
        lbWaterHeaterTempCurrent = new javax.swing.JLabel();
        txtWaterHeaterTempCurrent = new javax.swing.JTextField();
        lbWaterHeaterTempSetpoint = new javax.swing.JLabel();
        txtWaterHeaterTempSetpoint = new javax.swing.JTextField();
        lvModbusControllerState = new org.renveno.gui.IndicatorLight();
        lbBathTempCurrent = new javax.swing.JLabel();
        txtBathTempCurrent = new javax.swing.JTextField();
        pnCommands = new javax.swing.JPanel();
        pnAux = new javax.swing.JPanel();
        btSetDewPoint = new javax.swing.JButton();
        btSetSampleTemp = new javax.swing.JButton();
        btSetPoint = new javax.swing.JButton();
        pnCommands1 = new javax.swing.JPanel();
        rbTemperature = new javax.swing.JRadioButton();
        rbDropSize = new javax.swing.JRadioButton();
        ckImgProc = new javax.swing.JCheckBox();
        spMainSplit = new javax.swing.JSplitPane();
        spTopSplit = new javax.swing.JSplitPane();
        pnGraph = new javax.swing.JPanel();
        ivSample = new org.renveno.imaging.ImageViewer();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        pnTasks = new javax.swing.JPanel();
        pnGradient = new javax.swing.JPanel();
        btGradient = new javax.swing.JButton();
        spGradientRH = new javax.swing.JSpinner();
        spGradientTime = new javax.swing.JSpinner();
        jLabel9 = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        pnCrystallizationRH = new javax.swing.JPanel();
        onStartEquilibriumRHSearch = new javax.swing.JButton();
        pnGradient1 = new javax.swing.JPanel();
        btGradient1 = new javax.swing.JButton();
        spProtocolRH = new javax.swing.JSpinner();
        spProtocolStep = new javax.swing.JSpinner();
        jLabel10 = new javax.swing.JLabel();
        jLabel12 = new javax.swing.JLabel();
        jLabel13 = new javax.swing.JLabel();
        spProtocolDelay = new javax.swing.JSpinner();
        pnAlarms = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        tbAlarms = new javax.swing.JTable();
        pnLogs = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        tbLogs = new javax.swing.JTable();
        pnAdvanced = new javax.swing.JPanel();
        pnControl = new javax.swing.JPanel();
        btStartControl = new javax.swing.JButton();
        btStopControl = new javax.swing.JButton();
        jLabel7 = new javax.swing.JLabel();
        txtRemoteHost = new javax.swing.JTextField();
        pnScripts = new javax.swing.JPanel();
        btExecScript = new javax.swing.JButton();
        btStopScript = new javax.swing.JButton();
        txtScriptTime = new javax.swing.JTextField();
        jLabel6 = new javax.swing.JLabel();
        pnScripts1 = new javax.swing.JPanel();
        cbUseSession = new javax.swing.JCheckBox();
        txtSession = new javax.swing.JTextField();
        jLabel8 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        btAbort = new javax.swing.JButton();
        menuBar = new javax.swing.JMenuBar();
        // Declared as locals because nothing outside this method refers to these menus or items.
        javax.swing.JMenu mnuUserPreferences = new javax.swing.JMenu();
        jMenuOpen = new javax.swing.JMenuItem();
        jMenuOpenLog = new javax.swing.JMenuItem();
        jMenuItem1 = new javax.swing.JMenuItem();
        jMenuOpenScript = new javax.swing.JMenuItem();
        jMenuOpenImage = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JSeparator();
        jMenuSaveImageAs = new javax.swing.JMenuItem();
        jMenuSaveAnimation = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JSeparator();
        mnuAccessLevel = new javax.swing.JMenu();
        rbAccessLevelUser = new javax.swing.JRadioButtonMenuItem();
        rbAccessLevelAdmin = new javax.swing.JRadioButtonMenuItem();
        jMenuPrefs = new javax.swing.JMenuItem();
        jMenuConfig = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JSeparator();
        javax.swing.JMenuItem exitMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenu helpMenu = new javax.swing.JMenu();
        mnuInspector = new javax.swing.JCheckBoxMenuItem();
        jSeparator5 = new javax.swing.JSeparator();
        javax.swing.JMenuItem aboutMenuItem = new javax.swing.JMenuItem();
        statusPanel = new javax.swing.JPanel();
        javax.swing.JSeparator statusPanelSeparator = new javax.swing.JSeparator();
        statusMessageLabel = new javax.swing.JLabel();
        statusAnimationLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();

        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setOpaque(false);
        mainPanel.setRequestFocusEnabled(false);

        jSeparator1.setOrientation(javax.swing.SwingConstants.VERTICAL);
        jSeparator1.setName("jSeparator1"); // NOI18N

        pnCtrls.setName("pnCtrls"); // NOI18N

        // Resource map for this view class; labels, titles and colours below are looked up by key
        // in it.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(org.renveno.hc.hcApp.class).getContext().getResourceMap(hcView.class);
        pnMonitoring.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanel1.border.title"))); // NOI18N
        pnMonitoring.setToolTipText(resourceMap.getString("jPanel1.toolTipText")); // NOI18N
        pnMonitoring.setName("jPanel1"); // NOI18N

        // All readouts are read-only and right-aligned; only the code writes their values.
        txtDewPointTempCurrent.setEditable(false);
        txtDewPointTempCurrent.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtDewPointTempCurrent.setText(resourceMap.getString("txtDewPointTempCurrent.text")); // NOI18N
        txtDewPointTempCurrent.setName("txtDewPointTempCurrent"); // NOI18N

        lbDewPointTempCurrent.setText(resourceMap.getString("lbDewPointTempCurrent.text")); // NOI18N
        lbDewPointTempCurrent.setName("lbDewPointTempCurrent"); // NOI18N

        lbDewPointTempSetpoint.setText(resourceMap.getString("lbDewPointTempSetpoint.text")); // NOI18N
        lbDewPointTempSetpoint.setName("lbDewPointTempSetpoint"); // NOI18N

        txtDewPointTempSetpoint.setEditable(false);
        txtDewPointTempSetpoint.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtDewPointTempSetpoint.setName("txtDewPointTempSetpoint"); // NOI18N

        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        txtRHSetpoint.setEditable(false);
        txtRHSetpoint.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtRHSetpoint.setName("txtRHSetpoint"); // NOI18N

        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N

        txtRHCurrent.setEditable(false);
        txtRHCurrent.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtRHCurrent.setName("txtRHCurrent"); // NOI18N

        jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N

        txtExtTempCurrent.setEditable(false);
        txtExtTempCurrent.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtExtTempCurrent.setName("txtExtTempCurrent"); // NOI18N

        lbSampleTempSetpoint.setText(resourceMap.getString("lbSampleTempSetpoint.text")); // NOI18N
        lbSampleTempSetpoint.setName("lbSampleTempSetpoint"); // NOI18N

        txtSampleTempSetpoint.setEditable(false);
        txtSampleTempSetpoint.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtSampleTempSetpoint.setName("txtSampleTempSetpoint"); // NOI18N

        lbWaterHeaterTempCurrent.setText(resourceMap.getString("lbWaterHeaterTempCurrent.text")); // NOI18N
        lbWaterHeaterTempCurrent.setName("lbWaterHeaterTempCurrent"); // NOI18N

        txtWaterHeaterTempCurrent.setEditable(false);
        txtWaterHeaterTempCurrent.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtWaterHeaterTempCurrent.setName("txtWaterHeaterTempCurrent"); // NOI18N

        lbWaterHeaterTempSetpoint.setText(resourceMap.getString("lbWaterHeaterTempSetpoint.text")); // NOI18N
        lbWaterHeaterTempSetpoint.setName("lbWaterHeaterTempSetpoint"); // NOI18N

        txtWaterHeaterTempSetpoint.setEditable(false);
        txtWaterHeaterTempSetpoint.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtWaterHeaterTempSetpoint.setName("txtWaterHeaterTempSetpoint"); // NOI18N

        // Titled border around the Modbus state indicator; its text and colour are set later by
        // setModbusControllerViewers.
        lvModbusControllerState.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("lvModbusControllerState.border.title"))); // NOI18N
        lvModbusControllerState.setName("lvModbusControllerState"); // NOI18N
        lvModbusControllerState.setText(resourceMap.getString("lvModbusControllerState.text")); // NOI18N

        lbBathTempCurrent.setText(resourceMap.getString("lbBathTempCurrent.text")); // NOI18N
        lbBathTempCurrent.setName("lbBathTempCurrent"); // NOI18N

        txtBathTempCurrent.setEditable(false);
        txtBathTempCurrent.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtBathTempCurrent.setName("txtBathTempCurrent"); // NOI18N

        // GroupLayout of the monitoring panel: labels in one column and values in another, one row
        // per reading, with the Modbus indicator at the bottom.
        org.jdesktop.layout.GroupLayout pnMonitoringLayout = new org.jdesktop.layout.GroupLayout(pnMonitoring);
        pnMonitoring.setLayout(pnMonitoringLayout);
        pnMonitoringLayout.setHorizontalGroup(
            pnMonitoringLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, pnMonitoringLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnMonitoringLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, lvModbusControllerState, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 185, Short.MAX_VALUE)
                    .add(pnMonitoringLayout.createSequentialGroup()
                        .add(pnMonitoringLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jLabel5)
                            .add(jLabel4)
                            .add(jLabel3)
                            .add(lbDewPointTempCurrent)
                            .add(lbDewPointTempSetpoint)
                            .add(lbSampleTempSetpoint)
                            .add(lbWaterHeaterTempCurrent)
                            .add(lbWaterHeaterTempSetpoint)
                            .add(lbBathTempCurrent))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(pnMonitoringLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(txtWaterHeaterTempCurrent, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE)
                            .add(txtSampleTempSetpoint, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE)
                            .add(txtBathTempCurrent, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE)
                            .add(txtExtTempCurrent, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE)
                            .add(txtRHCurrent, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE)
                            .add(txtRHSetpoint, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE)
                            .add(txtWaterHeaterTempSetpoint, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE)
                            .add(txtDewPointTempCurrent, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE)
                            .add(txtDewPointTempSetpoint, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE))))
                .addContainerGap())
        );

        // Links all value fields to one width so the column stays aligned however long each value
        // is.
        pnMonitoringLayout.linkSize(new java.awt.Component[] {txtBathTempCurrent, txtDewPointTempCurrent, txtDewPointTempSetpoint, txtExtTempCurrent, txtRHCurrent, txtRHSetpoint, txtSampleTempSetpoint, txtWaterHeaterTempCurrent, txtWaterHeaterTempSetpoint}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        pnMonitoringLayout.setVerticalGroup(
            pnMonitoringLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnMonitoringLayout.createSequentialGroup()
                .add(0, 0, 0)
                .add(pnMonitoringLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(txtRHCurrent, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel4))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnMonitoringLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(txtRHSetpoint, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel3))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnMonitoringLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(txtDewPointTempCurrent, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(lbDewPointTempCurrent))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnMonitoringLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(txtDewPointTempSetpoint, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(lbDewPointTempSetpoint))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnMonitoringLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel5)
                    .add(txtExtTempCurrent, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnMonitoringLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lbSampleTempSetpoint)
                    .add(txtSampleTempSetpoint, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnMonitoringLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lbBathTempCurrent)
                    .add(txtBathTempCurrent, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnMonitoringLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(txtWaterHeaterTempCurrent, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(lbWaterHeaterTempCurrent))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnMonitoringLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(txtWaterHeaterTempSetpoint, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(lbWaterHeaterTempSetpoint))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(lvModbusControllerState, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 51, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pnCommands.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanel2.border.title"))); // NOI18N
        pnCommands.setName("jPanel2"); // NOI18N

        pnAux.setName("pnAux"); // NOI18N

        // Binds the @Action methods of this instance by name. A misspelt name returns null from
        // get and leaves that control without an action, so renaming a method must be matched
        // here.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(org.renveno.hc.hcApp.class).getContext().getActionMap(hcView.class, this);
        // The button's text is set after the action, so the resource string replaces the action's
        // own label.
        btSetDewPoint.setAction(actionMap.get("onSetTemp")); // NOI18N
        btSetDewPoint.setText(resourceMap.getString("btSetDewPoint.text")); // NOI18N
        btSetDewPoint.setName("btSetDewPoint"); // NOI18N

        btSetSampleTemp.setAction(actionMap.get("onSetSampleTemp")); // NOI18N
        btSetSampleTemp.setText(resourceMap.getString("btSetSampleTemp.text")); // NOI18N
        btSetSampleTemp.setName("btSetSampleTemp"); // NOI18N

        btSetPoint.setAction(actionMap.get("onSetRH")); // NOI18N
        btSetPoint.setText(resourceMap.getString("btSetPoint.text")); // NOI18N
        btSetPoint.setName("btSetPoint"); // NOI18N

        org.jdesktop.layout.GroupLayout pnAuxLayout = new org.jdesktop.layout.GroupLayout(pnAux);
        pnAux.setLayout(pnAuxLayout);
        pnAuxLayout.setHorizontalGroup(
            pnAuxLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnAuxLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnAuxLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.CENTER)
                    .add(btSetDewPoint)
                    .add(btSetSampleTemp)
                    .add(btSetPoint))
                .addContainerGap())
        );

        // The three command buttons share one width; the constructor makes this layout honour
        // visibility, so a hidden button leaves no gap.
        pnAuxLayout.linkSize(new java.awt.Component[] {btSetDewPoint, btSetPoint, btSetSampleTemp}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        pnAuxLayout.setVerticalGroup(
            pnAuxLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnAuxLayout.createSequentialGroup()
                .add(0, 0, 0)
                .add(btSetPoint)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(btSetSampleTemp)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(btSetDewPoint)
                .add(0, 0, 0))
        );

        org.jdesktop.layout.GroupLayout pnCommandsLayout = new org.jdesktop.layout.GroupLayout(pnCommands);
        pnCommands.setLayout(pnCommandsLayout);
        pnCommandsLayout.setHorizontalGroup(
            pnCommandsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnCommandsLayout.createSequentialGroup()
                .addContainerGap(36, Short.MAX_VALUE)
                .add(pnAux, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(36, Short.MAX_VALUE))
        );
        pnCommandsLayout.setVerticalGroup(
            pnCommandsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnCommandsLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnAux, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pnCommands1.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("pnCommands1.border.title"))); // NOI18N
        pnCommands1.setName("pnCommands1"); // NOI18N

        // Both radio buttons trigger the same action; onChangeChartType looks at which one is
        // selected.
        rbTemperature.setAction(actionMap.get("onChangeChartType")); // NOI18N
        bgChartView.add(rbTemperature);
        // Temperature starts selected; update() corrects the selection to the chart's actual view.
        rbTemperature.setSelected(true);
        rbTemperature.setText(resourceMap.getString("rbTemperature.text")); // NOI18N
        rbTemperature.setName("rbTemperature"); // NOI18N

        rbDropSize.setAction(actionMap.get("onChangeChartType")); // NOI18N
        bgChartView.add(rbDropSize);
        rbDropSize.setText(resourceMap.getString("rbDropSize.text")); // NOI18N
        rbDropSize.setName("rbDropSize"); // NOI18N

        ckImgProc.setAction(actionMap.get("onToggleImageProc")); // NOI18N
        // Starts ticked; initialize replaces this with the control's real setting.
        ckImgProc.setSelected(true);
        ckImgProc.setText(resourceMap.getString("ckImgProc.text")); // NOI18N
        ckImgProc.setName("ckImgProc"); // NOI18N

        org.jdesktop.layout.GroupLayout pnCommands1Layout = new org.jdesktop.layout.GroupLayout(pnCommands1);
        pnCommands1.setLayout(pnCommands1Layout);
        pnCommands1Layout.setHorizontalGroup(
            pnCommands1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnCommands1Layout.createSequentialGroup()
                .addContainerGap()
                .add(pnCommands1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(rbTemperature, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
                    .add(rbDropSize, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(ckImgProc)
                .addContainerGap())
        );
        pnCommands1Layout.setVerticalGroup(
            pnCommands1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnCommands1Layout.createSequentialGroup()
                .add(0, 0, 0)
                .add(rbTemperature)
                .add(0, 0, 0)
                .add(pnCommands1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(rbDropSize)
                    .add(ckImgProc))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        org.jdesktop.layout.GroupLayout pnCtrlsLayout = new org.jdesktop.layout.GroupLayout(pnCtrls);
        pnCtrls.setLayout(pnCtrlsLayout);
        pnCtrlsLayout.setHorizontalGroup(
            pnCtrlsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnCtrlsLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnCtrlsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnMonitoring, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnCommands, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnCommands1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnCtrlsLayout.setVerticalGroup(
            pnCtrlsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, pnCtrlsLayout.createSequentialGroup()
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(pnMonitoring, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(pnCommands, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(pnCommands1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        );

        // Vertical split between the upper chart and image area and the tabbed panel below, with
        // the divider 600 pixels down.
        spMainSplit.setDividerLocation(600);
        spMainSplit.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        spMainSplit.setName("spMainSplit"); // NOI18N

        // Horizontal split between chart and image viewer; initialize can hide the divider and
        // give the chart the full width.
        spTopSplit.setDividerLocation(300);
        spTopSplit.setName("spTopSplit"); // NOI18N

        pnGraph.setBackground(resourceMap.getColor("pnGraph.background")); // NOI18N
        pnGraph.setName("pnGraph"); // NOI18N

        org.jdesktop.layout.GroupLayout pnGraphLayout = new org.jdesktop.layout.GroupLayout(pnGraph);
        pnGraph.setLayout(pnGraphLayout);
        pnGraphLayout.setHorizontalGroup(
            pnGraphLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 299, Short.MAX_VALUE)
        );
        pnGraphLayout.setVerticalGroup(
            pnGraphLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 597, Short.MAX_VALUE)
        );

        // pnGraph is the chart's host panel, returned by getChartPanel; it is empty here.
        spTopSplit.setLeftComponent(pnGraph);

        ivSample.setText(resourceMap.getString("ivSample.text")); // NOI18N
        ivSample.setName("ivSample"); // NOI18N
        // The image viewer fills the right side and also receives the ROI overlay manager and
        // popup menu in the constructor.
        spTopSplit.setRightComponent(ivSample);

        spMainSplit.setLeftComponent(spTopSplit);

        jTabbedPane1.setMinimumSize(new java.awt.Dimension(64, 26));
        jTabbedPane1.setName("jTabbedPane1"); // NOI18N

        pnTasks.setMinimumSize(new java.awt.Dimension(20, 20));
        pnTasks.setName("pnTasks"); // NOI18N

        pnGradient.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("pnGradient.border.title"))); // NOI18N
        pnGradient.setName("pnGradient"); // NOI18N

        btGradient.setAction(actionMap.get("onStartGradient")); // NOI18N
        btGradient.setText(resourceMap.getString("btGradient.text")); // NOI18N
        btGradient.setName("btGradient"); // NOI18N

        // These spinner models fix the value types that onStartGradient casts to: Double for RH
        // and Integer for time.
        spGradientRH.setModel(new javax.swing.SpinnerNumberModel(95.0d, 10.0d, 99.9d, 0.5d));
        spGradientRH.setName("spGradientRH"); // NOI18N

        // Integer model: starts at 10, range 1 to 999, step 1.
        spGradientTime.setModel(new javax.swing.SpinnerNumberModel(10, 1, 999, 1));
        spGradientTime.setName("spGradientTime"); // NOI18N

        jLabel9.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel9.setText(resourceMap.getString("jLabel9.text")); // NOI18N
        jLabel9.setName("jLabel9"); // NOI18N

        jLabel11.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel11.setText(resourceMap.getString("jLabel11.text")); // NOI18N
        jLabel11.setName("jLabel11"); // NOI18N

        org.jdesktop.layout.GroupLayout pnGradientLayout = new org.jdesktop.layout.GroupLayout(pnGradient);
        pnGradient.setLayout(pnGradientLayout);
        pnGradientLayout.setHorizontalGroup(
            pnGradientLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnGradientLayout.createSequentialGroup()
                .add(pnGradientLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(pnGradientLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(btGradient, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, pnGradientLayout.createSequentialGroup()
                        .add(25, 25, 25)
                        .add(jLabel11)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(spGradientTime, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(pnGradientLayout.createSequentialGroup()
                        .addContainerGap(33, Short.MAX_VALUE)
                        .add(jLabel9)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(spGradientRH, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        pnGradientLayout.linkSize(new java.awt.Component[] {spGradientRH, spGradientTime}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        pnGradientLayout.setVerticalGroup(
            pnGradientLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnGradientLayout.createSequentialGroup()
                .addContainerGap()
                .add(btGradient)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(pnGradientLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(jLabel9)
                    .add(spGradientRH, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnGradientLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(spGradientTime, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel11))
                .addContainerGap(37, Short.MAX_VALUE))
        );

        pnCrystallizationRH.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("pnCrystallizationRH.border.title"))); // NOI18N
        pnCrystallizationRH.setName("pnCrystallizationRH"); // NOI18N

        onStartEquilibriumRHSearch.setAction(actionMap.get("onStartEquilibriumRHSearch")); // NOI18N
        onStartEquilibriumRHSearch.setText(resourceMap.getString("onStartEquilibriumRHSearch.text")); // NOI18N
        onStartEquilibriumRHSearch.setName("onStartEquilibriumRHSearch"); // NOI18N

        org.jdesktop.layout.GroupLayout pnCrystallizationRHLayout = new org.jdesktop.layout.GroupLayout(pnCrystallizationRH);
        pnCrystallizationRH.setLayout(pnCrystallizationRHLayout);
        pnCrystallizationRHLayout.setHorizontalGroup(
            pnCrystallizationRHLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnCrystallizationRHLayout.createSequentialGroup()
                .addContainerGap()
                .add(onStartEquilibriumRHSearch, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnCrystallizationRHLayout.setVerticalGroup(
            pnCrystallizationRHLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnCrystallizationRHLayout.createSequentialGroup()
                .addContainerGap()
                .add(onStartEquilibriumRHSearch)
                .addContainerGap(94, Short.MAX_VALUE))
        );

        pnGradient1.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("pnGradient1.border.title"))); // NOI18N
        pnGradient1.setName("pnGradient1"); // NOI18N

        btGradient1.setAction(actionMap.get("onRunProtocol")); // NOI18N
        btGradient1.setText(resourceMap.getString("btGradient1.text")); // NOI18N
        btGradient1.setName("btGradient1"); // NOI18N

        // Double RH model for the protocol: starts at 95.0, range 40.0 to 99.9, step 1.0.
        spProtocolRH.setModel(new javax.swing.SpinnerNumberModel(95.0d, 40.0d, 99.9d, 1.0d));
        spProtocolRH.setName("spProtocolRH"); // NOI18N

        // Step model from 0.5 to 20.0 with step 1.0, so arrows move in whole units from the 1.0
        // default.
        spProtocolStep.setModel(new javax.swing.SpinnerNumberModel(1.0d, 0.5d, 20.0d, 1.0d));
        spProtocolStep.setName("spProtocolStep"); // NOI18N

        jLabel10.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel10.setText(resourceMap.getString("jLabel10.text")); // NOI18N
        jLabel10.setName("jLabel10"); // NOI18N

        jLabel12.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel12.setText(resourceMap.getString("jLabel12.text")); // NOI18N
        jLabel12.setName("jLabel12"); // NOI18N

        jLabel13.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel13.setText(resourceMap.getString("jLabel13.text")); // NOI18N
        jLabel13.setName("jLabel13"); // NOI18N

        // Integer delay model: starts at 5, range 1 to 60.
        spProtocolDelay.setModel(new javax.swing.SpinnerNumberModel(5, 1, 60, 1));
        spProtocolDelay.setName("spProtocolDelay"); // NOI18N

        org.jdesktop.layout.GroupLayout pnGradient1Layout = new org.jdesktop.layout.GroupLayout(pnGradient1);
        pnGradient1.setLayout(pnGradient1Layout);
        pnGradient1Layout.setHorizontalGroup(
            pnGradient1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnGradient1Layout.createSequentialGroup()
                .addContainerGap()
                .add(pnGradient1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, pnGradient1Layout.createSequentialGroup()
                        .add(jLabel10)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(spProtocolRH, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, pnGradient1Layout.createSequentialGroup()
                        .add(15, 15, 15)
                        .add(jLabel12)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(spProtocolStep, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 55, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(pnGradient1Layout.createSequentialGroup()
                        .add(10, 10, 10)
                        .add(jLabel13)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(spProtocolDelay, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 55, Short.MAX_VALUE))
                    .add(btGradient1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE))
                .addContainerGap())
        );

        pnGradient1Layout.linkSize(new java.awt.Component[] {spProtocolDelay, spProtocolRH, spProtocolStep}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        pnGradient1Layout.setVerticalGroup(
            pnGradient1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnGradient1Layout.createSequentialGroup()
                .addContainerGap()
                .add(btGradient1)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(pnGradient1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(spProtocolRH, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel10))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnGradient1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(spProtocolStep, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel12))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnGradient1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(spProtocolDelay, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel13))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        org.jdesktop.layout.GroupLayout pnTasksLayout = new org.jdesktop.layout.GroupLayout(pnTasks);
        pnTasks.setLayout(pnTasksLayout);
        pnTasksLayout.setHorizontalGroup(
            pnTasksLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnTasksLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnCrystallizationRH, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(pnGradient1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(pnGradient, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(145, Short.MAX_VALUE))
        );

        // The three task panels share one width so the tab's columns line up.
        pnTasksLayout.linkSize(new java.awt.Component[] {pnCrystallizationRH, pnGradient, pnGradient1}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        pnTasksLayout.setVerticalGroup(
            pnTasksLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnTasksLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnTasksLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(pnGradient, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(pnGradient1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(pnCrystallizationRH, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

        // Tab order comes from the order of the addTab calls: Tasks, Alarms, Logs, Advanced.
        jTabbedPane1.addTab(resourceMap.getString("pnTasks.TabConstraints.tabTitle"), pnTasks); // NOI18N

        pnAlarms.setName("pnAlarms"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // Starts with four empty rows under generic column titles.
        tbAlarms.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        tbAlarms.setMinimumSize(new java.awt.Dimension(60, 10));
        tbAlarms.setName("tbAlarms"); // NOI18N
        jScrollPane1.setViewportView(tbAlarms);

        org.jdesktop.layout.GroupLayout pnAlarmsLayout = new org.jdesktop.layout.GroupLayout(pnAlarms);
        pnAlarms.setLayout(pnAlarmsLayout);
        pnAlarmsLayout.setHorizontalGroup(
            pnAlarmsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 583, Short.MAX_VALUE)
        );
        pnAlarmsLayout.setVerticalGroup(
            pnAlarmsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 27, Short.MAX_VALUE)
        );

        jTabbedPane1.addTab(resourceMap.getString("pnAlarms.TabConstraints.tabTitle"), pnAlarms); // NOI18N

        pnLogs.setName("pnLogs"); // NOI18N

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        tbLogs.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        tbLogs.setName("tbLogs"); // NOI18N
        jScrollPane2.setViewportView(tbLogs);

        org.jdesktop.layout.GroupLayout pnLogsLayout = new org.jdesktop.layout.GroupLayout(pnLogs);
        pnLogs.setLayout(pnLogsLayout);
        pnLogsLayout.setHorizontalGroup(
            pnLogsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 583, Short.MAX_VALUE)
        );
        pnLogsLayout.setVerticalGroup(
            pnLogsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 27, Short.MAX_VALUE)
        );

        jTabbedPane1.addTab(resourceMap.getString("pnLogs.TabConstraints.tabTitle"), pnLogs); // NOI18N

        pnAdvanced.setMinimumSize(new java.awt.Dimension(20, 20));
        pnAdvanced.setName("pnAdvanced"); // NOI18N

        pnControl.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanel3.border.title"))); // NOI18N
        pnControl.setName("jPanel3"); // NOI18N

        btStartControl.setAction(actionMap.get("onStartControl")); // NOI18N
        btStartControl.setText(resourceMap.getString("btStartControl.text")); // NOI18N
        btStartControl.setName("btStartControl"); // NOI18N

        btStopControl.setAction(actionMap.get("onStopControl")); // NOI18N
        btStopControl.setText(resourceMap.getString("btStopControl.text")); // NOI18N
        btStopControl.setName("btStopControl"); // NOI18N

        jLabel7.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel7.setText(resourceMap.getString("jLabel7.text")); // NOI18N
        jLabel7.setName("jLabel7"); // NOI18N

        txtRemoteHost.setEditable(false);
        txtRemoteHost.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtRemoteHost.setName("txtRemoteHost"); // NOI18N

        org.jdesktop.layout.GroupLayout pnControlLayout = new org.jdesktop.layout.GroupLayout(pnControl);
        pnControl.setLayout(pnControlLayout);
        pnControlLayout.setHorizontalGroup(
            pnControlLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, pnControlLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnControlLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, btStopControl, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, btStartControl, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jLabel7, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, txtRemoteHost, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnControlLayout.setVerticalGroup(
            pnControlLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnControlLayout.createSequentialGroup()
                .addContainerGap()
                .add(btStartControl)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(btStopControl)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jLabel7)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(txtRemoteHost, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnScripts.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("pnScripts.border.title"))); // NOI18N
        pnScripts.setName("pnScripts"); // NOI18N

        btExecScript.setAction(actionMap.get("onExecScript")); // NOI18N
        btExecScript.setText(resourceMap.getString("btExecScript.text")); // NOI18N
        btExecScript.setName("btExecScript"); // NOI18N

        btStopScript.setAction(actionMap.get("onStopScript")); // NOI18N
        btStopScript.setText(resourceMap.getString("btStopScript.text")); // NOI18N
        btStopScript.setName("btStopScript"); // NOI18N

        txtScriptTime.setEditable(false);
        txtScriptTime.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txtScriptTime.setText(resourceMap.getString("txtScriptTime.text")); // NOI18N
        txtScriptTime.setName("txtScriptTime"); // NOI18N

        jLabel6.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel6.setText(resourceMap.getString("jLabel6.text")); // NOI18N
        jLabel6.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLabel6.setName("jLabel6"); // NOI18N

        org.jdesktop.layout.GroupLayout pnScriptsLayout = new org.jdesktop.layout.GroupLayout(pnScripts);
        pnScripts.setLayout(pnScriptsLayout);
        pnScriptsLayout.setHorizontalGroup(
            pnScriptsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, pnScriptsLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnScriptsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, txtScriptTime, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, btStopScript, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, btExecScript, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jLabel6, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnScriptsLayout.setVerticalGroup(
            pnScriptsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnScriptsLayout.createSequentialGroup()
                .addContainerGap()
                .add(btExecScript)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(btStopScript)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jLabel6)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(txtScriptTime, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnScripts1.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("pnScripts1.border.title"))); // NOI18N
        pnScripts1.setName("pnScripts1"); // NOI18N

        cbUseSession.setAction(actionMap.get("onUseSessionChange")); // NOI18N
        cbUseSession.setText(resourceMap.getString("cbUseSession.text")); // NOI18N
        cbUseSession.setName("cbUseSession"); // NOI18N

        txtSession.setEditable(false);
        txtSession.setText(resourceMap.getString("txtSession.text")); // NOI18N
        txtSession.setName("txtSession"); // NOI18N

        jLabel8.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel8.setText(resourceMap.getString("jLabel8.text")); // NOI18N
        jLabel8.setName("jLabel8"); // NOI18N

        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        org.jdesktop.layout.GroupLayout pnScripts1Layout = new org.jdesktop.layout.GroupLayout(pnScripts1);
        pnScripts1.setLayout(pnScripts1Layout);
        pnScripts1Layout.setHorizontalGroup(
            pnScripts1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnScripts1Layout.createSequentialGroup()
                .addContainerGap()
                .add(pnScripts1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(txtSession, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                    .add(jLabel8, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                    .add(jLabel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                    .add(cbUseSession))
                .addContainerGap())
        );
        pnScripts1Layout.setVerticalGroup(
            pnScripts1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, pnScripts1Layout.createSequentialGroup()
                .add(9, 9, 9)
                .add(cbUseSession)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 24, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 11, Short.MAX_VALUE)
                .add(jLabel8)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(txtSession, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        org.jdesktop.layout.GroupLayout pnAdvancedLayout = new org.jdesktop.layout.GroupLayout(pnAdvanced);
        pnAdvanced.setLayout(pnAdvancedLayout);
        pnAdvancedLayout.setHorizontalGroup(
            pnAdvancedLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnAdvancedLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnControl, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(pnScripts1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(pnScripts, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(145, Short.MAX_VALUE))
        );

        pnAdvancedLayout.linkSize(new java.awt.Component[] {pnControl, pnScripts, pnScripts1}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        pnAdvancedLayout.setVerticalGroup(
            pnAdvancedLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, pnAdvancedLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnAdvancedLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnScripts, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnScripts1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnControl, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

        jTabbedPane1.addTab(resourceMap.getString("pnAdvanced.TabConstraints.tabTitle"), pnAdvanced); // NOI18N

        spMainSplit.setRightComponent(jTabbedPane1);

        jPanel1.setName("jPanel1"); // NOI18N

        // Bound to the same action as Stop Script, so both buttons behave the same; only its
        // visibility differs.
        btAbort.setAction(actionMap.get("onStopScript")); // NOI18N
        btAbort.setText(resourceMap.getString("btAbort.text")); // NOI18N
        btAbort.setName("btAbort"); // NOI18N

        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap(68, Short.MAX_VALUE)
                .add(btAbort, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 105, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(68, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(btAbort)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        org.jdesktop.layout.GroupLayout mainPanelLayout = new org.jdesktop.layout.GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(mainPanelLayout.createSequentialGroup()
                .add(mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(pnCtrls, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(mainPanelLayout.createSequentialGroup()
                        .add(0, 0, 0)
                        .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .add(jSeparator1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(spMainSplit, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 590, Short.MAX_VALUE))
        );

        // The abort panel shares the controls column's width, so the button stays centred under
        // the panels.
        mainPanelLayout.linkSize(new java.awt.Component[] {jPanel1, pnCtrls}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(spMainSplit, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 642, Short.MAX_VALUE)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, mainPanelLayout.createSequentialGroup()
                .add(mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, mainPanelLayout.createSequentialGroup()
                        .add(pnCtrls, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(jSeparator1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 631, Short.MAX_VALUE))
                .addContainerGap())
        );

        menuBar.setName("menuBar"); // NOI18N

        mnuUserPreferences.setText(resourceMap.getString("mnuUserPreferences.text")); // NOI18N
        mnuUserPreferences.setName("mnuUserPreferences"); // NOI18N

        jMenuOpen.setAction(actionMap.get("onFileOpen")); // NOI18N
        jMenuOpen.setText(resourceMap.getString("jMenuOpen.text")); // NOI18N
        jMenuOpen.setName("jMenuOpen"); // NOI18N
        mnuUserPreferences.add(jMenuOpen);

        jMenuOpenLog.setAction(actionMap.get("onOpenLog")); // NOI18N
        jMenuOpenLog.setText(resourceMap.getString("jMenuOpenLog.text")); // NOI18N
        jMenuOpenLog.setName("jMenuOpenLog"); // NOI18N
        mnuUserPreferences.add(jMenuOpenLog);

        jMenuItem1.setAction(actionMap.get("onOpenAlarm")); // NOI18N
        jMenuItem1.setText(resourceMap.getString("jMenuItem1.text")); // NOI18N
        jMenuItem1.setName("jMenuItem1"); // NOI18N
        mnuUserPreferences.add(jMenuItem1);

        jMenuOpenScript.setAction(actionMap.get("onOpenScript")); // NOI18N
        jMenuOpenScript.setName("jMenuOpenScript"); // NOI18N
        mnuUserPreferences.add(jMenuOpenScript);

        jMenuOpenImage.setAction(actionMap.get("onOpenImage")); // NOI18N
        jMenuOpenImage.setText(resourceMap.getString("jMenuOpenImage.text")); // NOI18N
        jMenuOpenImage.setName("jMenuOpenImage"); // NOI18N
        mnuUserPreferences.add(jMenuOpenImage);

        jSeparator2.setName("jSeparator2"); // NOI18N
        mnuUserPreferences.add(jSeparator2);

        jMenuSaveImageAs.setAction(actionMap.get("onSaveImageAs")); // NOI18N
        jMenuSaveImageAs.setText(resourceMap.getString("jMenuSaveImageAs.text")); // NOI18N
        jMenuSaveImageAs.setName("jMenuSaveImageAs"); // NOI18N
        mnuUserPreferences.add(jMenuSaveImageAs);

        jMenuSaveAnimation.setAction(actionMap.get("onSaveAnimation")); // NOI18N
        jMenuSaveAnimation.setText(resourceMap.getString("jMenuSaveAnimation.text")); // NOI18N
        jMenuSaveAnimation.setName("jMenuSaveAnimation"); // NOI18N
        mnuUserPreferences.add(jMenuSaveAnimation);

        jSeparator4.setName("jSeparator4"); // NOI18N
        mnuUserPreferences.add(jSeparator4);

        mnuAccessLevel.setText(resourceMap.getString("mnuAccessLevel.text")); // NOI18N
        mnuAccessLevel.setName("mnuAccessLevel"); // NOI18N

        // Each access-level radio item runs its own action; setAccessLevelDisplay keeps their
        // selection in line with the real level.
        rbAccessLevelUser.setAction(actionMap.get("onAccessLevelUser")); // NOI18N
        // Selected at start, matching the User default of mAccessLevel.
        rbAccessLevelUser.setSelected(true);
        rbAccessLevelUser.setText(resourceMap.getString("rbAccessLevelUser.text")); // NOI18N
        rbAccessLevelUser.setName("rbAccessLevelUser"); // NOI18N
        mnuAccessLevel.add(rbAccessLevelUser);

        rbAccessLevelAdmin.setAction(actionMap.get("onAccessLevelAdmin")); // NOI18N
        rbAccessLevelAdmin.setText(resourceMap.getString("rbAccessLevelAdmin.text")); // NOI18N
        rbAccessLevelAdmin.setName("rbAccessLevelAdmin"); // NOI18N
        mnuAccessLevel.add(rbAccessLevelAdmin);

        mnuUserPreferences.add(mnuAccessLevel);

        jMenuPrefs.setAction(actionMap.get("onPrefs")); // NOI18N
        jMenuPrefs.setText(resourceMap.getString("jMenuPrefs.text")); // NOI18N
        jMenuPrefs.setName("jMenuPrefs"); // NOI18N
        mnuUserPreferences.add(jMenuPrefs);

        jMenuConfig.setAction(actionMap.get("onConfig")); // NOI18N
        jMenuConfig.setText(resourceMap.getString("jMenuConfig.text")); // NOI18N
        jMenuConfig.setName("jMenuConfig"); // NOI18N
        mnuUserPreferences.add(jMenuConfig);

        jSeparator3.setName("jSeparator3"); // NOI18N
        mnuUserPreferences.add(jSeparator3);

        // The quit action isn't defined in this class; it comes from the application's action map,
        // which the view's action map falls back to.
        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        mnuUserPreferences.add(exitMenuItem);

        menuBar.add(mnuUserPreferences);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        // A checkbox menu item whose ticked state tells onInspector whether to open or dispose the
        // dialog.
        mnuInspector.setAction(actionMap.get("onInspector")); // NOI18N
        mnuInspector.setText(resourceMap.getString("mnuInspector.text")); // NOI18N
        mnuInspector.setName("mnuInspector"); // NOI18N
        helpMenu.add(mnuInspector);

        jSeparator5.setName("jSeparator5"); // NOI18N
        helpMenu.add(jSeparator5);

        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        statusPanel.setName("statusPanel"); // NOI18N

        statusPanelSeparator.setName("statusPanelSeparator"); // NOI18N

        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        // Text is drawn before the icon, so onTimer's alarm and status text appears to the left of
        // the busy or idle icon.
        statusAnimationLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        statusAnimationLabel.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N

        org.jdesktop.layout.GroupLayout statusPanelLayout = new org.jdesktop.layout.GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(statusPanelSeparator, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 839, Short.MAX_VALUE)
            .add(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(statusMessageLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 669, Short.MAX_VALUE)
                .add(progressBar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(statusAnimationLabel)
                .addContainerGap())
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(statusPanelLayout.createSequentialGroup()
                .add(statusPanelSeparator, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(statusPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(statusMessageLabel)
                    .add(statusAnimationLabel)
                    .add(progressBar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(3, 3, 3))
        );

        // Hands the main panel, menu bar and status panel to the frame view.
        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
    }

    private javax.swing.ButtonGroup bgChartView;
    private javax.swing.JButton btAbort;
    private javax.swing.JButton btExecScript;
    private javax.swing.JButton btGradient;
    private javax.swing.JButton btGradient1;
    private javax.swing.JButton btSetDewPoint;
    private javax.swing.JButton btSetPoint;
    private javax.swing.JButton btSetSampleTemp;
    private javax.swing.JButton btStartControl;
    private javax.swing.JButton btStopControl;
    private javax.swing.JButton btStopScript;
    private javax.swing.JCheckBox cbUseSession;
    private javax.swing.JCheckBox ckImgProc;
    private org.renveno.imaging.ImageViewer ivSample;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JMenuItem jMenuConfig;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JMenuItem jMenuOpen;
    private javax.swing.JMenuItem jMenuOpenImage;
    private javax.swing.JMenuItem jMenuOpenLog;
    private javax.swing.JMenuItem jMenuOpenScript;
    private javax.swing.JMenuItem jMenuPrefs;
    private javax.swing.JMenuItem jMenuSaveAnimation;
    private javax.swing.JMenuItem jMenuSaveImageAs;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JSeparator jSeparator3;
    private javax.swing.JSeparator jSeparator4;
    private javax.swing.JSeparator jSeparator5;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JLabel lbBathTempCurrent;
    private javax.swing.JLabel lbDewPointTempCurrent;
    private javax.swing.JLabel lbDewPointTempSetpoint;
    private javax.swing.JLabel lbSampleTempSetpoint;
    private javax.swing.JLabel lbWaterHeaterTempCurrent;
    private javax.swing.JLabel lbWaterHeaterTempSetpoint;
    private org.renveno.gui.IndicatorLight lvModbusControllerState;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JMenu mnuAccessLevel;
    private javax.swing.JCheckBoxMenuItem mnuInspector;
    private javax.swing.JButton onStartEquilibriumRHSearch;
    private javax.swing.JPanel pnAdvanced;
    private javax.swing.JPanel pnAlarms;
    private javax.swing.JPanel pnAux;
    private javax.swing.JPanel pnCommands;
    private javax.swing.JPanel pnCommands1;
    private javax.swing.JPanel pnControl;
    private javax.swing.JPanel pnCrystallizationRH;
    private javax.swing.JPanel pnCtrls;
    private javax.swing.JPanel pnGradient;
    private javax.swing.JPanel pnGradient1;
    private javax.swing.JPanel pnGraph;
    private javax.swing.JPanel pnLogs;
    private javax.swing.JPanel pnMonitoring;
    private javax.swing.JPanel pnScripts;
    private javax.swing.JPanel pnScripts1;
    private javax.swing.JPanel pnTasks;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JRadioButtonMenuItem rbAccessLevelAdmin;
    private javax.swing.JRadioButtonMenuItem rbAccessLevelUser;
    private javax.swing.JRadioButton rbDropSize;
    private javax.swing.JRadioButton rbTemperature;
    private javax.swing.JSpinner spGradientRH;
    private javax.swing.JSpinner spGradientTime;
    private javax.swing.JSplitPane spMainSplit;
    private javax.swing.JSpinner spProtocolDelay;
    private javax.swing.JSpinner spProtocolRH;
    private javax.swing.JSpinner spProtocolStep;
    private javax.swing.JSplitPane spTopSplit;
    private javax.swing.JLabel statusAnimationLabel;
    private javax.swing.JLabel statusMessageLabel;
    private javax.swing.JPanel statusPanel;
    private javax.swing.JTable tbAlarms;
    private javax.swing.JTable tbLogs;
    private javax.swing.JTextField txtBathTempCurrent;
    private javax.swing.JTextField txtDewPointTempCurrent;
    private javax.swing.JTextField txtDewPointTempSetpoint;
    private javax.swing.JTextField txtExtTempCurrent;
    private javax.swing.JTextField txtRHCurrent;
    private javax.swing.JTextField txtRHSetpoint;
    private javax.swing.JTextField txtRemoteHost;
    private javax.swing.JTextField txtSampleTempSetpoint;
    private javax.swing.JTextField txtScriptTime;
    private javax.swing.JTextField txtSession;
    private javax.swing.JTextField txtWaterHeaterTempCurrent;
    private javax.swing.JTextField txtWaterHeaterTempSetpoint;
    /**
     * One-shot timer, restarted for each message, that blanks the status message label.
     */
    private final Timer messageTimer;
    /**
     * Steps the busy animation; shared by the task-monitor listener and setStateIcon, so either
     * one can start or stop it.
     */
    private final Timer busyIconTimer;
    private final Icon idleIcon;
    /**
     * Fifteen frames, one per StatusBar.busyIcons[n] key loaded in the constructor; the length
     * also sets the modulo in the animation step.
     */
    private final Icon[] busyIcons = new Icon[15];
    /**
     * Current animation frame, reset to 0 whenever the animation restarts from idle.
     */
    private int busyIconIndex = 0;
    /**
     * Created lazily by showAboutBox and reused after that.
     */
    private JDialog aboutBox;
}
