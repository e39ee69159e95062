/*
 * Drives the base installer with a graphical front end: the status, detail, title, error, progress
 * and pause output is passed to the IInstallProgressConsumer that runInstall stores, and most of
 * these calls do nothing before it is set. When the consumer returns false from showPause or
 * updateProgress, a CancelException is thrown. runInstall turns that exception, or any runtime
 * error, into title and status text, and in every case finishes by reporting 100% and completion.
 * Every line passed to putLog is also kept in memory for the UI. The class also reads interview
 * files into nodes and offers class-path resource lookups and sizes derived from the InstallUI
 * window.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.interview.InterviewClient;
import com.lorrovia.delivery.interview.InterviewContext;
import com.lorrovia.delivery.interview.InterviewNode;
import com.lorrovia.delivery.interview.InterviewReader;
import com.lorrovia.delivery.swingui.IInstallProgressConsumer;
import com.lorrovia.delivery.swingui.TextDisplayTask;
import com.lorrovia.delivery.util.CancelException;
import com.lorrovia.install.InstallComponent;
import com.lorrovia.install.Installer;

import java.awt.Dimension;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * UIInstaller an extension of com.lorrovia.install.Installer 
 * that implements installation with a GUI
 */
public class UIInstaller extends Installer implements InterviewClient {

    public final static String REVISION_ID = "$Id: UIInstaller.java,v 1.18.2.2.2.3 2007/01/14 18:18:11 builduser Exp $";
    public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";

    
    static final String DEFAULT_INTRO_HTML_FILE = "defaultintro.html";
    static final String DEFAULT_INTRO_IMAGE_FILE = "defaultintroimage.gif";
    static final String EULA_HTML_FILE = "eula.html";
    static final String INTRO_HTML_FILE = "intro.html";
    static final String INTRO_IMAGE_FILE = "introimage.gif";
    static final String TITLE_ICON_FILE = "titleicon.gif";

    /**
     * Holds every line passed to putLog, in order, for the UI to read through getLogList; it is
     * created before initialize is called, so logging done during initialization has a list to
     * fill.
     */
    private List logList;
    private InstallUI installUI;
    /**
     * Only stored and returned here; starts true.
     */
    private boolean showLess = true;
    /**
     * Null until runInstall sets it. While null, the show methods do nothing, showPause never
     * cancels, updateProgress never cancels, and showErrorAndExit falls back to a dialog and
     * exits.
     */
    private IInstallProgressConsumer installController;

    /*==================================================================
     * C O N S T R U C T O R S
     *==================================================================*/

    /**
     * construct an Installer.
     * @param jarFileName the name of the installer jar file
     * @param cfgFileName the name of the configuration file
     * @param installUI the UI component of the installer
     */
    public UIInstaller (String jarFileName, String cfgFileName, InstallUI installUI) {
        // Same as the four-argument constructor with debugging turned off.
        this(jarFileName, cfgFileName, false, installUI);
    }

    /**
     * construct an Installer with debugging option.
     * @param jarFileName the name of the installer jar file
     * @param cfgFileName the name of the configuration file
     * @param fDebug if true, show debugging messages
     * @param installUI the UI component of the installer
     */
    public UIInstaller (String jarFileName, String cfgFileName, boolean fDebug, InstallUI installUI) {
        super(cfgFileName, fDebug);
        logList = new ArrayList();
        initialize(jarFileName, null);
        // Assigned only after initialize, so anything initialize triggers sees installUI as null;
        // a fatal error dialog shown then has no parent window.
        this.installUI = installUI;
    }

    /**
     * Builds a new list of names in the order getComponents yields them, so changing the result
     * does not touch the installer's own collection.
     */
    public List getComponentNames() {
        ArrayList list = new ArrayList();
        Iterator i = getComponents().iterator();
        while (i.hasNext()) {
            InstallComponent component = (InstallComponent)i.next();
            list.add( component.getName() );
        }
        return list;
    }

    /**
     * Copies the components into a new list, casting each to Installer.Component, so a wrong
     * element type fails here with ClassCastException.
     */
    public List getComponentList()  {
        List componentList = new ArrayList();
        Iterator i = getComponents().iterator();
        while (i.hasNext()) {
            Installer.Component c = (Installer.Component)i.next();
            componentList.add(c);
        }
        return componentList;
    }

