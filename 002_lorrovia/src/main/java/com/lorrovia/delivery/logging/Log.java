/*
 * Provides the shared "install" logger and named child loggers. The static initializer configures
 * "install" once, when the class is first used. If the system property `install.trace` is set, it
 * adds a file handler in the user's home directory that uses `DeliveryFormatter` and sets the
 * logger level from the property. `getLogger` does the same for "install.<name>", keyed on
 * "<name>.trace".
 */
package com.lorrovia.delivery.logging;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Holds a reference to the common (delivery) logger. <br>
 * To enable tracing, use the -Dinstall.trace=LEVEL parameter to java where LEVEL is a valid log level identifier (INFO|FINE|FINER|FINEST). <br>
 * Log files will be in the user's home directory with the name install.log.
 */

public class Log
{
  public static final String REVISION_ID = "$Id: Log.java,v 1.2.6.1 2007/02/06 16:56:51 jdoe Exp $";
  public static final String REVISION_TAG = "$Name";

  /**
   * Formats each record as a header line, then a "+ LEVEL: message" line, then any stack trace.
   * The header holds the date, the time, the sequence number padded to six digits, the source
   * class or logger name, and the method. For example, sequence 42 becomes [000042].
   */
  private static class DeliveryFormatter extends Formatter {
    public static final String REVISION_ID = "$Id: Log.java,v 1.2.6.1 2007/02/06 16:56:51 jdoe Exp $";
    public static final String REVISION_TAG = "$Name";
    
    private final Date stamp = new Date();
    private MessageFormat stampFormatter = new MessageFormat("{0,date} {0,time} [{1,number,000000}]");
    /**
     * The date, format and argument array are reused across calls, so `format` is synchronized.
     */
    private Object[] args = new Object[2];
    private final String lineSeparator = System.getProperty("line.separator");

    public synchronized String format(LogRecord record)
    {
      stamp.setTime(record.getMillis());
      args[0] = stamp;
      args[1] = new Long(record.getSequenceNumber());
      StringBuffer text = new StringBuffer();
      stampFormatter.format(args, text, null);
      StringBuffer sb = new StringBuffer();
      sb.append(text).append(" ");
      String sourceClass = record.getSourceClassName();
      if (sourceClass != null)
      {
        sb.append(sourceClass);
      }
      else
      {
        sb.append(record.getLoggerName());
      }
      String method = record.getSourceMethodName();
      if (method != null)
      {
        sb.append(" ").append(method);
      }
      sb.append(lineSeparator).append("+ ").append(record.getLevel().getLocalizedName()).append(": ").append(formatMessage(record)).append(lineSeparator);
      // Any exception while rendering the stack trace is swallowed, and the record is still
      // returned without it.
      if (record.getThrown() != null)
      {
        try
        {
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          record.getThrown().printStackTrace(pw);
          pw.close();
          sb.append(sw.toString());
        }
        catch (Exception ex)
        {
        }
      }
      
      return sb.toString();
    }
  }
  
  public static final Logger logger;
  static
  {
    logger = Logger.getLogger("install");
    String traceProperty = System.getProperty("install.trace");
    if (traceProperty != null)
    {
      try
      {
        // In a `FileHandler` pattern, %h expands to the user's home directory.
        FileHandler fh = new FileHandler("%h/install.log");
        fh.setFormatter(new DeliveryFormatter());
        logger.addHandler(fh);
      }
      catch (SecurityException e)
      {
        e.printStackTrace();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      // Applied even when the handler could not be created. `Level.parse` accepts level names or
      // integers; any other value throws `IllegalArgumentException` and fails class
      // initialization.
      logger.setLevel(Level.parse(traceProperty));
    }
  }

  public static Logger getLogger(String name) 
  {
    // For name "ui" this gives logger "install.ui", property "ui.trace" and file
    // "%h/install.ui.log". Being a child of "install", the logger also passes records to that
    // logger's handlers by default.
    String logName = new StringBuffer().append("install.").append(name).toString();
    Logger thisLogger = Logger.getLogger(logName);
    String traceProperty = System.getProperty(new StringBuffer().append(name).append(".trace").toString());
    if (traceProperty != null)
    {
      try
      {
        FileHandler fh = new FileHandler(new StringBuffer().append("%h/").append(logName).append(".log").toString());
        fh.setFormatter(new DeliveryFormatter());
        thisLogger.addHandler(fh);
      }
      catch (SecurityException e)
      {
        e.printStackTrace();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      thisLogger.setLevel(Level.parse(traceProperty));
    }
    return thisLogger;
  }
}
