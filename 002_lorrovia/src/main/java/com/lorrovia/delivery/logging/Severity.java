package com.lorrovia.delivery.logging;

/**
 * The severity levels defined as valid values for the error levels
 * 	
 */
public final class Severity {

	/** The revision id */
	public final static String REVISION_ID = "$Id: Severity.java,v 1.6 2006/04/12 17:16:12 devuser Exp $";
	
	/** The revision tag */
	public final static String REVISION_TAG = "$Name";
	
	/** The value for fatal error messages */
	public final static int FATAL = 1;

	/** The value for error messages */
	public final static int ERROR = 2;

	/** The value for warning messages */
	public final static int WARNING = 3;

	/** The value for informational messages */
	public final static int INFO = 4;

	/** The value for trace messages */
	public final static int TRACE = 7;

	/** No messages output */
	public final static int NONE = 0;

	/** The value under which all severities are output */
	public final static int ALL = INFO;

	/** The value for default error level used in the absence of an explicit override */
	public final static int DEFAULT = INFO;

	/** The private constructor prevents instances from being created */
	private Severity() {
		// Empty statement; the class holds only constants. NONE (0) sits below FATAL, so a minimum
		// of NONE accepts no severity. ALL equals INFO, so TRACE (7) stays above it.
		;
	}

}