    /**
     * Linear search on exact name equality; returns the first match. An unknown name throws
     * RuntimeException, so getAction never returns null for a missing component.
     */
    private InstallComponent find(String componentName) {
        Iterator i = getComponents().iterator();
        while (i.hasNext()) {
            InstallComponent component = (InstallComponent)i.next();
            if( component.getName().equals(componentName) ) return component;
        }
        throw new RuntimeException("cannot find component");
    }

    public String getAction(String componentName) {
        InstallComponent component = find(componentName);
        return component.getAction();
    }

    public void showPause(String pauseMessage, String option) {
        if (installController != null) {
        	// A false answer from the consumer means the user cancelled. The exception text
        	// follows the install mode, and delete is checked before removal.
        	if (!installController.showPause(pauseMessage)) {              		
        		if (isDeleteInstall()) {
        			throw new CancelException("Delete Cancelled");
        		}
        		else if (isRemoveInstall()) {
        			throw new CancelException("Removal Cancelled");
        		}
        		else {
        			throw new CancelException("Installation Cancelled");
        		}
        	}
        }
    } // showPause

    protected void showDebug(String line) {
        if (installController != null) {
            // The null check is repeated inside showDetail, so debug lines simply become detail
            // lines.
            showDetail(line);
        }
    }

    protected void showDetail(String line) {
        if (installController != null) {
            installController.showDetail(line);
        }
    }

    protected void showError(String line) {
        // The base class handles the line first; then the consumer, if any, displays it.
        super.showError(line);
        if (installController != null) installController.showError(line);
    }

    protected void showStatus(String line) {
        if (installController != null) {
            installController.showStatus(line);
        }
    }

    protected void showTitle(String line) {
        showTitle(line, false);
    }

	protected void showTitle(String line, boolean isErrorText) {
		if (installController != null) {
            installController.showTitle(line, isErrorText);
        }
	}

    protected void showErrorAndExit(String line) {
        super.showErrorAndExit(line);
        // With a consumer, the error is reported and control returns to the caller without
        // exiting. Without one, a modal dialog is shown, cleanup runs, the window is disposed and
        // the JVM exits with status 1.
        if (installController != null) {
            installController.showErrorAndStop(line);
        } else {
            JOptionPane.showMessageDialog(installUI, line, "Fatal Error, Exiting...", JOptionPane.ERROR_MESSAGE);
            dispose();
            if (installUI != null) {
            	installUI.dispose();
            }

            System.exit(1);
        }
    }

    protected void updateProgress(int percentage) throws CancelException {
        String errMsg;

        if (installController != null) {
            // Returning false cancels: a blank line and a mode-specific message are logged before
            // the CancelException is thrown, so the log shows the reason.
            if (!installController.updateProgress(percentage)) {
                if (isDeleteInstall()) {
                    errMsg = "Error: Delete cancelled by user.";    
                } else if (isRemoveInstall()) {
                    errMsg = "Error: Removal cancelled by user.";
                } else {
                    errMsg = "Error: Installation cancelled by user.";                                  
                }
                
                putLog("");
                putLog(errMsg);
                throw new CancelException(errMsg);
            }
        }
    }

    protected void dispose() {
        cleanup();
    }

    public  boolean hasInterviewFiles() {
        // True when at least one interview file name is returned.
        return getInterviewFiles().length > 0;
    }

    public InterviewNode[] getInterviewNodes(InterviewContext context) {
        try {
            String[] files = getInterviewFiles();
            // Scans all interview files, starting at index 0, with a null third argument.
            InterviewNode[] nodes = InterviewReader.scan(files, 0, null, context, true);
            return nodes;
        } catch (ParserConfigurationException e) {
            showErrorAndExit(e.getMessage());
        } catch (SAXException e) {
            showErrorAndExit(e.getMessage());
        } catch (IOException e) {
            showErrorAndExit(e.getMessage());
        }
        // Reached only after a parse or read error. When a consumer is set, showErrorAndExit
        // returns, so callers can receive null here.
        return null;
    }

    public Answers getAnswers() {
        return getProduct().getAnswers();
    }

