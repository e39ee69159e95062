package com.lorrovia.delivery.swingui;

/**
 * Receives title, status, detail, error and progress reports from an installation run.
 * ERROR_PREFIX and FATAL_PREFIX are the message prefixes shared by all implementers.
 */
public interface IInstallProgressConsumer {
    /** The RCS revision id. */
    public static final String REVISION_ID = "$Id: IInstallProgressConsumer.java,v 1.4 2006/04/12 17:16:08 jdoe Exp $";
    
    /** The RCS revision tag. */
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
    
    /** Error message prefix.*/
    public static final String ERROR_PREFIX = "Error:";

    /** Fatal message prefix.*/
    public static final String FATAL_PREFIX = "Fatal:";

/**
 * Method installationComplete.
 */
public void installationComplete();

/**
 * 
 * @param detail String
 */
public void showDetail(String detail);

/**
 * Method showError.
 * @param string
 */
public void showError(String string);

/**
 * Method showErrorAndStop.
 * @param string
 */
public void showErrorAndStop(String string);

/**
 * Method showPause.
 * @param string
 * @return boolean
 */
public boolean showPause(String string);

/**
 * Method showStatus.
 * @param status
 */
public void showStatus(String status);

/**
 * 
 * @param title String
 * @param durationKnown boolean
 */
public void showTitle(String title, boolean durationKnown);

/**
 * Method resetProgress: start the progress again at zero.
 * @param message the status shown
 */
public void resetProgress(String message);

/**
 * Method updateProgress.
 * @param percent
 * @return boolean
 */
public boolean updateProgress(int percent);
}
