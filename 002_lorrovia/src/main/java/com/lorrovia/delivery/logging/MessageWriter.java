package com.lorrovia.delivery.logging;

/**
 * This is the base class for writing <CODE>Message</CODE> objects to some output flow.
 *  
 */
public abstract class MessageWriter implements MessageProducer {

	/** The revision id */
	public final static String REVISION_ID = "$Id: MessageWriter.java,v 1.8 2006/04/12 17:16:12 devuser Exp $";
	
	/** The revision tag */
	public final static String REVISION_TAG = "$Name";
	
	/** The message level associated to the <CODE>MessageWriter</CODE> */
	protected MessageLevel level = null;

	/**
	 * @see com.lorrovia.delivery.logging.MessageProducer#accepts(int)
	 */
	public boolean accepts(int level) {
		// Lower values are more severe, so a level passes when it is at or below the minimum. With
		// a minimum of WARNING (3), FATAL, ERROR and WARNING pass and INFO (4) does not. The
		// parameter shadows the field; the minimum comes from the field.
		return level <= getMinimumMessageLevel();
	}

	/**
	 * @see com.lorrovia.delivery.logging.MessageProducer#isVerbose()
	 */
	public boolean isVerbose() {
		// Subclasses must set the level field first. A null field throws NullPointerException here
		// and in getMinimumMessageLevel.
		return level.isVerbose();
	}

	/**
	 * @see com.lorrovia.delivery.logging.MessageProducer#message(int, Message)
	 */
	public abstract void message(int level, Message message);

	/**
	 * @see com.lorrovia.delivery.logging.MessageProducer#message(int, Message, java.lang.Throwable)
	 */
	public abstract void message(int level, Message message, Throwable t);

	/**
	 * @see com.lorrovia.delivery.logging.MessageProducer#fatal(Message)
	 */
	public void fatal(Message message) {
		message(Severity.FATAL, message);
	}

	/**
	 * @see com.lorrovia.delivery.logging.MessageProducer#fatal(Message, java.lang.Throwable)
	 */
	public void fatal(Message message, Throwable t) {
		message(Severity.FATAL, message, t);
	}

	/**
	 * @see com.lorrovia.delivery.logging.MessageProducer#fatal(int, Message)
	 */
	public void fatal(int status, Message message) {
		// The message is written before exiting because System.exit does not return. The overloads
		// without a status only log.
		message(Severity.FATAL, message);
		System.exit(status);
	}

	/**
	 * @see com.lorrovia.delivery.logging.MessageProducer#fatal(int, Message, java.lang.Throwable)
	 */
	public void fatal(int status, Message message, Throwable t) {
		message(Severity.FATAL, message, t);
		System.exit(status);
	}

	/**
	 * @see com.lorrovia.delivery.logging.MessageProducer#error(Message)
	 */
	public void error(Message message) {
		message(Severity.ERROR, message);
	}

	/**
	 * @see com.lorrovia.delivery.logging.MessageProducer#error(Message, java.lang.Throwable)
	 */
	public void error(Message message, Throwable t) {
		message(Severity.ERROR, message, t);
	}

	/**
	 * @see com.lorrovia.delivery.logging.MessageProducer#warning(Message)
	 */
	public void warning(Message message) {
		message(Severity.WARNING, message);
	}

	/**
	 * @see com.lorrovia.delivery.logging.MessageProducer#info(Message)
	 */
	public void info(Message message) {
		message(Severity.INFO, message);
	}

	/**
	 * @see com.lorrovia.delivery.logging.MessageProducer#trace(int, TraceMessage)
	 */
	public abstract void trace(int level, TraceMessage traceMessage);

	/**
	 * @see com.lorrovia.delivery.logging.MessageProducer#trace(int, Message)
	 */
	public abstract void trace(int level, Message message);

	/**
	 * @see com.lorrovia.delivery.logging.MessageProducer#trace(java.lang.Object, java.lang.String)
	 */
	public abstract void trace(Object source, String message);

	/**
	 * @see com.lorrovia.delivery.logging.MessageProducer#getMinimumMessageLevel()
	 */
	public int getMinimumMessageLevel() {
		// The minimum is the error level, not the trace level.
		return level.getErrorLevel();
	}

}