    public void runInstall(IInstallProgressConsumer installController) {
        // Stored before the base run starts, so every show call made during the install reaches
        // this consumer.
        this.installController = installController;

        try {
            super.runInstall();

            showStatus("Click the Finish button to exit");
        } catch (CancelException e) {
            // The cancel message becomes the title, for example "Error: Installation cancelled by
            // user." after a refused progress update.
            showTitle(e.getMessage());
            showStatus("Click the \"Log\" button for details");  
        } catch (RuntimeException e) {
            // The runtime error goes only to the log; the title names the failing mode in error
            // style.
            putLog("Error: " + e.toString());
        	
        	if (isDeleteInstall()) {
        		showTitle("Errors Occurred While Deleting", true);
        	} else if (isRemoveInstall()) {
        		showTitle("Errors Occurred During Removal", true);
        	} else {
        		showTitle("Errors Occurred During Installation", true);
        	}
        	
            showStatus("Click the \"Log\" button for details");       
        } finally  {
            // Runs after success, cancel or runtime error alike, so the UI always reaches 100% and
            // completion; the boolean result is ignored here. Other throwables still propagate
            // after this block.
            installController.updateProgress(100);

            installController.installationComplete();
        }
    }

    protected InputStream getLogInputStream() throws FileNotFoundException {
        // Opens the product's log file afresh on each call; the caller must close the stream.
        return new FileInputStream(getProduct().getLogFileName());
    }

    List getLogList() {
        return logList;
    }

    protected void putLog(String line) {
        // Writes through the base logger and also keeps the line for the UI's log view.
        super.putLog(line);
        logList.add(line);
    }

     /**
     * getImageIcon 
     *
     * gets an image from the class path
     * @return a new image icon, or null if the resource is missing
     */
    public static ImageIcon getImageIcon(String filename, String description) {
        // Resolves through the system class loader only, so resources visible just to other
        // loaders are not found.
        URL url = ClassLoader.getSystemResource(filename);

        if (url == null) {
            return null;
        }

        return new ImageIcon(url, description);
    }

    /**
     * getImageIcon 
     *
     * gets an image from the class path
     * @return a new image icon, or null if the resource is missing
     */
    public static ImageIcon getImageIcon(String filename) {
        return getImageIcon(filename, null);
    }

    /**
     * getHtmlResource 
     *
     * gets the URL of a resource on the class path
     * @return the resource URL 
     */
    public static URL getHtmlResource(String filename) {
        return ClassLoader.getSystemResource(filename);
    }

    /**
     * getAsInputStream
     * @param filename
     * @return input stream of file
     */
    public static InputStream getAsInputStream(String filename) {
        return ClassLoader.getSystemResourceAsStream(filename);
    }

    void showExternalIssues(java.awt.Component parent, List log) {
        // Lists each log entry on its own line, prefixed with "- ", under a fixed header. Entries
        // must be Strings or the cast fails.
        StringBuffer sb = new StringBuffer("Error: The installer cannot continue...\n");
        sb.append("The following prerequisites have not been met:");

        Iterator i = log.iterator();

        while (i.hasNext()) {
            String s = (String)i.next();
            sb.append('\n');
            sb.append("- " + s);
        }

        // Uses the installer window's content pane as the dialog parent, so installUI must be
        // non-null.
        TextDisplayTask.showDialog("Error", installUI.getContentPane(), sb.toString(), false, "Prerequisite Error");
    }

    public int getMaxLabelWidth() {
        Dimension d = installUI.getSize();

        // 53% of the current window width, truncated; an 800-pixel window gives 424, and 750 gives
        // 397 (397.5 truncated).
        return (int)(d.width * 0.53);
    }

    public int getPreferredPanelWidth() {
        Dimension d = installUI.getSize();

        return d.width;
    }

    public void setShowLess(boolean b) {
        showLess = b;
    }

    public boolean showLess() {
        return showLess;
    }

    public List getPackages() {
    		// Returns the inherited field itself rather than a copy, so changes to the list affect
    		// the installer.
    		return packages;
    }
    
    public Installer.Package getPackage() {
    	return pkg;
    }
    
    protected boolean setPackage(String pkgName) {
    	return super.setPackage(pkgName);
     }
    
    public Installer.Package getCurrentPackage() {
    	return pkg;
    }
}
