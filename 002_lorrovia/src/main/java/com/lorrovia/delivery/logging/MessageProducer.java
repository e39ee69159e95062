package com.lorrovia.delivery.logging;

/**
 * This interface defines the methods implemented by classes used to write messages into some form of output flow.  The class will
 * produce messages at a certain level of detail based on the setting for the instance of the product.
 *
 */
public interface MessageProducer {

	/** The revision id */
	final static String REVISION_ID = "$Id: MessageProducer.java,v 1.8 2006/04/12 17:16:12 devuser Exp $";
	
	/** The revision tag */
	final static String REVISION_TAG = "$Name";

	/**
	 * Returns true if this <CODE>MessageProducer</CODE> accepts messages at the specified level
	 * 
	 * @param level
	 *            The level
	 */
	boolean accepts(int level);

	/**
	 * Returns true if this <CODE>MessageProducer</CODE> will produce verbose messages
	 * 
	 * @return boolean True of verbose messages will be produced
	 */
	boolean isVerbose();

	/**
	 * Writes the message and parameters to the output flow based on the specified severity level
	 * 
	 * @param message
	 *            The message
	 */
	void message(int level, Message message);

	/**
	 * Writes the message associated with the exception and parameters to the output flow based on the specified severity level
	 * 
	 * @param errorLevel
	 *            The error level (Severity)
	 * @param message
	 *            The message
	 * @param exception
	 *            The exception
	 */
	void message(int errorLevel, Message message, Throwable exception);

	/**
	 * Writes a fatal message and variables into the log file.
	 * 
	 * @param message
	 *            The message
	 */
	void fatal(Message message);

	/**
	 * Writes the fatal message and associated exception and variables into the log file.
	 * 
	 * @param message
	 *            The message
	 * @param exception
	 *            The exception
	 */
	void fatal(Message message, Throwable exception);

	/**
	 * Invokes <CODE>fatal(Message message)</CODE> and then invokes <CODE>System.exit(int status)</CODE> to
	 * terminate the program.
	 * 
	 * @param status
	 *            The status of termination
	 * @param message
	 *            The fatal message
	 */
	void fatal(int status, Message message);

	/**
	 * Invokes <CODE>fatal(Message message, Throwable exception)</CODE> and then invokes
	 * <CODE>System.exit(int status)</CODE> to terminate the program.
	 * 
	 * @param status
	 *            The status of termination
	 * @param message
	 *            The fatal message
	 * @param exception
	 *            The exception causing the fatal message
	 */
	void fatal(int status, Message message, Throwable exception);

	/**
	 * Writes an error message and variables into the log file.
	 * 
	 * @param message
	 *            The error message
	 */
	void error(Message message);

	/**
	 * Writes the error message, exception and variables into the log file.
	 * 
	 * @param message
	 *            The error message
	 * @param e
	 *            The exception
	 */
	void error(Message message, Throwable e);

	/**
	 * Writes a warning message and variables into the log file.
	 * 
	 * @param message
	 *            The warning message
	 */
	void warning(Message message);

	/**
	 * Writes an informational message and variables into the log file.
	 * 
	 * @param message
	 *            The information message
	 */
	void info(Message message);

	/**
	 * Writes a trace message into the log file.
	 * 
	 * @param overrideErrorLevel
	 *            The trace level of the message
	 * 
	 * @param message
	 *            The trace message
	 */
	void trace(int overrideErrorLevel, TraceMessage message);

	/**
	 * Writes a trace message into the log file.
	 * 
	 * @param overrideErrorLevel
	 *            The trace level of the message
	 * 
	 * @param message
	 *            The trace message
	 */
	void trace(int overrideErrorLevel, Message message);

	/**
	 * Writes a trace message into the log file.
	 * 
	 * @param source
	 *            The source object
	 * @param message
	 *            The tracing message
	 */
	void trace(Object source, String message);

	/**
	 * Gets minimum severity level for the <CODE>MessageProducer</CODE>
	 * 
	 * @return The minimum message level
	 */
	int getMinimumMessageLevel();

}
