package com.lorrovia.install.scripting;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Common logger interface for access to loggers used by the scripting
 * implementation classes.  Enabling this logger is done by setting the system
 * property <code>com.lorrovia.install.scripting</code> to the logging level, such
 * as INFO, FINEST, etc.
 * <p>
 * When enabled, the log messages will be written in a specific format that is
 * different from the default logging format, since some packages (such as
 * com.lorrovia.install.scripting) have very long names and the default
 * SimpleFormatter only produces very long single-line messages.
 * </p>
 */
public class ScriptingLogger {

	/**
	 * The name of the log, which is also the name of the system property
	 * holding the logging level that enables it.
	 */
	public static final String LOG_NAME = "com.lorrovia.install.scripting";

	/**
	 * Common formatting string used by the file formatter.
	 */
	protected static final String LOG_DATE_FORMAT_STRING = "yyyMMdd hh:mm:ss.SSS";

	/**
	 * Obtain and save the EOL sequence for the current operating system once
	 * so it is not processed for every log message.
	 */
	private static final String EOL = System.getProperty("line.separator");

	/**
	 * The logging object.
	 */
	protected static Logger syslog = Logger.getLogger("com.lorrovia.install.scripting");

	/**
	 * Enable this logger, writing to Installer.script.log in the user's home
	 * directory, when the system property "com.lorrovia.install.scripting" is set.
	 */
	static {
		// Any value enables the log. Level.parse rejects unknown names with
		// IllegalArgumentException, which then fails class initialization.
		String logProperty = System.getProperty(LOG_NAME);
		if (logProperty != null) {
			try {
				// %h is the user's home directory. Failure to open the file is only printed, and
				// the level below is still applied.
				FileHandler fh = new FileHandler("%h/Installer.script.log");
				fh.setFormatter(new ScriptingLogFormatter());
				syslog.addHandler(fh);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			syslog.setLevel(Level.parse(logProperty));
		}
	}

	/**
	 * A log formatter that shows a condensed, readable version of the logging
	 * entries.  This formatter compresses the package names and does not include
	 * the level of the record.
	 */
	public static class ScriptingLogFormatter extends Formatter {
		@Override
		public String format(LogRecord record) {
			StringBuilder sb = new StringBuilder();
			// A new SimpleDateFormat is made per record because that class is not thread-safe.
			sb.append(new SimpleDateFormat(LOG_DATE_FORMAT_STRING).format(record.getMillis())).append(" ");
			String sourceClass = record.getSourceClassName();
			if (sourceClass != null) {
				// Longer prefixes go first. Otherwise "com.lorrovia.install.X" would become
				// "c.l.install.X" instead of "c.l.i.X".
				sourceClass = sourceClass.replace("com.lorrovia.install.", "c.l.i.");
				sourceClass = sourceClass.replace("com.lorrovia.delivery.", "c.l.d.");
				sourceClass = sourceClass.replace("com.lorrovia.", "c.l.");
				sb.append(sourceClass);
			}
			String sourceMethod = record.getSourceMethodName();
			if (sourceMethod != null) {
				sb.append(".").append(sourceMethod);
			}
			sb.append(" ");
			Object[] parameters = record.getParameters();
			// MessageFormat treats single quotes as quoting, so an apostrophe in a message is
			// dropped, not printed.
			String message = MessageFormat.format(record.getMessage(), parameters);
			sb.append(message);
			sb.append(EOL);
			return sb.toString();
		}
	}

	public static Logger getLogger() {
		return syslog;
	}
}
