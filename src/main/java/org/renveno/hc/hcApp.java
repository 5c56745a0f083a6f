/*
 * Starts the program either as a desktop application or, when "-nogui" is passed or the
 * environment is headless, by handing the arguments straight to hcControl.main. In GUI mode the
 * framework calls initialize(args) before startup, so the stored arguments are ready when startup
 * creates the control for the shown view. An exit listener disposes that control instance when the
 * application exits.
 */
package org.renveno.hc;

import java.awt.Window;
import java.util.EventObject;

import org.renveno.data.DataTools;
import org.renveno.data.JARTools;
import org.renveno.data.Logger;
import org.renveno.gui.GUITools;
import org.renveno.platform.PlatformTools;
import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public class hcApp extends SingleFrameApplication {
    
    /**
     * Set in initialize and read once in startup; stays null if the framework supplies no
     * arguments.
     */
    String[] arguments = null;
    
    @Override 
    protected void startup() {
        hcView view = new hcView(this);
        show(view);
        
        // The view is shown first, then the control is created with it and initialized.
        hcControl ctr = hcControl.createInstance(view,arguments);
        ctr.initialize();
        
        // canExit never vetoes shutdown; willExit releases the control created above.
        addExitListener(new ExitListener() {
            public boolean canExit(EventObject e) { return true; }
            public void willExit(EventObject e) { hcControl.disposeInstance(); }
        });
    }    
    @Override protected void initialize(String[] args) {
        arguments = args;
    }    
    /**
     * Left empty, so the inherited root-window setup is not applied.
     */
    @Override protected void configureWindow(Window root) {}
    
    // A convenient static getter for the application instance.
    public static hcApp getApplication() {
        return Application.getInstance(hcApp.class);
    }
    
    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        String app_title = JARTools.getResourceBundleValue(hcApp.class,"Application.title");
        String app_version = JARTools.getResourceBundleValue(hcApp.class,"Application.version");
        Logger.trace("Launcher", app_title+"  - version: " + app_version);
        // This path bypasses the framework, so startup and the exit listener never run.
        if (DataTools.contains(args,"-nogui") || GUITools.isHeadless()) 
            hcControl.main(args);
        else {
            PlatformTools.setPlatformSpecifics(hcApp.class);    
            launch(hcApp.class, args);
        }
    }
}
