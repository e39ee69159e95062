package com.lorrovia.delivery.logging;

import java.io.File;

/**
 *  The factory class to return an instance of a class implementing the <CODE>MessageProducer</CODE>.
 */
public class MessageProducerFactory {
    /**
   * The revision id
   */
    public static final String REVISION_ID = "$Id: MessageProducerFactory.java,v 1.7 2006/04/12 17:16:12 devuser Exp $";
    
    /**
   * The revision tag
   */
    public static final String REVISION_TAG = "$Name";

    /**
     * Shared by every writer this class creates. Each writer is handed the object current at
     * creation, so replacing it later does not change writers already made.
     */
    private static MessageLevel messageLevel = new MessageLevel();
    /**
     * Null means no default file, which makes getWriter fall back to the console.
     */
    private static File logFile = null;

    /**
     * Creates an instance of this class and sets the shared message level; all other class methods are static.
     */
    protected MessageProducerFactory(MessageLevel messageLevel) {
        // Assigns the static field, so constructing an instance changes the level for every writer
        // created afterwards.
        MessageProducerFactory.messageLevel = messageLevel;
    }

    /**
     * Get a message writer that writes to the console
     */
    public static MessageProducer getConsoleWriter() {
        return new ConsoleMessageWriter(messageLevel);
    }

    /**
     * Get a message writer that writes to the supplied file
     */
    public static MessageProducer getFileWriter(File logFile) {
        return new FileMessageWriter(messageLevel, logFile);
    }

    /**
     * Get a message writer that writes to the currently set log file
     */
    public static MessageProducer getFileWriter() {
        // Passes the stored file even when it is null.
        return new FileMessageWriter(messageLevel, logFile);
    }

    /**
     * Get a message writer that writes to the currently set log file, or to the console when none is set
     */
    public static MessageProducer getWriter() {
        return (logFile == null) ? getConsoleWriter() : getFileWriter();
    }

    /**
     * Get the current <CODE>MessageLevel</CODE>
     */
    public static MessageLevel getMessageLevel() {
        return messageLevel;
    }

    /**
     * Set the current <CODE>MessageLevel</CODE>
     */
    public static void setMessageLevel(MessageLevel messageLevel) {
        MessageProducerFactory.messageLevel = messageLevel;
    }

    /**
     * @return Returns the File instance for the log file that is the default log file for this message producer.
     */
    public static File getLogFile() {
        return logFile;
    }

    /**
     * Sets the default  log file.
     * 
     * @param logFile
     *            The logFile to set.
     */
    public static void setLogFile(File logFile) {
        MessageProducerFactory.logFile = logFile;
    }

}
